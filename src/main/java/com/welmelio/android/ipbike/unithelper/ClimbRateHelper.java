package com.welmelio.android.ipbike.unithelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a climb rate in metres per second. mMinTime only gates the two setClimbRate overloads that
 * take a time.
 */
public class ClimbRateHelper  extends UnitsHelperBase {
    protected float mClimbRate;

    @SuppressWarnings("unused")
    private static final Logger Logger = LoggerFactory
            .getLogger(ClimbRateHelper.class);
    /**
     * timer period for minimum dt
     */
    protected int mMinTime;

    /**
     * Constructor
     *
     * @param dt    the delta time in seconds
     * @param dclimb the delta climb in metres.
     */
    public ClimbRateHelper(int dt, float dclimb) {
        super();
        // This constructor does not apply mMinTime. Any nonzero dt is used, so dt 5 with dclimb 2
        // gives 0.4.
        mMinTime = 10;
        if (dt != 0) {
            mClimbRate = dclimb / dt;
        } else {
            mClimbRate = 0;
        }
    }

    /**
     * Constructor
     *
     * @param rate the climb rate.
     */
    public ClimbRateHelper(float rate) {
        super();
        mClimbRate = rate;
        mMinTime = 10;
    }

    /**
     * Constructor
     *
     * @param rate
     *             rate to copy
     */
    public ClimbRateHelper(ClimbRateHelper rate) {
        // Only the rate is copied. mMinTime goes back to the default of 10.
        this(rate.mClimbRate);
    }

    /**
     * Constructor
     *
     */
    public ClimbRateHelper() {
        super();
        mClimbRate = 0;
        mMinTime = 10;
    }

    /**
     * update the minimum time to smooth the results
     *
     * @param time
     *             period in seconds
     */
    public void setMinTime(int time) {
        mMinTime = time;
    }

    /**
     * Set the climb rate in meters/sec
     *
     * @param rate
     *             rate in meters / sec.
     */
    public void setClimbRate(float rate) {
        mClimbRate = rate;
    }

    /**
     * Set the climb rate in meters/sec
     *
     * @param time
     *              the delta time.
     * @param climb
     *              the climb delta.
     */
    public void setClimbRate(int time, float climb) {
        // Intervals shorter than mMinTime give 0 instead of a rate. While mMinTime is above zero
        // this also avoids dividing by zero. With mMinTime 10, time 20 and climb 3 give 0.15.
        if (time >= mMinTime) {
            mClimbRate = climb / time;
        } else {
            mClimbRate = 0;
        }
    }

    /**
     * Set the climb rate in meters/sec
     *
     * @param time
     *               the delta time.
     * @param climb  the climb delta.
     * @param filter the filter threashold.
     */
    public void setClimbRate(int time, float climb, float filter) {
        // Any climb not above filter, including every descent and NaN, becomes -filter. With
        // filter 0.5, a climb of 0.3 over 10 s gives -0.05.
        if (!(climb > filter)) {
            climb = -filter;
        }
        if (time >= mMinTime) {
            mClimbRate = climb / time;
        } else {
            mClimbRate = 0;
        }
    }

    /**
     * get the climb rate
     *
     * @return Climb rate in meters/sec as a float
     */
    public float getClimbRate() {
        return mClimbRate;
    }

    /**
     * get the climb rate in units
     *
     * @return Climb rate in units/sec as a float
     */
    public float getClimbRateInUnits() {
        return mClimbRate * sToClimbRateFactor;
    }

    /**
     * Get a string representation of the climb rate in the local modules.units.
     *
     * @return Climb rate as a String.
     */
    public String getClimbRateString() {
        return getBigFloatString(mClimbRate * sToClimbRateFactor);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ClimbRateHelper [mClimbRate=" + mClimbRate + "]";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(mClimbRate);
        return result;
    }

    /*
     * (non-Javadoc)
     *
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
        ClimbRateHelper other = (ClimbRateHelper) obj;
        if (Float.floatToIntBits(mClimbRate) != Float
                .floatToIntBits(other.mClimbRate))
            return false;
        return true;
    }

    /**
     * set the climb rate in modules.units/sec
     *
     * @param rate
     *             modules.units/sec
     */
    public void setFromUnits(float rate) {
        // This is the inverse of getClimbRateInUnits, using the same shared factor.
        mClimbRate = rate / sToClimbRateFactor;
    }

    public String getClimbRateStringFromUnits(int units) {
        if (units < 0) {
            return getClimbRateString();
        }
        // units indexes sToClimbRateFactorArray and must be within its bounds.
        return getBigFloatString(mClimbRate * sToClimbRateFactorArray[units]);
    }

    /**
     * get the positive climb rate in modules.units/sec
     *
     * @return String containing the value 0 if we are going down hill.
     */
    public String getPosClimbRateStringFromUnits(int units) {
        // Negative rates show as "0" whatever the units. Zero and positive rates use the normal
        // formatting.
        if (mClimbRate < 0) {
            return "0";
        }
        return getClimbRateStringFromUnits(units);
    }

    /**
     * get the climb rate in modules.units/sec
     *
     * @param units
     *             the units we want or sUnits if < 0.
     * @return modules.units/sec
     */
    public float getClimbRateFromUnits(int units) {
        if (units < 0) {
            return getClimbRateInUnits();
        }
        return mClimbRate * sToClimbRateFactorArray[units];
    }
}
