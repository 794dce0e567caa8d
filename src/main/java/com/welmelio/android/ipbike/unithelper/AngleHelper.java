/*
 * Holds a direction in degrees, kept from 0 up to but not including 360 by validateAngle, which
 * every setter and the float and copy constructors call after storing a value. Raw values in 8-bit
 * binary angle units (256 per turn) or half units (512 per turn) are converted to degrees, either
 * singly or as the average of an accumulated sum over n samples. The getters return the stored
 * degrees or format them through helpers from UnitsHelperBase.
 */
package com.welmelio.android.ipbike.unithelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AngleHelper  extends UnitsHelperBase {
    protected float mAngle;

    private static final Logger Logger = LoggerFactory
            .getLogger(AngleHelper.class);

    /**
     * Constructor
     *
     * @param angle
     *              angle in degrees
     */
    public AngleHelper(float angle) {
        super();
        mAngle = angle;
        validateAngle();
    }

    /**
     * Constructor
     *
     * @param angle
     *              AngleHelper to copy
     */
    public AngleHelper(AngleHelper angle) {
        this(angle.mAngle);
        validateAngle();
    }

    /**
     * Constructor
     *
     */
    public AngleHelper() {
        super();
        // No wrap is needed here because zero is already inside the range.
        mAngle = 0;
    }

    /**
     * set the angle
     *
     * @param angle
     *              angle in degrees
     */
    public void setAngleFloatDegrees(float angle) {
        mAngle = angle;
        validateAngle();
    }

    public void setAngleBrads8(short angle) {
        // A full turn is 256 units, so a raw 64 becomes 64 * 360 / 256 = 90 degrees.
        mAngle = (angle * 360.0f) / 256.0f;
        validateAngle();
    }

    public void setAngleHalfBrads8(short angle) {
        // A full turn is 512 units here, so a raw 128 gives 90 degrees.
        mAngle = (angle * 360.0f) / 512.0f;
        validateAngle();
    }

    public void setAngleBrads8Av(int n, double sum) {

        // The raw sum is averaged before scaling, and n must be non-zero for a finite angle; for
        // example n = 4 and sum = 128 give 32 units, which is 45 degrees.
        mAngle = (float) (sum / n) * 360.0f / 256.0f;
        validateAngle();
        Logger.info("setAngleBrads8Av time :{} acc :{} mAngle:{} getAngleString():{}",n,sum,mAngle,getAngleString());
    }

    public void setAngleHalfBrads8Av(int n, double sum) {
        mAngle = (float) (sum / n) * 360.0f / 512.0f;
        validateAngle();
    }

    /**
     * Get the value in degrees
     *
     * @return the value.
     */
    public float getAngle() {
        Logger.info("getAngle mAngle:{}",mAngle);
        return mAngle;
    }

    /**
     * Get the value in degrees
     *
     * @return the value.
     */
    public float getAngleInUnits() {
        return mAngle;
    }

    public String getAngleString() {
        return getAngleFloatString(mAngle);
    }

    public String getIntAngleString() {
        return getShortDigitString((int) mAngle);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AngleHelper [mAngle=" + mAngle + "]";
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
        result = prime * result + Float.floatToIntBits(mAngle);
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
        AngleHelper other = (AngleHelper) obj;
        // Bit patterns are compared, so NaN equals NaN while 0.0 and -0.0 differ.
        if (Float.floatToIntBits(mAngle) != Float.floatToIntBits(other.mAngle))
            return false;
        return true;
    }

    /**
     * Set from units
     *
     * @param angle
     *              angle in degrees
     */
    public void setFromUnits(float angle) {
        mAngle = angle;
        validateAngle();
    }

    // wrap the angle into the range 0 to 360
    private void validateAngle() {
        // Java's % keeps the sign of the dividend, so 370 becomes 10 but -90 stays -90 until the
        // next step adds 360, giving 270.
        mAngle = mAngle % 360F;
        if (mAngle < 0) {
            mAngle += 360F;
        }
    }

}
