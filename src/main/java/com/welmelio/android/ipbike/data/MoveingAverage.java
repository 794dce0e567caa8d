/*
 * Keeps a time-weighted moving average of integer samples over a window of mAverageOver time
 * units, plus the highest average seen once the window has filled. Each insert weights its value
 * by the gap since the previous sample (mDefPeriod for the first), adds value times gap and the
 * gap to running totals, and stores the sample in a ring inside mList between mDelete and mInsert.
 * When the summed time passes the window, the oldest samples are removed, each subtracting the
 * weight it added. getAverage divides the totals with integer truncation. An optional CSV trace
 * records every insert between initLogging and StopLogging.
 */
package com.welmelio.android.ipbike.data;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveingAverage {
    private static final Logger Logger = LoggerFactory
            .getLogger(MoveingAverage.class);

    /**
     * Window length, in the same time units as the times passed to insert.
     */
    protected long mAverageOver;
    /**
     * Gap assumed for the first sample after a reset; it also sizes the ring.
     */
    protected int mDefPeriod;
    protected long mTotalValue = 0;
    protected long mTotalTime = 0;
    protected int mDelete;
    protected int mInsert;

    /**
     * Highest ring index: indices wrap to 0 after passing it, giving mMaxSize + 1 slots, and it
     * grows by one when insert finds the ring full.
     */
    protected int mMaxSize;

    /**
     * Time of the newest sample, or -1 when empty; zero or less counts as no previous sample.
     */
    protected long mLastInTime;
    /**
     * Time of the last sample removed from the window, start of the next removed sample's
     * interval.
     */
    protected long mLastOutTime;
    /**
     * Set the first time samples are trimmed, i.e. once the window has been covered; until then
     * mMax is not updated.
     */
    protected boolean mBeenFull;

    /**
     * Largest average since resetMax; reset leaves it alone.
     */
    protected int mMax;
    public class TimedData {
        long mTime = 0;
        int mValue = 0;

        TimedData() {
        }

        TimedData(long inTime, int inValue) {
            mTime = inTime;
            mValue = inValue;
        }

        public void set(long inTime, int inValue) {
           mTime = inTime;
           mValue = inValue;
        }
        @Override
        public String toString() {
            return Long.toString(mTime) + " :" + Integer.toString(mValue);
        }
    } ;

    protected ArrayList<TimedData> mList;

    protected File mAllFile = null;
    protected PrintWriter mAllWriter = null;

    protected MoveingAverage(long inAverageOver, int inDefaultPeriod ) {
        mAverageOver = inAverageOver;
        mDefPeriod = inDefaultPeriod;

        // E.g. 5000 / 1000 gives 5, so six slots; a default period of zero throws
        // ArithmeticException.
        mMaxSize = (int) (mAverageOver / mDefPeriod);
        mList = new ArrayList<TimedData>(mMaxSize);

        mMax = 0;
        reset();
        resetMax();
    }

    public void initLogging(String inOtherInfo) {
        FileOutputStream fileStream = null;
        BufferedOutputStream bufferedStream = null;

        mAllFile = IpBikeApplication.GetNewTempFile(".csv", inOtherInfo);
        if (mAllFile != null) {
            try {
                // Passing false truncates any existing file.
                fileStream = new FileOutputStream(mAllFile, false);
                bufferedStream = new BufferedOutputStream(fileStream);
                Logger.debug("MoveingAverage :{}", mAllFile.getPath());
            } catch (IOException e) {
                Logger.error("File error :{}", mAllFile.getPath(), e);
                bufferedStream = null;
                AnaliticsWrapper
                        .caughtExceptionHandeler(e, "MoveingAverage",
                                "allfile error open", new String[] {
                                        "mAllFile.getPath :" + mAllFile.getPath() });
            }
        }
        // Any earlier writer is dropped here without being closed, and stays null if opening
        // failed.
        mAllWriter = null;
        if (bufferedStream != null) {
            mAllWriter = new PrintWriter(bufferedStream);
        }
    }

    public void StopLogging() {
        if (mAllWriter != null) {
            // Closing flushes the buffered CSV rows.
            mAllWriter.close();
            mAllWriter = null;
        }
    }

    /**
     * Clears totals, indices and the full flag but keeps mList objects for reuse.
     */
    synchronized protected void reset() {
        mTotalValue = 0;
        mTotalTime = 0;

        mInsert = 0;
        mDelete = 0;

        mLastInTime = -1;
        mLastOutTime = -1;

        mBeenFull = false;
    }


    protected void resetMax() {
        mMax = 0;
    }

    synchronized protected void insert(long inTime, int inValue) {
        // Do we have a previous time stamp.
        int bigger_then_default = 0;
        // Both indices are also equal right after a reset, so a previous time is needed to tell a
        // full ring from an empty one.
        boolean ring_full = (mInsert == mDelete) && (mLastInTime > 0);
        if (mLastInTime <= 0) {
            // No so make one up.
            mLastOutTime = inTime - mDefPeriod;
            // Paired with mLastOutTime above, the first sample's later removal subtracts this same
            // gap.
            bigger_then_default = mDefPeriod;
        } else {
            // Use the gap since the last one.
            bigger_then_default = (int)(inTime - mLastInTime);
        }
        if (mAllWriter != null) {
            mAllWriter.format("%s,%s,%s,%s,", mInsert, inTime, inValue,
                    bigger_then_default);
        }
        // Integer product, e.g. value 120 over a gap of 1000 adds 120000 to mTotalValue and 1000
        // to mTotalTime.
        int mult = inValue * bigger_then_default;
        // Store last time
        mLastInTime = inTime;

        // Sum in total
        mTotalValue += mult;

        // Sum in total time
        mTotalTime += bigger_then_default;

        // Insert new member potential overflow.
        TimedData new_member = null;
        // Reuses an existing slot object; past the list's end a new one is added.
        if (mInsert < mList.size()) {
            new_member = mList.get(mInsert);
        }
        // When insert has caught up with delete on a non-empty ring, that slot still holds a live
        // entry. A new entry is added there instead, which shifts later entries up, so delete and
        // the ring size move up by one.
        if ((new_member == null)||ring_full) {
            new_member = new TimedData(inTime, inValue);
            mList.add(mInsert, new_member);
            if (ring_full) {
                mDelete++;
                mMaxSize++;
            }
        } else {
            new_member.set(inTime, inValue);
        }
        // Next insert point
        mInsert++;
        // With mMaxSize 5, index 5 is used and the next insert goes to 0.
        if (mInsert > mMaxSize) {
            mInsert = 0;
        }
        // Log the weighted value and totals
        if (mAllWriter != null) {
           mAllWriter.format("%s,%s,%s", mult, mTotalValue, mTotalTime);
        }

        // Are we over length?
        int print_extra = 0;
        // With a 5000 window and samples 1000 apart from time 1000, the sixth sample makes 6000,
        // so the first sample is removed (1000 minus 0) and 5000 remains.
        while (mTotalTime > mAverageOver) {
            mBeenFull = true;
            // mList must be valid must be after first insert.
            TimedData old_entry = mList.get(mDelete);
            // This interval equals the gap the sample was weighted by when inserted, so the totals
            // stay consistent.
            long old_entry_time = old_entry.mTime - mLastOutTime;
            mLastOutTime = old_entry.mTime;
            mTotalValue -= old_entry_time * old_entry.mValue;
            // Remove the old entry's time from the total
            mTotalTime -= old_entry_time;

            mDelete++;
            if (mDelete > mMaxSize) {
                mDelete = 0;
            }
            if (mAllWriter != null) {
                print_extra++;
                mAllWriter.format(",%s,%s", -old_entry_time,
                        -(old_entry_time * old_entry.mValue));
            }
            // Have we reached the last entry?
            if (mDelete == mInsert) {
                if (mAllWriter != null) {
                    mAllWriter.format("\n");
                }
                // The new sample was removed too, e.g. when one gap alone exceeds the window; all
                // state restarts except mMax.
                reset();
                return;
            }
        }
        // Only averages over a full window count toward the maximum, so an early short window
        // cannot set it.
        int average = getAverage();
        if ((mBeenFull)&&(average > mMax)) {
            mMax = average;
        }
        if (mAllWriter != null) {
            // Pads to three removal pairs so rows keep aligned columns.
            while (print_extra < 3) {
                mAllWriter.format(",,");
                print_extra++;
            }
        }
        if (mAllWriter != null) {
            mAllWriter.format(",%s,%s,%s\n", mTotalValue, mTotalTime,
                    average);
        }

    }
    protected int getMax() {
        return mMax;
    }

    /**
     * Integer division truncates toward zero, e.g. 359999 / 3000 gives 119; an empty window gives
     * 0.
     */
    protected int getAverage() {
        if (mTotalTime > 0) {
            return (int)(mTotalValue/mTotalTime);
        }
        return 0;
    }

    /**
     * Float division keeps the fraction the integer average drops before scaling.
     */
    protected float getScaledFloatAverage(float scale) {
        if (mTotalTime > 0) {
            return scale * (float)((float)mTotalValue/(float)mTotalTime);
        }
        return 0;
    }

}
