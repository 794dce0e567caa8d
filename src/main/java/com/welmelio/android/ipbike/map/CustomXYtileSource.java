package com.welmelio.android.ipbike.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * An online tile source whose server address is a String.format template: %1$d is the zoom,
 * %2$d the x and %3$d the y of the tile. The file ending follows the filled-in template.
 */
public class CustomXYtileSource extends OnlineTileSourceBase {

	public CustomXYtileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
	}

	@Override
	public String getTileURLString(long pMapTileIndex) {
		return String.format(getBaseUrl(), MapTileIndex.getZoom(pMapTileIndex), MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex)) + mImageFilenameEnding;
	}
}
