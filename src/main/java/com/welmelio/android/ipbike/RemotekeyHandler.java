/*
 * Maps incoming key values and remote API codes to fourteen actions on the main service. init
 * builds the list, and each action reads its bound key from shared preferences. onKeyPressed adds
 * the press style bit, stores the result in mValue, then checkAction walks the list in order and
 * stops at the first action that matches. An action matches when mValue equals its bound key or
 * its API code with the press bit, and when its optional guard, checked against app state, passes.
 * A matched runnable is posted to the service's handler. The workout actions share the
 * WorkoutTimer fetched at the end of init.
 */
package com.welmelio.android.ipbike;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welmelio.android.ipbike.IpBikeApplication.MyMainState;
import com.welmelio.android.ipbike.display.DisplayActivity;
import com.welmelio.android.ipbike.workout.WorkoutTimer;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RemotekeyHandler class maps key values and remote api codes to actions
 * on the main service.
 */
public class RemotekeyHandler {

    private static final Logger Logger = LoggerFactory.getLogger(RemotekeyHandler.class);

    /**
     * The upper 16 bits of a key value carry its style and the lower 16 carry the key or API code
     * itself.
     */
    public static final int STYLE_MASK = 0xffff0000;

    /**
     * The press style is bit 16, 0x10000; for example the lap API code 0xb607 becomes 0x1b607
     * after onKeyPressed.
     */
    public static final int STYLE_PRESS = 1 << 16;

    /**
     * The API codes run from 0xb600 to 0xb60d. A remote command carrying one of them acts without
     * any key binding.
     */
    public static final int IPBIKE_CAPI_BASE = 0xb600;
    public static final int IPBIKE_CAPI_WORKOUT_START = (IPBIKE_CAPI_BASE);
    public static final int IPBIKE_CAPI_WORKOUT_PAUSE = (IPBIKE_CAPI_BASE + 1);
    public static final int IPBIKE_CAPI_WORKOUT_NEXT = (IPBIKE_CAPI_BASE + 2);
    public static final int IPBIKE_CAPI_ZOOM_IN = (IPBIKE_CAPI_BASE + 3);
    public static final int IPBIKE_CAPI_ZOOM_OUT = (IPBIKE_CAPI_BASE + 4);
    public static final int IPBIKE_CAPI_START_STOP_SENSORS = (IPBIKE_CAPI_BASE + 5);
    public static final int IPBIKE_CAPI_START_STOP_TRIP = (IPBIKE_CAPI_BASE + 6);
    public static final int IPBIKE_CAPI_LAP = (IPBIKE_CAPI_BASE + 7);
    public static final int IPBIKE_CAPI_TOGGLE_SCREENLOCK = (IPBIKE_CAPI_BASE + 8);
    public static final int IPBIKE_CAPI_TTS_FEEDBACK = (IPBIKE_CAPI_BASE + 9);
    public static final int IPBIKE_CAPI_NEXT_SCREEN = (IPBIKE_CAPI_BASE + 0xa);
    public static final int IPBIKE_CAPI_PREVIOUS_SCREEN = (IPBIKE_CAPI_BASE + 0xb);
    public static final int IPBIKE_CAPI_WAKE_SCREEN = (IPBIKE_CAPI_BASE + 0xc);
    public static final int IPBIKE_CAPI_SCREEN_SHOT = (IPBIKE_CAPI_BASE + 0xd);

    /**
     * One bindable action: a name used in logging, its API code, the key value bound in
     * preferences, an optional guard and the runnable to post.
     */
    public class IpBikeAction {
        public int mKey = 0;
        public IvalidCheck mValid;
        public final Runnable mAction;
        public int mApiCode;
        String mName;

        /**
         * Reads the bound key from default shared preferences under the key named by the string
         * resource, or -1 when nothing is stored. The stored value is compared whole, style bits
         * included, with the incoming value. mService must already be set, which the outer
         * constructor does before calling init.
         */
        IpBikeAction(String name,int apiCode, int keyPrefResId, IvalidCheck valid, Runnable action) {
            mValid = valid;
            mApiCode = apiCode;
            mAction = action;
            mName = name;

            Context context = mService;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            mKey = prefs.getInt(mService.getString(keyPrefResId), -1);
        }

        /**
         * The guard runs only after the value matches, and a null guard counts as passing. With
         * doAction false a match is still reported and logged, but nothing is posted.
         */
        boolean checkKey(int key, boolean doAction) {
            boolean ok = false;
            if ((key == mKey) || (key == (mApiCode | STYLE_PRESS))) {
                ok = true;
                if (mValid != null) {
                    ok = mValid.isValidAction();
                }
            }

            if (ok) {
                if (doAction) {
                    Logger.info("Key {} Action is : {}", RemoteKeySelectDialog.getValueAsString(key), mName);
                    // Posted with a 10 ms delay, so the runnable runs later on the handler's
                    // thread, not inside this call.
                    mService.mHandler.postDelayed(mAction, 0x0a);
                } else {
                    Logger.info("key {} Not doing action yet : {}", RemoteKeySelectDialog.getValueAsString(key), mName);
                }
            }
            return ok;
        }
    }

    /**
     * Filled by init in a fixed order, which is also the order checkAction tries them.
     */
    protected ArrayList<IpBikeAction> mActions;

    /**
     * Checked at match time; false makes the action count as unmatched, so checkAction goes on to
     * later actions.
     */
    public interface IvalidCheck {
        boolean isValidAction();
    }

    protected IpBikeMainService mService;

    public RemotekeyHandler(IpBikeMainService service) {
        mService = service;
        init();
    }

    protected WorkoutTimer mWorkoutTimer = null;

    /**
     * Last value given to onKeyPressed, with the press bit added; -1 until then.
     */
    protected int mValue;

    /**
     * Rebuilds the whole list, so changed key bindings in preferences take effect only when init
     * runs again.
     */
    public void init() {

        mValue = -1;
        // 14 is the number of actions added below.
        mActions = new ArrayList<IpBikeAction>(14);

        mActions.add(new IpBikeAction("workout start",IPBIKE_CAPI_WORKOUT_START, R.string.key_remote_workout_start_key, new IvalidCheck() {
            @Override
            public boolean isValidAction() {
                // Needs an active trip and the workout frame on top; the runnable then toggles the
                // timer between started and stopped.
                return ((IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) && (IpBikeApplication.sBottomFrameType == DisplayActivity.WORKOUT_ON_TOP));
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (!mWorkoutTimer.isActive()) {
                    mWorkoutTimer.start();
                } else {
                    mWorkoutTimer.stop();
                }
            }
        }));

        mActions.add(new IpBikeAction("workout pause",IPBIKE_CAPI_WORKOUT_PAUSE, R.string.key_remote_workout_pause_key, new IvalidCheck() {
            @Override
            public boolean isValidAction() {
                // Pause and next both need an active trip and a running workout timer.
                return ((IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) && (mWorkoutTimer.isActive()));
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (mWorkoutTimer.isPaused()) {
                    mWorkoutTimer.resume();
                } else {
                    mWorkoutTimer.pause();
                }
            }
        }));

        mActions.add(new IpBikeAction("workout next",IPBIKE_CAPI_WORKOUT_NEXT, R.string.key_remote_workout_next_key, new IvalidCheck() {
            @Override
            public boolean isValidAction() {
                return ((IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) && (mWorkoutTimer.isActive()));
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Moves one step past the current step index, passing true as the second argument.
                mWorkoutTimer.moveStepTo(mWorkoutTimer.mStepIndex + 1, true);
            }
        }));

        mActions.add(new IpBikeAction("Zoom in",IPBIKE_CAPI_ZOOM_IN, R.string.key_remote_zoom_in_key, new IvalidCheck() {
            @Override
            public boolean isValidAction() {
                // Zoom in and zoom out need the map or plot frame on top.
                return ((IpBikeApplication.sBottomFrameType == DisplayActivity.MAP_ON_TOP) || (IpBikeApplication.sBottomFrameType == DisplayActivity.PLOT_ON_TOP));
            }
        }, new Runnable() {
            @Override
            public void run() {
                mService.send(IpBikeMainService.MSG_ZOOM_IN);
            }
        }));

        mActions.add(new IpBikeAction("Zoom out",IPBIKE_CAPI_ZOOM_OUT, R.string.key_remote_zoom_out_key, new IvalidCheck() {
            @Override
            public boolean isValidAction() {
                return ((IpBikeApplication.sBottomFrameType == DisplayActivity.MAP_ON_TOP) || (IpBikeApplication.sBottomFrameType == DisplayActivity.PLOT_ON_TOP));
            }
        }, new Runnable() {
            @Override
            public void run() {
                mService.send(IpBikeMainService.MSG_ZOOM_OUT);
            }
        }));

        // Actions with a null guard run whenever the value matches, in any app state.
        mActions.add(new IpBikeAction("Start Stop Sensors",IPBIKE_CAPI_START_STOP_SENSORS, R.string.key_remote_start_sensors_key, null, new Runnable() {
            @Override
            public void run() {
                mService.doStartStopSensors();
            }
        }));

        mActions.add(new IpBikeAction("Start Stop Trip",IPBIKE_CAPI_START_STOP_TRIP, R.string.key_remote_start_trip_key, new IvalidCheck() {
            @Override
            public boolean isValidAction() {
                // Trip toggle and TTS feedback are allowed with the service on or a trip active.
                return ((IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) || (IpBikeApplication.getMainState() == MyMainState.SERVICE_ON));
            }
        }, new Runnable() {
            @Override
            public void run() {
                mService.doStartStopTrip();
            }
        }));

        mActions.add(new IpBikeAction("Lap",IPBIKE_CAPI_LAP, R.string.key_remote_lap_key, new IvalidCheck() {
            @Override
            public boolean isValidAction() {
                return (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mService.doLap();
            }
        }));

        mActions.add(new IpBikeAction("Screen Lock",IPBIKE_CAPI_TOGGLE_SCREENLOCK, R.string.key_remote_screen_lock_key, null, new Runnable() {
            @Override
            public void run() {
                mService.send(IpBikeMainService.MSG_LOCK_SCREEN);
            }
        }));

        mActions.add(new IpBikeAction("Tts",IPBIKE_CAPI_TTS_FEEDBACK, R.string.key_remote_tts_key, new IvalidCheck() {
            @Override
            public boolean isValidAction() {
                return ((IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) || (IpBikeApplication.getMainState() == MyMainState.SERVICE_ON));
            }
        }, new Runnable() {
            @Override
            public void run() {
                mService.doTtsFeedback();
            }
        }));

        mActions.add(new IpBikeAction("Next",IPBIKE_CAPI_NEXT_SCREEN, R.string.key_remote_next_key, null, new Runnable() {
            @Override
            public void run() {
                mService.send(IpBikeMainService.MSG_NEXT_SCREEN);
            }
        }));

        mActions.add(new IpBikeAction("Previous",IPBIKE_CAPI_PREVIOUS_SCREEN, R.string.key_remote_previous_key, null, new Runnable() {
            @Override
            public void run() {
                mService.send(IpBikeMainService.MSG_PREVIOUS_SCREEN);
            }
        }));

        mActions.add(new IpBikeAction("Wake Screen",IPBIKE_CAPI_WAKE_SCREEN, R.string.key_remote_screen_wake_key, null, new Runnable() {
            @Override
            public void run() {
                mService.wakeScreen();
            }
        }));

        mActions.add(new IpBikeAction("Screenshot",IPBIKE_CAPI_SCREEN_SHOT, R.string.key_remote_screenshot_key, null, new Runnable() {
            @Override
            public void run() {
                mService.send(IpBikeMainService.MSG_SCREEN_SHOT);
            }
        }));

        // The runnables and guards read this field when they run, not when they are created, so
        // assigning it after the list is built is enough.
        mWorkoutTimer = WorkoutTimer.getWorkoutTimer();
        Logger.debug("RemotekeyHandler mActions size :{} ", mActions.size());
    }

    /**
     * Entry point for a raw key or API value; it always dispatches with the action performed.
     */
    public boolean onKeyPressed(int value) {
        // The press style bit is always added, to API codes too.
        mValue = value | STYLE_PRESS;
        return checkAction(true, false);
    }

    /**
     * Tries actions in list order and returns at the first whose checkKey passes, so when two
     * actions share a value only the earlier one can run.
     */
    public boolean checkAction(boolean handleAction, boolean aLong) {
        for (IpBikeAction action : mActions) {
            if (action.checkKey(mValue, handleAction)) {
                Logger.info("Found key :{} for action :{}", RemoteKeySelectDialog.getValueAsString(mValue), action.mName);
                return true;
            }
        }
        // Reached when no action matched; the method still returns true.
        Logger.info("checkAction no action for this style : {}", RemoteKeySelectDialog.getValueAsString(mValue));
        return true;
    }
}
