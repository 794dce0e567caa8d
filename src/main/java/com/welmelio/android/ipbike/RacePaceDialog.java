package com.welmelio.android.ipbike;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* calculate a running pace from distance and time
 * and estimate this paces power output for setting 
 * your threshold power.
 */
public class RacePaceDialog extends IpBikeBaseActivity  {
	@SuppressWarnings("hiding")
    private static final Logger Logger = LoggerFactory.getLogger(RacePaceDialog.class);
	protected Activity   mCtxt = null;
	
	protected TextView   mDistanceUnits;
	protected TextView   mPaceUnits;
	protected TextView   mPaceValue;
	protected TextView   mPowerValue;
	protected EditText   mDistance;
	protected EditText   mTime;
    protected Button mSetPowerBt;
    
    protected boolean  mNeedSave = false;
	protected boolean  mGood = false;

	/**
	 * Distance is held in metres and time in seconds. Both are restored in onResume and saved in
	 * onPause. mPower is the last calcPower result, truncated to int.
	 */
	protected int mTimeSecs = 0;
	protected int mDistanceM = 0;
	protected int mPower = 0;
	
	protected SpeedHelper mSpeedHelper = null;
	protected DistanceHelper mDistanceHelper = null;
	protected TimeHelper mTimeHelper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.trace("RacePaceDialog:onCreate");
		
		mCtxt = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.race_pace_dialog);

        mSetPowerBt = (Button) findViewById(R.id.button_set_threshold_power);
        mSetPowerBt.setOnClickListener(m_on_click_set);

        mDistance = (EditText) findViewById(R.id.racepace_distance_value);
        mTime = (EditText) findViewById(R.id.racepace_time_value);
        mDistanceUnits = (TextView) findViewById(R.id.racepace_distance_units);
        mPaceValue = (TextView) findViewById(R.id.racepace_pace_value);
        mPaceUnits = (TextView) findViewById(R.id.racepace_pace_units);
        mPowerValue = (TextView) findViewById(R.id.racepace_power_value);
 
        mSpeedHelper = new SpeedHelper();
        mDistanceHelper = new DistanceHelper();
        mTimeHelper = new TimeHelper();
        
        // The watchers start from 0, so any non-zero value that initScreen loads counts as a
        // change and updates the pace.
        mDistanceWatcher = new DistanceTextWatcher(mDistance,0.0f);
        mDistance.addTextChangedListener(mDistanceWatcher);
        
        mTimeWatcher = new TimeTextWatcher(mTime,0);
        mTime.addTextChangedListener(mTimeWatcher);

    	mNeedSave = false;
    	mGood = false;

	}
	/**
	 * class to handle updating distance done we do it here so we can validate the input
	 */
	protected DistanceTextWatcher mDistanceWatcher = null;
	protected class DistanceTextWatcher implements TextWatcher {
		private DelegatedEditText mEditText;
		/*
		 * value used to tell if we need to actually do something as some of the callbacks can happen without the value actually changing
		 */
		private float mValue = 0.0f;

		public DistanceTextWatcher(EditText editText,float start_val) {
			mEditText = new DelegatedEditText(editText);
			mValue = start_val;
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			/*
			 * Hopefully has been cleaned up!
			 */
			float data = 0.0f;
			String text = arg0.toString();
			mEditText.setError(null);
			try {
				// An empty or non-numeric field throws here and only shows the error. mDistanceM
				// keeps its last valid value.
				data = Float.parseFloat(text);
				//
				if (data<0) {
					try {
						mEditText.setError(getString(R.string.bad_format));
					} catch (ClassCastException ex) {
						Logger.error("onTextChanged ClassCastException",ex);
					}
					return;
				}
				// Setting the text in initScreen also arrives here, so restoring a non-zero saved
				// value marks the dialog for saving too.
				if (mValue != data) {
					mValue = data;
					/*
					 * We have a new valid value so we do stuff
					 */
					mNeedSave = true;

					// The small offset stops float error in the unit conversion from dropping the
					// truncating (int) cast below a whole metre, e.g. 4999.999 m becoming 4999.
					mDistanceHelper.setDistanceInUnitsClean(mValue+0.0005f);
					mDistanceM = (int)mDistanceHelper.getDistance();
					// Text watchers run on the UI thread, so runOnUiThread calls updatePower
					// straight away rather than posting it.
					runOnUiThread(mUpdateRunnable);
				}

			} catch (NumberFormatException ex) {
				// try and be helpful
				try {
					mEditText.setError(getString(R.string.bad_format));
				} catch (ClassCastException e) {
					Logger.error("onTextChanged ClassCastException",e);
				}
				return;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// do nothing
		}
	};
	/**
	 * class to handle updating time done we do it here so we can validate the input
	 */
	protected TimeTextWatcher mTimeWatcher = null;
	protected class TimeTextWatcher implements TextWatcher {
		private DelegatedEditText mEditText;
		/*
		 * value used to tell if we need to actually do something as some of the callbacks can happen without the value actually changing
		 */
		private int mValue = 0;

		public TimeTextWatcher(EditText editText,int start_val) {
			mEditText = new DelegatedEditText(editText);
			mValue = start_val;
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			/*
			 * Hopefully has been cleaned up!
			 */
			int data_s = 0;
			int data_m = 0;

			String text = arg0.toString();
			mEditText.setError(null);

			// handle 00:00 and 00.00 separators
			String[] split = text.split("[:,.;]");

			if (split.length>2) {
				mEditText.setError(getString(R.string.bad_format));
				return;				
			}
			if (split.length==2) {
				try {
					data_m = Integer.parseInt(split[0]);
				} catch (NumberFormatException ex) {
					// try and be helpful
					mEditText.setError(getString(R.string.bad_format));
					return;
				}
				try {
					data_s = Integer.parseInt(split[1]);
				} catch (NumberFormatException ex) {
					// try and be helpful
					mEditText.setError(getString(R.string.bad_format));
					return;
				}
				// Seconds are limited to 0-59 only in the minutes:seconds form.
				if (data_s>=60) {
					mEditText.setError(getString(R.string.bad_format));
					return;
				}
			}
			if (split.length==1) {
				try {
					data_s = Integer.parseInt(split[0]);
				} catch (NumberFormatException ex) {
					// try and be helpful
					mEditText.setError(getString(R.string.bad_format));
					return;
				}
			}

			// parseInt accepts a leading minus, so negative parts are rejected here.
			if (data_s<0) {
				mEditText.setError(getString(R.string.bad_format));
				return;
			}
			if (data_m<0) {
				mEditText.setError(getString(R.string.bad_format));
				return;
			}
			// For example, "25:00" gives 25*60 + 0 = 1500 seconds.
			data_s += (data_m*60);
			if (mValue != data_s) {
				mValue = data_s;
				/*
				 * We have a new valid value so we do stuff 
				 */
				mTimeHelper.setTime(mValue);				
				mTimeSecs = mValue;
				mNeedSave = true;
				runOnUiThread(mUpdateRunnable);

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// do nothing
		}
	};
	/**
	 * Wraps an EditText so that failures setting the error are logged rather than thrown.
	 */
	protected class DelegatedEditText {
		private EditText mEditText;

		public DelegatedEditText(EditText editText) {
			mEditText = editText;
		}

		public void setError(CharSequence error) {
			try {
				mEditText.setError(error);
			} catch (Exception ex) {
				Logger.error("setError failed for '{}'", error, ex);
			}
		}
	}
	/**
	 * Onclick listener for the set button
	 */
	private View.OnClickListener m_on_click_set = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			
			// The threshold power goes to the default preferences, while the dialog's own distance
			// and time live in "IpBikePrefs". The value saved is whatever calcPower last produced.
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RacePaceDialog.this);
			SharedPreferences.Editor edit = sharedPrefs.edit();
			edit.putInt(getString(R.string.key_run_threshold_power),mPower);
			SharedPreferencesCompat.apply(edit);
			Logger.info("key_run_threshold_power saved as {}", mPower);

			finish();
		}
	};
	
	@Override
	protected void onResume() {
		Logger.trace("RacePaceDialog:onResume");

		super.onResume();
		// The file and key names must match those written in onPause. Both values default to 0 on
		// first use.
		final SharedPreferences settings = getSharedPreferences("IpBikePrefs", 0);
		mDistanceM = settings.getInt("RacePaceDialog_distance",0);
		mTimeSecs = settings.getInt("RacePaceDialog_time",0);
		
		initScreen();

	}
	
	/**
	 * This pushes the stored metres and seconds into the helpers and the edit fields. The setText
	 * calls pass through the text watchers.
	 */
	public void initScreen() {
		mDistanceHelper.setDistance(mDistanceM);
		mTimeHelper.setTime(mTimeSecs);
		
        mDistance.setText(mDistanceHelper.getDistanceString());
        mDistanceUnits.setText(IpBikeApplication.getDistanceUnitsString());
        mTime.setText(mTimeHelper.getTimeStringShortMS());
        
        updatePower();
	}
	
    public final Runnable mUpdateRunnable = new Runnable() {
        public void run() {
        	updatePower();
           }
    };

	/**
	 * update the power calculation and set the text box from the member variable.
	 */
	public void updatePower() {
		// The speed must be set before calcPower, which reads it back from mSpeedHelper.
		mSpeedHelper.setSpeed(mTimeSecs, mDistanceM);
		calcPower();
		mPaceValue.setText(mSpeedHelper.getPaceString());
		mPaceUnits.setText(IpBikeApplication.getPaceUnitsString());
        mPowerValue.setText("" + mPower);

        Logger.debug("updatePower Distance :{} Time: {} Power :{}", mDistanceM,mTimeSecs,mPower);
	}
	/**
	 *  run the power calcuation
	 */
	void calcPower() {
		/*
		 * Running speed power estimate from rider height, weight and speed
		 */
		double Mass = IpBikeApplication.sRiderWeight;
		double Hc = IpBikeApplication.sRiderHeight;// this is cm
		double gradient = 0.0d; // ignore hills for run pace calc.
		double V = mSpeedHelper.getSpeed();
		
		double Wtc1 = 0.2025 * Math.pow(Hc,0.725) * Math.pow(Mass,0.425);
		double Wtc2c = (0.266 * (0.54 * Math.pow(V,2)));
		// With the gradient fixed at 0, Wtc is 0 and the polynomial below reduces to its constant,
		// so Wtc3 is 3.6.
		double Wtc = gradient / 100.0;
		double Wtc3 = Math.pow(Wtc,5) * 155.4 - Math.pow(Wtc,4) * 30.4 - Math.pow(Wtc,3) * 43.3 + Math.pow(Wtc,2) * 46.3 + 3.6;
		
		double Calc_Power = (Wtc1 * Wtc2c + Wtc3 * ((0.054 * V + 0.25) * (1 - (0.5 * V / 8.33))) * Mass) * V;
		// The cast truncates toward zero, e.g. 249.9 becomes 249.
		mPower =  (int) Calc_Power;

		
	}
	@Override
	public void onPause() {
		Logger.trace("RacePaceDialog:onPause");
		super.onPause();
		
		// Saving happens only after a valid value changed, which includes values restored by
		// initScreen.
		if (mNeedSave) {
			SharedPreferences settings = getSharedPreferences("IpBikePrefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("RacePaceDialog_distance", mDistanceM);
			editor.putInt("RacePaceDialog_time", mTimeSecs);
			SharedPreferencesCompat.apply(editor);
		}
	}
}
