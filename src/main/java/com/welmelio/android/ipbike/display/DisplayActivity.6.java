package com.welmelio.android.ipbike.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.MyXYPlot;
import com.welmelio.android.ipbike.plot.TripPlotHelper;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.LabeledTextView;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.util.HashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the activity that shows the live display.
 *
 */
public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {

	/**
	 * Standard Android slf4j logger object.
	 */

	private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

	protected TripPlotHelper mTripPlotHelper;

	protected boolean mDoneEnableRdChooser = false;

	protected MyXYPlot[] mTripPlot;

	protected LinearLayout mSpeedHrLine;
	protected LinearLayout mPowerCadenceLine;

	protected Screen mScreen = null;

	protected boolean mHorizontalScreen = false;

	/**
	 * Set up the text views based on the chosen screen layout. The main items are sorted by width and spread
	 * over the speed / hr line and the power / cadence line.
	 */
	public void setLineVisibility() {
		final Resources res = getResources();


        boolean is_round = false;
        // Configuration.isScreenRound only exists from API 23, so older devices are always treated
        // as not round.
        if (Build.VERSION.SDK_INT >= 23) {
            is_round = getResources().getConfiguration().isScreenRound();
        }

		// Only the low three bits of the sensor flags are kept, and type is used only in this log
		// line.
		int type = IpBikeApplication.getSenorFlags() & 7;

		Logger.debug("setLineVisibility top type :{}",type);

		redoCustomViews();

		// Without main items, the slot lines are left as they were, but the speed labels, plots
		// and listeners below are still refreshed.
		if((mScreen != null) && (mScreen.mMainItems != null) && (mScreen.mMainItems.size()>0)) {

			int line_numa = 0;

			// Clean up from old run.
			mSpeedHrLine.removeAllViews();
			mPowerCadenceLine.removeAllViews();

			final LabeledTextView[] views = new LabeledTextView[mScreen.mMainItems.size()];
			final LabeledTextView[] new_views = new LabeledTextView[mScreen.mMainItems.size()];
			final boolean[] is_speed = new boolean[mScreen.mMainItems.size()];
			final boolean[] new_is_speed = new boolean[mScreen.mMainItems.size()];
			
			final int[] text_width = new int[mScreen.mMainItems.size()];
			// slot indexes sorted with the widest first.
			final int[] order = new int[mScreen.mMainItems.size()];
			
			final LinearLayout.LayoutParams leftlpar = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			leftlpar.weight = 1.0f;
			leftlpar.setMargins(0, 0, 0, 0);

			for (int i = 0; i < mScreen.mMainItems.size(); i++) {

				final ItemSlot tta = mScreen.mMainItems.get(i);

				if (tta != null) {
					// Speed is detected by item name. A slot with no item is treated as a note and
					// is never speed.
					is_speed[i] = (tta.mItem !=null && "Speed".equals(tta.mItem.mName));
					tta.setupItemDisplay();
					views[i] = (LabeledTextView) tta.getLayout(IpBikeApplication.getSenorFlags());

                    // Slots without an item count as 8 characters wide for sorting.
                    text_width[i] = tta.mItem != null ? tta.mItem.mMaxLength : 8;

					// Sort the views to put the wider ones first.
					int pos = 0;
					// Insertion sort by width, widest first: pos counts the already-placed slots
					// at least as wide as this one, so equal widths keep their slot order. For
					// example, widths 5, 9, 5, 7 give order 1, 3, 0, 2 (widths 9, 7, 5, 5).
					for (int j = 0; j < i; j++) {
						if (text_width[i] <= text_width[order[j]]) {
							pos++;
						}
					}
					for (int j = i - 1; j >= pos; j--) {
						order[j + 1] = order[j];
					}
					order[pos] = i;

					Logger.debug(
									"setLineVisibility {} '{}' vis {} flags {} width {} pos {}",
									 i,
									(tta.mItem != null ? tta.mItem.mName: "Note"),
									(views[i] == null ? "gone"	: "vis"),
									Integer.toHexString(IpBikeApplication.getSenorFlags()),
									 text_width[i], pos);
				}
				if (views[i] != null) {
					line_numa++;
					views[i].setLayoutParams(leftlpar);
					if (Build.VERSION.SDK_INT < 23) {
						// U+2060 is the zero-width word joiner, so the visible text is unchanged.
						// This is done only below API 23.
						views[i].setText(views[i].getText() + "\u2060");
					}
				}
			}

			// widest and narrowest on the top line, the middle two on the second line.
			new_views[0] = views[order[0]];
			new_is_speed[0] = is_speed[order[0]];
			new_views[1] = views[order[3]];
			new_is_speed[1] = is_speed[order[3]];
			new_views[2] = views[order[1]];
			new_is_speed[2] = is_speed[order[1]];
			new_views[3] = views[order[2]];
			new_is_speed[3] = is_speed[order[2]];

			// These are defaults; each screen style below overrides them before use.
			float speedTextSize = res.getDimension(R.dimen.top_all_four);
			float powerTextSize = res.getDimension(R.dimen.top_all_four);

			float dim_four_slot = res.getDimension(R.dimen.top_all_four);
			float dim_three_slot = res.getDimension(R.dimen.top_all_four);
			float dim_two_slot = res.getDimension(R.dimen.top_two_vert);
			float dim_one_slot = res.getDimension(R.dimen.top_all_four);

			int LinestMinHeight = (int)res.getDimension(R.dimen.top_all_four);
			float bigTextRescale;

			boolean tall_speed;

			if(mHorizontalScreen) {
				dim_four_slot = res.getDimension(R.dimen.top_all_four);
				dim_three_slot = res.getDimension(R.dimen.top_all_four);
				dim_two_slot = res.getDimension(R.dimen.top_all_four);
				dim_one_slot = res.getDimension(R.dimen.top_all_four);
				LinestMinHeight = (int)res.getDimension(R.dimen.top_all_four);
				bigTextRescale = 1.0f;
				tall_speed = false;
			} else if (mScreen.isTallSpeedFrame()) {
				dim_four_slot = res.getDimension(R.dimen.top_all_four);
				dim_three_slot = res.getDimension(R.dimen.top_of_three);
				dim_two_slot = res.getDimension(R.dimen.top_two_vert);
				dim_one_slot = res.getDimension(R.dimen.top_only_one);
				LinestMinHeight = (int) res.getDimension(R.dimen.top_all_four);
				bigTextRescale = 1.0f;
				tall_speed = true;
			} else {
				// we are far more relaxed height wise if the controls overlay the slots.
				bigTextRescale = !mScreen.mOverlayMainControlButtons ? 1.0f : 1.7f;
				dim_four_slot = res.getDimension(R.dimen.top_all_four);
				dim_three_slot = res.getDimension(R.dimen.top_of_three);
				dim_two_slot = res.getDimension(R.dimen.top_all_four);
				dim_one_slot = res.getDimension(R.dimen.top_only_one);
				LinestMinHeight = (int) res.getDimension(R.dimen.top_all_four);
				tall_speed = false;
			}

			// how many views go on the speed line and on the power line.
			int portion;
			int power_portion;

			// line_numa counts only non-null views. With none or more than four, both counts are
			// zero, so both lines stay empty after the removeAllViews above.
			switch (line_numa) {
			case 1: {
				mSpeedHrLine.setMinimumHeight(LinestMinHeight);
				mSpeedHrLine.setVisibility(View.VISIBLE);
				mPowerCadenceLine.setVisibility(View.GONE);
				speedTextSize = dim_one_slot;
				portion = 1;
				power_portion = 0;
				break;
			}
			case 2: {
				if (tall_speed) {
					mSpeedHrLine.setMinimumHeight(LinestMinHeight);
					mSpeedHrLine.setVisibility(View.VISIBLE);
					mPowerCadenceLine.setVisibility(View.VISIBLE);
					speedTextSize = dim_two_slot;
					powerTextSize = dim_two_slot;
					portion = 1;
					power_portion = 1;

				} else {
					// Set them both in the top line.
					final LinearLayout.LayoutParams lpar = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					lpar.weight = 1.0f;
					lpar.setMargins(0, 0, 0, 0);
					for (int i = 0; i < mScreen.mMainItems.size(); i++) {
						if (new_views[i] != null) {
							new_views[i].setLayoutParams(lpar);
						}
					}

					// With two side-by-side slots and overlaid controls, the line gets more
					// height. For example, a 100 px minimum times 1.7 gives 170 px.
					final int SpeedHrheight = (int) (LinestMinHeight * bigTextRescale);
					mSpeedHrLine.setMinimumHeight(SpeedHrheight);
					mSpeedHrLine.setVisibility(View.VISIBLE);
					mPowerCadenceLine.setVisibility(View.GONE);

					speedTextSize = dim_two_slot;
					portion = 2;
					power_portion = 0;
				}
				break;
			}
			case 3: {
				mSpeedHrLine.setMinimumHeight(LinestMinHeight);
				mSpeedHrLine.setVisibility(View.VISIBLE);
				mPowerCadenceLine.setVisibility(View.VISIBLE);
				powerTextSize = dim_four_slot;
				speedTextSize = dim_three_slot;
				portion = 1;
				power_portion = 2;
				break;
			}
			case 4: {
				mSpeedHrLine.setMinimumHeight(LinestMinHeight);
				mSpeedHrLine.setVisibility(View.VISIBLE);
				mPowerCadenceLine.setVisibility(View.VISIBLE);
				speedTextSize = dim_four_slot;
				powerTextSize = dim_four_slot;
				portion = 2;
				power_portion = 2;
				break;
			}
			default:
				portion = 0;
				power_portion = 0;
				break;
			}

			for (int i = 0; i < mScreen.mMainItems.size(); i++) {
				if (new_views[i] != null) {
					if (new_is_speed[i]) {
						// The speed label shows the source only while a trip or the service is
						// running. The sensor takes priority over GPS, and the plain label is used
						// when neither is available.
						String l = getString(R.string.speed_small);
						if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE
								|| IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) {
							// The sensor type still switching.
							if (IpBikeApplication.isSensorSpeedAvailable()) {
								l = getString(R.string.speed_sensor_based_small);
							} else if (IpBikeApplication.isGpsAvailable()) {
								l = getString(R.string.speed_gps_based_small);
							}
						}

						new_views[i].setLableText(0, l);
					}
					// The first portion visible views in new_views go on the speed line and the
					// next power_portion on the power line. Null slots use up neither count.
					if (portion > 0) {
						new_views[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, speedTextSize);
						safeAdd(mSpeedHrLine, new_views[i]);
                        // Only when two views share the top line (four visible, or two that are
                        // not tall speed). The first one added (portion still 2) is pushed
                        // bottom-right and the second bottom-left, so the pair meets in the middle
                        // of a round screen.
                        if (is_round && ((line_numa==4) || ((line_numa==2) && !tall_speed))) {
                            if (portion==2) {
                                new_views[i].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                                Logger.info("Round so forcing right");
                            } else {
                                new_views[i].setGravity(Gravity.BOTTOM | Gravity.LEFT);
                                Logger.info("Round so forcing left");
                            }
                        }
						portion--;
					} else if (power_portion > 0) {
						new_views[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, powerTextSize);
						safeAdd(mPowerCadenceLine, new_views[i]);
						power_portion--;
					}
					new_views[i].setOnClickListener(m_on_speed_item_click_listener);
					new_views[i].setOnLongClickListener(m_on_speed_item_long_click_listener);

					// if set to control the slots when trip in progress.
					if ((IpBikeApplication.getMainState() ==  IpBikeApplication.MyMainState.TRIP_ACTIVE)
							&& mScreen.mOverlayMainControlButtons
							&& (mScreen.mHaveMainControlButtons || mScreen.mHaveWhatButtons || mScreen.mSeperateLapButton)) {
						new_views[i].setClickable(false);
						new_views[i].setLongClickable(false);
						Logger.debug(
								"setLineVisibility {} vis {} set none clickable",
								i,
								(new_views[i] == null ? "gone" : "vis"));

					} else {
						new_views[i].setClickable(true);
						new_views[i].setLongClickable(true);
						Logger.debug(
								"setLineVisibility {} vis {} set clickable",
								i,
								(new_views[i] == null ? "gone" : "vis"));

					}
				}
			}
		}

		// Go through the items list to update the speed labels.
		for (int g = 0; g < mScreen.mGroups.size(); g++) {
			final Group group = mScreen.mGroups.get(g);
			for (int l = 0; l < group.mLines.size(); l++) {
				final Line line = group.mLines.get(l);
				for (int i = 0; i < line.mItems.size(); i++) {
					final ItemSlot tta = line.mItems.get(i);
					if ((tta != null) && (tta.mItem != null) && (tta.mItem.mName != null) && tta.mItem.mName.equals("Speed")) {
						String l2 = getString(R.string.speed_small);

						if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE
								|| IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) {
							// The sensor type still switching.
							if (IpBikeApplication.isSensorSpeedAvailable()) {
								l2 = getString(R.string.speed_sensor_based_small);
							} else if (IpBikeApplication.isGpsAvailable()) {
								l2 = getString(R.string.speed_gps_based_small);
							}
						}
						if (tta.mView != null) {
							tta.mView.setLableText(0, l2);
						}
					}
				}

			}

		}

		// Each plot gets its series set again, one call per plot index.
		for (int r = 0; r < mTripPlot.length; r++) {
			mTripPlotHelper.tripPlotSetSeries(r);
		}

		doSpeedFrameListeners();
		
		// Any exception from requestLayout is dropped so the rest of the refresh still runs.
		try {
				mSpeedHrLine.requestLayout();
        } catch(Exception e) {
        }

        // The accumulated date selection is reloaded from the IpBikePrefs key mSelect, defaulting
        // to 1.
        IpBikeApplication.mAccDateToShow = getSharedPreferences("IpBikePrefs", Activity.MODE_PRIVATE).getInt("mSelect",1);

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.info("DisplayActivity onSaveInstanceState");
	}

	/**
	 * Shows the altitude entry dialog only while a trip or the service is running and pressure is
	 * available; otherwise it speaks a toast.
	 */
	public void AltitudeDialog(final int oldSet) {
		if ((IpBikeApplication.getMainState() !=  IpBikeApplication.MyMainState.TRIP_ACTIVE && IpBikeApplication.getMainState() !=  IpBikeApplication.MyMainState.SERVICE_ON)
				|| !IpBikeApplication.isPressureAvailable()) {
			mApp.talkingToast(R.string.sensor_not_active, true);

		} else {

			final String title = getString(R.string.altitude_title);
			final String msg = getString(R.string.altitude_msg);
			final String hint = getString(R.string.altitude_hint);
			final AlertDialog.Builder alt_alert = new AlertDialog.Builder(this);
			alt_alert.setTitle(title);
			alt_alert.setMessage(msg);

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setHint(hint);
			input.setText(String.valueOf(oldSet));
			input.setSingleLine();
			input.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);

			alt_alert.setView(input);

			alt_alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							final String input_str = input.getText().toString();
							try {
								// Empty text or a value outside the int range throws
								// NumberFormatException and ends in the range error toast, so
								// nothing is sent.
								final int new_val = Integer
										.valueOf(input_str);
								// ask the service to set the altitude.
								mServiceTalker.sendSimpleMessage(11,new_val);

								final HashMap<String, String> params = new HashMap<String, String>();
								params.clear();
								params.put("mAltitude",	""+new_val);
								AnaliticsWrapper.logEvent("Main_Click_setAltitude", params);

							} catch( NumberFormatException e) {
								Logger.error("AltitudeDialog NumberFormatException input :{}",input_str, e);
								AnaliticsWrapper.caughtExceptionHandeler(e, "AltitudeDialog", "NumberFormatException", new String[] {"new_val :" +input_str});
								Toast.makeText(
										getApplicationContext(),
										input_str
												+ getString(R.string.range_error),
										Toast.LENGTH_SHORT).show();

							}

						}
					});

			alt_alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							// Canceled.
						}
					});
            final Dialog dialog = alt_alert.create();

            dialog.setOwnerActivity(this);
            dialog.show();
        }
	}

	/**
	 * Sets the default temperature used to turn pressure into altitude. It is stored in memory and
	 * in the default shared preferences.
	 */
	public void AltDefaultTempDialog(final int oldSet) {
		final String title = getString(R.string.title_alt_default_temp);
		final String msg = getString(R.string.summary_alt_default_temp);
		final String hint = getString(R.string.temperature_hint);

		final AlertDialog.Builder alt_alert = new AlertDialog.Builder(this);
		alt_alert.setTitle(title);
		alt_alert.setMessage(msg);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setHint(hint);
		input.setText(String.valueOf(oldSet));
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED);

		alt_alert.setView(input);

		alt_alert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						final String input_str = input.getText().toString();
						try {
							final int new_val = Integer
									.valueOf(input_str);
							// The value is set in memory and saved before the pressure converter
							// and views are updated. A NullPointerException in those later steps
							// is only logged, so the saved value stays.
							IpBikeApplication.sAltitudeTemperature = new_val;
							final SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(DisplayActivity.this);

							final  SharedPreferences.Editor edit = prefs.edit();
							edit.putInt(
												getString(R.string.key_alt_default_temp),
                                    (int)IpBikeApplication.sAltitudeTemperature);
							SharedPreferencesCompat.apply(edit);
							IpBikeApplication.sBikeData.mPressureToAltitude.SetTemperature(IpBikeApplication.sAltitudeTemperature);
							mScreen.updateViews();

						} catch( NumberFormatException e) {
                            Logger.error("AltDefaultTempDialog NumberFormatException input :{}",input_str, e);
                            AnaliticsWrapper.caughtExceptionHandeler(e, "AltDefaultTempDialog", "NumberFormatException", new String[] {"new_val :" +input_str});

                            Toast.makeText(
									getApplicationContext(),
									input_str
											+ getString(R.string.range_error),
									Toast.LENGTH_SHORT).show();
						} catch( NullPointerException e) {
							Logger.error("AltDefaultTempDialog Null pointer exception",e);
						}
					}
				});

		alt_alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						// Canceled.
					}
				});
        Dialog dialog = alt_alert.create();

        dialog.setOwnerActivity(this);
        dialog.show();
    }

	/**
	 * Offers the system location settings, the app screen preferences, or cancel when GPS is
	 * wanted but the provider is off.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.no_gps_msg)
				.setCancelable(true)
				.setTitle(R.string.no_gps_title)
				.setPositiveButton(
						R.string.gps_settings,
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNeutralButton(R.string.ipbike_settings,
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								final Intent i = new Intent(
										mCtxt.getString(R.string.key_screen_preferences))
										.setClass(mCtxt,
												PreferencesFromXml.class);
								startActivity(i);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								try {
									// An IllegalArgumentException from cancel is logged instead of
									// thrown.
									dialog.cancel();
								} catch (final IllegalArgumentException e) {
									Logger.warn("no gps dialog cancel exception",e);
								}
							}
						});
		final AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

	/**
	 * Starts sensor work. It may first ask about live tracking, and StartSensorWork2 runs only
	 * after that choice or straight away when no question is needed.
	 */
	public void StartSensorWork() {
		// Sanity check.
		if (IpBikeApplication.isGpsEnabled()) {
			final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// With the GPS provider off, only the alert is shown and nothing starts; the user has
			// to call this again after enabling it.
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				buildAlertMessageNoGps();
				return;
			}
		}
		mDoneEnableRdChooser = false;

		// Ask on RunKeeper LiveTracking if sensors on
		if (IpBikeApplication.sRkLiveStartStyle.equals("ask")
				|| IpBikeApplication.sCustomLivetrackingStartStyle.equals("ask")) {
			// Offer if we want live update or not.
			String title = getString(R.string.title_runkeeper_live_dialog);
			// When both styles are ask, one dialog is shown with the custom live tracking title,
			// and a choice enables only custom live tracking.
			if (IpBikeApplication.sCustomLivetrackingStartStyle.equals("ask")) {
				title = getString(R.string.title_custom_livetracking_dialog);
			}

			final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setTitle(title);
			// Cancelling this dialog without picking an item means StartSensorWork2 is never
			// called.
			alt_bld.setCancelable(true);

			alt_bld.setItems(getResources().getStringArray(R.array.live_update_interval_plus_off),
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int item) {
					try {
						dialog.dismiss();
					} catch (final IllegalArgumentException e) {
						Logger.error("RkLiveAsk",e);
					}
					// Item 0 is off. Item n uses interval value n-1, so the item array has one
					// more entry than the values array. An unparsable value becomes 0.
					if (item == 0) {
						// Off
						IpBikeApplication.sRkLiveUpdate = false;
						IpBikeApplication.sCustomLivetrackingUpdate = false;
						StartSensorWork2();

					} else {
						if (IpBikeApplication.sCustomLivetrackingStartStyle.equals("ask")) {
							IpBikeApplication.sCustomLivetrackingUpdate = true;
							IpBikeApplication.sRkLiveUpdate = false;
							IpBikeApplication.sCustomLivetrackingUsed = IpBikeApplication.MyStringToInt(getResources().getStringArray(
									R.array.live_update_interval_values)[item-1],0);

						} else {
							// only other choice
							IpBikeApplication.sRkLiveUpdate = true;
							IpBikeApplication.sCustomLivetrackingUpdate = false;
							IpBikeApplication.sRkLiveIntervalUsed = IpBikeApplication.MyStringToInt(getResources().getStringArray(
									R.array.live_update_interval_values)[item - 1], 0);
						}
						StartSensorWork2();
					}
				}
			});

            final Dialog dialog = alt_bld.create();

            dialog.setOwnerActivity(this);
            dialog.show();
		} else {
			// Set to preset for live tracking settings
			IpBikeApplication.sRkLiveUpdate = IpBikeApplication.sRkLiveStartStyle.equals("on");
			IpBikeApplication.sRkLiveIntervalUsed = IpBikeApplication.sRkLiveInterval;
			IpBikeApplication.sCustomLivetrackingUpdate = IpBikeApplication.sCustomLivetrackingStartStyle.equals("on");
			IpBikeApplication.sCustomLivetrackingUsed = IpBikeApplication.sCustomLivetrackingInterval;

			StartSensorWork2();
		}
	}

}
