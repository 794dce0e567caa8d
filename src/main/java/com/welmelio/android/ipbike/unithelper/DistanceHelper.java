package com.welmelio.android.ipbike.unithelper;

import android.content.Context;

import com.welmelio.android.ipbike.R;

/**
 * Holds a distance in metres as a double. Display units come from the shared factors.
 */
public class DistanceHelper  extends UnitsHelperBase {
    private double mDistance;

    /**
     * Constructor
     *
     * @param dis
     *              distance in metres
     */
    public DistanceHelper(double dis) {
        super();
        mDistance = dis;
    }

    /**
     * Constructor
     *
     * @param dis
     *              distance in metres
     */
    public DistanceHelper(int dis) {
        super();
        mDistance = dis;
    }

    /**
     * Constructor
     *
     * @param hc
     *              DistanceHelper to copy
     */
    public DistanceHelper(DistanceHelper hc) {
        this(hc.mDistance);
    }

    /**
     * Constructor
     *
     */
    public DistanceHelper() {
        super();
        mDistance = 0;
    }

    /**
     * Set the value in metres
     *
     * @param distance
     *                 the distance in metres.
     */

    public void setDistance(double distance) {
        mDistance = distance;
    }

    /**
     * Set the value in metres
     *
     * @param distance
     *                 the distance in metres.
     */
    public void setDistance(int distance) {
        mDistance = distance;
    }

    /**
     * Get the value in metres.
     *
     * @return the value.
     */

    public double getDistance() {
        return mDistance;
    }

    /**
     * Get the value in metres but as truncated to INT
     *
     * @return the value.
     */
    public int getDistanceInt() {
        return (int) mDistance;
    }

    /**
     * add wheel revolutions
     *
     * @param revs
     *             number of revolutions to add
     */
    public void addRevs(int revs) {
        // Each revolution adds sWheelCircM. With sWheelCircM at 2.1, 100 revs add 210.
        mDistance += revs * sWheelCircM;
    }

    /**
     * Get the distance in modules.units for display as float.
     *
     * @return the value
     */
    public float getDistanceInUnits() {
        return (float) (mDistance * sToDistanceFactor);
    }

    public void setDistanceInUnits(float distance) {
        if (distance != 0f) {
            // Nonzero input is raised by 0.001 display units before conversion, so entering 5.0
            // stores the equivalent of 5.001. Zero stays exactly zero.
            mDistance = (distance + 0.001f) / sToDistanceFactor;
        } else {
            mDistance = distance / sToDistanceFactor;
        }
    }

    /**
     * Unlike setDistanceInUnits there is no 0.001 offset. Both branches convert the same way.
     */
    public void setDistanceInUnitsClean(float distance) {
        if (distance != 0f) {
            mDistance = distance / sToDistanceFactor;
        } else {
            mDistance = distance / sToDistanceFactor;
        }
    }

    /**
     * Get a string representation of the distance in modules.units as specified by modules.sUnits.
     *
     * @return distance as a String.
     */
    public String getDistanceString() {

        return getDistanceString(mDistance * sToDistanceFactor);
    }

    public String getShortDistanceString() {

        return getShortDistanceString(mDistance * sToDistanceFactor);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DistanceHelper [mDistance=" + mDistance + "]";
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
        long temp;
        temp = Double.doubleToLongBits(mDistance);
        // This folds the 64 bits of the double into an int, matching equals on the exact bits.
        result = prime * result + (int) (temp ^ (temp >>> 32));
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
        DistanceHelper other = (DistanceHelper) obj;
        if (Double.doubleToLongBits(mDistance) != Double
                .doubleToLongBits(other.mDistance))
            return false;
        return true;
    }

    public float getDistanceFormatedFloat() {
        return (float) (mDistance * sToDistanceFactor);
    }

    /**
     * Set from modules.units
     *
     * @param distance
     *                 distance in modules.units
     */

    public void setFromUnits(float distance) {
        mDistance = distance / sToDistanceFactor;
    }

    // bin name for the distance in metres
    public String getDistanceBinned() {
              // Each bin is an exclusive upper bound, so 999.9 gives "-1km" and 1000 gives "-5km".
              // Negative values give "-100m". NaN fails every test and gives "+200km".
              if (mDistance < 100) { return "-100m"; }
              else if (mDistance < 1000) { return "-1km"; }
              else if (mDistance < 5000) { return "-5km"; }
              else if (mDistance < 10000) { return "-10km"; }
              else if (mDistance < 20000) { return "-20km"; }
              else if (mDistance < 50000) { return "-50km"; }
              else if (mDistance < 100000) { return "-100km"; }
              else if (mDistance < 200000) { return "-200km"; }
              else { return "+200km"; }
          }

    public String getRevsString() {
        // The revolution count is truncated, so 2.9 revolutions shows as "2".
        return "" + (int)(mDistance / sWheelCircM);
    }

    public void addDistance(float adis) {
        mDistance += adis;
        // Only addDistance clamps to zero. The setters can store negatives, and
        // getDistanceStringFromUnits handles those.
        if (mDistance < 0) {
            mDistance = 0;
        }
    }

    /**
     * get the distance in a particular unit
     *
     * @param units
     *              the Units sUnits will be used if < 0
     * @return the dst as a String.
     */
    public String getDistanceStringFromUnits(int units) {
        String ans = "";
        double dist = mDistance;
        // The sign is taken off first, so getDistanceString only receives non-negative values, and
        // "-" is prefixed to the result.
        if (dist < 0) {
            dist = -dist;
            ans = "-";
        }
        if (units < 0) {
            ans += getDistanceString(dist * sToDistanceFactor);
        } else {
            // units indexes sToDistanceFactorArray and must be within its bounds.
            ans += getDistanceString(dist * sToDistanceFactorArray[units]);
        }
        return  ans;
    }

    /**
     * get the distance in a particular unit
     *
     * @param units
     *              the Units sUnits will be used if < 0
     * @return the dst as a String.
     */
    public String getShortDistanceStringFromUnits(int units) {
        if (units < 0) {
            return getShortDistanceString(mDistance * sToDistanceFactor);
        }
        return getShortDistanceString(mDistance * sToDistanceFactorArray[units]);
    }

    /**
     * Get the distance in modules.units for display as float.
     *
     * @param units
     *            the units to get sUnits will be used if < 0
     * @return the value
     */
    public float getDistanceFromUnits(int units) {
        if (units < 0) {
            return (float) (mDistance * sToDistanceFactor);
        }
        return (float) (mDistance * sToDistanceFactorArray[units]);
    }

    public String StringMeters(Context context) {
        // The truncated metres both pick the plural form and fill it in, so 1.9 m uses the form
        // for 1.
        return(context.getResources().getQuantityString(R.plurals.plural_meters, getDistanceInt(), getDistanceInt()));
    }

}
