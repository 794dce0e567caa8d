package com.welmelio.android.ipbike.data;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.SeekBarPreference;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewBinHandeler {
	
	private final static Logger Logger = LoggerFactory.getLogger(NewBinHandeler.class);

	// Must match Database creation see IpBikeDbProvider onCreate.
	private static final String[] BINS_PROJECTION = new String[] { "_id", "bin", "time", "distance", "value" };
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_BIN = 1;
	private static final int COLUMN_INDEX_TIME = 2;
	private static final int COLUMN_INDEX_DISTANCE = 3;
	private static final int COLUMN_INDEX_VALUE = 4;

	private static final String[] MAXES_PROJECTION = new String[] { "bin", "max", "_id" };
	private static final int COLUMN_MAXES_INDEX_BIN = 0;
	private static final int COLUMN_MAXES_INDEX_MAX = 1;
	private static final int COLUMN_MAXES_INDEX_ID = 2;


	/**
	 * Static, so one flag is shared by every handler.
	 */
	public static void setPrefsChanged( boolean pChanged) {
		sPrefsChanged = pChanged;
	}

	public static boolean havePrefsChanged() {
		return sPrefsChanged;
	}

	protected IpBikeApplication mApp;
	protected int mTripId;
	protected List<Bin> mBins = null;

	protected int mTypeId;
	protected int mMaxBins;
	protected int mLastBin = 0;
	protected boolean mBinChanged = false;
	protected int mChangeDalay = 0;
	protected int mMaxesGroupeId;
	protected float mMaxZoneValue;
	protected int mMaxBinsOrig;
	protected int mUsageCount;
	protected INewGroupId mNewGroupListener;

	/**
	 * Rows are indexed by type id; each row's length is that type's default bin count, and the
	 * last entry bounds the catch-all top bin.
	 */
	public static final float[][] sBinEndsDefault = new float[][] {
			{ 60.0f, 120.0f, 140.0f, 150.0f, 160.0f, 170.0f, 180.0f, 999.0f }, // BINS_HR  = 0;
			{ 0.0f,165.0f,225.0f,270.0f,315.0f,360.0f,1000.0f,9999.0f}, // BINS_POWER = 1;
			{ 60.0f, 70.0f, 80.0f, 90.0f, 100.0f, 110.0f, 120.0f, 999.0f }, // BINS_CADENCE = 2;
			{ 2.0f, 4.0f, 6.0f, 8.0f, 10.0f, 12.0f, 14.0f, 16.0f, 999.0f}, // BINS_SPEED = 3;
			{ 30.0f, 39.0f, 53.0f, 999.0f}, // BINS_FRONT_GEAR = 4;
			{ 11.0f, 12.0f, 13.0f, 14.0f, 15.0f, 16.0f, 17.0f, 18.0f, 19.0f, 20.0f, 21.0f, 999.0f}, // BINS_REAR_GEAR = 5;
			{ 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 999.0f}, // BINS_GEAR = 6;
			{ 1.0f, 20.0f, 40.0f, 60.0f, 80.0f, 99.0f, 999.0f}, // BINS_LIGTH1 = 7;
			{ 1.0f, 20.0f, 40.0f, 60.0f, 80.0f, 99.0f, 999.0f}, // BINS_LIGTH2 = 8;
			{ 1.0f, 25.0f, 50.0f, 100.0f}, // BINS_FORK = 9;
			{ 1.0f, 25.0f, 50.0f, 100.0f}, // BINS_SHOCK = 10;
			{ -25.0f, -20.0f, -15.0f, -10.0f, -5.0f, -2.0f, 0.0f, 2.0f, 5.0f, 10.0f, 15.0f, 20.0f, 20.0f, 25.0f, 999.0f}, // BINS_INCLINE	=	11;
			{ 2.0f, 5.0f, 10.0f, 15.0f, 20.0f, 999.0f}, // BINS_AIR_SPEED	=	12;
			{ -20.0f, -15.0f, -10.0f, -5.0f, -2.0f, 0.0f, 2.0f,5.0f, 10.0f, 15.0f, 20.0f, 999.0f}, // BINS_W_SPEED	=	13;
			{ 1000.0f, 5000.0f, 10000.0f, 15000.0f, 20000.0f, 100000.0f}, // BINS_W_BALANCE	=	14;
			{ 0.0f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f}};	// BINS_GEARING	=	15;
	/**
	 * Slider limits per type id, indexed like sBinEndsDefault, sTypeNames and sTranslatedNames;
	 * all four must keep the same order and length.
	 */
	public static final float[] sBinEndsMaxSetting = new float[] { 255.0f, 2000.0f, 255.0f, 50.0f, 80.0f, 80.0f, 10.0f, 100.0f, 100.0f, 100.0f,100.0f, 100.0f, 50.0f, 50.0f, 60000.0f, 33.0f};
	public static final float[] sBinEndsMinSetting = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,0.0f, -100.0f, 0.0f, -50.0f, 0.0f, 0.0f};
	public static final String[] sTypeNames = new String[] { "hr", "power", "cadence", "speed", "front gear", "rear gear", "gear inches", "light level 1", "light level 2", "fork", "shock", "incline", "air speed", "wind speed", "W balance", "gear" };
	public static final int[] sTranslatedNames = new int[] { R.string.title_hr_ranges_preferences, R.string.title_power_ranges_preferences, R.string.cadence_zones, R.string.speed_zones, R.string.front_gear, R.string.rear_gear, R.string.gearing_zones, R.string.light1_zones, R.string.light2_zones, R.string.fork_zones, R.string.shock_zones, R.string.incline_zones, R.string.air_speed_zones, R.string.wind_speed_zones, R.string.wbalance_zones, R.string.gear_zones };
	private static boolean sPrefsChanged = false;

	/**
	 * Load in maxes from profile maxes table. If empty make default ones.
	 * 
	 * @param pApp - the app.
	 * @param maxesGroupeId - the group to get maxes from.
	 * @param pTypeId - bins that relate to this.
	 */
	public NewBinHandeler( IpBikeApplication pApp, int maxesGroupeId, int pTypeId) {
		mApp = pApp;
		mTripId = 0;
		mMaxesGroupeId = maxesGroupeId;
		mTypeId = pTypeId;
		mMaxZoneValue = -1.0f;
		initMaxes();
		// No trip id yet, so totals start empty rather than being loaded.
		ClearBins();
	}

	/**
	 * Make empty make max set with bin count.
	 * 
	 * @param pApp - the app.
	 * @param maxesGroupeId - the group to get maxes from.
	 * @param pTypeId - bins that relate to this.
	 * @param binCount - number of bins in fixed set.
	 */
	public NewBinHandeler( IpBikeApplication pApp, int maxesGroupeId, int pTypeId, int binCount){
		mApp = pApp;
		mTripId = 0;
		mMaxesGroupeId = maxesGroupeId;
		mTypeId = pTypeId;
		mMaxZoneValue = -1.0f;
		initMaxes(binCount);
		ClearBins();
	}

	/**
	 * Load in maxes from profile maxes table. If empty make default ones. Load bins for supplied trip id.
	 * 
	 * @param pApp - the app.
	 * @param pTripId - the trip id foe which we want to load stored bins.
	 * @param maxesGroupeId - the group to get maxes from.
	 * @param pTypeId - bins that relate to this.
	 * @param pMaxZoneValue - for dynamic sized zones how much fills the top.
	 */
	public NewBinHandeler( IpBikeApplication pApp, int pTripId, int maxesGroupeId, int pTypeId, float pMaxZoneValue){
		mApp = pApp;
		mTripId = pTripId;
		mMaxesGroupeId = maxesGroupeId;
		mTypeId = pTypeId;
		mMaxZoneValue = pMaxZoneValue;
		initMaxes();
		loadBins();
	}

	/**
	 * Load in maxes from profile maxes table. If empty make default ones. Load bins for supplied trip id.
	 * 
	 * @param pApp - the app.
	 * @param pTripId - the trip id foe which we want to load stored bins.
	 * @param maxesGroupeId - the group to get maxes from.
	 * @param pTypeId - bins that relate to this.
	 * @param pMaxZoneValue - for dynamic sized zones how much fills the top.
	 * @param binCount - number of bins in fixed set.
	 */
	public NewBinHandeler( IpBikeApplication pApp, int pTripId, int maxesGroupeId, int pTypeId, float pMaxZoneValue, int binCount){
		mApp = pApp;
		mTripId = pTripId;
		mMaxesGroupeId = maxesGroupeId;
		mTypeId = pTypeId;
		mMaxZoneValue = pMaxZoneValue;
		initMaxes(binCount);
		loadBins();
	}

	private void initMaxes() {
		mUsageCount = 0;
		mNewGroupListener = null;
		String selection = "((groupe_id=" + mMaxesGroupeId + ") AND (type=" + mTypeId + "))";
		Cursor cursor = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIN_MAXS, MAXES_PROJECTION, selection, null, "bin ASC");
		if ((null != cursor) && cursor.moveToFirst()) {

			mMaxBins = cursor.getCount();
			Logger.trace( "initMaxes groupe_id {} type '{}' count :{}", mMaxesGroupeId, sTypeNames[mTypeId], mMaxBins);

			mBins = new ArrayList<Bin>( mMaxBins);
			while (!cursor.isAfterLast()) {
				int l = cursor.getInt( COLUMN_MAXES_INDEX_BIN);

				if (mBins.size() < mMaxBins) {
					Bin bin = new Bin();
					// Rows arrive sorted "bin ASC", so appending keeps their order even when the
					// stored bin numbers have gaps.
					mBins.add( bin);
					bin.mMaxes = cursor.getFloat( COLUMN_MAXES_INDEX_MAX);
					bin.mOriginalMaxes = bin.mMaxes;
					bin.mMaxesIds = cursor.getLong( COLUMN_MAXES_INDEX_ID);
				} else {
					Logger.warn( "initMaxes '{}' Bin number out of range got {} max {}", sTypeNames[mTypeId], l, mMaxBins);
				}
				cursor.moveToNext();
			}

			// The zone search takes the first bin whose max covers the value, so maxes must not
			// decrease; a lower max is raised to its predecessor and the original is reset too, so
			// the repair alone does not make isMaxesStale report an edit.
			for (int i = 1; i < mMaxBins; i++) {
				if (mBins.get( i).mMaxes < mBins.get( i - 1).mMaxes) {
					Logger.warn( "initMaxes '{}' bin[{}] {} < bin[{}] {}", sTypeNames[mTypeId], i, mBins.get( i).mMaxes, i - 1, mBins.get( i - 1).mMaxes);
					mBins.get( i).mMaxes = mBins.get( i - 1).mMaxes;
					mBins.get( i).mOriginalMaxes = mBins.get( i).mMaxes;
				}
			}


		} else {
			Logger.debug( "initMaxes groupe_id {} type {} failed using defaults", mMaxesGroupeId, sTypeNames[mTypeId]);
			
			mMaxBins = sBinEndsDefault[mTypeId].length;
			mBins = new ArrayList<Bin>( mMaxBins);
			for (int l = 0; l < mMaxBins; l++) {
				Bin bin = new Bin();
				mBins.add( l, bin);
				bin.mMaxes = sBinEndsDefault[mTypeId][l];
				bin.mOriginalMaxes = bin.mMaxes;
				// An id of -1 makes saveMax insert a new row instead of updating.
				bin.mMaxesIds = -1;
			}
		}
		// Baseline count for isMaxesStale.
		mMaxBinsOrig = mMaxBins;
		if (null != cursor) {
			cursor.close();
		}
	}

	private void initMaxes( int binCount) {
		Logger.trace( "initMaxes groupe_id {} type '{}' index_count {}", mMaxesGroupeId, sTypeNames[mTypeId], binCount);
		
		mUsageCount = 0;
		mNewGroupListener = null;
		mMaxBins = binCount;
		mBins = new ArrayList<Bin>( mMaxBins);
		for (int l = 0; l < mMaxBins; l++) {
			if (l < mMaxBins) {
				Bin bin = new Bin();
				mBins.add( l, bin);
				// Fixed sets use the index itself as the max, matching TimeEventIndexed, which
				// addresses bins by index.
				bin.mMaxes = l;
				bin.mOriginalMaxes = bin.mMaxes;
				bin.mMaxesIds = -1;
			} else {
				Logger.warn( "initMaxes '{}' Bin number out of range got {} max {}", sTypeNames[mTypeId], l, mMaxBins);
			}
		}

		mMaxBinsOrig = mMaxBins;
	}

	/**
	 * Start a trip this will reset the trip for saving.
	 * 
	 * @param pTripId - trip id to store for.
	 */
	public void StartTrip( int pTripId) {
		mTripId = pTripId;
		loadBins();
	}

	/**
	 * Stop a trip. This decides if the trip has useful data and persists it or chucks it away.
	 * 
	 * @param save - if true persist data.
	 */
	public void StopTrip( boolean save) {
		if (save) {
			// CheckUsefull must run before SaveBins so discarded bins are deleted, and ClearBins
			// after it resets the ids so the next trip inserts fresh rows.
			CheckUsefull();
			SaveBins();
			ClearBins();
		} else {
			deleteBins();
		}
	}

	public void PauseTrip( ) { 
		SaveBins();
	}

	
	/**
	 * This checks to see if the current data is worth saving. if it isnt for instance it was started in error it wont persist.
	 */
	public void CheckUsefull() {

		int count = 0;
		for (int i = 0; i < mMaxBins - 1; i++) {
			if (mBins.get( i).mBinsTime > 0) {
				count++;
			}
		}
		// Bins with time in at most one zone, top bin excluded, are treated as not worth keeping;
		// zeroing their times makes SaveBins skip them and delete any already stored.
		if (count <= 1) {
			for (int i = 0; i < mMaxBins - 1; i++) {
				mBins.get( i).mBinsTime = 0;
			}
		}
	}

	/**
	 * 
	 * The main consumer function. This is called once every measurement although this data may be sparse and not appear every second. However it will be called with the same data again.
	 * 
	 * @param time - target of measure time.
	 * @param value - value of measure for binning.
	 * @param distance - potentially measure uses this to convert time to a velocity.
	 * @param custom - amount custom can be added to a bin.
	 */
	public void TimeEvent( int time, float value, float distance, float custom) {
		int zone;
		// The top bin is never tested, so any value above the second-to-last max lands there
		// whatever the top max is; a value equal to a max stays in the lower bin.
		for (zone = 0; zone < (mMaxBins - 1); zone++) {
			if (value <= mBins.get( zone).mMaxes) {
				break;
			}
		}
		Bin bin = mBins.get( zone);
		bin.mBinsTime += time;
		// Compound += onto the int field narrows each sum toward zero, so fractional distance per
		// call is dropped; for example 0 + 0.9 stores 0.
		bin.mBinsDistance += distance;
		bin.mBinsCustom += custom;
		// A zone change is reported only once the delay has run down; after a reported change the
		// next sTargetFeedbackInterval calls are suppressed, so isZoneNew is true for a single
		// call at most that often.
		if (mChangeDalay-- <= 0) {
			if (mLastBin != zone) {
				mLastBin = zone;
				mBinChanged = true;
				mChangeDalay = IpBikeApplication.sTargetFeedbackInterval;
			} else {
				mBinChanged = false;
			}
		} else {
			mBinChanged = false;
		}
	}

	/**
	 * Version of event for indexed inputs. 
	 * @param time - target of measure time.
	 * @param index - destination bin.
	 * @param distance - potentially measure uses this to convert time to a velocity.
	 * @param custom - amount custom can be added to a bin.
	 */
	public void TimeEventIndexed( int time, float index, float distance, float custom) {
		int l = (int)index;
		// Indexes outside the list are logged and dropped; the fraction of index is truncated
		// toward zero.
		if ((l < mBins.size()) && (l >= 0)) {
			Bin bin = mBins.get( l);
			bin.mBinsTime += time;
			bin.mBinsDistance += distance;
			bin.mBinsCustom += custom;
			if (mChangeDalay-- <= 0) {
				if (mLastBin != l) {
					mLastBin = l;
					mBinChanged = true;
					mChangeDalay = IpBikeApplication.sTargetFeedbackInterval;
				} else {
					mBinChanged = false;
				}
			} else {
				mBinChanged = false;
			}
		} else {
			Logger.warn( "TimeEventIndexed '{}' out of range got {} max {}", sTypeNames[mTypeId], l, mBins.size());
		}
	}

	/**
	 * Was the last bin the same as the one before.
	 * 
	 * @return - true if has changed since last bin.
	 */
	public boolean isZoneNew() {
		return mBinChanged;
	}

	/**
	 * Get the latest bin number.
	 * 
	 * @return - the last bin from TimeEvent() or TimeEventIndexed().
	 */
	public int getZoneLast() {
		return mLastBin;
	}

	/**
	 * Get the bin / index for supplied value \ measure.
	 * 
	 * @param value - value\measure.
	 * @return - the bin index.
	 */
	public int getZone( float value) {
		int zone;
		for (zone = 0; zone < (mMaxBins - 1); zone++) {
			// This uses < where TimeEvent uses <=, so a value equal to a max falls in the next bin
			// here; with HR defaults, 60 is zone 0 for TimeEvent but zone 1 here.
			if (value < mBins.get( zone).mMaxes) {
				break;
			}
		}
		return zone;
	}

	/**
	 * Return a fractional zone value fo use in graphics.
	 * 
	 * @param value - value to find zone for.
	 * @return fractional zone number.
	 */
	public float getFloatZone( float value) {

		final int zone = getZone( value);
		if (zone == 0) {
			return 0.0f;
		}

		float f1, f2, range;

		// For the top bin mMaxZoneValue sets the span when it is above the second-to-last max;
		// otherwise the stored top max is used. With HR defaults, mMaxZoneValue 200 and value 190
		// give zone 7, range 20, result 7.5.
		if (zone == (mMaxBins - 1)) { // top bin
			range = mMaxZoneValue - mBins.get( mMaxBins - 2).mMaxes;
			if (range <= 0.0f) {
				range = mBins.get( mMaxBins - 1).mMaxes - mBins.get( mMaxBins - 2).mMaxes;
			}
		} else {
			// With HR defaults, value 130 is zone 2, range 140 - 120 = 20, result 2 + 0.5 = 2.5;
			// values past the top span can give a fraction above 1.
			range = mBins.get( zone).mMaxes - mBins.get( zone - 1).mMaxes;
		}
				
		// Equal neighbouring maxes would give a zero span; 1 avoids division by zero.
		if (range == 0.f) {
			range = 1.f;
		}
		f1 = zone;
		f2 = (value - mBins.get( zone - 1).mMaxes) / range;

		return f1 + f2;
	}

	/**
	 * Force Save.
	 */
	public void flushData() {
		SaveBins();
	}

	/**
	 * Get the time for the supplied bin index.
	 * 
	 * @param i - bin index
	 * @return - the latest bin time.
	 */
	public int getBinTime( int i) {
		// Only the upper bound is checked; a negative index throws from List.get.
		if (i < mMaxBins) {
			return mBins.get( i).mBinsTime;
		} else {
			return 0;
		}
	}

	/**
	 * Get the distance for the supplied bin index.
	 * 
	 * @param i - bin index
	 * @return - the latest bin distance.
	 */
	public int getBinDistance( int i) {
		if (i < mMaxBins) {
			return mBins.get( i).mBinsDistance;
		} else {
			return 0;
		}
	}

	/**
	 * Get the custom value for the supplied bin index.
	 * 
	 * @param i - bin index
	 * @return - the latest bin custom value.
	 */
	public float getBinCustom( int i) {
		if (i < mMaxBins) {
			return mBins.get( i).mBinsCustom;
		} else {
			return 0f;
		}
	}

	/**
	 * Do a insert or update of the Bins for the current type that have a time > 0. Stored bins that are now empty are deleted.
	 *  
	 * @return - number of rows inserted less the number deleted.
	 */
	public int SaveBins() {
		int rowsInserted = 0;
		for (int i = 0; i < mMaxBins; i++) {
			Bin bin = mBins.get( i);
			if (bin.mBinsTime > 0) {
				ContentValues values = new ContentValues();

				values.put( "type", mTypeId);
				values.put( "bin", i);
				values.put( "time", bin.mBinsTime);
				values.put( "distance", bin.mBinsDistance);
				values.put( "value", bin.mBinsCustom);
				values.put( "trip", mTripId);

				Logger.trace( "saveBins type '{}' trip_id :{} bin :{} {}", sTypeNames[mTypeId], mTripId, i, bin.getTDCString());

				if (bin.mBinsIds < 0) {
					Uri uri = mApp.getContentResolver().insert( IpBikeDbProvider.CONTENT_URI_BINS, values);
					// The provider's returned URI ends in the new row id; later saves update that
					// row.
					bin.mBinsIds = Integer.valueOf( uri.getLastPathSegment());
					rowsInserted++;
					Logger.trace( "inserted:{}", uri);
				} else {

					Uri uri = ContentUris.withAppendedId( IpBikeDbProvider.CONTENT_URI_BINS, bin.mBinsIds);
					mApp.getContentResolver().update( uri, values, null, null);
				}
			} else if (bin.mBinsIds > 0) {
				Uri uri = ContentUris.withAppendedId( IpBikeDbProvider.CONTENT_URI_BINS, bin.mBinsIds);
				mApp.getContentResolver().delete( uri, null, null);
				Logger.trace( "deleted empty bin {}", uri);
				rowsInserted--;
			}
		}
		if (rowsInserted != 0) {
			Logger.debug( "saveBins type '{}' trip_id :{} insert count {}", sTypeNames[mTypeId], mTripId, rowsInserted);
		}
		return rowsInserted;
	}

	/**
	 * Delete all bins relevant to this type and current trip id.
	 * @return - ammount of records deleted.
	 */
	public int deleteBins() {
		String selection = "((trip=" + mTripId + ") AND (type=" + mTypeId + "))";
		int del = mApp.getContentResolver().delete( IpBikeDbProvider.CONTENT_URI_BINS, selection, null);
		Logger.trace( "delete where {} deleted :{}", selection, del);
		return del;
	}

	/**
	 * Quicker then deleteBins().
	 */
	public void ClearBins() {
		Logger.trace( "clear bins");
		for (int i = 0; i < mMaxBins; i++) {
			mBins.get( i).clear();
		}
	}

	/**
	 * Add the other bins into this set.
	 * 
	 * @param other - bins to be added in.
	 */
	public void AddOther( NewBinHandeler other) {
		// We have to assume we have the same number of bins and they have the same bin boundaries.
		// technically they may have different boundaries with different number of bins so we'd add the extra ones.
		if (mMaxBins != other.mMaxBins) { // just in case check and warn.
			Logger.warn( "AddOther '{}' Bin count missmatch this :{} other :{}", sTypeNames[mTypeId], mMaxBins, other.mMaxBins);
		}
		int commonBins = (mMaxBins < other.mMaxBins) ? mMaxBins : other.mMaxBins;
		for (int i = 0; i < commonBins; i++) {
			if (mBins.get( i).mMaxes != other.mBins.get( i).mMaxes) {
				// Differing maxes are only worth a warning when both sides hold data.
				if (!mBins.get( i).empty() && !other.mBins.get( i).empty()) {
					Logger.warn( "AddOther '{}' Bin {} max missmatch this :{} other :{}", sTypeNames[mTypeId], i, mBins.get( i).mMaxes, other.mBins.get( i).mMaxes);
				}
			}
			mBins.get( i).add( other.mBins.get( i));
		}

		// if other has extra bins add all the time and distance to the top.
		if (other.mMaxBins > commonBins) {
			for (int i = commonBins; i < other.mMaxBins; i++) {
				mBins.get( commonBins - 1).add( other.mBins.get( i));
			}
		}
	}

	/**
	 * Subtract the other bins from this set.
	 * 
	 * @param other - bins to be subtracted from set.
	 */
	public void SubOther( NewBinHandeler other) {
		// We have to assume we have the same number of bins and they have the same bin boundaries.
		// technically they may have different boundaries with different number of bins so we'd subtract the extra ones.
		if (mMaxBins != other.mMaxBins) { // just in case check and warn.
			Logger.warn( "SubOther '{}' Bin count missmatch this :{} other :{}", sTypeNames[mTypeId], mMaxBins, other.mMaxBins);
		}
		int commonBins = (mMaxBins < other.mMaxBins) ? mMaxBins : other.mMaxBins;
		for (int i = 0; i < commonBins; i++) {
			if (mBins.get( i).mMaxes != other.mBins.get( i).mMaxes) {
				Logger.warn( "SubOther '{}' Bin {} max missmatch this :{} other :{}", sTypeNames[mTypeId], i, mBins.get( i).mMaxes, other.mBins.get( i).mMaxes);
			}
			mBins.get( i).sub( other.mBins.get( i));
		}

		// if other has extra bins subtract all the time and distance from the top.
		if (other.mMaxBins > commonBins) {
			for (int i = commonBins; i < other.mMaxBins; i++) {
				mBins.get( commonBins - 1).sub( other.mBins.get( i));
			}
		}
	}

	/**
	 * Load bins for current trip id.
	 */
	public void loadBins() {
		// Clearing first leaves bins with no stored row at zero with id -1, so they are inserted
		// on the next save; a trip id of 0 or less loads nothing.
		ClearBins();
		Logger.trace( "load bins type '{}' trip_id :{}", sTypeNames[mTypeId], mTripId);
		if (mTripId > 0) {
			String selection = "((trip=" + mTripId + ") AND (type=" + mTypeId + "))";
			// Rows arrive newest first, so if one bin has several rows, the oldest row read last
			// wins.
			Cursor cursor = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BINS, BINS_PROJECTION, selection, null, "_id DESC");
			if (cursor != null && cursor.moveToFirst() ) {
				while (!cursor.isAfterLast()) {
					int l = cursor.getInt( COLUMN_INDEX_BIN);

					if (l < mMaxBins) {
						mBins.get( l).loadBin( cursor);
						Logger.trace( "loadBins type '{}' trip_id :{} bin :{} {}", sTypeNames[mTypeId], mTripId, l, mBins.get( l).getTDCString());
					} else {
						Logger.warn( "Bin number out of range got {} mas {}", l, mMaxBins);
					}
					cursor.moveToNext();
				}
			}
			else {
				Logger.trace( "load bins type '{}' trip_id :{}  No data.", sTypeNames[mTypeId], mTripId);
			}
			
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Get the max related to the suppled index. Generally used for the axis scaling.
	 * 
	 * @param pIndex - bin index.
	 * @return - the max that related to this bin.
	 */
	public float getBinMax( int pIndex) {
		if ((pIndex < mMaxBins) && (pIndex >= 0)) {
			return mBins.get( pIndex).mMaxes;
		} else {
			Logger.trace( "getBinMax bin :{} max {}", pIndex, mMaxBins);
			// Out-of-range indexes return 9999 rather than failing, so axis scaling still gets a
			// value.
			return 9999.0f;
		}
	}

	/**
	 * Set the max for the suppled index. This does NOT write to database.
	 * 
	 * @param pIndex - bin index.
	 * @param pMax -the max that this bin should become.
	 */
	public void setBinMax( int pIndex, float pMax) {
		// The change is held in memory only and no new group is made; isMaxesStale will report it.
		if (pIndex < mMaxBins) {
			mBins.get( pIndex).mMaxes = pMax;
		} else {
			Logger.warn( "setBinMax bin :{} max {}", pIndex, mMaxBins);
		}
	}

	/**
	 * Used by user tho decide to make new groupe id to protect old data.
	 * 
	 * @return true if the maxes have been edited since last creation.
	 */
	public boolean isMaxesStale() {
		// have anybins changed
		boolean out = false;
		for (int i = 0; i < mMaxBins; i++) {
			Bin bin = mBins.get( i);
			boolean same = (bin.mMaxes == bin.mOriginalMaxes);
			if (!same) {
				Logger.trace( "bin {} stale new {} old {}", i, bin.mMaxes, bin.mOriginalMaxes);
			}
			out |= !same;
		}
		boolean same = (mMaxBins == mMaxBinsOrig);
		if (!same) {
			Logger.trace( "bin count stale new {} old {}", mMaxBins, mMaxBinsOrig);
		}
		out |= !same;
		return out;
	}

	/**
	 * Get the current bin count.
	 * @return the number of bins.
	 */
	public int getBinCount() {
		return mMaxBins;
	}

	/**
	 * Force the trip id to align with other sources.
	 * @param pTripId - new trip id to be used.
	 */
	public void setTripId( int pTripId) {
		mTripId = pTripId;
	}

	/**
	 * Used by users to count how many derived data (trips) have been created whilst this groupes values have been viewable.
	 * @return usage count.
	 */
	public int getUsageCount() {
		return mUsageCount;
	}

	/**
	 * Used by users to count how many derived data (trips) have been created whilst this groupes values have been viewable.
	 * @param mUsageCount - usage count to use. 
	 */
	public void setUsageCount( int mUsageCount) {
		this.mUsageCount = mUsageCount;
	}

	public interface INewGroupId {
		/**
		 * implement this in part that will gey informed of new group id.
		 * @param pTypeId - bin type of change.
		 * @param pMaxesGroupeId - new group id.
		 */
		void onNewGroupId( int pTypeId, int pMaxesGroupeId);
	}

	/**
	 * Used by graphics zone views.
	 * 
	 * @param pListener - implement this and register to be informed if groupe id is changed.
	 */
	public void setNewGroupListener( INewGroupId pListener) {
		mNewGroupListener = pListener;
	}

	/**
	 * Add all the preferances for viewing / editing these maxes / bin boundaries.
	 * 
	 * @param rootPreferenceScreen - screen to add to
	 * @param pActivity - activity to use
	 * @param pLayoutId - layout to use including text box 
	 * @param pTitle - title used for each preference.
	 * @param pKeyPrefix - prefix to use to make key from bin index.
	 * @param pSummay - summay text for setSummay()
	 * @param pScalingQualifier - how be by how much zhe values are stored times this.
	 */
	public void AddPreferences( PreferenceScreen rootPreferenceScreen, Activity pActivity, int pLayoutId, String pTitle, String pKeyPrefix, String pSummay, float pScalingQualifier) {
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( pActivity);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		// scale data to local resolution before working out max and min
		int  max = toScaledInt( sBinEndsMaxSetting[mTypeId], pScalingQualifier);
		int  min = toScaledInt( sBinEndsMinSetting[mTypeId], pScalingQualifier);
		int value;
		int i = 0;

		// The top bin is handled after the loop so its slider can be shown but disabled, since it
		// is the catch-all.
		for (i = 0; i < mMaxBins-1; i++) {
            value = toScaledInt( mBins.get( i).mMaxes, pScalingQualifier);
            // The current maxes are written under the same keys as the sliders, so stored
            // preferences match the bins; the editor is applied once at the end.
            editor.putInt( pKeyPrefix+i , value);
			SeekBarPreference sbp = new SeekBarPreference( pActivity, min, max, value, 1, pLayoutId);
			sbp.setDialogTitle( pTitle + " "+i);
			sbp.setKey( pKeyPrefix+i);
			sbp.setTitle( pTitle + " "+i);
			sbp.setSummary(pSummay);
			rootPreferenceScreen.addPreference( sbp);
		}
        value = toScaledInt(mBins.get(i).mMaxes, pScalingQualifier);
        editor.putInt( pKeyPrefix+i , value);
		SeekBarPreference sbp = new SeekBarPreference( pActivity, min, max, value, 1, pLayoutId);
		sbp.setDialogTitle( pTitle + " "+i);
		sbp.setKey( pKeyPrefix+i);
		sbp.setTitle( pTitle + " "+i);
		sbp.setSummary(pSummay);
		sbp.setEnabled( false);
		rootPreferenceScreen.addPreference( sbp);
        SharedPreferencesCompat.apply(editor);
	}

    public float fromScaledInt( int pValue, float pScalingQualifier) {
        return ((float)pValue)/pScalingQualifier;
    }

    public int toScaledInt( float pValue, float pScalingQualifier) {
        // Rounds half away from zero: 1.26 at qualifier 10 gives 13, and -1.26 gives -13.
        return (int)((pValue<0)?((pValue*pScalingQualifier) - 0.5f):((pValue*pScalingQualifier) + 0.5f));
    }

    /**
	 * Apply a changed max preference to the matching bin and persist it.
	 * 
	 * @param pActivity - active for context etc.
	 * @param key - key that identifies tis changed prefarance.
	 * @param value - new value to use.
	 * @param pScalingQualifier - how be by how much zhe values are stored times this.
	 * @param pKeyPreffix - prefix of prefaranceb we are listning to.
	 */
	@SuppressWarnings("boxing")
	public void onPreferencesUpdate( Activity pActivity, String key, int value, float pScalingQualifier, String pKeyPreffix) {

		// The key must be the prefix followed by an integer, or valueOf throws
		// NumberFormatException.
		Integer ii = Integer.valueOf( key.replace( pKeyPreffix, ""));
		int i = ii;
		if (i < mMaxBins) { 
            float newMax = fromScaledInt( value, pScalingQualifier);
			if (newMax != mBins.get( i).mMaxes) {
				Logger.info( "onPreferencesUpdate key {} new max value {} mUsageCount :{}", key, newMax, mUsageCount);
				setPrefsChanged( true);
				// The new max is set before doNewGroupId so the new group stores the edited value;
				// when no trip has used the group yet the existing row is updated in place.
				mBins.get( i).mMaxes = newMax;
				if (mUsageCount > 0) {
					doNewGroupId( true);
				} else {
					saveMax( i);
				}
			} else {
				Logger.trace( "onPreferencesUpdate key {} not changed from {}", key, newMax);
			}
		} else {
			Logger.warn( "onPreferencesUpdate bin {} out of range {} key {} value {}", ii, mMaxBins, key, value);
		}
	}

	/**
	 * Use this to trigger a new group id. generally you shouldn't need to call this manually as any max change will auto call this
	 * 
	 * @param pInform - true if you wish to inform listeners of the new group id, false if you are manually calling call backs yourself.
	 */
	public void doNewGroupId( boolean pInform) {
		// Type 15 maxes are never persisted; saveMax skips the same type.
		if (mTypeId != 15) { 
			if (mUsageCount > 0) {
				int old = mMaxesGroupeId;
				mMaxesGroupeId = IpBikeDbProvider.getNewGroupeId();
				Logger.info( "doNewGroupId '{}' usage :{} old id :{} new id :{}", sTypeNames[mTypeId], mUsageCount, old, mMaxesGroupeId);
				// Clearing the ids makes saveMax insert every bin as a new row under the new
				// group, leaving the old group's rows for trips that already used them.
				for (int i = 0; i < mMaxBins; i++) {
					mBins.get( i).mMaxesIds = -1;
					saveMax( i);
				}
				if (pInform) {
					if (null != mNewGroupListener) {
						mNewGroupListener.onNewGroupId( mTypeId, mMaxesGroupeId);
					}
				}
				mUsageCount = 0;
				mMaxBinsOrig = mMaxBins;
			} else {
				Logger.info( "doNewGroupId '{}' usage was 0 ignoring", sTypeNames[mTypeId]);
			}
		}
	}

	/**
	 * Do the insert or update of the max suppled index. This is used internally for example when the current max value is changed.
	 * 
	 * @param pIndex - max index.
	 */
	private void saveMax( int pIndex) {
		if (mTypeId != 15) {
			Bin bin = mBins.get( pIndex);
			ContentValues values = new ContentValues();

			values.put( "type", mTypeId);
			values.put( "bin", pIndex);
			values.put( "max", bin.mMaxes);
			values.put( "groupe_id", mMaxesGroupeId);

			Logger.trace( "saveMax type '{}' groupe_id :{} bin :{} max :{}, id :{}", sTypeNames[mTypeId], mMaxesGroupeId, pIndex, bin.mMaxes, bin.mMaxesIds);

			if (bin.mMaxesIds < 0) {
				Uri ret = mApp.getContentResolver().insert( IpBikeDbProvider.CONTENT_URI_BIN_MAXS, values);
				bin.mMaxesIds = Integer.valueOf( ret.getLastPathSegment());
				Logger.info( "inserted:{}", ret);
			} else {
				Uri ret = ContentUris.withAppendedId( IpBikeDbProvider.CONTENT_URI_BIN_MAXS, bin.mMaxesIds);
				mApp.getContentResolver().update( ret, values, null, null);
			}
		}
	}

	/**
	 * Use to save \ persist all the current max values. Generally not required as any max change will persist.
	 */
	public void saveAllMaxes() {
		Logger.info( "saveAllMaxes type '{}' count {}", sTypeNames[mTypeId], mMaxBins);
		for (int i = 0; i < mMaxBins; i++) {
			saveMax( i);
		}
	}

	/**
	 * Delete the current bin and its max.
	 * 
	 * @param pIndex - bin index.
	 */
	public void deleteMaxBin( int pIndex) {
		// The top bin is the catch-all and cannot be removed; pIndex must also be non-negative.
		if (pIndex < (mMaxBins - 1)) {
			Bin bin = mBins.get( pIndex);
			Logger.info( "deleteMaxBin type '{}' :{} max :{} old size {}", sTypeNames[mTypeId], pIndex, bin.mMaxes, mMaxBins);
			// The new group is created first with this bin still present, so the row deleted below
			// is the new group's copy and the old group keeps its full set.
			if (mUsageCount > 0) {
				doNewGroupId( true);
			}
			if (bin.mMaxesIds >= 0) {
				Uri ret = ContentUris.withAppendedId( IpBikeDbProvider.CONTENT_URI_BIN_MAXS, bin.mMaxesIds);
				mApp.getContentResolver().delete( ret, null, null);
			}
			mBins.remove( pIndex);
			// mMaxBinsOrig is left alone, so isMaxesStale reports the changed count.
			mMaxBins--;
		} else {
			Logger.error( "deleteMaxBin type '{}' :{} too high max allowed :{}", sTypeNames[mTypeId], pIndex, mMaxBins - 1);
		}
	}

	/**
	 * insert a new bin and its max.
	 * 
	 * @param pIndex - bin index.
	 */
	public void insertMaxBin( int pIndex) {
		if (pIndex < (mMaxBins - 1)) {
			Bin bin = mBins.get( pIndex);
			Logger.debug( "insertMaxBin type '{}' :{} max :{} old size {}", sTypeNames[mTypeId], pIndex, bin.mMaxes, mMaxBins);
			if (mUsageCount > 0) {
				doNewGroupId( true);
			}
			Bin newBin = new Bin();
			newBin.clear();
			newBin.mBinsIds = -1;
			newBin.mMaxesIds = -1;

			// do something sensible like smack bang in middle of pIndex and pIndex+1
			if (mBins.get( pIndex + 1).mMaxes > sBinEndsMaxSetting[mTypeId]) {
				newBin.mMaxes = (bin.mMaxes + sBinEndsMaxSetting[mTypeId]) / 2;
			} else {
				newBin.mMaxes = (bin.mMaxes + mBins.get( pIndex + 1).mMaxes) / 2;
			}
			// An original of 0 marks the new bin as edited for isMaxesStale. Nothing is written
			// here.
			newBin.mOriginalMaxes = 0.0f;

			mBins.add( pIndex + 1, newBin);
			mMaxBins++;
			Logger.info( "insertMaxBin type '{}' :{} max :{} new size {}", sTypeNames[mTypeId], pIndex + 1, newBin.mMaxes, mMaxBins);
		} else {
			Logger.error( "insertMaxBin type '{}' :{} too high max allowed :{}", sTypeNames[mTypeId], pIndex, mMaxBins - 1);
		}
	}

	/**
	 * internal class to represent a bin.
	 *
	 */
	public class Bin {
		protected int mBinsTime;
		protected int mBinsDistance;
		protected float mBinsCustom;
		protected long mBinsIds; // if < 0 not stored or updated.
		protected float mMaxes;
		protected float mOriginalMaxes; // so we can tell when max is edited. but see also mMaxBinsOrig For extra bins!
		protected long mMaxesIds; // if < 0 not stored or updated.

		public boolean empty() {
			return (mBinsTime == 0) && (mBinsDistance == 0) && (mBinsCustom == 0f);
		}
		public void add( Bin pOther) {
			mBinsTime += pOther.mBinsTime;
			mBinsDistance += pOther.mBinsDistance;
			mBinsCustom += pOther.mBinsCustom;
		}
		public void sub( Bin pOther) {
			mBinsTime -= pOther.mBinsTime;
			if (mBinsTime < 0)
				mBinsTime = 0;
			mBinsDistance -= pOther.mBinsDistance;
			if (mBinsDistance < 0)
				mBinsDistance = 0;
			// Time and distance are clamped at zero but custom is not, so it can go negative.
			mBinsCustom -= pOther.mBinsCustom;
		}
		public String getTDCString() {
			return "[Time=" + mBinsTime + ", Distance=" + mBinsDistance + ", Custom=" + mBinsCustom + "]";
		}
		/**
		 * Column indexes follow BINS_PROJECTION; keep both in step.
		 */
		public void loadBin( Cursor c) {
			mBinsTime = c.getInt( COLUMN_INDEX_TIME);
			mBinsIds = c.getLong( COLUMN_INDEX_ID);
			mBinsDistance = c.getInt( COLUMN_INDEX_DISTANCE);
			mBinsCustom = c.getFloat( COLUMN_INDEX_VALUE);
		}
		@Override
		public String toString() {
			return "Bin [mBinsTime=" + mBinsTime + ", mBinsDistance=" + mBinsDistance + ", mBinsCustom=" + mBinsCustom + ", mBinsIds=" + mBinsIds + ", mMaxes=" + mMaxes + ", mOriginalMaxes=" + mOriginalMaxes + ", mMaxesIds=" + mMaxesIds + "]";
		}
		public void clear() {
			mBinsTime = 0;
			mBinsDistance = 0;
			mBinsCustom = 0.0f;
			// An id of -1 makes the next SaveBins insert rather than update; maxes and max ids are
			// kept.
			mBinsIds = -1;
		}
	}
}
