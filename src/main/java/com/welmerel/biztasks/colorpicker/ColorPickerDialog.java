/*
 * Shows an alert dialog where the user picks a color from a picker view, from a row of ten preset
 * round buttons, or by typing a hex code. With the transparency layout, the user also picks an
 * alpha value. Every input path feeds the hex code field: the picker callback, the preset buttons
 * and state restore all write "#RRGGBB" text. The field's text watcher then parses that text into
 * mCurrentColor, repaints the preview and passes the color back to the picker. Color and alpha are
 * kept apart in mCurrentColor and mCurrentTransparency, and both reach the OnColorSetListener only
 * when the positive button is pressed.
 */
package com.welmerel.biztasks.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welmerel.biztasks.R;

public class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Layout ids passed as the layout argument; init compares against them to decide whether to
     * wire up the preset buttons or the transparency bar, and any other id gets neither.
     */
    public static final int LAYOUT_BUTTONS = R.layout.colorpickerdialog;
    public static final int LAYOUT_TRANSPARENCY = R.layout.colorpickerdialog_transparency;

    private final Context mContext;
    private final OnColorSetListener mCallBack;
    private ColorPicker mColorPicker;
    /**
     * mCurrentColor holds the color last parsed or picked, while mCurrentTransparency holds the
     * alpha separately; the preview combines the two.
     */
    private int mCurrentColor, mCurrentTransparency = 255;
    private final int layoutReference;
    private ColorCodeEditText etxt_color_code;
    private ImageView color_picker_img;
    private boolean set_current_color_to_0 = false;
    /**
     * Set by the picker callback just before it writes the code field, so the text watcher that
     * fires during that write does not push the color back into the picker; the watcher clears it
     * again.
     */
    private boolean on_colorpicker_clicked = false;

    public ColorPickerDialog(Context context, int theme, int color, OnColorSetListener listener, int layout) {
        super(context, theme);
        mContext = context;
        mCallBack = listener;
        layoutReference = layout;
        // Transparency starts from the alpha of the given color, e.g. 0x80FF0000 starts at 128.
        init(color, Color.alpha(color));
    }

    public ColorPickerDialog(Context context, int color, OnColorSetListener listener, int layout) {
        super(context);
        mContext = context;
        mCallBack = listener;
        layoutReference = layout;
        init(color, Color.alpha(color));
    }

    public ColorPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, int color,
                             OnColorSetListener listener, int layout) {
        super(context, cancelable, cancelListener);
        mContext = context;
        mCallBack = listener;
        layoutReference = layout;
        init(color, Color.alpha(color));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // These keys must match the ones read back in onRestoreInstanceState.
        bundle.putInt("mCurrentColor", mCurrentColor);
        bundle.putInt("mCurrentTransparency", mCurrentTransparency);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentColor = savedInstanceState.getInt("mCurrentColor");
        mCurrentTransparency = savedInstanceState.getInt("mCurrentTransparency");
        // The shown code field takes the restored color; its watcher updates the preview and the
        // picker.
        etxt_color_code.setText(String.format("#%06X", (0xFFFFFF & mCurrentColor)));
    }

    /**
     * Builds the dialog in one pass: inflate the layout, hook up the picker and either the presets
     * or the transparency bar, attach the text watcher, then write the initial code so the watcher
     * paints the preview and positions the picker. The listeners use etxt_color_code and
     * color_picker_img, which are looked up later in this method, and they run only after init
     * returns.
     */
    private void init(int color, int transparency) {

        mCurrentColor = color;
        mCurrentTransparency = transparency;

        setTitle(mContext.getResources().getString(R.string.colorpicker_choose));
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = null;
        if(inflater != null) {
            layout = inflater.inflate(layoutReference, null, false);
        }
        if(layout != null) {
            setView(layout);
            mColorPicker = layout.findViewById(R.id.color_picker);
            mColorPicker.activatePickerBar(layout.findViewById(R.id.color_picker_parent), mContext);
            // Picker callbacks carry HSV values; the color is converted to an int, written into
            // the code field, and shown in the preview with the current alpha.
            mColorPicker.setOnColorPickListener(colors -> {
                on_colorpicker_clicked = true;
                mCurrentColor = Color.HSVToColor(colors);
                mColorPicker.setColor(colors);
                // The mask drops alpha, e.g. 0x80FF8800 becomes "#FF8800", because alpha lives in
                // mCurrentTransparency.
                etxt_color_code.setText(String.format("#%06X", (0xFFFFFF & mCurrentColor)));
                color_picker_img.setBackgroundColor(Color.HSVToColor(mCurrentTransparency, colors));
            });

            color_picker_img = layout.findViewById(R.id.color_picker_img);
            // The old-color swatch stays fixed at the color the dialog opened with while the live
            // preview changes.
            layout.findViewById(R.id.color_picker_img_old).setBackgroundColor(color);
        }

        if(layoutReference == LAYOUT_BUTTONS) {
            int[] buttonColors = ColorPicker.getHoloColors(mContext);

            // prepare to create round colored circles for buttons instead of colored squares.
            Paint circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            int bitmapDimension = mContext.getResources().getDimensionPixelSize(R.dimen.imageview_size_big);
            String packageName = mContext.getPackageName();

            // Preset buttons are found by name as colorpicker_color_1 through colorpicker_color_10
            // and take buttonColors[0] through buttonColors[9].
            for(int i = 0; i < 10; ++i) {
                final int buttonColor = buttonColors[i];

                // get buttonId from XML
                int buttonId = mContext.getResources().getIdentifier("colorpicker_color_" +
                        Integer.toString(i + 1), "id", packageName);

                if (layout != null) {
                    ImageButton imageButton = layout.findViewById(buttonId);

                    // transform colored square to colored circle
                    Bitmap bitmapCircle = Bitmap.createBitmap(bitmapDimension, bitmapDimension, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapCircle);
                    circlePaint.setColor(buttonColor);
                    // The circle fills the square bitmap: for a 96px bitmap the center is (48, 48)
                    // and the radius is 48.
                    float x = bitmapDimension / 2.0F;
                    float y = x;
                    float radius = x;
                    canvas.drawCircle(x, y, radius, circlePaint);

                    // add circle to view
                    imageButton.setImageBitmap(bitmapCircle);

                    imageButton.setOnClickListener(v -> {
                        // Writing the code triggers the watcher, which re-parses it; parsing
                        // "#RRGGBB" yields full alpha, so mCurrentColor ends up opaque even if the
                        // preset carried alpha.
                        mCurrentColor = buttonColor;
                        etxt_color_code.setText(String.format("#%06X", (0xFFFFFF & buttonColor)));
                    });
                }
            }
        } else if(layoutReference == LAYOUT_TRANSPARENCY) {
            if(layout != null) {
                mColorPicker.activateTransparencyBar(layout.findViewById(R.id.color_picker_parent), mContext);
            }

            // Changing alpha keeps the RGB of mCurrentColor and only repaints the preview; the
            // code field is left untouched since it carries no alpha.
            mColorPicker.setOnTransparencyPickListener(newTransparency -> {
                mCurrentTransparency = newTransparency;
                int red = Color.red(mCurrentColor);
                int green = Color.green(mCurrentColor);
                int blue = Color.blue(mCurrentColor);
                color_picker_img.setBackgroundColor(Color.argb(newTransparency, red, green, blue));
            });
        }

        if(layout != null) {
            etxt_color_code = layout.findViewById(R.id.etxt_color_code);
        }

        // Disable suggestions in the color code field.
        etxt_color_code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etxt_color_code.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // Putting the "#" back calls setText, which fires the watchers again; the second
                // pass sees the prefix and stops, and the caret is placed after the "#".
                if (!arg0.toString().startsWith("#")) {
                    etxt_color_code.setText("#" + arg0);
                    etxt_color_code.setSelection(1);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etxt_color_code.getText() != null) {
                    String color_code = etxt_color_code.getText().toString();
                    // If user typed "123" add # and pad with 0 to get "#123000".
                    if (!color_code.startsWith("#")) {
                        color_code = "#" + color_code;
                    }
                    // Normalizes the code to exactly seven characters: empty input becomes
                    // "#000000", and "#ABCDEF12" is cut to "#ABCDEF".
                    while (color_code.length() < 7) {
                        if (color_code.isEmpty()) {
                            color_code = "#";
                        }
                        color_code += "0";
                    }
                    if (color_code.length() > 7) {
                        color_code = color_code.substring(0, 7);
                    }

                    try {
                        if (set_current_color_to_0) {
                            mCurrentColor = Color.TRANSPARENT;
                            set_current_color_to_0 = false;
                        } else {
                            // Text such as "#XYZ000" makes parseColor throw, which is caught
                            // below.
                            mCurrentColor = Color.parseColor(color_code);
                        }
                    } catch (Exception ex) {
                        // Keep the previous color on invalid input.
                    }
                }
                // A color of exactly 0 shows as transparent whatever the alpha setting; a parsed
                // "#000000" is 0xFF000000, not 0, so it takes the else branch.
                if (mCurrentColor == 0) {
                    color_picker_img.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    color_picker_img.setBackgroundColor(Color.argb(mCurrentTransparency, Color.red(mCurrentColor), Color.green(mCurrentColor), Color.blue(mCurrentColor)));
                }

                // Do not update colorpicker if ongoing touch or last action was a click on colorpicker.
                if (!mColorPicker.ongoing_touch && !on_colorpicker_clicked) {
                    mColorPicker.setColor(Color.argb(mCurrentTransparency, Color.red(mCurrentColor), Color.green(mCurrentColor), Color.blue(mCurrentColor)));
                }
                on_colorpicker_clicked = false;
            }
        });

        if(getWindow() != null) {
            // Keeps the soft keyboard hidden when the dialog opens.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Initial input in edit text.
        etxt_color_code.setText(String.format("#%06X", (0xFFFFFF & mCurrentColor)));

        setButton(DialogInterface.BUTTON_POSITIVE,
                mContext.getResources().getString(R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.discard),
                this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports; the negative button passes nothing to the listener.
        if (mCallBack != null && which == DialogInterface.BUTTON_POSITIVE) {
            mCallBack.onColorSet(mCurrentColor, mCurrentTransparency);
        }
    }
}
