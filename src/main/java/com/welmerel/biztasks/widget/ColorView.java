package com.welmerel.biztasks.widget;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.welmerel.biztasks.R;

/**
 * Button that shows a colour, alpha included, as a rounded swatch behind its image; a click
 * usually opens the colour picker.
 */
public class ColorView extends ImageButton {

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        PaintDrawable drawable = new PaintDrawable(color);
        drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.imageview_size_small));
        setBackground(drawable);
    }
}
