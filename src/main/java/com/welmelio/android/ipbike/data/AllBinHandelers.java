/*
 * Groups sixteen NewBinHandeler objects, one for each recorded channel, and links each to a group
 * id held in one row of the dated-stats table, along with FTP, max heart rate, critical power and
 * W prime. The constructors read that row through getGroupIds, then build the children in index
 * order, so mArrayBins and the named fields point to the same objects. Two static instances are
 * shared: the active binner, which TimeEvent feeds during a trip, and the edit binner, which the
 * Add*Preferences and *PreferencesChange helpers load for IpBikeApplication.sGlobalDatedStatsId.
 * When a child reports a new group id through onNewGroupId, every other child is asked for a new
 * id and a new row is inserted. The optional INewDatedStatsId listener then receives the new row
 * id.
 */
package com.welmelio.android.ipbike.data;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceScreen;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class containing a few NewBinHandelers for a trip.
 */
public class AllBinHandelers implements NewBinHandeler.INewGroupId {

	private static final Logger Logger = LoggerFactory.getLogger(AllBinHandelers.class);

	/**
	 * Instance that receives trip samples. The getActiveBinner overloads create it when needed,
	 * and SetActiveBinHandler replaces it only while the main state is idle or paused.
	 */
	static private AllBinHandelers sActiveBinner;
	/**
	 * Instance used by the preference helpers. getEditBinner rebuilds it whenever the requested
	 * stats id differs from the one it was loaded for.
	 */
	static private AllBinHandelers sEditBinner;

	protected IpBikeApplication mApp;
	protected int mTripId;

	/**
	 * Row id in the dated-stats table that the group ids come from; saveGroupIds(true) replaces it
	 * with the id of the row it inserts.
	 */
	protected int mDatedStatsId;
	/**
	 * Number of trips that use mDatedStatsId. -1 means not counted yet, and getEditBinner then
	 * counts it through checkUsageStats; onNewGroupId resets it to 0; setChildUsageStats copies it
	 * into every child.
	 */
	protected int mDatedStatsIdUseCount;
	/**
	 * True when getGroupIds found no row and default group ids were used; getEditBinner checks it
	 * to decide whether to force a fresh save.
	 */
	protected boolean mNeedNewId;

	/**
	 * Called only when saveGroupIds inserts a row. getGroupIds clears it, so it has to be set
	 * after construction.
	 */
	protected INewDatedStatsId mNewIdListener;

	/**
	 * FTP, max heart rate, critical power and W prime are loaded from the row; getGroupIds
	 * replaces any stored value of zero or less with the application-wide setting.
	 */
	protected int mFtp;
	private int mMaxHr;
	protected int mCriticalPower;
	protected int mWPrime;

	/**
	 * These indexes give the position in mArrayBins, mGroupIds and sBinNameIds. Each child also
	 * receives its index as its type id, and onNewGroupId uses that type id to index mGroupIds, so
	 * the three arrays must keep this order.
	 */
	static public final int HR_INDEX = 0;
	static public final int POWER_INDEX = 1;
	static public final int CADENCE_INDEX = 2;
	static public final int SPEED_INDEX = 3;
	static public final int FRONT_GEAR_INDEX = 4;
	static public final int REAR_GEAR_INDEX = 5;
	static public final int GEARING_INDEX = 6;
	static public final int LIGHT1_INDEX = 7;
	static public final int LIGHT2_INDEX = 8;
	static public final int FORK_INDEX = 9;
	static public final int SHOCK_INDEX = 10;
	static public final int INCLINE_INDEX = 11;
	static public final int AIR_SPEED_INDEX = 12;
	static public final int WIND_SPEED_INDEX = 13 ;
	static public final int WBALANCE_INDEX = 14;
	static public final int GEAR_INDEX  = 15;

	/**
	 * Title string resource for each index; entry n is the name of the bins at index n.
	 */
	static public final int sBinNameIds[] = {
			R.string.ride_editor_hr_range_title,
			R.string.ride_editor_power_range_title,
			R.string.cadence_zones,
			R.string.speed_zones,
			R.string.front_gear,
			R.string.rear_gear,
			R.string.gearing_zones,
			R.string.light1_zones,
			R.string.light2_zones,
			R.string.fork_zones,
			R.string.shock_zones,
			R.string.incline_zones,
			R.string.air_speed_zones,
			R.string.wind_speed_zones,
			R.string.wbalance_zones,
			R.string.gear_zones  };

	/**
	 * Column order must match the COLUMN_INDEX constants below; saveGroupIds writes to these same
	 * column names.
	 */
	static private final String[] GROUPE_IDS_PROJECTION = new String[] {
		"ftp", "max_hr", "bmg_id_hr", "bmg_id_power",
		"bmg_id_cadence", "bmg_id_speed",
		"bmg_id_gear_front", "bmg_id_gear_back", "bmg_id_gear_inches",
		"bmg_id_ll1", "bmg_id_ll2",
		"bmg_id_sus_fork", "bmg_id_sus_shock", "bmg_id_incline",
		"bmg_id_air_speed", "bmg_id_wind_speed", "bmg_id_wbalance",
		"bmg_id_combined_gear", "critical_power", "w_prime"
	};
	/**
	 * Positions inside GROUPE_IDS_PROJECTION, not the table's own column order.
	 */
	static private final int COLUMN_INDEX_FTP = 0;
	static private final int COLUMN_INDEX_MAX_HR = 1;
	static private final int COLUMN_INDEX_BMG_ID_HR = 2;
	static private final int COLUMN_INDEX_BMG_ID_POWER = 3;
	static private final int COLUMN_INDEX_BMG_ID_CADENCE = 4;
	static private final int COLUMN_INDEX_BMG_ID_SPEED = 5;

	static private final int COLUMN_INDEX_BMG_ID_GEAR_FRONT = 6;
	static private final int COLUMN_INDEX_BMG_ID_GEAR_BACK = 7;
	static private final int COLUMN_INDEX_BMG_ID_GEAR_INCHES = 8;
	static private final int COLUMN_INDEX_BMG_ID_LL1 = 9;
	static private final int COLUMN_INDEX_BMG_ID_LL2 = 10;
	static private final int COLUMN_INDEX_BMG_ID_SUS_FORK = 11;
	static private final int COLUMN_INDEX_BMG_ID_SUS_SHOCK = 12;

	static private final int COLUMN_INDEX_BMG_ID_INCLINE = 13;
	static private final int COLUMN_INDEX_BMG_ID_AIR_SPEED = 14;
	static private final int COLUMN_INDEX_BMG_ID_WIND_SPEED = 15;
	static private final int COLUMN_INDEX_BMG_ID_WBALANCE = 16;
	static private final int COLUMN_INDEX_BMG_ID_COMBINED_GEAR = 17;
	static private final int COLUMN_INDEX_CRITICAL_POWER = 18;
	static private final int COLUMN_INDEX_W_PRIME = 19;

	/**
	 * Only a row count is needed from the trips query, so one column is enough.
	 */
	static private final String[] TRIPS_COUNT_PROJECTION = new String[] {
		"_id"
	};

	/**
	 * Equals the number of index constants (0 to 15) and sets the length of mArrayBins and
	 * mGroupIds; every per-child loop runs over this range.
	 */
	static protected final int BIN_COUNT = 16;
	/**
	 * Holds the same objects as the named fields below, so loops over this array and calls through
	 * a named field reach the same handler.
	 */
	protected NewBinHandeler mArrayBins[];
	protected NewBinHandeler mHrBins;
	protected NewBinHandeler mPowerBins;
	protected NewBinHandeler mCadenceBins;
	protected NewBinHandeler mSpeedBins;
	protected NewBinHandeler mFrontGearBins;
	protected NewBinHandeler mRearGearBins;
	protected NewBinHandeler mGearingBins;
	protected NewBinHandeler mLight1Bins;
	protected NewBinHandeler mLight2Bins;
	protected NewBinHandeler mForkBins;
	protected NewBinHandeler mShockBins;
	protected NewBinHandeler mInclineBins;
	protected NewBinHandeler mAirSpeedBins;
	protected NewBinHandeler mWindSpeedBins;
	protected NewBinHandeler mWbalanceBins;
	protected NewBinHandeler mGearBins;

	/**
	 * Group id for each index, passed to the matching child when it is built. The default set from
	 * getGroupIds uses -1 for channels without a group.
	 */
	protected int mGroupIds[];

	static public final int MAX_BINS = 10;

	/**
	 * Only returns the existing instance; if none was created yet, it logs an error and returns
	 * null.
	 */
	public static AllBinHandelers getActiveBinner() {
		if (sActiveBinner == null) {
			Logger.error("getActiveBinner() trouble sActiveBinner null");
		}
		return sActiveBinner;
	}

	/**
	 * Creates the instance from the application's current trip and stats ids when none exists. An
	 * existing instance is returned as it is, even if those ids have since changed.
	 */
	public static AllBinHandelers getActiveBinner(Context context) {
		if (sActiveBinner == null) {
			sActiveBinner = new AllBinHandelers((IpBikeApplication) context.getApplicationContext(),IpBikeApplication.getBikeTripId(), IpBikeApplication.getBikeDataStatsId());
		}
		return sActiveBinner;
	}

	/**
	 * Adjusts an existing instance to the given ids. A trip change is applied in place to every
	 * child. A stats-id change builds a new instance that reads the new row, then adds the old
	 * instance's bins into it. Example: active on stats 3 and called with stats 5, the result is
	 * loaded from row 5 but still holds the time already binned under row 3.
	 */
	public static AllBinHandelers getActiveBinner(IpBikeApplication application, int trip_id, int stats_id) {
		if (sActiveBinner == null) {
			sActiveBinner = new AllBinHandelers(application,trip_id, stats_id);
		} else {
			if (sActiveBinner.mTripId != trip_id) {
				Logger.info("AllBinHandelers changeing trip_id from :{} to {}", sActiveBinner.mTripId, trip_id);
				sActiveBinner.SetTripId(trip_id);
			}
			if (sActiveBinner.mDatedStatsId != stats_id) {
				Logger.info("AllBinHandelers changeing stats_id from :{} to {}", sActiveBinner.mDatedStatsId, stats_id);
				AllBinHandelers old = sActiveBinner;
				sActiveBinner = new AllBinHandelers(application,trip_id, stats_id);
				sActiveBinner.AddOther(old);
			}
		}
		return sActiveBinner;
	}

	/**
	 * A new instance is accepted only while the state is IDLE or TRIP_PAUSED; in any other state
	 * the call is ignored with a warning and the current binner stays in place.
	 */
	public static void SetActiveBinHandler(AllBinHandelers new_binner) {
		if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.IDLE) || (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_PAUSED)) {
			sActiveBinner = new_binner;
		} else {
			Logger.warn("SetActiveBinHandler called while active.  Not changeing");
		}
	}

	/**
	 * Reuses the edit instance while the stats id matches and otherwise builds a new one that has
	 * no trip.
	 */
	public static AllBinHandelers getEditBinner(IpBikeApplication application, int stats_id) {
		if (sEditBinner == null) {
			sEditBinner = new AllBinHandelers(application,stats_id);
		} else {
			if (sEditBinner.mDatedStatsId != stats_id) {
				Logger.info("getEditBinner changeing stats_id from :{} to {}", sEditBinner.mDatedStatsId, stats_id);
				sEditBinner = new AllBinHandelers(application,stats_id);
			}
		}
		// Row could not be read, so the children hold default group ids. For the global id, the
		// use count is set to 1 and pushed to the children, which also registers this object as
		// their group listener. The HR child is then forced to take a new group id, which can
		// reach onNewGroupId and insert a row whose id the global listener stores. For any other
		// id only a warning is logged.
		if (sEditBinner.mNeedNewId) {
			Logger.info("sEditBinner load bad need to re-save");
			if (stats_id == IpBikeApplication.sGlobalDatedStatsId) {
				Logger.info("sEditBinner re-save for old stats_id {}", stats_id);
				sEditBinner.setNewIdListener(sEditBinner.sGlobalsUpdateHandler);
				sEditBinner.mDatedStatsIdUseCount = 1;
				sEditBinner.setChildUsageStats();
				sEditBinner.mNeedNewId = false;
				sEditBinner.mHrBins.doNewGroupId(true); // Force save
			} else {
				Logger.warn("sEditBinner re-save needed for stats_id {}", stats_id);
			}
		}
		// The trip count is queried once, on the first request for an instance that has not yet
		// been counted.
		if(sEditBinner.mDatedStatsIdUseCount==(-1)) {
			sEditBinner.checkUsageStats();
		}
		return sEditBinner;
	}

	/**
	 * Always replaces the edit instance. The use count is set to 1 and given to the children
	 * before the forced call on the HR child, so that call runs with a count already in place. No
	 * listener is set here.
	 */
	public static AllBinHandelers getNewEditBinner(IpBikeApplication application, int stats_id) {

		sEditBinner = new AllBinHandelers(application,stats_id);
		sEditBinner.mDatedStatsIdUseCount = 1;
		sEditBinner.setChildUsageStats();
		sEditBinner.mHrBins.doNewGroupId(true); // Force save

		return sEditBinner;
	}

	/**
	 * Receives the id of a dated-stats row that saveGroupIds has just inserted.
	 */
	public interface INewDatedStatsId {
		public void onNewDatedStatsId(int new_id);
	}

	// Stores a new dated stats id as the global one.
	private INewDatedStatsId sGlobalsUpdateHandler = new INewDatedStatsId() {

		@Override
		public void onNewDatedStatsId(int new_id) {
			Logger.info("Global onNewDatedStatsId old id :{} new id :{}",IpBikeApplication.sGlobalDatedStatsId, new_id);
			// Updates the static global id before it is persisted, so later preference helpers,
			// which all load sGlobalDatedStatsId, open the new row.
			IpBikeApplication.sGlobalDatedStatsId = new_id;
			mApp.saveGlobalState();
		}
	};

	/**
	 * Builds handlers for editing settings without a trip, so mTripId is -1. The combined gear
	 * handler is sized to front bins times rear bins, so both gear handlers must exist before it.
	 * Example: 3 front bins and 11 rear bins give 33.
	 */
	public AllBinHandelers(IpBikeApplication app, int datedStatsId) {
		this.mApp = app;
		this.mTripId = -1;
		this.mDatedStatsIdUseCount = -1;
		this.mDatedStatsId = datedStatsId;

		// Must run before any child is built, because it creates mGroupIds and fills it, from the
		// row or from defaults.
		mNeedNewId = !getGroupIds();
		mArrayBins = new NewBinHandeler[BIN_COUNT];
		mHrBins = new NewBinHandeler(app, mGroupIds[HR_INDEX], HR_INDEX);
		mArrayBins[HR_INDEX] = mHrBins;
		mPowerBins = new NewBinHandeler(app, mGroupIds[POWER_INDEX], POWER_INDEX);
		mArrayBins[POWER_INDEX] = mPowerBins;
		mCadenceBins = new NewBinHandeler(app, mGroupIds[CADENCE_INDEX], CADENCE_INDEX);
		mArrayBins[CADENCE_INDEX] = mCadenceBins;
		mSpeedBins = new NewBinHandeler(app, mGroupIds[SPEED_INDEX], SPEED_INDEX);
		mArrayBins[SPEED_INDEX] = mSpeedBins;

		mFrontGearBins = new NewBinHandeler(app, mGroupIds[FRONT_GEAR_INDEX], FRONT_GEAR_INDEX);
		mArrayBins[FRONT_GEAR_INDEX] = mFrontGearBins;
		mRearGearBins = new NewBinHandeler(app, mGroupIds[REAR_GEAR_INDEX], REAR_GEAR_INDEX);
		mArrayBins[REAR_GEAR_INDEX] = mRearGearBins;
		mGearingBins = new NewBinHandeler(app, mGroupIds[GEARING_INDEX], GEARING_INDEX);
		mArrayBins[GEARING_INDEX] = mGearingBins;
		mLight1Bins = new NewBinHandeler(app, mGroupIds[LIGHT1_INDEX], LIGHT1_INDEX);
		mArrayBins[LIGHT1_INDEX] = mLight1Bins;
		mLight2Bins = new NewBinHandeler(app, mGroupIds[LIGHT2_INDEX], LIGHT2_INDEX);
		mArrayBins[LIGHT2_INDEX] = mLight2Bins;
		mForkBins = new NewBinHandeler(app, mGroupIds[FORK_INDEX], FORK_INDEX);
		mArrayBins[FORK_INDEX] = mForkBins;
		mShockBins = new NewBinHandeler(app, mGroupIds[SHOCK_INDEX], SHOCK_INDEX);
		mArrayBins[SHOCK_INDEX] = mShockBins;
		mInclineBins = new NewBinHandeler(app, mGroupIds[INCLINE_INDEX], INCLINE_INDEX);
		mArrayBins[INCLINE_INDEX] = mInclineBins;
		mAirSpeedBins = new NewBinHandeler(app, mGroupIds[AIR_SPEED_INDEX], AIR_SPEED_INDEX);
		mArrayBins[AIR_SPEED_INDEX] = mAirSpeedBins;
		mWindSpeedBins = new NewBinHandeler(app, mGroupIds[WIND_SPEED_INDEX], WIND_SPEED_INDEX);
		mArrayBins[WIND_SPEED_INDEX] = mWindSpeedBins;
		mWbalanceBins = new NewBinHandeler(app, mGroupIds[WBALANCE_INDEX], WBALANCE_INDEX);
		mArrayBins[WBALANCE_INDEX] = mWbalanceBins;
		mGearBins = new NewBinHandeler(app, mGroupIds[GEAR_INDEX] , GEAR_INDEX, mFrontGearBins.mMaxBins * mRearGearBins.mMaxBins);
		mArrayBins[GEAR_INDEX] = mGearBins;

	}

	/**
	 * Builds trip-bound handlers. Each child also gets an upper value: heart rate uses mMaxHr from
	 * the row, which is why getGroupIds runs first; power uses the application's power max; all
	 * others use NewBinHandeler.sBinEndsMaxSetting for their index.
	 */
	public AllBinHandelers(IpBikeApplication app, int trip, int datedStatsId) {
		this.mApp = app;
		this.mTripId = trip;
		this.mDatedStatsId = datedStatsId;
		mDatedStatsIdUseCount = -1;

		mNeedNewId = !getGroupIds();
		mArrayBins = new NewBinHandeler[BIN_COUNT];
		mHrBins = new NewBinHandeler(app, trip, mGroupIds[HR_INDEX], HR_INDEX, this.mMaxHr);
		mArrayBins[HR_INDEX] = mHrBins;
		mPowerBins = new NewBinHandeler(app, trip, mGroupIds[POWER_INDEX], POWER_INDEX, IpBikeApplication.getPowerMax());
		mArrayBins[POWER_INDEX] = mPowerBins;
		mCadenceBins = new NewBinHandeler(app, trip, mGroupIds[CADENCE_INDEX], CADENCE_INDEX, NewBinHandeler.sBinEndsMaxSetting[CADENCE_INDEX]);
		mArrayBins[CADENCE_INDEX] = mCadenceBins;
		mSpeedBins = new NewBinHandeler(app, trip, mGroupIds[SPEED_INDEX], SPEED_INDEX, NewBinHandeler.sBinEndsMaxSetting[SPEED_INDEX]);
		mArrayBins[SPEED_INDEX] = mSpeedBins;

		mFrontGearBins = new NewBinHandeler(app, trip, mGroupIds[FRONT_GEAR_INDEX], FRONT_GEAR_INDEX, NewBinHandeler.sBinEndsMaxSetting[FRONT_GEAR_INDEX]);
		mArrayBins[FRONT_GEAR_INDEX] = mFrontGearBins;
		mRearGearBins = new NewBinHandeler(app, trip, mGroupIds[REAR_GEAR_INDEX], REAR_GEAR_INDEX, NewBinHandeler.sBinEndsMaxSetting[REAR_GEAR_INDEX]);
		mArrayBins[REAR_GEAR_INDEX] = mRearGearBins;
		mGearingBins = new NewBinHandeler(app, trip, mGroupIds[GEARING_INDEX], GEARING_INDEX, NewBinHandeler.sBinEndsMaxSetting[GEARING_INDEX]);
		mArrayBins[GEARING_INDEX] = mGearingBins;
		mLight1Bins = new NewBinHandeler(app, trip, mGroupIds[LIGHT1_INDEX], LIGHT1_INDEX, NewBinHandeler.sBinEndsMaxSetting[LIGHT1_INDEX]);
		mArrayBins[LIGHT1_INDEX] = mLight1Bins;
		mLight2Bins = new NewBinHandeler(app, trip, mGroupIds[LIGHT2_INDEX], LIGHT2_INDEX, NewBinHandeler.sBinEndsMaxSetting[LIGHT2_INDEX]);
		mArrayBins[LIGHT2_INDEX] = mLight2Bins;
		mForkBins = new NewBinHandeler(app, trip, mGroupIds[FORK_INDEX], FORK_INDEX, NewBinHandeler.sBinEndsMaxSetting[FORK_INDEX]);
		mArrayBins[FORK_INDEX] = mForkBins;
		mShockBins = new NewBinHandeler(app, trip, mGroupIds[SHOCK_INDEX], SHOCK_INDEX, NewBinHandeler.sBinEndsMaxSetting[SHOCK_INDEX]);
		mArrayBins[SHOCK_INDEX] = mShockBins;
		mInclineBins = new NewBinHandeler(app, trip, mGroupIds[INCLINE_INDEX], INCLINE_INDEX, NewBinHandeler.sBinEndsMaxSetting[INCLINE_INDEX]);
		mArrayBins[INCLINE_INDEX] = mInclineBins;
		mAirSpeedBins = new NewBinHandeler(app, trip, mGroupIds[AIR_SPEED_INDEX], AIR_SPEED_INDEX, NewBinHandeler.sBinEndsMaxSetting[AIR_SPEED_INDEX]);
		mArrayBins[AIR_SPEED_INDEX] = mAirSpeedBins;
		mWindSpeedBins = new NewBinHandeler(app, trip, mGroupIds[WIND_SPEED_INDEX], WIND_SPEED_INDEX, NewBinHandeler.sBinEndsMaxSetting[WIND_SPEED_INDEX]);
		mArrayBins[WIND_SPEED_INDEX] = mWindSpeedBins;
		mWbalanceBins = new NewBinHandeler(app, trip, mGroupIds[WBALANCE_INDEX], WBALANCE_INDEX, NewBinHandeler.sBinEndsMaxSetting[WBALANCE_INDEX]);
		mArrayBins[WBALANCE_INDEX] = mWbalanceBins;
		// Combined gear handler gets the product of the front and rear bin counts, like the edit
		// constructor, so the front and rear handlers must be created first.
		mGearBins = new NewBinHandeler(app, trip, mGroupIds[GEAR_INDEX], GEAR_INDEX, NewBinHandeler.sBinEndsMaxSetting[GEAR_INDEX], mFrontGearBins.mMaxBins * mRearGearBins.mMaxBins);
		mArrayBins[GEAR_INDEX] = mGearBins;
	}

	/**
	 * Loads group ids and the four settings from the row mDatedStatsId. Returns true if a row was
	 * found, or false after filling in defaults. Either way mGroupIds ends up with BIN_COUNT
	 * entries.
	 */
	private boolean getGroupIds() {
		boolean ret;

		mNewIdListener = null;
		mGroupIds = new int[BIN_COUNT];

		// Appends the id to the dated-stats content URI so the query targets that one row.
		Uri queryrideuri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS, this.mDatedStatsId);
		Cursor stats_id_cursor = mApp.getContentResolver().query(queryrideuri, GROUPE_IDS_PROJECTION, null, null, "_id DESC");

		if ((stats_id_cursor != null) && (stats_id_cursor.moveToFirst())) {

			mFtp = stats_id_cursor.getInt(COLUMN_INDEX_FTP);
			mMaxHr = stats_id_cursor.getInt(COLUMN_INDEX_MAX_HR);
			mCriticalPower = stats_id_cursor.getInt(COLUMN_INDEX_CRITICAL_POWER);
			mWPrime = stats_id_cursor.getInt(COLUMN_INDEX_W_PRIME);

			mGroupIds[HR_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_HR);
			mGroupIds[POWER_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_POWER);
			mGroupIds[CADENCE_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_CADENCE);
			mGroupIds[SPEED_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_SPEED);

			mGroupIds[FRONT_GEAR_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_GEAR_FRONT);
			mGroupIds[REAR_GEAR_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_GEAR_BACK);
			mGroupIds[GEARING_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_GEAR_INCHES);
			mGroupIds[LIGHT1_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_LL1);
			mGroupIds[LIGHT2_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_LL2);
			mGroupIds[FORK_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_SUS_FORK);
			mGroupIds[SHOCK_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_SUS_SHOCK);
			mGroupIds[INCLINE_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_INCLINE);
			mGroupIds[AIR_SPEED_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_AIR_SPEED);
			mGroupIds[WIND_SPEED_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_WIND_SPEED);
			mGroupIds[WBALANCE_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_WBALANCE);
			mGroupIds[GEAR_INDEX] = stats_id_cursor.getInt(COLUMN_INDEX_BMG_ID_COMBINED_GEAR);

			// A stored value of zero or less counts as unset. Example: a row with ftp 0 yields
			// IpBikeApplication.getPowerFTP().
			if (mFtp<=0) {
				mFtp = IpBikeApplication.getPowerFTP();
			}
			if (mMaxHr <= 0) {
				 mMaxHr = IpBikeApplication.getHrMax();
			}
			if (mCriticalPower <=0) {
				mCriticalPower = IpBikeApplication.sBikeCP;
			}
			if (mWPrime <= 0) {
				mWPrime = IpBikeApplication.sBikeAwc ;
			}

			ret = true;
		} else {
			Logger.warn("getGroupIds failed id {} using defaults", mDatedStatsId);
			mFtp = IpBikeApplication.getPowerFTP();
			mMaxHr = IpBikeApplication.getHrMax();
			mCriticalPower = IpBikeApplication.sBikeCP;
			mWPrime = IpBikeApplication.sBikeAwc ;

			// Defaults: HR uses group 0, power uses group 1, and every other channel is -1 (no
			// group).
			mGroupIds[HR_INDEX] = 0;
			mGroupIds[POWER_INDEX] = 1;
			mGroupIds[CADENCE_INDEX] = -1;
			mGroupIds[SPEED_INDEX] = -1;

			mGroupIds[FRONT_GEAR_INDEX] = -1;
			mGroupIds[REAR_GEAR_INDEX] = -1;
			mGroupIds[GEARING_INDEX] = -1;
			mGroupIds[LIGHT1_INDEX] = -1;
			mGroupIds[LIGHT2_INDEX] = -1;
			mGroupIds[FORK_INDEX] = -1;
			mGroupIds[SHOCK_INDEX] = -1;
			mGroupIds[INCLINE_INDEX] = -1;
			mGroupIds[AIR_SPEED_INDEX] = -1;
			mGroupIds[WIND_SPEED_INDEX] = -1;
			mGroupIds[WBALANCE_INDEX] = -1;
			mGroupIds[GEAR_INDEX] = -1;
			ret = false;
		}

		// Closes the cursor whether or not a row was read; a null cursor takes the default branch
		// above.
		if (stats_id_cursor != null) {
			stats_id_cursor.close();
		}

		return ret;
	}

	/**
	 * Writes every field to the same columns getGroupIds reads. With newid it inserts a row and
	 * takes its id from the last path segment of the returned URI: if that segment is 42,
	 * mDatedStatsId becomes 42 and the listener is told. Without newid it updates row
	 * mDatedStatsId in place.
	 */
	public void saveGroupIds(boolean newid) {
		ContentValues values = new ContentValues();
		values.put("ftp", this.mFtp);
		values.put("max_hr", this.mMaxHr);
		values.put("bmg_id_hr", this.mGroupIds[HR_INDEX]);
		values.put("bmg_id_power", this.mGroupIds[POWER_INDEX]);
		values.put("bmg_id_cadence", this.mGroupIds[CADENCE_INDEX]);
		values.put("bmg_id_speed", this.mGroupIds[SPEED_INDEX]);

		values.put("bmg_id_gear_front", this.mGroupIds[FRONT_GEAR_INDEX]);
		values.put("bmg_id_gear_back", this.mGroupIds[REAR_GEAR_INDEX]);
		values.put("bmg_id_gear_inches", this.mGroupIds[GEARING_INDEX]);
		values.put("bmg_id_ll1", this.mGroupIds[LIGHT1_INDEX]);
		values.put("bmg_id_ll2", this.mGroupIds[LIGHT2_INDEX]);
		values.put("bmg_id_sus_fork", this.mGroupIds[FORK_INDEX]);
		values.put("bmg_id_sus_shock", this.mGroupIds[SHOCK_INDEX]);

		values.put("bmg_id_incline", this.mGroupIds[INCLINE_INDEX]);
		values.put("bmg_id_air_speed", this.mGroupIds[AIR_SPEED_INDEX]);
		values.put("bmg_id_wind_speed", this.mGroupIds[WIND_SPEED_INDEX]);
		values.put("bmg_id_wbalance", this.mGroupIds[WBALANCE_INDEX]);
		values.put("bmg_id_combined_gear", this.mGroupIds[GEAR_INDEX]);

		values.put("critical_power", this.mCriticalPower);
		values.put("w_prime", this.mWPrime);

		if (newid) {
			Uri ret = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS, values);
			mDatedStatsId = Integer.valueOf(ret.getLastPathSegment());
			Logger.info("saveGroupIds inserted:{} new mDatedStatsId :{}", ret, mDatedStatsId);
			if (mNewIdListener != null) {
				mNewIdListener.onNewDatedStatsId(mDatedStatsId);
			}
		} else {
			// Overwrites the existing row, so every trip pointing at this id sees the changed
			// settings.
			Uri queryrideuri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS, mDatedStatsId);
			mApp.getContentResolver().update(queryrideuri, values, null, null);
			Logger.trace("saveGroupIds update {}", queryrideuri);
		}
	}

	/**
	 * The count has to be found before setChildUsageStats copies it to the children.
	 */
	public void checkUsageStats() {
		findIdsUseCount();
		setChildUsageStats();
	}

	/**
	 * Registers this object as each child's new-group listener, so any child can trigger
	 * onNewGroupId, and gives each child the current use count.
	 */
	public void setChildUsageStats() {
		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {
			mArrayBins[sub_index].setNewGroupListener(this);
			mArrayBins[sub_index].setUsageCount(mDatedStatsIdUseCount);
		}
	}

	// Counts how many trips use this dated stats id.
	private void findIdsUseCount() {
		String trips_where;
		Cursor update_cursor;

		// Matches trips whose bike_dated_stats column equals this row id; mDatedStatsId is an int,
		// so only digits enter the text.
		trips_where = "(bike_dated_stats=" + mDatedStatsId + ")";
		update_cursor = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_TRIPS, TRIPS_COUNT_PROJECTION, trips_where, null, null);

		if (update_cursor != null) {
			// Use count is the number of trip rows returned.
			mDatedStatsIdUseCount = update_cursor.getCount();
			Logger.info("findIdsUseCount for id:{} count :{}", mDatedStatsId, mDatedStatsIdUseCount);
		} else {
			Logger.warn("findIdsUseCount failed id {} using 0", mDatedStatsId);
			mDatedStatsIdUseCount = 0;
		}

		if (update_cursor != null) {
			update_cursor.close();
		}
		// Id 0 always ends with a count of 1, whatever the query found.
		if (mDatedStatsId == 0) {
			Logger.info("Setting use count to 1 as we mmay have uncounted old data.");
			mDatedStatsIdUseCount = 1;
		}
	}

	public int getmDatedStatsId() {
		return mDatedStatsId;
	}

	public void setmDatedStatsId(int mDatedStatsId) {
		this.mDatedStatsId = mDatedStatsId;
	}

	public int getmDatedStatsIdUseCount() {
		return mDatedStatsIdUseCount;
	}

	public void setmDatedStatsIdUseCount(int mDatedStatsIdUseCount) {
		this.mDatedStatsIdUseCount = mDatedStatsIdUseCount;
	}

	public void setNewIdListener(INewDatedStatsId mNewIdListener) {
		this.mNewIdListener = mNewIdListener;
	}

	/**
	 * Pushes the trip id to every child so their loads and saves address the same trip.
	 */
	public void SetTripId(int trip_id) {
		mTripId = trip_id;
		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {
			mArrayBins[sub_index].setTripId(mTripId);
		}
	}

	/**
	 * Trip id must be set first, because loadBins then loads each child's stored bins for that
	 * trip.
	 */
	public void StartTrip(int trip_id) {
		SetTripId(trip_id);

		loadBins();
	}

	/**
	 * Passes over_write unchanged to each child's StopTrip.
	 */
	public void StopTrip(boolean over_write) {
		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {
			mArrayBins[sub_index].StopTrip(over_write);
		}
	}

	/**
	 * Pausing only saves the bins; nothing is cleared.
	 */
	public void PauseTrip() {
		SaveBins();
	}

	/**
	 * Gives every sample the same duration, time_delta converted to float, and passes 0 as the
	 * last argument to each child. A negative front, rear or combined gear value means no reading,
	 * and that channel is skipped. Every other channel is always fed. The combined gear goes
	 * through TimeEventIndexed, which matches its capacity of front times rear bins.
	 */
	public void TimeEvent(int time, int time_delta, int power, int hr, float speed, int cadence, int gearfront, int geartear,float gearinches, int lights1, int lights2,int fork, int shock, float incline, float airspeed, float windspeed, int wbalance, int gear) {
		float duration = time_delta;
		mHrBins.TimeEvent(time, hr, duration,0);
		mPowerBins.TimeEvent(time, power, duration,0);
		mSpeedBins.TimeEvent(time, speed, duration,0);
		mCadenceBins.TimeEvent(time, cadence, duration,0);

		if (gearfront >= 0) {
			mFrontGearBins.TimeEvent(time, gearfront, duration,0);
		}
		if (geartear >= 0) {
			mRearGearBins.TimeEvent(time, geartear, duration,0);
		}
		mGearingBins.TimeEvent(time, gearinches, duration,0);
		mLight1Bins.TimeEvent(time, lights1, duration,0);
		mLight2Bins.TimeEvent(time, lights2, duration,0);
		mForkBins.TimeEvent(time, fork, duration,0);
		mShockBins.TimeEvent(time, shock, duration,0);
		mInclineBins.TimeEvent(time, incline, duration,0);
		mAirSpeedBins.TimeEvent(time, airspeed, duration,0);
		mWindSpeedBins.TimeEvent(time, windspeed, duration,0);
		mWbalanceBins.TimeEvent(time, wbalance, duration,0);
		if (gear >= 0) {
			mGearBins.TimeEventIndexed(time, gear, duration,0);
		}
	}

	public NewBinHandeler getHrBinner() {
		return mHrBins;
	}

	public boolean isHrZoneNew() {
		return mHrBins.isZoneNew();
	}

	public int getHrZoneLast() {
		return mHrBins.getZoneLast();
	}

	public boolean isPowerZoneNew() {
		return mPowerBins.isZoneNew();
	}

	public int getPowerZoneLast() {
		return mPowerBins.getZoneLast();
	}

	public int getHrBinCount() {
		return mHrBins.getBinCount();
	}

	public NewBinHandeler getPowerBinner() {
		return mPowerBins;
	}

	public int getPowerBinCount() {
		return mPowerBins.getBinCount();
	}

	public int getHrZone(int hr) {
		return mHrBins.getZone(hr);
	}

	public float getFloatHrZone(int hr) {
		return mHrBins.getFloatZone(hr);
	}

	public int getPowerZone(int power) {
		return mPowerBins.getZone(power);
	}

	public float getFloatPowerZone(int power) {
		return mPowerBins.getFloatZone(power);
	}

	public void flushData() {
		SaveBins();
	}

	public int getHrBin(int bin) {
		return mHrBins.getBinTime(bin);
	}

	public int getPowerBin(int bin) {
		return mPowerBins.getBinTime(bin);
	}

	public int getHrBinDistance(int bin) {
		return mHrBins.getBinDistance(bin);
	}

	public int getPowerBinDistance(int bin) {
		return mPowerBins.getBinDistance(bin);
	}

	public float getHrBinCustom(int bin) {
		return mHrBins.getBinCustom(bin);
	}

	public float getPowerCustom(int bin) {
		return mPowerBins.getBinCustom(bin);
	}

	public float getHrBinMax(int bin) {
		return mHrBins.getBinMax(bin);
	}

	public float getPowerBinMax(int bin) {
		return mPowerBins.getBinMax(bin);
	}

	/**
	 * Adds up what each child's SaveBins returns and logs only when the total is nonzero.
	 */
	public void SaveBins() {
		int insert_count = 0;

		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {

			insert_count += mArrayBins[sub_index].SaveBins();

		}
		if (insert_count != 0) {
			Logger.info("SaveBins insert_count :{}", insert_count);
		}
	}

	/**
	 * Adds up each child's deleteBins result and always logs the total.
	 */
	public void deleteBins () {
		int delete_count = 0;

		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {

			delete_count += mArrayBins[sub_index].deleteBins();
		}
		Logger.info("DeleteBins() count :{}", delete_count);
	}

	public void ClearBins() {

		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {

			mArrayBins[sub_index].ClearBins();
		}
	}

	/**
	 * Merges children by index with their counterparts in other; both objects always have
	 * BIN_COUNT children in the same order.
	 */
	public void AddOther(AllBinHandelers other) {

		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {

			mArrayBins[sub_index].AddOther(other.mArrayBins[sub_index]);
		}
	}

	/**
	 * Reverse of AddOther, again pairing children by index.
	 */
	public void SubOther(AllBinHandelers other) {

		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {

			mArrayBins[sub_index].SubOther(other.mArrayBins[sub_index]);
		}
	}

	public void loadBins() {

		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {

			mArrayBins[sub_index].loadBins();
		}
	}

	// Can return -1 for not set
	public int getIdForType(int type) {
		// Looks up children by their mTypeId rather than their array position, and returns the
		// first match's group id.
		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {
			if (mArrayBins[sub_index].mTypeId == type) {
				return mArrayBins[sub_index].mMaxesGroupeId;
			}
		}

		return -1;
	}

	/**
	 * Returns null when index is BIN_COUNT or above.
	 */
	public NewBinHandeler getNewBinHandler(int index) {
		NewBinHandeler ret = null;
		if (index < BIN_COUNT) {
			ret = mArrayBins[index];
		}
		return ret;
	}

	/**
	 * Returns 100, or 100 / 2.54 (about 39.37) when speed and distance units are imperial. This is
	 * the factor used for gearing in both AddGearingPreferences and GearingPreferencesChange.
	 */
	public static float getGearingScale() {
		float ret = 100;
		if (UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL) {
			ret =  (100.0f / 2.54f);
		}
		return ret;
	}

	/**
	 * Each Add*Preferences helper loads the edit binner for the global stats id and asks one child
	 * to add its entries. The arguments are the summary resource, title, key, summary text and a
	 * display factor. That factor must match the one the matching *PreferencesChange helper
	 * passes.
	 */
	public static void AddHrPreferences(PreferenceScreen hr_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mHrBins.AddPreferences(hr_pref_screen,activity,R.string.summary_hr_range,activity.getString(R.string.title_hr_range),
				activity.getString(R.string.key_hr_range),activity.getString(R.string.summary_hr_range),1.0f);
	}

	public static void AddPowerPreferences(PreferenceScreen power_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mPowerBins.AddPreferences(power_pref_screen,activity,R.string.summary_power_range,activity.getString(R.string.title_power_range),
				activity.getString(R.string.key_power_range),activity.getString(R.string.summary_power_range),1.0f);
	}

	public static void AddCadencePreferences(PreferenceScreen cadence_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[CADENCE_INDEX].AddPreferences(cadence_pref_screen,activity,R.string.summary_cadence_range,activity.getString(R.string.cadence_zones),
				activity.getString(R.string.key_cadence_range),activity.getString(R.string.summary_cadence_range),1.0f);
	}

	public static void AddSpeedPreferences(PreferenceScreen speed_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		// Speed-type channels (speed, air speed, wind speed) use the units speed factor as the
		// display factor; the other plain channels use 1.
		binner.mArrayBins[SPEED_INDEX].AddPreferences(speed_pref_screen,activity,R.string.summary_speed_range,activity.getString(R.string.speed_zones),
				activity.getString(R.string.key_speed_range),activity.getString(R.string.summary_speed_range),(float) UnitsHelperBase.getsToSpeedFactor());
	}

	public static void AddFrontGearPreferences(PreferenceScreen front_gear_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[FRONT_GEAR_INDEX].AddPreferences(front_gear_pref_screen,activity,R.string.summary_front_gear,activity.getString(R.string.front_gear),
				activity.getString(R.string.key_front_gear),activity.getString(R.string.summary_front_gear),1.0f);
	}

	public static void AddRearGearPreferences(PreferenceScreen rear_gear_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[REAR_GEAR_INDEX].AddPreferences(rear_gear_pref_screen,activity,R.string.summary_rear_gear,activity.getString(R.string.rear_gear),
				activity.getString(R.string.key_rear_gear),activity.getString(R.string.summary_rear_gear),1.0f);
	}

	public static void AddGearingPreferences(PreferenceScreen gearing_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		// Gearing is shown through getGearingScale, so its factor depends on the unit setting.
		binner.mArrayBins[GEARING_INDEX].AddPreferences(gearing_pref_screen,activity,R.string.summary_gearing_range,activity.getString(R.string.gearing_zones),
				activity.getString(R.string.key_gearing_range),activity.getString(R.string.summary_gearing_range),AllBinHandelers.getGearingScale());
	}

	public static void AddLight1Preferences(PreferenceScreen light1_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[LIGHT1_INDEX].AddPreferences(light1_pref_screen,activity,R.string.summary_light1_range,activity.getString(R.string.light1_zones),
				activity.getString(R.string.key_light1_range),activity.getString(R.string.summary_light1_range),1.0f);
	}

	public static void AddLight2Preferences(PreferenceScreen light2_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[LIGHT2_INDEX].AddPreferences(light2_pref_screen,activity,R.string.summary_light2_range,activity.getString(R.string.light2_zones),
				activity.getString(R.string.key_light2_range),activity.getString(R.string.summary_light2_range),1.0f);
	}

	public static void AddForkPreferences(PreferenceScreen fork_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[FORK_INDEX].AddPreferences(fork_pref_screen,activity,R.string.summary_fork_range,activity.getString(R.string.fork_zones),
				activity.getString(R.string.key_fork_range),activity.getString(R.string.summary_fork_range),1.0f);
	}

	public static void AddShockPreferences(PreferenceScreen shock_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[SHOCK_INDEX].AddPreferences(shock_pref_screen,activity,R.string.summary_shock_range,activity.getString(R.string.shock_zones),
				activity.getString(R.string.key_shock_range),activity.getString(R.string.summary_shock_range),1.0f);
	}

	public static void AddInclinePreferences(PreferenceScreen incline_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[INCLINE_INDEX].AddPreferences(incline_pref_screen,activity,R.string.summary_incline_range,activity.getString(R.string.incline_zones),
				activity.getString(R.string.key_incline_range),activity.getString(R.string.summary_incline_range),1.0f);
	}

	public static void AddAirSpeedPreferences(PreferenceScreen air_speed_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[AIR_SPEED_INDEX].AddPreferences(air_speed_pref_screen,activity,R.string.summary_speed_range,activity.getString(R.string.air_speed_zones),
				activity.getString(R.string.key_air_speed_range),activity.getString(R.string.summary_speed_range),(float) UnitsHelperBase.getsToSpeedFactor());
	}
	public static void AddWindSpeedPreferences(PreferenceScreen wind_speed_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[WIND_SPEED_INDEX].AddPreferences(wind_speed_pref_screen,activity,R.string.summary_speed_range,activity.getString(R.string.wind_speed_zones),
				activity.getString(R.string.key_wind_speed_range),activity.getString(R.string.summary_speed_range),(float) UnitsHelperBase.getsToSpeedFactor());
	}

	public static void AddWbalancePreferences(PreferenceScreen wbalance_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		// W balance is shown here at 1/1000 of its stored value. WbalancePreferencesChange passes
		// the same factor, so an entry is stored at 1000 times what is shown.
		binner.mArrayBins[WBALANCE_INDEX].AddPreferences(wbalance_pref_screen,activity,R.string.summary_wbalance_range,activity.getString(R.string.wbalance_zones),
				activity.getString(R.string.key_wbalance_range),activity.getString(R.string.summary_wbalance_range),(1.0f/1000.0f));
	}

	public static void AddGearPreferences(PreferenceScreen gear_pref_screen,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.mArrayBins[GEAR_INDEX].AddPreferences(gear_pref_screen,activity,R.string.summary_gear_range,activity.getString(R.string.gear_zones),
				activity.getString(R.string.key_gear_range),activity.getString(R.string.summary_gear_range),1.0f);
	}

	/**
	 * Each *PreferencesChange helper sets the global listener before updating the child. If the
	 * change leads to a new dated-stats row, its id then becomes the global one and is saved.
	 */
	public static void HrPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mHrBins.onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_hr_range));
	}

	public static void PowerPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mPowerBins.onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_power_range));
	}

	public static void SpeedPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		// Uses the same speed factor as AddSpeedPreferences, so shown values map back to the
		// stored ones.
		binner.mArrayBins[SPEED_INDEX].onPreferencesUpdate(activity, key, new_id,(float) UnitsHelperBase.getsToSpeedFactor(), activity.getString(R.string.key_speed_range));
	}

	public static void CadencePreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[CADENCE_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_cadence_range));
	}

	public static void FrontGearPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[FRONT_GEAR_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_front_gear));
	}

	public static void RearGearPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[REAR_GEAR_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_rear_gear));
	}

	public static void GearingPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		// Same gearing factor as AddGearingPreferences; if the unit setting changes between
		// building and editing, the two factors differ.
		binner.mArrayBins[GEARING_INDEX].onPreferencesUpdate(activity, key, new_id,AllBinHandelers.getGearingScale(), activity.getString(R.string.key_gearing_range));
	}

	public static void Light1PreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[LIGHT1_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_light1_range));
	}

	public static void Light2PreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[LIGHT2_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_light2_range));
	}

	public static void ForkPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[FORK_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_fork_range));
	}

	public static void ShockPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[SHOCK_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_shock_range));
	}

	public static void InclinePreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[INCLINE_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_incline_range));
	}

	public static void AirSpeedPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[AIR_SPEED_INDEX].onPreferencesUpdate(activity, key, new_id,(float) UnitsHelperBase.getsToSpeedFactor(), activity.getString(R.string.key_air_speed_range));
	}
	public static void WindSpeedPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[WIND_SPEED_INDEX].onPreferencesUpdate(activity, key, new_id,(float) UnitsHelperBase.getsToSpeedFactor(), activity.getString(R.string.key_wind_speed_range));
	}

	public static void WbalancePreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		binner.mArrayBins[WBALANCE_INDEX].onPreferencesUpdate(activity, key, new_id,(1.0f/1000.0f), activity.getString(R.string.key_wbalance_range));
	}

	public static void GearPreferencesChange(String key, int new_id,Activity activity) {
		AllBinHandelers binner = AllBinHandelers.getEditBinner((IpBikeApplication) activity.getApplication(),IpBikeApplication.sGlobalDatedStatsId);
		binner.setNewIdListener(binner.sGlobalsUpdateHandler);
		// Combined gear entries use factor 1 and the gear range key.
		binner.mArrayBins[GEAR_INDEX].onPreferencesUpdate(activity, key, new_id,1.0f, activity.getString(R.string.key_gear_range));
	}

	/**
	 * Handles a new group id reported by the child with type id typeid. It records that id and
	 * resets the use count to 0, then asks every other child for a new group id without forcing
	 * and copies each child's resulting id. Finally it inserts a new row instead of updating, so
	 * the previous row, and every trip pointing to it, is left as it was.
	 */
	@Override
	public void onNewGroupId(int typeid, int new_id) {
		mGroupIds[typeid] = new_id;
		mDatedStatsIdUseCount = 0;

		for (int sub_index = 0; sub_index < BIN_COUNT; sub_index++) {
			if (mArrayBins[sub_index].mTypeId != typeid) {
				mArrayBins[sub_index].doNewGroupId(false);
				mGroupIds[sub_index] = mArrayBins[sub_index].mMaxesGroupeId;
			}
		}
		saveGroupIds(true);
	}

	public int getmFtp() {
		return mFtp;
	}

	/**
	 * Only changes the field; it reaches the database on the next saveGroupIds.
	 */
	public void setmFtp(int ftp) {
		this.mFtp = ftp;
	}

	public int getmCriticalPower() {
		return mCriticalPower;
	}

	/**
	 * Like setmFtp, written only by a later saveGroupIds.
	 */
	public void setmCriticalPower(int criticalPower) {
		this.mCriticalPower = criticalPower;
	}

	public int getmWPrime() {
		return mWPrime;
	}

	/**
	 * Like setmFtp, written only by a later saveGroupIds.
	 */
	public void setmWPrime(int wPrime) {
		this.mWPrime = wPrime;
	}

}
