package com.welmelio.android.ipbike.map;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * osmdroid module that hands tile requests to MapsforgeOSMDroidTileLoader.
 */
public class MapsforgeOSMDroidTileProvider extends MapTileModuleProviderBase {

    MapsforgeOSMTileSource tileSource = null;

    final MyTileWriter tileWriter;

    public MapsforgeOSMDroidTileProvider(final MyTileWriter aTileWriter) {
        // osmdroid thread pool size and pending queue size: two loader threads, up to 120 queued
        // requests.
        super(2,120);
        tileWriter = aTileWriter;
    }

    // Creates the runnable that loads tiles for this provider.
    @Override
    protected Runnable getTileLoader() {
        return new MapsforgeOSMDroidTileLoader(this);
    }


    // Name of this provider.
    @Override
    protected String a() {
        return "mapsforge";
    }

    // Tiles are rendered locally, no data connection needed.
    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    // Maximum zoom level, taken from the tile source when one is set.
    @Override
    public int getMaximumZoomLevel() {
    	if (tileSource != null) {
    		// With a mapsforge source set, the range runs from that source's fixed 6 up to the
    		// renderer's limit.
    		return tileSource.getMaximumZoomLevel();
    	}
        return 22;
    }

    // Minimum zoom level, taken from the tile source when one is set.
    @Override
    public int getMinimumZoomLevel() {
    	if (tileSource != null) {
    		return tileSource.getMinimumZoomLevel();
    	}
        return 0;
    }

    // Only a mapsforge tile source is used, anything else clears it.
    @Override
    public void setTileSource(final ITileSource pTileSource) {
    	if (pTileSource instanceof MapsforgeOSMTileSource) {
        	tileSource = (MapsforgeOSMTileSource) pTileSource;
        } else {
        	// Clearing the source puts getMaximumZoomLevel() and getMinimumZoomLevel() back to 22 and 0.
        	tileSource = null;
        }
    }

}
