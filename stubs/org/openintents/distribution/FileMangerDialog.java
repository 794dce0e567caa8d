package org.openintents.distribution;

import android.app.Activity;
import android.content.Intent;

import org.openintents.util.IntentUtils;

/**
 * Stand-in for the OpenIntents distribution library's FileMangerDialog, which no registry serves:
 * starts a file-manager pick when one is installed, else shows the activity's dialog dialogId,
 * which its DistributionLibrary makes as the offer to download a file manager.
 */
public final class FileMangerDialog {

    private FileMangerDialog() {}

    public static void showDialogOrStartActivity(Activity activity, Intent intent, int dialogId, int requestCode) {
        if (IntentUtils.isIntentAvailable(activity, intent)) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.showDialog(dialogId);
        }
    }
}
