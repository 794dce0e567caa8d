package org.openintents.distribution;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.welmelio.android.ipbike.R;

/**
 * Stand-in for the OpenIntents distribution library's AboutDialog, which no registry serves: a
 * dialog with the app's name and version.
 */
public class AboutDialog extends AlertDialog {

    public AboutDialog(Context context) {
        super(context);
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        setMessage(context.getString(R.string.oi_about_version, version));
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (OnClickListener) null);
    }

    /** Shows the about dialog as the activity's dialog dialogId (its DistributionLibrary makes it). */
    public static void showDialogOrStartActivity(Activity activity, int dialogId) {
        activity.showDialog(dialogId);
    }
}
