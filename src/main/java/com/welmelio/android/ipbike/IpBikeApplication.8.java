package com.welmelio.android.ipbike;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikeApplication extends Application implements TextToSpeech.OnInitListener {

	final private static Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

	static String sCachedSunRise;
	static String sCachedSunSet;
	private static boolean sPowerEffectAvailable = false;
	private static boolean sPowerSmoothnessAvailable = false;
	private static boolean sCyclingDynamicsAvailable = false;
	private static boolean sRunningDynamicsAvailable = false;
	private static boolean sRunningDynamicsStrydAvailable = false;
	private static boolean sHaveNewAvalible = false;

	private static int sTempMapUnlockTime = 4;
	public static int sLastLat = 0;
	public static int sLastLon = 0;
	private static boolean sPaceNotSpeed = false;
	public static Location sLastLocation = null;
	private static boolean sSdlEnabled = false;

	/**
	 * This copies until read returns 0 or less, then closes both streams, including the caller's
	 * src. Errors are logged and reported, never thrown, so the caller cannot tell that a copy
	 * failed.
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
	 * The caller's dst stream is closed when the copy finishes.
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
	 * src must exist, otherwise only an error is logged. An existing dst is overwritten.
	 */
	public static void copyFile(File src, File dst) {
		Logger.debug("IpBikeApplication::copyFile \nfrom :{}\n  to :{}", src, dst);
		try {
			if ((null != src) && (null != dst) && (src.exists())) {
				FileInputStream inStream = new FileInputStream(src);
				FileOutputStream outStream = new FileOutputStream(dst);
				FileChannel inChannel = inStream.getChannel();
				FileChannel outChannel = outStream.getChannel();
				// The whole source length is requested in one transfer starting at offset 0 of
				// dst.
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
		}
	}

	/**
	 * This purges the SqlTileWriter tile database on a worker thread. The string argument is only
	 * logged.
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

			tileWriter.onDetach();

			Logger.debug("SqlTileWriter cache purge {}", purged);
			long etime = SystemClock.elapsedRealtime();
			Logger.info("SqlTileWriter cache purge took :{}ms", (etime - stime));
			return null;
		}

	}

	/**
	 * This deletes a whole directory tree on a worker thread, so a large cache does not block the
	 * UI.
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

	static SunriseSunsetCalculator sCalculator = null;

	public static boolean isDeveloper() {
		return sAttackpointUploadUsername.equals("devuser");
	}

	int delete_count = 0;

	public boolean DeleteDirectory(File FilePath) {
		boolean success;
		if (null != FilePath) {
			// This counts the entries removed by this call only, because it is reset on each call.
			delete_count = 0;
			deleteFiles(FilePath);
			Logger.info("delete :{} deleted files count :{}", FilePath.getAbsolutePath(), delete_count);
			// This only succeeds if deleteFiles emptied the directory. The return value reflects
			// the top directory alone.
			success = FilePath.delete();
		} else {
			success = false;
		}
		return success;
	}

	public void deleteFiles(File FilePath) {
		File root = FilePath;
		File[] files = root.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Recursing first empties a subdirectory so its own delete below can succeed.
				if (files[i].isDirectory()) {
					deleteFiles(files[i]);
				}
				try {
					// The matching content-provider entry is removed too. A URI the resolver
					// rejects is ignored, and the file is still deleted from disk.
					Uri uri = Uri.fromFile(files[i]);
					getContentResolver().delete(uri, null, null);

				} catch (IllegalArgumentException e) {
				}
				files[i].delete();
				// This counts every attempt, whether or not the delete succeeded.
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
		// The flag is sticky. Any real change sets it, and only setCheckNewDataType clears it.
		// Setting the same value again leaves it as it was.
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

	public static void setCheckNewDataType() {
		sHaveNewAvalible = false;
	}

	public static boolean isCheckNewDataType() {
		return sHaveNewAvalible;
	}

	public static String sAttackpointUploadUsername;
	private static String sTrainingStageBuchUploadUsername;
	private static String sVeloheroUploadUsername;
	private static String sVeloheroUploadPassword;
	private static String sVeloheroUploadSso;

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

	private static String sTrainingStageBuchUploadPassword;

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
		if ((null != file) && (file.exists())) {
			// The file is moved under a new .bak temp name, so its original name is free at once.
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
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pContext);
		CustomLanguage.setLanguage(pContext, sharedPref.getString("key_language_override", ""));
	}

	/**
	 * Wrapper class that sets language on this context
	 */
	public static class CustomLanguage {
		/**
		 * This is captured when the class is first loaded, which is before setLanguage can ever
		 * call Locale.setDefault. It therefore holds the default locale as it was before any
		 * override.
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
			// An empty code without force changes nothing. A forced empty code restores the locale
			// captured at class load.
			if ((aLanguageCode.equals("")) && (!aForceUpdate)) {
				// nothing to do
				return;
			}
			try {
				Locale newLocale = null;
				if ((aLanguageCode.equals("")) || (aLanguageCode.equals("system default")) || (aLanguageCode.equals("system_default"))) {
					newLocale = mOriginalLocale;
					Logger.trace("newLocale being set to :{}", newLocale);
				} else if ((aLanguageCode.contains("-r")) || (aLanguageCode.contains("-"))) {
					// The code splits on "-" or "-r", so "pt-rBR" and "pt-BR" both give language
					// "pt" and region "BR". A code with nothing after the dash throws, and the
					// catch below leaves the locale unchanged.
					String[] languageCodeParts = aLanguageCode.split("(\\-(r)?)");
					newLocale = new Locale(languageCodeParts[0], languageCodeParts[1]);
				} else {
					newLocale = new Locale(aLanguageCode);
				}
				if (null != newLocale) {
					Resources res = pContext.getBaseContext().getResources();
					// Change locale settings in the app.
					Configuration conf = res.getConfiguration();
					conf.locale = newLocale;
					res.updateConfiguration(conf, res.getDisplayMetrics());
					Logger.debug("setLanguage languageCode :{} forceUpdate :{} newLocale :{}", aLanguageCode, aForceUpdate, newLocale);
					// The process default is updated as well, so Locale-dependent formatting
					// outside these Resources follows the override.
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
		if (IpBikeApplication.sLastLocation != null) {
			com.luckycatlabs.sunrisesunset.dto.Location myLocation = new com.luckycatlabs.sunrisesunset.dto.Location(IpBikeApplication.sLastLocation.getLatitude(),
					IpBikeApplication.sLastLocation.getLongitude());

			sCalculator = new SunriseSunsetCalculator(myLocation, TimeZone.getDefault());
			sCalculator.getCivilSunriseCalendarForDate(Calendar.getInstance());
			sCachedSunRise = sCalculator.getOfficialSunriseForDate(Calendar.getInstance());
			sCachedSunSet = sCalculator.getOfficialSunsetForDate(Calendar.getInstance());
			// A day with no sunrise or sunset gives null from the calculator. It is stored as
			// empty so callers get a string.
			if (null == sCachedSunRise) {
				sCachedSunRise = "";
			}
			if (null == sCachedSunSet) {
				sCachedSunSet = "";
			}
			// This matches the initial value of sSrSsRefreshCounter.
			sSrSsRefreshCounter = 120;
		}
	}

	public static boolean isDark() {
		boolean ret = false;
		// sLastLat and sLastLon are stored as whole micro-degrees, so 51500000 becomes 51.5
		// degrees here.
		com.luckycatlabs.sunrisesunset.dto.Location myLocation = new com.luckycatlabs.sunrisesunset.dto.Location((double) sLastLat / 1000000.0, (double) sLastLon / 1000000.0);

		Calendar now = Calendar.getInstance();
		if (now != null) {
			sCalculator = new SunriseSunsetCalculator(myLocation, TimeZone.getDefault());
			Calendar sunriseCalendar = sCalculator.getCivilSunriseCalendarForDate(now);
			Calendar sunsetCalendar = sCalculator.getCivilSunsetCalendarForDate(now);

			if ((sunriseCalendar != null) && (sunsetCalendar != null)) {
				// It counts as dark before civil sunrise or after civil sunset. If either time
				// cannot be computed, this returns false.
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
	 * This counter is shared by getSunRiseTime and getSunSetTime, so every call to either one uses
	 * up one tick. A caller that reads both each time forces a recalculation every 60 pairs.
	 */
	static int sSrSsRefreshCounter = 60 * 2;

	public static String getSunRiseTime() {
		if (sCalculator == null) {
			setSunRiseSunSetTimes();
		}
		// The counter is only reset by a successful setSunRiseSunSetTimes. With no location it
		// keeps going down, and each call tries the calculation again.
		sSrSsRefreshCounter--;
		// Nulling the calculator makes the next getter call recompute the times for the current
		// date and location.
		if (sSrSsRefreshCounter <= 0) {
			sCalculator = null;
		}

		// This is null until a location has been seen. After that it is never null, though it may
		// be empty.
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
	 * This handler stores whichever default handler was in place when it was constructed, so
	 * crashes still reach that handler afterwards.
	 */
	public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultUEH;

		public MyUncaughtExceptionHandler() {
			this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}

		/*
		 * Logs the crash, switches away from Google maps if the crash came from there, then passes it on to the
		 * default handler.
		 */
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Logger.error("Local exception handler got crash", e);
			boolean googleMapsCrash = checkStackTraceForComponent(e, "com.google.maps.api.android.lib6.gmm6");
			if (googleMapsCrash) {
				Logger.error("Crash looks like Google maps");
				fixGoogleMapBug();
			}

			// The crash is always passed on, so normal crash handling and process exit still
			// happen after the preferences are written.
			this.defaultUEH.uncaughtException(t, e);
		}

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
						// The search stops at the first frame whose class name contains the
						// component. Only this throwable's own frames are checked, not its causes.
						if (fullClassName.contains(pComponent)) {
							ret = true;
							break;
						}
					}
				}
			}
			return ret;
		}

		private void fixGoogleMapBug() {
			Logger.warn("Fixing Google maps bug");
			Logger.warn("Deleting once known to of broken ZoomTables.data");
			Logger.warn("Changing default map source to not be Google");
			try {
				File oldZoom = new File(getFilesDir(), "ZoomTables.data");
				oldZoom.exists();

				// This writes to the "IpBikePrefs" file so the non-Google tile source and the
				// crash flag are in place on the next start.
				SharedPreferences.Editor editor = getSharedPreferences("IpBikePrefs", 0).edit();
				editor.putInt("mTileSource", 1);
				editor.putBoolean("GoogleMapsCrash", true);
				SharedPreferencesCompat.apply(editor);
			} catch (Exception e) {
				Logger.error("fixGoogleMapBug itself had an exception", e);
			}
		}
	}

	public enum MyMainState {
		IDLE, SERVICE_ON, TRIP_ACTIVE, TRIP_PAUSED;
	}

	public static boolean isPaceNotSpeed() {
		return sPaceNotSpeed;
	}

	public static void setPaceNotSpeed(boolean sPaceNotSpeed) {
		IpBikeApplication.sPaceNotSpeed = sPaceNotSpeed;
		// The value is mirrored into RecordItem so both copies stay in step. Setting only one of
		// them would let them disagree.
		RecordItem.sPaceNotSpeed = sPaceNotSpeed;
	}

	public static boolean isCallActive(Context context) {
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Only MODE_IN_CALL counts as a call here. Other audio modes return false.
		return manager.getMode() == AudioManager.MODE_IN_CALL;
	}

	public void clearCache() {
		// Tile sql caches
		new pergeCacheTask().execute("Mapsforge");

		// Mapsforge: move the cache aside and delete it in the background
		File oldfile = new File(org.osmdroid.config.Configuration.getInstance().getOsmdroidTileCache(), "Mapsforge");
		File newfile = new File(org.osmdroid.config.Configuration.getInstance().getOsmdroidTileCache(), "Mapsforge_old");
		if (oldfile.exists()) {
			// The cache is renamed first so "Mapsforge" is free straight away, while the old copy
			// is deleted in the background.
			oldfile.renameTo(newfile);
			new deleteCacheTask().execute(newfile);
		}

		// This flag tells the map screen to restart Mapsforge so it does not keep using the
		// removed cache.
		IpBikeBaseMapActivity.mForceMapsForgeRestart = true;
	}
}
