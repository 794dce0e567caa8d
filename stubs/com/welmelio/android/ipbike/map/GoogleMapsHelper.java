package com.welmelio.android.ipbike.map;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the Google Maps wrapper (com.welmelio.android.ipbike.map.GoogleMapsHelper), whose
 * Google map can't run in this build: isGoogleMapsPossible() is false, so the map screens use
 * their osmdroid sources. Only the members IpBikeBaseMapActivity calls are here; as no map is
 * shown, the others do nothing.
 */
public class GoogleMapsHelper {

	public static boolean isGoogleMapsPossible() {
		return false;
	}

	public GoogleMapsHelper(Activity activity) {
	}

	public View getMapView() {
		return null;
	}

	public void enableDynamicTrip() {
	}

	public void disableDynamicTrip() {
	}

	public void enableRouteOverlay(boolean globalRoute, RouteHolder routeHolder) {
	}

	public void enableRouteOverlayPre(boolean globalRoute) {
	}

	public void disableRouteOverlay() {
	}

	public void enableWpOverlay(RouteHolder routeHolder) {
	}

	public void disableWpOverlay() {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onResumeActive() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void setBearing(float bearing) {
	}

	public int setZoom(int zoom) {
		return zoom;
	}

	public int checkZoomLevel() {
		return 0;
	}

	public void animateTo(int lat, int lon) {
	}

	public void animateTo(Point p) {
	}

	public void animateToBox(Point min, Point max) {
	}

	public void enableMyLocation() {
	}

	public void disableMyLocation() {
	}

	public void setSatellite(boolean satellite) {
	}
}
