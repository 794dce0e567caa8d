/*
 * Sliders set the four channels from 0 to 255, and each change repaints the preview through
 * getColor; OK only passes that colour to the listener and leaves closing the dialog to it.
 */
package com.att.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the colour picker library's ColorPickerDialog (com.att.preference.colorpicker),
 * which no registry serves: a preview of the colour, one slider each for alpha, red, green and
 * blue (alpha hidden unless shown), and an OK button that tells the listener the chosen colour.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final View mPreview;
    private final SeekBar[] mBars = new SeekBar[4]; // alpha, red, green, blue
    private OnColorChangedListener mListener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPreview = new View(context);
        mPreview.setMinimumHeight(96);
        layout.addView(mPreview);
        int[] parts = { Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor) };
        for (int i = 0; i < 4; i++) {
            mBars[i] = new SeekBar(context);
            mBars[i].setMax(255);
            mBars[i].setProgress(parts[i]);
            mBars[i].setOnSeekBarChangeListener(this);
            layout.addView(mBars[i]);
        }
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorChanged(getColor());
                }
            }
        });
        layout.addView(ok);
        setContentView(layout);
        mPreview.setBackgroundColor(getColor());
    }

    public int getColor() {
        return Color.argb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress(), mBars[3].getProgress());
    }

    public void setAlphaSliderVisible(boolean visible) {
        mBars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mPreview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
