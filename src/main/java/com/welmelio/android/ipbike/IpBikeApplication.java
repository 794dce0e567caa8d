package com.welmelio.android.ipbike;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.data.VirtualRaceManager;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.upload.LiveUpdater;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;

import java.io.File;
import java.util.HashMap;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * convenient place for some static global data.
 *
 */
public class IpBikeApplication extends Application implements
		TextToSpeech.OnInitListener {

    public static final String TAG = "IpBike";
	/**
	 * The field has the same name as its type, so inside this class an expression such as
	 * Logger.info(...) calls this instance, not a static method of the Logger type.
	 */
	private static final Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

	/************   Application wide constants *************/
	public static final int IPBIKE_PRODUCT_NO = 1;
	public static final int IFOR_POWELL_MAN_ID = 54;

	static final int MIN_IPSENSORMAN_FOR_REMOTE=103064;

	public static final int MAX_ALLOWED_POWER=2500;

	private static final boolean DEVELOPER_MODE = false;

	public static final int ENABLE_SAF_BUILD_VERSION = 23;

	/**
	 * Starts with "/" and has no trailing slash, so it joins a storage root that has no trailing
	 * slash.
	 */
	public static final String BASE_DIR = "/Android/data/com.welmelio.android.ipbike/files";

	public static final String PREFERENCES_NAME = "com.welmelio.android.ipbike_preferences.xml";
	/**
	 * Ends with "/" so a file name can be appended directly. With PREFERENCES_NAME this gives
	 * "/data/data/com.welmelio.android.ipbike/shared_prefs/com.welmelio.android.ipbike_preferences.xml".
	 */
	public static final String PREFERNECES_PATH = "/data/data/com.welmelio.android.ipbike/shared_prefs/";
	/**
	 * Joined with PREFS_EXT this gives "user_settings.xml". The extension is kept apart so the
	 * base name can be used on its own.
	 */
	public static final String PREFS_BASE_NAME="user_settings";
	public static final String PREFS_EXT=".xml";
	public static final String PREFS_NAME="IpBikePrefs";

	/**
	 * Static, so one engine is shared across every instance of this class and lasts as long as the
	 * process. It stays null until something assigns it, so callers must check before speaking.
	 */
	protected static TextToSpeech sTts = null ;
	private static int sInstCount = 0;

	private static MyUncaughtExceptionHandler _unCaughtExceptionHandler;

	// application state machine
	/**
	 * Enumeration of the possible Application main states.
	 */
	public enum MyMainState
	{
		/**
		 * The Application is not connected to any sensors <br>
		 * i.e. after establishing valid calibration and ant connections <br>
		 * and no attempt to start a service or a trip.
		 */
		IDLE,
		/**
		 * A bound service is running but no trip is current. <br>
		 * I.e. connected to sensors good gps but not recording points.
		 */
		SERVICE_ON,
		/**
		 * A full trip is in progress. <br>
		 * i.e. connected to sensors recording to database.
		 */
		TRIP_ACTIVE,
		/**
		 * A Paused trip is in progress.
		 */
		TRIP_PAUSED
	}
	public static final int MAX_MESAGE_TIMERS = 3;

	// dialogs
	public static final int APM_DIALOG = 0;
	public static final int KEY_DIALOG = 1;
	public static final int NO_SD_CARD = 2;
	public static final int APM_VERSION_DIALOG = 3;
	/**
	 * Must equal the highest global dialog id above. It is currently APM_VERSION_DIALOG. A new
	 * global dialog needs a new id and this value raised to match.
	 */
	public static final int LAST_GLOBAL_DIALOG = 3;

    /**
     * Dialog ids from here up are a separate range. Global dialog ids must stay below 100 so the
     * two ranges never overlap.
     */
    public static final int DIALOG_DISTRIBUTION_START = 100;
    /**
     * Menu ids are a different id space from dialog ids, so sharing the starting value 100 with
     * DIALOG_DISTRIBUTION_START causes no clash.
     */
    public static final int MENU_DISTRIBUTION_START = 100;

	// swipe detection
	private static final int SWIPE_MIN_DISTANCE = 150;
	private static final int SWIPE_MIN_DISTANCE_VERTICLE = 250;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 250;

	/**
	 * Static state resets to IDLE whenever the process is recreated. The four values of
	 * MyMainState are the only states it can hold.
	 */
	private static MyMainState sMainState = MyMainState.IDLE;

	// Units

	public static UnitsHelperBase.SpeedDistanceUnit  sSpeedUnits = UnitsHelperBase.SpeedDistanceUnit.METRIC_KMH;

	protected static UnitsHelperBase.AltitudeUnit sAltitudeUnits = UnitsHelperBase.AltitudeUnit.METRIC_MPM;

	protected static UnitsHelperBase.InclineUnits sInclineUnits = UnitsHelperBase.InclineUnits.PERCENT;

	protected static UnitsHelperBase.TimeUnit sTimeUnits = UnitsHelperBase.TimeUnit.HMS;

	protected static UnitsHelperBase.HrUnits  sHrUnits = UnitsHelperBase.HrUnits.REAL ;
	protected static UnitsHelperBase.PowerUnit sPowerUnit = UnitsHelperBase.PowerUnit.REAL;
	protected static UnitsHelperBase.TemperatureUnit sTempUnits = UnitsHelperBase.TemperatureUnit.C;
	protected static UnitsHelperBase.WeightUnit sWeightUnits = UnitsHelperBase.WeightUnit.KG;
	protected static UnitsHelperBase.WbalanceUnit sWbalUnits = UnitsHelperBase.WbalanceUnit.WBAL_KJ;
	protected static UnitsHelperBase.PressureUnit sPressureUnits = UnitsHelperBase.PressureUnit.PSI;

    // background picture
    private static int sBackgroundColorFilter;

    private static float sWidthMapTrip;
    private static int sColorMapTrip;
    private static int sArrowGapMapTrip;

    private static float sWidthMapRoute;
    private static int sColorMapRoute;
    private static int sArrowGapMapRoute;

    public static String sMapsForgeThemeFile;

//background and text
    public static int sColorBackground;
    public static int sColorText; // values for all text in a screen
    public static int sColorRate;
    public static int sColorTime;
    public static int sColorDistance;
    public static int sColorSpeed;
    public static int sColorIncline;
    public static int sColorAltitude;
    public static int sColorPower;
    public static int sColorBpm;
    public static int sColorRpm;
    public static int sColorBorder;
    /**
     * When false, each quantity uses its own colour field below. sColorText covers the text that
     * has no colour of its own.
     */
    public static boolean sSingleColorText = false;

	private static int sHrMax = 200;
	private static int sPowerMax = 2000;
	private static int sPowerFTP = 300;
    public static int sRunFTP = 300;
    public static int sBikeCP = 250;
    public static int sBikeAwc = 20000;
    public static float sBikeWeight = 6.8f;

	protected static String sTimeSep = ":";

	/**
	 * These label strings match the default unit choices above, such as "kmh" for METRIC_KMH and
	 * "m" for METRIC_MPM. When a unit setting changes, its string must be changed with it.
	 */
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

	public static String sMovingAvgLabelString ="";
    public static String sDistanceAvgLabelString ="";
    public static String sMovingAvgLabelTalkString ="";
    public static String sDistanceAvgLabelTalkString ="";

	static String sCachedSunRise;
	static String sCachedSunSet;

	// preferances
	protected static boolean sTtsEnabled = true;
	private static boolean sKeepScreenDim = true;
	private static boolean sKeepScreenBright = true;
	private static boolean sNoKeyGuard = true;
	protected static boolean sNoTelephony = false;
	private static boolean sGpsEnabled = true;
	private static boolean sMapEnabled = true;

	private static boolean sTtsAvalible = false;
	protected static boolean sFakeEnabled = true;
	protected static String sDefWheelSize="";
    /**
     * The string and millimetre forms of each wheel size are separate fields. The ints start at
     * 2070 while the strings start empty, so the two forms disagree until one is set from the
     * other.
     */
    protected static int sDefWheelSizeMm = 2070;
    protected static String sBikeWheelSize="";
    private static int sBikeWheelSizeMm = 2070;

	private static boolean sVirtualRaceAvalible = false;
	
	/**
	 *    things that are enabled/ disabled due to choice of ant like devices
	 */
	private static boolean sSpeedAvailable = false;
	private static boolean sCadenceAvailable = false;
	private static boolean sHrAvailable = false;
	private static boolean sPowerAvailable = false;
	private static boolean sPowerEffectAvailable = false;
	private static boolean sPowerSmoothnessAvailable = false;
	private static boolean sAltitudeAvailable = false;
	private static boolean sPressureAvailable = false;
	private static boolean sTemperatureAvailable = false;
	private static boolean sMoAvailable = false;
	private static boolean sFecAvailable = false;
	private static boolean sSusAvailable = false;
	private static boolean sShiftAvailable = false;
	private static boolean sLightAvailable = false;
    private static boolean sRadarAvailable = false;
	private static boolean sSensorSpeedAvailable = false;
	private static boolean sWindAvailable = false;
    private static boolean sGpsAvailable = false;
    private static boolean sCyclingDynamicsAvailable = false;
    private static boolean sRunningDynamicsAvailable = false;
    private static boolean sRunningDynamicsStrydAvailable = false;
    private static boolean sCoreTempAvailable = false;
    private static boolean sTireAvailable = false;

	private static boolean sHaveNewAvalible = false;
	private static int sSpeedAlpha = 60;
	protected static boolean sDisplayHrPowerCadenceEnable = true;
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

	private static boolean sHrPowerCadenceFlipperOn = true;
	private static boolean sTimeDistanceFlipperOn = true;
	private static boolean sTimeDistanceLarge = false;

	// upload sites
	private static OpenFitApiSites sOpenFitApiSites = null;
    /**
     * Null until a live updater is created. Check before calling it.
     */
    public static LiveUpdater sLiveUpdater = null;

    private static String sAttackpointUploadPassword;
    public static String sAttackpointUploadUsername;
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
    public static String sTrainingStageBuchUploadSso;
    private static String sTrainingStageBuchUploadUsername;
    public static boolean sVeloHeroAlternateFit;
    private static String sVeloheroUploadPassword;
    private static String sVeloheroUploadSso;
    private static String sVeloheroUploadUsername;
    public static String sCustomLivetrackingBaseName;
    public static String sCustomLivetrackingPassword;
    public static String sCustomLivetrackingUsername;

    public static boolean sTestRelease;

    // logging file
    private static int sLoggingFileNumber;
    public static String sLoggingFilePrefix;

    // Trip
    private static int sTripAutoStartDistance = 100;
    public static int sInitalGpsAccuracy=30;
	protected static int sTripAutoStartTime = 180;
	protected static int sTripAutoStopTime = -1;
	private static int sTripMinimumDistance = 1000;
	private static int sTripMinimumTime = 60;
	private static int sNoneActiveTimeout = 5;
	private static int sNoneActiveSpeedTimeout = 5;
	private static int sNoneActiveCadenceTimeout = 5;
	private static int sNoneActivePowerTimeout = 5;

	// Laps
	private static int sAutoLapTime = 20;
    public static boolean sStartAndStopAutoLap=true;

	/**
	 * Holds one of the lap mode codes below. The starting value 0 is MANUAL_LAP.
	 */
	private static int sLapMode = 0;

	/**
	 * Lap mode codes stored in sLapMode. Each value must stay distinct, and a new mode needs a new
	 * number.
	 */
	public static final int MANUAL_LAP = 0;
	public static final int AUTO_LAP = 1;
    public static final int WORKOUT_LAP = 2;
	public static final int POSITION_LAP = 3;
    public static final int VIRTUAL_RACE_LAP = 4;

	public static final int NONE_ACTIVE_PERIOD = 5000;
	public static final float NONE_ACTIVE_SPEED = (float) 0.42393598;

	// Graphs
	private static int sMovingAverageSecs = 30;
	private static int sDistanceAverage = 500;
	private static int sPlotXSize = 640;
	private static int sPlotYSize = 480;

	/**
	 * Null until filled, so readers must check it before indexing.
	 */
	public static int sColorArray[] = null;

	private static int sTempMapUnlockTime = 4;

	/**
	 * Public and not final, so any class can reassign these ids. The 1 and 2 here are only their
	 * starting values.
	 */
	public static int ALL_TRIP_ID = 1;
	public static int BIKE_DEFAULT_TRIP_ID = 2;

    // bike to operate on
    private static int sBikeId = 1;
	/**
	 * Starts equal to BIKE_DEFAULT_TRIP_ID (2) and sBikeId starts at 1. Changing one of these
	 * defaults without the matching one leaves them out of step.
	 */
	private static int sBikeTripId = 2;
	private static int sBikeDataStatsId = 0;

    private static int sCurrentTripId = 0;
    private static int sCurrentLapId = 0;

    public static int sGlobalDatedStatsId = 0;

    public static boolean sExternalStorageAvailable = false;
    public static boolean sExternalStorageWriteable = false;

    //key data values

    public static int sWheelRevs=0;
    public static int sWheelRevsNextTarget = 100000;

    public static int sLastLat=0;
    public static int sLastLon=0;

    public static boolean sGpsOnly=false;
    public static boolean sHasAnt=false;
	public static boolean sHasUsbHost=false;
    public static boolean sHasAntUsbHostPackage = false;
    public static boolean sHasIpSensorManPackage = false;
    /**
     * -1 cannot be a real version number, so it marks a version that has not been read yet.
     * Compare against it before using the value.
     */
    public static int sIpSensorManVersion=-1;
    public static int sIpBikeVersion=-1;
    public static boolean sHasPressureSensor=false;
    public static boolean sIsBtSensors = false;
    public static boolean sHasBtle = false;

    public static String sRouteFile="";

    public static boolean sStopHint=false;
    public static boolean sAnalitics=true;
	public static boolean sEnableOOMap=true;
    public static boolean sDisableHints=true;
    public static boolean sDoneNoSDWarning=false;

    public static String sWorkoutFile="";

    public static int sTargetFeedbackInterval=10;
    public static boolean sTargetFeedbackTalk=false;
    public static boolean sTargetFeedbackBeep=true;
    public static boolean sTargetFeedbackVibrate=true;
	public static boolean sCountdownFeedbackBeep=true;
	public static boolean sCountdownFeedbackShort=false;
	public static boolean sCountdownFeedbackVibrate=true;
    public static boolean sTalkStepSummary=false;
	public static boolean sTalkExtendedLapSummary=false;
    public static boolean sStepSummaryHasName=true;
	public static boolean sStepSummaryHasRepeat=true;
	public static boolean sStepSummaryHasIntensity=true;
	public static boolean sStepSummaryHasDuration=true;
	public static boolean sStepSummaryHasTarget=true;
	public static boolean sStepSummaryHasTotalTime=false;
    public static boolean sHarpticEnable=true;
	public static boolean sIsPortrait=true;
	public static int sOrientation = 0;

	public static boolean sShowUnits=true;
	public static boolean sShowLabels=true;
	public static boolean sUnitsInline=false;
	/**
	 * Packs alpha, red, green and blue bytes into one ARGB int: 255, 144, 96 and 0 give
	 * 0xFF906000. Because the alpha byte sets the sign bit, the int value is negative (-7315456).
	 * Change one channel by editing its byte, not by adding to the total.
	 */
	public static int sUnitsColor=(255<<24)+(144<<16)+(96<<8)+(0);
	/**
	 * Starts with the same packed colour as sUnitsColor. The two are separate fields, so changing
	 * one leaves the other as it was.
	 */
	public static int sLabelColor=(255<<24)+(144<<16)+(96<<8)+(0);

	public static boolean sAdvancedSearch=false;
	public static boolean sSeenKey = false;
	public static String sRkLiveStartStyle = "off";
	public static int sRkLiveInterval = 0;
	public static int sRkLiveIntervalUsed = 0;
	public static boolean sRkAutoPauseDetect = true;
	public static boolean sRkLiveUpdate = false;
	public static boolean sUploadDoNotAsk = false;
	public static boolean sAllowInsecureUpload = false;

	public static int sAttackpointDefaultIntensity = 2;

	public static int sPortraitScreenIndex = 0;
	public static int sLandscapeScreenIndex = 0;

	public static boolean sTtsFeedbackEnable = true;
	public static int sTtsSpeechRate = 100;
	public static int sTtsPauseTime = 0;

	public static int sTtsFeedbackInterval = 10;
    public static int sTtsFeedbackIntervalDistance = 1000;
    public static boolean sTtsFeedbackTimeInterval = true;
	public static boolean sTtsScreenFeedbackEnable = true;
	public static boolean sTtsFeedbackAllData = false;
	public static boolean sTtsFeedbackOnlyActive = false;
	public static boolean sTtsFeedbackSpeed = true;
	public static boolean sTtsFeedbackHr = true;
	public static boolean sTtsFeedbackPower = true;
	public static boolean sTtsFeedbackCadence = true;
	public static boolean sTtsFeedbackDistance = true;
	public static boolean sTtsFeedbackTime = true;

	public static boolean sLoggingFileUseDataTime = false;

    public static float sGpsFilterValue=(float)1.0;

	private static boolean sPaceNotSpeed = false;
    public static boolean sGpsOverFootPod = false;

	public static boolean sIndoors=false;

    /**
     * Null until assigned. Any code that reads this or the object fields below must handle null.
     */
    public static BikeAccDate sAggragateData=null;

	public static String sMapsForgeFile=null;

    public static String sTtsScreenFile=null;

    public static String sPlotStyleFile=null;

    public static BikeData sBikeData = null;

	public static VirtualRaceManager sVRManager = null;

    public static Location sLastLocation = null;

	public static int mAccDateToShow = 1;

	public static float sTempCalibration = -3;
	public static boolean sTempFromBattery=false;

	/**
	 * Public, changeable versions of the private SWIPE_* constants. They start with the same
	 * values, but only these can change at run time, and the private constants never follow them.
	 */
	public static int s_swipe_min_distance = 150;
	public static int s_swipe_min_distance_verticle = 250;
	public static int s_swipe_max_off_path = 250;
	public static int s_swipe_threshold_velocity = 250;
	public static int s_swipe_distance_percentage = 40;

	public static int sCameraOverride=0;
	public static int sVolumeOverride=0;
	public static int sAltMinMaxSecs=4;
	public static int sAltAverageRecords=8;

	public static boolean sShowMapScaleBar=false;
	public static boolean sProximityWakeup=true;

    public static boolean sGenerateVp = false;
    public static boolean sEstimateGear = false;
	public static float sRiderWeight=0f;
	public static float sRiderHeight=0f;
	public static boolean sFemale=false;
	public static int sRiderAge=46;
	public static boolean sHrCaloriesOverSpeed = false;
	public static float sHrCalsBase=0f;
	public static	float sHrCalsFactor=0f;
	public static boolean sRealPowerSensor=false;

	public static int sScreenBrightness=-1;
	public static boolean sAutoNightMode = false;
	public static boolean sUsePressureSensorForAltitude = true;
    public static boolean sDoAccelorometerIncline = false;

    public static File sCalFile = null;
    public static boolean sAcceloromenterInclineOk = false;
	public static String sSaveAsDirectory = null;
	public static SendAction sSendAction = null;
	public static boolean sAlternateMapIcon = false;
	public static boolean sNoBtleBeta = false;
    public static boolean sDoneAntPrompt = false;

	public static boolean sSquareScreen = false;

	public static int sTapDetectorThreshold = 5;
	public static boolean sFullScreen = false;
    public static boolean sMaxEventFeedback = false;
	public static boolean sHrZoneFeedback = false;
    public static boolean sFitHasbikeProfile = false;
    public static boolean sFitExportRR = true;
    public static boolean sFitExportRadar = false;

    public static float sGapPositiveScale = 3.3f;
    public static float sGapNegativeScale = 1.8f;
    public static int sMaxVp = 2000;

    // unit name arrays
    public static String[] sSpeedUnitsArray = null;
    /**
     * All unit name arrays are null until loaded, so an early lookup must allow for null.
     */
    public static String[] sPaceUnitsArray = null;
    public static String[] sDistancedUnitsArray = null;
    public static String[] sEnergyDistancedUnitsArray = null;
    public static String[] sHrUnitsArray = null;
    public static String[] sPowerUnitsArray = null;
    public static String[] sTempUnitsArray = null;
    public static String[] sWeightrUnitsArray = null;
    public static String[] sPressureUnitsArray = null;
    public static String[] sWbalUnitsArray = null;
    public static String[] sAltitudeUnitsArray = null;
    public static String[] sClimbRateUnitsArray = null;
    public static String[] sSpeedPaceUnitsArray = null;
    public static String[] sInclineUnitsArray = null;
    public static String[] sGearingUnitsArray = null;
    public static String[] sTimeUnitsArray = null;

    public static int sOrientationPref = -1;
    public static String sInitalLang = "";
    public static String sFullOsmdroidPath = null;
    public static int sPressureSensorDelay = 1;
    public static boolean sGooglePlayServicesGood = false;
    public static boolean sGoogleFitDoSampleData = false;

	public static int sAveragePowerStyle = 0;
	public static boolean sManualBikeSelection = false;
	public static boolean sDoMaxHrWarning = true;
	public static int sMaxHrWarningInterval = 10;
	public static boolean sTalkMaxHrWarning = true;
	public static boolean sVibrateMaxHrWarning = true;
	public static boolean sBeepMaxHrWarning = false;
	public static int sManualAltitudeOffset=0;
	public static boolean sLapInGpx=true;
	public static boolean sConfirmRideDelete=true;
	public static boolean sGovssUse120=true;
	public static boolean sDisableToast=false;
	public static boolean sLogVpDetails=false;
	public static boolean sLogP2ADetails=false;
	public static boolean sLogInclineDetails=false;
	public static float sMaxFlatIncline=2.0f;
	public static int sMinAltitudeLap=20;
	public static boolean sLog5sPowerDetails=false;
	public static int sBottomFrameType=0;
	public static boolean sLogHrDetails=false;
	public static boolean sLogGpsDetails=false;
    public static boolean sLogReceiverDetails=false;
    public static boolean sDuplicateRemoval=false;
    public static boolean sLogNpDetails = false;
    public static boolean sLogTempDetails = false;
	public static boolean sLogVrDetails = false;
    public static boolean sFecEnable=true;
    public static boolean sSusEnable=true;
    public static boolean sShiftEnable=true;
    public static boolean sLightEnable=true;
    public static boolean sWindEnable=true;
	public static boolean sDropperEnable=true;
	public static boolean sHrEnable=true;
	public static int sPowerStyle = 0;
	public static boolean sLogGearEstimateDetails=false;

    /**
     * SCREEN_ORIENTATION_UNSPECIFIED lets the system choose the orientation, so this default
     * leaves orientation unlocked.
     */
    public static int sSavedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static int sFecId =0;
    public static int sFecMode=0;
    public static float sFecParam=0;

	public static	String sStartSensorMesg="";
	public static	String sStartTripMesg="";

	// sTimerEnable sTimerMesg sTimerInterval
	public static boolean[] sTimerEnable = null;
	/**
	 * Parallel to sTimerEnable and sTimerInterval, so one index describes one timer in all three.
	 * All three are null until assigned, so check before indexing.
	 */
	public static String[] sTimerMesg = null;
	public static int[] sTimerInterval = null;
    public static boolean sScreenWakeOnLap = false;
	public static boolean sNoSensorManager=false;
    /**
     * In metres, not millimetres: 0.1725 m is a 172.5 mm crank. The wheel size fields, by
     * contrast, are in millimetres.
     */
    public static float sCrankLengthMeters = 0.1725f;
    public static boolean sScreenshotOnLap = false;
	public static int sScreenshotDeleteDays = 1;
	public static int sFlipInterval = 1500;
	public static int sOriginalValue = -1;
	public static int sDesiredVolume = -1;
    public static int sTtsVolume = 100;
    /**
     * Null until the parameters are built, so speech code must not assume the map exists.
     */
    private static HashMap<String, String> sTtsParams = null;
	public static String sCustomLivetrackingStartStyle = "off";
	public static int sCustomLivetrackingInterval = 0;
	public static int sCustomLivetrackingUsed = 0;
	public static boolean sCustomLivetrackingUpdate = false;
	public static boolean sAutoZoomMap = false;
	public static float sZoomMapSpeed = 4.0f;

    public static int sPowerProfile = 0;
	public static boolean sRadarScreenWarningEanble = false;
	public static boolean sRadarTtsWarningEanble = false;
	public static boolean sRadarAudibleWarningEanble = false;
	public static boolean sRadarHapticWarningEanble = false;
	public static int sRadarClosingTimeWarning = 10;
	public static int sRadarRepeatTimeWarning = 20;
	public static String sRadarWarningMesg = "";
	public static int sMinimumWakeTime = 30;
	public static File sExternalFilesDir = null;

	/**
	 * Null until a render theme menu is assigned.
	 */
	public static XmlRenderThemeStyleMenu renderThemeStyleMenu = null;

	public static int display_group = 0;
	public static int display_line = 0;
	public static int display_item = 0;
	public static boolean sNoDefaultSummary = false;
	public static boolean sOverrideAllButtons = false;
	public static boolean sOverrideDisplayButtons = false;
	public static boolean sRideEditorExit = false;
	public static boolean sButtonColoursStale = false;

	public static boolean sAltitudeUseTemp = false;
	public static double sAltitudeTemperature = 15.0;

	public static int sGpsRestartTime = 30;
}
