package org.openintents.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the OpenIntents distribution library's IntentUtils, which no registry serves.
 */
public final class IntentUtils {

    private IntentUtils() {}

    /** Whether some installed activity handles the intent. */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
