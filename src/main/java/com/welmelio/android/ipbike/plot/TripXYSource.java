package com.welmelio.android.ipbike.plot;

import com.welmelio.android.ipbike.data.RecordItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages a vector of data storage elements, each holding the data of the previous one at half the
 * resolution, and selects which of them is used for plotting.
 */
public abstract class TripXYSource {

    private static final Logger Logger = LoggerFactory.getLogger(TripXYSource.class);

    /**
     * When this bit is set in the SetMode argument, the last (coarsest) line is plotted and each
     * newly created line is followed.
     */
    static final int TRIP_ALL_BIT = 0x10000;
    
    /**
     * used to hide details of min/max info the caller in/out structure.
     */
    public class MinMax {
            public float min;
            public float max;
        }
        
    /**
     * 
     * Describes the different record series values.
     */
    public enum TripPlotSeries {
        SPEED , RPM , HR , POWER , ALTITUDE , RATE , INCLINE , TEMP , WBAL ,
        AIR_SP , WIND_SP , HE_CON , SAT_PER , POWER_BAL , L_TORQ_EFF , R_TORQ_EFF ,
        COM_PED_SMOOTH , L_PED_SMOOTH , R_PED_SMOOTH , FORK_DAMP , SHOCK_DAMP , REAR_GEAR , FRONT_GEAR , COMB_GEAR ,
        BATTERY , SIG_STREN , RADAR_COUNT ,RADAR_DISTANCE, RADAR_SPEED , GPS_ACC , GPS_SAT_COUNT ,
        LSA , LEA , LSPA , LEPA,
        RSA , REA , RSPA , REPA,
        LPCO , RPCO , LT , RT , TB,
        STAND, VERT_OSC,GCT,GCB, ST, VR, SL, 
        WALK, FP, AP,
        LSS, VRLTD, VRGTD,
        CORE_TEMP, SKIN_TEMP, CT_QUALITY, 
        TP_0, TP_1
    }
    
    /**
     * Observable that always marks itself changed before notifying the observers.
     */
    class MyObservable extends Observable {
        /**
         * Observable only notifies after setChanged, so every call reaches the observers.
         */
        public void notifyObservers()
        {
            this.setChanged();
            super.notifyObservers();
         }
    }
     
    /**
     * XYLine The common interface to a data element
     * 
     */
    protected abstract class XYLine {
        
        /**
         * The maximum number of items.
         */
        protected int mStorageSize = sDefStorageSize;
        /**
         * The next place to add items to.
         */
        protected int mNextInputPos = 0;
        /**
         * Set once the buffer has wrapped and the smaller line exists.
         */
        protected boolean mHasWrapped = false;
        /**
         * This element's position in the chain of unwrapping elements.
         * 
         */
        protected int mPosition = -1;
        /**
         * The first valid index of the data in the ring buffer.
         */
        protected int mBaseIndex = 0;
        /**
         * The number of data items to display.
         */
        protected int mDisplayCount = sDefStorageSize;
        /**
         * X axis can be time or index. 
         */
        protected boolean mTimeAxis = true;
        
        /**
         * The list of data elements in the chain.
         */
        Vector<XYLine> mDataLinesList = null;
        /**
         * The data item used when this buffer wraps.
         */
        XYLine mSmaller = null;
        /**
         * observers notifier for data available.
         */
        protected MyObservable mNotifier = null;
        /**
         * Is this element item being plotted.
         */
        protected boolean mActive = false;
        
        
        /*
         * Complete implementation plus the mStorageSize storage item for use in over ridden constructors.
         * @param fixed_size The storage size for the item.
         */
        protected XYLine( int fixed_size) {
            Logger.trace("XYDataLine fixed_size :{}", fixed_size);
            mStorageSize = fixed_size;
            mNextInputPos = 0;
            // The line is treated as already wrapped, so postAddData never creates another smaller
            // line for it.
            mHasWrapped = true;
            mPosition = -1;
            // The display count is capped at sDefStorageSize. For example, a 1024 line shows 256
            // points.
            mDisplayCount = sDefStorageSize <= fixed_size ? sDefStorageSize : fixed_size;
            mBaseIndex = 0;
            mTimeAxis = true;
            mDataLinesList = null;
            mSmaller = null;
            mNotifier= null;
            mActive = false;
        }
        
        /*
         * empty implementation for use in over ridden constructors.
         */
        protected XYLine() {
        }
        
        public int getPosition() {
            return mPosition;
        }
        /**
         * This recurses down the chain so every prebuilt smaller line is added to the same vector.
         */
        public void SetList(Vector<XYLine> list) {
            mDataLinesList = list;
            if( mSmaller != null) {
                mDataLinesList.add(mSmaller);
                mSmaller.SetList(list);
            }
        }
        public void SetPosition(int position) {
            mPosition = position;
            if( mSmaller != null) {
                mSmaller.SetPosition(position+1);
            }
        }
        public void SetNotify(MyObservable notifier) {
            mNotifier = notifier;
            if( mSmaller != null) {
                mSmaller.SetNotify(notifier);
            }
        }
        /**
         * Only the line at the plotted position becomes active, and only an active line notifies
         * observers.
         */
        public void SetActive(int getting_active) {
            mActive = getting_active == mPosition;
        }
        public void SetTimeAxis(boolean time) {
            mTimeAxis = time;
        }

        /**
         * Clear the storage maximizing the DisplayCount.
         */
        public void clear() {
            // This also drops the link to the smaller line. Removing it from the vector is left to
            // the owner's clear().
            mDisplayCount = mStorageSize;
            mHasWrapped = false;
            mSmaller = null;
            clearData();
        }

        /**
         * 
         * Clear the data leaving the storage allocated.
         */
        public abstract void clearData();

        /**
         * How many samples to plot.
         * 
         * @return number of values in this series.
         */
        public int getItemCount( TripPlotSeries series) {
            return mDisplayCount;
        }

        /**
         * Pickup the X value of the given point.
         * 
         * @param index
         *            0 based index of the point being requested.
         * @return The X value of the point
         */
        public abstract Number getX(TripPlotSeries series, int index);

        /**
         * Find the minimum and maximum Y values for this data series.
         * 
         * Widens range to cover the Y values of this data series.
         */
        public abstract void GetMinMaxY(TripPlotSeries series, MinMax range);

        /**
         * Pickup the Y value of the given point.
         * 
         * @param index
         *            0 based index of the point being requested.
         * @return The Y value of the point.
         */
        public abstract Number getY(TripPlotSeries series, int index);

        /**
         * Merge the items at index and index + 1 and add the result to the smaller buffer.
         * 
         * @param index
         */
        abstract void AddSmallerItem(int index);

        /**
         * Create an expanding element.
         * @return the XYLine
         */
        public abstract XYLine newXYLine();
        
        /**
         * Append a new entry.
         * @param rec
         */
        public abstract void addData(RecordItem rec);
        
        /**
         * Replaces the whole record list, the list is the new list.
         * size should equal the original fixed_size of the class
         * All smaller versions will be (re)created too.
         * @param recs
         */
        public abstract void addData(ArrayList<RecordItem> recs);
        
        /*
         * The common bits now data has been added to the buffer.
         */
        public void postAddData()
        {
            mNextInputPos++;
            // A merge into the smaller line is triggered on every second record.
            if(( mNextInputPos & 1) == 0) {
                AddSmallerItem(mNextInputPos-2);
            }
            // reset and wrap around see if we need to create next buffer level.
            if( mNextInputPos == mStorageSize) {
                mNextInputPos = 0;
                // This runs only on the first wrap. The new line is positioned, wired to the
                // notifier and added to the vector before it is back-filled.
                if( ! mHasWrapped) {
                    Logger.info("Creating new DataLine :{}",mPosition+1);
                    mSmaller = newXYLine(); 
                    mSmaller.SetTimeAxis(mTimeAxis);
                    mSmaller.SetPosition(mPosition + 1);
                    mSmaller.SetNotify(mNotifier);
                    // It is added to the vector before NewLineAvalible, so SetActive covers the
                    // new line.
                    mDataLinesList.add(mSmaller);
                    mSmaller.SetList(mDataLinesList);
                    // clear() resets the new line's display count and sets its mFirst, so the
                    // first merged item fills its buffer.
                    mSmaller.clear();
                    // Back-fill with the pairs (0,1), (2,3) and so on. For example, 256 records
                    // give 128 merged items. An odd storage size would read past the end.
                    for( int i = 0 ; i < mStorageSize; i+= 2) {
                        AddSmallerItem(i);
                    }
                    mHasWrapped = true;
                    NewLineAvalible(mSmaller);
                }
            }
            // After a wrap, the next write slot holds the oldest item, so display index 0 is
            // always the oldest.
            mBaseIndex = mNextInputPos;
            
            // let the plot know to update.
            if( mActive) {
                // Only the plotted line notifies, so observers redraw once per record.
                mNotifier.notifyObservers();
            }
        }

        /**
         * Move the start of the visible data.
         */
        public void setBaseIndex(int new_base) {
            // Clamped to the last slot.
            if( new_base >= mStorageSize) {
                mBaseIndex = mStorageSize -1;
            } else {
                mBaseIndex = new_base;
            }
        }
        
        /**
         * Define the number of points to display from the base index;
         */
        public void setViewRange(int points) {
            // need to handle wrap around when base is mid buffer
            int temp =  mBaseIndex + points;
            // For example, with size 256, base 200 and 100 points, the count becomes 56, so the
            // view stops at the buffer end instead of wrapping.
            if( temp >= mStorageSize) {
                mDisplayCount = mStorageSize - mBaseIndex;
            } else {
                mDisplayCount = points;
            }
        }
        
        /**
         * Get the largest X value of this series;
         * @return
         */
        public abstract Number getMaxY();
        
        /**
         * Get the smallest X value of this series;
         * @return
         */
        public abstract Number getMinY();
        
    }

    /**
     * The list of data elements.
     */
    protected Vector<XYLine> mDataLines;
    /**
     * The list item we are currently plotting.
     */
    protected XYLine mLineToPlot;
    /**
     * The first item in the list where data is added.
     */
    protected XYLine mFirstLine;
    
    /**
     * Decides what items are used to generate the plot series.
     */
    public enum DataSelect {
        ALL,
        WINDOW,
        SPECIFIC
    };
    protected DataSelect mDataSelect = DataSelect.ALL;
    protected int mDataWindow = 0;
    protected int mDataMin;
    protected int mDataMax;
    protected int mRecordCount = 0;
    /**
     * setRange uses this width to decide how many points are worth plotting.
     */
    protected int mPlotWidth = 240;

    public int getmPlotWidth() {
        return mPlotWidth;
    }
    public void setmPlotWidth(int mPlotWidth) {
        this.mPlotWidth = mPlotWidth;
    }
    /**
     * The field initializer runs before any constructor body, so subclass constructors can hand
     * notifier to their lines.
     */
    protected MyObservable notifier = new MyObservable();
    public void addObserver(Observer o) {
        notifier.addObserver(o);
    }
    public void removeObserver(Observer o) {
        notifier.deleteObserver(o);
    }
    
    /**
     * Create an empty instance.
     */
    public TripXYSource() {
        notifier = new MyObservable();
        mDataSelect = DataSelect.ALL;
        mDataWindow = 0; 
    }

    /**
     * Create an empty instance of the source.
     */
    public TripXYSource(int size) {
        mRecordCount = size;
        notifier = new MyObservable();
        mDataSelect = DataSelect.ALL;
        mDataWindow = 0; 
    }
    
    /**
     * Replaces the whole record list, the list is the new list.
     * size should equal the original fixed_size of the class
     * All smaller versions will be (re)created too.
     * @param recs
     */
    public void addData( ArrayList<RecordItem> recs) {
        mFirstLine.addData(recs);
    }

    /**
     * Append a new entry.
     * @param rec
     */
    public void addData( RecordItem rec) {
        mFirstLine.addData(rec);
    }

    /**
     * Move the start of the visible data - Apply to all traces.
     */
    public void setBaseIndex(int new_base) {
        int to_plot = 2 * new_base;
        for( XYLine line : mDataLines) {
            to_plot /= 2;
            line.setBaseIndex(to_plot);
        }
    }
    
    /**
     * Define the number of points to display from the base index;
     */
    public void setViewRange(int points) {
        // Halved per line in the same way as setBaseIndex. For example, 300 points give 300, 150
        // and 75.
        int to_plot = 2 * points;
        for( XYLine line : mDataLines) {
            to_plot /= 2;
            line.setViewRange(to_plot);
        }
    }
    
    /**
     * Time or Index X axis.
     */
    public void SetTimeAxis( boolean m) {
        for( XYLine line : mDataLines) {
            line.SetTimeAxis( m);
        }
    }
    
    /**
     * Get the number of records.
     * 
     * @return number of records in this source so far.
     */
    public int getItemCount( TripPlotSeries series) {
        return mLineToPlot.getItemCount(series);
    }

    /**
     * Pickup the X value of the given point.
     * 
     * @param index
     *            0 based index of the point being requested.
     * @return The X value of the point
     */
    public Number getX( TripPlotSeries series , int index) {
        return mLineToPlot.getX(series,index);
    }
    
    /*
     * Pickup the Y value of the given point from the plotted line.
     */
    public Number getY( TripPlotSeries series , int index) {
        return mLineToPlot.getY(series,index);
    }

    /**
     * Clear all data, keeping only the first line.
     */
    public void clear() {
        // Only the first line survives. Its clear() also cuts off its smaller chain.
        mDataLines.removeAllElements();
        mDataLines.add(mFirstLine);
        mLineToPlot = mFirstLine;
        mDataMin = 0;
        mDataMax = 0;
        mFirstLine.clear();
        SetActive();
    }
    
    /**
     * Switch back to show the largest buffer only, keeping the data.
     */
    public void partialClear() {
        // The lines and their data stay in the vector; only the plotted line and the active flags
        // change.
        mLineToPlot = mFirstLine;
        mDataMin = 0;
        mDataMax = 0;
        SetActive();
    }

    protected void SetActive() {
        for( XYLine line : mDataLines) {
            line.SetActive(mLineToPlot.getPosition());
        }
    }
    
    /**
     * Pick a newly created line for plotting according to the data select mode.
     */
    protected void NewLineAvalible(XYLine line) {
        // ALL follows every new coarser line, WINDOW follows it only while its position is within
        // the window, and SPECIFIC keeps the current line.
        switch( mDataSelect) {
            case ALL :
                mLineToPlot = line;
                break;
            case WINDOW :
                if( line.getPosition() <= mDataWindow) {
                    mLineToPlot = line;
                }
                break;
            default:
                // do nothing
                break;
        }
        SetActive();
    }
    
    /**
     * Sets what line to use.
     */
    public int SetMode(int mode) {
        Logger.debug("setmode :{}",mode);
        if((mode & TRIP_ALL_BIT) == TRIP_ALL_BIT) {
            // In this branch mDataWindow keeps the raw mode value, bit included, and that value is
            // returned.
            mLineToPlot = mDataLines.lastElement();
            mDataSelect = DataSelect.ALL;
            mDataWindow = mode;
        } else {
            mDataSelect = DataSelect.WINDOW;
            mDataWindow = mode;
            // The upper clamp comes first, so an empty vector gives -1, which the lower clamp
            // raises to 0.
            if( mDataWindow >= mDataLines.size()) {
                mDataWindow = mDataLines.size()-1;
            }
            if( mDataWindow < 0) {
                mDataWindow = 0;
            }
            // This check is false only for an empty vector, where get(0) would throw.
            if( mDataWindow < mDataLines.size()) {
                mLineToPlot = mDataLines.get(mDataWindow);
            }
        }
        SetActive();

        return mDataWindow;
    }

    /**
     * Try and get as many points as possible to actually plot. Too many resampled points are just fill factor
     * @param range 
     */
    public void setRange( int base , int max , float range) {
            setBaseIndex(base);
            int disp_len = max - base;
            setViewRange(disp_len);
            int index = 0;
            // Each halving moves one line coarser. For example, 2000 points, width 240 and range
            // 1.0 give 1000, 500, 250 and 125, so index is 4.
            while( disp_len > (mPlotWidth * range)) {
                index++;
                disp_len /= 2;
            }
            // The first line's flag is set here from the unclamped index; all flags are set below.
            mFirstLine.SetActive(index);
            
            // Clamp to the coarsest line that exists.
            if( index >= mDataLines.size()) {
                index = mDataLines.size() - 1;
            }
            mLineToPlot = mDataLines.get(index);
            SetActive();
    }
    /**
     * Can we give plotting a more resolved plot.
     * @return
     */
    public boolean CanDoMore() {
        // Vector index grows with coarseness, so this is true while a line beyond the window
        // exists.
        return ( mDataWindow < (mDataLines.size()-1));
    }
    
    /**
     * Can we give plotting a less resolved plot.
     * @return
     */
    public boolean CanDoLess() {
        return ( mDataWindow > 0);
    }

    /**
     * The storage size of each cluster of records.
     */
    protected static int sDefStorageSize = 256;
    
    /**
     * Set the default history element size.
     * 
     * @param size
     */
    public static void SetDefStorageSize( int size) {
        // The size is rounded down to even so that buffers split into whole pairs, e.g. 257
        // becomes 256. Only lines created after this call use the new size.
        sDefStorageSize = (size / 2) * 2; // avoid odd size.
        Logger.trace("TripXYSource default StorageSize :{}",sDefStorageSize);
    }
    /**
     * Get the largest X value of the current dataline;
     * @return
     */
    public Number getViewMaxY() {
        return mLineToPlot.getMaxY();
    }
    
    /**
     * Get the smallest X value of the current dataline;
     * @return
     */
    public Number getViewMinY() {
        return mLineToPlot.getMinY();
    }

    /**
     * Find the minimum and maximum Y values for the current dataline.
     * 
     * Widens range to cover the Y values of the current dataline.
     */
    public void GetMinMaxY(TripPlotSeries series, MinMax range) {
        mLineToPlot.GetMinMaxY(series,range);
    }
    
    /**
     * Get the largest X value of this series;
     * @return
     */
    public Number getAbsMaxX() {
        // This is read from the full-resolution first line, whichever line is being plotted.
        return mFirstLine.getMaxY();
    }
    
    /**
     * Get the smallest X value of this series;
     * @return
     */
    public Number getAbsMinX() {
        return mFirstLine.getMinY();
    }
}
