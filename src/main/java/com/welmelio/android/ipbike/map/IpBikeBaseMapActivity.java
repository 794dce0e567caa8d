/*
 * Provides an abstract map screen that shows either a Google map through GoogleMapsHelper (when
 * mTileSource is negative) or an osmdroid MyMapView with online, user-defined or offline Mapsforge
 * tiles (when it is zero or above), and sends every map operation to whichever one is active. Tile
 * sources live in two ordered lists whose indices, shifted by SOURCE_OFFSET, double as menu item
 * ids, and the chosen value is stored in the "IpBikePrefs" preferences so a reload can rebuild the
 * right view. RouteHolder objects feed the route, trip and waypoint overlays, which are registered
 * on resume and detached on pause. createMapStuff must run after onCreate and before the overlay,
 * zoom or animation methods, since it creates the view and controller they use. Route animation is
 * a Runnable that re-posts itself on the map view.
 */
package com.welmelio.android.ipbike.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.KeyDialog;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.ServiceTalker;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RouteRecords;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.openintents.distribution.DistributionLibrary;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.milestones.MilestoneManager;
import org.osmdroid.views.overlay.milestones.MilestonePathDisplayer;
import org.osmdroid.views.overlay.milestones.MilestonePixelDistanceLister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes raw gestures through a GestureDetector fed by mOnTouchListener, osmdroid long presses
 * through a MapEventsOverlay, and Mapsforge theme style menus through getCategories. Subclasses
 * implement setOnTop and must call createMapStuff and initMapControls themselves, because no
 * lifecycle method here does.
 */
public abstract class IpBikeBaseMapActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MapEventsReceiver, XmlRenderThemeMenuCallback {

	private static final Logger Logger = LoggerFactory.getLogger(IpBikeBaseMapActivity.class);

	/**
	 * Created in onCreate; paused and resumed with the activity, and given mMessenger on each
	 * resume so the service can send messages to IncomingHandler.
	 */
	public ServiceTalker mServiceTalker = null;

	/**
	 * Negative source values select the Google view: GOOGLE_MAP (-1) is the plain map and
	 * GOOGLE_SATTALITE (-2) the satellite layer, as setSatellite and getTileSourceName read them.
	 */
	protected static final int GOOGLE_MAP = -1;
	protected static final int GOOGLE_SATTALITE = -2;
	/**
	 * Zero or above indexes mDefaultSources first and then mTileSources from CURENT_DEF_SOURCE on;
	 * loaded by loadMapState and saved on every source change.
	 */
	protected int mTileSource  = -1;
	/**
	 * Loaded and saved with the rest of the map state in "IpBikePrefs"; loadMapState replaces
	 * these initial values with its own defaults, for example rotation defaults to false there.
	 */
	public boolean mMapLocked = true;
	public boolean mMapRotate = true;
	public boolean mMapNightMode = false;
	public boolean mMapRoute = true;
	public boolean mMapWp = false;

	/**
	 * Set to the app's temporary unlock time on every touch-down and cleared by animateTo(int,
	 * int) when the map is re-centred on a position.
	 */
	public int mTempUnlockCountdown = 0;

	/**
	 * Match the fallbacks in loadMapState: -1 picks the Google map, 1 the second built-in source
	 * when Google maps are not possible.
	 */
	public static final int DEFAULT_MAP_SOURCE = -1;
	public static final int DEFAULT_MAP_SOURCE_NO_GOOGLE = 1;

	/**
	 * Evaluated once when the class loads; onCreate clears it if super.onCreate throws
	 * NoClassDefFoundError, and it gates every Google choice in loadMapState, setTileSource and
	 * the tile source menu.
	 */
	static boolean sgoogleMapsOk = GoogleMapsHelper.isGoogleMapsPossible();

	/**
	 * Path of the route last handed to LoadRouteTask; checkRoute compares it with the app's
	 * current route file to decide whether to load again.
	 */
	private String mRouteFile = "";
	private LoadRouteTask mLoadRouteTask = null;
	/**
	 * The live overlay list of mOsmv, so adding or removing here changes what is drawn; null while
	 * the Google view is in use.
	 */
	List<Overlay> mOsmOverlays = null;

	protected LinearLayout mMapCredits;
	protected TextView mMapCreditsText;
	protected Messenger mMessenger;
	/**
	 * Static so that IncomingHandler, a static class, can reach the application; set in onCreate.
	 */
	public static IpBikeApplication mApp;
	protected FrameLayout mMapZoomControls;

	public Button mBtMapZoomIn;
	public Button mBtMapZoomOut;

	/**
	 * Whole zoom level shown on mBtMapScale and saved under "mZoomLevel"; updated by setZoom,
	 * setZoomDisplay and checkZoomLevel.
	 */
	public int mZoomLevel;

	protected TextView mBtMapScale;

	private RotationGestureOverlay mRotationGestureOverlay;
	private IpLocationOverlay mMyLocationOverlay;
	private IMapController mOsmvController;
	public MyMapView mOsmv;
	private MyOsmPathOverlay mMyRouteOverlay;
	private Polyline mMyRoutePolyline;
	private MyOsmPathOverlay mMyTripOverlay;
	private Polyline mMyTripPolyline;
	private MyOsmWaypointOverlay mMyOsmWpOverlay;
	private ScaleBarOverlay mScaleBarOverlay;

	private GestureDetector mGestureDetector;
	private GoogleMapsHelper mGmh;

	/**
	 * USER_SOURCE_COUNT is the number of custom source slots read from preferences, with key
	 * suffixes 1 to 3; MAX_TILE_DEF_SOURCE_ equals the two entries setSourceArrays puts in
	 * mDefaultSources.
	 */
	private static final int USER_SOURCE_COUNT = 3;
	private static final int MAX_TILE_DEF_SOURCE_ = 2;
	/**
	 * Added to every tile source menu item id and subtracted again in setTileSource, so the
	 * negative Google values and the list indices all become positive ids.
	 */
	protected static final int SOURCE_OFFSET = 34603008;

	/** number of entries in mDefaultSources, the online sources are numbered after these. */
	private int CURENT_DEF_SOURCE = MAX_TILE_DEF_SOURCE_;

	/**
	 * mRouteHolder feeds the route and waypoint overlays, mTripHolder the live trip; both are null
	 * after createMapStuff until an enable method sets them.
	 */
	protected RouteHolder mRouteHolder;
	protected RouteHolder mTripHolder;

	/**
	 * Either the Google helper's view or mOsmv; the touch listener, invalidation, posted animation
	 * steps and the context menu all go through it.
	 */
	protected View mMapView;

	protected Activity mCtxt;

	/**
	 * Each XYTileSource takes a name, minimum and maximum zoom, tile size in pixels, file ending
	 * and base URLs; osmdroid builds a tile address from a base URL plus zoom/x/y and the ending,
	 * spreading requests over the listed hosts.
	 */
	public static final OnlineTileSourceBase _4UMAPS = new XYTileSource("4uMaps", 2, 15, 256, ".png",
			new String[] {
					"https://tileserver.4umaps.com/"});

	public static final OnlineTileSourceBase OPEN_TOPO_MAP = new XYTileSource("OpenTopoMap", 0, 18, 256, ".png",
			new String[] {
					"https://a.tile.opentopomap.org/",
					"https://b.tile.opentopomap.org/",
					"https://c.tile.opentopomap.org/"});

	public static final OnlineTileSourceBase SWISS_TOPO_MAP = new XYTileSource("SwissTopoMap", 0, 18, 256, ".jpeg",
			new String[] {
					"https://wmts.geo.admin.ch/1.0.0/ch.swisstopo.pixelkarte-farbe/default/current/3857/"});

	public static final OnlineTileSourceBase CARTO_LIGHT_ALL = new XYTileSource("Carto_light_all", 2, 18, 256, ".png",
			new String[] {
					"http://a.basemaps.cartocdn.com/light_all/",
					"http://b.basemaps.cartocdn.com/light_all/",
					"http://c.basemaps.cartocdn.com/light_all/",
					"http://d.basemaps.cartocdn.com/light_all/"});

	public static final OnlineTileSourceBase CARTO_DARK_ALL = new XYTileSource("Carto_dark_all", 2, 18, 256, ".png",
			new String[] {
					"http://a.basemaps.cartocdn.com/dark_all/",
					"http://b.basemaps.cartocdn.com/dark_all/",
					"http://c.basemaps.cartocdn.com/dark_all/",
					"http://d.basemaps.cartocdn.com/dark_all/"});

	public static final OnlineTileSourceBase STAMEN_TONER = new XYTileSource("Stamen_toner", 2, 16, 256, ".png",
			new String[] {
					"http://tile.stamen.com/toner/" });

	public static final OnlineTileSourceBase STAMEN_TERRAIN = new XYTileSource("Stamen_terain", 2, 18, 256, ".png",
			new String[] {
					"http://tile.stamn.com/terrain/" });

	public static final OnlineTileSourceBase STAMEN_WATERCOLOR = new XYTileSource("Stamen_watercolor", 2, 18, 256, ".png",
			new String[] {
					"http://tile.stamen.com/watercolor/" });

	public static final OnlineTileSourceBase HIKE_BIKE_MAP = new XYTileSource("HikeBikeMap", 2, 17, 256, ".png",
			new String[] {
					"https://a.tiles.wmflabs.org/hikebike/",
					"https://b.tiles.wmflabs.org/hikebike/",
					"https://c.tiles.wmflabs.org/hikebike/"});

	/**
	 * Three static slots for user-defined servers, shared by all instances; created in
	 * createMapStuff and refilled from preferences by CustomSourcesInit.
	 */
	public static OnlineTileSourceBase[] USER_SOURCE = null;

	public static final OnlineTileSourceBase MAP_QUEST = new XYTileSource("MapQuest", 0, 18, 256, ".png",
			new String[] {
					"http://otile1.mqcdn.com/tiles/1.0.0/osm/",
					"http://otile2.mqcdn.com/tiles/1.0.0/osm/",
					"http://otile3.mqcdn.com/tiles/1.0.0/osm/",
					"http://otile4.mqcdn.com/tiles/1.0.0/osm/"});

	/**
	 * Fills the two lists in the order that fixes their indices: mTileSources holds the extra
	 * online sources, reached by values from CURENT_DEF_SOURCE up, and mDefaultSources starts with
	 * the two entries MAX_TILE_DEF_SOURCE_ counts. Mapsforge and custom sources are appended to
	 * mDefaultSources later, so a saved index past the first two depends on what was added and in
	 * which order.
	 */
	protected void setSourceArrays() {
		mTileSources = new ArrayList<ITileSource>(12);
		mTileSources.add(CARTO_LIGHT_ALL);
		mTileSources.add(CARTO_DARK_ALL);
		mTileSources.add(STAMEN_WATERCOLOR);
		mTileSources.add(STAMEN_TONER);
		mTileSources.add(HIKE_BIKE_MAP);
		mTileSources.add(_4UMAPS);
		mTileSources.add(SWISS_TOPO_MAP);

		mDefaultSources = new ArrayList<ITileSource>(6);

		mDefaultSources.add(TileSourceFactory.MAPNIK);
		mDefaultSources.add(OPEN_TOPO_MAP);
	}

	private ArrayList<ITileSource> mTileSources;

	private ArrayList<ITileSource> mDefaultSources;

	/** directory on the external sdcard. */
	protected static File[] sdcard_dir = null;
	/**
	 * Storage roots scanned for .map files; built on the first findMapFiles call and then reused
	 * for the life of the process.
	 */
	private static List<IpStorageUtils.StorageInfo> sStorageList = null;

	/**
	 * Read and cleared by the next mapsForgeInit, which then rebuilds the Mapsforge source even
	 * when the files and theme look unchanged.
	 */
	public static boolean mForceMapsForgeRestart = false;

	/**
	 * Index of the Mapsforge source in mDefaultSources, or GOOGLE_SATTALITE when none is
	 * registered; being negative, that value never equals an osmdroid index, so the Mapsforge
	 * checks fail until a source is added.
	 */
	private int mMapsforgeId = GOOGLE_SATTALITE;
	public MapsForgeTileSource mapsforgeTileSource = null;
	public MapsForgeTileProvider forge_provider = null;
	public XmlRenderTheme theme = null;
	/**
	 * Number of map files found by the last mapsForgeInit; a different count forces a rebuild.
	 */
	private int mMapsforgeLastFile_count = 0;
	/**
	 * Theme path last loaded, so an unchanged preference does not rebuild the theme.
	 */
	private String mMapsforgeThemeLastFile = null;
	/**
	 * mMapsForgeOk means a source and provider were built and are usable; mMapsForgeInUse means
	 * the current MyMapView was constructed with forge_provider, which only changes when the
	 * activity is recreated.
	 */
	public boolean mMapsForgeOk = false;
	public static final String MAPSFORGE = "Mapsforge";

	public boolean mMapsForgeInUse = false;

	// Create a gesture detector to send event info to view
	public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		// Forwards each touch to mGestureDetector and returns its answer; returning false lets the
		// map view still pan and zoom with the same event.
		public boolean onTouch(View view, MotionEvent motionEvent) {

			// send event info from view to the gesture detector
			if (mGestureDetector.onTouchEvent(motionEvent)) {
				return true;
			}

			return false;

		}
	};

	@Override
	public boolean onDown(MotionEvent motionEvent) {
		// Every touch-down restarts the temporary unlock countdown; returning false keeps the
		// event available to the map view.
		mTempUnlockCountdown = mApp.getTempMapUnlockTime();
		return false;
	}

	/**
	 * Shared by both zoom buttons; each click steps one level through setZoom, which caps the
	 * level during animation and saves it.
	 */
	protected View.OnClickListener m_map_zoom_listener = new View.OnClickListener() {
		public void onClick(View v) {
			mApp.clickFeedback(v);
			switch (v.getId()) {
				case R.id.bt_map_zoom_in :
					zoomIn();
					break;
				case R.id.bt_map_zoom_out :
					zoomOut();
					break;
			}
		}
	};

	/**
	 * Cursor state for m_route_animation: the current route point, the exclusive end, the step
	 * added each tick (it may be negative), the delay in milliseconds between ticks, the on flag,
	 * and an optional callback posted when the run stops.
	 */
	protected int mAnimationPoint = 0;
	protected int mAnimationEnd = 0;
	protected int mAnimationStep = 1;
	protected int mAnimationDelay = 500;
	protected boolean mAnimationOn = false;
	protected Runnable mOnAnimationEnd = null;

	/**
	 * A zero step in animateRoute becomes one point per thousand route points plus one, and the
	 * osmdroid zoom is capped at 18 while animating (20 for Google).
	 */
	protected static final int ANIMATE_ROUTE_AUTO_STEP_SIZE = 1000;
	protected static final int ANIMATE_ROUTE_MAX_ZOOM = 18;

	/**
	 * Each run centres on the current route point, advances the cursor and re-posts itself after
	 * mAnimationDelay until the cursor reaches mAnimationEnd or mAnimationOn is cleared. The point
	 * at mAnimationEnd is not shown, since the loop needs point < end: start 0, end 6, step 3
	 * centres on points 0 and 3, then stops at 6.
	 */
	Runnable m_route_animation = new Runnable() {
		@Override
		public void run() {
			 if (mRouteHolder != null) {
				 if ((mAnimationOn) && (mAnimationPoint < mAnimationEnd)) {
					 try {
							animateTo(mRouteHolder.getPoint(mAnimationPoint));
					 } catch (Exception e) {
						Logger.warn("IpBikebaseMapAvtivity animation trouble p:{}",mAnimationPoint);
						AnaliticsWrapper.caughtExceptionHandeler(e,"IpBikebaseMapAvtivity","animation trouble",new String[] {"p :"+mAnimationPoint});
						 mAnimationOn = false;
					 }
				 	mAnimationPoint += mAnimationStep;
				 	// A negative step that passes point zero pins the cursor at zero and sets the
				 	// step to zero, so it goes no further back.
				 	if (mAnimationPoint < 0) {
				 		mAnimationPoint = 0;
				 		mAnimationStep = 0;
				 	}
				 }
				 if ((mAnimationOn) && (mAnimationPoint < mAnimationEnd)) {
					 mMapView.postDelayed(m_route_animation,mAnimationDelay);
				 } else if (mOnAnimationEnd!=null){
					 mAnimationOn = false;
					 mMapView.post(mOnAnimationEnd );
				 }
			 }
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("IpBikeBaseMapActivity::onCreate");
		// A NoClassDefFoundError here clears sgoogleMapsOk, so loadMapState later moves a negative
		// source to 1 and the Google entries leave the menu.
		try {
			super.onCreate(savedInstanceState);
		} catch (NoClassDefFoundError noclass) {
			Logger.error("IpBikeBaseMapActivity OnCreate() error", noclass);
			sgoogleMapsOk = false;
			AnaliticsWrapper.genericError("IpBikeBaseMapActivity", "onCreate " + noclass.toString(), null);
		}
		// getExternalFilesDirs needs API 19; on older devices sdcard_dir stays null and
		// findMapFiles skips those directories.
		if (Build.VERSION.SDK_INT >= 19) {
			sdcard_dir = getExternalFilesDirs(null);
		}

		mMyRouteOverlay = null;
		mMyTripOverlay = null;
		mMyRoutePolyline = null;
		mMyTripPolyline = null;

		Logger.debug("IpBikeBaseMapActivity::onCreate done MapActivity()");

		// The source lists must exist before createMapStuff, mapsForgeInit or the tile source menu
		// touch them.
		setSourceArrays();

		// Construct the DistributionLibrary.
		mDistribution = new DistributionLibrary(this, 1, 1);

		mCtxt = this;

		IpBikeApplication.doLanguage(this);
		mApp = (IpBikeApplication) getApplicationContext();

		// The messenger wraps IncomingHandler and is handed to the service on every resume through
		// registerCurentActivity.
		mMessenger = new Messenger(new IncomingHandler());
		mServiceTalker = new ServiceTalker(this);

		mDistribution.setFirst(100, 100);

		// osmdroid's Mapsforge support needs this one-time setup before
		// MapsForgeTileSource.createFromFiles is called in mapsForgeInit.
		MapsForgeTileSource.createInstance(this.getApplication());

		Logger.debug("IpBikeBaseMapActivity::onCreate exit");
	}

	/**
	 * Init the base map stuff
	 *
	 * @param my_location
	 *            - add a location overlay
	 */
	public void createMapStuff(boolean my_location) {
		// Order matters here: loadMapState picks mTileSource, osmdroidConfig prepares the tile
		// cache, and mapsForgeInit registers the offline source so mMapsforgeId is known before
		// the view is built.
		Logger.debug("IpBikeBaseMapActivity::createMapStuff entry");

		mRouteHolder = null;
		mTripHolder = null;
		mRouteFile = "";

		// The static slots are created once per process; later activities keep the array and
		// CustomSourcesInit refills it.
		if (USER_SOURCE == null) {
			USER_SOURCE = new OnlineTileSourceBase[USER_SOURCE_COUNT];
			for (int i = 0; i < USER_SOURCE_COUNT; i++) {
				USER_SOURCE[i] = null;
			}
		}

		loadMapState();

		osmdroidConfig();

		Logger.debug("createMapStuff about to call mapsForgeInit()");
		mapsForgeInit();

		// Negative sources use the Google helper's view; mOsmv, its controller and the overlay
		// list stay null on that path.
		if (mTileSource < 0) {
			// init the google maps stuff
			Logger.debug("IpBikeBaseMapActivity::onCreate tile source {} google", mTileSource);
			mGmh = new GoogleMapsHelper(this);

			mMapView = mGmh.getMapView();

		} else {
			mGmh = null;


			// Custom sources are appended after any Mapsforge entry, so the value in mTileSource
			// is resolved against the list as built at this point.
			CustomSourcesInit();

			Logger.debug("IpBikeBaseMapActivity::onCreate tile source {} OSM", mTileSource);

			// The Mapsforge provider can only be given when MyMapView is constructed, which is why
			// switching to or from it elsewhere goes through reload.
			if ((mTileSource == mMapsforgeId) && (mMapsForgeOk) && (forge_provider!=null)) {
				mMapsForgeInUse = true;
				mOsmv =  new MyMapView(this, forge_provider);
				Logger.info("IpBikeBaseMapActivity::onCreate MyMapView for MapsForge");
			} else {
				mOsmv =  new MyMapView(this, 256);
				Logger.debug("IpBikeBaseMapActivity::onCreate MyMapView");
			}

			mOsmvController = mOsmv.getController();
			mOsmOverlays = mOsmv.getOverlays();

			mMyLocationOverlay = null;

			// The location overlay starts disabled and not following; enableMyLocation turns it on
			// later. On the first fix it pans once to that position, through runOnUiThread because
			// osmdroid runs first-fix callbacks off the UI thread.
			if (my_location) {
				mMyLocationOverlay = new IpLocationOverlay(this, mOsmv);
				mMyLocationOverlay.disableMyLocation();
				mMyLocationOverlay.disableFollowLocation();
				mMyLocationOverlay.setDrawAccuracyEnabled(true);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Scales the location marker by screen density, for example 2.0 on a 320 dpi
				// screen.
				mMyLocationOverlay.setScale(metrics.density);

				mMyLocationOverlay.runOnFirstFix(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Logger.debug("runOnFirstFix not about to animateTo");
								mOsmvController.animateTo(mMyLocationOverlay.getMyLocation());
							}
						});
					}
				});

				mOsmOverlays.add(mMyLocationOverlay);
			}
			
			// The scale bar is added to every osmdroid view, Mapsforge included; its visibility
			// follows the app's scale bar setting.
			addScaleBarOverlay();
			if (!mMapsForgeInUse) {
				ITileSource source;
				try {
					// Same split as setTileSource: values below CURENT_DEF_SOURCE read
					// mDefaultSources, others read mTileSources. With the two built-in entries
					// plus Mapsforge, CURENT_DEF_SOURCE is 3 and a saved 4 selects
					// mTileSources.get(1).
					if (mTileSource >= CURENT_DEF_SOURCE) {
						source = mTileSources.get(mTileSource - CURENT_DEF_SOURCE);
					} else {
						source = mDefaultSources.get(mTileSource);
					}
				} catch (IndexOutOfBoundsException ex) {
					Logger.warn("mTileSource out of bounds got :{}", mTileSource);
					AnaliticsWrapper.caughtExceptionHandeler(ex, "IpBikeBaseMapActivity", "getTileSource", new String[]{"mTileSource :" + mTileSource});
					// A value left over from a longer list falls back to source 1 and is written
					// back, so the next start does not hit the same lookup error.
					mTileSource = 1;
					source = mDefaultSources.get(mTileSource);
					// Save the new mTileSource
					SharedPreferences.Editor editor = this.getSharedPreferences("IpBikePrefs", MODE_PRIVATE).edit();
					editor.putInt("mTileSource", mTileSource);
					SharedPreferencesCompat.apply(editor);
				}
				Logger.info("IpBikeBaseMapActivity::onCreate about to setTileSource {}", source.name());
				mOsmv.setTileSource(source);
			}

			// osmdroid's own zoom buttons are hidden; the layout's buttons wired in
			// initMapControls are used instead.
			mOsmv.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

			mRotationGestureOverlay = new RotationGestureOverlay(mOsmv);
			mRotationGestureOverlay.setEnabled(true);
			mOsmv.setMultiTouchControls(true);
			mOsmv.getOverlays().add(mRotationGestureOverlay);

			mMapView = mOsmv;

			// Keeps mZoomLevel and the label in step with pinch and double-tap zooms; returning
			// false leaves the events to other listeners.
			mOsmv.addMapListener(new MapListener() {
				public boolean onZoom(final ZoomEvent e) {
					Logger.trace("onZoom {}", e.getZoomLevel());
					checkZoomLevel();

					return false;
				}

				public boolean onScroll(final ScrollEvent e) {
					return false;
				}

			});

			// Delivers long presses to longPressHelper, which opens the context menu.
			MapEventsOverlay overlay = new MapEventsOverlay(this); 
			mOsmv.getOverlays().add(overlay);
			

			mMapView.invalidate();

			// Restores the saved zoom once the view and overlays exist.
			mOsmvController.setZoom(mZoomLevel);

			if (my_location) {
				Logger.debug("createMapStuff about to animateTo");
				animateTo();
			}

		}
		// The detector and touch listener are set for both view kinds, so a double tap opens the
		// context menu on either map.
		mGestureDetector = new GestureDetector(this, this);

		mMapView.setOnTouchListener(mOnTouchListener);

		mMapView.setClickable(true);
		mMapView.setEnabled(true);

		Logger.debug("createMapStuff exit");

	}

	/**
	 * Loads osmdroid's settings from the default shared preferences, turns off its debug logging,
	 * and makes sure the tile cache directory is writable, falling back to the external cache
	 * directory and then the internal one.
	 */
	public void osmdroidConfig() {
		Logger.trace("IpBikeBaseMapActivity::osmdroidConfig about to get config.");
		IConfigurationProvider config = Configuration.getInstance();
		config.load(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

		config.setDebugTileProviders(false);
		config.setDebugMode(false);

		File cache = config.getOsmdroidTileCache(this);
		if ((cache == null) || (!IpStorageUtils.isWritable(cache))) {
			Logger.warn("IpBikeBaseMapActivity::osmdroidConfig cache path null! or not writable setting");

			cache = getExternalCacheDir();
			if (cache == null) {
				cache = getCacheDir();
			}
			if (cache != null) {
				Logger.info("IpBikeBaseMapActivity::osmdroidConfig cache path setting to '{}'", cache.getAbsolutePath());
				config.setOsmdroidTileCache(cache);
			} else {
				Logger.error("IpBikeBaseMapActivity::osmdroidConfig cache path null! failing to set.");
			}
	
		} else {
			Logger.info("IpBikeBaseMapActivity::osmdroidConfig cache path '{}'", cache.getAbsolutePath());
		}
		// The base path is only logged; nothing here replaces a null one.
		File base = config.getOsmdroidBasePath();

		if (base == null) {
			Logger.warn("IpBikeBaseMapActivity::osmdroidConfig base path null!");
		} else {
			Logger.trace("IpBikeBaseMapActivity::osmdroidConfig base path '{}'", base.getAbsolutePath());
		}
	}

	@Override
	public boolean longPressHelper(GeoPoint gPt) {
		Logger.debug("LongPressHelper");
		doContextMenu();
		return true;
	}

	@Override
	public boolean singleTapConfirmedHelper(GeoPoint gPt) {
		return false;
	}

	/**
	 * Night mode inverts the tile colours and turns the scale and credit text white, day mode
	 * restores black text and plain tiles; mOsmv must exist, so this applies to osmdroid views
	 * only.
	 */
	public void setNightMode(boolean on) {
		if (on) {
			mOsmv.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
			if (mBtMapScale != null) {
				mBtMapScale.setTextColor(0xffffffff);
			}
			if (mMapCreditsText != null) {
				mMapCreditsText.setTextColor(0xffffffff);
			}
			if (mMyLocationOverlay != null) {
				mMyLocationOverlay.sefColorFiler(TilesOverlay.INVERT_COLORS);
			}
		} else {
			mOsmv.getOverlayManager().getTilesOverlay().setColorFilter(null);
			if (mBtMapScale != null) {
				mBtMapScale.setTextColor(0xff000000);
			}
			if (mMapCreditsText != null) {
				mMapCreditsText.setTextColor(0xff000000);
			}

			if (mMyLocationOverlay != null) {
				mMyLocationOverlay.sefColorFiler(null);
			}
		}
		mOsmv.invalidate();
	}

	/**
	 * Places the scale bar 10 by 25 density-independent pixels from the top left corner; at a
	 * density of 2 that is 20 by 50 pixels.
	 */
	private void addScaleBarOverlay() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScaleBarOverlay = new ScaleBarOverlay(mOsmv);
		mScaleBarOverlay.setAlignBottom(false);
		mScaleBarOverlay.drawLatitudeScale(true);
		mScaleBarOverlay.drawLongitudeScale(true);
		mScaleBarOverlay.setEnableAdjustLength(true);
		mScaleBarOverlay.setScaleBarOffset((int) (10 * dm.density), (int) (25 * dm.density));

		// Both metric speed units share the metric scale; any other value leaves the overlay's
		// default.
		switch (mApp.sSpeedUnits) {
			case METRIC_KMH : {
				mScaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
				break;
			}
			case METRIC_MPS : {
				mScaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
				break;
			}
			case IMPERIAL : {
				mScaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
				break;
			}
			case NAUTICAL : {
				mScaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
				break;
			}
			default : { // default of metric so dont set here.
			}
		}

		mOsmv.getOverlayManager().add(mScaleBarOverlay);
		// Enabled after it is added, so the scale bar setting can be switched on resume without
		// recreating the overlay.
		mScaleBarOverlay.setEnabled(mApp.sShowMapScaleBar);
		Logger.debug("addScaleBarOverlay enable :{}",mApp.sShowMapScaleBar);
	}

	/**
	 * Finds offline map files, picks a render theme and decides whether the Mapsforge source must
	 * be rebuilt: when forced, when the file count changes or when the theme preference changes. A
	 * rebuild while the view already uses Mapsforge recreates the activity instead. A usable
	 * source is appended to mDefaultSources once; otherwise any old one is removed.
	 */
	public void mapsForgeInit() {
		
		// Reading and clearing the static flag together makes a forced restart apply to one call
		// only.
		boolean restart_forge = mForceMapsForgeRestart;
		mForceMapsForgeRestart = false;
		Logger.trace("sMapsForgeFile :{}",mApp.sMapsForgeFile);
		Set<File> map_set = findMapFiles(mApp.sMapsForgeFile);
		File[] fileMapsForge = map_set.toArray(new File[map_set.size()]);
		
		if ((fileMapsForge != null) && (fileMapsForge.length > 0)) {
			// Only the number of files is compared, so a set with the same count as last time does
			// not by itself cause a rebuild.
			if (fileMapsForge.length != mMapsforgeLastFile_count) {
				Logger.info("have {} MapsForge files previously {}", fileMapsForge.length, mMapsforgeLastFile_count);
				mMapsforgeLastFile_count = fileMapsForge.length;
				mMapsForgeOk = false;
				restart_forge = true;
				for (int i = 0; i < fileMapsForge.length; i++) {
					Logger.info("MapsForge file {} : {}", i, fileMapsForge[i].getPath());
				}
			} else {
				Logger.info("Have {} MapsForge files", fileMapsForge.length);
				for (int i = 0; i < fileMapsForge.length; i++) {
					Logger.trace("MapsForge file {} : {}", i, fileMapsForge[i].getPath());
				}
			}
		} else {
			Logger.info("no MapsForge files");
			fileMapsForge = null;
		}

		if (fileMapsForge != null) {
			// The theme is rebuilt only when the preference names a different file and that file
			// exists; a missing file leaves the previous theme in place. Passing this as the
			// callback makes Mapsforge ask getCategories which style layers to draw.
			if ((mMapsforgeThemeLastFile==null) || (!mMapsforgeThemeLastFile.equals(mApp.sMapsForgeThemeFile))) {
				if (mApp.sMapsForgeThemeFile != null) {
					Logger.info("sMapsForgeThemeFile :{}", mApp.sMapsForgeThemeFile);
					mMapsforgeThemeLastFile  = mApp.sMapsForgeThemeFile;
					File loc = new File(mApp.sMapsForgeThemeFile);
					if (loc.exists()) {
							try {
								mApp.renderThemeStyleMenu = null; 
								theme = new ExternalRenderTheme(loc, this);
								restart_forge = true;
								mMapsForgeOk = false;
	                            Logger.info("Will initalise MapsForge Theme file {}",mApp.sMapsForgeThemeFile);
								restart_forge = true;
							} catch (Exception e) {
						        Logger.error("Problem setting render theme file was : {}",mApp.sMapsForgeThemeFile,e);
							}						
					}
				}
			}
		}
		
		// With no external theme the bundled osmarender.xml asset is used, so theme is set here
		// unless loading that asset throws.
		if (theme==null) {
	        try {
				theme = new AssetsRenderTheme(this.getAssets(), "mapsforge/", "osmarender.xml");
	            Logger.info("Will initalise MapsForge with default theme.");
	        } catch (Exception e) {
		        Logger.error("Problem setting render theme to default from assets",e);
	        }				
		}
		
		// An old source is disposed before a rebuild. If the current view was built on it, the
		// activity is recreated and the method returns, since that view still holds the old
		// provider; the new activity's createMapStuff runs this method again.
		if ((mapsforgeTileSource!=null) && (restart_forge)) {
			deleteMapsForge();
			
			if (mMapsForgeInUse) {
				Logger.info("IpBikeBaseMapActivity::mapsForgeInit reloading because of map or theme change.");
				reload();
				return;
			}
		}

		if (restart_forge) {
			mapsforgeTileSource = null;
			try {
				// Builds one source over all found files with the chosen theme; a
				// RuntimeException, for example from an unreadable map file, is logged and spoken
				// as a toast, leaving the source null.
				mapsforgeTileSource = MapsForgeTileSource.createFromFiles(fileMapsForge, theme, "Mapsforge", MultiMapDataStore.DataPolicy.RETURN_ALL, null, null);
			} catch	(RuntimeException exrt) {
					Logger.error("Runtime exception from MapsForge.  Map file issue probably",exrt);
					mApp.talkingToast("Map file issue", true);
			}

			if (mapsforgeTileSource != null) {
				forge_provider = new MapsForgeTileProvider(new SimpleRegisterReceiver(this),mapsforgeTileSource,null);
				mMapsForgeOk  = true;
			} else {
				Logger.error("mapsforgeTileSource null after trying to create");
			}
			
		}

		// contains stops the source being added twice when nothing was rebuilt; the post-increment
		// gives it the index of the new last slot, so with the two built-in entries mMapsforgeId
		// becomes 2 and CURENT_DEF_SOURCE 3.
		if ((mMapsForgeOk) && (mapsforgeTileSource != null) && (forge_provider!=null)) {
			if (!mDefaultSources.contains(mapsforgeTileSource)) {
				mDefaultSources.add(mapsforgeTileSource);
				mMapsforgeId = CURENT_DEF_SOURCE++;
				
				Logger.info("mapsForgeInit added MapsForgeTileSource CURENT_DEF_SOURCE {}", CURENT_DEF_SOURCE);
			}
		} else {
			Logger.info("mapsForgeInit not ok will delete source");
			deleteMapsForge();
		}

	}

	/**
	 * Called by Mapsforge while parsing a theme with a style menu. The menu is kept on the
	 * application, the chosen base layer is read from the default preferences under the menu's id,
	 * falling back to the menu default, and the result is that layer's categories plus those of
	 * each overlay whose preference, keyed by overlay id, is true or enabled by default. An
	 * unknown layer id returns null.
	 */
	@Override
	public Set<String> getCategories(XmlRenderThemeStyleMenu menu) {
		mApp.renderThemeStyleMenu = menu;

		// load the last defaults
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String defaultValue = menu.getDefaultValue();
		String baseLayerId = prefs.getString(menu.getId(), defaultValue);
		XmlRenderThemeStyleLayer baseLayer = menu.getLayer(baseLayerId);

		if (baseLayer == null) {
			Logger.warn("Invalid style {}", baseLayerId);
			return null;
		}

		Set<String> categories = baseLayer.getCategories();

		Logger.info("Adding Categories for baseLayer :{}", baseLayerId);
		Iterator<String> it = categories.iterator();
		while (it.hasNext()) {
			Logger.debug("Adding Category :{}", it.next());
		}

		for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
			if (prefs.getBoolean(overlay.getId(), overlay.isEnabled())) {
				Set<String> overlayCategories = overlay.getCategories();
				categories.addAll(overlayCategories);
				Logger.debug("Adding Categories for enabled :{}", overlay.getId());
				it = overlayCategories.iterator();
				while (it.hasNext()) {
					Logger.trace("Adding Category :{}", it.next());
				}
			} else {
				Logger.debug("{} is disabled", overlay.getId());
			}
		}

		return categories;
	}

	/**
	 * Lists the .map files under every known storage root. The root list is built on the first
	 * call only, from IpStorageUtils, the preference path, the app's maps directory and a maps
	 * folder in each app external files directory, and is reused afterwards, so later preference
	 * paths are not added.
	 */
	protected static Set<File> findMapFiles(String SpfPath) {
		// String[] to create the supplementary dirs to check
		final String[] subDirs = {"osmdroid", "maps", ""};
		Set<File> set = new HashSet<File>();

		if (sStorageList == null) {
			sStorageList = IpStorageUtils.getStorageList();

			// Get  the root path off the from the preference if it is a path to a file.
			if (SpfPath!=null) {
				// A preference naming a file is reduced to its folder: a path ending in
				// /maps/region.map adds the /maps folder above it as a root.
				if (SpfPath.endsWith(".map")) {
					File mf = new File(SpfPath);
					SpfPath = mf.getParent();
				}
			}
			if (SpfPath != null) {
				IpStorageUtils.StorageInfo sp = new IpStorageUtils.StorageInfo(SpfPath, false, false, 99);
				sStorageList.add(sp);
			}

			File f = IpBikeApplication.GetMapsDirectory();

			if (f != null) {
				IpStorageUtils.StorageInfo bm = new IpStorageUtils.StorageInfo(f.getPath(), false, false, 98);
				sStorageList.add(bm);
			}

			

			if ((sdcard_dir != null) && (sdcard_dir.length > 0)) {
				for (int di=0; di<sdcard_dir.length; di++) {
					File ld = new File(sdcard_dir[di], "/maps");
					// The maps folder is created when missing and only added when it is writable.
					ld.mkdirs();
					if (IpStorageUtils.isWritable(ld)) {
						Logger.debug("local_external_maps at : {}", ld.getPath());
						IpStorageUtils.StorageInfo lm = new IpStorageUtils.StorageInfo(ld.getPath(), false, false, 100+di);
						sStorageList.add(lm);
					}
				}
			}

		}
		// Roots are compared by canonical path, so two entries that resolve to the same directory
		// are scanned once.
		Set<String> seen_storge = new HashSet<String>(sStorageList.size());
		for (int i = 0; i < sStorageList.size(); i++) {
			File st_dir = new File(sStorageList.get(i).path);
			String st_path = "";
			try {
				st_path = st_dir.getCanonicalPath();
			} catch (IOException e) {
				Logger.error("getCanonicalPath error with {}",sStorageList.get(i).path);
				e.printStackTrace();
			}
			if (!seen_storge.contains(st_path)) {
				seen_storge.add(st_path);

				Logger.debug("Checking {}", sStorageList.get(i).path);

				// Each root is scanned in its osmdroid and maps subfolders and at its top level,
				// and a folder named maps also has each direct subfolder scanned; deeper levels
				// are not searched. Results go into a set, so a file reached twice appears once.
				for (int si = 0; si < subDirs.length; si++) {

					File cur_dir;
					if (subDirs[si].length()>0) {
						cur_dir = new File(sStorageList.get(i).path + File.separator + subDirs[si] + File.separator);
					} else {
						cur_dir = new File(sStorageList.get(i).path);
					}

					if (cur_dir.exists()) {
						Logger.debug("Scanning {}", cur_dir.getPath());
						set.addAll(scan(cur_dir));

						// check any subdirectories
						if (cur_dir.isDirectory() && ("maps".equals(cur_dir.getName()))) {
							File[] subs = cur_dir.listFiles(new FileFilter() {
								@Override
								public boolean accept(File file) {
									return file.isDirectory() && file.exists();
								}
							});
							if (subs != null) {
								for (int fi = 0; fi < subs.length; fi++) {
									set.addAll(scan(subs[fi]));
								}
							}
						}
					}

				}
			} else {
				Logger.debug("Already seen '{}' as '{}'",sStorageList.get(i).path,st_path);				
			}
		}
		return set;
	}

	/**
	 * Returns the files in one directory whose names end in .map in any letter case; a directory
	 * that cannot be listed gives an empty list.
	 */
	private static Collection<? extends File> scan(File cur_dir) {
		ArrayList<File> files = new ArrayList<File>();
		File[] fresults = cur_dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().toLowerCase().endsWith(".map")) {
					Logger.debug("Found " + file.getName());
					return true;
				}
				return false;
			}
		});

		if (fresults != null) {
			Collections.addAll(files, fresults);
		}

		return files;
	}

	/**
	 * Undoes mapsForgeInit: takes the source out of mDefaultSources, moving CURENT_DEF_SOURCE down
	 * and mMapsforgeId back to its no-source value, disposes it and detaches the provider. Each
	 * part is guarded, so a call with nothing built does nothing.
	 */
	protected void deleteMapsForge() {
		if (mapsforgeTileSource != null) {
			// The count only drops when the source was really in the list, which keeps
			// CURENT_DEF_SOURCE equal to mDefaultSources.size().
			if (mDefaultSources.remove(mapsforgeTileSource)) {
				CURENT_DEF_SOURCE--;
				Logger.debug("removed MapsForgeTileSource CURENT_DEF_SOURCE {}", CURENT_DEF_SOURCE);
				mMapsforgeId = GOOGLE_SATTALITE;
			}

			mapsforgeTileSource.dispose();
			mapsforgeTileSource = null;
			mMapsForgeOk = false;
		}
		if (forge_provider != null) {
			forge_provider.detach();
			forge_provider = null;
		}

	}

	/**
	 * Rebuilds the three custom source slots from preferences on each call, first removing any
	 * previous entry so it is not listed twice, then appending each slot that has both a name and
	 * a server to mDefaultSources. Keys are a resource base string followed by the slot number 1
	 * to 3; missing zoom limits default to 8 and 17.
	 */
	public void CustomSourcesInit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		for (int i = 0; i < USER_SOURCE_COUNT; i++) {

			// Remove any old ones
			if ((USER_SOURCE[i] != null) && mDefaultSources.contains(USER_SOURCE[i])) {
				mDefaultSources.remove(USER_SOURCE[i]);
				CURENT_DEF_SOURCE--;
				Logger.debug("removed custom source {} CURENT_DEF_SOURCE {}", i, CURENT_DEF_SOURCE);
				USER_SOURCE[i] = null;
			}

			String key = this.getString(R.string.key_custom_map_source_name_base) + (i + 1);
			String source_name = prefs.getString(key, "");

			key = this.getString(R.string.key_custom_map_source_server_base) + (i + 1);
			String source_server = prefs.getString(key, "");

			key = this.getString(R.string.key_custom_map_source_postfix_base) + (i + 1);
			String source_postfix = prefs.getString(key, "");

			key = this.getString(R.string.key_custom_map_source_min_base) + (i + 1);
			int source_min = prefs.getInt(key, 8);

			key = this.getString(R.string.key_custom_map_source_max_base) + (i + 1);
			int source_max = prefs.getInt(key, 17);

			if ((source_name.length() > 0) && (source_server.length() > 0)) {
				Logger.info("Setting up custom source :{} server :{} min :{} max :{} postfix :{}", source_name, source_server, source_min, source_max, source_postfix);

				// A server containing the positional placeholder %1$d gets a CustomXYtileSource,
				// any other a plain XYTileSource. The postfix is appended to ".png", so postfix
				// "?style=1" gives ".png?style=1".
				if (source_server.contains("%1$d")) {
					Logger.debug("CustomXYtileSource");
					USER_SOURCE[i] = new CustomXYtileSource(source_name, source_min, source_max, 256, ".png" + source_postfix, new String[] {source_server});
				} else {
					Logger.debug("XYTileSource");
					USER_SOURCE[i] = new XYTileSource(source_name, source_min, source_max, 256, ".png" + source_postfix, new String[] {source_server});
				}
				CURENT_DEF_SOURCE++;
				mDefaultSources.add(USER_SOURCE[i]);
				Logger.debug("CURENT_DEF_SOURCE {}", CURENT_DEF_SOURCE);
			}

		}
	}
	

	/**
	 * Shows the live trip path. With Google the helper draws it from the shared dynamic data. With
	 * osmdroid a path overlay and a Polyline are created once each, linked, and the overlay is
	 * registered with mTripHolder; repeated calls only re-enable the polyline.
	 */
	public void enableDynamicTrip() {
		if (mTileSource < 0) {
			mTripHolder = RouteHolder.getDynamicData();
			if (mGmh!=null) {
				mGmh.enableDynamicTrip();
			}
		} else {
			if (mMyTripOverlay == null) {
				Logger.debug("enable dynamic overlay");
				mMyTripOverlay = new MyOsmPathOverlay("trip");
				mMyTripOverlay.clearPath();
				mTripHolder = RouteHolder.getDynamicData();
				// The overlay and polyline are linked whichever of the two exists first, so the
				// link holds when one of them survived an earlier disable.
				if (mMyTripPolyline!=null) {
					mMyTripOverlay.setPolyline(mMyTripPolyline, mMapView);
				}
				mTripHolder.registerOverlay(mMyTripOverlay);
			}
			
			if (mMyTripPolyline == null) {
				Logger.debug("enable dynamic polyline");
				mMyTripPolyline = new Polyline();
				mMyTripPolyline.setWidth(mApp.getWidthMapTrip());
				mMyTripPolyline.setColor(mApp.getColorMapTrip());
				// Arrows are drawn only for a positive gap setting.
				if (mApp.getArrowGapMapTrip() > 0) {
					addRouteArrows(mMyTripPolyline, mApp.getArrowGapMapTrip(), mApp.getColorMapTrip(), mApp.getWidthMapTrip());
				}
				// Appended to the overlay list, so the trip is drawn over the route, which sits at
				// the front.
				mOsmOverlays.add(mMyTripPolyline);
				mMyTripOverlay.setPolyline(mMyTripPolyline, mMapView);
			}
			mMyTripPolyline.setEnabled(true);
			mMapView.invalidate();
		}
	}

	/**
	 * Reverses enableDynamicTrip for osmdroid: clears and unregisters the path overlay, then
	 * removes the polyline and its arrows, so the next enable builds fresh ones.
	 */
	public void disableDynamicTrip() {
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.disableDynamicTrip();
			}			
		} else {
			if (mMyTripOverlay != null) {
				Logger.debug("disable dynamic mMyTripOverlay");
				mMyTripOverlay.clearPath();
				mTripHolder.unRegisterOverlay(mMyTripOverlay);
				mMyTripOverlay = null;
			}
			if (mMyTripPolyline != null) {
				Logger.debug("disable dynamic mMyTripPolyline");
				mMyTripPolyline.setMilestoneManagers(null);
				mMyTripPolyline.setEnabled(false);
				mOsmOverlays.remove(mMyTripPolyline);
				mMapView.invalidate();
				mMyTripPolyline = null;
			}
		}
	}

	/**
	 * Uses the shared route data when g_route is true or a new empty RouteHolder otherwise, and
	 * hands it to the active map. For osmdroid it builds the route path overlay and Polyline when
	 * missing, and clears and re-registers the overlay whenever its point count differs from the
	 * holder's.
	 */
	public void enableRouteOverlay(boolean g_route) {
		Logger.debug("enableRouteOverlay global_route :{} mTileSource :{}", g_route, mTileSource);
		if (g_route) {
			mRouteHolder = RouteHolder.getRouteData();
		} else {
			mRouteHolder = new RouteHolder();
		}
		
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.enableRouteOverlay(g_route, mRouteHolder);
			}			
		} else {
			if (mMyRouteOverlay == null) {
				Logger.debug("enableRouteOverlay new OSM global_route :{}", g_route);
				mMyRouteOverlay = new MyOsmPathOverlay("route");
				mMyRouteOverlay.clearPath();
				if (mMyRoutePolyline!=null) {
					mMyRouteOverlay.setPolyline(mMyRoutePolyline, mMapView);
				}
				mRouteHolder.registerOverlay(mMyRouteOverlay);
			}

			if (mMyRoutePolyline == null) {
				Logger.debug("enable route polyline");
				mMyRoutePolyline = new Polyline();
				mMyRoutePolyline.setWidth(mApp.getWidthMapRoute());
				mMyRoutePolyline.setColor(mApp.getColorMapRoute());
				if (mApp.getArrowGapMapRoute() > 0) {
					addRouteArrows(mMyRoutePolyline, mApp.getArrowGapMapRoute(), mApp.getColorMapRoute(), mApp.getWidthMapRoute());
				}
				// Inserted at index 0 so the route is drawn beneath every other overlay, the trip
				// and location marker included.
				mOsmOverlays.add(0, mMyRoutePolyline);
				mMyRouteOverlay.setPolyline(mMyRoutePolyline, mMapView);
			}

			if (mMyRouteOverlay.size() != mRouteHolder.size()) {
				Logger.debug("enableRouteOverlay ovl size :{} holder :{} Adding", mMyRouteOverlay.size(), mRouteHolder.size());
				mMyRouteOverlay.clearPath();
				mRouteHolder.registerOverlay(mMyRouteOverlay);
			}
			Logger.debug("enableRouteOverlay ovl size :{} holder :{}", mMyRouteOverlay.size(), mRouteHolder.size());
			mMyRoutePolyline.setEnabled(true);
		}
		Logger.debug("done enableRouteOverlay");
	}
	
	/**
	 * Puts filled triangles along the polyline every arrow_gap pixels, pointing along the line.
	 * The triangle has its tip at (width, 0) and its back corners at (-width, ±width), so a width
	 * of 6 gives a shape 12 pixels long and 12 wide. Any earlier milestone managers on the
	 * polyline are replaced.
	 */
	public void addRouteArrows(Polyline poly, int arrow_gap, int colour, float width) {
		Paint arrowPaint = new Paint();
		arrowPaint.setColor(colour);
		arrowPaint.setStrokeWidth(width);
		arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		arrowPaint.setAntiAlias(true);

		final Path path = new Path();
		float ms = width;
		path.moveTo(-ms, -ms);
		path.lineTo(ms, 0);
		path.lineTo(-ms, ms);
		path.close();

		List<MilestoneManager> milestoneManagers = new ArrayList<MilestoneManager>();
		// The first arrow sits arrow_gap pixels from the start and the next ones every arrow_gap
		// pixels; the displayer's orientation starts at 0 and follows each segment.
		milestoneManagers.add(new MilestoneManager(new MilestonePixelDistanceLister(arrow_gap, arrow_gap), new MilestonePathDisplayer(0, true, path, arrowPaint)));
		poly.setMilestoneManagers(milestoneManagers);
	}

	/**
	 * Reverses the osmdroid route display: removes the polyline and its arrows, then unregisters
	 * the overlay from mRouteHolder, which stays set for a later enable.
	 */
	public void disableRouteOverlay() {
		Logger.debug("disableRouteOverlay mTileSource :{}", mTileSource);
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.disableRouteOverlay();
			}
		} else {
			if (mMyRoutePolyline != null) {
				mMyRoutePolyline.setMilestoneManagers(null);
				mMyRoutePolyline.setEnabled(false);
	            mOsmOverlays.remove(mMyRoutePolyline);
				mMyRoutePolyline = null;
				mMapView.invalidate();
				Logger.debug("disableRouteOverlay");
			}
			if (mMyRouteOverlay != null) {
				mRouteHolder.unRegisterOverlay(mMyRouteOverlay);
				mMyRouteOverlay = null;
			}
		}
		Logger.debug("done disableRouteOverlay");
	}

	/**
	 * For osmdroid the waypoint overlay is created once, registered with the route holder, which
	 * becomes the shared route data if none is set yet, and appended to the overlay list.
	 */
	public void enableWpOverlay() {
		Logger.debug("enableWpOverlay mTileSource :{}", mTileSource);
		if (mTileSource < 0) {
			if (mRouteHolder==null) {
				mRouteHolder = RouteHolder.getRouteData();
			}
			if (mGmh!=null) {
				mGmh.enableWpOverlay(mRouteHolder);
			}		
		} else {
			if (mMyOsmWpOverlay == null) {
				mMyOsmWpOverlay = new MyOsmWaypointOverlay(mOsmv,"Waypoints");
				if (mRouteHolder==null) {
					mRouteHolder = RouteHolder.getRouteData();
				}
				mRouteHolder.registerWpOverlay(mMyOsmWpOverlay);

				/* Overlay items( Markers ) are drawn in the order they are added to the Map. */
				mOsmOverlays.add(mMyOsmWpOverlay);
			}
		}
		Logger.debug("done enableRouteOverlay");
	}

	/**
	 * Unregisters the waypoints from the holder and removes the overlay, so the next enable
	 * creates a new one.
	 */
	public void disableWpOverlay() {
		Logger.debug("disableWpOverlay mTileSource :{}", mTileSource);
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.disableWpOverlay();
			}
		} else {
			if (mMyOsmWpOverlay != null) {
				mRouteHolder.unRegisterWpOverlay();
				mOsmOverlays.remove(mMyOsmWpOverlay);
				mMyOsmWpOverlay = null;
			}
		}
		Logger.debug("done disableWpOverlay");
	}

	/**
	 * Drops the current route overlay and hides the old polyline, so enableRouteOverlay creates
	 * and registers a new overlay for the new holder and reattaches the kept polyline to it.
	 */
	public void enableRouteOverlayPre(boolean g_route) {
		Logger.debug("enableRouteOverlayPre global_route :{}", g_route);
		if (mMyRouteOverlay != null) {
			mMyRouteOverlay = null;
			if (mMyRoutePolyline!=null) {
				mMyRoutePolyline.setVisible(false);
			}
		}
		if (mGmh!=null) {
			mGmh.enableRouteOverlayPre(g_route);
		}
		enableRouteOverlay(g_route);
	}

	/**
	 * These loaders refill mRouteHolder in place and need it set by enableRouteOverlay first;
	 * LoadRouteTask calls them on its background thread after onPreExecute has set it.
	 */
	public void enableRouteOverlay(File file_load) {
		Logger.debug("enableRouteOverlay gpx file");
		mRouteHolder.clear();
		mRouteHolder.LoadGpx(file_load);
	}

	public void enableRouteOverlay(IppActivity its_act, int st, int fi) {
		Logger.debug("enableRouteOverlay IppActivity start end");
		mRouteHolder.clear();
		mRouteHolder.LoadIppAct(its_act, st, fi);
	}

	public void enableRouteOverlay(IppActivity its_act) {
		Logger.debug("enableRouteOverlay IppActivity");
		mRouteHolder.clear();
		mRouteHolder.LoadIppAct(its_act);
	}

	/**
	 * Applies a tile source picked from the menu. The id has SOURCE_OFFSET removed and the choice
	 * is saved; then Google to Google only toggles satellite, osmdroid to osmdroid swaps the tile
	 * source in place unless Mapsforge is entered or left, and a change between Google and
	 * osmdroid recreates the activity, whose createMapStuff reads the saved value. Returns false
	 * only when Google is chosen but unavailable.
	 */
	public boolean setTileSource(int source) {
		int enum_source = source - SOURCE_OFFSET;
		Logger.info("setTileSource {} was {} CURENT_DEF_SOURCE {}", enum_source, mTileSource, CURENT_DEF_SOURCE);

		if (sgoogleMapsOk || (!(enum_source < 0))) {

			// Save the new mTileSource
			SharedPreferences.Editor editor = this.getSharedPreferences("IpBikePrefs", MODE_PRIVATE).edit();
			editor.putInt("mTileSource", enum_source);
			SharedPreferencesCompat.apply(editor);

			if ((enum_source < 0) && (mTileSource < 0)) {
				mTileSource = enum_source;
				setSatellite();
				Logger.error("IpBikeBaseMapActivity::setTileSource Google toggeling map and satellite.");
				return true;
			}
			if ((enum_source >= 0) && (mTileSource >= 0)) {
				mTileSource = enum_source;
				// Entering Mapsforge needs a view built on forge_provider, so the activity is
				// recreated; the new one sees mTileSource equal to mMapsforgeId in createMapStuff.
				if ((enum_source == mMapsforgeId) && (mMapsForgeOk) && (forge_provider!=null) && (!mMapsForgeInUse)) {
					Logger.info("IpBikeBaseMapActivity::setTileSource going to reload for MapsForge.");
					reload();
				} else {
					// Leaving Mapsforge also recreates the activity, so the next view is built
					// with a plain tile provider.
					if (mMapsForgeInUse && (enum_source != mMapsforgeId)) {
						Logger.info("IpBikeBaseMapActivity::setTileSource was MapsForge going to reload for standard.");
						reload();
						return true;
					} 

					ITileSource source_tile;

					try {
						// With CURENT_DEF_SOURCE at 3, value 1 selects mDefaultSources.get(1) and
						// value 5 selects mTileSources.get(2).
						if (enum_source >= CURENT_DEF_SOURCE) {
							source_tile = mTileSources.get(enum_source - CURENT_DEF_SOURCE);
						} else {
							source_tile = mDefaultSources.get(enum_source);
						}
					} catch (IndexOutOfBoundsException ex) {
						Logger.warn("mTileSource out of bounds got :{}", mTileSource);
						AnaliticsWrapper.caughtExceptionHandeler(ex, "IpBikeBaseMapActivity", "getTileSource", new String[]{"mTileSource :" + mTileSource});
						// An out-of-range value falls back to source 0 and that is saved,
						// replacing the value written above.
						mTileSource = 0;
						source_tile = mDefaultSources.get(mTileSource);
						// Save the new mTileSource
						SharedPreferences.Editor editor2 = this.getSharedPreferences("IpBikePrefs", MODE_PRIVATE).edit();
						editor2.putInt("mTileSource", mTileSource);
						SharedPreferencesCompat.apply(editor2);
					}

					mOsmv.setTileSource(source_tile);
					Logger.info("IpBikeBaseMapActivity::setTileSource source {}", source_tile.name());
				}
			} else {
				// A switch between a Google and an osmdroid source needs a different view type, so
				// the activity is recreated.
				Logger.info("IpBikeBaseMapActivity::setTileSource will reload");
				reload();
				return true;
			}
		} else {
			mApp.talkingToast(R.string.google_maps_error, true);
			Logger.error("IpBikeBaseMapActivity::setTileSource setting Google when not GoogleOk.");
			return false;
		}
		return true;
	}

	/**
	 * Defaults when nothing is saved: Google map source (-1), zoom 16, no rotation, locked, route
	 * shown, waypoints hidden, day mode.
	 */
	public void loadMapState() {
		// restore the current map state
		SharedPreferences settings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
		mTileSource = settings.getInt("mTileSource", -1);
		mZoomLevel = settings.getInt("mZoomLevel", 16);
		mMapRotate = settings.getBoolean("mMapRotate", false);
		mMapLocked = settings.getBoolean("mMapLocked", true);
		mMapRoute = settings.getBoolean("mMapRoute", true);
		mMapWp = settings.getBoolean("mMapWp", false);
		mMapNightMode = settings.getBoolean("mMapNightMode", false);

		// Without Google maps a negative saved source becomes 1, the second built-in entry.
		if ((!sgoogleMapsOk) && (mTileSource < 0)) {
			mTileSource = 1;
		}
	}

	/**
	 * Re-read on each resume so route and waypoint toggles changed elsewhere are picked up.
	 */
	public void loadMapRouteState() {
		SharedPreferences settings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
		mMapRoute = settings.getBoolean("mMapRoute", true);
		mMapWp = settings.getBoolean("mMapWp", false);
	}

	/**
	 * Writes all map state in one editor batch under the same keys loadMapState reads.
	 */
	public void saveMapState() {
		SharedPreferences.Editor editor = this.getSharedPreferences("IpBikePrefs", MODE_PRIVATE).edit();

		editor.putBoolean("mMapRoute", mMapRoute);
		editor.putBoolean("mMapWp", mMapWp);
		editor.putBoolean("mMapRotate", mMapRotate);
		editor.putBoolean("mMapLocked", mMapLocked);
		editor.putBoolean("mMapNightMode", mMapNightMode);
		editor.putInt("mZoomLevel", mZoomLevel);
		editor.putInt("mTileSource", mTileSource);

		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * @param menu
	 * @param id
	 * @param sub_menu
	 */
	public void AddTileSourceMenu(Menu menu, int id, boolean sub_menu) {

		// Adds one menu entry per tile source, under a sub menu when sub_menu is true or straight
		// into menu otherwise. Item ids are the source value plus SOURCE_OFFSET so setTileSource
		// can reverse them: the Google entries come back as -1 and -2, mDefaultSources entries as
		// their index, and entries of the extra online list, shown only when the app enables them,
		// as CURENT_DEF_SOURCE plus their index.
		SubMenu sett;
		if (sub_menu) {
			sett = menu.addSubMenu(Menu.NONE, id, Menu.NONE, R.string.menu_choose_tile_source);
			if (sgoogleMapsOk) {
				sett.add(Menu.NONE, GOOGLE_MAP + SOURCE_OFFSET, Menu.NONE, R.string.menu_google_map);
				sett.add(Menu.NONE, GOOGLE_SATTALITE + SOURCE_OFFSET, Menu.NONE, R.string.menu_google_sattelite);
			}
			Logger.info("AddTileSourceMenu mDefaultSources.getTileSources count :{}", mDefaultSources.size());
			for (ITileSource t : mDefaultSources) {
				Logger.debug("{} :{} :{}", t.ordinal(), t.name(), mDefaultSources.indexOf(t));
				// With CURENT_DEF_SOURCE equal to the list size every entry passes; the check
				// keeps these ids below the range used by the extra online list.
				if (mDefaultSources.indexOf(t) < CURENT_DEF_SOURCE) {
					sett.add(Menu.NONE, mDefaultSources.indexOf(t) + SOURCE_OFFSET, Menu.NONE, t.name());
				}
			}

			if (mApp.sEnableOOMap) {
				SubMenu sett_oom = menu.addSubMenu(Menu.NONE, id, Menu.NONE, R.string.menu_oom);

				for (ITileSource t : mTileSources) {
					// The extra sub menu reuses the caller's id as its own item id.
					sett_oom.add(Menu.NONE, CURENT_DEF_SOURCE + SOURCE_OFFSET + mTileSources.indexOf(t), Menu.NONE, t.name());
				}
			}
		} else {
			if (sgoogleMapsOk) {
				menu.add(Menu.NONE, GOOGLE_MAP + SOURCE_OFFSET, Menu.NONE, R.string.menu_google_map);
				menu.add(Menu.NONE, GOOGLE_SATTALITE + SOURCE_OFFSET, Menu.NONE, R.string.menu_google_sattelite);
			}
			Logger.info("AddTileSourceMenu mDefaultSources count :{}", mDefaultSources.size());
			for (ITileSource t : mDefaultSources) {
				Logger.debug("{} :{} :{}", t.ordinal(), t.name(), mDefaultSources.indexOf(t));
				if (mDefaultSources.indexOf(t) < CURENT_DEF_SOURCE) {
					menu.add(Menu.NONE, mDefaultSources.indexOf(t) + SOURCE_OFFSET, Menu.NONE, t.name());
				}
			}

			if (mApp.sEnableOOMap) {
				SubMenu sett_oom = menu.addSubMenu(Menu.NONE, id, Menu.NONE, R.string.menu_oom);

				for (ITileSource t : mTileSources) {
					sett_oom.add(Menu.NONE, CURENT_DEF_SOURCE + SOURCE_OFFSET + mTileSources.indexOf(t), Menu.NONE, t.name());
				}
			}
		}
	}

	/** Distribution */
	protected DistributionLibrary mDistribution;

	protected static final int DIALOG_DISTRIBUTION_START = 1;
	protected static final int MENU_DISTRIBUTION_START = Menu.FIRST;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mApp.onCreateOptionsMenu(this, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The distribution library gets the first chance at a selected item; the rest go to the
		// application's shared handler.
		if (mDistribution.onOptionsItemSelected(item)) {
			return true;
		}

		return mApp.onOptionsItemSelected(this, item);

	}

	@Override
	protected void onDestroy() {
		// Releases the Google helper and the Mapsforge source and provider along with the
		// activity.
		super.onDestroy();
		if (mGmh!=null) {
			mGmh.onDestroy();
		}
		mGmh = null;
		
		deleteMapsForge();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// From API 24 a multi-window activity can stay visible while paused, so in that mode the
		// map pauses in onStop and resumes in onStart; outside it onPause and onResume do the
		// work.
		if (Build.VERSION.SDK_INT >= 24) {
			if (this.isInMultiWindowMode()) {
				myBaseOnPause();			
			}
		}
		if (mGmh!=null) {
			mGmh.onStop();
		}
		
		AnaliticsWrapper.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= 24) {
			if (!this.isInMultiWindowMode()) {
				myBaseOnPause();
			}
		} else {
			myBaseOnPause();			
		}
	}

	/**
	 * Detaches what updates the map while it is not in use: the service link, the app, osmdroid's
	 * configuration (saved back to preferences), the map view, and the overlays registered with
	 * the route and trip holders. myBaseOnResume registers them again.
	 */
	protected void myBaseOnPause() {
		if (mGmh!=null) {
			mGmh.onPause();
		}
		mServiceTalker.onPause();
		mApp.onPause();
		if (mTileSource >= 0) {
			Configuration.getInstance().save(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));			

			if (mOsmv != null) {
				mOsmv.onPause();
			}
			if (mRouteHolder!=null) {
				mRouteHolder.unRegisterOverlay(mMyRouteOverlay);
				mRouteHolder.unRegisterWpOverlay();
			}
			if (mTripHolder!=null) {
				mTripHolder.unRegisterOverlay(mMyTripOverlay);				
			}
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= 24) {
			if (this.isInMultiWindowMode()) {
				myBaseOnResume();			
			}
		}
		if (mGmh!=null) {
			mGmh.onStart();
		}
		
		AnaliticsWrapper.onStartSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= 24) {
			if (!this.isInMultiWindowMode()) {
				myBaseOnResume();
			}
		} else {
			myBaseOnResume();			
		}
	}

	/**
	 * Mirror of myBaseOnPause. It also re-reads what may have changed while away: route toggles,
	 * custom sources, the osmdroid configuration and the Mapsforge files and theme, then reapplies
	 * line widths, colours, arrows, the scale bar and night mode. In multi-window mode it records
	 * the orientation from the window size.
	 */
	protected void myBaseOnResume() {
		if (mGmh!=null) {
			mGmh.onResume();
		}
		mServiceTalker.onResume();
		mServiceTalker.registerCurentActivity(mMessenger);
		mApp.onResume();
		
		if (Build.VERSION.SDK_INT >= 24) {
			if(this.isInMultiWindowMode()){
				DisplayMetrics metrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int widthPx = metrics.widthPixels;
				int heightPx = metrics.heightPixels;
				int widthDp = this.getResources().getConfiguration().screenWidthDp;
				int heightDp = this.getResources().getConfiguration().screenHeightDp;
				int layout = this.getResources().getConfiguration().screenLayout;
				// Portrait when the window is at least as tall as it is wide, so a 1080 by 1080
				// window counts as portrait.
				boolean this_portrait = heightPx>=widthPx;
				Logger.info("Multi window mode Screen sIsPortrait {}  width {} height {} density {}",this_portrait,widthPx,heightPx,metrics.density);
				Logger.info("Multi window mode Screen ScreenWidthDp {}  screenHeightDp {} layout {}",widthDp,heightDp,Integer.toHexString(layout));
				mApp.setIsPortrait(this_portrait);
			}
		}
		Logger.debug("IpBikeBaseMapActivity::onResume");
		loadMapRouteState();

		// Runs before mapsForgeInit here, the reverse of createMapStuff, so on resume the custom
		// sources are removed and appended again behind a Mapsforge entry already in the list.
		CustomSourcesInit();
		
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.onResumeActive();
			}
		} else {
			osmdroidConfig();
			mapsForgeInit();
			if (mOsmv != null) {
				mOsmv.onResume();
			}
			
			if (mMyRoutePolyline!=null) {
				mMyRoutePolyline.setWidth(mApp.getWidthMapRoute());
				mMyRoutePolyline.setColor(mApp.getColorMapRoute());
				// A gap of zero or less removes arrows set up earlier.
				if (mApp.getArrowGapMapRoute() > 0) {
					addRouteArrows(mMyRoutePolyline, mApp.getArrowGapMapRoute(), mApp.getColorMapRoute(), mApp.getWidthMapRoute());
				} else {
					mMyRoutePolyline.setMilestoneManagers(null);
				}
			}
			
			if (mMapCredits!=null) {
				mMapCredits.setVisibility(View.VISIBLE);
			}
			
			if (mScaleBarOverlay!=null) {
				mScaleBarOverlay.setEnabled(mApp.sShowMapScaleBar);
			}

			if (mMyTripPolyline!=null) {
				mMyTripPolyline.setWidth(mApp.getWidthMapTrip());
				mMyTripPolyline.setColor(mApp.getColorMapTrip());
				if (mApp.getArrowGapMapTrip() > 0) {
					addRouteArrows(mMyTripPolyline, mApp.getArrowGapMapTrip(), mApp.getColorMapTrip(), mApp.getWidthMapTrip());
				} else {
					mMyTripPolyline.setMilestoneManagers(null);
				}
				
			}

			if (mRouteHolder!=null) {
				mRouteHolder.registerOverlay(mMyRouteOverlay);
				if (mMyOsmWpOverlay!=null) {
					mRouteHolder.registerWpOverlay(mMyOsmWpOverlay);
				}
				
			}
			if (mTripHolder!=null) {
				mTripHolder.registerOverlay(mMyTripOverlay);				
			}

			setNightMode(mMapNightMode);
		}

		// Once onCreateDialog builds this dialog it sets sDoneNoSDWarning, which stops this check
		// from showing it again.
		if (!mApp.sDoneNoSDWarning && !IpBikeApplication.CheckSdCard()) {
			Logger.info("About to show no SD Card dialog");
			showDialog(IpBikeApplication.NO_SD_CARD);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mGmh!=null) {
			mGmh.onLowMemory();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mGmh!=null) {
			mGmh.onSaveInstanceState(savedInstanceState);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
			// Builds the dialogs requested through showDialog; ids not handled here go to the
			// distribution library.
			case IpBikeApplication.APM_DIALOG : {
				return new APMDialog(this);
			}
			case IpBikeApplication.KEY_DIALOG : {
				return new KeyDialog(this);
			}
			case IpBikeApplication.NO_SD_CARD : { // no SD card
				mApp.sDoneNoSDWarning = true;
				builder.setMessage(R.string.no_sd_card_msg)
				.setCancelable(false)
				.setTitle(R.string.no_sd_card_title)
				.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // nothing to do, just dismiss.
				           }
				       });
				return builder.create();
			}
			case IpBikeApplication.APM_VERSION_DIALOG : {
				return new APMVersionDialog(this);
			}
			// mDistribution is the DistributionLibrary class.
			default :
				return mDistribution.onCreateDialog(id);
		}
	}

	public void reload() {
		reload(false);
	}

	/**
	 * Recreates this activity from its own intent with screen_locked as an extra. The Mapsforge
	 * source is released first, so the new instance's mapsForgeInit builds its own;
	 * overridePendingTransition(0, 0) around finish and start, together with
	 * FLAG_ACTIVITY_NO_ANIMATION, suppresses the exit and enter animations.
	 */
	public void reload(boolean screen_locked) {
		Logger.info("reload screen_locked {}",screen_locked);
		deleteMapsForge();
		Intent intent = getIntent();
		intent.putExtra("mScreenLocked",screen_locked);
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		mDistribution.onPrepareDialog(id, dialog);
	}

	public abstract void setOnTop(int onTop);

	/**
	 * @param pPitch
	 */
	public void setBearing(float pPitch) {
		// osmdroid turns the map to 360 minus the given angle, so 90 gives an orientation of 270,
		// while the location marker gets the angle unchanged; without a location overlay nothing
		// rotates.
		if (mTileSource >=0) {
			if (mMyLocationOverlay != null) {
				float bearing = 360 - pPitch;
				mOsmv.setMapOrientation(bearing, true);
				mMyLocationOverlay.setBearing(pPitch);
			}
		} else {
			if (mGmh!=null) {
				mGmh.setBearing(pPitch);
			}	
		}
	}

	/**
	 * While a route animation runs the requested level is capped, so osmdroid at 19 becomes 18.
	 * The level is applied and saved only when it differs from mZoomLevel; mBtMapScale must
	 * already be set by initMapControls.
	 */
	public void setZoom(int zoom) {
		if (mTileSource < 0) {
			if ((mAnimationOn) && (zoom > 20)) {
				zoom = 20;
			}
		} else if ((mAnimationOn) && (zoom > ANIMATE_ROUTE_MAX_ZOOM)) {
			zoom = ANIMATE_ROUTE_MAX_ZOOM;
		}
		if (zoom != mZoomLevel) {
			if (mTileSource < 0) {
				if (mGmh!=null) {
					// mZoomLevel stores the value returned by the helper or controller rather than
					// the requested level.
					mZoomLevel = mGmh.setZoom(zoom);
				}	
			} else {
				mZoomLevel = mOsmvController.setZoom(zoom);
			}
			mBtMapScale.setText("" + mZoomLevel);
			Logger.debug("onZoom() : {}", mZoomLevel);

			// Save the new mZoomLevel
			SharedPreferences.Editor editor = this.getSharedPreferences("IpBikePrefs", MODE_PRIVATE).edit();
			editor.putInt("mZoomLevel", mZoomLevel);
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Updates the label from a fractional zoom without moving the map; the cast drops the
	 * fraction, so 14.8 shows 14.
	 */
	public void setZoomDisplay(float zoom_in) {
		mZoomLevel = (int) zoom_in;
		mBtMapScale.setText("" + mZoomLevel);
	}

	/**
	 * Coordinates are degrees times a million, so 51500000 and -120000 centre on 51.5, -0.12.
	 * osmdroid centres without animation, and on both maps the unlock countdown is cleared.
	 */
	public void animateTo(int lat, int lon) {
		if (mTileSource < 0) {
			if (mApp.sDebugGpsIssuesEnable) {
				Logger.info("GPS_IDE animateTo lat:{} lon:{}", lat, lon);
			}
			if (mGmh!=null) {
				mGmh.animateTo(lat, lon);
			}

		} else {
			if (mApp.sDebugGpsIssuesEnable) {
				Logger.info("GPS_IDE animateTo lat:{} lon:{}", lat, lon);
			}
			Logger.trace("animateTo lat:{} lon:{}", lat, lon);
			GeoPoint gpt = new GeoPoint((double) lat / 1E6, (double) lon / 1E6);
			mOsmvController.setCenter(gpt);
		}
		mTempUnlockCountdown = 0;
	}

	public void animateToBox(Point p_min, Point p_max) {

		// Only a box whose min is strictly below its max on both axes is used; any other is logged
		// and ignored.
		if ((p_min.x < p_max.x) && (p_min.y < p_max.y)) {

			Logger.debug("animateToBox() Min :{} Max :{}", p_min, p_max);

			if (mTileSource < 0) {
				if (mGmh!=null) {
					mGmh.animateToBox(p_min, p_max);
				}
			} else {
				try {
					// Corners are converted from millionths of a degree; an
					// IllegalArgumentException while building the box or zooming is logged and the
					// map is left where it was.
					BoundingBox bb = new BoundingBox((double) p_max.x / 1E6, (double) p_min.y / 1E6, (double) p_min.x / 1E6, (double) p_max.y / 1E6);
					Logger.debug("animateToBox zoomToSpan() getLatitudeSpan :{} bb.getLongitudeSpan :{}", bb.getLatitudeSpan(), bb.getLongitudeSpan());
					mOsmvController.zoomToSpan(bb.getLatitudeSpan(), bb.getLongitudeSpan());

					// The centre is the midpoint of each axis, so 51000000 and 52000000 give 51.5.
					GeoPoint gpt = new GeoPoint((double) (p_max.x + p_min.x) / 2d / 1E6, (double) (p_max.y + p_min.y) / 2d / 1E6);
					Logger.debug("animateToBox setCenter():{}", gpt);
					mOsmvController.setCenter(gpt);
				} catch (IllegalArgumentException ex) {
					Logger.error("animateToBox() Min :{} Max :{} north :{} south :{} east :{} west :{}",p_min, p_max,(double) p_max.y / 1E6, (double) p_min.y / 1E6, (double) p_min.x / 1E6, (double) p_max.x / 1E6, ex);
				}
			}
			// Reads back the zoom that fitting the span produced, updating mZoomLevel and the
			// label.
			checkZoomLevel();
		} else {
			Logger.info("animateToBox() illegal input min :{} Max :{}", p_min, p_max);
		}
	}

	/**
	 * Hold the box for the delayed call; a second delayed call before the first runs replaces
	 * them, so both runs use the newer box.
	 */
	Point mTargetMin ;
	Point mTargetMax ;

	public void animateToBox(Point p_min, Point p_max, int delay) {
		mTargetMin = p_min;
		mTargetMax = p_max;
        Logger.debug("posting animateToBox() delay :{} min :{} max :{}",delay, p_min, p_max);
		mMapView.postDelayed(new Runnable() {
			@Override
			public void run() {
				IpBikeBaseMapActivity.this.animateToBox(mTargetMin, mTargetMax);
			}
		}, delay);

	}

	/**
	 * Reads the current zoom from whichever map is active; the osmdroid value asks for the pending
	 * level and is cast to int, dropping any fraction. The label is skipped when initMapControls
	 * has not run.
	 */
	public void checkZoomLevel() {
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mZoomLevel = mGmh.checkZoomLevel();
			}
		} else {
			mZoomLevel = (int) mOsmv.getZoomLevel(true);
		}
		if (mBtMapScale!=null) {
			mBtMapScale.setText("" + mZoomLevel);			
		}

	}

	/**
	 * Centres on the last fix stored on the application, in millionths of a degree as in
	 * animateTo(int, int), but leaves the unlock countdown unchanged.
	 */
	public void animateTo() {
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.animateTo(mApp.sLastLat, mApp.sLastLon);
			}
		} else {
			GeoPoint gpt = new GeoPoint((double) mApp.sLastLat / 1E6, (double) mApp.sLastLon / 1E6);
			Logger.debug("animateTo.getLastFix() lat {} lon {} gpo {}", mApp.sLastLat, mApp.sLastLon, gpt);
			mOsmvController.setCenter(gpt);
		}
	}

	/**
	 * Turns on location updates for the overlay with follow mode off; a RuntimeException while
	 * doing so is logged rather than thrown.
	 */
	protected void enableMyLocation() {
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.enableMyLocation();				
			}
		} else {
			
			if (mMyLocationOverlay!=null) {
				try {
					mMyLocationOverlay.enableMyLocation();
					mMyLocationOverlay.disableFollowLocation();
					mMyLocationOverlay.setDrawAccuracyEnabled(true);
				} catch (RuntimeException e) {
					Logger.error("Crash in enableMyLocation()",e);
				}
			}
		}		
	}

	protected void disableMyLocation() {
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.disableMyLocation();
			}
		} else {
			if (mMyLocationOverlay!=null) {
				mMyLocationOverlay.disableMyLocation();
			}
		}		
	}

	/**
	 * The Google helper gets true for any negative source other than GOOGLE_MAP, that is for
	 * GOOGLE_SATTALITE.
	 */
	protected void setSatellite() {
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.setSatellite((!(mTileSource == GOOGLE_MAP)));
			}
		}
	}

	public void debugOverlays() {
		Logger.info("mOsmOverlays size {}", mOsmOverlays.size());
		for (int i = 0; i < mOsmOverlays.size(); i++) {
			Overlay overlay = mOsmOverlays.get(i);
			Logger.info("{} : {}", i, overlay);
		}
	}

	/**
	 * Loads a route file off the UI thread. onPreExecute hides waypoints and resets the route
	 * overlay to the shared route data, doInBackground fills mRouteHolder and sets the app's race
	 * data, and onPostExecute restores waypoints per mMapWp and reports an empty result.
	 */
	private class LoadRouteTask extends AsyncTask<File, Void, Void> {
		@Override
		protected Void doInBackground(File... files) {
			Logger.debug("LoadRouteTask doInBackground");
			// Names containing .ipp, .fit or .gpx in any letter case are read as an IppActivity;
			// any other file goes to the GPX loader.
			if ((files[0].getName().toLowerCase().contains(".ipp")) || (files[0].getName().toLowerCase().contains(".fit")) || (files[0].getName().toLowerCase().contains(".gpx"))) {
				IppActivity route = new IppActivity(files[0], null, (IpBikeApplication) getApplication());
				if (route.isGotLocations()) {
					enableRouteOverlay(route);
					// Route records and waypoints are kept only when the virtual race or an
					// off-route warning uses them; otherwise both are cleared so data from a
					// previous route is not left behind.
					if (mApp.sVirtualRaceEnable || (mApp.sOffRouteWarningStyle>0)) {
						mApp.sVirtualRaceActivity = new RouteRecords(route);
						mApp.sWaypoints = route.getWaypoints();
					} else {
						mApp.sVirtualRaceActivity = null;
						mApp.sWaypoints = null;
					}
				} else {
					Logger.info("ipp has no location data.");
					mApp.sVirtualRaceActivity = null;
					mApp.sWaypoints = null;
				}
			} else {
				enableRouteOverlay(files[0]);
				mApp.sVirtualRaceActivity = null;
				mApp.sWaypoints = null;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			Logger.debug("LoadRouteTask onPreExecute.");
			disableWpOverlay();
			enableRouteOverlayPre(true);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mRouteHolder != null) {
				Logger.debug("LoadRouteTask point count :{}", mRouteHolder.size());

				if (mMapWp) {
					enableWpOverlay();
				} else {
					disableWpOverlay();
				}
				mMapView.invalidate();

				// Zero points means the load failed; a toast reports it with the file path, and
				// the app's route file may be reset to empty.
				if (mRouteHolder.size() == 0) {
					String err = getString(R.string.route_load_failed) + " " + mRouteFile;
					Logger.error(err);
					mApp.talkingToast(err, true);
					if (mApp.sRouteFile == mRouteFile) {
						mApp.sRouteFile = "";
					}
				}
			}
		}
	}

	/**
	 * Starts a load when the app's route file differs from the one loaded here, or when the
	 * virtual race or off-route warning is on but no race data exists yet. The old route and
	 * waypoints are cleared first; an empty path just leaves them cleared, and a null route file
	 * does nothing.
	 */
	public void checkRoute() {
		if (mApp.sRouteFile != null) {
			if (!mApp.sRouteFile.equals(mRouteFile) || ((mApp.sVirtualRaceActivity==null) && (mApp.sVirtualRaceEnable || (mApp.sOffRouteWarningStyle>0)))) {
				Logger.debug("checkRoute change or VR settings change.");
				if (mRouteHolder != null) {
					mRouteHolder.clear();
				}
				disableWpOverlay();

				mRouteFile = mApp.sRouteFile;
				if (!mRouteFile.equals("")) {
					File loc = new File(mRouteFile);
					mLoadRouteTask = new LoadRouteTask();
					mLoadRouteTask.execute(loc);
				}
			}
		}

	}

	/**
	 * Starts animating along mRouteHolder from start towards finish, stepping step points every
	 * delay milliseconds, and posts runable when done. Returns false with no holder or when start
	 * is more than one past the end, such as start 12 on 10 points.
	 */
	public boolean animateRoute(int start, int finish, int step, int delay, Runnable runable) {
		if (mRouteHolder==null) {
			return false;
		}
		if (mRouteHolder.size() < (start-1)) {
			return false;
		}
		mOnAnimationEnd = runable;
		mAnimationPoint = start;

		// A finish past the last point is clamped to the last index, so 1000 on 500 points becomes
		// 499.
		if (mRouteHolder.size() <= finish) {
			finish = mRouteHolder.size() - 1;
		}
		mAnimationEnd = finish;

		if (step != 0) {
			mAnimationStep = step;
		} else {
			// A zero step is derived from the route length: 2500 points give 2500 / 1000 + 1 = 3.
			mAnimationStep = (mRouteHolder.size() / ANIMATE_ROUTE_AUTO_STEP_SIZE) + 1;
		}
		mAnimationDelay = delay;

		mAnimationOn = true;
		// Zoom above the animation cap is reduced before starting; mAnimationOn is already set, so
		// setZoom applies the same cap.
		if (mTileSource < 0) {
			if (mZoomLevel > 20) {
				setZoom(20);
				Logger.debug("AnimateRoute over-riding max zoom at :{}", 20);
			}
		} else if (mZoomLevel > ANIMATE_ROUTE_MAX_ZOOM) {
			setZoom(ANIMATE_ROUTE_MAX_ZOOM);
			Logger.debug("AnimateRoute over-riding max zoom at :{}", ANIMATE_ROUTE_MAX_ZOOM);
		}

		// Posted rather than run directly, so the first step happens on the view's thread after
		// this method returns.
		mMapView.post(m_route_animation);

		Logger.debug("animateRoute S :{} F :{} + :{} D :{} T :{}", mAnimationPoint , mAnimationEnd , mAnimationStep , mAnimationDelay, (mAnimationDelay *((mAnimationEnd-mAnimationPoint)/mAnimationStep))/1000);

		return true;
	}

	/**
	 * GeoPoint's int constructor takes millionths of a degree, so x is latitude and y longitude in
	 * the same units as animateTo(int, int).
	 */
	public void animateTo(Point p) {
		if (mTileSource < 0) {
			if (mGmh!=null) {
				mGmh.animateTo(p);
			}
		} else {
			Logger.trace("animateTo Point lat:{} lon:{}", p.x, p.y);
			GeoPoint gpt = new GeoPoint(p.x, p.y);
			mOsmvController.setCenter(gpt);
		}
	}

	/**
	 * Returns a fixed name for either Google source, or the name of the osmdroid provider's
	 * source; any exception while reading it leaves "bad_tile_source".
	 */
	public String getTileSourceName() {

		String res = "bad_tile_source";

		if (mTileSource < 0) {
			if (mTileSource == GOOGLE_MAP) {
				res = "GOOGLE_MAP";
			} else {
				res = "GOOGLE_SATELITE";
			}
		} else {
			try {
				res = mOsmv.getTileProvider().getTileSource().name();
			} catch (Exception e) {
				// IGNORE
			}
		}
		return res;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;

	}

	/**
	 * A double tap opens the map context menu and consumes the event.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Logger.trace("onDoubleTap");
		doContextMenu();
		return true;
	}

	/**
	 * Being a static nested class it holds no reference to the activity and reaches the app
	 * through the static mApp. Message 75 carries a Bundle whose "string" entry is spoken as a
	 * toast; other messages go to the base Handler.
	 */
	public static class IncomingHandler extends Handler {
		protected IncomingHandler() {
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 75 : { // talking toast request from the service
					Bundle data = (Bundle) msg.obj;
					String message = data.getString("string");
					mApp.talkingToast(message, false);
					break;
				}

				default :
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Registers the view only for this call, opens its context menu with a long-press vibration,
	 * then unregisters it straight away.
	 */
	public void doContextMenu() {
		registerForContextMenu(mMapView);
		mMapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		mMapView.showContextMenu();
		unregisterForContextMenu(mMapView);
	}

	/**
	 * Looks up the zoom buttons, zoom label and credits in the current layout, so setContentView
	 * must have run and the layout must contain these ids for the listener and label calls below
	 * to work. On round screens the button text is aligned to the top corners.
	 */
	public void initMapControls() {
		mBtMapZoomIn = (Button) this.findViewById(R.id.bt_map_zoom_in);
		mBtMapZoomOut = (Button) this.findViewById(R.id.bt_map_zoom_out);

		mBtMapScale = (TextView) this.findViewById(R.id.map_zoom);

		mMapZoomControls = (FrameLayout) findViewById(R.id.map_zoom_controlls);
		mMapCredits = (LinearLayout) this.findViewById(R.id.map_credits);
		mMapCreditsText = (TextView) this.findViewById(R.id.map_credits_text);

		mBtMapZoomIn.setOnClickListener(m_map_zoom_listener);
		mBtMapZoomOut.setOnClickListener(m_map_zoom_listener);
		if (Build.VERSION.SDK_INT >= 23) {
			if (this.getResources().getConfiguration().isScreenRound()==true) {
				mBtMapZoomOut.setGravity(Gravity.LEFT+Gravity.TOP);
				mBtMapZoomIn.setGravity(Gravity.RIGHT+Gravity.TOP);
			}
		}

		mBtMapScale.setText("" + mZoomLevel);
	}

	/**
	 * Both step one level through setZoom, so the animation cap and saving apply.
	 */
	public void zoomIn() {
		setZoom(mZoomLevel + 1);
	}

	public void zoomOut() {
		setZoom(mZoomLevel - 1);
	}

}
