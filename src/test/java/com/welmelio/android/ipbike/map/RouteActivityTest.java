/*
 * Checks that the route activity, started with ACTION_EDIT on a GPX route file, draws the file's
 * track as a polyline and shows it on the custom tile source set in preferences. The test first
 * readies storage, network state and service binding, then writes the preferences and a six-point
 * GPX file. It builds the activity, runs the held background work and the main looper, and only
 * then reads the map's overlays and tile source. The order matters: the preferences and the file
 * must exist before the activity is built, and the assertions hold only once the paused executor
 * has been drained.
 */
package com.welmelio.android.ipbike.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The map setup screen as the menu opens it: the default route file with ACTION_EDIT, on the
 * user's own tile server.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    @Test
    public void routeFileIsShownOnTheUsersTileMap() throws Exception {
        // Marks external storage as mounted before CheckSdCard runs, so that the base directory
        // used for the routes folder below can be resolved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        IpBikeApplication.CheckSdCard();
        // Reports no active network, so the map starts with the device offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Makes binding to the main service fail, so the activity runs without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpBikeMainService.class));
        // AsyncTask work is queued on this executor and runs only at runAll below, after the
        // activity has been set up.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        // The user's own tile server (custom source 1), chosen as the map.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_custom_map_source_name_base1", "MyTiles")
                .putString("key_custom_map_source_server_base1", "https://tiles.invalid/%1$d/%2$d/%3$d")
                .putString("key_custom_map_source_postfix_base1", "?k=1").commit();
        // The tile choice is kept in the "IpBikePrefs" file, apart from the default preferences
        // that hold the custom source's name, server and postfix. Both must be written before the
        // activity is built.
        app.getSharedPreferences("IpBikePrefs", 0).edit().putInt("mTileSource", 2).commit();

        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>\n");
        // Six track points with no time: i = 0 gives 51.500, -0.120 and i = 5 gives 51.505,
        // -0.125, the two ends checked below.
        for (int i = 0; i < 6; i++) {
            gpx.append("<trkpt lat=\"51.50").append(i).append("\" lon=\"-0.12").append(i).append("\"></trkpt>\n");
        }
        gpx.append("</trkseg></trk></gpx>\n");
        File route = new File(IpBikeApplication.GetBaseDir("/routes"), "loop.gpx");
        route.getParentFile().mkdirs();
        Files.write(route.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
        // The intent's URI is built from this static, in the same way the menu builds it.
        IpBikeApplication.sRouteFile = route.getPath();

        // As menu_map_setup starts it.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(new File(IpBikeApplication.sRouteFile)))
                .setClass(app, RouteActivity.class);
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
        // Runs the held route loading, then idles the main looper so that results posted back from
        // it reach the map.
        background.runAll();
        ShadowLooper.idleMainLooper();

        // Keeps the last Polyline among the overlays, or null if there is none; the next assertion
        // rejects null.
        Polyline path = null;
        for (Overlay o : activity.mOsmv.getOverlays()) {
            if (o instanceof Polyline) {
                path = (Polyline) o;
            }
        }
        assertNotNull(path);
        List<GeoPoint> points = path.getActualPoints();
        // The file's points (filled in between, as the ride loader does for points without time).
        assertEquals(activity.mRouteHolder.size(), points.size());
        assertTrue(points.size() >= 6);
        assertEquals(51.500, points.get(0).getLatitude(), 1e-6);
        assertEquals(-0.120, points.get(0).getLongitude(), 1e-6);
        assertEquals(51.505, points.get(points.size() - 1).getLatitude(), 1e-6);
        assertEquals(-0.125, points.get(points.size() - 1).getLongitude(), 1e-6);

        assertEquals("MyTiles", activity.mOsmv.getTileProvider().getTileSource().name());
        // Zoom 15, x 16384 and y 10900 fill the three slots of the server template, and ".png" and
        // the postfix follow it.
        assertEquals("https://tiles.invalid/15/16384/10900.png?k=1", ((CustomXYtileSource) activity.mOsmv
                .getTileProvider().getTileSource()).getTileURLString(MapTileIndex.getTileIndex(15, 16384, 10900)));
    }
}
