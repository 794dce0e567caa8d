package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ride.IppRideInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class IppActivity implements IppRideInterface {

    static final Logger logger = LoggerFactory.getLogger(IppActivity.class);
    /**
     * These category lists are fixed at class load.
     */
    private static final String[] miscCategories = {"geocaching", "hiking", "nordic", "photography", "snowshoe", "treadmill"};
    private static final String[] gymCategories = {"aerobics", "elliptical", "plyometrics", "rowing machine", "spinning",
            "stair climber", "stationary bike", "strength", "stretching", "treadmill", "yoga"};
    private static final String[] cyclingCategories = {"ride", "bike", "biking", "cycle", "cycling", "Rennrad fahren", "ciclismo",
            "\u587e\u621a\u9069\u5143", "bicicleta de estrada",
            "\u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434", "V\u00e9lo route"};
    private static final String[] flexibilityCategories = {"flexibility training", "flexibility"};
    boolean noPath;
    int recordCount;
    boolean gotLocations;
    boolean hasHeartRate;
    boolean hasCadence;
    boolean hasPower;
    boolean hasSpeed;
    boolean hasTemperature;
    public IpBikeApplication application;
    ArrayList<RecordItem> records;
    RecordItem currentRecord;
    BikeAccDate accDate;
    Cursor lapCursor;
    File file;
    long startTime;

    /**
     * Writes the RR values of every record to fi, one per line. Returns false when there are no
     * records or when any open, write or close fails.
     */
    synchronized public boolean saveRrFile(File fi, Context c) {
        if (records != null) {

            boolean ok = true;
            FileOutputStream fp = null;
            if (ok && (fi != null)) {
                try {
                    // Opening with append false truncates any existing file.
                    fp = new FileOutputStream(fi, false);
                    logger.info("OpenRrFile :{}", fi.getPath());
                } catch (IOException e) {
                    ok = false;
                    logger.error("Rr File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRrFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            int count = 0;

            if (ok && (fp != null)) {
                // A single RrRecord is refilled from each record's compressed data instead of
                // allocating one per record.
                RrRecord rr = new RrRecord();
                // ok is part of the loop condition, so the first write failure stops further
                // records from being written.
                for (int i = 0; ok && (i < records.size()); i++) {

                    rr.setFromCompressed(records.get(i).rrData);
                    if (rr.count > 0) {
                        try {

                            for (int b = 0; b < rr.count; b++) {

                                // Each RR value is written on its own line as plain text.
                                String line = rr.values[b] + "\n";
                                fp.write(line.getBytes());
                                count++;
                            }
                        } catch (IOException e) {
                            ok = false;
                            logger.error("File error : data", e);
                            String[] d = {"fi.getPath :"+ fi.getPath()};
                            d[0] = "count :" + count;
                            AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRrFile File error Data", d);
                        }

                    }
                }
            }

            if (fp != null) {
                try {

                    // Close is attempted even after a write error, and a failing close also makes
                    // the result false.
                    fp.close();
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error : close", e);
                    String[] d = {"fi.getPath :"+ fi.getPath()};
                    d[0] = "count :" + count;
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRrFile File error close", d);
                }
            }

            if (ok) {
                logger.debug("IppActivity saveRrFile count :{}", count);

                HashMap<String, String> eventValue = new HashMap<String, String>();
                eventValue.clear();
                eventValue.put("file", fi.getPath());
                eventValue.put("type", ".rr");
                eventValue.put("size", count + "");
                eventValue.put("sub_type", "");

                AnaliticsWrapper.logEvent("IppActivity saveFile", eventValue);
            }
            return ok;
        }
        return false;
    }

    /**
     * Writes the whole ride as a single RunKeeper activity. Returns false when there are no
     * records or no ride totals, and editMode leaves out pause detection.
     */
    public synchronized boolean saveRunKeeperJsonFile(File fi, boolean editMode) {
        if (records != null) {
            /*
             * RunKeeper format example: {
             * "type": "Cycling",
             * "equipment":"None",
             * "start_time": "Wed, 12 Mar 2014 06:21:32",
             * "heart_rate":[
             * {
             * "timestamp":10,
             * "heart_rate":90
             * }
             * ],
             * "path":[
             * {
             * "timestamp":10,
             * "altitude":72.829824,
             * "longitude":-31.384816,
             * "latitude":54.781441,
             * "type":"start"
             * }
             * ],
             * "total_calories":9940,
             * "notes":"Long ride Around the lake with ",
             * "secondary_type":"",
             * "average_heart_rate":169,
             * "total_distance":93230.83740234375,
             * "duration":30,
             * "detect_pauses": true
             * }
             */

            SimpleDateFormat runKDate = new SimpleDateFormat("EEE, dd MMMM yyyy HH:mm:ss", Locale.US);
            if (null == accDate) {
                logger.error("saveRunKeeperJsonFile mRideData null");
                AnaliticsWrapper.unexpectedNullHandeler("IppActivity", "mRideData", "saveRunKeeperJsonFile ride null", new String[] { "fi :" + fi.getName() });
                return false;
            }
            boolean ok = true;
            FileOutputStream fout = null;
            BufferedOutputStream bout = null;
            PrintWriter pw = null;
            if (fi != null) {
                try {
                    fout = new FileOutputStream(fi, false);
                    bout = new BufferedOutputStream(fout, 8192);

                    logger.debug("OpenRunKeeperJsonFile :{}", fi.getPath());
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRunKeeperJsonFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            if (ok) {
                pw = new PrintWriter(bout);
            }

            // No zone is set on runKDate, so the start time is written in the device's default
            // zone.
            String startTime = runKDate.format(accDate.getTime());
            int count = 0;
            if (pw != null) {

                logger.debug("activity = '{}'", accDate.category);
                String runKActivity = categoryToRunKeeperType(accDate.category);
                pw.format(Locale.US, "{\"type\": \"%s\",\n", runKActivity);
                // RunKeeper has no type for this category, so the raw category is kept as the
                // secondary type.
                if (runKActivity.equals("Other")) {
                    pw.format(Locale.US, "\"secondary_type\": \"%s\",\n", accDate.category);
                }
                pw.println("\"equipment\": \"None\",");
                pw.format(Locale.US, "\"start_time\": \"%s\",\n", startTime);
                pw.format(Locale.US, "\"total_distance\": %s,\n", accDate.distance.getDistance());
                pw.format(Locale.US, "\"duration\": %s,\n", accDate.rideTime.getTime());

                if (hasHeartRate) {
                    pw.format(Locale.US, "\"average_heart_rate\": %s,\n", accDate.getAverageHr().getRate());
                    pw.println("\"heart_rate\": [");
                    // count is reused as the loop index, so the logged size is records.size(), not
                    // the number of points written.
                    for (count = 0; count < records.size(); count++) {
                        RecordItem ri = records.get(count);
                        // The first and last records are always written, so the comma test on the
                        // next lines never leaves a trailing comma. Others are written only when
                        // moving, unless skipZeroSpeed is off.
                        if ((count == 0) || (count == (records.size() - 1)) || ((ri.speed > 0) || !IpBikeApplication.skipZeroSpeed)) {
                            pw.format(Locale.US, "{\"timestamp\": %s,", ri.timeStamp);
                            pw.format(Locale.US, "\"heart_rate\": %s}", ri.hr);
                            if (count < (records.size() - 1)) {
                                pw.println(",");
                            } else {
                                pw.println();
                            }
                        }

                    }
                    pw.println("],");
                }
                pw.format(Locale.US, "\"total_calories\": %s,\n", accDate.calories);
                pw.format(Locale.US, "\"notes\": \"%s\"\n", getJsonEscapedString(accDate.notes));
                // The optional blocks after notes open with their own leading comma, so the notes
                // line carries none and the object stays valid JSON whichever blocks are present.
                if (!noPath) {
                    pw.println(",\"path\": [");
                    for (count = 0; count < records.size(); count++) {
                        RecordItem ri = records.get(count);
                        if ((count == 0) || (count == (records.size() - 1)) || ((ri.speed > 0) || !IpBikeApplication.skipZeroSpeed)) {
                            pw.format(Locale.US, "{\"timestamp\": %s,", ri.timeStamp);
                            pw.format(Locale.US, "\"altitude\": %s,", ri.altitude);
                            // Coordinates are held as millionths of a degree. For example,
                            // 54781441 / 1E6 = 54.781441.
                            pw.format(Locale.US, "\"longitude\": %s,", ri.getLon() / 1E6);
                            pw.format(Locale.US, "\"latitude\": %s,", ri.getLat() / 1E6);
                            pw.format(Locale.US, "\"type\": \"%s\"}", (count == 0) ? "start" : ((count == (records.size() - 1)) ? "end" : "gps"));
                            if (count < (records.size() - 1)) {
                                pw.println(",");
                            } else {
                                pw.println();
                            }
                        }
                    }
                    pw.println("]");
                }

                // Pause detection is requested only for new uploads, not edits.
                if(!editMode) {
                    pw.format(Locale.US, ",\"detect_pauses\": %s\n", true);
                }
                pw.println("}");
                pw.close();
            }

            logger.debug("IppActivity saveRunKeeperJsonFile count :{}", count);

            HashMap<String, String> eventValue = new HashMap<String, String>();
            eventValue.clear();
            eventValue.put("file", fi.getPath());
            eventValue.put("type", ".json");
            eventValue.put("size", count + "");
            eventValue.put("sub_type", "RunKeeper");
            eventValue.put("edit", editMode + "");

            AnaliticsWrapper.logEvent("IppActivity saveFile", eventValue);
            return ok;
        }
        return false;
    }
    /**
     * Used to stream points as they are recorded to runkeeper.
     */
    synchronized public boolean saveRunKeeperLiveJsonFile(File fi) {
        // Without a record list nothing is written and false is returned.
        if (records != null) {
           /*
             * RunKeeper live format example: {
             * "heart_rate":[
             * {
             * "timestamp" : 30,
             * "heart_rate" : 172
             * }
             * ],
             * "path" : [
             * {
             * "timestamp" : 30,
             * "altitude" : 133.72,
             * "longitude" : -47,
             * "latitude" : 20.72,
             * "type" : "gps"
             * }
             * ]
             * }
             */
            int size = records.size();
            // sample interval so that at most about 65 points are sent, limited to 1..15
            int ofSize = size+64;
            // Ceiling division by 65 caps a post at about 65 sampled points. For example, 130
            // records give 194/65 = 2, and 1000 records give 1064/65 = 16, which is clamped to 15
            // below. An empty list gives 64/65 = 0, which is raised to 1.
            int interval = ofSize/65;

            if(interval<1) {
                interval=1;
            }
            if(interval>15) {
                interval=15;
            }

            boolean ok = true;
            FileOutputStream fout = null;
            BufferedOutputStream bout = null;
            PrintWriter pw = null;
            if (fi != null) {
                try {
                    fout = new FileOutputStream(fi, false);
                    bout = new BufferedOutputStream(fout, 1024);

                    logger.debug("saveRunKeeperLiveJsonFile :{}", fi.getName());
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRunKeeperLiveJsonFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            if (ok) {
                pw = new PrintWriter(bout);
            }

            int count = 0;
            if (pw != null) {

                pw.println("{");
                if (hasHeartRate) {
                    pw.println("\"heart_rate\": [");
                    // Heart rate and path use the same stride, so their samples line up by
                    // timestamp.
                    for (count = 0; count < size; count+=interval) {
                        RecordItem ri = records.get(count);
                        // The separator goes before every element except index 0, and index 0 is
                        // always the first one visited, so there is never a trailing comma.
                        if (count > 0) {
                            pw.print(",");
                        }
                        pw.format(Locale.US, "{\"timestamp\": %s,", ri.timeStamp);
                        pw.format(Locale.US, "\"heart_rate\": %s}", ri.hr);

                        pw.println();

                    }
                    pw.println("],");
                }

                {
                    pw.println("\"path\": [");
                    for (count = 0; count < size; count+=interval) {
                        RecordItem ri = records.get(count);
                        if (count > 0) {
                            pw.print(",");
                        }
                        pw.format(Locale.US, "{\"timestamp\": %s,", ri.timeStamp);
                        pw.format(Locale.US, "\"altitude\": %s,", ri.altitude);
                        pw.format(Locale.US, "\"longitude\": %s,", ri.getLon() / 1E6);
                        pw.format(Locale.US, "\"latitude\": %s,", ri.getLat() / 1E6);
                        pw.format(Locale.US, "\"type\": \"%s\"}", "gps");

                        pw.println();

                    }
                    // The path is the last member, so the array and the enclosing object are
                    // closed together.
                    pw.println("]}");
                }

                pw.close();

                synchronized(records) {
                    // Only the first size records, counted when this call began, are removed, so
                    // records appended since then stay for the next call. The skipped records
                    // between sampled points are dropped too. The list's own monitor is held so
                    // the removal and the new recordCount change together.
                    records.subList(0, size).clear();
                    recordCount = records.size();
                }
            }

            logger.debug("IppActivity saveRunKeeperLiveJsonFile size :{} interval :{}", size, interval);
            return ok;
        }
        return false;
    }
    /**
     * Writes the whole ride as a Strava JSON upload, with the token embedded in the body. Extra
     * per-point columns appear only for sensors the ride has.
     */
    synchronized public boolean saveStravaJsonFile(File fi, String authToken) {
        if (records != null) {
            /*
             * Strava format example: {
             * "token": "<access token>",
             * "activity_type": "Ride",
             * "activity_name": "Morning Ride",
             * "private": false,
             * "data_fields": ["time", "latitude", "longitude", "elevation", "hr"],
             * "points":
             * [
             * ["2014-06-04T19:40:13Z",45.000000,7.000000,75.8,75],
             * ["2014-06-04T19:40:14Z",45.000063,7.000174,75.59,78]
             * ]
             * }
             */

            SimpleDateFormat stravaDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Times are formatted in UTC, so the literal 'Z' in the pattern is accurate.
            stravaDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (null == accDate) {
                logger.error("saveStravaJsonFile mRideData null");
                AnaliticsWrapper.unexpectedNullHandeler("IppActivity", "mRideData", "saveStravaJsonFile ride null", new String[] { "fi :" + fi.getName() });
                return false;
            }
            boolean ok = true;
            FileOutputStream fout = null;
            BufferedOutputStream bout = null;
            PrintWriter pw = null;
            if (fi != null) {
                try {
                    fout = new FileOutputStream(fi, false);
                    bout = new BufferedOutputStream(fout, 8192);

                    logger.debug("OpenLoggingFile :{}", fi.getPath());
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveStravaJsonFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            if (ok) {
                pw = new PrintWriter(bout);
            }

            long startTime = accDate.getTime();
            int count = 0;
            if (pw != null) {

                pw.format(Locale.US, "{\"token\": \"%s\",\n", authToken);
                String stravaActivity = categoryToStravaType(accDate.category);
                logger.debug("activity = '{}' maps to :{}", accDate.category, stravaActivity);
                pw.format(Locale.US, "\"activity_type\": \"%s\",\n", stravaActivity);
                pw.format(Locale.US, "\"activity_name\": \"%s\",\n", accDate.getName());
                pw.format(Locale.US, "\"note\": \"%s\",\n", getJsonEscapedString(accDate.notes));
                pw.println("\"device\": \"IpBike\",");

                // The order of names here must match the order of values written per point below,
                // and both are gated by the same has flags.
                pw.print("\"data_fields\": [\"time\", \"latitude\", \"longitude\", \"elevation\"");
                if (hasHeartRate) {
                    pw.print(",\"heartrate\"");
                }
                if (hasCadence) {
                    pw.print(",\"cadence\"");
                }
                if (hasPower) {
                    pw.print(",\"watts\"");
                }
                pw.println("],");
                pw.println("\"points\": [");
                for (count = 0; count < records.size(); count++) {
                    RecordItem ri = records.get(count);
                    // Timestamps are seconds from the ride start, while the start is in
                    // milliseconds. For example, a timestamp of 10 becomes start + 10000 ms.
                    long time = ri.getTimeStamp() * 1000;
                    time += startTime;
                    Date date = new Date(time);
                    pw.format(Locale.US, "[\"%s\",", stravaDate.format(date));
                    pw.format(Locale.US, "%s,", ri.getLat() / 1E6);
                    pw.format(Locale.US, "%s,", ri.getLon() / 1E6);
                    pw.format(Locale.US, "%s", ri.getAltitude());
                    if (hasHeartRate) {
                        pw.format(Locale.US, ",%s", ri.getHr());
                    }
                    if (hasCadence) {
                        pw.format(Locale.US, ",%s", ri.getCadence());
                    }
                    if (hasPower) {
                        pw.format(Locale.US, ",%s", ri.getPower());
                    }
                    if (count < (records.size() - 1)) {
                        pw.println("],");
                    } else {
                        pw.println("]");
                    }
                }
                pw.println("]");
                pw.println("}");
                pw.close();
            }

            logger.debug("IppActivity saveStravaJsonFile count :{}", count);

            HashMap<String, String> eventValue = new HashMap<String, String>();
            eventValue.clear();
            eventValue.put("file", fi.getPath());
            eventValue.put("type", ".json");
            eventValue.put("size", count + "");
            eventValue.put("sub_type", "Strava");

            AnaliticsWrapper.logEvent("IppActivity saveFile", eventValue);
            return ok;
        }
        return false;
    }

    /**
     * Writes the ride as a TCX activity, split into laps when lap data covers the whole ride.
     * pressure only changes the creator name.
     */
    synchronized public boolean saveTcxTrackFile(File fi, Context c, boolean pressure) {
        // A TCX file needs at least one record. The other exporters accept an empty list.
        if ((records != null) && (records.size() > 0)) {
            SimpleDateFormat tcxDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            tcxDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (null == accDate) {
                logger.error("saveTcxTrackFile mRideData null");
                AnaliticsWrapper.unexpectedNullHandeler("IppActivity", "mRideData", "saveTcxTrackFile ride null", new String[] { "fi :" + fi.getName() });
                return false;
            }
            boolean ok = true;
            FileOutputStream fout = null;
            BufferedOutputStream bout = null;
            PrintWriter pw = null;
            if (fi != null) {
                try {
                    fout = new FileOutputStream(fi, false);
                    bout = new BufferedOutputStream(fout, 8192);

                    logger.debug("OpenLoggingFile :{}", fi.getPath());
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveTcxFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            if (ok) {
                pw = new PrintWriter(bout);
            }

            String startTime = tcxDate.format(accDate.getTime());
            int count = 0;
            if (pw != null) {

                String Encoding = Charset.defaultCharset().name();
                // The declared encoding is the platform default, which is also the charset a
                // PrintWriter over a byte stream uses, so the declaration matches the bytes.
                pw.format(Locale.US, "<?xml version=\"1.0\" encoding=\"%s\" standalone=\"no\" ?>\n", Encoding);
                pw.println("<TrainingCenterDatabase");
                pw.print("xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 ");
                pw.println("http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\"");
                pw.println("xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"");
                pw.println("xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"");
                pw.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

                pw.println("<Activities>");
                pw.format(Locale.US, "<Activity Sport=\"%s\">\n", categoryToTcxSport(accDate.category));
                pw.format(Locale.US, "<Id>%s</Id>\n", startTime);
                // for each lap do TcxLap
                if(validateLapsDataHasAllRecords(false)&& (lapCursor!=null)&&(lapCursor.getCount()>1)) {
                    for(int i = 0; i<lapCursor.getCount(); i++) {
                        // Column 0 of the current row is read as the lap id, then the cursor is
                        // advanced at the end of the pass, so the cursor must start on its first
                        // row.
                        long id = lapCursor.getLong(0);
                        Uri lap = ContentUris.withAppendedId(IpBikeDbProvider.LAP_CONTENT_URI, id);
                        BikeAccDate ride = new BikeAccDate(application, application,lap);
                        // Laps holding no records are left out rather than written empty.
                        if(ride.endRecord > ride.startRecord) {
                            doTcxLap(pw,ride);
                        }
                        lapCursor.moveToNext();
                    }
                } else {
                    doTcxLap(pw,accDate);
                }
                // Laps are released after writing, whichever branch ran.
                freeLaps();

                pw.format(Locale.US, "<Notes>%s</Notes>\n", getXmlEscapedString(accDate.notes));
                pw.print("<Creator xsi:type=\"Device_t\">");
                if (pressure) {
                    pw.format(Locale.US, "<Name>IpBike with barometer</Name>\n");
                } else {
                    // Without a barometer, the device model names the creator.
                    pw.format(Locale.US, "<Name>IpBike running on %s</Name>\n", Build.MODEL);
                }
                pw.println("<UnitId>0</UnitId>");
                pw.println("<ProductID>0</ProductID>");
                // The version is written twice, in Creator here and again in the Author build
                // block.
                writeTcxVersion(pw,c);
                pw.println("</Creator>");
                pw.println("</Activity>");
                pw.println("</Activities>");

                pw.println("<Author xsi:type=\"Application_t\">");
                pw.format(Locale.US, "<Name>IpBike by appmaker.example</Name>\n");
                pw.println("<Build>");
                writeTcxVersion(pw,c);
                pw.format(Locale.US, "<Type>%s</Type>\n", "Release");
                pw.println("</Build>");
                pw.format(Locale.US, "<LangID>%s</LangID>\n", Locale.getDefault().getLanguage());
                pw.println("<PartNumber>000-00000-00</PartNumber>");
                pw.println("</Author>");

                pw.println("</TrainingCenterDatabase>");

                pw.close();
            }

            logger.debug("IppActivity saveTcxFile count :{}", count);

            HashMap<String, String> eventValue = new HashMap<String, String>();
            eventValue.clear();
            eventValue.put("file", fi.getPath());
            eventValue.put("type", ".tcx");
            eventValue.put("size", count + "");
            eventValue.put("sub_type", "");

            AnaliticsWrapper.logEvent("IppActivity saveFile", eventValue);
            return ok;
        }
        return false;
    }

    public void setFile(File fi) {
        file = fi;
    }

    public void setGotLocations(boolean got) {
        this.gotLocations = got;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public void splitRide(int startIndex, int endIndex, boolean apply) {
        trimSplitRoute(startIndex, endIndex, false, false, apply);
    }
}
