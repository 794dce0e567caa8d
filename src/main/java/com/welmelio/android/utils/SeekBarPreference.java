/*
 * A dialog preference that edits one integer between a minimum and a maximum in steps of a scale,
 * through a seek bar plus plus and minus buttons. The bounds, step and default come either from
 * XML attributes or from the second constructor. onCreateDialogView loads the persisted value into
 * mCurrentValue and builds the slider. onProgressChanged and onClick then keep mCurrentValue, the
 * slider and the label in step. onDialogClosed stores the value only on a positive result, and
 * getSummary formats the stored value into the summary string resource.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener,View.OnClickListener {


        private static final String ANDROID_NS ="http://schemas.android.com/apk/res/android";
        /**
         * Used when the XML gives no android:defaultValue.
         */
        private static final int DEFAULT_CURRENT_VALUE = 50;
        private static final int DEFAULT_MIN_VALUE = 0;
        private static final int DEFAULT_MAX_VALUE = 100;
        private static final int DEFAULT_SCALE = 1;
        private static final String ATTR_SUMMARY = "summary";
        private static final String ATTR_DEFAULT_VALUE = "defaultValue";

        private final int mMinValue;
        private final int mMaxValue;
        /**
         * Not final because mySetDefaultValue can replace it; it is the fallback whenever nothing
         * usable is persisted.
         */
        private int mDefaultValue;
        private final int mScale;
        /**
         * The value being edited in the open dialog, in real units rather than seek-bar steps.
         */
        private int mCurrentValue;
        private Context mCtxt;

        private final int mSummaryId;

        private SeekBar mSeekBar;
        private TextView mValueText;
        private Button mPlusBt;
        private Button mMinusBt;

        public SeekBarPreference(Context context, AttributeSet attrs) {
                super(context,attrs);
                mCtxt = context;
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);

                mMinValue = a.getInt(R.styleable.SeekBarPreference_minValue,DEFAULT_MIN_VALUE);
                mMaxValue = a.getInt(R.styleable.SeekBarPreference_maxValue,DEFAULT_MAX_VALUE);
                mScale = a.getInt(R.styleable.SeekBarPreference_scale,DEFAULT_SCALE);
                // Read as a literal integer from the android namespace rather than through the
                // styled attributes.
                mDefaultValue = attrs.getAttributeIntValue(ANDROID_NS,ATTR_DEFAULT_VALUE,DEFAULT_CURRENT_VALUE);
                // -1 when the XML gives no summary resource.
                mSummaryId = attrs.getAttributeResourceValue(ANDROID_NS, ATTR_SUMMARY, -1);
                a.recycle();
        }
        public SeekBarPreference(Context context, int minValue, int maxValue, int defaultValue, int scale, int summary) {
                // With null attributes, every setting comes from the parameters.
                super(context,null);
                mCtxt = context;
                mMinValue = minValue;
                mMaxValue = maxValue;
                mDefaultValue = defaultValue;
                mScale = scale;
                mSummaryId =summary;
        }
        /**
         * Override to fall back to a value persisted as a string when the stored value is not an int.
         */
        @Override
        protected int getPersistedInt(int defaultReturnValue) {
                // A ClassCastException means the key holds something other than an int, so the
                // value is read as a string and parsed, e.g. "30" gives 30; text that cannot be
                // parsed gives the default and also resets mCurrentValue to mDefaultValue.
                int value;
                try {
                        value = super.getPersistedInt(defaultReturnValue);
                } catch(ClassCastException cce) {
                        Log.d("IpBike", "ClassCastException getting value for :" + getKey(), cce);
                        String tmp = getPersistedString(""+defaultReturnValue);
                        try {
                                value = Integer.valueOf(tmp);
                                Log.d("IpBike", "got value for :" + getKey() + " string based value was " + value);
                        }catch (NumberFormatException nfe)
                        {
                                value = defaultReturnValue;
                                mCurrentValue = mDefaultValue;
                                Log.d("IpBike", "NumberFormatException getting value for :" + getKey(), nfe);
                        }

                }
                return value;
        }
        @Override
        protected View onCreateDialogView() {
                View view;
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Loaded before the slider is built so that the initial progress reflects the
                // stored value.
                mCurrentValue = getPersistedInt(mDefaultValue);

                view = inflater.inflate(R.layout.dialog_slider, null);

                mPlusBt = (Button) view.findViewById(R.id.button_plus);
                mMinusBt = (Button) view.findViewById(R.id.button_minus);
                mPlusBt.setOnClickListener(this);
                mMinusBt.setOnClickListener(this);

                ((TextView) view.findViewById(R.id.min_value)).setText(Integer.toString(mMinValue));
                ((TextView) view.findViewById(R.id.max_value)).setText(Integer.toString(mMaxValue));

                mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
                // The seek bar counts steps, not values: min 0, max 100 and scale 5 give a bar
                // maximum of 20, and a value of 35 gives progress 7; integer division truncates
                // values that fall between steps.
                mSeekBar.setMax((mMaxValue - mMinValue) / mScale);
                mSeekBar.setProgress((mCurrentValue - mMinValue) / mScale);
                mSeekBar.setOnSeekBarChangeListener(this);

                mValueText =(TextView) view.findViewById(R.id.current_value);
                mValueText.setText(Integer.toString(mCurrentValue));

                return view;
        }

        public void mySetDefaultValue(int newValue) {
                mDefaultValue = newValue;
        }

        @Override
        protected void onDialogClosed(boolean positiveResult) {
                super.onDialogClosed(positiveResult);

                // A cancelled dialog persists nothing; mCurrentValue is read again the next time
                // the dialog opens.
                if(!positiveResult) {
                        return;
                }
                if (shouldPersist()) {
                        persistInt(mCurrentValue);
                }

                // Triggers a rebind so that the list shows the new value through getSummary.
                notifyChanged();
        }

        @Override
        public CharSequence getSummary() {
                String summaryBase = mCtxt.getResources().getString(mSummaryId);
                int value = getPersistedInt(mDefaultValue);
                Log.v("IpBike", "SeekBarPreference key '" + getKey() + "' summary string '" + summaryBase + "' value :" + value);
                // summaryBase is used as a format string with the value as its only argument.
                String summary = String.format(summaryBase, value);

                // a newline within the last 3 chars: put the value on the new line.
                int i = summary.indexOf("\n");
                // A newline in the last two characters gets ": value" appended after it, e.g.
                // "Limit\n" with 40 becomes "Limit\n: 40".
                if (( i != -1) && ( i > (summary.length() - 3))) {
                        summary = summary.substring(0, i+1) + ": " + value;

                }

                return summary;
        }

        public CharSequence getValueAsString() {
                // Uses the same string fallback as the summary, so a value stored as a string
                // still shows.
                return ""+getPersistedInt(mDefaultValue);
        }

        @Override
        public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
                // This reverses the step mapping: progress 7 with min 0 and scale 5 gives 35.
                mCurrentValue = mMinValue +(value*mScale);
                mValueText.setText(Integer.toString(mCurrentValue));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seek) {
                // not used
        }

        @Override
        public void onStopTrackingTouch(SeekBar seek) {
                // not used
        }

        @Override
        public void onClick(View v) {
                if (v == mPlusBt) {
                        // Each button moves one step, and the result is clamped to the range from
                        // mMinValue to mMaxValue.
                        mCurrentValue += mScale;
                        if (mCurrentValue > mMaxValue) {
                                mCurrentValue = mMaxValue;
                        }
                } else if (v == mMinusBt) {
                        mCurrentValue -= mScale;
                        if (mCurrentValue < mMinValue) {
                                mCurrentValue = mMinValue;
                        }
                }
                mValueText.setText(Integer.toString(mCurrentValue));
                // When the progress changes, setProgress reports it to onProgressChanged, which
                // recomputes mCurrentValue from the step, so the value lands on mMinValue plus a
                // multiple of mScale.
                mSeekBar.setProgress((mCurrentValue - mMinValue) / mScale);
        }

        @Override
        protected void onBindView(View view) {
                super.onBindView(view);
                TextView sumDescView = (TextView)view.findViewById(android.R.id.summary);
                // Gives room for summaries that span several lines, such as the newline form built
                // in getSummary.
                sumDescView.setMaxLines(4);
        }
}
