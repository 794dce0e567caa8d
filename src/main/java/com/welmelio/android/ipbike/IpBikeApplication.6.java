package com.welmelio.android.ipbike;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import com.welmelio.android.ipbike.data.VirtualRaceManager;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide state held in statics: unit strings, sensor availability flags, current trip and
 * lap ids, logging file naming, and helpers that pick storage locations for the app's files.
 */
public class IpBikeApplication extends Application implements TextToSpeech.OnInitListener {

    static private final Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

    private static String sDistanceUnitsString = "km";
    private static String sTimeUnitsString = "h:m:s";
    private static String sAltitudeUnitsString = "m";

    static private boolean sFecAvailable = false;
    static private boolean sSusAvailable = false;
    static private boolean sShiftAvailable = false;
    static private boolean sLightAvailable = false;
    static private boolean sRadarAvailable = false;
    static private boolean sSensorSpeedAvailable = false;
    static private boolean sWindAvailable = false;
    static private boolean sGpsAvailable = false;
    static private boolean sCoreTempAvailable = false;
    static private boolean sTireAvailable = false;

    static private boolean sHaveNewAvalible = false;

    public static int sWheelRevs = 0;
    public static int sWheelRevsNextTarget = 100000;
    public static boolean sHasAnt;
    public static boolean sHasUsbHost;
    public static boolean sHasAntUsbHostPackage;
    public static boolean sHasIpSensorManPackage;
    public static boolean sSeenKey = false;
    public static int sScreenshotDeleteDays = 1;
    /**
     * When this is null, GetBaseDir builds the app files path from the external storage root
     * instead.
     */
    public static File sExternalFilesDir = null;

    /**
     * Clears old files from the temp directory. It only runs when external storage is writable.
     */
    public void checkTempFiles()
    {
        if( sExternalStorageWriteable == true) {
            Logger.debug("checkTempFiles");
            // The temp directory is looked up through GetBaseDir, so it follows the same external
            // or fallback location rules as GetGenericFile.
            File baseDir = GetBaseDir("temp");
            if (baseDir.exists() && baseDir.isDirectory()) {
                String[] list = baseDir.list();
                if( list != null) {
                    for (int i = 0; i < list.length; i++) {
                        File f = new File(baseDir.getPath() + "/" + list[i]);
                        // 1000 * 60 * 60 * 24 * 6 = 518,400,000 ms, which is six days. The long
                        // literals keep the product and the sum with lastModified in long. Only
                        // plain files older than that are deleted, and subdirectories are skipped.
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

    public void checkScreenShotFiles()
    {
        // A value of 0 or below turns screenshot cleanup off completely.
        if(( sExternalStorageWriteable == true) && ( sScreenshotDeleteDays > 0)) {
            Logger.debug("checkScreenShotFiles");
            File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ipbike_screenshots");
            if (baseDir.exists() && baseDir.isDirectory()) {
                String[] list = baseDir.list();
                if( list != null) {
                    for (int i = 0; i < list.length; i++) {
                        File f = new File(baseDir.getPath() + "/" + list[i]);
                        // The age limit is sScreenshotDeleteDays whole days. For example, 1 day is
                        // 86,400,000 ms and 3 days is 259,200,000 ms.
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
    static private boolean sVirtualRaceAvalible = false;

    static private boolean sCadenceAvailable = false;
    static private boolean sHrAvailable = false;
    static private boolean sPowerAvailable = false;
    static private boolean sTemperatureAvailable = false;
    static private boolean sMoAvailable = false;

    static private int sTripMinimumDistance = 1000;

    static private int sCurrentTripId = 0;
    static private int sCurrentLapId = 0;

    static private int sLoggingFileNumber = 0;
    public static String sLoggingFilePrefix;

    /**
     * This gates every external-storage access in the class. While it is false, both cleanup
     * methods do nothing and GetNewScreenShotFile returns null.
     */
    public static boolean sExternalStorageWriteable = false;

    public static VirtualRaceManager sVRManager = null;

    public static File GetBaseDir( String subDir) {
        File baseDir = null;

        try {
            if (sExternalFilesDir != null) {
                baseDir = new File(sExternalFilesDir, subDir);
            } else {
                // subDir is appended directly after "files", so it needs its own leading "/" to
                // form a separate directory level.
                String dir = "/Android/data/com.welmelio.android.ipbike/files" + subDir;
                baseDir = new File(Environment.getExternalStorageDirectory(), dir);
                Logger.debug("GetBaseDir sExternalFilesDir null using :{}", baseDir.getAbsolutePath());
            }
        } catch( NoSuchMethodError e) {

        }

        return baseDir;
    }

    public static File GetGenericFile(String suffix, String name, boolean isUnique, String subDir, String default_name,boolean force_internal)
    {
        File fileName = null;
        File baseDir = null;

        // External storage is only tried while sExternalStorageWriteable is true. Otherwise
        // baseDir stays null and the code takes the internal or error path.
        if (sExternalStorageWriteable == true) {
            baseDir = GetBaseDir(subDir);
        }

        if (baseDir == null) {
            // Only callers passing force_internal true get a location under
            // Environment.getDataDirectory(). All others give up and return null.
            if (force_internal) {
                String dir = "" + subDir;
                baseDir = new File(Environment.getDataDirectory(), dir);
                Logger.info("GetGenericFile forced to use internal storage at :{}", baseDir.getAbsolutePath());
            } else {
                Logger.error("SdCard Unavalible");
                AnaliticsWrapper.genericError("IpBikeApplication","GetPlotFile SdCard Unavalible",null,1);
                return null;
            }
        } else {
            // A failed mkdirs is logged but not fatal on its own. The exists check below decides
            // whether a file is returned.
            if( baseDir.exists() == false) {
                if (baseDir.mkdirs() == true) {
                    Logger.debug("mkdirs true :{}", baseDir.getPath());
                } else {
                    Logger.error("mkdirs false :{} default_name was :{}", baseDir.getPath(), default_name);
                    AnaliticsWrapper.genericError("IpBikeApplication", "GetGenericFile mkdirs false", new String[]{"path :" + baseDir.getPath()}, 1);
                }
            }
            if (baseDir.exists() == true) {
                // A null name falls back to default_name. Several wrappers build that default from
                // sLoggingFilePrefix and sLoggingFileNumber.
                if ( (name == null)) {
                    name = default_name;
                }
                // Without isUnique, an existing file at this path is returned as is.
                fileName = new File(baseDir, name + suffix);
                // Probes name_1, name_2, and so on until a path is free. For example, if
                // "ride.fit" and "ride_1.fit" exist, "ride_2.fit" is returned. The check and any
                // later file creation are separate steps.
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
        // Plot styles, item styles and user defined items pass force_internal true. The other
        // wrappers give up when external storage is unavailable.
        return GetGenericFile(suffix, name, isUnique, "/plot_styles", "default",true);
    }

    public static File GetSettingsSaveFile(String suffix, String name, boolean isUnique) {
        return GetGenericFile(suffix, name, isUnique, "/backup_settings", "default",false);
    }

    /**
     * Each calibration index gets its own subdirectory, and files are always made unique within
     * it.
     */
    public static File GetNewCalibrationFile(String suffix, String name, int index) {
        return GetGenericFile(suffix, name, true, "/calibration/" + index, "calibration",false);
    }

    public static File GetSendListFile() {
        return GetGenericFile(".txt", "send_list", false, "/send_list", "send_list",false);
    }

    public static File GetNewWorkoutFile(String suffix, String name, boolean isUnique) {
        return GetGenericFile(suffix, name, isUnique, "/workouts", "workout",false);
    }

    public static File GetNewTempFile(String suffix, String name) {
        // Temp files are always unique. When no name is given, they default to the logging prefix
        // plus the current logging file number.
        return GetGenericFile(suffix, name, true, "/temp", sLoggingFilePrefix + sLoggingFileNumber ,false);
    }

    public static File GetLoggingFile(String suffix, String name, boolean user) {
        // Logs go to one of two directories depending on user. They are not made unique, so an
        // existing log path is returned for reuse.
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
        return GetGenericFile(".txt", name, isUnique, "/item_styles", "style_0",true);
    }

    public static File GetNewUserDefItemFile(String name, boolean isUnique) {
        return GetGenericFile(".txt", name, isUnique, "/user_defined_items", "user_items_0",true);
    }

    public static File GetUserDefinedItemDirectory() {
        // GetGenericFile only builds a path and creates its directory. It never creates the file
        // itself. The parent of the unique dummy name is the wanted directory, and the delete only
        // removes that name if something already exists there.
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
     * Seeds the user defined items directory from the assets folder of the same name, but only
     * when the directory is completely empty. Existing user files are never overwritten.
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

    public static File GetNewThemeDirectory(String name, boolean isUnique) {
        // An empty suffix makes the returned path name the theme directory entry itself.
        return GetGenericFile( "",name, isUnique, "/mf_themes", "theme",false);
    }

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

    public static File GetNewScreenShotFile() {
        Date d = new Date();
        String nameDate;
        // The hour field uses "HH" from API 17 and "kk" below it. Both patterns give names of the
        // form year-month-day_hour-minute-second.
        if (Build.VERSION.SDK_INT >= 17) {
            nameDate = (String) DateFormat.format("yyyy-MM-dd_HH-mm-ss", d);
        } else {
            nameDate = (String) DateFormat.format("yyyy-MM-dd_kk-mm-ss", d);
        }
        File fileName = null;
        // When external storage is not writable, this always returns null and reports the error.
        if (sExternalStorageWriteable == true) {
            File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ipbike_screenshots");
            Logger.trace("base dir is :{}", baseDir.getAbsolutePath());
            if (baseDir.exists() == false) {
                baseDir.mkdirs();
            }
            if (baseDir.exists() == true) {

                // The name has one-second resolution and no uniqueness suffix. Two calls within
                // the same second return the same path.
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
     * Returns true only when both packages are installed and their first signatures match. A
     * missing package ends in the NameNotFoundException catch and returns false.
     */
    public boolean checkKeyPresent() {
        boolean ret_val = false;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo my_info = pm.getPackageInfo("com.welmelio.android.ipbike", PackageManager.GET_SIGNATURES);
            PackageInfo key_info = pm.getPackageInfo("com.welmelio.android.ipbikekey", PackageManager.GET_SIGNATURES);
            ret_val = my_info.signatures[0].toCharsString().equals(key_info.signatures[0].toCharsString());
            if( ret_val) {
                // The preference write and the "Unlocked_IpBike" event run only on the first
                // success while sSeenKey is false. Later calls just return true.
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

    static public void setHrAvailable( boolean pHrAvailable) {
        // sHaveNewAvalible is only ever set here, never cleared, and only an actual change of
        // value sets it. Calling a setter again with the current value leaves it alone. Every
        // setAvailable setter follows this pattern.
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
     * Packs sensor availability into one int, one bit per source: cadence 0, HR 1, power 2,
     * temperature 3, power effect 4, smoothness 5, Mo 6, Sus 7, Shift 8, Light 9, FEC 10, GPS 11,
     * sensor speed 12, wind 13, radar 14, cycling dynamics 15, running dynamics 16, Stryd 17,
     * virtual race 18, waypoints 19, core temp 20, tire 21. The statements are not in bit order,
     * so check the shift and not the position when adding one. For example, cadence + HR + GPS
     * gives 1 + 2 + 2048 = 2051. Readers decode these positions, so existing bits must keep their
     * meaning.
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
        flags |= (sVirtualRaceAvalible || (sVRManager != null)) ? (1<<18) : 0;
        flags |= isCoreTempAvailable() ? 1 << 20 : 0;
        flags |= isTireAvailable() ? 1 << 21 : 0;
        // Bit 19 needs either the virtual race flag or a manager that has waypoints. The && keeps
        // haveWaypoints from being called while sVRManager is null. Bit 18 only needs the flag or
        // a manager.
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
}
