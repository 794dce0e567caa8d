/*
 * Builds and runs the app's settings screen. onCreate inflates the preference XML, adds
 * preferences generated at run time (range bins, plot style, upload sites, timed messages, speed
 * sliders and the map style menu), then removes entries that do not fit this device, its units,
 * its feature flags or the apps installed to open links. An intent action that names a preference
 * key narrows the screen to that one entry or group. While the screen is open,
 * onSharedPreferenceChanged keeps dependent items enabled or disabled, rebuilds the map style
 * menu, clears the map cache or closes the screen on a theme change. onPause saves the plot style
 * and rebuilds the active bin handler when range settings changed; speed values move between
 * stored floats and integer sliders through toScaledInt and fromScaledInt.
 */
package com.welmelio.android.ipbike;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.NewBinHandeler;
import com.welmelio.android.ipbike.plot.PlotItemsHolder;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.LongSummaryCheckBoxPreference;
import com.welmelio.android.utils.LongSummaryEditTextPreference;
import com.welmelio.android.utils.SeekBarPreference;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings activity that also implements the per-preference change listener, whose
 * onPreferenceChange range-checks three numeric keys.
 */
@SuppressWarnings("deprecation")
public class PreferencesFromXml extends PreferencesFromXmlBase implements Preference.OnPreferenceChangeListener {

	private static final Logger Logger = LoggerFactory.getLogger(PreferencesFromXml.class);

	/**
	 * Ids of the overlay checkboxes built by createRenderthemeMenu for the selected style. It
	 * stays null until the first menu is built, and a change to any key in it clears the map
	 * cache.
	 */
	protected TreeSet<String> mMapsforgeIds;

	protected Messenger mMessenger;

	protected Context mCtxt;

	/**
	 * Active plot style fetched in insertPlotPreference. onPause reloads and saves it, so it must
	 * be set before the activity can pause.
	 */
	PlotItemsHolder mPlotStyle;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every later step searches this inflated tree with findPreferenceByKey, so the XML must
		// be loaded before any insert or removal.
		addPreferencesFromResource(R.xml.preferences);

		// Generated preferences are added before the intent action narrows the screen, so a
		// narrowed view includes them as well.
		insertRangePreference();

		insertPlotPreference();

		insertOpenFitApiPreferences();
		insertMessagePreferences();
		insertMapZoomSpeedPreferences();
		insertSdlSpeedPreferences();
        if(!((IpBikeApplication)getApplication()).checkKeyPresent()) {
        	// key is not present remove the restore db preference.
        	Preference restore = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_restore_db));
    		PreferenceGroup misc = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_misc_preferences));
    		misc.removePreference(restore);
        }

		// Fix our weight pref according to units.
		if (IpBikeApplication.sWeightUnits == UnitsHelperBase.WeightUnit.KG) {
			// With KG units the pound entry goes; with any other unit the kilogram entry goes.
			// Either way exactly one rider weight entry stays in the personal group.
			Preference weightLb = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_rider_weight_lb));
			PreferenceGroup Personal = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_personal_settings));
			Personal.removePreference(weightLb);
		} else {
			Preference weightKg = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_rider_weight));
			PreferenceGroup Personal = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_personal_settings));
			Personal.removePreference(weightKg);
		}

		// The rider age preference is not offered.
		Preference yob = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_rider_age));
		PreferenceGroup Personal = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(),
                getString(R.string.key_personal_settings));
		Personal.removePreference(yob);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Directory and file selection are not offered on API 30 and above
			Preference browserPreference = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_set_osmdroid_directory));
			Preference fileSelectPreference = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_set_mapsforge_file));
			PreferenceGroup Pref = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_map_preferences));
			Pref.removePreference(browserPreference);
			Pref.removePreference(fileSelectPreference);
		}

		if (!IpBikeApplication.sHasPressureSensor) {
			// don't offer this if we dont have one
			Preference pressureReadingDelay = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_use_pressure_sensor_for_altitude));
			Preference pressureReadingRate = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_pressure_reading_rate));
			PreferenceGroup Pref = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_screen_preferences));
			Pref.removePreference(pressureReadingDelay);
			Pref.removePreference(pressureReadingRate);
		}
		if (IpBikeApplication.sSquareScreen) {
			// Square screens lose the full screen mode option from the feedback group.
			Preference fullScreenEnable = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_full_screen_mode));
			PreferenceGroup feedback = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_feedback_preferences));
			feedback.removePreference(fullScreenEnable);
		}
		// For external URI's if we can't resolve the URI than remove its menu
		// item
		if (!isUriAvailable(this, "fb://page/000000000000000")) {
			// Each external link stays only when some installed activity can open it with
			// ACTION_VIEW, as reported by isUriAvailable; otherwise its entry is removed from the
			// group that holds it.
			Preference facebookPage = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_facebook_page));
			PreferenceGroup support = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_support_preferences));
			support.removePreference(facebookPage);
		}
		if (!isUriAvailable(this, "http://app.strava.com/clubs/example-club")) {
			Preference stravaClub = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_strava_club));
			PreferenceGroup support = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_starva_preferences));
			support.removePreference(stravaClub);
		}
		if (!isUriAvailable(this, "https://runkeeper.com/elite?aff=AFFILIATE_ID")) {
			Preference runkeeperElite = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_runkeeper_elite_subscription));
			PreferenceGroup support = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_runkeeper_preferences));
			support.removePreference(runkeeperElite);
		}
		if (!isUriAvailable(this, "http://www.maker.example/cms/index.php?page=help")) {
			Preference pressureReadingDelay = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_usage_page));
			PreferenceGroup Pref = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_support_preferences));
			Pref.removePreference(pressureReadingDelay);
		}
		if (!isUriAvailable(this, "mailto:support@maker.example")) {
			Preference emailCompose = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_email_me));
			PreferenceGroup support = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_support_preferences));
			support.removePreference(emailCompose);
		}
		if (!isUriAvailable(this, "https://www.openandromaps.org/downloads")) {
			Preference maps = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_recommended_mapsforge_file_source));
			PreferenceGroup support = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_map_preferences));
			support.removePreference(maps);
		}
		// The min/max seconds default depends on the sensor: 8 with a pressure sensor, 16 without.
		// The altitude averaging record count default is always 8.
		SeekBarPreference mm = (SeekBarPreference) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_minmax_secs));
		int forDefault;
		if (IpBikeApplication.sHasPressureSensor) {
			forDefault = 8;
		} else {
			forDefault = 16;
		}
		mm.mySetDefaultValue(forDefault);
		SeekBarPreference ar = (SeekBarPreference) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_altavg_recs));
		ar.mySetDefaultValue(8);
		Logger.info("Setting default for key_minmax_secs {}", forDefault);
		// Remove remote button preferences for old sensor manager versions
		if (IpBikeApplication.sIpSensorManVersion < 103064) {
			Preference antPlusPrefs = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_remote_button_preferences));
			PreferenceGroup Pref = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_visual_preferences));
			Pref.removePreference(antPlusPrefs);
		}
		// Insert mapsforge theme style preferences
		if (IpBikeApplication.renderThemeStyleMenu != null) {
			// The style menu is built only when the application holds a render theme style menu,
			// because createRenderthemeMenu reads it unconditionally.
			Preference mapsforgePrefsGroup = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_mapsforge_rendering_settings));
			createRenderthemeMenu((PreferenceGroup) mapsforgePrefsGroup);
		}

		// On KitKat and later, getExternalFilesDirs gives one entry per storage volume with the
		// primary first. Earlier versions get a two-slot array with the primary directory in slot
		// 1, so the check below keeps the sdcard maps entry there whenever that directory is
		// non-null.
		File[] roots;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			roots = getExternalFilesDirs(null);
		} else {
			roots = new File[2];
			roots[1] = getExternalFilesDir(null);
		}
		// The sdcard maps entry is dropped when there is no second slot or that slot is null. For
		// example, a device with only internal storage returns one entry (length 1) and loses it.
		if (roots.length <= 1 || roots[1] == null) {
			Preference sdcardMaps = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_manage_sdcard_maps));
			PreferenceGroup mapsforgePrefsGroup = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_mapsforge_rendering_settings));
			mapsforgePrefsGroup.removePreference(sdcardMaps);
		}
		// The intent action, when set, is used as a preference key. A matching group has its
		// children moved to the top level after the screen is cleared, a matching non-group
		// preference is shown alone, and an action that matches no key leaves the full screen
		// untouched.
		String resetToScreen = getIntent().getAction();
		if (resetToScreen != null) {
			Logger.info("Starting down the hierarchy for :{}", resetToScreen);

			Preference pref = findPreferenceByKey(getPreferenceScreen(), resetToScreen);
			if (pref != null) {
				// Clear all and add this as top prefs
				getPreferenceScreen().removeAll();

				if (pref instanceof PreferenceGroup) {
					PreferenceGroup group = (PreferenceGroup) pref;
					for (int i = 0; i < group.getPreferenceCount(); i++) {
						Preference prefi = group.getPreference(i);
						if (prefi != null) {
							getPreferenceScreen().addPreference(prefi);
						}
					}

					// Remove single color plot preferences if we are doing
					// color editor
					if (resetToScreen.equals(getString(R.string.key_color_preferences))) {
						Logger.info("Removing some preferences for color preferences.");

						Preference colors = findPreferenceByKey(group, getString(R.string.key_text_single_color_enable));
						Preference color = findPreferenceByKey(group, getString(R.string.key_text_color));
						Preference colorBack = findPreferenceByKey(group, getString(R.string.key_color_background));
						Preference colorBorder = findPreferenceByKey(group, getString(R.string.key_color_border));

						// The four color entries are removed from the top-level screen, because
						// that is where the group's children were just added.
						getPreferenceScreen().removePreference(colors);
						getPreferenceScreen().removePreference(color);
						getPreferenceScreen().removePreference(colorBack);
						getPreferenceScreen().removePreference(colorBorder);
					}
				} else {
					// simple pref of just the page we want.
					getPreferenceScreen().addPreference(pref);
				}
			}
		}
		{
			// These initial enabled states repeat the rules applied again in
			// onSharedPreferenceChanged. Each block does nothing when a narrowed screen lacks one
			// of its preferences.
			Preference ttsPref = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_screen_file_select));
			CheckBoxPreference screenSpeechPref = (CheckBoxPreference) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_screen_based_tts));
			if ((ttsPref != null) && (screenSpeechPref != null)) {
				ttsPref.setEnabled(screenSpeechPref.isChecked());
			}
		}
		{
			Preference distPref = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_tts_feedback_distance));
			CheckBoxPreference timePref = (CheckBoxPreference) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_tts_time_interval));
			CheckBoxPreference enablePref = (CheckBoxPreference) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_tts_feedback_enable));
			// The distance trigger is enabled only when feedback is on and the time interval is
			// off. Enable checked with time unchecked enables it; any other combination disables
			// it.
			if ((distPref != null) && (timePref != null) && (enablePref != null)) {
				distPref.setEnabled(enablePref.isChecked() && !timePref.isChecked());
			}
		}

		initAttributes();

	}

	/**
	 * Writes the zoom speed, converted from the stored m/s value into rounded slider units, into
	 * shared preferences before the slider is created, so the new SeekBarPreference under that key
	 * opens on the current value. The slider is then appended to the map group.
	 */
	private void insertMapZoomSpeedPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// For example, a speed of 4.3 with a factor of 2 gives 8.6, which rounds to 9.
		int tempInt = toScaledInt(IpBikeApplication.sZoomMapSpeed, SpeedHelper.sToSpeedFactor);
		editor.putInt(getString(R.string.key_zoom_map_speed_in_units), tempInt);
		SharedPreferencesCompat.apply(editor);
		Logger.info("initiating map zoom from {}m/s to {}", IpBikeApplication.sZoomMapSpeed, tempInt);

		SeekBarPreference ascent = new SeekBarPreference(this, 1, 40, 5, 1, R.string.summary_zoom_map_speed_in_units);

		ascent.setDialogTitle(getString(R.string.title_zoom_map_speed_in_units));
		ascent.setKey(getString(R.string.key_zoom_map_speed_in_units));
		ascent.setTitle(getString(R.string.title_zoom_map_speed_in_units));
		ascent.setSummary(getString(R.string.summary_zoom_map_speed_in_units));
		ascent.setEnabled(true);
		PreferenceScreen cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_map_preferences));
		cur.addPreference(ascent);
	}

	/**
	 * Same pattern as the zoom slider, applied to the lower and upper speeds of speed dependent
	 * lighting. Both stored speeds are scaled and written first, then two sliders with those keys
	 * are appended to the lighting screen, min before max.
	 */
	private void insertSdlSpeedPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		int tempIntMin = toScaledInt(IpBikeApplication.sSdlMinSpeed, SpeedHelper.sToSpeedFactor);
		editor.putInt(getString(R.string.key_sdl_min_speed_in_units), tempIntMin);
		int tempIntMax = toScaledInt(IpBikeApplication.sSdlMaxSpeed, SpeedHelper.sToSpeedFactor);
		editor.putInt(getString(R.string.key_sdl_max_speed_in_units), tempIntMax);
		SharedPreferencesCompat.apply(editor);
		Logger.info("initiating sdl min speed from {}m/s to {}", IpBikeApplication.sSdlMinSpeed, tempIntMin);
		Logger.info("initiating sdl max speed from {}m/s to {}", IpBikeApplication.sSdlMaxSpeed, tempIntMax);

		SeekBarPreference minPref = new SeekBarPreference(this, 1, 99, 28, 1, R.string.summary_sdl_min_speed_in_units);
		minPref.setDialogTitle(getString(R.string.title_sdl_min_speed_in_units));
		minPref.setKey(getString(R.string.key_sdl_min_speed_in_units));
		minPref.setTitle(getString(R.string.title_sdl_min_speed_in_units));
		minPref.setSummary(getString(R.string.summary_sdl_min_speed_in_units));
		minPref.setEnabled(true);

		SeekBarPreference maxPref = new SeekBarPreference(this, 1, 99, 40, 1, R.string.summary_sdl_max_speed_in_units);
		maxPref.setDialogTitle(getString(R.string.title_sdl_max_speed_in_units));
		maxPref.setKey(getString(R.string.key_sdl_max_speed_in_units));
		maxPref.setTitle(getString(R.string.title_sdl_max_speed_in_units));
		maxPref.setSummary(getString(R.string.summary_sdl_max_speed_in_units));
		maxPref.setEnabled(true);

		PreferenceScreen cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_speed_dependent_lighting));
		cur.addPreference(minPref);
		cur.addPreference(maxPref);
	}

	/**
	 * Called when the activity will stop interacting with the user.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with saveSettings in insertPlotPreference. The plot style is reloaded and written
		// back on every pause, whether or not anything changed.
		mPlotStyle.loadSettings();
		mPlotStyle.save();
		// The flag was cleared in insertRangePreference, so a new active bin handler is built only
		// when range preferences changed during this visit.
		if (NewBinHandeler.havePrefsChanged()) {
			AllBinHandelers.SetActiveBinHandler(new AllBinHandelers(mApp, IpBikeApplication.sGlobalDatedStatsId));
		}
	}

	/**
	 * Check if URI can be handled via available applications or activities
	 *
	 * @param context
	 *            - Any context (e.g. current activity, application)
	 * @param uri
	 *            - uri to be checked.
	 * @return Return true if activity can handle the URI, false otherwise.
	 */
	public static boolean isUriAvailable(Context context, String uri) {
		// resolveActivity with no flags returns null when no activity matches the ACTION_VIEW
		// intent for the parsed URI, so false means nothing installed can open it.
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		return packageManager.resolveActivity(intent, 0) != null;
	}

	/**
	 * Adds three numbered blocks (i from 1 to 3) to the message settings screen. Each block has an
	 * enable checkbox plus message text and interval entries, and their keys, titles and summaries
	 * come from format strings filled with i.
	 */
	private void insertMessagePreferences() {

		// Loop through user timed message
		PreferenceScreen cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_message_settings));
		for (int i = 1; i <= 3; ++i) {
			// These are bound together as a block so lets do them here
			LongSummaryCheckBoxPreference timer = new LongSummaryCheckBoxPreference(this, null);
			String title = getString(R.string.title_timed_message_enable, "" + i);
			String key = getString(R.string.key_timed_message_enable, "" + i);
			String summary = getString(R.string.summary_timed_message_enable, "" + i);
			timer.setKey(key);
			timer.setTitle(title);
			timer.setSummary(summary);
			timer.setDefaultValue(false);
			cur.addPreference(timer);

			LongSummaryEditTextPreference active = new LongSummaryEditTextPreference(this, null);
			String atitle = getString(R.string.title_timed_message, "" + i);
			String akey = getString(R.string.key_timed_message, "" + i);
			String asummary = getString(R.string.summary_timed_message, "" + i);
			active.setDialogTitle(atitle);
			active.setKey(akey);
			active.setTitle(atitle);
			active.setSummary(asummary);
			// Messages start empty and intervals start at 0:30:00. Through the dependency on the
			// block's checkbox key, both entries are disabled while that checkbox is off.
			active.setDefaultValue("");
			cur.addPreference(active);

			// We can only set after it is added to the screen
			active.setDependency(key);

			LongSummaryEditTextPreference interval = new LongSummaryEditTextPreference(this, null);
			String ititle = getString(R.string.title_message_timer_interval, "" + i);
			String ikey = getString(R.string.key_message_timer_interval, "" + i);
			String isummarytitle = getString(R.string.summary_message_timer_interval, "" + i);
			interval.setDialogTitle(ititle);
			interval.setKey(ikey);
			interval.setTitle(ititle);
			interval.setSummary(isummarytitle);
			interval.setDefaultValue("0:30:00");
			cur.addPreference(interval);

			// We can only set after it is added to the screen
			interval.setDependency(key);

		}

	}

	/**
	 * Fills each range screen with bin preferences from AllBinHandelers. Gear, light and
	 * suspension screens are either filled or removed from the bike function group, depending on
	 * the matching application flag.
	 */
	private void insertRangePreference() {
		// Clearing the flag marks the start of this visit, so onPause reacts only to range edits
		// made while the screen was open.
		NewBinHandeler.setPrefsChanged(false);
		PreferenceScreen cur;
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_hr_ranges_preferences));
		AllBinHandelers.AddHrPreferences(cur, this);
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_power_ranges_preferences));
		AllBinHandelers.AddPowerPreferences(cur, this);
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_cadence_ranges_preferences));
		AllBinHandelers.AddCadencePreferences(cur, this);
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_speed_ranges_preferences));
		AllBinHandelers.AddSpeedPreferences(cur, this);
		if (IpBikeApplication.sShiftEnable) {
			cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_front_gear_preferences));
			AllBinHandelers.AddFrontGearPreferences(cur, this);
			cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_rear_gear_preferences));
			AllBinHandelers.AddRearGearPreferences(cur, this);
		} else {
			Preference frontGear = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_front_gear_preferences));
			Preference rearGear = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_rear_gear_preferences));
			PreferenceGroup BikeFunctionPref = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_bike_function_preferences));
			BikeFunctionPref.removePreference(frontGear);
			BikeFunctionPref.removePreference(rearGear);
		}
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_gearing_ranges_preferences));
		AllBinHandelers.AddGearingPreferences(cur, this);
		if (IpBikeApplication.sLightEnable) {
			cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_light1_ranges_preferences));
			AllBinHandelers.AddLight1Preferences(cur, this);
			cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_light2_ranges_preferences));
			AllBinHandelers.AddLight2Preferences(cur, this);
		} else {
			Preference light1 = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_light1_ranges_preferences));
			Preference light2 = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_light2_ranges_preferences));
			PreferenceGroup BikeFunctionPref = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_bike_function_preferences));
			BikeFunctionPref.removePreference(light1);
			BikeFunctionPref.removePreference(light2);
		}
		if (IpBikeApplication.sSusEnable) {
			cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_fork_ranges_preferences));
			AllBinHandelers.AddForkPreferences(cur, this);
			cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_shock_ranges_preferences));
			AllBinHandelers.AddShockPreferences(cur, this);
		} else {
			Preference fork = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_fork_ranges_preferences));
			Preference shock = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_shock_ranges_preferences));
			PreferenceGroup BikeFunctionPref = (PreferenceGroup) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_bike_function_preferences));
			BikeFunctionPref.removePreference(shock);
			BikeFunctionPref.removePreference(fork);
		}
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_incline_ranges_preferences));
		AllBinHandelers.AddInclinePreferences(cur, this);
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_wbalance_ranges_preferences));
		AllBinHandelers.AddWbalancePreferences(cur, this);

		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_air_speed_ranges_preferences));
		AllBinHandelers.AddAirSpeedPreferences(cur, this);
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_wind_speed_ranges_preferences));
		AllBinHandelers.AddWindSpeedPreferences(cur, this);
	}

	/**
	 * Loads the active plot style from the application context and hands it the axis, color and
	 * line width screens to fill.
	 */
	private void insertPlotPreference() {

		mPlotStyle = PlotItemsHolder.getActivePlotStyle(getApplicationContext());
		mPlotStyle.saveSettings();
		Logger.info("Inserting PlotItemsHolder for '{}'", mPlotStyle.getFileName());
		PreferenceScreen cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(),
				getString(R.string.key_trip_plot_control_preferences));
		mPlotStyle.AddAxisPreferences(cur, this);
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_color_preferences));
		mPlotStyle.AddColorPreferences(cur, this);
		cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_plot_width_preferences));
		mPlotStyle.AddLineWidthPreferences(cur, this);
	}

	/**
	 * The upload screen is filled from the application's open fit API site list.
	 */
	private void insertOpenFitApiPreferences() {

		PreferenceScreen cur = (PreferenceScreen) findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_upload_preferences));
		IpBikeApplication.getOpenFitApiSites().AddPreferences(cur, this);
	}

	/**
	 * Find a preference by its key, if not found return null Works over a PreferenceGroup so find preferences nested in sub groups.
	 */
	private Preference findPreferenceByKey(PreferenceGroup group, String key) {
		int i;
		Preference pref;
		// Searches depth-first in display order: each child is tested before its own subgroup is
		// searched, so the first match in that order wins. A subgroup with no match returns null
		// and the caller moves on to the next sibling.
		for (i = 0; i < group.getPreferenceCount(); ++i) {
			pref = group.getPreference(i);
			// A null child ends the search of this group only; the parent's loop carries on with
			// its remaining children.
			if (pref == null) {
				Logger.trace("findPreferenceByKey null pref i:{}", i);
				return null;
			}
			// hasKey skips preferences without a key, so getKey is only compared when a key
			// exists.
			if (pref.hasKey() && pref.getKey().equals(key)) {
				// found it
				return pref;
			}
			if (pref instanceof PreferenceGroup) {
				// Look in the sub group
				Preference fromGroup = findPreferenceByKey((PreferenceGroup) pref, key);
				if (fromGroup != null) {
					return fromGroup;
				}
			}
		}
		return null;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newVal) {
		// Each of the three keys is bounded to 0 through 100 by floatRangeCheck, whose result is
		// returned. Returning false makes the preference framework reject the new value, and every
		// other key is accepted.
		if (pref.getKey().contentEquals(getString(R.string.key_trip_minimum_distance))) {
			return floatRangeCheck(newVal, 0.0, 100.0);
		} else if (pref.getKey().contentEquals(getString(R.string.key_gap_positive_scale))) {
			return floatRangeCheck(newVal, 0.0, 100.0);
		} else if (pref.getKey().contentEquals(getString(R.string.key_gap_negative_scale))) {
			return floatRangeCheck(newVal, 0.0, 100.0);
		}
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		Logger.debug("onSharedPreferenceChanged key: {}", key);
		// The base class handles the change first. A null key names no preference, so nothing
		// below runs for it.
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if (key == null) {
			return;
		}

		// tts menu items
		if (key.contentEquals(getString(R.string.key_screen_based_tts))) {
			// The checkbox state is read from the stored value rather than from the checkbox view.
			Preference ttsPref = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_screen_file_select));
			Boolean enabled = sharedPreferences.getBoolean(key, false);
			ttsPref.setEnabled(enabled);
		} else if (key.contentEquals(getString(R.string.key_tts_time_interval)) || key.contentEquals(getString(R.string.key_tts_feedback_enable))) {
			// Applies the same distance rule as onCreate, rerun when either of the two checkboxes
			// changes.
			Preference distPref = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_tts_feedback_distance));
			CheckBoxPreference timePref = (CheckBoxPreference) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_tts_time_interval));
			CheckBoxPreference enablePref = (CheckBoxPreference) findPreferenceByKey(getPreferenceScreen(),
					getString(R.string.key_tts_feedback_enable));
			if ((distPref != null) && (timePref != null) && (enablePref != null)) {
				distPref.setEnabled(enablePref.isChecked() && !timePref.isChecked());
			}
		} else if (key.contentEquals(getString(R.string.key_match_distance))) {
			// match distance changed then clear the virtual race activity.
			IpBikeApplication.sVirtualRaceActivity = null;
			Logger.info("key_match_distance changed.  Clearing route_match");
		}
		// A changed mapsforge overlay option needs the map cache cleared.
		boolean forceClearMapCache = false;

		// mMapsforgeIds holds the overlay ids of the current style, so toggling any overlay
		// checkbox marks the cache for clearing.
		if (mMapsforgeIds != null) {
			if (mMapsforgeIds.contains(key)) {
				forceClearMapCache = true;
			}
		}
		// On a theme change exit preferences so the map reloads with the new theme.
		if (key.contentEquals(getString(R.string.key_set_mapsforge_theme_file)) || key.contentEquals(getString(R.string.key_set_mapsforge_default_theme))) {
			Logger.info("Change theme to exit preferences to get the map to reload and be ready for them again.");
			// finish only schedules the close; the rest of this method still runs for the same
			// key.
			this.finish();
		}

		// Map renderer style changed update the option menu
		if (IpBikeApplication.renderThemeStyleMenu != null && IpBikeApplication.renderThemeStyleMenu.getId().equals(key)) {
			// When the style list itself changes, the menu is rebuilt because the overlay
			// checkboxes belong to the selected style, and the cache is marked for clearing.
			Preference mapsforgePrefsGroup = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_mapsforge_rendering_settings));
			createRenderthemeMenu((PreferenceGroup) mapsforgePrefsGroup);
			forceClearMapCache = true;
		}
		// And clear the maps if the scaling factor for rendering changes
		if (key.contentEquals(getString(R.string.key_mapsforge_scale)) || forceClearMapCache) {
			// The purge runs for a scale change, an overlay toggle or a style change.
			Logger.info("doing cache perge for key :{}", key);
			mApp.clearCache();
		}
	}

	/**
	 * Rebuilds the mapsforge group. The scale, local maps, sdcard maps, theme file and default
	 * theme entries are kept and re-added in that order after everything is removed, followed by a
	 * style list and one checkbox per overlay of the selected style. With a null group the whole
	 * screen is cleared instead, keeping only the scale entry. Requires
	 * IpBikeApplication.renderThemeStyleMenu to be non-null.
	 */
	private void createRenderthemeMenu(PreferenceGroup tapPrefs) {
		// Remove old prefs
		if (tapPrefs != null) {
			Preference preserveProviderAttribution = findPreferenceByKey(tapPrefs, getString(R.string.key_mapsforge_scale));
			Preference restoreDefaultsPreference = findPreferenceByKey(tapPrefs, getString(R.string.key_set_mapsforge_theme_file));
			Preference emailSettsPreference = findPreferenceByKey(tapPrefs, getString(R.string.key_set_mapsforge_default_theme));
			Preference mapSelect = findPreferenceByKey(tapPrefs, getString(R.string.key_manage_local_maps));
			Preference sdcardMaps = findPreferenceByKey(tapPrefs, getString(R.string.key_manage_sdcard_maps));
			tapPrefs.removeAll();
			// Add them back in desired sorted order
			if (preserveProviderAttribution != null) {
				tapPrefs.addPreference(preserveProviderAttribution);
			}
			if (mapSelect != null) {
				tapPrefs.addPreference(mapSelect);
			}
			if (sdcardMaps != null) {
				tapPrefs.addPreference(sdcardMaps);
			}
			if (restoreDefaultsPreference != null) {
				tapPrefs.addPreference(restoreDefaultsPreference);
			}
			if (emailSettsPreference != null) {
				tapPrefs.addPreference(emailSettsPreference);
			}
		} else {
			Preference preserveProviderAttribution = findPreferenceByKey(getPreferenceScreen(), getString(R.string.key_mapsforge_scale));
			getPreferenceScreen().removeAll();
			if (preserveProviderAttribution != null) {
				getPreferenceScreen().addPreference(preserveProviderAttribution);
			}
		}

		// Create main render theme setup menu
		ListPreference stylePref = new ListPreference(this);

		Logger.info("createRenderthemeMenu Id {}", IpBikeApplication.renderThemeStyleMenu.getId());
		stylePref.setKey(IpBikeApplication.renderThemeStyleMenu.getId());
		stylePref.setTitle(R.string.title_map_style);

		// Find our langue
		String language = Locale.getDefault().getLanguage();

		// A non-empty sInitalLang overrides the device locale language used for all layer titles.
		if ((IpBikeApplication.sInitalLang != null) && (IpBikeApplication.sInitalLang.length() != 0)) {
			language = IpBikeApplication.sInitalLang;
		}
		Logger.info("createRenderthemeMenu language {}", language);
		int entryCount = 0;
		int index = 0;
		// Makes two passes over the same layer map. The first counts visible layers to size the
		// arrays, and the second fills titles and ids in the same iteration order, so entries[i]
		// and entryValues[i] describe the same layer. With three layers of which two are visible,
		// both arrays get length 2.
		Map<String, XmlRenderThemeStyleLayer> ourlayers = IpBikeApplication.renderThemeStyleMenu.getLayers();
		for (XmlRenderThemeStyleLayer xmlRenderThemeStyleLayer : ourlayers.values()) {
			if (xmlRenderThemeStyleLayer.isVisible()) {
				++entryCount;
				Logger.debug("Style: {}", xmlRenderThemeStyleLayer.getTitle(language));
			}
		}
		CharSequence[] entries = new CharSequence[entryCount];
		CharSequence[] entryValues = new CharSequence[entryCount];
		for (XmlRenderThemeStyleLayer xmlRenderThemeStyleLayer : ourlayers.values()) {
			if (xmlRenderThemeStyleLayer.isVisible()) {
				entries[index] = xmlRenderThemeStyleLayer.getTitle(language);
				entryValues[index] = xmlRenderThemeStyleLayer.getId();
				++index;
			}
		}
		stylePref.setEntries(entries);
		stylePref.setEntryValues(entryValues);
		stylePref.setEnabled(true);
		stylePref.setPersistent(true);
		stylePref.setDefaultValue(IpBikeApplication.renderThemeStyleMenu.getDefaultValue());
		// The list is attached before its value is read, because a persistent preference loads its
		// stored value when it joins the hierarchy.
		if (tapPrefs != null) {
			tapPrefs.addPreference(stylePref);
		} else {
			getPreferenceScreen().addPreference(stylePref);
		}

		// Fall back to the default layer if the stored value is unknown
		String selectedOption = stylePref.getValue();
		// When there is no stored id, or the stored id no longer names a layer, it falls back to
		// the id of the theme's default layer. That layer then supplies the summary and the
		// overlays.
		if ((selectedOption == null) || !IpBikeApplication.renderThemeStyleMenu.getLayers().containsKey(selectedOption)) {
			selectedOption = IpBikeApplication.renderThemeStyleMenu.getLayer(IpBikeApplication.renderThemeStyleMenu.getDefaultValue()).getId();
		}
		stylePref.setSummary(IpBikeApplication.renderThemeStyleMenu.getLayer(selectedOption).getTitle(language));

		if (mMapsforgeIds == null) {
			mMapsforgeIds = new TreeSet<String>();
		}
		// The set is emptied and refilled on every rebuild, so it only holds the overlay ids of
		// the style now selected.
		mMapsforgeIds.clear();
		for (XmlRenderThemeStyleLayer overlay : IpBikeApplication.renderThemeStyleMenu.getLayer(selectedOption).getOverlays()) {
			CheckBoxPreference overlayPref = new CheckBoxPreference(this);
			overlayPref.setKey(overlay.getId());
			mMapsforgeIds.add(overlay.getId());
			overlayPref.setPersistent(true);
			overlayPref.setTitle(overlay.getTitle(language));
			// Only apply the layer default when no such preference exists yet.
			if (findPreference(overlay.getId()) == null) {
				overlayPref.setChecked(overlay.isEnabled());
			}
			Logger.debug("option {} enabled {}", overlay.getTitle(language), overlay.isEnabled());
			if (tapPrefs != null) {
				tapPrefs.addPreference(overlayPref);
			} else {
				getPreferenceScreen().addPreference(overlayPref);
			}

		}
	}

	/**
	 * Request code matched in onRequestPermissionsResult; any other code is passed to the
	 * superclass.
	 */
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

	/**
	 * Builds one toast text from a title plus one line. If fine location is already granted, it
	 * shows the granted line at once; otherwise it shows the location line and requests the
	 * permission with the code above.
	 */
	private void checkPermissions() {
		List<String> permissionsNeeded = new ArrayList<String>();

		String outToast = getString(R.string.permisions_title);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
			outToast += "\n" + getString(R.string.permisions_location);
		} else {
			outToast += "\n" + getString(R.string.permisions_good);
			Toast.makeText(this, outToast, Toast.LENGTH_LONG).show();
		}

		if (!permissionsNeeded.isEmpty()) {
			Toast.makeText(this, outToast, Toast.LENGTH_LONG).show();
			requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
			Logger.info("PreferenceFromXml requesting permission");
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

			// Location counts as granted unless the results say otherwise, so an empty result
			// array still takes the granted path.
			Map<String, Integer> perms = new HashMap<String, Integer>();
			// Default ACCESS_FINE_LOCATION to granted
			perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
			// Fill with actual results from user
			for (int i = 0; i < permissions.length; i++) {
				// Results pair up by index: grantResults[i] belongs to permissions[i].
				perms.put(permissions[i], grantResults[i]);
			}
			// Check for ACCESS_FINE_LOCATION
			Boolean location = (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

			// On grant, the application reloads its global state.
			if (location) {
				// All Permissions Granted
				Logger.info("PreferenceFromXml got permission");
				((IpBikeApplication) this.getApplicationContext()).loadGlobalState();

			} else {
				// Permission Denied
				Toast.makeText(this, getString(R.string.permisions_location), Toast.LENGTH_SHORT).show();
				Logger.warn("PreferenceFromXml still need ACCESS_FINE_LOCATION");
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Inverse of toScaledInt up to rounding: 9 with factor 2 gives 4.5, not the 4.3 that was
	 * scaled. A zero factor yields infinity or NaN under float division rather than an exception.
	 */
	public float fromScaledInt(int scaled, float factor) {
		return ((float) scaled) / factor;

	}

	/**
	 * Rounds half away from zero: 0.5 is added to positive products and subtracted from negative
	 * ones before the int cast truncates. For factor 2, 4.3 gives 8.6 + 0.5 = 9.1, so 9; -4.3
	 * gives -9.1, so -9; 1.25 gives 2.5 + 0.5 = 3.0, so 3.
	 */
	public int toScaledInt(float val, float factor) {
		int intres;
		if (val < 0) {
			intres = (int) ((val * factor) - 0.5f);
		} else {
			intres = (int) ((val * factor) + 0.5f);
		}
		return intres;

	}

}
