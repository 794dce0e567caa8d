/*
 * Prompts the user to get the app named by welmelio_apm when nothing on the device can handle the
 * SENSOR_VIEW action. The constructor passes the message, app name, package and website strings to
 * DownloadIPAppDialog and then sets the message. showDialogIfNeeded checks whether the action
 * intent resolves; if it does not, it asks the Activity to show the dialog by id and returns true.
 */
package com.welmelio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.openintents.util.IntentUtils;

public class APMDialog extends DownloadIPAppDialog {


    public APMDialog(Context context) {
        super(context,
        		// The text to display
        		context.getString(R.string.welmelio_apm_not_available),
        		// app name
        		context.getString(R.string.welmelio_apm),
        		// app package name
        		context.getString(R.string.welmelio_apm_package),
        		// url for direct download (null if there is none)
        		context.getString(R.string.welmelio_apm_website)
                );

        setMessage(mMessageText);
    }
    public static boolean showDialogIfNeeded(Activity context, int dialog_id) {
        final Intent intent = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_VIEW");
        if ((!IntentUtils.isIntentAvailable(context, intent)) ) {
            context.showDialog(dialog_id);
            return true;
        }
        return false;
    }
}
