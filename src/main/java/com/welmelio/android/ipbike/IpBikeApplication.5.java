package com.welmelio.android.ipbike;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.core.content.ContextCompat;
import com.welmelio.android.ipbike.map.IpStorageUtils;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
	 * This holds some global items
	 * 
	 * set up some global things. <br>
	 * 
	 */
	public class IpBikeApplication extends Application implements TextToSpeech.OnInitListener {

		private static final Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

		private static MyMainState sMainState = MyMainState.IDLE;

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
		private static int sPowerFTP = 300;
		public static int sBikeCP = 250;
		
		
		/**
		 * Saved as its ordinal under "sMainState" in IpBikePrefs and read back by index, so new
		 * states must go at the end; reordering or removing one changes which state a saved value
		 * restores.
		 */
		public enum MyMainState {
			IDLE,

			SERVICE_ON,

			TRIP_ACTIVE,

			TRIP_PAUSED
		}

		public void setUnitHelper() {
            // Passes the current values of these fields. Reassigning a unit field later has no
            // effect here until this is called again.
            UnitsHelperBase.setPrefs(getBikeWheelSizeMm(), sSpeedUnits, sAltitudeUnits, sInclineUnits, sTimeUnits, sTimeSep, sHrUnits, sTempUnits, sWeightUnits, sWbalUnits, sPowerUnit, sPressureUnits, sHrMax, sPowerFTP, sBikeCP);
		}

        protected static String sTimeSep = ":";

        protected static String sBikeWheelSize ="";

		/**
		 * Matches the default used when loading "sBikeWheelSize". Any value that does not parse
		 * falls back to it.
		 */
		private static int sBikeWheelSizeMm = 2070;

		private static boolean sHrPowerCadenceFlipperOn = true;

		private static boolean sTimeDistanceFlipperOn = true;
		
		private static boolean sTimeDistanceLarge = false;

		private static OpenFitApiSites sOpenFitApiSites=null;

		public static String sTrainingStageBuchUploadSso;

		private static String sVeloheroUploadSso;

		private static int sBikeId = 1;
		private static int sBikeTripId = 2;

		private static int sBikeDataStatsId = 0;

		public static int sGlobalDatedStatsId = 0;

		private static int sCurrentTripId = 0;

		private static int sCurrentLapId = 0;

		public static boolean sExternalStorageAvailable = false;

		public static boolean sExternalStorageWriteable = false;
		
		public static int sWheelRevs = 0;

		public static int sWheelRevsNextTarget = 100000;

		// Cache the last know good location.
		public static int sLastLat = 0;

		/**
		 * Microdegrees, like sLastLat. 0 together with sLastLat 0 means no cached location.
		 */
		public static int sLastLon = 0;
		
		public static boolean sGpsOnly = false;
		
		public static boolean sHasAnt = false;
		
		public static boolean sHasPressureSensor = false;

		public static String sRouteFile = "";

		public static boolean sStopHint = false;
		
		public static boolean sDoneNoSDWarning = false;
		
		public static String sWorkoutFile = "";
		
		public static int sOrientation = Configuration.ORIENTATION_UNDEFINED;
		
		public static boolean sSeenKey = false;

		public static int sPortraitScreenIndex = 0;

		public static int sLandscapeScreenIndex = 0;

		// filenames for Mapsforge stuff.
		public static String sMapsForgeFile = null;

		public static String sMapsForgeThemeFile = null;

		public static String sTtsScreenFile = null;

		public static String sPlotStyleFile = null;

		public static String sSaveAsDirectory = null;

        public BroadcastReceiver mExternalStorageReceiver;

        public static boolean sNoBtleBeta = false;

		public static boolean sDoneAntPrompt = false;
		
		public static boolean sSquareScreen = false;

        /**
         * String that contains the full path to osmdroids cache storage.
         */
        public static String sFullOsmdroidPath = null;

        private static boolean sSdlEnabled = false;

		/**
		 * Parse a time string of the form [[h:]m:]s into seconds.
		 */
		static int getTimeSecsFromString(String s) {
			Logger.trace("getTimeSecsFromString input :'{}'", s); //$NON-NLS-1$
			int secs = 0;
			try {
				// The limit of 100 keeps trailing empty parts, so "5:" yields parts "5" and "".
				// The empty last part is read as 0 seconds and the 5 as minutes, giving 300.
				String[] parts = s.split(":", 100); //$NON-NLS-1$
				if (parts != null) {
					// Parts are read from the right: the last is seconds, then minutes, then
					// hours; anything further left is ignored. For example "1:02:03" gives 3 +
					// 2*60 + 1*3600 = 3723, and "90" alone gives 90. Any exception, including null
					// input, is logged and the sum reached so far is returned.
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
			SharedPreferences tempPref = getSharedPreferences("IpBikePrefs", MODE_PRIVATE); //$NON-NLS-1$
			// Indexes values() with the saved ordinal. It only round-trips while the enum order
			// stays as written, and the default 0 restores IDLE.
			sMainState = MyMainState.values()[tempPref.getInt("sMainState", 0)];
			sBikeTripId = tempPref.getInt("sBikeTripId", 2);
			sBikeId = tempPref.getInt("sBikeId", 1);
			sBikeDataStatsId = tempPref.getInt("sBikeDataStatsId", 0);
			sCurrentTripId = tempPref.getInt("sCurrentTripId", 0);
			sCurrentLapId = tempPref.getInt("sCurrentLapId", 0);
			sWheelRevs = tempPref.getInt("sWheelRevs", 0);
			sWheelRevsNextTarget = tempPref.getInt("sWheelRevsNextTarget", 100000);
			sBikeWheelSize = tempPref.getString("sBikeWheelSize", "2070");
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
			sLastLat = tempPref.getInt("sLastLat", 0);
			sLastLon = tempPref.getInt("sLastLon", 0);
			// A stored position of exactly 0,0 is taken to mean "nothing cached", so the last GPS
			// fix is tried instead.
			if (sLastLat == 0 && sLastLon == 0) {
				// no cached location so try the last known gps one
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null
						&& ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
					try {
						Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (lastKnownLocation != null) {
							// Positions are kept as integer microdegrees, so a latitude of 51.5 is
							// stored as 51500000.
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
			if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
				String osmdroidPath = sFullOsmdroidPath;
				// The osmdroid tile cache is moved only when a path is saved, differs from the
				// current cache and, below, is writable.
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
						org.osmdroid.config.Configuration.getInstance()
								.save(this, PreferenceManager.getDefaultSharedPreferences(this));
					} else {
						Logger.error("osmdroid selected path not writable for :{}", osmdroidDir.getPath());
						// An unwritable path is blanked in the saved preferences, so the next load
						// does not try it again. The static field still holds the old value for
						// this run.
						SharedPreferences.Editor prefEditor = tempPref.edit();
						prefEditor.putString("sFullOsmdroidPath", "");
						SharedPreferencesCompat.apply(prefEditor);
					}
				}
			}
			// This is set on every load regardless of the tile cache branch above.
			org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.welmelio.android.ipbike");
			sGlobalDatedStatsId = tempPref.getInt("sGlobalDatedStatsId", 0);
			// Built last, after every stored preference has been read into the static fields.
			sOpenFitApiSites = new OpenFitApiSites(this);
		}

		public static int getAge(String dateString) {
			Calendar dateOfBirth = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
		
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
			try {
				// If the parse fails, dateOfBirth keeps the current time, so the result is 0.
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
			// The state claims the service is running, but it is not. The state is reset to IDLE
			// and a new file number is taken, so the next trip does not reuse the old number. The
			// reset state is saved immediately so a restart does not repeat this.
			if( ( ( sMainState == MyMainState.SERVICE_ON ) || ( sMainState == MyMainState.TRIP_ACTIVE ) ) && ( !isMyServiceRunning() )  ) {
				Logger.warn("BaseLoadState service not running when it should be {}",sMainState.toString()); //$NON-NLS-1$
				sMainState = MyMainState.IDLE;
				IncremenTripNumber();
				SharedPreferences tempPref = getSharedPreferences("IpBikePrefs", MODE_PRIVATE); //$NON-NLS-1$
				SharedPreferences.Editor prefEditor = tempPref.edit();
				prefEditor.putInt("sMainState", sMainState.ordinal()); //$NON-NLS-1$
				SharedPreferencesCompat.apply(prefEditor);
			}
		}

		public static int MyStringToInt(String s, int dflt ) {
			int tempInt= dflt;
			try {

				// Integer.valueOf does not trim, so " 5" or "5.0" returns dflt. An empty string
				// also gives dflt, but is logged only at debug level.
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

		public static float MyStringToFloat(String s, float dflt) {
			float tempFloat = dflt;
			try {
				
				// Commas become dots so "2,5" parses as 2.5. A value with both separators, such as
				// "1,234.5", becomes "1.234.5", fails to parse and returns dflt.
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
			boolean canuse = false;
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				sExternalStorageAvailable = sExternalStorageWriteable = true;
				// The availability flags follow the mount state only. The return value also needs
				// a temp file to be creatable, so the flags can be true while this returns false.
				canuse = true;
				File myTempFile = GetNewTempFile("test", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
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
			mExternalStorageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.info("Storage: {}", intent.getData()); //$NON-NLS-1$

					CheckSdCard();

				}
			};
			// Cleared so the no-SD-card warning can be shown again for this watch period.
			sDoneNoSDWarning = false;
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			registerReceiver(mExternalStorageReceiver, filter);
			// Checks once straight away so the flags are correct before any mount or removal
			// broadcast arrives.
			CheckSdCard();
		}

		void stopWatchingExternalStorage() {
			// Must only be called after startWatchingExternalStorage. unregisterReceiver throws
			// for a receiver that was never registered.
			unregisterReceiver(mExternalStorageReceiver);
		}

		public File GetScreenFile(String extension, String name,
				boolean portraite) {
			File file = null;
			File baseDir = null;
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
			// Default screen files are copied only when the directory is first created. An
			// existing directory, even an empty one, is left as it is.
			if (!baseDir.exists()) {
				if (baseDir.mkdirs()) {
					Logger.debug("mkdirs true :{}", baseDir.getPath());
					AssetManager asmg = getAssets();
					String[] names = null;
					String srcDir;
					// A square screen takes priority over orientation. Otherwise the asset folder
					// depends on orientation, ANT availability and the pressure sensor.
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
					for (int i = 0; i < names.length; i++) {
						copyInitalFile(baseDir, srcDir, names[i]);
					}
					// Build a screen list file
					File[] dirList = baseDir.listFiles();
					// By now baseDir exists, so this call skips the copy step and just returns a
					// file name.
					file = GetScreenFile(".txt", "screens_list",
							isPortrait());
					try {
						FileOutputStream out = new FileOutputStream(file,
								false);
						out.write("[".getBytes());
						// Despite its name, this is true once an item has been written. A comma
						// goes before every later item, giving for example ["a.txt","b.txt"].
						boolean first = false;
						for (int i = 0; i < dirList.length; i++) {
							// The list file itself is never listed, even if it already exists.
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
				if (name == null) {
					filename = "default";
				} else {
					filename = name;
				}
				file = new File(baseDir, filename + extension);
				// With no name, the first unused name of the series default, default_1, default_2
				// and so on is returned, each followed by the extension.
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
				// Callers get null when the directory neither existed nor could be created.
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

		public void copyInitalFile(File baseDir, String srcDir, String fileName) {
			String srcName = srcDir + File.separator + fileName;
			Logger.info("copyInitalFile :{}", srcName);
			AssetManager asmgr = getAssets();
			InputStream myInput;
			OutputStream myOutput;
			try {
				myInput = asmgr.open(srcName);

				int length = 0;
				// The copied file is saved under its translated, localized name, not the asset
				// name.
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

				// The copy loop stops when read returns 0 or -1.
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
				AnaliticsWrapper.caughtExceptionHandeler(e,"IpBikeApplication",  //$NON-NLS-1$
						"copyInitalFile", new String[] { "filename :"  //$NON-NLS-1$ //$NON-NLS-2$
								+ fileName });
			}

		}
		
		public String getTranslatedFileName(String inStr) {
			// Parallel to ids below. Both arrays must keep the same length and order, or names map
			// to the wrong string.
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
				// Only the text before the first dot is matched, case-insensitively, and the piece
				// after it is kept. For example "Map-Only.txt" becomes the localized map-only name
				// plus ".txt". A matching name with no dot throws, and the input is returned
				// unchanged.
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

		public static String getDateTimeFileExtension() {
			java.util.Date now = new Date();
			SimpleDateFormat formatter = null;
			String extention = ""; //$NON-NLS-1$
			// Uses only digits and hyphens, so the result is valid in file names. It sorts in time
			// order and uses the default time zone.
			formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); //$NON-NLS-1$
			extention += formatter.format(now);
			return extention;
		}

		public void deleteFile(File fileToDel) {
			// A null or missing file is only logged. Only a failed delete is reported as an error.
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

		private static int sLoggingFileNumber = 0;

		/**
		 * 
		 * increment the sLoggingFileNumber
		 * store sLoggingFileNumber so that it survives a reboot
		 */
		public void IncremenTripNumber() {
			sLoggingFileNumber++;
			Logger.debug("IncremenTripNumber new :{}", sLoggingFileNumber); //$NON-NLS-1$
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// The file number is stored as a string in the default preferences, not in
			// IpBikePrefs.
			editor.putString(getString(R.string.key_file_number),
					"" + sLoggingFileNumber); //$NON-NLS-1$
			SharedPreferencesCompat.apply(editor);
		}

	}
