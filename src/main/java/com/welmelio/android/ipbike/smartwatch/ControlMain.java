/*
 * Renders the watch's main control screen and sends it to the watch as one bitmap. The screen
 * holds a start/stop button, a lap button and three screen-mode icons, laid out off screen.
 * Touches map to a 3 by 3 tile grid: a release on the same tile as its press runs that row's
 * action, reads the application's new state, relabels the buttons and redraws. While resumed, a
 * runnable on the handler polls once a second and redraws when the application's main state or the
 * watch's waiting flag has changed. onCreate must run before the other methods, since it inflates
 * the layout and finds every view they touch.
 */
package com.welmelio.android.ipbike.smartwatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipsmartwatchutils.SmartWatchScreen;
import com.sonyericsson.extras.liveware.aef.control.Control;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main control screen shown on the smart watch.
 */
class ControlMain extends SmartWatchScreen {

    private static final Logger Logger = LoggerFactory
            .getLogger(ControlMain.class);

    // Layouts
    private LinearLayout mMainLayout = null;

    // ImageView
    private ImageView mDimImage = null;

    /**
     * Highlighted when screen mode 2 is selected, as mDimImage is for mode 1.
     */
    private ImageView mBrightImage = null;

    /**
     * Highlighted when screen mode 3 is selected.
     */
    private ImageView mAutoImage = null;

    // Buttons
    private Button mStartStopBt = null;

    /**
     * Its enabled state, set by setButtonState, decides whether the lap tiles in onTouch do
     * anything.
     */
    private Button mLapBt = null;

    /**
     * Set in onCreate from the application's checkKeyPresent; when true the wheel-revolution lock
     * is never applied.
     */
    private boolean mKeyPresent;

    /**
     * Fixed once in onCreate; when set, setButtonState replaces the normal labels with the unlock
     * button as its last step.
     */
    private boolean mLocked;

    /**
     * Wheel revolution count at which the screen locks when no key is present: with sWheelRevs at
     * 999999 it stays unlocked, and at 1000000 it locks.
     */
    private static final int LOCK_WHEEL_LIMIT = 1000000;

    /**
     * Main state last applied to the buttons; the watcher compares it with the current state to
     * decide whether to repaint.
     */
    private IpBikeApplication.MyMainState mLastState;

    /**
     * Waiting flag last applied to the buttons, compared by the watcher in the same way as
     * mLastState.
     */
    private boolean mLastWaiting;

    /**
     * Tile recorded on press and compared on release; it is set to -1 when a press and its release
     * land on different tiles.
     */
    private int mTilePressIndex;

    private static final int COLOR_BLACK = Color.BLACK;

    private static final int COLOR_WHITE = Color.WHITE;

    /**
     * Background for the selected mode icon and text color for a disabled button.
     */
    private static final int COLOR_GRAY = 0xffC0C0C0;

    // Touch tiles: 1 2 3 start/stop, 4 5 6 lap, 7 8 9 screen mode
    private IpBikeSmartWatch mBase;

    /**
     * Create the main control.
     * 
     * @param context
     *            The context.
     * @param handler
     *            The handler to use
     */
    ControlMain(final Context context, final Handler handler, IpBikeSmartWatch base,
            int control_width, int control_height) {
        super(context, handler, base, control_width, control_height);
        // Kept as the concrete type so onTouch can call the sensor, trip and lap actions on it.
        mBase = base;
        Logger.info("ControlMain Constructed.");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info("ControlMain onCreate.");
 
        // Sizes the root to the watch display so the inflated layout fills exactly mWidth by
        // mHeight.
        mMainRoot.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));

        // Inflate our layout.
        mMainLayout = (LinearLayout) LinearLayout.inflate(mContext,
                R.layout.smart_main_control, mMainRoot);

        // Views are looked up under mMainRoot, the parent the layout was inflated into.
        mStartStopBt = (Button) mMainRoot.findViewById(R.id.smart_start_stop_bt);
        mLapBt = (Button) mMainRoot.findViewById(R.id.smart_lap_bt);

        mDimImage = (ImageView) mMainRoot.findViewById(R.id.dim_icon);
        mBrightImage = (ImageView) mMainRoot.findViewById(R.id.bright_icon);
        mAutoImage = (ImageView) mMainRoot.findViewById(R.id.auto_icon);

        // The lock applies only when no key is present and the wheel count has reached
        // LOCK_WHEEL_LIMIT; with a key the screen is never locked.
        mKeyPresent = ((IpBikeApplication)mContext.getApplicationContext()).checkKeyPresent();
        // Security.
        if (!mKeyPresent) {
            mLocked = IpBikeApplication.sWheelRevs >= LOCK_WHEEL_LIMIT;
        } else {
            mLocked = false;
        }
        // Starts hidden, and mLastState is seeded from the current state so the watcher's
        // comparisons start from the present state.
        visable = false;
        mLastState = IpBikeApplication.getMainState();
        mLastWaiting = false;
    }

    /**
     * Cancels the pending poll and clears mWatcher so a later startWatcher builds a new one; it
     * does nothing when no poll is scheduled or mContext is null.
     */
    public void stopWatcher() {
        if (mContext != null) {
            if (mWatcher != null) {
                mHandler.removeCallbacks(mWatcher);
                mWatcher = null;
                Logger.info("ControlMain stopWatcherr");
            }
        }
    }

    /**
     * Non-null only while a poll is scheduled; startWatcher and stopWatcher use it as the running
     * flag.
     */
    Runnable mWatcher = null;

    /**
     * The null check keeps repeated resumes from queuing two polling loops.
     */
    public void startWatcher() {
        if (mWatcher == null) {
            mWatcher = new Runnable() {

                @Override
                public void run() {
                    // Repaints only when the state or the waiting flag differs from what
                    // setButtonState last applied; setButtonState then records the new values, so
                    // each change redraws once.
                    if ((mLastState != IpBikeApplication.getMainState())
                            || (mLastWaiting != IpBikeSmartWatch.mWaiting)) {
                        setButtonState();
                        drawCurrentImage(true);
                    }
                    // Reposts itself every second until stopWatcher removes it.
                    mHandler.postDelayed(this, 1000);
                }

            };

            mHandler.postDelayed(mWatcher, 1000);
            Logger.info("ControlMain startWatcher");
        }
    }

    @Override
    public void onDestroy() {
        Logger.info("IpBikeSmartControlMain onDestroy");

        // Drops the bitmap and canvas; afterwards getCurrentImage draws nothing, because
        // mFullCanvas is null.
        mFullImage = null;
        mFullCanvas = null;
    }

    /**
     * True between onResume and onPause.
     */
    boolean visable = false;

    @Override
    public void onStop() {
        Logger.info("IpBikeSmartControlMain onStop");

        super.onStop();
    }

    @Override
    public void onPause() {
        Logger.info("IpBikeSmartControlMain onPause");
        visable = false;
        // Polling stops before the base pause runs, so the watcher does not keep reposting while
        // paused.
        stopWatcher();
        super.onPause();

    };

    @Override
    public void onResume() {
        Logger.info("IpBikeSmartControlMain onResume");
        // The mode icons and button labels are set before the first bitmap is drawn, and
        // setButtonState records the state so the watcher starts from it.
        visable = true;
        setScreenMode();
        setButtonState();
        drawCurrentImage(true);
        startWatcher();
        super.onResume();
    }

    @Override
    protected Bitmap getFullImage() {
        return getCurrentImage();
    }

    @Override
    protected void drawCurrentImage(boolean force) {
        // Ignores force and always renders and sends a fresh bitmap of the layout.
        mControl.showBitmap(getFullImage());
    }

    @Override
    public boolean onTouch(final ControlTouchEvent event) {
        int tile;
        // Returns true for every action, so every touch counts as consumed; long presses do
        // nothing.
        switch (event.getAction()) {
            case Control.Intents.TOUCH_ACTION_PRESS:
                // Only the tile is remembered here; the action fires on release.
                mTilePressIndex = get33TileIndex(event);
                Logger.trace("down :{}", mTilePressIndex);
                break;
            case Control.Intents.TOUCH_ACTION_LONGPRESS:
                break;
            case Control.Intents.TOUCH_ACTION_RELEASE:
                tile = get33TileIndex(event);
                // A touch pressed on one tile and released on another, for example pressed on 2
                // and released on 5, runs nothing.
                if (mTilePressIndex != tile) {
                    // We seem to have moved the pointer handle this as a twitch
                    // of the shoulders not intentional.
                    Logger.trace("Skipping Pressed tile: {}, Release tile: {}",
                            mTilePressIndex, tile);
                    mTilePressIndex = -1;
                } else {
                    Logger.trace("Up :{}", tile);
                    // Tiles 1 to 3 are the start/stop row, 4 to 6 the lap row, and 7, 8 and 9 pick
                    // screen modes 1, 2 and 3.
                    switch (tile) {
                        case 1:
                        case 2:
                        case 3:
                            // setButtonState disables this button while the watch is waiting, and
                            // the press is then ignored.
                            if (mStartStopBt.isEnabled()) {
                                mStartStopBt.setPressed(false);
                                mControl.myStartVibrator(50, 0, 1);

                                // One button steps through the states: it stops the sensors when
                                // only they run, stops an active trip, resumes a paused one, and
                                // otherwise starts the sensors.
                                switch (IpBikeApplication.getMainState()) {
                                    case SERVICE_ON:
                                        Logger.info("pressed start_stop SERVICE_ON");
                                        mBase.stopSensors();
                                        break;
                                    case TRIP_ACTIVE:
                                        Logger.info("pressed start_stop TRIP_ACTIVE");
                                        mBase.stopTrip();
                                        break;
                                    case TRIP_PAUSED:
                                        Logger.info("pressed start_stop TRIP_PAUSED");
                                        mBase.resumeTrip();
                                        break;
                                    default:
                                        Logger.info("pressed start_stop IDLE");
                                        mBase.startSensors();
                                        break;
                                }
                                // Relabels and redraws at once rather than waiting for the next
                                // watcher tick.
                                setButtonState();
                                drawCurrentImage(true);
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                            if (mLapBt.isEnabled()) {
                                mLapBt.setPressed(false);
                                mControl.myStartVibrator(50, 0, 1);
                                Logger.trace("pressed lap TRIP_PAUSED");
                                // With sensors on the lap button starts a trip, and during an
                                // active trip it marks a lap; the paused and idle branches only
                                // log.
                                switch (IpBikeApplication.getMainState()){
                                    case SERVICE_ON:
                                        Logger.info("pressed lap SERVICE_ON");
                                        mBase.startTrip();
                                        break;
                                    case TRIP_ACTIVE:
                                        Logger.info("pressed lap TRIP_ACTIVE");
                                        mBase.doLap();
                                        break;
                                    case TRIP_PAUSED:
                                        Logger.info("pressed lap TRIP_PAUSED");
                                        break;
                                    default:
                                        Logger.info("pressed lap IDLE");
                                        break;
                                }
                                setButtonState();
                                drawCurrentImage(true);
                            }
                            break;
                        case 7:
                            // Mode 1 highlights the dim icon; setScreenMode applies the mode to
                            // the watch and saves it before the redraw.
                            mControl.sScreenMode = 1;
                            setScreenMode();
                            drawCurrentImage(true);
                            mControl.myStartVibrator(50, 0, 1);
                            break;
                        case 8:
                            mControl.sScreenMode = 2;
                            setScreenMode();
                            drawCurrentImage(true);
                            mControl.myStartVibrator(50, 0, 1);
                            break;
                        case 9:
                            mControl.sScreenMode = 3;
                            setScreenMode();
                            drawCurrentImage(true);
                            mControl.myStartVibrator(50, 0, 1);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected boolean onSwipe(int direction) {
        return false;
    }

    /**
     * Pushes sScreenMode to the watch, gives its icon a gray background and saves it through
     * savePrefs; an unknown mode leaves all three icons black.
     */
    public void setScreenMode() {
        mControl.mySetScreenState(mControl.sScreenMode);
        switch (mControl.sScreenMode) {
        case 1:
            mDimImage.setBackgroundColor(COLOR_GRAY);
            mBrightImage.setBackgroundColor(COLOR_BLACK);
            mAutoImage.setBackgroundColor(COLOR_BLACK);
            break;
        case 2:
            mDimImage.setBackgroundColor(COLOR_BLACK);
            mBrightImage.setBackgroundColor(COLOR_GRAY);
            mAutoImage.setBackgroundColor(COLOR_BLACK);
            break;
        case 3:
            mDimImage.setBackgroundColor(COLOR_BLACK);
            mBrightImage.setBackgroundColor(COLOR_BLACK);
            mAutoImage.setBackgroundColor(COLOR_GRAY);
            break;

        default:
            mDimImage.setBackgroundColor(COLOR_BLACK);
            mBrightImage.setBackgroundColor(COLOR_BLACK);
            mAutoImage.setBackgroundColor(COLOR_BLACK);
            break;
        }
        mControl.savePrefs();
    }

    private Bitmap getCurrentImage() {
        // Measures and lays out at exactly the display size on each call, so label changes from
        // setButtonState show in the drawn bitmap.
        mMainLayout.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
        mMainLayout.layout(0, 0, mMainLayout.getMeasuredWidth(),
                mMainLayout.getMeasuredHeight());
        // After onDestroy the canvas is null, so nothing is drawn and the cached mFullImage is
        // returned unchanged.
        if (mFullCanvas != null) {
            mMainLayout.draw(mFullCanvas);
        }

        return mFullImage;
    }

    /**
     * Sets both buttons from the current state; the unlock override runs last, so it wins over
     * every other branch.
     */
    public void setButtonState() {
        // Logs the previous values before they are replaced below.
        Logger.info("setButtonState() mLastWaiting :{} mLastState :{}",mLastWaiting,mLastState);

        mLastState = IpBikeApplication.getMainState();
        
        // While waiting, both buttons are only disabled and keep their last labels.
        if (!IpBikeSmartWatch.mWaiting) {
            mLastWaiting = false;
            switch (mLastState){
                case SERVICE_ON:
                    Logger.info("setButtonState SERVICE_ON");
                    // Sensor is on so show stop and lap buttons 
                    if (IpBikeApplication.sHasAnt) {
                        mStartStopBt.setText(R.string.bt_stop_sensors);
                    } else {
                        mStartStopBt.setText(R.string.bt_stop_gps);
                    }
                    mStartStopBt.setEnabled(true);
                    mStartStopBt.setTextColor(COLOR_WHITE);
                    mLapBt.setText(R.string.bt_start_trip);
                    mLapBt.setEnabled(true);
                    mLapBt.setTextColor(COLOR_WHITE);
                    break;
                case TRIP_ACTIVE:
                    Logger.info("setButtonState TRIP_ACTIVE");
                    mStartStopBt.setText(R.string.bt_stop_trip);
                    mStartStopBt.setEnabled(true);
                    mStartStopBt.setTextColor(COLOR_WHITE);
                    mLapBt.setText(R.string.bt_lap);
                    mLapBt.setEnabled(true);
                    mLapBt.setTextColor(COLOR_WHITE);
                    break;
                case TRIP_PAUSED:
                    Logger.info("setButtonState TRIP_PAUSED");
                    mStartStopBt.setText(R.string.bt_resume_trip);
                    mStartStopBt.setEnabled(true);
                    mStartStopBt.setTextColor(COLOR_WHITE);
                    mLapBt.setText(R.string.bt_lap);
                    mLapBt.setEnabled(false);
                    mLapBt.setTextColor(COLOR_GRAY);
                    break;
                default:  // IDLE
                    Logger.info("setButtonState IDLE");
                    // No trip active so show start trip
                    if (IpBikeApplication.sHasAnt) {
                        mStartStopBt.setText(R.string.bt_start_sensors);
                    } else {
                        mStartStopBt.setText(R.string.bt_start_gps);
                    }
                    mStartStopBt.setEnabled(true);
                    mStartStopBt.setTextColor(COLOR_WHITE);
                    mLapBt.setText(R.string.bt_start_trip);
                    mLapBt.setEnabled(false);
                    mLapBt.setTextColor(COLOR_GRAY);
                    break;
            }
        } else {
            mLastWaiting = true;
            mStartStopBt.setEnabled(false);
            mLapBt.setEnabled(false);
        }
 
        // Applies even while waiting, re-enabling the start/stop button as the unlock button.
        if (mLocked) {
            // Locked and stopped just show unlock button
            mStartStopBt.setText(R.string.bt_unlock);
            mStartStopBt.setEnabled(true);
            mStartStopBt.setTextColor(COLOR_WHITE);
            mLapBt.setEnabled(false);
            mLapBt.setTextColor(COLOR_GRAY);
        }
    }

}
