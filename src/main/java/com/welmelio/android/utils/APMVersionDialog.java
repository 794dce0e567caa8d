/*
 * Prompts for an update of the package named by welmelio_apm_package when its installed
 * versionCode is below a required minimum. The constructor passes the version message, app name
 * and package to DownloadIPAppDialog with no direct-download URL, then sets the message.
 * showDialogIfNeeded does the check and, when the version is too low, asks the Activity to show
 * the dialog by id.
 */
package com.welmelio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dsi.ant.AntSupportChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APMVersionDialog extends DownloadIPAppDialog {
    private static final Logger Logger = LoggerFactory.getLogger(APMVersionDialog.class);


    public APMVersionDialog(Context context) {
        super(context,
        		// The text to display
        		context.getString(R.string.welmelio_apm_version),
        		// app name
        		context.getString(R.string.welmelio_apm),
        		// app package name
        		context.getString(R.string.welmelio_apm_package),
        		// url for direct download (null if there is none)
        		null
                );

        setMessage(mMessageText);
    }

    /**
     * The check runs only on devices with built-in ANT support or the ANT add-on; on others the
     * method returns false. With min_version 30, an installed versionCode of 25 shows the dialog
     * and returns true. A missing package leaves version at -1, so nothing is shown.
     */
    public static boolean showDialogIfNeeded(Activity context, int dialog_id, int min_version) {
        int version = -1;
        boolean needed = false;

        if (AntSupportChecker.hasAntFeature(context) || AntSupportChecker.hasAntAddOn(context)) {
            try {

                 final String package_name = context.getString(R.string.welmelio_apm_package);
                 PackageManager pm = context.getPackageManager();
                 PackageInfo packageInfo = pm.getPackageInfo(package_name, 0);
                 version = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            Logger.trace("APMVersionDialog Version :{}",version);
            if ((version != -1) && (version < min_version)) {
                Logger.info("APMVersionDialog Showing dialog {}, {}",min_version,version);
                context.showDialog(dialog_id);
                needed = true;
            }
        }
        return needed;
    }
}
