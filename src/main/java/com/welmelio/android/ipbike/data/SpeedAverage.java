package com.welmelio.android.ipbike.data;

import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;

/**
 * Moving total of wheel revolutions over the time window. getSpeed gives revolutions times wheel
 * size over the ms in the window. Example: 3 revolutions, 2100 and 1000 ms give 6.3.
 */
public class SpeedAverage extends MoveingAverage {




    /**
     * @param ms Average for this many ms.
     * @param wheelCirMm approximate circumference of wheel in mm
     */
    protected SpeedAverage(long ms, int wheelCirMm) {
        super(ms,wheelCirMm);
    }

    /**
     * insert one revelution and time stamp keeping the list within desired
     * time period and sum of data properly up to date.
     *
     * @param pTime
     *            ms since whatever.
     * @param count
     *            revolutions.
     */
    @Override
    protected void insert(final long pTime, final int count) {
        int deltaTime;
        // The first sample has no previous time, so mDefPeriod is assumed. mLastOutTime is set
        // that far back so that the first deletion subtracts a matching span.
        if (mLastInTime <= 0) {
            deltaTime = mDefPeriod;
            mLastOutTime = pTime - mDefPeriod;
        } else {
            deltaTime = (int) (pTime - mLastInTime);
        }
        if (mAllWriter != null) {
            mAllWriter.format("%s,%s,%s,%s,", mInsert, pTime, count, deltaTime);
        }
        boolean ring_full = (mInsert == mDelete) && (mLastInTime > 0);
        mLastInTime = pTime;
        mTotalValue += count;
        mTotalTime += deltaTime;

        TimedData entry = null;
        if (mInsert < mList.size())
            entry = mList.get(mInsert);

        // A slot is overwritten unless insert has caught up with delete on a non-empty ring.
        // Then a new entry is inserted at mInsert, and delete and the ring size move up by one.
        if ((entry != null)&&!ring_full) {
            entry.set(pTime, count);
        } else {
            entry = new TimedData(pTime, count);
            mList.add(mInsert, entry);
            if (ring_full) {
                mDelete++;
                mMaxSize++;
            }
        }
        mInsert++;
        // Both ring indexes run from 0 to mMaxSize inclusive before they wrap.
        if (mInsert > mMaxSize) {
            mInsert = 0;
        }
        if (mAllWriter != null) {
            mAllWriter.format("%s,%s,%s", count, mTotalValue, mTotalTime);
        }
        int i = 0;
        // Delete from end until desired period in the list.
        while (mTotalTime > mAverageOver) {
            final TimedData toDelete = mList.get(mDelete);
            final long timeToDelete = toDelete.mTime - mLastOutTime;
            mLastOutTime = toDelete.mTime;
            mTotalValue -= toDelete.mValue;
            mTotalTime -= timeToDelete;
            mDelete++;
            if (mDelete > mMaxSize) {
                mDelete = 0;
            }
            if (mAllWriter != null) {
                i++;
                mAllWriter.format(",%s,%s", -timeToDelete, -toDelete.mValue);
            }
            // Once the ring is empty all totals start again from reset.
            if (mDelete == mInsert) {
                // Array Zero length
                if (mAllWriter != null) {
                    mAllWriter.format("\n");
                }
                reset();
                return;
            }
        }
        if (mAllWriter != null) {
            // pad out to 4 long.
            while (i < 2) {
                mAllWriter.format(",,");
                i++;
            }
        }
        if (mAllWriter != null) {
            mAllWriter.format(",%s,%s,%s\n", mTotalValue, mTotalTime, getAverage());
        }
    }

    protected double getSpeed() {
        // A zero mTotalTime gives NaN or Infinity, not an exception.
        return (((double)mTotalValue) * UnitsHelperBase.getsWheelMm()) / ((double)mTotalTime);
    }

}
