package com.welmelio.android.ipbike.data;

import com.welmelio.routematch.RouteData;

import java.util.ArrayList;

/**
 * Presents a list of RouteRecordItem copies as RouteData. A default-constructed instance keeps
 * mRecords null until initForLive is called, so getPointCount and the per-point getters throw
 * until then.
 */
public class RouteRecords implements RouteData
{
    ArrayList<RouteRecordItem>  mRecords = null;

    public RouteRecords() {
        reset();
    }

    public RouteRecords(IppActivity ipa) {
        mRecords = new ArrayList<RouteRecordItem>(ipa.records.size());
        for (int i = 0; i < ipa.records.size(); i++) {
            mRecords.add(new RouteRecordItem(ipa.records.get(i)));
        }
    }

    public RouteRecords(ArrayList<RecordItem> rl) {
        mRecords = new ArrayList<RouteRecordItem>(rl.size());
        for (int i = 0; i < rl.size(); i++) {
            mRecords.add(new RouteRecordItem(rl.get(i)));
        }
    }

    public void initForLive()
    {
        mRecords = new ArrayList<RouteRecordItem>(100);
    }

    /**
     * Returns false and stores nothing while mRecords is null, that is, before initForLive or a
     * copying constructor.
     */
    public boolean addRecordItem(RecordItem ri) {
        if (mRecords != null) {
            mRecords.add(new RouteRecordItem(ri));
            return true;
        }
        return false;
    }

    /**
     * Reset all the data to default values.
     */
    private void reset() {
        mRecords = null;
    }

    /**
     * @return int number of points.
     */
    @Override
    public int getPointCount() {
        return mRecords.size();
    }

    /**
     * @param i index.
     * @return int latitude for point i.
     */
    @Override
    public int getLat(int i) {
        return mRecords.get(i).mLat;
    }

    /**
     * @param i index.
     * @return int longditude for point i.
     */
    @Override
    public int getLon(int i) {
        return mRecords.get(i).mLon;
    }

    /**
     *
     * @param i index.
     * @return int mDistanceFromPrevious.
     */
    @Override
    public int getDistanceFromPrevious(int i) {
        // Distances are cumulative, so the step is a difference. i must be at least 1, because i =
        // 0 reads index -1.
        return mRecords.get(i).getDistance() - mRecords.get(i-1).getDistance();
    }

    /**
     * @param i index.
     * @return int mTimeFromPrevious.
     */
    @Override
    public int getTimeFromPrevious(int i) {
        return mRecords.get(i).getTimeStamp() - mRecords.get(i-1).getTimeStamp();
    }

    /**
     *
     * @param i index.
     * @return boolean true if this is the start of a new lap.
     */
    @Override
    public boolean isNewLap(int i) {
        return (mRecords.get(i).getLapNo() != mRecords.get(i-1).getLapNo());
    }

    @Override
    public int getDistanceBetween(int start,int end) {
        int ret = 0;

        // Out-of-range indexes give 0 instead of throwing. An end before start gives a negative
        // distance.
        if (start >= 0 && start<mRecords.size() && end>=0 && end<mRecords.size()) {
            ret = mRecords.get(end).getDistance() - mRecords.get(start).getDistance();
        }
        return ret;
    }

    /**
     *
     * @return total distance of route
     */
    @Override
    public int getTotalDistance() {
        int ret = 0;

        if (mRecords != null && mRecords.size()>0) {
            // The last record's cumulative distance is the route total. An empty or null list
            // gives 0.
            ret = mRecords.get(mRecords.size()-1).getDistance();
        }
        return ret;
    }

    /**
     *
     * @return total duration of route
     */
    @Override
    public int getTotalTime() {
        int ret = 0;

        if (mRecords != null && mRecords.size()>0) {
            ret = mRecords.get(mRecords.size()-1).getTimeStamp();
        }
        return ret;
    }

}
