/*
 * Tracks a peak rate smoothed over a four-slot ring buffer, fed either with a period through doMax
 * or with a ready rate through doMaxRate. Rates at or above mBadCutoff are dropped, and the others
 * fill the next slot as in the other max helpers. The peak rises to the buffer average through
 * setRate, which leaves the float rate untouched. The heart-rate string methods show the peak
 * as-is or as a percentage of sHrMax.
 */
package com.welmelio.android.ipbike.unithelper;

public class RatePerMinMaxHelper extends RatePerMinHelper {

	/**
	 * Init
	 * @param rate
	 */
	public RatePerMinMaxHelper(final int rate) {
		super(rate);
		init();
	}

	public RatePerMinMaxHelper(final int period, final int count) {
		super(period, count);
		init();
	}

	public RatePerMinMaxHelper() {
		super();
		init();
	}
	
	protected void init() {
		mRateFilter = new int[FILTER_SIZE];

		for (mPos = 0; mPos < FILTER_SIZE; mPos++) {
			mRateFilter[mPos] = 0;
		}
		// The loop leaves mPos at 4, and masking with 3 wraps it to 0.
		mPos &= (FILTER_SIZE - 1);
		mBadCutoff = 239; // any rate at or above this is dropped
	}

	// For heart rate filtering.
	protected int [] mRateFilter;
	protected static final int FILTER_SIZE = 4;
	protected  int mPos;
	protected int mBadCutoff;
	
	
	public boolean doMax(final int period) {
		if (period != 0) {
			// A period of 512 gives a rate of 120. From a peak of 0, four such periods give
			// averages 30, 60, 90 and 120, and each returns true.
			final int rate = (60 * 1024)/ period;
			if (rate < mBadCutoff) {
				// A rate equal to the peak still fills its slot; only a lower rate stores 0.
				if (rate >= getRate()) {
					mRateFilter[mPos] = rate;
				} else {
					mRateFilter[mPos] = 0;
				}
				mPos = ((mPos + 1) & (FILTER_SIZE -1));
				int pr = 0;
				for (int i = 0; i < FILTER_SIZE; i++) {
					pr += mRateFilter[i];
				}
				pr /= FILTER_SIZE;
				if (pr > getRate()) {
					setRate(pr);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the same filter and slot position as doMax, so calls to the two methods can be mixed on
	 * one buffer.
	 */
	public boolean doMaxRate(final int rate) {
		if (rate < mBadCutoff) {
			if (rate >= getRate()) {
				mRateFilter[mPos] = rate;
			} else {
				mRateFilter[mPos] = 0;
			}
			mPos = ((mPos + 1) & (FILTER_SIZE -1));
			int pr = 0;
			for (int i = 0; i < FILTER_SIZE; i++) {
				pr += mRateFilter[i];
			}
			pr /= FILTER_SIZE;
			if (pr > getRate()) {
				setRate(pr);
				return true;
			}
		}
		return false;
	}

	/**
	 * @param cut any rate at or above this is dropped
	 */
    public void setCutoff(final int cut) {
        mBadCutoff = cut;
    }
    
    public String getHeartRateStringUints(final int Units) {
		if (Units >= 0) {
			// Units is an HrUnits ordinal. Any value other than REAL shows an integer percentage
			// of sHrMax, so 150 with sHrMax 190 gives 78. A negative Units falls back to
			// getRateString.
			final HrUnits units = HrUnits.values()[Units];
			if (units == HrUnits.REAL) {
				return getLongDigitString(getRate());
			} else {
				return getShortDigitString(100 * getRate()/ UnitsHelperBase.sHrMax);
			}
		} else {
			return getRateString();
		}
    }
    
    public String getHeartRatePercentString() {
    	return getShortDigitString(100 * getRate()/ UnitsHelperBase.sHrMax);
    }

}
