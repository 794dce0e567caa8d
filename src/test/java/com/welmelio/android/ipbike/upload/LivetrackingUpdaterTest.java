package com.welmelio.android.ipbike.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welmelio.android.ipantmanapi.StandInSensorManager;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.ServiceTalker;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInWebServer;

/** Custom live tracking: the login check of the settings screen and a ride sent live to the server (HTTPS stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LivetrackingUpdaterTest {
    private StandInWebServer mServer;
    private final SSLSocketFactory mDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * Makes factory the platform's default TLS factory: for HttpsURLConnection, and in the copy
     * Apache HttpClient's default socket factory took of it on its first use.
     */
    private static void setDefaultTls(SSLSocketFactory factory) throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        Field field = org.apache.http.conn.ssl.SSLSocketFactory.class.getDeclaredField("socketfactory");
        field.setAccessible(true);
        field.set(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), factory);
    }

    /** Lets ms pass: the main looper's clock, then the service's and the live updater's handler threads. */
    private static void pass(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException e) {
                    // The live updater's thread quits by itself once shut down.
                    if (!"Livetracking_Handler".equals(looper.getThread().getName())) {
                        throw e;
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rider types the live-tracking settings; leaving the settings screen reloads them. */
    private static void settings(IpBikeApplication app, String host, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_custom_livetracking_base_address), host)
                .putString(app.getString(R.string.key_custom_livetracking_username), "rider")
                .putString(app.getString(R.string.key_custom_livetracking_password), password)
                .putString(app.getString(R.string.key_custom_livetracking_start_style), "on").commit();
        app.loadGlobalState();
    }

    @After
    public void tearDown() throws Exception {
        setDefaultTls(mDefaultFactory);
        IpBikeApplication.sCustomLivetrackingUpdate = false; // later tests in this sandbox ride without live tracking
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void loginIsCheckedAndRideValuesReachTheServer() throws Exception {
        mServer = new StandInWebServer("rider", "secret", true);
        // The phone trusts the server's certificate, as it would a real server's.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", mServer.getCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        setDefaultTls(ssl.getSocketFactory());
        String host = mServer.getBaseUrl().substring("https://".length());
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();

        // The settings screen's login check (PreferencesFromXmlBase.doLoginCheck).
        settings(app, host, "wrong");
        assertFalse(new LivetrackingUpdater(app, true).mLogonOk);
        settings(app, host, "secret");
        assertTrue(new LivetrackingUpdater(app, true).mLogonOk);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        // DisplayActivity.StartSensorWork with start style "on".
        IpBikeApplication.sCustomLivetrackingUpdate = IpBikeApplication.sCustomLivetrackingStartStyle.equals("on");
        IpBikeApplication.sCustomLivetrackingUsed = IpBikeApplication.sCustomLivetrackingInterval;
        Intent intent = new Intent(app, IpBikeMainService.class);
        ServiceController<IpBikeMainService> controller = Robolectric.buildService(IpBikeMainService.class, intent)
                .create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IpBikeMainService.class),
                controller.get().onBind(intent));
        ServiceTalker talker = new ServiceTalker(app);
        talker.doBindService();
        pass(0);
        talker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
        pass(0);
        StandInSensorManager sensors = new StandInSensorManager(app);
        sensors.ready();
        sensors.addSensor(StandInSensorManager.BIKE_SPEED_CADENCE, 4711, "speed cadence");
        sensors.addSensor(StandInSensorManager.HEART_RATE, 4712, "heart rate");
        sensors.setSpeed(8.0f, 2100);
        sensors.setCadence(90);
        sensors.setHeartRate(140);
        pass(0);
        talker.sendSimpleMessage(IpBikeMainService.MSG_START_TRIP);
        pass(50);
        for (int s = 0; s < 65; s++) {
            sensors.tick(1000);
            pass(1000);
        }
        talker.sendSimpleMessage(IpBikeMainService.MSG_STOP_TRIP);
        pass(0);
        talker.sendSimpleMessage(IpBikeMainService.MSG_STOP_SENSORS);
        pass(0);
        talker.doUnbindService();
        controller.destroy();

        // Every 30 s (the default interval) the ride's new records land as line-protocol points.
        assertTrue("points " + mServer.mPoints.size(), mServer.mPoints.size() >= 20);
        String last = mServer.mPoints.get(mServer.mPoints.size() - 1);
        // Stop trip sends the records left since the last upload: the ride to its 65th second.
        assertTrue(last, last.startsWith("samples dur_s=65,"));
        assertTrue(last, last.contains(",spd_kph=28.") && last.contains(",cad_rpm=90") && last.contains(",hr_bpm=140"));
        // Line time in seconds (precision=s): the trip's start plus the record's time.
        assertEquals(last, System.currentTimeMillis() / 1000,
                Long.parseLong(last.substring(last.lastIndexOf(' ') + 1)), 3600);
    }
}
