package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.welmelio.android.ipbike.BikesList;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Show data, provide a way to start/stop data collection.
 * 
 */
public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {
	// Debugging
	private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

	/**
	 * Both arrays are rebuilt by every chooser and are index-parallel with that chooser's item
	 * list. A click position indexes straight into them.
	 */
	protected int[] mBikeIds;
	protected int[] mBikedatesStatsIds;
	protected Button mStartSensorsBt;
	protected AlertDialog mBikeChooser = null;
	protected AlertDialog mEnableRdChooser = null;

    /** Dialog used to show route found / lost notices from the routing system.  */
    protected Dialog mOffRouteDialog = null;
    /** Dialog used to show waypoint notifications from the routing system.  */
    protected Dialog mWpDialog = null;
    
	/** Set once the running dynamics question has been asked. */
	protected boolean mDoneEnableRdChooser = false;
    
	/** When we are waiting for calibration to complete */
	protected boolean m_calibrating = false;
	
    /** Starts the sensor service and offers a bike choice where needed. */
	public void StartSensorWork2() {
    	if ( IpBikeApplication.sManualBikeSelection) {
		    mBikeChooser = null;
			// The query below drops rows with bit 64 of general_flags set. IFNULL makes a null
			// flags column count as clear, so such bikes are kept.
			final String title = getString( R.string.start_sensor_title);
			// Exclude the retired
			Cursor bikesList = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION
					,"((IFNULL(general_flags, 0) & 64 ) == 0 )", null, "_id DESC");
			int gps_only_count = 0;
			int count = 0;
			String[] bikes = null;

			// If every bike is retired then offer them all.
			if ( (bikesList == null) || (bikesList.getCount() == 0) ) {
				Logger.warn("All bikes look to be retired.  So showing them all even if retired.");
				if ( bikesList != null ) {
					bikesList.close();
				}
				// Offer all bikes
				bikesList = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION
							, null, null, "_id DESC");
			}

	        if ( (bikesList != null) && (bikesList.getCount() > 0) ) {
				count = bikesList.getCount();
				bikesList.moveToFirst();
				for (int i=0; i<count;i++) {
					// A nonzero column 9 marks a bike as gps only here. Choosing such a bike sets
					// sGpsOnly and the 2070 mm wheel size.
					if ( bikesList.getInt(9) != 0) {
						gps_only_count++;
					}
					bikesList.moveToNext();
				}
				// A first pass counts gps-only rows. This second pass fills the arrays in the same
				// cursor order, "_id DESC", so entry 0 is the highest id.
				bikes = new String[count];
				mBikeIds = new int[count];
				mBikedatesStatsIds = new int[count];
				// moveToFirst and for loop of moveToNext.
				bikesList.moveToFirst();
				for (int i=0; i<count;i++) {
					bikes[i] = bikesList.getString(1);
					mBikeIds[i] = bikesList.getInt(0);
					mBikedatesStatsIds[i] = bikesList.getInt(21);
					Logger.trace("Setting Bikes list i: {} '{}' id :{} dtated_stats_id :{}",i,bikes[i],mBikeIds[i],mBikedatesStatsIds[i]);
					bikesList.moveToNext();
				}
			}
			if ( bikesList != null ) {
				bikesList.close();
			}
			Logger.info("StartSensors Manual mode count: {} gps_only_count: {}",count,gps_only_count);
			// Construct and show dialog
			if ( count == 1 ) {
				if ( gps_only_count > 0 ) {
					IpBikeApplication.setBikeId( mBikeIds[0], mBikedatesStatsIds[0]);
					IpBikeApplication.sGpsOnly = true;
					IpBikeApplication.setBikeWheelSizeMm(2070);
					mApp.saveGlobalState();
				}
				startService( new Intent(this,IpBikeMainService.class));
				mServiceTalker.sendSimpleMessage(14);
				// Tell it which bike to use
				mServiceTalker.sendSimpleMessage(13,mBikeIds[0]);
				return;
			}
			// When every bike is gps only, the first entry is set as the default before the dialog
			// is shown. A pick in the dialog then replaces the bike id.
			if ( gps_only_count == count ) {
				// If they're all gps only then set default bike
				IpBikeApplication.setBikeId( mBikeIds[0], mBikedatesStatsIds[0]);
				IpBikeApplication.sGpsOnly = true;
				IpBikeApplication.setBikeWheelSizeMm(2070);
				mApp.saveGlobalState();
			}
			startService(new Intent(this,IpBikeMainService.class));
			mServiceTalker.sendSimpleMessage(14);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(true);
			builder.setItems(bikes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dlg, int pos) {
				try {
					dlg.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("bike_chooser_3",e);
				}
				Logger.info("bike_chooser_3 selected :{}",pos);
				IpBikeApplication.setBikeId( mBikeIds[pos], mBikedatesStatsIds[pos]);
				mServiceTalker.sendSimpleMessage(13,mBikeIds[pos]);
				}
			});
	        AlertDialog alert = builder.create();
	        alert.setOwnerActivity(this);
	        alert.show();
			return;
		}

		// Auto mode so offer gps only and known bikes
        mBikeChooser = null;
	
		final String title = getString( R.string.start_sensor_title);
		final Cursor bikesList = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION
				, "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, "_id DESC");
		int bike_list_count = 0;
		int gps_only_count = 0;
		int not_gps_only_count = 0;
		String[] bikes=null;

		if ( (bikesList != null) && (bikesList.getCount() > 0) ) {
			bike_list_count = bikesList.getCount();
			bikesList.moveToFirst();
			for (int i=0; i<bike_list_count;i++) {
				if ( bikesList.getInt(9) != 0) {
					gps_only_count++;
				} else {
					not_gps_only_count++;
				}
				bikesList.moveToNext();
			}
			// When any non-gps-only bike exists, entry 0 becomes the auto choice (id -1, stats id
			// 1) and the gps-only bikes shift down by one. For example, 2 gps-only and 3 other
			// bikes give arrays of length 3: auto, gps bike 1, gps bike 2.
			int offsett = 0;
			if ( not_gps_only_count > 0) {
				offsett = 1;
			}
			bikes = new String[gps_only_count + offsett];
			mBikeIds = new int[gps_only_count + offsett];
			mBikedatesStatsIds = new int[gps_only_count + offsett];
			if ( offsett > 0) {
				bikes[0] =  getString(R.string.start_sensor_auto);
				mBikeIds[0] = -1;
				mBikedatesStatsIds[0] = 1;
			}
			int gps_i = 0;
			// moveToFirst and for loop of moveToNext.
			bikesList.moveToFirst();
			for (int i=0; i<bike_list_count;i++) {
				if ( bikesList.getInt(9) != 0) {
					Logger.debug("GPS_ONLY_LIST :{} Name :{}",gps_i,bikesList.getString(1));
					// gps_i counts only gps-only rows, so adding offsett skips the auto slot when
					// it is present.
					bikes[gps_i + offsett] = bikesList.getString(1);
					mBikeIds[gps_i + offsett] = bikesList.getInt(0);
					mBikedatesStatsIds[gps_i + offsett] = bikesList.getInt(21);
					gps_i++;
				}
				bikesList.moveToNext();
			}
		}
		if ( bikesList != null ) {
			bikesList.close();
		}
		Logger.info("StartSensors Auto mode count: {} gps_only_count: {} not_gps_only_count: {}",bike_list_count,gps_only_count,not_gps_only_count);

		// Construct and show dialog
		if ( not_gps_only_count == 0 ) {
			if ( gps_only_count == 1 ) {
				// Only gps only known bike so auto start as that bike.
				IpBikeApplication.setBikeId( mBikeIds[0], mBikedatesStatsIds[0]);
				IpBikeApplication.sGpsOnly = true;
				IpBikeApplication.setBikeWheelSizeMm(2070);
				mApp.saveGlobalState();

				startService( new Intent(this,IpBikeMainService.class));
				mServiceTalker.sendSimpleMessage(14);

				// Tell it which bike to use
				mServiceTalker.sendSimpleMessage(13,mBikeIds[0]);
				return;
			}

			// No bikes yet or multiple gps only bikes
			startService( new Intent(this,IpBikeMainService.class));
			// Gps-only mode and the default wheel size are set before any bike is chosen. Picking
			// an entry then sets the bike id.
			IpBikeApplication.sGpsOnly = true;
			IpBikeApplication.setBikeWheelSizeMm(2070);
			mApp.saveGlobalState();
			
			mServiceTalker.sendSimpleMessage(14);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(true);
			builder.setItems(bikes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dlg, int pos) {
					try {
						dlg.dismiss();
					} catch (IllegalArgumentException e) {
						Logger.error("bike_chooser_0",e);
					}
					Logger.info("bike_chooser_0 selected :{}",pos);
				IpBikeApplication.setBikeId( mBikeIds[pos], mBikedatesStatsIds[pos]);
				IpBikeApplication.sGpsOnly = true;
				IpBikeApplication.setBikeWheelSizeMm(2070);
				mApp.saveGlobalState();
				mServiceTalker.sendSimpleMessage(13,mBikeIds[pos]);
				}
			});
	        AlertDialog alert = builder.create();
	        alert.setOwnerActivity(this);
	        alert.show();
			return;
		}
		// With at least one non-gps-only bike, gps-only mode is cleared and saved before the
		// service starts.
		IpBikeApplication.sGpsOnly = false;
		mApp.saveGlobalState();
		startService( new Intent(this,IpBikeMainService.class));

		mServiceTalker.sendSimpleMessage(14);

		
		// The chooser is only shown when gps-only bikes exist. Otherwise the service runs in auto
		// mode without asking.
		if ( gps_only_count > 0) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(true);
			builder.setItems(bikes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dlg, int pos) {
					try {
						dlg.dismiss();
					} catch (IllegalArgumentException e) {
						Logger.error("bike_chooser_1",e);
					}
				Logger.info("bike_chooser_1 selected :{}",pos);
				mBikeChooser= null;
				// Entry 0 is the auto choice, so only act on the others
				if ( pos != 0 ) {
					IpBikeApplication.setBikeId( mBikeIds[pos], mBikedatesStatsIds[pos]);
					IpBikeApplication.sGpsOnly = true;
					IpBikeApplication.setBikeWheelSizeMm(2070);
					mApp.saveGlobalState();
					mServiceTalker.sendSimpleMessage(13,mBikeIds[pos]);
				}
				}
			});
			// The dialog is kept in mBikeChooser so it can be reached while open. The click
			// handler clears it again.
			mBikeChooser = builder.create();
			mBikeChooser.setOwnerActivity(this);
			mBikeChooser.show();
			return;
		}
	}

    /** 
     *  offer known bike list with this sensors id to see if user want to assign it to one of them.
     * @param sensor_id  The is of the sensor they just connected
     */
    public void doChooseBike(int sensor_id) {
		
        mBikeChooser = null;
	
		final String title = getString( R.string.start_sensor_title);
		final Cursor bikesList = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION
				, "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, "_id DESC");
		int matched_bike_count = 0;
		String[] bikes=null;

		if ( (bikesList != null) && (bikesList.getCount() > 0) ) {
			int bike_list_count = bikesList.getCount();
			bikesList.moveToFirst();
			for (int i=0; i<bike_list_count;i++) {
				// A bike matches when the sensor id is in any of columns 3 to 7. A bike holding
				// the id in several of them still counts once.
				if ( (bikesList.getInt(3) == sensor_id) || (bikesList.getInt(4) == sensor_id) || (bikesList.getInt(5) == sensor_id) || (bikesList.getInt(6) == sensor_id) || (bikesList.getInt(7) == sensor_id) ) {
					matched_bike_count++;
				}
				bikesList.moveToNext();
			}
			bikes = new String[matched_bike_count ];
			mBikeIds = new int[matched_bike_count ];
			mBikedatesStatsIds = new int[matched_bike_count ];
			int match_i = 0;
			// moveToFirst and for loop of moveToNext.
			bikesList.moveToFirst();
			for (int i=0; i<bike_list_count;i++) {
				if ( (bikesList.getInt(3) == sensor_id) || (bikesList.getInt(4) == sensor_id) || (bikesList.getInt(5) == sensor_id) || (bikesList.getInt(6) == sensor_id) || (bikesList.getInt(7) == sensor_id) ) {
					Logger.debug("BIKE_CHOOSER_LIST :{} Name :{}",match_i,bikesList.getString(1));
					bikes[match_i ] = bikesList.getString(1);
					mBikeIds[match_i ] = bikesList.getInt(0);
					mBikedatesStatsIds[match_i ] = bikesList.getInt(21);
					match_i++;
				}
				bikesList.moveToNext();
			}
		}
		if ( bikesList != null ) {
			bikesList.close();
		}
		Logger.info("doChooseBike sensor Id: {} sensor_id_count: {}",sensor_id,matched_bike_count);

		// Construct and show dialog
		if ( matched_bike_count != 0 ) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(true);
			builder.setItems(bikes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dlg, int pos) {
					try {
						dlg.dismiss();
					} catch (IllegalArgumentException e) {
						Logger.error("bike_chooser_2",e);
					}
					Logger.info("bike_chooser_2 selected :{}",pos);
					mBikeChooser= null;
					// This changes the bike id only. The gps-only flag and wheel size are left as
					// they are.
					IpBikeApplication.setBikeId( mBikeIds[pos], mBikedatesStatsIds[pos]);
				mApp.saveGlobalState();
				mServiceTalker.sendSimpleMessage(13,mBikeIds[pos]);
				}
			});
			mBikeChooser = builder.create();
			mBikeChooser.setOwnerActivity(this);
			mBikeChooser.show();
		}

    }

	/**
	 * ask about running dynamics. value is at the moment a dummy.
	 * 
	 * @param value
	 */
	public void doEnableRd(int value) {
		final String title = getString( R.string.start_running_dynamics_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setMessage(R.string.start_running_dynamics_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				try {
					dlg.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("mEnableRdChooser",e);
				}
				Logger.info("mEnableRdChooser OK");
				mEnableRdChooser = null;
				// Only OK sends message 58. Cancel just closes the dialog.
				mServiceTalker.sendSimpleMessage(58,0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				try {
				dlg.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("mEnableRdChooser",e);
				}
					Logger.info("mEnableRdChooser cancel");
					mEnableRdChooser = null;
			}
		});
		// The flag is set as soon as the question is shown, whichever button is later pressed.
		mDoneEnableRdChooser = true;
		mEnableRdChooser = builder.create();
		mEnableRdChooser.setOwnerActivity(this);
		mEnableRdChooser.show();
	}

    /* Routing dialog display methods */

    /**
     * Shows the waypoint message dialog.
     *
     * @param wp_name name of the wp reached.
     * @param wp_cmt comment from the waypoint.
     * @param wp_desc description from the waypoint.
     */
    public void doWaypointDialog(String wp_name, String wp_cmt, String wp_desc) {
        /* now show the dialog box */
        mWpDialog = new Dialog(mCtxt);

        mWpDialog.setContentView(R.layout.dialog_route_message);

        ((TextView) mWpDialog.findViewById(R.id.textTitle)).setText(wp_name);
        TextView te = (TextView) mWpDialog.findViewById(R.id.textInstructions);
        String cmt = "";
        String desc = "";
        // The title has already been set from the raw value, so this replacement only affects the
        // log line below.
        if (wp_name == null) wp_name = "";
        if (wp_cmt != null) cmt = wp_cmt;
        if (wp_desc != null) desc = wp_desc;
        // Null comment and description count as empty. Equal text is shown once. Otherwise the
        // comment goes on the first line and the description on the second, even when one of them
        // is empty.
        if (cmt.equals(desc)) {
        	te.setText(cmt);
        } else {
        	te.setText(cmt+"\n"+desc);
        }

        ((Button) mWpDialog.findViewById(R.id.ok))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            mWpDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            Logger.error("mWpDialog",e);
                        }
                        Logger.info("mWpDialog OK");
                        mWpDialog = null;

                        // Compatibility.
                        if (Build.VERSION.SDK_INT < 17) {
                            // manually dismiss callback.
                            mServiceTalker.sendSimpleMessage(82);
                        }
                    }
                });
        // Styles below 3 allow back or an outside touch to close the dialog. Style 3 and above
        // need the OK button.
        mWpDialog.setCancelable(IpBikeApplication.sWpMessageStyle < 3);
        
		// On API 17 and up, message 82 is sent from the dismiss listener, so back, timeout and OK
		// all report it. Below 17 only the OK button sends it. The OK handler skips it on 17 and
		// up, so it is never sent twice.
		if ( android.os.Build.VERSION.SDK_INT >= 17) {
			mWpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlg) {
					Logger.info("mWpDialog onDismiss");
					mServiceTalker.sendSimpleMessage(82);
				}
			});
		}
        mWpDialog.setOwnerActivity(this);
        Logger.info("showing mWpDialog name {} cmt {} desc {}",wp_name,cmt,desc);
        mWpDialog.show();
        // Message 81 is sent once the dialog is shown and is paired with message 82 on dismissal.
        mServiceTalker.sendSimpleMessage(81);

        if ( IpBikeApplication.sWpMessageStyle == 2) {
        	// The delayed close runs through mStartSensorsBt's message queue, so that button must
        	// already exist.
        	mStartSensorsBt.postDelayed(mDismissWpDialog, 5000);
        }
    }

    /**
     * Shows the route found / route lost dialog.
     */
    public void doOffRouteDialog(int onOff) {
    	String msg;
    	
    	if ( onOff != 0 ) {
    		msg = getString(R.string.route_match_found);
    	} else {
    		msg = getString(R.string.route_match_lost);
    	}

        /* now show the dialog box */
        mOffRouteDialog = new Dialog(mCtxt);

        mOffRouteDialog.setContentView(R.layout.dialog_route_message);

        ((TextView) mOffRouteDialog.findViewById(R.id.textTitle)).setText(msg);
        ((TextView) mOffRouteDialog.findViewById(R.id.textInstructions)).setText("");

        ((Button) mOffRouteDialog.findViewById(R.id.ok))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            mOffRouteDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            Logger.error("mOffRouteDialog",e);
                        }
                        Logger.info("mOffRouteDialog OK");
                        mOffRouteDialog = null;

                        // Compatibility.
                        if (Build.VERSION.SDK_INT < 17) {
                            // manually dismiss callback.
                            mServiceTalker.sendSimpleMessage(79);
                        }
                    }
                });
        mOffRouteDialog.setCancelable(IpBikeApplication.sOffRouteWarningStyle < 3);
        
		// Same split as the waypoint dialog. Message 79 comes from the dismiss listener on API 17
		// and up, or from the OK button below that.
		if ( android.os.Build.VERSION.SDK_INT >= 17) {
			mOffRouteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlg) {
					Logger.info("mOffRouteDialog onDismiss");
					mServiceTalker.sendSimpleMessage(79);
					}
			});
		}
        mOffRouteDialog.setOwnerActivity(this);
        Logger.info("showing mOffRouteDialog found {}",onOff);
        mOffRouteDialog.show();
        // Message 78 is sent after showing and is paired with message 79 on dismissal.
        mServiceTalker.sendSimpleMessage(78);

        // Auto close the dialog when the route is found again or when the warning style asks for it
        if ( (onOff == 1) || ( IpBikeApplication.sOffRouteWarningStyle == 2)) {
        	mStartSensorsBt.postDelayed(mDismissOffRouteDialog, 5000);
        }
    }

	/**
	 * @param calibrating the m_calibrating to set
	 */
	public void setCalibrating(boolean calibrating) {
		m_calibrating = calibrating;
	}

	public void CalibrateDialog() {
		// Calibration is offered only while the service is on or a trip is active. Otherwise a
		// spoken toast is given.
		if ( (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE)
				|| (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) ) { 
			if( IpBikeApplication.sRealPowerSensor ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.calibrate_title);
				builder.setMessage(R.string.calibrate_msg);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						Logger.trace("Asking sensor to Calibrate.");
						// Wait for calibration result.
						m_calibrating = true;
						mServiceTalker.sendSimpleMessage(12);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel leaves m_calibrating unchanged and sends nothing.
					public void onClick(DialogInterface dlg, int which) {
					}
				});
    
				Dialog dialog = builder.create();
				dialog.setOwnerActivity(this);
				dialog.show();
			} else {
				// Virtual power calibration
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.vp_calibration_title);
				builder.setMessage(R.string.vp_calibrate_msg_start);
				builder.setPositiveButton(R.string.vp_calibrate_start, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							Logger.trace("Starting of coasting.");
							// Wait for calibration result.
							m_calibrating = true;
							// Message 18 starts the coasting run, and the stop dialog is opened
							// straight away so the user can end it.
							mServiceTalker.sendSimpleMessage(18);
							CalibrateDialogVpStop();
						}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
					}
				});
	    
				Dialog dialog = builder.create();
				dialog.setOwnerActivity(this);
				dialog.show();
			}
		} else {
			// Not active trip.
			mApp.talkingToast(R.string.sensor_not_active,true);
		}
	}

}
