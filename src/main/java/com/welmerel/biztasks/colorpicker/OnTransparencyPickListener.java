/*
 * Callback carrying a new alpha value, which the dialog applies to its preview.
 */
package com.welmerel.biztasks.colorpicker;

public interface OnTransparencyPickListener {
    void onTransparencyPickEvent(int transparency);
}
