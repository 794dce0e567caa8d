/*
 * Runs the workout panel on the ride display screen and a row of manual trainer controls. init
 * binds every view from the activity and attaches the listeners. Each updateViews call reads the
 * shared WorkoutTimer under its lock. It redraws the step title, duration, target and repeat lines
 * only when the step changes, and otherwise refreshes just the live values. The start/stop,
 * pause/resume and next buttons drive the timer and then recompute button states. The trainer
 * controls hold a mode, a slope and a power value, and send resistance or calibration intents to
 * the sensor service; level changes wait 500 ms so repeated presses send one request.
 */
package com.welmelio.android.ipbike.workout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garmin.fit.WktStepDuration;
import com.garmin.fit.WktStepTarget;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeApplication.MyMainState;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.display.DisplayActivity;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.LabeledTextView;

import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkoutControls {

	public static final int			MENU_ITEM_MAP		  = 50331648;

	private static final int		MENU_ITEM_PLOT		  = 50331649;

	/**
	 * Owning screen; all view lookups, resources and strings come from it, and the spin-down
	 * listener checks whether it is a DisplayActivity.
	 */
	IpBikeBaseMapActivity mAct = null;

	private static final Logger					Logger				= LoggerFactory.getLogger(WorkoutControls.class);

	/**
	 * Manual trainer modes held in mTrainerMode; doTrainerLevelChange sends nothing while the mode
	 * is TRAINER_MODE_WORKOUT.
	 */
	public static final int TRAINER_MODE_DEFAULT = 0;
	public static final int TRAINER_MODE_WORKOUT = 1;
	public static final int TRAINER_MODE_SLOPE = 2;
	public static final int TRAINER_MODE_POWER = 3;

	/**
	 * Sound pool and the sample ids returned by WorkoutFeedback.loadTone in init; playSound takes
	 * one of these ids.
	 */
	protected SoundPool mSoundPool;
	protected int mLowTone;
	protected int mHiTone;
	protected int mPipsTone;
	protected int mEndTone;

	IpBikeApplication			mApp				= null;
	WorkoutTimer				mTimer				= null;

	/**
	 * Step index last drawn by changeStepViews; -1 means none, which forces a full redraw on the
	 * next updateViews.
	 */
	int mLastStep = -1;
	/**
	 * Last value from checkTarget; -100 is used as a start value so the first real result always
	 * sets the icon.
	 */
	protected int mLastTargetFeedback;
	/**
	 * Countdown of updateViews calls before an empty target field is filled with the duration
	 * measure; reset to DEFAULT_KEEP_MEASURE_TIME on each step change.
	 */
	int mKeepLastMeasure;
	boolean mPortrait = false;
	/**
	 * Set by changeStepViews and cleared at the start of updateViews, so it is true only when this
	 * update redrew the step.
	 */
	boolean mJustMoved = false;

	protected LinearLayout mWorkoutLines = null;
	protected LinearLayout mTitleLine = null;
	protected TextView mTitleName = null;
	protected TextView mTitleDuration = null;
	protected TextView mTitleIntensity = null;

	protected TextView mTargetType = null;

	protected LinearLayout mButtonLine = null;
	public Button mStartStopStepBt = null;
	public Button mPauseResumeStepBt = null;
	public Button mNextStepBt = null;

	protected LinearLayout mDurationTargetLine = null;
	protected LinearLayout mTargetMinMaxLine = null;
	protected LabeledTextView mDurationLeft = null;
	protected TextView mTargetMax = null;
	protected TextView mTargetMin = null;
	protected LabeledTextView mTargetCurrent = null;
	protected ImageView mTargetIcon = null;

	protected LinearLayout mRepeatInnerLine = null;
	protected TextView mRepeatInnerTitle = null;
	protected TextView mRepeatInnerType = null;
	protected TextView mRepeatInnerCurrent = null;
	protected TextView mRepeatInnerSeperator = null;
	protected TextView mRepeatInnerTarget = null;

	protected LinearLayout mRepeatOuterLine = null;
	protected TextView mRepeatOuterTitle = null;
	protected TextView mRepeatOuterType = null;
	protected TextView mRepeatOuterCurrent = null;
	protected TextView mRepeatOuterSeperator = null;
	protected TextView mRepeatOuterTarget = null;

    protected long[] mLowVibrate = {0,100, 90, 90, 80, 80, 70, 70, 60, 60, 50, 50, 40, 40, 30, 30, 20, 20, 10, 10};
    protected long[] mHiVibrate = {0,10, 10, 20, 20, 30, 30, 40, 40, 50, 50, 60, 60, 70, 70, 80, 80, 90, 90, 100};
    protected long[] mPipsVibrate = {0,100, 900, 100, 900, 100, 900, 100, 900, 100, 900, 500};
    protected long[] mEndVibrate = {0,100, 100, 100, 100, 100, 100, 100, 300, 100, 100, 100, 100, 100,100, 100 , 300, 100, 100, 100, 100, 100,100, 100, 300, 100, 100, 100, 100, 100,100, 100, 300, 100, 100, 100, 100, 100,100, 100, 300};
    Vibrator mVibrator = null;

	boolean mDoneCountDown = false;

	int DEFAULT_KEEP_MEASURE_TIME = 15;

	protected LinearLayout mManualTrainerLines = null;
	protected ToggleButton mBtTrainerSlopeMode = null;
	protected Button mSpinDownBt = null;
	protected ToggleButton mBtTrainerPowerMode = null;
	protected Button mBtTrainerMinus = null;
	protected Button mBtTrainerPlus = null;
	protected Button mBtTrainerTrimMinus = null;
	protected Button mBtTrainerTrimPlus = null;
	protected TextView mTrainerVlaueTv = null;

	/**
	 * Manual trainer state, reset in init; power is a whole number of watts and slope is a
	 * percentage.
	 */
	protected int mTrainerMode = TRAINER_MODE_DEFAULT;
	protected float mTrainerSlope = 0f;
	protected int mTrainerPower = 100;

	private View.OnClickListener m_spin_down_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);

			Intent i = new Intent(
					"com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
			i.putExtra("bd_id", IpBikeApplication.sFecId);
			i.putExtra("cal_type", 5);

			IpBikeMainService.startIpSensorManService(mApp, i);
			Logger
					.info("Starting Spin down calibration");
			if (mAct != null) {
				if (mAct instanceof DisplayActivity) {
					((DisplayActivity) mAct).setCalibrating(true);
				} else {
					Logger
							.info("mAct not DisplayActivity");
				}
			} else {
				Logger.info("mAct is null");
			}
		}
	};

	private View.OnClickListener m_trainer_mode_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);

			switch (v.getId()) {
			case R.id.bt_trainer_power_mode:
				if (mTrainerMode != TRAINER_MODE_POWER) {
					mTrainerMode = TRAINER_MODE_POWER;
				} else {
					mTrainerMode = TRAINER_MODE_DEFAULT;
				}
				break;
			case R.id.bt_trainer_slope_mode:
				if (mTrainerMode != TRAINER_MODE_SLOPE) {
					mTrainerMode = TRAINER_MODE_SLOPE;
				} else {
					mTrainerMode = TRAINER_MODE_DEFAULT;
				}
				break;
			}
			doTrainerModeChange();

		}
	};

	private View.OnClickListener m_trainer_adjust_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			float amount = 0f;
			if (mTrainerMode == TRAINER_MODE_POWER) {
				IpBikeApplication.clickFeedback(v);

				switch (v.getId()) {
				case R.id.bt_trainer_minus:
					amount = -25f;
					break;
				case R.id.bt_trainer_plus:
					amount = 25f;
					break;
				case R.id.bt_trainer_trim_minus:
					amount = -5f;
					break;
				case R.id.bt_trainer_trim_plus:
					amount = 5f;
					break;
				}
			} else {
				IpBikeApplication.clickFeedback(v);

				switch (v.getId()) {
				case R.id.bt_trainer_minus:
					amount = -2.0f;
					break;
				case R.id.bt_trainer_plus:
					amount = 2.0f;
					break;
				case R.id.bt_trainer_trim_minus:
					amount = -0.2f;
					break;
				case R.id.bt_trainer_trim_plus:
					amount = 0.2f;
					break;
				}
			}

			// The display updates at once, but the device is only told after the debounce in
			// doDelayedTrainerLevelChange.
			if (mTrainerMode == TRAINER_MODE_POWER) {
				mTrainerPower += (int) amount;
				mTrainerVlaueTv.setText(mTrainerPower + "W");
			} else {
				mTrainerSlope += amount;
				mTrainerVlaueTv.setText(String.format("%.1f", mTrainerSlope)
						+ "%");
			}
			doDelayedTrainerLevelChange();
		}
	};

	/**
	 * Posted on the trainer value view so the level is sent on the UI thread after the delay.
	 */
	Runnable m_trainer_updater = new Runnable() {

		@Override
		public void run() {
			doTrainerLevelChange();
		}
	};

	private OnClickListener	m_next_click_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);

			doNextButtonPress();
		}
	};

	/**
	 * The activity's layout must already be set: init finds every view by id and calls methods on
	 * them straight away, and a missing view gives null.
	 */
	public WorkoutControls(DisplayActivity act) {
		mAct = act;
		init();
	}

	/**
	 * Can be called again to rebind after the activity's views change; it resets step tracking,
	 * the feedback icon state and the trainer mode, slope and power.
	 */
	public void init() {
		mApp = (IpBikeApplication) mAct.getApplication();
		mTimer = WorkoutTimer.getWorkoutTimer();
		mLastStep = -1;
		mLastTargetFeedback = -100;
		mKeepLastMeasure = -1;
		// At most two samples play at once, on the music stream.
		mSoundPool  = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		Resources res = mAct.getResources();
		// If one load fails, tones loaded before it keep their new ids and later ones keep their
		// previous values (0 on a new object).
		try {
			mLowTone =  WorkoutFeedback.loadTone(mSoundPool, res, "down_x2.ogg");
			mHiTone =  WorkoutFeedback.loadTone(mSoundPool, res, "up_x2.ogg");
			mPipsTone =  WorkoutFeedback.loadTone(mSoundPool, res, "pips.ogg");
			mEndTone =  WorkoutFeedback.loadTone(mSoundPool, res, "end_beeps.ogg");
		} catch (IOException e) {
			Logger.error("mSoundPool load error", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "WorkoutControls", "mSoundPool load error", new String[]{"dumy"});
		}

        mVibrator = (Vibrator) mAct.getSystemService(Context.VIBRATOR_SERVICE);

		mWorkoutLines = (LinearLayout) mAct.findViewById(R.id.workout_controlls);
		mTitleLine = (LinearLayout) mAct.findViewById(R.id.wc_title_line);
		mTitleName = (TextView) mAct.findViewById(R.id.wc_title_name);
		mTitleDuration = (TextView) mAct.findViewById(R.id.wc_title_duration);
		mTitleIntensity = (TextView) mAct.findViewById(R.id.wc_title_intensity);

		mButtonLine = (LinearLayout) mAct.findViewById(R.id.wc_button_line);
		mDurationLeft = (LabeledTextView) mAct.findViewById(R.id.wc_duration_left_value);
		mStartStopStepBt = (Button) mAct.findViewById(R.id.bt_wc_start_stop);
		mPauseResumeStepBt = (Button) mAct.findViewById(R.id.bt_wc_pause_resume);
		mNextStepBt = (Button) mAct.findViewById(R.id.bt_wc_next);
		mNextStepBt.setOnClickListener(m_next_click_listener);
		mStartStopStepBt.setOnClickListener(m_start_stop_click_listener);
		mPauseResumeStepBt.setOnClickListener(m_pause_resume_click_listener);


		mTargetType = (TextView) mAct.findViewById(R.id.wc_target_type);
		mDurationTargetLine = (LinearLayout) mAct.findViewById(R.id.wc_target_line);
		mTargetMinMaxLine = (LinearLayout) mAct.findViewById(R.id.wc_target_minmax);
		mTargetMax = (TextView) mAct.findViewById(R.id.wc_target_max);
		mTargetMin = (TextView) mAct.findViewById(R.id.wc_target_min);
		mTargetCurrent = (LabeledTextView) mAct.findViewById(R.id.wc_target_value);
		mTargetIcon = (ImageView) mAct.findViewById(R.id.wc_target_image);

		mRepeatInnerLine = (LinearLayout) mAct.findViewById(R.id.wc_repeat_line_inner);
		mRepeatInnerTitle = (TextView) mAct.findViewById(R.id.wc_repeat_repeat_inner);
		mRepeatInnerType = (TextView) mAct.findViewById(R.id.wc_repeat_type_inner);
		mRepeatInnerCurrent = (TextView) mAct.findViewById(R.id.wc_repeat_curent_inner);
		mRepeatInnerSeperator = (TextView) mAct.findViewById(R.id.wc_repeat_seperator_inner);
		mRepeatInnerTarget = (TextView) mAct.findViewById(R.id.wc_repeat_target_inner);
		mRepeatOuterLine = (LinearLayout) mAct.findViewById(R.id.wc_repeat_line_outer);
		mRepeatOuterTitle = (TextView) mAct.findViewById(R.id.wc_repeat_repeat_outer);
		mRepeatOuterType = (TextView) mAct.findViewById(R.id.wc_repeat_type_outer);
		mRepeatOuterCurrent = (TextView) mAct.findViewById(R.id.wc_repeat_curent_outer);
		mRepeatOuterSeperator = (TextView) mAct.findViewById(R.id.wc_repeat_seperator_outer);
		mRepeatOuterTarget = (TextView) mAct.findViewById(R.id.wc_repeat_target_outer);

		// Long presses on these views open the context menu that onCreateContextMenu fills.
		mAct.registerForContextMenu(mWorkoutLines);
		mAct.registerForContextMenu(mDurationLeft);
		mAct.registerForContextMenu(mTargetMax);
		mAct.registerForContextMenu(mTargetMin);
		mAct.registerForContextMenu(mTargetCurrent);
		mAct.registerForContextMenu(mTargetIcon);
		mAct.registerForContextMenu(mRepeatInnerCurrent);
		mAct.registerForContextMenu(mRepeatOuterCurrent);
		mAct.registerForContextMenu(mRepeatInnerTarget);
		mAct.registerForContextMenu(mRepeatOuterTarget);

		// A short press on a field speaks a description of it through m_on_click_text_listener.
		mDurationLeft.setOnClickListener(m_on_click_text_listener);
		mTargetMax.setOnClickListener(m_on_click_text_listener);
		mTargetMin.setOnClickListener(m_on_click_text_listener);
		mTargetCurrent.setOnClickListener(m_on_click_text_listener);
		mTargetIcon.setOnClickListener(m_on_click_text_listener);
		mRepeatInnerCurrent.setOnClickListener(m_on_click_text_listener);
		mRepeatOuterCurrent.setOnClickListener(m_on_click_text_listener);
		mRepeatInnerTarget.setOnClickListener(m_on_click_text_listener);
		mRepeatOuterTarget.setOnClickListener(m_on_click_text_listener);

		// Read only here, so it reflects the orientation at init time; changeStepViews uses it to
		// choose how the repeat lines are shown.
		mPortrait = mAct.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        mManualTrainerLines = (LinearLayout) mAct.findViewById(R.id.workout_controlls_trainer);
        mBtTrainerSlopeMode = (ToggleButton) mAct.findViewById(R.id.bt_trainer_slope_mode);
        mBtTrainerPowerMode = (ToggleButton) mAct.findViewById(R.id.bt_trainer_power_mode);
        mSpinDownBt = (Button) mAct.findViewById(R.id.bt_trainer_spin_down);
        mBtTrainerMinus = (Button) mAct.findViewById(R.id.bt_trainer_minus);
        mBtTrainerPlus = (Button) mAct.findViewById(R.id.bt_trainer_plus);
        mBtTrainerTrimMinus = (Button) mAct.findViewById(R.id.bt_trainer_trim_minus);
        mBtTrainerTrimPlus = (Button) mAct.findViewById(R.id.bt_trainer_trim_plus);
        mTrainerVlaueTv = (TextView) mAct.findViewById(R.id.wc_trainer_value);

        mSpinDownBt.setOnClickListener(m_spin_down_listener);
        mBtTrainerSlopeMode.setOnClickListener(m_trainer_mode_listener);
        mBtTrainerPowerMode.setOnClickListener(m_trainer_mode_listener);
        mBtTrainerMinus.setOnClickListener(m_trainer_adjust_listener);
        mBtTrainerPlus.setOnClickListener(m_trainer_adjust_listener);
        mBtTrainerTrimMinus.setOnClickListener(m_trainer_adjust_listener);
        mBtTrainerTrimPlus.setOnClickListener(m_trainer_adjust_listener);

        mTrainerMode = TRAINER_MODE_DEFAULT;
        mTrainerSlope = 0f;
        mTrainerPower = 100;
	}

    /**
     * GONE rather than INVISIBLE, so the layout space is freed; changeStepViews checks this
     * visibility when laying out the repeat lines.
     */
    public void setTrainerControlsVisability(boolean state) {
        if(state) {
            mManualTrainerLines.setVisibility(View.VISIBLE);
        } else {
            mManualTrainerLines.setVisibility(View.GONE);
        }
    }

	/**
	 * Sets the check, enabled state and value text of the trainer controls from the main state,
	 * the timer and mTrainerMode.
	 */
	public void setTrainerBtState() {
		// True while a trip runs and the current timed step sets power or grade; the manual
		// controls are then locked so they do not fight the workout. The && order means
		// mCurentStep is only read when the timer is active.
		boolean _workout_active = (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE)
				&& mTimer.isActive()
				&& ((mTimer.mCurentStep.getTargetType() == WktStepTarget.POWER) || (mTimer.mCurentStep
                .getTargetType() == WktStepTarget.GRADE));

		// Trainer controls work only while the service is on or a trip is active.
		boolean _ctrls_enabled = (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE)
			|| (IpBikeApplication.getMainState() == MyMainState.SERVICE_ON);

		mBtTrainerSlopeMode.setChecked(mTrainerMode == TRAINER_MODE_SLOPE);
		mBtTrainerPowerMode.setChecked(mTrainerMode == TRAINER_MODE_POWER);

		if ((_ctrls_enabled)
				&& ((mTrainerMode == TRAINER_MODE_SLOPE) 
				|| (mTrainerMode == TRAINER_MODE_POWER))) {
			mBtTrainerMinus.setEnabled(true);
			mBtTrainerPlus.setEnabled(true);
			mBtTrainerTrimMinus.setEnabled(true);
			mBtTrainerTrimPlus.setEnabled(true);
		} else {
			mBtTrainerMinus.setEnabled(false);
			mBtTrainerPlus.setEnabled(false);
			mBtTrainerTrimMinus.setEnabled(false);
			mBtTrainerTrimPlus.setEnabled(false);
		}

		switch (mTrainerMode) {
		case TRAINER_MODE_DEFAULT:
			mTrainerVlaueTv.setText("0.0%");
			break;
		case TRAINER_MODE_SLOPE:
			mTrainerVlaueTv.setText(String.format("%.1f", mTrainerSlope) + "%");
			break;
		case TRAINER_MODE_POWER:
			mTrainerVlaueTv.setText(mTrainerPower + "W");
			break;
		case TRAINER_MODE_WORKOUT:
			mTrainerVlaueTv.setText("---");
		}

		// These lines set the final enabled state of the four adjust buttons, replacing the one
		// set above: enabled when no power or grade workout step is running and the mode is not
		// default, whatever the main state.
		mBtTrainerMinus.setEnabled(!_workout_active
				&& (mTrainerMode != TRAINER_MODE_DEFAULT));
		mBtTrainerPlus.setEnabled(!_workout_active
				&& (mTrainerMode != TRAINER_MODE_DEFAULT));
		mBtTrainerTrimMinus.setEnabled(!_workout_active
				&& (mTrainerMode != TRAINER_MODE_DEFAULT));
		mBtTrainerTrimPlus.setEnabled(!_workout_active
				&& (mTrainerMode != TRAINER_MODE_DEFAULT));

		// Mode toggles need the service running and no controlling workout step; spin-down needs
		// only the service.
		mBtTrainerSlopeMode.setEnabled(_ctrls_enabled && !_workout_active);
		mBtTrainerPowerMode.setEnabled(_ctrls_enabled && !_workout_active);
		mSpinDownBt.setEnabled(_ctrls_enabled);

	}

	/**
	 * Redraws the controls first, then sends the level at once.
	 */
	public void doTrainerModeChange() {
		setTrainerBtState();
		doTrainerLevelChange();
	}

	/**
	 * Debounce: each press cancels the pending send and schedules a new one 500 ms later. Three
	 * presses 200 ms apart send one request, 500 ms after the last press, carrying the final
	 * value.
	 */
	public void doDelayedTrainerLevelChange() {
		mTrainerVlaueTv.removeCallbacks(m_trainer_updater);
		mTrainerVlaueTv.postDelayed(m_trainer_updater, 500);
	}

	/**
	 * Builds a SET_RESISTANCE intent for the FE-C device and stores the same style and value in
	 * the static sFecMode and sFecParam fields of IpBikeApplication. Power mode sends style 2 with
	 * the watt value. Slope and default both send style 4, default with slope 0.0. Then it speaks
	 * and logs a confirmation.
	 */
	public void doTrainerLevelChange() {
		if (mTrainerMode != TRAINER_MODE_WORKOUT) {
			Intent intent = new Intent(
					"com.welmelio.android.IpAntMan.action.SET_RESISTANCE");
			intent.putExtra("bd_id", IpBikeApplication.sFecId);

			String text;

			if (mTrainerMode == TRAINER_MODE_POWER) {
				intent.putExtra("style", 2);
				intent.putExtra("value", (float)mTrainerPower);
				IpBikeApplication.sFecMode = 2;
				IpBikeApplication.sFecParam = mTrainerPower;
				text = mAct.getString(R.string.set_workout_power,""+mTrainerPower);
			} else {
				intent.putExtra("style", 4);
				IpBikeApplication.sFecMode = 4;
				if (mTrainerMode == TRAINER_MODE_SLOPE) {
					intent.putExtra("value", mTrainerSlope);
					text = mAct.getString(R.string.set_workout_slope,""+String.format("%.1f", mTrainerSlope));
					IpBikeApplication.sFecParam = mTrainerSlope;
				} else {
					intent.putExtra("value", 0.0f);
					IpBikeApplication.sFecParam = 0.0f;
					text = mAct.getString(R.string.set_workout_default);
				}
			}
			IpBikeMainService.startIpSensorManService(mApp, intent);

			mApp.talkingToastNoFlush(text, false);
			Logger.info("{}",text);
		}
	}

	/**
	 * Reads and redraws under the mTimer lock, so one update sees a single timer state even if
	 * other code changes the timer while holding that lock. force also resynchronises an idle
	 * timer and redraws the whole step.
	 */
	public void updateViews(boolean force) {
		mJustMoved = false;
		synchronized (mTimer) {
			if((force) && (!mTimer.isActive())) {
				mTimer.reSynch();
			}
			// A full redraw runs on force, on a step index change, or when the timer reports a
			// change; the change flag is only cleared while the timer is inactive.
			if(( force) || (mLastStep != mTimer.mStepIndex) || (mTimer.isDirty())) {
				changeStepViews();
				setBtState();
				if(!mTimer.isActive()) {
					mTimer.clearDirty();
				}
			}

			// only update messages if timer is not paused or on force.
			if( (force) || (mTimer.isPaused()==false)) {
				if(mTimer.isPaused()==false) {
					doTargetFeedback();

					// If the step has finished and this call did not just redraw it, mLastStep =
					// -1 makes the next call redraw, so the step that follows is shown even if the
					// index has not yet moved.
					if((mTimer.isFinishedStep()) && (!mJustMoved)) {
						mLastStep = -1; // force a refresh
					}
				}

				// An empty duration means an open step, shown with the wkt_open text.
				CharSequence text = mTimer.mCurentStep.getDurationValue();
				if(text.length() == 0 ) {
					text = mAct.getString(R.string.wkt_open);
				}
				mDurationLeft.setEfficentText(text);

				// When the step has no target value, the previous text stays for a while and then
				// the duration measure takes its place. changeStepViews sets the counter to 15 and
				// this line decrements it, so the switch comes on the sixteenth update, counting
				// the one that changed step. For a TIME step the measure is labelled as a distance
				// in metres; for a DISTANCE step it is labelled as a time with no unit.
				mKeepLastMeasure--;
				text = mTimer.mCurentStep.getTargetValue();
				if(text.length() == 0 ) {
					// mLastStep == -1 means the step is ending, so the old text is kept rather
					// than switching labels.
					if((mKeepLastMeasure < 0) && (mLastStep != -1)) {
						text = mTimer.mCurentStep.getDurationMesure();
						if(text.length() == 0 ) {
							text = mAct.getString(R.string.wkt_open);
						} else {
							if(mTimer.mCurentStep.getDurationType() == WktStepDuration.TIME) {
								mTargetCurrent.setLableText(1,mAct.getString(R.string.wkt_distance));
								mTargetCurrent.setLableText(0,mAct.getString(R.string.workout_distance_meters_unit));
							} else if(mTimer.mCurentStep.getDurationType() == WktStepDuration.DISTANCE) {
								mTargetCurrent.setLableText(1,mAct.getString(R.string.wkt_time));
								mTargetCurrent.setLableText(0,"");
							}
						}
					} else {
						text = mTargetCurrent.getText();
					}
				}
				mTargetCurrent.setEfficentText(text);

				// Update repeat current steps
				if(mTimer.mActiveRepeats.size() >= 1) {
					Integer first = mTimer.mActiveRepeats.get(0);
					if( (first != null) && (first < mTimer.mSteps.size())) { 
						TimedWorkoutStep repeated_step = mTimer.mSteps.get(first);
						mRepeatInnerCurrent.setText(repeated_step.getRepeatValue());
					}
				}
				if(mTimer.mActiveRepeats.size() >= 2) {
					Integer first = mTimer.mActiveRepeats.get(1);
					if( (first != null) && (first < mTimer.mSteps.size())) { 
						TimedWorkoutStep repeated_step = mTimer.mSteps.get(first);
						mRepeatOuterCurrent.setText(repeated_step.getRepeatValue());
					}
				}
			}
		}
	}

	/**
	 * checkTarget returns a signed result: below zero means under target, above zero over target,
	 * zero on target. The icon is only replaced when that result changes, so the drawable is not
	 * reloaded on every update.
	 */
	private void doTargetFeedback() {
		int current = mTimer.mCurentStep.checkTarget(mTimer.mWorkout.isFecMode());
		if(mLastTargetFeedback != current) {
			if(current < 0) {
                mTargetIcon.setImageDrawable(mAct.getResources().getDrawable(R.drawable.workout_below_target));
			} else if(current > 0) {
                mTargetIcon.setImageDrawable(mAct.getResources().getDrawable(R.drawable.workout_above_target));
			} else {
                mTargetIcon.setImageDrawable(mAct.getResources().getDrawable(R.drawable.workout_on_target));
			}
		}
		mLastTargetFeedback = current;
	}

	/**
	 * Button labels follow the timer state. All three buttons are enabled only during an active
	 * trip, and pause/resume also needs a running timer. The trainer controls are recomputed last
	 * so they match the same state.
	 */
	public void setBtState() {
		if(!mTimer.isActive()) {
			mStartStopStepBt.setText(mAct.getString(R.string.wc_start));
		} else {
			mStartStopStepBt.setText(mAct.getString(R.string.wc_stop));
		}
		if(mTimer.isPaused()) {
			mPauseResumeStepBt.setText(mAct.getString(R.string.wc_resume));
		} else {
			mPauseResumeStepBt.setText(mAct.getString(R.string.wc_pause));
		}
		if(IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) {
			mStartStopStepBt.setEnabled(true);
			mPauseResumeStepBt.setEnabled(mTimer.isActive());
			mNextStepBt.setEnabled(true);
		} else {
			mStartStopStepBt.setEnabled(false);
			mPauseResumeStepBt.setEnabled(false);
			mNextStepBt.setEnabled(false);
		}
		setTrainerBtState();
	}

	/**
	 * Full redraw for the timer's current step. It records the step index, restarts the measure
	 * countdown and resets mLastTargetFeedback, so the next doTargetFeedback always sets the icon.
	 */
	public void changeStepViews() {
		mJustMoved = true;
		Resources res = mAct.getResources();
		mKeepLastMeasure = DEFAULT_KEEP_MEASURE_TIME;

		mLastStep = mTimer.mStepIndex;

		mTitleName.setText(mTimer.mCurentStep.getMessageIndex()+". "+mTimer.mCurentStep.getWktStepName());
		// The intensity enum's ordinal indexes the wse_intensity_items array; an ordinal past the
		// end of the array shows a blank instead of throwing.
		try {
			mTitleIntensity.setText(res.getStringArray(R.array.wse_intensity_items)[mTimer.mCurentStep.getIntensity().ordinal()]);
		} catch (ArrayIndexOutOfBoundsException aiob) {
			mTitleIntensity.setText("");
		}

		// Element 0 is the title, 1 goes to label slot 1 and 2 goes to label slot 0.
		String[] duration_title = mTimer.mCurentStep.getDurationStrings(mAct);
		mTitleDuration.setText(duration_title[0]);
		mDurationLeft.setLableText(1, duration_title[1]);
		mDurationLeft.setLableText(0, duration_title[2]);

		// Elements 0–2 are type, min and max; a null max hides the max field. Elements 3 and 4
		// replace the current-value labels only when they are not empty, so empty entries leave
		// the previous labels in place.
		String[] targets = mTimer.mCurentStep.getTargetStrings(mAct,mTimer.mWorkout.isFecMode());
		mTargetType.setText(targets[0]);
		mTargetMin.setText(targets[1]);
		if(targets[2] != null ) {
			mTargetMax.setText(targets[2]);
			mTargetMax.setVisibility(View.VISIBLE);
		} else {
			mTargetMax.setVisibility(View.GONE);
		}
		if(targets[3].length() > 0) {
			mTargetCurrent.setLableText(1,targets[3]);
		}
		if(targets[4].length() > 0) {
			mTargetCurrent.setLableText(0,targets[4]);
		}

		boolean has_inner = false;
		boolean has_outer = false;
		// now for the Repeat lines..
		mRepeatInnerType.setText("");
		mRepeatInnerSeperator.setText(" < ");
		mRepeatInnerTarget.setText("");
		mRepeatInnerCurrent.setText("");
		mRepeatInnerTitle.setText(res.getString(R.string.wc_repeat));
		if(mTimer.mActiveRepeats.size() >= 1) {
			Integer first = mTimer.mActiveRepeats.get(0);
			if( (first != null) && (first < mTimer.mSteps.size())) { 
				TimedWorkoutStep repeated_step = mTimer.mSteps.get(first);
				mRepeatInnerType.setText(repeated_step.getRepeatTypeString(mAct));
				mRepeatInnerSeperator.setText(repeated_step.getRepeatSeperatorString());
				mRepeatInnerTarget.setText(repeated_step.getRepeatTargetValue());
				// With a single active repeat the plain repeat title is used; with two or more it
				// is titled as the inner one.
				mRepeatInnerTitle.setText(mTimer.mActiveRepeats.size()==1?res.getString(R.string.wc_repeat):res.getString(R.string.wc_repeat_inner));
				has_inner = true;
			}
		}
		mRepeatOuterType.setText("");
		mRepeatOuterSeperator.setText(" < ");
		mRepeatOuterTarget.setText("");
		mRepeatOuterCurrent.setText("");
		if(mTimer.mActiveRepeats.size() >= 2) {
			Integer first = mTimer.mActiveRepeats.get(1);
			if( (first != null) && (first < mTimer.mSteps.size())) { 
				TimedWorkoutStep repeated_step = mTimer.mSteps.get(first);
				mRepeatOuterType.setText(repeated_step.getRepeatTypeString(mAct));
				mRepeatOuterSeperator.setText(repeated_step.getRepeatSeperatorString());
				mRepeatOuterTarget.setText(repeated_step.getRepeatTargetValue());
				has_outer = true;
			}
		}
		// In landscape with the trainer row hidden, both repeat lines stay visible even when
		// empty, keeping the layout fixed. Otherwise only lines that have a repeat are shown.
		if((!mPortrait)&&(mManualTrainerLines.getVisibility() != View.VISIBLE)) {
			// landscape mode and no trainer controls so show both repeat lines
			mRepeatInnerLine.setVisibility(View.VISIBLE);
			mRepeatOuterLine.setVisibility(View.VISIBLE);
		} else {
			if(has_inner) {
				mRepeatInnerLine.setVisibility(View.VISIBLE);
			} else {
				mRepeatInnerLine.setVisibility(View.GONE);
			}
			if(has_outer) {
				mRepeatOuterLine.setVisibility(View.VISIBLE);
			} else {
				mRepeatOuterLine.setVisibility(View.GONE);
			}
		}


		mLastTargetFeedback = -100;

	}

	/**
	 * Adds items only when the menu is still empty, so a menu the activity has already filled gets
	 * no duplicate entries. The map item depends on map support; the plot item is always added.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (menu.size() == 0) {
			if (IpBikeApplication.isMapEnabled()) {
				menu.add(0, MENU_ITEM_MAP, 0, R.string.menu_map_front);
			}
			// always add plot
			menu.add(0, MENU_ITEM_PLOT, 0, R.string.menu_plot_front);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		return doMenu(item.getItemId());
	}

	/**
	 * Returns true when the id is one of this class's items and the activity's top view was
	 * switched; false lets the caller handle other ids.
	 */
	public boolean doMenu(int item_id) {
		switch (item_id) {
		case MENU_ITEM_MAP:
			mAct.setOnTop(DisplayActivity.MAP_ON_TOP);
			return true;
		case MENU_ITEM_PLOT:
			mAct.setOnTop(DisplayActivity.PLOT_ON_TOP);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the step after the current index; the timer decides what happens past the last
	 * step.
	 */
	public void doNextButtonPress() {
		mTimer.moveStepTo(mTimer.mStepIndex + 1,true);
		setBtState();
	}

	private OnClickListener	m_start_stop_click_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);

			doStartStopButtonPress();
		}
	};

	private OnClickListener	m_pause_resume_click_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);

			doPauseResumeButtonPress();
		}
	};

	/**
	 * Starting also shows "0" in the target field at once, so the value from a previous run is not
	 * displayed.
	 */
	public void doStartStopButtonPress() {
		if(!mTimer.isActive()) {
			mTimer.start();
			mTargetCurrent.setEfficentText("0");
		} else {
			mTimer.stop();
		}
		setBtState();
	}

	public void doPauseResumeButtonPress() {
		if(mTimer.isPaused()) {
			mTimer.resume();
		} else {
			mTimer.pause();
		}
		setBtState();
	}


	/**
	 * Plays at 0.99 volume on both channels, priority 0, no loop, normal rate.
	 */
	void playSound(int id) {
		mSoundPool.play(id, (float) 0.99, (float) 0.99, 0, 0, 1);
	}


	/**
	 * Speaks a description of the tapped field and logs an analytics event with the view id and
	 * the spoken text. An id with no case here logs an empty text.
	 */
	private OnClickListener m_on_click_text_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);

			String text = "";
			switch (v.getId()) {
			case R.id.wc_duration_left_value:
				text = mApp.talkingToast(R.string.wkt_txt_duration_left,true);
				break;
			case R.id.wc_repeat_curent_inner:
				text = mApp.talkingToast(R.string.wkt_txt_repeat_inner_curent,true);
				break;
			case R.id.wc_repeat_curent_outer:
				text = mApp.talkingToast(R.string.wkt_txt_repeat_outer_curent,true);
				break;
			case R.id.wc_repeat_target_inner:
				text = mApp.talkingToast(R.string.wkt_txt_repeat_inner_target,true);
				break;
			case R.id.wc_repeat_target_outer:
				text = mApp.talkingToast(R.string.wkt_txt_repeat_outer_target,true);
				break;
			case R.id.wc_target_image:
				text = mApp.talkingToast(R.string.wkt_txt_target_indicator,true);
				break;
			case R.id.wc_target_max:
				text = mApp.talkingToast(R.string.wkt_txt_target_max,true);
				break;
			case R.id.wc_target_min:
				text = mApp.talkingToast(R.string.wkt_txt_target_min,true);
				break;
			case R.id.wc_target_value:
				text = mApp.talkingToast(R.string.wkt_txt_target_current,true);
				break;
			}

			HashMap<String, String> analiticData = new HashMap<String, String>();
			analiticData.clear();
			analiticData.put("View", "" + v.getId());
			analiticData.put("text", text);
			AnaliticsWrapper.logEvent("Main_LongClickText", analiticData, 5);

		}
	};
}
