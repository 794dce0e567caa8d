/*
 * Holds a pressure value and converts it with factors shared through UnitsHelperBase. Reading
 * multiplies by sToPressureFactor, or by an entry of sToPressureFactorArray chosen by index, and
 * setFromUnits divides by sToPressureFactor to go back. The string methods format the converted
 * value, and equals and hashCode use only mPressure.
 */
package com.welmelio.android.ipbike.unithelper;

import java.util.Locale;

public class PressureHelper extends UnitsHelperBase {
    
    // Init
    public PressureHelper(final float pressure) {
        super();
        mPressure = pressure;
    }
    
    public PressureHelper(final PressureHelper pressureHelper) {
        this(pressureHelper.mPressure);
    }
    
    public PressureHelper() {
        super();
        mPressure = 0;
    }
    
    protected float mPressure;
    
    public void setPressure( float pressure ) {
        mPressure = pressure;
    }
    
    public float getPressure() {
        return mPressure;
    }
    
    public float getPressureInUnits() {
        return mPressure * sToPressureFactor;
    }

	public float getPressureInUnits(final int Units) {
		if (Units < 0) {
			return getPressureInUnits();
		} else {
			// Units indexes sToPressureFactorArray directly, so it must lie inside that array.
			return mPressure * sToPressureFactorArray[Units];
		}
	}
    
    public String getPressureString() {
    	final float calculatedPressure = getPressureInUnits();
        // Locale.US keeps '.' as the decimal separator whatever the device locale, so 2.5 formats
        // as "2.50".
        return String.format(Locale.US, "%.2f", calculatedPressure );
    } 
    
    public String getPressureStringFromUnit(final int Units) {
		if (Units < 0) {
			return getNegFloatString(getPressureInUnits());
		} else {
	    	final float calculatedPressure = mPressure * sToPressureFactorArray[Units];
	        return getNegFloatString( calculatedPressure );
		}
	}

	@Override
	public String toString() {
		return "PressureHelper [mPressure=" + mPressure + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(mPressure);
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
		PressureHelper other = (PressureHelper) obj;
		// The bit comparison matches hashCode, so NaN equals NaN and 0.0 differs from -0.0.
		if (Float.floatToIntBits(mPressure) != Float.floatToIntBits(other.mPressure))
			return false;
		return true;
	}
	
	public void setFromUnits(final float pressure) {
		// This is the inverse of getPressureInUnits, so a value read in display units round-trips
		// through here.
		mPressure = pressure / sToPressureFactor;
	}

	/**
	 * Stores radius divided by coverage, so coverage 4 and radius 10 give 2.5. A zero in either
	 * argument gives 0.
	 */
	public void setPressure(final int coverage, final double radius) {
        if ((radius != 0)&&(coverage != 0)) {
            double temp = coverage;
            temp = radius / temp;
            mPressure = (float) temp;
        } else {
            mPressure = 0.0f;
        }
		
	}
}
