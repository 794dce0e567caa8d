/*
 * A click opens a new dialog on mValue; onColorChanged persists the colour only if the change
 * listener accepts it, and closes the dialog either way.
 */
package com.att.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stand-in for the colour picker library's ColorPickerPreference (com.att.preference.colorpicker),
 * which no registry serves: a preference that opens a ColorPickerDialog on the stored colour and
 * stores the chosen colour as an int.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {

    private int mValue = Color.BLACK;
    private boolean mAlphaSliderEnabled = false;
    private ColorPickerDialog mDialog;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlphaSliderEnabled(boolean enable) {
        mAlphaSliderEnabled = enable;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        mValue = restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue;
        if (!restoreValue) {
            persistInt(mValue);
        }
    }

    @Override
    protected void onClick() {
        mDialog = new ColorPickerDialog(getContext(), mValue);
        mDialog.setAlphaSliderVisible(mAlphaSliderEnabled);
        mDialog.setOnColorChangedListener(this);
        mDialog.show();
    }

    @Override
    public void onColorChanged(int color) {
        if (callChangeListener(color)) {
            mValue = color;
            persistInt(color);
        }
        mDialog.dismiss();
    }
}
