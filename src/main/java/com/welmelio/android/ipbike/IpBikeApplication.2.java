package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.data.GpxWayPoint;
import com.welmelio.android.ipbike.data.PresureToAltitude;
import com.welmelio.android.ipbike.data.RouteRecords;
import com.welmelio.android.ipbike.data.VirtualRaceManager;
import com.welmelio.android.ipbike.map.RouteActivity;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.upload.LiveUpdater;
import com.welmelio.android.ipbike.workout.WorkoutEditor;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;
import org.openintents.distribution.AboutDialog;
import org.openintents.util.IntentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application object that sets up process-wide state in static fields, so activities read it
 * without holding a reference; it also receives the text-to-speech init callback.
 */
public class IpBikeApplication extends Application implements TextToSpeech.OnInitListener {

    private static final Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

    private static MyUncaughtExceptionHandler _unCaughtExceptionHandler;

    protected static TextToSpeech sTts = null;
    private static int sInstCount = 0;

    public static int sWheelRevs = 0;

    public static LiveUpdater sLiveUpdater;

    // Global run time enable for tts.
    protected static boolean sTtsEnabled = true;

    private static boolean sTtsAvalible = false;
    // whether the IpSensorMan package is installed.
    public static boolean sHasIpSensorManPackage = false;

    public static String sRouteFile = "";
    public static String sWorkoutFile = "";

    private static boolean sVirtualRaceAvalible = false;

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

    public BroadcastReceiver mExternalStorageReceiver;

    // Static storage of the current bike object
    public static BikeData sBikeData = null;
    // The currently running Virtual race 
    public static VirtualRaceManager sVRManager = null;

    public static Location sLastLocation = null;

    public static int s_swipe_min_distance = 150;
    public static int s_swipe_min_distance_verticle = 250;
    public static int s_swipe_max_off_path = 250;
    public static int s_swipe_threshold_velocity = 250;
    public static int s_swipe_distance_percentage = 40;

    public static String[] sSpeedUnitsArray = null;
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
    
    
    public static String sInitalLang = "";
    
    public static boolean sFecEnable = true;
    public static boolean sSusEnable = true;
    public static boolean sShiftEnable = true;
    public static boolean sLightEnable = true;
    public static boolean sWindEnable = true;
    
    public static boolean[] sTimerEnable = null;
    public static String[] sTimerMesg = null;
    public static int[] sTimerInterval = null;

    public static File sExternalFilesDir = null;
    public static boolean sDebugUserItem = false;

    public static long sOnCreateTime = 0;
    
    public static boolean  sSdlEnable = false;
    public static float    sSdlMinSpeed = 8;
    public static float    sSdlMaxSpeed = 11;
    public static int      sSdlMinLevel = 39;
    public static int      sSdlMaxLevel = 60;
    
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
    public static String[] sCardinalPoints = null;
    static SunriseSunsetCalculator sCalculator = null;
    static int sSrSsRefreshCounter = 120;

    ToastHelper mToastHelper = null;
    public int mInfoCounter = 5;
    int delete_count = 0;
    
    @Override
    public void onCreate() {
        sOnCreateTime = System.currentTimeMillis();
        try {
            // Crash reporting is set up before super.onCreate() so that failures later in startup
            // can be reported. Keys matching "^user.private" or "password" are left out of
            // reports.
            ACRA.init(this, new ConfigurationBuilder(this)
                    .setReportType(HttpSender.Type.JSON)
                    .setFormUri("http:bikeapp.example/acra/acra.php")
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
            Logger.error("Acra initalisation failed NoClassDefFoundError.", decfe);
        }
        super.onCreate();

        // The handler is created once per process and only installed if it is not already the
        // default, so it never wraps itself.
        if (_unCaughtExceptionHandler == null) {
            _unCaughtExceptionHandler = new MyUncaughtExceptionHandler();
        }
        if (Thread.getDefaultUncaughtExceptionHandler() != _unCaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
        }
        mToastHelper = new ToastHelper();

        AnaliticsWrapper.KEY = "YOUR_ANALYTICS_KEY";
        Logger.trace("IpBikeApplication OnCreate pid:{}", android.os.Process.myPid());

        // Each process starts with no bike, virtual race, live updater or last location until
        // later code sets them.
        sBikeData = null;
        sVRManager = null;
        sLiveUpdater = null;
        sLastLocation = null;

        // Relax the thread policy through reflection, logging any violations.
        try {
            // The thread policy allows everything and only logs violations, so disk or network
            // work on the main thread does not throw. Any failure here is swallowed and startup
            // continues.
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

            Object builder = threadPolicyBuilderClass.getConstructor().newInstance();
            Object result = threadPolicyBuilderPermitAllMethod.invoke(builder);

            result = threadPolicyBuilderPennaltyLogMethod.invoke(result);
            result = threadPolicyBuilderClass.getMethod("build").invoke(result);

            setThreadPolicyMethod.invoke(strictModeClass, result);

            // A VmPolicy built with no options turns off all VM checks.
            final StrictMode.VmPolicy.Builder builderVm = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builderVm.build());
            Logger.debug("StrictMode good for RELEASE_MODE");
        } catch (Exception e) {
        }

        // This is null when external storage is not available, so every user of sExternalFilesDir
        // must check for null.
        sExternalFilesDir = getExternalFilesDir(null);
        if (sExternalFilesDir != null) {
            Logger.info("sExternalFilesDir : {}", sExternalFilesDir.getAbsolutePath());
        } else {
            Logger.info("sExternalFilesDir null");
        }

        // The language override is applied before the unit arrays and strings are set up, so later
        // string lookups use the chosen language.
        sInitalLang = PreferenceManager.getDefaultSharedPreferences(this).getString("key_language_override", "");
        CustomLanguage.setLanguage(this, sInitalLang);
        
        // Each array's length is fixed by how many units of that kind exist. Indexes stored in
        // preferences must stay below these lengths.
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
        // All three timers start disabled with an empty message until saved state is loaded.
        for (int i = 0; i < 3; i++) {
            sTimerEnable[i] = false;
            sTimerMesg[i] = "";
            sTimerInterval[i] = 999999;
        }

        PresureToAltitude.setmApp(this);
        
        mInfoCounter = 5;

        startWatchingExternalStorage();
        
        // Saved state is loaded before everything is marked available, so the availability flags
        // are not taken from it.
        loadGlobalState();

        // start with everything available.
        setAvalible(true);

        CheckUserDefinedItemDirectory();

        Logger.trace("IpBikeApplication OnCreate done");
    }

    /**
     * Work kept out of onCreate: the sensor scan, unit strings, starting text-to-speech, and the
     * temp and screenshot file checks.
     */
    public void delayedInit() {
        doCheckSensors();

        UnitsHelperBase.initStrings();
        // Text-to-speech is only created when enabled and none exists yet, so repeated calls do
        // not make a second engine.
        if (sTtsEnabled && (sTts == null)) {
            doStartTts();
        }        
        
        checkTempFiles();
        checkScreenShotFiles();
        
    }
    
    /**
     * Counts each sensor type over the listed bikes and turns on the matching feature enables. It
     * only ever sets enables to true and never clears them. A null cursor leaves every flag
     * unchanged.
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

        // Skips GPS-only bikes and bikes with flag bit 64 set. IFNULL treats a missing flags value
        // as 0. Each comparison gives 0 or 1, so the outer "&" works as a logical AND.
        Cursor c = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION,
                "((gps_only==0) & ((IFNULL(general_flags, 0) & 64 ) == 0 ))", null, "_id DESC");
        if (c != null) {
            int size = c.getCount();
            c.moveToFirst();
            // The loop runs getCount() times, so an empty cursor does no reads even though
            // moveToFirst() fails.
            for (int i = 0; i < size; i++) {
                // Columns are read by position in BikesList.PROJECTION, so reordering that
                // projection changes which sensor each count means.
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
                // Wind is enabled whenever the query returns a cursor, whatever the counts are.
                sWindEnable = true;
            }
        }
    }

    public void doStartTts() {
        Logger.debug("Initalising TTs.");
        // Creation is asynchronous; the result is reported to this object's onInit.
        sTts = new TextToSpeech(this, this);
    }

    /**
     * Swipe distances scale with screen size and the off-path and velocity limits scale with
     * density. For example, at 40 percent a 1080 x 1920 screen gives 432 and 768 pixels. A density
     * of 2.0 gives 500 for both limits. Integer division truncates.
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
     * The sensor-manager features can only become available when the IpSensorMan package is
     * installed. Without it they are always false, whatever the argument.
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

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Logger.debug("onConfigurationChanged Called :{}", configuration.orientation);
        super.onConfigurationChanged(configuration);
    }
    
    @Override
    public void onLowMemory() {
        Logger.warn("onLowMemory Called");
        // Text-to-speech is only released when sInstCount is zero. Clearing sTts lets delayedInit
        // create a new engine later.
        if (sInstCount == 0) {
            if (sTts != null) {
                // shut down tts, ignoring any failure.
                try {
                    sTts.stop();
                    sTts.shutdown();
                } catch (Exception e) {}
                sTts = null;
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
        Logger.trace("onCreateOptionsMenu");
        activity.getMenuInflater().inflate(R.menu.main_menu, menu);

        // The unlock item is hidden once a key is present. The sensor item is always removed.
        if (checkKeyPresent()) {
            menu.removeItem(R.id.menu_unlock);
        }
        menu.removeItem(R.id.menu_ant_sensors);

        // Only offer the review item after 50000 wheel revolutions.
        if (IpBikeApplication.sWheelRevs < 50000) {
            menu.removeItem(R.id.menu_review);
        }

        // Returning true makes the menu show.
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
     * Returns true for every known id, even when nothing is started because the target screen is
     * already showing. Returns false for unknown ids so the caller can handle them.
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
            if (activity.getClass() != RideHistoryList.class) {
                activity.startActivity(new Intent().setClass(this, RideHistoryTabs.class));
            }
            return true;
        case R.id.menu_preferences:
            // The class check keeps a second copy of the current screen from being stacked on
            // itself.
            if (activity.getClass() != PreferencesFromXml.class) {
                activity.startActivity(new Intent().setClass(this, PreferencesFromXml.class));
            }
            return true;
        case R.id.menu_unlock:
            // Dialog id 1 must match the unlock dialog the calling activity creates.
            activity.showDialog(1);
            return true;
        case R.id.menu_about:
            AboutDialog.showDialogOrStartActivity(activity, 100);
            return true;
        case R.id.menu_bikes:
            if (activity.getClass() != BikesList.class) {
                activity.startActivity(new Intent().setClass(this, BikesList.class));
            }
            return true;
        case R.id.menu_user_guide:
            // With no app to view web pages, startActivity throws ActivityNotFoundException, which
            // is turned into a toast.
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
            APMDialog.showDialogIfNeeded(activity, 0);
            Intent i = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_VIEW");
            // The sensor view is only started when some installed app handles the action, so a
            // missing app just does nothing here.
            if (IntentUtils.isIntentAvailable(activity, i)) {
                activity.startActivity(i);
            }
            return true;
        case R.id.menu_map_setup:
            if (activity.getClass() != RouteActivity.class) {
                // The route file path is passed as a file URI with ACTION_EDIT.
                Uri routeFileUri = Uri.fromFile(new File(sRouteFile));
                activity.startActivity(new Intent(Intent.ACTION_EDIT, routeFileUri).setClass(this, RouteActivity.class));
            }
            return true;
        case R.id.menu_workout:
            if (activity.getClass() != WorkoutEditor.class) {
                Intent intentWorkout = new Intent().setClass(this, WorkoutEditor.class);
                File f = new File(sWorkoutFile);
                Logger.trace("menu_workout file :{} exists :{}", sWorkoutFile, f.exists());
                // If the remembered workout file no longer exists, the path is cleared and the
                // editor opens with no data.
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
}
