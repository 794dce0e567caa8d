package com.welmelio.android.ipbike.unithelper;

import java.util.Locale;

/**
 * Holds the incline as rise mY over run mX in the same units, not as a stored percentage.
 */
public class InclineHelper  extends UnitsHelperBase {
    protected float mX;

    protected float mY;

    protected float mMinX;

    /**
     * Constructor
     *
     * @param x     dx in same units as y.
     * @param y     dy in same units as x.
     */
    public InclineHelper(float x, float y) {
        super();
        mX = x;
        mY = y;
        mMinX = 20;
    }

    /**
     * Constructor, the incline starts flat.
     *
     * @param minX  if x is less then this then the inclin eis flat.
     */
    public InclineHelper(float minX) {
        super();
        // Flat is stored as 0 over 100, the same as setInclineFiltered uses.
        mX = 100;
        mY = 0;
        mMinX = minX;
    }

    /**
     * Constructor
     *
     * @param x     dx in same units as y.
     * @param y     dy in same units as x.
     * @param minX  if x is less then this then the inclin eis flat.
     */
    public InclineHelper(float x, float y, float minX) {
        super();
        mX = x;
        mY = y;
        mMinX = minX;
    }

    /**
     * Constructor
     *
     * @param copy
     *             InclineHelper to copy
     */
    public InclineHelper(InclineHelper copy) {
        this(copy.mX, copy.mY, copy.mMinX);
    }

    /**
     * Constructor
     *
     */
    public InclineHelper() {
        super();
        mX = 1;
        mY = 0;
        mMinX = 20;
    }

    /**
     * set the incline
     *
     * @param x
     *          dx in same units as y.
     * @param y
     *          dy in same units as x.
     */
    public void setIncline(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * set the incline, treated as flat when x is less than mMinX and with
     * the size of y limited to x.
     *
     * @param x
     *          dx in same units as y
     * @param y
     *          dy in same units as x
     */
    public void setInclineFiltered(float x, float y) {
        // A run shorter than mMinX is too short to trust, so it resets the incline to flat at 0
        // over 100.
        if (x < mMinX) {
            mX = 100;
            mY = 0;
        } else {
            mX = x;
            mY = y;
        }
        // A rise larger than the run is clamped to plus or minus the run, capping the incline at
        // 100%. With x 30 and y -45, y becomes -30.
        if (mX < Math.abs(mY)) {
            mY = (int) (mY / Math.abs(mY)) * mX;
        }
    }

    /**
     * get the incline dx
     *
     * @return incline float.
     */
    public float getInclineX() {
        return mX;
    }

    /**
     * get the incline dy
     *
     * @return incline float.
     */
    public float getInclineY() {
        return mY;
    }

    /**
     * get the incline string depending on modules.sIUnits
     *
     * @return incline String.
     */
    public String getInclineString() {
        switch (UnitsHelperBase.sIUnits) {
            case ONE_IN_X: {
                String neg = "";
                float x = mX;
                float y = mY;
                // For a descent, x is negated so x / y stays positive and the sign goes in the
                // prefix. With x 100 and y -5 the result is "-1:20".
                if (y < 0) {
                    neg = "-";
                    x = -x;
                }
                // A zero rise or a zero run has no 1-in-x form.
                if ((y == 0) || (x == 0)) {
                    return "-----";
                }
                x = x / y;
                // Ratios under 20 keep decimals. Ratios from 20 up to 500 show as whole numbers.
                // Ratios of 500 and above show dashes.
                if (x < 500) {
                    if (x < 20) {
                        return neg + "1:" + getFloatString(x);
                    }
                    return neg + "1:" + getShortDigitString((int) x);
                }
                return "-----";
            }
            default: {
                if (mX != 0) {
                    // Rise times 100 over run, so 5 over 100 gives 5. A zero run gives "0.0".
                    return getPercentString((mY * 100.0f) / mX);
                }
                return "0.0";
            }
        }
    }

    /**
     * get the incline string as a percentage always
     *
     * @return incline %as String.
     */
    public String getPercentString() {
        // Locale.US keeps the decimal point as a dot on any device. There is no zero-run check, so
        // a zero mX gives Infinity or NaN.
        return String.format(Locale.US, "%3.1f", (mY * 100.0f) / mX);
    }

    /**
     * get the incline string as a percentage always
     *
     * @return incline %as float.
     */
    public float getPercentFloat() {
        return (mY * 100.0f) / mX;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "InclineHelper [mX=" + mX + ", mY=" + mY + "]";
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
        result = prime * result + Float.floatToIntBits(mX);
        result = prime * result + Float.floatToIntBits(mY);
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
        InclineHelper other = (InclineHelper) obj;
        if (Float.floatToIntBits(mX) != Float.floatToIntBits(other.mX))
            return false;
        if (Float.floatToIntBits(mY) != Float.floatToIntBits(other.mY))
            return false;
        return true;
    }

    /**
     * get the incline value as a percentage always
     *
     * @return incline %as float.
     */

    public float getInclinePercent() {
        return (mY * 100.0f) / mX;
    }

    /**
     * get the incline value in radians of angle
     *
     * @return incline as angle in radians from -pi to +pi
     */
    public float getAngle() {
        // atan2 keeps the quadrant and copes with a zero mX.
        return (float) Math.atan2(mY, mX);
    }

    /**
     * set the incline that takes angle in degs
     *
     * @param incline
     *                in degrees
     */
    public void setInclineFromDegrees(float incline) {
        mX = 100;
        // The run is fixed at 100, so 45 degrees gives a rise of 100 (100%). A zero result is
        // stored as 0.001, so mY is never exactly zero after this call.
        mY = (float) (100 * Math.tan(Math.toRadians(incline)));
        if (mY == 0) {
            mY = 0.001f;
        }
    }

    /**
     * get the incline string as a specified unit
     *
     * @param unt incline unit ( sUnits will be used if < 0 )
     * @return incline string, "-----" when a 1 in x value can't be shown
     */
    public String getInclineStringFromUnit(int unt) {
        if (unt < 0) {
            return getInclineString();
        }
        // 0 is percent and 1 is 1-in-x. Any other non-negative value falls through to percent
        // below.
        switch (unt) {
            case 0:
                return getPercentString((mY * 100.0f) / mX);
            case 1: {

                String neg = "";
                float x = mX;
                float y = mY;
                if (y < 0) {
                    neg = "-";
                    x = -x;
                }
                if ((y == 0) || (x == 0)) {
                    return "-----";
                }
                x = x / y;
                if (x < 500) {
                    if (x < 20) {
                        return neg + "1:" + getFloatString(x);
                    }
                    return neg + "1:" + getShortDigitString((int) x);
                }
                return "-----";

            }
        }
        return getPercentString((mY * 100.0f) / mX);
    }
}
