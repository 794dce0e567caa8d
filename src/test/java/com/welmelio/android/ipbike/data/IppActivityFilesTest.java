/*
 * Builds rides the way the app stores them, then checks what IppActivity makes of them: recordRide
 * inserts a trips row through the content resolver and writes a matching .ipp log of RecordItems.
 * Each test then loads that log, or a hand-written GPX file, into an IppActivity. It exports the
 * ride to GPX, TCX, FIT and CSV, imports a FIT file through the ride history screens, generates
 * climb laps or splits the ride, and reads the results back from the files or the database. The
 * FIT checks decode the file with the FIT SDK's Decode, and database checks go through the count
 * and value helpers; mountStorage runs before each test so the app's storage check sees mounted
 * storage before any log file path is taken.
 */
package com.welmelio.android.ipbike.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.garmin.fit.Decode;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.RideEditor;
import com.welmelio.android.ipbike.RideHistoryList;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Ride files: a recorded ride exported by IppActivity, a GPX loaded back, and the FIT fields and
 * lap/split edits those files rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class IppActivityFilesTest {

    /**
     * Records per ride in most tests; at 5 m a record, the last record sits at 19 * 5 = 95 m, the
     * distance the FIT export is checked against.
     */
    static final int POINTS = 20;
    /**
     * Latitude in millionths of a degree, as the 1e-6 scale in the FIT check shows: 51.5. Each
     * record adds 45, so record 19 is 51500855, written to GPX as 51.500855.
     */
    static final int LAT0 = 51500000;
    static final int LON0 = -120000;

    /** The storage is mounted, as on a phone; the app sees it through its own check. */
    @Before
    public void mountStorage() {
        // The shadow state is set first so that CheckSdCard, which runs next, reads it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication.CheckSdCard();
    }

    /** Records a ride the way the main service does: a trips row with its bike's activity, then an .ipp log of one record a second. */
    static Uri recordRide(IpBikeApplication app, String name, int points, RecordEdit edit) throws Exception {
        // The trips row carries the same name in ride_file_name as the .ipp file written below,
        // which is how a ride's row and log are paired.
        ContentValues trip = new ContentValues();
        trip.put("name", name);
        trip.put("description", "test ride");
        trip.put("datetime", "2024-05-01 10:00:00");
        trip.put("bike", 1);
        // The activity column is taken from a BikeAccDate built for bike 1, matching the bike
        // column above.
        trip.put("activity", new BikeAccDate(null, app, app, name, 1, 1).mActivity);
        trip.put("type", 1);
        // Totals agree with the records: points records 5 m and one second apart.
        trip.put("distance", points * 5);
        trip.put("total_time", points);
        trip.put("active_time", points);
        trip.put("ride_file_name", name);
        // The test's hook runs after the defaults, so any column it puts replaces the default
        // value for that key.
        edit.trip(trip);
        // The returned URI ends in the new trip's id; tests pass it to IppActivity and read it
        // back with parseId or getLastPathSegment.
        Uri tripUri = app.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_TRIPS, trip);

        File ipp = IpBikeApplication.GetLoggingFile(".ipp", name, false);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ipp)));
        // The header goes out before any record; writeIppHeader reports failure as false, which
        // fails the test here.
        assertTrue(RecordItem.writeIppHeader(out, System.currentTimeMillis()));
        for (int i = 0; i < points; i++) {
            RecordItem item = new RecordItem();
            // Every record carries the values the exports are checked against: distance i * 5,
            // heart rate 130, power 200, and a latitude stepping 45 per record at the fixed
            // longitude.
            item.setRecordItem(i, i * 5, 5.0f, 100.0f + i, (short) 130, (short) 85, (short) 200, 1.0f, 0.0f,
                    LAT0 + i * 45, LON0, 20.0f, (short) 50, -1);
            // The hook runs after the defaults are set and before the record is written, so its
            // changes reach the file.
            edit.record(item, i);
            assertTrue(item.WriteToIppFile(out, 0, 0));
        }
        // Closing flushes the buffered stream; the file must be complete before any IppActivity
        // reads it.
        out.close();
        return tripUri;
    }

    /**
     * Both hooks default to doing nothing, so a plain ride is recorded with new RecordEdit() { }
     * and a test overrides just the hook it needs.
     */
    interface RecordEdit {
        default void trip(ContentValues trip) { }
        default void record(RecordItem item, int i) { }
    }

    /**
     * Every decoded message, of any type, is added to the list in file order; callers filter by
     * MesgNum.
     */
    static List<Mesg> decodeFit(File fit) throws Exception {
        List<Mesg> mesgs = new ArrayList<>();
        try (InputStream in = new FileInputStream(fit)) {
            assertTrue(new Decode().read(in, mesgs::add));
        }
        return mesgs;
    }

    /**
     * Counts occurrences of tag: the limit of -1 keeps trailing empty pieces, so "a<x>b<x>" splits
     * into three and gives 2. The tag is used as a regular expression.
     */
    static int count(String text, String tag) {
        return text.split(tag, -1).length - 1;
    }

    @Test
    public void recordedRideExportsToGpxTcxFitAndCsv() throws Exception {
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        Uri tripUri = recordRide(app, "ride_export", POINTS, new RecordEdit() { });
        // As RideEditor opens it and SendExtrasDialog picks it up to send.
        IppActivity.setRideHistory(IpBikeApplication.GetLoggingFile(".ipp", "ride_export", false), tripUri, app);
        IppActivity ride = IppActivity.getRideHistory();
        assertEquals(POINTS, ride.getRecordCount());

        File dir = app.getCacheDir();
        File gpx = new File(dir, "ride.gpx");
        File tcx = new File(dir, "ride.tcx");
        File fit = new File(dir, "ride.fit");
        File csv = new File(dir, "ride.csv");
        assertTrue(ride.saveGpsTrackFile(gpx));
        assertTrue(ride.saveTcxTrackFile(tcx, app, false));
        assertTrue(ride.saveFitFile(fit, app));
        assertTrue(ride.saveCsvFile(csv, app));

        String gpxText = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertEquals(POINTS, count(gpxText, "<trkpt "));
        // 51500000 + 19 * 45 = 51500855, printed with six decimals.
        assertTrue(gpxText.contains("<trkpt lat=\"51.500855\" lon=\"-0.120000\">"));

        String tcxText = new String(Files.readAllBytes(tcx.toPath()), StandardCharsets.UTF_8);
        assertEquals(POINTS, count(tcxText, "<Trackpoint>"));
        assertTrue(tcxText.contains("<Activity Sport=\"Biking\">"));

        List<RecordMesg> records = new ArrayList<>();
        for (Mesg m : decodeFit(fit)) {
            if (m.getNum() == MesgNum.RECORD) {
                records.add(new RecordMesg(m));
            }
        }
        assertEquals(POINTS, records.size());
        RecordMesg last = records.get(POINTS - 1);
        assertEquals(95.0f, last.getDistance(), 0.01f);
        assertEquals(Short.valueOf((short) 130), last.getHeartRate());
        assertEquals(Integer.valueOf(200), last.getPower());
        // FIT positions are semicircles, 2^31 to 180 degrees, so the product gives degrees to
        // compare with 51.500855.
        assertEquals((LAT0 + (POINTS - 1) * 45) * 1e-6, last.getPositionLat() * (180.0 / 2147483648.0), 1e-5);

        // The FIT file imports back as the same ride.
        IppActivity back = new IppActivity(fit, null, app);
        assertEquals(POINTS, back.getRecordCount());
        // The imported latitude is back in millionths of a degree; the delta of 1 allows for
        // rounding through semicircles.
        assertEquals(LAT0 + (POINTS - 1) * 45, back.getLat(POINTS - 1), 1);
        assertEquals(95, back.getTotalDistance());

        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line per record.
        assertEquals(POINTS + 1, lines.size());
        String[] first = lines.get(1).split(",");
        assertEquals("200", first[3]);
        assertEquals("130", first[6]);
    }

    @Test
    public void fitRideImportedFromHistoryKeepsItsDateAndAddsToTheTotals() throws Exception {
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        // Binding to the main service fails instead of starting it, so the screens below run
        // without the service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpBikeMainService.class));
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work is held in this executor until runAll, so the import's background step
        // runs only after the bike is chosen.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Uri tripUri = recordRide(app, "ride_fit", POINTS, new RecordEdit() { });
        IppActivity ride = IppActivity.setRideHistory(IpBikeApplication.GetLoggingFile(".ipp", "ride_fit", false), tripUri, app);

        // Ride history's Import: the FIT file tapped in the selector opens the ride editor, which asks for the bike.
        Activity list = Robolectric.buildActivity(RideHistoryList.class, new Intent(app, RideHistoryList.class)).setup().get();
        // The import button starts the file selector for a result; the data path of that intent
        // names the file the selector lists.
        list.findViewById(R.id.button_import).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        // The FIT file is put in the folder of the selector's path so that it is the item clicked
        // at position 0.
        assertTrue(ride.saveFitFile(new File(new File(pick.intent.getData().getPath()).getParentFile(), "ride.fit"), app));
        Activity selector = Robolectric.buildActivity(FileSelector.class, pick.intent).setup().get();
        shadowOf((ListView) selector.findViewById(android.R.id.list)).performItemClick(0);
        // Handing the selector's result to the list is what makes it start RideEditor, picked up
        // next.
        shadowOf(list).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        Activity editor = Robolectric.buildActivity(RideEditor.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Runs the held background work, then the main looper runs what it posted back.
        background.runAll();
        ShadowLooper.idleMainLooper();

        // The ride keeps the FIT file's start; the all and bike totals, at 0 before, grow by its distance.
        Uri imported = Uri.parse(shadowOf(editor).getResultIntent().getAction());
        assertEquals("2024-05-01 10:00:00", value(app, imported, "datetime"));
        assertEquals("93", value(app, imported, "distance"));
        // Both the all-rides totals row and the default bike's row are checked with the imported
        // ride's distance.
        for (int totals : new int[] { IpBikeApplication.ALL_TRIP_ID, IpBikeApplication.BIKE_DEFAULT_TRIP_ID }) {
            assertEquals("93", value(app, ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, totals), "distance"));
        }
    }

    /**
     * Reads one column of the first row as a string; an empty result fails the assertion instead
     * of throwing later.
     */
    static String value(IpBikeApplication app, Uri uri, String column) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void gpxTrackLoadsBackItsPointsAndWaypoints() throws Exception {
        // The file also holds a route: the track takes its place, the waypoint stays.
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        // A waypoint, a two-point route and a five-point track; the checks show the track's points
        // are the ones loaded.
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<wpt lat=\"51.5003\" lon=\"-0.12\"><name>cafe</name></wpt>\n"
                + "<rte><rtept lat=\"52.0\" lon=\"1.0\"></rtept><rtept lat=\"52.1\" lon=\"1.0\"></rtept></rte>\n"
                + "<trk><name>loop</name><trkseg>\n");
        for (int i = 0; i < 5; i++) {
            // Latitudes 51.5000 to 51.5004 and times 00 to 08 s, two seconds apart.
            gpx.append("<trkpt lat=\"51.500").append(i).append("\" lon=\"-0.12\"><ele>")
                    .append(10 + i).append("</ele><time>2024-05-01T10:00:0").append(i * 2).append("Z</time></trkpt>\n");
        }
        gpx.append("</trkseg></trk></gpx>\n");
        File file = new File(app.getCacheDir(), "loop.gpx");
        Files.write(file.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));

        IppActivity route = new IppActivity(file, null, app);
        assertTrue(route.isGotLocations());
        assertEquals(5, route.getPointCount());
        // 51.5004 degrees in millionths is 51500400; the delta allows for float parsing.
        assertEquals(51500400, route.getLat(4), 1);
        assertEquals(-120000, route.getLon(4));
        // First point at 0 s, last at 8 s.
        assertEquals(8, route.getTotalTime());
        // 0.0004 degrees of latitude is about 44.5 m, hence 44 with a delta of 1.
        assertEquals(44, route.getTotalDistance(), 1);
        GpxWayPoint cafe = (GpxWayPoint) route.getWaypoints().get(0);
        assertEquals("cafe", cafe.getmName());
        // The waypoint at 51.5003 matches the track point with index 3 exactly.
        assertEquals(3, cafe.getmNearestRecordIndex());
    }

    @Test
    public void fitExportWritesMoxyAndTyreValuesUnderTheirOwnFields() throws Exception {
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        // Minimum and maximum hemoglobin values go on the trips row, the per-record values and
        // both tyre pressures on every record.
        Uri tripUri = recordRide(app, "ride_moxy", POINTS, new RecordEdit() {
            @Override
            public void trip(ContentValues trip) {
                trip.put("hc_min", 11.5f);
                trip.put("hc_max", 13.25f);
                trip.put("sp_min", 55.5f);
                trip.put("sp_max", 71.0f);
            }

            @Override
            public void record(RecordItem item, int i) {
                item.setHeCon(12.0f);
                item.setSatPercent(60.0f);
                item.mTirePressure_0 = 4.5f;
                item.mTirePressure_1 = 5.5f;
            }
        });
        IppActivity ride = new IppActivity(IpBikeApplication.GetLoggingFile(".ipp", "ride_moxy", false), tripUri, app);
        File fit = new File(app.getCacheDir(), "moxy.fit");
        assertTrue(ride.saveFitFile(fit, app));

        // Each variable keeps the last message of its type, so record is the last record written.
        LapMesg lap = null;
        SessionMesg session = null;
        RecordMesg record = null;
        for (Mesg m : decodeFit(fit)) {
            if (m.getNum() == MesgNum.LAP) {
                lap = new LapMesg(m);
            } else if (m.getNum() == MesgNum.SESSION) {
                session = new SessionMesg(m);
            } else if (m.getNum() == MesgNum.RECORD) {
                record = new RecordMesg(m);
            }
        }
        // Lap and session both get the trips row's minimum and maximum, read at index 0.
        assertEquals(11.5f, lap.getMinTotalHemoglobinConc(0), 0.01f);
        assertEquals(13.25f, lap.getMaxTotalHemoglobinConc(0), 0.01f);
        assertEquals(55.5f, lap.getMinSaturatedHemoglobinPercent(0), 0.1f);
        assertEquals(71.0f, lap.getMaxSaturatedHemoglobinPercent(0), 0.1f);
        assertEquals(11.5f, session.getMinTotalHemoglobinConc(0), 0.01f);
        assertEquals(13.25f, session.getMaxTotalHemoglobinConc(0), 0.01f);
        assertEquals(55.5f, session.getMinSaturatedHemoglobinPercent(0), 0.1f);
        assertEquals(71.0f, session.getMaxSaturatedHemoglobinPercent(0), 0.1f);
        assertEquals(12.0f, record.getTotalHemoglobinConc(), 0.01f);

        // Developer fields are keyed by field number; the tyre pressures come out as fields 12 and
        // 13.
        Map<Integer, Float> tyres = new HashMap<>();
        for (DeveloperField field : record.getDeveloperFields()) {
            tyres.put(field.getNum(), ((Number) field.getValue()).floatValue());
        }
        assertEquals(4.5f, tyres.get(12), 0.01f);
        assertEquals(5.5f, tyres.get(13), 0.01f);
    }

    @Test
    public void climbLapsAreSavedAsLapsOfTheRideAndExportedAsFitLaps() throws Exception {
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        // 500 m flat, 500 m at 10% up, 500 m at 10% down.
        Uri tripUri = recordRide(app, "ride_climb", 300, new RecordEdit() {
            @Override
            public void record(RecordItem item, int i) {
                item.setAltitude(i < 100 ? 100.0f : i < 200 ? 100.0f + (i - 100) * 0.5f : 150.0f - (i - 200) * 0.5f);
                item.setIncline(i < 100 ? 0.0f : i < 200 ? 10.0f : -10.0f);
            }
        });
        // Rides counted before the laps are made, to show that generating them adds no trip.
        int trips = count(app, IpBikeDbProvider.CONTENT_URI_TRIPS, null);
        IppActivity ride = new IppActivity(IpBikeApplication.GetLoggingFile(".ipp", "ride_climb", false), tripUri, app);
        ride.generateClimbLaps();

        // The URI's last segment is the trip id; count parses it to a number for the trip= filter.
        String trip = tripUri.getLastPathSegment();
        int laps = count(app, IpBikeDbProvider.CONTENT_URI_LAPS, trip);
        assertEquals(3, laps);
        assertEquals(trips, count(app, IpBikeDbProvider.CONTENT_URI_TRIPS, null));

        File fit = new File(app.getCacheDir(), "climb.fit");
        // Exported twice from the same loaded ride (shared, then uploaded): the laps count from 0 each time.
        IppActivity export = new IppActivity(IpBikeApplication.GetLoggingFile(".ipp", "ride_climb", false), tripUri, app);
        assertTrue(export.saveFitFile(fit, app));
        assertTrue(export.saveFitFile(fit, app));
        int fitLaps = 0;
        for (Mesg m : decodeFit(fit)) {
            if (m.getNum() == MesgNum.LAP) {
                // The post-increment compares with the current count, then moves on, so indexes
                // must run 0, 1, 2 in order.
                assertEquals(Integer.valueOf(fitLaps++), new LapMesg(m).getMessageIndex());
            }
        }
        assertEquals(laps, fitLaps);
    }

    @Test
    public void splitRideMakesARidePerPartWithItsRecordsAndLaps() throws Exception {
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        // One record every 2 s.
        Uri tripUri = recordRide(app, "ride_split", 300, new RecordEdit() {
            @Override
            public void record(RecordItem item, int i) {
                item.setTimeStamp(2 * i);
            }
        });
        long tripId = ContentUris.parseId(tripUri);
        // Lap 0 covers records 0 to 150 and lap 1 records 150 to 299.
        for (int[] lap : new int[][] { { 0, 150 }, { 150, 299 } }) {
            ContentValues values = new ContentValues();
            values.put("name", "lap");
            values.put("datetime", "2024-05-01 10:00:00");
            values.put("trip", tripId);
            values.put("start_point", lap[0]);
            values.put("end_point", lap[1]);
            app.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_LAPS, values);
        }
        new IppActivity(IpBikeApplication.GetLoggingFile(".ipp", "ride_split", false), tripUri, app)
                .splitRide(100, 100, false);

        // Parts cover records 0 to 99, 100 to 199 and 200 to 299: the first lies in lap 0, the
        // middle crosses the boundary at 150 and gets both, the last lies in lap 1.
        int[] lapsPerPart = { 1, 2, 1 };
        try (Cursor parts = app.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_TRIPS,
                new String[] { "_id", "ride_file_name" }, "_id>" + tripId, null, "_id ASC")) {
            assertEquals(3, parts.getCount());
            while (parts.moveToNext()) {
                Uri partUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, parts.getLong(0));
                IppActivity part = new IppActivity(
                        IpBikeApplication.GetLoggingFile(".ipp", parts.getString(1), false), partUri, app);
                assertEquals(100, part.getRecordCount());
                // Each part's timestamps start again from 0.
                assertEquals(0, ((RecordItem) part.getRecords().get(0)).getTimeStamp());
                assertEquals(lapsPerPart[parts.getPosition()], count(app, IpBikeDbProvider.CONTENT_URI_LAPS, "" + parts.getLong(0)));
            }
            // The middle part's first lap starts with the part, at record 100, 200 s into the ride.
            assertTrue(parts.moveToPosition(1));
            try (Cursor laps = app.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_LAPS, new String[] { "datetime" },
                    "trip=" + parts.getLong(0), null, "_id ASC")) {
                assertTrue(laps.moveToFirst());
                // Record 100 at 2 s a record is 200 s, 3 min 20 s after 10:00:00.
                assertEquals("2024-05-01 10:03:20", laps.getString(0));
            }
        }
    }

    /**
     * With trip null every row is counted; otherwise only rows whose trip column equals the parsed
     * id.
     */
    static int count(IpBikeApplication app, Uri uri, String trip) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] { "_id" },
                trip == null ? null : "trip=" + Long.parseLong(trip), null, null)) {
            return c.getCount();
        }
    }
}
