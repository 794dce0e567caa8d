/*
 * Keeps a running maximum speed that rises only when the average of the last four filtered samples
 * beats it, so a single spike cannot set the maximum. Each doMax call puts one sample into a
 * four-slot ring buffer whose write position wraps through a bitmask. The merge overload copies
 * another instance's maximum without touching the buffer. Each constructor sets the starting speed
 * through SpeedHelper and then calls init to clear the buffer.
 */
package com.welmelio.android.ipbike.unithelper;

import java.util.Arrays;

/**
 * speed max class a special version of speed that retains a maximum.
 *
 */
public class SpeedMaxHelper extends SpeedHelper {
    
    /**
     * Ring of recent samples; a slot holds the sample if it beat the maximum when it arrived, and
     * 0 otherwise.
     */
    protected float[] mSpeedFilter;
    protected int mPos;
    protected final static int FILTER_SIZE=4;
    
    public SpeedMaxHelper(float speed) { 
        super(speed);
        init();
    }

    public SpeedMaxHelper(int sampleTime) { 
        super(sampleTime );
        init();
    }
    
    public SpeedMaxHelper(int time,int distance) { 
        super(time ,distance );
        init();
    }
    
    public SpeedMaxHelper(int time,float distance) { 
        super(time ,distance );
        init();
    }

    public SpeedMaxHelper() { 
        super();
        init();
    }

    protected void init() {
        mSpeedFilter = new float[FILTER_SIZE];
        mPos = 0;
        while(mPos < FILTER_SIZE) {
            mSpeedFilter[mPos] = 0;
            mPos++;
        }
        // The loop leaves mPos at 4, and masking with 3 wraps it to 0; the mask works only because
        // FILTER_SIZE is a power of two.
        mPos = mPos & (FILTER_SIZE - 1);
    }

    /**
     * Test speed and only change mSpeed if it is faster
     * @param sampleTime = the sample period.
     * @return true if speed was changed.
     */
    public boolean doMax(int sampleTime ) {
        float temp = sPeriodToSpeedFactor / sampleTime;
        
        // Example with a maximum of 5: one spike of 20 among zeros averages 5, which is not above
        // 5, so nothing changes; four samples of 8 in a row give averages of 2, 4 and 6, then
        // raise the maximum to 8 on the fourth call.
        if(temp> mSpeed) {
            mSpeedFilter[mPos] = temp;
        } else {
            mSpeedFilter[mPos] = 0;
        }
        mPos++;
        mPos = mPos & (FILTER_SIZE - 1);
        temp = 0;
        for(int i = 0; i<FILTER_SIZE;i++){
            temp += mSpeedFilter[i];
        }
        temp = temp / FILTER_SIZE;

        if(temp>mSpeed) {
            
            mSpeed = temp;
            return true;
        }
        return false;
    }

    /**
     * Test speed and only change mSpeed if it is faster
     * @param temp the speed to test
     *
     * @return true if speed was changed.
     */
    public boolean doMax(float temp ) {
        
        // Filters in the same way as the sample-period overload but takes the speed directly.
        if(temp> mSpeed) {
            mSpeedFilter[mPos] = temp;
        } else {
            mSpeedFilter[mPos] = 0;
        }
        mPos++;
        mPos = mPos & (FILTER_SIZE - 1);
        temp = 0;
        for(int i = 0; i<FILTER_SIZE;i++){
            temp += mSpeedFilter[i];
        }
        temp = temp / FILTER_SIZE;

        if(temp>mSpeed) {
            
            mSpeed = temp;
            return true;
        }
        return false;
    }

    public void doMax( SpeedMaxHelper other ) {
        // Takes the larger maximum as it is, without filtering and without updating this
        // instance's buffer or position.
        if(other.mSpeed>mSpeed) {
            mSpeed = other.mSpeed;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mPos;
        result = prime * result + Float.floatToIntBits(mSpeed);
        // Buffer contents and position are included, so two instances with equal maxima but
        // different recent samples are not equal and usually hash differently.
        result = prime * result + Arrays.hashCode(mSpeedFilter);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SpeedMaxHelper other = (SpeedMaxHelper) obj;
        if (mPos != other.mPos)
            return false;
        if (Float.floatToIntBits(mSpeed) != Float.floatToIntBits(other.mSpeed))
            return false;
        if (!Arrays.equals(mSpeedFilter, other.mSpeedFilter))
            return false;
        return true;
    }

}
