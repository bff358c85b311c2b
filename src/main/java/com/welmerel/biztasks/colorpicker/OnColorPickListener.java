/*
 * Callback for picker changes; the dialog reads the array as HSV.
 */
package com.welmerel.biztasks.colorpicker;

public interface OnColorPickListener {
    void onColorPickEvent(float[] colors);
}
