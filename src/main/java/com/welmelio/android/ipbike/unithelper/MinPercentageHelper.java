/*
 * Tracks a running minimum of mPer. doMin stores a lower reading, or 999 for any other, in a
 * one-slot filter and lowers mPer to the filter average. The overload merges another helper's
 * minimum.
 */
package com.welmelio.android.ipbike.unithelper;

public class MinPercentageHelper extends PercentageHelper {

	// Init
	public MinPercentageHelper(final float mPer) {
		super(mPer);
		init();
	}

	public MinPercentageHelper() {
		super();
		init();
	}

	// For percentage filtering.
	protected float [] mPerFilter;
	protected static final int FILTER_SIZE = 1;
	protected  int mPos;
	protected void init() {
		mPerFilter = new float[FILTER_SIZE];

		for (mPos = 0; mPos < FILTER_SIZE; mPos++) {
			mPerFilter[mPos] = 999.0f;
		}
		mPos=0;
		// Turns a stored -999 into 999 so that any later reading below 999 is taken.
		if (mPer==-999.0f) mPer=999.0f;
	}

	public boolean doMin(float per) {
		if (per < mPer) {
			mPerFilter[mPos] = per;
		} else {
			mPerFilter[mPos] = 999.0f;
		}
		mPos=0;
		float pr = 0;
		for (int i = 0; i < FILTER_SIZE; i++) {
			pr += mPerFilter[i];
		}
		// Dividing by 1 leaves the slot as is. For example, with mPer 999 a reading of 40.5 gives
		// 40.5 and returns true.
		pr /= FILTER_SIZE;
		if (pr < mPer) {
			mPer = pr;
			return true;
		}
		return false;
	}

	public void doMin(final MinPercentageHelper minHelper) {
		if (minHelper.mPer < mPer) {
			mPer = minHelper.mPer;
		}
	}
}
