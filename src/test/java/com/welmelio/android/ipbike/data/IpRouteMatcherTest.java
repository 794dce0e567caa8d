package com.welmelio.android.ipbike.data;

import static org.junit.Assert.assertEquals;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.routematch.RouteMatchState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Following a loaded route: the reference comes from a GPX route through IppActivity and RouteRecords,
 * the ride is fed record by record as BikeData does.
 */
@RunWith(RobolectricTestRunner.class)
public class IpRouteMatcherTest {

    @Test
    public void rideBesideRouteMatchesAndFarOffIsOffCourse() throws Exception {
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        // A planned route at 60N heading north, points 100 m apart.
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><rte><name>north</name>\n");
        for (int i = 0; i < 5; i++) {
            gpx.append(String.format(Locale.US, "<rtept lat=\"%.4f\" lon=\"10.0\"></rtept>\n", 60 + i * 0.0009));
        }
        gpx.append("</rte></gpx>\n");
        File file = new File(app.getCacheDir(), "north.gpx");
        Files.write(file.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
        RouteRecords route = new RouteRecords(new IppActivity(file, null, app));
        IpRouteMatcher matcher = new IpRouteMatcher(route);

        // The ride runs 14 m east of it (0.00025 degrees of longitude at 60N), a record every 10 m.
        RouteRecords ride = new RouteRecords();
        ride.initForLive();
        RouteMatchState state = null;
        for (int i = 0; i < 30; i++) {
            RecordItem item = new RecordItem();
            item.setLat(60000000 + i * 90);
            item.setLon(10000250);
            ride.addRecordItem(item);
            state = matcher.newPoint(ride, i);
        }
        assertEquals(RouteMatchState.MATCH, state);
        // Route points 100 m apart are filled in to 25 m steps, so the ride's last point is near the 12th.
        assertEquals(29 * 90 / 225, matcher.getLastGoodIndex(), 1);

        // Then 500 m away to the east.
        RecordItem item = new RecordItem();
        item.setLat(60000000 + 30 * 90);
        item.setLon(10009000);
        ride.addRecordItem(item);
        assertEquals(RouteMatchState.OFF_COURSE, matcher.newPoint(ride, 30));
    }
}
