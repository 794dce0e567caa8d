/*
 * Plays tones, vibration patterns and spoken prompts that guide a rider through a timed workout,
 * and sends resistance commands to a trainer when a step changes. doFeedback is the periodic entry
 * point and runs while holding the lock on the shared WorkoutTimer. It compares the timer's step
 * index and repeat count with the last values it saw; on a change it may push trainer resistance
 * and then speaks a step summary, and while the timer is not paused it also runs target and
 * countdown feedback. init, which the constructor calls, must run first because it fetches the
 * timer, builds the SoundPool, loads the tones and gets the vibrator. The other public methods
 * raise one-off alerts for max heart rate, route, waypoint and message timers.
 */
package com.welmelio.android.ipbike.workout;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.SoundPool;
import android.os.Vibrator;

import com.garmin.fit.WktStepDuration;
import com.garmin.fit.WktStepTarget;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkoutFeedback {

    private static final Logger Logger = LoggerFactory.getLogger(WorkoutFeedback.class);

    /**
     * Source of resources, system services, speech and toasts for every kind of feedback.
     */
    IpBikeApplication mApp;

    public WorkoutFeedback(IpBikeApplication app) {
        super();
        mApp=app;
        init();
    }

    /**
     * Shared timer instance from WorkoutTimer.getWorkoutTimer(); doFeedback synchronizes on it, so
     * every read of step state inside one feedback pass sees a consistent timer.
     */
    WorkoutTimer mTimer = null;
    /**
     * Step index and repeat display count seen at the last summary; -1 means none seen yet, which
     * makes the next doFeedback treat the step as new.
     */
    int mLastStep = -1;
    int mLastRepeat = -1;
    /**
     * True only within the doFeedback pass in which changeStepViews ran; doCountDownFeedback reads
     * it to decide whether a finished step should force a fresh summary.
     */
    boolean mJustMoved = false;

    /**
     * Sound IDs returned by SoundPool.load for each tone and passed to playSound.
     */
    protected int mLowTone;
    protected int mHiTone;
    protected int mPipsTone;
    protected int mPipsShortTone;
    protected int mEndTone;
    protected int mHrHighTone;

    /**
     * Counts down the repeated identical target readings left before the next target cue fires.
     */
    protected int mTargetFeedbackCounter;

    /**
     * Result of the previous checkTarget call; -100 marks that there is no previous reading.
     */
    protected int mLastTargetFeedback;

    /**
     * When true, the next spoken target cue uses talkNoFlush instead of talk; it is set by init,
     * reset and each spoken step summary, and cleared once that cue is spoken.
     */
    boolean mDontFlushNextTargetTalk = true;

    /**
     * Also callable later to rebuild state: it creates a new SoundPool and reloads all tones each
     * time.
     */
    public void init() {
        mTimer = WorkoutTimer.getWorkoutTimer();
        mLastStep = -1;
        mLastRepeat = -1;
        mDontFlushNextTargetTalk=true;
        mLastTargetFeedback = -100;
        mTargetFeedbackCounter = IpBikeApplication.sTargetFeedbackInterval;

        // Two simultaneous streams on the music stream, so at most two tones can overlap.
        mSoundPool = new SoundPool(2, android.media.AudioManager.STREAM_MUSIC, 0);
        Resources resources = mApp.getResources();
        // Tones load in order; if one asset fails, the ones after it are not loaded and their
        // fields keep their previous values.
        try {
        mLowTone = loadTone(mSoundPool, resources, "down_x2.ogg");
        mHiTone = loadTone(mSoundPool, resources, "up_x2.ogg");
        mPipsTone = loadTone(mSoundPool, resources, "pips.ogg");
        mPipsShortTone = loadTone(mSoundPool, resources, "pips_sm.ogg");
        mEndTone = loadTone(mSoundPool, resources, "end_beeps.ogg");
        mHrHighTone = loadTone(mSoundPool, resources, "HR_warning_v1_MONO_10dB.ogg");
        } catch (IOException e) {
            Logger.error("mSoundPool load error",e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "WorkoutControls", "mSoundPool load error", new String[] { "dumy" });
        }

        mVibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Loads a tone from the assets into the pool; the asset's descriptor is closed again. */
    public static int loadTone(SoundPool pool, Resources resources, String name) throws IOException {
        // The descriptor is needed only while load reads the asset, so it is closed in the finally
        // block even when load throws.
        AssetFileDescriptor afd = resources.getAssets().openFd(name);
        try {
            // The returned ID is what playSound later passes to SoundPool.play.
            return pool.load(afd, 1);
        } finally {
            afd.close();
        }
    }

    /**
     * Clears the step and repeat trackers so the next doFeedback sees a step change and announces
     * it again; tones, vibrator and target counters are left as they are.
     */
    public void reset() {
        mLastStep = -1;
        mLastRepeat = -1;
        mDontFlushNextTargetTalk=true;
    }

    protected SoundPool mSoundPool;

    /**
     * Vibrator patterns alternate off and on times in milliseconds, starting with a 0 ms delay.
     * The low pattern's pulses shrink from 100 ms to 10 ms, and the high one mirrors it with
     * pulses growing from 10 ms to 100 ms.
     */
    protected long[] mLowVibrate = { 0, 100, 90, 90, 80, 80, 70, 70, 60, 60, 50, 50, 40, 40, 30, 30, 20, 20, 10, 10 };
    protected long[] mHiVibrate = { 0, 10, 10, 20, 20, 30, 30, 40, 40, 50, 50, 60, 60, 70, 70, 80, 80, 90, 90, 100 };
    /**
     * Five 100 ms pulses one second apart, then a 500 ms pulse; the short version has two pulses
     * before the long one, matching the 5 and 2 countdown thresholds.
     */
    protected long[] mPipsVibrate = { 0, 100, 900, 100, 900, 100, 900, 100, 900, 100, 900, 500 };
    protected long[] mPipsShortVibrate = { 0, 100, 900,100, 900, 500 };
    /**
     * Five groups of four 100 ms pulses, each group followed by a 300 ms pulse.
     */
    protected long[] mEndVibrate = { 0, 100, 100, 100, 100, 100, 100, 100, 300, 100, 100, 100, 100, 100, 100, 100, 300, 100, 100, 100, 100, 100, 100, 100, 300, 100, 100, 100, 100, 100, 100, 100, 300, 100, 100, 100, 100, 100, 100, 100, 300 };

    Vibrator mVibrator = null;
    /**
     * Set once the pre-finish countdown has played for the current step, so it plays once and the
     * end tone is skipped when the step finishes.
     */
    boolean mDoneCountDown = false;

    /**
     * oldResistance is passed to setTrainerPower as the trainer's id; values of 0 or below mean no
     * trainer resistance is sent.
     */
    public void doFeedback(TimeHelper timehelper, int oldResistance) {
        mJustMoved = false;
        synchronized (mTimer) {
            // A change is either a new step index or a different repeat count; a negative repeat
            // count alone does not count as a change.
            if ((mLastStep != mTimer.mStepIndex) || ((mLastRepeat != mTimer.getRepeatCount()) && (mTimer.getRepeatCount() >= 0))) {
                if (oldResistance > 0) {
                    setTrainerPower(oldResistance);
                }
                // changeStepViews records the new step and repeat, so the same change is not
                // announced again on the next pass.
                changeStepViews(timehelper);
            }
            if (mTimer.isPaused()) {
                // No need to do target feedback when we are paused.
            } else {
                // Target feedback runs before the countdown check, and both use the step the timer
                // holds now.
                doTargetFeedback();
                doCountDownFeedback();
            }
        }
    }

    /**
     * Only steps whose duration type is TIME get the early countdown; any step, timed or not, gets
     * the end cue when the timer reports it finished.
     */
    private void doCountDownFeedback() {
        // Are we in countdown mode.
        if (mTimer.mCurentStep.getDurationType() == WktStepDuration.TIME) {
            // We have a timed interval

            // Any pre count down for short intervals.
            if (!mDoneCountDown) {

                // we haven't done countdown for this step yet.
                if ((!IpBikeApplication.sCountdownFeedbackShort) && (mTimer.mCurentStep.mTime <= 5)) {
                    // we are doing full count down.
                    if (IpBikeApplication.sCountdownFeedbackBeep) {
                        // Full countdown: with short mode off and the step's mTime at 5 or less,
                        // the five-pip tone and pattern play once.
                        playSound(mPipsTone);
                    }
                    if (IpBikeApplication.sCountdownFeedbackVibrate) {
                        mVibrator.vibrate(mPipsVibrate, -1);
                    }
                    // Marking the countdown done blocks a repeat on later passes and makes the
                    // finish skip the end tone.
                    mDoneCountDown = true;
                } else if ((IpBikeApplication.sCountdownFeedbackShort) && (mTimer.mCurentStep.mTime <= 2)) {
                    // or a short short count down.
                    if (IpBikeApplication.sCountdownFeedbackBeep) {
                        // Short mode waits until mTime is 2 or less, matching the two-pip tone.
                        playSound(mPipsShortTone);
                    }
                    if (IpBikeApplication.sCountdownFeedbackVibrate) {
                        mVibrator.vibrate(mPipsShortVibrate, -1);
                    }
                    mDoneCountDown = true;
                }
            }
        }

        // test for auto move to next step
        if (mTimer.isFinishedStep()) {
            // The current step is done time to move feedback.
            if (!mJustMoved) {
                // This is the real step not just a dummy for repeats.
                mLastStep = -1;
            }

            // The end beeps stand in for the countdown, so a step gets one or the other, never
            // both. Either way mDoneCountDown ends up false, ready for the next step.
            if (mDoneCountDown) {
                // we have done countdown.
                mDoneCountDown = false;
            } else {
                if (IpBikeApplication.sCountdownFeedbackBeep) {
                    playSound(mEndTone);
                }
                if (IpBikeApplication.sCountdownFeedbackVibrate) {
                    mVibrator.vibrate(mEndVibrate, -1);
                }
            }
        }
    }
    
    private void doTargetFeedback() {
        // checkTarget's sign gives the cue: below zero means under target, above zero over, and
        // zero means on target, which makes no sound, voice or vibration.
        int feedback = mTimer.mCurentStep.checkTarget(mTimer.mWorkout.isFecMode());
        // A new reading sets the counter to 1, so the first cue comes on the third identical
        // reading in a row: 1, then 0, then -1 fires.
        if (mLastTargetFeedback != feedback) {
            // We have changed state so reset the counter
            mTargetFeedbackCounter = 1;
        } else {

            // We are repeating the last.
            mTargetFeedbackCounter--;
            // After firing, the counter restarts at sTargetFeedbackInterval N and fires again
            // after N+1 more identical readings. With N = 3, cues come on readings 3, 7, 11 and so
            // on.
            if (mTargetFeedbackCounter < 0) {
                // The timer has expired;
                mTargetFeedbackCounter = IpBikeApplication.sTargetFeedbackInterval;
                if (IpBikeApplication.sTargetFeedbackTalk) {
                    // do talkback
                    if (mDontFlushNextTargetTalk) {
                        // Cleared here so only the first cue after a summary, init or reset takes
                        // the talkNoFlush path.
                        mDontFlushNextTargetTalk=false;
                        if (feedback < 0) {
                            mApp.talkNoFlush(R.string.below_target);
                        } else if (feedback > 0) {
                            mApp.talkNoFlush(R.string.above_target);
                        }
                    } else {
                        if (feedback < 0) {
                            mApp.talk(R.string.below_target);
                        } else if (feedback > 0) {
                            mApp.talk(R.string.above_target);
                        }
                    }
                }
                // Beep and vibration are controlled separately from speech, so any mix of the
                // three channels can fire on the same reading.
                if (IpBikeApplication.sTargetFeedbackBeep) {
                    // do beep
                    if (feedback < 0) {
                        playSound(mLowTone);
                    } else if (feedback > 0) {
                        playSound(mHiTone);
                    }
                }
                if (IpBikeApplication.sTargetFeedbackVibrate) {
                    if (feedback < 0) {
                        mVibrator.vibrate(mLowVibrate, -1);
                    } else if (feedback > 0) {
                        mVibrator.vibrate(mHiVibrate, -1);
                    }
                }
            }
        }
        // Stored even when no cue fired, so the next call can tell a repeat from a change.
        mLastTargetFeedback = feedback;
    }
    
    /**
     * Shows the warning as a toast, and either speaks it or, only when speech is off, plays the
     * warning tone; vibration is controlled by its own flag.
     */
    public void doMaxHrFeedback(int hr) {
        Resources resources = mApp.getResources();
        String warning="";
        try {
        // First try formats the heart rate as text; if that throws, the fallback resource is
        // formatted with the int value, and if that also throws, the exception leaves this method.
        warning = resources.getString(R.string.over_max_hr_warning, Integer.toString(hr));
        } catch ( Exception e) {
            Logger.error("Exception in doMaxHrFeedback bpm {}",hr,e);
            // fall back to the numeric format of the warning
            warning = resources.getString(R.string.over_max_hr_warning_new, hr);
        }

        if (IpBikeApplication.sVibrateMaxHrWarning) {
            mVibrator.vibrate(mHiVibrate, -1);
        }

        // warning always holds a resource string at this point unless getString returned null.
        if (warning!=null) {
            mApp.MyToast(warning, false);
            if (IpBikeApplication.sTalkMaxHrWarning) {
                mApp.talk(warning);
            } else  if (IpBikeApplication.sBeepMaxHrWarning) {
                playSound(mHrHighTone);
            }
        }
    }

    /**
     * Vibrates every time with the rising pattern; the warning tone is added only when sound is
     * requested.
     */
    public void doOffRouteFeedback(boolean sound) {
        mVibrator.vibrate(mHiVibrate, -1);
        if (sound) {
            playSound(mHrHighTone);
        }
    }

    /**
     * Gives the same feedback as doOffRouteFeedback.
     */
    public void doWpMessageFeedback(boolean sound) {
        mVibrator.vibrate(mHiVibrate, -1);
        if (sound) {
            playSound(mHrHighTone);
        }
    }

    /**
     * Builds the spoken step summary piece by piece, each piece gated by its own sStepSummary
     * flag. It also records the new step, so doFeedback stops seeing a change, and resets the
     * target state.
     */
    public void changeStepViews(TimeHelper timehelper) {
        // some thing has changed
        mJustMoved = true;
        Resources resources = mApp.getResources();
        // mLastRepeat becomes the first active repeat's mCountDisplay, or stays -1 when no valid
        // repeat is active.
        mLastStep = mTimer.mStepIndex;
        mLastRepeat = -1;
        int count = mTimer.mActiveRepeats.size();
        String repeat = "";
        String repeatTo = "";
        boolean repeatActive = false;
        if (count >= 1) {
            // a repeat is active.
            Integer repeatInx = mTimer.mActiveRepeats.get(0);
            // Only the first active repeat is used, and only when its index lies inside mSteps.
            if ((repeatInx != null) && (repeatInx < mTimer.mSteps.size())) {
                TimedWorkoutStep step = mTimer.mSteps.get(repeatInx);
                mLastRepeat = step.mCountDisplay;
                repeat = (String) step.getRepeatValue();
                repeatTo = (String) step.getRepeatTargetValue();
                // The repeat is spoken only for repeat-until-steps-complete steps with fewer than
                // 20 repeat steps.
                repeatActive = (step.getDurationType() == WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT) && (step.getRepeatSteps() < 20);

            }
        }

        String talkback = "";

        if (IpBikeApplication.sStepSummaryHasName) {
            // A name of one character or less is replaced by the word for step plus the step's
            // message index.
            if ((mTimer.mCurentStep.getWktStepName() != null) && (mTimer.mCurentStep.getWktStepName().length() > 1)) {
                talkback += mTimer.mCurentStep.getWktStepName();
            } else {
                String stepStr = resources.getString(R.string.step);
                talkback += stepStr + " " + mTimer.mCurentStep.getMessageIndex();
            }
            talkback += ". ";
        }

        if ((repeatActive) && IpBikeApplication.sStepSummaryHasRepeat) {
            String str = repeat;
            str += resources.getString(R.string.of);
            str += repeatTo;
            talkback += str + ". ";
        }

        String intensitystr = "";

        try {
        // Intensity text is picked by the enum ordinal; an array shorter than that leaves the text
        // empty, so nothing is spoken for it.
        intensitystr = resources.getStringArray(R.array.wse_intensity_items)[mTimer.mCurentStep.getIntensity().ordinal()];
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            // in case we are missing a language resource.
        }

        if (IpBikeApplication.sStepSummaryHasIntensity) {
            if (intensitystr.length() > 0) {
                talkback += intensitystr + ". ";
            }
        }
        String maxstr = "";
        String unitstr = "";
        String time;
        WktStepDuration goal = mTimer.mCurentStep.getDurationType();

        // Each duration type sets a prefix with its value and, where it has one, a unit. Repeat
        // types and the default leave maxstr empty, so no duration is spoken.
        switch (goal) {
            case HR_LESS_THAN:
                maxstr = resources.getString(R.string.wkt_hr_lt);
                maxstr += mTimer.mCurentStep.getHrReal(mTimer.mCurentStep.getDurationHr());
                unitstr = resources.getString(R.string.ride_editor_bpm);
                break;
            case HR_GREATER_THAN:
                maxstr = resources.getString(R.string.wkt_hr_gt);
                maxstr += mTimer.mCurentStep.getHrReal(mTimer.mCurentStep.getDurationHr());
                unitstr = resources.getString(R.string.ride_editor_bpm);
                break;
            case TIME:
                // time is computed but only the talk-time string below is spoken; the TIME case
                // sets no unit.
                time = mTimer.mCurentStep.getTimeString(mTimer.mCurentStep.getDurationTime()).toString();
                maxstr = resources.getString(R.string.wkt_time_gt);
                maxstr += mTimer.mCurentStep.getTalkTimeString(mApp, mTimer.mCurentStep.getDurationTime());
                break;
            case DISTANCE:
                maxstr = resources.getString(R.string.wkt_distance_gt);
                maxstr += mTimer.mCurentStep.getDistanceString(mTimer.mCurentStep.getDurationDistance());
                unitstr = resources.getString(R.string.workout_distance_meters_unit);
                break;
            case CALORIES:
                maxstr = resources.getString(R.string.wkt_calories_gt);
                maxstr += mTimer.mCurentStep.getDurationCalories();
                break;
            case POWER_LESS_THAN:
                maxstr = resources.getString(R.string.wkt_power_lt);
                maxstr += mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getDurationPower());
                unitstr = resources.getString(R.string.ride_editor_power_watts);
                break;
            case POWER_GREATER_THAN:
                maxstr = resources.getString(R.string.wkt_power_gt);
                maxstr += mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getDurationPower());
                unitstr = resources.getString(R.string.ride_editor_power_watts);
                break;
            case REPEAT_UNTIL_STEPS_CMPLT:
            case REPEAT_UNTIL_TIME:
            case REPEAT_UNTIL_DISTANCE:
            case REPEAT_UNTIL_CALORIES:
            case REPEAT_UNTIL_HR_GREATER_THAN:
            case REPEAT_UNTIL_HR_LESS_THAN:
            case REPEAT_UNTIL_POWER_GREATER_THAN:
            case REPEAT_UNTIL_POWER_LESS_THAN:
                break;

            default:
                // open duration is not spoken
                resources.getString(R.string.wkt_open);
                break;
        }

        if (IpBikeApplication.sStepSummaryHasDuration) {
            // Nothing is added when the duration type produced no text.
            if (maxstr.length() > 0) {
                talkback += maxstr;
                if (!unitstr.equals("m:s")) {
                    talkback += unitstr;
                }
                talkback += ". ";
            }
        }
        String targetLow = "";
        String targetName = "";
        String targetHigh = "";
        boolean isSlope = false;
        int slopeVal = 0;
        String targetUnit = "";
        WktStepTarget target = mTimer.mCurentStep.getTargetType();

        switch (target) {
            case HEART_RATE:
                int hrZone = mTimer.mCurentStep.getTargetHrZone();
                // Zone 0 means custom low and high values; zone Z takes its bounds from the active
                // binner's heart rate bins. For example zone 3 gives low = getHrBinMax(2) and high
                // = getHrBinMax(3).
                if (hrZone == 0) {
                    targetName = resources.getString(R.string.wkt_hr_custom);
                    targetLow = "" + mTimer.mCurentStep.getHrReal(mTimer.mCurentStep.getCustomTargetHeartRateLow());
                    targetHigh = "" + mTimer.mCurentStep.getHrReal(mTimer.mCurentStep.getCustomTargetHeartRateHigh());
                } else {
                    targetName = resources.getString(R.string.wkt_hr_zone) + hrZone + ".";
                    targetLow = "" + AllBinHandelers.getActiveBinner(mApp).getHrBinMax(hrZone - 1);
                    targetHigh = "" + AllBinHandelers.getActiveBinner(mApp).getHrBinMax(hrZone);
                }
                targetUnit = resources.getString(R.string.beats_per_minute);
                break;
            case CADENCE:
                targetName = resources.getString(R.string.wkt_cadence_custom);
                targetLow = "" + mTimer.mCurentStep.getCustomTargetCadenceLow();
                targetHigh = "" + mTimer.mCurentStep.getCustomTargetCadenceHigh();
                targetUnit = resources.getString(R.string.ride_editor_rpm);
                break;
            case POWER:
                int low = 0;
                int high = 0;
                int powerZone = mTimer.mCurentStep.getTargetPowerZone();
                if (powerZone == 0) {
                    targetName = resources.getString(R.string.wkt_power_custom);
                    low = mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getCustomTargetPowerLow());
                    high = mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getCustomTargetPowerHigh());
                } else {
                    targetName = resources.getString(R.string.wkt_power_zone) + powerZone + ".";
                    low = (int) AllBinHandelers.getActiveBinner(mApp).getPowerBinMax(powerZone - 1);
                    high = (int) AllBinHandelers.getActiveBinner(mApp).getPowerBinMax(powerZone);
                }
                // In trainer FEC mode a power range is spoken as its midpoint only: low 200 and
                // high 250 give 225 with no upper value.
                if (mTimer.mWorkout.isFecMode()) {
                    slopeVal = (low + high) / 2;
                    targetLow = "" + slopeVal;
                    targetHigh = "";
                    isSlope = true;
                } else {
                    targetLow = "" + low;
                    targetHigh = "" + high;
                }
                targetUnit = resources.getString(R.string.ride_editor_power_watts);
                break;
            case SPEED:
                targetName = resources.getString(R.string.wkt_speed_custom);
                targetLow = "" + mTimer.mCurentStep.getPaceSpeedString(mTimer.mCurentStep.getCustomTargetSpeedLow());
                targetHigh = "" + mTimer.mCurentStep.getPaceSpeedString(mTimer.mCurentStep.getCustomTargetSpeedHigh());
                targetUnit = IpBikeApplication.getSpeedPaceUnitsString();
                break;
            // Resistance, open and invalid targets use the open label, so the target part of the
            // summary is skipped.
            case RESISTANCE: // handel as open.
            case OPEN:
            case INVALID:
                targetName = resources.getString(R.string.wkt_open);
                targetHigh = "";
                targetLow = "";
                break;
            // Any other target type is spoken as a grade from the step only in FEC mode; otherwise
            // it stays open.
            default:
                // other targets are open unless a trainer sets the grade.
                targetName = resources.getString(R.string.wkt_open);
                targetHigh = "";
                targetLow = "";
                if (mTimer.mWorkout.isFecMode()) {
                    targetName = resources.getString(R.string.wse_grade);
                    slopeVal = mTimer.mCurentStep.getTargetGrade();
                    targetLow = "" + slopeVal;
                    targetHigh = targetLow;
                    targetUnit = "%";
                    isSlope = true;
                }
                break;

        }
        if (IpBikeApplication.sStepSummaryHasTarget) {
            // Targets labelled with the open text are left out by comparing the label string.
            if (!targetName.equals(resources.getString(R.string.wkt_open))) {
                // The slope form speaks one value, for FEC power midpoints and grades; the other
                // form speaks low to high.
                if (isSlope) {
                    talkback += targetName + "  ";
                    talkback += slopeVal + " ";
                    talkback += targetUnit;
                    talkback += ". ";
                } else {

                    talkback += targetName + "  ";
                    talkback += targetLow + " ";
                    talkback += resources.getString(R.string.wse_step_target_to);
                    talkback += " ";
                    talkback += targetHigh + " ";
                    talkback += targetUnit + ". ";
                }
            }
        }
        if (IpBikeApplication.sStepSummaryHasTotalTime) {
            talkback += timehelper.getTimeStringTalk(mApp);
            talkback += ". ";
        }

        // Speaks only while the timer is active, not done and not paused, and only if summaries
        // are enabled; the summary is logged in every case.
        if (mTimer.isActive()) {
            if (!mTimer.mDone && !mTimer.isPaused()) {
                if (IpBikeApplication.sTalkStepSummary) {
                    // Makes the first target cue after this summary use talkNoFlush.
                    mDontFlushNextTargetTalk=true;
                    mApp.talkingToast(talkback, false);
                }
            }
        }

        Logger.info("new step summary :{}", talkback);
        // -100 sends the next doTargetFeedback down the change path, which sets the counter to 1;
        // the counter is set here too.
        mLastTargetFeedback = -100;
        mTargetFeedbackCounter=2;

    }
    
    /**
     * id is the trainer's id, passed in the bd_id extra. Each branch sends one SET_RESISTANCE
     * intent through IpBikeMainService and announces the value it set.
     */
    public void setTrainerPower(int id) {
        int slopeVal;
        WktStepTarget target = mTimer.mCurentStep.getTargetType();
        // Heart rate, cadence, speed, resistance, open and invalid targets all send value 0 with
        // style 4 and announce the default setting.
        switch (target) {
            case RESISTANCE: // handle as open.
            case OPEN:
            case INVALID:
            case HEART_RATE:
            case CADENCE:
            case SPEED:
                // We want to reset back to default target grade.
                Intent intent = new Intent("com.welmelio.android.IpAntMan.action.SET_RESISTANCE");
                intent.putExtra("bd_id", id);
                intent.putExtra("style", 4);
                intent.putExtra("value", (float) 0.0);
                IpBikeMainService.startIpSensorManService(mApp, intent);
                mApp.talkingToast(R.string.set_workout_default, false);
                Logger.info("fec power being set to default");
                break;
            case POWER:
                int low = 0;
                int high = 0;
                int powerZone = mTimer.mCurentStep.getTargetPowerZone();
                // Same range rules as in changeStepViews: zone 0 uses the custom power range,
                // otherwise the binner's bounds for that zone.
                if (powerZone == 0) {
                    low = mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getCustomTargetPowerLow());
                    high = mTimer.mCurentStep.getPowerReal(mTimer.mCurentStep.getCustomTargetPowerHigh());
                } else {
                    low = (int) AllBinHandelers.getActiveBinner(mApp).getPowerBinMax(powerZone - 1);
                    high = (int) AllBinHandelers.getActiveBinner(mApp).getPowerBinMax(powerZone);
                }
                // Integer midpoint of the range: low 201 and high 250 give 225, sent as a float
                // with style 2.
                slopeVal = (low + high) / 2;
                // and set intent to centre of target interval
                intent = new Intent("com.welmelio.android.IpAntMan.action.SET_RESISTANCE");
                intent.putExtra("bd_id", id);
                intent.putExtra("style", 2);
                intent.putExtra("value", (float) slopeVal);
                IpBikeMainService.startIpSensorManService(mApp, intent);
                String toast = mApp.getString(R.string.set_workout_power, "" + slopeVal);
                mApp.talkingToastNoFlush(toast, false);
                Logger.info("fec power being set to {}", slopeVal);
                break;
            default:
                // set the target grade of the step
                slopeVal = mTimer.mCurentStep.getTargetGrade();
                intent = new Intent("com.welmelio.android.IpAntMan.action.SET_RESISTANCE");
                intent.putExtra("bd_id", id);
                intent.putExtra("style", 4);
                intent.putExtra("value", (float) slopeVal);
                IpBikeMainService.startIpSensorManService(mApp, intent);
                toast = mApp.getString(R.string.set_workout_slope, "" + slopeVal);
                mApp.talkingToastNoFlush(toast, false);
                Logger.info("fec grade being set to {}", slopeVal);
                break;
        }

    }
    
    /**
     * Near-full volume on both channels, priority 0, no looping, normal playback rate.
     */
    void playSound(int sound) {
        mSoundPool.play(sound, 0.99f, 0.99f, 0, 0, 1.0f);
    }
    
    /**
     * Plays the pips tone and pattern with no flag checks, unlike the countdown cues.
     */
    public void doMessageTimerFeedback() {
        playSound(mPipsTone);
        mVibrator.vibrate(mPipsVibrate, -1);        
    }

}
