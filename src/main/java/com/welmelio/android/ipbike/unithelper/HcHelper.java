package com.welmelio.android.ipbike.unithelper;

/**
 * Holds a single value, or -999 when the no-arg constructor was used and nothing has been set
 * since.
 */
public class HcHelper extends UnitsHelperBase {
    protected float mHc;

    /**
     * Constructor
     *
     * @param value the value
     */
    public HcHelper(float value) {
        super();
        mHc = value;
    }

    /**
     * Constructor
     *
     * @param time  ( in sec )
     * @param value the value
     */
    public HcHelper(int time, double value) {
        super();
        // A zero value or a zero time gives 0 without dividing. Time 60 with value 9000 gives 150.
        if ((value != 0) && (time != 0)) {
            mHc = (float) (value / ((double) time));
        } else {
            mHc = 0;
        }
    }

    /**
     * Constructor
     *
     * @param value
     *              HcHelper to copy
     */
    public HcHelper(HcHelper value) {
        this(value.mHc);
    }

    /**
     * Constructor
     *
     */
    public HcHelper() {
        super();
        // An average of zero gives 0, not -999, so "no value" and "zero" stay distinct.
        mHc = -999; // marks that no value has been supplied.
    }

    /**
     * set the value
     *
     * @param value
     *              set the value
     */
    public void setHc(float value) {
        mHc = value;
    }

    /**
     * set the value as an average over time
     *
     * @param time   ( in sec )
     * @param value  the accumulated value
     */
    public void setHc(int time, double value) {
        if ((value != 0) && (time != 0)) {
            mHc = (float) (value / ((double) time));
        } else {
            mHc = 0;
        }
    }

    /**
     * Get the value
     *
     * @return the value.
     */
    public float getHc() {
        return mHc;
    }

    /**
     * Get the value
     *
     * @return the value.
     */
    public float getHcInUnits() {
        return mHc;
    }

    // empty string when the value is out of range
    public String getHcString() {
        // Only values from 0 up to just under 655.34 are formatted. Negatives, the -999 marker and
        // NaN give "".
        if ((mHc >= 0) && (mHc < 655.34f)) {
            return getPosFloat2DecimalString(mHc);
        }
        return "";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "HcHelper [mHc=" + mHc + "]";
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
        result = prime * result + Float.floatToIntBits(mHc);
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
        HcHelper other = (HcHelper) obj;
        if (Float.floatToIntBits(mHc) != Float.floatToIntBits(other.mHc))
            return false;
        return true;
    }

    /**
     * Set from modules.units
     *
     * @param hc
     *           value in modules.units
     */
    public void setFromUnits(float hc) {
        mHc = hc;
    }

}
