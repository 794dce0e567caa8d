/*
 * Starts Uploader the way the ride screens do and runs its onHandleIntent on the test thread. The
 * test then takes the last broadcast as the result and passes it to UploadReceiver. Each ride is a
 * trips row inserted through IpBikeDbProvider plus a saved .ipp file of 60 records. The targets
 * cover saving a file to a directory, saving to a documents tree, uploading to a user-added
 * OpenFitApi site on a local StandInWebServer, and a fixed site name that fails. The checks look
 * at the result action, data and extras, the uploads table row and the notification's content
 * intent.
 */
package com.welmelio.android.ipbike.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.welmelio.android.ipbike.ErrorMessage;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.StandInDocumentsProvider;
import standin.StandInWebServer;

/** Uploader as the ride lists and the ride editor start it, and UploadReceiver showing its result. */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    /**
     * Extras and result actions are this prefix followed by a short name, for example EXTRA +
     * "EXTRA_TARGET".
     */
    private static final String EXTRA = "com.welmelio.android.ipbike.";

    private final IpBikeApplication mApp = (IpBikeApplication) RuntimeEnvironment.getApplication();

    /**
     * Storage is marked mounted before CheckSdCard, so GetLoggingFile can place the ride's .ipp
     * file.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication.CheckSdCard();
    }

    /** A ride row and its recorded .ipp file, as a finished trip leaves them. */
    private Uri newRide(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("datetime", "2024-05-01 08:00:00");
        values.put("distance", 300);
        values.put("total_time", 60);
        values.put("active_time", 60);
        // The returned Uri ends in the new row id. The OpenFitApi test compares this id with the
        // uploads row's trip column.
        Uri ride = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_TRIPS, values);
        File file = IpBikeApplication.GetLoggingFile(".ipp", name, false);
        IppActivity activity = new IppActivity(file, ride, mApp);
        // initForLive prepares the activity before checkAndAdd is called on any record.
        activity.initForLive();
        // Sixty records, one per step, match the row's total_time of 60. Distance rises by 5 each
        // step, so the last record is at 295 and the row's total is 60 × 5 = 300. The two position
        // values rise by 1000 per step.
        for (int t = 0; t < 60; t++) {
            RecordItem record = new RecordItem();
            record.setRecordItem(t, t * 5, 5.0f, 100.0f, (short) 120, (short) 80, (short) 150, 0.0f, 0.0f,
                    613566757 + t * 1000, -1342177 + t * 1000, 20.0f, (short) 50, 0);
            activity.checkAndAdd(record);
        }
        // The save must succeed, or Uploader would find no ride file to convert.
        assertTrue(activity.saveIppFile(file));
        return ride;
    }

    private Intent upload(Uri ride, String target) {
        Intent upload = new Intent(mApp, Uploader.class);
        upload.setData(ride);
        upload.putExtra(EXTRA + "EXTRA_TARGET", target);
        // Asking for a notification is what lets notificationIntent find one after the run.
        upload.putExtra(EXTRA + "EXTRA_NOTIFY", true);
        return upload;
    }

    /**
     * Runs the service's work for one start and lets the result broadcast reach its receivers. The
     * manifest must route the result to UploadReceiver; Robolectric registers manifest receivers
     * by action only (their data schemes are dropped), so a result that carries data is handed to
     * the receiver by name, as the same ordered broadcast.
     */
    private Intent run(Intent upload) {
        // Runs the upload synchronously, so every broadcast it sends is already recorded on the
        // next line.
        Robolectric.buildService(Uploader.class, upload).create().get().onHandleIntent(upload);
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The result is taken to be the last broadcast the service sent.
        Intent result = sent.get(sent.size() - 1);
        List<ResolveInfo> routed = mApp.getPackageManager().queryBroadcastReceivers(result, 0);
        assertEquals(1, routed.size());
        assertEquals(UploadReceiver.class.getName(), routed.get(0).activityInfo.name);
        if (result.getData() != null) {
            // new Intent(result) copies the action, data and extras, and setClass makes the copy
            // explicit, so it reaches UploadReceiver whatever its data scheme.
            mApp.sendOrderedBroadcast(new Intent(result).setClass(mApp, UploadReceiver.class), null);
        }
        // Delivers the queued broadcast, so UploadReceiver has run before the result is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Looks up the posted notification by id and returns the Intent stored in its PendingIntent.
     * The tests use 1112 after a successful upload and 1111 after a failure.
     */
    private Intent notificationIntent(int id) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(id);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void fileSaveWritesTheRideFileInTheChosenDirectory() throws Exception {
        File dir = new File(mApp.getFilesDir(), "export");
        dir.mkdirs();
        Intent upload = upload(newRide("Morning ride"), "FILE_SAVE");
        upload.putExtra(EXTRA + "EXTRA_TYPE", ".gpx");
        upload.putExtra(EXTRA + "EXTRA_DIR", dir.getPath());

        Intent result = run(upload);

        // The saved file is named after the ride with the requested EXTRA_TYPE appended.
        File saved = new File(dir, "Morning ride.gpx");
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("<trkpt"));
        assertEquals(EXTRA + "UPLOADER_RESULT_OK", result.getAction());
        assertEquals(Uri.fromFile(saved), result.getData());
    }

    @Test
    public void bulkSaveToAPickedFolderWritesOneDocumentPerRide() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "standin.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        // The provider asks for MANAGE_DOCUMENTS, and its mFolder is the directory where created
        // documents land.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        File folder = Robolectric.buildContentProvider(StandInDocumentsProvider.class).create(info).get().mFolder;
        Uri tree = DocumentsContract.buildTreeDocumentUri("standin.documents", "root");
        for (String name : new String[] { "Quai ride", "Park ride" }) {
            // For a tree save, the data is the picked folder and the ride goes in
            // EXTRA_CONTENT_URI, so one folder can take several rides in turn.
            Intent upload = upload(tree, "FILE_SAVE");
            upload.putExtra(EXTRA + "EXTRA_TYPE", ".gpx");
            upload.putExtra(EXTRA + "EXTRA_CONTENT_URI", newRide(name));
            assertEquals(EXTRA + "UPLOADER_RESULT_OK", run(upload).getAction());
        }

        for (String name : new String[] { "Quai ride", "Park ride" }) {
            assertTrue(new String(Files.readAllBytes(new File(folder, name + ".gpx").toPath())).contains("<trkpt"));
        }
    }

    @Test
    public void openFitApiSiteReceivesTheRideAndTheUploadIsRecorded() throws Exception {
        StandInWebServer server = new StandInWebServer("rider", "secret");
        try {
            // The site's settings are found through keys built from its name, MyFit, so they are
            // written before the site is added. The base URL ends in a slash.
            PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                    .putString("key_MyFit_user_id", "rider")
                    .putString("key_MyFit_user_password", "secret")
                    .putString("key_MyFit_site_base_url", server.getBaseUrl() + "/")
                    .commit();
            IpBikeApplication.getOpenFitApiSites().addSite("MyFit");
            // The quotes in the name must survive JSON encoding; the server parses the body and
            // the name is compared as it was given.
            Uri ride = newRide("Quai \"Seine\" ride");

            Intent result = run(upload(ride, "MyFit"));

            assertEquals(1, server.mActivities.size());
            assertEquals("Quai \"Seine\" ride", new JSONObject(server.mActivities.get(0)).getString("name"));
            // The server gives the first activity id 1, and this URL is both the result data and
            // what the uploads row records.
            String url = server.getBaseUrl() + "/fitnessActivities/1.json";
            assertEquals(EXTRA + "UPLOADER_RESULT_OK", result.getAction());
            assertEquals(Uri.parse(url), result.getData());
            // The upload is recorded per site, with the trip's row id and the activity URL.
            try (Cursor row = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_UPLOADS,
                    new String[] { "trip", "url" }, "site=?", new String[] { "MyFit" }, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(Long.parseLong(ride.getLastPathSegment()), row.getLong(0));
                assertEquals(url, row.getString(1));
            }
            Intent open = notificationIntent(1112);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(Uri.parse(url), open.getData());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fixedSiteWithoutUploadCodeFailsAndTheNotificationOpensTheError() throws Exception {
        // Strava is a fixed site with no upload code, so the run ends in UPLOADER_RESULT_FAIL,
        // with the site as title and an error that names it.
        Intent result = run(upload(newRide("Hill ride"), "Strava"));

        assertEquals(EXTRA + "UPLOADER_RESULT_FAIL", result.getAction());
        assertEquals("Strava", result.getStringExtra(EXTRA + "EXTRA_TITLE"));
        Intent open = notificationIntent(1111);
        assertEquals(ErrorMessage.class.getName(), open.getComponent().getClassName());
        // The failure notification opens ErrorMessage and carries the same error text as the
        // result broadcast.
        assertEquals(result.getStringExtra(EXTRA + "EXTRA_ERROR"), open.getStringExtra(EXTRA + "EXTRA_ERROR"));
        assertTrue(open.getStringExtra(EXTRA + "EXTRA_ERROR").contains("Strava"));
    }
}
