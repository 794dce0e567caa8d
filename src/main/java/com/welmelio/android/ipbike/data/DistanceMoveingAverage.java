package com.welmelio.android.ipbike.data;

import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;

import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moving average over the last mAverageOver metres of the trip rather than a time window.
 * As an average the values are time weighted (getAverage); otherwise they are wheel
 * revolutions, summed and turned into a speed by getSpeed as in SpeedAverage.
 */
public class DistanceMoveingAverage {
    private static final Logger Logger = LoggerFactory
            .getLogger(DistanceMoveingAverage.class);

    protected String mName;
    protected int mAverageOver;
    protected int mDefPeriod;
    protected int mMinEntries;
    protected boolean mIsAverage;

    // each entry: time gap, value sum, trip distance.
    protected ArrayDeque<long[]> mList = new ArrayDeque<long[]>();
    protected long mTotalValue;
    protected long mTotalTime;
    protected long mLastInTime;

    /**
     * @param name       for the log.
     * @param metres     distance to average over.
     * @param defPeriod  ms assumed for the first sample.
     * @param minEntries samples always kept.
     * @param isAverage  true for a time weighted average, false for revolutions to speed.
     */
    public DistanceMoveingAverage(String name, int metres, int defPeriod, int minEntries, boolean isAverage) {
        mName = name;
        mAverageOver = metres;
        mDefPeriod = defPeriod;
        mMinEntries = minEntries;
        mIsAverage = isAverage;
        reset();
    }

    synchronized protected void reset() {
        Logger.trace("{} reset", mName);
        mList.clear();
        mTotalValue = 0;
        mTotalTime = 0;
        mLastInTime = -1;
    }

    synchronized protected void insert(long inTime, int inValue, int inDistance) {
        long gap = mDefPeriod;
        if (mLastInTime > 0) {
            gap = inTime - mLastInTime;
        }
        mLastInTime = inTime;
        long value = mIsAverage ? inValue * gap : inValue;
        mList.addLast(new long[] {gap, value, inDistance});
        mTotalValue += value;
        mTotalTime += gap;

        // drop the oldest while they lie further back than the distance.
        while ((mList.size() > mMinEntries) && (inDistance - mList.peekFirst()[2] > mAverageOver)) {
            long[] old = mList.removeFirst();
            mTotalTime -= old[0];
            mTotalValue -= old[1];
        }
    }

    synchronized protected int getAverage() {
        if (mTotalTime > 0) {
            return (int) (mTotalValue / mTotalTime);
        }
        return 0;
    }

    synchronized protected double getSpeed() {
        if (mTotalTime > 0) {
            return (((double) mTotalValue) * UnitsHelperBase.getsWheelMm()) / ((double) mTotalTime);
        }
        return 0;
    }
}
