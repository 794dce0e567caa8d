/*
 * Shows a stored route or ride on the map and lets the user load, save, clear, follow, trim or
 * split it. The activity accepts only VIEW or EDIT intents. onResume calls doLoad every time,
 * which reloads the file named in mName through SetupRouteTask; when that task completes it
 * refreshes the buttons and then runs any save target picked earlier, so file-picker results take
 * effect in the resume that follows them. Start and end trim counts live in one-element arrays
 * shared by the plus/minus buttons, the text watchers and doEditView, which clips them and redraws
 * the route. Trim and split run in background tasks that finish the activity when done.
 */
package com.welmelio.android.ipbike.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.HintsManager;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.File;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteActivity extends IpBikeBaseMapActivity {
	
	private static final Logger Logger = LoggerFactory.getLogger(RouteActivity.class);

    /**
     * Extensions passed to FileSelector.CheckContentUri in onCreate when the launching intent has
     * to be checked for a content URI.
     */
    private static final String[] mExtVals = { ".gpx",".fit",".ipp",".kml" };

	/**
	 * Applied to a context menu item id in onContextItemSelected: an id whose masked bits equal
	 * MENU_MAP_OFF counts as a tile-source choice and goes to setTileSource.
	 */
	private static final int MENU_ITEM_MASK = 2130706432;
	private static final int MENU_MAP_OFF = 33554432;
	private static final int MENU_MAP_WP_TOGGLE = 33554436;
	private static final int MENU_MAP_NIGHT_MODE_TOGGLE = 33554437;
	private static final int MENU_MAP_SETTINGS = 33554438;
	/**
	 * Id handed to AddTileSourceMenu; selecting this exact id only redraws the map.
	 */
	private static final int MENU_TILE_SOURCE_ID = 131075;

	/**
	 * The bottom frame receives the map view in onCreate; the buttons and layouts are looked up
	 * again by findViews after every rotation.
	 */
	protected FrameLayout mBottomFrame;
	protected Button mCentreBt;
	protected Button mSaveAsBt;
	protected Button mLoadBt;
	protected Button mClearBt;
	protected Button mPrefsBt;
	protected Button mFollowBt;
	protected Button mFollowPlusBt;
	protected Button mFollowMinusBt;
	protected Button mSetRouteBt;
	protected Button mEditBt;
	protected LinearLayout mRpMainLayout;
	protected LinearLayout mRpBtLayout;
	protected LinearLayout mRpEditLayout;

	/**
	 * Request codes for the file picker, told apart again in onActivityResult.
	 */
	protected final static int SAVE_AS = 0;
	protected final static int LOAD = 1;

	/**
	 * Dialog ids that onCreateDialog maps to the trim and split confirmation dialogs.
	 */
	protected final static int SPLIT_DIALOG_ID = 5;
	protected final static int TRIM_DIALOG_ID = 4;

	/**
	 * Data URI of the launching intent; onCreate copies it into mLastUri and mName.
	 */
	protected Uri mUri;
	/**
	 * Set by SetupRouteTask only for .ipp, .fit and .gpx names. While it is null, doEditView
	 * neither clips nor redraws, and the save tasks fall back to mRouteHolder.
	 */
	IppActivity mIppActivity = null;
	/**
	 * Records to skip at the start and to drop from the end. Each is held in a one-element array
	 * so that MyTextWatcher can write into the same cell the activity reads. findViews creates the
	 * arrays only while they are null, so re-running it after a rotation keeps their values.
	 */
	protected int[] mStartTrim = null;
	protected int[] mEndTrim = null;
	/**
	 * Options chosen in the trim and split dialogs, read by the background task that the same
	 * click starts.
	 */
	protected boolean mUpdateDb=true;
	protected boolean mDeleteOrig=false;

	private MyTextWatcher mStartTextWatcher = null;
	private MyTextWatcher mEndTextWatcher = null;

	/**
	 * Set while doEditView writes the trim fields itself. The watchers then ignore that change
	 * instead of parsing it and calling doEditView again.
	 */
	protected boolean mDontCheck = false;

	/**
	 * Last file URI shown or loaded; saveAs builds its suggested name from this URI.
	 */
	protected Uri mLastUri;
	/**
	 * mView is true only for an ACTION_VIEW launch and gates the edit controls. mEditable shows or
	 * hides the trim panel and can only be flipped in view mode.
	 */
	private boolean mView = false;
	private boolean mEditable = false;
	protected LinearLayout mRpBt1Layout;

	protected LinearLayout mRpBt2Layout;
	protected Button mTrimBt;
	protected EditText mStartText;
	protected Button mStartPlusBt;
	protected Button mStartMinusBt;
	protected EditText mEndText;
	protected Button mEndPlusBt;
	protected Button mEndMinusBt;
	protected Button mSplitBt;
	private SaveRouteTask mSaveTask;
    private SaveRouteContentTask mSaveContentTask;
    private SetupRouteTask mLoadTask;
    private TrimRouteTask mTrimTask;
    private SplitRouteTask mSplitTask;
	/**
	 * Filesystem path of the route that doLoad opens on each resume. When it is empty, doLoad
	 * finds no file and takes its error branch.
	 */
	private String mName="";

    /**
     * Save target picked in the file selector. It waits here until checkSave runs at the end of
     * the next load.
     */
    Uri mSaveFileUri = null;
    
    
	/**
	 * Steps a trim count by one, then lets doEditView(true) clip it and rewrite both fields. With
	 * a ride loaded, pressing minus at a start of 0 gives -1, which is clipped back to 0.
	 */
	protected OnClickListener m_edit_click_listener = new OnClickListener() {
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			switch (v.getId()) {
			case R.id.rp_edit_start_plus_bt:
                mStartTrim[0] += 1;
				break;
			case R.id.rp_edit_start_minus_bt:
                mStartTrim[0] -= 1;
				break;
			case R.id.rp_edit_end_plus_bt:
                mEndTrim[0] += 1;
				break;
			case R.id.rp_edit_end_minus_bt:
                mEndTrim[0] -= 1;
				break;
			}
			doEditView(true);
		}
	};

	/**
	 * Fits the map to the route's bounding box, taken from the holder's min and max points.
	 */
	protected OnClickListener m_centre_click_listener = new OnClickListener() {
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			if (mRouteHolder != null) {
				animateToBox(mRouteHolder.getMin(),mRouteHolder.getMax());
				LogEvent("RouteActivity_Center");
			}
		}
	};

	/**
	 * Does nothing outside view mode. Otherwise it flips mEditable, shows or hides the trim panel
	 * through setButtonState, and reapplies the trim range to the map.
	 */
	protected OnClickListener m_editbt_click_listener = new OnClickListener() {
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
            if (mView) {
                mEditable = !mEditable;
                setButtonState();
                doEditView(true);
            }
		}
	};

	/**
	 * Trim and split only open a confirmation dialog; the task starts from that dialog's buttons.
	 */
	protected OnClickListener m_trim_click_listener = new OnClickListener() {
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
            showDialog(TRIM_DIALOG_ID);
		}
	};

	protected OnClickListener m_split_click_listener = new OnClickListener() {
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
            showDialog(SPLIT_DIALOG_ID);
		}
	};

	/**
	 * Opens the save picker only when a route holder exists; the actual write happens later in
	 * checkSave.
	 */
	protected OnClickListener m_save_as_click_listener = new OnClickListener() {
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
            if (mRouteHolder != null) {
                saveAs();
            }
        }
	};

	protected OnClickListener m_load_click_listener = new OnClickListener() {
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
			load();
		}
	};

	/**
	 * Forgets the current route everywhere: the local name and URI, the application-wide route
	 * file, the map-route flag and the persisted state.
	 */
	protected OnClickListener m_clear_click_listener = new OnClickListener() {
		public void onClick(View v) {
			IpBikeApplication.clickFeedback(v);
            mName = "";
            mLastUri = null;
    		IpBikeApplication.sRouteFile = "";
			Logger.info("clear RouteFile");
    		mMapRoute = false;
            saveMapState();
            mApp.saveGlobalState();

			// Clears the intent data so that later reads of getIntent no longer see the old file.
			Intent intent = getIntent();
			intent.setData(null);
			setIntent(intent);

			disableWpOverlay();

            // Empties the holder and redraws the map, so setButtonState then finds one point or
            // fewer and disables the route buttons.
            if (mRouteHolder != null) {
                mRouteHolder.clear();
            }
			if (mMapView != null) {
				mMapView.invalidate();
			}
			setButtonState();
		}
	};

	/**
	 * Opens the shared preferences screen, using an action string from resources to select the map
	 * preference set.
	 */
	protected OnClickListener m_prefs_click_listener = new OnClickListener() {
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            Intent intent = new Intent(mCtxt.getString(R.string.key_map_preferences))
            	.setClass( mCtxt, PreferencesFromXml.class);
            mCtxt.startActivity(intent);
        }
	};

	/**
	 * Makes the shown file the application's route.
	 */
	protected OnClickListener m_set_route_click_listener = new OnClickListener() {
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            if (mRouteHolder != null) {
            	// Set as default route here
        		IpBikeApplication.sRouteFile = mName;
        		// Stores mName in sRouteFile and turns mMapRoute on; both map and global state are
        		// then persisted.
        		mMapRoute = true;
                saveMapState();
                mApp.saveGlobalState();
                LogEvent("RouteActivity_SetRoute");
            }
        }
	};

    protected OnClickListener m_follow_click_listener = new OnClickListener() {
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // While an animation runs, a click zeroes mAnimationEnd instead of starting another
            // one.
            if (mAnimationOn) {
                mAnimationEnd = 0;
            } else {
                if (mRouteHolder != null) {
                    LogEvent("RouteActivity_Follow");
                    // The follow label switches only when animateRoute reports that it started;
                    // m_on_follow_end switches it back.
                    if(animateRoute( 0, Integer.MAX_VALUE, 1, 10, m_on_follow_end)) {
                        setFollowButton();
                    }
                }
            }
        }
    };

    /**
     * Runs when the follow animation ends, to restore the follow label and disable the step
     * buttons.
     */
    protected Runnable m_on_follow_end = new Runnable() {
        @Override
        public void run() {
            setFollowButton();
        }
    };

    /**
     * The plus and minus buttons change mAnimationStep; the new step shows in the follow label
     * while following.
     */
    protected OnClickListener m_follow_plus_click_listener = new OnClickListener() {
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            mAnimationStep+=1;
            setFollowButton();
        }
    };

    protected OnClickListener m_follow_minus_click_listener = new OnClickListener() {
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            mAnimationStep-=1;
            setFollowButton();
        }
    };

	protected OnClickListener m_prefetch_click_listener = new OnClickListener() {
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // TODO when we have a map source that needs it trigger a prefetch here. 
            if (mRouteHolder != null) {
            	
            }
        }
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Mode flags and the ride are reset before the intent is read, so nothing carries over
		// into a new instance.
		super.onCreate(savedInstanceState);

		Logger.debug("RouteActivity onCreate()");
		mIppActivity = null;
		mView = false;
		mEditable = false;

		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null) {
			Logger.debug("RouteActivity action :{}",action );
		}

		// Only VIEW and EDIT are accepted. VIEW turns on view mode with Set Route and editing;
		// EDIT gets Load and Clear instead. Any other action finishes the activity at once.
		if ( Intent.ACTION_VIEW.equals(action)
				|| Intent.ACTION_EDIT.equals(action) ) {
			mView = Intent.ACTION_VIEW.equals(action);
            mUri = intent.getData();
			if (FileSelector.CheckContentUri("RouteActivity",this,mApp,intent,mExtVals,"/routes")) {
				// we have started a content import quit for now. will come back here when done.
				return;
			}            
		}  else {
            Logger.warn("onCreate bad action will exit :{}", action);
            finish();
            return;
		}

		// The map view must exist before the layout is set, because it is added into the chart_map
		// frame below.
		createMapStuff(false);

		HintsManager.DoHints(this, 2);

		this.setContentView(R.layout.route_plot);

        // mName takes the URI's path. With no URI it is empty, and the first onResume then finds
        // no file to load.
        if (mUri != null) {
            mLastUri = mUri;
            mName = mUri.getPath();
            Logger.info("RouteActivity file :"+mName );
        } else {
        	Logger.warn("RouteActivity null uri.");
            mLastUri = null;
            mName = "";
        }
		mBottomFrame = (FrameLayout) findViewById(R.id.chart_map);
        mBottomFrame.addView(mMapView);

        // The credits and zoom controls are raised above the map view that was just added to the
        // frame.
        initMapControls();
        mMapCredits.bringToFront();
        mMapZoomControls.bringToFront();
        mMapZoomControls.setVisibility(View.VISIBLE);
        // Location and live-trip overlays follow the application's main state: off while IDLE, on
        // otherwise.
        if ( IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.IDLE ) {
            this.disableMyLocation();
            this.disableDynamicTrip();
		} else {
            this.enableMyLocation();
            this.enableDynamicTrip();
		}
		findViews();
        // findViews creates the trim arrays, so saved trim values can only be restored after it
        // has run.
        if (savedInstanceState != null) {
            mStartTrim[0] = savedInstanceState.getInt("mStartTrim", 0);
            mEndTrim[0] = savedInstanceState.getInt("mEndTrim", 0);
            Logger.info("onCreate from bundel mStartTrim :" + mStartTrim[0] + " mEndTrim :" + mEndTrim[0]);
        }

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Handles rotation in place rather than through recreation.
		super.onConfigurationChanged(newConfig);
		IpBikeApplication.doLanguage(this);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Replaces the button bar at child 0 of the main layout with its portrait or landscape
		// version.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		    mRpMainLayout.setOrientation(LinearLayout.VERTICAL);
		    mRpMainLayout.removeViewAt(0);
		    mRpBtLayout = (LinearLayout) mInflater.inflate(R.layout.route_plot_port_bts,mRpMainLayout,false);
		    mRpMainLayout.addView(mRpBtLayout,0);
        } else {
        	mRpMainLayout.setOrientation(LinearLayout.HORIZONTAL);
		    mRpMainLayout.removeViewAt(0);
		    mRpBtLayout = (LinearLayout) mInflater.inflate(R.layout.route_plot_land_bts,mRpMainLayout,false);
		    mRpMainLayout.addView(mRpBtLayout,0);
		}

        // The controls are re-initialised and raised above the map again.
        initMapControls();
        mMapCredits.bringToFront();
        mMapZoomControls.bringToFront();
        mMapZoomControls.setVisibility(View.VISIBLE);
        if ( IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.IDLE ) {
            this.disableMyLocation();
            this.disableDynamicTrip();
		} else {
            this.enableMyLocation();
            this.enableDynamicTrip();
		}
		// findViews rebinds every button to the newly inflated views. In view mode,
		// doEditView(true) then writes the kept trim values into the new text fields.
		findViews();
		if (mView) {
            doEditView(true);
		}
	}
	
	/**
	 * Starts SetupRouteTask only for an existing regular file. A missing file is logged and
	 * reported to analytics and no task runs, so checkSave is not reached on that path.
	 */
	public void doLoad(){
        File file = new File(mName);
        if ( (file.exists()) && (file.isFile()) ) {
            Logger.debug("RouteActivity loading "+file.getName());

            mLoadTask = new SetupRouteTask();
            mLoadTask.execute(file);
        } else {
            Logger.error("RouteActivity failed to find file :{}",mName );
            AnaliticsWrapper.genericError("RouteActivity","failed to find file", new String[]{"mName :"+mName}, 2 );
        }

	}
	/**
	 * Looks up every control by id, applies the view/edit visibility split, wires the listeners,
	 * creates the trim arrays if needed and attaches fresh watchers. It is called from onCreate
	 * and after each rotation.
	 */
	public void findViews() {
		mCentreBt = (Button) findViewById(R.id.rp_fill_bt);
		mSaveAsBt = (Button) findViewById(R.id.rp_save_bt);
		mLoadBt = (Button) findViewById(R.id.rp_load_bt);
		mClearBt = (Button) findViewById(R.id.rp_clear_bt);
		mPrefsBt = (Button) findViewById(R.id.rp_prefs_bt);
		mFollowBt = (Button) findViewById(R.id.rp_follow_bt);
        mFollowPlusBt = (Button) findViewById(R.id.rp_follow_plus_bt);
        mFollowMinusBt = (Button) findViewById(R.id.rp_follow_minus_bt);
		mSetRouteBt = (Button) findViewById(R.id.rp_set_route_bt);
		mEditBt = (Button) findViewById(R.id.rp_edit_bt);
		mRpMainLayout = (LinearLayout) findViewById(R.id.rp_main_layout);
		mRpBtLayout = (LinearLayout) findViewById(R.id.rp_bts_layout);
		mRpBt1Layout = (LinearLayout) findViewById(R.id.rp_bts_layout1);
		mRpBt2Layout = (LinearLayout) findViewById(R.id.rp_bts_layout2);

		mStartText = (EditText) findViewById(R.id.rp_edit_start_text);
		mStartPlusBt = (Button) findViewById(R.id.rp_edit_start_plus_bt);
		mStartMinusBt = (Button) findViewById(R.id.rp_edit_start_minus_bt);
		mEndText = (EditText) findViewById(R.id.rp_edit_end_text);
		mEndPlusBt = (Button) findViewById(R.id.rp_edit_end_plus_bt);
		mEndMinusBt = (Button) findViewById(R.id.rp_edit_end_minus_bt);
		mTrimBt = (Button) findViewById(R.id.rp_edit_trim_bt);
		mSplitBt = (Button) findViewById(R.id.rp_edit_split_bt);
		mRpEditLayout = (LinearLayout) findViewById(R.id.rp_bts_edit);

        // Baseline states only: setButtonState at the end changes these enables again according to
        // the route size.
        mSaveAsBt.setEnabled(true);
		mSaveAsBt.setVisibility(View.VISIBLE);
		mCentreBt.setEnabled(true);

		if (mView) {
			mLoadBt.setEnabled(false);
			mLoadBt.setVisibility(View.GONE);
			mClearBt.setEnabled(false);
			mClearBt.setVisibility(View.GONE);
			mSetRouteBt.setEnabled(true);
			mSetRouteBt.setVisibility(View.VISIBLE);

			mRpEditLayout.setVisibility(View.VISIBLE);
			mEditBt.setVisibility(View.VISIBLE);

		} else {
			mLoadBt.setEnabled(true);
			mLoadBt.setVisibility(View.VISIBLE);
			mClearBt.setEnabled(true);
			mClearBt.setVisibility(View.VISIBLE);
			mSetRouteBt.setEnabled(false);
			mSetRouteBt.setVisibility(View.GONE);

			mRpEditLayout.setVisibility(View.GONE);
			mEditBt.setVisibility(View.GONE);

		}
		mPrefsBt.setEnabled(true);
		mFollowBt.setEnabled(true);
        mFollowPlusBt.setEnabled(false);
        mFollowMinusBt.setEnabled(false);

		mTrimBt.setOnClickListener(m_trim_click_listener);
		mSplitBt.setOnClickListener(m_split_click_listener);
		mEditBt.setOnClickListener(m_editbt_click_listener);

		mCentreBt.setOnClickListener(m_centre_click_listener);
		mSaveAsBt.setOnClickListener(m_save_as_click_listener);
		mLoadBt.setOnClickListener(m_load_click_listener);
		mClearBt.setOnClickListener(m_clear_click_listener);

		mPrefsBt.setOnClickListener(m_prefs_click_listener);
		mFollowBt.setOnClickListener(m_follow_click_listener);
		mFollowPlusBt.setOnClickListener(m_follow_plus_click_listener);
		mFollowMinusBt.setOnClickListener(m_follow_minus_click_listener);

		mSetRouteBt.setOnClickListener(m_set_route_click_listener);
		
		mStartPlusBt.setOnClickListener(m_edit_click_listener);
		mStartMinusBt.setOnClickListener(m_edit_click_listener);
		mEndPlusBt.setOnClickListener(m_edit_click_listener);
		mEndMinusBt.setOnClickListener(m_edit_click_listener);
 
		// The arrays are allocated only once, so watchers created later on new views still share
		// the same cells.
		if (mStartTrim == null) {
			mStartTrim = new int[1];
			mStartTrim[0] = 0;
		}
		if (mEndTrim == null) {
			mEndTrim = new int[1];
			mEndTrim[0] = 0;
		}
		// Each watcher writes into the array it is given. The start field therefore updates
		// mStartTrim and the end field updates mEndTrim.
		mStartTextWatcher = new MyTextWatcher(mStartText,mStartTrim);
		mEndTextWatcher = new MyTextWatcher(mEndText,mEndTrim);
		
		mStartText.addTextChangedListener(mStartTextWatcher);
		mEndText.addTextChangedListener(mEndTextWatcher);
		setButtonState();
	}

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The trim values are saved so that onCreate can put them back after findViews has created
        // the arrays.
        savedInstanceState.putInt("mStartTrim", mStartTrim[0]);
        savedInstanceState.putInt("mEndTrim", mEndTrim[0]);
        Logger.info("onSaveInstanceState mStartTrim :" + mStartTrim[0] + " mEndTrim :" + mEndTrim[0]);
    }

	/**
	 * Clips the trim counts to the loaded ride, optionally rewrites the text fields, and rebuilds
	 * the displayed route from the records that are kept.
	 */
	protected void doEditView( boolean updateText ) {
        
        // check if there is anything loaded to edit
        if (mIppActivity != null) {
                        
          // Clipping example for a 50-record ride with start 60 and end 3. Start becomes 49 and
          // end stays 3; then 49 + 3 >= 50, so end becomes max(0, 50 - 1 - 49) = 0, leaving one
          // record. With no records, every value ends at 0.
          int rideSize = 0;
          if ( mIppActivity.getRecords() != null ) {
                    rideSize = mIppActivity.getRecords().size();
                }
                // clip edit locations to ride size.
                if (mStartTrim[0] >= rideSize) { mStartTrim[0] = rideSize-1; }
                if (mStartTrim[0] < 0) { mStartTrim[0] = 0; }
                if (mEndTrim[0] >= rideSize) { mEndTrim[0] =rideSize-1; }
                if (mEndTrim[0] < 0) { mEndTrim[0] = 0; }
                if (mStartTrim[0] + mEndTrim[0] >= rideSize) { mEndTrim[0] = Math.max(0, rideSize - 1 - mStartTrim[0]); }
        }

		Logger.debug("Start :"+mStartTrim[0]+" End :"+mEndTrim[0]);

		// mDontCheck stops the watchers from treating these writes as user input.
		if (updateText) {
			mDontCheck = true;
            mStartText.setText(""+mStartTrim[0]);
            mEndText.setText(""+mEndTrim[0]);
			mDontCheck = false;
		}

        // Skipped while the ride is still loading. The holder is reloaded from start to size minus
        // end: 100 records with start 10 and end 5 give the bounds 10 and 95.
        if ((mIppActivity != null) && (mIppActivity.getRecords() != null) && (!mIppActivity.isLoading())) {
            // clear existing route
            mRouteHolder.clear();
            
            // re setup from mStartTrim to mEndTrim of mIppActivity
        	mRouteHolder.LoadIppAct(mIppActivity,mStartTrim[0],(mIppActivity.getRecords().size() - mEndTrim[0]));
        	
        	// mark route as changed
            mMapView.invalidate();

        }
	}

	/**
	 * The route buttons need more than one point in mRouteHolder. Load depends only on
	 * CheckSdCard, and the trim panel follows mEditable.
	 */
	public void setButtonState() {

		setFollowButton();

		if (mRouteHolder != null && mRouteHolder.size() > 1) {
			mCentreBt.setEnabled(true);
			mSaveAsBt.setEnabled(true);
			mSetRouteBt.setEnabled(true);
			mFollowBt.setEnabled(true);
            mClearBt.setEnabled(true);
		} else {
			mCentreBt.setEnabled(false);
			mSaveAsBt.setEnabled(false);
			mSetRouteBt.setEnabled(false);
			mFollowBt.setEnabled(false);
            mClearBt.setEnabled(false);
		}

		if (IpBikeApplication.CheckSdCard()) {
			mLoadBt.setEnabled(true);

		} else {
			mLoadBt.setEnabled(false);
		}
		
		if (mEditable) {
			mRpEditLayout.setVisibility(View.VISIBLE);
		} else {
			mRpEditLayout.setVisibility(View.GONE);
		}

	}

    /**
     * While following, the label shows the cancel text plus the current step in parentheses, and
     * the step buttons are enabled. Otherwise the plain follow text is shown and the step buttons
     * are disabled.
     */
    public void setFollowButton() {
        if(mAnimationOn) {
            mFollowBt.setText(getString(R.string.bt_cancel_follow)+" ("+mAnimationStep+")");
            mFollowPlusBt.setEnabled(true);
            mFollowMinusBt.setEnabled(true);
        } else {
            mFollowBt.setText(R.string.bt_follow);
            mFollowPlusBt.setEnabled(false);
            mFollowMinusBt.setEnabled(false);
        }

    }

	/**
	 * Suggests a .gpx name from the last URI's final segment with its last four characters
	 * removed, so ride.fit becomes ride. A missing segment, or one shorter than four characters,
	 * falls back to route.
	 */
	public void saveAs() {
        String initialName = null;
        if (mLastUri != null) {
        	initialName = mLastUri.getLastPathSegment();
        }
		int len = 0;
		if (initialName!=null) {
		len = initialName.length(); }
        if ((initialName==null)||(len < 4)) {
            initialName = "route";
        } else {
            initialName = initialName.substring(0, len - 4);
        }

        // A null file means there is nowhere to save, and a spoken SD card error is shown instead
        // of the picker.
        File file = IpBikeApplication.GetNewRouteFile(".gpx",initialName,false);

        if (file != null) {
    		Logger.info("saveAs inital name :" + file.getPath() );

            // FileSelector is targeted explicitly. Its extras allow creating, deleting and
            // exporting but not importing, and they fix the extension to .gpx. The result returns
            // to onActivityResult as SAVE_AS.
            Intent intent = new Intent("org.openintents.action.PICK_FILE");
            intent.setClass(mApp, FileSelector.class);

            intent.setData(Uri.fromFile(file));
            intent.putExtra("org.openintents.extra.TITLE",mCtxt.getString(R.string.save_route_as));
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", true);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", false);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", true);
            intent.putExtra("FILE_EXTENSION", ".gpx");
            intent.putExtra("org.openintents.extra.BUTTON_TEXT", mCtxt.getString(R.string.menu_save));
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sRouteSaveDirectory");

            startActivityForResult(intent, RouteActivity.SAVE_AS);
        } else {
            String title = getString(R.string.sd_card_error);
            mApp.talkingToast(title,true);
        }

	}

	/**
	 * Opens FileSelector to pick a .gpx, .kml, .fit or .ipp route, with importing allowed and
	 * new-file creation off. When GetNewRouteFile gives no file, the NO_SD_CARD dialog is shown
	 * instead.
	 */
	public void load() {

        File file = IpBikeApplication.GetNewRouteFile(".gpx","*",true);
        if (file != null) {
    		Logger.info("load inital name :" + file.getPath() );
            Intent intent = new Intent("org.openintents.action.PICK_FILE");
            intent.setClass(mApp, FileSelector.class);

            intent.setData(Uri.fromFile(file));
            intent.putExtra("org.openintents.extra.TITLE",mCtxt.getString(R.string.load_route));
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sRouteLoadDirectory");
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_EXT_LIST", new String[]{ ".gpx",".kml",".fit",".ipp" });

            startActivityForResult(intent, RouteActivity.LOAD);
        } else {
            Logger.info("About to show no SD Card dialog");
            showDialog(IpBikeApplication.NO_SD_CARD);
        }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The menu is built only for long presses on the map view. It offers a waypoint toggle,
		// night mode when mTileSource is non-negative, Mapsforge settings when that renderer is in
		// use, and then the tile source items.
		if ( v == mMapView ) {
		Logger.debug("onCreateContextMenu");
		menu.setHeaderTitle(R.string.map_option_menu);

        // wp on/off
        if (mMapWp) {
            menu.add(0,MENU_MAP_WP_TOGGLE,0,R.string.menu_wp_off);
        } else {
            menu.add(0,MENU_MAP_WP_TOGGLE,0,R.string.menu_wp_on);
        }

		if ( mTileSource >= 0 ) {
			if (mMapNightMode) {
				menu.add(0, MENU_MAP_NIGHT_MODE_TOGGLE, 0, R.string.menu_day_mode);
			} else {
				menu.add(0, MENU_MAP_NIGHT_MODE_TOGGLE, 0, R.string.menu_night_mode);
			}
		}
		if ( mMapsForgeInUse ) {
			// Mapsforge rendering settings option
			menu.add(0,MENU_MAP_SETTINGS,0,R.string.title_mapsforge_rendering_settings);
		}

        AddTileSourceMenu(menu,MENU_TILE_SOURCE_ID,false);

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case MENU_TILE_SOURCE_ID:
			Logger.info("MENU_TILE_SOURCE_ID");
			mMapView.invalidate();
			return true;

        case MENU_MAP_WP_TOGGLE:
            // Switches the waypoint overlay on or off, redraws the map and persists the choice.
            mMapWp = !mMapWp;
            Logger.info("MENU_MAP_WP_TOGGLE {}",mMapWp );
            if(mMapWp) {
                enableWpOverlay();
                mMapView.invalidate();
            } else {
                disableWpOverlay();
                mMapView.invalidate();
            }
            saveMapState();
            return true;

        case MENU_MAP_NIGHT_MODE_TOGGLE:
            // Night mode is applied to the map and persisted.
            mMapNightMode = !mMapNightMode;
            this.setNightMode(mMapNightMode);
            saveMapState();
            return true;

        case MENU_MAP_SETTINGS:
            Intent settingsActivity = new Intent(mCtxt.getString(R.string.key_mapsforge_rendering_settings))
        	.setClass( mCtxt, PreferencesFromXml.class);
            startActivity(settingsActivity);
            return true;

		}
		// Tile-source items are recognised by their masked id rather than by an exact case.
		if ( (item.getItemId() & MENU_ITEM_MASK) == MENU_MAP_OFF ) {
			return setTileSource(item.getItemId());
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with a URI that has a path is used; anything else is just logged.
		super.onActivityResult(requestCode, resultCode, data);

		Logger.info("RouteActivity onActivityResult resultCode :{} data :'{}'",resultCode,data );

		if ((resultCode == Activity.RESULT_OK) && (data!=null)) {
            Uri fileUri = data.getData();
            if (fileUri != null) {
                String filePath = fileUri.getPath();
                if (filePath != null) {
                    switch (requestCode) {
                        case SAVE_AS:
                        	// SAVE_AS only records the target. checkSave writes it once the reload
                        	// that the next onResume starts has finished.
                        	mSaveFileUri = fileUri;
                            break;
                        case LOAD:
                            // LOAD makes the picked file both the shown route and the
                            // application's route, and puts it into the intent. The following
                            // onResume loads it through doLoad.
                            mName = filePath;
                            mLastUri = fileUri;
                            IpBikeApplication.sRouteFile = filePath;
                            Logger.info("new RouteFile {}", mName);
                            mMapRoute = true;
                            saveMapState();
                            mApp.saveGlobalState();

                            // And update intent
                            Intent intent = getIntent();
                            intent.setData(fileUri);
                            setIntent(intent);
                            break;
                        default:
                            Logger.warn("bad code {} for onActivityResult", requestCode);
                    }
                } else {
                    Logger.warn("bad filePath uri was {}", fileUri);
                }
            }
		} else {
			Logger.warn("onActivityResult bad resultCode :{} data :'{}'",resultCode,data );
		}

	}

	@Override
	protected void onResume() {
		// Reloads the route on every resume, including the return from the picker and from
		// preferences. The buttons are set now and again when the load task finishes.
		super.onResume();
		Logger.trace("RouteActivity_onResume");
        doLoad();
		setButtonState();
		LogEvent("RouteActivity_onResume");
	}
      
    /**
     * Runs the pending save from SAVE_AS. Content URIs go through SaveRouteContentTask only on API
     * 16 or later; any other URI is written as a File at its path.
     */
    void checkSave() {
        if (mSaveFileUri != null ) {
        	if ( mSaveFileUri.getScheme().equals("content")) {
        		if (Build.VERSION.SDK_INT >= 16 ) {
                    mSaveContentTask = new SaveRouteContentTask();
                    mSaveContentTask.execute(mSaveFileUri);
        		}
        	} else {
        	            File file = new File(mSaveFileUri.getPath());
        	            mSaveTask = new SaveRouteTask();
        	            mSaveTask.execute(file);
        	}
        }
        // The pending target is cleared after each check, so one pick triggers at most one save.
        mSaveFileUri = null;
    }
    
    /**
     * Attaches the route point count (when a holder exists), the zoom level and the tile source to
     * each analytics event.
     */
    public void LogEvent(String event) {
        HashMap<String, String> evt = new HashMap<String, String>();
        evt.clear();
        if (mRouteHolder != null) {
            evt.put("size", ""+mRouteHolder.size());
        }
        evt.put("mZoomLevel", "" + mZoomLevel);
        evt.put("mTileSource", "" + mTileSource);
        AnaliticsWrapper.logEvent(event,evt,5);
    }

	@Override
	public Dialog onCreateDialog(int id) {
		// Trim and split get their confirmation dialogs; any other id goes to the base class.
		switch (id) {

        case TRIM_DIALOG_ID:
            return buildAlertMessageTrim();

        case SPLIT_DIALOG_ID:
            return buildAlertMessageSplit();

        default:
		    return super.onCreateDialog(id);
		}
	}

    /**
     * The positive button trims with the database updated and the neutral button trims without it.
     * Both start TrimRouteTask, which finishes the activity when done.
     */
    public Dialog buildAlertMessageTrim() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.trim_msg)
                .setCancelable(true)
                .setTitle(R.string.trim_title)
                .setPositiveButton(R.string.trim_do_db,
                        new DialogInterface.OnClickListener() {
                                @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mUpdateDb = true;
                                mTrimTask = new TrimRouteTask();
                                mTrimTask.execute();
                            }
                        })
                .setNeutralButton(R.string.trim_no_db,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                mUpdateDb = false;
                                mTrimTask = new TrimRouteTask();
                                mTrimTask.execute();
                            }
                        })
                .setNegativeButton(R.string.menu_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        return alert;
    }
    /**
     * The positive button keeps the original ride and the neutral button deletes it. Both start
     * SplitRouteTask, which finishes the activity when done.
     */
    public Dialog buildAlertMessageSplit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.split_msg)
                .setCancelable(true)
                .setTitle(R.string.split_title)
                .setPositiveButton(R.string.bt_split_keep,
                        new DialogInterface.OnClickListener() {
                                @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mDeleteOrig = false;
                                mSplitTask = new SplitRouteTask();
                                mSplitTask.execute();
                            }
                        })
                .setNeutralButton(R.string.bt_split_delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                mDeleteOrig = true;
                                mSplitTask = new SplitRouteTask();
                                mSplitTask.execute();
                            }
                        })
                .setNegativeButton(R.string.menu_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        return alert;
    }

	@Override
	public void setOnTop(int period) {
	}

    /**
     * Splits mIppActivity at the current trim values on a worker thread behind a progress dialog,
     * then sets sRideEditorExit and closes the activity.
     */
    private class SplitRouteTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected Void doInBackground(Void... unused) {
            Logger.info("About to split route start :" + mStartTrim[0]+" end :"+mEndTrim[0]+" update :"+mDeleteOrig);
            if ( mIppActivity != null) {
            	mIppActivity.splitRide(mStartTrim[0],mEndTrim[0],mDeleteOrig);
            } else {
            	Logger.warn("trying to split null activity!");
            }
        	return(null);
        }

            @Override
        protected void onPreExecute() {
                AnaliticsWrapper.logEvent("SplitRoute_SaveTimed", true);
            pd = new ProgressDialog(mCtxt);
            pd.setTitle("");
            pd.setMessage(mCtxt.getString(R.string.progress_saving));
            pd.setCancelable(true);
            // Cancelling only closes the dialog and logs. The split keeps running, and its
            // completion still finishes the activity.
            pd.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.menu_cancel),new DialogInterface.OnClickListener() { 
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
            	}
            });
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface arg0) {
            		 Logger.info("onCancel");
            		// TODO we really should check if the cancel was a good idea. 
                		
            	}
            });
            pd.setIndeterminate(true);
            pd.setOwnerActivity(mCtxt);
            pd.show();
            Logger.trace("RouteActivity SplitRoute onPreExecute Done.");
        }

        @Override
        protected void onPostExecute(Void unused) {
            // An exception from dismiss is logged, and the remaining steps, including finish, are
            // skipped.
            try {
                pd.dismiss();

                AnaliticsWrapper.endTimedEvent("SplitRoute_SaveTimed");
                LogEvent("RouteActivity_SplitRouteDone");
                IpBikeApplication.sRideEditorExit = true;
                finish();
            } catch (Exception e) {
                Logger.warn("SplitRouteTask onPostExecute error", e);
            }
            Logger.trace("RouteActivity SplitRoute onPostExecute Done.");
        }
    }
    /**
     * Trims mIppActivity to the current start and end counts on a worker thread. mUpdateDb, set by
     * the dialog, is passed along, and the activity finishes afterwards.
     */
    private class TrimRouteTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected Void doInBackground(Void... unused) {
            Logger.info("About to trim route start :" + mStartTrim[0]+" end :"+mEndTrim[0]+" update :"+mUpdateDb);
            if ( mIppActivity != null) {
            	mIppActivity.trimRoute(mStartTrim[0],mEndTrim[0],mUpdateDb);
            } else {
            	Logger.warn("trying to trim null activity!");
            }
        	return(null);
        }

            @Override
        protected void onPreExecute() {
                AnaliticsWrapper.logEvent("TrimRoute_SaveTimed", true);
            pd = new ProgressDialog(mCtxt);
            pd.setTitle("");
            pd.setMessage(mCtxt.getString(R.string.progress_saving));
            pd.setCancelable(true);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.menu_cancel),new DialogInterface.OnClickListener() { 
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
            	}
            });
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface arg0) {
            		 Logger.info("onCancel");
            		// TODO we really should check if the cancel was a good idea. 
                		
            	}
            });
            pd.setIndeterminate(true);
            pd.setOwnerActivity(mCtxt);
            pd.show();
            Logger.trace("RouteActivity TrimRoute onPreExecute Done.");
        }

        @Override
        protected void onPostExecute(Void unused) {
            // As in the split task, a failing dismiss skips the analytics end event and finish.
            try {
                pd.dismiss();

                AnaliticsWrapper.endTimedEvent("TrimRoute_SaveTimed");
                LogEvent("RouteActivity_TrimRouteDone");
                finish();
            } catch (Exception e) {
                Logger.warn("TrimRouteTask onPostExecute error", e);
            }
            Logger.trace("RouteActivity TrimRoute onPostExecute Done.");
        }
    }
	/**
	 * Parses a trim field after each user edit and stores the result in the shared array cell.
	 */
	protected class MyTextWatcher implements TextWatcher {

		private EditText mEditText;
		private int[] mValue;

		public MyTextWatcher(EditText editText,int[] value) {
			super();
			mEditText = editText;
			mValue = value;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Writes made by doEditView are skipped because they arrive with mDontCheck set.
			if (!mDontCheck) {
				String newText = s.toString();

                mEditText.setError(null);

                int lastValue = mValue[0];
                int newValue = lastValue;
                // Text that is not a number, including an empty field, puts an error on the field
                // and leaves the stored value unchanged.
                try {
                	newValue = Integer.parseInt(newText);

                } catch (NumberFormatException nfe) {
                	mEditText.setError(getString(R.string.range_error));
                	return;
                }

                mValue[0] = newValue;

            	// Passing false leaves the field being typed in untouched. A clipped value, such
            	// as 80 typed for a 50-record ride and stored as 49, shows only at the next
            	// rewrite.
            	doEditView(false);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
    /**
     * Loads the file chosen by doLoad on a worker thread and then fits the map to it. Its
     * completion is also where a pending save starts.
     */
    private class SetupRouteTask extends AsyncTask<File, Void, Void> {
        ProgressDialog pd;

        @Override
        protected Void doInBackground(File... files) {
            // The name test uses contains on the lowercased name, so .ipp, .fit or .gpx anywhere
            // in it takes the ride path. Other files, such as .kml, go straight to
            // enableRouteOverlay.
            if ( (files[0].getName().toLowerCase().contains(".ipp")) || (files[0].getName().toLowerCase().contains(".fit")) || (files[0].getName().toLowerCase().contains(".gpx")) ) {
                mIppActivity = IppActivity.setRideHistory(files[0],null,(IpBikeApplication)RouteActivity.this.getApplication());
                if (mIppActivity != null) {
                    if (mIppActivity.getRecords() != null) {
                        // The first drawing already applies the current trims, using the same
                        // start and size-minus-end bounds as doEditView.
                        enableRouteOverlay(mIppActivity,mStartTrim[0],mIppActivity.getRecords().size() - mEndTrim[0]);
                        if(mMapWp) {
                            enableWpOverlay();
                        } else {
                            disableWpOverlay();
                        }
                    }
                }
            } else {
                enableRouteOverlay(files[0]);
            }

            return (null);
        }


        @Override
        protected void onPreExecute() {
            AnaliticsWrapper.logEvent("RouteActivity_LoadTimed", true);
            pd = new ProgressDialog(mCtxt);

            pd.setTitle("");
            pd.setMessage(mCtxt.getString(R.string.progress_loading_route));
            pd.setCancelable(true);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.menu_cancel),new DialogInterface.OnClickListener() { 
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
            	}
            });
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface arg0) {
            		 Logger.info("onCancel");
            		// TODO we really should check if the cancel was a good idea. 
                		
            	}
            });
            pd.setIndeterminate(true);
            pd.setOwnerActivity(RouteActivity.this.mCtxt);

            pd.show();

            // The route overlay is prepared and the waypoints are hidden before the background
            // work starts; waypoints come back only if mMapWp is on.
            enableRouteOverlayPre(false);
            disableWpOverlay();
            Logger.trace("RouteActivity onPreExecute Done.");
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                pd.dismiss();
            } catch (Exception e) {
                Logger.warn("SetupRouteTask onPostExecute error", e);
            }
            // In view mode, clips any restored trim values to the newly loaded ride and writes
            // them into the fields.
            if(mView) {
                doEditView(true);
            }

            AnaliticsWrapper.endTimedEvent("RouteActivity_LoadTimed");
            if (mRouteHolder != null) {

                // One point or fewer counts as a failed load. If the global route file named this
                // path, it is cleared as well.
                if (mRouteHolder.size() > 1) {
                    animateToBox(mRouteHolder.getMin(),mRouteHolder.getMax(),200);
                    Logger.trace("RouteActivity point count :" + mRouteHolder.size());
                } else {
                    // failed to load
                    String failed = getString(R.string.route_load_failed) + " "
                            + mName;
                    mApp.talkingToast(failed,true);
                    Logger.warn("RouteActivity load failed " + mName);

                    if (mName.equals(IpBikeApplication.sRouteFile)) {
                        IpBikeApplication.sRouteFile = "";
                    }
                }
                LogEvent("RouteActivity_LoadDone");
            }

            Logger.trace("RouteActivity onPostExecute Done.");
			setButtonState();
            // Runs last, so that a save picked earlier writes the data that has just been loaded.
            checkSave();
        }
    }
    /**
     * Writes to a content URI, preferring the parsed ride and falling back to the route holder. If
     * there is neither, save_ok stays false and an error toast follows.
     */
    private class SaveRouteContentTask extends AsyncTask<Uri, Void, Void> {
        ProgressDialog pd;
        boolean save_ok = false;

        @Override
        protected Void doInBackground(Uri... uris) {
            if (mIppActivity != null) {
                Logger.info("SaveRouteContentTask IppActivity based stream.");
                save_ok = mIppActivity.saveGpsTrackFile(uris[0]);
            } else {
            	if (mRouteHolder != null) {
            		Logger.info("SaveRouteContentTask RouteHolder based stream.");
            		save_ok = mRouteHolder.saveAs(mCtxt,uris[0]);
            	}
            }
            return (null);
        }

        @Override
        protected void onPreExecute() {
            AnaliticsWrapper.logEvent("RouteActivity_SaveTimed", true);
            pd = new ProgressDialog(mCtxt);

            pd.setTitle("");
            pd.setMessage(mCtxt.getString(R.string.progress_saving));
            pd.setCancelable(true);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.menu_cancel),new DialogInterface.OnClickListener() { 
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
            	}
            });
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface dialog) {
            		 Logger.info("onCancel");
            		// TODO we really should check if the cancel was a good idea. 
                		
            	}
            });
            pd.setIndeterminate(true);
            pd.setOwnerActivity(RouteActivity.this.mCtxt);
            pd.show();

            Logger.trace("RouteActivity Save onPreExecute Done.");
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                pd.dismiss();

                AnaliticsWrapper.endTimedEvent("RouteActivity_SaveTimed");
                LogEvent("RouteActivity_SaveDone");
                // save_ok is written by doInBackground and read here, after the background work
                // has finished.
                if (!save_ok) {
                    mApp.talkingToast(R.string.save_file_error,true);
                }
            } catch (Exception e) {
                Logger.warn("SaveRouteContentTask onPostExecute error", e);
            }
            Logger.trace("RouteActivity Save onPostExecute Done.");
        }
    }
    
    /**
     * Writes to a plain file, preferring the parsed ride and falling back to the route holder. If
     * there is neither, save_ok stays false and an error toast follows.
     */
    private class SaveRouteTask extends AsyncTask<File, Void, Void> {
        ProgressDialog pd;
        boolean save_ok = false;

        @Override
        protected Void doInBackground(File... files) {
            if (mIppActivity != null) {
                Logger.info("SaveRouteTask IppActivity based file.");
                save_ok = mIppActivity.saveGpsTrackFile(files[0]);
            } else {
            	if (mRouteHolder != null) {
            		Logger.info("SaveRouteTask RouteHolder based file.");
            		save_ok = mRouteHolder.saveAs(files[0]);
            	}
            }
            return (null);
        }

        @Override
        protected void onPreExecute() {
            Logger.info("SaveRouteTask onPreExecute().");
            AnaliticsWrapper.logEvent("RouteActivity_SaveTimed", true);
            pd = new ProgressDialog(mCtxt);

            pd.setTitle("");
            pd.setMessage(mCtxt.getString(R.string.progress_saving));
            pd.setCancelable(true);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.menu_cancel),new DialogInterface.OnClickListener() { 
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
            	}
            });
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface dialog) {
            		 Logger.info("onCancel");
            		// TODO we really should check if the cancel was a good idea. 
                		
            	}
            });
            pd.setIndeterminate(true);
            pd.setOwnerActivity(RouteActivity.this.mCtxt);
            pd.show();

            Logger.trace("RouteActivity Save onPreExecute Done.");
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                // A failing dismiss skips the analytics end event and the error toast, and is only
                // logged.
                pd.dismiss();

                AnaliticsWrapper.endTimedEvent("RouteActivity_SaveTimed");
                LogEvent("RouteActivity_SaveDone");
                if (!save_ok) {
                    mApp.talkingToast(R.string.save_file_error,true);
                }
            } catch (Exception e) {
                Logger.warn("SaveRouteTask onPostExecute error", e);
            }
            Logger.trace("RouteActivity Save onPostExecute Done.");
        }
    }

}
