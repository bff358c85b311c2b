package com.welmerel.biztasks.colorpicker;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Field for a "#RRGGBB" colour code. It takes at most seven characters, hex digits only except a
 * "#" at the start, and keeps the cursor behind that "#"; ColorPickerDialog adds the "#" and
 * parses the code.
 */
public class ColorCodeEditText extends EditText {
    private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";

    public ColorCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(7), (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (HEX_DIGITS.indexOf(c) >= 0 || (c == '#' && dstart + kept.length() == 0)) {
                    kept.append(c);
                }
            }
            // null keeps the input as it is.
            return kept.length() == end - start ? null : kept;
        }});
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selStart == 0 && length() > 0 && getText().charAt(0) == '#') {
            setSelection(1, Math.max(1, selEnd));
        }
    }
}
