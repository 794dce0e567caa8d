/*
 * Keeps a weight in a base unit and converts it for display by multiplying by the shared
 * sToWeightFactor, or by an entry of sToWeightFactorArray. setFromUnits divides by the same factor
 * to go back to the base unit.
 */
package com.welmelio.android.ipbike.unithelper;

import java.util.Locale;

public class WeightHelper extends UnitsHelperBase {
    protected float mWeight;

    public WeightHelper(float weight) {
        mWeight = weight;
    }
    public WeightHelper(WeightHelper weight) {
        this(weight.mWeight);
    }

    public WeightHelper() {
        mWeight = 0f;
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    public float getWeight() {
        return mWeight;
    }

    public float getWeightInUnits() {
        return mWeight * sToWeightFactor ;
    }
    /**
     * A negative unit falls back to the default factor. Otherwise unit indexes
     * sToWeightFactorArray and must be within its bounds.
     */
    public float getWeightInUnits( final int unit ) {
        if( unit < 0 ) {
            return getWeightInUnits(); // Default
        }

        return mWeight * sToWeightFactorArray[unit] ;
    }

    public String getWeightString() {
        float value = getWeightInUnits( );
        // Locale.US keeps '.' as the decimal separator whatever the device locale, and the value
        // is printed with two decimals.
        return String.format(Locale.US,"%.2f",value);
    }


    @Override
    public String toString() {
        return "WeightHelper [mWeight=" + mWeight + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(mWeight);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WeightHelper other = (WeightHelper) obj;
        // Comparing floatToIntBits matches hashCode, so NaN equals NaN while 0.0 and -0.0 are
        // unequal.
        if (Float.floatToIntBits(mWeight) != Float.floatToIntBits(other.mWeight))
            return false;
        return true;
    }

    /**
     * This is the inverse of getWeightInUnits: with a factor of 2, setFromUnits(22) stores 11, and
     * getWeightInUnits then returns 22 again.
     */
    public void setFromUnits(float weight) {
        mWeight = weight/sToWeightFactor;
    }

}
