/*
 * Holds app-wide settings, device capabilities and run state in static fields, so every screen and
 * service reads one set of values. onCreate sets up crash reporting and an uncaught-exception hook
 * and allocates the unit-name and timer arrays. It then runs loadGlobalState, which probes
 * packages and hardware, loads the private IpBikePrefs state before the default user preferences,
 * and resets a main state that no longer matches the running service. delayedInit later scans
 * bikes for sensor types, starts speech and deletes old files. Other members speak and toast
 * messages, choose storage paths with internal fallbacks, copy and delete files, and track sensor
 * availability and daylight.
 */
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
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import com.welmelio.android.ipbike.data.GpxWayPoint;
import com.welmelio.android.ipbike.data.PresureToAltitude;
import com.welmelio.android.ipbike.data.RouteRecords;
import com.welmelio.android.ipbike.map.RouteActivity;
import com.welmelio.android.ipbike.workout.WorkoutEditor;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import java.lang.reflect.Method;
import java.util.ArrayList;
import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;
import org.openintents.distribution.AboutDialog;
import org.openintents.util.IntentUtils;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;
import com.dsi.ant.AntSupportChecker;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.util.Locale;
import org.openintents.distribution.MarketUtils;
import com.welmelio.android.ipbike.data.IpRouteMatcher;
import com.welmelio.android.utils.AutoSizeButton;
import com.welmelio.android.utils.AutoSizeToggleButton;
import org.mapsforge.map.model.DisplayModel;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.os.Environment;
import androidx.core.content.ContextCompat;
import com.welmelio.android.ipbike.map.IpStorageUtils;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.TimeZone;
import org.osmdroid.tileprovider.modules.SqlTileWriter;

// Application class holding the global flags, their lifetime is the same as the app
/**
 * convenient place for some static global data.
 *
 * <p>
 * Application object that sets up process-wide state in static fields, so activities read it
 * without holding a reference; it also receives the text-to-speech init callback.
 * <p>
 * The application object keeps user settings in static fields so every screen and service reads
 * the same values. It also receives the TextToSpeech initialisation callback.
 * <p>
 * This holds some global items
 * 
 * set up some global things. <br>
 * 
 * <p>
 * Process-wide state held in statics: unit strings, sensor availability flags, current trip and
 * lap ids, logging file naming, and helpers that pick storage locations for the app's files.
 * <p>
 * Holds the app-wide settings and state as static fields, so every component in the process reads
 * the same values without needing a reference to the Application object. It also implements
 * TextToSpeech.OnInitListener, so it can receive the init callback of a TextToSpeech engine.
 */
public class IpBikeApplication extends Application implements
		TextToSpeech.OnInitListener {

    public static final String TAG = "IpBike";
	/**
	 * Named like its type, so every Logger.info or Logger.error call in this class goes to this
	 * instance rather than to a static method.
	 */
	private static final Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

	/************   Application wide constants *************/
	public static final int IPBIKE_PRODUCT_NO = 1;
	public static final int IFOR_POWELL_MAN_ID = 54;

	/**
	 * A package version-code threshold; sIpSensorManVersion, filled from the installed package's
	 * versionCode in loadGlobalState, holds a value of the same kind.
	 */
	static final int MIN_IPSENSORMAN_FOR_REMOTE=103064;

	public static final int MAX_ALLOWED_POWER=2500;

	private static final boolean DEVELOPER_MODE = false;

	public static final int ENABLE_SAF_BUILD_VERSION = 23;

	/**
	 * Same relative path that GetBaseDir joins to the external storage root when
	 * getExternalFilesDir returned null; GetBaseDir writes it as a literal rather than reading
	 * this constant, so the two must be kept equal by hand.
	 */
	public static final String BASE_DIR = "/Android/data/com.welmelio.android.ipbike/files";

	/**
	 * File name of the default preferences store; backupDefaultPreferencesToSdCard and
	 * restoreDefaultPreferences spell the same name out inside their full paths rather than using
	 * this constant.
	 */
	public static final String PREFERENCES_NAME = "com.welmelio.android.ipbike_preferences.xml";
	/**
	 * Ends with "/" so a file name can be appended directly. With PREFERENCES_NAME this gives
	 * "/data/data/com.welmelio.android.ipbike/shared_prefs/com.welmelio.android.ipbike_preferences.xml".
	 */
	public static final String PREFERNECES_PATH = "/data/data/com.welmelio.android.ipbike/shared_prefs/";
	/**
	 * Base name that backupDefaultPreferencesToSdCard gives its copy in the temp directory, so the
	 * copy is user_settings.xml, or user_settings_1.xml and so on when that name is taken.
	 */
	public static final String PREFS_BASE_NAME="user_settings";
	public static final String PREFS_EXT=".xml";
	/**
	 * Name of the private store for run state; saveGlobalState, loadInternalPreferences,
	 * checkStateErrors, checkKeyPresent and the crash handler pass the literal "IpBikePrefs"
	 * instead of this constant, so renaming the store means changing each of them.
	 */
	public static final String PREFS_NAME="IpBikePrefs";

	/**
	 * The shared text to speech engine.
	 */
	protected static TextToSpeech sTts = null ;
	/**
	 * onLowMemory shuts the speech engine down only while this count is 0.
	 */
	private static int sInstCount = 0;

	/**
	 * Static so that a later onCreate in the same process reuses the existing handler instead of
	 * building a new one that would capture this one as its default.
	 */
	private static MyUncaughtExceptionHandler _unCaughtExceptionHandler;

		/**
		 * Saved as its ordinal under "sMainState" in IpBikePrefs and read back by index, so new
		 * states must go at the end; reordering or removing one changes which state a saved value
		 * restores.
		 */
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
	/**
	 * Matches the three slots allocated in onCreate for sTimerEnable, sTimerMesg and
	 * sTimerInterval and the index 1 to 3 loop in loadUserPerferences; changing one without the
	 * others leaves slots unread or out of range.
	 */
	public static final int MAX_MESAGE_TIMERS = 3;

	// dialogs
	public static final int APM_DIALOG = 0;
	/**
	 * Shown by the unlock menu item through Activity.showDialog, so an activity that forwards its
	 * menu here must be able to build a dialog for this id.
	 */
	public static final int KEY_DIALOG = 1;
	public static final int NO_SD_CARD = 2;
	public static final int APM_VERSION_DIALOG = 3;
	/**
	 * Equal to the highest global dialog id above.
	 */
	public static final int LAST_GLOBAL_DIALOG = 3;

    /**
     * The about menu item passes the literal 100 to AboutDialog.showDialogOrStartActivity, the
     * same value as this constant.
     */
    public static final int DIALOG_DISTRIBUTION_START = 100;
    public static final int MENU_DISTRIBUTION_START = 100;

	// swipe detection
	private static final int SWIPE_MIN_DISTANCE = 150;
	/**
	 * The public s_swipe_* fields further down start at these same pixel values;
	 * setDensityScaleing replaces those copies with values scaled to the screen.
	 */
	private static final int SWIPE_MIN_DISTANCE_VERTICLE = 250;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 250;
	/**
	 * What we are currently doing. 
	 */
    private static MyMainState sMainState = MyMainState.IDLE;


	// Units
    public static UnitsHelperBase.SpeedDistanceUnit sSpeedUnits = UnitsHelperBase.SpeedDistanceUnit.METRIC_KMH ;

	/**
	 * The unit choices from here down only hold until loadUserPerferences reads the user's choices
	 * and passes them on to UnitsHelperBase.setPrefs.
	 */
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

    /**
     * Trip track drawing on the map: line width, colour and arrow spacing, loaded from preferences
     * with defaults of 3, a resource colour and 0.
     */
    private static float sWidthMapTrip;
    private static int sColorMapTrip;
    private static int sArrowGapMapTrip;

    /**
     * Planned route drawing: loaded the same way, with defaults of 8, a resource colour and an
     * arrow gap of 100.
     */
    private static float sWidthMapRoute;
    private static int sColorMapRoute;
    private static int sArrowGapMapRoute;

	/**
	 * URI for the MapsForge theme  file
	 */
	public static String sMapsForgeThemeFile = null;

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
    public static boolean sSingleColorText = false;

	/**
	 * Passed with sPowerFTP and sBikeCP to UnitsHelperBase.setPrefs, so a setter call alone does
	 * not reach that helper until setUnitHelper or the next preference load runs.
	 */
	private static int sHrMax = 200;
	private static int sPowerMax = 2000;
	private static int sPowerFTP = 300;
    /**
     * sBikeCP starts at 250 here, but loadUserPerferences uses 300 when the critical power
     * preference is missing; sBikeAwc is parsed from a string preference with 20000 as fallback.
     */
    public static int sRunFTP = 300;
    public static int sBikeCP = 250;
    public static int sBikeAwc = 20000;
    public static float sBikeWeight = 6.8f;

	/**
	 * Separator for time display, read as a string from preferences with the first time_seperator
	 * array entry as default and handed to UnitsHelperBase.setPrefs.
	 */
	protected static String sTimeSep = ":";

	/**
	 * Unit labels start as fixed text; loadUserPerferences replaces each with the localized
	 * resource string for the chosen unit, and the matching get methods return these fields.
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

	/**
	 * Built by loadUserPerferences from the averaging settings; the talk forms use plural
	 * resources so the spoken text reads naturally for any count.
	 */
	public static String sMovingAvgLabelString ="";
    public static String sDistanceAvgLabelString ="";
    public static String sMovingAvgLabelTalkString ="";
    public static String sDistanceAvgLabelTalkString ="";

	/**
	 * Filled by setSunRiseSunSetTimes and returned by getSunRiseTime and getSunSetTime; they stay
	 * null until a last location has been set, and a null result from the calculator is stored as
	 * an empty string.
	 */
	static String sCachedSunRise;
	static String sCachedSunSet;
	// preferances
    // Global run time enable for tts.
	/**
	 * User tts enabled preference true user is allowing tts.
	 */
    protected static boolean sTtsEnabled = true;
	/**
	 * sKeepScreenDim, sKeepScreenBright and sNoKeyGuard are set together from the power profile in
	 * loadUserPerferences rather than from separate preferences.
	 */
	private static boolean sKeepScreenDim = true;
	private static boolean sKeepScreenBright = true;
	private static boolean sNoKeyGuard = true;
	protected static boolean sNoTelephony = false;
	private static boolean sGpsEnabled = true;
	private static boolean sMapEnabled = true;

	/**
	 * True tts started ok and startup complited. False don't use it.
	 */
	private static boolean sTtsAvalible = false;
	/**
	 * loadUserPerferences always sets this to false.
	 */
	protected static boolean sFakeEnabled = true;
	/**
	 * loadUserPerferences always resets the default wheel size to "2070" and 2070 mm.
	 */
	protected static String sDefWheelSize="";
    protected static int sDefWheelSizeMm = 2070;

	/**
	 * The wheel size for the calculation of speed.
	 */
	protected static String sBikeWheelSize = "";

		/**
		 * Parsed from the saved sBikeWheelSize string by loadInternalPreferences with 2070 as
		 * fallback; setUnitHelper hands it to UnitsHelperBase.
		 */
		private static int sBikeWheelSizeMm = 2070;

	/**
	 * Feeds bits 18 and 19 of getSenorFlags together with sVRManager.
	 */
	private static boolean sVirtualRaceAvalible = false;
	
	/**
	 *    things that are enabled/ disabled due to choice of ant like devices
	 */
	private static boolean sSpeedAvailable = false;
	/**
	 * Each flag in this block has a setter that latches sHaveNewAvalible when the value changes,
	 * except speed, altitude and pressure, whose setters only assign; setAvalible sets the whole
	 * block at once without latching.
	 */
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

	/**
	 * Latched true by the availability setters whenever a flag flips, so a change stays visible
	 * even if the flag flips back before the next check; only setCheckNewDataType clears it.
	 */
	private static boolean sHaveNewAvalible = false;
	private static int sSpeedAlpha = 60;
	/**
	 * loadUserPerferences always sets this to false, while the individual line flags below come
	 * from preferences with default true.
	 */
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

	/**
	 * The flipper and large-layout flags are saved in IpBikePrefs; loadInternalPreferences reads
	 * sTimeDistanceFlipperOn with default false, unlike its initial value here.
	 */
	private static boolean sHrPowerCadenceFlipperOn = true;
	private static boolean sTimeDistanceFlipperOn = true;
	private static boolean sTimeDistanceLarge = false;

	// upload sites
	private static OpenFitApiSites sOpenFitApiSites = null;
    /**
     * Cleared in onCreate together with sBikeData, sVRManager and sLastLocation, since static
     * fields can outlive an Application instance in the same process.
     */
    public static LiveUpdater sLiveUpdater = null;

    /**
     * Upload credentials are reread on every loadUserPerferences; the crash reporter set up in
     * onCreate leaves out preference keys matching "password" or starting with user.private.
     */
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
    /**
     * With sLoggingFileNumber this forms default file names, e.g. prefix "IpBike_" and number 7
     * give IpBike_7; IncremenTripNumber advances the number and stores it back.
     */
    public static String sLoggingFilePrefix;

    // Trip
    private static int sTripAutoStartDistance = 100;
    /**
     * Read from an int preference with default 30 and logged when GPS issue debugging is on.
     */
    public static int sInitalGpsAccuracy=30;
	protected static int sTripAutoStartTime = 180;
	/**
	 * Held in seconds: loadUserPerferences multiplies the stored minutes by 60, so 60 gives 3600,
	 * and turns zero or a negative result into 999999.
	 */
	protected static int sTripAutoStopTime = -1;
	/**
	 * Metres: loadUserPerferences converts the preference from the selected distance unit, so the
	 * default 0.01 becomes 10 m in metric or 16 m in miles.
	 */
	private static int sTripMinimumDistance = 1000;
	private static int sTripMinimumTime = 60;
	/**
	 * General idle timeout; loadUserPerferences raises int values below 2 to 2, and the speed,
	 * cadence and power timeouts below take this value when their own preference is -1.
	 */
	private static int sNoneActiveTimeout = 5;

    private static int sNoneActiveSpeedTimeout = 5;
	private static int sNoneActiveCadenceTimeout = 5;
	private static int sNoneActivePowerTimeout = 5;

	// Laps
	private static int sAutoLapTime = 20;
    /**
     * Read from preferences with default true.
     */
    public static boolean sStartAndStopAutoLap=true;

	/**
	 * One of the lap constants below; loadUserPerferences reads it from a string preference with
	 * default 2, which is WORKOUT_LAP.
	 */
	private static int sLapMode = 0;

	public static final int MANUAL_LAP = 0;
	public static final int AUTO_LAP = 1;
    public static final int WORKOUT_LAP = 2;
	public static final int POSITION_LAP = 3;
    public static final int VIRTUAL_RACE_LAP = 4;

	public static final int NONE_ACTIVE_PERIOD = 5000;
	public static final float NONE_ACTIVE_SPEED = (float) 0.42393598;

	// Graphs
	private static int sMovingAverageSecs = 30;
	/**
	 * Length in metres of the distance-based average; loadUserPerferences also builds
	 * sDistanceAvgLabelString from it.
	 */
	private static int sDistanceAverage = 500;
	private static int sPlotXSize = 640;
	private static int sPlotYSize = 480;

	/**
	 * Rebuilt by each loadUserPerferences in the order text, speed, rpm, bpm, power, altitude,
	 * incline, rate, time, distance; the colour setters change only the single field, not this
	 * array.
	 */
	public static int sColorArray[] = null;

	private static int sTempMapUnlockTime = 4;

	/**
	 * Plain statics rather than finals; loadInternalPreferences also defaults sBikeTripId to 2,
	 * the same value as BIKE_DEFAULT_TRIP_ID.
	 */
	public static int ALL_TRIP_ID = 1;
	public static int BIKE_DEFAULT_TRIP_ID = 2;

    // bike to operate on
    /**
     * The Bike ID.
     */
	/**
	 * The id of the currently defined bike.
	 */
	private static int sBikeId = 1;
	/**
	 * The id of the currently defined bike for the trip page.
	 */
	private static int sBikeTripId = 2;

	/**
	 * The id of the currently defined bike for the stats page.
	 */
	private static int sBikeDataStatsId = 0;

	/**
	 * The currently logging trip id.
	 */
	private static int sCurrentTripId = 0;

	/**
	 * The currently logging lap id.
	 */
	private static int sCurrentLapId = 0;

	/**
	 * The currently viewing dated stats fragment id.
	 */
	public static int sGlobalDatedStatsId = 0;

    /**
     * Set by CheckSdCard from the external storage state; true for both mounted and read-only
     * media.
     */
    public static boolean sExternalStorageAvailable = false;

    /**
     * Set by CheckSdCard; GetGenericFile, GetScreenFile, GetNewScreenShotFile and the old-file
     * cleanups test it and fall back or give up when it is false.
     */
    public static boolean sExternalStorageWriteable = false;

    //key data values

    public static int sWheelRevs=0;
    /**
     * Both wheel revolution values are read from IpBikePrefs in loadInternalPreferences; the
     * options menu hides the item that opens this app's store page until sWheelRevs reaches 50000.
     */
    public static int sWheelRevsNextTarget = 100000;

	/**
	 * The last GPS fix lat.
	 */
		// Cache the last know good location.
		public static int sLastLat = 0;

	/**
	 * The last GPS fix lon.
	 */
		public static int sLastLon = 0;

	/**
	 * Use gps speed instead of computed.
	 */
	public static boolean sGpsOnly = false;
	
	/**
	 * Flag we have ANT
	 */
	public static boolean sHasAnt = false;

	/**
	 * Flag we have USBHOST
	 */
	public static boolean sHasUsbHost = false;

	/**     
	 * Flag we have ANT Package
	 */
	public static boolean sHasAntUsbHostPackage = false;
	/**
	 * Flag we have IpAntMan Package
	 */
    // whether the IpSensorMan package is installed.
    public static boolean sHasIpSensorManPackage = false;
	/**
	 * Revision code of IpSensorMan Package
	 */
    public static int sIpSensorManVersion=-1;

	/**
	 * Revision code of IpBike Package
	 */
	public static int sIpBikeVersion = -1;

	/**
	 * Flag if we have air pressure sensor
	 */
	public static boolean sHasPressureSensor = false;

	/**
	 * Flag if we can use bt sensors
	 */
	public static boolean sIsBtSensors = false;

	/**
	 * Flag if we have bluetooth low energy
	 */
	public static boolean sHasBtle = false;

	/**
	 * The selected route file
	 */
	public static String sRouteFile = "";

	/**
	 * The stop pin hint flag
	 */
	public static boolean sStopHint = false;
    /**
     * Passed to AnaliticsWrapper.initalise on every preference load.
     */
    public static boolean sAnalitics=true;
	public static boolean sEnableOOMap=true;
    /**
     * Starts true here but loadUserPerferences defaults it to false.
     */
    public static boolean sDisableHints=true;
    /**
     * Cleared each time startWatchingExternalStorage registers the storage receiver.
     */
    public static boolean sDoneNoSDWarning=false;

	/**
	 * The selected workout file
	 */
	public static String sWorkoutFile = "";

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

    /**
     * Gates clickFeedback; read from preferences with default true.
     */
    public static boolean sHarpticEnable = true;

	/**
	 * Flag if screen is portrait
	 */
	public static boolean sIsPortrait = true;

	/**
	 * flag for orientation currently
	 */
	public static int sOrientation = 0;

	public static boolean sShowUnits=true;
	public static boolean sShowLabels=true;
	public static boolean sUnitsInline=false;
	/**
	 * Opaque ARGB built from shifts: alpha 255, red 144, green 96 and blue 0; loadUserPerferences
	 * replaces both colours with a preference or resource colour.
	 */
	public static int sUnitsColor=(255<<24)+(144<<16)+(96<<8)+(0);
	public static int sLabelColor=(255<<24)+(144<<16)+(96<<8)+(0);

	public static boolean sAdvancedSearch=false;

	/**
	 * flag for has user seen key request for error display
	 */
	public static boolean sSeenKey = false;
	/**
	 * The live tracking start style is stored as a string from the live_start_style array, index 0
	 * by default; the interval is parsed from a string preference with 0 as fallback.
	 */
	public static String sRkLiveStartStyle = "off";
	public static int sRkLiveInterval = 0;
	public static int sRkLiveIntervalUsed = 0;
	public static boolean sRkAutoPauseDetect = true;
	public static boolean sRkLiveUpdate = false;
	public static boolean sUploadDoNotAsk = false;
	public static boolean sAllowInsecureUpload = false;

	public static int sAttackpointDefaultIntensity = 2;

	/**
	 * flag for last page selcted in portrait
	 */
	public static int sPortraitScreenIndex = 0;

	/**
	 * flag for last page selcted in landscape
	 */
	public static int sLandscapeScreenIndex = 0;

	public static boolean sTtsFeedbackEnable = true;

	/**
	 * The user defined TTS speech rate.
	 */
	public static int sTtsSpeechRate = 100;

	/**
	 * The user defined TTS pause time before speaking.
	 */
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

	/**
	 * Change it through setPaceNotSpeed, which also copies the value into RecordItem;
	 * loadUserPerferences uses it to pick index 0 of sSpeedPaceUnitsArray, so the array only
	 * follows a change at the next load.
	 */
	private static boolean sPaceNotSpeed = false;
    public static boolean sGpsOverFootPod = false;

	public static boolean sIndoors=false;

    public static BikeAccDate sAggragateData=null;

		// filenames for Mapsforge stuff.
	/**
	 * The user selected MapsForge map file.
	 */
	public static String sMapsForgeFile = null;

	/**
	 * Text file with tts screen descriptions.
	 */
	public static String sTtsScreenFile = null;

	/**
	 * Text file with ploat styleing.
	 */
	public static String sPlotStyleFile = null;

    // Static storage of the current bike object
    public static BikeData sBikeData = null;
    // The currently running Virtual race 
    public static VirtualRaceManager sVRManager = null;

    /**
     * setSunRiseSunSetTimes computes nothing while this is null; isDark uses sLastLat and sLastLon
     * instead.
     */
    public static Location sLastLocation = null;

	public static int mAccDateToShow = 1;

	/**
	 * Starts at -3 here but loadUserPerferences reads an int preference with default -5.
	 */
	public static float sTempCalibration = -3;
	public static boolean sTempFromBattery=false;

	/**
	 * Scaled by setDensityScaleing; s_swipe_distance_percentage is reloaded at the end of
	 * loadUserPerferences, so the pixel distances change only at the next setDensityScaleing call.
	 */
	public static int s_swipe_min_distance = 150;
	public static int s_swipe_min_distance_verticle = 250;
	public static int s_swipe_max_off_path = 250;
	public static int s_swipe_threshold_velocity = 250;
	public static int s_swipe_distance_percentage = 40;

	public static int sCameraOverride=0;
	public static int sVolumeOverride=0;
	/**
	 * Default from loadUserPerferences is 8 seconds with a pressure sensor and 16 without.
	 */
	public static int sAltMinMaxSecs=4;
	public static int sAltAverageRecords=8;

	public static boolean sShowMapScaleBar=false;
	public static boolean sProximityWakeup=true;

    public static boolean sGenerateVp = false;
    public static boolean sEstimateGear = false;
	/**
	 * Kilograms: loadUserPerferences converts a pound preference with factor 0.45359 when the
	 * weight unit is not KG.
	 */
	public static float sRiderWeight=0f;
	/**
	 * Metres: the preference holds centimetres and is scaled by 0.01, so 175 becomes 1.75.
	 */
	public static float sRiderHeight=0f;
	public static boolean sFemale=false;
	public static int sRiderAge=46;
	public static boolean sHrCaloriesOverSpeed = false;
	/**
	 * Linear coefficients for heart rate based calories, picked by sex in loadUserPerferences from
	 * weight and age.
	 */
	public static float sHrCalsBase=0f;
	public static	float sHrCalsFactor=0f;
	public static boolean sRealPowerSensor=false;

	public static int sScreenBrightness=-1;
	public static boolean sAutoNightMode = false;
	public static boolean sUsePressureSensorForAltitude = true;
    public static boolean sDoAccelorometerIncline = false;

    public static File sCalFile = null;
    public static boolean sAcceloromenterInclineOk = false;
	/**
	 * Read from IpBikePrefs in loadInternalPreferences; saveGlobalState does not write it.
	 */
	public static String sSaveAsDirectory = null;
	public static SendAction sSendAction = null;
	public static boolean sAlternateMapIcon = false;

	/**
	 * Flag that user knows Btle is beta
	 */
	public static boolean sNoBtleBeta = false;

	/**
	 * Flag that the ANT prompt has been done
	 */
	public static boolean sDoneAntPrompt = false;

	/**
	 * Flag that screen is square
	 */
	public static boolean sSquareScreen = false;

	public static int sTapDetectorThreshold = 5;
	public static boolean sFullScreen = false;
    public static boolean sMaxEventFeedback = false;
	public static boolean sHrZoneFeedback = false;
    public static boolean sFitHasbikeProfile = false;
    public static boolean sFitExportRR = true;
    public static boolean sFitExportRadar = false;

    /**
     * Read from string preferences through MyStringToFloat, so a comma decimal such as "3,3" also
     * parses.
     */
    public static float sGapPositiveScale = 3.3f;
    public static float sGapNegativeScale = 1.8f;
    public static int sMaxVp = 2000;

    // unit name arrays
    public static String[] sSpeedUnitsArray = null;
    /**
     * Each unit array is allocated once in onCreate and filled by loadUserPerferences: index 0
     * holds the label for the current choice and the other indexes a fixed list, so the sizes in
     * onCreate must cover the highest index written.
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

    /**
     * -1 means no fixed orientation; a stored "Auto" is turned into -1, and any value of 0 or
     * above also overwrites sOrientation.
     */
    public static int sOrientationPref = -1;

	/**
	 * Inital language.
	 */
	public static String sInitalLang = "";

	/**
	 * Full osmdroid path.
	 */
        /**
         * String that contains the full path to osmdroids cache storage.
         */
        public static String sFullOsmdroidPath = null;
    /**
     * One of 0 to 3 from the pressure reading rate preference; any other value becomes 1.
     */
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

 	/**
	 * Use as a toast gag switch.
	 */
	public static boolean sDisableToast = false;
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

    public static int sSavedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static int sFecId =0;
    public static int sFecMode=0;
    public static float sFecParam=0;

	public static	String sStartSensorMesg="";
	public static	String sStartTripMesg="";

	// sTimerEnable sTimerMesg sTimerInterval
	public static boolean[] sTimerEnable = null;
	/**
	 * Three parallel arrays for timed messages 1 to 3, stored at indexes 0 to 2; intervals are
	 * seconds from getTimeSecsFromString and start at 999999 in onCreate.
	 */
	public static String[] sTimerMesg = null;
	public static int[] sTimerInterval = null;
    public static boolean sScreenWakeOnLap = false;
	public static boolean sNoSensorManager=false;
    public static float sCrankLengthMeters = 0.1725f;
    public static boolean sScreenshotOnLap = false;
	public static int sScreenshotDeleteDays = 1;
	/**
	 * loadUserPerferences multiplies the stored value by 100, so the default 15 gives 1500.
	 */
	public static int sFlipInterval = 1500;
	public static int sOriginalValue = -1;
	public static int sDesiredVolume = -1;
    /**
     * Percent; loadUserPerferences stores it in sTtsParams as a fraction string, so 100 gives
     * "1.0" and 50 gives "0.5".
     */
    public static int sTtsVolume = 100;
	/**
	 * parameters for tts pitch etc string->string hash map
	 */
    private static HashMap<String, String> sTtsParams = null;
	public static String sCustomLivetrackingStartStyle = "off";
	public static int sCustomLivetrackingInterval = 0;
	public static int sCustomLivetrackingUsed = 0;
	public static boolean sCustomLivetrackingUpdate = false;
	public static boolean sAutoZoomMap = false;
	/**
	 * Starts at 4.0 here but loadUserPerferences reads a float preference with default 2.0.
	 */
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
    /**
     * Read once in onCreate; when null, GetBaseDir builds paths from the external storage root
     * instead.
     */
    public static File sExternalFilesDir = null;

	public static XmlRenderThemeStyleMenu renderThemeStyleMenu = null;

	public static int display_group = 0;
	public static int display_line = 0;
	public static int display_item = 0;
	public static boolean sNoDefaultSummary = false;
	public static boolean sOverrideAllButtons = false;
	public static boolean sOverrideDisplayButtons = false;
	public static boolean sRideEditorExit = false;
	/**
	 * Set by loadUserPerferences when button colours changed while overrides were on or toggled;
	 * nothing in this class clears it.
	 */
	public static boolean sButtonColoursStale = false;

	public static boolean sAltitudeUseTemp = false;
	public static double sAltitudeTemperature = 15.0;

	public static int sGpsRestartTime = 30;

    /**
     * Registered by startWatchingExternalStorage and removed by stopWatchingExternalStorage; a
     * second registration would replace the reference to the first receiver.
     */
    public BroadcastReceiver mExternalStorageReceiver;
    public static boolean sDebugUserItem = false;

    public static long sOnCreateTime = 0;
    
    public static boolean  sSdlEnable = false;
    public static float    sSdlMinSpeed = 8;
    public static float    sSdlMaxSpeed = 11;
    public static int      sSdlMinLevel = 39;
    public static int      sSdlMaxLevel = 60;
    
    /**
     * Saved in IpBikePrefs, separate from sSdlEnable, which comes from the user preferences.
     */
    private static boolean sSdlEnabled = false;

    public static boolean sVirtualRaceEnable = false;
    public static RouteRecords sVirtualRaceActivity = null;
    public static RouteRecords sCurrentActivity = null;
    public static ArrayList<GpxWayPoint> sWaypoints = null;
    public static int sRdStartMode = 0;
    public static boolean sSafReadEnable = true;
    public static boolean sSafWriteEnable = false;
    public static int sOffRouteWarningStyle = 0;
    public static boolean sOffRouteTalkEnable = true;
    public static boolean sOffRouteBeepEnable = true;
    public static int sWpMessageStyle = 0;
    public static int sWpMessageTime = 15;
    public static boolean sWpMessageTalkEnable = true;
    public static boolean sWpMessageBeepEnable = true;
    public static boolean sDebugGpsIssuesEnable = false;
    public static boolean sReplayQuiet = false;
    /**
     * Filled from the cardinal_points string array on each preference load.
     */
    public static String[] sCardinalPoints = null;
    static SunriseSunsetCalculator sCalculator = null;

	/**
	 * Counts down once per getSunRiseTime or getSunSetTime call; at zero the calculator is
	 * dropped, and the next call recomputes and resets it to 120, the same value as 60 * 2 here.
	 */
	static int sSrSsRefreshCounter = 60 * 2;

	/**
	 * Created in onCreate before any toast can be requested; MyToast's posted runnable uses it on
	 * the main thread.
	 */
	ToastHelper mToastHelper = null;
	/**
	 * The number of times to show the main info messages.
	 */
	public int mInfoCounter = 5;
    /**
     * Reset by DeleteDirectory and incremented by deleteFiles for each entry removed; it only
     * feeds the log line.
     */
    int delete_count = 0;
    
    /**
     * Order matters: crash reporting first so later failures are reported, then the exception
     * hook, language, array allocation, storage watching and loadGlobalState, and last setAvalible
     * and the user item directory, which both need values loaded before them.
     */
    @Override
    public void onCreate() {
        sOnCreateTime = System.currentTimeMillis();
        try {
            // Reports go as JSON with a dialog to the user; they include the IpBikePrefs store and
            // the last 1000 logcat lines with time stamps, and leave out settings and preference
            // keys matching the two patterns.
            ACRA.init(this, new ConfigurationBuilder(this)
                    .setReportType(HttpSender.Type.JSON)
                    .setFormUri("https://bikeapp.example/acra/acra.php")
                    .setReportingInteractionMode(ReportingInteractionMode.DIALOG)
                    .setResToastText(R.string.crash_toast_text)
                    .setResNotifTickerText(R.string.crash_notif_ticker_text)
                    .setResNotifTitle(R.string.crash_notif_title)
                    .setResNotifText(R.string.crash_notif_text)
                    .setResNotifIcon(android.R.drawable.stat_notify_error)
                    .setResDialogText(R.string.crash_dialog_text)
                    .setResDialogIcon(android.R.drawable.ic_dialog_info)
                    .setResDialogTitle(R.string.crash_dialog_title)
                    .setResDialogCommentPrompt(R.string.crash_dialog_comment_prompt)
                    .setResDialogOkToast(R.string.crash_dialog_ok_toast)
                    .setAdditionalSharedPreferences("IpBikePrefs").setLogcatArguments("-t", "1000", "-v", "time")
                    .setExcludeMatchingSettingsKeys("^user.private", "password")
                    .setExcludeMatchingSharedPreferencesKeys("^user.private", "password")
                    .build());
        } catch (ACRAConfigurationException acrae) {
            Logger.error("Acra initalisation failed.", acrae);
        } catch (NoClassDefFoundError decfe) {
            // Caught so the app still starts when the reporting library's classes cannot be
            // loaded; reporting is then simply absent.
            Logger.error("Acra initalisation failed NoClassDefFoundError.", decfe);
        }
        super.onCreate();

        if (_unCaughtExceptionHandler == null) {
            _unCaughtExceptionHandler = new MyUncaughtExceptionHandler();
        }
        // Reinstalled only when another handler has taken its place; its defaultUEH stays the
        // handler that was default when it was first built, after ACRA.init above.
        if (Thread.getDefaultUncaughtExceptionHandler() != _unCaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
        }
        mToastHelper = new ToastHelper();

        // Assigned before loadGlobalState, whose preference load calls AnaliticsWrapper.initalise.
        AnaliticsWrapper.KEY = "YOUR_ANALYTICS_KEY";
        Logger.trace("IpBikeApplication OnCreate pid:{}", android.os.Process.myPid());

        // Static fields outlive an Application instance, so these references are cleared before
        // anything is loaded.
        sBikeData = null;
        sVRManager = null;
        sLiveUpdater = null;
        sLastLocation = null;

        // Relax the thread policy through reflection, logging any violations.
        try {
            // The strict mode classes are reached by name through reflection; any failure ends in
            // the empty catch below and leaves the platform's default policies in place.
            @SuppressWarnings("rawtypes")
            Class strictModeClass = Class.forName("android.os.StrictMode", true, Thread.currentThread()
                    .getContextClassLoader());
            @SuppressWarnings("rawtypes")
            Class threadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread()
                    .getContextClassLoader());
            @SuppressWarnings("rawtypes")
            Class threadPolicyBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true,
                    Thread.currentThread().getContextClassLoader());
            Method setThreadPolicyMethod = strictModeClass.getMethod("setThreadPolicy", threadPolicyClass);
            Method threadPolicyBuilderPermitAllMethod = threadPolicyBuilderClass.getMethod("permitAll");
            Method threadPolicyBuilderPennaltyLogMethod = threadPolicyBuilderClass.getMethod("penaltyLog");

            // The calls below amount to new
            // ThreadPolicy.Builder().permitAll().penaltyLog().build() passed to
            // StrictMode.setThreadPolicy; for a static method the first invoke argument is
            // ignored.
            Object builder = threadPolicyBuilderClass.getConstructor().newInstance();
            Object result = threadPolicyBuilderPermitAllMethod.invoke(builder);

            result = threadPolicyBuilderPennaltyLogMethod.invoke(result);
            result = threadPolicyBuilderClass.getMethod("build").invoke(result);

            setThreadPolicyMethod.invoke(strictModeClass, result);

            // A VmPolicy built from an empty builder enables no checks.
            final StrictMode.VmPolicy.Builder builderVm = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builderVm.build());
            Logger.debug("StrictMode good for RELEASE_MODE");
        } catch (Exception e) {
        }

        // getExternalFilesDir returns null when shared storage is not available; GetBaseDir
        // handles that case.
        sExternalFilesDir = getExternalFilesDir(null);
        if (sExternalFilesDir != null) {
            Logger.info("sExternalFilesDir : {}", sExternalFilesDir.getAbsolutePath());
        } else {
            Logger.info("sExternalFilesDir null");
        }

        // The language override is applied before loadGlobalState, so its many getString lookups
        // return text in the chosen language and doLangugePreferences then finds nothing changed.
        sInitalLang = PreferenceManager.getDefaultSharedPreferences(this).getString("key_language_override", "");
        CustomLanguage.setLanguage(this, sInitalLang);
        UnitsHelperBase.initStrings();
        
        // Sizes must cover the highest index loadUserPerferences writes, e.g. sClimbRateUnitsArray
        // uses indexes 0 to 6 and so needs 7 slots, and sSpeedPaceUnitsArray uses 0 to 8.
        sSpeedUnitsArray = new String[5];
        sPaceUnitsArray = new String[5];
        sDistancedUnitsArray = new String[5];
        sEnergyDistancedUnitsArray = new String[5];
        sHrUnitsArray = new String[3];
        sPowerUnitsArray = new String[4];
        sTempUnitsArray = new String[3];
        sWeightrUnitsArray = new String[3];
        sPressureUnitsArray = new String[4];
        sWbalUnitsArray = new String[5];
        sAltitudeUnitsArray = new String[3];
        sClimbRateUnitsArray = new String[7];
        sSpeedPaceUnitsArray = new String[9];
        sInclineUnitsArray = new String[3];
        sGearingUnitsArray = new String[3];
        sTimeUnitsArray = new String[4];
        sTimerEnable = new boolean[3];
        sTimerMesg = new String[3];
        sTimerInterval = new int[3];
        // All three timed messages start disabled with an empty text and an interval of 999999
        // seconds until the preferences are read.
        for (int i = 0; i < 3; i++) {
            sTimerEnable[i] = false;
            sTimerMesg[i] = "";
            sTimerInterval[i] = 999999;
        }

        PresureToAltitude.setmApp(this);
        
        // Lets loadGlobalState log version and device details on the first five loads only.
        mInfoCounter = 5;

        // Runs before loadGlobalState so CheckSdCard has already set sExternalStorageWriteable,
        // which the storage helpers used later in onCreate test.
        startWatchingExternalStorage();
        
        // Must run before setAvalible just below, which reads sHasIpSensorManPackage detected
        // during this load.
        loadGlobalState();

        // start with everything available.
        setAvalible(true);

        // Creates the user defined items directory and seeds it from the assets when it is empty.
        CheckUserDefinedItemDirectory();

        Logger.trace("IpBikeApplication OnCreate done");
    }

    /**
     * Work kept out of onCreate: the sensor scan, starting text-to-speech, and the temp and
     * screenshot file checks.
     */
    public void delayedInit() {
        doCheckSensors();

        // Set only here, so it stays false until delayedInit runs.
        UnitsHelperBase.sInitalised = true;
        // Starts the engine only when speech is enabled and none exists; sTtsAvalible turns true
        // later in onInit.
        if (sTtsEnabled && (sTts == null)) {
            doStartTts();
        }        
        
        // Both cleanups act only when external storage is writable and delete files by age.
        checkTempFiles();
        checkScreenShotFiles();
        
    }
    
    /**
     * Counts, over bikes that use sensors, how many have each sensor type, logs the counts and
     * turns on the enable flags for the types found; it never turns a flag off.
     */
    public void doCheckSensors() {        
        int speedCount = 0;
        int cadenceCount = 0;
        int powerCount = 0;
        int scCount = 0;
        int fpCount = 0;

        int fecCount = 0;
        int susCount = 0;
        int shiftCount = 0;
        int lightCount = 0;
        int radarCount = 0;
        int wheelCount = 0;
        int tireCount = 0;

        // Rows where gps_only is 0 and bit 64 of general_flags is clear, with IFNULL treating a
        // missing value as 0; each comparison yields 0 or 1, so the bitwise & between them acts as
        // AND. Newest id first.
        Cursor c = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION,
                "((gps_only==0) & ((IFNULL(general_flags, 0) & 64 ) == 0 ))", null, "_id DESC");
        // A null cursor leaves every flag untouched.
        if (c != null) {
            int size = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < size; i++) {
                // Column indexes are positions in BikesList.PROJECTION; a value above 0 counts the
                // bike as having that sensor, so reordering the projection changes what each count
                // means.
                if (c.getInt(3) > 0) {
                    speedCount++;
                }
                if (c.getInt(4) > 0) {
                    cadenceCount++;
                }
                if (c.getInt(6) > 0) {
                    powerCount++;
                }
                if (c.getInt(5) > 0) {
                    scCount++;
                }
                if (c.getInt(7) > 0) {
                    fpCount++;
                }
                if (c.getInt(22) > 0) {
                    fecCount++;
                }
                if (c.getInt(23) > 0) {
                    susCount++;
                }
                if (c.getInt(24) > 0) {
                    shiftCount++;
                }
                if (c.getInt(25) > 0) {
                    lightCount++;
                }
                if (c.getInt(26) > 0) {
                    radarCount++;
                }
                if (c.getInt(27) > 0) {
                    wheelCount++;
                }

                if (c.getInt(28) > 0) {
                    tireCount++;
                }
                c.moveToNext();
            }
            c.close();
            Logger.info("spd :{} cad :{} sc:{} power :{} fp :{} fec :{} sus :{} shift :{} light :{} radar :{} rd :{} tire :{}", speedCount,
                    cadenceCount, scCount, powerCount, fpCount, fecCount, susCount, shiftCount, lightCount, radarCount, wheelCount, tireCount);
            
            // Only these four flags and wind depend on the scan; the speed, cadence, power, foot
            // pod and other counts are only logged.
            if (fecCount > 0) {
                sFecEnable = true;
            }
            if (susCount > 0) {
                sSusEnable = true;
            }
            if (shiftCount > 0) {
                sShiftEnable = true;
            }
            if (lightCount > 0) {
                sLightEnable = true;
            }
            {
                // Wind is enabled whenever the query returned a cursor, whatever the counts.
                sWindEnable = true;
            }
        }
    }

    /**
     * Creation is asynchronous: the engine reports back through onInit on this object, and
     * sTtsAvalible stays false until then, so talk requests made right after this call are
     * skipped.
     */
    public void doStartTts() {
        Logger.debug("Initalising TTs.");
        sTts = new TextToSpeech(this, this);
    }

    /**
     * Distances become a percentage of the screen size and the off-path and velocity limits scale
     * with density, e.g. 40 percent of a 1080 pixel width gives 432 and a density of 2.0 gives 500
     * for the other two.
     */
    public static void setDensityScaleing(DisplayMetrics metrics) {
        s_swipe_min_distance = (s_swipe_distance_percentage * metrics.widthPixels) / 100;
        s_swipe_min_distance_verticle = (s_swipe_distance_percentage * metrics.heightPixels)  / 100;
        s_swipe_max_off_path = (int) (250 * metrics.density);
        s_swipe_threshold_velocity = (int) (250 * metrics.density);
        Logger.info("setDensityScaleing s_swipe_distance_percentage {} min_distance {} verticle {} oppf_path {} velocity {}",s_swipe_distance_percentage, s_swipe_min_distance, s_swipe_min_distance_verticle, s_swipe_max_off_path, s_swipe_threshold_velocity);
        Logger.info("setDensityScaleing width {} height {} density {}",metrics.widthPixels, metrics.heightPixels, metrics.density);
    }

    /**
     * Sets every data availability flag at once without touching sHaveNewAvalible; the
     * sensor-manager-only types follow the argument only when that package was detected, and
     * pressure is always reset to false.
     */
    public static void setAvalible(boolean avalible) {
        sVirtualRaceAvalible = avalible;
        sSpeedAvailable = avalible;
        sAltitudeAvailable = avalible;
        sGpsAvailable = avalible;
        sPressureAvailable = false;
        sTemperatureAvailable = avalible;
        sPowerAvailable = avalible;
        sCadenceAvailable = avalible;
        sHrAvailable = avalible;

        // sHasIpSensorManPackage comes from loadGlobalState, so calling this before that load
        // reports these types as unavailable.
        if (sHasIpSensorManPackage) {
            sMoAvailable = avalible;
            sFecAvailable = avalible;
            sSusAvailable = avalible;
            sShiftAvailable = avalible;
            sLightAvailable = avalible;
            sRadarAvailable = avalible;
            sPowerEffectAvailable = avalible;
            sPowerSmoothnessAvailable = avalible;
            sSensorSpeedAvailable = avalible;
            sWindAvailable = avalible;

            sCyclingDynamicsAvailable = avalible;
            sRunningDynamicsAvailable = avalible;
            sRunningDynamicsStrydAvailable = avalible;
            sCoreTempAvailable = avalible;

            sTireAvailable = avalible;

        } else {
            sMoAvailable = false;
            sFecAvailable = false;
            sSusAvailable = false;
            sShiftAvailable = false;
            sLightAvailable = false;
            sRadarAvailable = false;
            sPowerEffectAvailable = false;
            sPowerSmoothnessAvailable = false;
            sSensorSpeedAvailable = false;
            sWindAvailable = false;

            sCyclingDynamicsAvailable = false;
            sRunningDynamicsAvailable = false;
            sRunningDynamicsStrydAvailable = false;
            sCoreTempAvailable = false;

            sTireAvailable = false;
        }
    }    

    /**
     * Only logs and passes the change on; no static state is updated here.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Logger.debug("onConfigurationChanged Called :{}", configuration.orientation);
        super.onConfigurationChanged(configuration);
    }
    
    /**
     * Frees the speech engine only while sInstCount is 0; a later talk call recreates it through
     * doStartTts.
     */
    @Override
    public void onLowMemory() {
        Logger.warn("onLowMemory Called");
        if (sInstCount == 0) {
            if (sTts != null) {
                // shut down tts, ignoring any failure.
                try {
                    sTts.stop();
                    sTts.shutdown();
                } catch (Exception e) {}
                sTts = null;
                // Cleared with the engine so talk and isTtsPosible stop using it until onInit
                // reports success again.
                sTtsAvalible = false;
                Logger.debug("stoping Tts");
            }
        }
        super.onLowMemory();
    }    

    /**
     * Fills the given menu with the main menu items.
     *
     * @param menu
     *            the Menu to populate with main_menu items
     */
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        // Returns true so the inflated menu is shown.
        Logger.trace("onCreateOptionsMenu");
        activity.getMenuInflater().inflate(R.menu.main_menu, menu);

        // checkKeyPresent may also save sSeenKey and log a first unlock event as a side effect.
        if (checkKeyPresent()) {
            menu.removeItem(R.id.menu_unlock);
        }
        // The sensors item is always removed from the inflated menu.
        menu.removeItem(R.id.menu_ant_sensors);

        // Only offer the review item after 50000 wheel revolutions.
        if (IpBikeApplication.sWheelRevs < 50000) {
            menu.removeItem(R.id.menu_review);
        }

        return true;
    }

    /**
     * Handles a selected menu item by its id.
     */
    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        // Handle item selection
        return onFakeOptionsItemSelected(activity, item.getItemId());
    }

    /**
     * Takes a raw id so these actions can run without a MenuItem; handled ids return true, while
     * unknown ids are logged, reported and return false.
     */
    public boolean onFakeOptionsItemSelected(Activity activity, int item) {
        Logger.trace("onFakeOptionsItemSelected");
        switch (item) {
        case R.id.menu_review:
            doMarket("com.welmelio.android.ipbike");
            return true;
        case R.id.menu_hints:
            HintsManager.DoHints(activity);
            return true;
        case R.id.menu_ride_history:
            // Screen items start their activity only when the caller is not already that class, so
            // choosing the current screen does nothing.
            if (activity.getClass() != RideHistoryList.class) {
                activity.startActivity(new Intent().setClass(this, RideHistoryTabs.class));
            }
            return true;
        case R.id.menu_preferences:
            if (activity.getClass() != PreferencesFromXml.class) {
                activity.startActivity(new Intent().setClass(this, PreferencesFromXml.class));
            }
            return true;
        case R.id.menu_unlock:
            activity.showDialog(KEY_DIALOG);
            return true;
        case R.id.menu_about:
            // The 100 here is the same value as DIALOG_DISTRIBUTION_START.
            AboutDialog.showDialogOrStartActivity(activity, 100);
            return true;
        case R.id.menu_bikes:
            if (activity.getClass() != BikesList.class) {
                activity.startActivity(new Intent().setClass(this, BikesList.class));
            }
            return true;
        case R.id.menu_user_guide:
            // With no app to view web pages, the toast is shown even when toasts are disabled.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.bikeapp.example/cms/index.php?page=help"));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Logger.error("Can not view help page.", anfe);
                MyToast(activity.getString(R.string.error_no_web_browser), true);
            }
            return true;
        case R.id.menu_ant_sensors:
            // The dialog helper is called first, then the sensor view is started only when some
            // app resolves its action.
            APMDialog.showDialogIfNeeded(activity, APM_DIALOG);
            Intent i = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_VIEW");
            if (IntentUtils.isIntentAvailable(activity, i)) {
                activity.startActivity(i);
            }
            return true;
        case R.id.menu_map_setup:
            if (activity.getClass() != RouteActivity.class) {
                // The saved route path is passed as a file URI with ACTION_EDIT; an empty
                // sRouteFile gives a URI for an empty path.
                Uri routeFileUri = Uri.fromFile(new File(sRouteFile));
                activity.startActivity(new Intent(Intent.ACTION_EDIT, routeFileUri).setClass(this, RouteActivity.class));
            }
            return true;
        case R.id.menu_workout:
            if (activity.getClass() != WorkoutEditor.class) {
                Intent intentWorkout = new Intent().setClass(this, WorkoutEditor.class);
                // A workout file that no longer exists is dropped from sWorkoutFile, and the
                // editor opens with no data.
                File f = new File(sWorkoutFile);
                Logger.trace("menu_workout file :{} exists :{}", sWorkoutFile, f.exists());
                if (f.exists()) {
                    intentWorkout.setData(Uri.fromFile(f));
                } else {
                    sWorkoutFile = "";
                }
                activity.startActivity(intentWorkout);

            }
            return true;
        default:
            Logger.error("onFakeOptionsItemSelected unknowen {}",item);
            AnaliticsWrapper.genericError("IpBikeApplication", "onFakeOptionsItemSelected unknowen", new String[] { "item :"+item});
            return false;
        }
    }

	
	/**
	 * Calls the Market Application.
	 * @param apk_name	the name of the apk you want to start to download.
	 */
	public void doMarket(String apk_name) {
		// Logs the device capability flags with the requested package name, then opens the store
		// page for that package.
		HashMap<String, String> ev = new HashMap<String, String>();
		ev.clear();
		ev.put("package_name",""+apk_name);
		ev.put("sHasAnt",""+sHasAnt);
		ev.put("sHasAntUsbHostPackage",""+sHasAntUsbHostPackage);
		ev.put("sHasUsbHost",""+sHasUsbHost);
		ev.put("sHasIpSensorManPackage",""+sHasIpSensorManPackage);
		ev.put("sIsBtSensors",""+sIsBtSensors);
		ev.put("sHasBtle",""+sHasBtle);
		AnaliticsWrapper.logEvent("doMarket", ev);
		Intent intent = MarketUtils.getMarketDownloadIntent(apk_name);
		// NEW_TASK is needed because startSaveActivity starts the activity from the Application
		// context, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startSaveActivity(intent);
	}

	/**
	 * Start an activity from this non activity class.
	 */
	public void startSaveActivity(Intent intent) {
		// Callers must add FLAG_ACTIVITY_NEW_TASK themselves; a missing target activity ends in a
		// toast that ignores the toast switch, not an exception.
		try {
			this.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MyToast((String) this.getResources().getText(R.string.oi_distribution_update_error),true);
			Logger.error("Error starting market activity.",e);
		}
	}

	/**
	 * Save the global state when paused.
	 */
	public void onPause() {
		// Application has no pause callback, so activities call this themselves.
		saveGlobalState();
	}

	/**
	 * Reload the global state when resumed.
	 */
	public void onResume() {
		// Also called by activities; reloads everything, including device detection and the state
		// check in loadGlobalState.
		loadGlobalState();
	}

    /**
     * Looks for the main service by fully qualified class name among the running services; an
     * ArrayStoreException from the lookup is logged and counts as not running.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        try {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.welmelio.android.ipbike.IpBikeMainService".equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (ArrayStoreException e) {
            Logger.error("IpBikeApplication isMyServiceRunning error",e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "isMyServiceRunning", new String[] {"Dummy"});
        }
        return false;
    }

	/**
	 * Sets the TTS language from the language override preference.
	 */
	void setTtsLanguage() {
		// Does nothing without an engine; onInit and this method are the only places that mark
		// speech available, and this method never marks it unavailable.
		if (sTts!= null) {
			Locale tts_locale = Locale.getDefault();
			// An empty override keeps the device default locale.
			if ((sInitalLang != null)&&(sInitalLang.length() > 0)){
				if (sInitalLang.equals("")||sInitalLang.equals("system default")||sInitalLang.equals("system_default")) {
					tts_locale = Locale.getDefault();
					Logger.info("setTtsLanguage being set to default :{}",tts_locale);
				} else {
					// look for "en-r US"
					if (sInitalLang.contains("-r")||sInitalLang.contains("-")){
						// The pattern drops a hyphen and an optional r, so "en-rUS" and "en-US"
						// both give language en and country US.
						String[] lang_split = sInitalLang.split("\\-(r)?");
						tts_locale = new Locale(lang_split[0],lang_split[1]);
					} else {
						tts_locale = new Locale(sInitalLang);
					}
				}
			}

			if (tts_locale != null) {
				int result = TextToSpeech.LANG_MISSING_DATA;
				try {
					result = sTts.setLanguage(tts_locale);
					// When the engine answers LANG_COUNTRY_AVAILABLE the locale is cut down to its
					// language and set again, e.g. en_US becomes en.
					if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
						Locale backoff_locale = new Locale(tts_locale.getLanguage());
						Logger.info("TTS setLanguage using language only for {} trying {}",tts_locale,backoff_locale);
						tts_locale = backoff_locale;
						result = sTts.setLanguage(tts_locale);
					}
					// Negative results mean missing data or no support; US English is tried last.
					if (result < 0) {
						Logger.info("TTS setLanguage using language {} faild defaulting to US",tts_locale);
						tts_locale = Locale.US;
						result = sTts.setLanguage(tts_locale);
					}
				}
				catch(Exception e) {
					Logger.error("TTS setLanguage exception locale {}",tts_locale,e);
				}
				// If even US English fails, the flag keeps its previous value and the failure is
				// reported.
				if (result < 0) {
					Logger.error("TTS setLanguage failed {} Error: {}",
							tts_locale,
							result);
					AnaliticsWrapper.genericError("IpBikeApplication", "setTtsLanguage TTS setLanguage failed", new String[] {"result :"+result,"tts_locale :"+tts_locale}, 1);
				} else {
					sTtsAvalible = true;
					Logger.info("TTS good to go. Rate :{} locale :{}",IpBikeApplication.sTtsSpeechRate,tts_locale);
				}
			}
		}
	}

	// Implements TextToSpeech.OnInitListener.
	@Override
	public void onInit(int status) {
		// Uses Locale.getDefault, which already follows the override because
		// CustomLanguage.setLanguage calls Locale.setDefault; the fallback chain then matches
		// setTtsLanguage.
		if ((status == TextToSpeech.SUCCESS) && (sTts != null)) {
			Locale tts_locale = Locale.getDefault();

			if (tts_locale == null) {
				// should never be null
				tts_locale = Locale.US;
				Logger.warn("TTS onInit Locale.getDefault() retunred null using Locale.US");
			}

			if (tts_locale != null) {
				int result = TextToSpeech.LANG_MISSING_DATA;
				try {
					result = sTts.setLanguage(tts_locale);
					if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
						Locale backoff_locale = new Locale(tts_locale.getLanguage());
						Logger.info("TTS setLanguage using language only for {} trying {}",tts_locale,backoff_locale);
						tts_locale = backoff_locale;
						result = sTts.setLanguage(tts_locale);
					}
					if (result < 0) {
						Logger.info("TTS setLanguage using language {} faild defaulting to US",tts_locale);
						tts_locale = Locale.US;
						result = sTts.setLanguage(tts_locale);
					}
				}
				catch(Exception e) {
					Logger.error("TTS setLanguage exception locale {}",tts_locale,e);
				}
				if (result < 0) {
					Logger.error("TTS setLanguage failed {} Error: {}",
							tts_locale,
							result);
					AnaliticsWrapper.genericError("IpBikeApplication", "onInit TTS setLanguage failed", new String[] {"result :"+result,"tts_locale :"+tts_locale}, 1);
				} else {
					sTtsAvalible = true;
					Logger.info("TTS good to go. Rate :{} locale :{}",IpBikeApplication.sTtsSpeechRate,tts_locale);
				}
			}
		} else {
			// A failed start or a missing engine shuts down whatever exists and clears sTts, so
			// the next talk call starts a new engine while speech stays enabled.
			sTtsAvalible = false;
			if (sTts != null) {
				try {
					sTts.stop();
					sTts.shutdown();
				} catch(Exception e) {
				}
			}
			sTts = null;
			Logger.error("Could not initialize TextToSpeech.");
			AnaliticsWrapper.genericError("IpBikeApplication", "onInit bad start", new String[] {"status :"+status,"sTts :"+sTts }, 1);
		}
		// Also covers a successful start whose language could not be set: the engine is discarded
		// rather than kept in an unusable state.
		if (!sTtsAvalible) {
			// shut it down as it is not usable
			if (sTts != null) {
				try {
					sTts.stop();
					sTts.shutdown();
					sTts = null;	
				} catch(Exception e) {
				}
			}
		}
	}

		/**
		 * makes and shows a MyToast of given string.
		 * @param txt	the String you want toasted.
		 * @param long_toast true to show the toast even when toasts are disabled.
		 */
		public void MyToast(final String txt,boolean long_toast) {
			// A null text is logged with a stack trace and nothing is shown.
			if (txt != null) {
				// long_toast is the override that shows text even when sDisableToast is on;
				// suppressed text still goes to the log.
				if (sDisableToast && !long_toast){
					Logger.info("disabled toast text : '{}'",txt);
				} else {
					final int duration;
					// Text over 10 characters is shown long; size steps down with length, e.g. 5
					// characters use toast_big, 25 use toast_med and 50 use toast_small, while
					// exactly 10 gives a short toast with toast_med.
					if (txt.length() > 10) {
						duration = Toast.LENGTH_LONG;
					} else {
						duration = Toast.LENGTH_SHORT;
					}
					Resources r = getResources();
					final float f;
					if (txt.length() < 10) {
						f = r.getDimensionPixelOffset(R.dimen.toast_big);
					} else if (txt.length() < 40) {
						f = r.getDimensionPixelOffset(R.dimen.toast_med);
					} else {
						f = r.getDimensionPixelOffset(R.dimen.toast_small);
					}

					Logger.info("len :{} using size :{} text : '{}'",txt.length(),f,txt);

					final TextView text = new TextView(this);
					final Context ctx = this.getApplicationContext();
					text.setText(txt);
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX,f); // in px size has been adjusted in the resources
					text.setBackgroundColor(0xFF0000C0);
					text.setTextColor(0xFFFFFFFF);
					text.setPadding(16,0,16,0);
					
					// the toast is made on the GUI thread
					(new Handler(this.getMainLooper())).post(new Runnable() {
						@Override
						public void run() {
							mToastHelper.MakeToast(ctx, txt, duration, text);
						}
					});
				}
			} else {
				Logger.error("MyToast called with a null string!",new Throwable());
			}
		}

		public void KillToast() {
			mToastHelper.KillToast();
		}

		/**
		 * makes and shows a MyToast of given string and geberates tts of same string
		 * @param text	the String you want toasted.
		 * @param long_toast true to show the toast even when toasts are disabled.
		 */
		public void talkingToast(String text,boolean long_toast) {
			// Shows and speaks the same text; speech still depends on talk's checks, so the toast
			// may appear without sound.
			if (text != null) {
				MyToast(text,long_toast);
				talk(text);
			}
		}

		/**
		 * makes and shows a MyToast of given string and geberates tts of same string
		 * Uses QUEUE_ADD so we do not flush the speech queue.
		 * @param text	the String you want toasted.
		 * @param long_toast true to show the toast even when toasts are disabled.
		 */
		public void talkingToastNoFlush(String text,boolean long_toast) {
			// Same as talkingToast but queues the speech behind anything already pending.
			if (text != null) {
				MyToast(text,long_toast);
				talkNoFlush(text);
			}
		}

		/**
		 * makes and shows a MyToast of given string and geberates tts of same string
		 * Uses QUEUE_ADD so we do not flush the speech queue.
		 * @param text_id	the Id of the String you want toasted.
		 * @param long_toast true to show the toast even when toasts are disabled.
		 */
		public void talkingToastNoFlush(int text_id, boolean long_toast) {
			String tts_text = this.getResources().getString(text_id);
			if (tts_text != null) {
				MyToast(tts_text,long_toast);
				talkNoFlush(tts_text);
			}
		}

		/**
		 * Talk using sTts. queued and flush any previous requests
		 * @param text the String to speak
		 */
		public void talk(String text) {
			// Starts the engine lazily when speech is enabled and no engine exists; because
			// start-up is asynchronous, the text that triggered it is usually not spoken.
			if (text != null) {
				if ((sTtsEnabled)&&(sTts == null)) {
					Logger.info("talk({})calling doStartTts()",text);
					doStartTts();
				}
				// Speech is skipped while a phone call is active or before onInit has marked the
				// engine usable.
				if ((sTtsAvalible)&&(sTtsEnabled)&&(sTts != null)&&(!isCallActive(this))) {
					try {
						// The preference is inverted into a rate: 100 gives 1.0, 200 gives 0.5 and
						// 50 gives 2.0, so higher preference values speak slower.
						sTts.setSpeechRate(100f/sTtsSpeechRate);
						if (sTtsPauseTime != 0) {
							// The silence flushes the queue and the text is added after it, so the
							// pair still replaces pending speech; a pause setting of 5 gives 500
							// ms of silence.
							sTts.playSilence(100*sTtsPauseTime, TextToSpeech.QUEUE_FLUSH, null);
							if (sTts.speak(text, TextToSpeech.QUEUE_ADD, sTtsParams) != TextToSpeech.SUCCESS) {
								Logger.info("tts failed for '{}'",text);
							} else {
								Logger.info("tts good for '{}'",text);
							}	
						} else {
							if (sTts.speak(text, TextToSpeech.QUEUE_FLUSH, sTtsParams) != TextToSpeech.SUCCESS) {
								Logger.info("tts failed for '{}'",text);
							}
						}

					}
					catch (Exception e) {
						// Exceptions are logged and reported; callers are not told.
						Logger.error("IpBikeApplication::talk Exception :{}",text,e);
						// do analytics here, rest of app needs to check sTtsAvalible
						AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "talk",new String[] {"text :"+text});
					}
				}
			}
		}

		/**
		 * Talk using sTts. queued and add previous requests
		 * @param text the String to speak
		 */
		public void talkNoFlush(String text) {
			// Same checks and rate as talk, but both the pause and the text are added to the
			// queue, so earlier speech still plays first.
			if (text != null) {
				if ((sTtsEnabled)&&(sTts == null)) {
					Logger.info("talkNoFlush({})calling doStartTts()",text);
					doStartTts();
				}
				if ((sTtsAvalible)&&(sTtsEnabled)&&(sTts != null)&&(!isCallActive(this))) {
					try {
						sTts.setSpeechRate(100f/sTtsSpeechRate);
						if (sTtsPauseTime != 0) {
							sTts.playSilence(100*sTtsPauseTime, TextToSpeech.QUEUE_ADD, null);
							if (sTts.speak(text, TextToSpeech.QUEUE_ADD, sTtsParams) != TextToSpeech.SUCCESS) {
								Logger.info("tts failed for '{}'",text);
							} else {
								Logger.info("tts good for '{}'",text);
							}	
						} else {
							if (sTts.speak(text, TextToSpeech.QUEUE_ADD, sTtsParams) != TextToSpeech.SUCCESS) {
								Logger.info("tts failed for '{}'",text);
							}
						}
					}
					catch (Exception e) {
						Logger.error("IpBikeApplication::talk Exception :{}",text,e);
						// do analytics here, rest of app needs to check sTtsAvalible
						AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "talk",new String[] {"text :"+text});
					}
				}
			}
		}
		
		/**
		 * Makes and shows a MyToast of given string id. and geberates tts of same string
		 * @param text_id	the string id of the String you want toasted.
		 * @param long_toast true to show the toast even when toasts are disabled.
		 * @return the string that was toasted
		 */
		public String talkingToast(int text_id,boolean long_toast) {
			// Returns the resolved string even when toasts or speech are suppressed.
			String text = this.getResources().getString(text_id);
			if (text != null) {
				talkingToast(text, long_toast);
			}
			return text;
		}

		/**
		 * Talk using sTts. queued and flush any previous requests
		 * @param text_id	the Id of the String you want toasted.
		 * @return the String what was talked
		 */
		public String talk(int text_id) {
			String text = this.getResources().getString(text_id);
			if (text != null) {
				talk(text);
			}
			return text;
		}

		/**
		 * Talk using sTts. queued add previous requests
		 * @param text_id	the Id of the String you want toasted.
		 * @return the String what was talked
		 */
		public String talkNoFlush(int text_id) {
			String text = this.getResources().getString(text_id);
			if (text != null) {
				talkNoFlush(text);
			}
			return text;
		}

	/**
	 * Place any persistent run time state back into the shared pref pool.
	 */
	public void saveGlobalState() {
		// Keys must match those read in loadInternalPreferences; the main state is stored as its
		// enum ordinal, and apply writes to disk in the background.
		final SharedPreferences.Editor pool_editor = this.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit();
		pool_editor.putInt("sMainState", sMainState.ordinal());
		pool_editor.putInt("sBikeTripId",sBikeTripId);
		pool_editor.putInt("sCurrentTripId",sCurrentTripId);
		pool_editor.putInt("sCurrentLapId",sCurrentLapId);
		pool_editor.putInt("sBikeId",sBikeId);
		pool_editor.putInt("sBikeDataStatsId",sBikeDataStatsId);
		pool_editor.putString("sBikeWheelSize",sBikeWheelSize);
		pool_editor.putInt("sLastLat",sLastLat);
		pool_editor.putInt("sLastLon",sLastLon);
		pool_editor.putBoolean("sGpsOnly",sGpsOnly);
		pool_editor.putString("sRouteFile",sRouteFile);
		pool_editor.putBoolean("sStopHint",sStopHint);
		pool_editor.putBoolean("sNoBtleBeta",sNoBtleBeta);
		pool_editor.putBoolean("sDoneAntPrompt",sDoneAntPrompt);
		pool_editor.putBoolean("sHrPowerCadenceFlipperOn", sHrPowerCadenceFlipperOn);
		pool_editor.putBoolean("sTimeDistanceFlipperOn", sTimeDistanceFlipperOn);
		pool_editor.putBoolean("sTimeDistanceLarge", sTimeDistanceLarge);
		pool_editor.putString("sWorkoutFile",sWorkoutFile);
		pool_editor.putInt("sOrientation", sOrientation);
		pool_editor.putBoolean("sSeenKey", sSeenKey);
		pool_editor.putInt("sPortraitScreenIndex",sPortraitScreenIndex);
		pool_editor.putInt("sLandscapeScreenIndex",sLandscapeScreenIndex);
		pool_editor.putString("sMapsForgeFile", sMapsForgeFile);
		pool_editor.putString("sMapsForgeThemeFile", sMapsForgeThemeFile);
		pool_editor.putString("sFullOsmdroidPath", sFullOsmdroidPath);
		pool_editor.putInt("sGlobalDatedStatsId", sGlobalDatedStatsId);
		pool_editor.putString("sTtsScreenFile", sTtsScreenFile);
		pool_editor.putString("sPlotStyleFile", sPlotStyleFile);
		pool_editor.putBoolean("sSdlEnabled", sSdlEnabled);
		SharedPreferencesCompat.apply(pool_editor);
		Logger.trace("BaseSaveState {}",sMainState.toString());
	}

	/**
	 * Detect the device capabilities and load the persistent state and preferences.
	 */
	public void loadGlobalState() {
		// Re-detects hardware and packages on every call, then loads the two preference stores; it
		// also runs from onResume, so everything here is repeated often.
		long startTime = System.currentTimeMillis();
		// do we have ANT
		sHasAnt = AntSupportChecker.hasAntFeature(this) || AntSupportChecker.hasAntAddOn(this);
		sHasAntUsbHostPackage = false;
		sHasUsbHost = false;
		sHasIpSensorManPackage = false;
		PackageManager pkgManager = getPackageManager(); 
		sHasUsbHost = pkgManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST); 
		try {
			// Only existence matters; NameNotFoundException leaves the flag false.
			pkgManager.getPackageInfo("com.dsi.ant.usbservice", PackageManager.GET_SIGNATURES);
			sHasAntUsbHostPackage = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		sHasBtle = false;
		// Bluetooth low energy is only checked on SDK 18 and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {     
				sHasBtle = true;
			}
		}
		try {
			PackageInfo pi = pkgManager.getPackageInfo("com.welmelio.android.ipantman", PackageManager.GET_SIGNATURES);
			sIpSensorManVersion = pi.versionCode;
			sHasIpSensorManPackage = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		sIsBtSensors = false;
		// Bluetooth sensors are assumed only when the sensor manager package is installed and
		// neither ANT route exists.
		if (sHasIpSensorManPackage && !sHasAntUsbHostPackage && !sHasAnt) {
			sIsBtSensors = true;
		}

		try {
			PackageInfo pi = pkgManager.getPackageInfo("com.welmelio.android.ipbike", PackageManager.GET_SIGNATURES);
			sIpBikeVersion = pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		final SensorManager sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		// A pressure sensor also changes the default for sAltMinMaxSecs and the asset folder
		// chosen by GetScreenFile.
		sHasPressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		
		sSquareScreen = false;
		// Width and height within 10 pixels of each other count as square, e.g. 320 by 325 is
		// square and 480 by 800 is not.
		if (metrics.widthPixels+10 > metrics.heightPixels && metrics.heightPixels+10 > metrics.widthPixels) {
			sSquareScreen = true;
			Logger.info("Screen looks square.  Watch styleing aplied.");
		}
		
		// A screen with equal sides counts as portrait.
		sIsPortrait = metrics.heightPixels >= metrics.widthPixels;
		Logger.trace("Screen sIsPortrait {}  width {} height {}",sIsPortrait,metrics.widthPixels,metrics.heightPixels);

		// Post-decrement: the line is logged while the counter goes from 5 down to 1, so on the
		// first five loads.
		if (mInfoCounter-- > 0) {
			Logger.info("IpBike version :{} IpSensorMan version :{} Have BTLE :{} On sdk :{} {} {}",sIpBikeVersion,sIpSensorManVersion,sHasBtle,android.os.Build.VERSION.SDK_INT,android.os.Build.MANUFACTURER,android.os.Build.MODEL);
		}
		// Order matters: language first so getString returns localized text, internal state before
		// user preferences because loadUserPerferences needs the sOpenFitApiSites created at the
		// end of loadInternalPreferences, and the state check last.
		doLangugePreferences();
		loadInternalPreferences();
		loadUserPerferences();
		checkStateErrors();

		final long endtime = System.currentTimeMillis();

		Logger.info("loadGlobalState took {}ms",(endtime - startTime));
	}

	/**
	 * Reapplies the language and speech locale only when the override preference differs from
	 * sInitalLang, so loads without a change do nothing here.
	 */
	private void doLangugePreferences() {
		final SharedPreferences ui_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// pick up inital language request
		String lang = ui_prefs.getString("key_language_override", "");
		if (!lang.equals(sInitalLang)) {
			sInitalLang = lang;
			CustomLanguage.setLanguage(this, sInitalLang);
			setTtsLanguage();
		}
	}

    /**
     * Reads the default preferences into the static fields and derives unit labels, minimum
     * distances, label strings, speech parameters and button colours from them; it needs the
     * arrays from onCreate and the sites object from loadInternalPreferences.
     */
    private void loadUserPerferences() {

        SharedPreferences lPref;
        lPref = PreferenceManager.getDefaultSharedPreferences(this);

        sTtsEnabled = lPref.getBoolean(getString(R.string.key_tts_enable), true);
        sLoggingFilePrefix = lPref.getString(getString(R.string.key_file_prefix), "IpBike_");

        // Stored as a string; IncremenTripNumber writes it back the same way.
        sLoggingFileNumber = MyStringToInt(lPref.getString(getString(R.string.key_file_number), "1"), 1);

        sHarpticEnable = lPref.getBoolean(getString(R.string.key_haptic_feedback), true);

        // key_power_profile
        String prefString = lPref.getString(getString(R.string.key_power_profile), "0");
        int l_power_profile = MyStringToInt(prefString, 0);
        // Power profiles as dim, bright, no keyguard: 0 yes, yes, no; 1 yes, no, no; 2 no, no,
        // yes; 3 no, no, no; 4 yes, yes, yes. Other values leave the three flags and sPowerProfile
        // unchanged.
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
        sMapEnabled = true;

        sEnableOOMap = lPref.getBoolean(getString(R.string.key_enable_oom), true);

        sNoTelephony = lPref.getBoolean(getString(R.string.key_no_telephony), false);

        sMaxEventFeedback = lPref.getBoolean(getString(R.string.key_max_event_feedback), true);

        sHrZoneFeedback = lPref.getBoolean(getString(R.string.key_enable_hr_zone_tts), false);

        sFakeEnabled = false;

        // Each unit enum is looked up from its stored string within the resource array, defaulting
        // to the first entry; altitude defaults to the second.
        sSpeedUnits = UnitsHelperBase.SpeedDistanceUnit.as(lPref.getString(getString(R.string.key_speed_distance_units), getResources().getStringArray(R.array.speed_distance_units)[0]), getResources().getStringArray(R.array.speed_distance_units));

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

        // Needs the object created by loadInternalPreferences, which loadGlobalState runs first.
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
            // Stored in minutes, kept in seconds.
            sTripAutoStopTime = lPref.getInt(getString(R.string.key_trip_auto_stop_time), 60) * 60;
        } catch (ClassCastException e) {
            sTripAutoStopTime = MyStringToInt(lPref.getString(getString(R.string.key_trip_auto_stop_time), "60"), 60) * 60;
        }
        if (sTripAutoStopTime <= 0) {
            sTripAutoStopTime = 999999;
        }

        // Entered in the selected distance unit and turned into metres below; an unparsable string
        // falls back to 1000 of that unit, e.g. 1,000,000 m in metric.
        float distance = MyStringToFloat(lPref.getString(getString(R.string.key_trip_minimum_distance), "0.01"), 1000f);
        // Labels follow the speed unit; METRIC_KMH and any unlisted unit take the default branch,
        // e.g. 0.01 gives 10 m there, while miles give 16 m and nautical miles 18 m after
        // truncation.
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
        // Speed, pace, distance and energy arrays share one layout: index 0 the current choice,
        // then miles-based, km-based, metre-per-second and nautical labels.
        sSpeedUnitsArray[1] = getString(R.string.units_mph);
        sSpeedUnitsArray[2] = getString(R.string.units_kmh);
        sSpeedUnitsArray[3] = getString(R.string.units_m_s);
        sSpeedUnitsArray[4] = getString(R.string.units_knots);

        sPaceUnitsArray[0] = sPaceUnitsString;
        sPaceUnitsArray[1] = getString(R.string.units_m_mile);
        sPaceUnitsArray[2] = getString(R.string.units_m_km);
        sPaceUnitsArray[3] = getString(R.string.units_m_36km);
        sPaceUnitsArray[4] = getString(R.string.units_m_knot);

        // Index 0 is the pace label when sPaceNotSpeed is set, otherwise the speed label; 1 to 4
        // list speeds and 5 to 8 paces.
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
        // Metres per second share km for distance, so km appears at both 2 and 3.
        sDistancedUnitsArray[3] = getString(R.string.units_km);
        sDistancedUnitsArray[4] = getString(R.string.units_nm);

        // Energy per distance labels, e.g. Wh/km.
        sEnergyDistancedUnitsArray[0] = getString(R.string.wh) + "/" + sDistanceUnitsString;
        sEnergyDistancedUnitsArray[1] = getString(R.string.wh) + "/" + getString(R.string.units_miles);
        sEnergyDistancedUnitsArray[2] = getString(R.string.wh) + "/" + getString(R.string.units_km);
        sEnergyDistancedUnitsArray[3] = getString(R.string.wh) + "/" + getString(R.string.units_km);
        sEnergyDistancedUnitsArray[4] = getString(R.string.wh) + "/" + getString(R.string.units_nm);

        // Any heart rate unit other than REAL is labelled as a percent.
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

        switch (sPowerUnit) {
        // default sits with REAL so an unlisted unit is labelled in watts; the switches below use
        // the same layout to map unlisted units to their first label.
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
        // Both percent styles share the percent label for index 0, while the array lists separate
        // labels for all four styles.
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
            // Altitude rate labels follow the per second, per minute or per hour choice, with
            // metres or feet as the base.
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
        sAltitudeUnitsArray[0] = sAltitudeUnitsString;
        sAltitudeUnitsArray[1] = getString(R.string.units_meters);
        sAltitudeUnitsArray[2] = getString(R.string.units_ft);

        sClimbRateUnitsArray[0] = sAltitudeRateUnitsString;
        sClimbRateUnitsArray[1] = getString(R.string.units_m_s);
        sClimbRateUnitsArray[2] = getString(R.string.units_m_m);
        sClimbRateUnitsArray[3] = getString(R.string.units_m_h);
        sClimbRateUnitsArray[4] = getString(R.string.units_ft_s);
        sClimbRateUnitsArray[5] = getString(R.string.units_ft_m);
        sClimbRateUnitsArray[6] = getString(R.string.units_ft_h);

        // Indexes 1 and 2 are filled first because index 0 copies one of them.
        sInclineUnitsArray[1] = getString(R.string.units_incline_percent);
        sInclineUnitsArray[2] = getString(R.string.units_incline_one_in);
        sInclineUnitsArray[0] = (sInclineUnits == UnitsHelperBase.InclineUnits.PERCENT) ? sInclineUnitsArray[1] : sInclineUnitsArray[2];

        sGearingUnitsArray[1] = getString(R.string.units_cm);
        sGearingUnitsArray[2] = getString(R.string.units_inches);

        // Gearing is labelled in inches only for IMPERIAL speed units and in centimetres for all
        // others.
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

        // -1 is the default here and means use the general timeout, applied after it is read.
        sNoneActiveSpeedTimeout = lPref.getInt(getString(R.string.key_none_active_speed_timeout), -1);
        sNoneActiveCadenceTimeout = lPref.getInt(getString(R.string.key_none_active_cadence_timeout), -1);
        sNoneActivePowerTimeout = lPref.getInt(getString(R.string.key_none_active_power_timeout), -1);
        try {
            // Values below 2 are raised to 2 only when the preference is an int; the string
            // fallback is used as parsed.
            sNoneActiveTimeout = lPref.getInt(getString(R.string.key_none_active_timeout), 5);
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

        // E.g. 30 seconds gives "30" followed by the seconds unit, a space and the average word;
        // the talk string uses the plural resource instead.
        sMovingAvgLabelString = "" + sMovingAverageSecs + getString(R.string.units_seconds) + " " + getString(R.string.average);
        sMovingAvgLabelTalkString = "" + getResources().getQuantityString(R.plurals.plural_seconds, sMovingAverageSecs, sMovingAverageSecs);

        sDistanceAverage = lPref.getInt(getString(R.string.key_moveing_average_distance), 500);

        sDistanceAvgLabelString = "" + sDistanceAverage + getString(R.string.units_meters) + " " + getString(R.string.average);
        sDistanceAvgLabelTalkString = "" + getResources().getQuantityString(R.plurals.plural_meters, sDistanceAverage, sDistanceAverage);

        // Uses the wheel size string loaded earlier from IpBikePrefs; setUnitHelper passes the
        // parsed field instead.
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
        // sColorText defaults to the speed colour resource.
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

        // Built after all the separate colours are read, so it holds this load's values.
        sColorArray = new int[] { sColorText, sColorSpeed, sColorRpm, sColorBpm, sColorPower, sColorAltitude, sColorIncline, sColorRate, sColorTime, sColorDistance };
        
        sColorBackground = lPref.getInt(getString(R.string.key_color_background), resources.getColor(R.color.def_background));
        sColorBorder = lPref.getInt(getString(R.string.key_color_border), resources.getColor(R.color.graphic_blue));

        // grey level of 40 percent in each of the red, green and blue channels
        int l_bg_length = (short) (2.55f * 40);
        // With l_bg_length at 102 the packed value is 0x666666: the same byte in red, green and
        // blue and no alpha byte.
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
        // The single sign-on value replaces the one read from IpBikePrefs only when it is longer
        // than 2 characters.
        String VeloheroSso = lPref.getString(getString(R.string.key_velohero_sso), "");
        if(VeloheroSso.length()>2) {
            sVeloheroUploadSso = VeloheroSso;
        }
        sVeloHeroAlternateFit = lPref.getBoolean(getString(R.string.key_velohero_alternate_fit), true);
        setColorMapTrip(lPref.getInt(getString(R.string.key_map_trip_color), resources.getColor(R.color.def_map_trip)));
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
        // Parsed from a string preference whose default is the first interval value, with 0 as
        // fallback.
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
        // Reinitialised on every load so a changed usage statistics setting takes effect on
        // resume.
        AnaliticsWrapper.initalise(sAnalitics, 0, this);
        Logger.debug("setLogEnabled :{}", sAnalitics);

        // Rate and pause are used by talk and talkNoFlush, which turn them into an engine rate and
        // a silence length.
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

        // Int preference widened to float.
        sTempCalibration = lPref.getInt(getString(R.string.key_temperature_calibration), -5);
        sTempFromBattery = lPref.getBoolean(getString(R.string.key_phone_temperature), false);

        sCameraOverride = Integer.parseInt(lPref.getString(getString(R.string.key_camera_button), "0"));
        sVolumeOverride = Integer.parseInt(lPref.getString(getString(R.string.key_volume_buttons), "0"));

        // Default 8 with a pressure sensor, 16 without.
        sAltMinMaxSecs = lPref.getInt(getString(R.string.key_minmax_secs), (sHasPressureSensor) ? 8 : 16);

        sAltAverageRecords = lPref.getInt(getString(R.string.key_altavg_recs), 8);

        sShowMapScaleBar = lPref.getBoolean(getString(R.string.key_show_map_scalebar), false);

        sProximityWakeup = lPref.getBoolean(getString(R.string.key_enable_proximity_wakeup), true);

        sAlternateMapIcon = lPref.getBoolean(getString(R.string.key_cross_map_icon), false);

        float localWeight;
        // With pounds, e.g. 150 lb times 0.45359 gives about 68.04 kg.
        if (sWeightUnits == UnitsHelperBase.WeightUnit.KG) {
            localWeight = lPref.getInt(getString(R.string.key_rider_weight), 70);
        } else {
            localWeight = ((float)lPref.getInt(getString(R.string.key_rider_weight_lb), 150)) * 0.45359f;
        }
        // keep the kg and lb preferences in step with each other
        if (localWeight != sRiderWeight) {
            // Written back only when the weight differs from the last load; both stored values are
            // truncated to whole numbers, e.g. 68.04 kg is stored as 68.
            sRiderWeight = localWeight;
            SharedPreferences.Editor edit = lPref.edit();
            edit.putInt("key_rider_weight", (int)sRiderWeight);
            edit.putInt("key_rider_weight_lb", (int)(sRiderWeight / 0.45359f));
            edit.commit();
        }

        sRiderHeight = lPref.getInt(getString(R.string.key_rider_height), 175);
        // Centimetres to metres: 175 becomes 1.75.
        sRiderHeight = 0.01f * sRiderHeight;

        sFemale = lPref.getBoolean(getString(R.string.key_is_female), false);

        sHrCaloriesOverSpeed = lPref.getBoolean(getString(R.string.key_hr_calories_over_speed), false);
        // The date of birth string goes through getAge; a parse failure gives age 0.
        sRiderAge = getAge(lPref.getString(getString(R.string.key_rider_dob), "1968-04-10"));
        if (sFemale) {
            // Calorie coefficients differ by sex; e.g. a male of 70 kg aged 40 gets -55.0969 +
            // 13.916 + 8.068, about -33.11, with factor 0.6309.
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
        // The default is the current scale factor written as a string, so a missing preference
        // causes no change; only a different value is applied.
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

        prefString = lPref.getString(getString(R.string.key_main_screen_orientations), "-1");
        // A stored "Auto" is treated as -1; any value 0 or above also replaces the saved
        // sOrientation.
        if ("Auto".equals(prefString)) {
            prefString = "-1";
        }
        sOrientationPref = MyStringToInt(prefString, -1);
        if (sOrientationPref >= 0) {
            sOrientation = sOrientationPref;
        }

        final String pressureRates[] = getResources().getStringArray(R.array.pressure_reading_rates);
        // The default is the second rate entry; values outside 0 to 3 fall back to 1.
        prefString = lPref.getString(getString(R.string.key_pressure_reading_rate), pressureRates[1]);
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

        // E.g. the default 15 gives 1500.
        sFlipInterval = lPref.getInt(getString(R.string.key_flip_interval), 15) * 100;

        sDesiredVolume = lPref.getInt(getString(R.string.key_desired_volume), -1);

        sTtsVolume = lPref.getInt(getString(R.string.key_tts_volume), 100);
        sTtsParams = new HashMap<String, String>();
        // Volume goes to the engine as a fraction string: 100 percent gives "1.0".
        sTtsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "" + (((float)sTtsVolume) / 100.0f));

        sAutoZoomMap = lPref.getBoolean(getString(R.string.key_auto_zoom_map), false);

        sZoomMapSpeed = lPref.getFloat(getString(R.string.key_zoom_map_speed_ms), 2.0f);

        // Preference keys are formatted with the message number 1 to 3 and stored at number minus
        // 1; an empty interval string parses to 0 seconds.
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

        // Detects whether either override switch changed since the last load by comparing with the
        // static values that load left behind.
        boolean lNew = lPref.getBoolean(getString(R.string.key_override_all_buttons), false);
        boolean button_overrides_enables_changed = (sOverrideAllButtons != lNew);
        sOverrideAllButtons = lNew;
        lNew = lPref.getBoolean(getString(R.string.key_override_display_buttons), false);
        button_overrides_enables_changed |= (sOverrideDisplayButtons != lNew);
        sOverrideDisplayButtons = lNew;

        int l_new_color = lPref.getInt(getString(R.string.key_bt_enabled_bg_top), resources.getColor(R.color.colourPrimaryDark));
        // Each colour is compared with the current AutoSizeButton value and then copied to both
        // button classes; any difference sets button_color_changed.
        boolean button_color_changed = button_overrides_enables_changed | (AutoSizeButton.sEnabledBgTop != l_new_color);
        AutoSizeButton.sEnabledBgTop = l_new_color;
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
        
        // Cached colour state lists are dropped only when colours changed and overrides are on or
        // were just switched, so an ordinary reload keeps them.
        if ( (sOverrideAllButtons || sOverrideDisplayButtons || button_overrides_enables_changed) && button_color_changed ) {
            // Reset flag so states are regenerated with new color stecsts.
            AutoSizeButton.sTextColorStateList = null;
            AutoSizeButton.sDoneStateDump = false;
            AutoSizeToggleButton.sTextColorStateList = null;
            AutoSizeToggleButton.sDoneStateDump = false;
            
            sButtonColoursStale = true;
        }
        
        sAltitudeUseTemp = lPref.getBoolean(getString(R.string.key_alt_use_temp), false);
        // Int preference widened to double.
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

        // Parsed from a string preference with fallback 0; the match distance, default 15, goes
        // straight to IpRouteMatcher.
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
        
        // Read last; setDensityScaleing uses it the next time it runs.
        s_swipe_distance_percentage = lPref.getInt(getString(R.string.key_swipe_distance_percentage), 40);
    }

		/**
		 * Pushes the current units, limits and parsed wheel size to UnitsHelperBase, for use after
		 * a setter has changed one of them.
		 */
		public void setUnitHelper() {
            UnitsHelperBase.setPrefs(getBikeWheelSizeMm(), sSpeedUnits, sAltitudeUnits, sInclineUnits, sTimeUnits, sTimeSep, sHrUnits, sTempUnits, sWeightUnits, sWbalUnits, sPowerUnit, sPressureUnits, sHrMax, sPowerFTP, sBikeCP);
		}

		/**
		 * Parse a time string of the form [[h:]m:]s into seconds.
		 */
		static int getTimeSecsFromString(String s) {
			// Reads parts from the right: "1:02:03" gives 3 + 2*60 + 1*3600 = 3723, "90" gives 90
			// and "" gives 0. Parts left of the hours are ignored, and a part that is not a number
			// counts as 0.
			Logger.trace("getTimeSecsFromString input :'{}'", s); //$NON-NLS-1$
			int secs = 0;
			try {
				// The limit of 100 keeps trailing empty parts, so "5:" gives 0 seconds plus 5
				// minutes, 300.
				String[] parts = s.split(":", 100); //$NON-NLS-1$
				if (parts != null) {
					int index = parts.length - 1;
					secs = MyStringToInt(parts[index], 0);
					index--;
					if (index >= 0) {
						secs += MyStringToInt(parts[index], 0) * 60;
						index--;
						if (index >= 0) {
							secs += MyStringToInt(parts[index], 0) * 3600;
						}
					}
				}
			} catch (Exception e) {
				Logger.warn("getTimeSecsFromString error getting time string was :{}", s, e); //$NON-NLS-1$
			}
			Logger.trace("getTimeSecsFromString input :'{}' decoded to :{}", s, secs); //$NON-NLS-1$
			return secs;
		}

		private void loadInternalPreferences() {
			// Reads the private run state that saveGlobalState writes; restoreNamedPreferences
			// also calls it after replacing the store's file.
			SharedPreferences tempPref = getSharedPreferences("IpBikePrefs", MODE_PRIVATE); //$NON-NLS-1$
			// The ordinal saved by saveGlobalState is used as an index into the enum values, so
			// the enum order must stay fixed.
			sMainState = MyMainState.values()[tempPref.getInt("sMainState", 0)];
			sBikeTripId = tempPref.getInt("sBikeTripId", 2);
			sBikeId = tempPref.getInt("sBikeId", 1);
			sBikeDataStatsId = tempPref.getInt("sBikeDataStatsId", 0);
			sCurrentTripId = tempPref.getInt("sCurrentTripId", 0);
			sCurrentLapId = tempPref.getInt("sCurrentLapId", 0);
			sWheelRevs = tempPref.getInt("sWheelRevs", 0);
			sWheelRevsNextTarget = tempPref.getInt("sWheelRevsNextTarget", 100000);
			sBikeWheelSize = tempPref.getString("sBikeWheelSize", "2070");
			// A wheel size string that is not a number gives 2070.
			sBikeWheelSizeMm = MyStringToInt(sBikeWheelSize, 2070);
			sRouteFile = tempPref.getString("sRouteFile", "");
			sStopHint = tempPref.getBoolean("sStopHint", false);
			sNoBtleBeta = tempPref.getBoolean("sNoBtleBeta", false);
			sDoneAntPrompt = tempPref.getBoolean("sDoneAntPrompt", false);
			sHrPowerCadenceFlipperOn = tempPref.getBoolean("sHrPowerCadenceFlipperOn", true);
			sTimeDistanceFlipperOn = tempPref.getBoolean("sTimeDistanceFlipperOn", false);
			sTimeDistanceLarge = tempPref.getBoolean("sTimeDistanceLarge", false);
			sWorkoutFile = tempPref.getString("sWorkoutFile", "");
			Logger.trace("BaseLoadState {}", sMainState.toString()); //$NON-NLS-1$
			// Latitude and longitude are kept as whole microdegrees, e.g. 51.5 degrees is
			// 51500000.
			sLastLat = tempPref.getInt("sLastLat", 0);
			sLastLon = tempPref.getInt("sLastLon", 0);
			// 0,0 is taken as no cached position; the last GPS fix is then used if fine location
			// permission is granted.
			if (sLastLat == 0 && sLastLon == 0) {
				// no cached location so try the last known gps one
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null
						&& ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
					try {
						Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (lastKnownLocation != null) {
							sLastLat = (int) (lastKnownLocation.getLatitude() * 1E06);
							sLastLon = (int) (lastKnownLocation.getLongitude() * 1E06);
						}
					} catch (SecurityException e) {
						Logger.error("IpBikeApplication::loadInternalPreferences getLastKnownLocation Permission issue:", e);
						AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "loadInternalPreferences", null);
					} catch (Exception e) {
						Logger.error("IpBikeApplication::loadInternalPreferences getLastKnownLocation :", e);
						AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "loadInternalPreferences", null);
					}
				}
			}
			sMapsForgeFile = tempPref.getString("sMapsForgeFile", "");
			sMapsForgeThemeFile = tempPref.getString("sMapsForgeThemeFile", "");
			sTtsScreenFile = tempPref.getString("sTtsScreenFile", "");
			// The plot style file defaults to default.txt, the other file names to an empty
			// string.
			sPlotStyleFile = tempPref.getString("sPlotStyleFile", "default.txt");
			sSdlEnabled = tempPref.getBoolean("sSdlEnabled", false);
			sGpsOnly = tempPref.getBoolean("sGpsOnly", false);
			sOrientation = tempPref.getInt("sOrientation", 0);
			sSeenKey = tempPref.getBoolean("sSeenKey", false);
			sSaveAsDirectory = tempPref.getString("sSaveAsDirectory", null);
			sPortraitScreenIndex = tempPref.getInt("sPortraitScreenIndex", 0);
			sLandscapeScreenIndex = tempPref.getInt("sLandscapeScreenIndex", 0);
			sTrainingStageBuchUploadSso = tempPref.getString("sTrainingStageBuchUploadSso", "");
			sVeloheroUploadSso = tempPref.getString("sVeloheroUploadSso", "");
			sFullOsmdroidPath = tempPref.getString("sFullOsmdroidPath", "");
			// The saved tile cache path is applied only with storage write permission, when it
			// differs from the current osmdroid cache and is writable; an unwritable path is
			// cleared from IpBikePrefs.
			if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
				String osmdroidPath = sFullOsmdroidPath;
				if (osmdroidPath != null && osmdroidPath.length() > 0
						&& !sFullOsmdroidPath.equals(org.osmdroid.config.Configuration.getInstance()
								.getOsmdroidTileCache().getAbsolutePath())) {
					File osmdroidDir = new File(sFullOsmdroidPath);
					if (IpStorageUtils.isWritable(osmdroidDir)) {
						Logger.info("osmdroid getOsmdroidPath was :{} change to :{}",
								org.osmdroid.config.Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath(),
								sFullOsmdroidPath);
						org.osmdroid.config.Configuration.getInstance()
								.setOsmdroidTileCache(new File(sFullOsmdroidPath));
						// Saving makes osmdroid keep the new path in the default preferences.
						org.osmdroid.config.Configuration.getInstance()
								.save(this, PreferenceManager.getDefaultSharedPreferences(this));
					} else {
						Logger.error("osmdroid selected path not writable for :{}", osmdroidDir.getPath());
						SharedPreferences.Editor prefEditor = tempPref.edit();
						prefEditor.putString("sFullOsmdroidPath", "");
						SharedPreferencesCompat.apply(prefEditor);
					}
				}
			}
			org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.welmelio.android.ipbike");
			sGlobalDatedStatsId = tempPref.getInt("sGlobalDatedStatsId", 0);
			// Created anew on each load; loadUserPerferences then calls its loadSettings.
			sOpenFitApiSites = new OpenFitApiSites(this);
		}

		/**
		 * Whole years since the date, less one when today's day of year is before the birth day of
		 * year; e.g. born 30 years ago with the birthday still ahead this year gives 29.
		 */
		public static int getAge(String dateString) {
			Calendar dateOfBirth = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
		
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
			try {
				// On a parse failure the birth calendar stays at the current time, so the age
				// comes out 0.
				dateOfBirth.setTime(dateFormat.parse(dateString));
			} catch (ParseException e) {
				Logger.trace("getAge parse error with {}",dateString,e); //$NON-NLS-1$
			}
		
			// Get age based on year
			int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
		
			// If this year's birthday has not happened yet, subtract one from age
			if (today.get(Calendar.DAY_OF_YEAR) < dateOfBirth
					.get(Calendar.DAY_OF_YEAR)) {
				age--;
			}
		
			return age;
		}
		
		// ==================================
		// /
		// / Application state methods
		// /
		// ==================================
		
		/**
		 * 
		 * Keep track of state using sMainState
		 */
		public void checkStateErrors() {
			// A saved SERVICE_ON or TRIP_ACTIVE without the main service running is reset to IDLE,
			// saved and followed by a new logging file number; TRIP_PAUSED is left as it is.
			if( ( ( sMainState == MyMainState.SERVICE_ON ) || ( sMainState == MyMainState.TRIP_ACTIVE ) ) && ( !isMyServiceRunning() )  ) {
				Logger.warn("BaseLoadState service not running when it should be {}",sMainState.toString()); //$NON-NLS-1$
				sMainState = MyMainState.IDLE;
				SharedPreferences tempPref = getSharedPreferences("IpBikePrefs", MODE_PRIVATE); //$NON-NLS-1$
				SharedPreferences.Editor prefEditor = tempPref.edit();
				prefEditor.putInt("sMainState", sMainState.ordinal()); //$NON-NLS-1$
				SharedPreferencesCompat.apply(prefEditor);
				IncremenTripNumber();
			}
		}

		/**
		 * Returns the parsed value or the default: "12" gives 12, while "12.5", " 12" and "" give
		 * the default; empty strings log at debug, others at warn.
		 */
		public static int MyStringToInt(String s, int dflt ) {
			int tempInt= dflt;
			try {

				tempInt=Integer.valueOf(s).intValue();

			} catch (NumberFormatException e) {
				if(!s.equals("")) { //$NON-NLS-1$
					Logger.warn("MyStringToInt from {}",s); //$NON-NLS-1$
				} else {
					Logger.debug("MyStringToInt empty string");
				}
			}
			return tempInt;
		}

		/**
		 * Accepts a comma decimal separator, e.g. "2,5" gives 2.5; anything unparsable gives the
		 * default.
		 */
		public static float MyStringToFloat(String s, float dflt) {
			float tempFloat = dflt;
			try {
				
				s = s.replace(",", "."); //$NON-NLS-1$ //$NON-NLS-2$
				
				tempFloat=Float.valueOf(s).floatValue();

			} catch (NumberFormatException e) {
				Logger.warn("MyStringToFloat from {}",s); //$NON-NLS-1$
			}
			return tempFloat;
		}

		// ===============================
		// /
		// / SD card Stuff
		// /
		// ===============================

		public static boolean CheckSdCard() {
			// Updates the two storage flags from the external storage state and returns whether a
			// temp file path can be made on writable media; read-only media report false.
			boolean canuse = false;
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				sExternalStorageAvailable = sExternalStorageWriteable = true;
				canuse = true;
				// GetNewTempFile only builds a path and makes the directory, so null here means
				// the temp directory could not be made.
				File myTempFile = GetNewTempFile(".txt", "test"); //$NON-NLS-1$ //$NON-NLS-2$
				if (myTempFile == null) {
					Logger.warn("SD card meant to be writable but can not make temp file."); //$NON-NLS-1$
					canuse = false;
				}
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				sExternalStorageAvailable = true;
				sExternalStorageWriteable = false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need
				// to know is we can neither read nor write
				sExternalStorageAvailable = sExternalStorageWriteable = false;

			}
			return canuse;
		}

		public void startWatchingExternalStorage() {
			// Rechecks storage whenever media is mounted or removed.
			mExternalStorageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.info("Storage: {}", intent.getData()); //$NON-NLS-1$

					CheckSdCard();

				}
			};
			sDoneNoSDWarning = false;
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			// Media broadcasts carry a file URI, and an IntentFilter without a data scheme does
			// not match intents that have data, so the scheme is required.
			filter.addDataScheme("file");
			registerReceiver(mExternalStorageReceiver, filter);
			// Checks once now, since the receiver only reacts to later changes.
			CheckSdCard();
		}

		void stopWatchingExternalStorage() {
			// Must follow startWatchingExternalStorage; unregistering a receiver that was never
			// registered throws.
			unregisterReceiver(mExternalStorageReceiver);
		}

		/**
		 * Returns a file in the portrait or landscape screens directory, creating and seeding that
		 * directory from the assets on first use. A null name yields an unused default name such
		 * as default.txt, then default_1.txt.
		 */
		public File GetScreenFile(String extension, String name,
				boolean portraite) {
			File file = null;
			File baseDir = null;
			// Uses external storage when writable, otherwise the app's internal files directory.
			if (sExternalStorageWriteable) {
				// This one is the only one.
				baseDir = GetBaseDir(
						portraite ? "portraite_screens"
								: "landscape_screens");
			} else {
				// unavoidable must use internal storage.
				baseDir = new File(getFilesDir(), portraite ? "/portraite_screens"
								: "/landscape_screens");
				Logger.info(
						"GetScreenFile forced to use internal storage at :{}",
						baseDir.getAbsolutePath());
			}
			if (!baseDir.exists()) {
				if (baseDir.mkdirs()) {
					Logger.debug("mkdirs true :{}", baseDir.getPath());
					AssetManager asmg = getAssets();
					String[] names = null;
					String srcDir;
					// Asset source folder: square screens use square_small, otherwise the
					// orientation name plus _alt with a pressure sensor and _sensors with ANT,
					// e.g. portrait_alt_sensors.
					if (sSquareScreen) {
						srcDir = "square_small";
					} else if (portraite) {
						if (sHasAnt) {
							if (sHasPressureSensor) {
								srcDir = "portrait_alt_sensors";
							} else {
								srcDir = "portrait_sensors";
							}
						} else {
							if (sHasPressureSensor) {
								srcDir = "portrait_alt";
							} else {
								srcDir = "portrait";
							}
						}
					} else {
						if (sHasAnt) {
							if (sHasPressureSensor) {
								srcDir = "landscape_alt_sensors";
							} else {
								srcDir = "landscape_sensors";
							}
						} else {
							if (sHasPressureSensor) {
								srcDir = "landscape_alt";
							} else {
								srcDir = "landscape";
							}
						}
					}
					try {
						names = asmg.list(srcDir);

					} catch (IOException e) {
						Logger.error("IpBikeApplication::GetScreenFile assetManager :",e); //$NON-NLS-1$
						AnaliticsWrapper.caughtExceptionHandeler(e,"IpBikeApplication","GetScreenFile",new String[]{"src_dir :"+ srcDir.toString()}); //$NON-NLS-1$ //$NON-NLS-2$
					}
					Logger.info("Will init screens file from src {}",srcDir);
					// Each asset is copied under its translated name through copyInitalFile.
					for (int i = 0; i < names.length; i++) {
						copyInitalFile(baseDir, srcDir, names[i]);
					}
					// Build a screen list file
					File[] dirList = baseDir.listFiles();
					// The directory exists by now, so this recursive call skips the seeding and
					// just returns the screens_list.txt path.
					file = GetScreenFile(".txt", "screens_list",
							portraite);
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file,
								false);
						out.write("[".getBytes());
						// Despite its name the flag turns true after the first name is written, so
						// commas go before later names; the result looks like ["a.txt","b.txt"].
						boolean first = false;
						for (int i = 0; i < dirList.length; i++) {
							if (!dirList[i].getName().equals("screens_list.txt")) {
								if (first) {
									out.write(",".getBytes());
								}
								first = true;
								String item = "\"" + dirList[i].getName()
										+ "\"";
								out.write(item.getBytes());
							}
						}
						out.write("]".getBytes());
						out.close();
					} catch (FileNotFoundException e) {
						Logger.error("IpBikeApplication::GetScreenFile problem with screens_list", //$NON-NLS-1$
								e);
					} catch (IOException e) {
						Logger.error(
								"IpBikeApplication::GetScreenFile problem with screens_list", e);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
							}
						}
					}
				} else {
					Logger.error("mkdirs false :{}", baseDir.getPath());
					AnaliticsWrapper.genericError("IpBikeApplication",
							"GetScreenFile mkdirs false", new String[] {
									"path :" + baseDir.getPath() }, 1);
				}
			}
			String filename;
			if (baseDir.exists()) {
				// A given name is used as is, even when that file exists; only a null name
				// searches for a free default name.
				if (name == null) {
					filename = "default";
				} else {
					filename = name;
				}
				file = new File(baseDir, filename + extension);
				if (name == null) {
					// get a new default name not in use.
					int counter = 0;
					while (file.exists()) {
						counter++;
						file = new File(baseDir, filename + "_" + counter
								+ extension);
					}
				}
			} else {
				file = null;
				Logger.error("Create dir failed :{}", baseDir.getPath());
				AnaliticsWrapper.genericError("IpBikeApplication",
						"GetScreenFile Create dir failed", new String[] {
								"path :" + baseDir.getPath() }, 1);
				filename = "";
			}
			if (file == null) {
				Logger.warn("GetScreenFile file null name {}", filename);
			}
			return file;
		}

		/**
		 * Copies one asset from srcDir into baseDir in 1 KB chunks, renaming it through
		 * getTranslatedFileName; an existing file of that name is overwritten.
		 */
		public void copyInitalFile(File baseDir, String srcDir, String fileName) {
			String srcName = srcDir + File.separator + fileName;
			Logger.info("copyInitalFile :{}", srcName);
			AssetManager asmgr = getAssets();
			InputStream myInput = null;
			OutputStream myOutput;
			try {
				myInput = asmgr.open(srcName);

				int length = 0;
				String newFileName = getTranslatedFileName(fileName);
				Logger.trace("file nename from {} to {}",
						fileName, newFileName);
				File file = new File(baseDir, newFileName);
				myOutput = new FileOutputStream(file);
				if ((myOutput == null) || (myInput == null)) {
					Logger.error(
							"IpBikeApplication::copyInitalFile error myOutput :{} myInput :{}",
							myOutput, myInput);
					AnaliticsWrapper.unexpectedNullHandeler(
							"IpBikeApplication", "copyInitalFile",
							"myOutput||myInput", new String[] {
									"myOutput :" + myOutput,
									"myInput :" + myInput });
					if (myInput != null) {
						myInput.close();
					}
					myOutput.close();
					return;
				}

				byte[] buffer = new byte[1024];
				// now read buffer
				while ((length = myInput.read(buffer)) > 0) {
					// Write the output stream
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
				myOutput.close();
				myInput.close();
			} catch (IOException e) {
				Logger.error("IpBikeApplication::copyInitalFile error filename :{}",  //$NON-NLS-1$
						fileName, e);
				if (myInput != null) {
					try {
						myInput.close();
					} catch (IOException ce) {
					}
				}
				AnaliticsWrapper.caughtExceptionHandeler(e,"IpBikeApplication",  //$NON-NLS-1$
						"copyInitalFile", new String[] { "filename :"  //$NON-NLS-1$ //$NON-NLS-2$
								+ fileName });
			}

		}
		
		/**
		 * keys and ids are parallel arrays and must stay in the same order.
		 */
		public String getTranslatedFileName(String inStr) {
			String[] keys = {		"basic-stats",  //$NON-NLS-1$
									"map-only",  //$NON-NLS-1$
									"mixed_standard",  //$NON-NLS-1$
									"mixed_standard_alt",  //$NON-NLS-1$
									"mixed_standard_alt_sensors",  //$NON-NLS-1$
									"mixed_standard_sensors",  //$NON-NLS-1$
									"no_map_standard",  //$NON-NLS-1$
									"no_map_standard_alt",  //$NON-NLS-1$
									"no_map_standard_alt_sensors",  //$NON-NLS-1$
									"no_map_standard_sensors",  //$NON-NLS-1$
									"simple_map_speed",  //$NON-NLS-1$
									"spd-dist-time" };  //$NON-NLS-1$
			int[] ids = {R.string.screen_file_basic_stats, 
					R.string.screen_file_map_only,
					R.string.screen_file_mixed_standard,
					R.string.screen_file_mixed_standard_alt,
					R.string.screen_file_mixed_standard_alt_sensors,
					R.string.screen_file_mixed_standard_sensors,
					R.string.screen_file_no_map_standard,
					R.string.screen_file_no_map_standard_alt,
					R.string.screen_file_no_map_standard_alt_sensors,
					R.string.screen_file_no_map_standard_sensors,
					R.string.screen_file_simple_map_speed,
					R.string.screen_file_spd_dist_time };

			String newStr = inStr;
			int size = keys.length;
			try {
				// Only the text before the first dot is matched, ignoring case, e.g.
				// "Map-Only.txt" becomes the localized screen_file_map_only string plus ".txt";
				// names with no match, or that fail, come back unchanged.
				String[] s1 = inStr.split("\\."); //$NON-NLS-1$
				for (int i = 0; i < size; i++) {
					if (s1[0].equalsIgnoreCase(keys[i])) {
						newStr = getString(ids[i]) + "." + s1[1]; //$NON-NLS-1$
						break;
					}
				}
			} catch (Exception e) {
				Logger.warn("getTranslatedFileName trouble with {}", inStr,  //$NON-NLS-1$
						e);
			}

			return newStr;
		}

		/**
		 * Gives year, month, day, hour in 24-hour form, minute and second joined by hyphens, so
		 * names sort by time; two calls in the same second give the same text.
		 */
		public static String getDateTimeFileExtension() {
			java.util.Date now = new Date();
			SimpleDateFormat formatter = null;
			String extention = ""; //$NON-NLS-1$
			formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); //$NON-NLS-1$
			extention += formatter.format(now);
			return extention;
		}

		/**
		 * Failed deletes are logged and reported; a null or missing file is only logged.
		 */
		public void deleteFile(File fileToDel) {
			if (fileToDel != null && fileToDel.exists()) {
				if (fileToDel.delete()) {
					Logger.trace("deleteFile :{}", fileToDel.getName());
				} else {
					Logger.error("deleteFile failed :{}",
							fileToDel.getName());
					AnaliticsWrapper.genericError("IpBikeApplication",
							"deleteFile failed", new String[] { "path :"
									+ fileToDel.getPath() }, 4);
				}
			} else {
				Logger.debug("deleteFile null file");
			}
		}

		/**
		 * 
		 * increment the sLoggingFileNumber
		 * store sLoggingFileNumber so that it survives a reboot
		 */
		public void IncremenTripNumber() {
			// Stored as a string because loadUserPerferences reads the file number as a string
			// preference.
			sLoggingFileNumber++;
			Logger.debug("IncremenTripNumber new :{}", sLoggingFileNumber); //$NON-NLS-1$
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(getString(R.string.key_file_number),
					"" + sLoggingFileNumber); //$NON-NLS-1$
			SharedPreferencesCompat.apply(editor);
		}

    /**
     * Deletes plain files in the temp directory older than six days, 518,400,000 ms by
     * modification time; delayedDeleteFile relies on this to remove its .bak files.
     */
    public void checkTempFiles()
    {
        if( sExternalStorageWriteable == true) {
            Logger.debug("checkTempFiles");
            File baseDir = GetBaseDir("temp");
            if (baseDir.exists() && baseDir.isDirectory()) {
                String[] list = baseDir.list();
                if( list != null) {
                    for (int i = 0; i < list.length; i++) {
                        File f = new File(baseDir.getPath() + "/" + list[i]);
                        if ((f.lastModified() + (1000L * 60L * 60L * 24L * 6L)) < System.currentTimeMillis()) {
                            if (f.isFile()) {
                                Logger.trace("Deleting :{}", f.getName());
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same age rule for screenshots, using sScreenshotDeleteDays; 0 or less turns the cleanup off.
     */
    public void checkScreenShotFiles()
    {
        if(( sExternalStorageWriteable == true) && ( sScreenshotDeleteDays > 0)) {
            Logger.debug("checkScreenShotFiles");
            File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ipbike_screenshots");
            if (baseDir.exists() && baseDir.isDirectory()) {
                String[] list = baseDir.list();
                if( list != null) {
                    for (int i = 0; i < list.length; i++) {
                        File f = new File(baseDir.getPath() + "/" + list[i]);
                        if ((f.lastModified() + (1000L * 60L * 60L * 24L * sScreenshotDeleteDays)) < System.currentTimeMillis()) {
                            if (f.isFile()) {
                                Logger.trace("Deleting :{}", f.getName());
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns subDir under the app's external files directory; when that was null at start-up, the
     * path is built under the external storage root instead. A NoSuchMethodError leaves the result
     * null.
     */
    public static File GetBaseDir( String subDir) {
        File baseDir = null;

        try {
            if (sExternalFilesDir != null) {
                baseDir = new File(sExternalFilesDir, subDir);
            } else {
                String dir = "/Android/data/com.welmelio.android.ipbike/files" + subDir;
                baseDir = new File(Environment.getExternalStorageDirectory(), dir);
                Logger.debug("GetBaseDir sExternalFilesDir null using :{}", baseDir.getAbsolutePath());
            }
        } catch( NoSuchMethodError e) {

        }

        return baseDir;
    }

    /**
     * Builds a file path under subDir without creating the file: the directory is made if missing,
     * a null name takes default_name, and isUnique adds _1, _2 and so on, e.g. test.txt then
     * test_1.txt. Returns null when storage is unusable without force_internal, or the directory
     * cannot be made.
     */
    public static File GetGenericFile(String suffix, String name, boolean isUnique, String subDir, String default_name,boolean force_internal)
    {
        File fileName = null;
        File baseDir = null;

        if (sExternalStorageWriteable == true) {
            baseDir = GetBaseDir(subDir);
        }

        if (baseDir == null) {
            if (force_internal) {
                String dir = "" + subDir;
                // With force_internal the directory goes under the system data directory when
                // external storage is unusable.
                baseDir = new File(Environment.getDataDirectory(), dir);
                Logger.info("GetGenericFile forced to use internal storage at :{}", baseDir.getAbsolutePath());
            } else {
                Logger.error("SdCard Unavalible");
                AnaliticsWrapper.genericError("IpBikeApplication","GetPlotFile SdCard Unavalible",null,1);
                return null;
            }
        }
        if (baseDir != null) {
            if( baseDir.exists() == false) {
                if (baseDir.mkdirs() == true) {
                    Logger.debug("mkdirs true :{}", baseDir.getPath());
                } else {
                    Logger.error("mkdirs false :{} default_name was :{}", baseDir.getPath(), default_name);
                    AnaliticsWrapper.genericError("IpBikeApplication", "GetGenericFile mkdirs false", new String[]{"path :" + baseDir.getPath()}, 1);
                }
            }
            if (baseDir.exists() == true) {
                if ( (name == null)) {
                    name = default_name;
                }
                fileName = new File(baseDir, name + suffix);
                if (isUnique == true) {
                    int q = 0;
                    while (fileName.exists()) {
                        q++;
                        fileName = new File(baseDir, name + "_" + q + suffix);
                    }
                }
            } else {
                Logger.error("Create logs dir failed :{}", baseDir.getPath());
                AnaliticsWrapper.genericError("IpBikeApplication", "GetPlotFile Create plot_styles dir failed", new String[]{"path :" + baseDir.getPath()}, 1);
            }
        }
        if (fileName != null) {
            Logger.debug("GetGenericFile returning :{}", fileName.getPath());
        } else {
            Logger.error("GetGenericFile {} res null", name);
        }
        return fileName;
    }

    public static File GetPlotFile(String suffix, String name, boolean isUnique) {
        // Plot styles may fall back to internal storage; the default name is default.
        return GetGenericFile(suffix, name, isUnique, "/plot_styles", "default",true);
    }

    public static File GetSettingsSaveFile(String suffix, String name, boolean isUnique) {
        // Settings backups have no internal fallback, so they return null without writable
        // external storage.
        return GetGenericFile(suffix, name, isUnique, "/backup_settings", "default",false);
    }

    public static File GetNewCalibrationFile(String suffix, String name, int index) {
        // Each index gets its own directory, e.g. index 2 gives /calibration/2, and names are
        // always unique.
        return GetGenericFile(suffix, name, true, "/calibration/" + index, "calibration",false);
    }

    public static File GetSendListFile() {
        // Fixed, non-unique name: every call returns the same send_list.txt.
        return GetGenericFile(".txt", "send_list", false, "/send_list", "send_list",false);
    }

    public static File GetNewWorkoutFile(String suffix, String name, boolean isUnique) {
        return GetGenericFile(suffix, name, isUnique, "/workouts", "workout",false);
    }

    public static File GetNewTempFile(String suffix, String name) {
        // Always unique; the default name is the logging prefix and number, e.g. IpBike_7.
        return GetGenericFile(suffix, name, true, "/temp", sLoggingFilePrefix + sLoggingFileNumber ,false);
    }

    public static File GetLoggingFile(String suffix, String name, boolean user) {
        // Not unique, so repeated calls with one name return the same file; user and internal logs
        // use separate directories.
        return GetGenericFile(suffix, name, false, user ? "/user_logs" : "/internal_logs", sLoggingFilePrefix + sLoggingFileNumber,false);
    }

    public static File GetNewRouteFile(String suffix, String name, boolean isUnique) {
        return GetGenericFile(suffix, name, isUnique, "/routes", sLoggingFilePrefix + sLoggingFileNumber,false);
    }

    public static File GetNewPlotSaveFile(String suffix, String name, boolean isUnique) {
        return GetGenericFile(suffix, name, isUnique, "/saved_plots", sLoggingFilePrefix + sLoggingFileNumber,false);
    }

    public static File GetNewSummarySaveFile(String suffix, String name, boolean isUnique) {
        return GetGenericFile(suffix, name, isUnique, "/saved_summarys", sLoggingFilePrefix + sLoggingFileNumber,false);
    }

    public static File GetNewRideImportFile(String suffix, String name, boolean isUnique) {
        return GetGenericFile(suffix, name, isUnique, "/ride_import", sLoggingFilePrefix + sLoggingFileNumber,false);
    }

    public static File GetNewStyleFile(String name, boolean isUnique) {
        // Style and user item files may fall back to internal storage.
        return GetGenericFile(".txt", name, isUnique, "/item_styles", "style_0",true);
    }

    public static File GetNewUserDefItemFile(String name, boolean isUnique) {
        return GetGenericFile(".txt", name, isUnique, "/user_defined_items", "user_items_0",true);
    }

    /**
     * Uses GetGenericFile only to make the directory and find its path; the unique probe name is
     * never created, so the delete normally finds nothing.
     */
    public static File GetUserDefinedItemDirectory() {
        File f = GetGenericFile("", ".user_defined_items_storage", true, "/user_defined_items", "user_items_0",true);
        File ret_val = null;
        if( f != null) {
            ret_val = f.getParentFile();
            f.delete();
        } else {
            Logger.error("GetUserDefinedItemDirectory failed to make user_defined_items directory");
        }
        return ret_val;
    }
    /**
     * Seeds the directory from the user_defined_items assets only when it is empty, so nothing is
     * copied while any file remains.
     */
    public File CheckUserDefinedItemDirectory() {
        File ret_val = GetUserDefinedItemDirectory();
        String src_dir = "user_defined_items";

        if( ret_val != null) {
            File[] children = ret_val.listFiles();
            Logger.info("CheckUserDefinedItemDirectory size {}",children.length);
            if( children.length == 0) {
                AssetManager assetManager = getAssets();
                String[] files = null;
                try {
                    files = assetManager.list(src_dir);
                } catch (IOException e) {

                    Logger.error("IpBikeApplication::GetUserDefinedItemDirectory assetManager :", e);
                    AnaliticsWrapper.caughtExceptionHandeler(e,"IpBikeApplication","GetUserDefinedItemDirectory", new String[]{"src_dir :" + src_dir});

                }
                Logger.info("Will init user_defined_items file from src {}",src_dir);
                for (int j = 0; j < files.length; j++) {
                    copyInitalFile( ret_val, src_dir, files[j]);
                }
            }

        } else {
            Logger.error("GetUserDefinedItemDirectory failed to make user_defined_items directory");
        }
        return ret_val;
    }

    /**
     * Returns a path under mf_themes; the directory named by it is not created here.
     */
    public static File GetNewThemeDirectory(String name, boolean isUnique) {
        return GetGenericFile( "",name, isUnique, "/mf_themes", "theme",false);
    }

    /**
     * Same probe approach as GetUserDefinedItemDirectory for the styles directory;
     * GetFontDirectory and GetMapsDirectory below work the same way, the maps one without the
     * internal fallback.
     */
    public static File GetStyleDirectory() {
        File f = GetGenericFile("", ".style_storage", true, "/item_styles", "style_0",true);
        File ret_val = null;
        if( f != null) {
            ret_val = f.getParentFile();
            f.delete();
        } else {
            Logger.error("GetStyleDirectory failed to make item_styles directory");
        }
        return ret_val;
    }

    public static File GetFontDirectory() {
        File f = GetGenericFile("", ".font_storage", true, "/user_fonts", "font_0",true);
        File ret_val = null;
        if( f != null) {
            ret_val = f.getParentFile();
            f.delete();
        } else {
            Logger.error("GetFontDirectory failed to make user_fonts directory");
        }
        return ret_val;
    }

    public static File GetMapsDirectory() {
        File f = GetGenericFile( "", ".map_storage", true, "/maps", "map",false);
        File ret_val = null;
        if( f != null) {
            ret_val = f.getParentFile();
            f.delete();
        } else {
            Logger.error("GetMapsDirectory failed to make maps directory");
        }
        return ret_val;
    }

    /**
     * Names the file after the current time in the public pictures directory; there is no
     * uniqueness check, so two shots in the same second share a name.
     */
    public static File GetNewScreenShotFile() {
        Date d = new Date();
        String nameDate;
        // The hour pattern letter differs by SDK level.
        if (Build.VERSION.SDK_INT >= 17) {
            nameDate = (String) DateFormat.format("yyyy-MM-dd_HH-mm-ss", d);
        } else {
            nameDate = (String) DateFormat.format("yyyy-MM-dd_kk-mm-ss", d);
        }
        File fileName = null;
        if (sExternalStorageWriteable == true) {
            File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ipbike_screenshots");
            Logger.trace("base dir is :{}", baseDir.getAbsolutePath());
            if (baseDir.exists() == false) {
                baseDir.mkdirs();
            }
            if (baseDir.exists() == true) {

                fileName = new File(baseDir, nameDate + ".png");

            } else {
                Logger.error("Create logs dir failed :{}", baseDir.getPath());
                AnaliticsWrapper.genericError("IpBikeApplication", "GetNewScreenShotFile Create logs dir failed", new String[]{"path :" + baseDir.getPath()}, 1);
            }

        } else {
            Logger.error("SdCard Unavalible");
            AnaliticsWrapper.genericError("IpBikeApplication","GetNewScreenShotFile SdCard Unavalible",null,1);
        }
        if( fileName == null) {
            Logger.warn("File null...");
        }
        return fileName;
    }

    /**
     * True when the key package is installed and its first signature matches this app's; either
     * package missing gives false. The first positive result is saved and logged once.
     */
    public boolean checkKeyPresent() {
        boolean ret_val = false;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo my_info = pm.getPackageInfo("com.welmelio.android.ipbike", PackageManager.GET_SIGNATURES);
            PackageInfo key_info = pm.getPackageInfo("com.welmelio.android.ipbikekey", PackageManager.GET_SIGNATURES);
            ret_val = my_info.signatures[0].toCharsString().equals(key_info.signatures[0].toCharsString());
            if( ret_val) {
                if( sSeenKey == false) {
                    sSeenKey = true;
                    SharedPreferences settings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putBoolean("sSeenKey", sSeenKey);
                    SharedPreferencesCompat.apply(edit);

                    HashMap<String,String> event_details = new HashMap<String,String>();

                    // Log first unlock event.
                    event_details.clear();
                    event_details.put("sWheelRevs",""+sWheelRevs);
                    event_details.put("sWheelRevsNextTarget",""+sWheelRevsNextTarget);
                    event_details.put("sHasAnt",""+sHasAnt);
                    event_details.put("versionCode",""+key_info.versionCode);
                    event_details.put("versionName",""+key_info.versionName);
                    event_details.put("sHasUsbHost", "" + sHasUsbHost);
                    event_details.put("sHasAntUsbHostPackage", "" + sHasAntUsbHostPackage);
                    event_details.put("sHasIpSensorManPackage", "" + sHasIpSensorManPackage);
                    AnaliticsWrapper.logEvent("Unlocked_IpBike",event_details );
                    Logger.info("Inital Unlock event. sWheelRevs :{} sHasAnt :{}" , sWheelRevs, sHasAnt);
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {

        }

        return ret_val;
    }

    static public int getCurrentTripId() {
        return sCurrentTripId;
    }

    static public void setCurrentTripId(int pCurrentTripId) { sCurrentTripId = pCurrentTripId; }

    static public int getCurrentLapId() {
        return sCurrentLapId;
    }

    static public void setCurrentLapId(int pCurrentLapId) { sCurrentLapId = pCurrentLapId; }

    static public int getTripMinimumDistance() {
        return sTripMinimumDistance;
    }

    static public void setTripMinimumDistance( int pTripMinimumDistance) { sTripMinimumDistance = pTripMinimumDistance; }

    static public String getDistanceUnitsString() {
        return sDistanceUnitsString;
    }

    static public void setDistanceUnitsString(String pDistanceUnitsString) { sDistanceUnitsString = pDistanceUnitsString; }

    static public String getTimeUnitsString() {
        return sTimeUnitsString;
    }

    static public void setTimeUnitsString(String pTimeUnitsString) { sTimeUnitsString = pTimeUnitsString; }

    static public String getAltitudeUnitsString() {
        return sAltitudeUnitsString;
    }

    static public void setAltitudeUnitsString( String pAltitudeUnitsString) { sAltitudeUnitsString = pAltitudeUnitsString; }

    static public int getLoggingFileNumber() {
        return sLoggingFileNumber;
    }

    static public void setLoggingFileNumber( int pLoggingFileNumber) { sLoggingFileNumber = pLoggingFileNumber; }

    static public String getLoggingFilePrefix() {
        return sLoggingFilePrefix;
    }

    static public void setLoggingFilePrefix(String pLoggingFilePrefix) { sLoggingFilePrefix = pLoggingFilePrefix; }

    static public boolean isHrAvailable() {
        return sHrAvailable;
    }

    /**
     * |= keeps the latch set until setCheckNewDataType, so a change here is seen even if later
     * undone.
     */
    static public void setHrAvailable( boolean pHrAvailable) {
        sHaveNewAvalible |= (sHrAvailable != pHrAvailable);
        sHrAvailable = pHrAvailable;
    }

    static public boolean isCadenceAvailable() {
        return sCadenceAvailable;
    }

    static public void setCadenceAvailable( boolean pCadenceAvailable) {
        sHaveNewAvalible |= (sCadenceAvailable != pCadenceAvailable);
        sCadenceAvailable = pCadenceAvailable;
    }

    static public boolean isWindAvailable() {
        return sWindAvailable;
    }

    static public void setWindAvailable( boolean pWindAvailable) {
        sHaveNewAvalible |= (sWindAvailable != pWindAvailable);
        sWindAvailable = pWindAvailable;
    }

    static public boolean isCoreTempAvailable() {
        return sCoreTempAvailable;
    }

    static public void setCoreTempAvailable( boolean pCoreTempAvailable) {
        sHaveNewAvalible |= (sCoreTempAvailable != pCoreTempAvailable);
        sCoreTempAvailable = pCoreTempAvailable;
    }

    static public boolean isTireAvailable() {
        return sTireAvailable;
    }

    static public void setTireAvailable( boolean pTireAvailable) {
        sHaveNewAvalible |= (sTireAvailable != pTireAvailable);
        sTireAvailable = pTireAvailable;
    }

    /**
     * Packs availability into bits: cadence 0, hr 1, power 2, temperature 3, power effect 4,
     * smoothness 5, mo 6, sus 7, shift 8, light 9, fec 10, gps 11, sensor speed 12, wind 13, radar
     * 14, dynamics 15 to 17, virtual race 18 and 19, core temperature 20, tire 21. E.g. cadence,
     * hr and gps give 1 + 2 + 2048 = 2051.
     */
    static public int getSenorFlags() {
        int flags = 0;

        flags |= isCadenceAvailable() ? 1 << 0 : 0;
        flags |= isHrAvailable() ? 1 << 1 : 0;
        flags |= isPowerAvailable() ? 1 << 2 : 0;
        flags |= isTemperatureAvailable() ? 1 << 3 : 0;
        flags |= isPowerEffectAvailable() ? 1 << 4 : 0;
        flags |= isPowerSmoothnessAvailable() ? 1 << 5 : 0;
        flags |= isMoAvailable() ? 1 << 6 : 0;
        flags |= isFecAvailable() ? 1 << 10 : 0;
        flags |= isSusAvailable() ? 1 << 7 : 0;
        flags |= isShiftAvailable() ? 1 << 8 : 0;
        flags |= isLightAvailable() ? 1 << 9 : 0;
        flags |= isRadarAvailable() ? 1 << 14 : 0;
        flags |= isGpsAvailable() ? 1 << 11 : 0;
        flags |= isSensorSpeedAvailable() ? 1 << 12 : 0;
        flags |= isWindAvailable() ? 1 << 13 : 0;
        flags |= isCyclingDynamicsAvailable() ? 1 << 15 : 0;
        flags |= isRunningDynamicsAvailable() ? 1 << 16 : 0;
        flags |= isRunningDynamicsStrydAvailable() ? 1 << 17 : 0;
        // Bit 18 needs only the virtual race flag or a manager; bit 19 also needs the manager to
        // have waypoints.
        flags |= (sVirtualRaceAvalible || (sVRManager != null)) ? (1<<18) : 0;
        flags |= isCoreTempAvailable() ? 1 << 20 : 0;
        flags |= isTireAvailable() ? 1 << 21 : 0;
        flags |= ( sVirtualRaceAvalible | ((sVRManager != null) && (sVRManager.haveWaypoints()))) ? (1<<19) : 0;

        return flags;
    }

    static public boolean isTemperatureAvailable() {
        return sTemperatureAvailable;
    }

    static public void setTemperatureAvailable( boolean pTemperatureAvailable) {
        sHaveNewAvalible |= (sTemperatureAvailable != pTemperatureAvailable);
        sTemperatureAvailable = pTemperatureAvailable;
    }

    static public boolean isMoAvailable() {
        return sMoAvailable;
    }

    static public void setMoAvailable( boolean pMoAvailable) {
        sHaveNewAvalible |= (sMoAvailable != pMoAvailable);
        sMoAvailable = pMoAvailable;
    }

    static public boolean isFecAvailable() {
        return sFecAvailable;
    }

    static public void setFecAvailable( boolean pFecAvailable) {
        sHaveNewAvalible |= (sFecAvailable != pFecAvailable);
        sFecAvailable = pFecAvailable;
    }

    static public boolean isSusAvailable() {
        return sSusAvailable;
    }

    static public void setSusAvailable( boolean pSusAvailable) {
        sHaveNewAvalible |= (sSusAvailable != pSusAvailable);
        sSusAvailable = pSusAvailable;
    }

    static public boolean isShiftAvailable() {
        return sShiftAvailable;
    }

    static public void setShiftAvailable( boolean pShiftAvailable) {
        sHaveNewAvalible |= (sShiftAvailable != pShiftAvailable);
        sShiftAvailable = pShiftAvailable;
    }

    static public boolean isLightAvailable() {
        return sLightAvailable;
    }

    static public void setLightAvailable( boolean pLightAvailable) {
        sHaveNewAvalible |= (sLightAvailable != pLightAvailable);
        sLightAvailable = pLightAvailable;
    }

    static public boolean isRadarAvailable() {
        return sRadarAvailable;
    }

    static public void setRadarAvailable( boolean pRadarAvailable) {
        sHaveNewAvalible |= (sRadarAvailable != pRadarAvailable);
        sRadarAvailable = pRadarAvailable;
    }

    static public boolean isSensorSpeedAvailable() {
        return sSensorSpeedAvailable;
    }

    static public void setSensorSpeedAvailable( boolean pSensorSpeedAvailable) {
        sHaveNewAvalible |= (sSensorSpeedAvailable != pSensorSpeedAvailable);
        sSensorSpeedAvailable = pSensorSpeedAvailable;
    }

    static public boolean isGpsAvailable() {
        return sGpsAvailable;
    }

    static public void setGpsAvailable( boolean pGpsAvailable) {
        sHaveNewAvalible |= (sGpsAvailable != pGpsAvailable);
        sGpsAvailable = pGpsAvailable;
    }

    static public boolean isPowerAvailable() {
        return sPowerAvailable;
    }

    static public void setPowerAvailable( boolean pPowerAvailable) {
        sHaveNewAvalible |= (sPowerAvailable != pPowerAvailable);
        sPowerAvailable = pPowerAvailable;
    }


    public static String getAttackpointUploadUsername() { return sAttackpointUploadUsername; }
    public static void setAttackpointUploadUsername(String uploadUsername) { sAttackpointUploadUsername = uploadUsername; }
    public static String getAttackpointUploadPassword() { return sAttackpointUploadPassword; }
    public static void setAttackpointUploadPassword(String uploadPassword) { sAttackpointUploadPassword = uploadPassword; }

    /**
     * Synchronized accessors; loadInternalPreferences and checkStateErrors assign sMainState
     * directly.
     */
    public static synchronized MyMainState getMainState() { return sMainState; }
    public static synchronized void setMainState(MyMainState state) { sMainState = state; }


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

    public static void setOpenFitApiSites(OpenFitApiSites openFitApiSites) { sOpenFitApiSites = openFitApiSites; }
    public static OpenFitApiSites getOpenFitApiSites() { return sOpenFitApiSites; }
    public static boolean isMapEnabled() {
        return sMapEnabled;
    }
    public static void setMapEnabled(boolean mapEnabled) {
        IpBikeApplication.sMapEnabled = mapEnabled;
    }

    // The active trips auto start distance.
    public static int getTripAutoStartDistance() { return sTripAutoStartDistance; }
    public static void setTripAutoStartDistance(int pTripAutoStartDistance) { sTripAutoStartDistance = pTripAutoStartDistance; }

    // The active auto lap time.
    public static int getAutoLapTime() { return sAutoLapTime; }
    public static void setAutoLapTime(int pAutoLapTime) { sAutoLapTime = pAutoLapTime; }

    // The active lap mode.
    public static int getLapMode() { return sLapMode; }
    public static void setLapMode(int pLapMode) { sLapMode = pLapMode; }

    public static boolean isPressureAvailable() {
        return sPressureAvailable;
    }
    public static void setPressureAvailable(boolean pressure) {
        IpBikeApplication.sPressureAvailable = pressure;
    }
    public static boolean isAltitudeAvailable() {
        return sAltitudeAvailable;
    }
    public static void setAltitudeAvailable(boolean altitude) {
        IpBikeApplication.sAltitudeAvailable = altitude;
    }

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
    static public boolean isHrPowerCadenceFlipperOn() {
        return sHrPowerCadenceFlipperOn;
    }
    static public void setHrPowerCadenceFlipperOn(boolean hrPowerCadenceFlipperOn) {
        sHrPowerCadenceFlipperOn = hrPowerCadenceFlipperOn;
    }
    static public boolean isTimeDistanceFlipperOn() {
        return sTimeDistanceFlipperOn;
    }
    static public void setTimeDistanceFlipperOn(boolean timeDistanceFlipperOn) {
        sTimeDistanceFlipperOn = timeDistanceFlipperOn;
    }
    static public boolean isTimeDistanceLarge() {
        return sTimeDistanceLarge;
    }
    static public void setTimeDistanceLarge(boolean timeDistanceLarge) {
        sTimeDistanceLarge = timeDistanceLarge;
    }

    public static int getBikeTripId() {
        return sBikeTripId;
    }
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

    public static boolean isSpeedAvailable() {
		return sSpeedAvailable;
	}
	public static void setSpeedAvailable(boolean speedAvailable) {
		IpBikeApplication.sSpeedAvailable = speedAvailable;
	}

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
	public static String getSpeedUnitsString() {
		return sSpeedUnitsString;
	}
	public static String getPaceUnitsString() {
		return sPaceUnitsString;
	}
	/**
	 * Speech uses the spoken pace form, while speed uses the same label as the screen.
	 */
	public static String getTalkSpeedPaceUnitsString() {
		if( sPaceNotSpeed) {
			return sPaceUnitsTalkString;
		} else {
			return sSpeedUnitsString;
		}
	}
	public static String getSpeedPaceUnitsString() {
		if( sPaceNotSpeed) {
			return sPaceUnitsString;
		} else {
			return sSpeedUnitsString;
		}
	}
	/**
	 * Chooses by sport rather than by sPaceNotSpeed.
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


    public static void clickFeedback(View target) {
        if( sHarpticEnable)  {
            // Both flags make the feedback happen regardless of the view's and the system's haptic
            // settings, so sHarpticEnable alone decides.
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
     * Copies the default preferences file to a unique user_settings name in the temp directory and
     * returns null when the source does not exist; copy errors are only logged, so the returned
     * path may not exist.
     */
    public File backupDefaultPreferencesToSdCard() {
        Logger.debug("IpBikeApplication::backupPreferencesToSdCard");
        File outFile = null;
        File inPreferencesFile = new File("/data/data/com.welmelio.android.ipbike/shared_prefs/com.welmelio.android.ipbike_preferences.xml");
        if( inPreferencesFile.exists()) {
            outFile = GetNewTempFile(".xml","user_settings");
            copyFile(inPreferencesFile,outFile);
        }
        return outFile;
    }

    /**
     * Same for the IpBikePrefs store, under a unique IpBikePrefs name.
     */
    public File backupNamedPreferencesToSdCard() {
        Logger.debug("IpBikeApplication::backupPreferencesToSdCard");
        File outFile = null;
        File inPreferencesFile = new File("/data/data/com.welmelio.android.ipbike/shared_prefs/IpBikePrefs.xml");
        if( inPreferencesFile.exists()) {
            outFile = GetNewTempFile(".xml","IpBikePrefs");
            copyFile(inPreferencesFile,outFile);
        }
        return outFile;
    }

    /**
     * Overwrites the default preferences file with inFile, then reloads the user preferences.
     */
    public void restoreDefaultPreferences(File inFile) {
        File outFile = new File("/data/data/com.welmelio.android.ipbike/shared_prefs/com.welmelio.android.ipbike_preferences.xml");
        copyFile(inFile,outFile);
        loadUserPerferences();
    }
    /**
     * Overwrites the IpBikePrefs file, then reloads the internal state.
     */
    public void restoreNamedPreferences(File inFile) {
        File outFile = new File("/data/data/com.welmelio.android.ipbike/shared_prefs/IpBikePrefs.xml");
        copyFile(inFile,outFile);
        loadInternalPreferences();
    }

	/**
	 * Copies src to dst in 1 KB chunks and closes src as well as the output, so the caller gives
	 * up the stream; null arguments and IO errors are logged and reported, not thrown.
	 */
	public static void copyFileFromInStream(InputStream src, File dst) {
		Logger.debug("IpBikeApplication::copyFileFromInStream to :{}", dst);
		try {
			if ((null != src) && (null != dst)) {
				InputStream myInput = src;
				OutputStream myOutput = new FileOutputStream(dst);

				if ((null != myOutput) && (null != myInput)) {
					// transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
					myOutput.close();
					myInput.close();
				} else {
					Logger.error("IpBikeApplication::copyFileFromInStream error myOutput :{} myInput :{}", myOutput, myInput);
					AnaliticsWrapper.unexpectedNullHandeler("IpBikeApplication", "copyFileFromInStream", "myOutput||myInput", new String[] { "myOutput :" + myOutput, "myInput :" + myInput });
					if (null != myInput) {
						myInput.close();
					}
					if (null != myOutput) {
						myOutput.close();
					}
				}
			} else {
				Logger.error("IpBikeApplication::copyFileFromInStream bad input dst :{}", dst);
				AnaliticsWrapper.genericError("IpBikeApplication", "copyFileFromInStream", new String[] { "dst_f :" + dst });
			}
		} catch (FileNotFoundException e) {
			Logger.error("IpBikeApplication::copyFileFromInStream {} in the specified directory.", e.getMessage(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "copyFileFromInStream", new String[] { "dst_f :" + dst });
		} catch (IOException e) {
			Logger.error("IpBikeApplication::copyFileFromInStream {} in the specified directory.", e.getMessage(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "copyFileFromInStream", new String[] { "dst_f :" + dst });
		}
	}

	/**
	 * The reverse direction: reads the file in 1 KB chunks and closes dst too when done.
	 */
	public static void copyFileToOutStream(File src, OutputStream dst) {
		Logger.debug("IpBikeApplication::copyFileToOutStream to :{}", src);
		try {
			if ((null != dst) && (null != src)) {
				InputStream myInput = new FileInputStream(src);
				OutputStream myOutput = dst;

				if ((null != myOutput) && (null != myInput)) {
					// transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
					myOutput.close();
					myInput.close();
				} else {
					Logger.error("IpBikeApplication::copyFileToOutStream error myOutput :{} myInput :{}", myOutput, myInput);
					AnaliticsWrapper.unexpectedNullHandeler("IpBikeApplication", "copyFileToOutStream", "myOutput||myInput", new String[] { "myOutput :" + myOutput, "myInput :" + myInput });
					if (null != myInput) {
						myInput.close();
					}
					if (null != myOutput) {
						myOutput.close();
					}
				}
			} else {
				Logger.error("IpBikeApplication::copyFileToOutStream bad input dst :{}", src);
				AnaliticsWrapper.genericError("IpBikeApplication", "copyFileToOutStream", new String[] { "src_f :" + src });
			}
		} catch (FileNotFoundException e) {
			Logger.error("IpBikeApplication::copyFileToOutStream {} in the specified directory.", e.getMessage(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "copyFileToOutStream", new String[] { "src_f :" + src });
		} catch (IOException e) {
			Logger.error("IpBikeApplication::copyFileToOutStream {} in the specified directory.", e.getMessage(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "copyFileToOutStream", new String[] { "src_f :" + src });
		}
	}

	/**
	 * Copies a whole existing file over dst through file channels; FileOutputStream truncates dst
	 * first, and failures are logged, not thrown.
	 */
	public static void copyFile(File src, File dst) {
		Logger.debug("IpBikeApplication::copyFile \nfrom :{}\n  to :{}", src, dst);
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			if ((null != src) && (null != dst) && (src.exists())) {
				inStream = new FileInputStream(src);
				outStream = new FileOutputStream(dst);
				FileChannel inChannel = inStream.getChannel();
				FileChannel outChannel = outStream.getChannel();
				// A single transferFrom for the full source size.
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				inChannel.close();
				outChannel.close();
				inStream.close();
				outStream.close();
			} else {
				Logger.error("IpBikeApplication::copyFile bad input\n src :{}\n dst :{}", src, dst);
				AnaliticsWrapper.genericError("IpBikeApplication", "copyFile", new String[] { "src_f :" + src, "dst_f :" + dst });
			}
		} catch (FileNotFoundException e) {
			Logger.error("IpBikeApplication::copyFile {} in the specified directory.", e.getMessage(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "copyFile", new String[] { "src_f :" + src, "dst_f :" + dst });
		} catch (IOException e) {
			Logger.error("IpBikeApplication::copyFile {} in the specified directory.", e.getMessage(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeApplication", "copyFile", new String[] { "src_f :" + src, "dst_f :" + dst });
		} finally {
			// The finally block closes again on every path; closing an already closed stream has
			// no effect.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Purges the SQL tile cache on a background thread; the path argument is only logged.
	 */
	private class pergeCacheTask extends AsyncTask<String, Void, Void> {

		/**
		 * This get run after doInBackground and is on the UI thread .
		 *
		 * @param result
		 */
		@Override
		protected void onPostExecute(Void result) {
			Logger.trace("deleteCacheTask onPostExecute Done.");
		}

		/**
		 * This get run before doInBackground and is on the UI thread .
		 */
		@Override
		protected void onPreExecute() {
			Logger.trace("deleteCacheTask onPreExecute Done.");
		}

		/**
		 * This performs a long running task on a thread other than the UI thre
		 *
		 * @param cachePaths
		 * @return null
		 */
		@Override
		protected Void doInBackground(String... cachePaths) {

			long stime = SystemClock.elapsedRealtime();
			Logger.debug("SqlTileWriter cache purge start for :{}", cachePaths[0]);
			SqlTileWriter tileWriter = new SqlTileWriter();
			Logger.info("SqlTileWriter old db size {}", tileWriter.getSize());

			boolean purged = tileWriter.purgeCache();

			// Releases the writer once the purge is done.
			tileWriter.onDetach();

			Logger.debug("SqlTileWriter cache purge {}", purged);
			long etime = SystemClock.elapsedRealtime();
			Logger.info("SqlTileWriter cache purge took :{}ms", (etime - stime));
			return null;
		}

	}

	/**
	 * Deletes one directory tree on a background thread; clearCache hands it the renamed cache
	 * directory.
	 */
	private class deleteCacheTask extends AsyncTask<File, Void, Void> {

		/**
		 * This get run after doInBackground and is on the UI thread .
		 *
		 * @param result
		 */
		@Override
		protected void onPostExecute(Void result) {
			Logger.trace("deleteCacheTask onPostExecute Done.");
		}

		/**
		 * This get run before doInBackground and is on the UI thread .
		 */
		@Override
		protected void onPreExecute() {
			Logger.trace("deleteCacheTask onPreExecute Done.");
		}

		/**
		 * This performs a long running task on a thread other than the UI thre
		 *
		 * @param cachePath
		 * @return null
		 */
		@Override
		protected Void doInBackground(File... cachePath) {
			DeleteDirectory(cachePath[0]);
			return null;
		}

	}

	/**
	 * Compares the stored upload user name with a fixed value.
	 */
	public static boolean isDeveloper() {
		return sAttackpointUploadUsername.equals("devuser");
	}

	/**
	 * Deletes everything below FilePath, then the directory itself; the result reflects only that
	 * last delete, and null gives false.
	 */
	public boolean DeleteDirectory(File FilePath) {
		boolean success;
		if (null != FilePath) {
			delete_count = 0;
			deleteFiles(FilePath);
			Logger.info("delete :{} deleted files count :{}", FilePath.getAbsolutePath(), delete_count);
			success = FilePath.delete();
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Depth first: a sub directory is emptied before it is deleted. Each entry is also removed
	 * through the content resolver by file URI, and the IllegalArgumentException raised when no
	 * provider accepts such a URI is ignored.
	 */
	public void deleteFiles(File FilePath) {
		File root = FilePath;
		File[] files = root.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteFiles(files[i]);
				}
				try {
					Uri uri = Uri.fromFile(files[i]);
					getContentResolver().delete(uri, null, null);

				} catch (IllegalArgumentException e) {
				}
				files[i].delete();
				delete_count++;
			}
		}
	}

	public static boolean isPowerEffectAvailable() {
		return sPowerEffectAvailable;
	}

	public static boolean isPowerSmoothnessAvailable() {
		return sPowerSmoothnessAvailable;
	}

	public static void setPowerEffectAvailable(boolean pPowerEffectAvailable) {
		sHaveNewAvalible |= (sPowerEffectAvailable != pPowerEffectAvailable);
		sPowerEffectAvailable = pPowerEffectAvailable;
	}

	public static void setPowerSmoothnessAvailable(boolean pPowerSmoothnessAvailable) {
		sHaveNewAvalible |= (sPowerSmoothnessAvailable != pPowerSmoothnessAvailable);
		sPowerSmoothnessAvailable = pPowerSmoothnessAvailable;
	}

	public static void setCyclingDynamicsAvailable(boolean pCyclingDynamicsAvailable) {
		sHaveNewAvalible |= (sCyclingDynamicsAvailable != pCyclingDynamicsAvailable);
		sCyclingDynamicsAvailable = pCyclingDynamicsAvailable;
	}

	public static void setRunningDynamicsAvailable(boolean pRunningDynamicsAvailable) {
		sHaveNewAvalible |= (sRunningDynamicsAvailable != pRunningDynamicsAvailable);
		sRunningDynamicsAvailable = pRunningDynamicsAvailable;
	}

	public static void setRunningDynamicsStrydAvailable(boolean pRunningDynamicsStrydAvailable) {
		sHaveNewAvalible |= (sRunningDynamicsStrydAvailable != pRunningDynamicsStrydAvailable);
		sRunningDynamicsStrydAvailable = pRunningDynamicsStrydAvailable;
	}

	public static boolean isCyclingDynamicsAvailable() {
		return sCyclingDynamicsAvailable;
	}

	public static boolean isRunningDynamicsAvailable() {
		return sRunningDynamicsAvailable;
	}

	public static boolean isRunningDynamicsStrydAvailable() {
		return sRunningDynamicsStrydAvailable;
	}

	/**
	 * Clears the change latch set by the availability setters; isCheckNewDataType reads it.
	 */
	public static void setCheckNewDataType() {
		sHaveNewAvalible = false;
	}

	public static boolean isCheckNewDataType() {
		return sHaveNewAvalible;
	}

	public static String getsTrainingStageBuchUploadUsername() {
		return sTrainingStageBuchUploadUsername;
	}

	public static boolean isSdlEnabled() {
		return sSdlEnabled;
	}

	public static void setSdlEnabled(boolean val) {
		sSdlEnabled = val;
	}

	public static void setsTrainingStageBuchUploadUsername(String sTrainingStageBuchUploadUsername) {
		IpBikeApplication.sTrainingStageBuchUploadUsername = sTrainingStageBuchUploadUsername;
	}

	public static String getsTrainingStageBuchUploadPassword() {
		return sTrainingStageBuchUploadPassword;
	}

	public static void setsTrainingStageBuchUploadPassword(String sTrainingStageBuchUploadPassword) {
		IpBikeApplication.sTrainingStageBuchUploadPassword = sTrainingStageBuchUploadPassword;
	}

	public static int getTempMapUnlockTime() {
		return sTempMapUnlockTime;
	}

	public static void setTempMapUnlockTime(int sTempMapUnlockTime) {
		IpBikeApplication.sTempMapUnlockTime = sTempMapUnlockTime;
	}

	/**
	 * This renames a file to a new temp file ending in .bak so it can be deleted later.
	 * 
	 * @param file
	 */
	public void delayedDeleteFile(File file) {
		// Moves the file into the temp directory under a unique .bak name, e.g. ride.gpx becomes
		// ride.gpx.bak or ride.gpx_1.bak, so checkTempFiles removes it after six days; renameTo
		// fails when source and temp directory are on different file systems.
		if ((null != file) && (file.exists())) {
			File bakFile = GetNewTempFile(".bak", file.getName());
			if ((null != bakFile) && (file.renameTo(bakFile))) {
				Logger.trace("delayedDeleteFile :{}", file.getName());
			} else {
				Logger.error("delayedDeleteFile failed :{}", file.getName());
				AnaliticsWrapper.genericError("IpBikeApplication", "delayedDeleteFile failed", new String[] { "path :" + file.getPath() }, 4);
			}
		} else {
			Logger.debug("delayedDeleteFile null file");
		}
	}

	/**
	 * apply stored language preference on this context
	 */
	public static void doLanguage(ContextWrapper pContext) {
		// Applies the stored override to another context, forcing an update even when it is empty.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pContext);
		CustomLanguage.setLanguage(pContext, sharedPref.getString("key_language_override", ""));
	}

	/**
	 * Wrapper class that sets language on this context
	 */
	public static class CustomLanguage {
		/**
		 * Captured when this class first loads, normally from onCreate before any override, so
		 * "system default" can restore it after Locale.setDefault has been changed.
		 */
		protected static Locale mOriginalLocale = Locale.getDefault();
		static {
			Logger.trace("saveing default locale :{}", mOriginalLocale);
		}

		public static void setLanguage(ContextWrapper pContext, String aLanguageCode) {
			CustomLanguage.setLanguage(pContext, aLanguageCode, true);
		}

		public static void setLanguage(ContextWrapper pContext, String aLanguageCode, boolean aForceUpdate) {
			Logger.trace("setLanguage languageCode :{} forceUpdate :{}", aLanguageCode, aForceUpdate);
			// An empty code with no forced update leaves everything as is.
			if ((aLanguageCode.equals("")) && (!aForceUpdate)) {
				// nothing to do
				return;
			}
			try {
				Locale newLocale = null;
				// Empty or system default codes restore the locale captured at class load.
				if ((aLanguageCode.equals("")) || (aLanguageCode.equals("system default")) || (aLanguageCode.equals("system_default"))) {
					newLocale = mOriginalLocale;
					Logger.trace("newLocale being set to :{}", newLocale);
				} else if ((aLanguageCode.contains("-r")) || (aLanguageCode.contains("-"))) {
					// E.g. "pt-rBR" and "pt-BR" both give Locale("pt", "BR").
					String[] languageCodeParts = aLanguageCode.split("(\\-(r)?)");
					newLocale = new Locale(languageCodeParts[0], languageCodeParts[1]);
				} else {
					newLocale = new Locale(aLanguageCode);
				}
				if (null != newLocale) {
					// Updates the base context's resources and the JVM default locale, so later
					// getString calls and Locale.getDefault follow the choice.
					Resources res = pContext.getBaseContext().getResources();
					// Change locale settings in the app.
					Configuration conf = res.getConfiguration();
					conf.locale = newLocale;
					res.updateConfiguration(conf, res.getDisplayMetrics());
					Logger.debug("setLanguage languageCode :{} forceUpdate :{} newLocale :{}", aLanguageCode, aForceUpdate, newLocale);
					Locale.setDefault(newLocale);
				}
			} catch (Exception e) {
				Logger.error("setLanguage exception languageCode :{} forceUpdate :{}", aLanguageCode, aForceUpdate, e);
			}
		}

		public static Locale getOriginalLocale() {
			return mOriginalLocale;
		}
	}

	public static String getsVeloheroUsername() {
		return sVeloheroUploadUsername;
	}

	public static void setsVeloheroUploadUsername(String sVeloheroUploadUsername) {
		IpBikeApplication.sVeloheroUploadUsername = sVeloheroUploadUsername;
	}

	public static String getsVeloheroPassword() {
		return sVeloheroUploadPassword;
	}

	public static void setsVeloheroPassword(String sVeloheroUploadPassword) {
		IpBikeApplication.sVeloheroUploadPassword = sVeloheroUploadPassword;
	}

	public static String getsVeloheroUploadSso() {
		return sVeloheroUploadSso;
	}

	public static void setsVeloheroUploadSso(String sVeloheroUploadSso) {
		IpBikeApplication.sVeloheroUploadSso = sVeloheroUploadSso;
	}

	static public void setSunRiseSunSetTimes() {
		// Recomputes the cached official sunrise and sunset strings for today from sLastLocation
		// and resets the refresh counter; does nothing without a location.
		if (IpBikeApplication.sLastLocation != null) {
			com.luckycatlabs.sunrisesunset.dto.Location myLocation = new com.luckycatlabs.sunrisesunset.dto.Location(IpBikeApplication.sLastLocation.getLatitude(),
					IpBikeApplication.sLastLocation.getLongitude());

			sCalculator = new SunriseSunsetCalculator(myLocation, TimeZone.getDefault());
			sCalculator.getCivilSunriseCalendarForDate(Calendar.getInstance());
			// Official times come back as formatted strings and stay cached until the counter next
			// runs out.
			sCachedSunRise = sCalculator.getOfficialSunriseForDate(Calendar.getInstance());
			sCachedSunSet = sCalculator.getOfficialSunsetForDate(Calendar.getInstance());
			if (null == sCachedSunRise) {
				sCachedSunRise = "";
			}
			if (null == sCachedSunSet) {
				sCachedSunSet = "";
			}
			sSrSsRefreshCounter = 120;
		}
	}

	/**
	 * True before civil sunrise or after civil sunset at the cached microdegree position, 0,0 when
	 * none is known; it also replaces sCalculator, which the sunrise and sunset getters test for
	 * null.
	 */
	public static boolean isDark() {
		boolean ret = false;
		// Microdegrees divided back into degrees, e.g. 51500000 gives 51.5.
		com.luckycatlabs.sunrisesunset.dto.Location myLocation = new com.luckycatlabs.sunrisesunset.dto.Location((double) sLastLat / 1000000.0, (double) sLastLon / 1000000.0);

		Calendar now = Calendar.getInstance();
		if (now != null) {
			sCalculator = new SunriseSunsetCalculator(myLocation, TimeZone.getDefault());
			Calendar sunriseCalendar = sCalculator.getCivilSunriseCalendarForDate(now);
			Calendar sunsetCalendar = sCalculator.getCivilSunsetCalendarForDate(now);

			if ((sunriseCalendar != null) && (sunsetCalendar != null)) {
				if ((sunriseCalendar.after(now)) || (sunsetCalendar.before(now))) {
					ret = true;
				}
			} else {
				Logger.warn("Sunrise or Sunset null");
			}
		} else {
			Logger.warn("Sunrise_sunset now null");
		}

		Logger.debug("Brightness isDark returning {}", ret);
		return ret;
	}

	/**
	 * Computes lazily, then counts down the counter shared with getSunSetTime so values are
	 * recalculated after 120 calls to either getter; returns null while no location has ever been
	 * set.
	 */
	public static String getSunRiseTime() {
		if (sCalculator == null) {
			setSunRiseSunSetTimes();
		}
		sSrSsRefreshCounter--;
		if (sSrSsRefreshCounter <= 0) {
			sCalculator = null;
		}

		return sCachedSunRise;
	}

	public static String getSunSetTime() {
		if (sCalculator == null) {
			setSunRiseSunSetTimes();
		}
		sSrSsRefreshCounter--;
		if (sSrSsRefreshCounter <= 0) {
			sCalculator = null;
		}
		return sCachedSunSet;
	}

	/**
	 * Inner rather than static so the crash path can reach the application's files directory and
	 * preferences.
	 */
	public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultUEH;

		public MyUncaughtExceptionHandler() {
			// Captures whatever handler is the default at construction; onCreate builds this after
			// ACRA.init, so crashes are passed on to that handler.
			this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}

		/*
		 * Logs the crash, switches away from Google maps if the crash came from there, then passes it on to the
		 * default handler.
		 */
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Logger.error("Local exception handler got crash", e);
			// A stack frame whose class name contains this package prefix marks the crash as
			// coming from that maps component.
			boolean googleMapsCrash = checkStackTraceForComponent(e, "com.google.maps.api.android.lib6.gmm6");
			if (googleMapsCrash) {
				Logger.error("Crash looks like Google maps");
				fixGoogleMapBug();
			}

			// Always passed on, so normal crash handling still runs after the cleanup above.
			this.defaultUEH.uncaughtException(t, e);
		}

		/**
		 * Looks only at the throwable's own frames, not its causes, logging each one up to the
		 * first match.
		 */
		public boolean checkStackTraceForComponent(Throwable e, CharSequence pComponent) {
			boolean ret = false;
			if (e != null) {
				StackTraceElement[] elements = e.getStackTrace();
				if (elements != null) {
					for (int i = 0; i < elements.length; i++) {
						String fullClassName = elements[i].getClassName();
						String fileName = elements[i].getFileName();
						String methodName = elements[i].getMethodName();
						int lineNumber = elements[i].getLineNumber();
						Logger.info("file {} class :{}::{} line {}", fileName, fullClassName, methodName, lineNumber);
						if (fullClassName.contains(pComponent)) {
							ret = true;
							break;
						}
					}
				}
			}
			return ret;
		}

		/**
		 * Deletes a cached zoom table file and stores a different tile source and a crash marker
		 * in IpBikePrefs; commit writes synchronously, which matters because the process is about
		 * to end.
		 */
		private void fixGoogleMapBug() {
			Logger.warn("Fixing Google maps bug");
			Logger.warn("Deleting once known to of broken ZoomTables.data");
			Logger.warn("Changing default map source to not be Google");
			try {
				File oldZoom = new File(getFilesDir(), "ZoomTables.data");
				oldZoom.delete();

				SharedPreferences.Editor editor = getSharedPreferences("IpBikePrefs", 0).edit();
				editor.putInt("mTileSource", 1);
				editor.putBoolean("GoogleMapsCrash", true);
				editor.commit();
			} catch (Exception e) {
				Logger.error("fixGoogleMapBug itself had an exception", e);
			}
		}
	}

	public static boolean isPaceNotSpeed() {
		return sPaceNotSpeed;
	}

	/**
	 * Keeps RecordItem's copy in step.
	 */
	public static void setPaceNotSpeed(boolean sPaceNotSpeed) {
		IpBikeApplication.sPaceNotSpeed = sPaceNotSpeed;
		RecordItem.sPaceNotSpeed = sPaceNotSpeed;
	}

	/**
	 * Only MODE_IN_CALL counts; other audio modes do not block speech.
	 */
	public static boolean isCallActive(Context context) {
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return manager.getMode() == AudioManager.MODE_IN_CALL;
	}

	/**
	 * Starts the SQL cache purge, then renames the Mapsforge tile directory aside and deletes the
	 * renamed copy in the background, which frees the old name at once; last it sets
	 * IpBikeBaseMapActivity.mForceMapsForgeRestart.
	 */
	public void clearCache() {
		// Tile sql caches
		new pergeCacheTask().execute("Mapsforge");

		// Mapsforge: move the cache aside and delete it in the background
		File oldfile = new File(org.osmdroid.config.Configuration.getInstance().getOsmdroidTileCache(), "Mapsforge");
		File newfile = new File(org.osmdroid.config.Configuration.getInstance().getOsmdroidTileCache(), "Mapsforge_old");
		if (oldfile.exists()) {
			oldfile.renameTo(newfile);
			new deleteCacheTask().execute(newfile);
		}

		IpBikeBaseMapActivity.mForceMapsForgeRestart = true;
	}
}
