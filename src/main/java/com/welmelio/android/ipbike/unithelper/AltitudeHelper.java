package com.welmelio.android.ipbike.unithelper;

/**
 * Holds one altitude in base units. Display units come from the shared factors in UnitsHelperBase,
 * so a change to those factors affects every existing instance.
 */
public class AltitudeHelper extends UnitsHelperBase {
    private float mAltitude;

    public AltitudeHelper(float altitude) {

        mAltitude = altitude;
    }

    public AltitudeHelper(AltitudeHelper altitudeHelper) {
        this(altitudeHelper.mAltitude);
    }

    /**
     * Constructor
     */
    public AltitudeHelper() {

        mAltitude = 0;
    }

    public void setAltitude(float altitude) {
        mAltitude = altitude;
    }

    public float getAltitude() {
        return mAltitude;
    }

    public float getAltitudeInUnits() {

        // The conversion is done on each read, so this value follows the current
        // sToAltitudeFactor.
        return mAltitude * sToAltitudeFactor;
    }

    /**
     * Get the value in local units
     * 
     * @return the altitude as a String in altitude units from sAltitude .
     */
    public String getAltitudeString() {
        // The cast truncates toward zero, so 123.9 shows as 123 and -0.5 shows as 0.
        return getShortDigitString((int) (getAltitudeInUnits()));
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
        // Hashing the raw float bits matches equals, so 0.0 and -0.0 differ and NaN equals NaN.
        result = prime * result + Float.floatToIntBits(mAltitude);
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
        AltitudeHelper other = (AltitudeHelper) obj;
        if (Float.floatToIntBits(mAltitude) != Float.floatToIntBits(other.mAltitude))
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AltitudeHelper [mAltitude=" + mAltitude + "]";
    }

    /**
     * Add to Altitude, never going below 0
     * 
     * @param da
     *            altitude to add
     */

    public void add(float da) {

        // Only add clamps to zero. setAltitude and setFromUnits can still store negative values.
        mAltitude += da;
        if (mAltitude < 0) {
            mAltitude = 0;
        }
    }

    /**
     * Set in altitude units
     * 
     * @param da
     *            altitude units
     */

    public void setFromUnits(int da) {
        // An int divided by a float factor uses float division, so nothing is truncated here.
        mAltitude = da / sToAltitudeFactor;
    }

    /**
     * get the altitude string in a particular unit
     * 
     * @param units
     *            the Units sUnits will be used if < 0
     * @return the altitude as a String.
     */
    public String getAltitudeStringFromUnits(int units) {
        if (units < 0) {
            return getAltitudeString();
        }
        // units indexes sToAltitudeFactorArray and must be within its bounds, or this throws
        // ArrayIndexOutOfBoundsException.
        return getShortDigitString((int) (mAltitude * sToAltitudeFactorArray[units]));
    }

    /**
     * Get the value in local units
     * 
     * @param units
     *            the Units sUnits will be used if < 0
     * @return the altitude as a float in altitude units from sAltitude .
     */

    public float getAltitudeFromUnits(int units) {
        if (units < 0) {
            return getAltitudeInUnits();
        }
        return mAltitude * sToAltitudeFactorArray[units];
    }
}
