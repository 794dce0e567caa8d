package com.sonyericsson.extras.liveware.extension.util;

/**
 * Stand-in for the watch SDK's debug log helper (Sony SmartWatch extension SDK), which no
 * registry serves. It only keeps the log tag.
 */
public final class Dbg {

    private static String sLogTag = "Dbg";

    private Dbg() {}

    public static void setLogTag(String tag) {
        sLogTag = tag;
    }
}
