package com.welmelio.android.ipbike.unithelper;

import java.util.Arrays;

/**
 * speed min class a special version of speed that retains a minimum.
 *
 */
public class SpeedMinHelper extends SpeedHelper {
    
    /**
     * Ring buffer of the last two candidates. mPos wraps with a mask, so FILTER_SIZE must stay a
     * power of two.
     */
    protected float[] mSpeedFilter;
    protected int mPos;
    protected final static int FILTER_SIZE=2;
    
    public SpeedMinHelper(float speed) { 
        super(speed);
        init();
    }

    public SpeedMinHelper(int sampleTime) { 
        super(sampleTime );
        init();
    }
    
    public SpeedMinHelper(int time,int distance) { 
        super(time ,distance );
        init();
    }
    
    public SpeedMinHelper(int time,float distance) { 
        super(time ,distance );
        init();
    }

    public SpeedMinHelper() { 
        super();
        init();
    }
    
    protected void init() {
        mSpeedFilter = new float[FILTER_SIZE];
        mPos = 0;
        while(mPos < FILTER_SIZE) {
            mSpeedFilter[mPos] = Float.POSITIVE_INFINITY;
            mPos++;
        }
        // The loop leaves mPos at FILTER_SIZE, and the mask resets it to 0.
        mPos = mPos & (FILTER_SIZE - 1);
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
        SpeedMinHelper other = (SpeedMinHelper) obj;
        if (mPos != other.mPos)
            return false;
        if (Float.floatToIntBits(mSpeed) != Float.floatToIntBits(other.mSpeed))
            return false;
        if (!Arrays.equals(mSpeedFilter, other.mSpeedFilter))
            return false;
        return true;
    }

    /**
     * Test speed and only change mSpeed if it is Smaller
     * @param temp the speed to test
     *
     * @return true if speed was changed.
     */
    public boolean doMin(float temp ) {
        
        // Every sample enters the filter as it is. The minimum becomes the average of
        // the last two entries whenever that average is lower than the current minimum.
        if(temp< mSpeed) {
            mSpeedFilter[mPos] = temp;
        } else {
            mSpeedFilter[mPos] = temp;
        }
        mPos++;
        mPos = mPos & (FILTER_SIZE - 1);
        temp = 0;
        for(int i = 0; i<FILTER_SIZE;i++){
            temp += mSpeedFilter[i];
        }
        temp = temp / FILTER_SIZE;

        if(temp<mSpeed) {
            
            mSpeed = temp;
            return true;
        }
        return false;
    }

    public void doMin( SpeedMinHelper other ) {
        // Merges another minimum and leaves the filter buffer unchanged.
        if(other.mSpeed<mSpeed) {
            mSpeed = other.mSpeed;
        }
    }
}
