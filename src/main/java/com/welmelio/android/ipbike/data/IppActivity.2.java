package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import com.welmelio.android.ipbike.IpBikeApplication;

import data.ActivityData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Suppresses the Android lint warning for SimpleDateFormat built without an explicit Locale. The
 * patterns used here are numeric with literal separators.
 */
@SuppressLint("SimpleDateFormat")
public class IppActivity implements ActivityData {
    static final Logger logger = LoggerFactory.getLogger(IppActivity.class);

    /**
     * Some names, such as snowshoe and treadmill, appear in more than one list, so one name can
     * match several groups.
     */
    private static final String[] RUNNING_ACTIVITY_NAMES = { "hashing", "hills", "intervals", "orienteering", "race", "road", "snowshoe",
            "speed", "stair", "track", "trail", "treadmill" };

    private static final String[] WALKING_ACTIVITY_NAMES = { "geocaching", "hiking", "nordic", "photography", "snowshoe", "treadmill" };

    private static final String[] CARDIO_MACHINE_ACTIVITY_NAMES = { "aerobics", "elliptical", "plyometrics", "rowing machine", "spinning", "stair climber", "stationary bike", "strength",
            "stretching", "treadmill", "yoga"};

    private static final String[] cyclingKeywords2 = { "ride", "bike", "biking", "cycle", "cycling",  "Rennrad fahren",
            "ciclismo", "\u587e\u621a\u9069\u5143", "bicicleta de estrada", "велосипед", "Vélo route" };

    private static final String[] TRACK_CYCLING_ACTIVITY_NAMES = { "track cycling" };

    private static final String[] FLEXIBILITY_ACTIVITY_NAMES = { "flexibility training", "flexibility" };

    boolean hasPosition;
    boolean hasHeartRate;
    boolean hasCadence;
    boolean hasPedalBalance;

    int recordCount;
    boolean loading;

    public IpBikeApplication application;

    ArrayList waypoints;

    ArrayList records;
    RecordItem firstRecord;
    RecordItem lastRecord;

    BikeAccDate accDate;
    File file;

    /**
     * Reads a GPX file into records and waypoints. Track points take priority over route points.
     * The loading flag is true only while this method runs.
     */
    private void LoadGpx(File file) {

        loading = true;
        this.file = file;

        records = new ArrayList(100);
        XmlPullParserFactory pullParserFactory;
        XmlPullParser parser;

        FileInputStream in_s = null;
        // Set only once more than one record has been loaded.
        boolean ok = false;
        // record the next point is compared with, and the last one accepted
        RecordItem prevRecord = null;
        RecordItem lastRecord = null;

        try {

            // The initial values act as "not seen" markers. Elevation is tested against -9999 for
            // waypoints and -99999 for records, temperature against -999, and hr and cadence
            // against 0.
            double this_ele = -100000.0;
            double this_lat = -1.0;
            double this_lon = -1.0;
            double this_hr = -1.0;
            double this_cadence = -1.0;
            double this_temp = -999.0;
            double route_distance = 0.0;
            String this_name = null;
            String this_desc = null;
            String this_cmt = null;
            String this_sym = null;
            String this_type = null;
            long this_time = -1;
            long start_time = -1;
            GeoPoint last_geo_point = null;
            // Parser states: 0 outside gpx, 1 inside gpx, 2 in trk, 3 in rte, 4 in trkpt, 5 in
            // rtept, 6 in wpt. Elements are only recognised in the state that expects them.
            int gpx_state = 0;
            boolean seen_route = false;
            int bad_count = 0;
            boolean is_track = false;
            int pt_count = 0;

            logger.debug("LoadGpx {}",file.getAbsolutePath());
            pullParserFactory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name without its prefix, so extension
            // elements such as a prefixed hr, cad or atemp still match the plain names below.
            pullParserFactory.setNamespaceAware(true);
            parser = pullParserFactory.newPullParser();
            in_s = new FileInputStream(file);
            // The 8 KiB buffer wraps the file stream. A null encoding lets the parser take it from
            // the XML declaration.
            parser.setInput(new BufferedInputStream(in_s, 8 * 1024), null);

            int eventType = parser.getEventType();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));

            while (eventType != XmlPullParser.END_DOCUMENT) {
                RecordItem rec;
                String tag;
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    switch (gpx_state) {
                        case 0:
                            // look for gpx
                            if ((tag.compareTo("gpx") == 0)) {
                                // found
                                logger.info("LoadGpx :GPX");
                                gpx_state = 1;
                            } else {
                                logger.warn("UNKNOWEN START_TAG unknown {}", tag);
                            }
                            break;
                        case 1:
                            // look for trk, rte or wpt
                            if ((tag.compareTo("trk") == 0)) {
                                // found
                                if (seen_route) {
                                    logger.info("load gpx seen route now getting track for {}",file.getName());
                                    reset();
                                    records = new ArrayList(100);
                                    seen_route = false;
                                }
                                gpx_state = 2;
                            } else if ((tag.compareTo("rte") == 0) && (!is_track)) {
                                // found
                                gpx_state = 3;
                            } else if ((tag.compareTo("wpt") == 0)) {
                                // wpt
                                try {
                                    // If lat or lon is missing or not numeric, the previous value
                                    // is kept (initially -1) and the waypoint is still added.
                                    this_lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                                    this_lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                                } catch (NumberFormatException e) {
                                } catch (NullPointerException e) {
                                }
                                // Waypoint text fields are cleared at each wpt start so one
                                // waypoint's name or comment is never copied to the next.
                                gpx_state = 6;
                                this_desc = null;
                                this_sym = null;
                                this_type = null;
                                this_name = null;
                                this_cmt = null;
                            } else {
                                logger.debug("GPX START_TAG unknown {}", tag);
                            }
                            break;
                        case 2:
                            // trk
                            if ((tag.compareTo("trkpt") == 0)) {
                                // trkpt
                                try {
                                    // A missing or unparsable lat/lon leaves the previous point's
                                    // coordinates in place rather than skipping the point.
                                    this_lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                                    this_lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                                } catch (NumberFormatException e) {
                                } catch (NullPointerException e) {
                                }
                                gpx_state = 4;
                            } else if ((tag.compareTo("name") == 0)) {
                                // name
                                String name = null;
                                // Text is read only if it directly follows the start tag. An empty
                                // element leaves the name unchanged.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    name = parser.getText();
                                    if (name != null) {
                                        logger.info("LoadGpx Name '{}'", name);
                                        // accDate may be null, in which case the name is only
                                        // logged.
                                        if (accDate != null) {
                                            accDate.setName(name);
                                        }
                                    }

                                }

                            } else if ((tag.compareTo("desc") == 0)) {
                                String desc = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    desc = parser.getText();
                                    if (desc != null) {
                                        logger.info("LoadGpx Desc '{}'", desc);
                                        if (accDate != null) {
                                            accDate.description = desc;
                                        }
                                    }

                                }

                            }
                            break;
                        case 3:
                            // rte
                            if ((tag.compareTo("rtept") == 0) || (tag.compareTo("gpxx:rpt") == 0) || (tag.compareTo("rpt") == 0)) {
                                // rtept
                                try {
                                    this_lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                                    this_lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                                } catch (NumberFormatException e) {
                                } catch (NullPointerException e) {
                                }
                                gpx_state = 5;
                            } else if ((tag.compareTo("name") == 0)) {
                                String name = null;
                                // name
                                if (parser.next() == XmlPullParser.TEXT) {
                                    name = parser.getText();
                                    if (name != null) {
                                        logger.info("LoadGpx Name {}", name);
                                        if (accDate != null) {
                                            accDate.setName(name);
                                        }
                                    }

                                }

                            } else if ((tag.compareTo("desc") == 0)) {
                                String desc = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    desc = parser.getText();
                                    if (desc != null) {
                                        logger.info("LoadGpx Desc {}", desc);
                                        if (accDate != null) {
                                            accDate.description = desc;
                                        }
                                    }

                                }

                            }
                            break;
                        case 4:
                            // trkpt
                        case 5: {
                            // rtept
                            String data = "";
                            if ((tag.compareTo("ele") == 0)) {
                                // ele
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_ele = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    // bad_count grows on every problem, but only the first 20 are
                                    // logged, which keeps a badly broken file from flooding the
                                    // log.
                                    if (bad_count < 20) {
                                        logger.error("ParseException with ele '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with ele '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            } else if ((tag.compareTo("time") == 0)) {
                                // time
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            boolean have_ms = false;
                                            // A time with a fractional part needs the millisecond
                                            // pattern. Both patterns want a literal Z in UTC, so
                                            // times with a numeric offset throw ParseException and
                                            // are counted as bad.
                                            have_ms = data.contains(".");
                                            if (have_ms) {
                                                Date dateTime = null;
                                                dateTime = dateFormat2.parse(data);
                                                this_time = dateTime.getTime();
                                            } else {
                                                Date dateTime = null;
                                                dateTime = dateFormat.parse(data);
                                                this_time = dateTime.getTime();
                                            }
                                            // The first time parsed fixes start_time and the
                                            // activity date. Every later record time is relative
                                            // to it.
                                            if (start_time < 0) {
                                                logger.info("Setting start_time :{} from '{}'", this_time, data);
                                                if (accDate != null) {
                                                    accDate.setDate(this_time);
                                                    logger.info("mRideData start_time :{}", accDate.date);
                                                }
                                                start_time = this_time;
                                            }

                                        }
                                    }
                                } catch (ParseException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with time '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with time '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            } else if ((tag.compareTo("hr") == 0)) {
                                // hr
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_hr = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with hr '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with hr '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            } else if ((tag.compareTo("cad") == 0)) {
                                // cad
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_cadence = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with cad '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with cad '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            } else if ((tag.compareTo("atemp") == 0)) {
                                // temp
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_temp = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with temp '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with temp '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            }

                            break;
                        }
                        case 6:
                            // wpt
                            if ((tag.compareTo("name") == 0)) {
                                String name = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    name = parser.getText();
                                    if (name != null) {
                                        this_name = name;
                                    }
                                }
                            } else if ((tag.compareTo("desc") == 0)) {
                                String desc = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    desc = parser.getText();
                                    if (desc != null) {
                                        this_desc = desc;
                                    }
                                }
                            } else if ((tag.compareTo("cmt") == 0)) {
                                String cmt = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    cmt = parser.getText();
                                    if (cmt != null) {
                                        this_cmt = cmt;
                                    }
                                }
                            } else if ((tag.compareTo("sym") == 0)) {
                                String sym = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    sym = parser.getText();
                                    if (sym != null) {
                                        this_sym = sym;
                                    }
                                }
                            } else if ((tag.compareTo("type") == 0)) {
                                String type = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    type = parser.getText();
                                    if (type != null) {
                                        this_type = type;
                                    }
                                }
                            } else if ((tag.compareTo("ele") == 0)) {
                                // ele
                                String data = "";
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_ele = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with ele '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            }
                            break;
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    tag = parser.getName();
                    boolean add_wpt = false;
                    boolean add = false;
                    switch (gpx_state) {
                        case 1:
                            // end of gpx
                            if (tag.compareTo("gpx") == 0) {
                                logger.debug("LoadGpx :UNKNOWEN");
                                gpx_state = 0;
                            }
                            break;
                        case 2:
                            // end of trk
                            if (tag.compareTo("trk") == 0) {
                                logger.debug("LoadGpx :GPX");
                                gpx_state = 1;
                                is_track = true;
                            }
                            break;
                        case 3:
                            // end of rte, then also checks for a trkpt end
                            if (tag.compareTo("rte") == 0) {
                                logger.debug("LoadGpx :GPX");
                                gpx_state = 1;
                                seen_route = true;
                            }
                        case 4:
                            // trkpt
                            if (tag.compareTo("trkpt") == 0) {
                                add = true;
                                gpx_state = 2;
                            }
                            break;
                        case 5:
                            // rtept
                            if ((tag.compareTo("rtept") == 0) || (tag.compareTo("gpxx:rpt") == 0)) {
                                add = true;
                                gpx_state = 3;
                            }
                            break;
                        case 6:
                            // wpt
                            if (tag.compareTo("wpt") == 0) {
                                add_wpt = true;
                                gpx_state = 1;
                            }
                            break;
                        default:
                            break;
                    }

                    // Waypoints are collected whether or not any track or route points exist. The
                    // list is created on the first one.
                    if (add_wpt) {
                        if (waypoints == null) {
                            waypoints = new ArrayList(10);
                        }
                        GpxWayPoint wp = new GpxWayPoint(this_lat,this_lon);

                        // Elevation is set only if the waypoint had a parsable ele, since the
                        // marker value is far below -9999.
                        if (this_ele > -9999) {
                            wp.setmElev(this_ele);
                        }
                        if (this_name != null) {
                            wp.setmName(this_name);
                        }
                        if (this_desc != null) {
                            wp.setmDescription(this_desc);
                        }
                        if (this_cmt != null) {
                            wp.setmComent(this_cmt);
                        }
                        if (this_sym != null) {
                            wp.setmSym(this_sym);
                        }
                        if (this_type != null) {
                            wp.setmType(this_type);
                        }
                        waypoints.add(wp);
                    }

                    if (add) {
                        pt_count++;
                        // Degrees become integer microdegrees, truncated toward zero. For example,
                        // 51.5 gives 51500000 and -0.1234567 gives -123456.
                        int lat = (int) (this_lat * 1000000);
                        int lon = (int) (this_lon * 1000000);

                        rec = new RecordItem();

                        rec.setLat(lat);
                        rec.setLon(lon);

                        // For the first point, prevRecord is the new record itself. Its time
                        // becomes its own previous value plus 1, and delta_t below is 0, so its
                        // speed is 0.
                        if (lastRecord == null) {
                            prevRecord = rec;
                            lastRecord = rec;
                        }

                        if (this_time > 0) {
                            long t = this_time - start_time;
                            if (t > 0) {
                                rec.setTimeStamp((int) (t / 1000));
                                // Seconds are measured from the first parsed time. A point that
                                // goes backwards or jumps more than 604800 s (7 × 24 × 3600, one
                                // week) is placed 1 s after the previous record instead, so
                                // timestamps never decrease.
                                if ((rec.getTimeStamp() < prevRecord.getTimeStamp()) || ((rec.getTimeStamp() - prevRecord.getTimeStamp()) > 604800)) {
                                    rec.setTimeStamp(prevRecord.timeStamp + 1);
                                }
                            } else {
                                rec.setTimeStamp(prevRecord.timeStamp + 1);
                            }
                        } else {
                            rec.setTimeStamp(prevRecord.timeStamp + 1);
                        }
                        if (this_ele > -99999) {
                            rec.setAltitude((float) this_ele);
                        } else {
                            rec.setAltitude(prevRecord.altitude);
                        }

                        if (this_hr > 0) {
                            rec.setHr((short) this_hr);
                        }
                        if (this_cadence > 0) {
                            rec.setCadence((short) this_cadence);
                        }

                        if (this_temp > -999) {
                            rec.setTemp((float) this_temp);
                        }

                        GeoPoint this_point = new GeoPoint(lat, lon);
                        // The first point is measured against itself, so its distance step is 0.
                        if (last_geo_point == null) {
                            last_geo_point = this_point;
                        }
                        // route_distance keeps the fraction. Each record stores the running total
                        // truncated to int.
                        double delta_d = this_point.d(last_geo_point);
                        route_distance = route_distance + delta_d;
                        rec.setDistance((int) route_distance);

                        // Speed is the distance step divided by whole seconds between records.
                        // When the step is 0 s, as for the first point or equal seconds, speed is
                        // set to 0 to avoid dividing by zero.
                        int delta_t = rec.timeStamp - prevRecord.timeStamp;
                        if (delta_t > 0) {
                            float speed = (float) (delta_d / delta_t);
                            rec.setSpeed(speed);
                        } else {
                            rec.setSpeed(0);
                        }

                        // The point is accepted only if checkAndAddMinDistance returns true. Only
                        // then do lastRecord and last_geo_point advance, so the next step is
                        // measured from the last accepted point.
                        if (checkAndAddMinDistance(rec, prevRecord, delta_d)) {
                            lastRecord = rec;
                            last_geo_point = this_point;
                        } else {
                            if (bad_count < 20) {
                                logger.error("checkAndAdd bad :{}", rec);
                            }
                            bad_count++;
                        }
                        // This logs whenever the list size is a multiple of 1024, including 0. It
                        // can repeat for the same size when points are rejected.
                        if ((records.size() & 1023) == 0) {
                            logger.info("LoadGpx {} :{}", records.size(), lastRecord);
                        }

                        // Only elevation, hr, cadence and time are cleared per point. lat, lon and
                        // temp carry over, so a point missing them keeps the previous point's
                        // values.
                        this_ele = -100000.0;
                        this_hr = -1.0;
                        this_cadence = -1.0;
                        this_time = -1;
                    }

                }
                eventType = parser.next();
                // prevRecord is resynced to the last accepted record after every parser event, so
                // rejected points are never used as the base for timestamps, altitude or speed.
                prevRecord = lastRecord;
            }

            int record_count = records.size();
            // The load succeeds only with at least two records. With zero or one record, or after
            // a parse or IO failure, ok stays false and reset() runs below.
            if (record_count > 1) {
                matchRecordsToWaypoints();
                ok = true;
                int max_name_n = 0;
                int max_cmt_n = 0;
                int max_desc_n = 0;
                logger.info("LoadGpx {} :{}", records.size(), lastRecord);
                logger.info("LoadGpx size {} pt_count {} '{}'", new Object[] { records.size(), pt_count, file.getAbsolutePath() });
                if ((waypoints != null) && (waypoints.size() > 0)) {
                    logger.info("LoadGpx have {} mWaypoints.", waypoints.size());

                    // The length scan is only run when waypoint logging is enabled, and it only
                    // feeds the log line.
                    if (IpBikeApplication.sLogWaypoints) {
                        for (int i = 0; i < waypoints.size(); i++) {
                            GpxWayPoint wp = (GpxWayPoint) waypoints.get(i);
                            logger.info("{} : {}", i, wp);
                            if ((wp.getmName() != null) && (wp.getmName().length() > max_name_n)) {
                                max_name_n = wp.getmName().length();
                            }
                            if ((wp.getmDescription() != null) && (wp.getmDescription().length() > max_desc_n)) {
                                max_desc_n = wp.getmDescription().length();
                            }
                            if ((wp.getmComent() != null) && (wp.getmComent().length() > max_cmt_n)) {
                                max_cmt_n = wp.getmComent().length();
                            }
                        }
                        logger.info("Max_name {} max_cmt {} max_desc {}", new Object[] { max_name_n, max_cmt_n, max_desc_n });
                    }
                }
            }

        } catch (XmlPullParserException e) {
            logger.info("Failed in parsing XML file :{}", file.getPath(), e);
        } catch (IOException e) {
            logger.info("Failed in parsing XML file :{}", file.getPath(), e);
        } finally {
            // The stream is closed whatever happened, including when parsing threw. A close
            // failure is only logged.
            if (in_s != null) {
                try {
                    in_s.close();
                } catch (IOException e) {
                    logger.error("IOError closing file", e);
                }
            }
        }

        // trimToSize releases the spare capacity from the initial 100 and any growth. recordCount
        // reflects the list as it stands after loading.
        if (records != null) {
            records.trimToSize();
            recordCount = records.size();
        } else {
            recordCount = 0;
        }
        loading = false;
        // On failure, reset() runs after recordCount has already been set from the partial list.
        if (!ok) {
            reset();
            logger.error("LoadGpx bad for file :{}", file.getPath());
        }
    }

}
