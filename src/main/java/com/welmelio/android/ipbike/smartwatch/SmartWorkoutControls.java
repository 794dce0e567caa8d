/*
 * Runs a workout control screen on a smartwatch. It inflates a layout into the screen's root view
 * and fills it from the shared WorkoutTimer. It renders that layout into a bitmap and sends the
 * bitmap to the watch. updateViews is the hub: while holding the timer's lock it rebuilds the step
 * description through changeStepViews whenever the step index changes, runs the target and
 * countdown vibration feedback, and refreshes the duration and target value fields. startWatcher
 * posts a runnable that calls updateViews once a second until stopWatcher removes it. Presses on
 * tiles 1 to 3 start or stop, pause or resume, or advance the timer, then redraw. onCreate must
 * run before any update, since it looks up every view that the other methods write to.
 */
package com.welmelio.android.ipbike.smartwatch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmin.fit.WktStepDuration;
import com.garmin.fit.WktStepTarget;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.workout.WorkoutFeedback;
import com.welmelio.android.ipbike.workout.WorkoutTimer;
import com.welmelio.android.ipsmartwatchutils.SmartWatchScreen;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.LabeledTextView;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartWorkoutControls extends SmartWatchScreen {

    private static final Logger Logger = LoggerFactory.getLogger(SensorMain.class);

    /**
     * Tile index recorded on press. onTouch acts on release only if the release tile matches it,
     * and sets it to -1 after a mismatch.
     */
    public int mTilePressIndex;

    /**
     * The once-a-second refresh runnable. It is null while no refresh is scheduled, which is what
     * stops startWatcher from posting a second one.
     */
    Runnable mWatcher = null;

    IpBikeApplication mApp = null;

    /**
     * Shared timer singleton. updateViews synchronizes on it while reading its step index, current
     * step and paused state.
     */
    WorkoutTimer mTimer = null;

    private IpBikeSmartWatch mBase;

    /**
     * Step index last rendered by changeStepViews. -1 means nothing is rendered yet, which forces
     * a rebuild on the next non-forced update and holds the duration-measure fallback back in
     * updateViews.
     */
    int mLastStep = -1;
    /**
     * Cleared at the start of each updateViews and set by changeStepViews, so doCountDownFeedback
     * sees true only in the pass that just rendered a new step.
     */
    boolean mJustMoved = false;

    // The main top layer of the view done as a linear layout.
    private LinearLayout mMainLayout = null;

    protected LinearLayout mWorkoutLines = null;

    protected LinearLayout mTitleLine = null;
    protected TextView mTitleName = null;
    protected TextView mTitleDuration = null;
    protected TextView mTitleIntensity = null;
    protected TextView mTargetType = null;

    protected LinearLayout mButtonLine = null;
    protected Button mStartStopStepBt = null;
    protected Button mPauseResumeStepBt = null;
    protected Button mNextStepBt = null;

    protected LinearLayout mTargetMinMaxLine = null;
    protected LabeledTextView mDurationLeft = null;
    protected TextView mTargetMax = null;
    protected TextView mTargetMin = null;
    protected LabeledTextView mTargetCurrent = null;
    protected TextView mTargetIcon = null;

    /**
     * Off-target result from the previous doTargetFeedback call. It is set to -100 at construction
     * and on every step change, to mark that no feedback has been given yet.
     */
    protected int mLastTargetFeedback;
    /**
     * Updates left until the repeated off-target vibration. It is reset to the application's
     * interval when it falls below zero.
     */
    protected int mTargetFeedbackCounter;

    /**
     * Whether the five-second countdown vibration has already fired in the current time-based
     * step.
     */
    boolean mDoneCountDown = false;
    /**
     * Unpaused updates left during which an empty target value keeps its previous text instead of
     * switching to the duration measure.
     */
    int mKeepLastMeasure;
    int DEFAULT_KEEP_MEASURE_TIME = 15;   // 1sec *  15 = 15 seconds

    /**
     * Sound pool that holds up to two streams on the music stream. The constructor loads the tones
     * into it, and onDestroy releases it.
     */
    protected SoundPool mSoundPool = null;
    protected int mLowTone;
    protected int mHiTone;
    protected int mPipsTone;
    protected int mEndTone;

    /**
     * Sets up the timer link, the feedback counters and the tones. Views are not available until
     * onCreate runs.
     */
    SmartWorkoutControls(Context context, Handler handler, IpBikeSmartWatch base,int width,int height) {
        super(context,handler,base,width,height);
        mBase = base;
        mApp = (IpBikeApplication) mContext.getApplicationContext();
        mTimer = WorkoutTimer.getWorkoutTimer();
        mLastStep = -1;

        // -100 makes the first target check count as a change, so the icon is set before any
        // repeated vibration.
        mLastTargetFeedback = -100;
        mTargetFeedbackCounter=IpBikeApplication.sTargetFeedbackInterval;

        mKeepLastMeasure = -1; // in case we start inactive


        // Up to 2 simultaneous streams on STREAM_MUSIC, with source quality 0.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        Resources resources = mContext.getResources();
        // The tones load in order, so an IOException leaves that tone and every later one at 0.
        // The error is logged and reported, and construction still completes.
        try {

            mLowTone = WorkoutFeedback.loadTone(mSoundPool, resources, "down_x2.ogg");
            mHiTone  = WorkoutFeedback.loadTone(mSoundPool, resources, "up_x2.ogg");
            mPipsTone  = WorkoutFeedback.loadTone(mSoundPool, resources, "pips.ogg");
            mEndTone  = WorkoutFeedback.loadTone(mSoundPool, resources, "end_beeps.ogg");

        } catch (IOException e) {
            Logger.error("mSoundPool load error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e,"WorkoutControls","mSoundPool load error",new String[]{"dumy"});
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("SmartWorkoutControls onCreate.");


        // Sizes the root to the watch screen, so the inflated layout matches the bitmap produced
        // later.
        mMainRoot.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));

        // Inflating with mMainRoot as the parent attaches the layout to it, and every lookup below
        // searches from mMainRoot.
        mMainLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.smart_workout_controls,mMainRoot);
        mWorkoutLines = (LinearLayout)mMainRoot.findViewById(R.id.smart_workout_controlls);

        mTitleLine = (LinearLayout)mMainRoot.findViewById(R.id.smart_wc_title_line);
        mTitleName = (TextView)mMainRoot.findViewById(R.id.smart_wc_title_name);
        mTitleDuration = (TextView)mMainRoot.findViewById(R.id.smart_wc_title_duration);
        mTitleIntensity = (TextView)mMainRoot.findViewById(R.id.smart_wc_title_intensity);

        mButtonLine = (LinearLayout)mMainRoot.findViewById(R.id.smart_wc_button_line);
        mDurationLeft = (LabeledTextView)mMainRoot.findViewById(R.id.smart_wc_duration_left_value);
        mStartStopStepBt = (Button)mMainRoot.findViewById(R.id.bt_smart_wc_start_stop);
        mPauseResumeStepBt = (Button)mMainRoot.findViewById(R.id.bt_smart_wc_pause_resume);
        mNextStepBt = (Button)mMainRoot.findViewById(R.id.bt_smart_wc_next);

        mTargetType = (TextView)mMainRoot.findViewById(R.id.smart_wc_target_type);

        mTargetMinMaxLine = (LinearLayout)mMainRoot.findViewById(R.id.smart_wc_target_minmax);
        mTargetMax = (TextView)mMainRoot.findViewById(R.id.smart_wc_target_max);
        mTargetMin = (TextView)mMainRoot.findViewById(R.id.smart_wc_target_min);
        mTargetCurrent = (LabeledTextView)mMainRoot.findViewById(R.id.smart_wc_target_value);
        mTargetIcon = (TextView)mMainRoot.findViewById(R.id.smart_wc_target_text);

    }

    /**
     * force forces a full refresh: it resyncs an inactive timer, sets the buttons, rebuilds the
     * step views, and fills the values even while paused. Without force, the step views are
     * rebuilt only when the timer's step index differs from mLastStep, and values are refreshed
     * only while running.
     */
    public void updateViews(boolean force) {

        mJustMoved = false;
        // Updateviews should be called on timer they will update even if finished until we change step.

        synchronized (mTimer) {
            if(force) {
                if(!mTimer.isActive()) {
                    // Only an inactive timer is resynced. A running timer's state is left as it
                    // is.
                    mTimer.reSynch();
                }
                setBtState();
            }
            // changeStepViews also sets mJustMoved, which doCountDownFeedback reads later in this
            // same pass.
            if(force||(mLastStep != mTimer.mStepIndex)) {
                changeStepViews();
                setBtState();
            }

            // A forced refresh while paused still redraws the values but skips both kinds of
            // feedback, so nothing vibrates.
            if(force||(!mTimer.isPaused())) {
                if(!mTimer.isPaused()) {
                    doTargetFeedback();
                    doCountDownFeedback();
                }

                CharSequence temp = mTimer.mCurentStep.getDurationValue();
                // An empty duration value is shown as the open text rather than as a blank field.
                if(temp.length() == 0) temp = mContext.getString(R.string.wkt_open);
                mDurationLeft.setEfficentText(temp);

                // This is so that when target changes to valid we start talking about that rether than continuing to talk about duration measures.
                mKeepLastMeasure--;

                // With no target value, the field shows the duration measure instead once the hold
                // period has passed. For example, changeStepViews sets the counter to 15, and the
                // decrement in the same pass leaves 14. The value first goes below zero on the
                // 16th unpaused update of the step, about 15 s later at one update per second.
                temp = mTimer.mCurentStep.getTargetValue();
                if(temp.length() == 0) {
                    // mLastStep != -1 keeps the previous text until a step has actually been
                    // rendered.
                    if((mKeepLastMeasure < 0)&&(mLastStep != -1)) {
                        temp = mTimer.mCurentStep.getDurationMesure();
                        if(temp.length() == 0) {
                            temp = mContext.getString(R.string.wkt_open);
                        } else if(mTimer.mCurentStep.getDurationType() == WktStepDuration.TIME) {
                            mTargetCurrent.setLableText(1,mContext.getString(R.string.wkt_distance));
                            mTargetCurrent.setLableText(0,mContext.getString(R.string.workout_distance_meters_unit));
                        }else if(mTimer.mCurentStep.getDurationType() == WktStepDuration.DISTANCE) {
                            mTargetCurrent.setLableText(1,mContext.getString(R.string.wkt_time));
                            mTargetCurrent.setLableText(0,"");
                        }
                    } else {
                        // This is so duration measure hold for DEFAULT_KEEP_MEASURE_TIME updates at start of step and before active start step.
                        temp = mTargetCurrent.getText();
                    }
                }
                mTargetCurrent.setEfficentText(temp);
            } // else paused do nothing
        }// sychronized
    }

    /**
     * Handles the end-of-step signals for the current step. It vibrates once when a time-based
     * step's mTime drops to 5 or below. When the timer reports the step finished, it either clears
     * that flag or, if the countdown never fired, vibrates with a different pattern.
     */
    private void doCountDownFeedback() {
        // If in time based step
        // and not done this step
        // and 5 seconds left
        if((mTimer.mCurentStep.getDurationType() == WktStepDuration.TIME) &&
                (!mDoneCountDown) &&
                (mTimer.mCurentStep.mTime <=5)) {
            boolean beep = IpBikeApplication.sCountdownFeedbackBeep;
            boolean vibrate = IpBikeApplication.sCountdownFeedbackVibrate;
            if(vibrate) {
                mBase.myStartVibrator(400, 600, 6);
            }
            mDoneCountDown = true;
        }

        // This also applies to steps that are not time based, which never fire the countdown. They
        // always get the second vibration pattern when they finish.
        if (mTimer.isFinishedStep()) {
            if(!mJustMoved) {
                // If not jast changed step then looks like our 5 count beep / vibrate didn't catch the end of the step so just fix now
                mLastStep=-1; // move to that
            }
            // Clearing the flag here makes the countdown available again for the next time-based
            // step.
            if(mDoneCountDown) {
                mDoneCountDown = false;
            } else  {
                boolean beep = IpBikeApplication.sCountdownFeedbackBeep;
                boolean vibrate = IpBikeApplication.sCountdownFeedbackVibrate;
                // If and haven't done the last five seconds then do this now
                if(vibrate) {
                    mBase.myStartVibrator(200,200,10);
                }
            }
        }

    }

    /**
     * checkTarget's sign selects the feedback. Negative shows an up arrow and positive a down
     * arrow, and only these two vibrate, each with its own pattern. Zero shows a dash. A change
     * only updates the icon and sets the counter to 1. For example, with an interval of 10, the
     * second unchanged update takes the counter to -1 and vibrates. After that, the counter
     * restarts at 10, so it vibrates every 11 unchanged updates.
     */
    private void doTargetFeedback() {
        int off_target = mTimer.mCurentStep.checkTarget(mTimer.mWorkout.isFecMode());
        if(mLastTargetFeedback != off_target) {
            if(off_target < 0) {
                mTargetIcon.setText("\u2191");
            } else 	if(off_target > 0) {
                mTargetIcon.setText("\u2193");
            } else {
                mTargetIcon.setText("-");
            }
            mTargetFeedbackCounter=1;
        } else {
            mTargetFeedbackCounter--;
            // The vibration repeats only while the result stays the same and the vibrate setting
            // is on. Otherwise only the icon changes.
            if(mTargetFeedbackCounter < 0) {
                mTargetFeedbackCounter=IpBikeApplication.sTargetFeedbackInterval;
                if(IpBikeApplication.sTargetFeedbackVibrate) {
                    if(off_target < 0) {
                        mBase.myStartVibrator(100, 300, 10);
                    } else 	if(off_target > 0) {
                        mBase.myStartVibrator(300, 100, 10);
                    }
                }
            }
        }
        mLastTargetFeedback = off_target;
    }

    /**
     * Button labels follow the timer's active and paused state. Every button is disabled unless
     * the trip is active, and pause/resume also needs an active timer. onTouch checks these
     * enabled states before it acts.
     */
    private void setBtState() {
        if(!mTimer.isActive()) {
            mStartStopStepBt.setText(mContext.getString(R.string.smart_wc_start));
        } else {
            mStartStopStepBt.setText(mContext.getString(R.string.smart_wc_stop));
        }

        if(mTimer.isPaused()) {
            mPauseResumeStepBt.setText(mContext.getString(R.string.smart_wc_resume));
        } else {
            mPauseResumeStepBt.setText(mContext.getString(R.string.smart_wc_pause));
        }

        if(IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
            mStartStopStepBt.setEnabled(true);
            mPauseResumeStepBt.setEnabled(mTimer.isActive());
            mNextStepBt.setEnabled(true);
        } else {
            mStartStopStepBt.setEnabled(false);
            mPauseResumeStepBt.setEnabled(false);
            mNextStepBt.setEnabled(false);
        }

    }

    /**
     * Renders the current step into the title, duration and target views, and builds a spoken
     * summary made of name, intensity, duration and target range. It records the step in
     * mLastStep, restarts the measure hold, and resets the target feedback so the new step starts
     * fresh.
     */
    public void changeStepViews() {
        mJustMoved = true;
        Resources res = mContext.getResources();
        mKeepLastMeasure = DEFAULT_KEEP_MEASURE_TIME;
        mLastStep = mTimer.mStepIndex;

        // StepName
        mTitleName.setText(mTimer.mCurentStep.getMessageIndex() +". "+ mTimer.mCurentStep.getWktStepName());

        StringBuilder step_talk = new StringBuilder();

        // A step name is spoken only when it is longer than one character. Otherwise the localized
        // step word and the message index are spoken.
        if(( mTimer.mCurentStep.getWktStepName() != null) && ( mTimer.mCurentStep.getWktStepName().length() > 1)) {
            step_talk.append(mTimer.mCurentStep.getWktStepName());
        } else {
            step_talk.append(res.getString(R.string.step));
            step_talk.append(" ");
            step_talk.append(mTimer.mCurentStep.getMessageIndex());
        }
        step_talk.append(" ");

        // Intensity
        mTitleIntensity.setText(res.getStringArray(R.array.wse_intensity_items)[mTimer.mCurentStep.getIntensity().ordinal()]);
        step_talk.append(mTitleIntensity.getText());
        step_talk.append(" ");

        // Duration

        WktStepDuration dt = mTimer.mCurentStep.getDurationType();
        String temp = "";
        String temptalk = "";
        String tempname = "";
        String tempunit = "";
        // Every repeat duration type blanks the title, the speech, the label and the unit. Any
        // type not listed shows the open text with no labels.
        switch (dt) {

            case CALORIES :
                temp = res.getString(R.string.wkt_calories_gt)+mTimer.mCurentStep.getDurationCalories();
                temptalk = temp;
                tempname = res.getString(R.string.wkt_calories);
                break;
            case DISTANCE :
                temp = res.getString(R.string.wkt_distance_gt)+mTimer.mCurentStep.getDistanceString(mTimer.mCurentStep.getDurationDistance());
                temptalk = temp;
                tempname = res.getString(R.string.wkt_distance);
                tempunit = res.getString(R.string.workout_distance_meters_unit);
                break;
            case TIME :
                temp = res.getString(R.string.wkt_time_gt)+mTimer.mCurentStep.getTimeString(mTimer.mCurentStep.getDurationTime());
                // Time is the only duration with a separate spoken form, built by
                // getTalkTimeString, while the title uses getTimeString.
                temptalk = res.getString(R.string.wkt_time_gt)+mTimer.mCurentStep.getTalkTimeString(mContext,mTimer.mCurentStep.getDurationTime());
                tempname = res.getString(R.string.wkt_time);
                break;
            case HR_LESS_THAN :
                temp = res.getString(R.string.wkt_hr_lt)+mTimer.mCurentStep.getHrReal(mTimer.mCurentStep.getDurationHr());
                temptalk = temp;
                tempname = res.getString(R.string.wkt_heart_rate);
                tempunit = res.getString(R.string.ride_editor_bpm);
                break;
            case HR_GREATER_THAN :
                temp = res.getString(R.string.wkt_hr_gt)+mTimer.mCurentStep.getHrReal(mTimer.mCurentStep.getDurationHr());
                temptalk = temp;
                tempname = res.getString(R.string.wkt_heart_rate);
                tempunit = res.getString(R.string.ride_editor_bpm);
                break;
            case POWER_LESS_THAN :
                temp = res.getString(R.string.wkt_power_lt)+mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getDurationPower());
                temptalk = temp;
                tempname = res.getString(R.string.wkt_power);
                tempunit = res.getString(R.string.ride_editor_power_watts);
                break;
            case POWER_GREATER_THAN :
                temp = res.getString(R.string.wkt_power_gt)+mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getDurationPower());
                temptalk = temp;
                tempname = res.getString(R.string.wkt_power);
                tempunit = res.getString(R.string.ride_editor_power_watts);
                break;
            // Repeat
            case REPEAT_UNTIL_TIME :
            {
                temp = "";
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
            }
            case REPEAT_UNTIL_DISTANCE :
            {
                temp = "";
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
            }
            case REPEAT_UNTIL_CALORIES :
            {
                temp = "";
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
            }
            case REPEAT_UNTIL_HR_LESS_THAN :
            {
                temp = "";
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
            }
            case REPEAT_UNTIL_HR_GREATER_THAN :
            {
                temp = "";
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
            }
            case REPEAT_UNTIL_POWER_LESS_THAN :
            {
                temp = "";
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
            }
            case REPEAT_UNTIL_POWER_GREATER_THAN :
            {
                temp = "";
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
            }
            case REPEAT_UNTIL_STEPS_CMPLT :
            {
                temp = "";
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
            }
            default :
                temp = res.getString(R.string.wkt_open);
                temptalk = "";
                tempname = "";
                tempunit = "";
                break;
        }
        mTitleDuration.setText(temp);
        step_talk.append(temptalk);
        mDurationLeft.setLableText(1,tempname);
        mDurationLeft.setLableText(0,tempunit);

        // A unit equal to "m:s" is left out of the spoken summary. Any other unit, including an
        // empty one, is appended.
        if(tempunit.equals("m:s")) {
        } else {
            step_talk.append(tempunit);
        }
        step_talk.append(" ");

        WktStepTarget targ_type = mTimer.mCurentStep.getTargetType();
        String min_temp = "";
        String max_temp = "";
        String name_temp = "";
        // tempunit is reused for the target's label unit, and unit_temp holds the unit that is
        // spoken after the range.
        tempunit = "";
        String unit_temp = "";

        switch (targ_type) {

            case HEART_RATE : {

                // Zone 0 means custom low and high values. Otherwise the range comes from the
                // active binner's zone limits. For example, zone 3 gives min getHrBinMax(2) and
                // max getHrBinMax(3).
                int hrzone = mTimer.mCurentStep.getTargetHrZone();
                if(hrzone == 0) {
                    temp = res.getString(R.string.wkt_hr_custom);
                    min_temp = ""+mTimer.mCurentStep.getHrReal(mTimer.mCurentStep.getCustomTargetHeartRateLow());
                    max_temp = ""+mTimer.mCurentStep.getHrReal(mTimer.mCurentStep.getCustomTargetHeartRateHigh());
                } else {
                    temp = res.getString(R.string.wkt_hr_zone)+hrzone;
                    min_temp = ""+AllBinHandelers.getActiveBinner(mApp).getHrBinMax(hrzone-1);
                    max_temp = ""+AllBinHandelers.getActiveBinner(mApp).getHrBinMax(hrzone);
                }
                name_temp = res.getString(R.string.heart_rate);
                tempunit = res.getString(R.string.ride_editor_bpm);
                unit_temp = res.getString(R.string.beats_per_minute);
            }
            break;
            case POWER : {
                // Power zones follow the same rule as heart rate, with bounds taken from the power
                // bins of the zones below and at the target.
                int pwherzone = mTimer.mCurentStep.getTargetPowerZone();
                if(pwherzone == 0) {
                    temp = res.getString(R.string.wkt_power_custom);
                    min_temp = ""+mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getCustomTargetPowerLow() );
                    max_temp = ""+mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getCustomTargetPowerHigh());
                } else {
                    temp = res.getString(R.string.wkt_power_zone)+pwherzone;
                    min_temp = ""+AllBinHandelers.getActiveBinner(mApp).getPowerBinMax(pwherzone-1);
                    max_temp = ""+AllBinHandelers.getActiveBinner(mApp).getPowerBinMax(pwherzone);
                }
                name_temp = res.getString(R.string.power);
                tempunit = res.getString(R.string.ride_editor_power_watts);
                unit_temp = res.getString(R.string.ride_editor_power_watts);
            }
            break;
            case RESISTANCE : {
                temp = res.getString(R.string.wkt_open);
                min_temp = "";
                max_temp = "";
            }
            break;
            case SPEED :
            {
                temp = res.getString(R.string.wkt_speed_custom);
                min_temp = mTimer.mCurentStep.getPaceSpeedString(mTimer.mCurentStep.getCustomTargetSpeedLow()) ;
                max_temp = mTimer.mCurentStep.getPaceSpeedString(mTimer.mCurentStep.getCustomTargetSpeedHigh()) ;
                name_temp = res.getString(R.string.speed);
                tempunit = IpBikeApplication.getSpeedPaceUnitsString();
                unit_temp = IpBikeApplication.getSpeedPaceUnitsString();
            }
            break;
            case CADENCE : {
                temp = res.getString(R.string.wkt_cadence_custom);
                min_temp = ""+mTimer.mCurentStep.getCustomTargetCadenceLow();
                max_temp = ""+mTimer.mCurentStep.getCustomTargetCadenceHigh();
                name_temp = res.getString(R.string.cadence);
                tempunit = res.getString(R.string.ride_editor_rpm);
                unit_temp = res.getString(R.string.ride_editor_rpm);
            }
            break;
            case OPEN:
            case INVALID:
            {
                temp = res.getString(R.string.wkt_open);
                min_temp = "";
                max_temp = "";
            }
            break;
            // Target types not listed show a grade only in FEC mode. In that case min and max are
            // the same single grade value in percent, and otherwise the target shows as open.
            default:

                if(mTimer.mWorkout.isFecMode()) {
                    temp = res.getString(R.string.wse_grade);
                    min_temp = ""+mTimer.mCurentStep.getTargetGrade();
                    max_temp = min_temp;
                    name_temp = res.getString(R.string.incline);
                    unit_temp = "%";
                    tempunit  = "%";
                } else {
                    temp = res.getString(R.string.wkt_open);
                    min_temp = "";
                    max_temp = "";
                }
                break;

        }
        mTargetType.setText(temp);
        mTargetMin.setText(min_temp);
        mTargetMax.setText(max_temp);
        // Labels are overwritten only when this target supplies them. Open targets keep the labels
        // set earlier, including the duration-measure labels written by updateViews.
        if(name_temp.length() > 0) mTargetCurrent.setLableText(1,name_temp);
        if(tempunit.length() > 0) mTargetCurrent.setLableText(0,tempunit);

        // The target is spoken only when its type text differs from the open string, so open,
        // invalid and resistance targets add nothing.
        if(!temp.equals(res.getString(R.string.wkt_open)))  {
            step_talk.append(temp);
            step_talk.append(" ");

            step_talk.append(min_temp);
            step_talk.append(" ");
            step_talk.append(res.getString(R.string.wse_step_target_to));
            step_talk.append(" ");
            step_talk.append(max_temp);
            step_talk.append(" ");
            step_talk.append(unit_temp);
        }

        // The summary is spoken only when the timer is active, not done and not paused, and the
        // step summary setting is on.
        if(mTimer.isActive() && !mTimer.mDone) {
            if(!mTimer.isPaused()) {
                if(IpBikeApplication.sTalkStepSummary) {
                    mApp.talkingToast(step_talk.toString(),false);
                }
            }
        }

        // -100 makes the new step's first check count as a change. Setting the counter to 2 then
        // lets that first check set it to 1.
        mLastTargetFeedback = -100;
        mTargetFeedbackCounter=2;


    }

    /**
     * Play a sound
     * @param soundId the id of the sound to play.
     */
    void playSound(final int soundId) {
        // Plays once at volume 0.99 on both channels, with priority 0, no loop and normal rate.
        mSoundPool.play(soundId, 0.99f, 0.99f, 0, 0, 1.0f);
    }


    /**
     * Removes the pending refresh and clears mWatcher, so a later startWatcher can schedule a new
     * one.
     */
    public void stopWatcher() {
        if((mContext != null)&&(mWatcher != null)) {
            mHandler.removeCallbacks(mWatcher);
            mWatcher = null;
            Logger.debug("SmartWorkoutControl stopWatcherr");
        }
    }

    /**
     * The runnable refreshes the views and then reposts itself every 1000 ms. The first refresh
     * comes one second after this call, and calling it again while a refresh is scheduled does
     * nothing.
     */
    public void startWatcher() {
        if(mWatcher == null) {
            mWatcher = new Runnable() {
                public void run() {
                    updateViews(false);
                    mHandler.postDelayed(this, 1000);
                }
            };
            mHandler.postDelayed(mWatcher, 1000);
            Logger.debug("SmartWorkoutControl startWatcher");
        }

    }

    /**
     * The sound pool is released here, so playSound must not be called after this. The bitmap and
     * canvas references are dropped.
     */
    @Override
    public void onDestroy() {
        Logger.info("SmartWorkoutControl onDestroy");
        mSoundPool.release();
        mFullImage = null;
        mFullCanvas = null;
    }

    @Override
    public void onStart() {
        Logger.info("SmartWorkoutControl onStart");
        super.onStart();
    }
    @Override
    public void onStop() {
        Logger.info("SmartWorkoutControl onStop");
        super.onStop();
    }

    @Override
    public void onPause() {
        Logger.info("SmartWorkoutControl onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.info("SmartWorkoutControl onResume");
        // The forced update runs changeStepViews, which can speak the step summary, so resuming
        // while a step runs repeats it.
        updateViews(true);
        setBtState();
        // drawCurrentImage runs another non-forced update before it sends the rendered bitmap to
        // the watch.
        drawCurrentImage(true);
        super.onResume();
    }


    /**
     * Measures the layout to exactly the watch width and height, lays it out at the origin, and
     * draws it into mFullCanvas when one exists. It returns mFullImage whether or not it drew.
     */
    private Bitmap getCurrentImage() {
        mMainLayout.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
        mMainLayout.layout(0,0, mMainLayout.getMeasuredWidth(), mMainLayout.getMeasuredHeight());

        if(mFullCanvas != null) mMainLayout.draw(mFullCanvas);

        return mFullImage;
    }

    @Override
    public boolean onTouch(final ControlTouchEvent event) {

        int action = event.getAction();
        // 0 is press, 2 is release, 1 (long press) is ignored.
        if(action == 0) {

            // Pressing only records the tile. Actions run on release, so a drag off the tile
            // cancels them.
            mTilePressIndex = get33TileIndex(event);

            Logger.trace("down :{}",mTilePressIndex);

        } else if(action == 2) {
            // Must release on same tile as pressed.
            int tile = get33TileIndex(event);
            if(mTilePressIndex != tile ) {
                Logger.trace("Skipping Pressed tile: {}", "" + (mTilePressIndex)+ ", Release tile: "+ (tile));
                mTilePressIndex= -1;
            } else {

                 Logger.info("Up :{}",tile);

                // Each case acts only if its button is enabled, which ties the touch actions to
                // the rules in setBtState. It gives a short vibration, changes the timer, then
                // refreshes the buttons and redraws.
                switch (tile) {
                    case 1 : {
                        if(mStartStopStepBt.isEnabled()) {
                            mStartStopStepBt.setPressed(false);
                            mControl.myStartVibrator(50, 0, 1);
                            if(!mTimer.isActive()) {
                                mTimer.start();
                                mTargetCurrent.setEfficentText("0");   // blank the watts
                            } else {
                                mTimer.stop();
                            }
                            setBtState();
                            drawCurrentImage(false);
                        }
                        break;
                    }
                    case 2 : {
                        if(mPauseResumeStepBt.isEnabled()) {
                            mPauseResumeStepBt.setPressed(false);
                            mControl.myStartVibrator(50, 0, 1);
                            if(mTimer.isPaused()) {
                                mTimer.resume();
                            } else {
                                mTimer.pause();
                            }
                            setBtState();
                            drawCurrentImage(false);
                        }
                        break;
                    }
                    case 3 : {
                        if(mNextStepBt.isEnabled()) {
                            mNextStepBt.setPressed(false);
                            mControl.myStartVibrator(50, 0, 1);
                            // Only the timer moves here. The new step's views are rebuilt by the
                            // updateViews inside drawCurrentImage, which sees the changed step
                            // index.
                            mTimer.moveStepTo(mTimer.mStepIndex + 1,true);
                            setBtState();
                            drawCurrentImage(false);
                        }
                        break;
                    }
                }
            }
        }
        // Every touch event is reported as handled, including ignored long presses and mismatched
        // releases.
        return true;
    }

    @Override
    protected boolean onSwipe(int direction) {
        // Ignore for this class for now.
        return false;
    }

    @Override
    protected Bitmap getFullImage() {
        return getCurrentImage();
    }

    /**
     * Runs a non-forced update first, so the bitmap sent through mControl reflects the current
     * timer state.
     */
    @Override
    protected void drawCurrentImage(boolean force) {
        updateViews(false);
        mControl.showBitmap(getFullImage());
    }
}
