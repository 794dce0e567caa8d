/*
 * Holds one GPX waypoint as plain mutable state: a latitude and longitude fixed at construction,
 * optional elevation and text fields, and two fields that record which route record the point lies
 * nearest and how far from the route it is. Every field has a plain getter and setter with no
 * checks, so callers own any validation, and toString dumps every field for logging.
 */
package com.welmelio.android.ipbike.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpxWayPoint {

	private static final Logger Logger = LoggerFactory.getLogger( GpxWayPoint.class);
	
	double mLat;
	double mLon;
	double mElev;
	/**
	 * Starts at -1, which is never a valid list index, so a caller can tell that no nearest record
	 * has been set yet.
	 */
	int mNearestRecordIndex;
	double mDistanceToRoute;
	String mName;
	String mComent;
	String mDescription;
	String mSym;
	String mType;
	
	/**
	 * Only the position is required; elevation and the two route fields get fixed starting values
	 * (-99999.0, -1, 9.9999999E06) and every text field starts null, and the getters return these
	 * until a setter runs.
	 */
	public GpxWayPoint(double lat , double lon) {
		mLat=lat;
		mLon=lon;
		mElev = -99999.0;
		mName=null;
		mComent=null;
		mDescription=null;
		mSym=null;
		mType=null;
		
		mNearestRecordIndex=-1;
		mDistanceToRoute=9.9999999E06;
	}

	public double getmLat() {
		return mLat;
	}

	public void setmLat(double mLat) {
		this.mLat = mLat;
	}

	public double getmLon() {
		return mLon;
	}

	public void setmLon(double mLon) {
		this.mLon = mLon;
	}

	public double getmElev() {
		return mElev;
	}

	public void setmElev(double mElev) {
		this.mElev = mElev;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmComent() {
		return mComent;
	}

	public void setmComent(String mComent) {
		this.mComent = mComent;
	}

	public String getmDescription() {
		return mDescription;
	}

	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getmSym() {
		return mSym;
	}

	public void setmSym(String mSym) {
		this.mSym = mSym;
	}

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public int getmNearestRecordIndex() {
		return mNearestRecordIndex;
	}

	public void setmNearestRecordIndex(int mNearestRecordIndex) {
		this.mNearestRecordIndex = mNearestRecordIndex;
	}

	public double getmDistanceToRoute() {
		return mDistanceToRoute;
	}

	public void setmDistanceToRoute(double mDistanceToRoute) {
		this.mDistanceToRoute = mDistanceToRoute;
	}

	@Override
	public String toString() {
		return "GpxWayPoint{" +
				"mLat=" + mLat +
				", mLon=" + mLon +
				", mElev=" + mElev +
                ", mName='" + mName + '\'' +
                ", mNearestRecordIndex='" + mNearestRecordIndex + '\'' +
                ", mDistanceToRoute='" + mDistanceToRoute + '\'' +
                ", mComment='" + mComent + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mSym='" + mSym + '\'' +
                ", mType='" + mType + '\'' +
                '}';
    }
	
}
