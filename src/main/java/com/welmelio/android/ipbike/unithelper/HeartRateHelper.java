/*
 * Formats a heart rate inherited from RatePerMinHelper, either as the raw value or, for any other
 * HrUnits choice, as a percentage of sHrMax; a rate of 150 with sHrMax 200 gives 150 * 100 / 200 =
 * 75.
 */
package com.welmelio.android.ipbike.unithelper;

public class HeartRateHelper extends RatePerMinHelper {

    /**
     * Get the value in modules.units
     *
     * @return the value.
     */
    public float getRateInUnits() {
        if (UnitsHelperBase.sHrUnits == UnitsHelperBase.HrUnits.REAL) {
            return getRate();
        }
        return (getRate() * 100) / UnitsHelperBase.sHrMax;
    }

    public float getRateInUints(int units) {
        if (units >= 0) {
            // The units argument is used as an index into HrUnits.values(), so it must be below
            // the number of constants; a negative value falls back to the global sHrUnits setting.
            if (UnitsHelperBase.HrUnits.values()[units] == UnitsHelperBase.HrUnits.REAL) {
                return getRate();
            }
            return (getRate() * 100) / UnitsHelperBase.sHrMax;
        }
        return getRateInUnits();
    }

    @Override
    public String getRateString() {
        if (UnitsHelperBase.sHrUnits == UnitsHelperBase.HrUnits.REAL) {
            return getLongDigitString(getRate());
        }
        return getShortDigitString((getRate() * 100) / UnitsHelperBase.sHrMax);
    }

    public String getRateStringUints(int units) {
        if (units >= 0) {
            if (UnitsHelperBase.HrUnits.values()[units] == UnitsHelperBase.HrUnits.REAL) {
                return getLongDigitString(getRate());
            }
            return getShortDigitString((getRate() * 100) / UnitsHelperBase.sHrMax);
        }
        return getRateString();
    }

}
