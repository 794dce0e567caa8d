/*
 * Holds trip samples for plotting as parallel ring-buffer arrays, one per measured quantity,
 * inside a private line class that the base source keeps in a vector of lines. Records enter
 * through addData, which writes every array at the base's next input slot and then calls
 * postAddData; AddSmallerItem can push averaged pairs into a chained half-size line. Readers such
 * as getX, getY and GetMinMaxY turn a display index into an array slot by adding the base index
 * and wrapping once at the storage size. A shared instance comes from getDynamicData, and each
 * constructor attaches the first line to the shared vector and the source's notifier.
 */
package com.welmelio.android.ipbike.plot;

import com.welmelio.android.ipbike.data.RecordItem;

import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trip data source for the plots. Each line keeps its samples in ring buffers
 * and, when larger than the default size, feeds a half-size line with averaged
 * pairs of samples.
 */
public class TripXYDatasource extends TripXYSource {
    private static final Logger Logger = LoggerFactory.getLogger(TripXYDatasource.class);

	/**
	 * Shared instance created on first request; it is built with the no-argument constructor, so
	 * unlike the sized constructor it does not go through partialClear.
	 */
	private static TripXYDatasource sDynamicData = null;
	
	/**
	 * Creates the instance only when none exists yet; every later call returns that same object.
	 */
	static public TripXYDatasource getDynamicData() {
		if (sDynamicData == null) {
			sDynamicData = new TripXYDatasource();
			
		}
		return sDynamicData;
		
	}

    /**
     * The vector starts with room for one line and grows by one; the single line it holds becomes
     * both mLineToPlot and mFirstLine, and it gets position 0, the shared list and the notifier
     * before the constructor returns.
     */
    public TripXYDatasource() {
        mDataLines = new Vector<XYLine>(1,1);
        mDataLines.add(new XYDataLine());
        mLineToPlot = mDataLines.firstElement();
        mFirstLine = mDataLines.firstElement();
        mFirstLine.SetPosition(0);
        mFirstLine.SetList(mDataLines);
        mFirstLine.SetNotify(notifier);
    }

    /**
     * Passes the size to both the base and the first line, then runs partialClear only after the
     * first line is fully attached, so that call sees a connected line.
     */
    public TripXYDatasource(int size) {
	    super(size);
        mDataLines = new Vector<XYLine>(1,1);
        mDataLines.add(new XYDataLine(size));
        mLineToPlot = mDataLines.firstElement();
        mFirstLine = mDataLines.firstElement();
        mFirstLine.SetPosition(0);
        mFirstLine.SetList(mDataLines);
        mFirstLine.SetNotify(notifier);
        partialClear();
	}

    /**
     * One plot line; slot i of every array together forms one sample, and all arrays share the
     * length mStorageSize.
     */
    private class XYDataLine extends XYLine {
        protected int[] mTime;
        protected float[] mDistance;
        protected float[] mSpeed;
        /**
         * Cadence, heart rate and power are shorts; addData narrows its int arguments with a cast,
         * which keeps only the low 16 bits, so values above 32767 wrap.
         */
        protected short[] mRpm;
        protected short[] mHr;
        protected short[] mPower;
        protected float[] mAltitude;
        protected float[] mRate;
        protected float[] mIncline;
        protected float[] mTemp;
        /**
         * The base constructor runs first and sets mStorageSize, which sizes every array below;
         * this constructor never creates mSmaller.
         */
        public XYDataLine() {
            super();
            mTime = new int[mStorageSize];
            mDistance = new float[mStorageSize];
            mSpeed = new float [mStorageSize];
            mRpm = new short[mStorageSize];
            mHr = new short[mStorageSize];
            mPower = new short[mStorageSize];
            mAltitude = new float[mStorageSize];
            mRate = new float [mStorageSize];
            mIncline = new float [mStorageSize];
            mTemp = new float [mStorageSize];
            clear();
        }

        public XYDataLine(int size) {
            super(size);
            Logger.trace("XYDataLine fixed_size :{}",size);
            mTime = new int[mStorageSize];
            mDistance = new float[mStorageSize];
            mSpeed = new float [mStorageSize];
            mRpm = new short[mStorageSize];
            mHr = new short[mStorageSize];
            mPower = new short[mStorageSize];
            mAltitude = new float[mStorageSize];
            mRate = new float [mStorageSize];
            mIncline = new float [mStorageSize];
            mTemp = new float [mStorageSize];
            clearData();
            // Builds a chain of halving lines: a line four times the default size makes one of
            // twice the default, which makes one of exactly the default, and that one stops
            // because its size is not greater than the default; odd sizes lose one through integer
            // division.
            if (size > TripXYSource.sDefStorageSize ) {
                int smaller_size = size / 2;
                mSmaller = new XYDataLine(smaller_size);
            } else {
                mSmaller = null;
            }
        }

        /**
         * Zeroes the sample arrays only; the ring indices and counts kept by the base are left as
         * they are.
         */
        @Override
        public void clearData() {
            for (int i=0;i < mStorageSize; i++ ) {
                mTime[i] = 0;
                mDistance[i] = 0f;
                mSpeed[i] = 0f;
                mRpm[i] = 0;
                mHr[i] = 0;
                mPower[i] = 0;
                mAltitude[i] = 0f;
                mRate[i] = 0f;
                mIncline[i] = 0f;
                mTemp[i] = 0f;
            }
        }

        @Override
        public Number getX(TripPlotSeries series, int index) {
            if(index >= mStorageSize) {
                throw new IllegalArgumentException();
            }
            // Maps a display index to an array slot with a single wrap, e.g. storage 10, base 8,
            // index 3 gives 11, then slot 1.
            int seach_index = mBaseIndex + index;
            if ( seach_index >= mStorageSize) {
                seach_index -= mStorageSize;
            }
            // The x value is the timestamp when the time axis is selected, otherwise the distance.
            if (mTimeAxis) {
                return mTime[seach_index];
            }else {
                return mDistance[seach_index];
            }
        }

        @Override
        // TODO optimise with less function calls less tests.
        public void GetMinMaxY(TripPlotSeries series, MinMax min_max) {
            // Walks mDisplayCount slots from the base index with a wrap, e.g. storage 10, base 8,
            // count 4 visits 8, 9, 0, 1; each case repeats this walk for its own array.
            int seach_index = mBaseIndex;
            switch(series) {
                case SPEED:
                    for (int i=mDisplayCount-1;i >= 0; i--,seach_index++ ) {
                        if ( seach_index >= mStorageSize) {
                            seach_index -= mStorageSize;
                        }

                        // The bounds only ever widen, so the caller must seed min_max before the
                        // call, and results from several series can be merged into one range.
                        if ( mSpeed[seach_index] < min_max.min ) {
                            min_max.min = mSpeed[seach_index];
                        }
                        if ( mSpeed[seach_index] > min_max.max ) {
                            min_max.max = mSpeed[seach_index];
                        }
                    }
                break;
                case RPM:
                    for (int i=mDisplayCount-1;i >= 0; i--,seach_index++ ) {
                        if ( seach_index >= mStorageSize) {
                            seach_index -= mStorageSize;
                        }
                        if ( mRpm[seach_index] < min_max.min ) {
                            min_max.min = mRpm[seach_index];
                        }
                        if ( mRpm[seach_index] > min_max.max ) {
                            min_max.max = mRpm[seach_index];
                        }
                    }
                    break;
                case HR:
                    for (int i=mDisplayCount-1;i >= 0; i--,seach_index++ ) {
                        if ( seach_index >= mStorageSize) {
                            seach_index -= mStorageSize;
                        }
                        if ( mHr[seach_index] < min_max.min ) {
                            min_max.min = mHr[seach_index];
                        }
                        if ( mHr[seach_index] > min_max.max ) {
                            min_max.max = mHr[seach_index];
                        }
                    }
                    break;
                case POWER:
                    for (int i=mDisplayCount-1;i >= 0; i--,seach_index++ ) {
                        if ( seach_index >= mStorageSize) {
                            seach_index -= mStorageSize;
                        }
                        if ( mPower[seach_index] < min_max.min ) {
                            min_max.min = mPower[seach_index];
                        }
                        if ( mPower[seach_index] > min_max.max ) {
                            min_max.max = mPower[seach_index];
                        }
                    }
                    break;
                case ALTITUDE:
                    for (int i=mDisplayCount-1;i >= 0; i--,seach_index++ ) {
                        if ( seach_index >= mStorageSize) {
                            seach_index -= mStorageSize;
                        }
                        if ( mAltitude[seach_index] < min_max.min ) {
                            min_max.min = mAltitude[seach_index];
                        }
                        if ( mAltitude[seach_index] > min_max.max ) {
                            min_max.max = mAltitude[seach_index];
                        }
                    }
                    break;
                case RATE:
                    for (int i=mDisplayCount-1;i >= 0; i--,seach_index++ ) {
                        if ( seach_index >= mStorageSize) {
                            seach_index -= mStorageSize;
                        }
                        if ( mRate[seach_index] < min_max.min ) {
                            min_max.min = mRate[seach_index];
                        }
                        if ( mRate[seach_index] > min_max.max ) {
                            min_max.max = mRate[seach_index];
                        }
                    }
                    break;
                case INCLINE:
                    for (int i=mDisplayCount-1;i >= 0; i--,seach_index++ ) {
                        if ( seach_index >= mStorageSize) {
                            seach_index -= mStorageSize;
                        }
                        if ( mIncline[seach_index] < min_max.min ) {
                            min_max.min = mIncline[seach_index];
                        }
                        if ( mIncline[seach_index] > min_max.max ) {
                            min_max.max = mIncline[seach_index];
                        }
                    }
                    break;
                case TEMP:
                    for (int i=mDisplayCount-1;i >= 0; i--,seach_index++ ) {
                        if ( seach_index >= mStorageSize) {
                            seach_index -= mStorageSize;
                        }
                        if ( mTemp[seach_index] < min_max.min ) {
                            min_max.min = mTemp[seach_index];
                        }
                        if ( mTemp[seach_index] > min_max.max ) {
                            min_max.max = mTemp[seach_index];
                        }
                    }
                    break;
                // A series without a stored array is rejected here and in getY.
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public Number getY(TripPlotSeries series, int index) {
            if(index >= mStorageSize) {
                throw new IllegalArgumentException();
            }
            // Uses the same single-wrap mapping as getX, so the same display index gives the x and
            // y of one sample.
            int seach_index = mBaseIndex + index;
            if ( seach_index >= mStorageSize) {
                seach_index -= mStorageSize;
            }

            switch (series) {
                case SPEED:
                    return mSpeed[seach_index];
                case RPM:
                    return mRpm[seach_index];
                case HR:
                    return mHr[seach_index];
                case POWER:
                    return mPower[seach_index];
                case ALTITUDE:
                    return mAltitude[seach_index];
                case RATE:
                    return mRate[seach_index];
                case INCLINE:
                    return mIncline[seach_index];
                case TEMP:
                    return mTemp[seach_index];
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * New lines built this way take the no-argument constructor, so they have the default size
         * and no half-size line.
         */
        @Override
        public XYLine newXYLine() {
            return new XYDataLine();
        }

        @Override
        public void addData(RecordItem item) {
            // A single item is stored from the unit-converted getters, the same as a list.
            addData(item.getTimeStamp(),item.getDistanceInUnits(),item.getSpeedInUnits(),item.getCadence(),item.getHr(),item.getPower(),item.getAltitudeInUnits(),item.getClimbRateInUnits(),item.getIncline(),item.getTempInUnits());
        }

        @Override
        public void addData(ArrayList<RecordItem> items) {
            for (int i = 0; i < items.size(); i++) {
                RecordItem item = items.get(i);
                // A list is stored from the unit-converted getters for distance, speed, altitude,
                // climb rate and temperature. The two paths therefore store the same
                // values.
                addData(item.getTimeStamp(), item.getDistanceInUnits(), item.getSpeedInUnits(), item.getCadence(), item.getHr(), item.getPower(), item.getAltitudeInUnits(), item.getClimbRateInUnits(), item.getIncline(), item.getTempInUnits());
            }
        }

        /**
         * Arguments follow the array order; every array is written at the same slot before the
         * follow-up call, so nothing downstream sees a partly written sample.
         */
        public void addData(int time,float distance, float speed, int rpm, int hr, int power, float altitude, float rate, float incline, float temp) {
            mTime[mNextInputPos] = time;
            mDistance[mNextInputPos] = distance;
            mSpeed[mNextInputPos] = speed;
            mRpm[mNextInputPos] = (short) rpm;
            mHr[mNextInputPos] = (short) hr;
            mPower[mNextInputPos] = (short) power;
            mAltitude[mNextInputPos] = altitude;
            mRate[mNextInputPos] = rate;
            mIncline[mNextInputPos] = incline;
            // temperatures below -300 mark a missing reading
            if (temp >= -300) {
                mTemp[mNextInputPos] = temp;
            } else {
                mTemp[mNextInputPos] = 0f;
            }
            // Runs after all ten arrays hold the new sample.
            postAddData();

        }

        // feeds the half-size line with the average of this sample and the next one
        @Override
        void AddSmallerItem(int index) {
            // Cadence, heart rate and power are averaged in int arithmetic and truncate, e.g. 101
            // and 102 give 101; time and distance come only from the first sample of the pair,
            // while the float series keep fractions.
            if ( mSmaller != null ) {
                ((XYDataLine) mSmaller).addData(mTime[index],mDistance[index],(mSpeed[index]+mSpeed[index+1])/2,(mRpm[index]+mRpm[index+1])/2,(mHr[index]+mHr[index+1])/2,
                                 (mPower[index]+mPower[index+1])/2,(mAltitude[index]+mAltitude[index+1])/2,(mRate[index]+mRate[index+1])/2,(mIncline[index]+mIncline[index+1])/2,(mTemp[index]+mTemp[index+1])/2);
            }
        }

        /**
         * Returns the x value, time or distance, of the last displayed sample, e.g. storage 10,
         * base 8, count 4 gives slot 11 wrapped to 1.
         */
        @Override
        public Number getMaxY() {
            int smaple_index = mBaseIndex + mDisplayCount - 1;
            if ( smaple_index >= mStorageSize) {
                smaple_index -= mStorageSize;
            }
            if (mTimeAxis) {
                return mTime[smaple_index];
            }
            return mDistance[smaple_index];
        }

        /**
         * Returns the x value of the oldest displayed sample, at the base index itself, so no wrap
         * is needed.
         */
        @Override
        public Number getMinY() {
            if (mTimeAxis) {
                return mTime[mBaseIndex];
            }
            return mDistance[mBaseIndex];
        }
    }
	
}
