package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.utils.AnaliticsWrapper;

import activity.ActivityData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date formats in this class are built without an explicit locale.
 */
@SuppressLint("SimpleDateFormat")
public class IppActivity implements ActivityData {

    static final Logger logger = LoggerFactory.getLogger(IppActivity.class);
    private static final String[] SKI_TYPES = {"alpine", "nordic", "roller", "snowboard"};
    private static final String[] CYCLING_NAMES = {"ride", "bike", "biking", "cycle", "cycling", "Rennrad fahren", "ciclismo",
            "\u587e\u621a\u9069\u5143", "bicicleta de estrada",
            "\u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434", "V\u00e9lo route"};

    int currentIndex;
    int recordCount;

    boolean hasPosition;
    boolean hasHeartRate;
    boolean hasCadence;
    boolean hasTemperature;
    boolean hasTorqueEffectiveness;
    public IpBikeApplication application;

    ArrayList waypoints = null;

    /** Storage for the activity records.*/
    ArrayList records = null;
    RecordItem firstRecord = null;
    RecordItem lastRecord = null;

    /** the activity record in our database */
    BikeAccDate accDate = null;
    /** Cursor to the laps in the database */
    Cursor lapCursor = null;
    /** the file to save to */
    File file = null;
    /** flag set when created for a file that is not there */
    public boolean modified;

    int badDataCount = 0;

    int autoPauseCount = 0;

    int currentLapIndex = -1;

    long startTime = 0l;

    /**
     * @param fi the .ipp file to load from
     * @param uri optional db uri may be null
     * @param app the application
     */
    public IppActivity(File fi,Uri uri, IpBikeApplication app) {
        application = app;
        // State is reset before anything is loaded, so a missing file leaves an empty activity.
        reset();
        if (uri != null) {
            accDate = new BikeAccDate(application, application, uri);
        }
        if (fi.exists()) {
            loadFromFile(fi);
            // check if we have to reverse the activity
            reverseCheck();
            checkGotFields();
        } else {
            logger.error("IppActivity trying to create from file that is not there.");
            // A file that does not exist is marked modified, so the activity is seen as unsaved.
            modified = true;
        }
    }

    /**
     * Save the activity to its own file.
     */
    public void saveIppFile() {
        // This writes back to the file the activity was loaded from.
        saveIppFile( file);
    }

    /**
     * This opens the stream through the content resolver and names the gpx after the file's
     * display name. A null uri or an IOException gives false.
     */
    public synchronized boolean saveGpsTrackFile(Uri uri) {
        // asume we have write permissions to the file and dir if we do not they will be catched.
        boolean worked = false;
        if (uri == null) {
            return false;
        }
        String name = "";
        try {
            OutputStream output = application.getContentResolver().openOutputStream(uri);
            name = FileSelector.getSAFName(application,uri);
            worked = saveGpsTrackFileQuick(output,false,name);
        } catch (IOException e) {
            logger.error("saveGpsTrackFile error :{}", name,e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveGpsTrackFile", new String[] {
                    "fi :" + name });
        }
        return worked;
    }

    /**
     * Save out a gpx file to the given stream.
     * @param with_barometer if the altitude is from a barometer
     */
    public synchronized boolean saveGpsTrackFileQuick(OutputStream output,boolean with_barometer,String name) {
        boolean worked = true;
        int count = 0;
        // With no records loaded, nothing is written and false is returned.
        if (records != null) {
            // The 'Z' in the pattern is a literal, so the time zone must be set to UTC on the next
            // line for the suffix to be true.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // yyyy-mm-ddThh:mm:ss[Z|(+|-)hh:mm]
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            RecordItem rec;
            PrintWriter outwriter = null;

            // A null stream leaves outwriter null. No XML is written, but worked stays true and
            // the event is logged with a count of 0.
            if (output != null) {
                outwriter = new PrintWriter(output);
            }
            if (outwriter != null) {
                // okay start writing the gpx file
                outwriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
                if (with_barometer) {
                    // The creator attribute records whether the elevation values came from a
                    // barometer.
                    outwriter.println("<gpx version=\"1.1\"   creator=\"IpBike with Barometer\"");
                } else {
                    outwriter.println("<gpx version=\"1.1\"   creator=\"IpBike\" ");
                }
                outwriter.println("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1/gpx.xsd ");
                outwriter.println("http://www.garmin.com/xmlschemas/GpxExtensions/v3 ");
                outwriter.println("http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd ");
                outwriter.println("http://www.garmin.com/xmlschemas/TrackPointExtension/v1 ");
                outwriter.println("http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\"");
                outwriter.println("xmlns=\"http://www.topografix.com/GPX/1/1\" ");
                outwriter.println("xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" ");
                outwriter.println("xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" ");
                outwriter.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" >");
                outwriter.println("<metadata>");
                outwriter.println("<name>" + name + "</name>");
                outwriter.println("<time>" + dateFormat.format(new Date(System.currentTimeMillis())) + "</time>");
                if (accDate != null) {
                    outwriter.println("<desc>" + getXmlEscapedString(accDate.description) + "</desc>");
                }
                outwriter.println("</metadata>");
                if (IpBikeApplication.gpxAddLaps) {
                    long startTime;
                    if (accDate != null) {
                        startTime = accDate.getTime();
                    } else {
                        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        startTime = 0;
                        try {
                            Date tmp_date = sdf.parse("2000-01-01 00:00:00");
                            startTime = tmp_date.getTime();
                        } catch (ParseException e) {
                        }
                    }

                    getLaps();
                    if (lapCursor != null) {
                        // Lap waypoints are written only when there are at least two laps.
                        if (lapCursor.getCount() > 1) {
                            for (int i = 0; i < lapCursor.getCount(); i++) {

                                // This reads column 0 of the current cursor row as the lap id. The
                                // moveToNext at the end of each pass advances to the next row.
                                long lapID = lapCursor.getLong(0);
                                Uri rowuri = ContentUris.withAppendedId(IpBikeDbProvider.LAPS_URI, lapID);
                                BikeAccDate lapDate = new BikeAccDate(application, application, rowuri);
                                // A lap's record index past the end of the records is clamped to
                                // the last record.
                                int key_damit = lapDate.recordIndex;
                                if (key_damit >= records.size()) {
                                    key_damit = records.size() - 1;
                                }
                                rec = (RecordItem)records.get(key_damit);

                                outwriter.println("<wpt lat=\"" + (double)rec.getLat() / 1000000.0 + "\" lon=\"" + (double)rec.getLon() / 1000000.0 + "\">");

                                // Record timestamps are seconds from the activity start, while
                                // startTime is in milliseconds. For example, a record at 90 s lies
                                // startTime + 90000 ms into the activity.
                                long temp_time = startTime + rec.getTimeStamp() * 1000;
                                outwriter.println("<time>" + dateFormat.format(new Date(temp_time)) + "</time>");
                                outwriter.println("<ele>" + rec.getAltitude() + "</ele>");
                                outwriter.println("<name>lap_" + i + "</name>");
                                outwriter.println("<desc>" + getXmlEscapedString(lapDate.getSummary()) + "</desc>");
                                outwriter.println("<type>lap</type>");
                                outwriter.println("</wpt>");

                                lapCursor.moveToNext();
                            }
                        }
                    }

                    // The lap cursor is released once the waypoints are written, whether or not
                    // any were output.
                    freeLaps();
                }
                outwriter.println("<trk>");
                outwriter.println("  <name>" + name + "</name>");
                if (accDate != null) {
                    outwriter.println("  <desc>" + getXmlEscapedString(accDate.description) + "</desc>");
                }
                outwriter.println("<trkseg>");
                logger.trace("Writing tag to .gpx");
            }

            // Without a database record, the base time is midnight on 2000-01-01. That string is
            // parsed in the device's default time zone, because this format has no zone set, and
            // is then written out as UTC.
            long startTime;
            if (accDate != null) {
                startTime = accDate.getTime();
            } else {
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                startTime = 0;
                try {
                    Date tmp_date = sdf.parse("2000-01-01 00:00:00");
                    startTime = tmp_date.getTime();
                } catch (ParseException e) {
                }
            }

            if (outwriter != null) {
                // Now write track points
                for (count = 0; count < records.size(); count++) {
                    rec = (RecordItem) records.get(count);
                    // Lat and lon are stored as integer millionths of a degree, so 51500000
                    // becomes 51.500000. Locale.US keeps '.' as the decimal separator on devices
                    // whose locale uses ','.
                    outwriter.format(Locale.US, "<trkpt lat=\"%f\" lon=\"%f\">\n", (double) rec.getLat() / 1000000.0, (double) rec.getLon() / 1000000.0);

                    long temp_time = startTime + rec.getTimeStamp() * 1000;
                    outwriter.format(Locale.US, "<time>%s</time>\n", dateFormat.format(new Date(temp_time)));
                    // Locale.US keeps the '.' decimal separator in altitude and temperature.
                    outwriter.format(Locale.US, "<ele>%.1f</ele>\n", rec.getAltitude());
                    // The point name comes from the record timestamp, not the loop index.
                    outwriter.format(Locale.US, "<name>wp_%d</name>\n", rec.getTimeStamp());

                    // The has* flags apply to the whole activity. Every track point therefore gets
                    // the same set of extension fields, or none at all.
                    if (hasHeartRate | hasCadence | hasTemperature) {
                        outwriter.println("<extensions>");
                        outwriter.println("<gpxtpx:TrackPointExtension>");
                        if (hasHeartRate) {
                            outwriter.format(Locale.US, "<gpxtpx:hr>%d</gpxtpx:hr>\n", rec.getHr());
                        }
                        if (hasCadence) {
                            outwriter.format(Locale.US, "<gpxtpx:cad>%d</gpxtpx:cad>\n", rec.getCadence());
                        }
                        if (hasTemperature) {
                            outwriter.format(Locale.US, "<gpxtpx:atemp>%.1f</gpxtpx:atemp>\n", rec.getTemp());
                        }
                        outwriter.println("</gpxtpx:TrackPointExtension>");
                        outwriter.println("</extensions>");
                    }
                    outwriter.println("</trkpt>");
                }
                // PrintWriter does not throw IOException, so only output.close() can reach this
                // catch.
                try {
                    outwriter.println("</trkseg>");
                    outwriter.println("</trk>");
                    outwriter.println("</gpx>");
                    outwriter.close();
                    output.close();
                } catch (IOException e) {
                    logger.error("File error : close", e);
                    String[] details = { "fi.getPath :" + name };
                    details[0] = "count :" + count;
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveGpxFile File error close", details);
                    worked = false;
                }
            }

            if (worked) {
                logger.info("IppActivity saveGpsTrackFileQuick count :{}", count);
                HashMap<String, String> event = new HashMap<String, String>();
                event.clear();
                event.put("file", name);
                event.put("type", ".gpx");
                event.put("size", "" + count);
                event.put("sub_type", "track");
                AnaliticsWrapper.logEvent("IppActivity saveFile", event);
            }
            return worked;
        }
        return false;
    }

}
