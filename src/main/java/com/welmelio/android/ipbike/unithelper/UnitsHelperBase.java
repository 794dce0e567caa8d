/*
 * Holds the app-wide display unit choices and the conversion factors and number strings derived
 * from them, all in static fields. Preference text is mapped to enum constants by each enum's as
 * method, and setPrefs then stores the choices. setPrefs ends by calling setHelpValues, which
 * copies the matching entries of the factor arrays into the sTo…Factor fields that callers
 * multiply raw values by. initStrings must run before the string helpers, which look numbers up in
 * six pre-built 1001-entry tables. Until it runs, those helpers fall back to String.valueOf, or
 * return just the sign.
 */
package com.welmelio.android.ipbike.unithelper;

import com.welmelio.android.ipbike.IpBikeApplication;

import java.text.DecimalFormatSymbols;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines and has helpers for the unit prefs.
 */
public class UnitsHelperBase {
    
    /**
     * The logger is keyed on IpBikeApplication rather than this class, so its messages appear
     * under the application's logger name.
     */
    private static final Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);
    
    /**
     * Decimal separator used in every generated string; it stays '.' until initStrings replaces it
     * with the default locale's separator.
     */
    public static char sDS = '.';

    // These have defaults although the preferences take care of setting them.
    protected static int sWheelMm = 2070;

    // speed_distance
    public enum SpeedDistanceUnit {
        METRIC_KMH,
        METRIC_MPS,
        IMPERIAL,
        NAUTICAL;

        /**
         * Tries a case-insensitive match on the constant name first, then the legacy spelling,
         * then the preference entry values by position; null makes the aString.equals call throw a
         * NullPointerException.
         */
        public static SpeedDistanceUnit as(String aString, String[] sUdEntryValues) {
            SpeedDistanceUnit[] list = SpeedDistanceUnit.values();
            for (SpeedDistanceUnit unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            // Exact, case-sensitive alias so a stored "METRIC_KPH" still resolves to METRIC_KMH.
            if (aString.equals("METRIC_KPH")) {
                return METRIC_KMH;
            }
            // Entry i maps to the i-th declared constant, so sUdEntryValues must list values in
            // declaration order; a match past the last constant throws
            // ArrayIndexOutOfBoundsException.
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            // An unknown string is logged and falls back to the first constant, METRIC_KMH, rather
            // than failing.
            Logger.warn("SpeedDistanceUnit as({}) not found.", aString);
            return values()[0];
        }
    };

    public static SpeedDistanceUnit sSdUnits = SpeedDistanceUnit.METRIC_KMH;

    public enum AltitudeUnit {
        METRIC_MPS,
        METRIC_MPM,
        METRIC_MPH,
        IMPERIAL_FPS,
        IMPERIAL_FPM,
        IMPERIAL_FPH;

        /**
         * Same name-then-position lookup as SpeedDistanceUnit.as without an alias; a null string
         * matches nothing and returns METRIC_MPS, the first constant.
         */
        public static AltitudeUnit as(String aString, String[] sUdEntryValues) {
            AltitudeUnit[] list = AltitudeUnit.values();
            for (AltitudeUnit unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("AltitudeUnit as({}) not found.", aString);
            return values()[0];
        }
    };
    protected static AltitudeUnit sAUnits = AltitudeUnit.METRIC_MPM;

    public enum InclineUnits {
        PERCENT,
        ONE_IN_X;

        public static InclineUnits as(String aString, String[] sUdEntryValues) {
            InclineUnits[] list = InclineUnits.values();
            for (InclineUnits unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("InclineUnits as({}) not found.", aString);
            return values()[0];
        }

    };

    /**
     * Stored by setPrefs but not used by setHelpValues, so no derived factor depends on it.
     */
    protected static InclineUnits sIUnits = InclineUnits.PERCENT;

    public enum TimeUnit {
        HMS,
        MS,
        HM;

        public static TimeUnit as(String aString, String[] sUdEntryValues) {
            TimeUnit[] list = TimeUnit.values();
            for (TimeUnit unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("TimeUnit as({}) not found.", aString);
            return values()[0];
        }
    };

    protected static TimeUnit sTUnits = TimeUnit.HMS;

    public enum HrUnits {
        REAL,
        PERCENT;

        public static HrUnits as(String aString, String[] sUdEntryValues) {
            HrUnits[] list = HrUnits.values();
            for (HrUnits unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("HrUnits as({}) not found.", aString);
            return values()[0];
        }
    };

    protected static HrUnits sHrUnits = HrUnits.REAL;

    public enum TemperatureUnit {
        C,
        F;

        public static TemperatureUnit as(String aString, String[] sUdEntryValues) {
            TemperatureUnit[] list = TemperatureUnit.values();
            for (TemperatureUnit unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("TemperatureUnit as({}) not found.", aString);
            return values()[0];
        }
    };

    protected static TemperatureUnit sTempUnits = TemperatureUnit.C;

    public enum WeightUnit {
        KG,
        LB;

        public static WeightUnit as(String aString, String[] sUdEntryValues) {
            WeightUnit[] list = WeightUnit.values();
            for (WeightUnit unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("WeightUnit as({}) not found.", aString);
            return values()[0];
        }
    };

    protected static WeightUnit sWeightUnits = WeightUnit.KG;

    public enum WbalanceUnit {
        WBAL_KJ,
        DEPLETION_KJ,
        WBAL_PERCENT,
        DEPLETION_PERCENT;

        public static WbalanceUnit as(String aString, String[] sUdEntryValues) {
            WbalanceUnit[] list = WbalanceUnit.values();
            for (WbalanceUnit unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("WbalanceUnit as({}) not found.", aString);
            return values()[0];
        }
    };

    /**
     * Stored only; setHelpValues derives nothing from the W balance choice.
     */
    protected static WbalanceUnit sWbalanceUnit = WbalanceUnit.WBAL_KJ;

    /**
     * PowerUnit to enum mapping.
     * Unit values are Real,  % of ftp and % of cp.
     */
    public enum PowerUnit {
        REAL,
        PERCENT_FTP,
        PERCENT_CP;

        /**
         * Unmatched input falls back to REAL, the first constant, so unknown prefs show plain
         * power values.
         */
        public static PowerUnit as(String aString, String[] sUdEntryValues) {
            PowerUnit[] list = PowerUnit.values();
            for (PowerUnit unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("PowerUnits as({}) not found.", aString);
            return values()[0];
        }
    };

    protected static PowerUnit sPowerUnit = PowerUnit.REAL;

    /**
     * Pressure Unit to enum mapping. Units are psi, bar, Pascal.
     */
    public enum PressureUnit {
        PSI,
        BAR,
        PASCAL;

        public static PressureUnit as(String aString, String[] sUdEntryValues) {
            PressureUnit[] list = PressureUnit.values();
            for (PressureUnit unit:list) {
                if (unit.name().equalsIgnoreCase(aString)) {
                    return unit;
                }
            }
            for (int i=0 ; i < sUdEntryValues.length; i++) {
                if (sUdEntryValues[i].equalsIgnoreCase(aString)) {
                    return values()[i];
                }
            }
            Logger.warn("PressureUnit as({}) not found.", aString);
            return values()[0];
        }
    };

    /**
     * Default BAR matches the sToPressureFactor default of 1.0, so the two agree before
     * setHelpValues first runs.
     */
    protected static PressureUnit sPressureUnit = PressureUnit.BAR;

    protected static String sTimeSep = ":";

    protected static int sHrMax = 200;
    /**
     * setPrefs does not take this value; it changes only through setsWPrime.
     */
    public static int sWPrime = 20000;
    public static int sFtp = 250;
    public static int sCp = 300;

    /**
     * These arrays are not indexed by SpeedDistanceUnit ordinal: setHelpValues uses 0 for
     * IMPERIAL, 1 for METRIC_KMH, 2 for METRIC_MPS and 3 for NAUTICAL.
     */
    public static final float[] sToSpeedFactorArray = {2.2369363f,3.6f,1.0f,1.9438444f};
    public static final float[] sToDistanceFactorArray = {0.6213712e-3f,1e-3f,1e-3f,0.5399568e-3f};
    public static final float[] sToAltitudeFactorArray = {1.0f,3.28084f};
    /**
     * Entries 0–2 and 3–5 pair with the altitude factor, e.g. 3.28084 × 60 = 196.8504 at index 4;
     * setHelpValues rebuilds the product from indices 0–2 instead of reading 3–5.
     */
    public static final float[] sToClimbRateFactorArray = {1.0f,60.0f,3600.0f,3.28084f,196.8504f,11811.023f};
    public static final float[] sToTempretureFactorArray = {1.0f,1.8f};
    public static final float[] sToTempretureOffsetArray = {0.0f,32.0f};
    public static final float[] sToWeightFactorArray = {1.0f,2.2046342f};
    /**
     * Selected by name in setHelpValues: index 0 for PSI, 1 for BAR, 2 for PASCAL.
     */
    public static final float[] sToPressureFactorArray = {14.50377f,1.0f,100f}; // psi,Bar,Pascal

    // speed_distance
    public static float sToSpeedFactor = 3.6f;
    /**
     * Initial values match the METRIC_KMH and 2070 mm defaults so the factors are usable before
     * setHelpValues runs.
     */
    public static float sToDistanceFactor = 1e-3f;
    public static float sWheelCircM = sWheelMm / 1000.0f;

    public static float sToAltitudeFactor = 1.0f;
    public static float sToClimbRateFactor = 60.0f;
    /**
     * Computed once at class load from the default wheel; e.g. 2.07 × 1024 = 2119.68, and it is
     * recomputed in setHelpValues whenever the wheel size changes.
     */
    public static float sPeriodToSpeedFactor = sWheelCircM*1024.0f;
    public static String sClimbRateFormater = "%f";
    public static float sToTempretureFactor = 1.0f;
    public static float sToTempretureOffset = 0.0f;
    public static float sToWeightFactor = 1.0f;
    public static float sToPressureFactor = 1.0f;

    public static boolean sInitalised = false;

    /**
     * Stores every preference and then recomputes the derived factors; wheel size, units and
     * limits must go through here, or through a later setHelpValues call, for the factors to
     * follow them.
     */
    public static void setPrefs(
            int aWheelMm,
            SpeedDistanceUnit aSdUnits,
            AltitudeUnit aAUnits,
            InclineUnits aIUnits,
            TimeUnit aTUnits,
            String aTimeSep,
            HrUnits aHrUnits,
            TemperatureUnit aTempUnits,
            WeightUnit aWeightUnits,
            WbalanceUnit aWbalanceUnit,
            PowerUnit aPowerUnit,
            PressureUnit aPressureUnit,
            int aHrMax,
            int aFtp,
            int aCp) {

        sWheelMm = aWheelMm;

        sSdUnits = aSdUnits;
        sAUnits = aAUnits;
        sIUnits = aIUnits;
        sTUnits = aTUnits;
        sTimeSep = aTimeSep;
        sHrUnits = aHrUnits;
        sTempUnits = aTempUnits;
        sWeightUnits = aWeightUnits;
        sWbalanceUnit = aWbalanceUnit;
        sPowerUnit = aPowerUnit;
        sPressureUnit =aPressureUnit;
        sHrMax = aHrMax;
        sFtp = aFtp;
        sCp =aCp;

        // Must come after all assignments, because setHelpValues reads the new sSdUnits, sAUnits,
        // sWheelMm, sTempUnits, sWeightUnits and sPressureUnit.
        setHelpValues();
    }

    /**
     * Derives every multiplier from the current unit fields and wheel size, replacing the previous
     * values; a null unit field makes its switch throw a NullPointerException.
     */
    public static void setHelpValues() {

        switch (sSdUnits) {
            case IMPERIAL:
                sToDistanceFactor = sToDistanceFactorArray[0];
                sToSpeedFactor = sToSpeedFactorArray[0];
                break;
            case METRIC_MPS:
                sToDistanceFactor = sToDistanceFactorArray[2];
                sToSpeedFactor = sToSpeedFactorArray[2];
                break;
            case METRIC_KMH:
                sToDistanceFactor = sToDistanceFactorArray[1];
                sToSpeedFactor = sToSpeedFactorArray[1];
                break;
            case NAUTICAL:
                sToDistanceFactor = sToDistanceFactorArray[3];
                sToSpeedFactor = sToSpeedFactorArray[3];
                break;
        }
        // Climb-rate factor is the altitude factor times a per-time factor; e.g. IMPERIAL_FPH
        // gives 3.28084 × 3600 ≈ 11811, formatted with no decimals, while per-second units keep
        // three.
        switch (sAUnits) {
            case IMPERIAL_FPS:
                sToAltitudeFactor = sToAltitudeFactorArray[1];
                sToClimbRateFactor = sToAltitudeFactor * sToClimbRateFactorArray[0];
                sClimbRateFormater = "%.3f";
                break;
            case METRIC_MPS:
                sToAltitudeFactor = sToAltitudeFactorArray[0];
                sToClimbRateFactor = sToAltitudeFactor * sToClimbRateFactorArray[0];
                sClimbRateFormater = "%.3f";
                break;
            case IMPERIAL_FPM:
                sToAltitudeFactor = sToAltitudeFactorArray[1];
                sToClimbRateFactor = sToAltitudeFactor * sToClimbRateFactorArray[1];
                sClimbRateFormater = "%.1f";
                break;
            case METRIC_MPM:
                sToAltitudeFactor = sToAltitudeFactorArray[0];
                sToClimbRateFactor = sToAltitudeFactor * sToClimbRateFactorArray[1];
                sClimbRateFormater = "%.1f";
                break;
            case IMPERIAL_FPH:
                sToAltitudeFactor = sToAltitudeFactorArray[1];
                sToClimbRateFactor = sToAltitudeFactor * sToClimbRateFactorArray[2];
                sClimbRateFormater = "%.0f";
                break;
            case METRIC_MPH:
                sToAltitudeFactor = sToAltitudeFactorArray[0];
                sToClimbRateFactor = sToAltitudeFactor * sToClimbRateFactorArray[2];
                sClimbRateFormater = "%.0f";
                break;
        }

        // Wheel size is in millimetres; 2070 mm gives a circumference of 2.07 m.
        sWheelCircM = sWheelMm / 1000.0F;

        sPeriodToSpeedFactor = (sWheelCircM*1024.0f);
        // Temperature uses a factor plus an offset: 20 °C × 1.8 + 32 = 68 for F, while C leaves
        // the value unchanged.
        switch (sTempUnits) {
            case F:
                sToTempretureFactor = sToTempretureFactorArray[1];
                sToTempretureOffset = sToTempretureOffsetArray[1];
                break;
            case C:
                sToTempretureFactor = sToTempretureFactorArray[0];
                sToTempretureOffset = sToTempretureOffsetArray[0];
                break;
        }
        switch (sWeightUnits) {
            case KG:
                sToWeightFactor = sToWeightFactorArray[0];
                break;
            case LB:
                sToWeightFactor = sToWeightFactorArray[1];
                break;
        }

        switch (sPressureUnit) {
            case PSI:
                sToPressureFactor = sToPressureFactorArray[0];
                break;
            case PASCAL:
                sToPressureFactor = sToPressureFactorArray[2];
                break;
            case BAR:
                sToPressureFactor = sToPressureFactorArray[1];
                break;
        }
    }

    public static int getsWheelMm() {
        return sWheelMm;
    }
    public static SpeedDistanceUnit getsSdUnits() {
        return sSdUnits;
    }
    public static AltitudeUnit getsAUnits() {
        return sAUnits;
    }
    public static InclineUnits getsIUnits() {
        return sIUnits;
    }
    public static TimeUnit getsTUnits() {
        return sTUnits;
    }
    public static HrUnits getsHrUnits() {
        return sHrUnits;
    }
    public static String getsTimeSep() {
        return sTimeSep;
    }
    public static int getsHrMax() {
        return sHrMax;
    }

    /**
     * These getters widen the stored float factors to double.
     */
    public static double getsToSpeedFactor() {
        return sToSpeedFactor;
    }
    public static double getsToDistanceFactor() {
        return sToDistanceFactor;
    }
    public static double getsWheelCircM() {
        return sWheelCircM;
    }
    public static double getsToAltitudeFactor() {
        return sToAltitudeFactor;
    }
    public static double getsToClimbRateFactor() {
        return sToClimbRateFactor;
    }
    public static double getsPeriodToSpeedFactor() {
        return sPeriodToSpeedFactor;
    }
    /**
     * Changes only the unit field; sToSpeedFactor and sToDistanceFactor keep their old values
     * until setHelpValues is called.
     */
    public static void setsSdUnits(UnitsHelperBase.SpeedDistanceUnit aSdUnits) {
        sSdUnits = aSdUnits;
    }

    /**
     * Lookup tables filled by initStrings; null means they have not been built yet.
     */
    static String[] sShortStrings = null;
    static String[] sLongStrings = null;
    static String[] sFloatStrings = null;
    static String[] sPosPercStrings = null;
    static String[] sNegPercStrings = null;
    static String[] sZeroPadStrings = null;

    /**
     * Builds six 1001-entry tables once, guarded by sShortStrings being null. For i = 5 they hold
     * "5", "  5", "0.5", " 0.5%", " -0.5%" and "005"; for i = 42, "42", " 42", "4.2", " 4.2%", "
     * -4.2%" and "042"; for i = 123, "123", "123", "12.3", "12.3%", "-12.3%" and "123".
     */
    public static void initStrings() {
        if (sShortStrings == null) {
            // The separator is read before any string is built, so every table entry uses the
            // locale's separator.
            sDS = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            Logger.info("Decimal separator '{}'",sDS);
            sShortStrings = new String[1001];
            sLongStrings = new String[1001];
            sFloatStrings = new String[1001];
            sPosPercStrings = new String[1001];
            sNegPercStrings = new String[1001];
            sZeroPadStrings = new String[1001];
            for (int i = 0; i < 1001; i++) {
                // The padding keeps short numbers the same width, e.g. long strings are always
                // three characters below 1000.
                if (i < 10) {
                    sShortStrings[i] = i + "";
                    sLongStrings[i] = "  " + i;
                    sFloatStrings[i] = "0"+sDS+i;
                    sPosPercStrings[i] = " 0"+sDS+i+"%";
                    sNegPercStrings[i] = " -0"+sDS+i+"%";
                    sZeroPadStrings[i] = "00"+i;
                } else if (i < 100) {
                    sShortStrings[i] = i + "";
                    sLongStrings[i] = " " + i;
                    sFloatStrings[i] = (i / 10) + ""+sDS+ (i % 10);
                    sPosPercStrings[i] = " " + (i / 10) + ""+sDS+(i % 10) + "%";
                    sNegPercStrings[i] = " -" + (i / 10) + ""+sDS+(i % 10) + "%";
                    sZeroPadStrings[i] = "0" + i;
                } else {
                    sShortStrings[i] = i + "";
                    sLongStrings[i] = sShortStrings[i];
                    sFloatStrings[i] = (i / 10) + ""+sDS+ (i % 10);
                    sPosPercStrings[i] = (i / 10) + ""+sDS+ (i % 10) + "%";
                    sNegPercStrings[i] = "-" + (i / 10) + ""+sDS+ (i % 10) + "%";
                    sZeroPadStrings[i] = i + "";
                }
                // Logs a trace line every 64 entries (0, 64, 128 …).
                if ((i & 0x3f) == 0) {
                    Logger.trace("initString :{}",i);
                }
            }
        }
    }
    /**
     * Gives a width-padded string for 0–999 from the table, e.g. 7 gives "  7"; other values, or a
     * call before initStrings, give the plain String.valueOf text.
     */
    public static String getLongDigitString(int index) {
        String result = String.valueOf(index);
        if (( index < 0 ) || ( index >= 1000 )) {
            return result;
        }
        try {
             result = sLongStrings[index];
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Same range rule as getLongDigitString but without padding.
     */
    public static String getShortDigitString(int index) {
        String result = String.valueOf(index);
        if (( index < 0 ) || ( index >= 1000 )) {
            return result;
        }
        try {
             result = sShortStrings[index];
        } catch (Exception ex) {
        }
        return result;
    }
    /**
     * Below 100 the value is truncated to one decimal, e.g. 3.47 → index 34 → "3.4"; from 100 to
     * 999.x it keeps only the integer, e.g. 250.7 → "250". Negatives, values of 1000 and up, NaN,
     * or missing tables give String.valueOf.
     */
    public static String getFloatString(float value) {
        String result = String.valueOf(value);
        try {
            if ( ( value >= 0 ) && ( value < 100 ) ) {
                int index = (int)(value*10);
                result = sFloatStrings[index];
            } else if ( ( value >= 0 ) && ( value < 1000 ) ) {
                int index = (int)(value);
                result = sLongStrings[index];
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Like getFloatString but keeps one decimal up to 1000. 245.6 splits into hundreds digit 2 and
     * 45.6 → "245.6"; 203.4 leaves 3.4, so a '0' is inserted to give "203.4".
     */
    public static String getAngleFloatString(float value) {
        String result = String.valueOf(value);
        try {
            if ( ( value >= 0 ) && ( value < 100 ) ) {
                int index = (int)(value*10);
                result = sFloatStrings[index];
            } else if ( ( value >= 0 ) && ( value < 1000 ) ) {

                int ten = (int)(value/100);
                StringBuilder sb = new StringBuilder();
                sb.append((char)(ten+'0'));
                value = value - (ten*100);
                if ( value < 10) {
                    sb.append('0');
                }
                int index = (int)(value*10);
                sb.append(sFloatStrings[index]);
                result = sb.toString();
            }
        } catch (Exception ex) {
        }
        return result;
    }
    /**
     * The sign is split off first so the non-negative tables can serve negatives: -3.47 → "-3.4"
     * and -250.7 → "-250". A failed lookup gives only the sign, and magnitudes of 1000 and over
     * use String.valueOf.
     */
    public static String getNegFloatString(float value) {
        String result = null;
        String sign = "";
        if ( value < 0 ) {
            value = -value;
            sign = "-";
        }
        try {
            if ( ( value >= 0 ) && ( value < 100 ) ) {
                result =  sign + sFloatStrings[(int)(value*10)];
            } else if ( ( value >= 0 ) && ( value < 1000 ) ) {
                result =  sign + sLongStrings[(int)(value)];
            }
        } catch (Exception ex) {
            result = sign;
        }
        if ( result == null ) {
            result = sign + String.valueOf(value);
        }
        return result;
    }
    /**
     * Gives the integer part and two truncated decimals: 12.345 → "12" + separator + first two of
     * "345" → "12.34"; 0.05 → fraction 50 → "050" → "0.05".
     */
    public static String get2DigNegFloatString(float value) {
        String sign = "";
        if ( value < 0 ) {
            value = -value;
            sign = "-";
        }

        String ten = sign;
        String point = ""+sDS;
        String tenth = "";

        if ( ( value >= 0 ) ) {
            try {
                ten += sShortStrings[(int) (value)];
            } catch (Exception ex) {

            }
        }
        ten +=point;
        try {
            tenth += sZeroPadStrings[(int) ((value-(int)(value))*1000)].substring(0,2);
        } catch (Exception ex) {
        }

        return ten+tenth;
    }

    /**
     * Precision drops as magnitude grows: 0.0456 → "0.045", 3.14159 → (0.14159 × 100 = 14) →
     * "014".substring(1,3) → "3.14", 42.78 → "42.7", and 100 and up gives only the integer.
     */
    public static String getBigFloatString(float input) {
        float value = input;
        String sign = "";
        if ( value < 0 ) {
            value = -value;
            sign = "-";
        }
        try {
            if ( ( value < 1 ) ) {
                return sign+"0"+sDS+sZeroPadStrings[(int)((value-(int)(value))*1000)];
            } else if ( ( value < 10 ) ) {
                int one = (int)value;
                return sign + sShortStrings[one]+sDS+sZeroPadStrings[(int)((value-one)*100)].substring(1,3);
            } else if ( ( value < 100 ) ) {
                int one = (int)value;
                return sign +sShortStrings[one] +sDS+sShortStrings[(int)((value-one)*10)];
            }
        } catch (Exception ex) {
            // A lookup failure, e.g. before initStrings, returns just the sign.
            return sign;
        }
        return sign+(int)value;
    }
    /**
     * Zero takes the positive branch; 12.34 → " 12.3%" and -5.5 → index 55 → " -5.5%". Values
     * outside (-100, 100) use the raw float text plus "%".
     */
    public static String getPercentString(float value) {

        String result = null;
        try {
            if ( ( value >= 0 ) && ( value < 100 ) ) {
                int index = (int)(value*10);
                result = sPosPercStrings[index];

            } else if ( ( value <= 0 ) && ( value > -100 ) ) {
                int index = (int)(-value*10);
                result = sNegPercStrings[index];
            }
        } catch (Exception ex) {
        }
        if ( result == null ) {
            result = value + "%";
        }
        return result ;
    }
    /**
     * Strips the trailing '%' from the positive table, e.g. 12.34 → " 12.3"; exactly 100 gives
     * "100", and anything else, including negatives, gives "---".
     */
    public static String getPosPercentString(float value) {
        String result = null;
        try {
            if ( ( value >= 0 ) && ( value < 100 ) ) {
                int index = (int)(value*10);
                String temp = sPosPercStrings[index];
                result = temp.substring(0,temp.length()-1);
            } else if ( value == 100 ) {
                result = "100";

            } else {
                result = "---";

            }
        } catch (Exception ex) {
            result = "" + value;
        }
        return result ;
    }

    /**
     * Always three truncated decimals, padded: 12.3456 → deci 345 → "12.345", 12.05 → deci 50 →
     * "12.050", and 7.003 → "7.00" plus the digit.
     */
    public static String getDistanceString(double value) {
        String result = null;
        double decimalSection = value;
        int intValue = (int)(value);
        decimalSection -= intValue;

        int deci = (int)(decimalSection* 1000.0);
        if ( deci < 10 ) {
            result = "" + intValue + sDS + "00" + deci;
        } else if (deci < 100 ) {
            result = "" + intValue + sDS + "0" + deci;
        } else {
            result = "" + intValue + sDS + deci;
        }
        return result ;
    }

    /**
     * One truncated decimal, built directly without the tables, e.g. 12.37 → "12.3".
     */
    public static String getShortDistanceString(double value) {
        String result = null;
        double decimalSection = value;
        int intValue = (int)(value);
        decimalSection -= intValue;

        int deci = (int)(decimalSection* 10.0);

        result = "" + intValue + sDS + deci;

        return result ;
    }

    /**
     * Values below 10 go to getBigFloatString, so they get three decimals below 1 and two up to
     * 10.
     */
    public static String getPosFloat2DecimalString(float input) {
        float value = input;
        String result = "";

        if ( value < 10 ) {
            return getBigFloatString(value);
        }

        int one = (int)value;
        // Adding 0.005 rounds to the nearest hundredth. If that reaches 100, e.g. 12.996 → 100.1 →
        // 100, the carry makes it 13 and deci 0, giving "13.00"; 12.344 gives 34.9 → 34 → "12.34".
        int deci = (int)((value-one+0.005f)*100);
        if ( deci >= 100 ) {
            one++;
            deci -= 100;
        }
        try {
            result = ""+one+sDS+ sZeroPadStrings[deci].substring(1,3);
        } catch (Exception ex) {
        }
        return result;
    }

    public static String getFloat3DecimalString(float input) {
        float value = input;

        // Every value below 10, negatives included, is handled by getBigFloatString, so this
        // method's own path runs only from 10 up.
        if ( value < 10 ) {
            return getBigFloatString(value);
        }
        String result = "";
        String sign = "";
        if ( value < 0 ) {
            value = -value;
            sign = "-";
        }
        int one = (int)value;
        // Rounds to the nearest thousandth with a carry as in getPosFloat2DecimalString: 12.3456 →
        // 346.1 → 346 → "12.346".
        int deci = (int)((value-one+0.0005f)*1000);
        if ( deci >= 1000 ) {
            one++;
            deci -= 1000;
        }
        try {
            result = sign+one+sDS+ sZeroPadStrings[deci];
        } catch (Exception ex) {
        }
        return result;
    }

    public static PowerUnit getsPowerUnit() {
        return sPowerUnit;
    }

    public static void setsPowerUnit(PowerUnit aPowerUnit) {
        sPowerUnit = aPowerUnit;
    }

    public static PressureUnit getsPressureUnit() {
        return sPressureUnit;
    }

    /**
     * Updates the unit only; sToPressureFactor changes at the next setHelpValues call.
     */
    public static void setsPressureUnit(PressureUnit sPressureUnit) {
        UnitsHelperBase.sPressureUnit = sPressureUnit;
    }

    public static int getsFtp() {
        return sFtp;
    }

    public static void setsFtp(int aFtp) {
        sFtp = aFtp;
    }
    public static int getsCp() {
        return sCp;
    }

    public static void setsCp(int aCp) {
        sCp = aCp;
    }
    public static int getsWPrime() {
        return sWPrime;
    }

    public static void setsWPrime(int aWPrime) {

        sWPrime = aWPrime;
    }


}
