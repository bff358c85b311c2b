/*
 * Vertical hue strip. A touch or setHue sets a hue from 0 to 360 and places a marker at the
 * matching height, and each touch reports the hue to the registered OnColorPickerBarListener.
 * ColorPicker registers that listener and reads ongoing_touch so it does not move the marker
 * during a drag.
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

public class ColorPickerBar extends View implements View.OnTouchListener
{

    private int height, width;
    private OnColorPickerBarListener onColorPickerBarListener;
    private Paint paint = new Paint();
    private Paint paintLine = new Paint();
    private float lineY;
    private float hue = 0;
    private int cl_size = 10;
    /**
     * Seven stops spread evenly from top to bottom, matching hue falling from 360 at the top
     * through 300, 240, 180, 120 and 60 down to 0 at the bottom.
     */
    private int[] rainbowColors = { 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 };
    private Shader shader;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    public boolean ongoing_touch = false;

    protected interface OnColorPickerBarListener
    {
        void onColorPickerBarEvent( float hue );
    }

    public ColorPickerBar( Context context )
    {
        super( context );
        init();
    }

    public ColorPickerBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public ColorPickerBar( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init();
    }

    private void touchToColor( float y )
    {
        // The top maps to 360 and the bottom to 0; on a 400-pixel strip, y=100 gives a hue of 270.
        hue = 360 - y / height * 360;
    }

    private void colorToCoordinates()
    {
        // Inverse of touchToColor, so setHue(270) on a 400-pixel strip puts the line at y=100.
        lineY = height - hue / 360 * height;
    }

    public void setHue( float hue )
    {
        this.hue = hue;
        colorToCoordinates();
        invalidate();
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        if ( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            ongoing_touch = true;
        }

        // The position is clamped to the strip so the hue stays within 0..360.
        lineY = event.getY();

        if ( lineY < 0 )
        {
            lineY = 0;
        }
        if ( lineY > height )
        {
            lineY = height;
        }

        invalidate();

        touchToColor( lineY );

        if ( onColorPickerBarListener != null )
        {
            onColorPickerBarListener.onColorPickerBarEvent( hue );
        }

        if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
        {
            ongoing_touch = false;
        }

        return true;
    }

    public void setOnColorPickerBarListener( OnColorPickerBarListener listener )
    {
        onColorPickerBarListener = listener;
    }

    private void init()
    {
        setOnTouchListener( this );
        cl_size = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics() );
        paint.setStyle( Paint.Style.FILL );
        paint.setAntiAlias( true );

        int widthLine = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics() );
        paintLine.setStyle( Paint.Style.STROKE );
        paintLine.setAntiAlias( true );
        paintLine.setStrokeWidth( widthLine );
        paintLine.setColor( Color.BLACK );
    }

    public void setPaintLineColor( int color )
    {
        if ( paintLine != null )
        {
            paintLine.setColor( color );
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        width = MeasureSpec.getSize( widthMeasureSpec );
        height = MeasureSpec.getSize( heightMeasureSpec );

        setMeasuredDimension( width, height );
        colorToCoordinates();
        // The gradient spans the measured height, so it is rebuilt on every measure pass.
        shader = new LinearGradient( 0.0f, 0.0f, 0.0f, height, rainbowColors, null, Shader.TileMode.CLAMP );
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        paint.setShader( shader );
        // The strip is inset by cl_size on both sides, and the marker is drawn as two short lines
        // in those side margins.
        canvas.drawRect( cl_size, 0, width - cl_size, height, paint );
        canvas.drawLine( 0, lineY, cl_size, lineY, paintLine );
        canvas.drawLine( width - cl_size, lineY, width, lineY, paintLine );
    }
}
