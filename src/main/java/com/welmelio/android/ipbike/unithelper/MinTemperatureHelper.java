/*
 * Tracks a running minimum temperature. doMin stores a lower reading, or 999 otherwise, in a
 * one-slot filter and lowers mTemp to its average. The overload merges another helper's minimum.
 */
package com.welmelio.android.ipbike.unithelper;

public class MinTemperatureHelper extends TemperatureHelper {

	// Init
	public MinTemperatureHelper(final float mTemp) {
		super(mTemp);
		init();
	}

	public MinTemperatureHelper() {
		super();
		init();
	}

	// For temperature filtering.
	protected float [] mTempFilter;
	protected static final int FILTER_SIZE = 1;
	protected  int mPos;
	protected void init() {
		mTempFilter = new float[FILTER_SIZE];

		for (mPos = 0; mPos < FILTER_SIZE; mPos++) {
			mTempFilter[mPos] = 999.0f;
		}
		mPos=0;
		// A -999 left by the parent constructor becomes 999, so the first reading below 999
		// counts.
		if (mTemp==-999.0f) mTemp=999.0f;
	}

	public boolean doMin(float temp) {
		if (temp < mTemp) {
			mTempFilter[mPos] = temp;
		} else {
			mTempFilter[mPos] = 999.0f;
		}
		// mPos is reset to 0 on each call, the only slot while FILTER_SIZE is 1.
		mPos=0;
		float pr = 0;
		for (int i = 0; i < FILTER_SIZE; i++) {
			pr += mTempFilter[i];
		}
		pr /= FILTER_SIZE;
		if (pr < mTemp) {
			mTemp = pr;
			return true;
		}
		return false;
	}

	public void doMin(final MinTemperatureHelper minHelper) {
		if (minHelper.mTemp < mTemp) {
			mTemp = minHelper.mTemp;
		}
	}
}
