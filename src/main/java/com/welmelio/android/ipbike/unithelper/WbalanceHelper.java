/*
 * Holds one integer W-balance value, read as joules already used, and converts it against the
 * shared sWPrime and the default sWbalanceUnit from UnitsHelperBase. The WBAL units report what
 * remains of sWPrime and the DEPLETION units report the amount used, either in kJ or as a
 * percentage. The string methods choose the number of decimals by unit.
 */
package com.welmelio.android.ipbike.unithelper;

public class WbalanceHelper extends UnitsHelperBase {
    protected int mWbalance;

    public WbalanceHelper(int wbal) {
        mWbalance = wbal;
    }
    public WbalanceHelper(WbalanceHelper wbal) {
        this(wbal.mWbalance);
    }

    public WbalanceHelper() {
        mWbalance = 0;
    }



    public void setWbal(int wbal) {
        mWbalance = wbal;
    }

    public void setWbal(float wbal) {
        mWbalance = (int) wbal;
    }

    public int getWbal() {
        return mWbalance;
    }

    /**
     * Worked example with sWPrime 20000 and mWbalance 5000: WBAL_PERCENT gives 75, DEPLETION_KJ
     * gives 5, DEPLETION_PERCENT gives 25, and the fallback used for WBAL_KJ gives 15.
     */
    public float getValueInUnits(WbalanceUnit unit) {
        switch( unit ) {
            case WBAL_PERCENT : return  ((float)(sWPrime-mWbalance) * 100f) / (float)sWPrime;

            case DEPLETION_KJ : return ((float)mWbalance)/1000f ;
            case DEPLETION_PERCENT : return  ((float)(mWbalance) * 100f) / (float)sWPrime;
        }
        return (sWPrime-mWbalance)/1000f ; // Default, also WBAL_KJ
    }
    /**
     * A negative unit selects the shared sWbalanceUnit. Any other value is taken as an enum
     * ordinal and must be below WbalanceUnit.values().length, or the array lookup throws.
     */
    public float getValueInUnits( final int unit ) {
        WbalanceUnit use = sWbalanceUnit;
        if( unit >= 0 ) {
            use = WbalanceUnit.values()[unit];
        }
        return getValueInUnits(use);
    }
    public String getStringUints(WbalanceUnit unit) {
        float value = getValueInUnits(unit);
        // Only the two kJ units go through getFloat3DecimalString; both percentage units use
        // getFloatString.
        if((unit == WbalanceUnit.WBAL_KJ)||(unit == WbalanceUnit.DEPLETION_KJ)) {
            return getFloat3DecimalString(value);
        } else {
            return getFloatString(value);
        }
    }
    public String getStringUints(final int unit) {
        WbalanceUnit use = sWbalanceUnit;
        if( unit >= 0 ) {
            use = WbalanceUnit.values()[unit];
        }
        return getStringUints(use);
    }

    @Override
    public String toString() {
        return "WbalanceHelper [mWbalance=" + mWbalance + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mWbalance;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because equality compares getClass, a subclass instance never equals a plain
        // WbalanceHelper, even when both hold the same value.
        if (getClass() != obj.getClass())
            return false;
        WbalanceHelper other = (WbalanceHelper) obj;
        if (mWbalance != other.mWbalance)
            return false;
        return true;
    }


}
