package com.welmelio.android.ipbike;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.DbSpinner;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * Shows and edits a ride, a lap or the aggregate of several rides.
 */
public class RideEditor extends IpBikeSwipeBaseListActivity {

	/** The Logger */
	private static final org.slf4j.Logger Logger = LoggerFactory.getLogger(RideEditor.class);

	protected Uri mUri;

	protected LayoutInflater mLayoutInflater;

	protected TextView mTitleText;
	protected EditText mNameText;
	protected EditText mDescText;
	protected TextView mDateTimeText;
	protected TextView mBikeText;

	protected TextView mDistanceText;
	protected TextView mDistanceUnitText;
	protected TextView mActiveTimeText;
	protected TextView mRealTimeText;
	protected TextView mPedelTimeText;
	protected TextView mActiveSpeedText;
	protected TextView mActiveSpeedUnitText;
	protected TextView mRealSpeedText;
	protected TextView mRealSpeedUnitText;
	protected TextView mAccentText;
	protected TextView mAccentUnitText;
	protected TextView mDecentText;
	protected TextView mDecentUnitText;
	protected TextView mRateText;
	protected TextView mRateUnitText;
	protected TextView mInclineText;
	protected TextView mInclineUnitText;
	protected TextView mMaxSpeedText;
	protected TextView mMaxSpeedUnitText;
	protected TextView mMaxCadenceText;
	protected TextView mMaxHrText;
	protected TextView mCaloriesText;
	protected TextView mAvHrText;
	protected TextView mAvHrUnitText;
	protected TextView mMaxPowerText;
	protected TextView mMaxPowerUnitText;
	protected TextView mAvCadenceText;
	protected TextView mNpText;
	protected TextView mNpUnitText;
	protected TextView mFtpText;
	protected TextView mIfText;
	protected TextView mTssText;
	protected TextView mDescNpText;
	protected TextView mDescFtpText;
	protected TextView mDescIfText;
	protected TextView mDescTssText;
	protected TextView mAvPowerText;
	protected TextView mEnergyText;
	protected TextView mBalanceText;
	protected TextView mTemperatureText;
	protected TextView mTemperatureRangeText;
	protected TextView mTemperatureUnitText;
	protected TextView mHcText;
	protected TextView mHcRangeText;
	protected TextView mHcUnitText;
	protected TextView mSpText;
	protected TextView mSpRangeText;
	protected TextView mSpUnitText;
	protected TextView mLteText;
	protected TextView mRteText;
	protected TextView mLpsText;
	protected TextView mRpsText;
	protected TextView mCpsText;
	protected LinearLayout mLteLayout;
	protected LinearLayout mRteLayout;
	protected LinearLayout mLpsLayout;
	protected LinearLayout mRpsLayout;
	protected LinearLayout mCpsLayout;

	protected LinearLayout mMaxSpeedLine;
	protected LinearLayout mTemperatureLine;
	protected LinearLayout mHcLine;
	protected LinearLayout mSpLine;
	protected LinearLayout mDistanceLine;
	protected LinearLayout mRateLine;
	protected LinearLayout mPedalTimeLine;
	protected LinearLayout mCaloriesLine;
	protected LinearLayout mMaxCadenceLine;
	protected LinearLayout mMaxHrLine;
	protected LinearLayout mMaxPowerLine;
	protected LinearLayout mNpFtpLine;
	protected LinearLayout mIfTssLine;
	protected LinearLayout mEnergyLine;
	protected LinearLayout mBalanceLine;
	protected LinearLayout mWhenLine;
	protected LinearLayout mBikeLine;
	protected LinearLayout mActiveLine;
	protected LinearLayout mRealLine;
	protected LinearLayout mFileNameLine;
	
	protected TextView mFileNameText;

	protected boolean mEdit;

	protected DbSpinner mActivity;
	protected LinearLayout mActivityLine;
	protected DbSpinner mWorkoutType;
	protected LinearLayout mWorkoutTypeLine;
	protected DbSpinner mQuality;
	protected LinearLayout mQualityLine;
	protected DbSpinner mEffort;
	protected LinearLayout mEffortLine;

	protected ScrollView mScrollView;
	protected int mScrollPos;

	protected CustomTextWatcher mWatcher;
	protected Button	mPlotBt;
	protected Button 	mLapsBt;
	protected Button 	mRouteBt;
	protected Button 	mSendBt;
	protected Button	mUploadBt;
	protected Button 	mExportBt;
	protected TableLayout  mItemTableLayout;
	protected LinearLayout mListLayout;

	BikeAccDate mRideData =null;
	boolean mLapNotRide;
	
	/**
	 * The order here defines the indexes of mSelectedFileTypes, one flag per extension.
	 */
	public static final CharSequence[] sFileTypes = {".csv",".gpx", ".tcx",".fit",".pwx", ".ipp",".dat"};
	/**
	 * These extensions are the ones offered when importing content handed over by another app.
	 */
	private static final String[] mExtVals = {".fit",".ipp",".gpx"};

	protected TableLayout mBinsTableLayout;
	protected LinearLayout mTopLayout;
	
	/**
	 * These colours are static and shared by all instances. Every onCreate reloads them from
	 * resources.
	 */
	static int BACKGROUND_COLOUR_ODD ;
	static int BACKGROUND_COLOUR_EVEN ;
	
	AllBinHandelers mBinHandeler;
	
	public static String NEED_TIMESET = "NEED_TIMESET";
	
	/**
	 * The spinners query _id as well as name because Android cursor adapters require an _id
	 * column. Only name is displayed.
	 */
	static final String[] sProjection = new String[] {
		"_id",
		"name"
	};
	static final String[] sFrom = new String[] {"name"};

	/**
	 * This static flag is cleared on every create, so a request from an earlier instance does not
	 * carry over.
	 */
	public static boolean mNeedRestart = false;

	/**
	 * Works out from the intent action whether a ride or lap is edited, viewed, newly inserted or
	 * aggregated. It then loads the data, sets the editability and visibility of each line, and
	 * builds the zone tables. Any failure ends the activity before the list is wired up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Import state is reset, because only an INSERT with data sets a file to import.
		mImpFile=null;
		mNeedTimeSet=false;
		mScrollPos = 0;
		if (savedInstanceState != null) {
			mScrollPos = savedInstanceState.getInt("Scroll_veiw_ScrollY");
			// The power unit is stored by enum ordinal, so reordering PowerUnit would restore the
			// wrong unit. A bundle without the key yields 0, which is the first enum value.
			mPowerUnits = UnitsHelperBase.PowerUnit.values()[savedInstanceState.getInt("mPowerUnits")];
		} else {
			mPowerUnits = IpBikeApplication.sPowerUnit;
		}

		BACKGROUND_COLOUR_EVEN = getResources().getColor(R.color.bg_colour_even);
		BACKGROUND_COLOUR_ODD = getResources().getColor(R.color.bg_colour_odd);
		mNeedRestart = false;
		
        final Intent intent = getIntent();

		Logger.info("onCreate pos :{} intent : {}",mScrollPos,intent);


		// Content handed over by another app is detected before the normal action dispatch. Only a
		// content-scheme URI whose authority is not this app's own goes to the file selector.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final Uri data = intent.getData();
		    // Try to get this file.
	        if ((!data.getAuthority().contains("com.welmelio.android.ipbike")) && data.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
				final String action = intent.getAction();
				// The action is switched to INSERT only for the selector check. If the selector
				// takes the content, this activity returns here without ever setting a layout.
				intent.setAction(Intent.ACTION_INSERT);
				// content from another app is handed to the file selector as an insert
				if (FileSelector.CheckContentUri("RideEditor", this, mApp, intent, mExtVals,"/ride_import")) {
					return;
				}
				// Put the caller's action back so the dispatch below sees the action that was
				// really requested.
				intent.setAction(action);
			}
		}

		mLayoutInflater = getLayoutInflater();
		// One selection flag per export type. The length must track sFileTypes.
		mSelectedFileTypes = new boolean[sFileTypes.length];

		mUseStatic = false;
		
		HintsManager.DoHints(this, 5);
		
		// The time-set request is optional and defaults to false when the extra is missing.
		mNeedTimeSet = intent.getBooleanExtra(NEED_TIMESET, false);

		final String action = intent.getAction();
		if (Intent.ACTION_EDIT.equals(action)) {
			mUri = intent.getData();
			// A lap is recognised only by "laps" appearing in the URI path, for both EDIT and
			// VIEW.
			mLapNotRide = mUri.getPath().contains("laps");
			// Requested to edit: set that state, and the data being edited.
			mEdit = true;
			Logger.debug("RideEditor onCreate() EDIT");
		} else if (Intent.ACTION_VIEW.equals(action)) {
			mUri = intent.getData();
			mLapNotRide = mUri.getPath().contains("laps");
			// Viewing
			mEdit = false;
			Logger.debug("RideEditor onCreate() VIEW");
		} else if (Intent.ACTION_INSERT.equals(action)) {
			// Requested to insert: set that state, and create a new entry
			// in the container.
			Logger.info("RideEditor onCreate() INSERT");
			
			// INSERT creates and stores an empty ride first, so editing always works on an
			// existing row.
			BikeAccDate newRide = new BikeAccDate(null, this, (IpBikeApplication) getApplication(), "", 1, -1);
			newRide.InsertDb();
			mUri = newRide.getUri();
			mLapNotRide = false;
			// A null URI means the insert failed. The activity closes because there is nothing to
			// edit.
			if (mUri == null) {
				// Bail out but no way to fail
				Logger.error("Failed to insert new ride into {}",getIntent().getData());
				AnaliticsWrapper.unexpectedNullHandeler("RideEditor", "mUri", "Failed to insert new ride into "+getIntent().getData(), null);
				finish();
				return;
			}
			
			// The new ride's URI is returned in the result action as soon as the row exists, so
			// the caller gets it even if an import later fails.
			setResult(RESULT_OK, new Intent().setAction(mUri.toString()));
			mEdit = true;
			
			// Check if we have a file to import.
			final Uri importUri = intent.getData();
			// Only the path of the data URI is used to locate the file to import. An INSERT
			// without data just creates an empty ride.
			if(null != importUri) {
				mImpFile = new File(importUri.getPath());
		    	Logger.warn("INSERT file :'{}'",mImpFile.getName());
			} else {
		    	Logger.warn("INSERT file uri null");				
			}

		} else if ("com.welmelio.android.ipbike.RideEditor.ACTION_AGREGATE".equals(action)) {
			Logger.debug("RideEditor onCreate() AGREGATE");
			mLapNotRide = false;
			// Viewing
			mEdit = false;
			mUseStatic = true;
		} else {
			// Whoops, unknown action! Bail.
			Logger.error("Unknown action, exiting was :{}",action);
			AnaliticsWrapper.genericError("RideEditor", "Unknown action", new String[] {"Action :" + action});
			finish();
			return;
		}

		// Set the layout for this activity. You can find it
		// in res/layout/rideeditor.xml
		setContentView(R.layout.rideeditor);

		mScrollView = (ScrollView) findViewById(R.id.ride_scroll_view);

		// The keyboard stays hidden on entry even though the name field can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mTitleText = (TextView) findViewById(R.id.ride_editor_title);
		mNameText = (EditText) findViewById(R.id.ride_editor_name);
		mFileNameText = (TextView) findViewById(R.id.ride_editor_internal_file_name_value);
		mFileNameLine = (LinearLayout) findViewById(R.id.internal_file_name_line);
		
		mDescText = (EditText) findViewById(R.id.ride_editor_description);
		mDateTimeText = (TextView) findViewById(R.id.ride_editor_datetime_value);
		mBikeText = (TextView) findViewById(R.id.ride_editor_bike_value);
		
		mDistanceText = (TextView) findViewById(R.id.ride_editor_distance_value);
		mDistanceUnitText = (TextView) findViewById(R.id.ride_editor_distance_unit);
		mActiveTimeText = (TextView) findViewById(R.id.ride_editor_active_time_value);
		mActiveSpeedText = (TextView) findViewById(R.id.ride_editor_active_speed_value);
		mActiveSpeedUnitText = (TextView) findViewById(R.id.ride_editor_active_speed_unit);
		mRealTimeText = (TextView) findViewById(R.id.ride_editor_real_time_value);
		mRealSpeedText = (TextView) findViewById(R.id.ride_editor_real_speed_value);
		mRealSpeedUnitText = (TextView) findViewById(R.id.ride_editor_real_speed_unit);
		mAccentText = (TextView) findViewById(R.id.ride_editor_accent_value);
		mAccentUnitText = (TextView) findViewById(R.id.ride_editor_accent_unit);
		mDecentText = (TextView) findViewById(R.id.ride_editor_decent_value);
		mDecentUnitText = (TextView) findViewById(R.id.ride_editor_decent_unit);
		mInclineText = (TextView) findViewById(R.id.ride_editor_incline_value);
		mInclineUnitText = (TextView) findViewById(R.id.ride_editor_incline_unit);
		mRateText = (TextView) findViewById(R.id.ride_editor_climb_rate_value);
		mRateUnitText = (TextView) findViewById(R.id.ride_editor_climb_rate_unit);
		mPedelTimeText = (TextView) findViewById(R.id.ride_editor_pedel_time_value);
		mMaxSpeedText = (TextView) findViewById(R.id.ride_editor_max_speed_value);
		mCaloriesText = (TextView) findViewById(R.id.ride_editor_calories_value);
		
		mMaxSpeedUnitText = (TextView) findViewById(R.id.ride_editor_max_speed_unit);

		
		mMaxCadenceText = (TextView) findViewById(R.id.ride_editor_max_cadence_value);
		mMaxHrText = (TextView) findViewById(R.id.ride_editor_max_hr_value);
		mMaxPowerText = (TextView) findViewById(R.id.ride_editor_max_power_value);
		mMaxPowerUnitText = (TextView) findViewById(R.id.ride_editor_max_power_unit);
		mAvCadenceText = (TextView) findViewById(R.id.ride_editor_average_cadence_value);
		mAvHrText = (TextView) findViewById(R.id.ride_editor_average_hr_value);
		mAvHrUnitText = (TextView) findViewById(R.id.ride_editor_av_hr_unit);
		mAvPowerText = (TextView) findViewById(R.id.ride_editor_average_power_value);
		mNpText = (TextView) findViewById(R.id.ride_editor_normalised_power_value);
		mNpUnitText = (TextView) findViewById(R.id.ride_editor_normalised_power_unit);
		mFtpText = (TextView) findViewById(R.id.ride_editor_ftp_value);
		mIfText = (TextView) findViewById(R.id.ride_editor_if_value);
		mTssText = (TextView) findViewById(R.id.ride_editor_tss_value);
		
		mDescNpText = (TextView) findViewById(R.id.ride_editor_normalised_power_title);
		mDescFtpText = (TextView) findViewById(R.id.ride_editor_ftp_title);
		mDescIfText = (TextView) findViewById(R.id.ride_editor_if_title);
		mDescTssText = (TextView) findViewById(R.id.ride_editor_tss_title);
		mEnergyText = (TextView) findViewById(R.id.ride_editor_energy_value);
		mBalanceText = (TextView)findViewById(R.id.ride_editor_balance_value);

		mRteText = (TextView)findViewById(R.id.ride_editor_rte_value);
		mLteText = (TextView)findViewById(R.id.ride_editor_lte_value);
		mRpsText = (TextView)findViewById(R.id.ride_editor_rps_value);
		mLpsText = (TextView)findViewById(R.id.ride_editor_lps_value);
		mCpsText = (TextView)findViewById(R.id.ride_editor_cps_value);
		
		mTemperatureText = (TextView)findViewById(R.id.ride_editor_temperature_value);
		mTemperatureRangeText = (TextView)findViewById(R.id.ride_editor_temperature_range_value);
		mTemperatureUnitText = (TextView)findViewById(R.id.ride_editor_temperature_unit);
		mHcText = (TextView)findViewById(R.id.ride_editor_hc_value);
		mHcRangeText = (TextView)findViewById(R.id.ride_editor_hc_range_value);
		mHcUnitText = (TextView)findViewById(R.id.ride_editor_hc_unit);
		
		mSpText = (TextView)findViewById(R.id.ride_editor_sp_value);
		mSpRangeText	= (TextView)findViewById(R.id.ride_editor_sp_range_value);
		mSpUnitText = (TextView)findViewById(R.id.ride_editor_sp_unit);
		mHcLine = (LinearLayout)findViewById(R.id.mo2_line_hc);
		mSpLine = (LinearLayout)findViewById(R.id.mo2_line_sp);
		mtripViewBtsLine = (LinearLayout)findViewById(R.id.trip_view_bts_line);

		mTopLayout  = (LinearLayout)findViewById(R.id.ride_layout);
		mBinsTableLayout = (TableLayout)findViewById(R.id.tableLayout_bins);
		mItemTableLayout = (TableLayout)findViewById(R.id.tableLayout_items);

		mLteLayout = (LinearLayout)findViewById(R.id.lte_line);
		mRteLayout = (LinearLayout)findViewById(R.id.rte_line);
		mLpsLayout = (LinearLayout)findViewById(R.id.lps_line);
		mRpsLayout = (LinearLayout)findViewById(R.id.rps_line);
		mCpsLayout = (LinearLayout)findViewById(R.id.cps_line);

		mDistanceLine  = (LinearLayout)findViewById(R.id.distance_line);
		mRateLine  = (LinearLayout)findViewById(R.id.climb_rate_line);
		mPedalTimeLine  = (LinearLayout)findViewById(R.id.pedal_time_line);
		mCaloriesLine  = (LinearLayout)findViewById(R.id.calories_line);
		mMaxSpeedLine  = (LinearLayout)findViewById(R.id.max_speed_line);
		mMaxCadenceLine  = (LinearLayout)findViewById(R.id.max_cadence_line);
		mMaxHrLine  = (LinearLayout)findViewById(R.id.max_hr_line);
		mMaxPowerLine = (LinearLayout)findViewById(R.id.max_power_line);
		mNpFtpLine = (LinearLayout)findViewById(R.id.normalised_power_line);
		mIfTssLine = (LinearLayout)findViewById(R.id.if_tss_line);
		mEnergyLine = (LinearLayout)findViewById(R.id.energy_line);
		mBalanceLine = (LinearLayout)findViewById(R.id.balance_line);
		mTemperatureLine = (LinearLayout)findViewById(R.id.temperature_line);
		
		mWhenLine = (LinearLayout)findViewById(R.id.when_line);
		mBikeLine = (LinearLayout)findViewById(R.id.bike_line);
		mActiveLine  = (LinearLayout)findViewById(R.id.re_active_line);
		mRealLine = (LinearLayout)findViewById(R.id.re_real_line);
		mActivityLine = (LinearLayout)findViewById(R.id.linearLayout_activity);
		mWorkoutTypeLine = (LinearLayout)findViewById(R.id.linearLayout_workout_type);
		mQualityLine = (LinearLayout)findViewById(R.id.linearLayout_quality);
		mEffortLine = (LinearLayout)findViewById(R.id.linearLayout_effort);
		mListLayout  = (LinearLayout)findViewById(R.id.linearLayout_uploads);

		mActivity = (DbSpinner)findViewById(R.id.ride_editor_activity_spinner);
		mWorkoutType = (DbSpinner)findViewById(R.id.ride_editor_workout_type_spinner);
		mQuality = (DbSpinner)findViewById(R.id.ride_editor_quality_spinner);
		mEffort = (DbSpinner)findViewById(R.id.ride_editor_effort_spinner);

		mPlotBt = (Button) findViewById(R.id.re_plot_bt);
		mLapsBt = (Button) findViewById(R.id.re_laps_bt);
		mRouteBt = (Button) findViewById(R.id.re_route_bt);
		mSendBt = (Button) findViewById(R.id.re_send_bt);
		mExportBt = (Button) findViewById(R.id.re_export_bt);
		mUploadBt = (Button) findViewById(R.id.re_upload_bt);

		mPlotBt.setOnClickListener(m_plot_click_listener);
		mLapsBt.setOnClickListener(m_laps_click_listener);
		mRouteBt.setOnClickListener(m_route_click_listener);
		mSendBt.setOnClickListener(m_send_click_listener);
		mExportBt.setOnClickListener(m_export_click_listener);
		mUploadBt.setOnClickListener(m_send_upload_click_listener);

		final Resources resources = getResources();
		final float max_line_height = resources.getDimension(R.dimen.max_line_height);
		final int mValueEditableColour = resources.getColor(R.color.text_editable);

		// The watcher is attached to the name field only. The description has no watcher here.
		mWatcher = new CustomTextWatcher(mNameText);
		mNameText.addTextChangedListener(mWatcher);
		
		if (mUseStatic) {
			// Aggregate data is shared application state rather than loaded from a URI, so there
			// is no bin handler and the zone tables are skipped.
			mRideData = IpBikeApplication.sAggragateData;
			mBinHandeler = null;				
		} else{
			Logger.info("About to get data for {mUri}");
			mRideData = new BikeAccDate(this, (IpBikeApplication) getApplication(), mUri);
			// Laps and record types 2 and 3 get no bin handler, and the zone tables below depend
			// on that null.
			if (mLapNotRide || (mRideData.mType==2)||(mRideData.mType==3)) {
				mBinHandeler = null;				
			} else {
				Logger.info("About to get mBinHandeler");
				mBinHandeler = new AllBinHandelers(mApp,mRideData.getId(),mRideData.mDatedStatsId);
				// This makes the handler globally active, so other screens see this ride's zones
				// while it is open.
				AllBinHandelers.SetActiveBinHandler(mBinHandeler);
				int ftp = mBinHandeler.getmFtp();
				int cp = mBinHandeler.getmCriticalPower();
				int wp = mBinHandeler.getmWPrime();
				Logger.info("Setting FTP to {} CP to {} wprime {}",ftp,cp,wp);
				// Each value overrides the global setting only when it is zero or more. A negative
				// value leaves the current FTP, CP or W' in UnitsHelperBase untouched.
				if(ftp>=0) {
					UnitsHelperBase.setsFtp(ftp);
				}
				if(cp>=0) {
					UnitsHelperBase.setsCp(cp);	
				}
				if(wp>=0) {
					UnitsHelperBase.setsWPrime(wp);	
				}
			}
		}
		
		// Only the aggregate path can leave this null, by reading the shared static. The other
		// paths use new, which never returns null.
		if (mRideData != null) {
			// Types other than 2 and 3 only open the speed view from max speed. Types 2 and 3 make
			// the max, average and range lines clickable and styled as editable.
			if(( mRideData.mType != 2 )
				&&( mRideData.mType != 3 )) {
				mMaxSpeedLine.setOnClickListener(mSpeedClickListener);
			} else {
				// click on to max-stats screen.
				mMaxSpeedLine.setOnClickListener(mMaxClickListener);
				mMaxCadenceLine.setOnClickListener(mMaxClickListener);
				mMaxPowerLine.setOnClickListener(mMaxClickListener);
				
				mLteLayout.setOnClickListener(mMaxClickListener);
				mRteLayout.setOnClickListener(mMaxClickListener);
				mLpsLayout.setOnClickListener(mMaxClickListener);
				mRpsLayout.setOnClickListener(mMaxClickListener);
				mCpsLayout.setOnClickListener(mMaxClickListener);
				mMaxHrLine.setOnClickListener(mMaxClickListener);

				mTemperatureLine.setOnClickListener(mMaxClickListener);
				mHcLine.setOnClickListener(mMaxClickListener);
				mSpLine.setOnClickListener(mMaxClickListener);

				mDistanceLine.setOnClickListener(mDistanceClickListener);

				// The minimum height is truncated to whole pixels, for example 48.7 becomes 48.
				mMaxSpeedLine.setMinimumHeight((int) (max_line_height));
				mMaxSpeedLine.setBackgroundResource(R.drawable.max_editable_shape);
				mMaxSpeedText.setTextColor(mValueEditableColour);
				
				mMaxPowerLine.setMinimumHeight((int) (max_line_height));
				mMaxPowerLine.setBackgroundResource(R.drawable.max_editable_shape);

				mLteLayout.setMinimumHeight((int) (max_line_height));
				mLteLayout.setBackgroundResource(R.drawable.max_editable_shape);
				mRteLayout.setMinimumHeight((int) (max_line_height));
				mRteLayout.setBackgroundResource(R.drawable.max_editable_shape);
				mLpsLayout.setMinimumHeight((int) (max_line_height));
				mLpsLayout.setBackgroundResource(R.drawable.max_editable_shape);
				mRpsLayout.setMinimumHeight((int) (max_line_height));
				mRpsLayout.setBackgroundResource(R.drawable.max_editable_shape);
				mCpsLayout.setMinimumHeight((int) (max_line_height));
				mCpsLayout.setBackgroundResource(R.drawable.max_editable_shape);
				
				mMaxPowerText.setTextColor(mValueEditableColour);
				mAvPowerText.setTextColor(mValueEditableColour);

				mLteText.setTextColor(mValueEditableColour);
				mRteText.setTextColor(mValueEditableColour);
				mLpsText.setTextColor(mValueEditableColour);
				mRpsText.setTextColor(mValueEditableColour);
				mCpsText.setTextColor(mValueEditableColour);

				mMaxHrLine.setMinimumHeight((int) (max_line_height));
				mMaxHrLine.setBackgroundResource(R.drawable.max_editable_shape);

				mMaxHrText.setTextColor(mValueEditableColour);
				mAvHrText.setTextColor(mValueEditableColour);

				mMaxCadenceLine.setMinimumHeight((int) (max_line_height));
				mMaxCadenceLine.setBackgroundResource(R.drawable.max_editable_shape);

				mMaxCadenceText.setTextColor(mValueEditableColour);
				mAvCadenceText.setTextColor(mValueEditableColour);


				mDistanceLine.setMinimumHeight((int) (max_line_height));
				mDistanceLine.setBackgroundResource(R.drawable.max_editable_shape);

				mDistanceText.setTextColor(mValueEditableColour);
				
				mTemperatureLine.setMinimumHeight((int) (max_line_height));
				mTemperatureLine.setBackgroundResource(R.drawable.max_editable_shape);
				mTemperatureRangeText.setTextColor(mValueEditableColour);
				mTemperatureText.setTextColor(mValueEditableColour);

				mHcLine.setMinimumHeight((int) (max_line_height));
				mHcLine.setBackgroundResource(R.drawable.max_editable_shape);
				mHcRangeText.setTextColor(mValueEditableColour);
				mHcText.setTextColor(mValueEditableColour);

				mSpLine.setMinimumHeight((int) (max_line_height));
				mSpLine.setBackgroundResource(R.drawable.max_editable_shape);
				mSpRangeText.setTextColor(mValueEditableColour);
				mSpText.setTextColor(mValueEditableColour);
			}
			// FTP is editable for rides and aggregates but never for laps.
			if( ! mLapNotRide ){
				mNpFtpLine.setOnClickListener(mFtpClickListener);
				mNpFtpLine.setMinimumHeight((int) (max_line_height));
				mNpFtpLine.setBackgroundResource(R.drawable.max_editable_shape);
				mFtpText.setTextColor(mValueEditableColour);				
			}
			mActiveLine.setOnClickListener(mSpeedClickListener);
			mRealLine.setOnClickListener(mSpeedClickListener);
			// The power view opens from max power only for types other than 2 and 3. For those
			// two, the max-stats listener set above is kept.
			if(( mRideData.mType != 2 )
			&& (mRideData.mType != 3)){
				// click on to power display.
				mMaxPowerLine.setOnClickListener(mPowerClickListener);
			}
			// The activity, workout, quality and effort spinners, and the bike line, are bound and
			// shown only for type 1.
			if (mRideData.mType == 1){
				mActivity.setDb(IpBikeDbProvider.CONTENT_URI_ACTIVITIES, sProjection, sFrom);				
				mWorkoutType.setDb(IpBikeDbProvider.CONTENT_URI_WORKOUT_TYPES, sProjection, sFrom);				
				mQuality.setDb(IpBikeDbProvider.CONTENT_URI_QUALITY_TYPES, sProjection, sFrom);				
				mEffort.setDb(IpBikeDbProvider.CONTENT_URI_EFFORT_TYPES, sProjection, sFrom);
				
				mActivityLine.setVisibility(View.VISIBLE);
				mWorkoutTypeLine.setVisibility(View.VISIBLE);
				mQualityLine.setVisibility(View.VISIBLE);
				mEffortLine.setVisibility(View.VISIBLE);
				
				mBikeLine.setVisibility(View.VISIBLE);
			} else {
				mActivityLine.setVisibility(View.GONE);
				mWorkoutTypeLine.setVisibility(View.GONE);
				mQualityLine.setVisibility(View.GONE);
				mEffortLine.setVisibility(View.GONE);
				// The file name line is hidden for every type other than 1. Aggregates hide it
				// again below.
				mFileNameLine.setVisibility(View.GONE);

				mBikeLine.setVisibility(View.GONE);
			}

			// Name and description accept input only in edit mode. In view mode they are display
			// only.
			mNameText.setFocusable(mEdit);
			mNameText.setFocusableInTouchMode(mEdit);
			mNameText.setClickable(mEdit);

			mDescText.setFocusable(mEdit);
			mDescText.setFocusableInTouchMode(mEdit);
			mDescText.setClickable(mEdit);
			
			// The trip buttons and the description apply only to type 1.
			if (mRideData.mType != 1 ) {
				mtripViewBtsLine.setVisibility(View.GONE);
				mDescText.setVisibility(View.GONE);
			}

			// Aggregates have no single name, bike, date or file, so those lines are hidden.
			if (mUseStatic) {
				mNameText.setVisibility(View.GONE);
				mBikeLine.setVisibility(View.GONE);
				mWhenLine.setVisibility(View.GONE);
				mFileNameLine.setVisibility(View.GONE);
			}
			
			String type;
			if (mLapNotRide) {
				type = getString(R.string.lap);
			} else if (mUseStatic) {
				type = getString(R.string.agregate);
			} else {
				type = getString(R.string.ride);
			}
			// The title combines the mode (edit or view) with the kind of record (lap, aggregate
			// or ride).
			final String title = mEdit ? getString(R.string.ride_edit,type)
					: getString(R.string.ride_view,type);
			mTitleText.setText(title);
			// Zone tables are built only for rides with a bin handler, and each one only when its
			// data is present.
			if( !mLapNotRide && (mBinHandeler!=null)) {
				// We don't do these for laps
				if(mRideData.mHrBeats>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getHrBinner(),R.string.ride_editor_hr_range_title,1);
				}
				if(mRideData.mWattSeconds>0.0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getPowerBinner(),R.string.ride_editor_power_range_title,1);				
				}

				if(mRideData.mPedleRevs>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(2),R.string.cadence_zones,1);				
				}
				
				if(mRideData.mOrd.getDistanceInt()>0) {
					// The speed factor converts stored speed into the user's current speed unit
					// for the zone bounds.
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(3),R.string.speed_zones,(float) UnitsHelperBase.getsToSpeedFactor());				
				}
				
				// Shifter tables are built only when shifter time was recorded, and each side only
				// when its accumulator exceeds 1.0.
				if(mRideData.mShifterTime.getTime()>0) {
					if(mRideData.mShFrontAcc>1.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(4),R.string.front_gear,1);				
					}
					if(mRideData.mShRearAcc>1.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(5),R.string.rear_gear,1);				
					}
					// The gear-combination table uses the same rear-shifter condition as the rear
					// table, so both appear together.
					if(mRideData.mShRearAcc>1.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(15),R.string.gear_zones,1);				
					}
				}
				
				if(mRideData.mPedleRevs>0) {
					// gearing shown in inches or centimetres
					float factor = 100.0f;
					if (UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL) {
						factor = 39.37008f;
					}
					
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(6),R.string.gearing_zones,factor);				
				}
				
				if(mRideData.mLightTime.getTime()>0) {
					if(mRideData.mLightAcc[0]>0.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(7),R.string.light1_zones,1);
					}
					if(mRideData.mLightAcc[1]>0.0) {
						setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(8),R.string.light2_zones,1);
					}
				}

				if(mRideData.mForkTime.getTime()>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(9),R.string.fork_zones,1);				
				}
				if(mRideData.mShockTime.getTime()>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(10),R.string.shock_zones,1);				
				}
				// The incline table needs some climb or descent. Their sum must be positive, so a
				// flat ride gets none.
				if((mRideData.mAccent.getAltitude()+mRideData.mDecent.getAltitude())>0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(11),R.string.incline_zones,1);
				}
				
				if(mRideData.mWbalanceAcc>0.0) {
					// W' balance values are scaled by 1/1000 for display, so 20000 shows as 20.
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(14),R.string.wbalance_zones,0.001f);
				}
				if(mRideData.mAirSpeedAcc>0.0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(12),R.string.air_speed_zones,(float) UnitsHelperBase.getsToSpeedFactor());
				}
				if(mRideData.mAirSpeedAcc>0.0) {
					setupBinTable(mBinsTableLayout, mBinHandeler.getNewBinHandler(13),R.string.wind_speed_zones,(float) UnitsHelperBase.getsToSpeedFactor());
				}
			}
			
			// A ride whose date fails validation is written back at once, so the stored record
			// matches what is shown.
			if (mRideData.validateDate() == false ) {
				mRideData.SaveToUri(true);
			}

		} else {
			Logger.error("mRideData null exiting");
			AnaliticsWrapper.genericError("RideEditor", "mRideData null", null);
			finish();
			return;
		}

		// The list's context menu is handled by this activity.
		getListView().setOnCreateContextMenuListener(this);

		Logger.info("RideEditor onCreate exit");

	} // onCreate
}
