/*
 * Wraps a FIT workout step message so a workout editor can read and change it. Most getters
 * replace absent fields with 0, an empty string or an INVALID enum, and every setter writes
 * straight into the wrapped message. Two constructors either adopt an existing message or build a
 * default timed step or repeat step. Formatting helpers turn stored numbers into display text,
 * removing the offsets of 100 for heart rate and 1000 for power that mark absolute values. The alt
 * methods move a value up or down by a step size taken from paired range and increment tables,
 * then snap it to that step and clamp it.
 */
package com.welmelio.android.ipbike.workout;

import com.garmin.fit.Intensity;
import com.garmin.fit.WktStepDuration;
import com.garmin.fit.WktStepTarget;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.TimeHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkoutStep {
	/** Logging */
	private static final Logger Logger = LoggerFactory.getLogger(WorkoutStep.class);

	/**
	 * @return the mMesg
	 */
	public com.garmin.fit.WorkoutStepMesg getMesg() {
		return mMesg;
	}

	/**
	 * @param theMesg the mMesg to set
	 */
	public void setMesg(com.garmin.fit.WorkoutStepMesg theMesg) {
		mMesg = theMesg;
	}
	
	/**
	 * The wrapped message that every getter and setter reads or writes, so replacing it through
	 * setMesg redirects all later calls to the new step.
	 */
	protected com.garmin.fit.WorkoutStepMesg mMesg;

    /**
     * Keeps a reference to the given message rather than a copy, so later setter calls change the
     * caller's message too; a null name becomes an empty string so code reading the raw name gets
     * a string.
     */
    public WorkoutStep(com.garmin.fit.WorkoutStepMesg theMesg) {
    	super();
    	mMesg = theMesg;
    	if (mMesg.getWktStepName()==null) {
        	mMesg.setWktStepName("");    		
    	}
    }

    /**
     * A plain step is an active 60 second timed step with an open target; a repeat step repeats
     * twice until its steps complete and has no intensity or target.
     */
    public WorkoutStep(boolean isRepeat) {
    	super();
    	mMesg = new com.garmin.fit.WorkoutStepMesg();
    	if (!isRepeat) {
	    	// Plain step.
	    	mMesg.setWktStepName("");
	    	mMesg.setNotes("");
	    	mMesg.setIntensity(Intensity.ACTIVE);
	    	mMesg.setMessageIndex(0);
	    	mMesg.setDurationType(WktStepDuration.TIME);
	    	mMesg.setDurationHr(250l);// woo stored as hr+100
	    	mMesg.setDurationCalories(100l);
	    	mMesg.setDurationPower(1400l);// woo stored as power+1000
	    	mMesg.setDurationDistance(400f);
	    	mMesg.setDurationDistance(400f);
	    	// The other duration fields are filled as well, so switching the duration type later
	    	// finds a value already set: 250 displays as 150 through getHrString and 1400 as 400
	    	// through getPowerString.
	    	mMesg.setDurationTime(60f);
	    	mMesg.setTargetType(WktStepTarget.OPEN);
    	} else {
	    	// Repeat step.
	    	mMesg.setWktStepName("");
	    	mMesg.setNotes("");
			mMesg.setIntensity(Intensity.INVALID);
	    	mMesg.setTargetType(WktStepTarget.INVALID);
	    	mMesg.setMessageIndex(0);
	    	mMesg.setDurationType(WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT);
	    	mMesg.setRepeatSteps(2L);
	    	// With this, getDurationStep returns -1 for a new repeat, not the 0 it falls back to
	    	// when the field is absent.
	    	mMesg.setDurationStep(-1L);
	    	
    	}
    }

    /**
     * Each custom target getter returns 0 when the field is absent, so callers cannot tell an
     * unset target from a stored zero; each matching setter passes its boxed value, null included,
     * straight to the message.
     */
    public long getCustomTargetCadenceHigh() {
        Long value = mMesg.getCustomTargetCadenceHigh();
        return value != null ? value.longValue() : 0;
    }

    public void setCustomTargetCadenceHigh(Long partnerNumber) {
    	mMesg.setCustomTargetCadenceHigh(partnerNumber);
    }

	public long getCustomTargetCadenceLow() {
        Long value = mMesg.getCustomTargetCadenceLow();
        return value != null ? value.longValue() : 0;
    }

    public void setCustomTargetCadenceLow(Long partnerNumber) {
    	mMesg.setCustomTargetCadenceLow(partnerNumber);
    }

	/**
	 * The stored long is narrowed to int with intValue.
	 */
	public int getCustomTargetHeartRateHigh() {
        Long value = mMesg.getCustomTargetHeartRateHigh();
        return value != null ? value.intValue() : 0;
    }

    public void setCustomTargetHeartRateHigh(Long partnerNumber) {
    	mMesg.setCustomTargetHeartRateHigh(partnerNumber);
    }

	public int getCustomTargetHeartRateLow() {
        Long value = mMesg.getCustomTargetHeartRateLow();
        return value != null ? value.intValue() : 0;
    }

    public void setCustomTargetHeartRateLow(Long partnerNumber) {
    	mMesg.setCustomTargetHeartRateLow(partnerNumber);
    }

	public int getCustomTargetPowerHigh() {
        Long value = mMesg.getCustomTargetPowerHigh();
        return value != null ? value.intValue() : 0;
    }

    public void setCustomTargetPowerHigh(Long partnerNumber) {
    	mMesg.setCustomTargetPowerHigh(partnerNumber);
    }

	public int getCustomTargetPowerLow() {
        Long value = mMesg.getCustomTargetPowerLow();
        return value != null ? value.intValue() : 0;
    }

    public void setCustomTargetPowerLow(Long partnerNumber) {
    	mMesg.setCustomTargetPowerLow(partnerNumber);
    }

	public float getCustomTargetSpeedHigh() {
        Float value = mMesg.getCustomTargetSpeedHigh();
        return value != null ? value.floatValue() : 0;
    }

    public void setCustomTargetSpeedHigh(Float partnerNumber) {
    	mMesg.setCustomTargetSpeedHigh(partnerNumber);
    }

	public float getCustomTargetSpeedLow() {
        Float value = mMesg.getCustomTargetSpeedLow();
        return value != null ? value.floatValue() : 0;
    }

    public void setCustomTargetSpeedLow(Float partnerNumber) {
    	mMesg.setCustomTargetSpeedLow(partnerNumber);
    }

	public int getCustomTargetValueHigh() {
        Long value = mMesg.getCustomTargetValueHigh();
        return value != null ? value.intValue() : 0;
    }

    public void setCustomTargetValueHigh(Long partnerNumber) {
    	mMesg.setCustomTargetValueHigh(partnerNumber);
    }

	public int getCustomTargetValueLow() {
        Long value = mMesg.getCustomTargetValueLow();
        return value != null ? value.intValue() : 0;
    }

    public void setCustomTargetValueLow(Long partnerNumber) {
    	mMesg.setCustomTargetValueLow(partnerNumber);
    }

    public int getDurationCalories() {
        Long value = mMesg.getDurationCalories();
        return value != null ? value.intValue() : 0;
    }

    public void setDurationCalories(Long value) {
    	mMesg.setDurationCalories(value);
    }

	/**
	 * The float distance is truncated toward zero, so a stored 400.9 reads back as 400.
	 */
	public int getDurationDistance() {
        Float value = mMesg.getDurationDistance();
        return value != null ? value.intValue() : 0;
    }

    public void setDurationDistance(Float value) {
    	mMesg.setDurationDistance(value);
    }

    public int getDurationHr() {
        Long value = mMesg.getDurationHr();
        return value != null ? value.intValue() : 0;
    }

    public void setDurationHr(Long value) {
    	mMesg.setDurationHr(value);
    }

    public int getDurationPower() {
        Long value = mMesg.getDurationPower();
        return value != null ? value.intValue() : 0;
    }

    public void setDurationPower(Long value) {
    	mMesg.setDurationPower(value);
    }
    
    public int getDurationStep() {
        Long value = mMesg.getDurationStep();
        return value != null ? value.intValue() : 0;
    }
    
    public void setDurationStep(Long value) {
    	mMesg.setDurationStep(value);
    }

    /**
     * Truncated like distance, so a stored 59.9 reads back as 59 seconds.
     */
    public int getDurationTime() {
        Float value = mMesg.getDurationTime();
        return value != null ? value.intValue() : 0;
    }

    public void setDurationTime(Float value) {
    	mMesg.setDurationTime(value);
    }

    /**
     * An absent duration type comes back as INVALID rather than null, which lets isRepeat call
     * ordinal on the result without a null check.
     */
    public WktStepDuration getDurationType() {
    	if (mMesg.getDurationType() != null) {
    		return mMesg.getDurationType();
    	} else {
    		return WktStepDuration.INVALID;
    	}
    }
    
    public void setDurationType(WktStepDuration theValue) {
    	mMesg.setDurationType(theValue);
    }
    
    public void setDurationValue(Long value) {
    	mMesg.setDurationValue(value);
    }

    public Intensity getIntensity() {
    	if (mMesg.getIntensity() != null) {
    		return mMesg.getIntensity();
    	} else {
    		return Intensity.INVALID;
    	}
    }
    
    public void setIntensity(Intensity value) {
    	mMesg.setIntensity(value);
    }
    
    /**
     * Returns 0 for an absent index, so despite the Integer return type the result is never null.
     */
    public Integer getMessageIndex() {
        Integer value = mMesg.getMessageIndex();
        return value != null ? value.intValue() : 0;
    }
    
    public void setMessageIndex(Integer value) {
    	mMesg.setMessageIndex(value);
    }
    
	/**
	 * Unlike getWktStepName, this never returns null and gives an empty string when the name is
	 * absent.
	 */
	public String getName() {
        String value = mMesg.getWktStepName();
        return value != null ? value : "";
    }

	public String getNotes() {
        String value = mMesg.getNotes();
        return value != null ? value : "";
    }

	public int getRepeatCalories() {
        Long value = mMesg.getRepeatCalories();
        return value != null ? value.intValue() : 0;
    }

    public void setRepeatCalories(Long value) {
    	mMesg.setRepeatCalories(value);
    }

	public int getRepeatDistance() {
        Float value = mMesg.getRepeatDistance();
        return value != null ? value.intValue() : 0;
    }

    /**
     * @param theValue the Value to set
     */
    public void setRepeatDistance(Float theValue) {
    	mMesg.setRepeatDistance(theValue);
    }

    public int getRepeatHr() {
        Long value = mMesg.getRepeatHr();
        return value != null ? value.intValue() : 0;
    }

    /**
     * @param theValue the Value to set
     */
    public void setRepeatHr(Long theValue) {
    	mMesg.setRepeatHr(theValue);
    }

	public int getRepeatPower() {
        Long value = mMesg.getRepeatPower();
        return value != null ? value.intValue() : 0;
    }

    public void setRepeatPower(Long value) {
    	mMesg.setRepeatPower(value);
    }

    public int getRepeatSteps() {
        Long value = mMesg.getRepeatSteps();
        return value != null ? value.intValue() : 0;
    }

    /**
     * @param theValue the Value to set
     */
    public void setRepeatSteps(Long theValue) {
    	mMesg.setRepeatSteps(theValue);
    }

    public int getRepeatTime() {
        Float value = mMesg.getRepeatTime();
        return value != null ? value.intValue() : 0;
    }

    /**
     * @param theValue the Value to set
     */
    public void setRepeatTime(Float theValue) {
    	mMesg.setRepeatTime(theValue);
    }
    
    public int getTargetHrZone() {
        Long value = mMesg.getTargetHrZone();
        return value != null ? value.intValue() : 0;
    }

    /**
     * @param theValue the Value to set
     */
    public void setTargetHrZone(Long theValue) {
    	mMesg.setTargetHrZone(theValue);
    }

    /**
     * Grade shares the generic target value field with setTargetValue, so setting either
     * overwrites the other; an absent value reads as 0.
     */
    public int getTargetGrade() {
        Long value = mMesg.getTargetValue();
        int res =  value != null ? value.intValue() : 0;
        Logger.trace("getTargetGrade :{}",res);
        return res;
    }

    /**
     * @param theValue the Value to set
     */
    public void setTargetGrade(Long theValue) {
    	Logger.trace("setTargetGrade :{}",theValue);
    	mMesg.setTargetValue(theValue);
    }
    
    public int getTargetPowerZone() {
        Long value = mMesg.getTargetPowerZone();
        return value != null ? value.intValue() : 0;
    }

    /**
     * @param theValue the Value to set
     */
    public void setTargetPowerZone(Long theValue) {
    	mMesg.setTargetPowerZone(theValue);
    }

    public WktStepTarget getTargetType() {
    	if (mMesg.getTargetType() != null) {
    		return mMesg.getTargetType();
    	} else {
    		return WktStepTarget.INVALID;
    	}
    }
    
    public void setTargetType(WktStepTarget theValue) {
    	mMesg.setTargetType(theValue);
    }
    
    public void setTargetValue(Long theValue) {
    	mMesg.setTargetValue(theValue);
    }
    
    /**
     * Returns the raw name, which is null only after setWktStepName(null) or after setMesg
     * installs a message without a name, since both constructors store a non-null name.
     */
    public String getWktStepName() {
        return mMesg.getWktStepName();
    }
    
    public void setWktStepName(String theName) {
    	mMesg.setWktStepName(theName);
    }

    public void setNotes(String theNotes) {
    	mMesg.setNotes(theNotes);
    }
    
    @Override
    public String toString() {
    	return mMesg.toString();
    }
    
    /**
     * Largest grade magnitude that altGrade allows, giving a clamp range of -33 to 33.
     */
    static public final int TRAINER_MAX_GRADE = 33;

    // tables for human workout range/increment tables.
    final static int sTimeRanges[] = {60, 5 * 60, 10 * 60, 9999999};
    /**
     * Each Ranges entry is an upper bound, and the Diffs entry at the same index is the step used
     * while the requested value is below it. The last range acts as a catch-all, so the two arrays
     * in a pair must have the same length.
     */
    final static int sTimeDiffs[] = { 5, 15, 30, 60};
    
    final static int sDistanceRanges[] = {400, 1600, 6400, 9999999};
    final static int sDistanceDiffs[] = {50, 100, 400, 1000};

    final static int sCalloriesRanges[] = {100, 500, 5000, 9999999};
    final static int sCalloriesDiffs[] = {10, 25, 100, 1000};
    
    final static int sHrRanges[] = {100, 350};
    final static int sHrDiffs[] = {1, 2};
    
    final static int sCadenceRanges[] = {50, 200};
    final static int sCadenceDiffs[] = {1, 2};

    final static int sPaceRanges[] = {180, 600,9999999};
    final static int sPaceDiffs[] =  {2, 5, 10};
    
    final static float sSpeedRanges[] = {20, 50, 200};
    final static float sSpeedDiffs[] =  {0.5f, 1f, 2f};

    final static int sPowerRanges[] = {100, 500, 1000, 9999999};
    /**
     * With val 1400 and change 1, the requested value passes 100, 500 and 1000, lands in the last
     * band and steps by 10 to 1410.
     */
    final static int sPowerDiffs[] = {5, 10, 50, 10};

    final static int sIntRanges[] = {10, 20, 100, 9999999};
    final static int sIntDiffs[] = {1, 2, 5, 10};

    /**
     * Indexes the string array resource by the intensity's enum ordinal, so the array must list
     * its labels in enum order; an absent intensity or an ordinal past the end of the array gives
     * an empty string.
     */
    public CharSequence getIntensityString(android.content.Context ctx) {
    	Intensity intensity = mMesg.getIntensity();
    	String res = "";
    	final String [] strings = ctx.getResources().getStringArray(R.array.wse_intensity_items);
    	if (intensity != null) {
    		if (intensity.ordinal() < strings.length) {
	    		res = strings[intensity.ordinal()];
    		}	    		
    	}
    	return res;
    }

    public boolean isHrTypeBpm(int res) {
    	return res > 100;
    }
    
    /**
     * Values above 100 carry the storage offset, so 250 displays as 150; values of 100 or less are
     * shown as stored.
     */
    public String getHrString(int res) {
    	// is this a woo style representation
    	if (res > 100) {
    		return ""+ (res-100);
    	} else {
    		return ""+res;
    	}
    }
    
    public boolean isPowerTypeWatts(int res) {
    	return res > 1000;
    }
    
    /**
     * Uses the heart rate scheme with an offset of 1000: 1400 displays as 400, while 250 stays
     * 250.
     */
    public String getPowerString(int res) {
    	// is this a woo style representation
    	if (res > 1000) {
    		return ""+ (res-1000);
    	} else {
    		return ""+res;
    	}
    }
    
    /**
     * A value of a minute or more becomes minutes and zero-padded seconds, so 125 gives 2:05;
     * below a minute only the seconds appear, so 45 gives 45. getTimeUnits uses the same split to
     * choose its label.
     */
    public CharSequence getTimeString(int rem) {
    	StringBuilder sb = new StringBuilder();
    	int mins = rem / 60;
    	int secs = rem % 60;
    	if (mins>0) {
    		sb.append(String.format("%d:%02d", mins,secs));
    		
    	} else {
    		sb.append(secs);
    	}
    	return sb.toString();
    }
    
    public CharSequence getTalkTimeString(android.content.Context ctx,int rem) {
    	TimeHelper th = new TimeHelper(rem);
    	return th.getTimeStringTalk(ctx);
    }
    
    public CharSequence getTimeUnits(int rem) {
    	int mins = rem / 60;
    	if (mins>0) {
    		return "m:s";
    	} else {
    		return "s";
    	}
    }
    
    /**
     * Distances are shown in whole metres with no unit conversion, matching the fixed unit from
     * getDistanceUnits.
     */
    public CharSequence getDistanceString(int rem) {
    	return ""+rem;
    }
    
    public CharSequence getDistanceUnits(int rem) {
        return "m";
    }
    
    public String getSpeedString(float speed) {
    	com.welmelio.android.ipbike.unithelper.SpeedHelper sh = new com.welmelio.android.ipbike.unithelper.SpeedHelper(speed);
    	return sh.getSpeedString();
    }
    
    /**
     * Reads the application-wide pace-or-speed choice on every call, so the result follows that
     * setting when it changes; 0.1 is the rounding step passed on to SpeedHelper.
     */
    public float getPaceSpeedFloat(float speed) {
    	com.welmelio.android.ipbike.unithelper.SpeedHelper sh = new com.welmelio.android.ipbike.unithelper.SpeedHelper(speed);
    	return sh.getPaceOrSpeedInUnitsRounded(com.welmelio.android.ipbike.IpBikeApplication.isPaceNotSpeed(),0.1f);
    }
    
    public String getPaceSpeedString(float speed) {
    	com.welmelio.android.ipbike.unithelper.SpeedHelper sh = new com.welmelio.android.ipbike.unithelper.SpeedHelper(speed);
    	return sh.getPaceOrSpeedRounded(com.welmelio.android.ipbike.IpBikeApplication.isPaceNotSpeed(),0.1f);
    }
    
    /**
     * Time steps by 5 s up to a minute, then by 15 s, 30 s and 60 s; 60 with change 1 becomes 75,
     * and 75 with change -1 returns to 60.
     */
    public int altTime(int val,int change) {
    	return altGeneric(val, sTimeRanges, sTimeDiffs,1,9999999,change);
    }
    
    public int altDistance(int val,int change) {
    	return altGeneric(val, sDistanceRanges, sDistanceDiffs,1,9999999,change);
    }
    
    public int altCalories(int val,int change) {
    	return altGeneric(val, sCalloriesRanges, sCalloriesDiffs,1,9999999,change);
    }
    
    /**
     * The band is chosen from the current value, so a value above 100 stays within 101 to 350 and
     * a smaller one within 1 to 100; for example 101 with change -1 computes 98 and is clamped
     * back to 101.
     */
    public int altHr(int val,int change) {
    	if (!isHrTypeBpm(val)) {
    		return altGeneric(val, sHrRanges, sHrDiffs,1,100,change);
    	} else {
    		return altGeneric(val, sHrRanges, sHrDiffs,101,350,change);
    	}
    }
    
    public int altCadence(int val,int change) {
    	return altGeneric(val, sCadenceRanges, sCadenceDiffs,30,200,change);
    }
    
    public int altPace(int val,int change) {
    	return altGeneric(val, sPaceRanges, sPaceDiffs,30,3600,change);
    }
    
    public float altSpeed(float val,int change) {
    	return altGenericFloat(val, sSpeedRanges, sSpeedDiffs,1,100,change);
    }
    
    /**
     * As with heart rate, a value above 1000 stays within 1001 and up, and a value of 1000 or less
     * stays within 1 to 1000.
     */
    public int altPower(int val,int change) {
    	if (!isPowerTypeWatts(val)) {
    		return altGeneric(val, sPowerRanges, sPowerDiffs,1,1000,change);
    	} else {
    		return altGeneric(val, sPowerRanges, sPowerDiffs,1001,9999999,change);
    	}
    }
    
    public int altSteps(int val,int change) {
    	return altGeneric(val, sIntRanges, sIntDiffs,1,9999999,change);
    }
    
    public int altHrZone(int val,int change) {
    	return altGeneric(val, sIntRanges, sIntDiffs,1,9,change);
    }
    
    public int altPowerZone(int val,int change) {
    	return altGeneric(val, sIntRanges, sIntDiffs,1,9,change);
    }
    
    /**
     * Negative grades never reach the first range bound of 10, so they always step by 1; from 10
     * upward the step becomes 2, and 10 with change 1 gives 12.
     */
    public int altGrade(int val,int change) {
    	return altGeneric(val, sIntRanges, sIntDiffs,-TRAINER_MAX_GRADE,TRAINER_MAX_GRADE,change);
    }
    
	/**
	 * change is a signed count of steps. The loop stops at the first range that val+change does
	 * not reach, so the step size matches the band the value is moving into; past the last range,
	 * the last step is reused. Adding change steps, dividing and multiplying snaps the result down
	 * to a multiple of that step. For example, 62 in the time table with change 1 gives 77, which
	 * snaps to 75 before clamping to min and max.
	 */
	private int altGeneric(int val, int[] ranges, int[] diffs,int min,int max,int change) {
		int res,i;
		for (i=0;(i<ranges.length)&&((val+change)>=ranges[i]);i++) {
			Logger.trace("altGeneric val :{} i :{} ranges[] :{} diffs[] :{}",val,i,ranges[i],diffs[i]);
		}
		if (i==ranges.length) {
			i--;
		}
		// Integer division truncates toward zero, so a negative sum is snapped up toward zero
		// rather than down.
		res = ((((val+(change*diffs[i])) / diffs[i])*diffs[i]));
    	if (res<min) {res=min;}
    	if (res>max) {res=max;}
		Logger.trace("altGeneric val :{} i :{} ranges[] :{} diffs[] :{} res :{}",val,i,ranges[i],diffs[i],res);
		return res;
	}

	/**
	 * Float version used for speed, with the same band search. The quotient is cast to int before
	 * multiplying, so the snap works for fractional steps: 10.3 with change 1 becomes 10.8, which
	 * truncates to 21 half-steps and gives 10.5.
	 */
	private float altGenericFloat(float val, float[] ranges, float[] diffs,float min,float max,int change) {
		float res;
		int i;
		for (i=0;(i<ranges.length)&&((val+change)>=ranges[i]);i++) {
			Logger.trace("altGenericFloat val :{} i :{} ranges[] :{} diffs[] :{}",val,i,ranges[i],diffs[i]);
		}
		if (i==ranges.length) {
			i--;
		}
		// snap down to a whole multiple of the step size
		res = (((int) ((val+(change*diffs[i])) / diffs[i]))*diffs[i]);
    	if (res<min) {res=min;}
    	if (res>max) {res=max;}
		Logger.trace("altGenericFloat val :{} i :{} ranges[] :{} diffs[] :{} res :{}",val,i,ranges[i],diffs[i],res);
		return res;
	}

	/**
	 * Relies on the FIT enum declaring every repeat duration type between REPEAT_UNTIL_STEPS_CMPLT
	 * and REPEAT_UNTIL_POWER_GREATER_THAN, and compares ordinals instead of listing each type; an
	 * absent type is read as INVALID.
	 */
	public boolean isRepeat() {
    	WktStepDuration ttype = getDurationType();
    	return (ttype.ordinal()>=WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT.ordinal())&&(ttype.ordinal()<=WktStepDuration.REPEAT_UNTIL_POWER_GREATER_THAN.ordinal()) ;
    }

}
