/*
 * Holds one speed value and turns it into display forms, either a speed scaled by factors from
 * UnitsHelperBase or a pace, which is the time to cover one unit. Constructors and setSpeed
 * overloads derive the value from a plain number, a sample period, or a time and distance pair,
 * and setFromUnits works back from a display value. Most getters come in pairs whose boolean or
 * aFormat argument picks pace or speed, and the string getters call the float getters. The pace
 * paths share one rule: a display speed at or below 0.1 becomes a pace of 6000, which fails the
 * under-5940 test and prints "---".
 */
package com.welmelio.android.ipbike.unithelper;

import com.welmelio.android.ipbike.IpBikeApplication;

public class SpeedHelper extends UnitsHelperBase {
    
    protected float mSpeed; // in Meters per second
    
    public SpeedHelper(float speed) {
        mSpeed = speed;
    }

    /**
     * Speed is sPeriodToSpeedFactor divided by the sample period, so a longer period gives a lower
     * speed; unlike setSpeed(int), no low-value cutoff is applied here.
     */
    public SpeedHelper(int sampleTime) {
        mSpeed = sPeriodToSpeedFactor / sampleTime;
    }
    
    /**
     * Only distance is checked: a zero or negative distance gives 0, otherwise distance over time
     * as floats, e.g. 100 over 20 gives 5.0.
     */
    public SpeedHelper(int time,int distance) {
        if(distance > 0) {
            mSpeed = ((float)distance / (float)time);
        } else {
            mSpeed = 0f;
        }
    }

    public SpeedHelper(int time,float distance) {
        if(distance > 0) {
            mSpeed = (distance / (float)time);
        } else {
            mSpeed = 0;
        }
    }

    /**
     * Copies only the speed value, through the float constructor.
     */
    public SpeedHelper(SpeedHelper other) {
        this(other.mSpeed);
    }
    
    public SpeedHelper() {
        mSpeed = 0.0f;
    }

    /**
     * @param speed the speed to set
     */
    public void setSpeed(float speed) {
        this.mSpeed = speed;
    }

    /**
     * @param sampleTime the sample period.
     */
    public void setSpeed(int sampleTime ) {
        // Uses the same formula as the int constructor, followed by a floor that forces results
        // under the fixed threshold to 0.
        mSpeed = sPeriodToSpeedFactor / sampleTime;
        // this stops the crazy readings
        if(mSpeed < 0.42393598f){
            mSpeed = 0;
        }
    }
    
    /**
     * Unlike the constructor, both time and distance must be positive; anything else gives 0
     * rather than a negative value or the infinity that a float division by zero would produce.
     */
    public void setSpeed(int time,int distance) {
        if((distance <= 0) || (time <= 0)) { // stay away from dropping below zero
            mSpeed = 0.0f;
        } else {
            mSpeed = ((float)distance / (float)time);
        }
    }
    
    /**
     * Set speed from distance and time
     * @param time - time
     * @param distance - distance
     * 
     */
    public void setSpeed(long time,float distance) {
        if((distance <= 0) || (time <= 0)) { // stay away from dropping below zero
            mSpeed = 0.0f;
        } else {
            mSpeed = (distance / (float)time);
        }
    }

    /**
     * @return the speed
     */
    public float getSpeed() {
        return mSpeed;
    }
    
    /**
     * @return the speed
     */
    public float getSpeedInUnits() {
        // The display speed is the stored value times the app-wide factor; setFromUnits divides by
        // the same factor, so the two undo each other.
        return mSpeed * sToSpeedFactor;
    }

    public String getSpeedString() {
        return getNegFloatString(getSpeedInUnits());
    }

    public String getLongSpeedString() {
        return get2DigNegFloatString(getSpeedInUnits());
    }
    
    public float getSpeedInUnitsRound(float divisor) {
        // Rounds to the nearest multiple of divisor by adding half a divisor and truncating the
        // quotient, e.g. 23.7 with divisor 5: (23.7 + 2.5) / 5 = 5.24, truncated to 5, times 5
        // gives 25.
        return (((float)((int)((((mSpeed * sToSpeedFactor) + (divisor / 2)) ) / divisor)) * divisor));
    }

    public String getSpeedStringRound(float divisor) {
        return getFloatString(getSpeedInUnitsRound(divisor));
    }
    
    public String getShortPaceString() {
        // The pace is 3600 over the display speed, truncated to whole seconds for
        // getPaceStringShort, e.g. a speed of 12 gives 300 and then "5:00".
        float speed = (mSpeed * sToSpeedFactor);
        float time;
        if(speed > 0.1){
            time = 3600 / speed;
        } else {
            time = 6000;
        }
        // The 5940 bound (99 minutes), together with the 6000 fallback, sends very slow or stopped
        // speeds to "---".
        if(time < 5940 && time > 0) {
            return getPaceStringShort((int) time);
        } else {
            return "---";
        }
    }

    public String getShortPaceOrSpeed(boolean wantPace) {
        if (wantPace) {
            return getShortPaceString();
        } else {
            return getSpeedString();
        }
    }

    public float getMinPaceInUnits() {
        float speed = (mSpeed * sToSpeedFactor);
        // Pace in minutes per unit, capped at 30: speeds at or below 2 return 30, which equals 60
        // / 2, e.g. a speed of 20 gives 3.
        if(speed > 2){
            return(60 / speed );
        } else {
            return 30;
        }
    }
    public float getPaceInUnits() {
        float speed = (mSpeed * sToSpeedFactor);
        float time;
        if(speed > 0.1){
            // Unlike the short pace, this rounds to the nearest second, e.g. a speed of 7 gives
            // 3600 / 7 = 514.29, rounded to 514.
            time = Math.round(3600 / speed);
        } else {
            time = 6000;
        }
        return time;
    }
    
    public String getPaceString() {
        float time = getPaceInUnits();
        if(time < 5940 && time > 0) {
            return getPaceString((int) time);
        } else {
            return "---";
        }
    }

    public String getPaceOrSpeed(boolean wantPace) {
        if (wantPace) {
            return getPaceString();
        } else {
            return getSpeedString();
        }
    }

    public String getLongPaceOrSpeed(boolean wantPace) {
        if (wantPace) {
            return getPaceString();
        } else {
            return getLongSpeedString();
        }
    }

    public float getPaceOrSpeedInUnits(boolean wantPace) {
        if (wantPace) {
            return getPaceInUnits();
        } else {
            return getSpeedInUnits();
        }
    }

    public float getMinPaceOrSpeedInUnits(boolean wantPace) {
        if (wantPace) {
            return getMinPaceInUnits();
        } else {
            return getSpeedInUnits();
        }
    }

    /**
     * wantPaceOnly picks the unrounded pace string; divisor applies only to the speed branch.
     */
    public String getPaceOrSpeedRounded(boolean wantPaceOnly, float divisor) {
        if (wantPaceOnly) {
            return getPaceString();
        } else {
            return getSpeedStringRound(divisor);
        }
    }

    public float getPaceOrSpeedInUnitsRounded(boolean wantPaceOnly, float divisor) {
        if (wantPaceOnly) {
            return getPaceInUnits();
        } else {
            return getSpeedInUnitsRound(divisor);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SpeedHelper [mSpeed=" + mSpeed + "]";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // floatToIntBits compares exact bit patterns, so NaN equals NaN while 0.0 and -0.0 differ;
        // hashCode and equals agree on this.
        result = prime * result + Float.floatToIntBits(mSpeed);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SpeedHelper other = (SpeedHelper) obj;
        if (Float.floatToIntBits(mSpeed) != Float.floatToIntBits(other.mSpeed))
            return false;
        return true;
    }

    public void setFromUnits(float inUnits) {
        mSpeed = inUnits / sToSpeedFactor ;
        
    }
    

    /**
     * format a pace into a string
     * @param time
     * @return a string formated
     */
    public String getPaceString(int time) {

        // Splits seconds into whole minutes and remaining seconds and zero-pads only the seconds,
        // e.g. 754 gives "12:34"; minutes are neither padded nor capped.
        int paceMins = time / 60 ;
        int paceSecs = time % 60 ;
        StringBuilder sbr = new StringBuilder();

        sbr.append(paceMins);
        sbr.append(":");

        if (paceSecs < 10) {
            sbr.append("0");
        }
        sbr.append(paceSecs);
        
        return sbr.toString();
    }


    /**
     * format a pace into a string
     * @param time
     * @return a string formated
     */
    public String getPaceStringShort(int time) {

        String out ="";
        int paceMins = time / 60 ;
        int paceSecs = time % 60 ;

        // Above 10 minutes the seconds are shown as tenths of a minute, e.g. 754 is 12 min 34 s,
        // and 34 / 6 = 5 gives "12.5"; exactly 10 minutes still uses m:ss, and under a minute
        // gives bare seconds such as "45".
        if (paceMins > 10) {
            out += paceMins;
            out += ".";
            out += paceSecs/6;
        } else {
            if (paceMins > 0) {
                out += paceMins;
                out += ":";
                if (paceSecs < 10) {
                    out += "0";
                }
                out += paceSecs;
            } else {
                out += paceSecs;
            }
        }
        
        
        return (out);
    }


    public String getPaceOrSpeedFromUnit(int aFormat) {
        // A negative aFormat follows the app-wide pace-or-speed choice; 0 to 3 index
        // sToSpeedFactorArray for a speed; 4 and above give a pace from the factor at aFormat - 4,
        // with the same 6000 fallback and 5940 bound as getShortPaceString but the full m:ss
        // format.
        if (aFormat < 0) {
            return getPaceOrSpeed(IpBikeApplication.isPaceNotSpeed());
        } else {
            if (aFormat < 4) {
                return (getNegFloatString(mSpeed * sToSpeedFactorArray[aFormat]));
            } else {
                float speed = (mSpeed * sToSpeedFactorArray[(aFormat - 4)]);
                float time;
                if(speed > 0.1){
                    time = 3600 / speed;
                } else {
                    time = 6000;
                }
                if(time < 5940 && time > 0) {
                    return getPaceString((int) time);
                } else {
                    return "---";
                }
            }
        }
    }
    
    public float getFloatPaceOrSpeedFromUnit(int aFormat) {
        if(aFormat < 0 ) {
            return getPaceOrSpeedInUnits(IpBikeApplication.isPaceNotSpeed());
        } else {
            // For aFormat 4 and up this gives the pace in seconds per unit aFormat - 4, as
            // getPaceInUnits does for the app-wide unit.
            if(aFormat < 4 ) {
                return (mSpeed * sToSpeedFactorArray[aFormat]);
            } else {
                float speed = (mSpeed * sToSpeedFactorArray[(aFormat-4)]);
                return (speed > 0.1) ? Math.round(3600 / speed) : 6000;
            }
        }
    }

    /**
     * Takes the same branches as getPaceOrSpeedFromUnit, except that the speed branches use the
     * two-decimal formatter.
     */
    public String getLongPaceOrSpeedFromUnit(int aFormat) {
        if (aFormat < 0) {
            return getLongPaceOrSpeed(IpBikeApplication.isPaceNotSpeed());
        } else {
            if (aFormat < 4) {
                return (get2DigNegFloatString(mSpeed * sToSpeedFactorArray[aFormat]));
            } else {
                float speed = (mSpeed * sToSpeedFactorArray[(aFormat - 4)]);
                float time;
                if(speed > 0.1){
                    time = 3600 / speed;
                } else {
                    time = 6000;
                }
                if(time < 5940 && time > 0) {
                    return getPaceString((int) time);
                } else {
                    return "---";
                }
            }
        }
    }

    /**
     * @return the wheel revolutions per minute
     */
    public int getWheelRpm() {
        // meters per second times 60 seconds per minute over the wheel circumference in meters
        return (int)((mSpeed * 60)/sWheelCircM);
    }

    /**
     * Formats getWheelRpm, whose int cast truncates toward zero.
     */
    public String getWheelRpmString() {
        return (getShortDigitString(getWheelRpm()));
    }

}
