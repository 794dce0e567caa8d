/*
 * Estimates a rider's power each timeslice from speed, wind speed, slope and cadence, using one of
 * several models chosen per bike, and turns that power, or a heart-rate figure, into calories.
 * setBikeId loads mass, rolling and drag factors, calorie efficiency, model style and speed
 * filtering from the bike content provider; timeEvent then uses them on every tick, keeps the
 * previous speed for mean speed and acceleration, and may broadcast the result. Between
 * startCalibration and endCalibration, timeEvent writes coasting speeds to a CSV file.
 * workOutMultiCallibration loads one such file or a directory of them and fits rolling and drag
 * factors alternately, so that the summed power of the decelerating samples nears zero. Mass, the
 * rolling and drag factors, and the style are static, so all instances and the static fitting code
 * share them.
 */
package com.welmelio.android.ipbike.data;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.display.ItemUserDef;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualPowerGenerator {
    private final static Logger Logger = LoggerFactory.getLogger(VirtualPowerGenerator.class);

    public static final float GRAVITY = 9.80665f;
    public static final float AIR_DENSITY = 1.225f;
    public static final int MAX_ERROR_LOGS = 20;
    /**
     * Caps each fitting search: the loop tests --itters>0, so the body runs at most 29 times
     * before giving up.
     */
    private static final int MAX_ITTERS = 30;

    /**
     * Budget of error log lines; each logged problem post-decrements it, logging stops once it
     * reaches zero, and setBikeId restores it.
     */
    private int mErrorLogCoun = MAX_ERROR_LOGS;

    private Context mCtxt;

    private float mLastSpeed = 0.0f;
    /**
     * Total mass in kg (rider plus bike) once setBikeId has read a bike; static because the static
     * calibration evaluation also needs it.
     */
    private static float mWeight = 80.0f;
    /**
     * Coefficients used by the power models; setBikeId loads them and the calibration code starts
     * its search from them. The mCal fields below receive fitted values and are not read by the
     * models here.
     */
    public static float mRollingFactor = 0.0f;
    public static float mDragFactor = 0.0f;
    public static float mCalRollingFactor = 0.0f;
    public static float mCalDragFactor = 0.0f;
    /**
     * Multiplier from mechanical to metabolic power, set to 100 divided by the efficiency percent;
     * the default of 4 matches 25 percent.
     */
    private float mCalloriesFactor = 4.0f;
    /**
     * Picks the branch of the model switch in timeEvent; any value without its own case uses the
     * plain sum of all four components.
     */
    private static int mVpStyle = 0;
    private boolean mZeroCadenceZeroPower = false;
    /**
     * Only used by style 1, where it limits how much of the positive power the negative components
     * may cancel.
     */
    private float mRunScale = 0.5f;

    /**
     * False until the first accepted call has stored a speed; it is cleared again when the
     * computed power is not finite, so acceleration is never derived from a missing previous
     * speed.
     */
    private boolean mInitalised = false;
    private int mBikeId = -1;
    /**
     * Running total of seconds, written as the first column of the detail log.
     */
    private int mTimeStamp = 0;
    /**
     * Calibration state: ticks still to skip while the rider speeds up, consecutive slowing ticks
     * still needed before recording starts, and the number of samples recorded.
     */
    private int mCalAccelerateCounter = 0;
    private int mCalCoastCheckCounter = 0;
    private int mCalCoastingCounter = 0;

    /**
     * Component powers in watts from the latest timeEvent, before any clamping; styles 9 and 10
     * overwrite some of them with their own values.
     */
    public float mElevationPower = 0.0f;
    public float mAccelerationPower = 0.0f;
    public float mDragPower = 0.0f;
    public float mRollingPower = 0.0f;
    public float mVirtualPower = 0.0f;

    public float mHrBasedCalories = 0.0f;
    
    private File mAllFile=null;
    private PrintWriter mAllWriter=null;

    private PrintWriter mCalWriter;
    private File mCalFile;
    
    /**
     * Synthetic millisecond clock for the moving average, advanced by secs*1000 per tick, so the
     * average follows the reported slices rather than wall time.
     */
    private long mTimeGen = 0;
    
    private MoveingAverage mSpeed5Moving = null;
    
    /**
     * Set by setBikeId when the bike is GPS only or has no speed sensor ids; it smooths speed
     * before power is worked out.
     */
    private boolean mFilterSpeed = false;
    
    /**
     * Root mean square of the per-sample power from the most recent evaluation that found any
     * decelerating samples; workOutMultiCallibration sends it as the quality result code.
     */
    public static float sLastErrorSquared = 0.0f;

    /**
     * mCtxt has to be set before setBikeId, which queries the content resolver through it. Because
     * mBikeId starts at -1, the first call loads the bike unless bikeId itself is -1.
     */
    public VirtualPowerGenerator(Context ctxt, int bikeId) {
        mCtxt = ctxt;
        mCalWriter = null;
        mCalFile = null;
        mSpeed5Moving = new MoveingAverage(5000L,200);

        setBikeId(bikeId);
        if (IpBikeApplication.sLogVpDetails) {
            initLogging();
        }
    }

    //Calories in KCal
    public double getCalories() {        

        // Heart-rate calories take precedence only when that option is on and the last timeEvent
        // gave a positive value.
        if (IpBikeApplication.sHrCaloriesOverSpeed&&(mHrBasedCalories>0.0f))
        {
            return mHrBasedCalories;
        }

        // Power times the efficiency multiplier gives metabolic watts, that is joules per second,
        // and 4200 approximates joules per kilocalorie, so the result is kcal for one second.
        // Example: 200 W with factor 4 gives 800/4200, about 0.19.
        return (mVirtualPower*mCalloriesFactor)/4200.0f;
    }

    //Calories in KCal given a power
    public double getRealPowerCalories(float power) {        
        if (IpBikeApplication.sHrCaloriesOverSpeed&&(mHrBasedCalories>0.0f))
        {
            return mHrBasedCalories;
        }
        // Same conversion as getCalories, applied to a supplied power, for example one measured by
        // a sensor.
        return (power*mCalloriesFactor)/4200.0f;
    }
    
    /**
     * Opens a fresh temp CSV for per-tick detail rows. If the file cannot be created or opened,
     * mAllWriter ends up null and timeEvent writes nothing.
     */
    public void initLogging() {
        BufferedOutputStream bos=null;

        mAllFile = IpBikeApplication.GetNewTempFile(".csv","vp_detail");
        if (mAllFile!=null) {
            try{  
                FileOutputStream fos = new FileOutputStream(mAllFile,false);  
                bos = new BufferedOutputStream(fos);  
                Logger.debug("VirtualPowerGenerator :{}",mAllFile.getPath());
            }
            catch(IOException ioe){  
                Logger.error("File error :{}",mAllFile.getPath(),ioe);                
                AnaliticsWrapper.caughtExceptionHandeler(ioe, "VirtualPowerGenerator", "allfile error open", new String[]{"mAllFile.getPath :"+mAllFile.getPath()});
            }
        }

        // Cleared first, so that a failed open disables detail logging instead of leaving an
        // earlier writer in place.
        mAllWriter = null;
        if (bos!=null) {
            mAllWriter = new PrintWriter(bos);
        }
    }
    
    /**
     * Closes only the detail writer, which flushes its buffered rows; the calibration writer is
     * handled by endCalibration.
     */
    public void StopSensor() {
        // Make sure we close the write stream
        if (mAllWriter!=null) {
            mAllWriter.close();
            mAllWriter=null;
        }
    }
    
    // speed meters per sec, wind_speed meters per sec, altitude meters, angle radians
    public void timeEvent(int secs, float speed, float wind_speed, float altitude, float angle,int distance, int cadence, int hr,boolean send_broadcast) {
        
        // An infinite speed or wind speed drops the whole tick, and mLastSpeed keeps its previous
        // value.
        if (Float.isInfinite(speed)||Float.isInfinite(wind_speed)) {
            // Post-decrement: starting from 20, at most 20 of these messages are logged until
            // setBikeId restores the budget.
            if (mErrorLogCoun-->0) {
            Logger.error("{} Illegal input ignoring. secs :{} speed_in :{} wind_speed :{} altitude :{} angle :{} distance :{} cadence :{}",mErrorLogCoun,secs,speed,wind_speed,altitude,angle,distance,cadence);
            }            
            return;
        }
        
        // A NaN angle is treated as flat ground rather than rejecting the tick.
        if (Float.isNaN(angle)) {
            if (mErrorLogCoun-->0) {
                Logger.info("{} bad angle input using 0.0. secs :{} speed_in :{} altitude :{} angle :{} distance :{} cadence :{}",mErrorLogCoun,secs,speed,altitude,angle,distance,cadence);
            }
            angle = 0.0f;
        }
        
        // A NaN wind speed falls back to ground speed, i.e. still air; if speed is NaN too, both
        // become zero.
        if (Float.isNaN(wind_speed)) {
            if (mErrorLogCoun-->0) {
                Logger.info("{} bad wind speed input using speed. wind_speed :{} speed_in :{}",mErrorLogCoun,wind_speed,speed);
            }
            if (Float.isNaN(speed)) {
                speed = 0.0f;
                wind_speed = 0.0f; 
            } else {
                wind_speed = speed;                
            }
        }
        
        // The first call, or any call with secs of zero or less, only seeds mLastSpeed. This also
        // keeps the acceleration term from dividing by zero.
        if ((mInitalised) && (secs>0))  {
            
            // unfiltered input speed, kept for the detail log
            float speed_in = speed;
            if (mFilterSpeed) {
                // Speed goes into the average as an int in thousandths of a m/s, e.g. 5.5 m/s
                // becomes 5500, and is divided back to m/s after averaging.
                mTimeGen+=secs*1000;

                mSpeed5Moving.insert(mTimeGen,(int)(speed*1000));

                speed = ((float)mSpeed5Moving.getAverage())/1000.0f;
            }

            if (hr>=0) {
                // A negative hr disables heart-rate calories for this tick; a negative result from
                // the configured base and factor is clamped to zero.
                mHrBasedCalories = (IpBikeApplication.sHrCalsBase+IpBikeApplication.sHrCalsFactor*hr)/251.04001f;
                if (mHrBasedCalories<0.0f) {
                    mHrBasedCalories = 0.0f;
                }
            } else {
                mHrBasedCalories = 0.0f;
            }

            mTimeStamp+=secs;

            // mean speed over the timeslice
            float mspeed = (speed + mLastSpeed)/2;
            if (mCalWriter!=null) {
                // First few second after starting calibration will be acceleration.
                mCalAccelerateCounter--;
                if (mCalAccelerateCounter<0) {
                    if (mCalCoastCheckCounter>0) {
                        if (speed<mLastSpeed) {
                            mCalCoastCheckCounter--;
                        } else {
                            mCalCoastCheckCounter=2;
                        }                        
                    }
                    if (mCalCoastCheckCounter<=0) {
                        mCalWriter.format("%s\n", speed);
                        mCalCoastingCounter++;
                        Logger.trace("Calibration recording :{}",mCalCoastingCounter);
                    }
                }
            }
            
            // Rolling power is mass times factor times g times speed, e.g. 80 kg, 0.005, 5 m/s
            // gives 0.4*5*9.80665, about 19.6 W.
            mRollingPower = (mWeight * mRollingFactor)*mspeed*GRAVITY;
            // Air speed squared times ground speed, e.g. wind 5, mean speed 5 and factor 0.36 give
            // 0.5*25*5*1.225*0.36, about 27.6 W.
            mDragPower = 0.5f*wind_speed*wind_speed*mspeed*AIR_DENSITY*mDragFactor;
            // The sine of the slope angle scales the weight force, so a descent makes this term
            // negative.
            mElevationPower = (float) ((mspeed*mWeight*GRAVITY)*Math.sin(angle));
            // Mass times speed times the change in speed per second; slowing down makes it
            // negative.
            mAccelerationPower = ((mspeed*mWeight)*((speed -  mLastSpeed)/secs));

            // The style comes from the bike record; only some styles use the four components
            // computed above.
            switch (mVpStyle) {
                case 1:
                {
                    // negative elevation and acceleration power may take off at most mRunScale of the positive power
                    float posi = mDragPower+mRollingPower;
                    float nega=0.0f;
                    if (mElevationPower<0.0f) {
                        nega+=mElevationPower;
                    } else {
                        posi+=mElevationPower;
                    }
                    if (mAccelerationPower<0.0f) {
                        nega+=mAccelerationPower;
                    } else {
                        posi+=mAccelerationPower;
                    }
                    // Example: positive 100 W and negative -80 W with a scale of 0.5 limit the
                    // negative part to -50, giving 50 W.
                    if (-nega>(posi*mRunScale)) {
                        nega=-(mRunScale*posi);
                    }
                    mVirtualPower=posi+nega;
                }
                    break;
                case 6:  // mJWsm
                {
                    // 2.23694 converts m/s to miles per hour; the fixed polynomial in that speed
                    // replaces every component above.
                    float ft_mspeed = mspeed*2.23694f;
                    mVirtualPower = (0.01968f*ft_mspeed*ft_mspeed*ft_mspeed)+(5.24482f*ft_mspeed);
                }
                    break;
                case 7:  // mJWsq
                {
                    float ft_mspeed = mspeed*2.23694f;
                    mVirtualPower =  -4.0f+(3.7f*ft_mspeed)+(0.5f*ft_mspeed*ft_mspeed)+
                        (0.0126f*ft_mspeed*ft_mspeed*ft_mspeed)-
                        (0.000072f*ft_mspeed*ft_mspeed*ft_mspeed*ft_mspeed)+
                        (0.0000019f*ft_mspeed*ft_mspeed*ft_mspeed*ft_mspeed*ft_mspeed);
                }
                    break;
                case 8:
                    // Style 8 leaves out slope and acceleration and keeps only resistance to
                    // motion.
                    mVirtualPower = mDragPower+mRollingPower;
                    break;
                case 9:
                    {
                        // The tangent turns the slope angle into rise over run, and the polynomial
                        // below uses its powers up to the fifth.
                        double mean_gradient = Math.tan(angle);
                        double mmg2=mean_gradient*mean_gradient;
                        double mmg3=mmg2*mean_gradient;
                        double mmg4=mmg3*mean_gradient;
                        double vkmh=speed;
                        
                        // The polynomial in gradient, times a speed term, times mass and mean
                        // speed, replaces mRollingPower. This style drops mElevationPower and uses
                        // the drag factor that setBikeId recomputes for it.
                        double rolling = (float)(mWeight*
                                (((mmg4*mean_gradient*155.4)-
                                  (mmg4*30.4)-
                                  (mmg3*43.3)+
                                  (mmg2*46.3)+
                                  (mean_gradient*19.5)+
                                  3.6)*
                                  (((0.054*vkmh)+0.25)*(1-((vkmh*0.5)/8.33)))))*mspeed;

                        mVirtualPower=(float)(mAccelerationPower+rolling+mDragPower);
                        mRollingPower=(float)rolling;
                    }
                    break;
                case 10:
                    // Style 10 uses the two factors as direct coefficients, linear and quadratic
                    // in mean speed, ignoring mass and wind.
                    mRollingPower = mRollingFactor*mspeed;
                    mDragPower = mDragFactor*mspeed*mspeed;
                    mVirtualPower = mDragPower+mRollingPower;
                    break;
                case 11:
                {
                    // Style 11 takes power from a user-defined display item looked up as "my_vp"
                    // and evaluated on accumulated bike data. If that item's own data slot is
                    // null, mVirtualPower keeps its previous value.
                    ItemUserDef user_item = ItemUserDef.getUserDefItem(ItemUserDef.getUserDefItemPos("my_vp"));
                    if (user_item!=null) {
                        if (user_item.isWhatStyle) {
                            if (IpBikeApplication.sBikeData.mAccDate[1]!=null) {
                                mVirtualPower = (float)user_item.mGetSiValue.getSiValue(IpBikeApplication.sBikeData.mAccDate[1], 0);
                            }                        
                        }
                        else {
                            mVirtualPower = (float)user_item.mGetSiValue.getSiValue(IpBikeApplication.sBikeData.mAccDate[IpBikeApplication.mAccDateToShow], 0);
                        }                        
                    } else {
                        Logger.info("Failed to find user item 'my_vp'");
                        mVirtualPower = 0.0f;
                    }
                }
                    break;
                default:
                    // Default model: the plain sum, so descents and slowing down can make it
                    // negative before the clamp below.
                    mVirtualPower = mAccelerationPower+mElevationPower+mDragPower+mRollingPower;
                    break;
            }
            
            // A non-finite result is zeroed and the filter and initialised flag are reset, so the
            // next call only reseeds the previous speed and does not compute acceleration.
            if (Float.isInfinite(mVirtualPower)||Float.isNaN(mVirtualPower)) {
                if (mErrorLogCoun-->0) {
                Logger.error("{} mAccelerationPower :{} mElevationPower :{} mDragPower :{} mRollingPower :{} mVirtualPower :{}",mErrorLogCoun,mAccelerationPower,mElevationPower,mDragPower,mRollingPower,mVirtualPower);
                Logger.error("secs :{} speed :{} wind_speed :{} altitude :{} angle :{} distance :{} cadence :{}",secs,speed,wind_speed,altitude,angle,distance,cadence);
                }
                mVirtualPower=0.0f;
                
                mTimeGen=0;
                mSpeed5Moving.reset();
                
                mInitalised=false;
            }
            
            // The filtered speed is stored, so the next acceleration and mean speed use the same
            // basis as this tick.
            mLastSpeed=speed;

            // Written before clamping, so the detail log keeps negative and over-limit values.
            if (mAllWriter!=null) {
                mAllWriter.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",mTimeStamp,speed_in,wind_speed,speed,altitude,angle,mspeed,mRollingPower,mDragPower,mElevationPower,mAccelerationPower,mVirtualPower);
            }

            // The published power is kept between zero and the configured maximum.
            if (mVirtualPower<0.0f) mVirtualPower = 0.0f;
            if (mVirtualPower>IpBikeApplication.sMaxVp) mVirtualPower = IpBikeApplication.sMaxVp;

            // Enabled by the bit with value 8 in the bike's general flags.
            if (mZeroCadenceZeroPower&&(cadence==0)) {
                mVirtualPower = 0.0f;
            }
            
            // The broadcast carries the power truncated to whole watts and the slice length as a
            // float.
            if (send_broadcast) {
                
                Intent localIntent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
                localIntent.putExtra("count", 1);
                localIntent.putExtra("time", (float)secs);
                localIntent.putExtra("amount", (int)mVirtualPower);
                localIntent.putExtra("bd_id", 0);

                mCtxt.sendBroadcast(localIntent);
            }
        } else {
            mLastSpeed=speed;
            mInitalised=true;
        }

    }

    // Start a calibration write out file
    public void startCalibration() {
        // Creates a new calibration file for this bike. A non-null mCalWriter is what switches on
        // recording in timeEvent.
        Logger.info("Virtual power startCalibration");
        BufferedOutputStream bos=null;

        mCalFile = IpBikeApplication.GetNewCalibrationFile(".csv","vp_calibration",mBikeId);
        if (mCalFile!=null) {
            try{
                FileOutputStream fos = new FileOutputStream(mCalFile,false);
                bos = new BufferedOutputStream(fos);
                Logger.debug("VirtualPowerGenerator calibration file :{}",mCalFile.getPath());
            }            
            catch(IOException ioe){
                Logger.error("File error :{}",mCalFile.getPath(),ioe);
                AnaliticsWrapper.caughtExceptionHandeler(ioe, "VirtualPowerGenerator", "mCalFile error open", new String[]{"mCalFile.getPath :"+mCalFile.getPath()});
            }
        }

        mCalWriter = null;
        if (bos!=null) {
            mCalWriter = new PrintWriter(bos);
        }

        // These three values set up the skip-then-detect-coasting sequence that timeEvent runs
        // each tick.
        mCalAccelerateCounter=3;
        mCalCoastCheckCounter=2;
        mCalCoastingCounter=0;
    }

    /**
     * @param all_calibration_data  Sampled arrays of speeds that are assumed to be coasting
     * @param from_frac start of the range to use as a fraction of each array
     * @param to_frac end of the range to use as a fraction of each array
     * @param ro rolling resistance factor to evaluate for  
     * @param dr drag factor to evaluate for
     * @return The total of the 'power' values over the range of speeds
     */
    public static double evaluateMultiCoefficents(ArrayList<ArrayList<Float>> all_calibration_data,float from_frac,float to_frac,double ro,double dr) {
        // Sums modelled power over the falling-speed steps of every run longer than 10 samples.
        // For a true coast the real power is zero, so a total near zero means the factors fit; a
        // positive total means they are too high. Each step is treated as one second, because the
        // speed change is used directly as acceleration.
        double total_power = 0.0;
        double t_error_squared = 0.0;
        double error_squared = 0.0;
        int touching = 0;
        
        for (ArrayList<Float> calibration_data :all_calibration_data){
        
            if (calibration_data.size()>10) {            
                // Example: 50 samples with fractions 0.6 and 1.0 give from 30 and to 49; samples
                // 30 to 48 are read, as 18 consecutive pairs.
                int from = (int) (calibration_data.size()*from_frac); 
                int to = (int) (calibration_data.size()*to_frac); 
                to--;
                // When the window collapses, at least one pair is still taken, e.g. fractions 0.0
                // and 0.0 give from 0 and to 1.
                if (to<from+1)to = from+1; // make sure its at least 1 long.           
                Float last_value = calibration_data.get(from++);
                while ((from<to)&&(from<calibration_data.size())) {
                    Float val = calibration_data.get(from++);
                    float delt_speed = val-last_value;
                    // if we are decelerating then its Virtual Power for an actual power of zero
                    if (delt_speed<0.0f) {
                        touching++;
                        float msp = (val+last_value)/2;
                        // Power in watts
                        double force = mWeight*ro*msp*GRAVITY+(0.5*msp*msp*msp*AIR_DENSITY*dr)+((delt_speed)*(mWeight*msp)); 
                        total_power += force;
                        t_error_squared = force*force;
                        error_squared += t_error_squared;
                    }
                    last_value = val;
                }
            }
        }
        if (touching>0) {
            // Left unchanged when no falling step was found, so it can still hold a value from an
            // earlier evaluation.
            sLastErrorSquared=(float)Math.sqrt(error_squared/touching);
        }
        return total_power;
    }
    
    /**
     * Multiplicative search: ro is scaled by 1 minus step times the clipped error until the
     * absolute error is at most 0.05 or the iterations run out. Example: ro 0.005, step 0.005,
     * error 20 gives 0.005*(1-0.1) = 0.0045. The update cannot move ro away from zero, so callers
     * seed it with a non-zero value.
     */
    private static float findMultiRolling(ArrayList<ArrayList<Float>> all_calibration_data,float from,float to,double ro,double dr) {

        double step = 0.005f;
        
        double error = evaluateMultiCoefficents(all_calibration_data,from,to,ro,dr);
        
        // Starting from double the error means the first pass never halves the step.
        double last_error = error*2;
        int itters = MAX_ITTERS;
        
        while ((Math.abs(error)>0.05)&&(--itters>0)) {
            // The step is halved whenever the error grew in size since the previous pass, to damp
            // overshoot.
            if (Math.abs(error)>Math.abs(last_error)) {
                float new_step = (float)(0.5*step);
                Logger.trace("step adjust  error :{} max_itters:{} last error :{} old_step :{} new_step :{}",Math.abs(error),itters,Math.abs(last_error),step,new_step);
                step = new_step;
            }
            last_error = error;
            
           // Clipping to plus or minus 100 caps one update at step*100 of the current value.
           if (Math.abs(error)>100.0f) error = 100.0f*Math.signum(error);
            ro = ro + (ro*step*-(error));
            error = evaluateMultiCoefficents(all_calibration_data,from,to,ro,dr);

        }
        Logger.info("findRolling itters :{} ro :{} error :{} quality :{}",(MAX_ITTERS-itters),(float)ro,(float)error,sLastErrorSquared);
        
        return (float)ro;
    }
    
    /**
     * Same search as findMultiRolling but on dr, with a smaller starting step of 0.001.
     */
    private static float findMultiDrag(ArrayList<ArrayList<Float>> all_calibration_data,float from,float to,double ro,double dr) {

        double step = 0.001f;
        
        double error = evaluateMultiCoefficents(all_calibration_data,from,to,ro,dr);
        
        double last_error = error*2;
        int itters = MAX_ITTERS;
        
        while ((Math.abs(error)>0.05)&&(--itters>0)) {

            if (Math.abs(error)>Math.abs(last_error)) {
                float new_step = (float)(0.5*step);
                Logger.trace("step adjust error :{} last error :{} max_itters:{} old_step :{} new_step :{}",Math.abs(error),Math.abs(last_error),itters,step,new_step);
                step = new_step;
            }
            last_error = error;
            
           if (Math.abs(error)>100.0f) error = 100.0f*Math.signum(error);
            dr = dr + (dr*step*-(error));
            error = evaluateMultiCoefficents(all_calibration_data,from,to,ro,dr);
        }
        Logger.info("findDrag itters :{} dr :{} error :{} quality :{}",(MAX_ITTERS-itters),(float)dr,(float)error,sLastErrorSquared);
        
        return (float)dr;
    }    
    
    /**
     * Over 10 recorded samples, the file becomes the application's calibration file and is
     * analysed, with a completion broadcast. With 10 or fewer it is deleted and a failure
     * broadcast is sent.
     */
    public void endCalibration() {
        
        if (mCalWriter!=null) {
            mCalWriter.close();
        }
        
        Logger.info("Virtual power endCalibration file count :{}",mCalCoastingCounter);

        if (mCalCoastingCounter>10) {
            if (mCalFile!=null) {
                IpBikeApplication.sCalFile = mCalFile;
                workOutMultiCallibration(mCalFile, mCtxt,true);
            }
        } else {
            if (mCalFile!=null) {
                // just delete calibration_data
                mCalFile.delete();
            }
            Intent localIntent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
            localIntent.putExtra("result", false);
            localIntent.putExtra("result_code", (short)0);
            localIntent.putExtra("bd_id", 0);
            mCtxt.sendBroadcast(localIntent);            
        }

        // Clearing the writer stops timeEvent from recording any more calibration samples.
        mCalFile = null;
        mCalWriter = null;
    }
    // Load the calibration file and do analysis
    public static void workOutMultiCallibration(File cal_file,Context ctxt,boolean send_complete) {
        float dr = 0.0f;
        float ro = 0.0f;
        ArrayList<ArrayList<Float>> all_calibration_data = loadCalibrationDataFiles(cal_file);
        
        int file_count = all_calibration_data.size();
        
        Logger.info("workOutMultiCallibration file count :{}",file_count);

        if (file_count>0) {
            // start from the bike's own factors if they are set
            
            if (mRollingFactor==0.0f) {
                // Zero factors fall back to non-zero seeds, which the multiplicative searches need
                // in order to move.
                ro = 0.005f;
            } else {
                ro = mRollingFactor;
            }

            if (mDragFactor==0.0f) {
                dr = 0.4f;
            } else {
                dr = mDragFactor;
            }
            
            
            // Rolling is fitted on the later part of each run and drag on the earlier part. The
            // windows widen by 0.1 per round, and both factors get a final pass over the whole
            // run.
            ro = findMultiRolling(all_calibration_data,0.6f,1.0f,ro,dr);
            dr = findMultiDrag(all_calibration_data,0.0f,0.4f,ro,dr);
            ro = findMultiRolling(all_calibration_data,0.5f,1.0f,ro,dr);
            dr = findMultiDrag(all_calibration_data,0.0f,0.5f,ro,dr);
            ro = findMultiRolling(all_calibration_data,0.4f,1.0f,ro,dr);
            dr = findMultiDrag(all_calibration_data,0.0f,0.6f,ro,dr);
            ro = findMultiRolling(all_calibration_data,0.3f,1.0f,ro,dr);
            dr = findMultiDrag(all_calibration_data,0.0f,0.7f,ro,dr);
            ro = findMultiRolling(all_calibration_data,0.2f,1.0f,ro,dr);
            dr = findMultiDrag(all_calibration_data,0.0f,0.8f,ro,dr);
            ro = findMultiRolling(all_calibration_data,0.1f,1.0f,ro,dr);
            dr = findMultiDrag(all_calibration_data,0.0f,0.9f,ro,dr);
            
            ro = findMultiRolling(all_calibration_data,0.0f,1.0f,ro,dr);
            dr = findMultiDrag(all_calibration_data,0.0f,1.0f,ro,dr);
            Logger.info("workMultiOutCallibration ro :{} dr :{} quality :{}",ro,dr,sLastErrorSquared);
            // The fitted values are only stored in the calibration fields; the live model factors
            // are not changed.
            mCalRollingFactor = ro;
            mCalDragFactor = dr;
            if (send_complete) {
                Intent localIntent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
                localIntent.putExtra("result", true);
                // The RMS quality figure is truncated to a short for the result code.
                localIntent.putExtra("result_code", (short)sLastErrorSquared);
                localIntent.putExtra("bd_id", 0);
                ctxt.sendBroadcast(localIntent);
            }
        } else {
            if (send_complete) {
                Intent localIntent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
                localIntent.putExtra("result", false);
                localIntent.putExtra("result_code", (short)0);
                localIntent.putExtra("bd_id", 0);
                ctxt.sendBroadcast(localIntent);            
            }
        }

    }
    
    /**
     * For a directory, every non-directory entry whose name contains ".csv" is loaded; otherwise
     * the file itself is. Files that give no data are skipped, so the list can be empty.
     */
    private static ArrayList<ArrayList<Float>> loadCalibrationDataFiles(File cal_file) {
        ArrayList<ArrayList<Float>> results = new ArrayList<ArrayList<Float>>();
        if (cal_file.isDirectory()) {
            if (cal_file.exists()) {
                
                String[] names = cal_file.list();
                for (int j=0;j<names.length;j++) {
                    File test_file = new File(cal_file.getPath()+"/"+names[j]);
                    if (test_file.exists()&&(!test_file.isDirectory())&&(names[j].contains(".csv"))) {
                        ArrayList<Float> calibration_data = loadCalibrationData(test_file);
                        if (calibration_data!=null) {
                            results.add(calibration_data);
                            Logger.info("loadCalibrationDataFiles loaded :{} size :{}" ,test_file.getName(),calibration_data.size());
                        }
                    }
                }
            }
        } else {
            ArrayList<Float> calibration_data = loadCalibrationData(cal_file);
            if (calibration_data!=null) {
                results.add(calibration_data);
            }
        }
        return results;
    }
    
    // load the calibration data from file if possible
    public static ArrayList<Float> loadCalibrationData(File theFile){
        ArrayList<Float> results = new ArrayList<Float>(100);
        String str_line = null;
        FileInputStream thisStream;
        BufferedReader in = null;

        if (theFile!=null) {
            try {
                thisStream = new FileInputStream(theFile);
                in = new BufferedReader(new InputStreamReader(thisStream),2048);
                boolean eof = false;
                while (!eof){
                    try {
                        str_line = in.readLine();
                    }
                    catch (EOFException ex) {
                        eof = true;
                    }
                    if (str_line!=null) {
                        // Float.valueOf throws on a blank or non-numeric line. The catch lies
                        // outside the loop, so every later line is dropped.
                        results.add(Float.valueOf(str_line));
                    } else {
                        eof = true;
                    }
                }
            } catch (NumberFormatException ex) {
                Logger.warn("loadCalibrationData csv NumberFormatException line :{}" ,str_line);            
            } catch (IOException ex) {
                Logger.warn("loadCalibrationData .csv error :",ex);
            }
            finally
            {
                if (in!=null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        Logger.warn("loadCalibrationData File close error csv :",ex);
                    }
                }
            }
        }
        if (results.size()==0) {
            Logger.warn("loadCalibrationData File no data. :{}" ,theFile!=null?theFile.getAbsolutePath():null);
            results = null;
        }
        return results;
    }


    /**
     * Reloads only when the id changes, and each column is read in its own try, so a failed read
     * keeps that field's default.
     */
    public void setBikeId(int id){
        if (id!=mBikeId) {
            mBikeId = id;
            Logger.debug("setBikeId from id :{}",id);
            Uri theBike = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, id);
            String[] projection = new String[] { 
                    "bike_weight", 
                    "rolling_factor",
                    "drag_factor",
                    "callorific_efficentcy",
                    "fake_power_mode",
                    "general_flags",
                    "gps_only",
                    "speed_id",
                    "sc_id"
            };
            Cursor theCursor = mCtxt.getContentResolver().query(theBike,projection,null,null,null);
            if (theCursor != null) {
                if (theCursor.moveToFirst()) {
                    // Defaults to 10 kg if the column cannot be read; total mass is rider plus
                    // bike, and the bike weight is also published to the application.
                    float theWeight = 10.0f;
                    try {
                        theWeight = theCursor.getFloat(0);
                    }
                    catch (Exception ex) {
                    }
                    mWeight = IpBikeApplication.sRiderWeight+theWeight;
                    IpBikeApplication.sBikeWeight = theWeight;
                    
                    mRollingFactor = 0.005f;
                    try {
                        mRollingFactor = theCursor.getFloat(1);
                    }
                    catch (Exception ex) {
                    }
                    mDragFactor = 0.36f;
                    try {
                        mDragFactor = theCursor.getFloat(2);
                    }
                    catch (Exception ex) {
                    }
                    float callorific_efficentcy = 22.0f;
                    try {
                        callorific_efficentcy = theCursor.getFloat(3);
                    }
                    catch (Exception ex) {
                    }
                    // Efficiencies of 1 or less are treated as unset; e.g. 22 gives a multiplier
                    // of 100/22, about 4.55.
                    if (callorific_efficentcy<=1.0f) callorific_efficentcy = 22.0f;
                    mCalloriesFactor = 100.0f/callorific_efficentcy;
                    
                    mVpStyle=0;
                    try {
                        mVpStyle = theCursor.getInt(4);
                    }
                    catch (Exception ex) {
                    }

                    int general_flags=0;
                    try {
                        general_flags = theCursor.getInt(5);
                    }
                    catch (Exception ex) {
                    }
                    mZeroCadenceZeroPower=(general_flags&8)==8;
                    // Filtering stays on unless the bike has a speed or speed-cadence sensor id
                    // and is not marked GPS only; if these columns cannot be read, it stays on.
                    mFilterSpeed = true;
                    try {
                        boolean gps_only = theCursor.getInt(6)==1;
                        int speed_id = theCursor.getInt(7);
                        int sc_id = theCursor.getInt(8);
                        if ((speed_id|sc_id)==0) gps_only = true;
                        if (!gps_only) {
                            mFilterSpeed = false;
                        }
                    }
                    catch (Exception ex) {
                    }
                    
                    if (!IpBikeApplication.sReplayQuiet) {
                        Logger.info("VirtualPowerGenerator setBikeId: {} mWeight :{} mRollingFactor :{} mDragFactor :{} \nmCalloriesFactor :{} mVpStyle :{} mZeroCadenceZeroPower :{} GenerateVp :{} MaxVp :{} mFilterSpeed :{}",
                                mBikeId,mWeight,mRollingFactor,mDragFactor,mCalloriesFactor,mVpStyle,mZeroCadenceZeroPower,IpBikeApplication.sGenerateVp,IpBikeApplication.sMaxVp,mFilterSpeed);
                    }
                }
                theCursor.close();
            }
        } else {
            Logger.debug("VirtualPowerGenerator setBikeId: {} same as before.",mBikeId );
        }
        
        // Runs even when the id is unchanged, so style 9 always gets a drag factor computed from
        // rider height and weight instead of the stored one.
        if (mVpStyle==9) {
            mDragFactor = (float) (0.2025d*Math.pow(IpBikeApplication.sRiderHeight, 0.725d)*Math.pow(IpBikeApplication.sRiderWeight, 0.425d)*0.266d*0.9d);
            if (!IpBikeApplication.sReplayQuiet) {
                Logger.info("GOVSS style setting drag number to :{}",mDragFactor);
            }
        }

        // Each call restores the full error log budget.
        mErrorLogCoun = MAX_ERROR_LOGS;
    }    
    
    public boolean isGovss() {
        return mVpStyle==9;
    }
    
    /**
     * Returns the value after clamping and the zero-cadence rule from the latest timeEvent.
     */
    public float getVirtualPower() {
        return mVirtualPower;
    }    
}
