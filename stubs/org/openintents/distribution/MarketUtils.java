package org.openintents.distribution;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.openintents.util.IntentUtils;

/**
 * Stand-in for the OpenIntents distribution library's MarketUtils, which no registry serves: the
 * app-store page of a package and whether an app store is there to show it.
 */
public final class MarketUtils {

    private MarketUtils() {}

    public static Intent getMarketDownloadIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    public static boolean isMarketAvailable(Context context, String packageName) {
        return IntentUtils.isIntentAvailable(context, getMarketDownloadIntent(packageName));
    }
}
