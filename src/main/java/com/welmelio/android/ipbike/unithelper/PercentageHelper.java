/*
 * Holds one float ratio in mPer, set directly or as measure divided by coverage, and formats it as
 * text. The no-argument constructor stores -999, which both string methods turn into an empty
 * string because it lies outside 0 to 100. equals and hashCode look only at mPer.
 */
package com.welmelio.android.ipbike.unithelper;

public class PercentageHelper extends UnitsHelperBase {

    // Init
    public PercentageHelper(final float mPer) {
        super();
        this.mPer = mPer;
    }
    
    /**
     * Divides measure by coverage with no scaling. For example, measure 30 and coverage 120 give
     * 0.25. A zero in either argument gives 0 rather than a division.
     */
    public PercentageHelper(final int coverage, final double measure) {
        super();
        if ((measure != 0)&&(coverage != 0)) {
            double temp = measure;
            temp = temp / (double) coverage;
            mPer = (float) temp;
        } else {
            mPer = 0.0f;
        }
    }
    
    public PercentageHelper(final PercentageHelper perHelper) {
        this(perHelper.mPer);
    }
    
    public PercentageHelper() {
        super();
        mPer = -999.0f;
    }

    // Percentage
    protected float mPer;
    
    public void setPer( float per ) {
        mPer = per;
    }
    
    public void setPer( int coverage, double measure ) {
        if ((measure != 0)&&(coverage != 0)) {
            double temp = measure;
            temp = temp / (double) coverage;
            mPer = (float) temp;
        } else {
            mPer = 0.0f;
        }
    }

    public float getPer() {
        return mPer;
    }

    public float getPerInUnits() {
        return mPer;
    }

    public String getPercentageString() {
        if((mPer >= 0.0f)&&(mPer <= 100.0f)) {
            return UnitsHelperBase.getFloatString( mPer  );
        } else {
            return "";
        }
    }
    
    /**
     * The cast truncates toward zero, so 99.9 shows as 99.
     */
    public String getIntPercentageString() {
        if((mPer >= 0.0f)&&(mPer <= 100.0f)) {
            return UnitsHelperBase.getShortDigitString( (int) mPer  );
        } else {
            return "";
        }
    }

    @Override
	public String toString() {
		return "PercentageHelper [mPer=" + mPer + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(mPer);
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
		// Needs an exact class match, so a MinPercentageHelper never equals a PercentageHelper
		// holding the same value.
		if (getClass() != obj.getClass())
			return false;
		PercentageHelper other = (PercentageHelper) obj;
		// Compares bit patterns, matching hashCode. This means NaN equals NaN, while 0.0 and -0.0
		// differ.
		if (Float.floatToIntBits(mPer) != Float.floatToIntBits(other.mPer))
			return false;
		return true;
	}

	/**
	 * getPerInUnits returns mPer unchanged, so no conversion is applied in this direction either.
	 */
	public void setFromUnits(final float measure) {
		mPer = measure;
	}
    
}
