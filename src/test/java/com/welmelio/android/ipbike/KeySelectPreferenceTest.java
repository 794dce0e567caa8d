/*
 * Drives the key capture dialogs of PreferencesFromXml. Before each test, the sensor manager
 * package is installed, loadGlobalState runs and the preference screen is built. tap clicks a
 * preference and returns the dialog it opens; key and press send KeyEvents to that dialog; shown
 * reads the dialog's current-value text. Each test checks the int stored under the preference key,
 * a STYLE_ constant ORed with the key code. For remote buttons, opening the remote screen asks the
 * sensor manager for a sensor type, and a GENERIC_CONTROL broadcast from the added remote acts as
 * the press.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welmelio.android.ipantmanapi.StandInSensorManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A key or remote button pressed in the capture dialog of the preference screen is stored. */
@RunWith(RobolectricTestRunner.class)
public class KeySelectPreferenceTest {

    /**
     * Set again in the before-method for each test, together with the two fields below.
     */
    private IpBikeApplication mApp;
    private PreferencesFromXml mPrefs;
    private SharedPreferences mSettings;

    @Before
    public void openPreferences() {
        mApp = CoreTestEnv.phone();
        // The sensor manager app, a version that handles remotes, is on the phone.
        PackageInfo sensorManager = new PackageInfo();
        sensorManager.packageName = "com.welmelio.android.ipantman";
        sensorManager.versionCode = 103064;
        shadowOf(mApp.getPackageManager()).installPackage(sensorManager);
        // Runs after the install, so the app's state is loaded with the sensor manager already
        // present.
        mApp.loadGlobalState();
        mPrefs = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        mSettings = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    /** The rider taps a preference; returns the dialog it opens. */
    private Dialog tap(String key) {
        Preference pref = mPrefs.findPreference(key);
        // Clicking the preference opens its dialog; idling runs posted work so the dialog exists
        // before it is looked up.
        pref.performClick(mPrefs.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void key(Dialog d, int action, int code, int repeat, int flags) {
        long now = SystemClock.uptimeMillis();
        // The arguments are down time, event time, action, code, repeat count, meta state 0,
        // device 0, scan code 0 and flags; repeat and flags let a test send a held key.
        d.dispatchKeyEvent(new KeyEvent(now, now, action, code, repeat, 0, 0, 0, flags));
    }

    /**
     * One down and one up, both with repeat 0: a short press.
     */
    private static void press(Dialog d, int code) {
        key(d, KeyEvent.ACTION_DOWN, code, 0, 0);
        key(d, KeyEvent.ACTION_UP, code, 0, 0);
    }

    private static String shown(Dialog d) {
        return ((TextView) d.findViewById(R.id.current_value)).getText().toString();
    }

    @Test
    public void pressedKeyIsStored() {
        Dialog d = tap("key_lap_key");
        press(d, KeyEvent.KEYCODE_VOLUME_UP);
        // Simulated time passes the double-press window, in which a second press would make this a
        // double press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KeySelectDialog.DOUBLE_PRESS_TIMEOUT));
        // 24 is KEYCODE_VOLUME_UP; the label is "Press :", then the key's name and its code in
        // brackets.
        assertEquals("Press :" + KeyEvent.keyCodeToString(24) + " (24)", shown(d));
        d.findViewById(R.id.ok).performClick();

        assertFalse(d.isShowing());
        assertEquals(KeySelectDialog.STYLE_PRESS | KeyEvent.KEYCODE_VOLUME_UP, mSettings.getInt("key_lap_key", 0));
        // The preference summary ends with the text the dialog showed.
        assertTrue(mPrefs.findPreference("key_lap_key").getSummary().toString().endsWith(shown(d)));
    }

    @Test
    public void longDoublePressCancelAndClear() {
        Dialog d = tap("key_next_key");
        key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 0);
        // A second down with repeat 1 and FLAG_LONG_PRESS, as Android sends while a key is held;
        // this is stored with STYLE_LONG_PRESS.
        key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1, KeyEvent.FLAG_LONG_PRESS);
        key(d, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 0);
        d.findViewById(R.id.ok).performClick();
        assertEquals(KeySelectDialog.STYLE_LONG_PRESS | KeyEvent.KEYCODE_VOLUME_DOWN, mSettings.getInt("key_next_key", 0));

        d = tap("key_previous_key");
        // Two presses inside the window are stored with STYLE_DOUBLE_PRESS.
        press(d, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(d, KeyEvent.KEYCODE_VOLUME_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KeySelectDialog.DOUBLE_PRESS_TIMEOUT));
        d.findViewById(R.id.ok).performClick();
        assertEquals(KeySelectDialog.STYLE_DOUBLE_PRESS | KeyEvent.KEYCODE_VOLUME_DOWN,
                mSettings.getInt("key_previous_key", 0));

        // Cancel keeps the binding; Clear and OK unbinds it.
        d = tap("key_previous_key");
        // A camera press followed by Cancel must leave the double-press binding stored.
        press(d, KeyEvent.KEYCODE_CAMERA);
        d.findViewById(R.id.cancel).performClick();
        assertEquals(KeySelectDialog.STYLE_DOUBLE_PRESS | KeyEvent.KEYCODE_VOLUME_DOWN,
                mSettings.getInt("key_previous_key", 0));
        d = tap("key_previous_key");
        d.findViewById(R.id.clear).performClick();
        d.findViewById(R.id.ok).performClick();
        // The default of -1 tells a stored 0 apart from a key that was removed.
        assertEquals(0, mSettings.getInt("key_previous_key", -1));
    }

    @Test
    public void remoteButtonIsStored() {
        // Opening the remote buttons screen asks the sensor manager for the rider's remote; the
        // phone holds receivers of other apps' broadcasts to the API 34 export rule.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // The property is cleared in finally, so later tests run without the export check even if
        // tap throws.
        try {
            tap("key_remote_button_preferences");
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        StandInSensorManager sensors = new StandInSensorManager(mApp);
        sensors.ready();
        shadowOf(Looper.getMainLooper()).idle();
        // Skips started services until the START_SENSOR_TYPE request; if there is none, asked
        // becomes null and the next line throws NullPointerException.
        Intent asked = shadowOf(mApp).getNextStartedService();
        while (asked != null && !asked.getAction().endsWith("START_SENSOR_TYPE")) {
            asked = shadowOf(mApp).getNextStartedService();
        }
        // The type asked for is 16, the same type the remote is added under below.
        assertEquals(16, asked.getIntExtra("device_type", 0));
        // The returned id is the bd_id that remotePress broadcasts with.
        int remote = sensors.addSensor(16, 31, "remote");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog d = tap("key_remote_lap_key");
        // The remote dialog shows the remote instructions rather than the key ones.
        assertEquals(mApp.getString(R.string.remote_key_select_instructions),
                ((TextView) d.findViewById(R.id.textInstructions)).getText().toString());
        remotePress(remote, 36);
        // Command 36 is shown as "lap".
        assertEquals("Press :lap (36)", shown(d));
        d.findViewById(R.id.ok).performClick();
        assertEquals(RemoteKeySelectDialog.STYLE_PRESS | 36, mSettings.getInt("key_remote_lap_key", 0));
    }

    /**
     * Broadcasts one control event from the given remote, then idles so the receivers run before
     * the dialog is read.
     */
    private void remotePress(int bdId, int command) {
        Intent control = new Intent("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL");
        control.putExtra("bd_id", bdId);
        control.putExtra("command", command);
        mApp.sendBroadcast(control);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
