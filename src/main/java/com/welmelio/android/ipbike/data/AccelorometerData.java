/*
 * Turns accelerometer readings into smoothed gravity averages, tilt angles and rhythm estimates,
 * and writes them to CSV files. Each sensor event is low-pass filtered per axis and stored in
 * 64-slot ring buffers with running totals and timestamps, all sharing the write index mPos.
 * timeEvent is called from outside with elapsed seconds. It averages the buffers into tilt angles
 * against calibration references and, when an FFT writer is open, finds the dominant frequency per
 * axis. getCadence scans the same ring for threshold crossings instead. The constructor registers
 * the listener and opens the files; StopSensor must be called to unregister and flush them.
 */
package com.welmelio.android.ipbike.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccelorometerData implements SensorEventListener {
    @SuppressWarnings("hiding")
    static private final Logger Logger = LoggerFactory.getLogger(AccelorometerData.class);
    /**
     * Value to filter the accelerometer signal with.
     */
    private float time_const = 0.2f;
    private Context mCtxt;
    private float mXValue;
    private float mYValue;
    private float mZValue;
    /**
     * Averages over all 64 ring slots, refreshed only in timeEvent while mLogWriter is open.
     */
    private float mXAvg;
    private float mYAvg;
    private float mZAvg;
    /**
     * Signed tilt in degrees in the XZ (mXAngle) and YZ (mYAngle) planes, measured against the
     * calibration references.
     */
    public float mXAngle;
    public float mYAngle;
    /**
     * Exponential low-pass state; it starts at 0 and ClearData does not reset it, so after
     * construction the first samples ramp up from zero.
     */
    private float mXLFilt;
    private float mYLFilt;
    private float mZLFilt;
    /**
     * High-pass part (raw minus low-pass), used only in the detail log.
     */
    private float mXHFilt;
    private float mYHFilt;
    private float mZHFilt;
    /**
     * Running sums of the ring contents, kept equal to them by removing each overwritten slot
     * before adding the new value.
     */
    private float mXTotal;
    private float mYTotal;
    private float mZTotal;
    /**
     * Must stay 64: the FFT needs a power of two, and ring indices wrap with the mask 0x3f (63).
     */
    private static final int DATA_COUNT = 64;
    private static final int CAL_COUNT = 64;
    private float[] mXData;
    private float[] mYData;
    private float[] mZData;
    /**
     * Next slot to write; once the ring has wrapped it also holds the oldest sample.
     */
    private int mPos;
    /**
     * Sum of all seconds passed to timeEvent, written as the first column of the angle and FFT
     * logs.
     */
    private int mSecCount;
    private int mCad;
    private long[] mTimeStamp;
    /**
     * Peak-to-peak range per axis, indexed by getCadence's freq argument, which must therefore be
     * 0 to 2.
     */
    private float[] mRange;
    
    private File mLogFile = null;
    private PrintWriter mLogWriter = null;
    private File mAllFile = null;
    private PrintWriter mAllWriter = null;

    private File mFftFile = null;
    private PrintWriter mFftWriter = null;

/**
 * In-place radix-2 FFT whose twiddle tables are fixed at construction, so one instance serves only
 * one length.
 */
public class FFT {

      int n, m;

      // Lookup tables.  Only need to recompute when size of FFT changes.
      double[] cos;
      double[] sin;

      public FFT(int n) {
         this.n = n;
         // For n=64 this gives m=6; for n=48 it gives m=5, and 1<<5=32 differs from 48, so the
         // constructor throws.
         this.m = (int)(Math.log(n) / Math.log(2));

         // Make sure n is a power of 2
         if(n != (1<<m))
            throw new RuntimeException("FFT length must be power of 2");

         // precompute tables
         cos = new double[n/2];
         sin = new double[n/2];

         for(int i=0; i<n/2; i++) {
             // The negative angle makes this a forward transform; tables hold the n/2 twiddles
             // e^(-2πik/n).
             cos[i] = Math.cos(-2*Math.PI*i/n);
             sin[i] = Math.sin(-2*Math.PI*i/n);
          }

      }

      /**
       * Overwrites x (real) and y (imaginary) with the unscaled spectrum in natural order; both
       * arrays need at least n elements.
       */
      public void fft(double[] x, double[] y)
      {
         int i,j,k,n1,n2,a;
         double c,s,t1,t2;


         // Bit-reverse
         j = 0;
         // j advances as a bit-reversed counter of i; for n=8: i=1 gives j=4, i=2 gives j=2, i=3
         // gives j=6.
         n2 = n/2;
         for (i=1; i < n - 1; i++) {
            n1 = n2;
            while ( j >= n1 ) {
               j = j - n1;
               n1 = n1/2;
            }
            j = j + n1;

            // Swapping only when i<j exchanges each pair once; a second swap would undo the first.
            if (i < j) {
               t1 = x[i];
               x[i] = x[j];
               x[j] = t1;
               t1 = y[i];
               y[i] = y[j];
               y[j] = t1;
            }
         }

        // FFT
        n1 = 0;
        n2 = 1;

        // Stage i merges transforms of size n1 into size n2=2*n1; the stage count is m.
        for (i=0; i < m; i++) {
           n1 = n2;
           n2 = n2 + n2;
           a = 0;

           for (j=0; j < n1; j++) {
              c = cos[a];
              s = sin[a];
              // Twiddle stride is n/n2; for n=64 the last stage (i=5) steps the table by 1.
              a +=  1 << (m-i-1);

              for (k=j; k < n; k=k+n2) {
                 // Butterfly: t = twiddle × lower element, then lower = upper − t and upper =
                 // upper + t.
                 t1 = c*x[k+n1] - s*y[k+n1];
                 t2 = s*x[k+n1] + c*y[k+n1];
                 x[k+n1] = x[k] - t1;
                 y[k+n1] = y[k] - t2;
                 x[k] = x[k] + t1;
                 y[k] = y[k] + t2;
              }
           }
        }
     }

}
    
    /**
     * Arrays are allocated before ClearData and initCal because both write into them.
     */
    public AccelorometerData(Context aCtxt) {
        mCtxt = aCtxt;
        mFft = new FFT(DATA_COUNT);
        mFftX = new double[DATA_COUNT];
        mFftY = new double[DATA_COUNT];
        mXData = new float[DATA_COUNT];
        mYData = new float[DATA_COUNT];
        mZData = new float[DATA_COUNT];
        mCalXData = new float[CAL_COUNT];
        mCalYData = new float[CAL_COUNT];
        mCalZData = new float[CAL_COUNT];
        mTimeStamp = new long[DATA_COUNT];
        mRange = new float[3];
        
        ClearData();
        initCal();

        BufferedOutputStream out = null;
        // If no temp file is returned or it cannot be opened, the writer stays null and timeEvent
        // skips angle logging.
        mLogFile = IpBikeApplication.GetNewTempFile(".csv", "cad");
        if (mLogFile != null) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(mLogFile, false);
                out = new BufferedOutputStream(fileOutputStream);
                Logger.debug("OpenLoggingFile :{}" , mLogFile.getPath());
            } catch (IOException e) {
                Logger.error("File error :{}", mLogFile.getPath(), e);
    			AnaliticsWrapper.caughtExceptionHandeler(e, AccelorometerData.class.getSimpleName(), "logfile error open", new String[] {
    					"mLogFile.getPath :" + mLogFile.getPath() });
            }
        }
        mLogWriter = null;
        if(out != null)
            mLogWriter = new PrintWriter(out);
        
        out = null;
        mAllFile = IpBikeApplication.GetNewTempFile(".csv", "acc_detail");
        if (mAllFile != null) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(mAllFile, false);
                out = new BufferedOutputStream(fileOutputStream);
                Logger.debug("OpenLoggingFile :{}" , mAllFile.getPath());
            } catch (IOException e) {
                Logger.error("File error :{}", mAllFile.getPath(), e);
    			AnaliticsWrapper.caughtExceptionHandeler(e, AccelorometerData.class.getSimpleName(), "allfile error open", new String[] {
    					"mAllFile.getPath :" + mAllFile.getPath() });
            }
        }
        mAllWriter = null;
        if(out != null)
            mAllWriter = new PrintWriter(out);

        // With mFftWriter null, the FFT block in timeEvent is skipped.
        mFftFile = null;
        mFftWriter = null;

        mSensorManager = (SensorManager) mCtxt.getSystemService(Context.SENSOR_SERVICE);
        mAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Logger.trace("mAccSensor :{}", mAccSensor);
        // Without an accelerometer no events arrive and the buffers keep their cleared values.
        if (mAccSensor != null) {
        	mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }
    
    private SensorManager mSensorManager;
    private Sensor mAccSensor;
    /**
     * Closing the writers flushes buffered CSV rows; nulling them makes later logging calls skip
     * writing.
     */
    public void StopSensor() {
    	// stop listening
        if (mAccSensor != null) {
        	mSensorManager.unregisterListener(this, mAccSensor);
        }
        if(mLogWriter != null) {
            mLogWriter.close();
            mLogWriter = null;
        }
        if(mAllWriter != null) {
            mAllWriter.close();
            mAllWriter = null;
        }
        if(mFftWriter != null) {
            mFftWriter.close();
            mFftWriter = null;
        }
    }
    
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	if (!sensor.equals(mAccSensor)) {
    		Logger.trace("Accuracy changed on Other Sensor, :{} Acuracy :{}" ,sensor, accuracy); 
    	}
	}

    @Override
	public synchronized void onSensorChanged(SensorEvent event) {
    	// Reference comparison against the sensor registered in the constructor.
    	if (event.sensor == mAccSensor) {

    		mXValue = event.values[0];
    		mYValue = event.values[1];
    		mZValue = event.values[2];

    		// new = 0.2·raw + 0.8·old; with a steady 9.81 from zero it gives 1.962, then 3.532,
    		// approaching 9.81.
    		mXLFilt = time_const * mXValue + mXLFilt * (1.0f - time_const);
    		mYLFilt = time_const * mYValue + mYLFilt * (1.0f - time_const);
    		mZLFilt = time_const * mZValue + mZLFilt * (1.0f - time_const);

    		mXHFilt = mXValue - mXLFilt;
    		mYHFilt = mYValue - mYLFilt;
    		mZHFilt = mZValue - mZLFilt;

            // Subtracting the value about to be overwritten keeps each total equal to the sum of
            // the 64 stored samples.
            mXTotal -= mXData[mPos];
            mYTotal -= mYData[mPos];
            mZTotal -= mZData[mPos];

            mXTotal += mXLFilt;
            mYTotal += mYLFilt;
            mZTotal += mZLFilt;

            mXData[mPos] = mXLFilt;
            mYData[mPos] = mYLFilt;
            mZData[mPos] = mZLFilt;
            // Timestamps sit in the same slot as their samples; timeEvent uses them for the sample
            // rate and getCadence for crossing times.
            mTimeStamp[mPos] = event.timestamp;
            
            mPos++;
            if(mPos>=DATA_COUNT) {
                mPos = 0;
            }
            
            // Row: scaled timestamp, then raw, low-pass and high-pass values for each axis.
            if (mAllWriter != null) {
                mAllWriter.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", event.timestamp/10000000
                        ,mXValue,mYValue,mZValue
                        ,mXLFilt,mYLFilt,mZLFilt
                        ,mXHFilt,mYHFilt,mZHFilt
                );
            }
    	}
	}
    
    /**
     * Resets the buffers, totals and counters but not the filter state or the calibration.
     */
    public void ClearData() {
        mXValue = 0;
        mYValue = 0;
        mZValue = 0;
        mXAvg = 0;
        mYAvg = 0;
        mZAvg = 0;
        mXTotal = 0;
        mYTotal = 0;
        mZTotal = 0;
        mRange[0] = 0;
        mRange[1] = 0;
        mRange[2] = 0;
        
        for(int i = 0 ; i < DATA_COUNT ; i++) {
            mXData[i] = 0;
            mYData[i] = 0;
            mZData[i] = 0;
            mTimeStamp[i] = 0;
        }
        mPos = 0;
        mSecCount = 0;
        mCad = 0;
    }
    
    private float mNormXCal;
    private float mNormYCal;
    private float mNormZCal;
    private float mNormXZCal;
    private float mNormYZCal;
    private float mNormXXCal;
    private float mNormYYCal;
    private float[] mCalXData;
    private float[] mCalYData;
    private float[] mCalZData;
    private FFT mFft;
    private double[] mFftX;
    private double[] mFftY;
    
    /**
     * The references treat gravity along +Z as level, so every angle is measured from that
     * direction.
     */
    public void initCal() {
        mNormXCal =0;
        mNormYCal =0;
        mNormZCal =1.0f;
        mNormXXCal =0;
        mNormXZCal =1.0f;
        mNormYYCal =0;
        mNormYZCal =1.0f;
        for(int i = 0 ; i < CAL_COUNT ; i++) {
            mCalXData[i] = 0;
            mCalYData[i] = 0;
            mCalZData[i] = 0;
        }
    }
    
    public void timeEvent(int aSeconds) {
        mSecCount += aSeconds;
        if(mLogWriter != null) {
            // Empty slots count as zeros, so averages are scaled down until 64 samples have
            // arrived.
            mXAvg = mXTotal/DATA_COUNT;
            mYAvg = mYTotal/DATA_COUNT;
            mZAvg = mZTotal/DATA_COUNT;
            
            // With all-zero buffers mag is 0, the divisions yield NaN, and NaN is written to the
            // log.
            float mag = (float) Math.sqrt((mXAvg*mXAvg) + (mYAvg*mYAvg) + (mZAvg*mZAvg));
            float xMag = mXAvg/mag;
            float yMag = mYAvg/mag;
            float zMag = mZAvg/mag;
            
            // Cosine between the current gravity direction and the reference; an average of
            // (0,0,9.81) gives dot 1 and angle 0.
            float dot = (xMag*mNormXCal)+(yMag*mNormYCal)+(zMag*mNormZCal);
            float angle = (float)Math.toDegrees(Math.acos(dot));
            
            // so first normalize.
            float normXZmag = (float) Math.sqrt((mXAvg*mXAvg) + (mZAvg*mZAvg));
            float normYZmag = (float) Math.sqrt((mYAvg*mYAvg) + (mZAvg*mZAvg));
            
            float normXX= mXAvg/normXZmag;
            float normXZ= mZAvg/normXZmag;
            
            mXAngle = (normXX*mNormXXCal)+(normXZ*mNormXZCal);
            mXAngle = (float)Math.toDegrees(Math.acos(mXAngle));
 
            // acos only returns 0 to 180, so the sign comes from which side of the reference the
            // horizontal component falls.
            if(normXX < mNormXXCal) {
                mXAngle =- mXAngle;
            }
            
            float normYY= mYAvg/normYZmag;
            float normYZ= mZAvg/normYZmag;
            
            mYAngle = (normYY*mNormYYCal)+(normYZ*mNormYZCal);
            mYAngle = (float)Math.toDegrees(Math.acos(mYAngle));

            if(normYY < mNormYYCal) {
                mYAngle =- mYAngle;
            }

            mLogWriter.format("%s,%s,%s,%s,%s,%s,%s,%s,%s\n",mSecCount,mXAvg,mYAvg,mZAvg,mag,dot,angle,mXAngle,mYAngle);
            
            
        }
        if(  (mFft != null) && (mFftWriter != null)) {
            // Masking wraps mPos−1 from −1 to 63, giving the newest sample; mPos holds the oldest
            // once the ring is full.
            int lastPos = (mPos-1) & 0x3f;
            long timeDelta = mTimeStamp[lastPos] - mTimeStamp[mPos];
            // Long division gives the mean sample spacing in nanoseconds, and 1e9 divided by it
            // gives the sample rate in hertz.
            float sample = timeDelta / DATA_COUNT;
            float frequency = 1000000000f/sample;
            
            int xi = getFreqIndex(mXData);
            // Bin i of a 64-point FFT lies at i·fs/64 Hz; times 60 gives a per-minute rate. At
            // fs=5 Hz, bin 4 gives 18.75, logged as 18.
            float xcad = (xi*60*frequency)/DATA_COUNT;
            int yi = getFreqIndex(mYData);
            float ycad = (yi*60*frequency)/DATA_COUNT;
            int zi = getFreqIndex(mZData);
            float zcad = (zi*60*frequency)/DATA_COUNT;

            mFftWriter.format("%s,%s,%s,%s\n",mSecCount
                    ,(int)xcad
                    ,(int)ycad
                    ,(int)zcad
                    );
            Logger.trace("FFT {},{},{},{},{},{},{}\n",mSecCount
                    ,xi
                    ,(int)xcad
                    ,yi
                    ,(int)ycad
                    ,zi
                    ,(int)zcad
                    );
            Logger.trace("FFT {},{},{},{},{}\n",mSecCount
                    ,mPos
                    ,timeDelta
                    ,sample
                    ,frequency
                    );
            
        }
    }

    /**
     * Copies the ring into the scratch arrays with zero imaginary part and returns the strongest
     * bin from 1 to 31. Bin 0 (the mean) is skipped, ties keep the lower bin, and an all-zero
     * spectrum returns 1. Ring order is a circular shift of time order, which changes only phase,
     * so magnitudes are unaffected.
     */
    int getFreqIndex(float[] dat) {
        int index=1 ;
        double maxReal=0;
        for(int i = 0 ; i < DATA_COUNT ; i++) {
            mFftX[i] = dat[i];
            mFftY[i] = 0;
        }
        mFft.fft(mFftX,mFftY);
        
        for(int i = 1 ; i < (DATA_COUNT/2) ; i++) {
            double power = Math.sqrt((mFftY[i]*mFftY[i]) + (mFftX[i]*mFftX[i]));
            if(power > maxReal) {
                maxReal = power;
                index = i;
            }
        }
        return index;
    }

    
    
    /**
     * Counts upward crossings of cal; the first sets the start time and each later one adds a
     * period. The result is 6e10 ns over the mean period, a per-minute rate. Crossings at 0, 1e9
     * and 2e9 ns give change=2, pe=1e9 and 60. With fewer than two crossings it returns 0.
     */
    int getCadence(float[] aData,float cal,int freq) {
        long startTime = -1;
        long endTime = -1;
        // Sentinels assume readings lie within ±1000.
        float max = -1000;
        float min = 1000;
        int change = 0;
        // Starting after mPos makes the first comparison use the oldest slot as the previous
        // value; the loop stops before mPos, so that slot is never a crossing point itself.
        for(int idx= (mPos+1) & 0x3f;idx!=mPos;idx=(idx+1) & 0x3f) {
            if(  (aData[(idx-1)&0x3f] < cal) && (aData[idx] >= cal) ) {
                if(startTime < 0) {
                    startTime = mTimeStamp[idx];
                } else {
                    change++;
                    endTime = mTimeStamp[idx];
                }                
            }
            if(aData[idx] > max) {
                max = aData[idx];
            }
            if(aData[idx] < min) {
                min = aData[idx];
            }
        }
        
        if(change >0) {
            float range = max - min;
            long h = endTime - startTime;
            // If all crossing timestamps are equal, pe is 0, the float division gives infinity,
            // and the int cast yields Integer.MAX_VALUE.
            long pe = h/change;
            mRange[freq] = range;
            int ca = (int) (6E10F/pe);
            Logger.trace("diff :{} pe :{} co :{} ca :{} ra :{}",h,pe,change,ca,mRange[freq]);
            return ca;
        } else {
            Logger.trace("zero count range :{}",mRange[freq]);
        }
        return 0;
    }
    
}
