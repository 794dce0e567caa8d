/*
 * Guesses the current front and rear gear from speed and cadence, using two NewBinHandeler objects
 * whose bin bounds serve as front and rear tooth counts. setupBins must run first, since it sizes
 * the working arrays and picks a starting front gear. Each FakeShiftEvent works out, per front
 * gear, the rear tooth count the ride implies, matches the nearest rear sprocket, weights front
 * gears away from the current one, and accepts a shift only when the best error is small and the
 * same rear guess repeats through a delay chain. initLogging and StopSensor bracket an optional
 * CSV trace of every event.
 */
package com.welmelio.android.ipbike.data;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GearEstimator {
	
    private static final Logger Logger = LoggerFactory.getLogger(GearEstimator.class);
    
    /**
     * The front gear is set by setupFakeShifting; the rear stays -1 until the first accepted shift
     * and counts from the opposite end of the rear bin order.
     */
    protected int   mFrontGear = -1;
    protected int   mRearGear = -1;
    public float mBestEstimatedTeath;
    int   mRepeatCount = 3;
    // Hold the various gears by bins.
    // Good representations of front and rear gear positions.
    NewBinHandeler  mFrontGearBins = null;
    NewBinHandeler  mRearGearBins = null;
       
    // Estimated teath based on cadence and speed.
    float[] mEstimatedTeath = null;
    int[]   mEstimatedRearIndex = null;
    float[] mAbsEstimatedRearError = null;
    float[] mScaledEstimatedRearError = null;
    int mFrontGears = 1;
    // Previous rear gear estimates.
    int[]   mPrevEstRearIndex = null;
    boolean mActive = false;

    private File mAllFile = null;
    private PrintWriter mAllWriter = null;
    
    /**
     * Opens a temp CSV file for the per-event trace; if no file is returned or opening fails, the
     * writer stays null and FakeShiftEvent writes nothing.
     */
    public void initLogging() {
        FileOutputStream file_stream=null;
        BufferedOutputStream tmp_stream=null;
        if (( mAllFile = IpBikeApplication.GetNewTempFile(".csv","gear_estimator")) != null) {
            try {
                file_stream = new FileOutputStream(mAllFile, false);
                tmp_stream= new BufferedOutputStream(file_stream);
                Logger.debug( "GearEstimator :{}",mAllFile.getPath());
            } catch (IOException e) {
                Logger.error("File error :{}",mAllFile.getPath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "GearEstimator", "all file error open",new String[] { "mAllFile.getPath :"+mAllFile.getPath() });
            }
        }

        // a PrintWriter is more useful than a raw OutputStream
        mAllWriter = null;
        if (tmp_stream != null ) {
            mAllWriter = new PrintWriter(tmp_stream);
        }
    }

    /**
     * Closing the writer flushes the buffered trace to the file.
     */
    public void StopSensor() {
        if (mAllWriter != null) {
            mAllWriter.close();
            mAllWriter = null;
        }
    }

    /**
     * The loops treat mMaxBins-1 as the number of front gears. With two or three gears the start
     * is index 1; any other count starts from 0 and shortens the repeat chain by one, so a repeat
     * count of 3 becomes 2.
     */
    public void setupFakeShifting(int repeat_count) {
        mRepeatCount = repeat_count;
        // Get front gear count
        mFrontGears = mFrontGearBins.mMaxBins;
        switch (mFrontGears-1) {
            case 2:
                mFrontGear = 1;
                break;
            case 3:
                mFrontGear = 1;
                break;
            default: {
                mFrontGear = 0;
                mRepeatCount--;
                break;
            }
        }
        mEstimatedTeath = new float[mFrontGears];
        mEstimatedRearIndex = new int[mFrontGears];
        mAbsEstimatedRearError = new float[mFrontGears];
        mScaledEstimatedRearError = new float[mFrontGears];
        mBestEstimatedTeath = 1;

        // Holds the last mRepeatCount rear guesses, newest in the final slot.
        mPrevEstRearIndex = new int[mRepeatCount];
        mActive = false;
        if(!IpBikeApplication.sReplayQuiet) { Logger.info( "fake shifting setup {} front gears delay : {} inital front : {}",(mFrontGears-1),mRepeatCount,mFrontGear);	}
        String t = "";
        for (int i = 0 ; i < (mFrontGears-1) ; i++ ) {
            t +=" "+mFrontGearBins.getBinMax(i);
        }
        if(!IpBikeApplication.sReplayQuiet) { Logger.info( "Front teeth {} sWheelCircM {}",t,UnitsHelperBase.sWheelCircM);	}
        t = "";
        for (int i = 0 ; i < (mRearGearBins.mMaxBins-1) ; i++ ) {
            t +=" "+mRearGearBins.getBinMax(i);
        }
        if(!IpBikeApplication.sReplayQuiet) { Logger.info( "Rear teeth {}",t);	}
    }

    public void setupBins(NewBinHandeler front, NewBinHandeler rear, int repeat_count) {
        mFrontGearBins = front;
        mRearGearBins = rear;
        setupFakeShifting(repeat_count);
    }

	public boolean FakeShiftEvent(float speed, float cadence) {
        mActive = false;
        boolean set_front = false;
        boolean set_rear = false;
        int new_front = 100;
        float best_error = 1000;
	    if ((speed > 0) && (cadence > 0)) {
	        // We have source data. Calculate all front gears vs cadence and speed
            for (int i = 0 ; i < (mFrontGears-1) ; i++ ) {
                // Rear teeth that would give this speed at this cadence on front gear i: 50 front
                // teeth, cadence 90, sWheelCircM 2.1 and speed 7 give 50*90*2.1/(7*60) = 22.5.
                mEstimatedTeath[i] = mFrontGearBins.getBinMax(i) * cadence * UnitsHelperBase.sWheelCircM/(speed * 60.f);
                // Determine the best fit rear gear for the guessed front gear ratio.
                float bias = 1.0f;
                float step_penalty = 0.0f;
                if( i != mFrontGear) {
                    if( i > mFrontGear) {
                        bias = 1.f+i-mFrontGear;
                    } else {
                        bias = 1.f+mFrontGear-i;
                    }
                    step_penalty = 0.01f;
                }

                mAbsEstimatedRearError[i] = 1000;
                // The nearest sprocket is chosen on the unweighted relative error; 22.5 is 1.5/21
                // ≈ 0.071 from 21 teeth but 0.5/23 ≈ 0.022 from 23, so 23 wins.
                for (int j = 0 ; j < (mRearGearBins.mMaxBins-1) ; j++ )
                {
                    float abs_error = Math.abs(mRearGearBins.getBinMax(j) - mEstimatedTeath[i]);
                    abs_error = abs_error/ mRearGearBins.getBinMax(j);
                    float scaled_error = (abs_error + step_penalty) * bias;
                    if (abs_error < mAbsEstimatedRearError[i] ){
                        mAbsEstimatedRearError[i] = abs_error;
                        mScaledEstimatedRearError[i] = scaled_error;
                        mEstimatedRearIndex[i] = j;
                    }
                }

            }

            // pick best front ratio
            for (int i = 0 ; i < (mFrontGears-1) ; i++ ) {
                if (best_error > mScaledEstimatedRearError[i]) {
                    new_front = i;
                    mBestEstimatedTeath = mEstimatedTeath[i];
                    best_error = mScaledEstimatedRearError[i];
                }
            }


            // Only a weighted error under 0.15 counts as a usable reading, and only then does
            // isActive report true.
            if (best_error < 0.15 ) {
                mActive = true;
                int new_rear = mEstimatedRearIndex[new_front];
                // A shift is wanted unless this front and rear pair is already the current gear.
                mPrevEstRearIndex[mRepeatCount-1] = new_rear;
                // already set correctly no event
                set_rear = !(((mRearGearBins.getBinCount()-2-new_rear) == mRearGear) && (mFrontGear == new_front));
                // delay chain, did we get the same rear gear guess
                for (int i = 0 ; i < (mRepeatCount-1) ; i++ ) {
                    // Every older slot must hold the same rear guess, then the chain moves left;
                    // with a repeat count of 3 the same rear must be guessed on three usable
                    // readings in a row, and unusable readings leave the chain untouched.
                    if (mPrevEstRearIndex[i] != new_rear) {
                        set_rear = false;
                    }
                    mPrevEstRearIndex[i] = mPrevEstRearIndex[i+1];
                }

                // The front changes only together with an accepted rear change, and the stored
                // rear index is mirrored against getBinCount()-2.
                if (set_rear) {
                    set_front = (mFrontGear != new_front);
                    mFrontGear = new_front;
                    mRearGear = (mRearGearBins.getBinCount() - 2) - new_rear;
                }
            }
        }



        // Row layout: speed and cadence, five values per front gear, the chosen front's details or
        // blanks when none was chosen, then the front-changed flag, front gear, rear-changed flag
        // and the rear mirrored back to the estimated index order.
        if (mAllWriter != null) {
            // debug output
            mAllWriter.format( "%s,%s,",speed,cadence);
            for (int i = 0 ; i < (mFrontGears-1) ; i++ ) {
                mAllWriter.format("%s,%s,%s,%s,%s,", i, mEstimatedRearIndex[i],mEstimatedTeath[i],mAbsEstimatedRearError[i],mScaledEstimatedRearError[i] );
            }
            if ( new_front < (mFrontGears-1) ) {
                mAllWriter.format("%s,%s,%s,%s,", new_front, mEstimatedRearIndex[new_front], best_error,mBestEstimatedTeath);
            } else {
                mAllWriter.format("%s,,,,", new_front );
            }

            int after_rear = (mRearGearBins.getBinCount() - 2 ) - mRearGear;
            mAllWriter.format("%s,%s,%s,%s\n", set_front ? 1 : 0, mFrontGear, set_rear ? 1 : 0, after_rear);
        }
        // True only when this call accepted a new gear.
        return set_rear;
    }

	public int getFront() {
		return mFrontGear;
	}
	
	public int getRear() {
		return mRearGear;
	}
	
	public boolean isActive() {
	    return mActive;
	}
}
