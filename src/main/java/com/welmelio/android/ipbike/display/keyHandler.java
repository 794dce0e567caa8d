/*
 * Maps hardware key gestures to app actions configured in preferences, encoding each gesture as
 * the key code in the low 16 bits ORed with a style in the high 16 bits. init builds the action
 * list, and each IpBikeAction reads its stored value and marks its key code in mActiveKeys, so
 * only bound keys are consumed. onKeyDown, onKeyLongPress, onKeyUp and mDoublePressRunnable share
 * the tracking fields to classify a gesture as press, long press or double press into mValue.
 * checkAction then finds the first action whose stored value equals mValue and posts its Runnable
 * on mDa.mCustomMainLayout.
 */
package com.welmelio.android.ipbike.display;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class keyHandler {

    private static final Logger Logger = LoggerFactory.getLogger(keyHandler.class);

    /**
     * Style bits sit above the key code, e.g. a long press of KEYCODE_VOLUME_UP (24) is 0x20018.
     */
    static public final int STYLE_MASK = 0xffff0000;
    static public final int STYLE_PRESS = 0x10000;
    static public final int STYLE_LONG_PRESS = 0x20000;
    static public final int STYLE_DOUBLE_PRESS = 0x30000;
    static public final int STYLE_TRIPLE_PRESS = 0x40000;
    /**
     * Milliseconds after a first key up to wait for a second press before treating the gesture as
     * a single press.
     */
    static public final int DOUBLE_PRESS_TIMEOUT = 400;

    /**
     * True from the first key down of a gesture until it is resolved and cleared.
     */
    protected boolean mTracking;
    /**
     * True once mValue holds a long or double press, so the next key up runs the action instead of
     * waiting for a double press.
     */
    protected boolean mAsigned;
    /**
     * Set on the first key up and cleared by a second down, a long press or the timeout runnable.
     */
    protected boolean mWaitingDoubleTap;
    protected int mTrackingKey;
    protected int mValue;

    protected ArrayList<IpBikeAction> mActions;

    /**
     * A down of the mapped value while the key is tracked moves tracking to that key instead of
     * treating it as an extra key; here a CAMERA down continues a FOCUS gesture.
     */
    protected HashMap<Integer, Integer> mMapedKeys = null;
    protected DisplayActivity mDa = null;
    /**
     * Nonzero entries mark key codes bound to some action; sized from getMaxKeyCode() plus 100.
     */
    protected int[] mActiveKeys = null;

    /**
     * True when the screen lock action has a key bound.
     */
    public static boolean mScreenLockMaped = false;

    public keyHandler(DisplayActivity da) {
        mDa = da;
        init();
    }

    /**
     * Resets tracking and rebuilds the actions; mActiveKeys must be allocated before any
     * IpBikeAction is created, since each constructor writes into it.
     */
    public void init() {
        mTracking = false;
        mAsigned = false;
        mWaitingDoubleTap = false;
        mTrackingKey = 0;
        mValue = 0;
        mMapedKeys = new HashMap<Integer, Integer>();
        mMapedKeys.put(KeyEvent.KEYCODE_FOCUS, KeyEvent.KEYCODE_CAMERA);

        int keyCodes = KeyEvent.getMaxKeyCode();
        mActiveKeys = new int[keyCodes + 100];

        // List order matters: checkAction runs only the first action whose value matches.
        mActions = new ArrayList<IpBikeAction>(13);

        // The boolean requires the button to be visible, as well as enabled, for the key to
        // trigger the action.
        mActions.add(new IpBikeAction("workout start", R.string.key_workout_start_key, mDa.mWorkout.mStartStopStepBt, true,
                new Runnable() {
                    public void run() {
                        mDa.mWorkout.doStartStopButtonPress();
                    }
                }));

        mActions.add(new IpBikeAction("workout pause", R.string.key_workout_pause_key, mDa.mWorkout.mPauseResumeStepBt, true,
                new Runnable() {
                    public void run() {
                        mDa.mWorkout.doPauseResumeButtonPress();
                    }
                }));

        mActions.add(new IpBikeAction("workout next", R.string.key_workout_next_key, mDa.mWorkout.mNextStepBt, true, new Runnable() {
            public void run() {
                mDa.mWorkout.doNextButtonPress();
            }
        }));

        mActions.add(new IpBikeAction("Zoom in", R.string.key_zoom_in_key, mDa.mBtMapZoomIn, true, new Runnable() {
            public void run() {
                mDa.setZoom(mDa.mZoomLevel + 1);
            }
        }));
        mActions.add(new IpBikeAction("Zoom out", R.string.key_zoom_out_key, mDa.mBtMapZoomOut, true, new Runnable() {
            public void run() {
                mDa.setZoom(mDa.mZoomLevel - 1);
            }
        }));
        mActions.add(new IpBikeAction("Start Stop Sensors", R.string.key_start_sensors_key, mDa.mStartSensorsBt, false, new Runnable() {
            public void run() {
                mDa.doStartSensors();
            }
        }));
        mActions.add(new IpBikeAction("Start Stop Trip", R.string.key_start_trip_key, mDa.mStartTripBt, false, new Runnable() {
            public void run() {
                mDa.doStartTrip();
            }
        }));
        mActions.add(new IpBikeAction("Lap", R.string.key_lap_key, null, true, new Runnable() {
            public void run() {
                mDa.mServiceTalker.sendSimpleMessage(10);
            }
        }));
        IpBikeAction temp = new IpBikeAction("Screen Lock", R.string.key_screen_lock_key, null, false, new Runnable() {
            public void run() {
                mDa.mScreenLocked = !mDa.mScreenLocked;
                mDa.doScreenLock();
            }
        });
        // Read after construction because the constructor loads the bound key from preferences.
        mScreenLockMaped = (temp.mKey != 0);
        mActions.add(temp);

        mActions.add(new IpBikeAction("Tts", R.string.key_tts_key, null, false, new Runnable() {
            public void run() {
                mDa.mServiceTalker.sendSimpleMessage(20);
            }
        }));
        mActions.add(new IpBikeAction("Next", R.string.key_next_key, null, false, new Runnable() {
            public void run() {
                mDa.doNext();
            }
        }));
        mActions.add(new IpBikeAction("Previous", R.string.key_previous_key, null, false, new Runnable() {
            public void run() {
                mDa.doPrevious();
            }
        }));
        mActions.add(new IpBikeAction("Screenshot", R.string.key_screenshot_key, null, false, new Runnable() {
            public void run() {
                mDa.doScreenshot();
            }
        }));

        Logger.debug("keyHandler mActions size :{} MaxKeyCodes :{}", mActions.size(), keyCodes);
    }

    /**
     * Returns true only for bound keys so the event is consumed. A second down of the same key
     * within the double-press window sets a double press; checkAction(false, true) gives feedback
     * only and the action runs on the following key up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (mActiveKeys[keyCode & 0xffff] != 0) {
                if (!mTracking) {
                    Logger.trace("onKeyDown() : {} : {}", keyCode, keyCeyCodeString(keyCode));
                    mTracking = true;
                    mAsigned = false;
                    mWaitingDoubleTap = false;
                    mTrackingKey = keyCode;
                    mValue = 0;
                    // Tracking is requested so the framework later delivers onKeyLongPress for
                    // this key.
                    event.startTracking();
                } else if (keyCode != mTrackingKey) {
                    if ((mMapedKeys.get(mTrackingKey) != null) && ((mMapedKeys.get(mTrackingKey)) == keyCode)) {
                        Logger.trace("onKeyDown() Paired key : {} : {}", keyCode, keyCeyCodeString(keyCode));
                        mTrackingKey = keyCode;
                        event.startTracking();
                    } else {
                        Logger.trace("onKeyDown() Extra key: {} : {}", keyCode, keyCeyCodeString(keyCode));
                    }
                } else {
                    if (mWaitingDoubleTap) {
                        Logger.trace("onKeyDoublePress() : {} : {}", keyCode, keyCeyCodeString(keyCode));
                        mValue = keyCode | STYLE_DOUBLE_PRESS;
                        mAsigned = true;
                        mWaitingDoubleTap = false;
                        checkAction(false, true);
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.warn("onKeyDown OOB code :{} max :{}", keyCode, mActiveKeys.length, e);
            return false;
        }
    }

    /**
     * Only the tracked key counts; like the double press, the action is deferred to key up and
     * only feedback is given here.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        try {
            if (mActiveKeys[keyCode & 0xffff] != 0) {
                if ((!mTracking) || (keyCode != mTrackingKey)) {
                    Logger.trace("onKeyLongPress() Extra key : {} : {}", keyCode, keyCeyCodeString(keyCode));
                    return true;
                }

                Logger.trace("onKeyLongPress() : {} : {}", keyCode, keyCeyCodeString(keyCode));
                mValue = keyCode | STYLE_LONG_PRESS;
                mAsigned = true;
                mWaitingDoubleTap = false;
                checkAction(false, true);
                return true;
            } else {
                return false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.warn("onKeyLongPress OOB code :{} max :{}", keyCode, mActiveKeys.length, e);
            return false;
        }
    }

    public boolean isKeyActive(int keyCode) {
        return mActiveKeys[keyCode & 0xffff] != 0;
    }

    /**
     * Single press: down, up, then the timer fires 400 ms later. Double press: down, up, a second
     * down inside 400 ms assigns the value, and the second up runs it; the timer then finds
     * mWaitingDoubleTap false and does nothing.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (mActiveKeys[keyCode & 0xffff] != 0) {
                if (mTracking && (keyCode == mTrackingKey) && !mAsigned) {
                    Logger.trace("onKeyUp() : {} : {}", keyCode, keyCeyCodeString(keyCode));

                    mWaitingDoubleTap = true;
                    mDa.mCustomMainLayout.removeCallbacks(mDoublePressRunnable);
                    // Reposting restarts the 400 ms window from this key up.
                    mDa.mCustomMainLayout.postDelayed(mDoublePressRunnable, DOUBLE_PRESS_TIMEOUT);
                    return true;
                }
                if (mTracking && (keyCode == mTrackingKey) && mAsigned) {
                    Logger.trace("onKeyUp() already assigned : {} : {}", keyCode, keyCeyCodeString(keyCode));

                    mTracking = false;
                    mAsigned = false;
                    mTrackingKey = 0;
                    // No feedback here because it was given when the long or double press was
                    // detected.
                    return checkAction(true, false);
                }
                Logger.trace("onKeyUp() Extra key : {} : {}", keyCode, keyCeyCodeString(keyCode));
                return true;
            } else {
                return false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.warn("onKeyUp OOB code :{} max :{}", keyCode, mActiveKeys.length, e);
            return false;
        }
    }

    /**
     * Fires when no second press arrived in time; it clears tracking and runs the action with
     * click feedback.
     */
    private Runnable mDoublePressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWaitingDoubleTap) {
                mWaitingDoubleTap = false;
                mValue = mTrackingKey | STYLE_PRESS;

                mTracking = false;
                mAsigned = false;
                mTrackingKey = 0;

                Logger.trace("mDoublePressRunnable() Press : {} : {}", mValue & 0xffff, keyCeyCodeString(mValue & 0xffff));
                checkAction(true, true);
            } else {
                Logger.trace("mDoublePressRunnable() already done double Press");
            }
        }
    };

    /**
     * For example 0x30018 gives "Double Press :KEYCODE_VOLUME_UP (24)"; a zero key code gives an
     * empty string, and an unknown style gives no prefix.
     */
    public static CharSequence getValueAsString(int value) {
        int keyCode = value & 0xffff;
        int style = (value & STYLE_MASK);
        String styleString = "";
        String str = "";
        if (keyCode != 0) {
            switch (style) {
                case STYLE_PRESS:
                    styleString = "Press :";
                    break;
                case STYLE_LONG_PRESS:
                    styleString = "Long Press :";
                    break;
                case STYLE_DOUBLE_PRESS:
                    styleString = "Double Press :";
                    break;
                case STYLE_TRIPLE_PRESS:
                    styleString = "Triple Press :";
                    break;
            }

            str = styleString + keyCeyCodeString(keyCode);
        }
        return str;
    }

    public static String keyCeyCodeString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode) + " (" + keyCode + ")";
    }

    /**
     * One bindable action: its preference key, an optional button that gates it, and the Runnable
     * to post.
     */
    public class IpBikeAction {
        String mName;
        public View mView;
        public boolean mNeedVisable;
        public final Runnable mAction;
        public int mKey = 0;

        IpBikeAction(String name, int preference_string_id, View view, boolean needVisable, Runnable action) {
            mView = view;
            mNeedVisable = needVisable;
            mAction = action;

            mName = name;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mDa);
            String key = mDa.getString(preference_string_id);
            // The stored int is the full encoded value including style; only its key code part
            // marks the key active.
            mKey = prefs.getInt(key, 0);
            try {
                if ((mKey & 0xffff) != 0) {
                    mActiveKeys[mKey & 0xffff] |= 1;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.error("OOB exception mKey :{} array size:{}", mKey & 0xffff, mActiveKeys.length, e);
            }
        }

        /**
         * The match is exact on key code and style; a bound view must also be enabled and, if
         * required, visible along its whole parent chain. Matching actions are posted 10 ms later
         * on the main layout rather than run inline.
         */
        boolean checkKey(int value, boolean doNow) {
            boolean ret = (value == mKey);
            if (ret && (mView != null)) {
                ret = mView.isEnabled();
                if (ret && mNeedVisable) {
                    ret = checkVisibility(mView);
                }
            }

            if (ret) {
                if (doNow) {
                    Logger.info("Key {} Action is : {}", getValueAsString(value), mName);
                    mDa.mCustomMainLayout.postDelayed(mAction, 10);
                } else {
                    Logger.debug("key {} Not doing action yet : {}", getValueAsString(value), mName);
                }
            }
            return ret;
        }

        /**
         * Recurses up the parents; a parent that is not a View throws in the cast, which is
         * caught, so the result from the levels already checked stands.
         */
        private boolean checkVisibility(View view) {
            boolean ret = (view.getVisibility() == View.VISIBLE);
            if (ret) {
                try {
                    View parent = (View) view.getParent();
                    if (parent != null) {
                        ret &= checkVisibility(parent);
                    }
                } catch (Exception e) {
                }
            }
            return ret;
        }
    }

    /**
     * This method will check our key map to see if we want an action for the current value.
     * 
     * @param doNow run the matching action now.
     * @param checkVisable give click feedback when an action matches.
     * @return always true.
     */
    public boolean checkAction(boolean doNow, boolean checkVisable) {
        // Returns at the first match; the result is true either way, so callers consume the event
        // even when no action is bound to this style.
        for (IpBikeAction action : mActions) {
            if (action.checkKey(mValue, doNow)) {
                if (checkVisable) {
                    IpBikeApplication.clickFeedback(mDa.mCustomMainLayout);
                }
                return true;
            }
        }

        Logger.debug("checkAction no action for this style : {}", getValueAsString(mValue));
        return true;
    }

}
