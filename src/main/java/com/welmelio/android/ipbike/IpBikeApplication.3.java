package com.welmelio.android.ipbike;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.AntSupportChecker;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.util.HashMap;
import java.util.Locale;
import org.openintents.distribution.MarketUtils;
import org.slf4j.LoggerFactory;

// Application class holding the global flags, their lifetime is the same as the app
public class IpBikeApplication extends Application implements TextToSpeech.OnInitListener {
	final private static org.slf4j.Logger Logger = LoggerFactory.getLogger(IpBikeApplication.class);

	/**
	 * URI for the MapsForge theme  file
	 */
	public static String sMapsForgeThemeFile = null;

	/**
	 * The shared text to speech engine.
	 */
	protected static TextToSpeech sTts = null;

	/**
	 * What we are currently doing. 
	 */
	private static MyMainState sMainState = MyMainState.IDLE;

	/**
	 * User tts enabled preference true user is allowing tts.
	 */
	protected static boolean sTtsEnabled = true;

	/**
	 * True tts started ok and startup complited. False don't use it.
	 */
	private static boolean sTtsAvalible = false;

	/**
	 * The wheel size for the calculation of speed.
	 */
	protected static String sBikeWheelSize = "";

	/**
	 * Flipper and size flags are kept only through saveGlobalState under their field names.
	 */
	private static boolean sHrPowerCadenceFlipperOn = true;

	private static boolean sTimeDistanceFlipperOn = true;

	private static boolean sTimeDistanceLarge = false;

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
	 * The last GPS fix lat.
	 */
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
	public static boolean sHasIpSensorManPackage = false;

	/**
	 * Revision code of IpSensorMan Package
	 */
	public static int sIpSensorManVersion = -1;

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
	 * The selected workout file
	 */
	public static String sWorkoutFile = "";

	/**
	 * Flag if screen is portrait
	 */
	public static boolean sIsPortrait = true;

	/**
	 * flag for orientation currently
	 */
	public static int sOrientation = 0;

	/**
	 * flag for has user seen key request for error display
	 */
	public static boolean sSeenKey = false;

	/**
	 * flag for last page selcted in portrait
	 */
	public static int sPortraitScreenIndex = 0;

	/**
	 * flag for last page selcted in landscape
	 */
	public static int sLandscapeScreenIndex = 0;

	/**
	 * The user defined TTS speech rate.
	 */
	public static int sTtsSpeechRate = 100;

	/**
	 * The user defined TTS pause time before speaking.
	 */
	public static int sTtsPauseTime = 0;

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

	/**
	 * Inital language.
	 */
	public static String sInitalLang = "";

	/**
	 * Full osmdroid path.
	 */
	public static String sFullOsmdroidPath = null;

 	/**
	 * Use as a toast gag switch.
	 */
	public static boolean sDisableToast = false;

	/**
	 * parameters for tts pitch etc string->string hash map
	 */
	private static HashMap <String, String>sTtsParams = null;

	private static boolean sSdlEnabled = false;

	/**
	 * Must be set before MyToast or KillToast is used; both dereference it.
	 */
	ToastHelper mToastHelper = null;
	/**
	 * The number of times to show the main info messages.
	 */
	public int mInfoCounter = 5;

	
	/**
	 * Calls the Market Application.
	 * @param apk_name	the name of the apk you want to start to download.
	 */
	public void doMarket(String apk_name) {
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
		// NEW_TASK is required when an activity is started from the application context rather
		// than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startSaveActivity(intent);
	}

	/**
	 * Start an activity from this non activity class.
	 */
	public void startSaveActivity(Intent intent) {
		try {
			this.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Passed as a long toast so the error shows even when toasts are gagged.
			MyToast((String) this.getResources().getText(R.string.oi_distribution_update_error),true);
			Logger.error("Error starting market activity.",e);
		}
	}

	/**
	 * Save the global state when paused.
	 */
	public void onPause() {
		// Application has no pause callback of its own; this runs only when a caller invokes it.
		saveGlobalState();
	}

	/**
	 * Reload the global state when resumed.
	 */
	public void onResume() {
		// Application has no resume callback of its own; this runs only when a caller invokes it.
		loadGlobalState();
	}

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        try {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Matched by the fully qualified class name string, so renaming or moving the
                // service class makes this always return false.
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
		if (sTts!= null) {
			Locale tts_locale = Locale.getDefault();
			if ((sInitalLang != null)&&(sInitalLang.length() > 0)){
				// The named system default values keep the device locale, not a locale built from
				// the preference text.
				if (sInitalLang.equals("")||sInitalLang.equals("system default")||sInitalLang.equals("system_default")) {
					tts_locale = Locale.getDefault();
					Logger.info("setTtsLanguage being set to default :{}",tts_locale);
				} else {
					// look for "en-r US"
					if (sInitalLang.contains("-r")||sInitalLang.contains("-")){
						// The optional "r" is dropped, so "en-rUS" and "en-US" both split into
						// language "en" and country "US".
						String[] lang_split = sInitalLang.split("\\-(r)?");
						tts_locale = new Locale(lang_split[0],lang_split[1]);
					} else {
						tts_locale = new Locale(sInitalLang);
					}
				}
			}

			if (tts_locale != null) {
				// The result starts negative, so an exception from setLanguage leaves it counting
				// as a failure below.
				int result = TextToSpeech.LANG_MISSING_DATA;
				try {
					result = sTts.setLanguage(tts_locale);
					// On the country-level result, retry with the bare language of the same
					// locale, for example "de_DE" becomes "de". Any negative result then falls
					// back to US English.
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
					AnaliticsWrapper.genericError("IpBikeApplication", "setTtsLanguage TTS setLanguage failed", new String[] {"result :"+result,"tts_locale :"+tts_locale}, 1);
				} else {
					// Speech is only attempted once this flag is true. This method is also the
					// only way the language override reaches the engine, because onInit always
					// starts from the device default.
					sTtsAvalible = true;
					Logger.info("TTS good to go. Rate :{} locale :{}",IpBikeApplication.sTtsSpeechRate,tts_locale);
				}
			}
		}
	}

	// Implements TextToSpeech.OnInitListener.
	@Override
	public void onInit(int status) {
		// A failed start, or an engine that was cleared meanwhile, marks speech as unavailable and
		// drops the engine, so a later talk call can start a new one.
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
			sTtsAvalible = false;
			sTts = null;
			Logger.error("Could not initialize TextToSpeech.");
			AnaliticsWrapper.genericError("IpBikeApplication", "onInit bad start", new String[] {"status :"+status,"sTts :"+sTts }, 1);
		}
		// Any engine that could not get a usable language is shut down. Exceptions are ignored so
		// that teardown cannot break this callback.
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
			if (txt != null) {
				// A long toast bypasses the toast gag; a gagged short toast is only logged.
				if (sDisableToast && !long_toast){
					Logger.info("disabled toast text : '{}'",txt);
				} else {
					final int duration;
					// A text of exactly 10 characters gets the short duration but the medium font
					// size below.
					if (txt.length() > 10) {
						duration = Toast.LENGTH_LONG;
					} else {
						duration = Toast.LENGTH_SHORT;
					}
					Resources r = getResources();
					final float f;
					// Sizes by length: under 10 characters is big, 10 to 39 is medium and 40 or
					// more is small. For example "Lap 3" is shown big for the short duration.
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
					// The size is given in px because getDimensionPixelOffset has already
					// converted the dimension to pixels.
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX,f); // in px size has been adjusted in the resources
					text.setBackgroundColor(0xFF0000C0);
					text.setTextColor(0xFFFFFFFF);
					text.setPadding(16,0,16,0);
					
					// the toast is made on the GUI thread
					(new Handler(this.getMainLooper())).post(new Runnable() {
						@Override
						public void run() {
							// mToastHelper starts null and must be assigned before any toast is
							// posted, or this runnable fails on the main thread.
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
			if (text != null) {
				// With speech enabled and no engine, for example after a failed onInit, a new
				// engine is requested before this text is spoken.
				if ((sTtsEnabled)&&(sTts == null)) {
					Logger.info("talk({})calling doStartTts()",text);
					doStartTts();
				}
				// No speech is produced while isCallActive reports a call, or until a language has
				// been set successfully.
				if ((sTtsAvalible)&&(sTtsEnabled)&&(sTts != null)&&(!isCallActive(this))) {
					try {
						// The setting is inverted into a rate multiplier: 100 gives 1.0 (normal),
						// 200 gives 0.5 (slower) and 50 gives 2.0 (faster).
						sTts.setSpeechRate(100f/sTtsSpeechRate);
						if (sTtsPauseTime != 0) {
							// The pause setting is in tenths of a second, so 5 gives 500 ms. The
							// silence flushes any earlier speech, and the text is queued behind it
							// with QUEUE_ADD so it does not flush the silence.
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
			if (text != null) {
				if ((sTtsEnabled)&&(sTts == null)) {
					Logger.info("talkNoFlush({})calling doStartTts()",text);
					doStartTts();
				}
				if ((sTtsAvalible)&&(sTtsEnabled)&&(sTts != null)&&(!isCallActive(this))) {
					try {
						sTts.setSpeechRate(100f/sTtsSpeechRate);
						if (sTtsPauseTime != 0) {
							// Both the silence and the text are added to the queue, so earlier
							// speech still plays first and this pause separates it from the new
							// text.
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
		// Each key is the field name. Any reader of "IpBikePrefs" must use the same keys and
		// types.
		final SharedPreferences.Editor pool_editor = this.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit();
		// The state is stored by its enum ordinal, so reordering or inserting MyMainState
		// constants changes what an already saved value means on the next load.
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
		long startTime = System.currentTimeMillis();
		// do we have ANT
		sHasAnt = AntSupportChecker.hasAntFeature(this) || AntSupportChecker.hasAntAddOn(this);
		// Flags are cleared before probing, so a package removed since the last load is no longer
		// reported.
		sHasAntUsbHostPackage = false;
		sHasUsbHost = false;
		sHasIpSensorManPackage = false;
		PackageManager pkgManager = getPackageManager(); 
		sHasUsbHost = pkgManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST); 
		try {
			pkgManager.getPackageInfo("com.dsi.ant.usbservice", PackageManager.GET_SIGNATURES);
			sHasAntUsbHostPackage = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		sHasBtle = false;
		// FEATURE_BLUETOOTH_LE exists only from API 18, so older devices always keep sHasBtle
		// false.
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
		// Bluetooth sensors are used only when the IpSensorMan package is present and there is no
		// ANT route, either built in or via the USB host package.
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
		sHasPressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		
		sSquareScreen = false;
		// The screen counts as square when width and height differ by less than 10 px: 480x489 is
		// square, 480x490 is not.
		if (metrics.widthPixels+10 > metrics.heightPixels && metrics.heightPixels+10 > metrics.widthPixels) {
			sSquareScreen = true;
			Logger.info("Screen looks square.  Watch styleing aplied.");
		}
		
		// An exactly square screen counts as portrait.
		sIsPortrait = metrics.heightPixels >= metrics.widthPixels;
		Logger.trace("Screen sIsPortrait {}  width {} height {}",sIsPortrait,metrics.widthPixels,metrics.heightPixels);

		// The post-decrement logs this line on the first five loads only, starting from a counter
		// of 5.
		if (mInfoCounter-- > 0) {
			Logger.info("IpBike version :{} IpSensorMan version :{} Have BTLE :{} On sdk :{} {} {}",sIpBikeVersion,sIpSensorManVersion,sHasBtle,android.os.Build.VERSION.SDK_INT,android.os.Build.MANUFACTURER,android.os.Build.MODEL);
		}
		// The language override is applied before the internal and user preferences are read and
		// the state is checked.
		doLangugePreferences();
		loadInternalPreferences();
		loadUserPerferences();
		checkStateErrors();

		final long endtime = System.currentTimeMillis();

		Logger.info("loadGlobalState took {}ms",(endtime - startTime));
	}

	private void doLangugePreferences() {
		final SharedPreferences ui_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// pick up inital language request
		String lang = ui_prefs.getString("key_language_override", "");
		// The language and TTS are only reapplied when the override changes. The field starts as
		// "", so an unset override does nothing on the first load.
		if (!lang.equals(sInitalLang)) {
			sInitalLang = lang;
			CustomLanguage.setLanguage(this, sInitalLang);
			// This does nothing while no engine exists; an engine started later gets only the
			// device default in onInit.
			setTtsLanguage();
		}
	}
}
