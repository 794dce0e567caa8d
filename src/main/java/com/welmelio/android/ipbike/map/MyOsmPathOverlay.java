package com.welmelio.android.ipbike.map;

import android.view.View;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named path fed point by point, also from the service thread. The points are shown by the
 * Polyline given with setPolyline, which is updated on the UI thread of its view.
 */
public class MyOsmPathOverlay {
	private static final Logger Logger = LoggerFactory.getLogger(MyOsmPathOverlay.class);

	private final String mName;
	private final ArrayList<GeoPoint> mPoints = new ArrayList<GeoPoint>(1024);
	private Polyline mPolyline = null;
	private View mView = null;

	public MyOsmPathOverlay(String name) {
		mName = name;
		Logger.debug("MyOsmPathOverlay Created {}", name);
	}

	public String getName() {
		return mName;
	}

	public synchronized void clearPath() {
		mPoints.clear();
		postUpdate();
	}

	/**
	 * @param latE6 latitude in 1e6 degrees
	 * @param lonE6 longitude in 1e6 degrees
	 */
	public synchronized void addPoint(int latE6, int lonE6) {
		mPoints.add(new GeoPoint(latE6 / 1E6, lonE6 / 1E6));
		postUpdate();
	}

	public synchronized int size() {
		return mPoints.size();
	}

	public synchronized void setPolyline(Polyline polyline, View view) {
		mPolyline = polyline;
		mView = view;
		postUpdate();
	}

	private void postUpdate() {
		if ((mPolyline != null) && (mView != null)) {
			mView.removeCallbacks(mUpdate);
			mView.post(mUpdate);
		}
	}

	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			Polyline polyline;
			View view;
			ArrayList<GeoPoint> points;
			synchronized (MyOsmPathOverlay.this) {
				polyline = mPolyline;
				view = mView;
				points = new ArrayList<GeoPoint>(mPoints);
			}
			if (polyline != null) {
				polyline.setPoints(points);
				view.invalidate();
			}
		}
	};
}
