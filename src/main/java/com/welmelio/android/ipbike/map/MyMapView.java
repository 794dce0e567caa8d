package com.welmelio.android.ipbike.map;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

/**
 * The osmdroid map view of the map screens. While the display re-lays out its views the map is
 * taken out of its parent and put back; setRepositioning(true) keeps it from tearing down its
 * tiles and overlays when that detaches it.
 */
public class MyMapView extends MapView {

	public MyMapView(Context context, MapTileProviderBase tileProvider) {
		super(context, tileProvider);
	}

	public MyMapView(Context context, int tileSize) {
		super(context);
		TileSystem.setTileSize(tileSize);
	}

	public void setRepositioning(boolean repositioning) {
		setDestroyMode(!repositioning);
	}
}
