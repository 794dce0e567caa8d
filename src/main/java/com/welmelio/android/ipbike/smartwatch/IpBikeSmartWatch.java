/*
 * Connects a bike-tracking background service to a smartwatch interface. It keeps the latest ride
 * values in static helper objects and fills them from messages the service sends to a Messenger.
 * After some of those messages it redraws the current watch screen. The constructor builds three
 * screens linked in a ring for up/down navigation. onStart registers the Messenger, then starts
 * and binds the service, and onStop undoes this in reverse. User actions are sent to the service
 * as simple messages, and starting sensors may first pass through list screens that pick a
 * live-update interval and then a bike from the content provider.
 */
package com.welmelio.android.ipbike.smartwatch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.welmelio.android.ipbike.BikesList;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.ServiceTalker;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.InclineHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipsmartwatchutils.IpSmartWatchControlBase;
import com.welmelio.android.ipsmartwatchutils.SmartListSelect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IpBikeSmartWatch extends IpSmartWatchControlBase {

    /**
     * The logger is keyed to ControlMain, so log lines from this class appear under that name.
     */
    private static final Logger Logger = LoggerFactory.getLogger(ControlMain.class);

    /**
     * Set in the constructor; the static IncomingHandler uses it to show toasts.
     */
    public static IpBikeApplication mApp = null;
    public static Context mStaticContext = null;
    /**
     * The live instance, set in the constructor and cleared in onDestroy; the static handler
     * checks it for null before reaching instance state such as the screens.
     */
    private static IpBikeSmartWatch sSelf = null;

    /**
     * Set true when a trip command is sent; cleared only when the service answers with sensor
     * ready, sensor not ready or trip active.
     */
    public static boolean mWaiting;

    /**
     * Power and moving power are stored as the raw int from msg.arg1, with no helper conversion.
     */
    public static int mPower;
    public static int mMovingPower;

    public static TimeHelper mRealTime;
    public static TimeHelper mActiveTime;

    public static DistanceHelper mDistance;
    public static SpeedHelper mSpeed;
    public static SpeedHelper mRealSpeed;
    public static AltitudeHelper mAltitude;
    public static ClimbRateHelper mClimbRate;
    public static InclineHelper mRmsIncline;
    public static InclineHelper mIncline;
    public static SpeedHelper mActiveSpeed;
    public static AltitudeHelper mAcsent;
    public static AltitudeHelper mDecsent;

    public static RatePerMinHelper mCadence;
    public static RatePerMinHelper mHr;

    public static RatePerMinHelper mMovingCadence;
    public static RatePerMinHelper mMovingHr;
    /**
     * Decoded from the float bits the service packs into msg.arg1.
     */
    public static float mPedalPercent;
    /**
     * Both list screens are built on demand; mBikeChooser is reset to null at the start of each
     * chooser build, and the handler checks it before leaving a chooser.
     */
    protected SmartListSelect mRunKeeperList = null;
    protected SmartListSelect mBikeChooser = null;

    /**
     * Parallel arrays indexed by position in the most recent chooser list; each build replaces
     * them, so a listener reads whatever the last build stored.
     */
    protected int[] mBikeIds;
    protected int[] mBikedatesStatsIds;

    /**
     * Static and replaced by each construction, so the newest instance's talker is the one used.
     */
    protected static ServiceTalker mServiceTalker = null;

    /**
     * Its contents are replaced by each MSG_UPDATE_STATS bundle.
     */
    public static BikeAccDate mLastStats;

    /**
     * Wraps an IncomingHandler and is handed to the ServiceTalker in onStart so the service can
     * reply here.
     */
    protected Messenger mMessenger;

    // Target we publish for clients to send messages to.
    protected static class IncomingHandler extends Handler {
        /**
         * Cases that end with return update a value without redrawing. The four cases that break
         * (sensor ready, trip active, sensor not ready, stats update) fall through to the redraw
         * at the end. Float values arrive as raw int bits in arg1/arg2 and are rebuilt with
         * Float.intBitsToFloat. Unknown codes go to the base Handler.
         */
        @Override
        public void handleMessage(Message msg) {
            // Only codes below 75 are logged by name; higher codes pass through without a log
            // line.
            if (msg.what < 75) {
                Logger.info("IpBikeSmartWatch IncomingHandler :{}", IpBikeMainService.getMsgTypeString(msg.what));
            }
            switch (msg.what) {
            // The bundle carries "title" and "error" keys, joined as "<title> error <error>" and
            // spoken as a toast; no redraw follows.
            case IpBikeMainService.MSG_GENERIC_ERROR: {
                Bundle ndata = (Bundle) msg.obj;
                String title = ndata.getString("title");
                String error = ndata.getString("error");
                String errorText = title + " error " + error;
                Logger.warn("MSG_GENERIC_ERROR :{}", errorText);
                mApp.talkingToast(errorText, true);
                return;
            }
            // Each of these three replies ends the wait started by a trip command and then redraws
            // the screen.
            case IpBikeMainService.MSG_SENSOR_READY: {
                mWaiting = false;
            }
                break;
            case IpBikeMainService.MSG_TRIP_ACTIVE: {
                mWaiting = false;
            }
                break;
            case IpBikeMainService.MSG_SENSOR_NOT_READY: {
                mWaiting = false;
            }
                break;
            // The lost-sensor text is read from the "string" key and shown as a toast without a
            // redraw.
            case IpBikeMainService.MSG_LOST_SENSORS: {
                Bundle ndata = (Bundle) msg.obj;
                String errorText = ndata.getString("string");
                Logger.warn("MSG_LOST_SENSORS {}", errorText);
                mApp.talkingToast(errorText, true);
                return;
            }
            case IpBikeMainService.MSG_ADD_SENSORS:
            case IpBikeMainService.MSG_NO_MANGER: {
                return;
            }
            case IpBikeMainService.MSG_UPDATE_STATS: {
                // A missing or unreadable bundle is only logged; the redraw below still runs.
                try {
                    Bundle ndata = (Bundle) msg.obj;
                    mLastStats.setDataBundle(ndata);
                } catch (Exception e) {
                    Logger.error("Smartwatch Bundle error", e);
                }
            }
                break;
            // arg1 is the sensor type flag that doChooseBike matches against each bike's sensor
            // columns. Any open chooser is swapped back to the main screen first, before a new
            // list is built.
            case IpBikeMainService.MSG_CHOOSE_BIKE: {
                if (sSelf != null) {
                    if (sSelf.mBikeChooser != null) {
                        sSelf.SwapScreen(sSelf.mScreens.get(0), sSelf.mRightSwiper);
                    }
                    sSelf.doChooseBike(msg.arg1);
                }
                return;
            }
            // Only dismisses an open chooser; the bike choice itself is handled by the service.
            case IpBikeMainService.MSG_SET_BIKE: {
                if (sSelf != null) {
                    if (sSelf.mBikeChooser != null) {
                        sSelf.SwapScreen(sSelf.mScreens.get(0), sSelf.mRightSwiper);
                    }
                }
                return;
            }

            // ****    mCurrent simple Values

            case IpBikeMainService.MSG_UPDATE_SPEED: {
                // The sender encodes the speed float as int bits; intBitsToFloat restores it
                // exactly.
                mSpeed.setSpeed(Float.intBitsToFloat(msg.arg1));
                return;
            }
            case IpBikeMainService.MSG_UPDATE_RPM: {
                mCadence.setRateDirect(msg.arg1);
                return;
            }
            case IpBikeMainService.MSG_UPDATE_POWER: {
                mPower = msg.arg1;
                return;
            }
            case IpBikeMainService.MSG_UPDATE_ALTITUDE: {
                mAltitude.setAltitude(Float.intBitsToFloat(msg.arg1));
                return;
            }
            case IpBikeMainService.MSG_UPDATE_CLIMB_RATE: {
                mClimbRate.setClimbRate(Float.intBitsToFloat(msg.arg1));
                return;
            }
            case IpBikeMainService.MSG_UPDATE_BPM: {
                mHr.setRateDirect(msg.arg1);
                return;
            }
            case IpBikeMainService.MSG_UPDATE_PEDLE_PERCENT: {
                mPedalPercent = Float.intBitsToFloat(msg.arg1);
                return;
            }
            case IpBikeMainService.MSG_UPDATE_RMS_INCLINE: {
                // Unlike MSG_UPDATE_INCLINE below, both arguments are passed as plain ints rather
                // than decoded floats.
                mRmsIncline.setIncline(msg.arg1, msg.arg2);
                return;
            }

            // *** Moving

            case IpBikeMainService.MSG_UPDATE_TIME_REAL: {
                // Elapsed real and active times arrive as plain ints in arg1.
                mRealTime.setTime(msg.arg1);
                return;
            }
            case IpBikeMainService.MSG_UPDATE_TIME_ACTIVE: {
                mActiveTime.setTime(msg.arg1);
                return;
            }
            case IpBikeMainService.MSG_UPDATE_DISTANCE: {
                mDistance.setDistance(msg.arg1);
                return;
            }
            case IpBikeMainService.MSG_UPDATE_REAL_SPEED: {
                mRealSpeed.setSpeed(Float.intBitsToFloat(msg.arg1));
                return;
            }
            case IpBikeMainService.MSG_UPDATE_ACTIVE_SPEED: {
                mActiveSpeed.setSpeed(Float.intBitsToFloat(msg.arg1));
                return;
            }
            case IpBikeMainService.MSG_UPDATE_MOVING_RPM: {
                mMovingCadence.setRateDirect(msg.arg1);
                return;
            }
            case IpBikeMainService.MSG_UPDATE_MOVING_POWER: {
                mMovingPower = msg.arg1;
                return;
            }
            case IpBikeMainService.MSG_UPDATE_MOVING_BPM: {
                mMovingHr.setRateDirect(msg.arg1);
                return;
            }
            case IpBikeMainService.MSG_UPDATE_INCLINE: {
                // Both arguments are float bits and are decoded separately.
                mIncline.setIncline(Float.intBitsToFloat(msg.arg1), Float.intBitsToFloat(msg.arg2));
                return;
            }
            case IpBikeMainService.MSG_UPDATE_ACCENT: {
                mAcsent.setAltitude(Float.intBitsToFloat(msg.arg1));
                return;
            }
            case IpBikeMainService.MSG_UPDATE_DECENT: {
                mDecsent.setAltitude(Float.intBitsToFloat(msg.arg1));
                return;
            }
            // Location and heading updates are accepted but not shown.
            case IpBikeMainService.MSG_UPDATE_LOCATION:
            case IpBikeMainService.MSG_UPDATE_HEADING: {
                return;
            }
            default:
                super.handleMessage(msg);
                return;
            }
            // Reached only after a break; sSelf may be null once onDestroy has run.
            if (sSelf != null) {
                sSelf.mCurrentScreen.baseDrawCurrentImage(true);
            }
        }
    }

    /**
     * Sets sSelf before anything else, so messages arriving during construction can reach this
     * instance. The value helpers are created before the screens run onCreate. The three screens
     * are then linked in a ring: up moves 0→1→2→0 and down moves 0→2→1→0. Screen 0 is the main
     * screen that every list cancel or select returns to.
     */
    IpBikeSmartWatch(String aveoName, Context context, Handler handler) {
        super(aveoName, context, handler);
        sSelf = this;
        Logger.info("IpBikeSmartWatch onCreate");
        mStaticContext = mContext;
        mApp = (IpBikeApplication) mContext.getApplicationContext();

        mMessenger = new Messenger(new IncomingHandler());

        mServiceTalker = new ServiceTalker(mContext);

        mLastStats = new BikeAccDate(null, mContext, mApp, "mLastStats", 5, 0);

        mCadence = new RatePerMinHelper();
        mHr = new RatePerMinHelper();

        mMovingCadence = new RatePerMinHelper();
        mMovingHr = new RatePerMinHelper();

        mRealTime = new TimeHelper();
        mActiveTime = new TimeHelper();

        mDistance = new DistanceHelper();
        mSpeed = new SpeedHelper();
        mRealSpeed = new SpeedHelper();
        mAltitude = new AltitudeHelper();
        mClimbRate = new ClimbRateHelper();
        mRmsIncline = new InclineHelper();
        mAcsent = new AltitudeHelper();
        mDecsent = new AltitudeHelper();
        mActiveSpeed = new SpeedHelper();
        mIncline = new InclineHelper();

        mRunKeeperList = null;
        mBikeChooser = null;

        // List order fixes the indexes used everywhere else; index 0 must stay the main control
        // screen.
        mScreens.add(new ControlMain(mContext, mHandler, this, mWidth, mHeight));
        mScreens.add(new SensorMain(mContext, mHandler, this, mWidth, mHeight));
        mScreens.add(new SmartWorkoutControls(mContext, mHandler, this, mWidth, mHeight));

        // onCreate runs on every screen before the up/down links are set.
        for (int screen = 0; screen < mScreens.size(); screen++) {
            mScreens.get(screen).onCreate();
        }
        mScreens.get(0).setUp(mScreens.get(1));
        mScreens.get(1).setUp(mScreens.get(2));
        mScreens.get(2).setUp(mScreens.get(0));

        mScreens.get(0).setDown(mScreens.get(2));
        mScreens.get(1).setDown(mScreens.get(0));
        mScreens.get(2).setDown(mScreens.get(1));

        // Starts on the main screen.
        mScreenIndex = 0;
        mCurrentScreen = mScreens.get(mScreenIndex);

        Logger.info("IpBikeSmartWatch Constructed.");
    }

    @Override
    public void onDestroy() {
        Logger.info("IpBikeSmartWatch onDestroy");
        // Clearing sSelf stops the static handler from redrawing or swapping screens on this
        // instance after destruction.
        mStaticContext = null;
        sSelf = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        Logger.info("IpBikeSmartWatch onStart");
        super.onStart();
        mServiceTalker.registerCurentActivity(mMessenger);
        // Starting the service as well as binding lets it keep running after onStop unbinds, as
        // Android started services do.
        mContext.startService(new Intent(mContext, IpBikeMainService.class));
        mServiceTalker.doBindService();
    }

    @Override
    public void onStop() {
        Logger.info("IpBikeSmartWatch onStop");
        super.onStop();
        // Undoes onStart in reverse: unbind first, then drop the registered Messenger.
        mServiceTalker.doUnbindService();
        mServiceTalker.unRegisterCurentActivity();
    }

    @Override
    public void onPause() {
        Logger.info("IpBikeSmartWatch onPause");
        // Pause and resume go only to the talker and the current screen, not to the other screens.
        mServiceTalker.onPause();
        mCurrentScreen.onPause();
    }

    @Override
    public void onResume() {
        Logger.info("IpBikeSmartWatch onResume");
        mServiceTalker.onResume();
        mCurrentScreen.onResume();
    }

    public void doLap() {
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_TRIP_LAP);
    }

    /**
     * mWaiting stays true until the service reports sensor or trip state back through the handler.
     */
    public void startTrip() {
        mWaiting = true;
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_TRIP);
    }

    /**
     * The service is started before the resume message because pauseTrip also asks it to stop.
     */
    public void resumeTrip() {
        mWaiting = true;
        Intent intent = new Intent(mContext, IpBikeMainService.class);
        mContext.startService(intent);
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_RESUME_TRIP);
    }

    /**
     * The pause is sent before the stop-service request, so the service handles the pause first.
     */
    public void pauseTrip() {
        mWaiting = true;
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_PAUSE_TRIP);
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_STOP_SERVICE);
    }

    public void stopTrip() {
        mWaiting = true;
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_STOP_TRIP);
    }

    /**
     * Sensors are stopped before the service is asked to stop.
     */
    public void stopSensors() {
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_STOP_SENSORS);
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_STOP_SERVICE);
    }

    /**
     * When the live start style is "ask", a list shows "off" plus each interval. Index 0 turns
     * live updates off, and index n uses entry n-1 of the interval values array. For example,
     * picking index 2 parses live_update_interval_values[1], with 0 if parsing fails. For any
     * other style, "on" enables updates, anything else disables them, and the stored interval is
     * used. Every path that continues goes on to StartSensorWork2.
     */
    public void startSensors() {
        if (IpBikeApplication.sRkLiveStartStyle.equals("ask")) { // Does the user need to choose an interval
            String liveUpdates[] = mContext.getResources().getStringArray(R.array.live_update_interval_plus_off);

            mRunKeeperList = new SmartListSelect(mContext, mHandler, this, mWidth, mHeight, 1,
                    mContext.getString(R.string.title_runkeeper_live_dialog), liveUpdates);
            mRunKeeperList.onCreate();
            mRunKeeperList.setSelectListener(new SmartListSelect.OnSelectListener() {
                @Override
                public void OnSelect(Object data, int index) {
                    Logger.info("IpBikeSmartWatch RkLive select index :{}", index);
                    if (index == 0) {
                        IpBikeApplication.sRkLiveUpdate = false;
                        StartSensorWork2();

                    } else {
                        IpBikeApplication.sRkLiveUpdate = true;
                        String liveUpdatesameters[] = mContext.getResources()
                                .getStringArray(R.array.live_update_interval_values);

                        IpBikeApplication.sRkLiveIntervalUsed = IpBikeApplication.MyStringToInt(
                                liveUpdatesameters[index - 1],
                                0);
                        StartSensorWork2();
                    }
                }

                @Override
                public void OnCancel(int index) {
                    // A cancel index of 3 leaves with the right swiper and any other index with
                    // the left, matching the other list listeners.
                    Logger.info("IpBikeSmartWatch RkLive cancel");
                    // Back to the main screen
                    if (index != 3) {
                        SwapScreen(mScreens.get(0), mLeftSwiper);
                    } else {
                        SwapScreen(mScreens.get(0), mRightSwiper);
                    }
                }
            });
            // The list enters with the left swiper; StartSensorWork2 swaps back to the main screen
            // when the list is still current.
            SwapScreen(mRunKeeperList, mLeftSwiper);
        } else {
            IpBikeApplication.sRkLiveUpdate = IpBikeApplication.sRkLiveStartStyle.equals("on");
            IpBikeApplication.sRkLiveIntervalUsed = IpBikeApplication.sRkLiveInterval;
            StartSensorWork2();
        }
    }

    /**
     * Queries bikes whose general_flags lacks bit 64, newest _id first. A first pass counts
     * GPS-only rows (column 9 non-zero) and other rows. A second pass fills the name/id/stats
     * arrays, using only GPS-only rows. With no other bikes, one GPS-only bike starts quietly,
     * none starts sensors with no bike, and several require a choice. If other bikes exist,
     * sensors start at once and any GPS-only bikes are offered with "auto" on top.
     */
    protected void StartSensorWork2() {
        Cursor bikeCursor;
        int gpsOnlyCount = 0;
        int bikeCount = 0;
        String[] ViewIds = null;
        mBikeChooser = null;
        String title = mContext.getString(R.string.start_sensor_title);
        // Is there a gps only bike.
        bikeCursor = mContext.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION,
                "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, "_id DESC");
        // With a null or empty cursor both counts stay 0, so the code below takes the no-bike path
        // and leaves the arrays untouched.
        if ((bikeCursor != null) && (bikeCursor.getCount() > 0)) {
            int recordCount = bikeCursor.getCount();
            bikeCursor.moveToFirst();
            for (int i = 0; i < recordCount; i++) {
                int gpsOnly = bikeCursor.getInt(9);
                if (gpsOnly != 0) {
                    ++gpsOnlyCount;
                } else {
                    ++bikeCount;
                }
                bikeCursor.moveToNext();
            }
            // Add one for option to not pick a bike and
            // just start sensors.
            int baseIndex = 0;
            // Slot 0 is the "auto" entry, added only when regular bikes exist. For example, 2
            // regular and 3 GPS-only bikes give arrays of length 4, with GPS-only bikes in slots 1
            // to 3.
            if (bikeCount > 0) {
                baseIndex = 1;
            }

            // Do we want to present a choice
            ViewIds = new String[gpsOnlyCount + baseIndex];

            mBikeIds = new int[gpsOnlyCount + baseIndex];
            mBikedatesStatsIds = new int[gpsOnlyCount + baseIndex];
            if (baseIndex > 0) {
                ViewIds[0] = mContext.getString(R.string.start_sensor_auto);
                // -1 marks "no specific bike"; this slot is never passed to setBikeId, because
                // index 0 is skipped in the listener.
                mBikeIds[0] = -1;
                mBikedatesStatsIds[0] = 0; // 0 -1 Does not seem valid
                                           // will just use the last avalible
                                           // data in this case.
            }
            // Rewinds for the second pass; only GPS-only rows are stored, keeping the query's
            // descending _id order.
            bikeCursor.moveToFirst();
            int index = 0;
            for (int i = 0; i < recordCount; i++) {
                int gpsOnly = bikeCursor.getInt(9);

                if (gpsOnly != 0) {
                    Logger.info("GPS_ONLY_LIST :{} Name :{}", index, bikeCursor.getString(1));
                    ViewIds[baseIndex + index] = bikeCursor.getString(1);
                    // database id of bike to start
                    mBikeIds[baseIndex + index] = bikeCursor.getInt(0);
                    mBikedatesStatsIds[baseIndex + index] = bikeCursor.getInt(21);
                    index++;
                }
                bikeCursor.moveToNext();
            }
        }
        if (bikeCursor != null) {
            bikeCursor.close();
        }
        if (bikeCount == 0) {
            // baseIndex is 0 here because bikeCount is 0, so slot 0 holds the single GPS-only
            // bike. GPS-only bikes get a fixed 2070 mm wheel size, and the state is saved before
            // the service is started.
            if (gpsOnlyCount == 1) {
                // if only one gps only bike just start it quietly.
                IpBikeApplication.setBikeId(mBikeIds[0], mBikedatesStatsIds[0]);
                IpBikeApplication.sGpsOnly = true;
                IpBikeApplication.setBikeWheelSizeMm(2070);
                mApp.saveGlobalState();
                mContext.startService(new Intent(mContext, IpBikeMainService.class));
                mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
                // The swap runs only when arriving from the live-update list; otherwise the
                // current screen stays.
                if (mRunKeeperList == mCurrentScreen) {
                    // Popup the first screen (which means the next screen
                    // left).
                    SwapScreen(mScreens.get(0), mLeftSwiper);
                }
            } else if (gpsOnlyCount == 0) {
                // No bikes match the query, so sensors start in non-GPS-only mode without choosing
                // a bike.
                IpBikeApplication.sGpsOnly = false;
                mApp.saveGlobalState();
                mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
                if (mRunKeeperList == mCurrentScreen) {
                    SwapScreen(mScreens.get(0), mLeftSwiper);
                }
            } else {
                // Every entry is a real GPS-only bike here (no auto slot), so the list index maps
                // straight into the arrays.
                mBikeChooser = new SmartListSelect(mContext, mHandler, this, mWidth, mHeight, 1, title, ViewIds);
                mBikeChooser.onCreate();
                mBikeChooser.setSelectListener(new SmartListSelect.OnSelectListener() {
                    @Override
                    public void OnSelect(Object data, int index) {
                        Logger.info("IpBikeSmartWatch GpsOnlyChooser select index :{}", index);

                        IpBikeApplication.setBikeId(mBikeIds[index], mBikedatesStatsIds[index]);
                        IpBikeApplication.sGpsOnly = true;
                        IpBikeApplication.setBikeWheelSizeMm(2070);
                        mApp.saveGlobalState();
                        mContext.startService(new Intent(mContext, IpBikeMainService.class));
                        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
                        // Popup the main screen.
                        SwapScreen(mScreens.get(0), mLeftSwiper);
                    }

                    @Override
                    public void OnCancel(int index) {
                        Logger.info("IpBikeSmartWatch GpsOnlyChooser cancel");
                        // Back to the main screen
                        if (index != 3) {
                            SwapScreen(mScreens.get(0), mLeftSwiper);
                        } else {
                            SwapScreen(mScreens.get(0), mRightSwiper);
                        }
                    }
                });
                SwapScreen(mBikeChooser, mLeftSwiper);
            }
        } else {
            // Sensors start before any choice is made; picking a GPS-only bike afterwards sends
            // MSG_SET_BIKE with that bike's id.
            IpBikeApplication.sGpsOnly = false;
            mApp.saveGlobalState();
            mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
            if (gpsOnlyCount > 0) {
                mBikeChooser = new SmartListSelect(mContext, mHandler, this, mWidth, mHeight, 1, title, ViewIds);
                mBikeChooser.onCreate();
                mBikeChooser.setSelectListener(new SmartListSelect.OnSelectListener() {
                    @Override
                    public void OnSelect(Object data, int index) {
                        Logger.info("IpBikeSmartWatch mBikeChooser select index :{}", index);
                        // Index 0 is the auto slot and changes nothing; for example, index 2 sends
                        // mBikeIds[2], the second GPS-only bike.
                        if (index != 0) {
                            // Zero means use auto, which is at the top of the list
                            IpBikeApplication.setBikeId(mBikeIds[index], mBikedatesStatsIds[index]);
                            IpBikeApplication.sGpsOnly = true;
                            IpBikeApplication.setBikeWheelSizeMm(2070);
                            mApp.saveGlobalState();
                            mContext.startService(new Intent(mContext, IpBikeMainService.class));
                            mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_BIKE, mBikeIds[index]);
                        }
                        // Popup the main screen.
                        SwapScreen(mScreens.get(0), mLeftSwiper);
                    }

                    @Override
                    public void OnCancel(int index) {
                        Logger.info("IpBikeSmartWatch mBikeChooser cancel");
                        // Back to the main screen
                        if (index != 3) {
                            SwapScreen(mScreens.get(0), mLeftSwiper);
                        } else {
                            SwapScreen(mScreens.get(0), mRightSwiper);
                        }
                    }
                });
                SwapScreen(mBikeChooser, mLeftSwiper);
            } else if (mRunKeeperList == mCurrentScreen) {
                SwapScreen(mScreens.get(0), mLeftSwiper);
            }
        }
    }

    /**
     * Lists bikes where any of the heart, cadence, power, climb rate or incline columns (3 to 7)
     * equals typeFlag. Like StartSensorWork2, it uses a counting pass and then a filling pass over
     * the same cursor. When nothing matches, no list is shown and mBikeChooser stays null.
     */
    public void doChooseBike(int typeFlag) {
        int bikeCount = 0;
        String[] ViewIds = null;
        mBikeChooser = null;

        String title = mContext.getString(R.string.start_sensor_title);
        Cursor bikeCursor = mContext.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION,
                "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, "_id DESC");
        if ((bikeCursor != null) && (bikeCursor.getCount() > 0)) {
            int recordCount = bikeCursor.getCount();
            bikeCursor.moveToFirst();
            for (int i = 0; i < recordCount; i++) {
                // Does this bike support what we need??
                int heart = bikeCursor.getInt(3);
                int cadence = bikeCursor.getInt(4);
                int power = bikeCursor.getInt(5);
                int climbRate = bikeCursor.getInt(6);
                int incline = bikeCursor.getInt(7);
                // A bike counts once even if several of its columns equal typeFlag.
                if ((heart == typeFlag) || (cadence == typeFlag) || (power == typeFlag) || (climbRate == typeFlag) || (incline == typeFlag)) {
                    ++bikeCount;
                }
                bikeCursor.moveToNext();
            }

            // Present the bikeSummarys
            ViewIds = new String[bikeCount];

            mBikeIds = new int[bikeCount];
            mBikedatesStatsIds = new int[bikeCount];

            // The second pass must apply the same test as the first, or index would run past the
            // arrays sized by bikeCount.
            bikeCursor.moveToFirst();
            int index = 0;
            for (int i = 0; i < recordCount; i++) {
                int heart = bikeCursor.getInt(3);
                int cadence = bikeCursor.getInt(4);
                int power = bikeCursor.getInt(5);
                int climbRate = bikeCursor.getInt(6);
                int incline = bikeCursor.getInt(7);

                if ((heart == typeFlag) || (cadence == typeFlag) || (power == typeFlag) || (climbRate == typeFlag) || (incline == typeFlag)) {

                    Logger.info("BIKE_CHOOSER_LIST :{} Name :{}", index, bikeCursor.getString(1));
                    ViewIds[index] = bikeCursor.getString(1);

                    mBikeIds[index] = bikeCursor.getInt(0); // set database id
                    // of bike to start
                    mBikedatesStatsIds[index] = bikeCursor.getInt(21);
                    ++index;

                }
                bikeCursor.moveToNext();
            }
        }
        if (bikeCursor != null) {
            bikeCursor.close();
        }
        if (bikeCount != 0) {
            mBikeChooser = new SmartListSelect(mContext, mHandler, this, mWidth, mHeight, 1, title, ViewIds);
            mBikeChooser.onCreate();
            mBikeChooser.setSelectListener(new SmartListSelect.OnSelectListener() {
                @Override
                public void OnSelect(Object data, int index) {
                    Logger.info("IpBikeSmartWatch mBikeChooser select index :{}", index);
                    // The chosen bike's ids are saved and then sent to the service as MSG_SET_BIKE
                    // with the database id; unlike StartSensorWork2, the GPS-only flag and wheel
                    // size are left unchanged.
                    if (index >= 0) {
                        IpBikeApplication.setBikeId(mBikeIds[index], mBikedatesStatsIds[index]);
                        mApp.saveGlobalState();
                        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_BIKE, mBikeIds[index]);
                    }
                    // Popup the main screen.
                    SwapScreen(mScreens.get(0), mLeftSwiper);
                }

                @Override
                public void OnCancel(int index) {
                    Logger.info("IpBikeSmartWatch mBikeChooser cancel");
                    // Back to the main screen
                    if (index != 3) {
                        SwapScreen(mScreens.get(0), mLeftSwiper);
                    } else {
                        SwapScreen(mScreens.get(0), mRightSwiper);
                    }
                }
            });
            SwapScreen(mBikeChooser, mLeftSwiper);
        }
    }

}
