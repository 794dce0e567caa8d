package org.openintents.distribution;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.welmelio.android.ipbike.R;

/**
 * Stand-in for the OpenIntents distribution library's DistributionLibrary, which no registry
 * serves. It makes the activity's distribution dialogs, numbered from the first dialog id: +0 the
 * about dialog, +2 the offer to download a file manager. Its one menu item (the first menu id)
 * shows the about dialog. showEulaOrNewVersion holds the first start until the licence agreement
 * is accepted (EulaActivity).
 */
public class DistributionLibrary {

    public static final String PREFERENCE_EULA_ACCEPTED = "eula_accepted";

    private static final int OFFSET_ABOUT = 0;
    private static final int OFFSET_FILE_MANAGER = 2;

    private final Activity mActivity;
    private int mFirstMenuId;
    private int mFirstDialogId;

    public DistributionLibrary(Activity activity, int firstMenuId, int firstDialogId) {
        mActivity = activity;
        setFirst(firstMenuId, firstDialogId);
    }

    public void setFirst(int firstMenuId, int firstDialogId) {
        mFirstMenuId = firstMenuId;
        mFirstDialogId = firstDialogId;
    }

    /**
     * Until the licence agreement has been accepted this starts EulaActivity, which starts this
     * activity's intent again once it is accepted, finishes the activity and returns true.
     */
    public boolean showEulaOrNewVersion() {
        if (PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
            return false;
        }
        Intent eula = new Intent(mActivity, EulaActivity.class);
        eula.putExtra(EulaActivity.EXTRA_LAUNCH_INTENT, mActivity.getIntent());
        mActivity.startActivity(eula);
        mActivity.finish();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == mFirstMenuId) {
            mActivity.showDialog(mFirstDialogId + OFFSET_ABOUT);
            return true;
        }
        return false;
    }

    /** The distribution dialog for id, or null if id is none of them. */
    public Dialog onCreateDialog(int id) {
        if (id == mFirstDialogId + OFFSET_ABOUT) {
            return new AboutDialog(mActivity);
        }
        if (id == mFirstDialogId + OFFSET_FILE_MANAGER) {
            return new DownloadAppDialog(mActivity, mActivity.getString(R.string.oi_filemanager_message),
                    mActivity.getString(R.string.oi_filemanager_name), mActivity.getString(R.string.oi_filemanager_package),
                    mActivity.getString(R.string.oi_filemanager_website));
        }
        return null;
    }

    /** The dialogs show nothing that changes between showings. */
    public void onPrepareDialog(int id, Dialog dialog) {}
}
