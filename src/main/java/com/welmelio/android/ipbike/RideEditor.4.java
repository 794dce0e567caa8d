package com.welmelio.android.ipbike;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.upload.OpenFitApiSites;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.DbSpinner;

import java.io.File;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RideEditor extends IpBikeSwipeBaseListActivity {

	private static final Logger Logger = LoggerFactory.getLogger(RideEditor.class);


	protected Uri mUri;
	BikeAccDate mRideData;

	/**
	 * The order matters: entry i matches mSelectedFileTypes[i] and the preference key
	 * "mSelectedFileTypes_" + i.
	 */
	public static final CharSequence[] sFileTypes = new CharSequence[] {".csv",".gpx",".tcx",".fit",".pwx",".ipp",".dat"};

	public static final String[] sUploadTargets = new String[] {"AttackPoint","RunKeeper","TrainingPeaks","SportTracks.mobi","Trainingstagebuch","Strava","CyclingAnalytics","RunningAHEAD","Velo Hero","TodaysPlan","StriveMax","RUNALYZE.com","Intervals.icu"};

	public String[] mUploadTargets = null;
	public ArrayList<SendAction> mSendActions = null;
	public OpenFitApiSites mSites = null;

	/**
	 * These arrays are static, so they are shared by all instances and rebuilt on each resume.
	 */
	protected static String[] mBikeNames = null;
	protected static int[] mBikeIds = null;
	protected static int[] mBikeStatIds = null;

	protected Button mLapsBt;
	protected Button mUploadBt;
	protected TextView mDistanceText;
	protected TextView mDistanceUnitText;
	protected TextView mTemperatureText;
	protected TextView mTemperatureRangeText;
	protected TextView mTemperatureUnitText;
	protected TextView mMaxSpeedText;
	protected TextView mActiveSpeedText;
	protected TextView mRealSpeedText;
	protected TextView mAvCadenceText;
	protected TextView mAvHrText;
	protected TextView mAvPowerText;
	protected TextView mAccentText;
	protected TextView mDecentText;
	protected TextView mInclineText;
	protected TextView mRateText;

	protected TextView mMaxSpeedUnitText;
	protected TextView mActiveSpeedUnitText;
	protected TextView mRealSpeedUnitText;
	protected TextView mAvHrUnitText;
	protected TextView mAccentUnitText;
	protected TextView mDecentUnitText;
	protected TextView mInclineUnitText;
	protected TextView mRateUnitText;

	protected TextView mDateTimeText;
	protected TextView mBikeText;
	protected TextView mActiveTimeText;
	protected TextView mRealTimeText;
	protected TextView mPedelTimeText;
	protected LinearLayout mListLayout;
	protected TextView mMaxCadenceText;
	protected TextView mMaxHrText;
	protected TextView mMaxPowerText;
	protected TextView mMaxPowerUnitText;
	protected TextView mNpText;
	protected TextView mNpUnitText;
	protected TextView mFtpText;
	protected TextView mIfText;
	protected TextView mTssText;
	protected TextView mEnergyText;

	protected TextView mDescNpText;
	protected TextView mDescFtpText;
	protected TextView mDescIfText;
	protected TextView mDescTssText;

	protected TextView mHcText;
	protected TextView mHcRangeText;
	protected TextView mHcUnitText;

	protected TextView mSpText;
	protected TextView mSpRangeText;
	protected TextView mSpUnitText;

	protected TextView mBalanceText;
	protected TextView mLteText;
	protected TextView mRteText;
	protected TextView mLpsText;
	protected TextView mRpsText;
	protected TextView mCpsText;
	protected TextView mCaloriesText;

	protected LinearLayout mBikeLine;
	protected LinearLayout mRateLine;
	protected EditText mNameText;
	protected EditText mDescText;
	protected ScrollView mScrollView;
	protected int mScrollPos;

	protected TextView mFileNameText;

	protected DbSpinner mActivity;
	protected DbSpinner mWorkoutType;
	protected DbSpinner mQuality;
	protected DbSpinner mEffort;

	boolean mChange = false;
	boolean mUseStatic = false;
	// Should we show speed as pace.
	boolean mPaceNotSpeed = false;
	boolean mPaceNotSpeedSet = false;
	boolean mGovss = false;

	UnitsHelperBase.PowerUnit mPowerUnits = UnitsHelperBase.PowerUnit.REAL;

	boolean mLapNotRide;
	boolean[] mSelectedFileTypes = null;
	boolean[] mSelectedUploadTargets = null;
	private SetupIppActivity mTask = null;

	public static boolean mNeedRestart = false;

	protected File mImpFile = null;
	protected boolean mNeedTimeSet = false;

	protected View.OnClickListener mBikeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			AnaliticsWrapper.logEvent("RideEditor_SetBike");
			showDialog(21);
		}
	};

	@Override
	protected void onResume() {
		Logger.info("RideEditor onResume entry");
		super.onResume();
		Cursor cursor = null;
		// A pending restart finishes this instance and starts a new one from the same intent. The
		// static flag is cleared first so the new instance does not restart again, and the return
		// skips the rest of the setup.
		if( mNeedRestart ) {
			Logger.info("onResume Restarting RideEditor");
			finish();
			mNeedRestart = false;
			Intent new_intent = getIntent();
			startActivity(new_intent);
			return;
		}

		// finish() only schedules the close, so the rest of onResume still runs on this pass.
		if (IpBikeApplication.sRideEditorExit == true) {
			IpBikeApplication.sRideEditorExit = false;
			finish();
		}
		Logger.debug("RideEditor onResume() Uri:{}", mRideData.getUri());
		// Edits are tracked from each resume, so the flag starts clear every time.
		mChange = false;

		// Set name of ride.
		String name = mRideData.getName();
		if (name != null) {
			mNameText.setTextKeepState(name);
		}

		// Change the upload bt to upload.

		mUploadBt.setText(R.string.bt_upload);

		// If there is a readable .ipp file for this ride, set it up in the background.
		if (!mLapNotRide && (mImpFile == null)) {
			// The .ipp setup runs only for rides, not laps, and only when no import file is
			// pending.
			final File fileOld = IpBikeApplication.GetLoggingFile(".ipp", mRideData.getFileName(), false);

			if ((fileOld != null) && fileOld.canRead()) {
				mTask = new SetupIppActivity();
				mTask.execute(fileOld);
			}
		}

		checkSendActions();

		setButtonState();

		if (!mUseStatic) {
			String where = "trip=" + mUri.getLastPathSegment();
			// Get our trips laps.
			cursor = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_LAPS, new String[] { "_id" }, where, null, null);
		}
		// The cursor stays null when mUseStatic is set, so the laps button is disabled.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				mLapsBt.setEnabled(true);
				mLapsBt.setText(getString(R.string.bt_laps) + " (" + cursor.getCount() + ")");
			} else {
				mLapsBt.setText(getString(R.string.bt_laps));
				mLapsBt.setEnabled(false);
			}
			cursor.close();
		} else {
			mLapsBt.setText(getString(R.string.bt_laps));
			mLapsBt.setEnabled(false);
		}
		if (mRideData.mType == 1) doList();
		else mListLayout.setVisibility(View.GONE);

		String descString = mRideData.mDescription;
		if (descString == null) descString = "";

		mDescText.setTextKeepState(descString);

		String filename = mRideData.getFileName();
		if (filename == null)
			filename = "";
		mFileNameText.setText(filename);

		// Get our trip date.
		String dateString = "";

		// inputDateFormat Based on mDate string format
		SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		ParsePosition pos = new ParsePosition(0);
		// With a ParsePosition, parse returns null on a mismatched string instead of throwing, and
		// the date text then stays empty.
		Date createdDate = inputDateFormat.parse(mRideData.mDate, pos);
		if (createdDate != null) {
			try {
				dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(createdDate);
			} catch (Exception e) {
				dateString = "";
			}
		}

		mDateTimeText.setText(dateString);

		BikeAccDate lFallback;
		// A lap reads its bike from its parent trip, while a ride uses its own data.
		if (mLapNotRide) {
			int trip = mRideData.mTrip;
			// Get the laps trip data.
			Uri tripUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, trip);
			lFallback = new BikeAccDate(this, mApp, tripUri);
		} else {
			lFallback = mRideData;
		}
		if (!mUseStatic && (lFallback != null)) {
			// A lap takes its ftp from its trip.
			if (mLapNotRide) {
				mRideData.setFtp(lFallback.getFtp());
			}
			int bikeId = lFallback.mBike;
			// An id of 0 or below means no bike, so the name is blanked and no bike query runs.
			if (bikeId > 0 ) {
				Uri bikeUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bikeId);
				// The column order sets the getters below: 0 is name, 1 is pace_not_speed, 2 is
				// fake_power_mode.
				Cursor bikeCursor = getContentResolver().query(bikeUri, new String[] { "name", "pace_not_speed", "fake_power_mode" }, null, null, null);
				if( bikeCursor.moveToFirst() ) {
					mBikeText.setText(bikeCursor.getString(0));
					// Pace and the power mode come from the bike only when pace has not been set
					// already. Both default to false first, so a failed column read leaves speed
					// display and the standard power titles.
					if( !mPaceNotSpeedSet ) {
						mPaceNotSpeed = false;
						RecordItem.sPaceNotSpeed = false;

						 try {
							mPaceNotSpeed = (bikeCursor.getInt(1)!=0);
							RecordItem.sPaceNotSpeed = mPaceNotSpeed;
							// A fake_power_mode value of 9 switches updateScreen to the
							// alternative NP, FTP, IF and TSS titles.
							mGovss =  (bikeCursor.getInt(2)==9);
						 } catch(Exception e) {};
					}
				} else {
					mBikeText.setText("no name id="+bikeId);
					Logger.error("RideEditor onResume() Failed to get bike name for id:{} Ride uri was:{}", bikeId, mUri);
					AnaliticsWrapper.genericError( "RideEditor", "onResume Failed to get bike name for id", new String[]{ "id :" + bikeId, "mUri :" + mUri});
				}
				bikeCursor.close();
			} else {
				Logger.info("Bad bike ID for ride :{}", bikeId);
				mBikeText.setText("");
			}

			// Get Bike List and setup click handler
			cursor = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, new String[] { "_id", "name", "totals_id" }, "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, null);
			// The three static arrays are parallel: entry i of each belongs to the same bike row.
			if ((cursor != null) && (cursor.getCount() >= 1)) {
				mBikeNames = new String[cursor.getCount()];
				mBikeIds = new int[cursor.getCount()];
				mBikeStatIds = new int[cursor.getCount()];
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					mBikeNames[i] = cursor.getString(1);
					mBikeIds[i] = cursor.getInt(0);
					mBikeStatIds[i] = cursor.getInt(2);
					cursor.moveToNext();
				}

				// The bike line is only styled as editable and clickable when there is more than
				// one bike to choose from.
				if (cursor.getCount() > 1) {
					Resources res = getResources();
					float lineHeight = res.getDimension(R.dimen.max_line_height);
					int textColor = res.getColor(R.color.text_editable);
					mBikeLine.setMinimumHeight((int) lineHeight);
					mBikeLine.setBackgroundResource(R.drawable.max_editable_shape);
					mBikeText.setTextColor(textColor);
					mBikeLine.setOnClickListener(mBikeClickListener);
				} else {
					mBikeLine.setOnClickListener(null);
				}
			} else {
				mBikeNames = null;
				mBikeIds = null;
				mBikeStatIds = null;
				mBikeLine.setOnClickListener(null);
			}
			if (cursor != null) {
				cursor.close();
			}
			mBikeText.setVisibility(View.VISIBLE);
		} else {
			mBikeText.setVisibility(View.GONE);
		}

		updateScreen();

		File listFile = IpBikeApplication.GetSendListFile();

		Logger.trace("SendAction  mListFile :{}", listFile);

		if (listFile != null && listFile.exists()) {
			mSendActions = SendAction.readActions(listFile);
			Logger.info("SendExtrasDialog onCreate list size :{}", mSendActions.size());
		} else {
			mSendActions = new ArrayList<SendAction>();
			Logger.info("SendExtrasDialog onCreate new empty list");
		}

		mSites = IpBikeApplication.getOpenFitApiSites();

		// The array is sized as fixed targets plus Open Fit sites plus send actions, filled in
		// that order. With 13 fixed targets, 2 sites and 3 actions it holds 18 entries, and
		// selections index the same way.
		mUploadTargets = new String[sUploadTargets.length + mSites.getCount() + mSendActions.size()];
		mSelectedUploadTargets = new boolean[mUploadTargets.length];

		SharedPreferences settings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);

		int cnt = 0;
		for (int i = 0; i < sUploadTargets.length; i++) {
			mUploadTargets[cnt] = sUploadTargets[i];
			// Preference keys are numbered within each group, not by overall position. Reordering
			// sUploadTargets or the sites or send actions moves the saved ticks onto other
			// targets.
			mSelectedUploadTargets[cnt] = settings.getBoolean("mSelectedUploadTargetsMain_" + i, false);
			cnt++;
		}

		for (int i = 0; i < mSites.getCount(); i++) {
			mUploadTargets[cnt] = mSites.getSiteName(i);
			mSelectedUploadTargets[cnt] = settings.getBoolean("mSelectedUploadTargetsOpenFit_" + i, false);
			cnt++;
		}

		for (int i = 0; i < mSendActions.size(); i++) {
			mUploadTargets[cnt] = mSendActions.get(i).getmName();
			mSelectedUploadTargets[cnt] = settings.getBoolean("mSelectedUploadTargetsSendAction_" + i, false);
			cnt++;
		}

		// Needs mSelectedFileTypes to hold at least sFileTypes.length entries before onResume
		// runs, because it is only filled here, not allocated.
		for (int i = 0; i < sFileTypes.length; i++) {
			mSelectedFileTypes[i] = settings.getBoolean("mSelectedFileTypes_" + i, false);
		}

		// Posting defers restoring the saved scroll position to a later pass of the message loop,
		// after onResume has filled the views.
		mScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger.trace("mScrollView scrollTo :{}", mScrollPos);
				mScrollView.scrollTo(0, mScrollPos);
			}
		}, 1);

		// A pending import file opens dialog 21, the same one the bike line opens.
		if( mImpFile != null ) {
			showDialog(21);
		}

		// The flag is cleared before showing dialog 22, so the dialog appears once per request.
		if( mNeedTimeSet ) {
			mNeedTimeSet = false;
			showDialog(22);
		}

		LogEvent("RideEditor_OnResume");

		Logger.info("RideEditor onResume exit");
	}

	/**
	 * Fills every summary view from mRideData. It relies on mPaceNotSpeed, mGovss and mPowerUnits
	 * already being set, so it runs after the bike lookup in onResume.
	 */
	private void updateScreen() {

		// Update list screen items.
		setupItems();

		// Update the summary.
		mDistanceText.setText(mRideData.mOrd.getDistanceString());
		mDistanceUnitText.setText(IpBikeApplication.getDistanceUnitsString());

		mActiveTimeText.setText(mRideData.mActiveTime.getTimeString(-1));
		mActiveSpeedText.setText(mRideData.getActiveSpeed().getLongPaceOrSpeed(mPaceNotSpeed));
		mActiveSpeedUnitText.setText(IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));

		mRealTimeText.setText(mRideData.mTotalTime.getTimeString(-1));
		mRealSpeedText.setText(mRideData.getRealSpeed().getLongPaceOrSpeed(mPaceNotSpeed));
		mRealSpeedUnitText.setText(IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));

		mAccentText.setText(mRideData.mAccent.getAltitudeString());
		mAccentUnitText.setText(IpBikeApplication.getAltitudeUnitsString());

		mDecentText.setText(mRideData.mDecent.getAltitudeString());
		mDecentUnitText.setText(IpBikeApplication.getAltitudeUnitsString());

		mAvHrUnitText.setText(IpBikeApplication.getHrUnitsString());

		String inclineString = mRideData.getRmsIncline().getInclineString();
		// In percent mode the incline string ends with the percent sign. It is cut off and shown
		// in the unit view, so "4.2%" becomes "4.2" and "%".
		if (IpBikeApplication.sInclineUnits == UnitsHelperBase.InclineUnits.PERCENT && inclineString != null) {
			String inclineValuString = inclineString.substring(0, inclineString.length() - 1);
			mInclineText.setText(inclineValuString);
			mInclineUnitText.setText("%");
		} else {
			mInclineText.setText(inclineString);
			mInclineUnitText.setText("");
		}

		mRateText.setText(mRideData.getIntervalRate().getClimbRateString());
		mRateUnitText.setText(IpBikeApplication.getAltitudeRateUnitsString());
		// Use this code to show the climb rate line of data for rides that are almost entirely climb or decent .
		float tmp = mRideData.mAccent.getAltitude()/(mRideData.mAccent.getAltitude() + mRideData.mDecent.getAltitude());
		if( (tmp > 0.8f) || (tmp < 0.2f)) {
			mRateLine.setVisibility(View.VISIBLE);
		} else {
			mRateLine.setVisibility(View.GONE);
		}

		mPedelTimeText.setText(String.format("%.1f", mRideData.getPedlePercent()));

		mMaxSpeedText.setText(mRideData.mMaxSpeed.getPaceOrSpeed(mPaceNotSpeed));
		mMaxSpeedUnitText.setText(IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));

		mMaxCadenceText.setText(mRideData.mMaxCadence.getRateString());
		mMaxHrText.setText(mRideData.mMaxHr.getRateString());
		mMaxPowerText.setText(mRideData.mMaxPower.getPowerString());

		// sPowerUnitsArray is offset by one from PowerUnit, so ordinal 0 reads entry 1.
		mMaxPowerUnitText.setText(IpBikeApplication.sPowerUnitsArray[mPowerUnits.ordinal() + 1]);

		mNpText.setText(mRideData.getNormalisedPowerHelper().getPowerString());

		mNpUnitText.setText(IpBikeApplication.sPowerUnitsArray[mPowerUnits.ordinal() + 1]);
		mFtpText.setText("" + mRideData.getFtp());
		mIfText.setText(mRideData.getIf());
		mTssText.setText(mRideData.getTss());
		if( !mGovss ) {
			mDescNpText.setText(getString(R.string.ride_editor_normalised_power_title));
			mDescFtpText.setText(getString(R.string.ride_editor_ftp_title));
			mDescIfText.setText(getString(R.string.ride_editor_if_title));
			mDescTssText.setText(getString(R.string.ride_editor_tss_title));
		} else {
			mDescNpText.setText(getString(R.string.lactate_normalised_power_small) + ":");
			mDescFtpText.setText(getString(R.string.lfp_small) + ":" );
			mDescIfText.setText(getString(R.string.lactate_intensity_factor_small) + ":" );
			mDescTssText.setText(getString(R.string.govss_small) + ":");
		}

		// Energy of ride.
		mEnergyText.setText("" + (int) (mRideData.mWattSeconds / 1000.0));

		mBalanceText.setText(mRideData.getPowerBalance());
		mLteText.setText(mRideData.getAvgLte());
		mRteText.setText(mRideData.getAvgRte());
		mLpsText.setText(mRideData.getAvgLps());
		mRpsText.setText(mRideData.getAvgRps());
		mCpsText.setText(mRideData.getAvgCps());

		mTemperatureText.setText(mRideData.getAvgTemp().getTemperatureString());
		String minTemp = mRideData.getMinTemp().getTemperatureString();
		String maxTemp = mRideData.getMaxTemp().getTemperatureString();
		mTemperatureRangeText.setText(minTemp + "-" + maxTemp);
		mTemperatureUnitText.setText(IpBikeApplication.getTempUnitString());

		mHcText.setText(mRideData.getAvHc());
		String minHc = mRideData.getMinHc().getHcString();
		String maxHc = mRideData.getMaxHc().getHcString();
		// An empty minimum string means no data, so the range is blanked; only the minimum is
		// checked.
		if (minHc.length() > 0) {
			mHcRangeText.setText(minHc + "-" + maxHc);
		} else {
			mHcRangeText.setText("");
		}
		mHcUnitText.setText(getString(R.string.he_con_unit));

		mSpText.setText(mRideData.getAvSp());
		String minSp = mRideData.getMinSp().getPercentageString();
		String maxSp = mRideData.getMaxSp().getPercentageString();
		if (minSp.length() > 0) {
			mSpRangeText.setText(minSp + "-" + maxSp);
		} else {
			mSpRangeText.setText("");
		}
		mSpUnitText.setText("%");

		mAvCadenceText.setText(mRideData.getAverageCadence().getfRateString());
		mAvHrText.setText(mRideData.getAverageHr().getRateString());
		mAvPowerText.setText(mRideData.getAveragePower().getPowerString());

		// The activity, workout, quality and effort spinners are filled only for type 1 entries.
		if(mRideData.mType == 1) {
			mActivity.setText(mRideData.mActivity);
			mWorkoutType.setText(mRideData.mWorkoutType);
			mQuality.setText(mRideData.mQuality);
			mEffort.setText(mRideData.mEffort);
		}

		mCaloriesText.setText(mRideData.getCallories());

		doLineVisability();
}

}
