/*
 * Opens a file picker with no screen of its own and then backs up or restores the trips database.
 * onResume reads the intent's data string, where "save_db" opens the picker with a timestamped
 * backup name and "load_db" opens it for a restore. It finishes instead if a result has already
 * come back or the data is null. onActivityResult sets got_result, and on success with a usable
 * path it gets the local IpBikeDbProvider through a ContentProviderClient and calls restore or
 * backup. It finishes afterwards in every case.
 */
package com.welmelio.android.ipbike;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreDbActivity extends IpBikeBaseActivity {
    private static final Logger Logger = LoggerFactory.getLogger(RestoreDbActivity.class);

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int LOAD = 1;
    private static final int SAVE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace("RestoreDbActivity");
    }

    /**
     * onResume runs again after the picker returns, following onActivityResult; this flag makes
     * that resume finish the activity instead of opening the picker a second time.
     */
    private boolean got_result = false;
    @Override
    protected void onResume() {
        super.onResume();

        Intent startIntent = getIntent();
        // The requested operation arrives as the intent's data string; any value other than the
        // two below opens nothing.
        String action = startIntent.getDataString();
        if ((got_result) || (action == null)) {
            // returning
            finish();
        } else {
            if (action.equals("save_db")) {
                saveDb();
            } else if (action.equals("load_db")) {
                loadDb();
            }
        }
    }

    private void saveDb() {

        // Proposes a file name with a date-time suffix; a null file opens no picker.
        File file = IpBikeApplication.GetSettingsSaveFile(".db", "IpBike_db_backup_" + IpBikeApplication.getDateTimeFileExtension(), false);
        if (file == null) {
            return;
        }

        if (file != null) {
            Logger.info("saveDb inital name :" + file.getPath());
            // The picker is launched explicitly to FileSelector. Saving allows new files and
            // export, while loading allows import but not new files.
            Intent intent = new Intent("org.openintents.action.PICK_FILE");
            intent.setClass(mApp, FileSelector.class);
            intent.setData(Uri.fromFile(file));
            intent.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.title_save_db));
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", true);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", false);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", true);
            // Save and load use the same directory key, so both open in the same folder.
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sSaveRestoreDirectory");
            intent.putExtra("FILE_EXTENSION", ".db");
            startActivityForResult(intent, SAVE);
        }
    }

    public void loadDb() {
        File file = IpBikeApplication.GetSettingsSaveFile(".db", "IpBike", false);
        if (file == null) {
            return;
        }
        Logger.info("restoreDB inital name :{}", file.getPath());
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        intent.setClass(mApp, FileSelector.class);
        intent.setData(Uri.fromFile(file));
        intent.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.restore_database));
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sSaveRestoreDirectory");
        intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.menu_restore));
        intent.putExtra("FILE_EXTENSION", ".db");
        startActivityForResult(intent, LOAD);
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);

        got_result = true;

          Logger.info("RestoreDbActivity onActivityResult resultCode :" + resultcode +" data :" + data );

        // -1 is Activity.RESULT_OK; a cancel or any other code goes straight to finish.
        switch (resultcode) {
            case -1:
            {
                if (data != null) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        String path = uri.getPath();
                        if (path != null) {
                            switch (requestcode) {
                                case LOAD:
                                    // getLocalContentProvider returns the provider object only
                                    // when it runs in this process, otherwise null, and then no
                                    // restore happens. The client is released either way.
                                    ContentProviderClient client = getContentResolver().acquireContentProviderClient(IpBikeDbProvider.CONTENT_URI_TRIPS);
                                    IpBikeDbProvider prov = (IpBikeDbProvider) client.getLocalContentProvider();
                                    if (prov != null) {
                                        File backup = new File(path);
                                          boolean res =  prov.restoreDatabase(backup);
                                          Logger.info("RestoreDbActivity res :{}", res);
                                    }
                                    client.release();
                                    break;
                                case SAVE:
                                    ContentProviderClient destClient = getContentResolver().acquireContentProviderClient(IpBikeDbProvider.CONTENT_URI_TRIPS);
                                    IpBikeDbProvider destProv = (IpBikeDbProvider) destClient.getLocalContentProvider();
                                    if (destProv != null) {
                                        // A content Uri is written through the Uri overload with
                                        // this activity as context, any other scheme through a
                                        // File built from the Uri's path.
                                        if (uri.getScheme().equals("content")) {
                                            destProv.backupDatabase(this, uri);
                                            Logger.info("backupDatabase res :{}", uri);
                                        } else {
                                            File destBackup = new File(path);
                                            destProv.backupDatabase(destBackup);
                                            Logger.info("backupDatabase res :{}", destBackup);
                                        }
                                    }
                                    destClient.release();
                                    break;
                            }
                        }
                    }
                }
            }
            break;
        }
          // Finishes on every result, successful or not.
          finish();
    }
}
