/*
 * Keeps a running maximum of the percentage stored by PercentageHelper, using the same one-slot
 * filter as MaxHcHelper: a sample above mPer is stored, any other is replaced by the -999 marker,
 * and the slot average becomes the new maximum only when it is higher.
 */
package com.welmelio.android.ipbike.unithelper;

public class MaxPercentageHelper extends PercentageHelper {

    protected final static int FILTER_SIZE = 1;
    protected float[] mPerFilter;

    protected int mPos;

    /**
     * Constructor
     *
     * @param per the per
     */
    public MaxPercentageHelper(float per) {
        super(per);
        init();
    }

    /**
     * Constructor
     *
     */
    public MaxPercentageHelper() {
        super();
        init();
    }

    protected void init() {
        mPerFilter = new float[FILTER_SIZE];
        for (mPos = 0; mPos < FILTER_SIZE; mPos++) {
            mPerFilter[mPos] = -999;
        }
        mPos = 0;
    }

    /**
     * get the max value of mPer and value.
     *
     * @param per 
     * @return true updated
     */
    public boolean doMax(float per) {
        boolean updated = false;
        if (per > mPer) {
            mPerFilter[mPos] = per;
        } else {
            mPerFilter[mPos] = -999;
        }

        mPos = 0;
        float val = 0;
        for (int i = 0; i < FILTER_SIZE; i++) {
            val += mPerFilter[i];
        }
        val = val / (float) FILTER_SIZE;
        if (val > mPer) {
            mPer = val;
            updated = true;
        }
        return updated;
    }

    /**
     * Merges another tracker's maximum into this one without touching the filter array or
     * reporting whether anything changed.
     */
    public void doMax(MaxPercentageHelper hr) {
        if (hr.mPer > mPer) {
            mPer = hr.mPer;
        }
    }

}
