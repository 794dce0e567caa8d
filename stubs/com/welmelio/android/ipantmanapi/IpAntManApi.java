package com.welmelio.android.ipantmanapi;

import android.net.Uri;

/**
 * Stand-in for the client API of the sensor-manager app (com.welmelio.android.ipantman), which is
 * another program and can't be had here. Its sensor table is served by SensorProvider in this
 * app, at the authority below.
 */
public final class IpAntManApi {

    private IpAntManApi() {}

    public static final String AUTHORITY = "com.welmelio.android.ipantmanapi.sensors";

    public static final Uri CONTENT_URI_ANT_SENSOR = Uri.parse("content://" + AUTHORITY + "/sensors");

    /** Columns of a sensor row; extra string parameters (e.g. btle_type) are columns of their own. */
    public static final String ID = "_id";
    public static final String TYPE = "type";
    public static final String DEV_ID = "dev_id";
    public static final String NAME = "name";
    public static final String BTLE = "btle";
    public static final String BTLE_TYPE = "btle_type";
}
