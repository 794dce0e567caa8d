package com.welmelio.android.ipbike.data;

/**
 * Define the format of an individual recording record item.
 * Note: keep this small as there can be many of them.
 *
 * We use int's to store lat and lon data.
 *
 */
public class RouteRecordItem {

    /**
     * The timestamp of this reading.
     */
    private int mTimeStamp;

    /**
     * The distance since the start of recording.
     * Lap number is stored in the MSB.
     */
    private int mDistance;

    /**
     * The altitude in meters.
     */
    private float mAltitude;

    /**
     * Latitude as a scaled int.
     * left to subclasses for modification.
     */
    protected int mLat;

    /**
     * Longitude as a scaled int.
     * left to subclasses for modification.
     */
    protected int mLon;

    public RouteRecordItem() {
        reset();
    }

    public RouteRecordItem(RecordItem recordItem) {
        mTimeStamp = recordItem.mTimeStamp;
        // The low 24 bits hold distance and the top 8 hold the lap number. Example: distance 1000
        // and lap 3 give 0x030003E8. Distances of 2^24 or more lose their high bits, and laps
        // above 255 wrap.
        mDistance = ( recordItem.mDistance & 0x00ffffff) | ( ( recordItem.mLapNo<<24) & 0xff000000);
        mAltitude = recordItem.mAltitude;
        mLat =  recordItem.mLat;
        mLon =  recordItem.mLon;
    }

    void reset() {
        mTimeStamp = 0;
        mDistance = 0;
        mAltitude = 0;
        mLat = 0;
        mLon = 0;
    }

    public int getTimeStamp() {
        return mTimeStamp;
    }

    /* The distance in meters it has travelled at 24 bits this
     * is up to 16777.216km which is more than enough for a record set.
     */
    public int getDistance() {
        // Masking removes the lap number from the top byte.
        return mDistance & 0x00ffffff;
    }

    public float getAltitude() {
        return mAltitude;
    }

    public int getLat() {
        return mLat;
    }

    public int getLon() {
        return mLon;
    }

    public int getLapNo() {
        // The & 0xff is needed because >> sign-extends, so laps of 128 and above would otherwise
        // come out negative.
        return (mDistance>>24)&0x0ff;
    }

}
