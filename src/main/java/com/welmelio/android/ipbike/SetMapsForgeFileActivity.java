/*
 * Runs one file or settings action chosen by the data string of the intent that started it, then
 * finishes. Most actions open a file selector for a result. onActivityResult stores the picked
 * path in a static field on IpBikeApplication, saves global state, clears the cache for map, theme
 * and directory picks, and finishes. When the selector returns, onActivityResult runs before
 * onResume, so the got_result flag makes that second onResume finish instead of starting the
 * picker again. The default-theme and Google Fit actions finish at once without any picker.
 */
package com.welmelio.android.ipbike;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;

import org.openintents.distribution.FileMangerDialog;
import org.osmdroid.config.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetMapsForgeFileActivity extends IpBikeBaseActivity {
	private static final Logger Logger = LoggerFactory.getLogger(SetMapsForgeFileActivity.class);
	/**
	 * Set true in onActivityResult and never cleared here; onResume reads it so that returning
	 * from a picker ends the activity rather than repeating the action.
	 */
	private boolean got_result=false;

	/**
	 * Request code for loading a map.
	 */
	private static final int LOAD_MAP = 1;

    /**
     * Request code for the get file name dialog when user clicks on Load theme.
     */
    private static final int LOAD_THEME = 2;

    /**
     * Request code for the get file name dialog when user clicks on set osmdroid directory.
     */
    private static final int SET_DIRECTORY = 3;

    /**
     * Request code for the get file name dialog when user clicks on screen.
     */
    private static final int LAOD_TTS_SCREEN = 4;

    /**
     * Request code for the get file name dialog when user clicks on theme preference.
     */
    private static final int LOAD_THEME_PREFERENCE = 5;

    /**
     * Request code for the get file name dialog when user clicks on manage_local_maps.
     */
    private static final int MANAGE_LOCAL_MAPS = 6;

    /**
     * Request code for the get file name dialog when user clicks on manage_temp area.
     */
    private static final int MANAGE_TEMP = 7;

	/**
	 * Request code for the get file name dialog when user clicks on manage_all area.
	 */
	private static final int MANAGE_ALL = 8;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Nothing is started here; the action is chosen in onResume, which also runs when the
		// picker returns.
		Logger.trace("SetMapsForgeFileActivity");
	};

	private void defaultTheme() {
		Logger.debug("SetMapsForgeFileActivity setting default theme");

		// Clears the stored theme path and style menu, then saves and clears the cache before
		// finishing. No picker is shown, so no result will come back.
		IpBikeApplication.sMapsForgeThemeFile = "";
		IpBikeApplication.renderThemeStyleMenu = null;
		mApp.saveGlobalState();
		clearCache();
		// Sets the same static flag that a pick made through the theme-preference route sets in
		// onActivityResult.
		PreferencesFromXmlBase.SFinishActivityOnReturn = true;
		finish();

	}

	private void clearGoogleFitIds() {
		Logger.info("Clearing GoogleFit Id's");
		// Each name forms a key with the GoogleFitDataSourceId_ prefix; for example
		// IpBike_hr_sample gives GoogleFitDataSourceId_IpBike_hr_sample. All 14 keys are removed
		// in one editor batch.
		String[] mask = {"IpBike_activity_segment", "IpBike_calories_expended", "IpBike_activity_summary",
						 "IpBike_speed_summary", "IpBike_hr_summary", "IpBike_power_summary", "IpBike_location_bbox_summary",
						 "IpBike_location_sample", "IpBike_hr_sample", "IpBike_bike_cadence_sample", "IpBike_power_sample",
						 "IpBike_speed_sample", "IpBike_distance_sample", "IpBike_run_cadence_sample"
		};
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = SP.edit();
		for (String s : mask) {
			editor.remove("GoogleFitDataSourceId_" + s);
		}
		// Writes the removals through the compat helper. The activity then finishes without
		// opening a picker.
		SharedPreferencesCompat.apply(editor);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.trace("SetMapsForgeFile onResume got_result :{}", got_result);
		Intent intent = getIntent();
		String dataString = intent.getDataString();
		// A null data string means no action was requested. got_result is true on the onResume
		// that follows a returned pick, and this check stops the picker from opening again.
		if (got_result || dataString == null) {
			finish();
		} else {
			// Matching is exact and case-sensitive. "theme" and "theme_from_downloader" both call
			// loadTheme and differ only in request code, which decides whether the preference flag
			// is set after a pick.
			if (dataString.equals("map")) {
				// Load map file

				loadMap();

			} else if (dataString.equals("theme")) {

				// Load theme file

				loadTheme(true);
			} else if (dataString.equals("theme_from_downloader")) {

				// Load theme file

				loadTheme(false);
			} else if (dataString.equals("default")) {

				// Reset to the default theme

				defaultTheme();
			} else if (dataString.equals("directory")) {

				// Set the osmdroid directory

				loadDirectory();
			} else if (dataString.equals("tts_screen")) {

				 loadTtsScreen();
			} else if (dataString.equals("clear_google_fit_ids")) {

				clearGoogleFitIds();
			} else if (dataString.equals("manage_local_maps")) {

				manageLocalMaps(true);
			} else if (dataString.equals("manage_sdcard_maps")) {

				manageLocalMaps(false);
			} else if (dataString.equals("manage_temp")) {

				manageTempArea();
			} else if (dataString.equals("manage_all")) {

				manageAllArea();
			}
		}
	}

	/**
	 * Select a new mapsforge map file.
	 */
	public void loadMap() {
		// Starts from the stored map path when one is set. A missing or deleted file falls through
		// to the default below.
		File activeFile = null;
		if ((IpBikeApplication.sMapsForgeFile!= null) && (IpBikeApplication.sMapsForgeFile.length()>0)) {
			activeFile = new File(IpBikeApplication.sMapsForgeFile);
		}

		// fall back to the external storage root
		if ((activeFile == null) || !activeFile.exists()) {
			// The *.map name under the external storage root is passed to the picker only as its
			// starting location.
			activeFile = new File(Environment.getExternalStorageDirectory(), "*.map");
		}


		Logger.info("final loadMap inital name :" + activeFile.getPath());

		Intent intent = new Intent("org.openintents.action.PICK_FILE");
		intent.setData(Uri.fromFile(activeFile));
		intent.putExtra("org.openintents.extra.TITLE", getString(R.string.title_set_mapsforge_file));
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.menu_load));

		// The pick returns to onActivityResult under LOAD_MAP, where the path is stored in
		// sMapsForgeFile.
		FileMangerDialog.showDialogOrStartActivity(this,
						intent,
						102,
						LOAD_MAP);

	}

	/**
	 * Opens the app's FileSelector on the theme directory, showing .xml files one level deep.
	 * preference=true uses LOAD_THEME_PREFERENCE, so the preferences flag is set after a good
	 * pick. If no theme directory is returned, nothing is launched.
	 */
	public void loadTheme(boolean preference) {

		File activeFile = IpBikeApplication.GetNewThemeDirectory(null, false);

		if (activeFile != null) {

			Logger.info("load MapsforgeFile root :" + activeFile.getPath());
			Intent intent = new Intent("org.openintents.action.PICK_FILE");
			intent.setClass(mApp, com.welmelio.android.ipbike.FileSelector.class);

			intent.setData(Uri.fromFile(activeFile));
			intent.putExtra(
							"org.openintents.extra.TITLE",
							mCtxt.getString(R.string.title_set_mapsforge_theme_file));
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
			intent.putExtra("FILE_EXTENSION", ".xml");
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_IMPORT_SAVE_KEY", "sMapsForgeThemeFile");
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_RECURSE_DEPTH", 1);
			if (preference) {
				startActivityForResult(intent, LOAD_THEME_PREFERENCE);
			} else {
				startActivityForResult(intent, LOAD_THEME);
			};

		};
	};

	/**
	 * Manage map files in the app maps directory (preferred) or on the secondary external storage.
	 */
	public void manageLocalMaps(boolean preferred) {

		File activeFile;
		if (preferred) {
			activeFile = IpBikeApplication.GetMapsDirectory();
		} else {
			File[] files = null;
			// From KitKat on, getExternalFilesDirs returns one entry per storage volume, and index
			// 0 is the primary one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				files = getExternalFilesDirs(null);
			} else {
				// Before KitKat, only slot 1 of a two-slot array is filled, and it holds the
				// primary external files directory. The maps folder is therefore placed there.
				files = new File[2];
				files[1] = getExternalFilesDir(null);
			}

			// Slot 1 is the secondary external storage. It is missing or null when that storage is
			// not available, and then only an error is logged.
			if (files.length > 1 && files[1] != null) {
				// The leading slash still yields a child: for files[1] = /x/files this is
				// /x/files/maps.
				activeFile = new File(files[1], "/maps");
			} else {
				activeFile = null;
			}
		}

		if (activeFile != null) {

			Logger.info("manage MapsforgeFile file area :" + activeFile.getPath());

			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setClass(mApp, com.welmelio.android.ipbike.FileSelector.class);

			intent.setData(Uri.fromFile(activeFile));
			// The preferred flag changes the start directory and title. All selector options below
			// are the same for both.
			if (preferred) {
				intent.putExtra(
								"org.openintents.extra.TITLE",
								mCtxt.getString(R.string.title_mange_local_map_files));
			} else {
				intent.putExtra(
								"org.openintents.extra.TITLE",
								mCtxt.getString(R.string.title_mange_sdcard_map_files));
			}
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_SEND", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
			// Searches three levels deep here, compared with one level for themes.
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_RECURSE_DEPTH", 3);

			// A successful return only clears the cache; no path is stored for this request code.
			startActivityForResult(intent, MANAGE_LOCAL_MAPS);

		} else {

			Logger.error("Failed to get base dir to manage map files.");
		}
	};


	public void manageTempArea() {

		// The picker is opened at this file's location. Temp files may be sent and deleted but not
		// imported.
		File activeFile = IpBikeApplication.GetNewTempFile("", ".temp");

		if (activeFile != null) {

			Logger.info("Manage temp file area :" + activeFile.getPath());

			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setClass(mApp, com.welmelio.android.ipbike.FileSelector.class);

			intent.setData(Uri.fromFile(activeFile));

			intent.putExtra(
							"org.openintents.extra.TITLE",
							mCtxt.getString(R.string.title_manage_temp_files));
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_SEND", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_RECURSE_DEPTH", 3);

			// A successful result stores nothing and only finishes.
			startActivityForResult(intent, MANAGE_TEMP);
		} else {

			Logger.error("Failed to get base dir to manage map files.");
		}
	};


	public void manageAllArea() {

		// Use temp file as it is in the generate path.
		File activeFile = IpBikeApplication.GetNewTempFile("", ".temp");

		if (activeFile != null) {

			Logger.info("Manage temp file area :" + activeFile.getPath());

			// Two levels up from the temp file is the base directory.
			File baseFile = activeFile.getParentFile().getParentFile();

			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setClass(mApp, com.welmelio.android.ipbike.FileSelector.class);

			intent.setData(Uri.fromFile(baseFile));

			intent.putExtra(
							"org.openintents.extra.TITLE",
							mCtxt.getString(R.string.title_manage_all_files));
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_SEND", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_DO_HIERARCHY", true);

			startActivityForResult(intent, MANAGE_ALL);
		} else {

			Logger.error("Failed to get base dir to manage map files.");
		}
	};

	public void loadDirectory () {

		// The current osmdroid tile cache directory is the picker's start point. The chosen
		// directory is stored in sFullOsmdroidPath.
		File activeFile = Configuration.getInstance().getOsmdroidTileCache();
		Logger.info("loadDirectory inital name :" + activeFile.getPath());

		Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY");
		intent.setData(Uri.fromFile(activeFile));
		intent.putExtra("org.openintents.extra.TITLE", getString(R.string.title_set_osmdroid_directory));
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.bt_set));

		// Like loadMap, this uses the external picker route, and the result returns under
		// SET_DIRECTORY.
		FileMangerDialog.showDialogOrStartActivity(this,
						intent,
						102,
						SET_DIRECTORY);

	}

	public void loadTtsScreen() {
		File activeFile = null;
		// Uses the same fallback pattern as loadMap, but the default is the app's "default" .txt
		// screen file for the current orientation.
		if ((IpBikeApplication.sTtsScreenFile!= null) && (IpBikeApplication.sTtsScreenFile.length()>0)) {
			activeFile = new File(IpBikeApplication.sTtsScreenFile);
		}

		// fall back to the default screen file
		if ((activeFile == null) || !activeFile.exists()) {
			activeFile = ((IpBikeApplication)getApplication()).GetScreenFile(".txt", "default", IpBikeApplication.isPortrait());
		}

		if (activeFile != null) {

			Logger.info("loadTtsScreen inital name :" + activeFile.getPath());

			Intent intent = new Intent("org.openintents.action.PICK_FILE");
			intent.setClass(mApp, com.welmelio.android.ipbike.FileSelector.class);
			intent.setData(Uri.fromFile(activeFile));
			intent.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.title_screen_file_select));
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
			intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
			// Limits the list to .txt files. A good pick is stored in sTtsScreenFile without
			// clearing the cache.
			intent.putExtra("FILE_EXTENSION", ".txt");

			startActivityForResult(intent, LAOD_TTS_SCREEN);

		};
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode,
					int resultCode,
					Intent data) {
		// Let super class do its thing.
		super.onActivityResult(requestCode, resultCode, data);
		// remember that we have checked for a result to avoid refiring after it is gone.
		got_result=true;

		// From here on, got_result is already true, so the onResume that follows will finish
		// whatever this method does.
		Logger.debug("SetMapsForgeFileActivity onActivityResult resultCode :{} data :{}", resultCode, data);


		/*
		 * When no intent data is returned the user has canceled the action. No need for further processing.
		 */
		if ((resultCode == RESULT_OK) && (data != null)) {
			// A returned intent with no data URI counts as no selection and is only logged.
			Uri Uri_path = data.getData();
			if (Uri_path != null) {

				String file_path = Uri_path.getPath();
				Logger.info("SetMapsForgeFileActivity onActivityResult filePath :{}", file_path);



				// The picked path must exist on disk before any state changes. A non-existent path
				// is logged and nothing is stored.
				File file_check = new File(file_path);


				if ( (file_path != null) && ( file_check.exists()) ) {

					// Map, theme and directory picks set their static field, save and clear the
					// cache. The TTS screen pick saves without clearing the cache.
					// MANAGE_LOCAL_MAPS only clears the cache, and the other manage codes only
					// finish.
					switch (requestCode) {
					case LOAD_MAP:
						Logger.info("SetMapsForgeFileActivity map filePath good");
						IpBikeApplication.sMapsForgeFile = file_path;
						mApp.saveGlobalState();
						clearCache();
						finish();
						break;
					case LOAD_THEME:
					case LOAD_THEME_PREFERENCE:
						Logger.info("SetMapsForgeFileActivity theme filePath good");
						IpBikeApplication.sMapsForgeThemeFile = file_path;
						mApp.saveGlobalState();
						clearCache();
						// Only the route started with the "theme" data string sets this flag;
						// "theme_from_downloader" leaves it as it is.
						if (requestCode == LOAD_THEME_PREFERENCE) {
							PreferencesFromXmlBase.SFinishActivityOnReturn = true;
						}
						finish();
						break;
                    case SET_DIRECTORY:
                        Logger.info("SetMapsForgeFileActivity directory filePath good");
                        IpBikeApplication.sFullOsmdroidPath = file_path;
                        mApp.saveGlobalState();
						clearCache();
                        finish();
                        break;
                    case LAOD_TTS_SCREEN:
                        Logger.info("SetMapsForgeFileActivity tts_screen filePath good");
                        IpBikeApplication.sTtsScreenFile = file_path;
                        mApp.saveGlobalState();
                        finish();
                        break;
					case MANAGE_LOCAL_MAPS:
						Logger.info("SetMapsForgeFileActivity manage local map good");
						clearCache();
						finish();
						break;
					case MANAGE_TEMP:
						Logger.info("SetMapsForgeFileActivity manage temp filePath good");
						finish();
						break;
					case MANAGE_ALL:
						Logger.info("SetMapsForgeFileActivity manage all filePath good");
						finish();
						break;
					};

				} else {
					Logger.info("SetMapsForgeFileActivity file bad : {}", file_path);
				}
			} else {
				Logger.info("SetMapsForgeFileActivity null file");
			}
		}
		// Finishes on every path, including RESULT_CANCELED, null data, a null URI and a missing
		// file.
		finish();
	};

	@Override
	public void onPrepareDialog(int id,
					Dialog d) {
		super.onPrepareDialog(id, d);
		// Every dialog prepared by this activity gets this listener, so cancelling it also ends
		// the activity.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// Dismissing a dialog in any way also finishes the activity.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				finish();
			}
		});
	};

	private void clearCache()
	{
		// Delegates to the application-wide cache clear used after map, theme, directory and
		// local-map changes.
		mApp.clearCache();
	}
}
