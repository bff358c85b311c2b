/*
 * Receives the chosen color and separate alpha when the dialog is confirmed.
 */
package com.welmerel.biztasks.colorpicker;

public interface OnColorSetListener {
    void onColorSet(int color, int transparency);
}
