/*
 * Builds an osmdroid tile provider from four modules that share one tile source and one register
 * receiver: a filesystem cache reader, an archive reader, the local mapsforge renderer and the
 * network downloader. The mapsforge module and the downloader both receive the same MyTileWriter
 * instance, and the four modules are registered in that order.
 */
package com.welmelio.android.ipbike.map;

import android.content.Context;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderMapsForgeBasic extends MapTileProviderArray implements IMapTileProviderCallback {

    /**
     * Constructor
     *
     * @param pTileSource
     */
    public MapTileProviderMapsForgeBasic(final Context aContext, final ITileSource pTileSource) {
        // Convenience path that wraps the context in osmdroid's SimpleRegisterReceiver and
        // NetworkAvailabliltyCheck, then delegates to the full constructor.
        this(new SimpleRegisterReceiver(aContext), new NetworkAvailabliltyCheck(aContext),pTileSource);
    }

    /**
     * Constructor
     *
     * @param pRegisterReceiver
     * @param pTileSource
     */
    public MapTileProviderMapsForgeBasic(final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck pNetworkAvailailabilityCheck,
                                         final ITileSource pTileSource) {
        super(pTileSource,pRegisterReceiver);

        // A single writer instance is handed to both the mapsforge module and the downloader
        // below.
        final MyTileWriter tileWriter = new MyTileWriter();

        // The filesystem and archive modules get the same receiver and tile source as the
        // superclass, so they look up tiles for that source.
        MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, pTileSource);
        this.a.add(fileSystemProvider);

        MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(pRegisterReceiver, pTileSource);
        this.a.add(archiveProvider);

        // Takes no tile source here, so its zoom range stays 0 to 22 until a
        // MapsforgeOSMTileSource is passed to its setTileSource(ITileSource).
        MapsforgeOSMDroidTileProvider mapsforgeTileProvider = new MapsforgeOSMDroidTileProvider(tileWriter);
        this.a.add(mapsforgeTileProvider);

        // And the web download provider to the tail of the list.
        MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource,tileWriter,pNetworkAvailailabilityCheck);
        // The availability check passed in is used only here, by the downloader.
        this.a.add(downloaderProvider);

    }

}
