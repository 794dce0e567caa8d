package com.welmelio.android.ipbike;

import android.app.Application;
import android.speech.tts.TextToSpeech;
import android.view.HapticFeedbackConstants;
import android.view.View;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;

import java.io.File;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the app-wide settings and state as static fields, so every component in the process reads
 * the same values without needing a reference to the Application object. It also implements
 * TextToSpeech.OnInitListener, so it can receive the init callback of a TextToSpeech engine.
 */
public class IpBikeApplication extends Application implements TextToSpeech.OnInitListener {

    private static final Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

    /**
     * Stays null until a TextToSpeech engine is created; isTtsPosible checks for null before any
     * speech is attempted.
     */
    protected static TextToSpeech sTts = null;
    /**
     * This only records the user's choice. Speech also needs sTtsAvalible and a non-null sTts, as
     * combined in isTtsPosible.
     */
    protected static boolean sTtsEnabled = true;


	public static enum MyMainState {
		IDLE,
		SERVICE_ON,
		TRIP_ACTIVE,
		TRIP_PAUSED
	}
    /**
     * Starts as IDLE at process start. Only the two accessors below are synchronized, so read and
     * write this field only through them.
     */
    private static MyMainState sMainState = MyMainState.IDLE;


    /**
     * Public, and also exposed through getSpeedUnits/setSpeedUnits. A direct write and a setter
     * call have the same effect.
     */
    public static UnitsHelperBase.SpeedDistanceUnit sSpeedUnits = UnitsHelperBase.SpeedDistanceUnit.METRIC_KMH ;

    public static String	sAttackpointUploadUsername;
    private static String	sAttackpointUploadPassword;

    private static String	sTrainingPeaksUploadUsername;
    private static String	sTrainingPeaksUploadPassword;


    public static String getAttackpointUploadUsername() { return sAttackpointUploadUsername; }
    public static void setAttackpointUploadUsername(String uploadUsername) { sAttackpointUploadUsername = uploadUsername; }
    public static String getAttackpointUploadPassword() { return sAttackpointUploadPassword; }
    public static void setAttackpointUploadPassword(String uploadPassword) { sAttackpointUploadPassword = uploadPassword; }

    /**
     * Synchronized on the class, so a state set on one thread is seen by a reader on another. The
     * other settings here have no such guard.
     */
    public static synchronized MyMainState getMainState() { return sMainState; }
    public static synchronized void setMainState(MyMainState state) { sMainState = state; }

    private static float sWidthMapRoute;

    private static int sArrowGapMapRoute;
    private static int sArrowGapMapTrip;
    private static int sColorMapRoute;
    private static int sColorMapTrip;

    private static boolean sPaceNotSpeed = false;

    private static float sWidthMapTrip;

     private static boolean sMapEnabled = true;

    private static int sPlotXSize = 640;
    private static int sPlotYSize = 480;

     public static int sColorTime;
     public static int sColorDistance;

    private static int sHrMax = 200;
    private static int sPowerMax = 2000;
    private static int sPowerFTP = 300;
    public static int sRunFTP = 300;
    
    private static int sMovingAverageSecs = 30;
    private static int sDistanceAverage = 500;

    private static String sStravaUploadUsername;
    private static String sStravaUploadPassword;

    private static String sSporttracksMobiUploadUsername;


    public static int getColorTime() {
        return sColorTime;
    }
    public static void setColorTime(int aColorTime) {
        sColorTime = aColorTime;
    }
    public static int getColorDistance() {
        return sColorDistance;
    }
    public static void setColorDistance(int aColorDistance) {
        sColorDistance = aColorDistance;
    }
    public static float getWidthMapRoute() {
        return sWidthMapRoute;
    }
    public static void setWidthMapRoute(float aWidthRoute) {
        sWidthMapRoute = aWidthRoute;
    }
    public static int getArrowGapMapRoute() {
        return sArrowGapMapRoute;
    }
    public static int getArrowGapMapTrip() {
        return sArrowGapMapTrip;
    }
    public static int getColorMapRoute() {
        return sColorMapRoute;
    }
    public static void setColorMapRoute(int aColorMapRoute) {
        sColorMapRoute = aColorMapRoute;
    }
    public static float getWidthMapTrip() {
        return sWidthMapTrip;
    }
    public static void setWidthMapTrip(float aWidthTrip) {
        sWidthMapTrip = aWidthTrip;
    }
    public static int getColorMapTrip() {
        return sColorMapTrip;
    }
    public static void setColorMapTrip(int aColorMapTrip) {
        sColorMapTrip = aColorMapTrip;
    }

    public static int getPlotXSize() {
        return sPlotXSize;
    }
    public static void setPlotXSize(int plotXSize) {
        IpBikeApplication.sPlotXSize = plotXSize;
    }
    public static int getPlotYSize() {
        return sPlotYSize;
    }
    public static void setPlotYSize(int plotYSize) {
        IpBikeApplication.sPlotYSize = plotYSize;
    }

    private static int sBackgroundColorFilter;

    private static OpenFitApiSites sOpenFitApiSites = null;

    public static void setOpenFitApiSites(OpenFitApiSites openFitApiSites) { sOpenFitApiSites = openFitApiSites; }
    public static OpenFitApiSites getOpenFitApiSites() { return sOpenFitApiSites; }
    public static boolean isMapEnabled() {
        return sMapEnabled;
    }
    public static void setMapEnabled(boolean mapEnabled) {
        IpBikeApplication.sMapEnabled = mapEnabled;
    }

    private static boolean sKeepScreenDim = true;
    private static boolean sKeepScreenBright = true;
    private static boolean sNoKeyGuard = true;
    private static boolean sGpsEnabled = true;
    private static int sTripMinimumTime = 60;


    /**
     * The Bike ID.
     */
    private static int	sBikeId = 1;
    /**
     * Changed on its own by setBikeTripId, independent of sBikeId and sBikeDataStatsId.
     */
    private static int	sBikeTripId = 2;
    private static int	sBikeDataStatsId = 0;


    /**
     * Wheel size in millimetres, defaulting to 2070.
     */
    private static int sBikeWheelSizeMm = 2070;

    // The active trips auto start distance.
    public static int getTripAutoStartDistance() { return sTripAutoStartDistance; }
    public static void setTripAutoStartDistance(int pTripAutoStartDistance) { sTripAutoStartDistance = pTripAutoStartDistance; }
    private static int sTripAutoStartDistance = 100;

    // The active auto lap time.
    public static int getAutoLapTime() { return sAutoLapTime; }
    public static void setAutoLapTime(int pAutoLapTime) { sAutoLapTime = pAutoLapTime; }
    private static int sAutoLapTime = 20;

    // The active lap mode.
    public static int getLapMode() { return sLapMode; }
    public static void setLapMode(int pLapMode) { sLapMode = pLapMode; }
    private static int sLapMode = 0;

    public static boolean isPressureAvailable() {
        return sPressureAvailable;
    }
    public static void setPressureAvailable(boolean pressure) {
        IpBikeApplication.sPressureAvailable = pressure;
    }
    private static boolean sPressureAvailable = false;
    public static boolean isAltitudeAvailable() {
        return sAltitudeAvailable;
    }
    public static void setAltitudeAvailable(boolean altitude) {
        IpBikeApplication.sAltitudeAvailable = altitude;
    }
    private static boolean sAltitudeAvailable = false;

    public static int getBackgroundColorFilter() {
        return sBackgroundColorFilter;
    }
    public static void setBackgroundColorFilter(int backgroundColorFilter) {
        IpBikeApplication.sBackgroundColorFilter = backgroundColorFilter;
    }


    public static boolean isGpsEnabled() {
        return sGpsEnabled;
    }
    public static void setGpsEnabled(boolean gpsEnabled) {
        IpBikeApplication.sGpsEnabled = gpsEnabled;
    }

    private static boolean sHrPowerCadenceFlipperOn = true;
    static public boolean isHrPowerCadenceFlipperOn() {
        return sHrPowerCadenceFlipperOn;
    }
    static public void setHrPowerCadenceFlipperOn(boolean hrPowerCadenceFlipperOn) {
        sHrPowerCadenceFlipperOn = hrPowerCadenceFlipperOn;
    }

    private static boolean sTimeDistanceFlipperOn = true;
    static public boolean isTimeDistanceFlipperOn() {
        return sTimeDistanceFlipperOn;
    }
    static public void setTimeDistanceFlipperOn(boolean timeDistanceFlipperOn) {
        sTimeDistanceFlipperOn = timeDistanceFlipperOn;
    }

    private static boolean sTimeDistanceLarge = false;
    static public boolean isTimeDistanceLarge() {
        return sTimeDistanceLarge;
    }
    static public void setTimeDistanceLarge(boolean timeDistanceLarge) {
        sTimeDistanceLarge = timeDistanceLarge;
    }

    public static int getBikeTripId() {
        return sBikeTripId;
    }
    /**
     * Despite the parameter name, this writes sBikeTripId and leaves sBikeId untouched.
     */
    public static void setBikeTripId(int bikeId) {
        IpBikeApplication.sBikeTripId = bikeId;
    }

    public static boolean isKeepScreenBright() {
        return sKeepScreenBright;
    }
    public static void setKeepScreenBright(boolean keepScreenBright) {
        IpBikeApplication.sKeepScreenBright = keepScreenBright;
    }

    public static boolean isKeepScreenDim() {
        return sKeepScreenDim;
    }
    public static void setKeepScreenDim(boolean keepScreenDim) {
        IpBikeApplication.sKeepScreenDim = keepScreenDim;
    }

    public static boolean isNoKeyGuard() {
        return sNoKeyGuard;
    }
    public static void setNoKeyGuard(boolean noKeyGuard) {
        IpBikeApplication.sNoKeyGuard = noKeyGuard;
    }

    public static int getSpeedAlpha() {
        return sSpeedAlpha;
    }
    public static void setSpeedAlpha(int speedAlpha) {
        IpBikeApplication.sSpeedAlpha = speedAlpha;
    }

    public static int getBikeWheelSizeMm() {
        return sBikeWheelSizeMm;
    }
    public static void setBikeWheelSizeMm(int bikeWheelSizeMm) {
        IpBikeApplication.sBikeWheelSizeMm = bikeWheelSizeMm;
    }

    public static int getTripMinimumTime() {
        return sTripMinimumTime;
    }
    public static void setTripMinimumTime(int tripMinimumTime) {
        IpBikeApplication.sTripMinimumTime = tripMinimumTime;
    }

    private static boolean sTtsAvalible = false;
    private static int sSpeedAlpha = 60;


    /**
     * True here does not by itself mean speech will play. Check isTtsPosible before speaking.
     */
    public static boolean isTtsAvalible() {
        return sTtsAvalible;
    }
    public static void setTtsAvalible(boolean ttsAvalible) {
        IpBikeApplication.sTtsAvalible = ttsAvalible;
    }

    /**
     * Returns true if tts is enabled, the tts engine is available and created.
     * @return The tts playing for real?.
     */
    public static boolean isTtsPosible() {
        return sTtsAvalible && sTtsEnabled && (sTts != null);
    }

    public static boolean isDisplayHrLineEnable() {
        return sDisplayHrLineEnable;
    }
    public static void setDisplayHrLineEnable(boolean displayHrLineEnable) {
        IpBikeApplication.sDisplayHrLineEnable = displayHrLineEnable;
    }

    public static boolean isDisplayPowerLineEnable() {
        return sDisplayPowerLineEnable;
    }
    public static void setDisplayPowerLineEnable(boolean displayPowerLineEnable) {
        IpBikeApplication.sDisplayPowerLineEnable = displayPowerLineEnable;
    }

    public static boolean isDisplayCadenceLineEnable() {
        return sDisplayCadenceLineEnable;
    }
    public static void setDisplayCadenceLineEnable(boolean displayCadenceLineEnable) {
        IpBikeApplication.sDisplayCadenceLineEnable = displayCadenceLineEnable;
    }

    public static boolean isDisplayMiscLineEnable() {
        return sDisplayMiscLineEnable;
    }
    public static void setDisplayMiscLineEnable(boolean displayMiscLineEnable) {
        IpBikeApplication.sDisplayMiscLineEnable = displayMiscLineEnable;
    }

    public static boolean isDisplayActiveLineEnable() {
        return sDisplayActiveLineEnable;
    }
    public static void setDisplayActiveLineEnable(boolean displayActiveLineEnable) {
        IpBikeApplication.sDisplayActiveLineEnable = displayActiveLineEnable;
    }
    public static boolean isDisplaySlopeLineEnable() {
        return sDisplaySlopeLineEnable;
    }
    public static void setDisplaySlopeLineEnable(boolean displaySlopeLineEnable) {
        IpBikeApplication.sDisplaySlopeLineEnable = displaySlopeLineEnable;
    }

    public static boolean isDisplayRealLineEnable() {
        return sDisplayRealLineEnable;
    }
    public static void setDisplayRealLineEnable(boolean displayRealLineEnable) {
        IpBikeApplication.sDisplayRealLineEnable = displayRealLineEnable;
    }

    public static boolean isDisplayAltitudeLineEnable() {
        return sDisplayAltitudeLineEnable;
    }
    public static void setDisplayAltitudeLineEnable(boolean displayAltitudeLineEnable) {
        IpBikeApplication.sDisplayAltitudeLineEnable = displayAltitudeLineEnable;
    }
    public static boolean isDisplayAltitudeLineLargeEnable() {
        return sDisplayAltitudeLineLargeEnable;
    }
    public static void setDisplayAltitudeLineLargeEnable(boolean displayAltitudeLineLargeEnable) {
        IpBikeApplication.sDisplayAltitudeLineLargeEnable = displayAltitudeLineLargeEnable;
    }

    public static boolean isDisplayTimeLineEnable() {
        return sDisplayTimeLineEnable;
    }
    public static void setDisplayTimeLineEnable(boolean displayTimeLineEnable) {
        IpBikeApplication.sDisplayTimeLineEnable = displayTimeLineEnable;
    }

    public static boolean isDisplayDistanceLineEnable() {
        return sDisplayDistanceLineEnable;
    }
    public static void setDisplayDistanceLineEnable(boolean displayDistanceLineEnable) {
        IpBikeApplication.sDisplayDistanceLineEnable = displayDistanceLineEnable;
    }

    private static boolean sDisplayHrLineEnable = true;
    private static boolean sDisplayPowerLineEnable = true;
    private static boolean sDisplayCadenceLineEnable = true;
    private static boolean sDisplayAltitudeLineEnable = true;
    private static boolean sDisplayTimeLineEnable = true;
    private static boolean sDisplayDistanceLineEnable = true;
    private static boolean sDisplayAltitudeLineLargeEnable = true;
    private static boolean sDisplaySlopeLineEnable = true;
    private static boolean sDisplayRealLineEnable = true;
    private static boolean sDisplayActiveLineEnable = true;
    private static boolean sDisplayMiscLineEnable = true;

    private static boolean sSpeedAvailable = false;

    public static boolean isSpeedAvailable() {
		return sSpeedAvailable;
	}
	public static void setSpeedAvailable(boolean speedAvailable) {
		IpBikeApplication.sSpeedAvailable = speedAvailable;
	}
    private static String sHrUnitsString = "bpm";
    private static String sPowerUnitString = "W";
    private static String sTempUnitString = "\ufffdC";

    public static String getHrUnitsString() {
        return sHrUnitsString;
    }
    public static void setHrUnitsString(String hrUnitsString) {
        IpBikeApplication.sHrUnitsString = hrUnitsString;
    }
    public static String getPowerUnitsString() {
        return sPowerUnitString;
    }
    public static void setPowerUnitsString(String powerUnitString) {
        IpBikeApplication.sPowerUnitString = powerUnitString;
    }
    public static String getTempUnitString() {
        return sTempUnitString;
    }
    public static void setTempUnitString(String tempUnitString) {
        IpBikeApplication.sTempUnitString = tempUnitString;
    }

	public static UnitsHelperBase.SpeedDistanceUnit getSpeedUnits() {
		return sSpeedUnits;
	}
	public static void setSpeedUnits(UnitsHelperBase.SpeedDistanceUnit speedUnits) {
		IpBikeApplication.sSpeedUnits = speedUnits;
	}

	private static String sSpeedUnitsString = "kmh";
    private static String sPaceUnitsString = "m/km";
    private static String sPaceUnitsTalkString = "minutes/km";
    protected static String sAltitudeRateUnitsString = "m/m";
	public static String getSpeedUnitsString() {
		return sSpeedUnitsString;
	}
	public static String getPaceUnitsString() {
		return sPaceUnitsString;
	}
	/**
	 * Gives the spoken form for pace ("minutes/km") rather than the short display form ("m/km").
	 * Speed has a single string used for both display and speech.
	 */
	public static String getTalkSpeedPaceUnitsString() {
		if( sPaceNotSpeed) {
			return sPaceUnitsTalkString;
		} else {
			return sSpeedUnitsString;
		}
	}
	/**
	 * Follows the global sPaceNotSpeed choice. The boolean overload below ignores that choice and
	 * decides by sport instead.
	 */
	public static String getSpeedPaceUnitsString() {
		if( sPaceNotSpeed) {
			return sPaceUnitsString;
		} else {
			return sSpeedUnitsString;
		}
	}
	/**
	 * A run sport always gets pace units and any other sport gets speed units, whatever
	 * sPaceNotSpeed holds.
	 */
	public static String getSpeedPaceUnitsString(boolean runSport) {
        if (runSport) {
            return sPaceUnitsString;
        }
        return sSpeedUnitsString;
    }
	public static int getPowerFTP() { return sPowerFTP;	}
	public static void setPowerFTP(int powerFTP) { sPowerFTP = powerFTP; }
	public static int getRunPowerFTP() { return sRunFTP;	}
	public static void setRunPowerFTP(int powerFTP) { sRunFTP = powerFTP; }
	public static int getHrMax() { return sHrMax; }
	public static void setHrMax(int hrMax) { sHrMax = hrMax; }

    public static int getNoneActiveSpeedTimeout() { return sNoneActiveSpeedTimeout; }
    public static void setNoneActiveSpeedTimeout(int speedTimeout) { sNoneActiveSpeedTimeout = speedTimeout; }
    public static int getNoneActiveCadenceTimeout() {
        return sNoneActiveCadenceTimeout;
    }
    public static void setNoneActiveCadenceTimeout(int sNoneActiveCadenceTimeout) {
        IpBikeApplication.sNoneActiveCadenceTimeout = sNoneActiveCadenceTimeout;
    }

    public static int getNoneActivePowerTimeout() {
        return sNoneActivePowerTimeout;
    }
    public static void setNoneActivePowerTimeout(int sNoneActivePowerTimeout) {
        IpBikeApplication.sNoneActivePowerTimeout = sNoneActivePowerTimeout;
    }
    public static int getPowerMax() { return sPowerMax; }
	public static void setPowerMax(int powerMax) { sPowerMax = powerMax; }
    public static int getNoneActiveTimeout_() {
        return sNoneActiveTimeout;
    }
    public static void setNoneActiveTimeout_(int sNoneActiveTimeout) {
        IpBikeApplication.sNoneActiveTimeout = sNoneActiveTimeout;
    }

    /**
     * All four inactivity timeouts default to 5.
     */
    private static int sNoneActiveSpeedTimeout = 5;
    private static int sNoneActiveCadenceTimeout = 5;
    private static int sNoneActivePowerTimeout = 5;
    private static int sNoneActiveTimeout = 5;


    /**
     * Vibrates only when sHarpticEnable is true. Both flags tell Android to ignore the view's
     * haptic setting and the system-wide touch feedback setting, so this flag is the only gate.
     */
    public static void clickFeedback(View target) {
        if( sHarpticEnable)  {
            target.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }
    public static int getMovingAverageSecs() {
        return sMovingAverageSecs;
    }
    public static void setMovingAverageSecs(int movingAverageSecs) {
        IpBikeApplication.sMovingAverageSecs = movingAverageSecs;
    }
    public static int getDistanceAverage() {
        return sDistanceAverage;
    }
    public static void setDistanceAverage(int distanceAverage) {
        IpBikeApplication.sDistanceAverage = distanceAverage;
    }
    public static String getStravaUploadUsername() {
        return sStravaUploadUsername;
    }
    public static void setStravaUploadUsername(String stravaUploadUsername) {
        IpBikeApplication.sStravaUploadUsername = stravaUploadUsername;
    }
    public static String getStravaUploadPassword() {
        return sStravaUploadPassword;
    }
    public static void setStravaUploadPassword(String stravaUploadPassword) {
        IpBikeApplication.sStravaUploadPassword = stravaUploadPassword;
    }
    public static boolean sIsPortrait = true;
    public static boolean isPortrait() {
        return sIsPortrait;
    }
    public static void setIsPortrait(boolean isPortrait) {
        IpBikeApplication.sIsPortrait = isPortrait;
    }

	public static String getAltitudeRateUnitsString() {
        return sAltitudeRateUnitsString;
    }

    public static void setAltitudeRateUnitsString(String sAltitudeRateUnitsString) {
        IpBikeApplication.sAltitudeRateUnitsString = sAltitudeRateUnitsString;
    }

    public static String getTrainingPeaksUploadUsername() {
        return sTrainingPeaksUploadUsername;
    }
    public static String getSporttracksMobiUploadUsername() {
        return sSporttracksMobiUploadUsername;
    }
    public static void setTrainingPeaksUploadUsername(String sTrainingPeaksUploadUsername) {
        IpBikeApplication.sTrainingPeaksUploadUsername = sTrainingPeaksUploadUsername;
    }

    public static String getTrainingPeaksUploadPassword() {
        return sTrainingPeaksUploadPassword;
    }

    public static void setTrainingPeaksUploadPassword(String sTrainingPeaksUploadPassword) {
        IpBikeApplication.sTrainingPeaksUploadPassword = sTrainingPeaksUploadPassword;
    }

    /**
     * Gates clickFeedback. With the ignore flags used there, this is the only switch that turns
     * click vibration off.
     */
    public static boolean sHarpticEnable = true;

    /**
     * Returns the bike ID.
     * 
     * @return Returns the bikeId.
     */
    public static int getBikeId() {
        return sBikeId;
    }
    /**
     * Returns the bike data stats ID.
     * 
     * @return Returns the bikeDataStatsId.
     */
    public static int getBikeDataStatsId() {
        return sBikeDataStatsId;
    }

    /**
     * @param aBikeId
     *            The bikeId to set.
     * @param aBikeDataStatsId
     *            The bikeDataStatsId to set.
     */
    public static void setBikeId(int aBikeId, int aBikeDataStatsId) {
        sBikeId = aBikeId;
        sBikeDataStatsId = aBikeDataStatsId;
    }

    /**
     * Copies the default shared preferences file into a new file from GetNewTempFile named with
     * "user_settings". Returns null when the source file does not exist, so callers must handle
     * null.
     */
    public File backupDefaultPreferencesToSdCard() {
        Logger.debug("IpBikeApplication::backupPreferencesToSdCard");
        File outFile = null;
        // Android keeps the default SharedPreferences for a package in shared_prefs as
        // "<package>_preferences.xml". This path is tied to the package name and must change if
        // the package does.
        File inPreferencesFile = new File("/data/data/com.welmelio.android.ipbike/shared_prefs/com.welmelio.android.ipbike_preferences.xml");
        if( inPreferencesFile.exists()) {
            outFile = GetNewTempFile(".xml","user_settings");
            copyFile(inPreferencesFile,outFile);
        }
        return outFile;
    }

    /**
     * Same as the default backup, but for the named store kept in IpBikePrefs.xml. Returns null
     * when that file does not exist.
     */
    public File backupNamedPreferencesToSdCard() {
        Logger.debug("IpBikeApplication::backupPreferencesToSdCard");
        File outFile = null;
        // Android stores a named SharedPreferences file as shared_prefs/<name>.xml, so this is the
        // store named "IpBikePrefs".
        File inPreferencesFile = new File("/data/data/com.welmelio.android.ipbike/shared_prefs/IpBikePrefs.xml");
        if( inPreferencesFile.exists()) {
            outFile = GetNewTempFile(".xml","IpBikePrefs");
            copyFile(inPreferencesFile,outFile);
        }
        return outFile;
    }

    /**
     * Overwrites the live default preferences file with inFile, then calls loadUserPerferences.
     * The copy must come first so the load reads the restored values.
     */
    public void restoreDefaultPreferences(File inFile) {
        File outFile = new File("/data/data/com.welmelio.android.ipbike/shared_prefs/com.welmelio.android.ipbike_preferences.xml");
        copyFile(inFile,outFile);
        loadUserPerferences();
    }
    /**
     * Overwrites IpBikePrefs.xml with inFile, then calls loadInternalPreferences. The reload
     * follows the copy so the statics reflect the restored file.
     */
    public void restoreNamedPreferences(File inFile) {
        File outFile = new File("/data/data/com.welmelio.android.ipbike/shared_prefs/IpBikePrefs.xml");
        copyFile(inFile,outFile);
        loadInternalPreferences();
    }
}
