package com.welmelio.android.ipantmanapi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * Stand-in for the sensor-manager app's client class SensorBase (com.welmelio.android.ipantman,
 * another program): reads one sensor row from the stand-in SensorProvider. The row is read at
 * construction, so the getters still answer after close(). A uri naming no row gives type 0,
 * device id 0, db id 0 and an empty name.
 */
public class SensorBase {

    private final Context mContext;
    private final Uri mUri;
    private final ContentValues mValues = new ContentValues();

    public SensorBase(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, mValues);
            }
            c.close();
        }
    }

    public short getmType() {
        Integer type = mValues.getAsInteger(IpAntManApi.TYPE);
        return (type == null) ? 0 : type.shortValue();
    }

    public int getmDevId() {
        Integer devId = mValues.getAsInteger(IpAntManApi.DEV_ID);
        return (devId == null) ? 0 : devId;
    }

    public String getmName() {
        String name = mValues.getAsString(IpAntManApi.NAME);
        return (name == null) ? "" : name;
    }

    public int getmDbId() {
        Integer id = mValues.getAsInteger(IpAntManApi.ID);
        return (id == null) ? 0 : id;
    }

    public Uri getmUri() {
        return mUri;
    }

    public boolean isBtle() {
        Integer btle = mValues.getAsInteger(IpAntManApi.BTLE);
        return (btle != null) && (btle != 0);
    }

    /** A named extra parameter of the sensor (a column of its row), or null. */
    public String getExtraStringParam(String key) {
        return mValues.getAsString(key);
    }

    /** The name of a sensor type. */
    public String getTypeString(int type) {
        int id;
        switch (type) {
            case 1: id = R.string.core_temperature; break;
            case 11: id = R.string.power; break;
            case 15: id = R.string.ms_speed_distance; break;
            case 16: id = R.string.audio_control; break;
            case 17: id = R.string.fittness_equipment; break;
            case 18: id = R.string.blood_pressure; break;
            case 19: id = R.string.geo_cache; break;
            case 20: id = R.string.lev; break;
            case 25: id = R.string.environment; break;
            case 30: id = R.string.running_dynamics; break;
            case 31: id = R.string.muscle_oxygen; break;
            case 34: id = R.string.shifting; break;
            case 35: id = R.string.bike_light; break;
            case 40: id = R.string.bike_radar; break;
            case 48: id = R.string.tyre_pressure; break;
            case 115: id = R.string.dropper; break;
            case 116: id = R.string.suspension; break;
            case 119: id = R.string.weight_scales; break;
            case 120: id = R.string.heart_rate; break;
            case 121: id = R.string.bike_speed_cadence; break;
            case 122: id = R.string.bike_cadence; break;
            case 123: id = R.string.bike_speed; break;
            case 124: id = R.string.stride_speed_distance; break;
            case 126: id = R.string.anemometer; break;
            case 127: id = R.string.multi_type_device; break;
            default: id = R.string.unknowen; break;
        }
        return mContext.getString(id);
    }

    /** Nothing stays open: the row was read at construction. */
    public void close() {}
}
