package com.welmelio.android.ipbike;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import com.welmelio.android.ipbike.data.IpRouteMatcher;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.AutoSizeButton;
import com.welmelio.android.utils.AutoSizeToggleButton;
import java.util.HashMap;
import org.mapsforge.map.model.DisplayModel;
import org.slf4j.LoggerFactory;

/**
 * The application object keeps user settings in static fields so every screen and service reads
 * the same values. It also receives the TextToSpeech initialisation callback.
 */
public class IpBikeApplication extends Application implements TextToSpeech.OnInitListener {

    private static int sArrowGapMapRoute;
    private static int sArrowGapMapTrip;
    private static String sAttackpointUploadPassword;
    public static String sAttackpointUploadUsername;
    private static int sBackgroundColorFilter;
    public static int sColorAltitude;
    public static int sColorBackground;
    public static int sColorBorder;
    public static int sColorBpm;
    public static int sColorDistance;
    public static int sColorIncline;
    private static int sColorMapRoute;
    public static int sColorPower;
    public static int sColorRate;
    public static int sColorRpm;
    public static int sColorSpeed;
    public static int sColorText;
    public static int sColorTime;
    public static String sCustomLivetrackingBaseName;
    public static String sCustomLivetrackingPassword;
    public static String sCustomLivetrackingUsername;
    private static int sLoggingFileNumber;
    public static String sLoggingFilePrefix;
    public static boolean sSingleColorText;
    private static String sSporttracksMobiUploadUsername;
    public static boolean sStravaGpxNotTcx;
    public static boolean sStravaPrivate;
    public static boolean sStravaSpoofGarmin;
    private static String sStravaUploadPassword;
    private static String sStravaUploadUsername;
    public static boolean sTrainingPeaksPrivate;
    private static String sTrainingPeaksUploadPassword;
    private static String sTrainingPeaksUploadUsername;
    public static boolean sTrainingPeaksUsePwx;
    public static boolean sTrainingStageBuchAlternateFit;
    private static String sTrainingStageBuchUploadPassword;
    private static String sTrainingStageBuchUploadUsername;
    public static boolean sVeloHeroAlternateFit;
    private static String sVeloheroUploadPassword;
    private static String sVeloheroUploadSso;
    private static String sVeloheroUploadUsername;
    private static float sWidthMapRoute;
    private static float sWidthMapTrip;

    private static final org.slf4j.Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

    /**
     * These defaults apply only until loadUserPerferences runs, which overwrites most of them.
     */
    public static UnitsHelperBase.SpeedDistanceUnit sSpeedUnits = UnitsHelperBase.SpeedDistanceUnit.METRIC_KMH;
    protected static UnitsHelperBase.AltitudeUnit sAltitudeUnits = UnitsHelperBase.AltitudeUnit.METRIC_MPM;
    protected static UnitsHelperBase.InclineUnits sInclineUnits = UnitsHelperBase.InclineUnits.PERCENT;
    protected static UnitsHelperBase.TimeUnit sTimeUnits = UnitsHelperBase.TimeUnit.HMS;
    protected static UnitsHelperBase.HrUnits sHrUnits = UnitsHelperBase.HrUnits.REAL;
    protected static UnitsHelperBase.PowerUnit sPowerUnit = UnitsHelperBase.PowerUnit.REAL;
    protected static UnitsHelperBase.TemperatureUnit sTempUnits = UnitsHelperBase.TemperatureUnit.C;
    protected static UnitsHelperBase.WeightUnit sWeightUnits = UnitsHelperBase.WeightUnit.KG;
    protected static UnitsHelperBase.WbalanceUnit sWbalUnits = UnitsHelperBase.WbalanceUnit.WBAL_KJ;
    protected static UnitsHelperBase.PressureUnit sPressureUnits = UnitsHelperBase.PressureUnit.PSI;
    private static int sHrMax = 200;
    private static int sPowerMax = 2000;
    private static int sPowerFTP = 300;
    public static int sRunFTP = 300;
    public static int sBikeCP = 250;
    public static int sBikeAwc = 20000;
    protected static String sTimeSep = ":";
    private static String sSpeedUnitsString = "kmh";
    private static String sPaceUnitsString = "m/km";
    private static String sPaceUnitsTalkString = "minutes/km";
    private static String sDistanceUnitsString = "km";
    private static String sTimeUnitsString = "h:m:s";
    private static String sAltitudeUnitsString = "m";
    protected static String sAltitudeRateUnitsString = "m/m";
    private static String sHrUnitsString = "bpm";
    private static String sPowerUnitString = "W";
    private static String sTempUnitString = "\ufffdC";
    public static String sWeightUnitString = "kg";
    public static String sPressureUnitString = "bar";
    public static String sWbalUnitString = "kJ";
    public static String sMovingAvgLabelString = "";
    public static String sDistanceAvgLabelString = "";
    public static String sMovingAvgLabelTalkString = "";
    public static String sDistanceAvgLabelTalkString = "";
    protected static boolean sTtsEnabled = true;
    private static boolean sKeepScreenDim = true;
    private static boolean sKeepScreenBright = true;
    private static boolean sNoKeyGuard = true;
    protected static boolean sNoTelephony = false;
    private static boolean sGpsEnabled = true;
    private static boolean sMapEnabled = true;
    protected static boolean sFakeEnabled = true;
    protected static String sDefWheelSize = "";
    protected static int sDefWheelSizeMm = 2070;
    protected static String sBikeWheelSize = "";
    private static int sSpeedAlpha = 60;
    private static boolean sDisplayHrLineEnable = true;

    /**
     * Copies every stored preference into the static fields and derives the unit label strings
     * from them. It can run more than once, and some steps compare against the values left by the
     * previous run. Order matters: unit enums come before their labels, weight and age come before
     * the HR calorie terms, and all the units and limits come before UnitsHelperBase.setPrefs.
     */
    private void loadUserPerferences() {

        SharedPreferences lPref;
        lPref = PreferenceManager.getDefaultSharedPreferences(this);

        sTtsEnabled = lPref.getBoolean(getString(R.string.key_tts_enable), true);
        sLoggingFilePrefix = lPref.getString(getString(R.string.key_file_prefix), "IpBike_");

        sLoggingFileNumber = MyStringToInt(lPref.getString(getString(R.string.key_file_number), "1"), 1);

        sHarpticEnable = lPref.getBoolean(getString(R.string.key_haptic_feedback), true);

        // key_power_profile
        String prefString = lPref.getString(getString(R.string.key_power_profile), "0");
        int l_power_profile = MyStringToInt(prefString, 0);
        // Values outside 0–4 match no case, so sPowerProfile and the three screen flags keep their
        // previous values. On a first load those are the field defaults.
        switch (l_power_profile) {
        case 0:
            sPowerProfile = 0;
            sKeepScreenDim = true;
            sKeepScreenBright = true;
            sNoKeyGuard = false;
            break;
        case 1:
            sPowerProfile = 1;
            sKeepScreenDim = true;
            sKeepScreenBright = false;
            sNoKeyGuard = false;
            break;
        case 2:
            sPowerProfile = 2;
            sKeepScreenDim = false;
            sKeepScreenBright = false;
            sNoKeyGuard = true;
            break;
        case 3:
            sPowerProfile = 3;
            sKeepScreenDim = false;
            sKeepScreenBright = false;
            sNoKeyGuard = false;
            break;
        case 4:
            sPowerProfile = 4;
            sKeepScreenDim = true;
            sKeepScreenBright = true;
            sNoKeyGuard = true;
            break;
        }

        // key_lap_mode
        prefString = lPref.getString(getString(R.string.key_lap_mode), "2");
        sLapMode = MyStringToInt(prefString, 2);

        // key_rd_start_mode
        prefString = lPref.getString(getString(R.string.key_rd_start_mode), "0");
        sRdStartMode = MyStringToInt(prefString, 0);

        sFullScreen = lPref.getBoolean(getString(R.string.key_full_screen_mode), false);

        sGpsEnabled = lPref.getBoolean(getString(R.string.key_gps_enable), true);
        if(!sGpsEnabled) {
            Logger.info("sGpsEnabled false.  Proboblly not good!!!");
        }
        // The map is always enabled, and no preference is read for it.
        sMapEnabled = true;

        sEnableOOMap = lPref.getBoolean(getString(R.string.key_enable_oom), true);

        sNoTelephony = lPref.getBoolean(getString(R.string.key_no_telephony), false);

        sMaxEventFeedback = lPref.getBoolean(getString(R.string.key_max_event_feedback), true);

        sHrZoneFeedback = lPref.getBoolean(getString(R.string.key_enable_hr_zone_tts), false);

        // This always overrides the field default of true.
        sFakeEnabled = false;

        // The stored text is matched against the localised array, and entry 0 is the fallback when
        // nothing is stored.
        sSpeedUnits = UnitsHelperBase.SpeedDistanceUnit.as(lPref.getString(getString(R.string.key_speed_distance_units), getResources().getStringArray(R.array.speed_distance_units)[0]), getResources().getStringArray(R.array.speed_distance_units));

        // The altitude fallback is entry 1 of its array, while the other units fall back to entry
        // 0.
        sAltitudeUnits = UnitsHelperBase.AltitudeUnit.as(lPref.getString(getString(R.string.key_altitude_units), getResources().getStringArray(R.array.altitude_units)[1]), getResources().getStringArray(R.array.altitude_units));
        sInclineUnits = UnitsHelperBase.InclineUnits.as(lPref.getString(getString(R.string.key_incline_units), getResources().getStringArray(R.array.incline_units)[0]), getResources().getStringArray(R.array.incline_units));
        sTimeUnits = UnitsHelperBase.TimeUnit.as(lPref.getString(getString(R.string.key_time_units), getResources().getStringArray(R.array.time_units)[0]), getResources().getStringArray(R.array.time_units));
        sTimeSep = lPref.getString(getString(R.string.key_time_seperator), getResources().getStringArray(R.array.time_seperator)[0]);
        sHrUnits = UnitsHelperBase.HrUnits.as(lPref.getString(getString(R.string.key_hr_units), getResources().getStringArray(R.array.hr_units)[0]), getResources().getStringArray(R.array.hr_units));
        sPowerUnit = UnitsHelperBase.PowerUnit.as(lPref.getString(getString(R.string.key_power_unit), getResources().getStringArray(R.array.power_units)[0]), getResources().getStringArray(R.array.power_units));
        sTempUnits = UnitsHelperBase.TemperatureUnit.as(lPref.getString(getString(R.string.key_temp_units), getResources().getStringArray(R.array.temp_units)[0]), getResources().getStringArray(R.array.temp_units));
        sPressureUnits = UnitsHelperBase.PressureUnit.as(lPref.getString(getString(R.string.key_pressure_units), getResources().getStringArray(R.array.pressure_units)[0]), getResources().getStringArray(R.array.pressure_units));
        sWeightUnits = UnitsHelperBase.WeightUnit.as(lPref.getString(getString(R.string.key_weight_units), getResources().getStringArray(R.array.weight_units)[0]), getResources().getStringArray(R.array.weight_units));
        sWbalUnits = UnitsHelperBase.WbalanceUnit.as(lPref.getString(getString(R.string.key_wbalance_units), getResources().getStringArray(R.array.wbalance_units)[0]), getResources().getStringArray(R.array.wbalance_units));

        sHrMax = lPref.getInt(getString(R.string.key_hr_max), 200);

        sPowerMax = lPref.getInt(getString(R.string.key_max_power), 2000);

        sPowerFTP = lPref.getInt(getString(R.string.key_power_ftp), 300);
        sRunFTP = lPref.getInt(getString(R.string.key_run_threshold_power), 300);
        sBikeCP = lPref.getInt(getString(R.string.key_critical_power), 300);
        sBikeAwc = MyStringToInt(lPref.getString(getString(R.string.key_w_prime), "20000"), 20000);

        // The default wheel size is fixed at 2070 mm and no preference is read.
        sDefWheelSize = "2070";
        sDefWheelSizeMm = MyStringToInt("2070", 2070);

        sDisplayHrPowerCadenceEnable = false;
        sDisplayHrLineEnable = lPref.getBoolean(getString(R.string.key_hr_line_enable), true);
        sDisplayPowerLineEnable = lPref.getBoolean(getString(R.string.key_power_line_enable), true);
        sDisplayCadenceLineEnable = lPref.getBoolean(getString(R.string.key_cadence_line_enable), true);
        sDisplayAltitudeLineEnable = lPref.getBoolean(getString(R.string.key_altitude_line_enable), true);
        sDisplayTimeLineEnable = lPref.getBoolean(getString(R.string.key_time_line_enable), true);
        sDisplayDistanceLineEnable = lPref.getBoolean(getString(R.string.key_distance_line_enable), true);
        sDisplayAltitudeLineLargeEnable = lPref.getBoolean(getString(R.string.key_altitude_line_large_enable), true);
        sDisplaySlopeLineEnable = lPref.getBoolean(getString(R.string.key_slope_line_enable), true);
        sDisplayRealLineEnable = lPref.getBoolean(getString(R.string.key_real_line_enable), true);
        sDisplayActiveLineEnable = lPref.getBoolean(getString(R.string.key_active_line_enable), true);
        sDisplayMiscLineEnable = lPref.getBoolean(getString(R.string.key_misc_line_enable), true);

        sOpenFitApiSites.loadSettings();

        sInitalGpsAccuracy = lPref.getInt(getString(R.string.key_inital_gps_accuracy), 30);

        // older versions stored these as strings, so fall back when the stored type is not an int
        try {
            sTripAutoStartDistance = lPref.getInt(getString(R.string.key_trip_auto_start_distance), 50);
        } catch (ClassCastException e) {
            sTripAutoStartDistance = MyStringToInt(lPref.getString(getString(R.string.key_trip_auto_start_distance), "50"), 50);
        }

        try {
            sTripAutoStartTime = lPref.getInt(getString(R.string.key_trip_auto_start_time), 180);
        } catch (ClassCastException e) {
            sTripAutoStartTime = MyStringToInt(lPref.getString(getString(R.string.key_trip_auto_start_time), "180"), 180);
        }

        try {
            // The stored value is in minutes and is kept in seconds, so the default 60 becomes
            // 3600.
            sTripAutoStopTime = lPref.getInt(getString(R.string.key_trip_auto_stop_time), 60) * 60;
        } catch (ClassCastException e) {
            sTripAutoStopTime = MyStringToInt(lPref.getString(getString(R.string.key_trip_auto_stop_time), "60"), 60) * 60;
        }
        // A zero or negative stop time is replaced by 999999 s, about 11.6 days, so auto stop
        // never fires in practice.
        if (sTripAutoStopTime <= 0) {
            sTripAutoStopTime = 999999;
        }

        // The stored text is in the user's distance unit and is converted to whole metres below,
        // truncating. The default of 0.01 gives 10 m for km, 16 m for miles (16.09) and 18 m for
        // nautical miles (18.52).
        float distance = MyStringToFloat(lPref.getString(getString(R.string.key_trip_minimum_distance), "0.01"), 1000f);
        // This sets the speed, pace and distance labels and scales the minimum distance to metres.
        // METRIC_MPS still uses km for distance, and the default branch covers METRIC_KMH.
        switch (sSpeedUnits) {
        case IMPERIAL:
            sSpeedUnitsString = getString(R.string.units_mph);
            sPaceUnitsString = getString(R.string.units_m_mile);
            sPaceUnitsTalkString = getString(R.string.units_m_mile_talk);
            sDistanceUnitsString = getString(R.string.units_miles);
            sTripMinimumDistance = (int) (distance * 1609.344d);
            break;
        case METRIC_MPS:
            sSpeedUnitsString = getString(R.string.units_m_s);
            sPaceUnitsString = getString(R.string.units_m_36km);
            sPaceUnitsTalkString = getString(R.string.units_m_36km_talk);
            sDistanceUnitsString = getString(R.string.units_km);
            sTripMinimumDistance = (int) (distance * 1000.0d);
            break;
        case NAUTICAL:
            sSpeedUnitsString = getString(R.string.units_knots);
            sPaceUnitsString = getString(R.string.units_m_knot);
            sPaceUnitsTalkString = getString(R.string.units_m_knot_talk);
            sDistanceUnitsString = getString(R.string.units_nm);
            sTripMinimumDistance = (int) (distance * 1852.0d);
            break;
        default:
            sSpeedUnitsString = getString(R.string.units_kmh);
            sPaceUnitsString = getString(R.string.units_m_km);
            sPaceUnitsTalkString = getString(R.string.units_m_km_talk);
            sDistanceUnitsString = getString(R.string.units_km);
            sTripMinimumDistance = (int) (distance * 1000.0d);
            break;
        }

        // setup our static arrays
        sSpeedUnitsArray[0] = sSpeedUnitsString;
        // In each of these arrays, slot 0 follows the selected unit. The later slots are fixed and
        // do not depend on the setting.
        sSpeedUnitsArray[1] = getString(R.string.units_mph);
        sSpeedUnitsArray[2] = getString(R.string.units_kmh);
        sSpeedUnitsArray[3] = getString(R.string.units_m_s);
        sSpeedUnitsArray[4] = getString(R.string.units_knots);

        sPaceUnitsArray[0] = sPaceUnitsString;
        sPaceUnitsArray[1] = getString(R.string.units_m_mile);
        sPaceUnitsArray[2] = getString(R.string.units_m_km);
        sPaceUnitsArray[3] = getString(R.string.units_m_36km);
        sPaceUnitsArray[4] = getString(R.string.units_m_knot);

        // Slot 0 depends on sPaceNotSpeed, which this method does not set. Slots 1–4 are speed
        // units and slots 5–8 are the matching pace units.
        sSpeedPaceUnitsArray[0] = (sPaceNotSpeed) ? sPaceUnitsString : sSpeedUnitsString;
        sSpeedPaceUnitsArray[1] = getString(R.string.units_mph);
        sSpeedPaceUnitsArray[2] = getString(R.string.units_kmh);
        sSpeedPaceUnitsArray[3] = getString(R.string.units_m_s);
        sSpeedPaceUnitsArray[4] = getString(R.string.units_knots);
        sSpeedPaceUnitsArray[5] = getString(R.string.units_m_mile);
        sSpeedPaceUnitsArray[6] = getString(R.string.units_m_km);
        sSpeedPaceUnitsArray[7] = getString(R.string.units_m_36km);
        sSpeedPaceUnitsArray[8] = getString(R.string.units_m_knot);

        sDistancedUnitsArray[0] = sDistanceUnitsString;
        sDistancedUnitsArray[1] = getString(R.string.units_miles);
        sDistancedUnitsArray[2] = getString(R.string.units_km);
        // Slot 3 lines up with the m/s speed slot, which uses km for distance, so km appears
        // twice.
        sDistancedUnitsArray[3] = getString(R.string.units_km);
        sDistancedUnitsArray[4] = getString(R.string.units_nm);

        sEnergyDistancedUnitsArray[0] = getString(R.string.wh) + "/" + sDistanceUnitsString;
        sEnergyDistancedUnitsArray[1] = getString(R.string.wh) + "/" + getString(R.string.units_miles);
        sEnergyDistancedUnitsArray[2] = getString(R.string.wh) + "/" + getString(R.string.units_km);
        sEnergyDistancedUnitsArray[3] = getString(R.string.wh) + "/" + getString(R.string.units_km);
        sEnergyDistancedUnitsArray[4] = getString(R.string.wh) + "/" + getString(R.string.units_nm);

        switch (sHrUnits) {
        case REAL:
            sHrUnitsString = getString(R.string.units_bpm);
            break;
        default:
            sHrUnitsString = getString(R.string.units_percent);
            break;
        }
        sHrUnitsArray[0] = sHrUnitsString;
        sHrUnitsArray[1] = getString(R.string.units_bpm);
        sHrUnitsArray[2] = getString(R.string.units_percent);

        // The default label sits before REAL so that any unmatched value falls through to watts.
        switch (sPowerUnit) {
        default:
        case REAL:
            sPowerUnitString = getString(R.string.ride_editor_power_watts);
            break;
        case PERCENT_FTP:
            sPowerUnitString = getString(R.string.units_percent_ftp);
            break;
        case PERCENT_CP:
            sPowerUnitString = getString(R.string.units_percent_cp);
            break;
        }
        sPowerUnitsArray[0] = sPowerUnitString;
        sPowerUnitsArray[1] = getString(R.string.ride_editor_power_watts);
        sPowerUnitsArray[2] = getString(R.string.units_percent_ftp);
        sPowerUnitsArray[3] = getString(R.string.units_percent_cp);

        switch (sTempUnits) {
        default:
        case C:
            sTempUnitString = getString(R.string.units_centigrade);
            break;
        case F:
            sTempUnitString = getString(R.string.units_farenheight);
            break;
        }
        sTempUnitsArray[0] = sTempUnitString;
        sTempUnitsArray[1] = getString(R.string.units_centigrade);
        sTempUnitsArray[2] = getString(R.string.units_farenheight);

        switch (sWeightUnits) {
        default:
        case KG:
            sWeightUnitString = getString(R.string.units_kg);
            break;
        case LB:
            sWeightUnitString = getString(R.string.units_lb);
            break;
        }
        sWeightrUnitsArray[0] = sWeightUnitString;
        sWeightrUnitsArray[1] = getString(R.string.units_kg);
        sWeightrUnitsArray[2] = getString(R.string.units_lb);

        switch (sPressureUnits) {
        default:
        case PSI:
            sPressureUnitString = getString(R.string.units_psi);
            break;
        case BAR:
            sPressureUnitString = getString(R.string.units_bar);
            break;
        case PASCAL:
            sPressureUnitString = getString(R.string.units_pascal);
            break;
        }
        sPressureUnitsArray[0] = sPressureUnitString;
        sPressureUnitsArray[1] = getString(R.string.units_psi);
        sPressureUnitsArray[2] = getString(R.string.units_bar);
        sPressureUnitsArray[3] = getString(R.string.units_pascal);

        switch (sWbalUnits) {
        default:
        case WBAL_KJ:
            sWbalUnitString = getString(R.string.units_kj);
            break;
        // Both percentage styles share one label. Only the fixed slots below tell them apart.
        case WBAL_PERCENT:
        case DEPLETION_PERCENT:
            sWbalUnitString = getString(R.string.units_percent);
            break;
        }
        sWbalUnitsArray[0] = sWbalUnitString;
        sWbalUnitsArray[1] = getString(R.string.units_wbal_kj);
        sWbalUnitsArray[2] = getString(R.string.units_dep_kj);
        sWbalUnitsArray[3] = getString(R.string.units_wbal_percent);
        sWbalUnitsArray[4] = getString(R.string.units_dep_percent);

        sCardinalPoints = getResources().getStringArray(R.array.cardinal_points);

        switch (sAltitudeUnits) {
        default:
        case METRIC_MPM:
            setAltitudeUnitsString(getString(R.string.units_meters));
            sAltitudeRateUnitsString = getString(R.string.units_m_m);
            break;
        case METRIC_MPS:
            setAltitudeUnitsString(getString(R.string.units_meters));
            sAltitudeRateUnitsString = getString(R.string.units_m_s);
            break;
        case METRIC_MPH:
            setAltitudeUnitsString(getString(R.string.units_meters));
            sAltitudeRateUnitsString = getString(R.string.units_m_h);
            break;
        case IMPERIAL_FPS:
            setAltitudeUnitsString(getString(R.string.units_ft));
            sAltitudeRateUnitsString = getString(R.string.units_ft_s);
            break;
        case IMPERIAL_FPM:
            setAltitudeUnitsString(getString(R.string.units_ft));
            sAltitudeRateUnitsString = getString(R.string.units_ft_m);
            break;
        case IMPERIAL_FPH:
            setAltitudeUnitsString(getString(R.string.units_ft));
            sAltitudeRateUnitsString = getString(R.string.units_ft_h);
            break;
        }
        // Slot 0 reads sAltitudeUnitsString, so it has to come after the altitude switch above.
        sAltitudeUnitsArray[0] = sAltitudeUnitsString;
        sAltitudeUnitsArray[1] = getString(R.string.units_meters);
        sAltitudeUnitsArray[2] = getString(R.string.units_ft);

        // Slot 0 takes the rate label that the altitude switch chose.
        sClimbRateUnitsArray[0] = sAltitudeRateUnitsString;
        sClimbRateUnitsArray[1] = getString(R.string.units_m_s);
        sClimbRateUnitsArray[2] = getString(R.string.units_m_m);
        sClimbRateUnitsArray[3] = getString(R.string.units_m_h);
        sClimbRateUnitsArray[4] = getString(R.string.units_ft_s);
        sClimbRateUnitsArray[5] = getString(R.string.units_ft_m);
        sClimbRateUnitsArray[6] = getString(R.string.units_ft_h);

        sInclineUnitsArray[1] = getString(R.string.units_incline_percent);
        sInclineUnitsArray[2] = getString(R.string.units_incline_one_in);
        // Slot 0 copies slot 1 or slot 2, so it must be assigned after them. Any incline unit
        // other than PERCENT shows the "one in" label.
        sInclineUnitsArray[0] = (sInclineUnits == UnitsHelperBase.InclineUnits.PERCENT) ? sInclineUnitsArray[1] : sInclineUnitsArray[2];

        sGearingUnitsArray[1] = getString(R.string.units_cm);
        sGearingUnitsArray[2] = getString(R.string.units_inches);

        // The gearing unit follows the speed unit rather than a setting of its own: inches for
        // IMPERIAL and cm for everything else.
        sGearingUnitsArray[0] = (sSpeedUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL) ? getString(R.string.units_inches) : getString(R.string.units_cm);

        switch (sTimeUnits) {
        default:
        case HMS:
            setTimeUnitsString(getString(R.string.units_hms));
            break;
        case MS:
            setTimeUnitsString(getString(R.string.units_ms));
            break;
        case HM:
            setTimeUnitsString(getString(R.string.units_hm));
            break;
        }
        sTimeUnitsArray[0] = sTimeUnitsString;
        sTimeUnitsArray[1] = getString(R.string.units_hms);
        sTimeUnitsArray[2] = getString(R.string.units_ms);
        sTimeUnitsArray[3] = getString(R.string.units_hm);

        try {
            sTripMinimumTime = lPref.getInt(getString(R.string.key_trip_minimum_time), 5);
        } catch (ClassCastException e) {
            sTripMinimumTime = MyStringToInt(lPref.getString(getString(R.string.key_trip_minimum_time), "5"), 5);
        }

        // -1 here means "inherit". These three are resolved below, after sNoneActiveTimeout is
        // known.
        sNoneActiveSpeedTimeout = lPref.getInt(getString(R.string.key_none_active_speed_timeout), -1);
        sNoneActiveCadenceTimeout = lPref.getInt(getString(R.string.key_none_active_cadence_timeout), -1);
        sNoneActivePowerTimeout = lPref.getInt(getString(R.string.key_none_active_power_timeout), -1);
        try {
            sNoneActiveTimeout = lPref.getInt(getString(R.string.key_none_active_timeout), 5);
            // The lower bound of 2 is applied only on the int path. A value read through the
            // string fallback is used as parsed.
            if (sNoneActiveTimeout < 2) {
                sNoneActiveTimeout = 2;
            }
        } catch (ClassCastException e) {
            sNoneActiveTimeout = MyStringToInt(lPref.getString(getString(R.string.key_none_active_timeout), "5"), 5);
        }
        // -1 means use the general none active timeout
        if (sNoneActiveSpeedTimeout == -1) {
            sNoneActiveSpeedTimeout = sNoneActiveTimeout;
        }

        if (sNoneActiveCadenceTimeout == -1) {
            sNoneActiveCadenceTimeout = sNoneActiveTimeout;
        }

        if (sNoneActivePowerTimeout == -1) {
            sNoneActivePowerTimeout = sNoneActiveTimeout;
        }

        try {
            sAutoLapTime = lPref.getInt(getString(R.string.key_auto_lap_time), 20);
        } catch (ClassCastException e) {
            sAutoLapTime = MyStringToInt(lPref.getString(getString(R.string.key_auto_lap_time), "20"), 20);
        }

        sStartAndStopAutoLap = lPref.getBoolean(getString(R.string.key_start_and_stop_auto_lap), true);

        sMovingAverageSecs = lPref.getInt(getString(R.string.key_moveing_average_time), 30);

        // The label is built from the number of seconds, the seconds unit and the word "average".
        // The talk string below takes its plural form from the same count.
        sMovingAvgLabelString = "" + sMovingAverageSecs + getString(R.string.units_seconds) + " " + getString(R.string.average);
        sMovingAvgLabelTalkString = "" + getResources().getQuantityString(R.plurals.plural_seconds, sMovingAverageSecs, sMovingAverageSecs);

        sDistanceAverage = lPref.getInt(getString(R.string.key_moveing_average_distance), 500);

        // The label uses metres whatever distance unit is selected.
        sDistanceAvgLabelString = "" + sDistanceAverage + getString(R.string.units_meters) + " " + getString(R.string.average);
        sDistanceAvgLabelTalkString = "" + getResources().getQuantityString(R.plurals.plural_meters, sDistanceAverage, sDistanceAverage);

        // This pushes the loaded units and the HR max, FTP and CP limits into UnitsHelperBase. It
        // must stay after every value it passes has been read.
        UnitsHelperBase.setPrefs(MyStringToInt(sBikeWheelSize, 2070), sSpeedUnits, sAltitudeUnits, sInclineUnits, sTimeUnits, sTimeSep, sHrUnits, sTempUnits, sWeightUnits, sWbalUnits, sPowerUnit, sPressureUnits, sHrMax, sPowerFTP, sBikeCP);

        try {
            sPlotXSize = lPref.getInt(getString(R.string.key_plot_x_size), 640);
        } catch (ClassCastException e) {
            sPlotXSize = MyStringToInt(lPref.getString(getString(R.string.key_plot_x_size), "640"), 640);
        }

        try {
            sPlotYSize = lPref.getInt(getString(R.string.key_plot_y_size), 480);
        } catch (ClassCastException e) {
            sPlotYSize = MyStringToInt(lPref.getString(getString(R.string.key_plot_y_size), "480"), 480);
        }

        Resources resources = getResources();
        sSingleColorText = lPref.getBoolean(getString(R.string.key_text_single_color_enable), true);
        sColorText = lPref.getInt(getString(R.string.key_text_color), resources.getColor(R.color.def_speed));

        sColorSpeed = lPref.getInt(getString(R.string.key_color_speed), resources.getColor(R.color.def_speed));
        sColorRpm = lPref.getInt(getString(R.string.key_color_rpm), resources.getColor(R.color.def_rpm));
        sColorBpm = lPref.getInt(getString(R.string.key_color_bpm), resources.getColor(R.color.def_bpm));
        sColorPower = lPref.getInt(getString(R.string.key_color_power), resources.getColor(R.color.def_power));
        sColorAltitude = lPref.getInt(getString(R.string.key_color_altitude), resources.getColor(R.color.def_altitude));
        sColorIncline = lPref.getInt(getString(R.string.key_color_incline), resources.getColor(R.color.def_incline));
        sColorRate = lPref.getInt(getString(R.string.key_color_rate), resources.getColor(R.color.def_rate));

        sColorTime = lPref.getInt(getString(R.string.key_color_time), resources.getColor(R.color.def_time));
        sColorDistance = lPref.getInt(getString(R.string.key_color_distance), resources.getColor(R.color.def_distance));

        // Fixed index order: text, speed, rpm, bpm, power, altitude, incline, rate, time,
        // distance. The array is rebuilt on each load, so it must follow the colour reads.
        sColorArray = new int[] { sColorText, sColorSpeed, sColorRpm, sColorBpm, sColorPower, sColorAltitude, sColorIncline, sColorRate, sColorTime, sColorDistance };
        
        sColorBackground = lPref.getInt(getString(R.string.key_color_background), resources.getColor(R.color.def_background));
        sColorBorder = lPref.getInt(getString(R.string.key_color_border), resources.getColor(R.color.graphic_blue));

        // grey level of 40 percent in each of the red, green and blue channels
        int l_bg_length = (short) (2.55f * 40);
        // This packs the same channel value into red, green and blue with a zero alpha byte. For
        // example, 102 << 16 | 102 << 8 | 102 = 0x666666.
        sBackgroundColorFilter = l_bg_length << 16 | l_bg_length << 8 | l_bg_length;

        sSpeedAlpha = lPref.getInt(getString(R.string.key_speed_transparancy), 60);

        sAttackpointUploadUsername = lPref.getString(getString(R.string.key_upload_attackpoint_username), "");
        sAttackpointUploadPassword = lPref.getString(getString(R.string.key_upload_attackpoint_password), "");

        sStravaUploadUsername = lPref.getString(getString(R.string.key_upload_strava_username), "");
        sStravaUploadPassword = lPref.getString(getString(R.string.key_upload_strava_password), "");
        sStravaSpoofGarmin = lPref.getBoolean(getString(R.string.key_strava_spoof_garmin), false);
        sStravaGpxNotTcx = lPref.getBoolean(getString(R.string.key_strava_gpx_not_tcx), false);
        sStravaPrivate = lPref.getBoolean(getString(R.string.key_strava_upload_as_private), false);

        sTrainingPeaksUploadUsername = lPref.getString(getString(R.string.key_upload_training_peaks_username), "");
        sTrainingPeaksUploadPassword = lPref.getString(getString(R.string.key_upload_training_peaks_password), "");
        sTrainingPeaksPrivate = lPref.getBoolean(getString(R.string.key_training_peaks_upload_as_private), false);
        sTrainingPeaksUsePwx = lPref.getBoolean(getString(R.string.key_training_peaks_upload_use_pwx), false);

        sSporttracksMobiUploadUsername = lPref.getString(getString(R.string.key_sporttracks_mobi_username), "");

        sTrainingStageBuchUploadUsername = lPref.getString(getString(R.string.key_trainingstagebuch_username), "");
        sTrainingStageBuchUploadPassword = lPref.getString(getString(R.string.key_trainingstagebuch_password), "");
        sTrainingStageBuchAlternateFit = lPref.getBoolean(getString(R.string.key_trainingstagebuch_alternate_fit), true);


        sVeloheroUploadUsername = lPref.getString(getString(R.string.key_velohero_username), "");
        sVeloheroUploadPassword = lPref.getString(getString(R.string.key_velohero_password), "");
        String VeloheroSso = lPref.getString(getString(R.string.key_velohero_sso), "");
        // Only an SSO value longer than two characters replaces the current one. Otherwise the
        // previous value, possibly none, is kept.
        if(VeloheroSso.length()>2) {
            sVeloheroUploadSso = VeloheroSso;
        }
        sVeloHeroAlternateFit = lPref.getBoolean(getString(R.string.key_velohero_alternate_fit), true);
        setColorMapTrip(lPref.getInt(getString(R.string.key_map_trip_color), resources.getColor(R.color.def_map_trip)));
        // Width is stored as an int and held as a float.
        sWidthMapTrip = lPref.getInt(getString(R.string.key_map_trip_width), 3);
        sArrowGapMapTrip = lPref.getInt(getString(R.string.key_map_trip_arrow_gap), 0);

        sColorMapRoute = lPref.getInt(getString(R.string.key_map_route_color), resources.getColor(R.color.def_map_route));
        sWidthMapRoute = lPref.getInt(getString(R.string.key_map_route_width), 8);
        sArrowGapMapRoute = lPref.getInt(getString(R.string.key_map_route_arrow_gap), 100);

        sTempMapUnlockTime = lPref.getInt(getString(R.string.key_map_temp_unlock_time), 4);

        sDisableHints = lPref.getBoolean(getString(R.string.key_disable_hints), false);

        sTargetFeedbackInterval = lPref.getInt(getString(R.string.key_workout_target_interval), 10);
        sTargetFeedbackTalk = lPref.getBoolean(getString(R.string.key_workout_target_talk), false);
        sTargetFeedbackBeep = lPref.getBoolean(getString(R.string.key_workout_target_beep), true);
        sTargetFeedbackVibrate = lPref.getBoolean(getString(R.string.key_workout_target_vibrate), true);
        sTalkStepSummary = lPref.getBoolean(getString(R.string.key_workout_talk_step_summary), false);
        sTalkExtendedLapSummary = lPref.getBoolean(getString(R.string.key_extended_lap_summary), false);
        sStepSummaryHasName = lPref.getBoolean(getString(R.string.key_workout_summary_has_name), true);
        sStepSummaryHasRepeat = lPref.getBoolean(getString(R.string.key_workout_summary_has_repeat), true);
        sStepSummaryHasIntensity = lPref.getBoolean(getString(R.string.key_workout_summary_has_intensity), true);
        sStepSummaryHasDuration = lPref.getBoolean(getString(R.string.key_workout_summary_has_duration), true);
        sStepSummaryHasTarget = lPref.getBoolean(getString(R.string.key_workout_summary_has_target), true);
        sStepSummaryHasTotalTime = lPref.getBoolean(getString(R.string.key_workout_summary_has_total_time), false);

        sCountdownFeedbackBeep = lPref.getBoolean(getString(R.string.key_workout_countdown_beep), true);
        sCountdownFeedbackVibrate = lPref.getBoolean(getString(R.string.key_workout_countdown_vibrate), true);
        sCountdownFeedbackShort = lPref.getBoolean(getString(R.string.key_workout_countdown_short), false);

        sShowUnits = lPref.getBoolean(getString(R.string.key_show_units), true);
        sShowLabels = lPref.getBoolean(getString(R.string.key_show_label), true);
        sUnitsInline = lPref.getBoolean(getString(R.string.key_units_inline), false);
        sUnitsColor = lPref.getInt(getString(R.string.key_color_units), resources.getColor(R.color.display_unit));
        sLabelColor = lPref.getInt(getString(R.string.key_color_label), resources.getColor(R.color.display_title));

        sAdvancedSearch = lPref.getBoolean(getString(R.string.key_advanced_search), false);

        sRkLiveStartStyle = lPref.getString(getString(R.string.key_runkeeper_live_start_style), getResources().getStringArray(R.array.live_start_style)[0]);

        prefString = lPref.getString(getString(R.string.key_runkeeper_live_update_interval), getResources().getStringArray(R.array.live_update_interval_values)[0]);
        sRkLiveInterval = MyStringToInt(prefString, 0);
        sRkAutoPauseDetect = lPref.getBoolean(getString(R.string.key_runkeeper_auto_pause_detect), true);

        sCustomLivetrackingBaseName = lPref.getString(getString(R.string.key_custom_livetracking_base_address), "");
        sCustomLivetrackingUsername = lPref.getString(getString(R.string.key_custom_livetracking_username), "");
        sCustomLivetrackingPassword = lPref.getString(getString(R.string.key_custom_livetracking_password), "");
        sCustomLivetrackingStartStyle = lPref.getString(getString(R.string.key_custom_livetracking_start_style), getResources().getStringArray(R.array.live_start_style)[0]);
        prefString = lPref.getString(getString(R.string.key_custom_livetracking_update_interval), getResources().getStringArray(R.array.live_update_interval_values)[0]);
        sCustomLivetrackingInterval = MyStringToInt(prefString, 0);

        sUploadDoNotAsk = lPref.getBoolean(getString(R.string.key_upload_do_not_ask), false);

        sAllowInsecureUpload = lPref.getBoolean(getString(R.string.key_allow_insecure_upload), false);

        try {
            sAttackpointDefaultIntensity = lPref.getInt(getString(R.string.key_attackpoint_default_intensity), 2);
        } catch (ClassCastException e) {
            sAttackpointDefaultIntensity = MyStringToInt(lPref.getString(getString(R.string.key_attackpoint_default_intensity), "2"), 2);
        }


        sAnalitics = lPref.getBoolean(getString(R.string.key_usage_stats_enable), true);
        // Analytics is initialised on every load with the current opt-in flag.
        AnaliticsWrapper.initalise(sAnalitics, 0, this);
        Logger.debug("setLogEnabled :{}", sAnalitics);

        sTtsSpeechRate = lPref.getInt(getString(R.string.key_tts_feedback_rate), 100);
        sTtsPauseTime = lPref.getInt(getString(R.string.key_tts_pause_time), 0);
        sTtsFeedbackEnable = lPref.getBoolean(getString(R.string.key_tts_feedback_enable), false);
        sTtsFeedbackTimeInterval = lPref.getBoolean(getString(R.string.key_tts_time_interval), true);
        sTtsFeedbackInterval = lPref.getInt(getString(R.string.key_tts_feedback_interval), 10);
        sTtsFeedbackIntervalDistance = lPref.getInt(getString(R.string.key_tts_feedback_distance), 1000);

        sTtsFeedbackAllData = lPref.getBoolean(getString(R.string.key_tts_feedback_all_data), false);

        sTtsScreenFeedbackEnable = lPref.getBoolean(getString(R.string.key_screen_based_tts), false);

        sTtsFeedbackOnlyActive = lPref.getBoolean(getString(R.string.key_tts_feedback_only_active), false);

        sTtsFeedbackSpeed = lPref.getBoolean(getString(R.string.key_tts_feedback_speed_enable), true);
        sTtsFeedbackHr = lPref.getBoolean(getString(R.string.key_tts_feedback_hr_enable), true);
        sTtsFeedbackPower = lPref.getBoolean(getString(R.string.key_tts_feedback_power_enable), true);
        sTtsFeedbackCadence = lPref.getBoolean(getString(R.string.key_tts_feedback_cadence_enable), true);
        sTtsFeedbackDistance = lPref.getBoolean(getString(R.string.key_tts_feedback_distance_enable), true);
        sTtsFeedbackTime = lPref.getBoolean(getString(R.string.key_tts_feedback_time_enable), true);

        sLoggingFileUseDataTime = lPref.getBoolean(getString(R.string.key_logging_file_use_date_time), false);

        sTempCalibration = lPref.getInt(getString(R.string.key_temperature_calibration), -5);
        sTempFromBattery = lPref.getBoolean(getString(R.string.key_phone_temperature), false);

        sCameraOverride = Integer.parseInt(lPref.getString(getString(R.string.key_camera_button), "0"));
        sVolumeOverride = Integer.parseInt(lPref.getString(getString(R.string.key_volume_buttons), "0"));

        // The default depends on sHasPressureSensor, which must already be set: 8 with a pressure
        // sensor, 16 without.
        sAltMinMaxSecs = lPref.getInt(getString(R.string.key_minmax_secs), (sHasPressureSensor) ? 8 : 16);

        sAltAverageRecords = lPref.getInt(getString(R.string.key_altavg_recs), 8);

        sShowMapScaleBar = lPref.getBoolean(getString(R.string.key_show_map_scalebar), false);

        sProximityWakeup = lPref.getBoolean(getString(R.string.key_enable_proximity_wakeup), true);

        sAlternateMapIcon = lPref.getBoolean(getString(R.string.key_cross_map_icon), false);

        float localWeight;
        // Weight is stored as whole kg or whole lb depending on the weight unit, and is always
        // held in kg. For example, 150 lb * 0.45359 = 68.04 kg.
        if (sWeightUnits == UnitsHelperBase.WeightUnit.KG) {
            localWeight = lPref.getInt(getString(R.string.key_rider_weight), 70);
        } else {
            localWeight = ((float)lPref.getInt(getString(R.string.key_rider_weight_lb), 150)) * 0.45359f;
        }
        // keep the kg and lb preferences in step with each other
        if (localWeight != sRiderWeight) {
            sRiderWeight = localWeight;
            SharedPreferences.Editor edit = lPref.edit();
            edit.putInt("key_rider_weight", (int)sRiderWeight);
            // Both the kg and lb keys are written as truncated ints. For example, 70 kg becomes 70
            // / 0.45359 = 154.3, which is stored as 154 lb.
            edit.putInt("key_rider_weight_lb", (int)(sRiderWeight / 0.45359f));
            edit.commit();
        }

        sRiderHeight = lPref.getInt(getString(R.string.key_rider_height), 175);
        // Height is stored in centimetres and held in metres, so 175 becomes 1.75.
        sRiderHeight = 0.01f * sRiderHeight;

        sFemale = lPref.getBoolean(getString(R.string.key_is_female), false);

        sHrCaloriesOverSpeed = lPref.getBoolean(getString(R.string.key_hr_calories_over_speed), false);
        sRiderAge = getAge(lPref.getString(getString(R.string.key_rider_dob), "1968-04-10"));
        // These terms need sRiderWeight in kg and sRiderAge, so they must follow the two lines
        // that set them. For example, a male rider of 70 kg aged 40 gives a base of -55.0969 +
        // 13.916 + 8.068 = -33.1129.
        if (sFemale) {
            sHrCalsBase = -20.4022f - (sRiderWeight * 0.1263f) + (sRiderAge * 0.074f);
            sHrCalsFactor = 0.4472f;
        } else {
            sHrCalsBase = -55.0969f + (sRiderWeight * 0.1988f) + (sRiderAge * 0.2017f);
            sHrCalsFactor = 0.6309f;
        }
        if (sHrCaloriesOverSpeed) {
            Logger.debug("HR calories setup. Age :{} Weight :{} Base :{} Factor :{}", sRiderAge, sRiderWeight, sHrCalsBase, sHrCalsFactor);
        }

        sScreenBrightness = lPref.getInt(getString(R.string.key_set_screen_brightness), -1);
        sAutoNightMode = lPref.getBoolean(getString(R.string.key_use_brightness_when_dark), false);

        sTapDetectorThreshold = lPref.getInt(getString(R.string.key_tap_detector_threshold), 5);

        sUsePressureSensorForAltitude = lPref.getBoolean(getString(R.string.key_use_pressure_sensor_for_altitude), true);

        sDoAccelorometerIncline = false;
        
        float currentScalefactor = DisplayModel.getDefaultUserScaleFactor();
        // The fallback text is the current factor, so an unset preference leaves mapsforge
        // unchanged. The setter is called only when the value differs.
        float mapsforgeScalefactor = Float.valueOf(lPref.getString(getString(R.string.key_mapsforge_scale), Float.toString(currentScalefactor)));
        if (mapsforgeScalefactor != currentScalefactor) {
            DisplayModel.setDefaultUserScaleFactor(mapsforgeScalefactor);
        }

        sFitHasbikeProfile = lPref.getBoolean(getString(R.string.key_fit_has_bike_profile), true);
        sFitExportRR = lPref.getBoolean(getString(R.string.key_fit_export_rr), true);
        sFitExportRadar = lPref.getBoolean(getString(R.string.key_fit_log_radar), false);

        sGapPositiveScale = MyStringToFloat(lPref.getString(getString(R.string.key_gap_positive_scale), "3.3"), 3.3f);
        sGapNegativeScale = MyStringToFloat(lPref.getString(getString(R.string.key_gap_negative_scale), "1.8"), 1.8f);

        sMaxVp = lPref.getInt(getString(R.string.key_max_virtual_power), 2000);

        // A stored "Auto" is treated like -1.
        prefString = lPref.getString(getString(R.string.key_main_screen_orientations), "-1");
        if ("Auto".equals(prefString)) {
            prefString = "-1";
        }
        sOrientationPref = MyStringToInt(prefString, -1);
        // Negative values leave sOrientation as it was, and only 0 or above overrides it.
        if (sOrientationPref >= 0) {
            sOrientation = sOrientationPref;
        }

        final String pressureRates[] = getResources().getStringArray(R.array.pressure_reading_rates);
        prefString = lPref.getString(getString(R.string.key_pressure_reading_rate), pressureRates[1]);
        // Only 0–3 are accepted. Any other number, or text that does not parse, gives delay 1.
        switch (MyStringToInt(prefString, 1)) {
        case 0:
            sPressureSensorDelay = 0;
            break;
        case 2:
            sPressureSensorDelay = 2;
            break;
        case 3:
            sPressureSensorDelay = 3;
            break;
        case 1:
        default:
            sPressureSensorDelay = 1;
            break;
        }

        sGoogleFitDoSampleData = lPref.getBoolean(getString(R.string.key_google_fit_do_sample_data), true);

        final String averageStyles[] = getResources().getStringArray(R.array.upload_average_power_style_rates);
        prefString = lPref.getString(getString(R.string.key_upload_average_power_style), averageStyles[0]);
        sAveragePowerStyle = MyStringToInt(prefString, 0);

        sManualBikeSelection = lPref.getBoolean(getString(R.string.key_manual_bike_selection), false);

        sDoMaxHrWarning = lPref.getBoolean(getString(R.string.key_do_max_hr_warning), false);
        sMaxHrWarningInterval = lPref.getInt(getString(R.string.key_max_hr_warning_interval), 20);
        sTalkMaxHrWarning = lPref.getBoolean(getString(R.string.key_talk_max_hr_warning), true);
        sVibrateMaxHrWarning = lPref.getBoolean(getString(R.string.key_vibrate_max_hr_warning), true);
        sBeepMaxHrWarning = lPref.getBoolean(getString(R.string.key_beep_max_hr_warning), true);

        sManualAltitudeOffset = lPref.getInt(getString(R.string.key_manual_altitude_adjust), 0);

        sLapInGpx = lPref.getBoolean(getString(R.string.key_laps_in_gpx), true);

        sConfirmRideDelete = lPref.getBoolean(getString(R.string.key_confirm_delete), true);

        sGovssUse120 = lPref.getBoolean(getString(R.string.key_govss_use_120), true);

        sDisableToast = lPref.getBoolean(getString(R.string.key_no_text_overlays), false);

        sLogVpDetails = lPref.getBoolean(getString(R.string.key_log_vp_details), false);

        sLogP2ADetails = lPref.getBoolean(getString(R.string.key_log_p2a_details), false);
        sLogInclineDetails = lPref.getBoolean(getString(R.string.key_log_incline_details), false);
        sLog5sPowerDetails = lPref.getBoolean(getString(R.string.key_log_5s_power_details), false);
        sMaxFlatIncline = MyStringToFloat(lPref.getString(getString(R.string.key_max_flat_incline), "2.0"), 2.0f);

        sMinAltitudeLap = lPref.getInt(getString(R.string.key_min_altitude_lap), 20);

        sLogHrDetails = lPref.getBoolean(getString(R.string.key_log_hr_details), false);

        sLogNpDetails = lPref.getBoolean(getString(R.string.key_log_np_details), false);

        sLogGpsDetails = lPref.getBoolean(getString(R.string.key_log_gps_details), false);

        sLogReceiverDetails = lPref.getBoolean(getString(R.string.key_log_receiver_details), false);

        sDuplicateRemoval = lPref.getBoolean(getString(R.string.key_duplicate_removal), false);

        sLogGearEstimateDetails = lPref.getBoolean(getString(R.string.key_log_gear_details), false);

        sLogTempDetails = lPref.getBoolean(getString(R.string.key_log_temp_details), false);

        sLogVrDetails = lPref.getBoolean(getString(R.string.key_log_vr_details), false);

        sHrEnable = lPref.getBoolean(getString(R.string.key_hr_sensor_enable), true);

        sScreenWakeOnLap = lPref.getBoolean(getString(R.string.key_screen_wake_on_lap_enable), false);

        sNoSensorManager = lPref.getBoolean(getString(R.string.key_no_sensor_manager), false);

        sStartSensorMesg = lPref.getString(getString(R.string.key_start_sensors_message), "");

        sStartTripMesg = lPref.getString(getString(R.string.key_start_trip_message), "");

        sScreenshotOnLap = lPref.getBoolean(getString(R.string.key_screenshot_on_lap), false);

        sScreenshotDeleteDays = lPref.getInt(getString(R.string.key_screenshot_delete_days), 10);

        // The stored value is multiplied by 100, so the default 15 becomes 1500.
        sFlipInterval = lPref.getInt(getString(R.string.key_flip_interval), 15) * 100;

        sDesiredVolume = lPref.getInt(getString(R.string.key_desired_volume), -1);

        sTtsVolume = lPref.getInt(getString(R.string.key_tts_volume), 100);
        sTtsParams = new HashMap<String, String>();
        // The percentage becomes the 0–1 volume fraction that TextToSpeech expects. For example,
        // 100 gives "1.0" and 50 gives "0.5".
        sTtsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "" + (((float)sTtsVolume) / 100.0f));

        sAutoZoomMap = lPref.getBoolean(getString(R.string.key_auto_zoom_map), false);

        sZoomMapSpeed = lPref.getFloat(getString(R.string.key_zoom_map_speed_ms), 2.0f);

        // Timers are numbered 1–3 in the preference keys but stored at indexes 0–2, so each array
        // needs at least three slots.
        for (int index = 1; index <= 3; index++) {
            sTimerEnable[index - 1] = lPref.getBoolean(getString(R.string.key_timed_message_enable, "" + index), false);
            sTimerMesg[index - 1] = lPref.getString(getString(R.string.key_timed_message, "" + index), "");
            String timer = lPref.getString(getString(R.string.key_message_timer_interval, "" + index), "");
            sTimerInterval[index - 1] = getTimeSecsFromString(timer);
        }

        sRadarScreenWarningEanble = lPref.getBoolean(getString(R.string.key_radar_screen_warning_enable), false);
        sRadarTtsWarningEanble = lPref.getBoolean(getString(R.string.key_radar_tts_warning_enable), false);
        sRadarAudibleWarningEanble = lPref.getBoolean(getString(R.string.key_radar_audible_warning_enable), false);
        sRadarHapticWarningEanble = lPref.getBoolean(getString(R.string.key_radar_haptic_warning_enable), false);
        sRadarClosingTimeWarning = lPref.getInt(getString(R.string.key_radar_closing_time_warning), 10);
        sRadarRepeatTimeWarning = lPref.getInt(getString(R.string.key_radar_time_repeat_warning), 20);

        sRadarWarningMesg = getString(R.string.radar_default_warning_msg);
        sRadarWarningMesg = lPref.getString(getString(R.string.key_radar_warning_msg), getString(R.string.radar_default_warning_msg));

        sMinimumWakeTime = lPref.getInt(getString(R.string.key_proximity_wakeup_min_time), 30);

        sNoDefaultSummary = lPref.getBoolean(getString(R.string.key_no_default_summary), false);

        // Each change check compares the old static value with the new preference before
        // overwriting it, so the assignment has to stay after the comparison. This also means that
        // reloading with unchanged settings reports no change.
        boolean lNew = lPref.getBoolean(getString(R.string.key_override_all_buttons), false);
        boolean button_overrides_enables_changed = (sOverrideAllButtons != lNew);
        sOverrideAllButtons = lNew;
        lNew = lPref.getBoolean(getString(R.string.key_override_display_buttons), false);
        button_overrides_enables_changed |= (sOverrideDisplayButtons != lNew);
        sOverrideDisplayButtons = lNew;

        int l_new_color = lPref.getInt(getString(R.string.key_bt_enabled_bg_top), resources.getColor(R.color.colourPrimaryDark));
        // The enable-change result is ORed in here, so switching an override on or off counts as a
        // colour change even when every colour is the same.
        boolean button_color_changed = button_overrides_enables_changed | (AutoSizeButton.sEnabledBgTop != l_new_color);
        AutoSizeButton.sEnabledBgTop = l_new_color;
        // Enabled, pressed and disabled colours are shared by both button classes. The checked
        // colours further down belong to the toggle button only.
        AutoSizeToggleButton.sEnabledBgTop = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_enabled_bg_bottom), resources.getColor(R.color.colourPrimary));
        button_color_changed |= (AutoSizeButton.sEnabledBgBottom != l_new_color);
        AutoSizeButton.sEnabledBgBottom = l_new_color;
        AutoSizeToggleButton.sEnabledBgBottom = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_enabled_border), resources.getColor(R.color.colourControlActivated));
        button_color_changed |= (AutoSizeButton.sEnabledStroke != l_new_color);
        AutoSizeButton.sEnabledStroke = l_new_color;
        AutoSizeToggleButton.sEnabledStroke = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_enabled_text), resources.getColor(R.color.bt_colour));
        button_color_changed |= (AutoSizeButton.sEnabledText != l_new_color);
        AutoSizeButton.sEnabledText = l_new_color;
        AutoSizeToggleButton.sEnabledText = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_pressed_bg), resources.getColor(R.color.colourControlActivated));
        button_color_changed |= (AutoSizeButton.sPressedBg != l_new_color);
        AutoSizeButton.sPressedBg = l_new_color;
        AutoSizeToggleButton.sPressedBg = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_pressed_border), resources.getColor(R.color.colourPrimary));
        button_color_changed |= (AutoSizeButton.sPressedStroke != l_new_color);
        AutoSizeButton.sPressedStroke = l_new_color;
        AutoSizeToggleButton.sPressedStroke = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_pressed_text), resources.getColor(R.color.colourPrimary));
        button_color_changed |= (AutoSizeButton.sPressedText != l_new_color);
        AutoSizeButton.sPressedText = l_new_color;
        AutoSizeToggleButton.sPressedText = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_disabled_bg), resources.getColor(R.color.colourdisabledTransparent));
        button_color_changed |= (AutoSizeButton.sDisabledBg != l_new_color);
        AutoSizeButton.sDisabledBg = l_new_color;
        AutoSizeToggleButton.sDisabledBg = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_disabled_border), resources.getColor(R.color.colourPrimary));
        button_color_changed |= (AutoSizeButton.sDisabledStroke != l_new_color);
        AutoSizeButton.sDisabledStroke = l_new_color;
        AutoSizeToggleButton.sDisabledStroke = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_disabled_text), resources.getColor(R.color.bt_colour_disabled));

        button_color_changed |= (AutoSizeButton.sDisabledText != l_new_color);
        AutoSizeButton.sDisabledText = l_new_color;
        AutoSizeToggleButton.sDisabledText = l_new_color;

        // Toggle only color from here on.
        l_new_color = lPref.getInt(getString(R.string.key_bt_checked_bg_top), resources.getColor(R.color.colourPrimary));
        button_color_changed |= (AutoSizeToggleButton.sCheckedBgTop != l_new_color);
        AutoSizeToggleButton.sCheckedBgTop = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_checked_bg_bottom), resources.getColor(R.color.colourPrimaryDark));
        button_color_changed |= (AutoSizeToggleButton.sCheckedBgBottom != l_new_color);
        AutoSizeToggleButton.sCheckedBgBottom = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_checked_border), resources.getColor(R.color.colourControlActivated));
        button_color_changed |= (AutoSizeToggleButton.sCheckedStroke != l_new_color);
        AutoSizeToggleButton.sCheckedStroke = l_new_color;

        l_new_color = lPref.getInt(getString(R.string.key_bt_checked_text), resources.getColor(R.color.colourControlActivated));
        button_color_changed |= (AutoSizeToggleButton.sCheckedText != l_new_color);
        AutoSizeToggleButton.sCheckedText = l_new_color;

        Logger.debug("ButtonColors sOverrideAllButtons {} sOverrideDisplayButtons {} buttonOverrideEnablesChanged {} button_color_changed {}", sOverrideAllButtons, sOverrideDisplayButtons, button_overrides_enables_changed, button_color_changed);
        
        // Button colour state lists are rebuilt only when an override was just switched on or off,
        // or when a colour changed while an override is on. Because button_color_changed already
        // includes the enable change, toggling an override always resets; changing colours with
        // both overrides off resets nothing.
        if ( (sOverrideAllButtons || sOverrideDisplayButtons || button_overrides_enables_changed) && button_color_changed ) {
            // Reset flag so states are regenerated with new color stecsts.
            AutoSizeButton.sTextColorStateList = null;
            AutoSizeButton.sDoneStateDump = false;
            AutoSizeToggleButton.sTextColorStateList = null;
            AutoSizeToggleButton.sDoneStateDump = false;
            
            sButtonColoursStale = true;
        }
        
        sAltitudeUseTemp = lPref.getBoolean(getString(R.string.key_alt_use_temp), false);
        sAltitudeTemperature = lPref.getInt(getString(R.string.key_alt_default_temp), 15);
        
        sGpsRestartTime = lPref.getInt(getString(R.string.key_gps_restart_time), 30);
        
        sDebugUserItem = lPref.getBoolean(getString(R.string.key_debug_user_items), false);

        sSdlEnable = lPref.getBoolean(getString(R.string.key_sdl_enable), false);
        sSdlMinLevel = lPref.getInt(getString(R.string.key_sdl_min_level), 39);
        sSdlMaxLevel = lPref.getInt(getString(R.string.key_sdl_max_level), 60);
        sSdlMinSpeed = lPref.getFloat(getString(R.string.key_sdl_min_speed_ms), 8.0f);
        sSdlMaxSpeed = lPref.getFloat(getString(R.string.key_sdl_max_speed_ms), 11.0f);

        sVirtualRaceEnable = lPref.getBoolean(getString(R.string.key_virtual_race_enable), false);
        
        sSafReadEnable = lPref.getBoolean(getString(R.string.key_saf_read_enable), true);
        sSafWriteEnable = lPref.getBoolean(getString(R.string.key_saf_write_enable), false);

        sOffRouteWarningStyle = MyStringToInt(lPref.getString(getString(R.string.key_off_route_warning_style), "0"), 0);
        IpRouteMatcher.setCloseThreshold(lPref.getInt(getString(R.string.key_match_distance), 15));
        sOffRouteTalkEnable = lPref.getBoolean(getString(R.string.key_off_route_talk), true);
        sOffRouteBeepEnable = lPref.getBoolean(getString(R.string.key_off_route_beep), true);

        sWpMessageStyle = MyStringToInt(lPref.getString(getString(R.string.key_next_waypoint_message_style), "0"), 0);
        sWpMessageTime = lPref.getInt(getString(R.string.key_wp_message_time), 15);
        sWpMessageTalkEnable = lPref.getBoolean(getString(R.string.key_next_waypoint_message_talk), true);
        sWpMessageBeepEnable = lPref.getBoolean(getString(R.string.key_next_waypoint_message_beep), true);

        sDebugGpsIssuesEnable = lPref.getBoolean(getString(R.string.key_debug_gps_issues), false);

        if (sDebugGpsIssuesEnable) {
            Logger.info("GPS_IDE sGpsRestartTime {} sLogGpsDetails {} sInitalGpsAccuracy {} sGpsEnabled {}", sGpsRestartTime, sLogGpsDetails, sInitalGpsAccuracy, sGpsEnabled);
        }
        
        s_swipe_distance_percentage = lPref.getInt(getString(R.string.key_swipe_distance_percentage), 40);
    }
    
}
