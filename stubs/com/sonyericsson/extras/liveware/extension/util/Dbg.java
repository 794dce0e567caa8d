package com.sonyericsson.extras.liveware.extension.util;

/**
 * Stand-in for the watch SDK's debug log helper (Sony SmartWatch extension SDK), which no
 * registry serves. The app only sets the log tag, which nothing here logs under.
 */
public final class Dbg {

    private Dbg() {}

    public static void setLogTag(String tag) {
    }
}
