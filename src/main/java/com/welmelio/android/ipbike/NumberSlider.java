/*
 * Compound view that lets the user pick an integer between a minimum and maximum with a seek bar
 * and plus and minus buttons, shows the current value, and reports each user change to an optional
 * listener together with a caller-chosen id. The seek bar works in steps: progress is (value -
 * min) / scale, and a touched progress p becomes p * scale + min, so with min 10, max 50 and scale
 * 5 the bar runs 0 to 8 and progress 3 means 25. Settings come from XML attributes or from the
 * seven-argument constructor, and findViews must run before setMax, onClick or setEnabled touch
 * the child views.
 */
package com.welmelio.android.ipbike;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NumberSlider extends RelativeLayout implements SeekBar.OnSeekBarChangeListener,View.OnClickListener{

    private static final Logger Logger = LoggerFactory.getLogger(NumberSlider.class);

    /*
     *  Max value that this NumberSlider can handle
     */
    private int mMaxValue;

    /*
     *  Min value that this NumberSlider can handle
     */
    private int mMinValue;

    private String mTitle;

    private SeekBar mSeekBar;
    private TextView mValueText;
    /**
     * Step size: one seek bar step or one button press moves the value by this much.
     */
    private int mScale;
    /**
     * Value in real units; setValue and the buttons keep it between mMinValue and mMaxValue.
     */
    private int mCurrentValue;
    private int mDefaultValue;
    private Button mPlusBt;
    private Button mMinusBt;
    private TextView mTitleText;
    private TextView mMinValueText;
    private TextView mMaxValueText;

    private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";
    private static final String ATTR_DEFAULT_VALUE = "defaultValue";

    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_MAX_VALUE = 100;
    private static final int DEFAULT_CURRENT_VALUE = 50;

    private static final int DEFAULT_SCALE = 1;

    private OnChangeListener mListener;
    /**
     * Caller-chosen id passed back in onChange, so one listener can serve several sliders.
     */
    private int mWhich;

    public interface OnChangeListener {
        public void onChange(int which, int value);
    }

    public NumberSlider(Context context) {
        this(context, null);
    }

    public NumberSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * With attributes, reads min, max and scale from the SeekBarPreference styleable and the
     * default from the android defaultValue attribute (50 if absent), and starts the value there;
     * without attributes every setting stays zero until the seven-argument constructor assigns
     * them. The layout is inflated into this view in both cases.
     */
    public NumberSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        if (attrs != null) {
            TypedArray dsb = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
            mMinValue=dsb.getInt(R.styleable.SeekBarPreference_min,DEFAULT_MIN_VALUE);
            mMaxValue=dsb.getInt(R.styleable.SeekBarPreference_android_max,DEFAULT_MAX_VALUE);
            mScale=dsb.getInt(R.styleable.SeekBarPreference_scale,DEFAULT_SCALE);
            mDefaultValue=attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","defaultValue",DEFAULT_CURRENT_VALUE);
            dsb.recycle();
            mCurrentValue = mDefaultValue;
        }

        mListener = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.number_slider,this,true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after XML inflation, when the children exist, so the bar range and texts can be set
        // from the attribute values.
        findViews();
        if ( mValueText != null) {
            updateViews();
        }
    }

    // look up the child views of the inflated layout and hook up listeners
    public void findViews() {
        mPlusBt=(Button)findViewById(R.id.ns_button_plus);
        mMinusBt=(Button)findViewById(R.id.ns_button_minus);
        if (mPlusBt != null) {
            mPlusBt.setOnClickListener(this);
        } else {
            Logger.trace("ns_button_plus null");
        }
        if (mMinusBt != null) {
            mMinusBt.setOnClickListener(this);
        } else {
            Logger.trace("ns_button_minus null");
        }
        mMinValueText = (TextView)findViewById(R.id.ns_min_value);
        mMaxValueText = (TextView)findViewById(R.id.ns_max_value);
        mSeekBar = (SeekBar)findViewById(R.id.ns_seek_bar);
        mValueText = (TextView)findViewById(R.id.ns_current_value);
        mTitleText = (TextView)findViewById(R.id.ns_title);
        if (mSeekBar != null) {
            // Integer division truncates: with min 10 and scale 5, a value of 27 gives progress 3,
            // the position of 25.
            mSeekBar.setMax((mMaxValue - mMinValue)/mScale);

            int progress = (mCurrentValue - mMinValue)/mScale;
            Logger.trace("findViews '{}' set value :{} from :{}",mTitle,progress,mCurrentValue);
            mSeekBar.setProgress(progress);

            // Attached after setProgress, so the initial position is not reported as a change.
            mSeekBar.setOnSeekBarChangeListener(this);
        } else {
            Logger.trace("ns_seek_bar null");
        }
    }

    /**
     * Builds a slider in code: the default is clamped into range (120 with max 100 becomes 100)
     * before becoming the current value, then the views are found and filled.
     */
    public NumberSlider(Context context, int minValue, int maxValue,int defaultValue, int scale, String title, int which) {
        this(context, null, 0);
        mMinValue = minValue;
        mMaxValue = maxValue;
        if ( defaultValue < minValue ) {
            defaultValue = minValue;
        }
        if ( defaultValue > maxValue ) {
            defaultValue = maxValue;
        }
        mDefaultValue = defaultValue;
        mScale = scale;
        mCurrentValue = defaultValue;
        mTitle = title;
        mWhich = which;
        findViews();
        if ( mValueText != null) {
            updateViews();
        }
    }

    /**
     * Refreshes every child from the fields; skipped when the title view was not found, and
     * otherwise expects the other child views to have been found too.
     */
    public void updateViews() {
        if (mTitleText != null) {
            mTitleText.setText(mTitle);
            mMinValueText.setText(Integer.toString(mMinValue));
            mMaxValueText.setText(Integer.toString(mMaxValue));
            mSeekBar.setMax((mMaxValue - mMinValue)/mScale);
            mSeekBar.setProgress((mCurrentValue - mMinValue)/mScale);
            mValueText.setText(Integer.toString(mCurrentValue));
        }
    }

    /**
     * Clamps into range and redraws; the equality check is made before clamping, and the listener
     * is not notified.
     */
    public void setValue(int value) {
        if (mCurrentValue != value) {
            if ( value < mMinValue ){
                value = mMinValue;
            }
            if ( value > mMaxValue ) {
                value = mMaxValue;
            }
            mCurrentValue = value;
            updateViews();
        }
    }

    public void setMin(int min) {
        if (mMinValue != min) {
            mMinValue = min;
            updateViews();
        }
    }
    public void setMax(int max) {
        if (mMaxValue != max) {
            mMaxValue = max;
            // The progress is zeroed before updateViews recomputes the range and position from
            // mCurrentValue; mCurrentValue itself is not clamped to the new maximum.
            mSeekBar.setProgress(0);
            updateViews();
        }
    }
    public void setScale(int scale) {
        if (mScale != scale) {
            mScale = scale;
            updateViews();
        }
    }
    public String getTitle() {
        return mTitle;
    }

    public CharSequence getValueAsString() {
        return ""+mCurrentValue;
    }

    public int getValue() {
        return mCurrentValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
        // Only user drags update the value; setProgress calls from updateViews and onClick report
        // fromTouch false, so they are not handled here as changes.
        if (fromTouch) {
            Logger.trace("onProgressChanged '{}' value {} fromTouch {}",mTitle,value,fromTouch);
            // Maps a step back to units: progress 3 with min 10 and scale 5 gives 25.
            mCurrentValue = value*mScale + mMinValue;
            doUpdate();
        }
    }

    /**
     * Shows the current value and tells the listener, if one is set, together with this slider's
     * id.
     */
    public void doUpdate() {
        mValueText.setText(Integer.toString(mCurrentValue));
        if (mListener != null) {
            mListener.onChange(mWhich, mCurrentValue);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /*
     * OnClickListener to listen to the click events of mMinusBt and mPlusBt
     */
    @Override
    public void onClick(View v) {
        // A press moves one scale step and clamps: at 48 with max 50 and scale 5, plus gives 53,
        // which is clamped to 50.
        if(v == mPlusBt){
            mCurrentValue = mCurrentValue + mScale;
            if(mCurrentValue > mMaxValue){
                mCurrentValue = mMaxValue;
            }
        }else if(v == mMinusBt) {
            mCurrentValue = mCurrentValue - mScale;
            if(mCurrentValue < mMinValue){
                mCurrentValue = mMinValue;
            }
        }
        // Keeps the bar in step with the button change before doUpdate reports it.
        mSeekBar.setProgress((mCurrentValue - mMinValue)/mScale);
        doUpdate();
    }

    /**
     * Applies to the bar, both buttons and the value text, which must all have been found.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
        mPlusBt.setEnabled(enabled);
        mMinusBt.setEnabled(enabled);
        mValueText.setEnabled(enabled);
    }


    @Override
    public String toString() {
        return "NumberSlider [mMaxValue=" + mMaxValue
                + ", mMinValue=" + mMinValue
                + ", mTitle=" + mTitle
                + ", mCurrentValue=" + mCurrentValue
                + "]";
    }

    public OnChangeListener getChangeListener() {
        return mListener;
    }

    /**
     * Only one listener is held; pass null to stop notifications.
     */
    public void setChangeListener(OnChangeListener listener) {
        mListener = listener;
    }
}
