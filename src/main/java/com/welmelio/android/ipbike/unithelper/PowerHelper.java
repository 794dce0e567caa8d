/*
 * Holds power in whole watts and reports it either in the shared sPowerUnit or in a PowerUnit
 * given by ordinal. The value comes out as plain watts or as an integer percentage of the shared
 * sFtp or sCp. The int and String getters choose the unit the same way, and equality and hashing
 * use only mPower.
 */
package com.welmelio.android.ipbike.unithelper;

public class PowerHelper  extends UnitsHelperBase {

	
    // Init
    public PowerHelper(final int power) {
        super();
        mPower = power;
    }
    
    public PowerHelper(final PowerHelper powerHelper) {
        this(powerHelper.mPower);
    }
    
    public PowerHelper() {
        super();
        mPower = 0;
    }
    
    // power in watts
    protected int mPower;
    
    public void setPower( int power ) {
        mPower = power;
    }
    public int  getPower() {
        return mPower;
    }
    
    public int getPowerInUnits() {
		switch(sPowerUnit) {
		case PERCENT_FTP:
			// Uses integer math, so 250 W with sFtp 200 gives 125 and 190 W gives 95. sFtp must be
			// non-zero, or the division throws ArithmeticException.
			return (mPower * 100) / sFtp;
		case PERCENT_CP:
			return (mPower * 100) / sCp;
		case REAL:
		default:
			return mPower;
		}
	}
	
	/**
	 * Units is a PowerUnit ordinal, and a negative value falls back to the global sPowerUnit. An
	 * ordinal past the last constant throws ArrayIndexOutOfBoundsException.
	 */
	public int getPowerInUnits(final int Units) {
		if (Units >= 0) {
			final PowerUnit units = PowerUnit.values()[Units];
			switch(units) {
				case PERCENT_FTP:
					return (mPower * 100) / sFtp;
				case PERCENT_CP:
					return (mPower * 100) / sCp;
				case REAL:
				default:
					return mPower;
			}
		} else {
			return getPowerInUnits();
		}
	}
    
    public String getPowerString() {
        switch(sPowerUnit) {
        case REAL:
            return getShortDigitString( mPower  );
        case PERCENT_FTP:
            // The percentage is truncated: 333 W with sFtp 250 shows 133.
            return getShortDigitString( (mPower * 100) / sFtp );
        case PERCENT_CP:
            return getShortDigitString( (mPower * 100) / sCp );
		default:
	        return getShortDigitString( mPower  );
        }
    }
    
    public String getPowerStringUints(final int Units) {
		if (Units >= 0) {
			final PowerUnit units = PowerUnit.values()[Units];
			switch(units) {
			case REAL:
				return getShortDigitString( mPower  );
			case PERCENT_FTP:
				return getShortDigitString( (mPower * 100) / sFtp );
			case PERCENT_CP:
				return getShortDigitString( (mPower * 100) / sCp );
			}
		} else {
			return getPowerString();
		}
        // Reached when the selected constant has no case above, giving plain watts.
        return getShortDigitString( mPower  );
    }

	@Override
	public String toString() {
		return "PowerHelper [mPower=" + mPower + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mPower;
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
		PowerHelper other = (PowerHelper) obj;
		if (mPower != other.mPower)
			return false;
		return true;
	}
    
}
