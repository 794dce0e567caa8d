/*
 * Tracks the live progress of one workout step: the step's limit is loaded as a countdown of time,
 * distance, calories or repeat count, and the latest heart rate, power, cadence and speed readings
 * are held beside it. Each constructor ends in initMeasures, which sets the counters from the
 * step's duration type. The caller then feeds readings through updateMeasures, and updateCount for
 * repeat steps. isEnd, isNextEnd and checkTarget judge those readings against the step, and the
 * string builders format limits, targets and progress for the UI. Stored heart rate and power
 * limits go through getHrReal and getPowerReal, so results depend on the application's current HR
 * max and FTP; zone targets use the active binner's bin bounds. The update methods only subtract,
 * so restarting a step needs another initMeasures call.
 */
package com.welmelio.android.ipbike.workout;

import android.content.Context;
import android.content.res.Resources;

import com.garmin.fit.WktStepDuration;
import com.garmin.fit.WktStepTarget;
import com.garmin.fit.WorkoutStepMesg;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.AllBinHandelers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** our Timed workout step object with out current time cycle info
 *
 *
 */
public class TimedWorkoutStep extends WorkoutStep {

	private static final Logger Logger = LoggerFactory.getLogger(TimedWorkoutStep.class);

	// store our accumulating values.
	public int mTime = 0;
	/**
	 * Time, distance and calories count down toward zero from the step's limit. When one of them
	 * is not the step's limit it starts at 0 and goes negative, so its negation is the amount done
	 * so far.
	 */
	protected int mDistance = 0;
	protected int mCalories = 0;
	/**
	 * Repeats still to run for REPEAT_UNTIL_STEPS_CMPLT; it reaches 0 when the repeat is finished.
	 */
	protected int mCount = 0;
	/**
	 * Number of the repeat now in progress for display. It counts up from 1 while mCount counts
	 * down.
	 */
	protected int mCountDisplay = 1;
	/**
	 * Latest sensor readings, overwritten on each updateMeasures call rather than accumulated.
	 */
	protected int mHr = 0;
	protected int mPower = 0;
	protected int mCadence = 0;
	protected float mSpeed = 0;


	/** create a timed workout step from a fit protocol one.
	 * @param mesg  the fit protocol one.
	 */
	public TimedWorkoutStep (WorkoutStepMesg mesg ) {
		// Each constructor calls initMeasures after super, because the countdown values come from
		// the step message that the superclass holds.
		super(mesg);
		initMeasures();
	}

	/** create a timed workout step from a untimed one.
	 * @param mesg  the untimed one.
	 */
	public TimedWorkoutStep (WorkoutStep mesg ) {
		// Only the wrapped message of the given step is reused, so the new step starts its
		// counters fresh and takes no progress from the given one.
		super(mesg.mMesg);
		initMeasures();
	}

	/** create a timed workout step (used for serialization).
	 * @param create  empty one.
	 */
	public TimedWorkoutStep (boolean create ) {
		super(create);
		initMeasures();
	}

	/**
	 *  (re)init our measures to workout steps start values.
	 */
	public void initMeasures() {
		// Every counter is reset first, so a step reused for another pass or repeat does not carry
		// values over. Then at most one counter is loaded with the step's limit.
		mTime = 0;
		mDistance = 0;
		mCalories = 0;
		mCount = 0;
		mCountDisplay = 1; // starting value for display.
		mHr = 0;
		mPower = 0;
		mCadence = 0;
		mSpeed = 0;

		// HR and power duration types load nothing here, because they end on a live reading rather
		// than a countdown. Open or unlisted types leave every counter at 0.
		WktStepDuration d = getDurationType();
		switch (d) {

		case TIME:
			mTime = getDurationTime();
			break;
		case DISTANCE:
			mDistance = getDurationDistance();
			break;
		case CALORIES:
			mCalories = getDurationCalories();
			break;
		case REPEAT_UNTIL_STEPS_CMPLT:
			// A step that repeats 3 times starts with mCount 3 and mCountDisplay 1.
			mCount = getRepeatSteps();
			break;
		case REPEAT_UNTIL_TIME:
			mTime = getRepeatTime();
			break;
		case REPEAT_UNTIL_DISTANCE:
			mDistance = getRepeatDistance();
			break;
		case REPEAT_UNTIL_CALORIES:
			mCalories = getRepeatCalories();
			break;

		}

	}

	/** update the accumulating values in our.
	 * @param time time to reduce by.
	 * @param distance to reduce by.
	 * @param calories to reduce by.
	 */
	public void updateMeasures(int time ,int distance, int calories,int hr,int power,int cadence,float speed) {

		// Time, distance and calories are amounts used since the last call and are taken off the
		// remaining amount. For example, a 600 s time step fed 5 s per call reaches mTime 0 after
		// 120 calls. A negative argument would add time back.
		mTime = mTime-time;
		mDistance = mDistance-distance;
		mCalories = mCalories-calories;
		// The instantaneous values replace the old ones. isEnd and checkTarget read only the
		// newest sample, so one spike can end an HR or power step.
		mHr =  hr;
		mPower =  power;
		mCadence =  cadence;
		mSpeed =  speed;

	}

	/** update the repeat count.
	 * @param count number of repeats done.
	 */
	public void updateCount(int count) {

		// Completed repeats move both counters at once. With 3 repeats, updateCount(1) takes
		// mCount 3 to 2 and mCountDisplay 1 to 2, so the display shows the second repeat.
		mCount = mCount - count;
		mCountDisplay = mCountDisplay + count;
		Logger.trace("TimedWorkoutStep::updateCount mCount :{}",mCount);

	}

	/**
	 * @return are we there yet ?
	 */
	public boolean isEnd() {
		// Countdown types end at zero or below, so overshoot in the last update still ends the
		// step. HR and power types compare the newest reading, with strict inequality, against the
		// limit converted to bpm or watts. Unlisted types never end here.
		WktStepDuration d = getDurationType();
		switch (d) {

		case TIME:
			return mTime<=0;
		case DISTANCE:
			return mDistance<=0;
		case CALORIES:
			return mCalories<=0;
		case HR_LESS_THAN:
			// For example, a stored HR limit of 250 converts to 150 bpm, so a reading of 149 ends
			// the step and a reading of 150 does not.
			return mHr<getHrReal(getDurationHr());
		case HR_GREATER_THAN:
			return mHr>getHrReal(getDurationHr());
		case POWER_LESS_THAN:
			return mPower<getPowerReal(getDurationPower());
		case POWER_GREATER_THAN:
			return mPower>getPowerReal(getDurationPower());
		case REPEAT_UNTIL_STEPS_CMPLT:
			return mCount<=0;
		case REPEAT_UNTIL_TIME:
			return mTime<=0;
		case REPEAT_UNTIL_DISTANCE:
			return mDistance<=0;
		case REPEAT_UNTIL_CALORIES:
			return mCalories<=0;
		case REPEAT_UNTIL_HR_LESS_THAN:
			return mHr<getHrReal(getRepeatHr());
		case REPEAT_UNTIL_HR_GREATER_THAN:
			return mHr>getHrReal(getRepeatHr());
		case REPEAT_UNTIL_POWER_LESS_THAN:
			return mPower<getPowerReal(getRepeatPower());
		case REPEAT_UNTIL_POWER_GREATER_THAN:
			return mPower>getPowerReal(getRepeatPower());
		default:

		}
		return false;
	}

	/**
	 * @return are we about to be there ?

	 */
	public boolean isNextEnd() {
		// Same tests as isEnd, except that a repeat-count step reports its end one repeat early.
		// This lets the caller act before the final repeat starts.
		WktStepDuration d = getDurationType();
		switch (d) {

		case TIME:
			return mTime<=0;
		case DISTANCE:
			return mDistance<=0;
		case CALORIES:
			return mCalories<=0;
		case HR_LESS_THAN:
			return mHr<getHrReal(getDurationHr());
		case HR_GREATER_THAN:
			return mHr>getHrReal(getDurationHr());
		case POWER_LESS_THAN:
			return mPower<getPowerReal(getDurationPower());
		case POWER_GREATER_THAN:
			return mPower>getPowerReal(getDurationPower());
		case REPEAT_UNTIL_STEPS_CMPLT:
			// With 3 repeats, mCount is 1 after two updateCount(1) calls, so this is already true
			// while isEnd stays false until mCount reaches 0.
			return mCount<=1;
		case REPEAT_UNTIL_TIME:
			return mTime<=0;
		case REPEAT_UNTIL_DISTANCE:
			return mDistance<=0;
		case REPEAT_UNTIL_CALORIES:
			return mCalories<=0;
		case REPEAT_UNTIL_HR_LESS_THAN:
			return mHr<getHrReal(getRepeatHr());
		case REPEAT_UNTIL_HR_GREATER_THAN:
			return mHr>getHrReal(getRepeatHr());
		case REPEAT_UNTIL_POWER_LESS_THAN:
			return mPower<getPowerReal(getRepeatPower());
		case REPEAT_UNTIL_POWER_GREATER_THAN:
			return mPower>getPowerReal(getRepeatPower());
		default:

		}
		return false;
	}

    /** check our current reading against this steps target value.
     * @param noPower don't check power.
     * @return -1 below, 0 on and 1 over.
     */
    public int checkTarget(boolean noPower) {
    	// The result is -1 when below the low bound, 0 when inside [low, high) and 1 when at or
    	// above the high bound. The high test runs last, so it wins if the bounds are crossed.
    	int result = -1;
    	WktStepTarget t = getTargetType();
    	switch (t) {

		// Targets with no numeric range always count as on target. Target types not named in this
		// switch reach the final return 0.
		case OPEN:
		case INVALID:
		case RESISTANCE:
			// no target to check.
			return 0;

		case SPEED:
			// Speed is compared as a float with no rounding. Reaching the high value exactly
			// counts as over.
			float  kLowHigh = getCustomTargetSpeedLow();
			float  kHighHigh = getCustomTargetSpeedHigh();
			if(mSpeed<kLowHigh) {
				result = -1;
			} else
				result = 0;

			if(mSpeed>=kHighHigh) {
				return 1;
			} else
				return result;

    	case CADENCE:
    		// Cadence bounds are cut to int before the compare, so a low of 89.9 acts as 89.
    		int cLowHigh = (int)getCustomTargetCadenceLow();
    		int cHighHigh = (int)getCustomTargetCadenceHigh();
			if(mCadence<cLowHigh) {
				result = -1;
			} else
				result = 0;

			if(mCadence<cHighHigh) {
				return result;
			} else
				return 1;

		case HEART_RATE:
    		int hrLow;
			int hrHigh;
    		int hrZone = getTargetHrZone();
    		// Zone 0 means the step stores its own low and high values. Zone n means the range
    		// runs from the top of bin n-1 to the top of bin n in the active binner.
    		if (hrZone==0) {
    			hrLow = getHrReal(getCustomTargetHeartRateLow());
    			hrHigh = getHrReal(getCustomTargetHeartRateHigh());
    		} else {

    			// With no active binner the range widens to 0–255 bpm, so any normal reading is on
    			// target rather than failing.
    			AllBinHandelers binner = AllBinHandelers.getActiveBinner();
    			if (binner!=null) {
    				hrLow = (int)binner.getHrBinMax(hrZone-1);
    				hrHigh = (int)binner.getHrBinMax(hrZone);
    			} else {
    				hrLow = 0;
    				hrHigh = 255;
    			}

    		}
			if(mHr<hrLow) {
				result = -1;
			} else
				result = 0;

			// Example: with a range of 120–150, a reading of 119 gives -1, 120 gives 0 and 150
			// gives 1.
			if(mHr<hrHigh) {
				return result;
			} else
				return 1;

		case POWER:
			// When power is not checked, for example when no power reading is available, a power
			// target always counts as on target.
			if (!noPower) {
				int powerZone = getTargetPowerZone();
				int powerLow;
				int powerHigh;
				if (powerZone==0) {
					powerLow = getPowerReal(getCustomTargetPowerLow());
					powerHigh = getPowerReal(getCustomTargetPowerHigh());
				} else {
	    			AllBinHandelers binner = AllBinHandelers.getActiveBinner();
	    			if (binner!=null) {
	    				powerLow = (int)binner.getPowerBinMax(powerZone-1);
	    				powerHigh = (int)binner.getPowerBinMax(powerZone);
	    			} else {
	    				powerLow = 0;
	    				// With no binner, power zones fall back to 0–2000 W, in the same way as
	    				// the heart rate fallback.
	    				powerHigh = 2000;
	    			}

				}
				if(mPower<powerLow) {
					result = -1;
				} else
					result = 0;

				if(mPower<powerHigh) {
					return result;
				} else
					return 1;
    		} // power not checked so count as on target
			return 0;
		}
    	return 0;

    }


    /** Given a real watt value convert from old ant percentage or customised value to real watts.
     * @param custom
     * @return the real value.
     */
    public int getPowerReal ( int custom )
    {
    	// Stored values above 1000 are absolute watts offset by 1000, so 1250 gives 250 W. A value
    	// of 1000 or less is a percentage of FTP, so 80 with an FTP of 250 gives 200 W. Integer
    	// division truncates.
    	if(custom>1000)
    		return custom-1000; // a real value
    	return (custom*IpBikeApplication.getPowerFTP())/100; // a percentage

    }

    /** Given a real hr value convert from old ant percentage or customised value to real hr.
     * @param custom
     * @return the real value.
     */
    public int getHrReal (int custom)
    {
    	// Stored values above 100 are absolute bpm offset by 100, so 250 gives 150 bpm. A value of
    	// 100 or less is a percentage of HR max, so 85 with a max of 190 gives 16150/100 = 161 bpm
    	// after truncation.
    	if(custom>100) {
    		return custom-100; // a real value
    	}
    	return (custom*IpBikeApplication.getHrMax()) / 100; // a percentage

    }


	/** get our duration value as a string for the UI.
	 * @return the description.
	 */
	public CharSequence getDurationValue() {
		// Shows what is left of a countdown step, or the current reading for an HR or power step.
		// Repeat and unlisted types show an empty string.
		CharSequence result = "";
		WktStepDuration d = getDurationType();
		switch (d) {

		case TIME:
			result = getTimeString(mTime);
   			break;
		case DISTANCE:
			result = getDistanceString(mDistance);
   			break;
		case CALORIES:
			result = ""+mCalories;
			break;
		case HR_LESS_THAN:
		case HR_GREATER_THAN:
			result = ""+mHr;
			break;
		case POWER_LESS_THAN:
		case POWER_GREATER_THAN:
			result = ""+mPower;
			break;
		}
		return result;
	}

	/** get our secondary measure (distance for timed, time for distance) as a string for the UI.
	 * @return the description.
	 */
	public CharSequence getDurationMesure() {
		CharSequence result = "";
		WktStepDuration d = getDurationType();
		switch (d) {

		case DISTANCE:
			// The secondary measure was never loaded with a limit, so its counter holds minus the
			// amount done. For example, after 500 m on a time step mDistance is -500, and its
			// negation shows 500.
			result = "" + getTimeString(-mTime);
   			break;
		case TIME:
			result = "" + getDistanceString(-mDistance);
   			break;
		}
		return result;
	}


	/** get our target value as a string for the UI.
	 * @return the description.
	 */
	public CharSequence getTargetValue() {
		// Shows the current reading of the target quantity, not the target range. For an unlisted
		// target type the configured grade is shown instead.
		CharSequence result = "";
		WktStepTarget t = getTargetType();
    	switch (t) {

		case OPEN:
		case RESISTANCE:
		case INVALID:
			break;

		case SPEED:
			result = "" + getSpeedString(mSpeed);
			break;

    	case CADENCE:
    		result = "" + mCadence;
    		break;

		case POWER:
			result = "" + mPower;
			break;

		case HEART_RATE:
			result = "" + mHr;
			break;
    	default:
    		result = "" + getTargetGrade();
    	}
		return result;
	}


    /** work out the string for whats is needed to end the current repeat.
     *
     * @return the description.
     */
   public CharSequence getRepeatValue() {
		// Only repeat steps give a value: the repeat number now in progress for count repeats, or
		// what is left or current for the others. Ordinary duration types give an empty string.
		CharSequence result = "";
		WktStepDuration d = getDurationType();
		switch (d) {

		case TIME:
			break;
		case DISTANCE:
			break;
		case POWER_LESS_THAN:
		case HR_LESS_THAN:
			break;
		case POWER_GREATER_THAN:
		case HR_GREATER_THAN:
			break;
		case REPEAT_UNTIL_STEPS_CMPLT:
			result = "" + mCountDisplay;
			break;
		case REPEAT_UNTIL_TIME:
			result = "" + getTimeString(mTime);
			break;
		case REPEAT_UNTIL_DISTANCE:
			result = "" + getDistanceString(mDistance);
			break;
		case REPEAT_UNTIL_CALORIES:
			result = "" + mCalories;
			break;
		case REPEAT_UNTIL_HR_LESS_THAN:
		case REPEAT_UNTIL_HR_GREATER_THAN:
			result = "" + mHr;
			break;
		case REPEAT_UNTIL_POWER_LESS_THAN:
		case REPEAT_UNTIL_POWER_GREATER_THAN:
			result = "" + mPower;
			break;
		}
		return result;
   }
   
    /** work out the string for whats is needed to end the current repeat.
    *
    * @return the description.
    */
    public CharSequence getRepeatTargetValue() {
		// Shows the configured limit of a repeat step, with HR and power converted to real units.
		// It pairs with getRepeatValue, which gives the current progress.
		CharSequence result = "";
		WktStepDuration d = getDurationType();
		switch (d) {

		case TIME:
			break;
		case DISTANCE:
			break;
		case POWER_LESS_THAN:
		case HR_LESS_THAN:
			break;
		case POWER_GREATER_THAN:
		case HR_GREATER_THAN:
			break;
		case REPEAT_UNTIL_STEPS_CMPLT:
			result = "" + getRepeatSteps();
			break;
		case REPEAT_UNTIL_TIME:
			result = getTimeString(getRepeatTime());
			break;
		case REPEAT_UNTIL_DISTANCE:
			result = getDistanceString(getRepeatDistance());
			break;
		case REPEAT_UNTIL_CALORIES:
			result = "" + getRepeatCalories();
			break;
		case REPEAT_UNTIL_HR_LESS_THAN:
		case REPEAT_UNTIL_HR_GREATER_THAN:
			result = "" + getHrReal(getRepeatHr());
			break;
		case REPEAT_UNTIL_POWER_LESS_THAN:
		case REPEAT_UNTIL_POWER_GREATER_THAN:
			result = "" + getPowerReal(getRepeatPower());
			break;
		}
		return result;
    }

	// Build user visual strings for this step.

	/** Work out duration text strings.
	 * @param context our resources
	 * @return the array [main string,sub string,unit]
	 */
	public String [] getDurationStrings(Context context) {
		// The result always has three entries: the limit text with its value, the quantity name
		// and the unit. Entries a step type does not fill stay empty strings. The limit comes from
		// the step definition, not the live countdown.
		Resources r = context.getResources();
		String[] result = new String[3];
		String a = "";
		String b = "";
		String c = "";
		WktStepDuration n = getDurationType();
		switch (n) {
		case TIME:
			a = r.getString(R.string.wkt_time_gt);
			a = a + getTimeString(getDurationTime());
			b = r.getString(R.string.wkt_time);
			break;
		case DISTANCE:
			a = r.getString(R.string.wkt_distance_gt);
			a = a + getDistanceString(getDurationDistance());
			b = r.getString(R.string.wkt_distance);
			c = r.getString(R.string.workout_distance_meters_unit);
			break;
		case HR_LESS_THAN:
			a = r.getString(R.string.wkt_hr_lt);
			a = a + getHrReal(getDurationHr());
			b = r.getString(R.string.wkt_heart_rate);
			c = r.getString(R.string.ride_editor_bpm);
			break;
		case HR_GREATER_THAN:
			a = r.getString(R.string.wkt_hr_gt);
			a = a + getHrReal(getDurationHr());
			b = r.getString(R.string.wkt_heart_rate);
			c = r.getString(R.string.ride_editor_bpm);
			break;
		case POWER_LESS_THAN:
			a = r.getString(R.string.wkt_power_lt);
			a = a + getPowerReal(getDurationPower());
			b = r.getString(R.string.wkt_power);
			c = r.getString(R.string.ride_editor_power_watts);
			break;
		case POWER_GREATER_THAN:
			a = r.getString(R.string.wkt_power_gt);
			a = a + getPowerReal(getDurationPower());
			b = r.getString(R.string.wkt_power);
			c = r.getString(R.string.ride_editor_power_watts);
			break;
		case CALORIES:
			a = r.getString(R.string.wkt_calories_gt);
			a = a + getDurationCalories();
			b = r.getString(R.string.wkt_calories);
			break;
		// Repeat steps carry no duration text of their own, so all three entries stay empty.
		case REPEAT_UNTIL_STEPS_CMPLT:
		case REPEAT_UNTIL_TIME:
		case REPEAT_UNTIL_DISTANCE:
		case REPEAT_UNTIL_CALORIES:
		case REPEAT_UNTIL_HR_LESS_THAN:
		case REPEAT_UNTIL_HR_GREATER_THAN:
		case REPEAT_UNTIL_POWER_LESS_THAN:
		case REPEAT_UNTIL_POWER_GREATER_THAN:
			break;
		default:
			// Any duration type not named above, such as an open step, shows the open label.
			a = r.getString(R.string.wkt_open);
			break;
		}
		result[0] = a;
		result[1] = b;
		result[2] = c;

		return result ;
	}

	/** Work out target text strings.
	 * @param context our resources
	 * @param grade will we be showing grade
	 * @return the array [main string,sub low string,sub high string,middle unit name,unit name]
	 */
	public String [] getTargetStrings(Context context,boolean grade) {
		Resources r = context.getResources();
		// The result has five entries. Entry 2 (the high value) stays null when only one value
		// applies, as for an averaged power target or a grade target, so callers must handle null
		// there. Open targets set it to an empty string.
		String[] result = new String[5];
		String a = "";
		String b = "";
		String c = null;
		String mName = "";
		String mUnit = "";
    	WktStepTarget t = getTargetType();
    	switch (t) {

		case OPEN:
		case RESISTANCE:
		case INVALID:
			a = r.getString(R.string.wkt_open);
			c = "";
			break;

		case SPEED:
			a = r.getString(R.string.wkt_speed_custom);
			float kLow = getCustomTargetSpeedLow();
			b = getPaceSpeedString(kLow);
			float kHigh = getCustomTargetSpeedHigh();
			c = getPaceSpeedString(kHigh);
			mName = r.getString(R.string.speed);
			mUnit = IpBikeApplication.getSpeedPaceUnitsString();
			break;

    	case CADENCE:
    		a = r.getString(R.string.wkt_cadence_custom);
    		b = "" + getCustomTargetCadenceLow();
    		c = "" + getCustomTargetCadenceHigh();
    		mName = r.getString(R.string.cadence);
    		mUnit = r.getString(R.string.ride_editor_rpm);
			break;

		case HEART_RATE:
    		int hrLow;
			int hrHigh;
    		int hrZone = getTargetHrZone();
    		if (hrZone==0) {
        		a = r.getString(R.string.wkt_hr_custom);
    			hrLow = getHrReal(getCustomTargetHeartRateLow());
    			b = "" + hrLow;
    			hrHigh = getHrReal(getCustomTargetHeartRateHigh());
    			c = "" + hrHigh;
    		} else {
        		// For zones, the bounds come from the active binner for this context, using the
        		// same bin n-1 to bin n rule as checkTarget.
        		a = r.getString(R.string.wkt_hr_zone) + hrZone;
    			hrLow = (int)AllBinHandelers.getActiveBinner(context).getHrBinMax(hrZone-1);
    			b = "" + hrLow;
    			hrHigh = (int)AllBinHandelers.getActiveBinner(context).getHrBinMax(hrZone);
    			c = "" + hrHigh;
    		}
    		mName = r.getString(R.string.heart_rate);
    		mUnit = r.getString(R.string.ride_editor_bpm);
			break;
		case POWER:
			int powerZone = getTargetPowerZone();
			int powerLow;
			int powerHigh;
			if (powerZone==0) {
        		a = r.getString(R.string.wkt_power_custom);
				powerLow = getPowerReal(getCustomTargetPowerLow());
				powerHigh = getPowerReal(getCustomTargetPowerHigh());
			} else {
        		a = r.getString(R.string.wkt_power_zone) + powerZone;
        		powerLow = (int)AllBinHandelers.getActiveBinner(context).getPowerBinMax(powerZone-1);
    			powerHigh = (int)AllBinHandelers.getActiveBinner(context).getPowerBinMax(powerZone);
			}

			// For example, a 200–260 W zone shows a single 230 when grade is shown.
			if (grade) { // if we are showing grade show the average of low and high
				b = "" + ((powerLow+powerHigh)/2);
			} else {
				b = "" + powerLow;
				c = "" + powerHigh;
			}
    		mName = r.getString(R.string.power);
    		mUnit = r.getString(R.string.ride_editor_power_watts);
    		break;

    	default:
    		// Target types not named above show the configured grade only when grade display is
    		// on, and otherwise show the open label.
    		if (grade) {
        		a = r.getString(R.string.wse_grade);
    			b = "" + getTargetGrade();
    			mName = r.getString(R.string.incline);
    			mUnit = "%";
    		} else {
    			a = r.getString(R.string.wkt_open);
    			c = "";
    		}
    	}
		result[0] = a;
		result[1] = b;
		result[2] = c;
		result[3] = mName;
		result[4] = mUnit;
		return result ;

	}

	/** Work out what the repeat means.
	 * @param context our resources
	 * @return the unit string of the repeat step.
	 */
	public CharSequence getRepeatTypeString(Context context) {
		// Gives the quantity label for a repeat step's limit. Ordinary and unlisted duration types
		// give an empty string.
		CharSequence result = "";
		Resources r = context.getResources();
		WktStepDuration d = getDurationType();
		switch (d) {

		case TIME:
		case DISTANCE:
		case POWER_LESS_THAN:
		case HR_LESS_THAN:
		case POWER_GREATER_THAN:
		case HR_GREATER_THAN:
			break;
		case REPEAT_UNTIL_STEPS_CMPLT:
			result = r.getString(R.string.wkt_count);
			break;
		case REPEAT_UNTIL_TIME:
			result = r.getString(R.string.wkt_time);
			break;
		case REPEAT_UNTIL_DISTANCE:
			result = r.getString(R.string.wkt_distance);
			break;
		case REPEAT_UNTIL_CALORIES:
			result = r.getString(R.string.wkt_calories);
			break;
		case REPEAT_UNTIL_HR_LESS_THAN:
		case REPEAT_UNTIL_HR_GREATER_THAN:
			result = r.getString(R.string.wkt_heart_rate);
			break;
		case REPEAT_UNTIL_POWER_LESS_THAN:
		case REPEAT_UNTIL_POWER_GREATER_THAN:
			result = r.getString(R.string.wkt_power);
			break;
		}
		return result;
   }

	/** Get repeat seperator value
	 * @return the step repeat seperator , aka < or >.
	 */
	public CharSequence getRepeatSeperatorString() {
		// Every path in the switch sets the result, so this starting value is never returned.
		// Ordinary and unlisted types give an empty separator.
		CharSequence result = " < ";
		WktStepDuration d = getDurationType();
		switch (d) {

		case TIME:
		case DISTANCE:
		case POWER_LESS_THAN:
		case HR_LESS_THAN:
		case POWER_GREATER_THAN:
		case HR_GREATER_THAN:
		default:
			result = "";
			break;
		// Count repeats and below-threshold repeats use " < ". Repeats that run until an amount or
		// reading is exceeded use " > ".
		case REPEAT_UNTIL_STEPS_CMPLT:
		case REPEAT_UNTIL_HR_LESS_THAN:
		case REPEAT_UNTIL_POWER_LESS_THAN:
			result = " < ";
			break;

		case REPEAT_UNTIL_TIME:
		case REPEAT_UNTIL_DISTANCE:
		case REPEAT_UNTIL_CALORIES:
		case REPEAT_UNTIL_POWER_GREATER_THAN:
		case REPEAT_UNTIL_HR_GREATER_THAN:
			result = " > ";
			break;
		}
		return result;
   }


	   /** Build the step summary  String view of this step needs the activity
	     * to work out stuff like m & mile ...
	     * @return the CharSequence for this workout step
	     */
	    public String getSummaryString(Context context,boolean grade) {
	    	// Set when the target part shows a single value, either averaged power or grade,
	    	// instead of a low-to-high range.
	    	boolean average = false;
	 		StringBuilder result = new StringBuilder();
	 		// Each part of the summary (name, intensity, duration, target) is added only when its
	 		// IpBikeApplication flag is on, and each added part ends with a space.
	 		if (IpBikeApplication.sStepSummaryHasName) {
	 			// A name of one character or less is replaced with the step label and the message
	 			// index.
	 			if (getWktStepName()!=null && getWktStepName().length()>1) {
	 				result.append(getWktStepName());
	 			} else {
	 				result.append(context.getString(R.string.step));
	 				result.append(' ');
	 				result.append(getMessageIndex());
	 			}
		 		result.append(" ");
	 		}

	 		String intensity;
	 		try {
	 			// Intensity text is taken from the string array by enum position. A position past
	 			// the end of the array gives an empty string, and the intensity part is then
	 			// skipped.
	 			intensity = context.getResources().getStringArray(R.array.wse_intensity_items)[getIntensity().ordinal()];
	 		} catch (ArrayIndexOutOfBoundsException e) {
	 			intensity = "";
	 		}
			if (IpBikeApplication.sStepSummaryHasIntensity && (intensity.length() >  0)) {
				result.append(intensity);
				result.append(" ");
			}

			String dTitle = "";
			String dMain = "";
			String dUnit = "";
	 		WktStepDuration n = getDurationType();
	  		switch (n) {
	    		case TIME:
	    			dTitle = context.getString(R.string.wkt_time_gt);
	    			dMain = getTimeString(getDurationTime()).toString();
	    			break;
	    		case DISTANCE:
	    			dTitle = context.getString(R.string.wkt_distance_gt);
	    			dMain = getDistanceString(getDurationDistance()).toString();
	    			dUnit = context.getString(R.string.workout_distance_meters_unit);
	    			break;
	    		case HR_LESS_THAN:
	    			dTitle = context.getString(R.string.wkt_hr_lt);
	    			dMain = "" + getHrReal(getDurationHr());
	    			dUnit = context.getString(R.string.ride_editor_bpm);
	    			break;
	    		case HR_GREATER_THAN:
	    			dTitle = context.getString(R.string.wkt_hr_gt);
	    			dMain = "" + getHrReal(getDurationHr());
	    			dUnit = context.getString(R.string.ride_editor_bpm);
	    			break;
	    		case POWER_LESS_THAN:
	    			dTitle = context.getString(R.string.wkt_power_lt);
	    			dMain = "" + getPowerReal(getDurationPower());
	    			dUnit = context.getString(R.string.ride_editor_power_watts);
	    			break;
	    		case POWER_GREATER_THAN:
	    			dTitle = context.getString(R.string.wkt_power_gt);
	    			dMain = "" + getPowerReal(getDurationPower());
	    			dUnit = context.getString(R.string.ride_editor_power_watts);
	    			break;
	    		case CALORIES:
	    			dTitle = context.getString(R.string.wkt_calories_gt);
	    			dMain = "" + getDurationCalories();
	    			break;

	    		case REPEAT_UNTIL_STEPS_CMPLT:
	    		case REPEAT_UNTIL_TIME:
	    		case REPEAT_UNTIL_DISTANCE:
	    		case REPEAT_UNTIL_CALORIES:
	    		case REPEAT_UNTIL_HR_LESS_THAN:
	    		case REPEAT_UNTIL_HR_GREATER_THAN:
	    		case REPEAT_UNTIL_POWER_LESS_THAN:
	    		case REPEAT_UNTIL_POWER_GREATER_THAN:
	    			break;
		    	default:
	    			dTitle = context.getString(R.string.wkt_open);
	    	}
	    	// Repeat steps leave both title and value empty, so no duration part is added for
	    	// them.
	    	if (IpBikeApplication.sStepSummaryHasDuration && ((dTitle + dMain).length() > 0)) {
	    		result.append(dTitle);
	    		result.append(dMain);
	    		// A unit equal to "m:s" is left out of the summary.
	    		if (!dUnit.equals("m:s"))
					result.append(dUnit);
	    		result.append(" ");
	    	}

	    	String tTitle = "";
			String tLow = "";
			String tHigh = "";
			String tUnit = "";


	    	WktStepTarget t = getTargetType();
	    	switch (t) {

			case OPEN:
			case RESISTANCE:
			case INVALID:
				tTitle = context.getString(R.string.wkt_open);
				break;

			case SPEED:
				tTitle = context.getString(R.string.wkt_speed_custom);
				float kLow = getCustomTargetSpeedLow();
				tLow = getPaceSpeedString(kLow);
				float kHigh = getCustomTargetSpeedHigh();
				tHigh = getPaceSpeedString(kHigh);
				tUnit = IpBikeApplication.getSpeedPaceUnitsString();
				break;

	    	case CADENCE:
	    		tTitle = context.getString(R.string.wkt_cadence_custom);
	    		tLow = "" + getCustomTargetCadenceLow();
	    		tHigh = "" + getCustomTargetCadenceHigh();
	    		tUnit = context.getString(R.string.ride_editor_rpm);
				break;

			case HEART_RATE:
	    		int hrZone = getTargetHrZone();
	    		if (hrZone==0) {
	        		tTitle = context.getString(R.string.wkt_hr_custom);
	    			tLow = "" + getHrReal(getCustomTargetHeartRateLow());
	    			tHigh = "" + getHrReal(getCustomTargetHeartRateHigh());
	    		} else {
	        		// Zone labels get a trailing full stop. The bin bounds are appended as
	        		// getHrBinMax returns them, without the int cast used in getTargetStrings.
	        		tTitle = context.getString(R.string.wkt_hr_zone) + hrZone + '.';
	    			tLow = "" + AllBinHandelers.getActiveBinner(context).getHrBinMax(hrZone-1);
	    			tHigh = "" + AllBinHandelers.getActiveBinner(context).getHrBinMax(hrZone);
	    		}
	    		tUnit = context.getString(R.string.beats_per_minute);
				break;
			case POWER:
				int powerZone = getTargetPowerZone();
				int powerLow;
				int powerHigh;
				if (powerZone==0) {
	        		tTitle = context.getString(R.string.wkt_power_custom);
					powerLow = getPowerReal(getCustomTargetPowerLow());
					powerHigh = getPowerReal(getCustomTargetPowerHigh());
				} else {
	        		tTitle = context.getString(R.string.wkt_power_zone) + powerZone + '.';
	        		powerLow = (int)AllBinHandelers.getActiveBinner(context).getPowerBinMax(powerZone-1);
	    			powerHigh = (int)AllBinHandelers.getActiveBinner(context).getPowerBinMax(powerZone);
				}
				// The average gives one number, and average makes the output use the single-value
				// form below.
				if (grade) { // if we are showing grade show the average of low and high
					tLow = "" + ((powerLow+powerHigh)/2);
					average = true;
				} else {
					tLow = "" + powerLow;
					tHigh = "" + powerHigh;
		    		average = false;
				}
				tUnit = context.getString(R.string.ride_editor_power_watts);
				break;

	    	default:
	    		if (grade) {
	    			tTitle = context.getString(R.string.wse_grade);
	    			tLow = "" + getTargetGrade();
	    			tUnit = "%";
	    			average = true;
	    		} else {
	    			tTitle = context.getString(R.string.wkt_open);
	    		}
	    	}
	    	// The target part is left out when its title matches the open label, which covers open
	    	// targets and unlisted targets without grade. The text has the form "title low to high
	    	// unit", or "title value unit" when average is set.
	    	if (IpBikeApplication.sStepSummaryHasTarget && !(tTitle.equals(context.getString(R.string.wkt_open)))) {
	    		if (average) {
	    			result.append(tTitle); result.append(" ");
	    			result.append(tLow); result.append(" ");
	    			result.append(tUnit);
	    		} else {
	    			result.append(tTitle); result.append(" ");
	    			result.append(tLow); result.append(" "); result.append(context.getString(R.string.wse_step_target_to));
		    		result.append(" ");	result.append(tHigh); result.append(" ");
		    		result.append(tUnit);
	    		}
	    	}
	    	return result.toString();
	    }

}
