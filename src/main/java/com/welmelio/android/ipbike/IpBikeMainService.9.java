package com.welmelio.android.ipbike;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikeMainService extends Service {

    /**
     * The field has the same name as the Logger type, and the suppression silences the hiding
     * warning.
     */
    @SuppressWarnings("hiding")
    private static final Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);

    /**
     * Runs on the looper it is given and dispatches client requests by their numeric msg.what
     * code.
     */
    class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info("Service_IncomingHandler {}", getMsgTypeString(msg.what));
            switch (msg.what) {
                case 58: {
                    // heart rate sensor calibrate
                    Intent calibrate_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrate_intent.putExtra("bd_id", mHrId);
                    calibrate_intent.putExtra("cal_type", 0x33);
                    calibrate_intent.putExtra("value", 0);
                    startIpSensorManService(IpBikeMainService.this, calibrate_intent);
                    break;
                }
                case 1:
                    Messenger from_client = msg.replyTo;
                    // A repeated registration stops here and gets no state reply. A null replyTo
                    // is never added, but it still falls through to sendState.
                    if (mClients.contains(from_client)) {
                        Logger.info("MSG_REGISTER_CLIENT already got this one :{}", from_client.toString());
                        break;
                    } else if (from_client != null) {
                        mClients.add(from_client);
                        Logger.debug("MSG_REGISTER_CLIENT adding :{} count :{}", from_client.toString(), mClients.size());
                    }
                    if (!mExiting) {
                        sendState();
                    }
                    break;
                case 2:
                    Logger.debug("MSG_UNREGISTER_CLIENT Size :{}", mClients.size());
                    mClients.remove(msg.replyTo);
                    // When the last client leaves, mCheckStop runs 4000 ms later. Nothing is
                    // posted if the handler is not yet set.
                    if (mClients.size() == 0) {
                        // We have no one using us lets stop if we not doing anything.
                        Logger.debug("Posting mCheckStop, 4000");
                        if (mHandler != null) {
                            mHandler.postDelayed(mCheckStop, 4000);
                        }
                    }
                    break;
                case 3: {
                    Logger.info("IpBikeMainService.this.stopSelf()");
                    IpBikeMainService.this.stopSelf();
                    break;
                }
                case 16:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
                        // A zero delay still defers the pause until after this message has been
                        // handled, rather than running it inline.
                        mHandler.postDelayed(mPause, 0);
                    } else {
                        Logger.warn("MSG_PAUSE_TRIP but not active.");
                        // When a request does not match the current main state, the client gets
                        // the real state back so it can resync.
                        sendState();
                    }
                    break;
                case 6:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_PAUSED) {
                        mHandler.postDelayed(mResume, 0);
                    } else {
                        Logger.warn("MSG_RESUME_TRIP but not paused.");
                        sendState();
                    }
                    break;
                case 4:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) {
                        // We need check that stop and start dont overlap
                        if (!(mStartingTrip || mStoppingTrip)) {
                            mStartingTrip = true;
                            StartTrip();
                        } else {
                            Logger.trace("Not doing StartTrip() : mStartingTrip :{} mStoppingTrip :{}", mStartingTrip, mStoppingTrip);
                        }

                        // The flush counter and the pause marker are reset even when StartTrip was
                        // refused because a start or stop was already under way.
                        mFushCounter = 60;
                        m_was_paused = false;
                    } else {
                        Logger.warn("MSG_START_TRIP but sensors not going.");
                        sendState();
                    }
                    break;
                case 5:
                    if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) || (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_PAUSED)) {
                        // We need check that stop and start dont overlap
                        if (!(mStartingTrip || mStoppingTrip)) {
                            mStoppingTrip = true;
                            StopTrip();
                        }
                    } else {
                        Logger.warn("MSG_STOP_TRIP but not active.");
                        sendState();
                    }
                    break;
                case 14:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.IDLE) {
                        mHandler.post(mStartup);
                    } else {
                        Logger.warn("MSG_START_SENSORS but already going.");
                        sendState();
                    }
                    break;
                case 15:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) {
                        shutdown();
                    } else {
                        Logger.warn("MSG_STOP_SENSORS but not going.");
                        sendState();
                    }
                    break;
                case 10:
                    doLap();
                    break;
                case 9:
                    // The value is kept both here and in the application-wide field so other
                    // readers see the same selection.
                    mAccDateToShow = msg.arg1;
                    IpBikeApplication.mAccDateToShow = mAccDateToShow;
                    break;
                case 21:
                    setPositionLapPosition(false);
                    break;
                case 11:
                    // set the altitude from a value in display units
                    int calibration_value = (int) (msg.arg1 / UnitsHelperBase.sToAltitudeFactor);
                    if (mData != null) {
                        // A full calibration against the fix is done only when the reported
                        // accuracy is under 20 m and a good fix has been seen.
                        if ((mLastLocation != null) && (mLastLocation.hasAccuracy()) && (mLastLocation.getAccuracy() < 20.0f) && mGotGoodFix) {
                            // We have a good GPS fix lets use it.
                            mData.mPressureToAltitude.setAltitude(calibration_value, mLastLocation, true);
                        } else {
                            // We don't have a good GPS fix do a partial calibration on the value give.
                            mData.mPressureToAltitude.setAltitude(calibration_value);
                        }
                    }
                    break;
                case 12:
                    // The power calibration sends only the sensor id, with no cal_type or value.
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.putExtra("bd_id", mPowerId);
                    startIpSensorManService(IpBikeMainService.this, intent);
                    break;
                case 22: {
                    Intent calibrate_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrate_intent.putExtra("bd_id", mSusId);
                    calibrate_intent.putExtra("cal_type", 0x0a);
                    calibrate_intent.putExtra("value", 0x8080);
                    startIpSensorManService(IpBikeMainService.this, calibrate_intent);
                    break;
                }
                case 23: {
                    Intent calibrate_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrate_intent.putExtra("bd_id", mSusId);
                    calibrate_intent.putExtra("cal_type", 0x0a);
                    calibrate_intent.putExtra("value", 0x6464);
                    startIpSensorManService(IpBikeMainService.this, calibrate_intent);
                    break;
                }
                case 24: {
                    Intent calibrate_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrate_intent.putExtra("bd_id", mSusId);
                    calibrate_intent.putExtra("cal_type", 0x0a);
                    calibrate_intent.putExtra("value", 0x0000);
                    startIpSensorManService(IpBikeMainService.this, calibrate_intent);
                }
                    break;
                case 18:
                    if (mData != null) {
                        mData.mVp.startCalibration();
                    }
                    break;
                case 19:
                    if (mData != null) {
                        mData.mVp.endCalibration();
                    }
                    break;
                case 13:
                    int id = msg.arg1;
                    setBikeFromId(id);
                    break;
                case 20:
                    doTtsFeedback();
                    break;
                case 78:
                    // Once showing is reported, the request is cleared and the message is marked
                    // active. Both flags change under the same lock the route code uses.
                    synchronized (m_route_message_check) {
                        m_route_message_requested = false;
                        m_route_message_active = true;
                        Logger.info("Route message showing");
                    }
                    break;
                case 79:
                    synchronized (m_route_message_check) {
                        m_route_message_active = false;
                        Logger.info("Route message dismissed");
                    }
                    break;
                case 81:
                    synchronized (m_wp_message_check) {
                        m_wp_message_requested = false;
                        m_wp_message_active = true;
                        Logger.info("Wp message showing");
                    }
                    break;
                case 82:
                    synchronized (m_wp_message_check) {
                        m_wp_message_active = false;
                        Logger.info("Wp message dismissed");
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /* Handler of incoming messages from clients. */
    IncomingHandler mHandler;

    /* List of clients to reply to */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    IpBikeApplication mApp;
    private BikeData mData;

    // We need check that stop and start dont overlap
    boolean mStartingTrip , mStoppingTrip;

    Location mLastLocation;

    // Id of the data that the page should be showing.
    int mAccDateToShow = 0;

    /**
     * These ids are sent as bd_id in the calibrate intents.
     */
    public int mHrId = 0;
    public int mPowerId = 0;
    public int mSusId = 0;

    boolean m_was_paused = false;

    boolean mExiting = false;

    boolean mGotGoodFix = false;

    /**
     * MAX_VALUE means there is no distance target, so the distance can never reach it.
     */
    protected int mTtsTargetDistance = Integer.MAX_VALUE;

    private int mFushCounter;

    Runnable mPause = new Runnable() {
        public void run() {
            doPause();
        }
    };

    Runnable mResume = new Runnable() {
        public void run() {
            resume();
        }
    };

    Runnable mStartup = new Runnable() {
        public void run() {
            startUp(true);
        }
    };

    // Handle the tts timer
    protected boolean mTtsFeedbackPending = false;

    /**
     * check if a tts message needs to be generated from here.
     */
    protected void checkTtsNeeded() {
        if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) && IpBikeApplication.sTtsFeedbackEnable) {
            if (IpBikeApplication.sTtsFeedbackTimeInterval) {
                if (!mTtsFeedbackPending) {
                    mTtsFeedbackPending = true;
                    mTtsTargetDistance = Integer.MAX_VALUE;
                    // Only one timed callback is outstanding at a time. The interval is in
                    // seconds, so 30 becomes 30000 ms. MAX_VALUE turns off the distance trigger
                    // while timing is in use.
                    mHandler.postDelayed(mTtsFeedback, IpBikeApplication.sTtsFeedbackInterval * 1000);
                }
            } else {
                int overallDistance = mData.mAccDate[1].mOrd.getDistanceInt();
                // The next target is the current overall distance plus the interval, in the units
                // of getDistanceInt. For example, 5000 plus 1000 gives 6000.
                mTtsTargetDistance = overallDistance + IpBikeApplication.sTtsFeedbackIntervalDistance;
            }
        }
    }

    PowerManager.WakeLock mTempWakeLock = null;

    public void wakeScreen() {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (mTempWakeLock == null) {
            // The lock is created once and then reused on every call.
            mTempWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                            "IpBike:Screen Proximity Wakeup");
        }
        Logger.info("acquire temp wake lock");
        // The 10000 ms timeout releases the lock even if the releaser never runs. The releaser is
        // scheduled for 500 ms, and ON_AFTER_RELEASE keeps the screen lit briefly after release.
        mTempWakeLock.acquire(10000);
        mHandler.postDelayed(mTempWakeLockReleaser, 500);
    }

    /*
     * Route Matching stuff
     */

    // true if we are currently displaying or wish to display (waiting for dismiss to be processed) a route message.
    boolean m_route_message_requested = false;
    boolean m_route_message_active = false;

    // The match state
    boolean m_route_message_state = false;

    // Details of the last waypoint message.
    String m_wp_message_name = null;
    String m_wp_message_cmt = null;
    String m_wp_message_desc = null;

    // true if we are currently displaying or wish to display a Wp message.
    boolean m_wp_message_requested = false;
    boolean m_wp_message_active = false;

    // Called when a route match state change has been detected.
    public void routeMatchChange(boolean found) {
        // This lock object is also the Runnable that gets posted for the repeat check.
        synchronized (m_route_message_check) {
            Logger.info("routeMatchChange found {}", Boolean.valueOf(found));
            m_route_message_state = found;
            // Style 0 does nothing. Style 1 shows a toast. Style 2 and above send code 77 to
            // clients. Style 3 and above also re-check 2000 ms after a loss. Spoken or beep
            // feedback runs for every style from 1 up.
            if (IpBikeApplication.sOffRouteWarningStyle >= 1) {
                if (IpBikeApplication.sOffRouteWarningStyle >= 2) {
                    m_route_message_requested = true;
                    // The message counts as requested but not yet active until code 78 reports
                    // that it is showing.
                    m_route_message_active = false;
                    sendValue(77, found ? 1 : 0);
                    if (!found) {
                        // check the message again after 2 secs if repeat is set
                        if (IpBikeApplication.sOffRouteWarningStyle >= 3) {
                            mHandler.postDelayed(m_route_message_check, 2000);
                        }
                    }
                } else {
                    if (found) {
                        mApp.MyToast(getString(R.string.route_match_found), true);
                    } else {
                        mApp.MyToast(getString(R.string.route_match_lost), true);
                    }
                }
                routeMatchFeedback(found);
            }
        }
    }

    public void routeMatchFeedback(boolean found) {
        // Speech takes precedence over beeping. A regained match is only ever spoken, while a lost
        // match either speaks and passes false or, without speech, beeps when beeping is enabled.
        if (found) {
            if (IpBikeApplication.isTtsPosible() && IpBikeApplication.sOffRouteTalkEnable) {
                mApp.talk(getString(R.string.route_match_found));
            }
        } else {
            if (IpBikeApplication.isTtsPosible() && IpBikeApplication.sOffRouteTalkEnable) {
                mApp.talk(getString(R.string.route_match_lost));
                mData.mWorkoutFeedback.doOffRouteFeedback(false);
            } else {
                if (IpBikeApplication.sOffRouteBeepEnable) {
                    mData.mWorkoutFeedback.doOffRouteFeedback(true);
                }
            }
        }
    }

    // Called to dismiss the current waypoint message.
    public void cancelWpMessage() {
        // This takes the route-message lock, not the waypoint lock used by codes 81 and 82.
        synchronized (m_route_message_check) {
            // Tell the foreground
            send(83);
            m_wp_message_active = false;
            m_wp_message_requested = false;
        }
    }

    public void doNextWpMessage(String name, String cmt, String desc) {
        synchronized (m_route_message_check) {
            Logger.info("doNextWpMessage name {}", name);
            // The details are stored so a later repeat check can show the same waypoint again.
            m_wp_message_name = name;
            m_wp_message_cmt = cmt;
            m_wp_message_desc = desc;
            // The style levels match the route warning: 1 shows a toast, 2 sends the message to
            // clients, and 3 adds a re-check after 2000 ms. Unlike the route warning, the re-check
            // does not depend on any outcome.
            if (IpBikeApplication.sWpMessageStyle >= 1) {
                if (IpBikeApplication.sWpMessageStyle >= 2) {
                    m_wp_message_requested = true;
                    m_wp_message_active = false;
                    sendWp(name, cmt, desc);
                    // check the message again after 2 secs if repeat is set
                    if (IpBikeApplication.sWpMessageStyle >= 3) {
                        mHandler.postDelayed(m_wp_message_check, 2000);
                    }
                } else {
                    // Text is chosen from comment, then description, then name, then a
                    // placeholder. A null or empty string counts as missing.
                    if (cmt != null && cmt.length() > 0) {
                        mApp.MyToast(cmt, true);
                    } else if (desc != null && desc.length() > 0) {
                        mApp.MyToast(desc, true);
                    } else if (name != null && name.length() > 0) {
                        mApp.MyToast(name, true);
                    } else {
                        String placeholder = getString(R.string.unnamed_waypoint);
                        mApp.MyToast(placeholder, true);
                    }
                }
                routeWpFeedback(name, cmt, desc);
            }
        }
    }

    public void routeWpFeedback(String name, String cmt, String desc) {
        if (IpBikeApplication.isTtsPosible() && IpBikeApplication.sWpMessageTalkEnable) {
            // The spoken text uses the same fallback order as the toast.
            if (cmt != null && cmt.length() > 0) {
                mApp.talk(cmt);
            } else if (desc != null && desc.length() > 0) {
                mApp.talk(desc);
            } else if (name != null && name.length() > 0) {
                mApp.talk(name);
            } else {
                mApp.talk(getString(R.string.unnamed_waypoint));
            }
            mData.mWorkoutFeedback.doWpMessageFeedback(false);
        } else {
            if (IpBikeApplication.sWpMessageBeepEnable) {
                mData.mWorkoutFeedback.doWpMessageFeedback(true);
            }
        }
    }


}
