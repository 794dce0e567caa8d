/*
 * Keeps one osmdroid Marker per GpxWayPoint inside a folder overlay, anchored bottom-centre so the
 * pin's tip sits on the point, with the description as its snippet. Each addWaypoints call
 * discards the old markers before adding new ones.
 */
package com.welmelio.android.ipbike.map;

import com.welmelio.android.ipbike.data.GpxWayPoint;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;

/**
 * The route's waypoints as markers, titled with the waypoint name.
 */
public class MyOsmWaypointOverlay extends FolderOverlay {

	private final MyMapView mMapView;

	public MyOsmWaypointOverlay(MyMapView mapView, String name) {
		super();
		mMapView = mapView;
		setName(name);
	}

	/**
	 * Replaces the markers with one for each waypoint.
	 */
	public void addWaypoints(ArrayList<GpxWayPoint> waypoints) {
		// Clearing first makes the call a full replacement, so an empty list removes every marker.
		getItems().clear();
		for (GpxWayPoint wp : waypoints) {
			Marker marker = new Marker(mMapView);
			marker.setPosition(new GeoPoint(wp.getmLat(), wp.getmLon()));
			marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			marker.setTitle(wp.getmName());
			marker.setSnippet(wp.getmDescription());
			add(marker);
		}
		// Queues a redraw so the new markers appear without waiting for another map change.
		mMapView.postInvalidate();
	}
}
