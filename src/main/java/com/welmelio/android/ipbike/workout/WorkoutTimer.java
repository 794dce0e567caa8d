/*
 * Steps through a workout one TimedWorkoutStep at a time, jumping back for repeat blocks, as
 * periodic measurements arrive. One shared instance is built lazily from Workout.getWorkout(); an
 * empty workout is first loaded from the workout file, and if still empty gets a single open-ended
 * step. Callers call start() and then feed updateMeasures() on each tick; an ended step leads to
 * moveStepTo(), which re-initialises the steps it passes and uses checkRepeatUpdate() to loop or
 * leave repeats. Lap and finished-step flags are cleared by their readers, and a dirty flag marks
 * display changes for a few updates.
 */
package com.welmelio.android.ipbike.workout;

import com.garmin.fit.WktStepDuration;
import com.welmelio.android.ipbike.IpBikeApplication;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Owns the Timers for one iteration of a workout.
 */

public class WorkoutTimer  {
    private static final Logger Logger = LoggerFactory.getLogger(WorkoutTimer.class);

    public Workout mWorkout;
    /**
     * One timed wrapper per workout step, in workout order; after resetTimers() it always holds at
     * least one entry.
     */
    public ArrayList<TimedWorkoutStep> mSteps;
    /**
     * Index into mSteps of the running step; when it reaches mSteps.size(), mDone is set and the
     * timer resets to index 0.
     */
    public int mStepIndex;
    public boolean mDone = false;
    private boolean mPause = false;
    private boolean mActive = false;
    public boolean mLap = false;
    public boolean mFinishedStep;
    public String mLapName = "";
    public TimedWorkoutStep mCurentStep;
    /**
     * Step to show as coming next, with repeat markers already resolved by
     * checkNextRepeatUpdate(); null when no such step is in range.
     */
    public TimedWorkoutStep mNextStep;

    // number of updates the display state stays dirty after a change.
    private static final int DIRTY_WAIT = 3;
    /**
     * Counts down once per updateMeasures() call. From DIRTY_WAIT = 3 the checks see 3, 2, 1, 0,
     * so the dirty flag clears on the fourth call after setDirty().
     */
    public int  mDirtyDisplayDelay = DIRTY_WAIT;
    public boolean mDisplayStateDirty = false;
    /**
     * Indices of repeat steps at or after mStepIndex whose target is at or before it, i.e. repeats
     * enclosing the current step, in ascending index order.
     */
    public ArrayList<Integer> mActiveRepeats;
    private static WorkoutTimer sWorkoutTimer = null;

    public static WorkoutTimer getWorkoutTimer() {
        if(sWorkoutTimer == null) {
            Workout workout = Workout.getWorkout();

            // The file is read only when the workout has no steps, so steps already in memory are
            // kept.
            if (workout.getSteps().size() == 0) {
                File file = new File(IpBikeApplication.sWorkoutFile);
                if (file.exists())
                    workout.loadFromFile(file);
            }
            if (workout.getSteps().size() == 0) {
                // add an open ended step to prevent a totally empty workout
                WorkoutStep step = new WorkoutStep(false);
                step.setDurationType(WktStepDuration.OPEN);
                workout.addStep(0, step);
            }
            sWorkoutTimer = new WorkoutTimer(Workout.getWorkout());
        }

        return sWorkoutTimer;
    }
    public void reSynch() {
        Workout workout = Workout.getWorkout();

        if(workout.getSteps().size()==0){
            File file = new File(IpBikeApplication.sWorkoutFile);
            if (file.exists())
                workout.loadFromFile(file);
        }

        if (workout.getSteps().size() == 0) {
            // add an open ended step to prevent a totally empty workout
            WorkoutStep step = new WorkoutStep(false);
            step.setDurationType(WktStepDuration.OPEN);
            workout.addStep(0, step);
        }
        // Unlike getWorkoutTimer(), this rebuilds the existing instance in place, so holders of
        // the shared timer see the new steps.
        reInit(workout);
    }
    public WorkoutTimer(Workout aWorkout) {
        mActiveRepeats = new ArrayList<Integer>();
        mWorkout = aWorkout;
        int count = mWorkout.getSteps().size();
        mSteps = new ArrayList<TimedWorkoutStep>();
        for (int i=0; i<count; i++) {
            mSteps.add(new TimedWorkoutStep(mWorkout.getStep(i)));
        }
        mFinishedStep = false;
        resetTimers();
    }

    public void reInit(Workout aWorkout) {
        mWorkout = aWorkout;
        int count = mWorkout.getSteps().size();
        mSteps = new ArrayList<TimedWorkoutStep>();
        for (int i=0; i<count; i++) {
            mSteps.add(new TimedWorkoutStep(mWorkout.getStep(i)));
        }
        // Clears a lap left pending from the previous workout; the constructor relies on the field
        // default instead.
        mLap = false;
        mFinishedStep = false;
        resetTimers();
    }

    protected void setDirty() {
        mDisplayStateDirty = true;
        mDirtyDisplayDelay = DIRTY_WAIT;
    }

    public void clearDirty() {
        mDisplayStateDirty = false;
    }

    public boolean isDirty() {
        return mDisplayStateDirty;
    }
    /*
     * Reset all the steps internal timers and counter
     */
    public void resetTimers() {
        mStepIndex = 0;
        if(mSteps.size() > 0) {
            mCurentStep =  mSteps.get(mStepIndex);
        } else {
            // Guards an empty workout so that mCurentStep and mSteps.get(0) are always valid.
            mCurentStep = new TimedWorkoutStep(false);
            mSteps.add(mCurentStep);
        }
        checkNextRepeatUpdate(mStepIndex+1);

        for (int i=0; i<mSteps.size(); i++) {
            TimedWorkoutStep step = mSteps.get(i);
            step.initMeasures();
        }
        // Only true if mSteps were empty, which the guard above prevents.
        mDone = mStepIndex>=mSteps.size();
        // After a reset the timer is paused and inactive, so no measures count until start() is
        // called.
        mPause = true;
        mActive = false;
        setActiveRepeats();
        setDirty();
        Logger.trace("WorkoutTimer::resetTimers step count :{}",mSteps.size());
    }

    /**
     * Resolves which step will really run after aIndex. A repeat that will end on its next count
     * is stepped over; any other repeat is followed to its target. Example: steps 0 warm-up, 1
     * work, 2 rest, 3 repeat to 1: from index 2 the next step is 1, unless the repeat is on its
     * last pass, when it becomes index 4 or null.
     */
    private void checkNextRepeatUpdate(int aIndex) {
        if ((aIndex<0) || (aIndex>=mSteps.size())) {
            Logger.debug("WorkoutTimer::checkNextRepeatUpdate index :{} out of range.  No NextStep set.", aIndex);
            mNextStep = null;
            return;
        }
        mNextStep =  mSteps.get(aIndex);
        Logger.debug("WorkoutTimer::checkNextRepeatUpdate index :{}", aIndex);
        if (mNextStep.isRepeat()) {
            if (mNextStep.isNextEnd()) {
                checkNextRepeatUpdate(aIndex + 1);
            } else {
                int next_index = mNextStep.getDurationStep();
                Logger.debug("WorkoutTimer::checkNextRepeatUpdate mCount :{} going to index :{}", mNextStep.mCount + 1, next_index);
                checkNextRepeatUpdate(next_index);
            }
        }
    }

    /**
     * Example: at index 2, a repeat at 3 targeting 1 encloses the step and is added, while a
     * repeat at 5 targeting 4 is not.
     */
    private void setActiveRepeats() {
        mActiveRepeats.clear();
        for(int i=mStepIndex; i<mSteps.size(); i++) {
            if (mSteps.get(i).isRepeat() ) {
                if (mSteps.get(i).getDurationStep() <= mStepIndex) {
                    Integer repeate_index = i;
                    mActiveRepeats.add(repeate_index);
                }
            }
        }
        mActiveRepeats.trimToSize();
    }

    public void updateMeasures(int aSpeed_Kph, int aCadence_Rpm, int aPower_Watts, int aHrate_Bpm, int aTimer_s, int aResistance, float aDistance_km) {
        // check the dirty delay
        if (mDirtyDisplayDelay-- <= 0) {
            mDisplayStateDirty = false;
        }
        if(mDone)
            return;
        if (mPause) {
            // we are paused
            return;
        }
        if (!mActive) {
            return;
        }
        // Enclosing repeats receive the same measures, so repeat durations based on time,
        // distance, heart rate or power accumulate across their steps.
        mCurentStep.updateMeasures(aSpeed_Kph,aCadence_Rpm,aPower_Watts,aHrate_Bpm,aTimer_s,aResistance, aDistance_km);
        for(int i=0; i<mActiveRepeats.size(); i++) {
            mSteps.get(mActiveRepeats.get(i)).updateMeasures(aSpeed_Kph,aCadence_Rpm,aPower_Watts,aHrate_Bpm,aTimer_s,aResistance, aDistance_km);
        }

        if(mCurentStep.isEnd()) {
            // move to next index
            mFinishedStep = true;
            moveStepTo(mStepIndex + 1, true);
        }
        // Second pass to get end of repeats: only those enclosing the current step (an earlier,
        // re-initialised repeat of HR or power below a limit would end again each second), and
        // none once the workout is done.
        int last_repeat = -1;
        // The mActive test stops this pass once moveStepTo() has finished the workout, because
        // reaching the end sets mActive false.
        for(int i=mStepIndex; mActive && (i<mSteps.size()); i++) {
            TimedWorkoutStep step = mSteps.get(i);
            if (step.isRepeat() ) {
                if (step.getDurationStep() <= mStepIndex) {
                    if (step.isEnd()) {
                        // The highest-index ended repeat wins, so when nested repeats end together
                        // control leaves past the outermost.
                        last_repeat = i + 1;
                    }
                }
            }
        }
        if (last_repeat != -1) {
            moveStepTo(last_repeat, true);
        }
    }

    public void moveStepTo(int aNewindex, boolean aNameStep) {
        if(aNameStep)
            mLapName = mCurentStep.getWktStepName()+getRepeatCountString();
        setDirty();
        // re-init any intervening steps.
        for(int i=mStepIndex; (i<mSteps.size()) && i<aNewindex; i++) {
            TimedWorkoutStep step = mSteps.get(i);
            step.initMeasures();
            }
        // indicate a lap
        Logger.trace("WorkoutTimer::moveStepTo :{}", aNewindex);
        mLap = true;

        mStepIndex = aNewindex;
        mDone = mStepIndex>=mSteps.size();

        if (!mDone){
            checkRepeatUpdate();
        } else {
            Logger.info("WorkoutTimer::moveStepTo workout Done");
            // workout done turn off mActive and re init timers and indexes
            mActive = false;
            // resetTimers() also leaves the timer paused and inactive, so a finished workout needs
            // start() again.
            mStepIndex = 0;
            mCurentStep = mSteps.get(mStepIndex);
            resetTimers();
        }
        checkNextRepeatUpdate(mStepIndex+1);
    }

    /*
     *  Start the timer
     */
    public void start() {
        Logger.debug("WorkoutTimer::start");
        setDirty();
        mActive = true;
        mPause = false;
        mLap = true;
        mLapName = mWorkout.getWktName();
    }

    /*
     * Stop timer and re init.
     */
    public void stop() {
        Logger.debug("WorkoutTimer::stop");
        setDirty();
        mLap = true;
        mLapName = mCurentStep.getWktStepName()+getRepeatCountString();
        resetTimers();
    }

    /*
     * Pause the timer
     */
    public void pause() {
        mPause = true;
        setDirty();
    }

    /*
     * Resume the timer after a pause.
     */
    public void resume() {
        mPause = false;
        setDirty();
    }

    /*
     * Update the count and re-check for terminating a repeat.
     */
    private void checkRepeatUpdate() {
        // Also re-evaluated after each jump, so a repeat that targets another repeat is handled by
        // the recursive call below.
        mCurentStep = mSteps.get(mStepIndex);
        setActiveRepeats();
        Logger.info("WorkoutTimer::checkRepeatUpdate index :{}", mStepIndex);
        if ( mCurentStep.isRepeat() ) {
            // Counting happens on arrival at the repeat marker, before testing isEnd(), so the
            // final pass ends the repeat here.
            mCurentStep.updateCount(1);
            // Check for last step in a repeat
            if(mCurentStep.isEnd()) {
                // step over or exit the repeat
                moveStepTo(mStepIndex+1, false);
            } else {
                // dont double lap here
                int index = mCurentStep.getDurationStep();
                if ((index >= 0) && (index < mSteps.size())) {
                    mStepIndex = index;
                } else {
                    Logger.error("Repeate step {} target out of bounds got {} will use 0", mStepIndex, index);
                    // A target outside mSteps falls back to the first step instead of indexing out
                    // of range.
                    mStepIndex = 0;
                }
                Logger.info("WorkoutTimer::checkRepeatUpdate mCount :" + mCurentStep.mCount + " going to index :" + mStepIndex);
                checkRepeatUpdate();
            }
        }
    }

    /*
     * Check and clear the lap flag.
     */
    public boolean isLap() {
        // Read-and-clear: only the first caller after a lap sees true.
        boolean lap = mLap;
        mLap = false;
        return lap;
    }
    /*
     * Check and clear the Finished a step flag.
     */
    public boolean isFinishedStep() {
        boolean finishedStep = mFinishedStep;
        mFinishedStep = false;
        return finishedStep;
    }

    public boolean isActive() {
        return mActive;
    }
    public boolean isPaused() {
        return mPause;
    }

    public void setActive(boolean aActive) {
        mActive = aActive;
    }
    // get the count of the outside active repeat
    public int getRepeatCount() {
        // look for outer repeat count
        if (mActiveRepeats.size() >= 1) {
            // Entry 0 is the lowest-index enclosing repeat; the count is returned only for repeats
            // counted in completed passes, otherwise -1.
            Integer index = mActiveRepeats.get(0);
            if ((index!=null) && (index < mSteps.size())) {
                TimedWorkoutStep step = mSteps.get(mActiveRepeats.get(0));
                if (step.getDurationType() == WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT) {
                    return step.mCountDisplay;
                }
            }
        }
        return -1;
    }
    // get the count of the outside active repeat
    public String getRepeatCountString() {
        // look for outer repeat count
        if (mActiveRepeats.size()>= 1) {
            Integer index = mActiveRepeats.get(0);
            if ((index!=null) && (index < mSteps.size())) {
                TimedWorkoutStep step = mSteps.get(mActiveRepeats.get(0));
                if (step.getDurationType() == WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT) {
                    // Gives lap names such as a step name followed by "_2"; an empty string leaves
                    // the name unchanged.
                    return "_"+step.mCountDisplay;
                }
            }
        }
        return "";
    }
    public String getLapName() {
        return mLapName;
    }
    public String getWorkoutName() {
        // Returns an empty string when no workout is attached, so callers never receive null.
        if (mWorkout!=null)
            return mWorkout.getWktName();
        else
            return "";
    }
}
