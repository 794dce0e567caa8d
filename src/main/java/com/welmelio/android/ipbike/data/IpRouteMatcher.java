package com.welmelio.android.ipbike.data;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.routematch.RouteData;
import com.welmelio.routematch.RouteMatchState;
import com.welmelio.routematch.RouteMatcher;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpRouteMatcher extends RouteMatcher {

    /**
     * The logger for this class.
     */
    private static final Logger Logger = LoggerFactory.getLogger(IpRouteMatcher.class);

    /*
    * Thresholds for matching a route segment distance.
    * If a point on the route known location is less than
    * this distance to a point on the route to match it may be
    * a match.
    * Default is 200.
    */
    private static int CLOSE_THRESHOLD = 200;

    /*
    * CLOSE_THRESHOLD is adjusted by this scale for a first
    * iteration match.
     */
    private static double CLOSE_SCALE = 10;


    /**
     * Convert from radians to degrees.
     */
    static final double RAD2DEG = 57.29577951308232;

    /**
     * For angle calcs.
     */
    static final double TWOPI = Math.PI * 2.0;

    /**
     * The maximum acceptable difference in bearing for a match.
     */
    private static double ACCEPTABLE_BEARING_DIFF = 30.0f;

    /**
     * Scale applied to longitude differences.
     */
    double m_xscale;

    /**
     * The current assumed index in route.
     * Only set after a match.
     */
    int m_last_match_index;

    /**
     * The potential index out of route.
     * Only set after a match.
     */
    int m_pending_match_index;

    /**
     * Our idea of the state of route following. One of UNKNOWN, OFF_COURSE,
     * MATCH or COURSE_JUMP.
     */
    RouteMatchState m_match_state;

    /**
     * The route we examine during search for close segments.
     */
    RouteData m_to_match;

    /**
     * The route we are trying to match.
     */
    RouteData m_route;

    /**
     * The last index in the passed in route data.
     */
    int m_last_index;

    /**
     * The index in route of the last unsuccessful wide search, -1 if none.
     */
    int m_last_checked_index;

    /**
     * The best distance found by the last unsuccessful wide search.
     */
    double m_last_checked_distance;

    /**
     * The potential location of a course jump.
     */
    int m_course_jump_index;

    /**
     * The distance required for a match.
     */
    double m_match_distance;

    /**
     * The filtered (non "MATCH") distance to the route.
     */
    double m_filtered_distance;

    /**
     * The direction of travel. 1 is start lat,lon to end of route.
     * -1 is end lat,lon to beginning of route.
     * This is not yet implemented and is set to 1 at construction.
     * TODO: implement direction detection.
     */
    int m_direction;

    PrintWriter m_log_writer;

    /**
     * Debug counters, currently displayed in Debug log.
     */
    private static int s_close_c;
    private static int s_distance_c;
    private static int s_bearing_c;

    /**
     * Set the close threshold, stored scaled by 13.
     *
     * @param accuracy
     */
    public static void setCloseThreshold(int accuracy) {
        // Stored as accuracy × 13 and divided back by getCloseThreshold, so the round trip is
        // exact: accuracy 15 is stored as 195 and read back as 15.
        CLOSE_THRESHOLD = accuracy * 13;
    }

    public static int getCloseThreshold() { return CLOSE_THRESHOLD/13; }

    private static void clearCounters() {
        s_close_c = 0;
        s_distance_c = 0;
        s_bearing_c = 0;
    }

    /**
     * Create a route matcher with the supplied route.
     *
     * @param route The route to convert.
     */
    public IpRouteMatcher(RouteData route) {
        super(route);
        m_to_match = route;
        m_last_match_index = 0;
        m_direction = 1;
        m_course_jump_index = -1;
        m_match_state = RouteMatchState.UNKNOWN;
        m_route = null;
        m_last_index = -1;
        m_last_checked_index = -1;
        m_last_checked_distance = 0.0f;
        // Only the starting value. newPoint resets m_match_distance from CLOSE_THRESHOLD on every
        // call, so a later setCloseThreshold takes effect on the next point.
        m_match_distance = CLOSE_THRESHOLD;
        m_filtered_distance = CLOSE_THRESHOLD;
        if (!IpBikeApplication.sReplayQuiet) Logger.info("IpRouteMatcher created.  to_match count {}",m_to_match.getPointCount());
    }

    /**
     * Match a new point of route against the route to match.
     * @param route
     * @param last_index
     * @return the new match state.
     */
    @Override
    public RouteMatchState newPoint(RouteData route,int last_index) {
        // The counters cover a single newPoint call, so the logged counts are per point.
        clearCounters();

        // This is a reference comparison. Any new RouteData object restarts matching from UNKNOWN
        // at match index 0.
        if ( m_route != route ) {
            // New route data.
            m_route = route;
            m_match_state = RouteMatchState.UNKNOWN;
            m_last_match_index = 0;
            m_course_jump_index = -1;
            m_last_checked_index = -1;
            m_last_checked_distance = 0.0f;
            m_match_distance = CLOSE_THRESHOLD;
            m_filtered_distance = CLOSE_THRESHOLD;

            // Check and set scale factor for long/lat distance comparison.
            m_xscale = calcXscale(m_route.getLat(last_index));

            if (!IpBikeApplication.sReplayQuiet) Logger.info("IpRouteMatcher New route size {} index {} lat {} xscale {}",
                                    m_route.getPointCount(),last_index,(m_route.getLat(last_index) * 0.000001),m_xscale);
            if (m_log_writer!=null) {
                m_log_writer.format("IpRouteMatcher MatchFromUnknown,new_index,m_last_checked_index,step,dlc,best_distance,best_bearing,m_match_distance,closest_coarse,s_close_c,s_distance_c,s_bearing_c,dist_good,bearing_good\n");
                m_log_writer.format("IpRouteMatcher MatchFromPosition,best_distance,m_match_distance,ci,s_close_c,s_distance_c,match_good,index,m_filtered_distance\n");
                m_log_writer.format("RouteMatchState Init,%s,%s\n",m_to_match.getPointCount(),m_xscale);
            }
        }
        // calcXscale returns 0 at the poles, and with a zero scale every longitude difference is
        // ignored. Keep retrying on later points until a nonzero scale is found.
        if ( m_xscale == 0.0f) {
            // Check and set scale factor for long/lat distance comparison.
            m_xscale = calcXscale(m_route.getLat(last_index));
            if (!IpBikeApplication.sReplayQuiet && ( m_xscale != 0.0f)) Logger.info("IpRouteMatcher New route size {} index {} lat {} xscale {}",
                    m_route.getPointCount(),last_index,(m_route.getLat(last_index) * 0.000001),m_xscale);
        }
        // This is reset on every point, so no threshold change made during the previous point
        // carries over.
        m_match_distance = CLOSE_THRESHOLD;

        if (m_match_state == RouteMatchState.MATCH) {
            m_match_state = MatchFromPosition(m_last_match_index, m_last_index, last_index);
            if (m_match_state == RouteMatchState.MATCH) {
                m_last_match_index = m_pending_match_index;
            } else if (m_match_state == RouteMatchState.COURSE_JUMP) {
                m_course_jump_index = m_pending_match_index;
            }

        } else if (m_match_state == RouteMatchState.COURSE_JUMP) {
            // While in COURSE_JUMP, a successful match is held as COURSE_JUMP and only moves the
            // jump index. m_last_match_index changes only through confirmCourseJump.
            m_match_state = MatchFromPosition(m_course_jump_index,m_last_index,last_index);
            if (m_match_state == RouteMatchState.MATCH) {
                // Revert to waiting for confirmation.
                m_match_state = RouteMatchState.COURSE_JUMP;
                m_course_jump_index = m_pending_match_index;
            } else if (m_match_state == RouteMatchState.COURSE_JUMP) {
                m_course_jump_index = m_pending_match_index;
            }
        } else {
            m_match_state = MatchFromUnknown(last_index);
            if (m_match_state == RouteMatchState.MATCH) {
                m_last_match_index = m_pending_match_index;
            }
        }
        // m_last_index advances only on MATCH. After any non-matching point, the next call fails
        // MatchFromPosition's consecutive-index test and falls back to a full search.
        if (m_match_state == RouteMatchState.MATCH) {
            m_last_index = last_index;
        }
        return m_match_state;
    }

    /*
     * Figure out how to scale coordinates when at different latitude.
     * @param lat in degrees*10^6.
     * @return scale factor.
     */
    public double calcXscale(int lat_scaled) {
        // The input is in degrees × 10^6. For example, 45000000 gives 45.0 degrees and a scale of
        // about 0.7071.
        double lat = lat_scaled * 0.000001;
        double scale  = Math.cos(Math.toRadians(lat));
        if (!IpBikeApplication.sReplayQuiet && scale!=0.0f) Logger.info("IpRouteMatcher calcXscale lat {} double lat {} scale {}",lat_scaled,lat,scale);
        return scale;
    }

    /**
     * Get an approximate 2-D distance to compare against a threshold distance.
     * @param route_index
     * @param to_match_index
     * @param threshold
     * @return approx distance.
     */
    public double quickClose(int route_index,int to_match_index,double threshold) {
        double distance;
        s_close_c++;

        // Do cheap checks first.
        double ya = Math.abs((double) (m_to_match.getLat(to_match_index) - m_route.getLat(route_index)));
        // Longitude differences are multiplied by m_xscale so they can be compared with latitude
        // differences in the same scaled-degree units.
        double xa = Math.abs((m_to_match.getLon(to_match_index) - m_route.getLon(route_index)) * m_xscale);
        distance = xa + ya;

        // If we are close in a manhattan sort of way check on 2d distance.
        if ( distance> 2 * threshold) return distance;
        s_distance_c++;
        return Math.sqrt( xa*xa + ya*ya);
    }

    /**
     * Get the 2-D distance between a point in route and a point in to_match.
     * @param from_index
     * @param to_index
     * @return
     */
    public double distance(int from_index,int to_index) {
        s_distance_c++;
        double y = m_to_match.getLat(to_index) - m_route.getLat(from_index);
        double x = (m_to_match.getLon(to_index) - m_route.getLon(from_index)) * m_xscale;
        return Math.sqrt( x*x + y*y );
    }

    /**
     * Get the 2-D distance between two route segments in to_match.
     * Just means to_match.
     * @param from_index
     * @param to_index
     * @return
     */
    public double distanceMatch(int from_index,int to_index) {
        s_distance_c++;
        double y = m_to_match.getLat(to_index) - m_to_match.getLat(from_index);
        double x = (m_to_match.getLon(to_index) - m_to_match.getLon(from_index)) * m_xscale;
        return Math.sqrt( x*x + y*y );
    }

    /**
     * Get the 2-D distance between two route segments in route.
     * @param from_index
     * @param to_index
     * @return
     */
    public double distanceRoute(int from_index,int to_index) {
        s_distance_c++;
        double y = m_route.getLat(to_index) - m_route.getLat(from_index);
        double x = (m_route.getLon(to_index) - m_route.getLon(from_index)) * m_xscale;
        return Math.sqrt( x*x + y*y );
    }

    /**
     * Get the approx bearing of a point in RouteData.
     * @param route
     * @param index
     * @return bearing.
     */
    public double getBearing(RouteData route,int index) {
        double bearing = 0.0f;
        if ( route.getPointCount() >= 2) {
            // The last point has no following point, so it takes the bearing of the segment ending
            // at it.
            if (index >= ( route.getPointCount()-1)) {
                index--;
            }
            double ay = route.getLat(index);
            double ax = route.getLon(index) * m_xscale;
            double by = route.getLat(index + 1);
            double bx = route.getLon(index + 1) * m_xscale;
            // Repeated points give bearing 0, as do routes with fewer than two points. Otherwise
            // the result is in degrees within [0, 360). Both routes use the same formula, so their
            // differences are comparable.
            if ( (ay!=by) || (ax!=bx)) {
                bearing = Math.atan2(by-ay, ax-bx);
                if (bearing < 0) {
                    bearing += TWOPI;
                }
                bearing *= RAD2DEG;
            } else {
                bearing = 0.0f;
            }
        }
        return bearing;
    }

    /**
     * Bearing Difference taking account of rollover.
     * @param route_index
     * @param to_match_index
     * @return bearing difference.
     */
    public double getBearingDiff(int route_index,int to_match_index) {
        s_bearing_c++;
        double route = getBearing(m_route,route_index);
        double to_match = getBearing(m_to_match,to_match_index);
        double diff = Math.abs(route-to_match);
        // Folds the difference into 0..180 so that bearings on either side of north compare as
        // close. For example, 350 and 10 give 340, which is returned as 20.
        if (diff<180.0f) {
            return diff;
        }
        return Math.abs(diff-360.0f);
    }

    public void updateFilterDistance(double distance) {
        // Capping at CLOSE_THRESHOLD keeps one far point from dragging the average. Example:
        // filtered 200 and distance 0 gives 190.
        if ( distance>CLOSE_THRESHOLD) {
            distance = CLOSE_THRESHOLD;
        }
        m_filtered_distance = m_filtered_distance * 0.95 + distance * 0.05;
    }

    /**
     * Try to find a match to current location based on previous match.
     * @param best_match
     * @param last_index
     * @param new_index
     * @return
     */
    RouteMatchState MatchFromPosition(int best_match,int last_index,int new_index) {
        int ci = 0;
        double ct;
        int to_match_size = m_to_match.getPointCount();
        double best_distance = CLOSE_THRESHOLD * 10.0f;
        // Closest index found, only stored to m_pending_match_index on a match.
        int pending_index = last_index;

        // Tracking from the previous match only works when this point directly follows the last
        // matched point. Any gap falls back to a full search.
        if ((new_index - 1) == last_index) {
            // Scans up to 100 points forward from best_match and skips indexes outside to_match.
            // The scan stops once a point is more than 3 × the best distance so far, which means
            // it is moving away.
            for (ci = best_match; ci < best_match+100; ci++) {
                if ((ci>=0) && (ci<to_match_size)){
                    ct = quickClose(new_index,ci,best_distance);
                    // Using <= means that on a tie the later index wins, favouring forward
                    // progress.
                    if (ct <= best_distance) {
                        pending_index = ci;
                        best_distance = ct;
                    } else if ( ct > 3*best_distance){
                        break;
                    }
                }
            }
            Logger.trace("IpRouteMatcher MatchFromPosition plus1 best_distance {} index {} close_count {} dist count {} MATCH {}", best_distance, pending_index, s_close_c, s_distance_c, best_distance < CLOSE_THRESHOLD);
            // The filter is fed on every consecutive point, matched or not.
            updateFilterDistance(best_distance);
            if (best_distance < m_match_distance) {
                if (m_log_writer!=null) m_log_writer.format("IpRouteMatcher MatchFromPosition,%s,%s,%s,%s,%s,%s,%s,%s\n",
                        (int)best_distance, m_match_distance, pending_index , s_close_c , s_distance_c , (best_distance < m_match_distance) && (pending_index >= best_match) ,m_pending_match_index,(int)m_filtered_distance);
                // pending_index only changes inside the scan, where ci >= best_match.
                if (pending_index >= best_match) {
                    m_pending_match_index = pending_index;
                    return RouteMatchState.MATCH;
                } else {
                    // Gone off the end. Leave pending as it is for now.
                    return RouteMatchState.OFF_COURSE;
                }
            } else {
                if (m_log_writer!=null) m_log_writer.format("IpRouteMatcher MatchFromPosition,%s,%s,%s,%s,%s,%s,%s\n",
                        (int)best_distance, m_match_distance, pending_index , s_close_c , s_distance_c , (best_distance < m_match_distance) ,(int)m_filtered_distance);
                return RouteMatchState.OFF_COURSE;
            }
        } else {
            // Last position unknown.
            return MatchFromUnknown(new_index);
        }
    }

    /**
     * Attempt to find our position anywhere in route.
     * @param new_index
     * @return
     */
    RouteMatchState MatchFromUnknown(int new_index) {
        int ci = 0;
        double ct;
        double best_distance;
        int best_match = 0;
        int to_match_size = m_to_match.getPointCount();

        // Dynamically scale our initial comparison step by route length leaning
        // towards less/faster steps if most likely.
        int step = 1+(to_match_size/200);

        best_distance = (CLOSE_THRESHOLD*CLOSE_SCALE);
        double bearing_diff = 2.0*ACCEPTABLE_BEARING_DIFF;

        // 2.0 means there has been no earlier failed wide search, so searching is allowed.
        double dist_large_count = 2.0;
        double dlc = 0.0f;
        if (m_last_checked_index!=-1) {
            // Check how far we have moved from last check.
            dlc = distanceRoute(m_last_checked_index,new_index);
            // After a failed wide search, skip searching again until the rider has moved at least
            // 0.75 × CLOSE_THRESHOLD × CLOSE_SCALE from that point. With threshold 200 that is
            // 1500.
            dist_large_count = dlc > ( (CLOSE_THRESHOLD*CLOSE_SCALE)*0.75) ? 1.0f : 0.0f;
        }
        if ( dist_large_count!=0) {
            // Wide search.
            for (ci = 0; ci < to_match_size; ci+=step) {
                // The search starts at the last match and wraps past the end, so positions near
                // the previous match are found first.
                int vi = m_last_match_index+ci;
                if (vi>=to_match_size) vi -= to_match_size;
                // Examine every step th point for a quick match.
                ct = quickClose(new_index,vi,best_distance);
                if (ct < best_distance ) {
                    best_match = vi;
                    best_distance = ct;
                }

                // Stops once within CLOSE_THRESHOLD and the probe has already moved past the best
                // index.
                if (( best_distance < CLOSE_THRESHOLD ) && (vi > best_match)) {
                    Logger.trace("IpRouteMatcher MatchFromUnknown stopping having got close enough at index {} distance {}",
                        best_match,best_distance);
                    break;
                }
            }

            // Examine around this for more details match.
            if ( best_distance < (CLOSE_THRESHOLD*CLOSE_SCALE)) {
                // A near enough point clears the movement gate so that the next search runs.
                m_last_checked_index = -1;
                m_last_checked_distance = 0.0f;
                // The refinement window is ±max(10, step), which covers the gap between coarse
                // probes.
                int range = 10;
                if ( step > 10) {
                    range = step;
                }
                best_distance = (CLOSE_THRESHOLD*CLOSE_SCALE);
                for (ci = best_match - range; ci < (best_match + range); ci++) {
                    if ((ci>=0) && (ci<to_match_size)){
                        ct = quickClose(new_index, ci, best_distance);
                        if (ct < best_distance) {
                            // Bearing is only measured for a new best point. If the refinement
                            // never runs, bearing_diff stays at 60, so no match is reported.
                            bearing_diff = getBearingDiff(new_index, ci);
                            best_match = ci;
                            best_distance = ct;
                        }
                    }
                }
            } else {
                m_last_checked_index = new_index;
                m_last_checked_distance = best_distance;
            }

            updateFilterDistance(best_distance);
            Logger.trace("IpRouteMatcher MatchFromUnknown step {} best_distance {} index {} close_count {} dist count {} MATCH {}", step, best_distance, best_match, s_close_c, s_distance_c, best_distance < m_match_distance);
        }

        if (m_log_writer!=null) m_log_writer.format("IpRouteMatcher MatchFromUnknown,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                new_index, m_last_checked_index, step, (int)dlc, (int)best_distance, (int)bearing_diff, m_match_distance,best_match,
                s_close_c , s_distance_c , s_bearing_c , best_distance < m_match_distance ,(bearing_diff < ACCEPTABLE_BEARING_DIFF ) && (bearing_diff > -ACCEPTABLE_BEARING_DIFF));

        // A match needs to be both close and travelling within ACCEPTABLE_BEARING_DIFF of the
        // route direction. After a skipped or failed search, the starting values fail this test
        // and UNKNOWN is returned.
        if ((best_distance < m_match_distance) && (bearing_diff < ACCEPTABLE_BEARING_DIFF ) && (bearing_diff > -ACCEPTABLE_BEARING_DIFF)) {
            m_pending_match_index = pickSide(new_index,best_match);
            return RouteMatchState.MATCH;
        }
        return RouteMatchState.UNKNOWN;
    }

    @Override
    public int getLastGoodIndex() {
        return m_last_match_index;
    }

    /**
     * Test both sides of matched segment to make most sensible choice of progress.
     *
     * @param per_location the current position.
     * @param best_match the best matched stored location.
     */
    public int pickSide(int per_location,int best_match) {
        // Index 0 has no earlier segment to compare. Otherwise the segment ending at best_match is
        // chosen if it shows more progress.
        if ( best_match > 0) {
            double progress_plus = getProgressToNext(per_location, best_match);
            double progress_minus = getProgressToNext(per_location, best_match - 1);
            if (progress_minus > progress_plus) {
                return best_match - 1;
            }
        }
        return best_match;
    }

    @Override
    public double getProgressToNext(int per_location,int best_match) {
        double progress = 0.0f;
        double previous_distance = distance(per_location,best_match);
        // Gives the fraction of the way along segment best_match → best_match+1. The last point
        // has no segment and gives 0.
        if ((best_match+1)<m_to_match.getPointCount()) {
            // shorter to the next point or previous point.
            double next_distance = distance(per_location,best_match+1);
            double local_distance = distanceMatch(best_match,best_match+1);
            if ( next_distance < local_distance) {
                // Example: 30 from the start, 70 from the end, and segment length 100 gives 0.3.
                progress = previous_distance / (next_distance+previous_distance);
            } else {
                // Not closer to the end than the segment length, so the value is 0 or negative.
                // Example: next 120 and length 100 gives -0.2.
                progress = (local_distance-next_distance) / local_distance;
            }
        }
        return progress;
    }

    @Override
    public int getCourseJumpIndex() {
        return m_course_jump_index;
    }

    /**
     * Confirm a course jump.
     */
    @Override
    public void confirmCourseJump() {
        // Only moves the match index. m_match_state is left as it is.
        m_last_match_index = m_course_jump_index;
    }

    public void setLogWriter(PrintWriter write) {
        m_log_writer = write;
    }

    @Override
    public double getAlignmentToNext(int per_location,int best_match) {
        // TODO work out how to make use of this.
        return 0.0f;
    }

}
