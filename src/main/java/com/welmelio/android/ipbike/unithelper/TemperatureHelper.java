/*
 * Holds one temperature, builds it as an average from a summed reading and a sample count, and
 * converts it for display with a linear factor and offset. The default of -999 lies outside the
 * -300 to 300 range that the string getters accept, so an unset value prints as an empty string. A
 * negative aFormat uses the app-wide factor and offset; other values index the per-unit arrays.
 */
package com.welmelio.android.ipbike.unithelper;

public class TemperatureHelper extends UnitsHelperBase {

    protected float mTemp ;

    public TemperatureHelper(float temp) {
        mTemp = temp;
    }

    /**
     * Create an average temperature
     * 
     * @param totalTemps The number of samples
     * @param sampleTimes The summed temperatures
     */

    public TemperatureHelper(int totalTemps , double sampleTimes) {
        if((sampleTimes == 0)||(totalTemps == 0)) {
            mTemp = 0;
        } else {
            // The average is the sum over the count in double, then narrowed to float, e.g. 5
            // samples summing to 102.5 give 20.5; a zero sum or a zero count gives 0.
            mTemp = (float)((sampleTimes) / (double)totalTemps);
        }
    }
    
    public TemperatureHelper( TemperatureHelper other ) {
        this(other.mTemp);
    }
    
    public TemperatureHelper() { 
        // Out-of-range marker, for which getTemperatureString returns an empty string.
        mTemp = -999.0f;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TemperatureHelper [mTemp=" + mTemp + "]";
    }

    /**
     * @param temp the temperature to set
     */
    public void setTemp(float temp) {
        this.mTemp = temp;
    }
    
    /**
     * @param rpms number of samples
     * @param sampletime summed temperatures
     */
    
    public void setTemp(int rpms,double sampletime) {
        // Averages in the same way as the two-argument constructor, whatever the parameter names
        // suggest.
        if((sampletime == 0)||(rpms == 0)) {
            mTemp = 0;
        } else {
            mTemp = (float)((sampletime) / (double)rpms);
        }
    }
    
    /**
     * @return the temp
     */
    public float getTemp() {
        return mTemp;
    }


    /**
     * @return the temp
     */
    public float getTempInUnits() {
        // setFromUnits reverses this by subtracting the offset first and then dividing by the
        // factor; swapping those two steps would give a different value.
        return mTemp * sToTempretureFactor + sToTempretureOffset;
    }

    public String getTemperatureString() {
        if(mTemp >= -300f && mTemp <= 300f) {
            return getNegFloatString(getTempInUnits());
        } else {
            return "";
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(mTemp);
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
        TemperatureHelper other = (TemperatureHelper) obj;
        if (Float.floatToIntBits(mTemp) != Float.floatToIntBits(other.mTemp))
            return false;
        return true;
    }

    public void setFromUnits(float inUnits) {
        mTemp = (inUnits  - sToTempretureOffset) / sToTempretureFactor;
    }

    public String getTemperatureStringFromUnit(int aFormat) {
        if (aFormat < 0) {
            if(mTemp >= -300f && mTemp <= 300f) {
                return getNegFloatString(getTempInUnits());
            } else {
                return "";
            }
        } else {
            if(mTemp >= -300f && mTemp <= 300f) {
                return (getNegFloatString((mTemp * sToTempretureFactorArray[aFormat])+sToTempretureOffsetArray[aFormat]));
            } else {
                return "";
            }
        }
    }

    public float getTemperatureFromUnit(int aFormat) {
        if (aFormat < 0) {
            return getTempInUnits();
        } else {
            // Unlike the string version, no range check is applied here, so an unset -999 is
            // converted like any other value.
            return ((mTemp * sToTempretureFactorArray[aFormat])+sToTempretureOffsetArray[aFormat]);
        }
    }


}
