/*
 * Tracks a running maximum temperature. doMax stores a reading in a one-slot filter only when it
 * beats the current maximum and raises mTemp to the filter average. The overload taking another
 * helper merges that helper's maximum.
 */
package com.welmelio.android.ipbike.unithelper;

public class MaxTemperatureHelper extends TemperatureHelper {

	// Init
	public MaxTemperatureHelper(final float mTemp) {
		super(mTemp);
		init();
	}

	public MaxTemperatureHelper() {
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
			mTempFilter[mPos] = -999.0f;
		}
		mPos=0;
	}

	public boolean doMax(float temp) {
		if (temp > mTemp) {
			mTempFilter[mPos] = temp;
		} else {
			mTempFilter[mPos] = -999.0f;
		}
		// With FILTER_SIZE 1 the mask is 0, so mPos stays 0 and the average is just this slot. For
		// example, with mTemp 20 a reading of 22.5 sets 22.5 and returns true, while 18 stores
		// -999 and returns false.
		mPos = ((mPos + 1) & (FILTER_SIZE -1));
		float pr = 0;
		for (int i = 0; i < FILTER_SIZE; i++) {
			pr += mTempFilter[i];
		}
		pr /= FILTER_SIZE;
		if (pr > mTemp) {
			mTemp = pr;
			return true;
		}
		return false;
	}

	public void doMax(final MaxTemperatureHelper maxHelper) {
		if (maxHelper.mTemp > mTemp) {
			mTemp = maxHelper.mTemp;
		}
	}
}
