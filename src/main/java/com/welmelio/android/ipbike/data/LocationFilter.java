/*
 * Smooths a stream of position fixes with a moving average over the last few points, and smooths
 * speed with an exponential filter. setFilterLevel or setFilters picks the window size and speed
 * weight and clears all history. Each insert call pushes one fix into a ring buffer, averages it,
 * and records the distance between this and the previous averaged point. The getters return the
 * values left by the most recent insert.
 */
package com.welmelio.android.ipbike.data;

import android.location.Location;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationFilter {


    private static final Logger Logger = LoggerFactory.getLogger(LocationFilter.class);

    /**
     * The constructor sets this to a value other than the requested level, so it always configures
     * the filters. Setting the same level again keeps the existing history.
     */
    int mCurrentLevel = -1;
    int mFilterSize;
    double mSpeedFilterCoef;

    double mFilteredDistance;
    double mFilteredSpeed;
    
    double mLastFilteredLat;
    double mLastFilteredLon;
    
    
    double mLatTotal;
    double mLonTotal;
    double mLatHistory[];
    double mLonHistory[];
    int mPos;
    
    boolean mFirst;

    Location mLastLocation;
    Location mThisLocation;

    /**
     * @param level 1 to 3 for increasing filtering, any other value for none.
     */
    public LocationFilter(int level) {

        mCurrentLevel = ~level;
        setFilterLevel(level);

    }

    /**
     * @param level 1 to 3 for increasing filtering, any other value for none.
     */
    public void setFilterLevel(int level) {
        if ( mCurrentLevel != level) {
            mCurrentLevel = level;
            Logger.trace("setFilterLevel {}",level);
            // Level 2, for example, averages the last 4 positions and gives each new speed reading
            // a weight of 0.33.
            switch (level) {
                case 1:
                    setFilters(2, 0.6);
                    break;
                case 2:
                    setFilters(4, 0.33);
                    break;
                case 3:
                    setFilters(8, 0.15);
                    break;
                default:
                    setFilters(1, 1.0);
            }
        }
    }

    /**
     * Every call discards the history and sets mFirst, so the next insert starts again. The shown
     * callers always pass a size of at least 1, which the ring index and the divisor in insert
     * need.
     */
    public void setFilters(int size,double speed_coef) {
        mFilterSize = size;
        mFilteredSpeed = 0.0;
        mSpeedFilterCoef = speed_coef;
        mFilteredDistance = 0.0;
        mLastFilteredLat = 0.0;
        mLastFilteredLon = 0.0;
        mLatTotal=0.0;
        mLonTotal=0.0;
        mPos = 0;
        mLatHistory = new double[size];
        mLonHistory = new double[size];
        mLastLocation = new Location("gps");
        mThisLocation = new Location("gps");
        for ( int i=0;i<mFilterSize;i++) {
            mLatHistory[i] = 0.0;
            mLonHistory[i] = 0.0;
        }
        mFirst = true;

    }
    
    /**
     * @param latitude
     * @param longitude
     * @param speed
     * @param has_speed
     */
    public void insert(double latitude,double longitude,double speed,boolean has_speed) {
                
        // Seeding every slot with the first fix makes the first average equal that fix rather than
        // being pulled toward 0,0. Setting mLastLocation as well makes the first filtered distance
        // 0.
        if ( mFirst) {
            // Fill the history with the first point.
            mLastLocation.setLatitude(latitude);
            mLastLocation.setLongitude(longitude);
            for ( int i=0;i<mFilterSize;i++) {
                mLatHistory[i] = latitude;
                mLonHistory[i] = longitude;
            }
            mLatTotal = (double)mFilterSize*latitude;
            mLonTotal = (double)mFilterSize*longitude;
            mFirst = false;

        }
        // Keeps a running sum by swapping the oldest slot for the new value. With size 4, every
        // slot at 10 and a new value of 14, the total goes from 40 to 44, giving an average of 11.
        mLatTotal -= mLatHistory[mPos];
        mLonTotal -= mLonHistory[mPos]; 
        mLatTotal += latitude;
        mLonTotal += longitude;
        mLatHistory[mPos] = latitude;
        mLonHistory[mPos] = longitude;
        mPos++;
        if ( mPos>=mFilterSize) {
            mPos = 0;
        }
        
        double latitude_filtered = mLatTotal/mFilterSize;
        double longitude_filtered = mLonTotal/mFilterSize;
        mThisLocation.setLatitude(latitude_filtered);
        mThisLocation.setLongitude(longitude_filtered);
        
        // Gives the distance in metres between the previous and current smoothed points.
        mFilteredDistance = mLastLocation.distanceTo(mThisLocation);
        
        mLastLocation.setLatitude(latitude_filtered);
        mLastLocation.setLongitude(longitude_filtered);

        // No Speed?
        if (has_speed) {
            // With a weight of 0.33, a previous speed of 6 and a reading of 9, the result is
            // 9*0.33 + 6*0.67 = 6.99.
            mFilteredSpeed = (speed * mSpeedFilterCoef) + ( mFilteredSpeed * (1.0 - mSpeedFilterCoef));
        } else {
            // Without a speed reading, the last smoothed distance replaces the speed, which
            // discards the exponential history.
            mFilteredSpeed = mFilteredDistance;
        }
        
    }
    
    public double getFilteredDistance() {
        return mFilteredDistance;
    }
    public double getFilteredSpeed() {
        return mFilteredSpeed;
    }
    
}
