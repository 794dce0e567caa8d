/*
 * Holds up to four heart-rate RR intervals as floats in seconds and packs them into one long for
 * storage. The count sits in bits 36-39 and the values, in 1/1024 s units, fill the bits below it
 * with the first value lowest. compress and decompress convert between mRr/mCount and mCompressed,
 * and getCompressed always repacks first. The FIT message, string and int-array methods all read
 * the unpacked values.
 */
package com.welmelio.android.ipbike.data;

import com.garmin.fit.HrvMesg;

public class RrRecord {

    public static final int MAX_RECS  = 4;
    public static final float FLOAT_SCALE = 1024.0f;

    protected float[] mRr;
    protected long mCompressed;
    protected int mCount = 0;

    public RrRecord() {
        mCompressed = 0;
        mRr = new float[MAX_RECS];
        clear();
    }

    public RrRecord(long compressed) {
        mRr = new float[MAX_RECS];
        mCompressed = compressed;
        decompress();
    }

    public void clear() {
        mCount = 0;
        mCompressed = 0;
    }


    public void decompress()
    {
        long temp = mCompressed;

        // The count is the top nibble; a stored count above MAX_RECS leaves the record empty.
        mCount = (int) ((temp >> 36)&0xf);

        // sanity check
        if (mCount > MAX_RECS) {
            mCount = 0;
            return;
        }

        // Up to three values get 12 bits each, so each can reach 4095/1024 s; four values must
        // share 36 bits, so each gets only 9.
        int bits = 12;
        if (mCount == 4) {
            bits = 9;
        }

        long mask = (1<<bits)-1;
        // count in bits 36-39, below it up to 4 rr values in 1/1024 units
        for (int i=0;i<mCount;i++) {
            mRr[i] = ((float)(temp&mask))/FLOAT_SCALE;
            temp >>= bits;
            // check for "carry"
            if ((mRr[i]<0.125)&&(mCount==4)) {
                mRr[i] += 0.5f;
            }
        }
    }

    public void compress()
    {
        if (mCount>MAX_RECS) {
            mCompressed = 0;
            return;
        }

        int bits = 12;
        if (mCount == 4) {
            bits = 9;
        }

        long mask = (1<<bits)-1;
        mCompressed = 0;

        // count in bits 36-39, below it up to 4 rr values in 1/1024 units
        for (int i=mCount-1;i>=0;i--) {
            mCompressed = (mCompressed<<bits)|(((long)(mRr[i]*1024)) & mask);

        }
        mCompressed = mCompressed | (((long)mCount) << 36);
    }

    public void insert(int[] rr) {
        int len = rr.length;
        if (mCount < 0)  mCount = 0;

        int target = mCount + len;

        // Values beyond MAX_RECS are dropped, so mCount never ends above MAX_RECS.
        for (int i=mCount,j = 0; (i < target)&&(i < MAX_RECS);i++,j++) {
            mRr[i] = ((float)rr[j])/FLOAT_SCALE;
            mCount++;
        }
    }
    public void insert(float rr) {
        if (mCount < MAX_RECS) {
            mRr[mCount] = rr;
            mCount++;
        }
    }

    public long getCompressed() {
        compress();
        return mCompressed;
    }

    public void setFromFit(HrvMesg rr) {
        int len = rr.getNumTime();

        // A message holding MAX_RECS or more times empties the record instead of keeping part of
        // it.
        if (len < MAX_RECS) {
            mCount = len;
            for (int i=0;i<len;i++) {
                mRr[i] = rr.getTime(i);
            }
        } else {
            mCount = 0;
            mCompressed = 0;
        }
    }

    public HrvMesg getFitMesg() {
        // With no values there is nothing to send, and null is returned.
        if (mCount > 0) {
            HrvMesg ret = new HrvMesg();
            for (int i=0;i<mCount;i++) {
                ret.setTime(i, mRr[i]);
            }
            ret.setLocalNum(mCount);
            return ret;
        }
        return null;
    }

    public void setFromCompressed(long rr) {
        mCompressed = rr;
        decompress();;
    }

    public String getString()
    {
        String ret = "[";
        for (int i=0;i<mCount;i++) {
            ret += (int)(mRr[i]*FLOAT_SCALE);
            if (i < mCount-1) {
                ret += " ";
            }
        }
        ret += "]";
        return ret;

    }

    /**
     * Always yields MAX_RECS fields, padded with empty ones: two values give "a,b,,", and none
     * gives ",,,".
     */
    public String getCsvString()
    {
        String ret = "";
        for (int i=0;i<mCount;i++) {
            ret += mRr[i];
            if (i < (MAX_RECS-1)) {
                ret += ",";
            }
        }
        for (int i = mCount;i<(MAX_RECS-1);i++) {
            if (i < (MAX_RECS-1)) {
                ret += ",";
            }
        }
        return ret;
    }

    /**
     * Values come back in 1/1024 s units; the result is null when the record is empty.
     */
    int[] getRrArray()
    {
        int[] ret = null;
        if (mCount > 0) {
            ret = new int[mCount];
            for (int i=0;i<mCount;i++) {
                ret[i] = (int)(mRr[i]*FLOAT_SCALE);
            }
            return ret;
        }
        return ret;
    }
}
