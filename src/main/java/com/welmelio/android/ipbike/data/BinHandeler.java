/*
 * Tracks how long a trip spends in each of eight heart-rate and eight power zones, and stores
 * those totals through the app's content provider as one row per zone with time in it. TimeEvent
 * adds elapsed time to the zone each reading falls in and raises a change flag that lasts one
 * call, held off for a feedback interval after each change. Zone bounds live in static arrays
 * shared by every instance and must be set before any lookup. A trip starts with StartTrip or the
 * loading constructor, feeds repeated TimeEvent calls, saves through PauseTrip or flushData, then
 * ends with StopTrip to save and clear or to delete.
 */
package com.welmelio.android.ipbike.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinHandeler {
	
	static public final int   MAX_HR_BINS = 8;
	public static final int[] mHrBinEndsDefault = new int[] {60,120,140,150,160,999,999,999};
	/**
	 * Zone upper bounds in use, shared by all instances; a reading belongs to the first zone whose
	 * bound is above it, and only the first seven bounds are compared, so the eighth is read only
	 * by getFloatHrZone and getHrBinMax.
	 */
	public static int[] mHrBinEnds;
	
	static public final int	  MAX_POWER_BINS = 8;
	public static final int[] mPowerBinEndsDefault = new int[] {   0,165,225,270,315,360, 1000,   99999};
	/**
	 * Same rules as mHrBinEnds; with the defaults, only a power below 0 lands in zone 0.
	 */
	public static       int[] mPowerBinEnds;
	
	private static final Logger Logger = LoggerFactory.getLogger(BinHandeler.class);
	
	private static final String[] BINS_PROJECTION = new String[] { 
			"_id", // 0
    		"trip", // 1
    		"type", // 2
    		"bin", // 3
    		"time", // 4
    		};
	// The indices for the projection array above.
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_TRIP = 1;
	private static final int COLUMN_INDEX_TYPE = 2;
	private static final int COLUMN_INDEX_BIN = 3;
	private static final int COLUMN_INDEX_TIME = 4;

    /**
     * Zone of the last accepted change, a flag that is true for one call after it, and a countdown
     * that must run out before another change is accepted.
     */
    protected int   mLastHrBin = 0;
    protected boolean   mHrBinChanged = false;
    protected int      mHrChangeDalay = 0;
    
    protected int   mLastPowerBin = 0;
    protected boolean   mPowerBinChanged = false;
    protected int      mPowerChangeDalay = 0;
    
    protected IpBikeApplication mApp;
    protected int   mTripId;
	
	/**
	 * Accumulated time per zone, plus each zone's provider row id, or -1 when that zone has no
	 * stored row yet.
	 */
	protected int[]   mHrBins;
	protected long[] mHrBinsIds;
	
	protected int[]   mPowerBins;
	protected long[] mPowerBinsIds;
	
	/**
	 * Starts with zeroed bins and no application, so it makes no provider calls; the two-argument
	 * constructor loads the trip's stored bins instead.
	 */
	public BinHandeler() {
		mApp = null;
		mTripId = 0;
		mHrBins = new int[MAX_HR_BINS];
		mHrBinsIds = new long[MAX_HR_BINS];
		mPowerBins = new int[MAX_POWER_BINS];
		mPowerBinsIds = new long[MAX_POWER_BINS];	
		ClearBins();
	}
	
	public BinHandeler(IpBikeApplication app, int tripId) {
		mApp = app;
		mTripId = tripId;
        mHrBins = new int[MAX_HR_BINS];
        mHrBinsIds = new long[MAX_HR_BINS];
        mPowerBins = new int[MAX_POWER_BINS];
        mPowerBinsIds = new long[MAX_POWER_BINS];
        loadBins();
	}
	
	public void StartTrip(int tripId) {
		mTripId = tripId;
		loadBins();
	}
	
	/**
	 * Saving writes the totals and then clears them, resetting every row id to -1 so a later save
	 * inserts new rows; not saving deletes all of this trip's rows.
	 */
	public void StopTrip(boolean save) {
		if (save) {
			SaveBins();
			ClearBins();
		} else {
			deleteBins();
		}
	}
	
	public void PauseTrip() {
		SaveBins();
	}
	
	public void TimeEvent(int time, int power, int hr) {
		int max;
		// Finds the first zone whose bound exceeds hr; with the default ends, hr 145 passes 60,
		// 120 and 140 and stops at 150, zone 3. If no bound matches, the loop ends with max at 7
		// and the check below credits the last zone.
		for(max = 0 ; max < MAX_HR_BINS-1; max++) {
			if (hr < mHrBinEnds[max]) {
				mHrBins[max] += time;
				break;
			}
		}
		if (max == MAX_HR_BINS-1) {
			mHrBins[max] += time;
		}
		// The countdown is post-decremented on every call, so its value before this call is
		// tested; a change is accepted only once it has reached zero and the zone differs, after
		// which it restarts from sTargetFeedbackInterval.
		if ((mHrChangeDalay-- <= 0 ) && (mLastHrBin != max)) {
			mLastHrBin = max;
			mHrBinChanged = true;
			mHrChangeDalay = IpBikeApplication.sTargetFeedbackInterval;
		} else {
			mHrBinChanged = false;
		}
		if (mHrBinChanged) {
			Logger.debug("HR bin changed hr:{} bin :{}",hr,mLastHrBin);
		}
		
		// Same zone search and hold-off as for heart rate, with its own countdown, so the two
		// zones change independently.
		for(max = 0 ; max < MAX_POWER_BINS-1; max++) {
			if (power < mPowerBinEnds[max]) {
				mPowerBins[max] += time;
				break;
			}
		}
		if (max == MAX_POWER_BINS-1) {
			mPowerBins[max] += time;
		}
		if ((mPowerChangeDalay-- <= 0 ) && (mLastPowerBin != max)) {
			mLastPowerBin = max;
			mPowerBinChanged = true;
			mPowerChangeDalay = IpBikeApplication.sTargetFeedbackInterval;
		} else {
			mPowerBinChanged = false;
		}
	}
	
	public boolean isHrZoneNew() {
		return mHrBinChanged;
	}
	public int getHrZoneLast() {
		return mLastHrBin;
	}
	
	public boolean isPowerZoneNew() {
		return mPowerBinChanged;
	}
	public int getPowerZoneLast() {
		return mLastPowerBin;
	}

	/**
	 * Same search as TimeEvent without adding time; the result is always 0 to MAX_HR_BINS-1.
	 */
	public int getHrZone(int hr) {
		int max;
		for(max = 0 ; max < MAX_HR_BINS-1; max++) {
			if (hr < mHrBinEnds[max]) {
				break;
			}
		}
		return max;
	}
	/**
	 * Returns the zone index plus the reading's position between the bound below and the zone's
	 * own bound; with the default ends, hr 145 is zone 3 with span 150-140 = 10, giving 3 + 5/10 =
	 * 3.5. Any reading in zone 0 returns exactly 0.
	 */
	public static float getFloatHrZone(int hr) {
		int max;
		for(max = 0 ; max < MAX_HR_BINS-1; max++) {
			if (hr < mHrBinEnds[max]) {
				break;
			}
		}
		
		if (max == 0) {
			return 0;
		}
		
		int bin_range;
		// The top zone spans up to the app's HR maximum, falling back to the stored last bound
		// when that maximum is not above the seventh bound; a zero span is forced to 1 so the
		// division cannot fail.
		if (max == MAX_HR_BINS-1) {
			// override to max
			bin_range = IpBikeApplication.getHrMax() - mHrBinEnds[max-1];
			if (bin_range <= 0) {
				bin_range = mHrBinEnds[max] - mHrBinEnds[max-1];
			}
		} else {
			bin_range = mHrBinEnds[max] - mHrBinEnds[max-1];
		}
		if (bin_range == 0 ) {
			bin_range = 1;
		}
		float scale = (float)(hr-mHrBinEnds[max-1])/(bin_range);
	
		return max + scale;
	}
	public int getPowerZone(int power) {
		int max;
		for(max = 0 ; max < MAX_POWER_BINS-1; max++) {
			if (power < mPowerBinEnds[max]) {
				break;
			}
		}
		return max;
	}

	/**
	 * Power version of getFloatHrZone, using the app's power maximum for the top zone.
	 */
	public static float getFloatPowerZone(int power) {
		int max;
		for(max = 0 ; max < MAX_POWER_BINS-1; max++) {
			if (power < mPowerBinEnds[max]) {
				break;
			}
		}
		if (max == 0) {
			return 0;
		}
		
		int bin_range;
		if (max == MAX_POWER_BINS-1) {
			// override to max
			bin_range = IpBikeApplication.getPowerMax()-mPowerBinEnds[max-1];
			if (bin_range <= 0) {
				bin_range = mPowerBinEnds[max] - mPowerBinEnds[max-1];
			}
		} else {
			bin_range = mPowerBinEnds[max] - mPowerBinEnds[max-1];
		}
		if (bin_range == 0 ) {
			bin_range = 1;
		}
		float scale = (float)(power-mPowerBinEnds[max-1])/(bin_range);

		return max + scale;
	}
	
	public void flushData() {
		SaveBins();
	}

	/**
	 * Indices at or above the bin count read as 0 instead of throwing.
	 */
	public int getHrBin(int bin) {
		if (bin < MAX_HR_BINS) {
			return mHrBins[bin];
		} else {
			return 0;
		}
	}

	public int getPowerBin(int bin) {
		if (bin < MAX_POWER_BINS) {
			return mPowerBins[bin];
		} else {
			return 0;
		}
	}

	/**
	 * Writes each zone with positive time as a row keyed by trip, type and zone index. A row id of
	 * -1 leads to an insert whose id is parsed from the returned URI's last segment; otherwise the
	 * row is updated by id, so repeated saves during a trip rewrite the same rows.
	 */
	public void SaveBins() {
		for (int i = 0 ; i < MAX_HR_BINS ; i++ ) {
     		if (mHrBins[i] > 0) {
     			// We have something to save.
            	ContentValues values = new ContentValues();
            	values.put("type",0); // hr
            	values.put("bin",i);
            	values.put("time",mHrBins[i]);
            	values.put("trip",mTripId);
            	if (mHrBinsIds[i] < 0) {
	            	// We have not saved this one before.
                	Uri uri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_BINS, values);
                	mHrBinsIds[i] = Integer.valueOf(uri.getLastPathSegment());
                	Logger.trace( "inserted:{}", uri);
            	} else {
            		// update.
            		Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BINS, mHrBinsIds[i]);
                	mApp.getContentResolver().update(uri, values, null, null);
                	Logger.trace( "update {}",uri);
            	}
 
     		}
     	}
		for (int i = 0 ; i < MAX_POWER_BINS ; i++ ) {
			if (mPowerBins[i] > 0) {
    			// We have something to save.
           	ContentValues values = new ContentValues();
           	values.put("type",1); // power
           	values.put("bin",i);
           	values.put("time",mPowerBins[i]);
           	values.put("trip",mTripId);
            	if (mPowerBinsIds[i] < 0) {
	            	// We have not saved this one before.
                	Uri uri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_BINS, values);
                	mPowerBinsIds[i] = Integer.valueOf(uri.getLastPathSegment());
                	Logger.trace( "inserted:{}" , uri);
            	} else {
            		// update.
            		Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BINS, mPowerBinsIds[i]);
                	mApp.getContentResolver().update(uri, values, null, null);
                	Logger.trace( "update {}" , uri);            		
            	}

    		}
    	}
	}
	
	/**
	 * Removes every stored row for this trip, heart-rate and power alike.
	 */
	public void deleteBins() {
		// delete all
		String selection = "(trip=" + mTripId +")";
		Logger.trace( "delete where {}" , selection);
		mApp.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_BINS, selection, null);
	}
	
	/**
	 * Zeroes all totals and marks every zone as not yet stored, so the next SaveBins inserts
	 * rather than updates.
	 */
	public void ClearBins() {
		Logger.trace( "clear bins");	
        for (int i = 0 ; i < MAX_HR_BINS ; i++ ) {
        	mHrBins[i] = 0;
        	mHrBinsIds[i] = -1;
        }
        for (int i = 0 ; i < MAX_POWER_BINS ; i++ ) {
        	mPowerBins[i] = 0;
        	mPowerBinsIds[i] = -1;
        }
	}
	
	/**
	 * Adds another handler's totals zone by zone; row ids are untouched, so saving still targets
	 * this handler's rows.
	 */
	public void AddOther(BinHandeler other) {
		Logger.trace( "AddOther");		
		for (int i = 0 ; i < MAX_HR_BINS ; i++) {
			mHrBins[i] += other.mHrBins[i];
		}
		for (int i = 0 ; i < MAX_POWER_BINS ; i++) {
			mPowerBins[i] += other.mPowerBins[i];
		}
	}
	
	/**
	 * Replaces the in-memory state with this trip's stored rows. Rows arrive newest id first and
	 * each overwrites its zone, so if a zone has several rows the lowest id wins. Rows of other
	 * types are skipped, and zones with no row stay at 0 with id -1.
	 */
	public void loadBins() {
		Logger.debug( "load bins" );
		ClearBins();

        // Filter to only get for this trip.
		String selection = "(trip=" + mTripId +")";
		ContentResolver cr = mApp.getContentResolver();
		Cursor cursor = cr.query(IpBikeDbProvider.CONTENT_URI_BINS,
    			  BINS_PROJECTION, selection, null, "_id DESC");
     	if ((cursor != null) && (cursor.moveToFirst())) {
     		// Go through the loaded vaules and set the bins as we go.
     		while (!cursor.isAfterLast()) {
     			int bin = cursor.getInt(COLUMN_INDEX_BIN);
         		int type = cursor.getInt(COLUMN_INDEX_TYPE);
         		switch( type ) {
         		case 0: { // hr
             		mHrBins[bin] = cursor.getInt(COLUMN_INDEX_TIME);
             		mHrBinsIds[bin] = cursor.getLong(COLUMN_INDEX_ID);
         			break;
         		}
         		case 1: { // power
             		mPowerBins[bin] = cursor.getInt(COLUMN_INDEX_TIME);
             		mPowerBinsIds[bin] = cursor.getLong(COLUMN_INDEX_ID);
         			break;
         		}
         		}

    			cursor.moveToNext();
     		}
     	}
     	if (cursor != null) {
    		cursor.close();
    	}
     	
	}
	
	/**
	 * Returns a zone's configured upper bound, not its accumulated time.
	 */
	public int getHrBinMax(int bin) {
		return mHrBinEnds[bin];
	}
	public int getPowerBinMax(int bin) {
		return mPowerBinEnds[bin];
	}


	/**
	 * Subtracts another handler's totals, clamping each zone at 0; 30 minus 45 leaves 0, not -15.
	 */
	public void SubOther(BinHandeler other) {
		Logger.trace( "SubOther");		
		for (int i = 0 ; i < MAX_HR_BINS ; i++) {
			if ((mHrBins[i] -= other.mHrBins[i]) < 0) {mHrBins[i]=0;}
		}
		for (int i = 0 ; i < MAX_POWER_BINS ; i++) {
			if ((mPowerBins[i] -= other.mPowerBins[i]) < 0) {mPowerBins[i]=0;}
		}
	}
	
}
