/*
 * Tracks peak power smoothed over a four-slot ring buffer. doMax ignores readings at or above
 * mCutOff, which is 2000 unless setCutoff changes it. Each other reading fills the next slot with
 * itself if it beats mPower, or with 0, and mPower rises to the buffer average.
 */
package com.welmelio.android.ipbike.unithelper;

public class PowerMaxHelper extends PowerHelper {

	/**
	 * Init
	 * @param power
	 */
	public PowerMaxHelper(final int power) {
		super(power);
		init();
	}

	public PowerMaxHelper() {
		super();
		init();
	}
	
	protected void init() {
		mPowerFilter = new int[FILTER_SIZE];

		for (mPos = 0; mPos < FILTER_SIZE; mPos++) {
			mPowerFilter[mPos] = 0;
		}
		// The loop leaves mPos at 4, and masking with 3 wraps it back to 0.
		mPos &= (FILTER_SIZE - 1);
		mCutOff = 2000;
	}

	// For power filtering.
	protected int [] mPowerFilter;
	protected static final int FILTER_SIZE = 4;
	protected  int mPos;
	protected int mCutOff;
	
	/**
	 * @param hr
	 * @return true if value set updated
	 */
	public boolean doMax(final int hr) {
		if (hr < mCutOff) {
			if (hr > mPower) {
				mPowerFilter[mPos] = hr;
			} else {
				mPowerFilter[mPos] = 0;
			}
			// Masking with 3 cycles through slots 0 to 3. Starting from mPower 0, four readings of
			// 300 give averages 75, 150, 225 and 300, and each returns true; a single spike adds
			// only a quarter of its value.
			mPos = ((mPos + 1) & (FILTER_SIZE -1));
			int pr = 0;
			for (int i = 0; i < FILTER_SIZE; i++) {
				pr += mPowerFilter[i];
			}
			pr /= FILTER_SIZE;
			if (pr > mPower) {
				mPower = pr;
				return true;
			}
		}
		return false;
	}

	/**
	 * @param cut off above this we ignore
	 */
	public void setCutoff(final int cut) {
		mCutOff = cut;
	}

}
