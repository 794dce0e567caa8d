package com.welmelio.android.ipbike.data;

/**
 * holder for a count, a value, a sample count and a last sequence number.
 *
 */
class IppActivity$BCRecord {
    protected int count;
    protected float value;
    protected int samples;
    protected int lastSeq;

    /**
     * Sets nothing, so lastSeq stays 0 rather than -1 until clear() is called.
     */
    IppActivity$BCRecord(IppActivity activity) {
    }

    /**
     *  set count, value and samples to zero, set to -1 seq.
     */
    public void clear() {
        count = 0;
        value = 0;
        samples = 0;
        lastSeq = -1;
    }
}
