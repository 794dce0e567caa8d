package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Stand-in for the watch SDK's ExtensionUtils (Sony SmartWatch extension SDK), which no registry
 * serves: the resource uri the host app would load an icon from.
 */
public final class ExtensionUtils {

    private ExtensionUtils() {}

    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
    }
}
