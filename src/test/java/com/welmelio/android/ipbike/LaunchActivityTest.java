package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welmelio.android.ipantmanapi.StandInSensorManager;
import com.welmelio.android.ipbike.display.DisplayActivity;
import com.welmelio.android.ipbike.display.ItemChooserActivity;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.LabeledTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.distribution.EulaActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The program starts as a user starts it: LaunchActivity, the licence screen, then the ride
 * screen (DisplayActivity) bound to IpBikeMainService, and a ride with the screen's buttons. The
 * app runs locked (no key). Leaves a picture of the ride screen in target/screenshots/ride-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the phone's state below is set before IpBikeApplication.onCreate
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchActivityTest {

    @Test
    public void launchLeadsToRideScreen() throws Exception {
        // ACRA keeps the application it was set up with in a static, which an earlier test in this
        // sandbox may have set: this start sets it up anew, as a process start does.
        Field acraApp = ACRA.class.getDeclaredField("mApplication");
        acraApp.setAccessible(true);
        acraApp.set(null, null);
        // A phone with its storage mounted and no data connection (no map tiles fetched).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

        // First start: the launcher hands over to the licence screen and finishes in onCreate (so
        // the system resumes it no further); the user presses Accept.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).create().get();
        assertTrue(launch.isFinishing());
        Intent eulaIntent = shadowOf(launch).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eulaIntent.getComponent().getClassName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The launcher runs again, opens the ride screen and finishes.
        launch = Robolectric.buildActivity(LaunchActivity.class, shadowOf(eula).getNextStartedActivity()).setup().get();
        Intent display = shadowOf(launch).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // The ride screen binds the real service.
        Intent serviceIntent = new Intent(app, IpBikeMainService.class);
        IpBikeMainService service = Robolectric.buildService(IpBikeMainService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, IpBikeMainService.class), service.onBind(serviceIntent));
        ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class, display).setup();
        controller.windowFocusChanged(true);
        background.runAll(); // the slow start-up work (delayedInit) started on focus
        ShadowLooper.idleMainLooper();
        DisplayActivity activity = controller.get();
        assertEquals(1, service.mClients.size());
        // The sensor manager, another app, sends the calibration results: that receiver is exported.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT")) {
                assertEquals(Context.RECEIVER_EXPORTED, receiver.flags & Context.RECEIVER_EXPORTED);
            }
        }

        // The first screen page of the seeded screen files shows its items with their labels.
        List<CharSequence> labels = new ArrayList<>();
        shownLabels(activity.findViewById(R.id.custom_main_layout), labels);
        assertTrue(labels.toString(), labels.contains("Speed") && labels.contains("Distance"));
        saveScreenshot(activity.getWindow().getDecorView(), new File("target/screenshots/ride-screen.png"));
        // Each page of the seeded screen files is listed once; the workout panel's Next button is labelled.
        String screens = new String(Files.readAllBytes(app.GetScreenFile(".txt", "screens_list", true).toPath()));
        assertEquals(screens, screens.indexOf("navigation_map"), screens.lastIndexOf("navigation_map"));
        assertEquals("Next", ((TextView) activity.findViewById(R.id.bt_wc_next)).getText().toString());

        // The options menu opens with the main menu; without a key it offers the unlock.
        activity.openOptionsMenu();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.display_toolbar);
        assertTrue(toolbar.isOverflowMenuShowing());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.menu_preferences));
        assertNotNull(menu.findItem(R.id.menu_ride_history));
        assertNotNull(menu.findItem(R.id.menu_unlock));
        assertNull(menu.findItem(R.id.menu_ant_sensors));
        toolbar.hideOverflowMenu();

        // Before riding, the rider puts 5 s power in the cadence slot with the item chooser.
        labelled(activity.getWindow().getDecorView(), "Cad").performLongClick();
        pick("Change item");
        Intent chooserIntent = shadowOf(app).getNextStartedActivity();
        controller.pause().stop();
        ItemChooserActivity chooser = Robolectric.buildActivity(ItemChooserActivity.class, new Intent(chooserIntent)).setup().get();
        ListView choices = chooser.getListView();
        int fiveSecondPower = 0;
        while (!String.valueOf(choices.getItemAtPosition(fiveSecondPower)).endsWith(": 5 s power")) {
            fiveSecondPower++;
        }
        shadowOf(choices).performItemClick(fiveSecondPower);
        shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        controller.restart().resume();
        ShadowLooper.idleMainLooper();

        // A ride with the screen's own buttons on a bike with sensors (not GPS only); the sensor
        // manager (stand-in) answers the app's requests.
        ContentValues bike = new ContentValues();
        bike.put("gps_only", 0);
        app.getContentResolver().update(ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, 1), bike, null, null);
        assertTrue(activity.findViewById(R.id.start_sensors).isShown());
        activity.findViewById(R.id.start_sensors).performClick();
        StandInSensorManager sensors = new StandInSensorManager(app);
        ride(app, sensors, 0);
        sensors.addSensor(StandInSensorManager.BIKE_SPEED_CADENCE, 4711, "speed cadence");
        sensors.addSensor(StandInSensorManager.HEART_RATE, 4712, "heart rate");
        sensors.addSensor(StandInSensorManager.BIKE_POWER, 4713, "power");
        sensors.setSpeed(8.0f, 2100);
        sensors.setCadence(90);
        sensors.setHeartRate(140);
        sensors.setPower(200);
        ride(app, sensors, 0);
        activity.findViewById(R.id.start_trip).performClick();
        // The first start tells how to stop: a single press on Stop.
        Dialog stopHint = ShadowDialog.getLatestDialog();
        CharSequence stopAdvice = ((TextView) ((ViewGroup) stopHint.findViewById(R.id.button_ok).getParent()).getChildAt(0)).getText();
        assertTrue(stopAdvice.toString(), stopAdvice.toString().startsWith("A press on the stop button"));
        stopHint.findViewById(R.id.button_ok).performClick();
        ride(app, sensors, 5);
        assertEquals(IpBikeApplication.MyMainState.TRIP_ACTIVE, IpBikeApplication.getMainState());
        activity.findViewById(R.id.trip_lap).performClick();
        activity.findViewById(R.id.start_sensors).performClick(); // Pause
        ride(app, sensors, 0);
        assertEquals(IpBikeApplication.MyMainState.TRIP_PAUSED, IpBikeApplication.getMainState());
        activity.findViewById(R.id.start_sensors).performClick(); // Resume
        ride(app, sensors, 0);
        ride(app, sensors, 10);
        assertEquals(IpBikeApplication.MyMainState.TRIP_ACTIVE, IpBikeApplication.getMainState());
        assertEquals("140", IpBikeApplication.sBikeData.getmHr().getRateStringUints(0));
        assertEquals("200", IpBikeApplication.sBikeData.getPower().getPowerStringUints(0));
        activity.findViewById(R.id.start_trip).performClick(); // Stop
        ride(app, sensors, 0);
        assertEquals(IpBikeApplication.MyMainState.SERVICE_ON, IpBikeApplication.getMainState());

        // Cranks still, the rider calibrates the power meter from the power item's menu.
        sensors.setCadence(0);
        sensors.setPower(3);
        labelled(activity.getWindow().getDecorView(), "Power").performLongClick();
        pick("Calibrate");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ride(app, sensors, 0);
        ride(app, sensors, 0);
        assertEquals("Calibration succeeded: 3", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // The other power items open the power settings page from their menu.
        labelled(activity.getWindow().getDecorView(), "5s Power").performLongClick();
        pick("Power settings");
        Intent powerSettings = shadowOf(app).getNextStartedActivity();
        assertEquals("key_power_profile", powerSettings.getAction());
        PreferencesFromXml page = Robolectric.buildActivity(PreferencesFromXml.class, powerSettings).setup().get();
        assertEquals("key_power_profile", page.getPreferenceScreen().getPreference(0).getKey());

        // The developer's Force crash on the ride screen, handed to ACRA: the crash toast, a saved
        // report holding the stack, then the crash dialog with the app's texts.
        NullPointerException crash = null;
        try {
            activity.onContextItemSelected(new RoboMenuItem(0x02000008));
        } catch (NullPointerException e) {
            crash = e;
        }
        ACRA.getErrorReporter().handleException(crash);
        Intent dialogIntent = null;
        for (int i = 0; i < 100 && dialogIntent == null; i++) {
            Thread.sleep(100); // ACRA starts the dialog once the toast has shown for 2 s
            dialogIntent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
        String report = new String(Files.readAllBytes(((File) dialogIntent.getSerializableExtra("REPORT_FILE")).toPath()), "UTF-8");
        assertTrue(report.contains("NullPointerException") && report.contains("DisplayActivity.onContextItemSelected"));
        assertEquals(CrashReportDialog.class.getName(), dialogIntent.getComponent().getClassName());
        Robolectric.buildActivity(CrashReportDialog.class, dialogIntent).setup();
        ShadowAlertDialog crashDialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.crash_dialog_title), crashDialog.getTitle().toString());
        ViewGroup texts = (ViewGroup) ((ViewGroup) crashDialog.getView()).getChildAt(0);
        assertEquals(app.getString(R.string.crash_dialog_text), ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.crash_dialog_comment_prompt), ((TextView) texts.getChildAt(1)).getText().toString());
        // Its OK sends the report to the crash-report host.
        assertEquals("bikeapp.example", Uri.parse(ACRA.getConfig().formUri()).getHost());
    }

    @Test
    public void oldSensorManagerGetsTheUpdatePrompt() {
        // A phone with ANT, the licence accepted and a sensor manager older than the app needs.
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", true);
        PackageInfo old = new PackageInfo();
        old.packageName = "com.welmelio.android.ipantman";
        old.versionCode = 10000;
        shadowOf(app.getPackageManager()).installPackage(old);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_accepted", true).commit();
        app.loadGlobalState();

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).create().get();
        assertTrue(shadowOf(launch).getDialogById(3) instanceof APMVersionDialog);
    }

    /** Picks the entry of the item menu (the latest dialog's list) that reads entry. */
    private static void pick(String entry) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = 0;
        while (position < items.getCount() - 1 && !entry.equals(String.valueOf(items.getItemAtPosition(position)))) {
            position++;
        }
        shadowOf(items).performItemClick(position);
    }

    private static View labelled(View v, String label) {
        if (v instanceof LabeledTextView && label.equals(((LabeledTextView) v).getLableText(0))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = labelled(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets seconds of riding pass, the sensor manager answering what the app asked of it. */
    private static void ride(IpBikeApplication app, StandInSensorManager sensors, int seconds) {
        for (int s = 0; s <= seconds; s++) {
            for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
                sensors.request(request);
            }
            if (s > 0) {
                sensors.tick(1000);
            }
            IpBikeMainServiceTest.pass(s > 0 ? 1000 : 0);
        }
    }

    private static void shownLabels(View v, List<CharSequence> labels) {
        if (v instanceof LabeledTextView && v.isShown()) {
            labels.add(((LabeledTextView) v).getLableText(0));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shownLabels(((ViewGroup) v).getChildAt(i), labels);
            }
        }
    }

    private static void saveScreenshot(View decor, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
