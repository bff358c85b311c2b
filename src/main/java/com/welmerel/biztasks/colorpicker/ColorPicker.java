/*
 * Square saturation/value picker that works with an optional hue strip (ColorPickerBar) and a
 * transparency bar found in a parent view. The current color lives in the hsv array: hue arrives
 * from the strip through the listener set in activatePickerBar, while saturation and value come
 * from touches here. Each change is passed to OnColorPickListener as that same array. setColor
 * works the other way, moving the crossline, the strip marker and the transparency bar to a given
 * color. The bars are linked only after the activate methods are called; until then setColor skips
 * them as null.
 */
package com.welmerel.biztasks.colorpicker;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.welmerel.biztasks.R;

public class ColorPicker extends View implements View.OnTouchListener
{
    private Paint paint = new Paint();
    private Paint paintCrossline = new Paint();
    private OnColorPickListener onColorPickListener;
    private OnTransparencyPickListener onTransparencyPickListener;
    private int width;
    private int height;
    private float crosslineX;
    private float crosslineY;
    private int hueColor = 0xffff0000;
    private float[] hsv = new float[3];
    /**
     * Half-length of the crossline arms in pixels; init resets it to 8dp.
     */
    private int cl_size = 10;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    public boolean ongoing_touch = false;

    private TransparencyBar transparencyBar;
    private ColorPickerBar colorPickerBar;

    public ColorPicker( Context context )
    {
        super( context );
        init();
    }

    public ColorPicker( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public ColorPicker( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init();
    }

    /**
     * Maps a point to saturation (0 at the left edge to 1 at the right) and value (1 at the top to
     * 0 at the bottom). On a 300-pixel square, the point (150, 75) gives S 0.5 and V 0.75. Hue is
     * left unchanged.
     */
    private void touchToColor( float x, float y )
    {
        hsv[1] = x / width * 1;
        hsv[2] = 1 - y / height;
    }

    /**
     * Inverse of touchToColor. It must run again whenever the size or hsv changes, or the
     * crossline will sit at a stale position.
     */
    private void colorToCoordinates()
    {
        crosslineX = hsv[1] * width;
        crosslineY = height - hsv[2] * height;
    }

    private void setHueColor( float hue )
    {
        hueColor = Color.HSVToColor( new float[]{ hue, 1, 1 } );
    }

    public void setColor( int color )
    {
        Color.colorToHSV( color, hsv );
        if ( transparencyBar != null )
        {
            transparencyBar.setColor( color );
        }
        setCoordinatesAndInformColorPickerBar();
    }

    public void setColor( float[] hsv )
    {
        // Keeps the caller's array itself, not a copy, so later changes made by either side are
        // shared.
        this.hsv = hsv;
        if ( transparencyBar != null )
        {
            transparencyBar.setPureColor( Color.HSVToColor( hsv ) );
        }
        setCoordinatesAndInformColorPickerBar();
    }

    private void setCoordinatesAndInformColorPickerBar()
    {
        if ( colorPickerBar != null )
        {
            // While the strip is being dragged, its marker stays under the finger; it follows only
            // color changes made through setColor.
            if ( !colorPickerBar.ongoing_touch )
            {
                colorPickerBar.setHue( hsv[0] );
            }
        }
        setHueColor( hsv[0] );
        colorToCoordinates();
        // Dark crossline only in the bright upper-left area
        if ( crosslineY < width / 3.0 && crosslineX < height / 3.0 )
        {
            paintCrossline.setColor( Color.BLACK );
        }
        else
        {
            paintCrossline.setColor( Color.WHITE );
        }
        invalidate();
    }

    public void setOnColorPickListener( OnColorPickListener listener )
    {
        onColorPickListener = listener;
    }

    public void setOnTransparencyPickListener( OnTransparencyPickListener listener )
    {
        onTransparencyPickListener = listener;
    }

    public int getTextColorFromPaletteColor( int paletteColor )
    {
        float[] values = new float[3];
        Color.colorToHSV( paletteColor, values );

        // Here a measures darkness and b measures saturation on a 0..1000 scale, and white text is
        // chosen once either reaches a third. Pale yellow with S 0.2 and V 0.95 gives a=50 and
        // b=200, so the text is black. A color with V 0.5 gives a=500, so the text is white.
        float a = 1000 - values[2] * 1000;
        float b = values[1] * 1000;

        if ( a >= 1000 / 3.0 || b >= 1000 / 3.0 )
        {
            return Color.WHITE;
        }
        else
        {
            return Color.BLACK;
        }
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        if ( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            ongoing_touch = true;
        }

        // Coordinates are clamped to the square so that saturation and value stay within 0..1 even
        // after the finger leaves the view.
        crosslineX = event.getX();
        crosslineY = event.getY();

        if ( crosslineX < 0 )
        {
            crosslineX = 0;
        }
        if ( crosslineX > width )
        {
            crosslineX = width;
        }
        if ( crosslineY < 0 )
        {
            crosslineY = 0;
        }
        if ( crosslineY > height )
        {
            crosslineY = height;
        }

        // On touch, the black-marker area is the upper-left quarter.
        if ( crosslineY < width / 4.0 && crosslineX < height / 4.0 )
        {
            paintCrossline.setColor( Color.BLACK );
        }
        else
        {
            paintCrossline.setColor( Color.WHITE );
        }

        invalidate();

        touchToColor( crosslineX, crosslineY );

        if ( onColorPickListener != null )
        {
            // The listener receives the live hsv field, not a copy.
            onColorPickListener.onColorPickEvent( hsv );
        }

        if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
        {
            ongoing_touch = false;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    public void activatePickerBar( View parent, final Context context )
    {

        colorPickerBar = parent.findViewById( R.id.color_picker_bar );
        colorPickerBar.setVisibility( View.VISIBLE );

        if ( colorPickerBar != null )
        {
            colorPickerBar.setOnColorPickerBarListener(
                    new ColorPickerBar.OnColorPickerBarListener()
                    {
                        public void onColorPickerBarEvent( float hue )
                        {
                            // Only the hue changes here; saturation and value keep their last
                            // picked values.
                            hsv[0] = hue;
                            setHueColor( hue );
                            if ( onColorPickListener != null )
                            {
                                onColorPickListener.onColorPickEvent( hsv );
                            }
                        }
                    }
            );
        }
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        // The strip's marker lines take the theme's primary text color when that attribute
        // resolves.
        if ( theme.resolveAttribute( android.R.attr.textColorPrimary, typedValue, true ) )
        {
            int textColor = typedValue.data;
            colorPickerBar.setPaintLineColor( textColor );
        }
    }

    public void activateTransparencyBar( View parent, Context context )
    {

        transparencyBar = parent.findViewById( R.id.transparency_bar );
        transparencyBar.setVisibility( View.VISIBLE );

        transparencyBar.setOnTransparencyBarListener( new TransparencyBar.OnTransparencyBarListener()
        {
            public void onTransparencyBarEvent( int transparency )
            {
                if ( onTransparencyPickListener != null )
                {
                    onTransparencyPickListener.onTransparencyPickEvent( transparency );
                }
            }
        } );
    }

    private void init()
    {

        // Uses a software layer for the ComposeShader that onDraw paints.
        setLayerType( View.LAYER_TYPE_SOFTWARE, null );

        cl_size = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics() );

        setOnTouchListener( this );

        paint.setStyle( Paint.Style.FILL );
        paint.setAntiAlias( true );

        int widthLine = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics() );

        paintCrossline.setStyle( Paint.Style.STROKE );
        paintCrossline.setAntiAlias( true );
        paintCrossline.setStrokeWidth( widthLine );
        paintCrossline.setColor( Color.WHITE );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int orientation = getResources().getConfiguration().orientation;
        // The view is always square: its side is the available height in landscape and the
        // available width in portrait. The crossline is then recomputed for the new size.
        if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            height = width = MeasureSpec.getSize( heightMeasureSpec );
        }
        else
        {//portrait
            width = height = MeasureSpec.getSize( widthMeasureSpec );
        }

        setMeasuredDimension( width, height );
        colorToCoordinates();
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {

        // A white-to-pure-hue gradient across, multiplied by a white-to-black gradient down, gives
        // a white top-left corner, the pure hue at top-right and black along the bottom edge,
        // which matches touchToColor.
        LinearGradient gradient1 = new LinearGradient( 0, 0, width, 0, 0xFFFFFFFF, hueColor, Shader.TileMode.CLAMP );
        LinearGradient gradient2 = new LinearGradient( 0, 0, 0, height, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP );

        ComposeShader shader = new ComposeShader( gradient1, gradient2, PorterDuff.Mode.MULTIPLY );
        paint.setShader( shader );

        canvas.drawRect( 0, 0, width, height, paint );

        canvas.drawLine( crosslineX - cl_size, crosslineY, crosslineX + cl_size, crosslineY, paintCrossline );
        canvas.drawLine( crosslineX, crosslineY - cl_size, crosslineX, crosslineY + cl_size, paintCrossline );
    }

    /**
     * Returns ten fixed palette colors in a set order, or null when there is no context.
     */
    public static int[] getHoloColors( Context context )
    {
        if ( context != null )
        {
            int[] colors = {
                    context.getResources().getColor( R.color.color_holo_blue ),
                    context.getResources().getColor( R.color.color_holo_blue_dark ),
                    context.getResources().getColor( R.color.color_holo_green ),
                    context.getResources().getColor( R.color.color_holo_green_dark ),
                    context.getResources().getColor( R.color.color_holo_purple ),
                    context.getResources().getColor( R.color.color_holo_purple_dark ),
                    context.getResources().getColor( R.color.color_holo_red ),
                    context.getResources().getColor( R.color.color_holo_red_dark ),
                    context.getResources().getColor( R.color.color_holo_yellow ),
                    context.getResources().getColor( R.color.color_holo_yellow_dark )
            };
            return colors;
        }
        else
        {
            return null;
        }
    }
}
