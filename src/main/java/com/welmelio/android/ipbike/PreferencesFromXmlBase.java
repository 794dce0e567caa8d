/*
 * Shared base for the app's XML-driven preference screens. It shows current values in list and
 * text summaries, reacts to each saved change by logging it, running side effects and sometimes
 * relaunching the screen, and offers range checks that subclasses can call from their abstract
 * onPreferenceChange. While resumed it listens to the shared preferences and registers a messenger
 * with the service talker, and onPause undoes both. Opening the remote-button screen starts a
 * static, broadcast-driven state machine (IDLE, WAITING_READY, WAITING_SENSOR, LISTENING,
 * IN_ERROR) that registers with the sensor manager service; onPause stops it. Static fields hold
 * the application, context and state so the static receiver and helpers can reach them.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.upload.HttpHelper;
import com.welmelio.android.ipbike.upload.LivetrackingUpdater;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.LongSummaryEditTextPreference;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.util.HashMap;

import org.openintents.distribution.DistributionLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PreferencesFromXmlBase extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
	Preference.OnPreferenceChangeListener {

	private static final Logger Logger = LoggerFactory.getLogger(PreferencesFromXmlBase.class);

    protected static final int MENU_DISTRIBUTION_START = 1;
    protected static final int DIALOG_DISTRIBUTION_START = 1;

    protected DistributionLibrary mDistribution;
    /**
     * When set, the next onResume clears it and finishes the activity without registering
     * anything, so one setting suppresses exactly one resume.
     */
    public static boolean SFinishActivityOnReturn = false;

	protected ServiceTalker mServiceTalker = null;
    /**
     * Static so the static IncomingHandler can reach it; every onCreate reassigns it.
     */
    protected static   IpBikeApplication mApp ;
    protected Activity mCtxt;
    public boolean mIpSensorManStarted = false;
    /**
     * Holds one of the five constants below and is shared by all instances. Only
     * StartRemoteControl, StopRemoteControl and sReceiver write it.
     */
    public static int sState = 0;
    public static final int IDLE = 0;
    public static final int WAITING_READY = 1;
    public static final int WAITING_SENSOR = 2;
    public static final int LISTENING = 3;
    public static final int IN_ERROR = 4;
    /**
     * Set together with IN_ERROR, either from the service's error extra or from a local string
     * resource.
     */
    public static CharSequence sErrorMsg;
    /**
     * Filled from the "bd_id" extra when a matching sensor event arrives, and only meaningful once
     * sState is LISTENING.
     */
    public static int sRemoteDbid;

    /**
     * The static remote-control methods and sReceiver register, unregister and start the service
     * through this context. onCreate must have run before StartRemoteControl is called.
     */
    public static Context sAppContext = null;
    protected Messenger mMessenger;
    public static IntentFilter sStatusIntentFilter;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAppContext = getApplicationContext();

        mCtxt = this;

        if (savedInstanceState != null) {
            savedInstanceState.getBoolean("mIpSensorManStarted", false);
        } else {
            mIpSensorManStarted = false;
        }

		IpBikeApplication.doLanguage(this);

        mApp = (IpBikeApplication) getApplicationContext();

        // Handed to the service talker on each resume so the service can post messages, such as
        // talking toasts, back into IncomingHandler.
        mMessenger = new Messenger(new IncomingHandler());

		mServiceTalker = new ServiceTalker(this);

        // The distribution library gets the menu and dialog id bases. onCreateDialog falls back to
        // it for any id it does not handle itself.
        mDistribution = new DistributionLibrary(this, MENU_DISTRIBUTION_START, DIALOG_DISTRIBUTION_START);
        mDistribution.setFirst(100, 100);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("mIpSensorManStarted", mIpSensorManStarted);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Recurses through categories and nested screens via initSummary. It needs the preference
	 * screen to be set already, because getPreferenceScreen() is dereferenced on every pass.
	 */
	public void initAttributes() {
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return mApp.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mApp.onOptionsItemSelected(this, item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Finishing here skips all registration for this resume. The flag is reset first so the
		// next instance resumes normally.
		if (SFinishActivityOnReturn) {
			SFinishActivityOnReturn = false;
			Logger.info("finishing Preference activity on resume");
			finish();
		} else {
			Logger.trace("onResume PreferenceScreen = {}",getPreferenceScreen().getKey());
			mServiceTalker.onResume();
			mServiceTalker.registerCurentActivity(mMessenger);
            mApp.onResume();
			// Registered only while resumed, so changes made while paused run none of the side
			// effects in onSharedPreferenceChanged.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.trace("onPause()");
		mServiceTalker.onPause();
        mApp.onPause();
        mServiceTalker.unRegisterCurentActivity();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// The remote-control registration lasts only while this activity is in the foreground.
		// Leaving the screen stops it and resets the flag so the next visit starts it again.
		if (mIpSensorManStarted) {
			StopRemoteControl();
			mIpSensorManStarted = false;
		}
	}

    @Deprecated
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Logger.trace("onPreferenceTreeClick preferenceScreen :{} preference :{}",
				preferenceScreen.getKey() ,preference.getKey());
		// Only the remote-button entry starts the remote. The flag blocks a second registration,
		// and it stays false when the start fails, so a later click retries.
		if (preference.getKey().equals(getString(R.string.key_remote_button_preferences))) {
			if (!mIpSensorManStarted ) {
				mIpSensorManStarted = StartRemoteControl();
			} else {
				Logger.info("Going to remote preference scree but IpSensorMan already going.");
			}
		}
		// Still delegated so the framework opens the nested screen whether or not the remote
		// started.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	// Starts IpSensorMan listening for the remote control
	static boolean StartRemoteControl() {
		Logger.trace("StartRemoteControl()");
        // A fresh filter is built on each start. It covers exactly the five actions that sReceiver
        // distinguishes.
        sStatusIntentFilter = new IntentFilter();
        sStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.ANT_READY");
        sStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.ANT_NOT_READY");
        sStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
        sStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT");
        sStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL");
        // Registered on the application context and exported so broadcasts sent by the separate
        // sensor manager service are delivered.
        sAppContext.registerReceiver(sReceiver, sStatusIntentFilter, Context.RECEIVER_EXPORTED);

		Intent registerIntent = new Intent("com.welmelio.android.IpAntMan.action.REGISTER_ANT");
        registerIntent.putExtra("api_version", 70656);
        registerIntent.putExtra("name","IpBike");
        // A null ComponentName means the service could not be started, which the branch below
        // treats as failure.
        ComponentName comp = IpBikeMainService.startIpSensorManService(sAppContext, registerIntent);
		// On failure the receiver is removed again so it is not left registered, and the state
		// becomes IN_ERROR with a message. The false return keeps mIpSensorManStarted false.
		if (comp == null) {
			Logger.warn("Failed to start AntPlusSensorManager");
            sState = IN_ERROR;
            sErrorMsg = sAppContext.getString(R.string.welmelio_apm_not_available);
			sAppContext.unregisterReceiver(sReceiver);
			return false;
		} else {
			Logger.info("AntPlusSensorManager is :{}",comp.flattenToShortString());
            // Stays here until sReceiver gets the ready notification and moves on.
            sState = WAITING_READY;
		}
		return true;
	}

    /**
     * Safe to call when the receiver is not registered: the IllegalArgumentException from
     * unregisterReceiver is logged and reported. The unregister request is still sent and the
     * state still returns to IDLE.
     */
    static void StopRemoteControl() {
        Logger.trace("StopRemoteControl()");
        try {
            sAppContext.unregisterReceiver(sReceiver);
        } catch (IllegalArgumentException ie) {
            Logger.warn("onStop unregisterReceiver error", ie);
			AnaliticsWrapper.caughtExceptionHandeler(ie,"PreferencesFromXmlBase","StopRemoteControl unregisterReceiver error",null);
        }
        Intent unregisterIntent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER_ANT");
        unregisterIntent.putExtra("name", sAppContext.getString(R.string.app_name));
        IpBikeMainService.startIpSensorManService(sAppContext, unregisterIntent);
        sState = IDLE;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// The platform can deliver a null key after clear(), and there is nothing to look up, so
		// the call returns without touching global state.
		if (key == null) {
			return;
		}

		// findPreference returns null for keys not on this screen. updatePrefSummary then matches
		// no instanceof branch and changes nothing.
		updatePrefSummary(findPreference(key));

		boolean needsRestart = false;
        String argument = null;

		// Log change to analytics
		String valueString = null;
		// Typed getters are tried in order boolean, float, int, long, string; each throws
		// ClassCastException when the stored type differs, so the first matching type wins. For
		// example, an int 5 makes getBoolean and getFloat throw, and getInt yields "5". A removed
		// key yields "false" from the first getter's default.
		try {
			valueString = "" + pref.getBoolean(key, false);
		} catch (ClassCastException cast) {
		}
		if (valueString == null) {
			try {
				valueString = "" + pref.getFloat(key, 0f);
			} catch (ClassCastException cast) {
			}
		}
		if (valueString == null) {
			try {
				valueString = "" + pref.getInt(key, 0);
			} catch (ClassCastException cast) {
			}
		}
		if (valueString == null) {
			try {
				valueString = "" + pref.getLong(key, 0);
			} catch (ClassCastException cast) {
			}
		}
		if (valueString == null) {
			try {
				valueString = pref.getString(key, "");
			} catch (ClassCastException cast) {
			}
		}
		// Keys containing "password" are logged without their value and never sent to analytics.
		if (!key.contains("password")) {
			HashMap<String, String> eventProp = new HashMap<>();
			eventProp.clear();
			eventProp.put("key", key);
			eventProp.put("value", valueString);
			AnaliticsWrapper.logEvent("PreferencesFromXmlBase_onSharedPreferenceChanged",eventProp);
			Logger.trace("onSharedPreferenceChanged :{} :{}",key ,valueString);
		} else {
			Logger.trace("onSharedPreferenceChanged :{}",key);
		}

		// The branches below test the key in order and only the first match runs. The exact-match
		// keys come before the substring families, so their order decides which handler sees a
		// key.
		if (key.contentEquals(getString(R.string.key_reset_preferences))) {
			// lets reset anything acumilated in the root preference dialog.
			if (pref.getBoolean(key, false)) {
				// they clicked ok lets do it.
				Logger.info("reseting all preferences");
				SharedPreferences.Editor mPrefEditor = PreferenceManager
						.getDefaultSharedPreferences(this).edit();
				mPrefEditor.clear();
                SharedPreferencesCompat.apply(mPrefEditor);
				// and the ones in IpBike Global Preferences.
				mPrefEditor = getSharedPreferences("IpBikePrefs", 0).edit();
				mPrefEditor.clear();
                SharedPreferencesCompat.apply(mPrefEditor);

				needsRestart = true;
			}
		} else if (key.contentEquals(getString(R.string.key_load_settings))) {
			// simple restart
			Logger.info("load settings will restart");
			needsRestart = true;
		} else if (key.contentEquals(getString(R.string.key_disable_hints))) {
			if (! pref.getBoolean(key, false)) {
				// lets show all hints again
				HintsManager.reEanbleAllHints(this);
			}
		} else if (key.contentEquals(getString(R.string.key_mapsforge_text_scale))) {
			// nuke the cache
			clearCache();
		} else if (key.contentEquals(getString(R.string.key_add_openfitapi_site))) {

			// A non-empty site is added to the site list and the relaunch intent gets the action
			// "key_" followed by the site name.
			String site = pref.getString(key,"");
			if ((site != null) && (site.length() > 0)) {
				needsRestart = true;
				IpBikeApplication.getOpenFitApiSites().addSite(site);
                argument = "key_"+site;
			}
		} else if (key.contains("key_delete_upload_target_")) {
			Logger.info("onSharedPreferenceChanged key :{}", key);
			boolean doit = pref.getBoolean(key,false);
			// Drops the first 25 characters, the length of "key_delete_upload_target_", when the
			// key starts with it. For example, "key_delete_upload_target_foo" gives "foo".
			String site = key.substring(25);
			// Removal happens only when the stored boolean is true and a site name remains; the
			// relaunch then targets the upload preferences screen.
			if ((doit) && (site != null) && (site.length() > 0)) {
				needsRestart = true;
				IpBikeApplication.getOpenFitApiSites().removeSite(site);
                argument = getString(R.string.key_upload_preferences);
			}
		} else if (key.contentEquals(getString(R.string.key_weight_units))) {
			Logger.info("onSharedPreferenceChanged key :{}", key);
            argument = getString(R.string.key_unit_preferences);
            needsRestart = true;
		} else if (key.contentEquals(getString(R.string.key_language_override))) {
			Logger.info("onSharedPreferenceChanged key :{}", key);
            argument = getString(R.string.key_visual_preferences);
            needsRestart = true;
		} else if (key.contentEquals(getString(R.string.key_lap_mode))) {
			Logger.info("onSharedPreferenceChanged key :{}", key);
			// Only mode "3" triggers a service message; the other modes need nothing here.
			String mode = pref.getString(key, "0");
			if (mode.equals("3")) {
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_POSITION_LAP_POSITION);
			}
		} else if 		(key.contentEquals(getString(R.string.key_custom_livetracking_password)) ||
						  key.contentEquals(getString(R.string.key_custom_livetracking_username)) ||
						  key.contentEquals(getString(R.string.key_custom_livetracking_base_address)) ) {
			Logger.info("onSharedPreferenceChanged key :{}", key);
			// All three values are reread whichever one changed. The check runs only when all are
			// non-empty and a connection exists, after the values are copied into the application
			// statics.
			String newUserName = pref.getString(getString(R.string.key_custom_livetracking_username), "");
			String newPassword = pref.getString(getString(R.string.key_custom_livetracking_password), "");
			String newAddress = pref.getString(getString(R.string.key_custom_livetracking_base_address), "");
			if ((newUserName.length() > 0)
					&& (newPassword.length() > 0)
					&& (newAddress.length() > 0)
					&& HttpHelper.haveInternetConnection(this)) {
				// Only if its non empty and internet.
				IpBikeApplication.sCustomLivetrackingUsername = newUserName;
				IpBikeApplication.sCustomLivetrackingPassword = newPassword;
				IpBikeApplication.sCustomLivetrackingBaseName = newAddress;
				Logger.info("Going to check Custom LiveTracking credentials");
				new CheckLoginTask().execute(Boolean.TRUE);
			} else {
				Logger.info("Not going to check Custom LiveTracking credentials");
			}
        } else if (key.contains(getString(R.string.key_hr_range))) {
            AllBinHandelers.HrPreferencesChange(key, pref.getInt(key, 254), this);
        } else if (key.contains(getString(R.string.key_power_range))) {
            AllBinHandelers.PowerPreferencesChange(key,pref.getInt(key, 2000),this);
        } else if (key.contains(getString(R.string.key_speed_range))) {
            AllBinHandelers.SpeedPreferencesChange(key, pref.getInt(key, 200), this);
        } else if (key.contains(getString(R.string.key_cadence_range))) {
            AllBinHandelers.CadencePreferencesChange(key, pref.getInt(key, 254), this);
        } else if ((key.contains(getString(R.string.key_front_gear)) && !key.contains("plot"))) {
            AllBinHandelers.FrontGearPreferencesChange(key, pref.getInt(key, 80), this);
        } else if ((key.contains(getString(R.string.key_rear_gear)) && !key.contains("plot"))) {
            AllBinHandelers.RearGearPreferencesChange(key, pref.getInt(key, 50), this);
        } else if ((key.contains(getString(R.string.key_light1_range)))) {
            AllBinHandelers.Light1PreferencesChange(key, pref.getInt(key, 100), this);
        } else if ((key.contains(getString(R.string.key_light2_range)))) {
            AllBinHandelers.Light2PreferencesChange(key,pref.getInt(key,100),this);
        } else if ((key.contains(getString(R.string.key_fork_range)))) {
            AllBinHandelers.ForkPreferencesChange(key, pref.getInt(key, 100), this);
        } else if ((key.contains(getString(R.string.key_shock_range)))) {
            AllBinHandelers.ShockPreferencesChange(key,pref.getInt(key,100),this);
        } else if ((key.contains(getString(R.string.key_incline_range)))) {
            AllBinHandelers.InclinePreferencesChange(key,pref.getInt(key,100),this);
        } else if ((key.contains(getString(R.string.key_gearing_range)))) {
            AllBinHandelers.GearingPreferencesChange(key,pref.getInt(key,33),this);
        } else if ((key.contains(getString(R.string.key_air_speed_range)))) {
            AllBinHandelers.AirSpeedPreferencesChange(key,pref.getInt(key,50),this);
        } else if ((key.contains(getString(R.string.key_wind_speed_range)))) {
            AllBinHandelers.WindSpeedPreferencesChange(key,pref.getInt(key,50),this);
        } else if ((key.contains(getString(R.string.key_wbalance_range)))) {
            AllBinHandelers.WbalancePreferencesChange(key,pref.getInt(key,60000),this);
		} else if (key.contentEquals(getString(R.string.key_zoom_map_speed_in_units))) {
			int speedPref = pref.getInt(key, 5);
			SharedPreferences.Editor mPrefEditor = pref.edit();
			// Int divided by float gives float division, so user units become m/s. For example,
			// with a factor of 3.6, a setting of 36 stores 10.0 m/s under the companion key.
			float speedInMs = speedPref / SpeedHelper.sToSpeedFactor;
			mPrefEditor.putFloat(getString(R.string.key_zoom_map_speed_ms), speedInMs);
			Logger.info("set map zoom from {} to {}m/s", speedPref, speedInMs);
            SharedPreferencesCompat.apply(mPrefEditor);
		} else if (key.contentEquals(getString(R.string.key_sdl_min_speed_in_units))) {
			// Same conversion as the map zoom speed, with a default of 28 user units.
			int minSpeedPref = pref.getInt(key, 28);
			SharedPreferences.Editor mPrefEditor = pref.edit();
			float minSpeedInMs = minSpeedPref / SpeedHelper.sToSpeedFactor;
			mPrefEditor.putFloat(getString(R.string.key_sdl_min_speed_ms), minSpeedInMs);
			Logger.info("set sdl min speed from {} to {}m/s", minSpeedPref, minSpeedInMs);
            SharedPreferencesCompat.apply(mPrefEditor);
		} else if (key.contentEquals(getString(R.string.key_sdl_max_speed_in_units))) {
			// Same conversion, with a default of 40 user units.
			int maxSpeedPref = pref.getInt(key, 40);
			SharedPreferences.Editor mPrefEditor = pref.edit();
			float maxSpeedInMs = maxSpeedPref / SpeedHelper.sToSpeedFactor;
			mPrefEditor.putFloat(getString(R.string.key_sdl_max_speed_ms), maxSpeedInMs);
			Logger.info("set sdl max speed from {} to {}m/s", maxSpeedPref, maxSpeedInMs);
            SharedPreferencesCompat.apply(mPrefEditor);
        }

		// Relaunches the screen by reusing its own intent, optionally with a new action naming the
		// sub-screen. Zero transitions on both sides of finish plus the no-animation flag keep the
		// swap from being seen.
		if (needsRestart) {
			Logger.info("restart preferences");
			Intent intent = getIntent();
            if (argument != null) {
                intent.setAction(argument);
            }
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
		// Runs after every non-null key, including the cases that just scheduled a relaunch.
		mApp.loadGlobalState();
	}

	/**
	 * Categories and nested screens are only walked. Each leaf gets its summary filled and this
	 * activity as change listener, so the subclass's onPreferenceChange can validate edits before
	 * they are saved.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else if (p instanceof PreferenceScreen) {
			PreferenceScreen pScr = (PreferenceScreen) p;
			for (int i = 0; i < pScr.getPreferenceCount(); i++) {
				initSummary(pScr.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
	        p.setOnPreferenceChangeListener(this);
		}

	}

	/**
	 * For each supported type, the summary up to and including its first newline is kept as the
	 * description and the rest becomes the current value. For example, "Units\nold" becomes
	 * "Units\n" plus the current-value label and the entry. A summary without a newline is left
	 * unchanged. The summary is expected to be a non-null String.
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			Logger.trace("updatePrefSummary key :{}",listPref.getKey());
			String curVal = (String) listPref.getSummary();
			int ind = curVal.indexOf("\n");
			if (ind != -1) {
				curVal = curVal.substring(0, ind + 1)
						+ getString(R.string.current_preference_value) + " "
						+ listPref.getEntry();
			}
			p.setSummary(curVal);
		}
		if (p instanceof LongSummaryEditTextPreference) {
			LongSummaryEditTextPreference textPref = (LongSummaryEditTextPreference) p;
			String curVal = (String) p.getSummary();
			int ind = curVal.indexOf("\n");
			if (ind != -1) {
				curVal = curVal.substring(0, ind + 1)
						+ getString(R.string.current_preference_value) + " "
						+ textPref.getText();
			}
			p.setSummary(curVal);
		}
        // The key-select variants append the value text without the current-value label.
        if (p instanceof KeySelectPreference) {
            KeySelectPreference keyPref = (KeySelectPreference) p;
            String curVal = (String) p.getSummary();
            int ind = curVal.indexOf("\n");
            if (ind != -1) {
                curVal = curVal.substring(0, ind + 1) + keyPref.getValueAsString(keyPref.getValue());
            }
            p.setSummary(curVal);
        }
        if (p instanceof RemoteKeySelectPreference) {
            RemoteKeySelectPreference keyPref = (RemoteKeySelectPreference) p;
            String curVal = (String) p.getSummary();
            int ind = curVal.indexOf("\n");
            if (ind != -1) {
                curVal = curVal.substring(0, ind + 1) + keyPref.getValueAsString(keyPref.getValue());
            }
            p.setSummary(curVal);
        }
    }

	@Override
	public abstract boolean onPreferenceChange(Preference pref, Object newValue);

    /**
     * Static, so it holds no activity reference and reaches the application through the static
     * mApp. Only talking-toast messages, carrying a Bundle with a "string" entry, are handled
     * here.
     */
    protected static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case IpBikeMainService.MSG_TALKING_TOAST: {
					Bundle b = (Bundle) msg.obj;
					String chars = b.getString("string");
                    mApp.talkingToast(chars,false);
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * newValue must be a String. Text that does not parse returns false after logging and
	 * reporting, with no toast. Both bounds are inclusive: with 1 to 10, "10" passes and "11"
	 * toasts the range error.
	 */
	public boolean intRangeCheck(Object newValue, int min, int max) {
		int iMin = min;
		int iMax = max;
		String txt = (String) newValue;
		int i = 0;
		try {
			i = Integer.valueOf(txt);
		} catch (Exception e) {
			Logger.warn("intRangeCheck error Val was :{}", newValue, e);
			String[] attributes = {"txt :"+txt, "min :"+min, "max :"+max};
			AnaliticsWrapper.caughtExceptionHandeler(e,"PreferencesFromXmlBase","intRangeCheck",attributes);
			return false;
		}
		if ((i < iMin) || (i > iMax)) {
			String error = txt + " " + getString(R.string.range_error)
					+ " " + iMin + " " + getString(R.string.range_error_to)
					+ " " + iMax;
			mApp.talkingToast(error,true);
			return false;
		}
		return true;
	}

	/**
	 * Unlike intRangeCheck, the upper bound is exclusive: with 0.0 to 1.0, "0.0" passes and "1.0"
	 * is rejected with a toast.
	 */
	public boolean floatRangeCheck(Object newValue, double min, double max) {
		double dMin = min;
		double dMax = max;
		String txt = (String) newValue;
		double i = 0.0;
		try {
			i = Double.valueOf(txt);
		} catch (Exception e) {
			Logger.warn("floatRangeCheck error Val was :{}", newValue, e);
			String[] attributes = {"txt :"+txt, "min :"+min, "max :"+max};
			AnaliticsWrapper.caughtExceptionHandeler(e,"PreferencesFromXmlBase","floatRangeCheck",attributes);
			return false;
		}
		if ((i < dMin) || (i >= dMax)) {
			String error = txt + " " + getString(R.string.range_error)
					+ " " + dMin + " " + getString(R.string.range_error_to)
					+ " " + dMax;
			mApp.talkingToast(error,true);
			return false;
		}
		return true;
	}

	/**
	 * Empty text is rejected with a toast that starts with the key, so the message names the key
	 * rather than its title.
	 */
	public boolean TextExistsCheck(String key, Object newValue) {
		String txt = (String) newValue;
		if (txt.length() > 0) {
			return true;
		}
		String error = key + " " + getString(R.string.not_empty_error);
		mApp.talkingToast(error,true);

		return false;
	}

	/**
	 * Dialog ids come from the application constants. Any id not listed goes to the distribution
	 * library.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case IpBikeApplication.NO_SD_CARD:
				// Records in the application static that the no-storage warning has been shown.
				// The OK listener is empty because the button dismisses the dialog by default.
				IpBikeApplication.sDoneNoSDWarning = true;
				builder.setMessage(R.string.no_sd_card_msg).setCancelable(false)
						.setTitle(R.string.no_sd_card_title)
						.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				return builder.create();

			case IpBikeApplication.APM_DIALOG:
				return new APMDialog(this);
			case IpBikeApplication.KEY_DIALOG:
				return new KeyDialog(this);
			case IpBikeApplication.APM_VERSION_DIALOG:
				return new APMVersionDialog(this);
			default:
				return mDistribution.onCreateDialog(id);
		}
	}

	/**
	 * The cache is renamed to a sibling directory first, freeing the original name at once, and
	 * the renamed copy is then deleted off the UI thread. Nothing happens when the directory does
	 * not exist.
	 */
	private void clearCache() {
		Logger.info("About to delete MapfForge cache");

		final File cacheDirectory =  new File(Environment.getExternalStorageDirectory(), "osmdroid/tiles/Mapsforge");
		final File countDirectory =  new File(Environment.getExternalStorageDirectory(), "osmdroid/tiles/Mapsforge_old");
		if (cacheDirectory.exists()) {
			cacheDirectory.renameTo(countDirectory);
			new deleteCacheTask().execute(countDirectory);
		}

		Logger.info("done delete MapfForge cache");
	}

    /**
     * Non-static so it can call getApplication on the enclosing activity. The directory to delete
     * is the first parameter.
     */
    private class deleteCacheTask extends AsyncTask<File, Void, Void>  {

		@Override
		protected Void doInBackground(File... params) {
            ((IpBikeApplication) getApplication()).DeleteDirectory(params[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
			Logger.trace("deleteCacheTask onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Void x) {
			Logger.trace("deleteCacheTask onPostExecute Done.");
		}
	}

    /**
     * The result is the mLogonOk field of a newly built updater. It is called from
     * CheckLoginTask's background thread.
     */
    private boolean doLoginCheck(Boolean test) {
        boolean ret;
        LivetrackingUpdater lt = new LivetrackingUpdater(this, test);
        ret = lt.mLogonOk;
        return ret;
    }

	/**
	 * The progress dialog is created on the UI thread before the work and dismissed after it.
	 * onPostExecute then toasts whether the credentials were accepted.
	 */
	private class CheckLoginTask extends AsyncTask<Boolean, Void, Boolean> {

        ProgressDialog pd;

		@Override
		protected Boolean doInBackground(Boolean... test) {
            return doLoginCheck(test[0]);
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mCtxt);
			pd.setTitle("");
			pd.setMessage(mCtxt.getString(R.string.progress_credentials_check));
			pd.setCancelable(true);
			pd.setIndeterminate(true);
			pd.setOwnerActivity(mCtxt);
			pd.show();
			Logger.trace("CheckLoginTask onPreExecute Done.");
		}

		@Override
		protected void onPostExecute(Boolean res) {
            // Any exception while dismissing the dialog or toasting is logged rather than thrown.
            try {
                pd.dismiss();
                Logger.info("done CheckLoginTask res :{}",res);
                String toast_string;
                if (res) {
                    toast_string = mApp.getString(R.string.credentials_ok);
                } else {
                    toast_string = mApp.getString(R.string.credentials_bad);
                }
                mApp.talkingToast(toast_string,true);
            } catch (Exception e) {
                 Logger.warn("CheckLoginTask onPostExecute error", e);
            }
            Logger.trace("CheckLoginTask onPostExecute Done.");
		}
	}

    /**
     * Static so it outlives the activity that registered it. It moves sState forward: ready leads
     * to a start-sensor request and WAITING_SENSOR, not-ready and receive timeouts lead to
     * IN_ERROR, and a sensor event of the wanted type leads to LISTENING.
     */
    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.welmelio.android.IpAntMan.note.ANT_READY")) {
                Logger.info("recieved ANT_READY");
                Intent remIntent = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                // The same type value 16 is sent here and checked on NEW_SENSOR_EVENT below, so
                // only sensors of the requested type move the state on.
                remIntent.putExtra("device_type",16 );
                remIntent.putExtra("device_id",16777216);
                IpBikeMainService.startIpSensorManService(sAppContext, remIntent);
                sState = WAITING_SENSOR ;
            } else if (action.equals("com.welmelio.android.IpAntMan.note.ANT_NOT_READY")) {
                sErrorMsg = intent.getStringExtra("error");
                sState = IN_ERROR;
                Logger.info("recieved ANT_NOT_READY :{}",sErrorMsg);
            } else if (action.equals("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT")) {
                String sensor = intent.getStringExtra("uri");
                int type = intent.getIntExtra("type", -1);
                // Events for other sensor types are only traced and leave the state unchanged.
                if (type == 16) {
                    sRemoteDbid = intent.getIntExtra("bd_id", 0);
                    Logger.info("recieved NEW_SENSOR_EVENT type :{} :{} :{}", type, sensor, sRemoteDbid);
                    sState = LISTENING;
                } else {
                    Logger.trace("recieved unwanted NEW_SENSOR_EVENT type :{} :{}", type, sensor);
                }
            } else if (action.equals("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT")) {
                Logger.info("recieved RX_TIMEOUT_EVENT");
                sState = IN_ERROR ;
                sErrorMsg = sAppContext.getString(R.string.remote_need_remote_in_IpSensorMan);
            } else {
                Logger.warn("Service Broadcast reciver unknowen action :{}", action);
            }
        }
    };
}
