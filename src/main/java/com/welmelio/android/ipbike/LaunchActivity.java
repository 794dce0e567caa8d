/*
 * Start-up screen that migrates some old saved preferences once, then, unless the distribution
 * library is showing its licence or new-version screen, warns after a recorded map crash, asks for
 * missing runtime permissions and shows the APM dialogs before handing over to DisplayActivity.
 * Three flags coordinate the hand-over: do_finish says the screen may move on, while
 * requesting_permissions and done_dialog each hold it back. launchDisplayActivity is tried from
 * onResume, from regaining window focus and from the permission result. It only proceeds once both
 * blocking flags are false, and it finishes this activity before starting the display.
 */
package com.welmelio.android.ipbike;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welmelio.android.ipbike.display.DisplayActivity;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openintents.distribution.DistributionLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Created in onCreate with 100, 100; when it shows a licence or new-version screen, the rest
     * of onCreate is skipped.
     */
    protected DistributionLibrary mDistribution;
    /**
     * True when this screen may move on to the display; the map-crash dialog sets it false, and it
     * goes back to true when that dialog's OK is pressed or the window loses focus.
     */
    protected boolean do_finish;
    /**
     * Set while the permission explanation or system request is pending, and blocks
     * launchDisplayActivity until checkPermissions or onRequestPermissionsResult clears it.
     */
    protected boolean requesting_permissions;
    private static final Logger Logger = LoggerFactory.getLogger(LaunchActivity.class);
    /**
     * Holds the result of the APM dialog checks (or sTestRelease); while it is true
     * launchDisplayActivity does nothing, and regaining window focus clears it.
     */
    protected boolean done_dialog;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so only this
     * request's answer is handled there.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Threshold handed to APMVersionDialog.showDialogIfNeeded.
     */
    private static final int MINIMUM_VERSION_NO = 10102;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        Logger.info("LaunchActivity onCreate pid:{} Tid:{}",android.os.Process.myPid(),android.os.Process.myTid());

        // Create the Distribution Library Object
        mDistribution = new DistributionLibrary(this, 100, 100);
        // Starts true so onResume moves straight on unless a dialog below clears it or a blocking
        // flag is set.
        do_finish = true;

        SharedPreferences curr_prefs = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
        // Kill Cycle map source and re-map.
        // Strip google_fit upload target
        // set shared pref that we have done this.
        if (!curr_prefs.getBoolean("removed_cycle_map", false )) {

            // Kill Cycle map source and re-map.
            SharedPreferences.Editor ed = curr_prefs.edit();
            // record we are in here to zap a stale old pref.
            ed.putBoolean("removed_cycle_map", true);
            // One-time migration of the saved map source index: above 4 it drops by 3 (6 becomes
            // 3), 2 to 4 collapse to 1, and 1 or below is kept; a missing value reads as -1 and is
            // written back as -1.
            int old_source = curr_prefs.getInt("mTileSource", -1);
            int new_source = old_source;
            if (old_source > 4 ) {
                new_source -= 3;
            } else if (old_source > 1) {
                new_source = 1;
            }
            Logger.info("Adjusting default map source to remove cycle map stuff. old_source {} new_source {}" , old_source , new_source);
            ed.putInt("mTileSource",new_source);
            SharedPreferencesCompat.apply(ed);
        }

        if (!curr_prefs.getBoolean("removed_google_fit", false )) {

            // Strip google_fit upload target
            SharedPreferences.Editor ed = curr_prefs.edit();

            // set shared pref that we have done this.
            ed.putBoolean("removed_google_fit", true);

            // Reads one more flag than there are upload targets, keys 0 to N where N is
            // sUploadTargets.length, so the shift below can pull down the last stored slot.
            boolean [] targets = new boolean [RideEditor.sUploadTargets.length + 1];
            for ( int i = 0 ; i < (RideEditor.sUploadTargets.length + 1) ; i++ ) {
                targets[i] = curr_prefs.getBoolean("mSelectedUploadTargetsMain_" + i, false);
            }
            // Drops the flag at index 9 by moving every later flag down one place; with N = 12,
            // stored slots 10, 11 and 12 land in 9, 10 and 11, and slot 12 is cleared.
            int i = 9;
            while ( i < RideEditor.sUploadTargets.length) {
                targets[i] = targets[i+1];
                i++;
            }
            targets[i] = false;

            // Rewrites keys 0 to N-1; the loop leaves i equal to N, so the write after the loop
            // stores the cleared value under key N.
            for (i = 0; i < RideEditor.sUploadTargets.length; i++) {
                ed.putBoolean("mSelectedUploadTargetsMain_" + i, targets[i]);

                Logger.info("Upload gf adjust '{}' :{}", RideEditor.sUploadTargets[i], targets[i]);

            }
            ed.putBoolean("mSelectedUploadTargetsMain_" + i, targets[i]);
            SharedPreferencesCompat.apply(ed);
        }


        // if in release show the tos on this screen before proceeding.
        if( (IpBikeApplication.sTestRelease) || !mDistribution.showEulaOrNewVersion() ) {

            // Flag recorded after a map crash; it is cleared before the warning is shown so the
            // warning appears once.
            if(curr_prefs.getBoolean("GoogleMapsCrash", false ) ) {
                // Kill this pref here and warn user.
                SharedPreferences.Editor ed = curr_prefs.edit();
                ed.putBoolean("GoogleMapsCrash", false);
                SharedPreferencesCompat.apply(ed);

                Logger.warn("Coming in after a google maps crash showing warning dialog.");
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                    builder.setMessage(R.string.google_maps_crash_msg).setCancelable(false).setTitle(R.string.google_maps_crash_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("GoogleMapsCrashDialog", e);
                            }
                            // Lets the next onResume or focus change move on to the display.
                            do_finish = true;
                        }
                    }).setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("GoogleMapsCrashDialog", e);
                            }
                            // Open a browser to google maps crash help page.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bikeapp.example/cms/index.php?page=google-maps-crash"));
                            // Opens the help page in a browser; this activity then loses focus,
                            // which sets do_finish back to true in onWindowFocusChanged.
                            startActivity(browserIntent);

                        }
                    });

                    // Holds the hand-over while the warning is showing.
                    do_finish = false;
                    AlertDialog alert = builder.create();

                    alert.setOwnerActivity(this);
                    alert.show();
                } catch (Exception e) {
                    Logger.error("Google maps crash dialog crashed.  Ignoring...",e);
                }

            }

            // Runtime permissions are requested only from Android 6 (M); on older versions
            // requesting_permissions stays false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (needsPermissions()) {
                    requesting_permissions = true;
                    checkPermissions();
                }
            }
            // In a test release done_dialog starts true, which holds launchDisplayActivity until
            // the window regains focus; without sHasAnt this is the final value.
            done_dialog = IpBikeApplication.sTestRelease;
            if (IpBikeApplication.sHasAnt) {
                // The version dialog is checked first; its result may be overwritten by the
                // one-time APM prompt below.
                done_dialog = APMVersionDialog.showDialogIfNeeded(this, IpBikeApplication.APM_VERSION_DIALOG, MINIMUM_VERSION_NO);

                if (!IpBikeApplication.sDoneAntPrompt) {

                    // The flag is set and saved before the dialog so the prompt is not repeated on
                    // a later launch.
                    IpBikeApplication.sDoneAntPrompt = true;
                    IpBikeApplication gapp = (IpBikeApplication) this.getApplicationContext();
                    gapp.saveGlobalState();

                    done_dialog = APMDialog.showDialogIfNeeded(this, IpBikeApplication.APM_DIALOG);
                }
                if(!done_dialog) {
                    // The version dialog is checked a second time only when the previous call
                    // returned false.
                    done_dialog = APMVersionDialog.showDialogIfNeeded(this, IpBikeApplication.APM_VERSION_DIALOG, MINIMUM_VERSION_NO);
                }
            }

        } else {
            // A licence or new-version screen is showing, so none of the dialogs or permission
            // checks run now.
            return;
        }
        Logger.debug("Done OnCreate done_dialog {} requesting_permissions {}",done_dialog,requesting_permissions);
    }

    /**
     * Returns true when at least one needed permission is not granted: fine location on every
     * version, external storage write only below Android 9 (P), and notification posting from API
     * 33. These checks match checkPermissions, which builds the actual request.
     */
    private boolean needsPermissions() {
        List<String> list_permissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list_permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            Logger.info("LaunchActivity need ACCESS_FINE_LOCATION permission");
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P ) {
            if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                list_permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Logger.info("LaunchActivity need WRITE_EXTERNAL_STORAGE permission");
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= 33) { // Tiramisu
            if (ContextCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                list_permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
                Logger.info("LaunchActivity need POST_NOTIFICATIONS permission");
            }
        }
        return !list_permissionsNeeded.isEmpty();
    }

    /**
     * Collects the same missing permissions as needsPermissions, appending one line of explanation
     * per permission to the message, and shows a non-cancelable dialog whose OK button starts the
     * system request. If nothing is missing it clears requesting_permissions so the launch is no
     * longer held.
     */
    private void checkPermissions() {
        List<String> list_permissionsNeeded = new ArrayList<>();
        String message = getString(R.string.permisions_title);

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list_permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            message = message + "\n" + getString(R.string.permisions_location);
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P ) {
            if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                list_permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                message = message + "\n" + getString(R.string.permisions_storage);
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= 33) { // Tiramisu
            if (ContextCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                list_permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
                message = message + "\n" + getString(R.string.permisions_notification);
            }
        }

        if (!list_permissionsNeeded.isEmpty()) {

            final String[] params = list_permissionsNeeded.toArray(new String[list_permissionsNeeded.size()]);

            AlertDialog.Builder alertBuilder  = new AlertDialog.Builder(LaunchActivity.this);
            alertBuilder.setMessage(message).setCancelable(false).setTitle(R.string.permisions_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException ex) {
                                Logger.error("GoogleMapsCrashDialog", ex);
                            }
                            // The system answer arrives in onRequestPermissionsResult with this
                            // request code.
                            requestPermissions( params, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            Logger.info("LaunchActivity requesting permission");
                        }
                    });

            AlertDialog alert = alertBuilder.create();
            alert.setOwnerActivity(this);
            alert.show();
        } else {
            requesting_permissions = false;
        }
    }

    /**
     * Clears requesting_permissions, shows a toast for location or storage still missing, reloads
     * global state only when both count as granted, and for this request code always tries to move
     * on to the display.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                requesting_permissions = false;

                // Seeded as granted so a permission that was not part of the request, such as
                // storage on Android 9 and up, does not count as missing; the loop then overwrites
                // entries with the real results.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with both permissions
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Check for ACCESS_FINE_LOCATION and WRITE_EXTERNAL_STORAGE
                Boolean need_location = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                Boolean need_storage = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

                if (need_location && need_storage) {
                    Toast.makeText(this, getString(R.string.permisions_location) + "\n" + getString(R.string.permisions_storage), Toast.LENGTH_SHORT).show();
                    Logger.warn("LaunchActivity still need ACCESS_FINE_LOCATION and WRITE_EXTERNAL_STORAGE");
                } else if(need_location) {
                    Toast.makeText(this, getString(R.string.permisions_location), Toast.LENGTH_LONG).show();
                    Logger.warn("LaunchActivity still need ACCESS_FINE_LOCATION");
                } else if(need_storage) {
                    Toast.makeText(this, getString(R.string.permisions_storage), Toast.LENGTH_LONG).show();
                    Logger.warn("LaunchActivity still need WRITE_EXTERNAL_STORAGE");
                } else {
                    Logger.info("LaunchActivity got permission");
                    IpBikeApplication gapp = (IpBikeApplication) this.getApplicationContext();
                    gapp.loadGlobalState();
                }
                // Called whether or not permissions were granted; it still does nothing while
                // done_dialog is true.
                launchDisplayActivity();
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Supplies the APM dialogs for the two ids from IpBikeApplication; any other id goes to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case IpBikeApplication.APM_DIALOG:
            return new APMDialog(this);
        case IpBikeApplication.APM_VERSION_DIALOG:
            return new APMVersionDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
	protected void onResume()
	{
		super.onResume();
        Logger.info("Launcher onResume do_finish :{}",do_finish);

		// Covers the plain case where no dialog or permission request held the launch.
		if (do_finish) {
            launchDisplayActivity();
		}
	}

    /**
     * Starts DisplayActivity with no transition animation, but only when no permission request and
     * no dialog is pending. finish comes before startActivity so this screen leaves the back
     * stack; the two overridePendingTransition(0, 0) calls suppress animation on both steps.
     */
    protected void launchDisplayActivity() {

        Logger.debug("launchDisplayActivity checking");
        if (!requesting_permissions && !done_dialog) { // don't do this is we are still requesting permissions or showing a dialog
            Logger.debug("launchDisplayActivity doing it");
            Intent display = new Intent(LaunchActivity.this, DisplayActivity.class);
            overridePendingTransition(0, 0);
            display.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(display);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.info("onWindowFocusChanged hasFocus {} do_finish :{}", hasFocus, do_finish);

        // Regaining focus means a dialog over this screen has closed, so done_dialog is cleared
        // and the launch retried.
        if (hasFocus) { //when focus comes back to this activity do the finish
            done_dialog = false;
            if (do_finish) {
                launchDisplayActivity();
            }
        } else {
            // Losing focus, for example to a dialog or the browser, marks that the launch may go
            // ahead once focus returns.
            do_finish = true;
        }

    }

}
