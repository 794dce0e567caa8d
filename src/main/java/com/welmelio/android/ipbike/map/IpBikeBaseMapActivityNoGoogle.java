/*
 * Base map activity that drives either a Google map or an osmdroid map, chosen by mapMode: a
 * negative value takes the Google branch in every method. onCreate wires the service link, the
 * application object and a shared Mapsforge tile source. onResume then reloads the route
 * preference, the Mapsforge files and the custom tile sources, in that order, before it restyles
 * whichever overlays exist from application settings. The tile-source list and its counter are
 * static, so every instance of the activity shares and edits them. The route overlay and its
 * RouteHolder are built lazily by enableRouteOverlay, and the load methods need that to have run
 * first.
 */
package com.welmelio.android.ipbike.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.welmelio.android.ipbike.GooglePathOverlay;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.KeyDialog;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.ServiceTalker;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.overlay.PathOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IpBikeBaseMapActivityNoGoogle extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

   static final Logger log = LoggerFactory.getLogger(IpBikeBaseMapActivityNoGoogle.class);

   protected org.openintents.distribution.DistributionLibrary distributionHelper;
   protected Activity activity;

   /** The application object. */
   public static IpBikeApplication app;

   public ServiceTalker serviceTalker;

   /** Receives messages from the service. */
   protected Messenger messenger;

   /** our view holding the map. */
    public MyMapView mapView;

    /** zoom level text. */

    protected TextView zoomText;

    protected LinearLayout controlsLayout;

    /**
     * Last zoom applied through a controller; setZoomLevel compares against it and does nothing
     * when the requested level is already current.
     */
    public int zoomLevel;

    protected ViewGroup container;

    /**
     * Fixed sources with zoom 12 to 18 and 256-pixel PNG tiles.
     */
    public static final OnlineTileSourceBase streetOGlobalSource = new XYTileSource("StreetO Global", ResourceProxy.string.topo, 12, 18, 256, ".png",
         "http://tiles.example/maptiler/streeto_global/");
    public static final OnlineTileSourceBase oTerrainGlobalSource = new XYTileSource("OTerrain Global", ResourceProxy.string.topo, 12, 18, 256, ".png",
    "http://tiles.example/maptiler/oterrain_global/");
    public static final OnlineTileSourceBase streetOUkSource = new XYTileSource("StreetO UK", ResourceProxy.string.topo, 12, 18, 256, ".png",
         "http://tiles.example/maptiler/streeto/");
    public static final OnlineTileSourceBase oTerrainUkSource = new XYTileSource("OTerrain UK", ResourceProxy.string.topo, 12, 18, 256, ".png",
         "http://tiles.example/maptiler/oterrain/");
   
   public static final OnlineTileSourceBase fourUMapsSource = new XYTileSource("4uMaps", ResourceProxy.string.topo, 2, 15, 256, ".png",
        "http://203.0.113.10/");
   
   /**
    * One source spread over several servers; each template takes zoom as the first format argument
    * and X and Y as the second and third.
    */
   public static final OnlineTileSourceBase tianDiTuSource = new CustomXYtileSource("TianDiTu", ResourceProxy.string.topo, 2, 16, 256, ".png",
                                                                                   "http://t0.tianditu.cn/DataServer?T=vec_w&X=%2$d&Y=%3$d&L=%1$d",
                                                                                   "http://t1.tianditu.cn/DataServer?T=vec_w&X=%2$d&Y=%3$d&L=%1$d",
                                                                                   "http://t2.tianditu.cn/DataServer?T=vec_w&X=%2$d&Y=%3$d&L=%1$d",
                                                                                   "http://t3.tianditu.cn/DataServer?T=vec_w&X=%2$d&Y=%3$d&L=%1$d",
                                                                                   "http://t4.tianditu.cn/DataServer?T=vec_w&X=%2$d&Y=%3$d&L=%1$d",
                                                                                   "http://t5.tianditu.cn/DataServer?T=vec_w&X=%2$d&Y=%3$d&L=%1$d",
                                                                                   "http://t6.tianditu.cn/DataServer?T=vec_w&X=%2$d&Y=%3$d&L=%1$d",
                                                                                   "http://t7.tianditu.cn/DataServer?T=vec_w&X=%2$d&Y=%3$d&L=%1$d");

   /**
    * Three slots, filled by loadCustomSources from preference keys ending in 1, 2 and 3.
    */
   public static OnlineTileSourceBase[] customSources = new OnlineTileSourceBase[3];

   public static final OnlineTileSourceBase mapQuestSource = new XYTileSource("MapQuest", ResourceProxy.string.topo, 0, 18, 256, ".png",
         "http://otile1.mqcdn.com/tiles/1.0.0/osm/", "http://otile2.mqcdn.com/tiles/1.0.0/osm/", "http://otile3.mqcdn.com/tiles/1.0.0/osm/",
         "http://otile4.mqcdn.com/tiles/1.0.0/osm/");

   /**
    * Created once by the first onCreate, scaled for screen density, and shared by every instance
    * afterwards.
    */
   public static MapsforgeOSMTileSource mapsForgeSource = null;

   private static ArrayList<OnlineTileSourceBase> baseSources = new ArrayList<OnlineTileSourceBase>();
   static {
      baseSources.add(streetOGlobalSource);
      baseSources.add(oTerrainGlobalSource);
      baseSources.add(streetOUkSource);
      baseSources.add(oTerrainUkSource);
      baseSources.add(tianDiTuSource);
   }

   /**
    * Selectable sources: the five fixed entries plus Mapsforge and custom sources, which
    * updateMapsForge and loadCustomSources add and remove at run time.
    */
   private static ArrayList<Object> tileSources = new ArrayList<Object>();
   static {
      tileSources.add(TileSourceFactory.a);
      tileSources.add(TileSourceFactory.b);
      tileSources.add(TileSourceFactory.c);
      tileSources.add(fourUMapsSource);
      tileSources.add(mapQuestSource);
   }

   /**
    * Starts at 5, the number of entries put into tileSources above, and is adjusted by
    * updateMapsForge and loadCustomSources.
    */
   private static int sourceCount = 5;
   
   /**
    * Set to false when super.onCreate throws NoClassDefFoundError.
    */
   static boolean classesLoaded = true;
   /**
    * True only after a Mapsforge map file has been accepted by setMapFile; it gates whether the
    * Mapsforge source stays in tileSources.
    */
   public static boolean mapsForgeReady = false;

   public int unitsMode = 0;

   protected int gridA = 0;

   protected int gridB = 0;

   protected int minZoomStep = 1;
   protected int refreshDelay = 500;

   /**
    * When true, setZoomLevel caps Google zoom at 20 and osmdroid zoom at 18.
    */
   protected boolean maxZoomLimited = false;

   /** markers. */
   public boolean showMarkers = true;

   public boolean showTraces = true;

    /**
     * Negative selects the Google path everywhere in this class; any other value selects osmdroid.
     */
    protected int mapMode = -1;

    public boolean showRoute = true;

    protected RouteHolder routeHolder;

   /** Google maps controller. */
   private MapController googleMapController;

   /** OSM maps controller. */
   private org.osmdroid.views.MapController osmMapController;

   /** Google track following overlay. */
   private GooglePathOverlay googleTrackOverlay;

   private GooglePathOverlay googleRouteOverlay;

   /** OSM track following overlay. */
   private PathOverlay osmTrackOverlay;
   private PathOverlay osmRouteOverlay;

   /** Google Current rider position overlay.(icon etc) */
   private MyLocationOverlay myLocationOverlay;

   private IpLocationOverlay ipLocationOverlay;

   private MyScaleBarOverlay scaleBarOverlay;

   GestureDetector gestureDetector;

   protected static Object sharedHolder;

   String displayText = "";

   private MapState mapState = null;

   /**
    * The route overlay is inserted at index 0 of these lists, so it is drawn before the other
    * overlays. They must be non-null before enableRouteOverlay runs for the matching map mode.
    */
   List googleOverlays = null;
   List osmOverlays = null;

   /**
    * Paths last applied to mapsForgeSource, kept so updateMapsForge reloads only when the
    * application's paths change.
    */
   private String mapsForgeFilePath = null;
   private String mapsForgeThemePath = null;

   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      log.debug("IpBikeBaseMapActivity::onCreate");
      
      // NoClassDefFoundError is caught so that the rest of setup still runs; the failure is
      // logged, tracked and recorded in classesLoaded.
      try {
         super.onCreate(savedInstanceState);
      }
      catch (NoClassDefFoundError ncdf) {
         log.error("IpBikeBaseMapActivity OnCreate() error", ncdf);
         classesLoaded = false;
         com.welmelio.android.utils.AnaliticsWrapper.trackEvent("IpBikeBaseMapActivity","onCreate "+ncdf.toString(),null);
      }
      log.debug("IpBikeBaseMapActivity::onCreate done MapActivity()");
      distributionHelper = new org.openintents.distribution.DistributionLibrary(this,1,1);
      activity = this;

      IpBikeApplication.setupActivity(this);
      app = (IpBikeApplication) getApplicationContext();
      messenger = new Messenger(new IncomingHandler());

      serviceTalker = new ServiceTalker(this);

      distributionHelper.setFirst(100,100);

      DisplayMetrics dm = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
     // Example: with a density of 2.0 and a mapsForgeScale of 15, the scale factor is 2.0 × 15 /
     // 10 = 3.0.
     if (mapsForgeSource == null) {
         float scaleFactor = (float)dm.density * IpBikeApplication.mapsForgeScale  / 10.0f;
         log.info("Setting MapsForge density : {}",scaleFactor);
         mapsForgeSource = new MapsforgeOSMTileSource("Mapsforge",scaleFactor);
      }

      log.debug("IpBikeBaseMapActivity::onCreate exit");
   }

   /**
    * Keeps the Mapsforge tile source in step with the map and theme paths held by
    * IpBikeApplication. A new map path is tried with setMapFile, and a missing file or a thrown
    * exception leaves mapsForgeReady false. A theme is applied only once a map is ready. The
    * source is then added to or removed from tileSources to match. A null map path changes
    * nothing.
    */
   public void updateMapsForge() {
      if (IpBikeApplication.mapsForgeFile != null) {

         // Reload only when the path differs from the one already applied: calling again with the
         // same file skips setMapFile and keeps the previous mapsForgeReady value.
         if (((mapsForgeFilePath == null) || (!mapsForgeFilePath.equals(IpBikeApplication.mapsForgeFile)))) {
            mapsForgeReady = false;
            log.info("sMapsForgeFile :{}",IpBikeApplication.mapsForgeFile);
            mapsForgeFilePath = IpBikeApplication.mapsForgeFile;
            File file = new File(IpBikeApplication.mapsForgeFile);
            if (file.exists()) {
               try {
                  mapsForgeSource.setMapFile(IpBikeApplication.mapsForgeFile);
                  mapsForgeReady = true;
                  log.info("initalised MapsForge file {}",IpBikeApplication.mapsForgeFile);
               }
               catch (Exception ex) {
                  log.error("failed initalised MapsForge file {}",IpBikeApplication.mapsForgeFile,ex);
               }
            }
            else {
               log.info("bad MapsForge file {}",IpBikeApplication.mapsForgeFile);
            }
         }
         // The theme path is passed to setLanguage; when that file does not exist, null is passed
         // instead.
         if ((mapsForgeReady) && ((mapsForgeThemePath == null) || (!mapsForgeThemePath.equals(IpBikeApplication.mapsForgeThemeFile)))) {
            log.info("sMapsForgeThemeFile :{}",IpBikeApplication.mapsForgeThemeFile);
            mapsForgeThemePath = IpBikeApplication.mapsForgeThemeFile;
            File themeFile = new File(IpBikeApplication.mapsForgeThemeFile);
            if (themeFile.exists()) {
               try {
                  mapsForgeSource.setLanguage(IpBikeApplication.mapsForgeThemeFile);
                  mapsForgeReady = true;
                  log.info("initalised MapsForge Theme file {}",IpBikeApplication.mapsForgeThemeFile);
               }
               catch (Exception ex) {
                  log.error("failed initalised MapsForge Theme file {}",IpBikeApplication.mapsForgeThemeFile,ex);
               }
            }
            else {
               log.info("bad MapsForge Theme file using default {}",IpBikeApplication.mapsForgeThemeFile);
               mapsForgeSource.setLanguage(null);
            }
         }
         if (mapsForgeReady) {
            // contains keeps the shared list from holding the source twice.
            if (!tileSources.contains(mapsForgeSource)) {
               tileSources.add(mapsForgeSource);
               log.info("added MapsForgeTileSource:{} ",mapsForgeSource.toString());
            }
            sourceCount++;
         }
         else {
            // remove returns true only when the source was listed, so the counter drops only for a
            // real removal.
            if (tileSources.remove(mapsForgeSource)) {
               log.info("removed MapsForgeTileSource");
               sourceCount--;
            }
         }
      }
      else {
         log.info("sMapsForgeFile null");
      }
   }

   /**
    * Rebuilds the three custom tile sources from the default shared preferences. Keys are the
    * resource key names with suffixes 1 to 3, and the zoom range defaults to 8 to 17. A slot is
    * created only when both its name and its server are non-empty, so clearing either preference
    * drops that source from tileSources.
    */
   public void loadCustomSources() {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      for (int i=0;i<3;i++) {
         // Delete the old one.
         if (customSources[i] != null) {
            // The old source is taken out of the shared list before its slot is rebuilt; the slot
            // is nulled only when the list held it.
            if (tileSources.contains(customSources[i])) {
               tileSources.remove(customSources[i]);
               log.info("removed custom source {}",i);
               sourceCount--;
               customSources[i] = null;
            }
         }
         String customSourceName = settings.getString(getString(R.string.preference_custom_name_key)+(i+1),"");
         String customSourceServer = settings.getString(getString(R.string.preference_custom_url_key)+(i+1),"");
         int customSourceMin = settings.getInt(getString(R.string.preference_custom_min_key)+(i+1),8);
         int customSourceMax = settings.getInt(getString(R.string.preference_custom_max_key)+(i+1),17);

         if ((customSourceName.length() > 0) && (customSourceServer.length() > 0)) {
            log.info("Setting up customn source :{} server :{} min :{} max :{}",customSourceName,customSourceServer,customSourceMin,customSourceMax);
            // A server string containing the first positional format placeholder is built as a
            // CustomXYtileSource; any other string becomes an XYTileSource.
            if (customSourceServer.contains("%1$d")) {
               // Google style urls
               log.info("CustomXYtileSource");
               customSources[i] = new CustomXYtileSource(customSourceName, ResourceProxy.string.topo, customSourceMin, customSourceMax, 256, ".png",
                     customSourceServer);
            }
            else {
               // OSM style urls
               log.info("XYTileSource");
               customSources[i] = new XYTileSource(customSourceName, ResourceProxy.string.topo, customSourceMin, customSourceMax, 256, ".png",
                     customSourceServer);

            }
            tileSources.add(customSources[i]);
            sourceCount++;

         }
      }
   }

   /**
    * The first call for the current map mode creates the route overlay, styles it from the
    * application's route colour and width, inserts it into the overlay list, and picks either the
    * global RouteHolder or a new one. Later calls reuse the overlay and refill it only when its
    * point count differs from the holder's. Drawing is switched on at the end either way.
    */
   public void enableRouteOverlay(boolean global_route) {
      if (mapMode < 0) {
         if (googleRouteOverlay == null) {
            log.trace("enableRouteOverlay new Google global_route :{}",global_route);
            googleRouteOverlay = new GooglePathOverlay(IpBikeApplication.getRouteColor());
            googleRouteOverlay.clear();

            Paint pGhost = googleRouteOverlay.getPaint();
            pGhost.setStrokeWidth(IpBikeApplication.getRouteWidth());
            pGhost.setColor(IpBikeApplication.getRouteColor());
            googleOverlays.add(0, googleRouteOverlay);
            if (global_route) {
               routeHolder = RouteHolder.getGlobal();
            }
            else {
               routeHolder = new RouteHolder();
            }
            routeHolder.fillGoogleOverlay(googleRouteOverlay);
         }
         // Example: the holder has loaded 120 points while the overlay still has 0, so the overlay
         // is cleared and refilled from the holder.
         if (googleRouteOverlay.getPointCount()!=routeHolder.getPointCount()) {
            log.trace("enableRouteOverlay ovl size :{} holder :{} Adding",googleRouteOverlay.getPointCount(),routeHolder.getPointCount());
            googleRouteOverlay.clear();
            routeHolder.fillGoogleOverlay(googleRouteOverlay);
         }
         log.trace("enableRouteOverlay ovl size :{} holder :{}",googleRouteOverlay.getPointCount(),routeHolder.getPointCount());
         googleRouteOverlay.setDrawing(true);
      }
      else {
         if (osmRouteOverlay == null) {
            log.trace("enableRouteOverlay new OSM global_route :{}",global_route);
            osmRouteOverlay = new PathOverlay(IpBikeApplication.getRouteColor(), app);
            osmRouteOverlay.clearPath();

            Paint pGhost = osmRouteOverlay.getPaint();
            pGhost.setStrokeWidth(IpBikeApplication.getRouteWidth());
            pGhost.setColor(IpBikeApplication.getRouteColor());

            osmOverlays.add(0, osmRouteOverlay);

            if (global_route) {
               routeHolder = RouteHolder.getGlobal();
            }
            else {
               routeHolder = new RouteHolder();
            }
            routeHolder.fillOsmOverlay(osmRouteOverlay);
         }
         if (osmRouteOverlay.getNumberOfPoints()!=routeHolder.getPointCount()) {
            log.trace("enableRouteOverlay ovl size :{} holder :{} Adding",osmRouteOverlay.getNumberOfPoints(),routeHolder.getPointCount());
            osmRouteOverlay.clearPath();
            routeHolder.fillOsmOverlay(osmRouteOverlay);
         }
         log.trace("enableRouteOverlay ovl size :{} holder :{}",osmRouteOverlay.getNumberOfPoints(),routeHolder.getPointCount());
         osmRouteOverlay.setEnabled(true);
      }
   }

   /**
    * Drops both route overlays so that the next enableRouteOverlay rebuilds them from scratch and
    * chooses the RouteHolder again from global_route.
    */
   public void refreshRouteOverlay(boolean global_route) {
      if (osmRouteOverlay != null) {
         osmOverlays.remove(osmRouteOverlay);
      }
      if (googleRouteOverlay != null) {
         googleOverlays.remove(googleRouteOverlay);
      }
      osmRouteOverlay = null;
      googleRouteOverlay = null;
      enableRouteOverlay(global_route);
   }

   /**
    * routeHolder is assigned only by enableRouteOverlay, so this and loadRouteActivity need it to
    * have run first.
    */
   public void loadRouteFile(File f) {
      routeHolder.clear();
      routeHolder.loadFile(f);
   }

   public void loadRouteActivity(IppActivity activity) {
      routeHolder.clear();
      routeHolder.loadActivity(activity);
   }

   public void loadRoutePreference() {
      // Reads the private "IpBikePrefs" file, the same file setZoomLevel writes, not the default
      // preferences used by loadCustomSources.
      SharedPreferences preferences = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
      showRoute = preferences.getBoolean("mMapRoute", true);
   }


   /** {@inheritDoc} */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      app.createOptionsMenu(this, menu);
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The distribution helper is offered the item first; the application handles it only when
      // the helper returns false.
      if (distributionHelper.onOptionsItemSelected(item)) {
         return true;
      }

      return app.optionsItemSelected(this, item);
   }

   /** {@inheritDoc} */
   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   /** {@inheritDoc} */
   @Override
   protected void onPause() {
      super.onPause();

      super.onPause();
      serviceTalker.pause();

      app.activityPaused();

      // Only the active map side's location overlay is disabled, once it exists.
      if (mapMode < 0) {
         if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
         }
      } else if (ipLocationOverlay != null) {
         ipLocationOverlay.disableMyLocation();
      }
   }

   /** {@inheritDoc} */
   @Override
   protected void onResume() {
      super.onResume();
      serviceTalker.resume();

      // Message up UI
      serviceTalker.setMessenger(messenger);

      app.activityResumed();

      log.debug("IpBikeBaseMapActivity::onResume");

      // Sources are refreshed before the overlays are restyled, so settings changed elsewhere
      // apply on returning to this screen.
      loadRoutePreference();
      updateMapsForge();
      loadCustomSources();

    
      // The Google mode hides the osmdroid zoom controls and scale bar; the osmdroid mode shows
      // the controls and shows the scale bar only when the application enables it.
      if (mapMode < 0) {
         if (googleRouteOverlay != null) {
            Paint paint = googleRouteOverlay.getPaint();
            paint.setStrokeWidth(IpBikeApplication.getRouteWidth());
            paint.setColor(IpBikeApplication.getRouteColor());
            paint.setAntiAlias(true);
         }
         if (controlsLayout != null) {
            controlsLayout.setVisibility(View.GONE);
         }
         if (scaleBarOverlay != null) {
            scaleBarOverlay.setVisibility(View.GONE);
         }
        if (googleTrackOverlay != null) {
            Paint paint = googleTrackOverlay.getPaint();
            paint.setStrokeWidth(IpBikeApplication.getTrackWidth());
            paint.setColor(IpBikeApplication.getTrackColor());
            paint.setAntiAlias(true);
         }

     } else {
         if (osmRouteOverlay != null) {
            Paint paint = osmRouteOverlay.getPaint();
            paint.setStrokeWidth(IpBikeApplication.getRouteWidth());
            paint.setColor(IpBikeApplication.getRouteColor());
            paint.setAntiAlias(true);
         }
         if (controlsLayout != null) {
            controlsLayout.setVisibility(View.VISIBLE);
         }
         if (scaleBarOverlay != null) {
            if (IpBikeApplication.showScaleBar) {
               scaleBarOverlay.setVisibility(View.VISIBLE);
               scaleBarOverlay.setHorizontalEnabled(true);
               scaleBarOverlay.setVerticalEnabled(false);
               scaleBarOverlay.setEnabled(true);

               // Both metric units use setNoUnits; imperial and nautical each get their own scale,
               // and any other value leaves the units unchanged.
               switch (IpBikeApplication.speedDistanceUnit) {
               case METRIC_KMH:
               case METRIC_MPS:
                  scaleBarOverlay.setNoUnits();
                  break;
               case IMPERIAL:
                  scaleBarOverlay.setImperialUnits();
                  break;
               case NAUTICAL:
                  scaleBarOverlay.setNauticalUnits();
                  break;
               default:
                  break;
               }
               scaleBarOverlay.setMapView(mapView);
               scaleBarOverlay.updateScaleBar(mapView);
            } else {
               scaleBarOverlay.setVisibility(View.GONE);
            }
         }
         if (osmTrackOverlay != null) {
            Paint paint = osmTrackOverlay.getPaint();
            paint.setStrokeWidth(IpBikeApplication.getTrackWidth());
            paint.setColor(IpBikeApplication.getTrackColor());
            paint.setAntiAlias(true);
         }
      }

      // noSdCardShown is set when dialog 2 is created, so after the first display later resumes
      // skip the card check.
      if (!IpBikeApplication.noSdCardShown) {
         if (!IpBikeApplication.isSdCardAvailable()) {
            log.info("About to show no SD Card dialog");
            showDialog(2);
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      AnaliticsWrapper.activityStart(this);
   }

   @Override
   protected void onStop() {
      super.onStop();
      AnaliticsWrapper.activityStop(this);
   }

   /** {@inheritDoc} */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   /** {@inheritDoc} */
   @Override
   public Dialog onCreateDialog(int id) {
      Dialog dialog;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      // Ids 0 to 3 are built here; any other id goes to the distribution helper.
      switch (id) {
      case 2:
         // no sd card
         IpBikeApplication.noSdCardShown = true;
         builder.setMessage(R.string.no_sd_card_message).setCancelable(false).setTitle(R.string.no_sd_card_title).setPositiveButton(R.string.ok,
               new NoSdCardDialogListener(this));
         dialog = builder.create();
         break;
      case 3:
         dialog = new APMVersionDialog(this);
         break;
      case 0:
         dialog = new APMDialog(this);
         break;
      case 1:
         dialog = new KeyDialog(this);
         break;
      default:
         dialog = distributionHelper.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /** {@inheritDoc} */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      distributionHelper.onPrepareDialog(id, dialog);
   }

   /**
    * Listeners and the map runnable are built during field initialisation and receive this
    * activity before onCreate runs.
    */
   public View.OnTouchListener touchListener = new MyTouchListener(this);
   protected View.OnClickListener clickListener = new MapClickListener(this);

   protected Runnable updateRunnable = null;
   Runnable mapRunnable = new MapRunnable(this);

   /**
    * Caps the requested level for the active map mode, applies it through that mode's controller,
    * stores the level the controller returns, then shows it and saves it as "mZoomLevel" in
    * "IpBikePrefs". Example: osmdroid mode, limited, level 19 becomes 18; if zoomLevel is already
    * 18, nothing further happens.
    */
   public void setZoomLevel(int level) {

      if (mapMode < 0) {
         if (maxZoomLimited) {
            if (level > 20) {
               level = 20;
            }
         }
      } else {
         if (maxZoomLimited) {
            if (level > 18) {
               level = 18;
            }
         }
      }
      if (level != zoomLevel) {
         if (mapMode < 0) {
            if (googleMapController != null) {
               zoomLevel = googleMapController.setZoom(level);
            }
         } else if (osmMapController != null) {
            zoomLevel = osmMapController.setZoom(level);
         }

         // zoomText is not assigned in this class, so a subclass must set it before any zoom
         // change.
         zoomText.setText("" + zoomLevel);

          log.debug("onZoom() : {}", zoomLevel);

         // save it for later
         SharedPreferences settings = this.getSharedPreferences(
               "IpBikePrefs", MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putInt("mZoomLevel", zoomLevel);
         SharedPreferencesCompat.apply(editor);
      }
   }

   public void centerOn(Point aPoint) {
      if (mapMode < 0) {
         // x is passed as the first GeoPoint argument, which is latitude in microdegrees, and y as
         // the second, longitude.
         GeoPoint aGp = new GeoPoint((int) aPoint.x, (int) aPoint.y);
         if (googleMapController != null) {
            googleMapController.setCenter(aGp);
         }
      } else if (osmMapController != null) {
         org.osmdroid.util.GeoPoint osmGp = new org.osmdroid.util.GeoPoint((int) aPoint.x, (int) aPoint.y);
         osmMapController.b(osmGp);
      }
   }

   /**
    * Handles incoming messages from {@link ServiceTalker}.
    */
   public static class IncomingHandler extends Handler {

      protected IncomingHandler() {
      }

      @Override
      public void handleMessage( Message msg) {
          switch (msg.what) {
          // Code 75 carries a Bundle in obj, and its "string" entry is shown as a banner.
          case 75:
              Bundle data = (Bundle) msg.obj;
              String banner = data.getString("string");
              IpBikeBaseMapActivityNoGoogle.app.showBanner(banner);
              break;
          default:
              super.handleMessage(msg);
          }
      }
   }

}
