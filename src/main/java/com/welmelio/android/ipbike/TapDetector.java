/*
 * Detects short taps on the device from accelerometer samples and reports each one, with its axis
 * and sign, to a callback. start registers this object for accelerometer events and stop
 * unregisters it. In between, onSensorChanged runs each reading through a high-pass filter for
 * each axis, then through a state machine for that axis that looks for a quiet spell, a brief
 * spike and another quiet spell. When an axis completes a tap, the axis with the most spike energy
 * wins and the others are reset. The winning tap is then named and passed to the callback.
 * ClearData resets all the arrays for each axis and restarts the warm-up count.
 */
package com.welmelio.android.ipbike;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.File;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapDetector implements SensorEventListener {

    private static final Logger Logger = LoggerFactory.getLogger(TapDetector.class);

    /**
     * Bit flags combined in mDetect and passed to the callback: one axis bit ORed with one sign
     * bit, so a tap toward negative Y reports 2|16 = 18.
     */
    public static final int TAP_X = 1;
    public static final int TAP_Y = 2;
    public static final int TAP_Z = 4;
    public static final int TAP_POS = 8;
    public static final int TAP_NEG = 16;

    /**
     * Warm-up samples that let the low-pass filter settle from zero. Detection starts on the 32nd
     * sample, when a steady reading of 9.8 still leaves about 0.34 in the high-pass output (9.8 ×
     * 0.9^32).
     */
    private static final int INITALISE_COUNT = 30;
    protected Context mCtxt;
    protected IOnTapDetected mTapCallback;
    protected int mTapMinDuration;
    /**
     * A spike lasting mTapMaxDuration samples or more is not a tap.
     */
    protected int mTapMaxDuration;
    /**
     * A spike is accepted only after the quiet count exceeds mMinPreLow, and the tap completes
     * only when the quiet count after it exceeds mMinPostLow.
     */
    protected int mMinPreLow;
    protected int mMinPostLow;
    /**
     * Arrays for each axis, indexed 0 to 2 for x, y and z, which matches the TAP_X, TAP_Y and
     * TAP_Z bits given by 1<<i.
     */
    protected float[] mLowFilt;
    protected float[] mHighFilt;
    protected float[] mAbsHighFilt;
    /**
     * Sum of squared high-pass values over the current spike, used to pick the strongest axis when
     * several react.
     */
    protected float[] mEnergy;
    protected float[] mSign;
    protected int[] mLowCount;
    protected int[] mHighCount;
    /**
     * Possible values are -1 (waiting for quiet after a rejected spike), 0 (counting quiet), 1 (in
     * a spike) or 2 (counting quiet after the spike).
     */
    protected int[] mState;
    protected int[] mDetect;
    /**
     * Each sample moves the low-pass value 10% of the way toward the reading; the high-pass value
     * is the reading minus it.
     */
    protected float time_const = 0.1f;
    protected File mAllFile=null;
    protected PrintWriter mAllWriter=null;
    protected int mLogCount;

    protected SensorManager mSensorManager;
    protected Sensor mAccSensor;

    /**
     * Receives the mDetect flags of a completed tap and its name, such as "LEFT". It is called
     * from inside the synchronized onSensorChanged, so it runs while holding this detector's lock.
     */
    public interface  IOnTapDetected {
        public void onTapDetected( int dir , String desc);
    }

    /**
     * The arrays must be allocated before ClearData, which fills them. No sensor is registered
     * until start.
     */
    public TapDetector( Context ctxt,
            IOnTapDetected callback) {
        mTapCallback=callback;
        mCtxt=ctxt;
        mTapMaxDuration = 3;
        mTapMinDuration = 1;
        mMinPreLow = 6;
        mMinPostLow= 3;
        mLowFilt = new float[3];
        mHighFilt = new float[3];
        mAbsHighFilt = new float[3];
        mEnergy = new float[3];
        mSign = new float[3];
        mLowCount = new int[3];
        mHighCount = new int[3];
        mState = new int[3];
        mDetect = new int[3];
        mLogCount = 0;

        ClearData();

        mAllFile=null;
        mAllWriter = null;
        mSensorManager = null;
        mAccSensor = null;
    }

    /**
     * Resets detection so every start begins a fresh warm-up, then registers at SENSOR_DELAY_UI
     * rate. With no accelerometer it only logs a warning, and no tap is reported.
     */
    public void start() {
        ClearData();
        mLogCount = 0;
        mAllFile=null;
        mAllWriter = null;
        mSensorManager = (SensorManager) mCtxt.getSystemService(Context.SENSOR_SERVICE);
        mAccSensor  = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Logger.trace( "TapDetector mAccSensor :{}" , mAccSensor );
        if( mAccSensor != null ) {
            mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            Logger.warn( "TapDetector Accelorometer unavailible" );
        }
    }

    /**
     * Nulling mAccSensor makes a second call skip the unregister, and onSensorChanged then ignores
     * any late events.
     */
    public void stop() {
        if( mAccSensor != null ) {
            mSensorManager.unregisterListener(this, mAccSensor);
            mAccSensor = null;
        }
        if( mAllWriter != null) {
            mAllWriter.close();
            mAllWriter=null;
        }

    }

    /**
     * Accuracy changes on the accelerometer itself need no action; changes on other sensors are
     * only traced.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if( !sensor.equals(mAccSensor)) {
            Logger.trace( "TapDetector Accuracy changed on Other Sensor, :{} Acuracy :{}" , sensor , accuracy );
        }
    }


    /**
     * Synchronized so that one event at a time updates the shared state. Events are matched to
     * mAccSensor by reference.
     */
    public synchronized void onSensorChanged(SensorEvent event) {


        if( event.sensor == mAccSensor ) {
            boolean haveTap=false;
            int bestTap = -1;
            boolean haveValue = false;
            float bestDirEnergy = 0.0f;
            String desc = "";

            float[] values = event.values;
            for( int i=0 ; i<3 ; i++) {
                // A first-order low-pass keeps the steady part of the reading, such as gravity;
                // subtracting it leaves the quick change a tap causes.
                mLowFilt[i] = mLowFilt[i] * ( 1.0f - time_const ) + values[i] * time_const;
                mHighFilt[i] = values[i] - mLowFilt[i];
                mAbsHighFilt[i] = Math.abs(mHighFilt[i]);
            }

            if( mLogCount > INITALISE_COUNT ) {

                for( int i=0 ; i<3 ; i++) {
                    switch( mState[i]) {
                        case -1:
                            // wait for low
                            if(!( mAbsHighFilt[i] > IpBikeApplication.sTapDetectorThreshold )) {
                                mLowCount[i] = 1;
                                mState[i] = 0;
                                mEnergy[i] = 0.0f;
                            }
                            break;
                        case 0:
                            // wait for spike
                            if( mAbsHighFilt[i] > IpBikeApplication.sTapDetectorThreshold ) {
                                // From a count of 0, four very quiet samples (0 + 2×4 = 8 > 6) are
                                // enough. An earlier spike sends the axis to -1, where it must
                                // fall quiet again.
                                if( mLowCount[i] > mMinPreLow ) {
                                    mHighCount[i] = 1;
                                    // The spike continues only while later samples stay above the
                                    // threshold with this same sign.
                                    mSign[i]= mHighFilt[i] > 0.0f ? 1.0f : -1.0f;
                                    mEnergy[i] = mHighFilt[i] * mHighFilt[i];
                                    mState[i] = 1;
                                } else {
                                    mState[i] = -1;
                                }
                                mLowCount[i] = 0;
                            } else {
                                // count quiet samples, twice for a very low signal, back off for a mid size one
                                if( mAbsHighFilt[i] < ( IpBikeApplication.sTapDetectorThreshold / 2.0f ) ) {
                                    mLowCount[i] = mLowCount[i] + 2;
                                } else {
                                    mLowCount[i] = mLowCount[i] - 1;
                                    if( mLowCount[i] < 0 ) {
                                        mLowCount[i]=0;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if( (mHighFilt[i] * mSign[i]) > IpBikeApplication.sTapDetectorThreshold ) {
                                // inc the counter
                                mHighCount[i] =  mHighCount[i] + 1;
                                mEnergy[i] += mHighFilt[i] * mHighFilt[i];
                            } else {
                                // post low need to goto tap or fail
                                mLowCount[i] = 1;
                                // A spike of 1 or 2 samples goes on to the quiet check that
                                // follows it. A longer spike is discarded, and the axis counts
                                // quiet again starting from 1.
                                if( mHighCount[i] < mTapMaxDuration ) {
                                    mState[i] = 2;
                                } else {
                                    mHighCount[i] = 0;
                                    mState[i] = 0;
                                }
                            }
                            break;
                        case 2:
                            // Only a swing with the original sign counts as a spike here. An
                            // opposite-sign swing above the threshold, such as a rebound, still
                            // counts as a quiet sample.
                            if( (mHighFilt[i] * mSign[i]) > IpBikeApplication.sTapDetectorThreshold ) {
                                // another spike we goto bad
                                mState[i] = -1;
                            } else {
                                mLowCount[i] =  mLowCount[i] + 1;
                                // Starting from 1, this needs three more non-spike samples before
                                // the tap completes.
                                if( mLowCount[i] > mMinPostLow ) {
                                    // completed tap on this axis
                                    mDetect[i] |= (1<<i) | ( mSign[i] > 0.0f ? TAP_POS : TAP_NEG);
                                    // Because mDetect is ORed, a second tap on this axis before
                                    // the bits are cleared can set both sign bits, which then
                                    // falls into the BAD case below.
                                    haveTap=true;
                                    mState[i] = 0;
                                }
                            }
                            break;
                    }
                }

                if( haveTap ) {

                    bestTap = -1;
                    bestDirEnergy = 0.0f;
                    // Only axes that are mid-spike or have completed a tap compete. A mid-spike
                    // axis with more energy can win, in which case its mDetect is 0 and nothing is
                    // reported.
                    for( int i=0 ; i<3 ; i++) {
                        if( ( mState[i] >=1 ) || (mDetect[i] != 0) ) {
                            if( mEnergy[i] > bestDirEnergy ) {
                                bestTap = i;
                                bestDirEnergy = mEnergy[i];
                            }
                        }
                    }

                    boolean valid = true;
                    if( bestTap != -1 ) {
                        //clear all but the best
                        for( int i=0 ; i<3 ; i++) {
                            if( i != bestTap ) {
                                mState[i] = 0;
                                mLowCount[i] = 0;
                                mHighCount[i] = 0;
                                mEnergy[i] = 0.0f;
                                mDetect[i] = 0;
                            }
                        }
                        // Sort out what we saw.

                        switch( mDetect[bestTap] ) {
                            case TAP_X | TAP_POS :
                                // Right
                                desc = "RIGHT";
                                break;
                            case TAP_X | TAP_NEG :
                                // Left
                                desc = "LEFT";
                                break;
                            case TAP_Y | TAP_NEG :
                                // Bottom
                                desc = "BOTTOM";
                                break;
                            case TAP_Y | TAP_POS :
                                // Top
                                desc = "TOP";
                                break;
                            case TAP_Z | TAP_NEG :
                                // Face
                                desc = "FACE";
                                break;
                            case 0:
                                valid = false;
                                break;
                            case TAP_Z | TAP_POS : // same as face ish
                                desc = "REVERSE";
                                break;
                            default:
                                valid = false;
                                desc = "BAD :" + mDetect[bestTap];
                                mEnergy[bestTap]=0.0f;
                                mDetect[bestTap]=0;
                                break;
                        }


                        if( valid ) {
                            // Energy is cleared before the log row, so that row shows the tap's
                            // flags with zero energy.
                            mEnergy[bestTap]=0.0f;
                            mTapCallback.onTapDetected(mDetect[bestTap], desc);
                        }
                    }
                    haveValue = valid;
                }
            }

            // log to file
            if( mAllWriter != null ) {

                // Writes one CSV row per event: the timestamp in milliseconds (from nanoseconds),
                // the sample count, then the high-pass value, state, flags and energy of each
                // axis, then any tap name.
                mAllWriter.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", event.timestamp/1000000, mLogCount,
                        mHighFilt[0], mHighFilt[1], mHighFilt[2],
                        mState[0], mState[1], mState[2],
                        mDetect[0], mDetect[1], mDetect[2],
                        mEnergy[0], mEnergy[1], mEnergy[2],
                        desc );

            }
            // clear out end of tap stuff if we are finished with it
            if( haveValue ) {
                // Clearing after the log row keeps the flags visible in it, and stops the same tap
                // from being reported on the next sample.
                mEnergy[bestTap]=0.0f;
                mDetect[bestTap]=0;
            }
            // Counts every accelerometer sample; this count gates the warm-up check.
            mLogCount++;
        }

    }

    /**
     * Every axis goes back to state 0 with zero counts, zeroed filters and a positive sign, and
     * the warm-up count restarts. The log writer is left untouched.
     */
    public void ClearData() {
        mLogCount = 0;
        for( int i=0 ; i<3 ; i++) {
            mLowFilt[i] = 0.0f;
            mHighFilt[i] = 0.0f;
            mAbsHighFilt[i] = 0.0f;
            mLowCount[i] = 0;
            mHighCount[i] = 0;
            mState[i] = 0;
            mDetect[i] = 0;
            mSign[i] = 1.0f;
            mEnergy[i] = 0.0f;
        }
    }
}
