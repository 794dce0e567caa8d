package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.data.VirtualPowerGenerator;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.MyXYPlot;
import com.welmelio.android.ipbike.plot.TripPlotHelper;
import com.welmelio.android.ipbike.workout.WorkoutControls;

import java.io.File;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActivity extends IpBikeBaseMapActivity implements
		SensorEventListener, TapDetector.IOnTapDetected {

	static private final Logger Logger = LoggerFactory
			.getLogger(DisplayActivity.class);

	public static int MAP_ON_TOP = 0;
	public static int PLOT_ON_TOP = MAP_ON_TOP + 1;
	public static int WORKOUT_ON_TOP = PLOT_ON_TOP + 1;

	protected MyXYPlot[] mTripPlot;

	protected TripPlotHelper mTripPlotHelper;

	protected FrameLayout mBottomFrame;

	protected boolean mSpeedOnTop;

	protected WorkoutControls mWorkout;

	/**
	 * Hold this calibration file's own factors from the time the dialog is built until a button is
	 * pressed.
	 */
	double mFileRolling = 0.0;
	double mFileDrag = 0.0;

	protected Screen mScreen = null;
	protected boolean mEdited = false;

	/**
	 * Builds and shows the calibration result. With a real power sensor it only reports success or
	 * failure with the magnitude. With virtual power and a calibration file, it offers three
	 * choices: keep this file's factors, use the combined factors, or cancel.
	 */
	public void CalibrateResultDialog(boolean success, int margnatude) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DisplayActivity display = this;
		if (!IpBikeApplication.sRealPowerSensor) {
			if (success && (IpBikeApplication.sCalFile != null)) {
				// Copied before the combined calculation runs. The dialog and the "set current"
				// button need this file's factors, while the static fields read after the call are
				// shown and offered as the combined result.
				mFileRolling = VirtualPowerGenerator.mCalRollingFactor;
				mFileDrag = VirtualPowerGenerator.mCalDragFactor;
				double calQuality = VirtualPowerGenerator.sLastErrorSquared;

				File calDir = IpBikeApplication.sCalFile.getParentFile();
				Logger.info("About to work out combined calibration");
				VirtualPowerGenerator.workOutMultiCallibration(calDir, mCtxt,
						false);
				builder.setTitle(R.string.callibration_success_title);
				builder.setMessage(getString(
						R.string.vp_callibration_success_msg, mFileRolling,
						mFileDrag, calQuality,
						VirtualPowerGenerator.mCalRollingFactor,
						VirtualPowerGenerator.mCalDragFactor));
				builder.setPositiveButton(R.string.bt_set_current,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Logger.info("setting current calibration");
								String calNum = IpBikeApplication.sCalFile
										.getParentFile().getName();
								// The calibration file's parent directory name must parse as an
								// integer bike number, or Integer.valueOf throws
								// NumberFormatException. sCalFile must still be set when the
								// button is pressed.
								int bikeNumber = Integer.valueOf(calNum);
								display.setBikeCalibrationData(mFileRolling,
										mFileDrag, bikeNumber);

								File calDir = IpBikeApplication.sCalFile
										.getParentFile();
								// Keeping the current file deletes every other file in the
								// directory whose name contains ".csv" anywhere, so later combined
								// results come from this file alone. Subdirectories are left
								// alone.
								if (calDir.isDirectory() && calDir.exists()) {
									String[] children = calDir.list();
									for (int i = 0; i < children.length; i++) {
										File child = new File(
												calDir.getPath()
														+ "/"
														+ children[i]);
										if (child.exists()
												&& !child.isDirectory()) {
											if (!child
													.getName()
													.equals(IpBikeApplication.sCalFile
															.getName())) {
												if (children[i]
														.contains(".csv")) {
													Logger.trace(
															"deleting calibration file :{}",
															child.getName());
													child.delete();
												}
											}
										}
									}
								}
								// Cleared so this calibration result is handled only once.
								IpBikeApplication.sCalFile = null;
							}
						});
				builder.setNeutralButton(R.string.bt_set_combined,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Logger.info("setting current calibration");
								String calNum = IpBikeApplication.sCalFile
										.getParentFile().getName();
								int bikeNumber = Integer.valueOf(calNum);
								display.setBikeCalibrationData(
										VirtualPowerGenerator.mCalRollingFactor,
										VirtualPowerGenerator.mCalDragFactor,
										bikeNumber);

								IpBikeApplication.sCalFile = null;
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Logger.info("cancel calibration");
								if (IpBikeApplication.sCalFile != null) {
									// Cancelling removes only the newest file; earlier files in
									// the directory stay for later combined results.
									IpBikeApplication.sCalFile.delete();
								}
								IpBikeApplication.sCalFile = null;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Logger.info("onCancel calibration");
						IpBikeApplication.sCalFile.delete();
						IpBikeApplication.sCalFile = null;
					}
				});

			} else {
				// No buttons are added here, so the dialog closes only by back or by touching
				// outside it.
				builder.setTitle(R.string.callibration_fail_title);
				builder.setMessage(getString(R.string.callibration_fail_msg,
						"" + margnatude));
			}
		} else {
			if (success) {
				builder.setTitle(R.string.callibration_success_title);
				builder.setMessage(getString(R.string.callibration_success_msg,
						"" + margnatude));
			} else {
				builder.setTitle(R.string.callibration_fail_title);
				builder.setMessage(getString(R.string.callibration_fail_msg,
						"" + margnatude));
			}
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Logger.info("Calibration result ok pressed");
						}
					});

		}

		AlertDialog alert = builder.create();
		alert.setOwnerActivity(mCtxt);
		Logger.info("Showing calibration result dialog");
		alert.show();
	}

	public void SuspensionDialog() {
		// Suspension commands go through the service, so the dialog is only offered while a trip
		// is active or the service is on.
		if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE)
				|| (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON)) {
			// Launch a dialog for to change the rocker settings
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.suspension_setting_title);
			builder.setMessage(R.string.suspension_setting_msg);
			DialogInterface.OnClickListener auto = new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Logger.info("Putting sensor to Auto.");
					// suspension auto message
					mServiceTalker.sendSimpleMessage(22);
				}
			};
			DialogInterface.OnClickListener locked = new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Logger.info("Putting sensor to Locked.");
					// suspension locked message
					mServiceTalker.sendSimpleMessage(23);
				}
			};
			DialogInterface.OnClickListener unlocked = new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Logger.info("Putting sensor to unlocked.");
					// suspension unlocked message
					mServiceTalker.sendSimpleMessage(24);
				}
			};
			builder.setPositiveButton(R.string.lock, locked);
			builder.setNegativeButton(R.string.unlock, unlocked);
			builder.setNeutralButton(R.string.auto, auto);

			AlertDialog alert = builder.create();
			alert.setOwnerActivity(this);
			alert.show();
		} else {
			mApp.talkingToast(R.string.sensor_not_active, true);
		}
	}

	public void lightStateDialog(final int lightId) {
		Logger.info("lightStateDialog instance :{}", lightId);
		// Needs bike data as well as an active service, because the light modes come from it.
		if (((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) || (IpBikeApplication
				.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON))
				&& (IpBikeApplication.sBikeData != null)) {
			// Launch a dialog to change the light state
			String raw[] = IpBikeApplication.sBikeData
					.getLightStateList(this, lightId);
			int rawcurrent = IpBikeApplication.sBikeData
					.getLightCurrentState(lightId);
			if (raw != null) {
				for (int i = 0; i < raw.length; i++) {
					Logger.info("{} : {}", i, (raw[i] == null) ? "null"
							: raw[i]);
					// Null labels become empty strings so every row has text. The array returned
					// by getLightStateList is changed in place.
					if (raw[i] == null) {
						Logger.error("Light modes entry {} is null", i);
						raw[i] = "";
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.set_light_state);
				builder.setCancelable(true);
				// Converts the stored state to a list position. With SDL enabled, position 1 is
				// always preselected. Otherwise a positive state moves down one: state 0 stays at
				// 0, and state 2 shows at position 3. The chosen position is passed to
				// SetLightState unconverted.
				int current = rawcurrent;
				if (IpBikeApplication.isSdlEnabled()) {
					current = 1;
				} else {
					if (current > 0) {
						current += 1;
					}
				}

				builder.setSingleChoiceItems(raw, current,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// If dismiss throws IllegalArgumentException it is logged, and the
								// light state is still changed.
								try {
									dialog.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("light_state_chooser", e);
								}
								Logger.info(
										"Changeing light state to {} for instance {}",
										which, lightId);
								IpBikeApplication.sBikeData.SetLightState(
										DisplayActivity.this, lightId, which);
							}
						});

				Dialog alert = builder.create();
				alert.setOwnerActivity(this);
				alert.show();
			} else {
				Logger.warn("lightStateDialog instance :{} strings null.",
						lightId);
				mApp.talkingToast(R.string.sensor_not_active, true);
			}
		} else {
			Logger.warn("lightStateDialog instance :{} not active.", lightId);
			mApp.talkingToast(R.string.sensor_not_active, true);
		}
	}

	protected void setBikeCalibrationData(double rollingFactor,
			double dragFactor, int bikeNo) {
		// The live generator gets float copies. The database keeps the full double as text, for
		// example 0.0045 stored as "0.0045".
		VirtualPowerGenerator.mRollingFactor = (float) rollingFactor;
		VirtualPowerGenerator.mDragFactor = (float) dragFactor;

		ContentValues values = new ContentValues(2);
		values.put("rolling_factor", ""
				+ rollingFactor);
		values.put("drag_factor", "" + dragFactor);

		// The bike number is used directly as the row id in the bike info table.
		Uri uri = ContentUris.withAppendedId(
				IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bikeNo);
		getContentResolver().update(uri, values, null, null);

	}

	public void CalibrateDialogVpStop() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.vp_calibration_title);
		builder.setMessage(R.string.vp_calibrate_msg_start);
		// Not cancelable, so the stop button is the only way out of this dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.vp_calibrate_stop,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Logger.trace("Starting of coasting.");
						// stop calibration message
						mServiceTalker.sendSimpleMessage(19);
					}

				});
		AlertDialog alert = builder.create();
		alert.setOwnerActivity(this);
		alert.show();

	}

	/**
	 * Shows the stop advice dialog.
	 */
	public void doStopHintDialog() {
		final Dialog dialog = new Dialog(mCtxt);
		dialog.setContentView(R.layout.stop_advice_dialog);
		dialog.setTitle(R.string.stop_advice_title);

		Button ok = (Button) dialog.findViewById(R.id.button_ok);
		final CheckBox cb = (CheckBox) dialog.findViewById(R.id.checkBox1);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IpBikeApplication.clickFeedback(view);
				// The checkbox state is kept in sStopHint and persisted immediately by
				// saveGlobalState.
				IpBikeApplication.sStopHint = cb.isChecked();
				mApp.saveGlobalState();
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("doStopHintDialog()", e);
				}
			}
		}); // end of ok onClick

		dialog.setOwnerActivity(this);
		dialog.show();
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// During a trip the speed overlay is hidden while the options menu is open. It is always
		// turned back on at close, whatever its state was before.
		if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
			mSpeedOnTop = true;
			doSpeedOverlay();
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
			mSpeedOnTop = false;
			doSpeedOverlay();
		}
		return super.onMenuOpened(featureId, menu);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v == mMapView) {
			Logger.debug("onCreateContextMenu");
			menu.setHeaderTitle(R.string.map_option_menu);
			// map context menu ids
			menu.add(0, 0x02000000, 0, R.string.menu_plot_front);
			menu.add(0, 0x02000001, 0, R.string.menu_workout_front);
			if (mMapsForgeInUse) {
				menu.add(0, 0x02000007, 0,
						R.string.title_mapsforge_rendering_settings);
			}
			if (IpBikeApplication.isDeveloper()) {
				// The force crash item, and so the crash case, is only reachable for developers.
				menu.add(0, 0x02000008, 0, R.string.title_force_crash);
			}
			if (mMapLocked) {
				menu.add(0, 0x02000002, 0, R.string.menu_unlock);
			} else {
				menu.add(0, 0x02000002, 0, R.string.menu_lock);
			}
			if (mMapRotate) {
				menu.add(0, 0x02000003, 0, R.string.menu_donot_rotate);
			} else {
				menu.add(0, 0x02000003, 0, R.string.menu_do_rotate);
			}
			// Night mode is only offered when a tile source is selected (mTileSource >= 0).
			if (mTileSource >= 0) {
				if (mMapNightMode) {
					menu.add(0, 0x02000006, 0,
							R.string.menu_day_mode);
				} else {
					menu.add(0, 0x02000006, 0,
							R.string.menu_night_mode);
				}
			}
			if (mMapRoute) {
				menu.add(0, 0x02000004, 0, R.string.menu_route_off);
			} else {
				menu.add(0, 0x02000004, 0, R.string.menu_route_on);
			}
			if (mMapWp) {
				menu.add(0, 0x02000005, 0, R.string.menu_wp_off);
			} else {
				menu.add(0, 0x02000005, 0, R.string.menu_wp_on);
			}

			AddTileSourceMenu(menu, 0x02000009, true);

		} else if (v == mBottomFrame) {
			mWorkout.onCreateContextMenu(menu, v, menuInfo);
		} else {
			// check Plot
			if (!checkPlotCreateContextMenu(menu, v, menuInfo)) {
				checkScreenCreateContextMenu(menu, v, menuInfo);
			}
		}
	}

	public boolean checkPlotCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		boolean found = false;
		// The loop does not stop at a match, so every plot is compared.
		for (int i = 0; i < mTripPlot.length; i++) {
			if (v == mTripPlot[i]) {
				mTripPlotHelper.onCreateContextMenu(menu, v, menuInfo);
				found = true;
			}
		}
		return found;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Ids are logged in hex because the top byte picks the handler.
		Logger.debug("item {}", Integer.toHexString(item.getItemId()));

		// Handle item selection
		switch (item.getItemId()) {
		case 0x02000000: // show plot
			setOnTop(PLOT_ON_TOP);
			return true;
		case 0x02000001: // show workout
			setOnTop(WORKOUT_ON_TOP);
			return true;
		case 0x02000002: // map lock toggle
			mMapLocked = !mMapLocked;
			Logger.info("MENU_MAP_LOCK_TOGGLE {}", mMapLocked);
			saveMapState();
			// animateTo runs only when locking, not when unlocking.
			if (mMapLocked) {
				animateTo();
			}
			return true;
		case 0x02000003: // map rotate toggle
			mMapRotate = !mMapRotate;
			Logger.info("MENU_MAP_ROTATE_TOGGLE {}", mMapRotate);
			// Turning rotation off also resets the bearing to 0.
			if (!mMapRotate) {
				setBearing(0.0f);
			}
			saveMapState();
			return true;
		case 0x02000004: // map route toggle
			mMapRoute = !mMapRoute;
			Logger.info("MENU_MAP_ROUTE_TOGGLE {}", mMapRoute);
			if (mMapRoute) {
				enableRouteOverlay(true);
				mMapView.invalidate();
			} else {
				disableRouteOverlay();
			}
			saveMapState();
			return true;
		case 0x02000005: // map waypoint toggle
			mMapWp = !mMapWp;
			Logger.info("MENU_MAP_WP_TOGGLE {}", mMapWp);
			if (mMapWp) {
				enableWpOverlay();
				mMapView.invalidate();
			} else {
				disableWpOverlay();
				mMapView.invalidate();
			}
			saveMapState();
			return true;
		case 0x02000006: // map night mode toggle
			mMapNightMode = !mMapNightMode;
			Logger.info("MENU_MAP_NIGHT_MODE_TOGGLE {}", mMapNightMode);
			setNightMode(mMapNightMode);
			saveMapState();
			return true;
		case 0x02000007: // mapsforge rendering preferences
			startActivity(new Intent(mCtxt.getString(R.string.key_mapsforge_rendering_settings))
					.setClass(mCtxt, PreferencesFromXml.class));
			return true;
		case 0x02000008: // force crash
			// deliberately crash with a NullPointerException
			throw null;
		case 0x02000009: // tile source submenu
			Logger.info("MENU_TILE_SOURCE_ID");
			mMapView.invalidate();
			return true;
		default:
			// The mask keeps the top byte without the sign bit: 0x01 is the plot, 0x02 the tile
			// sources, 0x03 the workout and 0x04 the screen. Any other id is not handled.
			if ((item.getItemId() & 0x7f000000) == 0x02000000) {
				return setTileSource(item.getItemId());
			}
			if ((item.getItemId() & 0x7f000000) == 0x01000000) {
				return mTripPlotHelper.onContextItemSelected(item);
			}
			if ((item.getItemId() & 0x7f000000) == 0x03000000) {
				return mWorkout.onContextItemSelected(item);
			}
			if ((item.getItemId() & 0x7f000000) == 0x04000000) {
				return doScreenOnContextItemSelected(item);
			}
			return false;
		}
	}

	/**
	 * mScreen starts null and must be set before this or setOnTop is called.
	 */
	public boolean ismMapOnTop() {
		return mScreen.mBottomFrameType == MAP_ON_TOP;
	}

	@Override
	public void setOnTop(int bottomFrameType) {
		mScreen.mBottomFrameType = bottomFrameType;
		// Mark For Auto save on exit.
		mEdited = true;
		// The frame type is stored before SetupBottomFrame so the rebuild uses the new value.
		SetupBottomFrame();
	}
}
