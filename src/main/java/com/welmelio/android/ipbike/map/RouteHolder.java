/*
 * Keeps a single track as a list of android Points, with latitude in x and longitude in y, both in
 * millionths of a degree. From that list it derives a bounding box, a running geodesic distance
 * and an estimated travel time. Points arrive through add, either directly, from a GPX or KML file
 * via LoadGpx, or from an activity's records via LoadIppAct. add drops points too close to the
 * last accepted one and forwards accepted points to whichever OSM or Google path overlay is
 * registered, and registering an overlay replays the stored points into it. The list is also the
 * lock used by clear, overlay registration and saveAs, which writes the points out as a GPX route;
 * two shared instances come from lazy static getters.
 */
package com.welmelio.android.ipbike.map;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;

import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.data.GpxWayPoint;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.routematch.RouteData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A holder class for a gps track. works with google and osm maps
 */
public class RouteHolder implements RouteData {
	/**
	 * Accepted points in arrival order; also the monitor held while the list is changed, replayed
	 * into an overlay or saved, and while the path overlay references are swapped.
	 */
	private ArrayList<Point> mRoute;
	/**
	 * Optional OSM path overlay; when set, add and clear mirror each change into it.
	 */
	private MyOsmPathOverlay mOverlay = null;
	/**
	 * Optional Google path overlay, kept in step with the list the same way as the OSM one.
	 */
	private MyGooglePathOverlay mGoogleOverlay = null;
	/**
	 * Waypoints taken from the last loaded activity, or null; Init and clear drop them.
	 */
	private ArrayList<GpxWayPoint> mWaypoints = null;
	/**
	 * Optional waypoint overlay, filled by registerWpOverlay and doWpOverlay.
	 */
	private MyOsmWaypointOverlay mOsmWaypoints = null;
	/**
	 * Last accepted point, the reference add measures each new point against; it starts at (0,0)
	 * after Init or clear, so a first point is only taken if it lies more than min_distance from
	 * (0,0).
	 */
	private Point mLast, mLastBut1;
    // in 1e6 degrees.
	private Point mMax, mMin;
    // in 1e6 degrees.
    private int min_distance= 150;
	/**
	 * Points refused by add since the last Init or clear; only reported in the LoadIppAct log
	 * line.
	 */
	private int mRejectedPoints;

    private static final Logger Logger = LoggerFactory.getLogger(RouteHolder.class);

    /**
     * Shared instances are created on first request, and each getter returns the same object on
     * every later call.
     */
    private static RouteHolder sDynamicData = null;
    private static RouteHolder sRouteData = null;

    public static RouteHolder getDynamicData() {
        if (sDynamicData == null) {
            sDynamicData = new RouteHolder();
        }
        return sDynamicData;
    }
    public static RouteHolder getRouteData() {
        if (sRouteData == null) {
            sRouteData = new RouteHolder();
        }
        return sRouteData;
    }

    /**
	 * makes a new empty RouteHolder
	 */
	public RouteHolder() {
		Init();
	}

    /**
     * Parser states for LoadGpx: UNKNOWEN until the root tag, GPX or KML inside it, and the other
     * four inside a track, route or line where points are read; each matching end tag returns one
     * level up.
     */
    private static final int UNKNOWEN = 0;
    private static final int GPX = 1;
    private static final int KML = 2;
    private static final int KML_LINSTRING = 3;
    private static final int KML_TRACK = 4;
    private static final int GPX_TRACK = 5;
    private static final int GPX_ROUTE = 6;
    /**
     * resets this object back to empty
     */
	public void Init(){
		// Init swaps in a new list object, so the monitor used by the synchronized blocks changes
		// too; clear instead empties the same list.
		mRoute = new ArrayList<Point>(1024);
		mRoute.clear();
        // On Lollipop and later the filter threshold drops from 150 to 15 microdegree units; on
        // older releases the current value is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            min_distance = 15 ;
        }
		mRejectedPoints = 0;
		mLast = new Point(0,0);
		mLastBut1 = new Point(0,0);
		// Bounds start inverted, with max below and min above any valid coordinate, so the first
		// accepted point sets both.
		mMax = new Point(-180000000,-90000000);
		mMin = new Point(180000000,90000000);
		mWaypoints = null;
		mOverlay = null;
		mGoogleOverlay = null;
		mOsmWaypoints = null;
	    mTotalDistance = 0.0;
	    mTotalTime = 0.0;
	    mPrev = null;
	    // Fixed assumed speed of about 6.67 m/s, used only to turn distance into mTotalTime.
	    mSpeed = 20000.0/3000.0; // in m/s
	}


    /**
     * adds points to the route from a gpx or kml file, clears the route if loading fails
     *
     * @param file
     */
    public void LoadGpx(File file) {
        // A null file returns without touching the route; otherwise points are appended to
        // whatever the route already holds.
        if (file == null) return;
        boolean success = false;
        FileInputStream inputStream = null;
        int section = UNKNOWEN;
        try {
            Logger.debug("LoadGpx {}",file.getAbsolutePath());
            // The pull parser is walked event by event with section as a small state machine, so
            // only tags nested in the expected place yield points.
            XmlPullParser myparser = XmlPullParserFactory.newInstance()
                    .newPullParser();

            inputStream = new FileInputStream(file);
            myparser.setInput(inputStream, null);
            int event = myparser.getEventType();

            // These flags let a GPX file with both a route and a track keep only the track: a
            // track start after a finished route clears the route, and a route start after a
            // finished track is ignored.
            boolean seenGpxRoute = false;
            boolean seenGpxTrack = false;

            while (event != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (event) {
                case XmlPullParser.START_TAG:
                    name = myparser.getName();
                    switch (section) {
                    case UNKNOWEN:
                        if (name.compareTo("gpx") == 0) {
                            Logger.debug("LoadGpx :GPX");
                            section = GPX;
                        }
                        else if (name.compareTo("kml") == 0) {
                            Logger.debug("LoadGpx :KML");
                            section = KML;
                        }
                        break;
                    case GPX:
                        // a track replaces any route already read, a route is ignored after a track
                        if (name.compareTo("trk") == 0) {
                            if (seenGpxRoute) {
                                Logger.info("load gpx seen route now getting track for {}", file.getName());
                                clear();
                                seenGpxRoute = false;
                            }
                            section = GPX_TRACK;
                        }
                        else if ((name.compareTo("rte") == 0) && !seenGpxTrack) {
                            section = GPX_ROUTE;
                        }
                        break;
                    case KML:
                        if (name.compareTo("LineString") == 0) {
                            Logger.debug("LoadGpx :KML_LINSTRING");
                            section = KML_LINSTRING;
                        }
                        else if (name.compareTo("gx:Track") == 0) {
                            Logger.debug("LoadGpx :KML_TRACK");
                            section = KML_TRACK;
                        }
                        break;
                    case KML_TRACK:
                        // gx:coord text holds space-separated longitude, latitude and optional
                        // altitude, so elements[1] is latitude; next() moves onto the text node,
                        // and the loop's own next() then carries on past it.
                        if (name.compareTo("gx:coord") == 0) {
                            String pos = null;
                            event = myparser.next();
                            pos = myparser.getText();
                            if (pos != null) {
                                String[] elements = pos.split("\\s");
                                if (elements.length >= 2) {
                                    try {
                                        // A value that does not parse as a number skips only this
                                        // point.
                                        add((int) (Double
                                                .parseDouble(elements[1]) * 1E6),
                                                (int) (Double
                                                        .parseDouble(elements[0]) * 1E6));
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        }
                        break;
                    case KML_LINSTRING:
                        if (name.compareTo("coordinates") == 0) {
                            String positions = null;
                            event = myparser.next();
                            positions = myparser.getText();
                            if (positions != null) {

                                // Trimming first keeps leading whitespace from producing an empty
                                // first token; any empty token left after splitting yields one
                                // element and fails the length check.
                                positions = positions.trim();
                                String[] pos = positions.split("\\s");
                                Logger.debug("coordinates length:{}",
                                        pos.length);
                                for (int i = 0; i < pos.length; i++) {

                                    // Each tuple is longitude,latitude[,altitude]; for example
                                    // -1.5,53.25,0 is added as lat 53250000, lon -1500000, the
                                    // multiply being truncated toward zero.
                                    String[] elements = pos[i].split(",");
                                    if (elements.length >= 2) {
                                        try {
                                            double lat = Double
                                                    .parseDouble(elements[1]);
                                            add((int) (lat * 1E6),
                                                    (int) (Double
                                                    .parseDouble(elements[0]) * 1E6));

                                        } catch (NumberFormatException e) {
                                        }
                                    }

                                }
                            }
                        }
                        break;
                    case GPX_TRACK:
                        if (name.compareTo("trkpt") == 0) {
                            try {

                                // GPX track points carry lat and lon as attributes in degrees; a
                                // value that does not parse as a number skips only that point.
                                add((int) (Double.parseDouble(myparser
                                        .getAttributeValue(null, "lat")) * 1E6),
                                        (int) (Double.parseDouble(myparser
                                                .getAttributeValue(null, "lon")) * 1E6));
                            } catch (NumberFormatException e) {
                            }
                        }
                        break;
                    case GPX_ROUTE:
                        // Both plain route points and gpxx:rpt extension points are taken as route
                        // points.
                        if ((name.compareTo("rtept") == 0)
                                || (name.compareTo("gpxx:rpt") == 0)) {
                            try {

                                add((int) (Double.parseDouble(myparser
                                        .getAttributeValue(null, "lat")) * 1E6),
                                        (int) (Double.parseDouble(myparser
                                                .getAttributeValue(null, "lon")) * 1E6));
                            } catch (NumberFormatException e) {
                            }
                        }
                        break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = myparser.getName();
                    switch (section) {
                    case GPX:
                        if (name.compareTo("gpx") == 0) {
                            Logger.debug("LoadGpx :UNKNOWEN");
                            section = UNKNOWEN;
                        }
                        break;
                    case KML:
                        if (name.compareTo("kml") == 0) {
                            Logger.debug("LoadGpx :UNKNOWEN");
                            section = UNKNOWEN;
                        }
                        break;
                    case KML_TRACK:
                        if (name.compareTo("gx:Track") == 0) {
                            Logger.debug("LoadGpx :KML");
                            section = KML;
                        }
                        break;
                    case KML_LINSTRING:
                        if (name.compareTo("LineString") == 0) {
                            Logger.debug("LoadGpx :KML");
                            section = KML;
                        }
                        break;
                    case GPX_TRACK:
                        // Leaving a track marks it seen, which blocks any later route in the same
                        // file.
                        if (name.compareTo("trk") == 0) {
                            Logger.debug("LoadGpx :GPX");
                            section = GPX;
                            seenGpxTrack = true;
                        }
                        break;
                    case GPX_ROUTE:
                        if (name.compareTo("rte") == 0) {
                            Logger.debug("LoadGpx :GPX");
                            section = GPX;
                            seenGpxRoute = true;
                        }
                        break;
                    }
                    break;
                }
                event = myparser.next();
            }
            // A load counts as successful only if the route ends with at least two points,
            // counting any that were there before the call.
            if (mRoute.size()>1){
                Logger.info("LoadGpx {} size {}",file.getAbsolutePath(), mRoute.size());
                success = true;
            }
        }
        catch (XmlPullParserException e) {
            Logger.info("Failed in parsing XML file :{}", file.getPath(), e);
        }
        catch (IOException e)
        {
            Logger.info("Failed in parsing XML file :{}", file.getPath(), e);
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(IOException e){
                    Logger.error("IOError closing file",e);
                };
            }
        }
        // Any failure, including a parse error part way through, empties the whole route and its
        // overlays, not just the points from this file.
        if (!success) {
            clear();
        }
    }

    /**
     * add a point if different enough from last
     * @param _lat in 1e6 degrees
     * @param _lon in 1e6 degrees
     */
	public void add(int _lat, int _lon) {

        // The Point stores latitude in x and longitude in y, the layout every other method in the
        // class relies on.
        Point p = new Point(_lat,_lon);

		// Points are filtered by Manhattan distance in microdegrees against the last accepted
		// point: with min_distance 15, a step of 10 in latitude and 6 in longitude (16) is kept,
		// while 10 and 5 (15) is rejected.
		if (distance(mLast,p)>min_distance){

            synchronized (mRoute) {
                mRoute.add(p);
            }
			mLastBut1 = mLast;
			mLast = p;
			
			if (null != mOverlay) {
				synchronized (mOverlay) {
                    mOverlay.addPoint(_lat, _lon);
				}
			}
            if (null != mGoogleOverlay) {
                synchronized (mGoogleOverlay) {
                    mGoogleOverlay.addPoint(_lat, _lon);
                }
            }
            // Bounds grow only with accepted points; rejected points never affect them.
            if (mMax.x<p.x) mMax.x = p.x;
            if (mMax.y<p.y) mMax.y = p.y;
            if (mMin.x>p.x) mMin.x = p.x;
            if (mMin.y>p.y) mMin.y = p.y;
		    mTotalTime = mTotalTime + Double.valueOf(0.0);
            // The first accepted point has no predecessor, so mPrev is set to itself and
            // contributes zero distance; later points add the geodesic step from the previous
            // accepted point.
            GeoPoint g = new GeoPoint(_lat,_lon);
            if (mPrev == null) {
                mPrev = g;
            }
            mTotalDistance += g.distanceToAsDouble(mPrev);
            // Time is recomputed from the total distance each time, e.g. 1000 m at 20000/3000 m/s
            // gives 150 s.
            mTotalTime = mTotalDistance/mSpeed;
            mPrev = g;
		}
		else {
			mRejectedPoints++;
			Logger.trace("Distance too small {} lat {} lon {}",distance(mLast,p),_lat,_lon);
		}
	}

    /**
     * @return the number items in route
     */
	public int size() {
		return mRoute.size();
	}

    /**
     * @return the mMax point
     */
	public Point getMax() {
		return mMax;
	}

    /**
     * @return the mMin point
     */
	public Point getMin() {
		return mMin;
	}

    /**
     * quick and dirty distance calc
     * @param p
     * @param q
     * @return the quick distance of p to q
     */
	private int distance(Point p,Point q){
		// Sum of the absolute latitude and longitude differences in microdegrees; not a metric
		// distance, but cheap enough to run on every incoming point.
		return Math.abs(( p.x - q.x ))+Math.abs(( p.y - q.y ));
	}

    /**
     * add a point if different enough from last
     * @param _lat in degrees
     * @param _lon in degrees
     */
	public void add(double _lat, double _lon) {
		// Degrees are scaled to microdegrees and truncated toward zero, so 53.25 becomes 53250000
		// before the distance filter runs.
		add((int)( _lat * 1E6),(int)( _lon * 1E6));
	}

	/**
	 * Running geodesic length of the accepted points in metres, using osmdroid's GeoPoint
	 * distance.
	 */
	double mTotalDistance;
	/**
	 * Estimated seconds needed to cover mTotalDistance at mSpeed.
	 */
	double mTotalTime;
	double mSpeed;
	/**
	 * Previous accepted point for the distance sum; null until the first point after Init or
	 * clear.
	 */
	GeoPoint mPrev;

    /**
     * reset this to default
     */
	public void clear() {
		Logger.debug("clear");

        // The same list object and the overlay registrations are kept, but the list and the
        // overlays' paths are emptied; min_distance, mLastBut1 and the waypoint overlay are left
        // as they are.
        synchronized (mRoute) {
            mRoute.clear();
        }
		// Bounds are reset inverted again so the next accepted point sets them.
		mMax = new Point(-180000000,-180000000);
		mMin = new Point(180000000,180000000);
		mRejectedPoints = 0;
		mLast = new Point(0,0);
		mWaypoints = null;
		if (null != mOverlay ) {
			synchronized (mOverlay) {
				mOverlay.clearPath();
			}
		}
		if (null != mGoogleOverlay ) {
			synchronized (mGoogleOverlay) {
				mGoogleOverlay.clearPath();
			}
		}
	    mTotalDistance = 0.0;
	    mTotalTime = 0.0;
	    mPrev = null;
	}

    /**
     * remove previous waypoint overlay and register new one and populate if available
     * @param o The new non null waypoint overlay
     */
	public void registerWpOverlay(MyOsmWaypointOverlay o) {
		// Existing waypoints are pushed straight into the new overlay, with the waypoint list held
		// as a lock during the copy.
		mOsmWaypoints = o;
		if (mWaypoints !=null) {
	        synchronized (mWaypoints) {
	        	mOsmWaypoints.addWaypoints(mWaypoints);
	        }
    	}
	}

    /**
     * null out waypoint overlay
     */
	public void unRegisterWpOverlay() {
		mOsmWaypoints = null;
	}

    /**
     * remove previous overlay and register new one and populate
     * @param o the new non null overlay
     */
	public void registerOverlay(MyOsmPathOverlay o) {
        // Holding the route lock while swapping the reference and replaying means no point is
        // appended to the list mid-replay; clearing the path first keeps a re-registered overlay
        // from getting points twice.
        synchronized (mRoute) {
            mOverlay = o;
            if (null != mOverlay) {
                mOverlay.clearPath();
                for (Point b : mRoute) {
                    mOverlay.addPoint(b.x, b.y);
                }
            }
        }
	}

    /**
     * null out overlay if it had been registered
     * @param o this is to avoid a race condition.
     */
	public void unRegisterOverlay(MyOsmPathOverlay o) {
        // Only the overlay passed in is dropped; a newer registration is kept.
        synchronized (mRoute) {
            if (mOverlay == o) {
                mOverlay = null;
            }
        }
	}

    /**
     * null out overlay if it had been registered
     * @param o this is to avoid a race condition.
     */
    public void unRegisterGoogleOverlay(MyGooglePathOverlay o) {
        // Only the overlay passed in is dropped; a newer registration is kept.
        synchronized (mRoute) {
            if (mGoogleOverlay == o) {
                mGoogleOverlay = null;
            }
        }
    }

    /**
     * @return the last point in the route
     */
	public Point getLast() {
		// Returns the stored object itself; after Init or clear it is a fresh (0,0).
		return mLast;
	}
	
	/**
	 * Writes through the content resolver so a document URI can be the target; returns false for a
	 * null uri, for fewer than two points, or after an IOException, which is logged and reported
	 * before the stream is closed.
	 */
	public boolean saveAs(Context ctx, Uri uri) {
		if (null == uri) { return false;}

		String fi = "";

		if (size()>1) {
			OutputStream outStream = null;
			try {
				outStream = ctx.getContentResolver().openOutputStream(uri);
				// The display name from FileSelector becomes the GPX metadata name.
				fi = FileSelector.getSAFName(ctx,uri);

				return saveAs(outStream,fi);
			} catch (IOException e) {
                Logger.error("SaveRouteFile error :{}",fi,e);
				AnaliticsWrapper.caughtExceptionHandeler(e,"RouteHolder","saveAs",new String[]{"fi :"+fi});
				closeQuietly(outStream);
			}
		} else {
			Logger.info("SaveRouteFile but no points :{}",fi);
		}
		return false;
		
	}

    /**
     * Same rules as the URI version, but the file is overwritten rather than appended to, and its
     * name becomes the GPX name.
     */
    public boolean saveAs(File file){
        if (null == file) { return false;}

        if (size()>1) {
            OutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file,false);

                return saveAs(outStream, file.getName());
            } catch (IOException e) {
                Logger.error("SaveRouteFile error :{}",file.getPath(),e);
                AnaliticsWrapper.caughtExceptionHandeler(e,"RouteHolder","saveAs",new String[]{"fi :"+file.getPath()});
                closeQuietly(outStream);
                return false;
            }
        }
        Logger.info("SaveRouteFile but no points :{}",file.getPath());
        return false;

    }

	/**
	 * Writes a GPX 1.1 document holding one rte with every stored point as an rtept, under the
	 * route lock so the list cannot change while it is written; the stream is closed on success,
	 * and an IOException part way leaves closing to the caller.
	 */
	public boolean saveAs(OutputStream outStream, String fi) throws IOException {
		synchronized (mRoute) {
			String buffer = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n\n";
			outStream.write(buffer.getBytes());
			buffer = "<gpx version=\"1.1\"   creator=\"IpBike\" \n";
			outStream.write(buffer.getBytes());
			buffer = "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1/gpx.xsd\"\n";
			outStream.write(buffer.getBytes());
			buffer = "xmlns=\"http://www.topografix.com/GPX/1/1\" \n";
			outStream.write(buffer.getBytes());
			buffer = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" >\n";
			outStream.write(buffer.getBytes());
			buffer = "<metadata>\n";
			outStream.write(buffer.getBytes());
			buffer = "<name>" + escapeXml(fi) + "</name>\n";
			outStream.write(buffer.getBytes());

			// The metadata time is the moment of saving, formatted in UTC with a literal Z suffix.
			SimpleDateFormat mDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'");
			mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date time = new Date(System.currentTimeMillis());
			String stime = mDateFormat.format(time);
			buffer = "<time>" + stime + "</time>\n";
			outStream.write(buffer.getBytes());

			buffer = "</metadata>\n";
			outStream.write(buffer.getBytes());
			buffer = "<rte>\n";
			outStream.write(buffer.getBytes());
			buffer = "<number>" + mRoute.size() + "</number>\n";
			outStream.write(buffer.getBytes());
			for (Point a : mRoute) {
				// Stored microdegrees are divided back to degrees, so x 53250000 is written as lat
				// 53.25; each rtept is closed at once because it carries no child elements.
				buffer = "<rtept lat=\"" + (a.x / 1E6) + "\" lon=\"" + (a.y / 1E6)
						+ "\">";
				outStream.write(buffer.getBytes());

				buffer = "</rtept>\n";
				outStream.write(buffer.getBytes());
			}
			buffer = "</rte>\n";
			outStream.write(buffer.getBytes());
			buffer = "</gpx>\n";
			outStream.write(buffer.getBytes());

		}
		outStream.close();
		Logger.info("RouteHolder saveAs outStream looks good for '{}'",fi);
		return true;
	}

	/**
	 * Used on error paths; a close failure is only logged, so the caller's own error handling
	 * carries on.
	 */
	private static void closeQuietly(OutputStream s) {
		if (s == null) return;
		try {
			s.close();
		} catch (IOException e) {
			Logger.error("IOError closing file",e);
		}
	}

	private static String escapeXml(String s) {
		if (s == null) return null;
		// Ampersands are replaced first so the entities added for < and > are not escaped again,
		// e.g. a<b&c becomes a&lt;b&amp;c.
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}

	/**
	 * Gets a Point from an index, the last point if the index is out of range
	 * @param p index 0 based
	 * @return A Point from the route
	 */
	public Point getPoint(int p) {
		// An index at or beyond the size is logged, reported and answered with the last point;
		// negative indexes reach get unchanged, and an empty route has no last point, so get(-1)
		// throws.
		if (p >= mRoute.size()) {
			Logger.warn("RouteHolder getPoint p :{} size :{}",p,mRoute.size());
			AnaliticsWrapper.genericError("RouteHolder","getPoint out of range",
	                new String[]{"p :"+p,"size :"+mRoute.size()},4);
			return mRoute.get(mRoute.size()-1);
		}
		return mRoute.get(p);
	}
	
    /**
     * remove previous overlay and register new one and populate
     * @param o the new non null overlay
     */
	public void registerGoogleOverlay(MyGooglePathOverlay o) {
        synchronized (mRoute) {
            mGoogleOverlay = o;
            if (null != mGoogleOverlay) {
				// With a Google overlay the filter threshold rises from the Lollipop value 15 to
				// 50 microdegree units, while any other value such as 150 stays; unlike
				// registerOverlay, the overlay path is not cleared before the stored points are
				// replayed.
				if (min_distance == 15) {
					min_distance = 50;
				}
                for (Point b : mRoute) {
                    mGoogleOverlay.addPoint(b.x, b.y);
                }
            }
        }
	}

    /**
     * Loads entire activity into point list.
     * @param a The non null Activity
     */
    public void LoadIppAct(IppActivity a) {
        // Loads all records; an activity without a record list gives the range 0 to 0, so only its
        // waypoints are taken.
        LoadIppAct(a,0, a.getRecords() == null ? 0 : a.getRecords().size());
    }

    /**
     * Loads range of activity into point list.
     * @param a The non null Activity
     * @param start the first index into records
     * @param last one past the last index into records
     */
	public void LoadIppAct(IppActivity a, int start, int last) {
		ArrayList<RecordItem> a_list = a.getRecords();
		
		RecordItem ril;
        if (a_list != null) {
			// start doubles as the loop counter, so after the loop it equals last, and that is the
			// count logged below; a null record list sets it to 0.
			for (; start< last; start++) {
				ril = a_list.get(start);
                // 0x01FF masks the low nine bits, so a trace line is written for every 512th
                // index.
                if (((start)&0x01FF)==0) Logger.trace("LoadIppAct {} : {}",start,ril.toString());
				add(ril.getLat(),ril.getLon());
			}
		} else {
            start = 0;
        }
		// Waypoints are replaced, not merged, with the activity's list, even when only part of the
		// record range was loaded.
		mWaypoints = a.getWaypoints();
		doWpOverlay();
        int wpCount = 0;
        if (mWaypoints != null) {
            wpCount = mWaypoints.size();
        }
		Logger.info("RouteHolder LoadIppAct count :{} rejected :{} {} Waypoints",start,mRejectedPoints,wpCount);
	}

    /**
     * populate the waypoint overlay
     */
    public void doWpOverlay() {
        // add the waypoints if none zero.
        if ((null != mWaypoints )&& (mWaypoints.size()>0)) {
            // Nothing is sent if no waypoint overlay is registered; registerWpOverlay pushes the
            // list when one arrives.
            if (null != mOsmWaypoints) {
                mOsmWaypoints.addWaypoints(mWaypoints);
            }
        }
    }

    /**
     * @return the array of waypoints or null
     */
    public ArrayList<GpxWayPoint> getWaypoints() {
		return mWaypoints;
	}

    /**
     * @return the number of waypoints
     */
    public int getWaypointsCount() {
		if (null != mWaypoints) {
			return mWaypoints.size();
		}
		return 0;
	}

    /**
     *
     * @return Diagonal distance between mMin and mMax points in meters
     */
    public double getExtent() {
        // Diagonal of the bounding box built from the microdegree corners; before any point is
        // added the corners are still the inverted initial values.
        GeoPoint min = new GeoPoint(mMin.x, mMin.y);
        GeoPoint max = new GeoPoint(mMax.x, mMax.y);
        return min.distanceToAsDouble(max);
    }

    //start RouteData interface

    @Override
    public int getPointCount() {
        return mRoute.size();
    }

    @Override
    /**
     * @return The latitude in microdeg
     */
    public int getLat(int p) {
        return mRoute.get(p).x;
    }

    @Override
    /**
     * @return The longitude in microdeg
     */
    public int getLon(int p) {
        return mRoute.get(p).y;
    }

    @Override
    public int getDistanceFromPrevious(int p) {
        // Requires p of at least 1; gives the metres between consecutive stored points, truncated
        // to int.
        GeoPoint prev = new GeoPoint(mRoute.get(p-1).x, mRoute.get(p-1).y);
        GeoPoint curr = new GeoPoint(mRoute.get(p).x,mRoute.get(p).y);
        double d = curr.distanceToAsDouble(prev);
        return (int) d;
    }

    /**
     * Straight geodesic distance between two stored points, not the distance along the route
     * between them.
     */
    @Override
    public int getDistanceBetween(int a, int b) {
        GeoPoint prev = new GeoPoint(mRoute.get(a).x, mRoute.get(a).y);
        GeoPoint curr = new GeoPoint(mRoute.get(b).x, mRoute.get(b).y);
        double d = curr.distanceToAsDouble(prev);
        return (int) d;
    }

    @Override
    public int getTotalDistance() {
        return (int) mTotalDistance;
    }

    @Override
    public int getTotalTime() {
        // Estimated seconds, truncated to int.
        return (int) mTotalTime;
    }

    @Override
    public int getTimeFromPrevious(int p) {
        // No per-point timing is kept, so each step reports 1.
        return 1;
    }

    @Override
    public boolean isNewLap(int p) {
        // No lap markers are stored; every point answers false.
        return false;
    }
    // end RouteData interface
}
