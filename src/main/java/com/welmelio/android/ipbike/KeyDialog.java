package com.welmelio.android.ipbike;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.welmelio.android.utils.DownloadIPAppDialog;
import com.welmelio.android.utils.SharedPreferencesCompat;

/**
 * The unlock dialog: tells the user that unlocking needs the separate key app and where to get it.
 * It unlocks nothing itself; IpBikeApplication.checkKeyPresent() looks for the key app.
 */
public class KeyDialog extends DownloadIPAppDialog {

    public KeyDialog(Context context) {
        super(context,
                // The text to display
                context.getString(R.string.welmelio_key_not_available),
                // app name
                context.getString(R.string.welmelio_key),
                // app package name
                context.getString(R.string.welmelio_key_package),
                // url for direct download (empty if there is none)
                context.getString(R.string.welmelio_key_website));

        setMessage(mMessageText);
    }

    /**
     * Without a key, shows dialog_id once the wheel revolutions pass sWheelRevsNextTarget, then
     * moves the target on by 100000 so the reminder comes back later, not on every screen.
     */
    public static boolean showDialogIfNeeded(Activity context, int dialog_id) {
        if (((IpBikeApplication) context.getApplicationContext()).checkKeyPresent()
                || (IpBikeApplication.sWheelRevs < IpBikeApplication.sWheelRevsNextTarget)) {
            return false;
        }
        IpBikeApplication.sWheelRevsNextTarget = IpBikeApplication.sWheelRevs + 100000;
        SharedPreferences.Editor editor = context.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("sWheelRevsNextTarget", IpBikeApplication.sWheelRevsNextTarget);
        SharedPreferencesCompat.apply(editor);
        context.showDialog(dialog_id);
        return true;
    }
}
