package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.MyXYPlot;
import com.welmelio.android.ipbike.plot.TripPlotHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.workout.WorkoutControls;
import com.welmelio.android.utils.AutoSizeToggleButton;
import com.welmelio.android.utils.FixedViewFlipper;
import com.welmelio.android.utils.SharedPreferencesCompat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActivity extends IpBikeBaseMapActivity implements
		SensorEventListener, TapDetector.IOnTapDetected {
	private static final Logger Logger = LoggerFactory
			.getLogger(DisplayActivity.class);

	/**
	 * These values are compared with the screen's bottom frame type. Any other value selects the
	 * workout row.
	 */
	public static int MAP_ON_TOP = 0;
	public static int PLOT_ON_TOP = 1;

	protected Toolbar mToolbar;
	protected ActionBar mActionBar;

	protected LinearLayout mCustomMainLayout_0;
	protected LinearLayout mCustomMainLayout_1;
	protected LinearLayout mCustomMainLayoutTop;
	protected FixedViewFlipper mCustomFlipper;

	protected LinearLayout mCustomMainLayout;
	protected LinearLayout mWorkoutControls;
	protected WorkoutControls mWorkout;

	protected LinearLayout mCustomTopButtonsLayout;
	protected LinearLayout mCustomLineLap;
	protected LinearLayout mCustomBottomButtonsLayout;

	protected LinearLayout mSpeedLine;
	protected LinearLayout mSpeedHrLine;
	protected LinearLayout mMainControlLine;
	protected LinearLayout mMenuControlLine;

	protected FrameLayout mSpeedFrame;
	protected FrameLayout mBottomFrame;
	protected LinearLayout mMapHolder;

	protected Button mStartSensorsBt;
	protected Button mStartTripBt;
	protected Button mTripLapBt;

	protected AutoSizeToggleButton mBikeBt;
	protected AutoSizeToggleButton mTripBt;
	protected AutoSizeToggleButton mLapBt;
	protected AutoSizeToggleButton mLapM1Bt;

	protected Button mFakePreferenceBt;
	protected Button mFakeBikesBt;
	protected Button mFakeRouteBt;
	protected Button mFakeAntSensorsBt;
	protected Button mFakeRideHistoryBt;
	protected Button mFakeWorkoutBt;

	protected boolean mWaiting;

	protected LinearLayout mPowerCadenceLine;

	protected AlertDialog mTimeFrameChooser = null;

	protected ViewTreeObserver mObserver = null;

	protected Paint mBackgroundTilePaint;

	protected boolean mOverrideActionBar = false;


	// List to hold the individual plots
	protected MyXYPlot[] mTripPlot;

	// helper for filling the plots
	protected TripPlotHelper mTripPlotHelper;

	protected SpeedHelper mSpeedHelper;

    /*
     * true while the controls are locked
     */
    protected boolean mLocked;

    private View.OnClickListener m_trip_lap_click_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // Message 10 asks the service for a lap.
            mServiceTalker.sendSimpleMessage(10);
        }
    };

    private View.OnClickListener m_on_click_start_sensors = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            doStartSensors();
        }
    };

    private View.OnClickListener m_on_click_start_trip = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            doStartTrip();
        }
    };

	protected Screen mScreen = null;

	protected boolean mEditing = false;

	// are we using the top or bottom screen for the speed screen
	protected boolean mSpeedOnTop;


    protected void FindViews() {
        mStartSensorsBt = (Button) findViewById(R.id.start_sensors);
        mStartTripBt = (Button) findViewById(R.id.start_trip);
        mTripLapBt = (Button) findViewById(R.id.trip_lap);

        mToolbar = (Toolbar)findViewById(R.id.display_toolbar);
        // The toolbar must be installed before getSupportActionBar returns a bar backed by it.
        setSupportActionBar(mToolbar);
		mActionBar = getSupportActionBar();

        mBikeBt = (AutoSizeToggleButton)findViewById(R.id.bt_bike);
        mTripBt = (AutoSizeToggleButton)findViewById(R.id.bt_trip);
        mLapBt = (AutoSizeToggleButton)findViewById(R.id.bt_lap);
        mLapM1Bt = (AutoSizeToggleButton)findViewById(R.id.bt_lap_m1);

        mFakePreferenceBt = (Button)findViewById(R.id.bt_fake_menu_preferences);
        mFakeBikesBt = (Button)findViewById(R.id.bt_fake_menu_bikes);
        mFakeRouteBt = (Button)findViewById(R.id.bt_fake_menu_route);
        mFakeAntSensorsBt = (Button)findViewById(R.id.bt_fake_menu_ant_sensors);
        mFakeRideHistoryBt = (Button)findViewById(R.id.bt_fake_menu_ride_history);
        mFakeWorkoutBt = (Button)findViewById(R.id.bt_fake_menu_workout);

       	mCustomMainLayout_0 = (LinearLayout) findViewById(R.id.custom_main_layout);
        mCustomMainLayout_1 = (LinearLayout) findViewById(R.id.custom_main_layout_other);
        mCustomMainLayoutTop = (LinearLayout) findViewById(R.id.custom_main_layout_top);

        // Layout 0 is the active main layout to start with.
        mCustomMainLayout = mCustomMainLayout_0;
        mCustomFlipper = (FixedViewFlipper) findViewById(R.id.custom_main_fliper);
        mCustomTopButtonsLayout = (LinearLayout) findViewById(R.id.main_control_line_top);
        mCustomLineLap = (LinearLayout) findViewById(R.id.main_control_line_lap);
        mCustomBottomButtonsLayout = (LinearLayout) findViewById(R.id.main_control_line_bottom);

        mSpeedLine = (LinearLayout) findViewById(R.id.speed_line);
        mSpeedHrLine = (LinearLayout) findViewById(R.id.speed_hr_line);
        mPowerCadenceLine = (LinearLayout) findViewById(R.id.power_cadence_line);
       	mMainControlLine = (LinearLayout) findViewById(R.id.main_control_line);
       	mMenuControlLine = (LinearLayout) findViewById(R.id.menu_control_line);

        mSpeedFrame = (FrameLayout) findViewById(R.id.speed_frame);
        mBottomFrame = (FrameLayout) findViewById(R.id.chart_map);
        mMapHolder = (LinearLayout) findViewById(R.id.map_holder_layout);
        mWorkoutControls = (LinearLayout) findViewById(R.id.workout_controlls);

        initMapControls();

        // There are always four plots. The loops in SetupBottomFrame expect every entry to be
        // found.
        mTripPlot = new MyXYPlot[4];
        mTripPlot[0] = (MyXYPlot) findViewById(R.id.tripPlot);
        mTripPlot[1] = (MyXYPlot) findViewById(R.id.tripPlot_1);
        mTripPlot[2] = (MyXYPlot) findViewById(R.id.tripPlot_2);
        mTripPlot[3] = (MyXYPlot) findViewById(R.id.tripPlot_3);

        // mMapView must already be set by this point. initMapControls runs just before it is
        // added.
        mMapHolder.addView(mMapView);

		setBearing(0F);
        // This should work for both plot and map
        mBackgroundTilePaint = new Paint();
        // The multiply colour tints map and plot tiles, and the added colour is 0.
        mBackgroundTilePaint.setColorFilter(new LightingColorFilter(IpBikeApplication.getBackgroundColorFilter(), 0));

        mStartSensorsBt.setOnClickListener(m_on_click_start_sensors);
        mStartTripBt.setOnClickListener(m_on_click_start_trip);
        mTripLapBt.setOnClickListener(m_trip_lap_click_listener);
        mBikeBt.setOnClickListener(m_on_data_select_click_listener);
        mTripBt.setOnClickListener(m_on_data_select_click_listener);
        mLapBt.setOnClickListener(m_on_data_select_click_listener);
        mLapM1Bt.setOnClickListener(m_on_data_select_click_listener);

        mFakePreferenceBt.setOnClickListener(m_on_click_menu_listener);
        mFakeBikesBt.setOnClickListener(m_on_click_menu_listener);
        mFakeRouteBt.setOnClickListener(m_on_click_menu_listener);
        mFakeAntSensorsBt.setOnClickListener(m_on_click_menu_listener);
        mFakeRideHistoryBt.setOnClickListener(m_on_click_menu_listener);
        mFakeWorkoutBt.setOnClickListener(m_on_click_menu_listener);

        mFakeAntSensorsBt.setVisibility(View.VISIBLE);


		mSpeedHelper = new SpeedHelper(200);

		mSpeedOnTop = true;

        mObserver = mBottomFrame.getViewTreeObserver();
	}

	protected void SetupBottomFrame() {

       // The raw frame type is published even when the map branch is skipped because maps are
       // disabled.
       IpBikeApplication.sBottomFrameType = mScreen.mBottomFrameType;
        // The map is used only when the type is MAP_ON_TOP and maps are enabled. Any other case,
        // including MAP_ON_TOP with maps disabled, falls through to the workout row below unless
        // it is PLOT_ON_TOP.
        if (mScreen.mBottomFrameType == MAP_ON_TOP && IpBikeApplication.isMapEnabled()) {
    		mMapView.bringToFront();
            mMapCredits.bringToFront();
            // A negative tile source hides the map credits.
            if (mTileSource < 0) {
            	mMapCredits.setVisibility(View.GONE);
            } else {
            	mMapCredits.setVisibility(View.VISIBLE);
            }
            mMapZoomControls.bringToFront();

			mMapZoomControls.setVisibility(View.VISIBLE);
            mMapView.setVisibility(View.VISIBLE);
            for (int i = 0; i < mTripPlot.length; i++) {
            	mTripPlot[i].setVisibility(View.GONE);
            }
            mWorkoutControls.setVisibility(View.GONE);
            mWorkout.mNextStepBt.setVisibility(View.GONE);
            mWorkout.mPauseResumeStepBt.setVisibility(View.GONE);
            mWorkout.mStartStopStepBt.setVisibility(View.GONE);

            setZoom(mZoomLevel);
            mMapView.setEnabled(true);
        	setSatellite();
        	// The map is re-centred only when it is locked.
        	if (mMapLocked) {

        		animateTo();
        	}
            // In map mode the context menu belongs to the map view, not the frame.
            unregisterForContextMenu(mBottomFrame);
            registerForContextMenu(mMapView);
			Logger.trace("SetupBottomFrame MAP");
        } else if (mScreen.mBottomFrameType == PLOT_ON_TOP) {
        	for (int i = 0; i < mTripPlot.length; i++) {
        		mTripPlot[i].bringToFront();
            }
            mMapView.setVisibility(View.GONE);
            mMapZoomControls.setVisibility(View.GONE);
            mMapCredits.setVisibility(View.GONE);
            mWorkout.mNextStepBt.setVisibility(View.GONE);
            mWorkout.mPauseResumeStepBt.setVisibility(View.GONE);
            mWorkout.mStartStopStepBt.setVisibility(View.GONE);
            mWorkoutControls.setVisibility(View.GONE);
            // The helper may not exist yet, so it is skipped when null.
            if (mTripPlotHelper != null) {
            	mTripPlotHelper.setVisibility();
            }
            for (int i = 0; i < mTripPlot.length; i++) {
            	mTripPlot[i].setVisibility(View.VISIBLE);
            }

        	unregisterForContextMenu(mBottomFrame);
        	unregisterForContextMenu(mMapView);
			Logger.trace("SetupBottomFrame PLOT");
        } else {
        	// the workout button row
            mMapView.setVisibility(View.GONE);
            mMapZoomControls.setVisibility(View.GONE);
            mMapCredits.setVisibility(View.GONE);
        	for (int i = 0; i < mTripPlot.length; i++) {
        		mTripPlot[i].setVisibility(View.GONE);
            }
        	mWorkout.mNextStepBt.setVisibility(View.VISIBLE);
            mWorkout.mPauseResumeStepBt.setVisibility(View.VISIBLE);
            mWorkout.mStartStopStepBt.setVisibility(View.VISIBLE);

            mWorkoutControls.setVisibility(View.VISIBLE);
            mWorkout.setBtState();
            mWorkout.setTrainerControlsVisability(IpBikeApplication.isFecAvailable());
            registerForContextMenu(mBottomFrame);
            unregisterForContextMenu(mMapView);
			Logger.trace("SetupBottomFrame WORKOUT");
        }

        // Location tracking needs every condition to hold: a bottom frame, map mode, map and GPS
        // enabled, not indoors, and the service on or a trip active. Otherwise it is switched off,
        // so each call resets it.
        if (mScreen.mHaveBottomFrame && mScreen.mBottomFrameType == MAP_ON_TOP && IpBikeApplication.isMapEnabled() && IpBikeApplication.isGpsEnabled()
        		&& !IpBikeApplication.sIndoors
        		&& ( IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON || IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE )) {
            enableMyLocation();
			Logger.info("location enabled");
        } else {
            disableMyLocation();
			Logger.info("location disabled");
        }
    }

	// A choice dialog for chosen what stats screen to display
	public void doWhatDialog() {

		final String[] items = new String[] {
				getString(R.string.bt_all),
				getString(R.string.bt_bike),
				getString(R.string.bt_trip),
				getString(R.string.bt_lap),
				getString(R.string.bt_lap_m1) };
		// Maps the stored value to the list row. Values 0 to 3 map in reverse, so 3 is "all" at
		// row 0 and 0 is "lap" at row 3. For example, a stored 1 selects row 2, "trip".
		int selection = 3 - IpBikeApplication.mAccDateToShow;
		// Value 4 ("lap m1") is kept in the same position, because 3 - 4 would give -1.
		if (IpBikeApplication.mAccDateToShow==4) {
			selection = 4;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.timeframe_what_dialog);
		builder.setCancelable(true);
		builder.setSingleChoiceItems(items, selection,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
                        // A failed dismiss is only logged, so the choice is still saved and
                        // applied.
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            Logger.error("doWhatDialog", e);
                        }

						// This is the inverse of the mapping above. Any item outside 0 to 4 leaves
						// mAccDateToShow unchanged.
						switch (item) {
						case 0:
							IpBikeApplication.mAccDateToShow = 3;
							break;
						case 1:
							IpBikeApplication.mAccDateToShow = 2;
							break;
						case 2:
							IpBikeApplication.mAccDateToShow = 1;
							break;
						case 3:
							IpBikeApplication.mAccDateToShow = 0;
							break;
						case 4:
							IpBikeApplication.mAccDateToShow = 4;
							break;
						}
						// The choice is saved under "mSelect" before the display and the service
						// are updated.
						SharedPreferences mPrefs = getSharedPreferences(
								"IpBikePrefs",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = mPrefs.edit();
						ed.putInt("mSelect", IpBikeApplication.mAccDateToShow);
						SharedPreferencesCompat.apply(ed);
						updateStats();
						setButtonState();
						// Message 9 carries the chosen value to the service and is sent only for 0
						// to 4.
						if ((IpBikeApplication.mAccDateToShow >= 0)
								&& (IpBikeApplication.mAccDateToShow <= 4)) {
							mServiceTalker
									.sendSimpleMessage(
											9,
											IpBikeApplication.mAccDateToShow);
						}

					}
				});
		mTimeFrameChooser = builder.create();		
		mTimeFrameChooser.setOwnerActivity(this);

		mTimeFrameChooser.show();
	}

	public void doSpeedOverlay() {
		Logger.trace("doSpeedOverlay()");
		// This only acts when sensors are present and the screen overlays the main control
		// buttons.
		if (mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons) {
			if (!mSpeedOnTop) {
				Logger.trace("doSpeedOverlay() !mSpeedOnTop");
				// bringToFront puts each view above the earlier ones, so the main control line
				// ends up on top.
				mCustomTopButtonsLayout.bringToFront();
				mCustomBottomButtonsLayout.bringToFront();
				// This line may be absent from the layout.
				if (mCustomLineLap != null) {
					mCustomLineLap.bringToFront();
				}
				mMainControlLine.bringToFront();
			} else {
				Logger.trace("doSpeedOverlay() mSpeedOnTop");
				mSpeedLine.bringToFront();

			}
		}
	}

	protected void doStartSensors() {
		// When the controls are locked, dialog 1 asks for confirmation instead of acting.
		if (!mLocked) {
			switch (IpBikeApplication.getMainState()) {
			// Idle starts sensor work here and leaves edit mode. The other states message the
			// service and mark the activity as waiting.
			case IDLE:
				StartSensorWork();
				mEditing = false;
				setEditControls();
				break;
			case SERVICE_ON: {
				mServiceTalker.sendSimpleMessage(15);
				mWaiting = true;
				break;
			}
			case TRIP_ACTIVE: {
				mServiceTalker.sendSimpleMessage(16);
				mWaiting = true;
				break;
			}
			// The service is started again before message 6 is sent.
			case TRIP_PAUSED: {
				mWaiting = true;
	            mOverrideActionBar = false;
				startService(new Intent(DisplayActivity.this, IpBikeMainService.class));
				mServiceTalker.sendSimpleMessage(6);
				break;
			}
			}
		} else {
			// confirm dialog;
			showDialog(1);
		}
		// The buttons are refreshed on every path, including the locked one.
		setButtonState();
	}

	public void togglePaceSpeed() {
		Logger.trace("togglePaceSpeed() sPaceNotSpeed :{}",IpBikeApplication.isPaceNotSpeed());
		if (IpBikeApplication.isPaceNotSpeed()) {
			IpBikeApplication.setPaceNotSpeed(false);
			mApp.talkingToast(R.string.speed_mode, false);
		} else {
			IpBikeApplication.setPaceNotSpeed(true);
			mApp.talkingToast(R.string.pace_mode, false);
		}

		// Visibility is updated before the labels and stats are redrawn in the new mode.
		setLineVisibility();
		mScreen.updateLabeling();
		updateStats();

	}

	// on click listener for start trip button
	protected void doStartTrip() {
		switch (IpBikeApplication.getMainState()) {
		// Idle and paused states only log here, then the buttons are refreshed.
		case IDLE:
			Logger.info("doStartTrip when Idle... Imposible?");
			break;
		// Ask the service to start a trip
		case SERVICE_ON: {
			mWaiting = true;
			// checkSaveScreen runs before message 4 asks the service to start the trip.
			checkSaveScreen();
			mServiceTalker.sendSimpleMessage(4);
            mOverrideActionBar = false;
			// The stop hint is skipped when it is turned off or on a test release.
			if (!(IpBikeApplication.sStopHint || IpBikeApplication.sTestRelease)) {
				doStopHintDialog();
			}
			break;
		}
		// Ask the service to stop a trip
		case TRIP_ACTIVE: {
			mWaiting = true;
			mServiceTalker.sendSimpleMessage(5);
			break;
		}
		case TRIP_PAUSED: {
			Logger.info("doStartTrip when Paused... Imposible?");
			break;
		}
		}
		setButtonState();
	}

}
