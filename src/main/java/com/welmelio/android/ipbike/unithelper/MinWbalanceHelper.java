/*
 * Both doMin methods raise mWbalance whenever the input is larger, so the stored value is a
 * running maximum. The default constructor starts it at INITAL_WBAL_MAX. The one-slot filter holds
 * either the new larger reading or 0.
 */
package com.welmelio.android.ipbike.unithelper;

public class MinWbalanceHelper extends WbalanceHelper {

	public static final int INITAL_WBAL_MAX = 0;
	
	// Init

	public MinWbalanceHelper(final WbalanceHelper wbal) {
		super(wbal);
		init();
	}

	public MinWbalanceHelper(final int mWbal) {
		super(mWbal);
		init();
	}

	public MinWbalanceHelper() {
		super();
		mWbalance = INITAL_WBAL_MAX;
		init();
	}

	// For W balance filtering.
	protected int [] mWbalFilter;
	protected static final int FILTER_SIZE = 1;
	protected  int mPos;
	protected void init() {
		mWbalFilter = new int[FILTER_SIZE];

		for (mPos = 0; mPos < FILTER_SIZE; mPos++) {
			mWbalFilter[mPos] = 0;
		}
		mPos=0;
	}

	public boolean doMin(int wbal) {
		if (wbal > mWbalance) {
			mWbalFilter[mPos] = wbal;
		} else {
			mWbalFilter[mPos] = 0;
		}
		mPos=0;
		// For example, with mWbalance 0 a reading of 1500 sets 1500 and returns true; a reading of
		// -200 stores 0 and returns false.
		int pr = mWbalFilter[0];
		if (pr > mWbalance) {
			mWbalance = pr;
			return true;
		}
		return false;
	}

	public void doMin(final MinWbalanceHelper maxHelper) {
		if (maxHelper.mWbalance > mWbalance) {
			mWbalance = maxHelper.mWbalance;
		}
	}
}
