package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the ANT radio library's com.dsi.ant.AntSupportChecker, which no registry serves.
 * It answers from what the device reports: the ANT system feature, or an installed ANT radio
 * service as add-on. A device without ANT hardware (as here) answers false to both.
 */
public final class AntSupportChecker {

    private AntSupportChecker() {}

    public static boolean hasAntFeature(Context context) {
        return context.getPackageManager().hasSystemFeature("com.dsi.ant.antradio_library");
    }

    public static boolean hasAntAddOn(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.dsi.ant.service.socket", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
