/*
 * Holds a per-minute rate twice: as a truncated int in mRate and as a float in mfRate. The rate is
 * computed from counts over a period, from one period alone, or set directly.
 * setRateFilteredPeriod damps sudden rises. equals, hashCode and toString look only at mRate, so
 * two helpers whose mfRate differ can still compare equal.
 */
package com.welmelio.android.ipbike.unithelper;

public class RatePerMinHelper extends UnitsHelperBase {

    /* Init
     * @param rate per minute
     */
    public RatePerMinHelper(final int rate) {
        super();
        mRate = rate;
        mfRate = rate;
    }
    
    /**
     * Three counts over a period of 2 give 90 and 90.0. A zero period gives 0 for both rather than
     * dividing.
     */
    public RatePerMinHelper(final int period, final int counts) {
    	super();
    	if (period == 0) {
    		mRate = 0;
    		mfRate = 0.0f;
    	} else {
    		mRate = (counts * 60) / period;
    		mfRate = ((float) counts * 60.0f) / (float) period;
    	}
    }
    
    /**
     * Copies only the int rate, so any fraction held in the source's mfRate is lost.
     */
    public RatePerMinHelper(final RatePerMinHelper rpmHelper) {
        this(rpmHelper.mRate);
    }
    
    public RatePerMinHelper() {
        super();
        mRate = 0;
        mfRate = 0.0f;
    }
    
    // Rate per minute
    private int mRate;
    private float mfRate;
    
    public void setRateDirect( int rate ) {
        mRate = rate;
        mfRate = rate;
    }
    
    public void setRatePeriod(final int period) {
        if (period == 0) {
            mRate = 0;
            mfRate = 0.0f;
        } else {
            // Counts one event per period, with the period in 1/1024 s units as the 1024*60
            // numerator implies. A period of 512 gives 120.
            mRate = (1024 * 60) / period;
            mfRate = (1024.0f * 60.0f) / (float) period;
        }
    	
    }
    
    public void setRateFilteredPeriod(final int rawPeriod) {
    	// Periods under 240 leave both fields unchanged. The limit of 240 matches a rate of 256
    	// per minute.
    	if (rawPeriod >= 240) {
            int newRate = (1024 * 60) / rawPeriod;
            if (newRate > mRate * 3 / 2) { // Damp a rate jump of more than 50%.
            	// For example, with mRate 100 and rawPeriod 400, newRate is 153, which exceeds
            	// 150, so mRate becomes 126 and mfRate 126.0. Drops in rate are taken at once.
            	mRate = (newRate + mRate) / 2;
            	mfRate = mRate;
            } else {
                mRate = newRate;
                mfRate = (1024.0f * 60.0f) / (float) rawPeriod;
            }
    	}
    }
    
    public void setRate( int period, int counts ) {
        if (period == 0) {
            mRate = 0;
        } else {
            mRate = (counts * 60) / period;
            mfRate = ((float) counts * 60.0f) / (float) period;
        }
    }

    public int getRate() {
        return mRate;
    }
    
	public float getfRate() {
		return mfRate;
	}
	  
    public String getRateString() {
        return getLongDigitString( mRate  );
    }
    
    public CharSequence getfRateString() {
    	return UnitsHelperBase.getPosFloat2DecimalString( mfRate );
    }

	@Override
	public String toString() {
		return "RatePerMinHelper [mRate=" + mRate + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mRate;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RatePerMinHelper other = (RatePerMinHelper) obj;
		if (mRate != other.mRate)
			return false;
		return true;
	}

	/**
	 * Sets only the int rate, so getfRate keeps its earlier value and can differ from getRate
	 * afterwards.
	 */
	public void setRate(final int rate) {
		mRate = rate;
		
	}
    
}
