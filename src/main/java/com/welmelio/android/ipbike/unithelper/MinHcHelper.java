/*
 * Tracks a running minimum. doMin keeps a reading only when it is below mHc, stores 999 otherwise,
 * and lowers mHc to the one-slot filter average. The overload merges another helper's minimum.
 */
package com.welmelio.android.ipbike.unithelper;

public class MinHcHelper extends HcHelper {

	// Init
	public MinHcHelper(final float mHc) {
		super(mHc);
		init();
	}

	public MinHcHelper() {
		super();
		init();
	}

	// For minimum filtering.
	protected float [] mHcFilter;
	protected static final int FILTER_SIZE = 1;
	protected  int mPos;
	protected void init() {
		mHcFilter = new float[FILTER_SIZE];

		for (mPos = 0; mPos < FILTER_SIZE; mPos++) {
			mHcFilter[mPos] = 999.0f;
		}
		mPos=0;
		// A stored -999 becomes 999, so the first reading below 999 becomes the minimum.
		if (mHc==-999.0f) mHc=999.0f;
	}

	public boolean doMin(float hc) {
		if (hc < mHc) {
			mHcFilter[mPos] = hc;
		} else {
			mHcFilter[mPos] = 999.0f;
		}
		// Slot 0 is the only slot while FILTER_SIZE is 1.
		mPos=0;
		float pr = 0;
		for (int i = 0; i < FILTER_SIZE; i++) {
			pr += mHcFilter[i];
		}
		pr /= FILTER_SIZE;
		if (pr < mHc) {
			mHc = pr;
			return true;
		}
		return false;
	}

	public void doMin(final MinHcHelper minHelper) {
		if (minHelper.mHc < mHc) {
			mHc = minHelper.mHc;
		}
	}
}
