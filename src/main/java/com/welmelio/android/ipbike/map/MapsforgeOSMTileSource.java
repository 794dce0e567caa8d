package com.welmelio.android.ipbike.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;

import org.b.a.a.a.a_2;
import org.slf4j.Logger;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile source that renders tiles from a mapsforge map file.
 */
public class MapsforgeOSMTileSource implements ITileSource {
    /**
     * Renders tiles from a mapsforge map file, 256 pixels square, and loads saved tiles from file
     * or stream.
     */
    static final Logger LOG = org.slf4j.LoggerFactory.getLogger(MapsforgeOSMTileSource.class);
    /**
     * Map file
     */
    private String mapFilePath;

    /**
     * Name as presented to the UI.
     */
    private final String name;

    /**
     * The renderer that produces the bitmaps from the map data.
     */
    private final org.b.a.a.a.a.d renderer;

    /**
     * The map file reader that accesses the .map file.
     */
    private final org.b.c.a.d mapFileReader;

    /**
     * Mapsforge display model needed to render.
     */
    private final a_2 displayModel;

    /**
     * Renderer option bits.
     */
    private final org.b.a.a.a_2 renderOptions;

    /**
     * Bounds pulled from mapfile.
     */
    private org.b.b.a mapBounds;

    // Tile bounds calculated from the map bounds at the current zoom level.
    private int currentZoom;
    private int minTileX;
    private int maxTileX;
    private int minTileY;
    private int maxTileY;

    public MapsforgeOSMTileSource(final String aName, final float aScale) {
      	name = aName;

        renderer = new org.b.a.a.a.a.d();
        mapFileReader = new org.b.c.a.d();
        renderer.a(mapFileReader);

        displayModel = new a_2(new MapRenderTheme(), aScale);

        renderOptions = new org.b.a.a.a_2(false, false, false);

    }

    /**
     * Select a NEW mapsforge map file to display from.
     * @param aFileName the full path of the mapsforge map file to use.
     */
    public synchronized void setMapFile(String aFileName) {
    	if ( aFileName!= null) {
    		// Passing the current path again, or null, does nothing, so repeat calls never reopen
    		// the file.
    		if ( !aFileName.equals(mapFilePath)) {
    			mapFilePath = aFileName;
    			mapFileReader.a();
    			File file = new File(aFileName);
    			if ( file != null) {
    				mapFileReader.a(file);
    				 mapBounds = mapFileReader.b().a;
    				 LOG.trace("setMapFile mapBounds :{}", mapBounds.toString());
    				 // -1 matches no zoom level, so the next tile request recomputes the tile
    				 // bounds for the new file.
    				 currentZoom = -1;
    			} else {
    				LOG.error("setMapFile null file");
    			}
    		}
    	}
    }

    // Name of the tile source.
    @Override
    public String name() { return name; }

    // Key derived from the name.
    @Override
    public int ordinal() { return name.hashCode(); }

    // Tile size in pixels.
    @Override
    public int getTileSizePixels() { return 256; }

    // Zoom limit supplied by the renderer.
    @Override
    public int getMaximumZoomLevel() {
        return renderer.a();
    }

    /**
     * This is a bit of a joker as its driven by the .map file.
     * @return 6 as a fixed placeholder.
     */
    @Override
    public int getMinimumZoomLevel() {
        return 6;
    }

    /**
     * Synchronized because the bounds fields and the renderer are shared by every loader thread.
     * Returns null when the tile is outside the map or rendering fails.
     */
    public synchronized Drawable getDrawable(final int pMapTileX,final int pMapTileY,final int pMapTileZoom) {
    	Drawable result = null;
    	if (!isOutsideMapBounds(pMapTileX, pMapTileY, pMapTileZoom)) {
    		org.b.b.f tile = new org.b.b.f(pMapTileX, pMapTileY, (byte)pMapTileZoom);
	        org.b.a.a.a.c rendererJob = new org.b.a.a.a.c(tile, "ooot",
	                        displayModel, renderOptions);

	        // RGB_565 has no alpha and takes 2 bytes per pixel, 256 * 256 * 2 = 131072 bytes per
	        // tile.
	        final Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
	        if (renderer.a(rendererJob, bitmap)) {
	            result = new ExpirableBitmapDrawable(bitmap);
	        }
    	}
    	return result;

    }

    private boolean isOutsideMapBounds(int pMapTileX, int pMapTileY,
			int pMapTileZoom) {
		// Re-calculate bounds if not done that zoom level
		if (pMapTileZoom != currentZoom) {
			updateBounds(pMapTileZoom);
		}
		// latToTileY falls as latitude rises, so maxTileY is the lower Y limit and minTileY the
		// upper one.
		return ((pMapTileX < minTileX) || (pMapTileX > maxTileX) || (pMapTileY < maxTileY) || (pMapTileY > minTileY));
	}

	private void updateBounds(int pMapTileZoom) {
		currentZoom = pMapTileZoom;
		minTileX = lonToTileX(mapBounds.e(), currentZoom);
		maxTileX = lonToTileX(mapBounds.c(), currentZoom);
		minTileY = latToTileY(mapBounds.d(), currentZoom);
		maxTileY = latToTileY(mapBounds.b(), currentZoom);
	}

	/**
     * Loads from a file, deleting it if it can't be decoded.
     */
    @Override
    public Drawable getDrawable(final String aFilePath) {

        Drawable result = null;
        try {
            final Bitmap bitmap = BitmapFactory.decodeFile(aFilePath);
            if (bitmap != null) {
                result = new ExpirableBitmapDrawable(bitmap);
            } else {
                try {
                    new File(aFilePath).delete();
                } catch (Throwable ex2) {
                    LOG.error("Error deleting invalid file: {}", aFilePath, ex2);
                }
            }
        } catch (final OutOfMemoryError e) {
            LOG.error("OutOfMemoryError loading bitmap: {}", aFilePath);
            System.gc();
        }
        return result;
    }

    // Loads from a stream.
    @Override
    public Drawable getDrawable(final InputStream aInputStream) {
        Drawable result = null;
        try {
          final Bitmap bitmap = BitmapFactory.decodeStream(aInputStream);
            if (bitmap != null) {
              result = new ExpirableBitmapDrawable(bitmap);
          }
        } catch (final OutOfMemoryError e) {
            LOG.error("OutOfMemoryError loading bitmap");
            System.gc();
            return null;
        }
        return result;
    }

    // Relative path of a tile: name/zoom/x/y.png
    @Override
    public String getTileRelativeFilenameString(final MapTile aTile) {
    	return name + "/" + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY() + ".png";
    }

	private static int lonToTileX(final double lon, final int zoom) {
	   // Example: lon 0 at zoom 2 gives 180 / 360 * 4 = 2; lon 180 gives 4, one past the last
	   // index 3.
	   return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
	}

	private static int latToTileY(final double lat, final int zoom) {
	  // Example: lat 0 at zoom 2 gives (1 - ln(0 + 1) / pi) / 2 * 4 = 2; Y grows southwards.
	  return (int) Math.floor(
	      (1 - Math.log(Math.tan(Math.toRadians(lat))
	              + 1 / Math.cos(Math.toRadians(lat))) / Math.PI)
	          / 2 * (1 << zoom));
	}

	public void setLanguage(String aLanguage) {
		MapRenderTheme.setLanguage(aLanguage);
	}

}
