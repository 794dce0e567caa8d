package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import com.welmelio.android.ipbike.ErrorMessage;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.TripPlotHelper;
import com.welmelio.android.ipbike.workout.WorkoutControls;
import com.welmelio.android.utils.APMDialog;
import java.lang.ref.WeakReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActivity extends IpBikeBaseMapActivity implements
        SensorEventListener, TapDetector.IOnTapDetected {
    private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

    /**
     * These are compared against IpBikeApplication.sBottomFrameType to decide how zoom messages
     * are routed.
     */
    static public int MAP_ON_TOP = 0;
    static public int PLOT_ON_TOP = 1;

    /**
     * Holds the activity only weakly, so queued service messages do not keep a destroyed activity
     * alive. Any message that arrives after the activity has been collected is dropped without
     * being handled.
     */
    protected static class MainIncomingHandler extends IpBikeBaseMapActivity.IncomingHandler {
        private final WeakReference<DisplayActivity> mActivity;

        public MainIncomingHandler(DisplayActivity activity) {
            mActivity = new WeakReference<DisplayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DisplayActivity this_activity = mActivity.get();
            if (this_activity != null) {
                // Only codes below 100 are logged by name. The update codes 200, 300 and 301 are
                // not logged here.
                if (msg.what < 100) {
                    Logger.info("Main IncomingHandler :{}", IpBikeMainService.getMsgTypeString(msg.what));
                }
                switch (msg.what) {
                    case 55: // MSG_GENERIC_ERROR
                        // msg.obj must be a Bundle, or this throws ClassCastException. A missing
                        // title or error appears as "null" in the concatenated string.
                        Bundle bundle = (Bundle) msg.obj;
                        String title = bundle.getString("title");
                        String error = bundle.getString("error");
                        // A missing no_support flag is read as false.
                        boolean no_support = bundle.getBoolean("no_support", false);
                        String error_string = title + " error " + error;
                        Logger.warn("MSG_GENERIC_ERROR :{}", error_string);

                        Intent errorMessageIntent = new Intent(Intent.ACTION_VIEW, null);
                        errorMessageIntent.setClass(this_activity, ErrorMessage.class);
                        errorMessageIntent.putExtra("com.welmelio.android.ipbike.EXTRA_ERROR", error);
                        errorMessageIntent.putExtra("com.welmelio.android.ipbike.EXTRA_TITLE", title);
                        errorMessageIntent.putExtra("com.welmelio.android.ipbike.EXTRA_NO_SUPPORT", no_support);

                        this_activity.startActivity(errorMessageIntent);
                        break;
                    case 13: // MSG_SET_BIKE
                        if (this_activity.mBikeChooser != null) {
                            // dismiss() can throw IllegalArgumentException when the dialog's
                            // window is already gone. Catching it makes sure the reference below
                            // is still cleared.
                            try {
                                this_activity.mBikeChooser.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_SET_BIKE", e);
                            }
                            this_activity.mBikeChooser = null;
                        }
                        this_activity.setLineVisibility();
                        this_activity.mScreen.updateLabeling();
                        this_activity.updateStats();
                        break;
                    case 17: // MSG_CHOOSE_BIKE
                        if (this_activity.mBikeChooser != null) {
                            try {
                                this_activity.mBikeChooser.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_CHOOSE_BIKE", e);
                            }
                            this_activity.mBikeChooser = null;
                        }

                        this_activity.doChooseBike(msg.arg1);

                        break;
                    case 57: // MSG_RD_CAPABLE_HRM
                        // Once mDoneEnableRdChooser is set, later requests of this kind are
                        // ignored.
                        if (!this_activity.mDoneEnableRdChooser) {
                            if (this_activity.mEnableRdChooser != null) {
                                try {
                                    this_activity.mEnableRdChooser.dismiss();
                                } catch (IllegalArgumentException e) {
                                    Logger.error("MSG_RD_CAPABLE_HRM", e);
                                }
                                this_activity.mEnableRdChooser = null;
                            }

                            if (this_activity.mEnableRdChooser == null) {
                                this_activity.doEnableRd(msg.arg1);
                            }
                        }
                        break;
                    case 77: // MSG_ROUTE_DIALOG_REQUEST
                        if (this_activity.mOffRouteDialog != null) {
                            try {
                                this_activity.mOffRouteDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_ROUTE_DIALOG_REQUEST", e);
                            }
                            this_activity.mOffRouteDialog = null;
                        }
                        this_activity.doOffRouteDialog(msg.arg1);
                        break;
                    case 80: // MSG_WP_DIALOG_REQUEST
                        if (this_activity.mWpDialog != null) {
                            try {
                                this_activity.mWpDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_WP_DIALOG_REQUEST", e);
                            }
                            this_activity.mWpDialog = null;
                        }
                        Bundle args = (Bundle) msg.obj;
                        String name = args.getString("name");
                        String cmt = args.getString("cmt");
                        String desc = args.getString("desc");
                        this_activity.doWaypointDialog(name, cmt, desc);
                        break;
                    case 83: // MSG_WP_DIALOG_CANCEL
                        if (this_activity.mWpDialog != null) {
                            try {
                                this_activity.mWpDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_WP_DIALOG_CANCEL", e);
                            }
                            this_activity.mWpDialog = null;
                        }
                        break;
                    // Codes 50, 51 and 56 all end the waiting state and fully refresh the workout
                    // views, buttons and line visibility. Code 56 also marks the application as
                    // available.
                    case 50:
                        this_activity.mWaiting = false;
                        this_activity.mWorkout.updateViews(true);
                        this_activity.setButtonState();
                        this_activity.setLineVisibility();
                        break;
                    case 51:
                        this_activity.mWaiting = false;
                        this_activity.mWorkout.updateViews(true);
                        this_activity.setButtonState();
                        this_activity.setLineVisibility();
                        break;
                    case 56:
                        this_activity.mWaiting = false;
                        Logger.debug("DisplayActivity setAvalible(true)");
                        IpBikeApplication.setAvalible(true);
                        this_activity.mWorkout.updateViews(true);
                        this_activity.setButtonState();
                        this_activity.setLineVisibility();
                        break;
                    // This is a partial refresh: the workout views are updated without the full
                    // flag, and the stats are refreshed.
                    case 200:
                        this_activity.mWorkout.updateViews(false);
                        this_activity.updateStats();
                        break;
                    case 52: // MSG_LOST_SENSORS
                        this_activity.setButtonState();
                        this_activity.setLineVisibility();
                        // This reuses the bundle variable declared in case 55. Java keeps it in
                        // scope across cases, but it has to be assigned here before it is read.
                        bundle = (Bundle) msg.obj;
                        String msg_string = bundle.getString("string");
                        Logger.warn("MSG_LOST_SENSORS :{}", msg_string);
                        DisplayActivity.mApp.talkingToast(msg_string, true);
                        break;
                    case 54:
                        DisplayActivity.mApp.talkingToast(this_activity
                                .getString(R.string.Manager_install_needed), true);
                        this_activity.mServiceTalker
                                .sendSimpleMessage(3);
                        this_activity.setButtonState();
                        if (!IpBikeApplication.sDoneAntPrompt) {
                            APMDialog.showDialogIfNeeded(this_activity, 0);
                        }
                        break;
                    case 84: // MSG_OOM_SOON
                        Logger.warn("Got MSG_OOM_SOON message.  Going to call reload() to reset the display.");
                        // The current lock state is passed in so that a locked screen stays locked
                        // after the display is rebuilt.
                        this_activity.reload(this_activity.mScreenLocked);
                        break;
                    case 53:
                        this_activity.SetupBottomFrame();
                        this_activity.setLineVisibility();
                        break;
                    case 300: // MSG_UPDATE_LOCATION
                        if (IpBikeApplication.sDebugGpsIssuesEnable) {
                            Logger.info("GPS_IDE MSG_UPDATE_LOCATION");
                        }
                        if (this_activity.mMapLocked) {
                            // While the countdown is above zero, each location update lowers it by
                            // one and skips recentring. For example, a countdown of 3 skips the
                            // next three updates, and the fourth one moves the map.
                            if (this_activity.mTempUnlockCountdown == 0) {
                                this_activity.animateTo(msg.arg1, msg.arg2);
                            } else {
                                this_activity.mTempUnlockCountdown--;
                                if (IpBikeApplication.sDebugGpsIssuesEnable) {
                                    Logger.info("Waiting unlock countdown {}", this_activity.mTempUnlockCountdown);
                                }
                            }
                        } else {
                            if (IpBikeApplication.sDebugGpsIssuesEnable) {
                                Logger.info("GPS_IDE s_act.mMapLocked false");
                            }
                        }
                        break;
                    case 301:
                        // bearing arrives as the raw bits of a float
                        if (this_activity.mMapRotate) {
                            // The bearing is applied only while map rotation is on. Otherwise the
                            // message is consumed and ignored.
                            this_activity.setBearing(Float.intBitsToFloat(msg.arg2));
                        }
                        break;
                    case 60:
                        // Codes 60 and 61 zoom the map or step the plot, depending on which one is
                        // in the bottom frame. Any other frame type ignores them.
                        if (IpBikeApplication.sBottomFrameType == DisplayActivity.MAP_ON_TOP) {
                            this_activity.zoomIn();
                        } else if (IpBikeApplication.sBottomFrameType == DisplayActivity.PLOT_ON_TOP) {
                            this_activity.mTripPlotHelper
                                    .doMenu(16777222);
                        }
                        break;
                    case 61:
                        if (IpBikeApplication.sBottomFrameType == DisplayActivity.MAP_ON_TOP) {
                            this_activity.zoomOut();
                        } else if (IpBikeApplication.sBottomFrameType == DisplayActivity.PLOT_ON_TOP) {
                            this_activity.mTripPlotHelper
                                    .doMenu(16777221);
                        }
                        break;
                    case 63:
                        this_activity.doPrevious();
                        break;
                    case 62:
                        this_activity.doNext();
                        break;
                    case 64:
                        // The flag is toggled first so that doScreenLock() acts on the new state.
                        this_activity.mScreenLocked = !this_activity.mScreenLocked;
                        this_activity.doScreenLock();
                        break;
                    case 65:
                        this_activity.wakeScreen();
                        break;
                    case 66:
                        this_activity.doScreenshot();
                        break;
                    default:
                        // Unrecognised codes fall through to the base map handler.
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * The dominant axis of the gesture picks vertical or horizontal handling. Movement on the
     * other axis must stay within s_swipe_max_off_path. A swipe counts only when both the distance
     * and the speed exceed their thresholds.
     */
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            Logger.trace("SwipeDetector::onFling");

            // Either event may be null. That case is treated as not a fling, so it is not
            // consumed.
            if (e1 == null || e2 == null) {
                return false;
            }

            // When both deltas are equal, the horizontal branch is taken. For example, dx 120 and
            // dy 30 is horizontal, and it is rejected if 30 exceeds s_swipe_max_off_path.
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                if (Math.abs(e1.getX() - e2.getX()) > IpBikeApplication.s_swipe_max_off_path) {
                    return false;
                }
                // bottom to top swipe
                if (e1.getY() - e2.getY() > IpBikeApplication.s_swipe_min_distance_verticle
                        && Math.abs(velocityY) > IpBikeApplication.s_swipe_threshold_velocity) {
                    up();
                    return true;
                } else if (e2.getY() - e1.getY() > IpBikeApplication.s_swipe_min_distance_verticle
                        && Math.abs(velocityY) > IpBikeApplication.s_swipe_threshold_velocity) {
                    down();
                    return true;
                }

            } else {
                if (Math.abs(e1.getY() - e2.getY()) > IpBikeApplication.s_swipe_max_off_path) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > IpBikeApplication.s_swipe_min_distance
                        && Math.abs(velocityX) > IpBikeApplication.s_swipe_threshold_velocity) {
                    next();
                    return true;
                } else if (e2.getX() - e1.getX() > IpBikeApplication.s_swipe_min_distance
                        && Math.abs(velocityX) > IpBikeApplication.s_swipe_threshold_velocity) {
                    previous();
                    return true;
                }
            }
            // Returning false leaves the gesture unconsumed for other handlers.
            return false;
        }
    }

    /**
     * Each dialog reference is kept so that a new request can dismiss the one already showing.
     * null means no dialog of that kind is open.
     */
    protected AlertDialog mBikeChooser = null;

    protected AlertDialog mEnableRdChooser = null;
    protected Dialog mOffRouteDialog = null;
    protected Dialog mWpDialog = null;
    /**
     * When true, the enable-RD prompt is not shown again.
     */
    protected boolean mDoneEnableRdChooser = false;
    protected WorkoutControls mWorkout;
    protected boolean mWaiting;
    protected boolean mScreenLocked = false;
    protected Screen mScreen = null;

    protected TripPlotHelper mTripPlotHelper;

}
