package com.welmelio.android.ipbike.plot;

import com.welmelio.android.ipbike.data.RecordItem;

import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * TripXYRecordsource is a {@link TripXYSource} that keeps {@link RecordItem} entries in a chain of ring buffers,
 * each one holding the data of the previous one at half the resolution.
 * </p>
 */
public class TripXYRecordsource extends TripXYSource {
    /**
     * slf logger.
     */
    private static final Logger Logger = LoggerFactory.getLogger(TripXYRecordsource.class);
    
    /**
     * The live record graph source.
     */
    protected static TripXYRecordsource sDynamicData = null;
    
    /**
     * Get the instance of live record graph source.
     * @return The instance.
     */
    public static TripXYRecordsource getDynamicData() {
        // Created on the first call and shared after that; later calls return the same instance.
        if( sDynamicData == null) {
            sDynamicData = new TripXYRecordsource();
        }
        return sDynamicData;
    }

    /**
     * Create an empty instance.
     */
    public TripXYRecordsource() {
        // Capacity 1, growing by 1, because lines are appended one at a time as each buffer first
        // wraps.
        mDataLines = new Vector<XYLine>(1 , 1);
        mDataLines.add(new XYDataLine() );
        mLineToPlot = mDataLines.firstElement();
        mFirstLine = mDataLines.firstElement();
        mFirstLine.SetPosition(0);
        mFirstLine.SetList(mDataLines);
        mFirstLine.SetNotify(notifier);
        // clear() drops any smaller chain and leaves this single line as the plotted, active line.
        clear();
    }
    
    /**
     * Create an empty instance with a fixed size first line.
     */
    public TripXYRecordsource(int size) {
        super(size);
        mDataLines = new Vector<XYLine>(1 , 1);
        // The first line gets no record storage (do_alloc false). Its smaller lines allocate their
        // own storage, down to sDefStorageSize. Storage for the first line arrives through
        // addData(ArrayList).
        mDataLines.add(new XYDataLine( size , false) );
        mLineToPlot = mDataLines.firstElement();
        mFirstLine = mDataLines.firstElement();
        mFirstLine.SetPosition(0);
        // SetList appends the whole prebuilt smaller chain to the vector in position order, so
        // vector index equals line position.
        mFirstLine.SetList(mDataLines);
        mFirstLine.SetNotify(notifier);
        // partialClear rather than clear, because clear would cut off the prebuilt smaller chain.
        partialClear();
    }
    
    /**
     * Ring buffer of records.
     * Pairs of records are merged and passed on to a smaller line of half the resolution.
     */
    private class XYDataLine extends XYLine {
        /**
         * The storage for the actual base data.
         */
        ArrayList<RecordItem> mRecords = null;
        /**
         * The first record added fills the whole buffer.
         */
        boolean mFirst = true;

        /**
         * Create a base history element.
         */
        private XYDataLine() {
            super();
            mRecords = new ArrayList<RecordItem>( mStorageSize);
            mFirst = true;
            Logger.debug("XYDataLine mStorageSize :{} size :{}",mStorageSize,mRecords.size());
            for( int i = 0 ; i < mStorageSize ; i++) {
                mRecords.add(new RecordItem() );
            }
            clear();
        }

        /**
         * Create a unrolling element.
         */
        private XYDataLine( int fixed_size , boolean do_alloc) {
            // super(fixed_size) marks the line as already wrapped, so postAddData never grows this
            // chain any further.
            super(fixed_size);
            if( do_alloc) {
                mRecords = new ArrayList<RecordItem>( mStorageSize);
                for( int i = 0 ; i < mStorageSize ; i++) {
                    mRecords.add(new RecordItem() );
                }
                clearData();
            }
            // For example, fixed_size 1024 with the default of 256 gives lines of 1024, 512 and
            // 256. 256 is not above the default, so the chain stops there.
            if( fixed_size > sDefStorageSize) {
                mSmaller = new XYDataLine(fixed_size / 2, true);
            } else {
                mSmaller = null;
            }
        }

        /**
         * Clear the storage retaining the storage allocated.
         */
        @Override
        public void clearData() {
            // mRecords is null for the first line of a fixed-size chain until a record list is
            // supplied.
            if( mRecords != null) {
                for( int i = 0 ; i < mStorageSize ; i++) {
                    mRecords.get(i).reset();
                }   
            }
            // The next single record will fill the whole buffer again.
            mFirst = true;
        }
        
        /*
         * X value of the point at index, counted from the base index.
         */
        @Override
        public Number getX(TripPlotSeries series, int index) {
            if( index >= mStorageSize) {
                throw new IllegalArgumentException();
            }
            // Base and index are both below mStorageSize, so a single subtraction is enough to
            // wrap.
            int I = mBaseIndex + index;
            if ( I >= mStorageSize) {
                I -= mStorageSize;
            }
            return mRecords.get(I).getX(mTimeAxis);
        }

        /**
         * Find the minimum and maximum Y values for this data series.
         * 
         * Widens range to cover the Y values of the displayed items.
         */
        @Override
        public synchronized void GetMinMaxY(TripPlotSeries series, MinMax range) {
            // Walk mDisplayCount items starting at the base index, wrapping at the end of the
            // buffer.
            int index = mBaseIndex;
            try {
                for (int i = mDisplayCount - 1; i >= 0; i--) {
                    if( index >= mStorageSize) {
                        index -= mStorageSize;
                    }
                    float y = mRecords.get(index).getSeries(series).floatValue();
                    if (y < range.min) {
                        range.min = y;
                    }
                    if (y > range.max) {
                        range.max = y;
                    }
                    index++;
                }
            } catch( Exception e) {
                Logger.error("GetMinMaxY exception.  Ignoring for now" ,e);
            }
            
        }
        
        /*
         * Y value of the series at index, counted from the base index.
         */
        @Override
        public Number getY(TripPlotSeries series, int index) {
            if( index >= mStorageSize) {
                throw new IllegalArgumentException();
            }
            int I = mBaseIndex + index;
            if( I >= mStorageSize) {
                I -= mStorageSize;
            }
            return mRecords.get(I).getSeries(series);
        }
        
        /**
         * Create an expanding element.
         * @return the XYLine
         */
        @Override
        public XYLine newXYLine() {
            return new XYDataLine();
        }
        
        /**
         * Append a new entry.
         * @param rec
         */
        @Override
        public void addData( RecordItem rec) {
            // The first record goes into every slot as the same object, so slots not yet written
            // plot as that record rather than as reset items. It still counts as written at slot
            // 0.
            if( mFirst) {
                for( int i = 0 ; i < mStorageSize ; i++) {
                    mRecords.set(i, rec);
                }
                mFirst = false;
            } else {            
                mRecords.set(mNextInputPos, rec);
            }
            
            postAddData();
        }

        /**
         * Replaces the whole record list, the list is the new list.
         * size should equal the original fixed_size of the class
         * All smaller versions will be (re)created too.
         * @param recs
         */
        @Override
        public synchronized void addData( ArrayList<RecordItem> recs) {
            // An oversized list is only logged; it is still taken over.
            if( recs.size() > mStorageSize) {
                Logger.warn("addData recs.size() :{} mStorageSize :{}",recs.size(), mStorageSize);
            }
            // The list is taken over, not copied, so later single adds write into it.
            mRecords = recs;
            // One postAddData per record advances the write position and feeds merged pairs into
            // the smaller lines, as if the records had been added one by one.
            for( int i = 0 ; i < mRecords.size() ; i++) {
                postAddData();
            }
            // From now on, single records overwrite slots instead of filling the buffer.
            mFirst = false;
        }

        @Override
        void AddSmallerItem(int index)
        {
            if( mSmaller != null) {
                // Copy first so that merge leaves the stored record unchanged.
                RecordItem to_add = new RecordItem(mRecords.get(index));
                to_add.merge(mRecords.get(index + 1));
                mSmaller.addData(to_add);
            }
        }
        
        /*
         * X value of the last displayed item.
         */
        @Override
        public Number getMaxY() {
            // For example, size 256, base 200 and count 100 give 299, which wraps to 43.
            int I = mBaseIndex + mDisplayCount -1;
            if( I >= mStorageSize) {
                I -= mStorageSize;
        }
        return mRecords.get(I).getX(mTimeAxis);
    }
    
        /*
         * X value of the first displayed item.
         */
        @Override
        public Number getMinY() {
            // The base index is the oldest displayed slot.
            return mRecords.get(mBaseIndex).getX(mTimeAxis);
        }
    }
    
}
