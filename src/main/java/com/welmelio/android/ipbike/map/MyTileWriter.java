/*
 * Adds a Bitmap variant of saveTile to osmdroid's TileWriter that stores a rendered tile as PNG in
 * the tile cache. It uses the inherited directory helper, running total and cache trimming.
 */
package com.welmelio.android.ipbike.map;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

public class MyTileWriter extends TileWriter {

	// ===========================================================
    // Methods
    // ===========================================================

	public boolean saveTile(final ITileSource pTileSource, final MapTile pTile, final Bitmap pBitmap) {
        BufferedOutputStream fileOutputStream = null;
        boolean ok = false;

        // The name is the source's relative tile path plus .tile; for a MapsforgeOSMTileSource
        // named n at zoom 12, x 2100, y 1300 this gives n/12/2100/1300.png.tile under
        // TILE_PATH_BASE.
        File file = new File (OpenStreetMapTileProviderConstants.TILE_PATH_BASE,pTileSource.getTileRelativeFilenameString(pTile)+".tile");

        // Make sure the cache directory exists
        final File dir = file.getParentFile();
        // An existing directory skips creation; if it cannot be created, nothing is written and
        // false is returned.
        if (!dir.exists() && !createFolderAndCheckIfExists(dir)) {
            return false;
        }

        // Save the file
        try {
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()), 8192);
            pBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
            // Nulling the stream after close stops the finally block from closing it again.
            fileOutputStream = null;
            ok = true;

            // Check is size is greater than cache size
            mUsedCacheSpace += file.length();
            // The file length is added only after a successful write; going over the limit calls
            // the inherited cutCurrentCache.
            if (mUsedCacheSpace > OpenStreetMapTileProviderConstants.TILE_MAX_CACHE_SIZE_BYTES) cutCurrentCache();

        } catch (final IOException e) {
        	// tile not saved, report failure
        } finally {
            if (fileOutputStream != null) {
                StreamUtils.closeStream(fileOutputStream);
            }
        }

        // False after a directory failure or an IOException, true once the PNG has been written.
        return ok;
	}

}
