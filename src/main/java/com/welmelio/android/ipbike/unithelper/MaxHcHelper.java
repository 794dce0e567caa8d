/*
 * Tracks a running maximum of the value held in HcHelper. doMax stores each sample that beats the
 * current maximum in a filter array, marks any other sample with -999, averages the array and
 * raises mHc only when that average is higher; with one slot the average is just the stored
 * sample.
 */
package com.welmelio.android.ipbike.unithelper;

public class MaxHcHelper extends HcHelper {

    protected final static int FILTER_SIZE = 1;
    protected float[] mHcFilter;

    protected int mPos;

    /**
     * Constructor
     *
     * @param hr the hr
     */
    public MaxHcHelper(float hr) {
        super(hr);
        init();
    }

    /**
     * Constructor
     *
     */
    public MaxHcHelper() {
        super();
        init();
    }

    protected void init() {
        mHcFilter = new float[FILTER_SIZE];
        for (mPos = 0; mPos < FILTER_SIZE; mPos++) {
            mHcFilter[mPos] = -999;
        }
        mPos = 0;
    }

    /**
     * get the max value of mHc and value.
     *
     * @param hr 
     * @return true updated
     */
    public boolean doMax(float hr) {
        boolean updated = false;
        // Example: from the default -999, doMax(120) stores 120, raises mHc to 120 and returns
        // true; a later doMax(100) stores -999 and returns false.
        if (hr > mHc) {
            mHcFilter[mPos] = hr;
        } else {
            mHcFilter[mPos] = -999;
        }

        mPos = 0;
        float val = 0;
        for (int i = 0; i < FILTER_SIZE; i++) {
            val += mHcFilter[i];
        }
        val = val / (float) FILTER_SIZE;
        if (val > mHc) {
            mHc = val;
            updated = true;
        }
        return updated;
    }

    public void doMax(MaxHcHelper hr) {
        if (hr.mHc > mHc) {
            mHc = hr.mHc;
        }
    }

}
