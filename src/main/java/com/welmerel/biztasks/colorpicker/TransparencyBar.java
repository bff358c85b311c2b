/*
 * Draws a horizontal strip that fades from the current color at zero alpha on the left to the
 * color itself on the right, with a marker line at the selected transparency. A touch sets the
 * marker to that x, clamped to the view width, turns it into an alpha and reports it to the
 * registered OnTransparencyBarListener. setColor and setPureColor store the color and request a
 * layout. onMeasure then rebuilds the gradient and marker position from the new size, so touches
 * map correctly only once a width has been measured.
 */
package com.welmerel.biztasks.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TransparencyBar extends View implements View.OnTouchListener {
    private int width;
    private int height;

    private int cl_size = 10;

    private Paint paint = new Paint();
    private Paint paintLine = new Paint();
    /**
     * Marker x in pixels, kept within 0..width.
     */
    private float lineX;

    private Shader shader;
    private int color = 0xFFFF0000;
    private int transparency = 255;

    private OnTransparencyBarListener onTransparencyBarListener;

    public TransparencyBar(Context context) {
        super(context);
        init();
    }

    public TransparencyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransparencyBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnTouchListener(this);

        // Vertical inset of the gradient bar, 8dp; the marker line sticks out into it.
        cl_size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8, getResources().getDisplayMetrics()
        );

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Line stroke is set to 2dp.
        int line_stroke = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2, getResources().getDisplayMetrics()
        );

        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeWidth(line_stroke);
        paintLine.setColor(0xFF000000);
    }

    public void setOnTransparencyBarListener(OnTransparencyBarListener l) {
        onTransparencyBarListener = l;
    }

    public void setPaintLineColor(int color) {
        if (paintLine != null) {
            paintLine.setColor(color);
        }
    }

    private void touchToTransparency(float x) {
        // Integer truncation applies: with width 400, x 200 gives 127. With width 0 the division
        // yields NaN, which casts to 0.
        transparency = (int) (x / width  * 255f);
    }

    private void transparencyToCoordinates() {
        // Inverse of the touch mapping, used after measuring, e.g. alpha 255 puts the marker at
        // width.
        lineX = (transparency / 255f) * width;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Runs for every event of a gesture, down, move and up alike, so the listener gets a value
        // for each; returning true keeps the gesture coming to this view.
        lineX = event.getX();
        if (lineX < 0.f) lineX = 0.f;
        if (lineX > width) lineX = width;
        invalidate();
        touchToTransparency(lineX);

        if (onTransparencyBarListener != null) onTransparencyBarListener.onTransparencyBarEvent(transparency);

        return true;
    }

    public void setColor(int color) {
        // Splits the argument: its RGB becomes an opaque gradient color and its alpha becomes the
        // marker position.
        this.color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        this.transparency = Color.alpha(color);
        // The gradient and the marker position are rebuilt in onMeasure, which a new layout runs.
        requestLayout();
        invalidate();
    }

    public void setPureColor(int color) {
        // Unlike setColor, keeps the current transparency and uses the color, including its alpha,
        // as the gradient's right end.
        this.color = color;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        transparencyToCoordinates();

        // CLAMP holds the end colors beyond 0 and width.
        shader = new LinearGradient(0, 0, width, 0, Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)), color, Shader.TileMode.CLAMP);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(shader);

        // The gradient fills the band between the cl_size margins, and the marker is drawn only in
        // the top and bottom margins, so it does not cover the gradient.
        canvas.drawRect(0, cl_size, width, height - cl_size, paint);

        canvas.drawLine(lineX, 0, lineX, cl_size, paintLine);
        canvas.drawLine(lineX, height - cl_size, lineX, height, paintLine);
    }

    /**
     * Receives the alpha computed from each touch event.
     */
    protected interface OnTransparencyBarListener {
        void onTransparencyBarEvent(int transparency);
    }
}
