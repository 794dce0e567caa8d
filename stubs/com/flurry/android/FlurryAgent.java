package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent). The registry serves
 * com.flurry.android:analytics 12.x-13.x, which lack calls AnaliticsWrapper makes
 * (init(Context, String), onStartSession(Context, String)). Only the static calls
 * AnaliticsWrapper makes are here; nothing is sent anywhere.
 */
public final class FlurryAgent {

    private FlurryAgent() {}

    public static void setReportLocation(boolean report) {}

    public static void setLogEnabled(boolean enabled) {}

    public static void setAge(int age) {}

    public static void setContinueSessionMillis(long millis) {}

    public static void init(Context context, String apiKey) {}

    public static void onStartSession(Context context, String apiKey) {}

    public static void onEndSession(Context context) {}

    public static void logEvent(String eventName) {}

    public static void logEvent(String eventName, Map<String, String> parameters) {}

    public static void logEvent(String eventName, boolean timed) {}

    public static void endTimedEvent(String eventName) {}
}
