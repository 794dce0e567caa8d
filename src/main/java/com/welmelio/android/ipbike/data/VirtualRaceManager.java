/*
 * Compares a ride being recorded against a previously recorded route (the virtual race activity),
 * using IpRouteMatcher to find which route point each new ride point corresponds to. newPoint
 * drives the work: it feeds each point to the matcher, handles gaining, losing and regaining a
 * match, updates two MatchStats (whole ride and current lap) that compare elapsed time and
 * distance with the route, inserts laps, and steps through a waypoint list to raise
 * approaching-waypoint messages. The getters fill one shared DistanceHelper or TimeHelper, so each
 * call overwrites the previous result. setCurrentActivity must run before newPoint, because it
 * sets the activity that the matcher and stats read and resets all match state.
 */
package com.welmelio.android.ipbike.data;

import com.garmin.fit.LapTrigger;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.routematch.RouteData;
import com.welmelio.routematch.RouteMatchState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualRaceManager {
	private static final Logger Logger = LoggerFactory.getLogger(VirtualRaceManager.class);

    protected IpBikeApplication mApp;
    IpBikeMainService mService;

    // Virtual race specific handling variables

    protected int mThisIndex;
    /**
     * Route index of the last good match; setCurrentActivity seeds it with 9999999, and newPoint
     * overwrites it with the matcher's last good index on every MATCH point.
     */
    protected int mMatchIndex;
    // match state of virtual race if true
    protected boolean mSynchronised;
    // match state of last lap of virtual race
    protected boolean mLapMatched;
    /**
     * Set to 2 when a match is lost and decremented by the rematch branch of newPoint; stats are
     * updated only while it is at or below zero, and because it keeps going negative afterwards
     * the rematch branch fires once per loss.
     */
    protected int mResynchCount;
    /**
     * Countdown of newPoint calls since the last lap, reset to MIN_LAP_TIME; checkLapGen inserts a
     * lap only once it reaches zero, so generated laps are at least 10 points apart.
     */
    protected int mLapCount;
    protected static final int MIN_LAP_TIME = 10;
    // The activity to re-traverse.
    protected RouteData mVirtualRaceActivity;
    /**
     * Ride being recorded; null until setCurrentActivity, which must precede newPoint and the
     * waypoint distance getters that read it.
     */
    protected RouteData mCurrentActivity;
    protected IpRouteMatcher mVirtualRaceMatcher;
    /**
     * Optional CSV detail log; both fields stay null when detail logging is off or the file could
     * not be opened.
     */
    protected File mVrFile = null;
    protected PrintWriter mVrWriter = null;
    /**
     * Matcher state from the previous newPoint, compared with the new state to detect gaining and
     * losing a match.
     */
    protected RouteMatchState mMatchState = RouteMatchState.UNKNOWN;

    /**
     * In replay mode newPoint sends no routeMatchChange notices or waypoint messages, and
     * checkLapGen does not call DoLap.
     */
    public void setReplayMode(boolean aReplayMode) {
        this.mReplayMode = aReplayMode;
    }

    protected boolean mReplayMode;
    /**
     * Divisor for the waypoint time estimate: with 1000 m to go at the 4.0 default, newPoint
     * estimates 250 s.
     */
    protected float mLastSpeed = 4.0f;
    protected MatchStats mGlobalStats;
    protected MatchStats mLapStats;
    public boolean haveWaypoints() {
        return (mWaypoints != null) && (mWaypoints.size() > 0);
    }
    /**
     * Restarts progress at the first waypoint and allows a fresh approach message.
     */
    public void setWaypoints(ArrayList<GpxWayPoint> aWaypoints) {
        mWaypoints = aWaypoints;
        mNextWaypoint = 0;
        mDoneWpMessage = false;
    }
    /**
     * Expected in route order of mNearestRecordIndex, since newPoint stops advancing at the first
     * waypoint whose record index is not behind the match.
     */
    protected ArrayList<GpxWayPoint> mWaypoints;
    /**
     * Index of the first waypoint not yet passed; equals the list size once all are passed, which
     * makes the getters return null or 0.
     */
    protected int mNextWaypoint;
    protected boolean mDoneWpMessage;

    /*
     * Give the string name of the next waypoint
     *
     * @param the waypoint number +1 0 is the next +1 is the one after ...
     */
    public String getNextWaypointName(int aIndex) {
        if((mWaypoints != null) && ((mNextWaypoint + aIndex)< mWaypoints.size() )) {
            return mWaypoints.get(mNextWaypoint + aIndex).getmName();
        }
        return null;
    }

    /*
     * Give the string comment of the next waypoint
     *
     * @param the waypoint number +1 0 is the next +1 is the one after ...
     */
    public String getNextWaypointComment(int aIndex) {
        if((mWaypoints != null) && ((mNextWaypoint + aIndex)< mWaypoints.size() )) {
            return mWaypoints.get(mNextWaypoint + aIndex).getmComent();
        }
        return null;
    }

    /*
     * Give the string description of the next waypoint
     *
     * @param the waypoint number +1 0 is the next +1 is the one after ...
     */
    public String getNextWaypointDesc(int aIndex) {
        if((mWaypoints != null) && ((mNextWaypoint + aIndex)< mWaypoints.size() )) {
            return mWaypoints.get(mNextWaypoint + aIndex).getmDescription();
        }
        return null;
    }

    /*
     * Give the next waypoint number
     *
     * @param the waypoint number +1 0 is the next +1 is the one after ...
     */
    public int getNextWaypointNumber(int aIndex) {
        // Returns 0 both when out of range and for a real waypoint at index 0.
        if((mWaypoints != null) && ((mNextWaypoint + aIndex) < mWaypoints.size() ))
        return mNextWaypoint + aIndex;
        return 0;
    }

    /*
     * Give the number of meters to the next waypoint
     *
     * @param the waypoint number +1 0 is the next +1 is the one after ...
     */
    public int getNextWaypointDistance(int aIndex) {
        int pos = mNextWaypoint + aIndex;
        if((mWaypoints != null) && ((pos) < mWaypoints.size() )) {
            GpxWayPoint wp = mWaypoints.get(pos);
            if(aIndex > 0) {
                GpxWayPoint wpw = mWaypoints.get((pos - 1));
                return mVirtualRaceActivity.getDistanceBetween(wpw.mNearestRecordIndex,wp.mNearestRecordIndex);
            } else {
                if (mMatchState == RouteMatchState.MATCH) {
                    // Have a match
                    GeoPoint thisPos = new GeoPoint(mCurrentActivity.getLat(mThisIndex) * 1E-6, mCurrentActivity.getLon(mThisIndex) * 1E-6);
                    if((mMatchIndex + 1) < mVirtualRaceActivity.getPointCount()) {
                        GeoPoint nextPoint = new GeoPoint(mVirtualRaceActivity.getLat(mMatchIndex + 1) * 1E-6, mVirtualRaceActivity.getLon(mMatchIndex + 1) * 1E-6);
                        double distAlongRoute = mVirtualRaceActivity.getDistanceBetween((mMatchIndex + 1), wp.mNearestRecordIndex);
                        double distDown = nextPoint.distanceToAsDouble(thisPos);
                        distAlongRoute+=distDown;
                        return (int)distAlongRoute;
                    }
                } else {
                    // No match
                    GeoPoint thisPos = new GeoPoint(mCurrentActivity.getLat(mThisIndex) * 1E-6, mCurrentActivity.getLon(mThisIndex) * 1E-6);
                    double distAlong = new GeoPoint(wp.getmLat(),wp.getmLon()).distanceToAsDouble(thisPos);
                    return (int)distAlong;
                }
            }
        }
        return 0;
    }

    protected DistanceHelper mDh;
    /*
     * Give the string distance to the next waypoint
     *
     * @param the waypoint number +1 0 is the next +1 is the one after ...
     */
    public DistanceHelper getNextWaypointDistanceString(int aIndex) {
        int pos = mNextWaypoint + aIndex;
        if((mWaypoints != null) && ((pos) < mWaypoints.size() )) {
            GpxWayPoint wp = mWaypoints.get(pos);
            try {
                if(aIndex > 0) {
                    GpxWayPoint wpw = mWaypoints.get((pos - 1));
                    int distance = mVirtualRaceActivity.getDistanceBetween(wpw.mNearestRecordIndex,wp.mNearestRecordIndex);
                    mDh.setDistance(distance);
                } else {
                    if (mMatchState == RouteMatchState.MATCH) {
                        // Have a match
                        GeoPoint thisPos = new GeoPoint(mCurrentActivity.getLat(mThisIndex) * 1E-6, mCurrentActivity.getLon(mThisIndex) * 1E-6);
                        if((mMatchIndex + 1) < mVirtualRaceActivity.getPointCount()) {
                            GeoPoint nextPoint = new GeoPoint(mVirtualRaceActivity.getLat(mMatchIndex + 1) * 1E-6, mVirtualRaceActivity.getLon(mMatchIndex + 1) * 1E-6);
                            double distAlongRoute = mVirtualRaceActivity.getDistanceBetween((mMatchIndex + 1), wp.mNearestRecordIndex);
                            double distDown = nextPoint.distanceToAsDouble(thisPos);
                            distAlongRoute+=distDown;
                            mDh.setDistance(distAlongRoute);
                         } else {
                            mDh.setDistance(0);
                         }
                    } else {
                        // No match
                        GeoPoint thisPos = new GeoPoint(mCurrentActivity.getLat(mThisIndex) * 1E-6, mCurrentActivity.getLon(mThisIndex) * 1E-6);
                        GeoPoint wpGoint = new GeoPoint(wp.getmLat(),wp.getmLon());
                        mDh.setDistance(wpGoint.distanceToAsDouble(thisPos));
                    }
                }
            } catch (Exception e) {
                Logger.warn("getNextWaypointDistanceString Exception",e);
                Logger.warn("Instance {} pos {} waypoints count {}",aIndex,pos,mWaypoints.size());
                Logger.warn("mMatchIndex {} wp.mNearestRecordIndex {}",mMatchIndex, wp.mNearestRecordIndex);

            }
        } else {
            // off the end just display 0.0
            mDh.setDistance(0.0);
        }
        return mDh;
    }

    /*
     * Give the number of seconds to the next waypoint
     *
     * @param the waypoint number +1 0 is the next +1 is the one after ...
     */
    public int getNextWaypointTime(int aIndex, float avg) {
        int dist = getNextWaypointDistance(aIndex);
        int seconds;
        if(avg > 0.0) {
            seconds = (int)(dist / avg);
        } else {
            seconds = 0;
        }
        if(seconds < 0) seconds = 0;
        return seconds;
    }

    protected TimeHelper mTh;
    /*
     * Give the string time to the next waypoint
     *
     * @param the waypoint number +1 0 is the next +1 is the one after ...
     */
    public TimeHelper getNextWaypointTimeString(int aIndex, float avg) {
        mTh.setTime(getNextWaypointTime(aIndex, avg));
        return mTh;
    }

    /**
     * Virtual race route stats
     *
     */
    public int getRouteTotalDistance() {
        return mVirtualRaceActivity.getTotalDistance();
    }

    public DistanceHelper getRouteTotalDistanceString() {
        mDh.setDistance(getRouteTotalDistance());
        return mDh;

    }
    /**
     * Route distance still to ride from the match point to the last route point; 0 without a match
     * or at the end, and the rider's offset from the route is not added.
     */
    public int getRouteEndDistance() {
        int dist = 0;
        if((mMatchIndex < (mVirtualRaceActivity.getPointCount() -1)) && (mMatchState == RouteMatchState.MATCH)) {
            dist = mVirtualRaceActivity.getDistanceBetween(mMatchIndex,mVirtualRaceActivity.getPointCount() - 1);
        }
        return dist;
    }
    public DistanceHelper getRouteEndDistanceString() {
        mDh.setDistance(getRouteEndDistance());
        return mDh;
    }
    /**
     * Example: 3000 m left at 6.0 gives 500 s; a zero distance or zero avg gives 0.
     */
    public int getRouteEndTime(float avg) {
        int dist = getRouteEndDistance();
        int seconds =0;
        if((dist != 0) && (avg != 0.0f)) {
            seconds = (int)((float)dist / avg);
        }
        return seconds;
    }
    public TimeHelper getRouteEndTimeString(float avg) {
        int seconds = getRouteEndTime(avg);
        mTh.setTime(seconds);
        return mTh;
    }

    /**
     * Leaves mCurrentActivity null, so setCurrentActivity is needed before any points are fed in.
     */
    public VirtualRaceManager(IpBikeApplication app,RouteData aVirtualRaceActivity,IpBikeMainService service) {
        mApp = app;
        mService = service;
        mVirtualRaceActivity = aVirtualRaceActivity;
        mCurrentActivity = null;
        mVirtualRaceMatcher = new IpRouteMatcher(mVirtualRaceActivity);
        mReplayMode = false;
        mGlobalStats = new MatchStats("Global");
        mLapStats = new MatchStats("Lap");
        mWaypoints = null;
        mNextWaypoint = 0;
        mDoneWpMessage = false;
        mDh = new DistanceHelper();
        mTh = new TimeHelper();
        mLastSpeed = 4.0f;
    }

    /**
     * Compares the ride with the route from a base pair of indices set by initMatch. The time
     * difference is the route's elapsed time to the position-matched point minus the rider's
     * elapsed time, so a positive value means the rider got there sooner. The distance difference
     * is the rider's distance minus the distance the route covered in the same elapsed time.
     * Accumulated fields carry the totals of earlier segments of the same lap.
     */
    class MatchStats {
        protected String mName;
        protected TimeHelper mTh;
        protected DistanceHelper mDh;
        protected int mThisIndex;
        /**
         * Route index advanced to the position match; it drives mOtherTime.
         */
        protected int mOtherDistanceIndex;

        /**
         * Route index advanced until its elapsed time catches the rider's; it drives
         * mOtherDistance and mOtherMatchTime.
         */
        protected int mOtherTimeMatchIndex;
        protected int mThisDistance;
        protected int mOtherDistance;
        protected int mAccDistanceDiff;
        protected int mDistanceDiff;
        protected int mThisTime;
        protected int mOtherTime;
        protected int mOtherMatchTime;
        protected int mTimeDiff;
        protected int mAccTimeDiff;

        public MatchStats(String aName) {
            mName = aName;
            mDh = new DistanceHelper();
            mTh = new TimeHelper();
            reset();
        }

        public void reset() {
            mThisIndex = 0;
            mOtherDistanceIndex = 0;
            mOtherTimeMatchIndex = 0;
            mThisDistance = 0;
            mOtherDistance = 0;
            mDistanceDiff = 0;
            mAccDistanceDiff = 0;
            mThisTime = 0;
            mOtherTime = 0;
            mOtherMatchTime = 0;
            mTimeDiff = 0;
            mAccTimeDiff = 0;
        }

        // Re-init with base matching point.
        // don't touch the accumulated error if on the same lap.
        public void initMatch(int aThisIndex, int aMatchIndex,boolean aNewLap) {
                if (aNewLap) {
                    mAccTimeDiff = 0;
                    mAccDistanceDiff = 0;
                } else {
                    mAccTimeDiff += mTimeDiff;
                    mAccDistanceDiff += mDistanceDiff;
                }

            mThisIndex = aThisIndex;
            mOtherTimeMatchIndex = aMatchIndex;
            mOtherDistanceIndex = aMatchIndex;
            mThisDistance = 0;
            mOtherDistance = 0;
            mDistanceDiff = 0;
            mThisTime = 0;
            mOtherTime = 0;
            mOtherMatchTime = 0;
            mTimeDiff = 0;

            if (mVrWriter != null) {
                mVrWriter.format("initMatch,%s,%s,%s,%s,%s\n", mName,aThisIndex, aMatchIndex,mAccTimeDiff,mAccDistanceDiff);
            }
        }

        /**
         * Each loop only walks forward from the stored index, summing per-step distance and time,
         * so an index lower than the stored one changes nothing. Example: rider at 100 s and 800
         * m; the route reached the matched point after 110 s, giving TimeDiff 10; the route
         * covered 760 m by its first point at or after 100 s, giving DistanceDiff 40.
         */
        public void updateState(int aThisIndex, int aMatchIndex) {

            // local position update
            while(mThisIndex < aThisIndex) {
                mThisDistance += mCurrentActivity.getDistanceFromPrevious(mThisIndex + 1);
                mThisTime += mCurrentActivity.getTimeFromPrevious(mThisIndex + 1);
                mThisIndex++;
            }
            // Virtual race position updates.
            while(mOtherDistanceIndex < aMatchIndex) {
                mOtherTime += mVirtualRaceActivity.getTimeFromPrevious(mOtherDistanceIndex + 1);
                mOtherDistanceIndex++;
            }
            // Stops at the first route point whose elapsed time reaches the rider's, or at the
            // last route point, so the route distance includes the whole final step.
            while((mOtherMatchTime < mThisTime) && ((mOtherTimeMatchIndex + 1) < mVirtualRaceActivity.getPointCount())) {
                mOtherDistance += mVirtualRaceActivity.getDistanceFromPrevious(mOtherTimeMatchIndex + 1);
                mOtherMatchTime += mVirtualRaceActivity.getTimeFromPrevious(mOtherTimeMatchIndex + 1);
                mOtherTimeMatchIndex++;
            }
            mTimeDiff = (mOtherTime-mThisTime);
            mDistanceDiff = (mThisDistance-mOtherDistance);
            Logger.trace("Match VR {} : {} : {} : {} : {} : {} : {} : {}",mName,mThisTime,mOtherTime, mThisDistance,mOtherDistance, mThisIndex,mOtherDistanceIndex, mOtherTimeMatchIndex);
            if (mVrWriter != null) {
                // Log all just for info
                mVrWriter.format("updateState,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",mName, aThisIndex, aMatchIndex, mThisTime, mOtherTime, mTimeDiff, mTimeDiff+mAccTimeDiff, mThisDistance, mOtherDistance , mDistanceDiff, mDistanceDiff+mAccDistanceDiff, mThisIndex, mOtherDistanceIndex, mOtherTimeMatchIndex);
            }
        }
        /**
         * Total for the lap or ride: current segment plus accumulated.
         */
        public TimeHelper getTimeDiff() {
            mTh.setTime(mTimeDiff+mAccTimeDiff);
            return mTh;
        }

        public DistanceHelper getDistanceDiff() {
            mDh.setDistance(mDistanceDiff+mAccDistanceDiff);
            return mDh;
        }
        /**
         * Current segment only, since the last initMatch.
         */
        public TimeHelper getBaseTimeDiff() {
            mTh.setTime(mTimeDiff);
            return mTh;
        }

        public DistanceHelper getBaseDistanceDiff() {
            mDh.setDistance(mDistanceDiff);
            return mDh;
        }
    }

    /**
     * Resets all match tracking for a new ride and reopens the detail log.
     */
    public void setCurrentActivity(RouteData aActivity) {
        mCurrentActivity = aActivity;
        mSynchronised = false;
        mLapMatched = false;
        mThisIndex = 0;
        mResynchCount = 0;
        mLapCount = MIN_LAP_TIME;
        mMatchIndex = 9999999;
        mMatchState = RouteMatchState.UNKNOWN;
        initLogging();
    }

    /**
     * A lap restarts the lap stats at the current indices with cleared totals and restarts the lap
     * countdown; mMatchIndex is used as stored even if there is no match.
     */
    public void doLap() {
        mLapStats.initMatch(mThisIndex, mMatchIndex,true);
        mLapCount = MIN_LAP_TIME;
    }

    /**
     * Any open writer is closed first. A file is opened only when sLogVrDetails is set, and the
     * writer is shared with the matcher. Two header rows are written whose columns line up with
     * the initMatch and updateState rows. On an IOException the error is reported and mVrWriter
     * stays null, so all later log writes are skipped.
     */
    public void initLogging() {
        if (mVrWriter != null) {
            closeLogging();
        }

        mVrFile = null;
        if (IpBikeApplication.sLogVrDetails) {
            mVrFile = IpBikeApplication.GetNewTempFile(".csv","virtual_race_detail");
        }
        BufferedOutputStream vrStream = null;
        if (mVrFile != null) {
            try {
                vrStream = new BufferedOutputStream(new FileOutputStream(mVrFile,false));
                Logger.debug("OpenLoggingFile :{}",mVrFile.getPath());
            } catch (IOException e) {
                Logger.error("File error :{}",mVrFile.getPath(),e);
                AnaliticsWrapper.caughtExceptionHandeler(e,"VirtualRaceManger","Vrfile error open",new String[]{"mVrFile.getPath :"+mVrFile.getPath()});
            }
        }
        mVrWriter = null;
        if (vrStream != null) {
            mVrWriter = new PrintWriter(vrStream);
            mVirtualRaceMatcher.setLogWriter(mVrWriter);
            if (mVrWriter != null) {
                mVrWriter.format("initMatch,%s,%s,%s,%s,%s\n","Name","this index","match index","AccTimeDiff","AccDistanceDiff");
                mVrWriter.format("updateState,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                        "Name",
                        "index",
                        "mi",
                        "ThisTime",
                        "OtherTime",
                        "TimeDiff",
                        "(TimeDiff + AccTimeDiff)",
                        "ThisDistance",
                        "OtherDistance",
                        "DistanceDiff",
                        "(DistanceDiff + AccDistanceDiff)",
                        "ThisIndex",
                        "OtherDistanceIndex",
                        "OtherTimeMatchIndex");
            }
        }
    }

    /**
     * Closes the writer, detaches it from the matcher, and deletes the file if it is empty.
     */
    public void closeLogging() { 
        if (mVrWriter != null) {
            mVrWriter.close();
            mVrWriter = null;
            mVirtualRaceMatcher.setLogWriter(null);
        }
        if ((mVrFile != null) && (mVrFile.length() == 0)) {
            mVrFile.delete();
        }
    }

    public void newPoint(int aThisIndex) {
        mLapCount--;
        // The previous state mMatchState is still used in the checks below and is replaced only
        // after them.
        RouteMatchState newState =  mVirtualRaceMatcher.newPoint(mCurrentActivity, aThisIndex);
        mThisIndex = aThisIndex;
        // done match synchronize process

        // if we were not already synchronized and were matching and will now be matching
        if ( (mMatchState == RouteMatchState.MATCH) && (newState == RouteMatchState.MATCH) && !mSynchronised) {
            // only when the match has moved on along the route
            if (mMatchIndex < mVirtualRaceMatcher.getLastGoodIndex()) {

                mSynchronised = true;
                mResynchCount = 0;

                // insert synthetic lap.
                checkLapGen();

                mLapMatched = true;
                mGlobalStats.initMatch(mThisIndex, mMatchIndex,true);
                mLapStats.initMatch(mThisIndex, mMatchIndex,true);


                if ((!mReplayMode) && (mService != null)) {
                    mService.routeMatchChange(true);
                }
                Logger.info("Match starting virtual race using index {}",mMatchIndex);
            }
        }
        // If still matching and again we roll over a lap and rematch use it.
        if ( (mMatchState == RouteMatchState.MATCH) &&
             (newState == RouteMatchState.MATCH) &&
             (mMatchIndex < mVirtualRaceMatcher.getLastGoodIndex()) ) {
            if (--mResynchCount == 0) {

                // insert synthetic lap.
                boolean newLap = checkLapGen();

                mLapMatched = true;
                mLapStats.initMatch(mThisIndex, mMatchIndex,newLap);
                mGlobalStats.initMatch(mThisIndex, mMatchIndex,false);

                if ((!mReplayMode) && (mService != null)) {
                    mService.routeMatchChange(true);
                }
                // Restarting at 0 lets the waypoint loop below step forward again from the start
                // of the list.
                mNextWaypoint = 0;
                Logger.info("Match virtual race rematching using index {}",mMatchIndex);
            }
        }
        if (newState == RouteMatchState.MATCH) {
            // Stored only after the checks above, which compare the previous match index with the
            // new one.
            mMatchIndex = mVirtualRaceMatcher.getLastGoodIndex();
        }
        // if were matching and won't be then disconnect the match.
        if ( (mMatchState == RouteMatchState.MATCH) && (newState != RouteMatchState.MATCH) ) {
            // A lap is reported and listeners are told only if a match had been announced; the
            // rematch wait of 2 is set either way.
            if (mLapMatched) {
                mLapMatched = false;
                // insert a lap to report
                checkLapGen();

                if ((!mReplayMode) && (mService != null)) {
                    mService.routeMatchChange(false);
                }
                Logger.info("Match virtual race loosing match last index {}",mMatchIndex);
            }

            // wait for two good points before rematching.
            mResynchCount = 2;
        }
        mMatchState = newState;
        // Stats advance only once synchronised and after any rematch wait has run out.
        if ((newState == RouteMatchState.MATCH) && mSynchronised && (mResynchCount <= 0)) {
            int matchIndex = mVirtualRaceMatcher.getLastGoodIndex();
            mGlobalStats.updateState(mThisIndex, matchIndex);
            mLapStats.updateState(mThisIndex, matchIndex);
            // insert a lap where the virtual race activity has one.
            if ((matchIndex > 0) && mVirtualRaceActivity.isNewLap(matchIndex)) {
                if(checkLapGen()) {
                    mLapStats.initMatch(mThisIndex, mMatchIndex,true);
                }
            }

            // Skips every waypoint whose nearest route record is behind the match, and cancels any
            // message shown for the old one.
            if(mWaypoints != null) {
                boolean done = false;
                while(mNextWaypoint < mWaypoints.size() &&
                        mWaypoints.get(mNextWaypoint).getmNearestRecordIndex() < mMatchIndex) {
                    mNextWaypoint++;
                    mDoneWpMessage = false;
                    done  = true;
                }
                if (done ) {
                    if (mService != null) {
                        mService.cancelWpMessage();
                    }
                    if (mNextWaypoint >= mWaypoints.size()) {
                        Logger.info("Off end of waypoint list index {} mMatchIndex {}",mNextWaypoint, mMatchIndex);
                    } else {
                        Logger.info("Move next waypoint index to {} at mMatchIndex {}",mNextWaypoint, mMatchIndex);
                    }
                }
                // check for message needed to display
                if (!mReplayMode && !mDoneWpMessage &&  (mNextWaypoint < mWaypoints.size()) && (getNextWaypointTime(0, mLastSpeed ) < IpBikeApplication.sWpMessageTime) ) {
                    GpxWayPoint wp = mWaypoints.get(mNextWaypoint);
                    if (mService != null) {
                        mService.doNextWpMessage(wp.getmName(), wp.getmComent(), wp.getmDescription());
                        mDoneWpMessage = true;
                    }
                }
            }
        }
    }

    public void setLastSpeed(float aLastSpeed) {
        mLastSpeed = aLastSpeed;
    }

    /**
     * Acts only in VIRTUAL_RACE_LAP mode with sBikeData present, and only after mLapCount has
     * reached zero. In replay mode it skips DoLap but still counts the lap, resets the countdown
     * and returns true. The return value tells callers whether to restart the lap stats.
     */
    boolean checkLapGen() {
        if ((IpBikeApplication.getLapMode() == IpBikeApplication.VIRTUAL_RACE_LAP) && (IpBikeApplication.sBikeData != null)) {
            if (mLapCount<=0) {

                if (!mReplayMode) {
                    IpBikeApplication.sBikeData.DoLap(LapTrigger.POSITION_LAP);
                }

                Logger.info("Match virtual race inserting lap mThisIndex: {} mMatchIndex : {}",
                        mThisIndex,
                        mMatchIndex);
                mLapCount = MIN_LAP_TIME;
                return true;
            } else {
                // MIN_LAP_TIME - mLapCount is the number of points since the last lap.
                Logger.info("Not doing lap as too close to previous time at {} seconds",(MIN_LAP_TIME - mLapCount));
            }
        }
        return false;
    }

    public TimeHelper getGlobalTimeDiff() {
        return mGlobalStats.getTimeDiff();
    }

    public DistanceHelper getGlobalDistanceDiff() {
        return mGlobalStats.getDistanceDiff();
    }

    public TimeHelper getLapTimeDiff() {
        return mLapStats.getTimeDiff();
    }

    public DistanceHelper getLapDistanceDiff() {
        return mLapStats.getDistanceDiff();
    }

    /**
     * Difference for the segment since the lap stats' last initMatch, without the accumulated
     * part.
     */
    public TimeHelper getLastMatchTimeDiff() {
        return mLapStats.getBaseTimeDiff();
    }

    public DistanceHelper getLastMatchDistanceDiff() {
        return mLapStats.getBaseDistanceDiff();
    }

}
