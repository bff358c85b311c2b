/*
 * Draws a drag handle as a grid of small squares, two columns wide, down the view's padded height.
 * The constructor reads the ridge colour from a theme attribute, with grey when it is unset, and
 * reads the ridge size and gap from dimensions. onMeasure asks for just enough width for two
 * ridges and one gap plus padding. onDraw fits as many rows as the padded height allows and
 * centres the block.
 */
package com.welmerel.biztasks.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welmerel.biztasks.R;

/**
 * Drag handle of a task row: two columns of small square ridges over the view's height, in the
 * theme's dragGripHandleColor. The dragging itself is done by the list's drag controller.
 */
public class DragGripView extends View {
    private final Paint mRidgePaint = new Paint();
    private final float mRidgeSize;
    private final float mRidgeGap;

    public DragGripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.dragGripHandleColor});
        // Only one attribute is requested, so its value sits at index 0; the array is recycled
        // once read.
        mRidgePaint.setColor(a.getColor(0, Color.GRAY));
        a.recycle();
        mRidgeSize = getResources().getDimension(R.dimen.drag_grip_ridge_size);
        mRidgeGap = getResources().getDimension(R.dimen.drag_grip_ridge_gap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is two ridges plus one gap, rounded up to whole pixels; the height comes from
        // the parent's spec or the suggested minimum.
        int width = (int) Math.ceil(2 * mRidgeSize + mRidgeGap) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = mRidgeSize + mRidgeGap;
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // n rows fit when n ridges and n - 1 gaps do, so one gap is added before dividing; e.g.
        // height 30, size 4 and gap 2 give (30 + 2) / 6 = 5 rows.
        int rows = (int) ((height + mRidgeGap) / step);
        // The ridge block is centred in the padded area.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - step - mRidgeSize) / 2;
        // The block is rows * step - gap tall, so half the leftover height goes above it; with the
        // numbers above, top = paddingTop + (30 - 30 + 2) / 2 = paddingTop + 1.
        float top = getPaddingTop() + (height - rows * step + mRidgeGap) / 2;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 2; column++) {
                float x = left + column * step;
                float y = top + row * step;
                canvas.drawRect(x, y, x + mRidgeSize, y + mRidgeSize, mRidgePaint);
            }
        }
    }
}
