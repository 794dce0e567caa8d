package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.welmelio.android.ipbike.HintsManager;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.MyXYPlot;
import com.welmelio.android.ipbike.plot.TripPlotHelper;
import com.welmelio.android.ipbike.workout.WorkoutControls;
import com.welmelio.android.utils.AutoSizeButton;
import com.welmelio.android.utils.AutoSizeToggleButton;

import java.io.File;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main ride display. It builds the custom screen layout, handles screen editing (reorder, delete,
 * style copy, layout flags), tracks screen on and off, and handles tap detection and wake locks.
 */
public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {

    /**
     * A reference to the applications logger
     */
    private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

    protected IntentFilter mFilter;
    protected boolean mReciverRegistered;

    protected boolean mWaiting;

    protected MyXYPlot[] mTripPlot;

    protected int mSpeedAlpha = -1;
    protected boolean mOrientationDisabled = false;

    protected boolean mScreenLocked = false;

    protected TapDetector mTapDetector = null;
    protected boolean m_calibrating = false;

    protected TripPlotHelper mTripPlotHelper;

    protected int mZoomSpeedAdjust = 0;

    private GestureDetector mGestureDetector;

    protected WorkoutControls mWorkout;

    /**
     * A reference to the android system PowerManager.
     */
    protected PowerManager mPowerManager;
    protected PowerManager.WakeLock mWl;
    /**
     * Used to track if the main display is on or off.
     */
    protected boolean mMainScreenOn;

    private long mOnCreateTime = 0l;

    /**
     * Setup order matters: window features before the content view, views found before the edit
     * controls, workout and plot helpers that rely on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so that the time covers the whole creation.
        mOnCreateTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Lock state comes from the starting intent and defaults to unlocked.
        mScreenLocked = intent.getBooleanExtra("mScreenLocked", false);

        int pid = Process.myPid();
        int tid = Process.myTid();
        Logger.info("DisplayActivity onCreate pid:{} Tid:{} mScreenLocked:{}",pid,tid,mScreenLocked);

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Non-native button colours are used when either override flag is set; the density scales
        // them.
        final boolean use_non_native = ((IpBikeApplication.sOverrideAllButtons
                || IpBikeApplication.sOverrideDisplayButtons)) ? true : false;
        AutoSizeButton.enableOverrideColours(use_non_native, dm.density);
        AutoSizeToggleButton.enableOverrideColours(use_non_native, dm.density);

        mOrientationDisabled = false;
        // Orientation is fixed when a trip is active or an orientation preference (0 or more) is
        // set; otherwise it is left to the system.
        if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE)
                || (IpBikeApplication.sOrientationPref >= 0)) {
            MysetRequestedOrientation(IpBikeApplication.sOrientation,"onCreate");
        }


        mTapDetector = new TapDetector(this, this);

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mReciverRegistered = false;
        mWaiting = false;
        mSpeedAlpha = -1;

        createMapStuff(true);



        // configure messenger
        mMessenger = new Messenger(new MainIncomingHandler(this));


        // No wake lock held and the main screen treated as off until the screen events arrive.
        mWl = null;
        mMainScreenOn = false;

        // must be before the content is set
        if (IpBikeApplication.sSquareScreen || IpBikeApplication.sFullScreen) {
            // Calling requestWindowFeature after setContentView throws, so this branch must stay
            // above setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Logger.debug("About to setContentView");
        setContentView(R.layout.custom_display);

        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        // mReciverRegistered records the registration so that the receiver is unregistered only
        // once.
        registerReceiver(mIntentReceiver, mFilter);
        mReciverRegistered = true;
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        Logger.debug("About to Find Views");
        FindViews();

        findEditControls();


        IpBikeApplication.setDensityScaleing(dm);

        mWorkout = new WorkoutControls(this);

        mTripPlotHelper = new TripPlotHelper(mApp, this, mTripPlot);

        mGestureDetector = new GestureDetector(this, new SwipeDetector());

        m_calibrating = false;

        // The zoom speed adjustment defaults to 0 when the preference is absent.
        final SharedPreferences prefs = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);

        mZoomSpeedAdjust = prefs.getInt("mZoomSpeedAdjust", 0);

        if (IpBikeApplication.sDebugUserItem) {
            ItemUserDef.initLogging();
        }

        HintsManager.DoHints(this, 0);

        Logger.debug("Done onCreate");

    }

    // Screen layout work

    /**
     * ArrayList of all installed display files.
     */
    protected ArrayList<File> mScreenFiles = null;

    /**
     * Current mScreen layout.
     */
    protected Screen mScreen = null;

    /**
     * Current mScreen has been edited.
     */
    protected boolean mEdited = false;

    // Scrollers etc for children Right divided and non_dived.
    protected ScrollView mScrollView = null;
    protected LinearLayout mHorizontalSplit = null;
    protected LinearLayout mLeftPain = null;

    /**
     * Select style to be auto copied.
     */
    protected ItemSlotStyle mCopyStyle = null;



    protected FrameLayout mBottomFrame;

    protected LinearLayout mCustomMainLayout;


    public View.OnClickListener mDeleteScreenBtListener = new View.OnClickListener() {
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mCtxt);
            // OK deletes with false and the neutral button deletes with true; back or an outside
            // touch cancels.
            builder.setMessage(R.string.delete_screen_msg).setCancelable(true)
                    .setTitle(R.string.delete_screen_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            doScreenDelete(false);
                        }
                    }).setNeutralButton(R.string.permament_delete, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            doScreenDelete(true);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // An IllegalArgumentException from cancel is logged and does not
                            // escape the listener.
                            try {
                                dialog.cancel();
                            } catch (IllegalArgumentException e) {
                                Logger.warn("delete screen dialog cancel exception", e);
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setOwnerActivity(mCtxt);
            dialog.show();

        }
    };

    /**
     * Screen file index of current mScreen.
     */
    protected int mFileIndex;

    public View.OnClickListener mMoveLeftBtListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Moves the current screen's file one slot to the left by removing it and reinserting
            // it at the lower index, e.g. index 2 in [A,B,C,D] gives [A,C,B,D] at index 1. This
            // assumes the entry at mFileIndex is mScreen.mFile. Index 0 is left unchanged.
            if (mFileIndex > 0) {
                mScreenFiles.remove(mFileIndex);
                mFileIndex--;

                mScreenFiles.add(mFileIndex, mScreen.mFile);

                // Many things can have changed here.
                setEditControls();

            }
        }
    };
    public View.OnClickListener mMoveRightBtListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Mirror of the left move; the last index is left unchanged.
            if (mFileIndex < mScreenFiles.size() - 1) {
                mScreenFiles.remove(mFileIndex);
                mFileIndex++;

                mScreenFiles.add(mFileIndex, mScreen.mFile);

                // Many things can have changed here.
                setEditControls();

            }
        }
    };

    // Handle the various checkboxes.
    public CompoundButton.OnCheckedChangeListener mHaveMainSensorCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveSensorsNow :{}", checked);
            // Each checkbox listener follows the same order: mark the screen edited, store the
            // flag in mScreen, relayout, then refresh the edit controls so they show the new
            // layout.
            mEdited = true;
            mScreen.mHaveSensorsNow = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mHaveMainBtsCbListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveMainControlButtons :{}", checked);
            mEdited = true;
            mScreen.mHaveMainControlButtons = checked;
            positionDisplayFromScreen();
            setEditControls();

        }
    };

    public CompoundButton.OnCheckedChangeListener mHaveLapButtonCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveLapButton :{}", checked);
            mEdited = true;
            mScreen.mHaveLapButton = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mSeperateLapButtonCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mSeperateLapButton :{}", checked);
            mEdited = true;
            mScreen.mSeperateLapButton = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mHaveWhatBtsCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveWhatButtons :{}", checked);
            mEdited = true;
            mScreen.mHaveWhatButtons = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mOverlayMainBtsCbListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mOverlayMainControlButtons :{}", checked);
            mEdited = true;
            mScreen.mOverlayMainControlButtons = checked;
            positionDisplayFromScreen();
            setEditControls();

        }
    };

    public CompoundButton.OnCheckedChangeListener mMainSensorWideCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mMainSensorWide :{}", checked);
            mEdited = true;
            mScreen.mSensorsWide = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mHaveBottomFrameCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveBottomFrame :{}", checked);
            mEdited = true;
            mScreen.mHaveBottomFrame = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mMainBtsWideCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mMainBtsWide :{}", checked);
            mEdited = true;
            mScreen.mMainBtsWide = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mMainControlsLeftCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mMainControlsLeft :{}", checked);
            mEdited = true;
            mScreen.mMainControlsLeft = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mMapLeftCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mMapLeftCbListener :{}", checked);
            mEdited = true;
            mScreen.mMapIsLeft = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public View.OnClickListener mFlipControlListener = new View.OnClickListener() {
        public void onClick(View v) {
            Logger.debug("mFlipControlListener view {}", v.toString());
            for (int g = 0; g < mScreen.mGroups.size(); g++) {
                Group group = mScreen.mGroups.get(g);
                for (int l = 0; l < group.mLines.size(); l++) {
                    Line line = group.mLines.get(l);
                    for (int i = 0; i < line.mItems.size(); i++) {
                        ItemSlot item = line.mItems.get(i);
                        if (v == item.mView) {
                            IpBikeApplication.clickFeedback(v);

                            // With no style to copy, or when the clicked item already uses it, the
                            // whole line style is updated and the views rebuilt. The return stops
                            // the scan because the loops would otherwise keep walking the old
                            // items.
                            if ((mCopyStyle == null) || (item.mIss == mCopyStyle)) {
                                Logger.debug("Doing flipper change for view");
                                group.updateLineStyle();
                                redoCustomViews(); // Bit drastic
                                mEdited = true;
                                return;
                            } else {
                                // Applies the copied style to this item only, then relayouts with
                                // the edit controls refreshed.
                                item.setUseStyle(mCopyStyle,false);
                                item.setupItemDisplay();
                                mEdited = true;
                                positionDisplayFromScreen();
                                setEditControls();
                            }
                        }
                    }
                }
            }
        }
    };

    Dialog mUnlockDialog = null;

    /**
     * Dismisses the unlock dialog and clears the reference, ignoring any exception from dismiss.
     * Tap detection is stopped even if there was no dialog.
     */
    Runnable mDismissUnlockDialog = new Runnable() {

        @Override
        public void run() {
            try {
                if (mUnlockDialog != null) {
                    mUnlockDialog.dismiss();
                    mUnlockDialog = null;
                }
            } catch (Exception e) {
            }

            // stop Tap detection.
            if (mTapDetector != null) {
                Logger.info("UnlockDialog Stopping mTapDetector");
                mTapDetector.stop();
            }

        }
    };

    /**
     * Sets the bottom frame and map minimum height to the space left below the other visible children.
     */
    ViewTreeObserver.OnGlobalLayoutListener mBottomViewHeightMatcher = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int above_height = 0;
            int children = mCustomMainLayout.getChildCount();
            for (int i = 0; i < children; i++) {
                // Every child of mCustomMainLayout must be a ViewGroup, or this cast throws.
                ViewGroup g = (ViewGroup) mCustomMainLayout.getChildAt(i);
                if (g.getVisibility() == View.VISIBLE) {
                    if (!g.equals(mBottomFrame)) {
                        Logger.trace("onGlobalLayout above_height += {}", g.getHeight());
                        above_height += g.getHeight();
                    }
                }
            }
            int height = mScrollView.getHeight();
            // Free space below the visible children, e.g. 800 - 300 = 500 for the bottom frame and
            // map.
            int space = height - above_height;

            int target_height = space;

            int m_height = mMapView.getHeight();

            Logger.trace("onGlobalLayout height :{} space :{} target :{}", height, space, target_height);

            // Resizes only when the map height differs, so a settled layout asks for no further
            // pass. A space of zero or less, when the children above fill the scroll view, is
            // ignored.
            if ((target_height != m_height) && (target_height > 0)) {
                Logger.trace("onGlobalLayout() target height :{} mBottomFrame height :{}", target_height, mBottomFrame.getHeight());

                mBottomFrame.setMinimumHeight(target_height);
                mMapView.setMinimumHeight(target_height);

                mMapView.requestLayout();
            }

        }
    };

    /**
     * Last target height tried by mRightViewHeightMatcher and the tries left for it; reset to 3
     * whenever the target changes.
     */
    int m_last_target = 0;
    int m_time_out = 3;

    /**
     * Sets the left pane minimum height to fill the space below the children above the horizontal split.
     */
    ViewTreeObserver.OnGlobalLayoutListener mRightViewHeightMatcher = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int above_height = 0;

            int kids = 0;
            // Walks the children from index 0 until mHorizontalSplit is reached, adding the
            // heights of the visible ones. If the split is not a child, the loop ends after the
            // last child by setting g to mHorizontalSplit. An empty layout gives null here and
            // adds nothing.
            ViewGroup g = (ViewGroup) mCustomMainLayout.getChildAt(0);
            while ((g != null) && (!g.equals(mHorizontalSplit))) {
                if (g.getVisibility() == View.VISIBLE) {
                    Logger.trace("onGlobalLayout above_height += {}", g.getHeight());
                    above_height += g.getHeight();
                }
                kids++;
                if (kids < mCustomMainLayout.getChildCount()) {
                    g = (ViewGroup) mCustomMainLayout.getChildAt(kids);
                } else {
                    g = mHorizontalSplit;
                }

            }
            int height = mScrollView.getHeight();
            int space = height - above_height;

            int m_height = mMapView.getHeight();

            int l_height = (mLeftPain != null) ? mLeftPain.getHeight() : 0;

            // The target is the larger of the left pane height and the free space, e.g. a scroll
            // view of 800 with 300 above gives space 500; a left pane of 450 gets target 500,
            // while one of 600 already matches and is left alone.
            int target_height = (l_height > space) ? l_height : space;

            Logger.trace("onGlobalLayout height :{} space :{} target :{} l_height :{} r_height :{}", height, space, target_height, l_height, m_height);

            if ((target_height != l_height)) {

                // A changed target restarts the budget of three tries. Each setMinimumHeight call
                // starts another layout pass, which calls this listener again, so without the
                // counter the pane could be resized on every pass.
                if (m_last_target != target_height) {
                    m_last_target = target_height;
                    m_time_out = 3;
                }

                // Only a limited number of tries per target height.
                if (m_time_out > 0) {
                    Logger.trace("onGlobalLayout() target height :{} mLeftPain height :{} timeout :{}", target_height, l_height, m_time_out);
                    if (l_height > target_height) {
                        if (mLeftPain != null)
                            mLeftPain.setMinimumHeight(0);
                    } else {
                        if (mLeftPain != null)
                            mLeftPain.setMinimumHeight(target_height);
                    }
                    m_time_out--;
                }
            }

        }
    };
    /**
     * Starts at 100 until a proximity reading arrives.
     */
    protected float mLastProximity = 100;
    /**
     * Temporary wake lock.
     */
    PowerManager.WakeLock mTempWakeLock = null;

    /**
     * Releases the temporary wake lock.
     */
    private Runnable mTempWakeLockReleaser = new Runnable() {
        // Clearing the field after release makes a second run do nothing.
        public void run() {
            if (mTempWakeLock != null) {
                Logger.info("releaseing temp wake lock");

                mTempWakeLock.release();

                mTempWakeLock = null;
            }
        }
    };
}
