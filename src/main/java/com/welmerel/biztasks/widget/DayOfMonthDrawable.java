/*
 * Draws a day number as text centred in the drawable's bounds, using a bold, centre-aligned paint
 * whose size and colour are read from resources when it is built. setDayOfMonth stores the number
 * as a string and invalidates the drawable, so the next draw measures and paints the new text.
 * Alpha and colour filter are applied straight to that same paint.
 */
package com.welmerel.biztasks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welmerel.biztasks.R;

/**
 * Draws a day of the month centred in its bounds, as the number layered on the today icon.
 */
public class DayOfMonthDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();
    /**
     * This value is shown until setDayOfMonth is first called.
     */
    private String mDayOfMonth = "1";

    public DayOfMonthDrawable(Context context, boolean light) {
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(context.getResources().getDimension(R.dimen.today_icon_text_size));
        mPaint.setColor(context.getResources().getColor(
                light ? R.color.textcolor_secondary : R.color.textcolor_secondary_inverse));
    }

    public void setDayOfMonth(int day) {
        mDayOfMonth = Integer.toString(day);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.getTextBounds(mDayOfMonth, 0, mDayOfMonth.length(), mTextBounds);
        Rect bounds = getBounds();
        // drawText places text on its baseline, so adding half the measured text height to the
        // vertical centre centres the digits; e.g. with the centre at y 24 and text 16 px tall,
        // the baseline falls at 32.
        canvas.drawText(mDayOfMonth, bounds.exactCenterX(),
                bounds.exactCenterY() + mTextBounds.height() / 2f, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because only the glyph pixels are painted and the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
