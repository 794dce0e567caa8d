package com.welmelio.routematch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A route loaded from an .ipp file. Each record passes the corruption checks and patches in
 * checkAndAdd, then reverseCheck back-fills blank fields.
 */
public class IppRoute implements RouteData {



	private static final Logger Logger = LoggerFactory.getLogger(IppRoute.class);

	static final private int MAX_DIFF = 10000;
	static final private int MAX_ADIFF = 100;

	ArrayList<RouteRecordItem> mRecords;
    RouteRecordItem mLastRecord;
    RouteRecordItem mLastBadRecord;
	int mRecordCount;
	long mIppTimestamp;
    int mBadCount;
    int mLastTime;
    int mLastDistance;
    boolean mLoading;
    public boolean mBadFile;

    /**
     * Minimum latitude seen.
     */
    public int mMinLat;
    /**
     * Maximum latitude seen.
     */
    public int mMaxLat;
    /**
     * Minimum longitude seen.
     */
    public int mMinLon;
    /**
     * Maximum longitude seen.
     */
    public int mMaxLon;

    public static final float MIN_TEMP = -50.0f;
    public static final float MAX_TEMP = 100.0f;




    public IppRoute() {
    	reset();
    }

    public IppRoute(File file) {
    	reset();
		if (file.exists()) {
			loadFromFile(file);
			reverseCheck();
		} else {
			Logger.error("IppActivity trying to create from file that is not there.");
			mBadFile = true;
		}
    }

    /**
     * reset all class members to defaults.
     *
     */
    private void reset() {
        mRecords = null;
        mLastRecord = null;
        mRecordCount = 0;
        // The bounds start inverted, so any real coordinate replaces them.
        mMinLat = Integer.MAX_VALUE;
        mMaxLat = Integer.MIN_VALUE;
        mMinLon = Integer.MAX_VALUE;
        mMaxLon = Integer.MIN_VALUE;
        mLoading = false;
        mBadFile = false;
        mBadCount = 0;
        mLastTime = 0;
        // -1 means no anchor is set yet for patching backward distances.
        mLastDistance = -1;
        mIppTimestamp = 0;
    }
    /**
     * Check the file name and pass it off to the relivent data loading function.
     *
     * @param file the file to try and load.
     */
    private void loadFromFile(File file) {

	    if (file!= null) {
	    	String name = file.getName();
	    	mBadCount=0;
	    	// This is a substring match, so names such as "x.ipp.bak" also qualify.
	    	if (name.contains(".fit") || name.contains(".FIT")) {
	    		// fit files are not loaded here.
	    	} else if (name.contains(".ipp") || name.contains(".IPP")) {
	    		loadFromIppFile(file);
	    	} else {
	    		mBadFile = false;
	    		Logger.error("IppActivity unrecognised file type for {}",name);
	    	}
	    }
	}
    /**
     * Load the whole ipp file.
     */
    private void loadFromIppFile(File file) {
        DataInputStream input = null;
        mLoading = true;
        try {
			FileInputStream fis = new FileInputStream(file);
			long tracklength = fis.getChannel().size();
			input = new DataInputStream(new BufferedInputStream(fis,8 * 1024));

			int version = RouteRecordItem.readIppHeaderVersion(input);

			if (version> 0) {
				int headSize = RouteRecordItem.getIppHeaderSize(version);
				int recordlength = RouteRecordItem.getIppRecordSize(version);
				// The record count is derived from the file size. For example 1000 bytes, a
				// 40-byte header and 24-byte records give 40, with any remainder ignored. It sets
				// the list capacity and the early-stop test below.
				int records = (int)((tracklength - headSize) / recordlength);

				mRecords = new ArrayList<RouteRecordItem>(records);

				Logger.info("IppActivity loadDataFile size :{} Version :{} records :{} extra length :{} record length :{}",tracklength,version,records,headSize,recordlength);

				// A header longer than 4 bytes carries a timestamp after the version.
				if (headSize > 4) {
					mIppTimestamp = RouteRecordItem.readIppHeaderTimeStamp(input);
				}

				boolean ok = true;
				RouteRecordItem record=null;
				mRecordCount = 0;
				// Reading stops at the first failed read. Only a stop before the expected record
				// count marks the file bad.
				while(ok) {
					record = new RouteRecordItem();
					ok = record.initFromIppStream(input,version);

					if (ok) {
						if (checkAndAdd(record)) {
							if ((mRecordCount & 0x3ff) == 0) {
								Logger.info("{}: {}",mRecordCount,record.toString());
							}
							mRecordCount++;
						}
					} else {
						if (mRecordCount < records) {
							Logger.error("Ipp read bad at record count {}",mRecordCount);
							mBadFile = true;
						}
					}
				}
				Logger.debug("IppActivity loadFromIppFile record count :{}",mRecordCount);
			} else {
				Logger.error("IppActivity File bad version code :{} name :{}",version,file.getName());
				mBadFile = true;
			}
			if (mLastRecord != null)
				Logger.trace("final rec :{} : {}",mRecordCount , mLastRecord.toString());
		} catch (FileNotFoundException e) {
			mBadFile = true;
			Logger.error("IppActivity File not found error :{}",file.getName(),e);
		} catch (IOException e) {
			mBadFile = true;
			Logger.error("TripPlotHelper File error :{}",file.getName(),e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				Logger.error("IppActivity File close error :{}",file.getName(),e);
			}
		}

		if (mRecords != null) {
			mRecords.trimToSize();
			mRecordCount = mRecords.size();
		} else {
			mRecordCount = 0;
		}
        Logger.info("Loaded :{} Records :{} Bad records :{}", file.getName(), mRecordCount, mBadCount);

        if (mBadFile)
        {
        	hexdumpFile(file);
        }
        mLoading = false;
    }
    /**
     * Meant to make a hex dump of the input file. No output file is set, so for an existing
     * input this ends in a NullPointerException.
     * @param input  the input file to do the hex dump off
     */
    public void hexdumpFile(File input) {
    	if ((input != null) && input.exists() )
    	{
    		String outputName = input.getName().replace(".ipp", "_hexdump.txt");
    		File output = null;
    		output.getName();
    	}
    }

    public long getIppTimestamp() {
    	return mIppTimestamp;
    }

    /**
	 * Check data point is valid and add it.
	 * <p>
	 * Does some basic corruption checks.
	 */
	public boolean checkAndAdd(RouteRecordItem record) {

		if (mLastRecord != null) {

			// The speed and timestamp range checks run only after a gap of more than 60.
			if (( record.getTimeStamp() - mLastRecord.getTimeStamp() ) > 60) {
	        	// Once mBadCount reaches 100, logging stops but the patching goes on.
	        	if (mBadCount < 100) {
		        	Logger.info("load discontinuity count :{} Time :{} Old time: {}",mRecordCount,record.getTimeStamp(),mLastRecord.getTimeStamp());
	        	}

				if ((record.mSpeed < 0)
						|| (record.mSpeed > 1000)
						|| (record.getTimeStamp() < 0)
						|| (record.getTimeStamp() > 604800)) {
		        	if (mBadCount < 100) {
			        	Logger.warn("Bad data ignoring load count :{} \n record :{}",mRecordCount,record.toString());
		        	}
		        	mBadCount++;
		        	return false;
		        }
			}

			// A distance jump is counted but the record is still kept.
			if ((( record.mDistance- mLastRecord.mDistance ) > 1000) && ( mBadCount < 100)) {
	            	Logger.info("load discontinuity count :{} mDistance :{} Old mDistance: {}",mRecordCount,record.mDistance,mLastRecord.mDistance);
	            	mBadCount++;
			}

			if (quickDistanceBad(record,mLastRecord)) {
				// we have bad co-ordinates.
				if ((record.mLat == 0) && (record.mLon == 0)) {
					// we got bad position switch data to the last good one.
					record.mLat = mLastRecord.mLat;
					record.mLon = mLastRecord.mLon;
				if ( mBadCount< 100)
					Logger.info("Patching this 0, 0 position to the last good position.");
				} else if ( (mLastRecord.mLat != 0) || (mLastRecord.mLon != 0)) {

					// The first far-off position is held in mLastBadRecord and dropped. A later
					// record is kept only when it lies close to that held record, so two
					// consistent jumps are taken as real movement.
					if (( mBadCount++ == 0)||(mLastBadRecord == null)) {
						mLastBadRecord= record;
	                        return false;
					}

					if (quickDistanceBad(record,mLastBadRecord)) {
						mLastBadRecord= record;
	                        return false;
					}
				} else { // last position was 0,0: back fill earlier 0,0 records with this position.
					// When the previous position was 0,0, every 0,0 record in the whole list takes
					// this position, not only the trailing run.
					int patchCount = 0;
					for(int index = mRecords.size() - 1; index >= 0;index --) {
						RouteRecordItem patchRecord = mRecords.get(index);
						if ((patchRecord.mLat == 0) && (patchRecord.mLon == 0)) {
							patchCount++;
							patchRecord.mLat = record.mLat;
							patchRecord.mLon = record.mLon;
						}
					}
					Logger.error("IppAvtivity loading found and patched :{} 0,0 position records",patchCount);
				}
			}

	        // A jump of more than MAX_ADIFF either way counts as an altitude discontinuity. An
	        // altitude of 0 copies the previous altitude; other values use the same
	        // hold-and-confirm rule as positions.
	        if (record.mAltitude-mLastRecord.mAltitude > MAX_ADIFF || (record.mAltitude-mLastRecord.mAltitude) < -MAX_ADIFF ) {
	        	if (mBadCount<100)
	        		Logger.info("altitude discontinuity ADiff :{}\n  new :{}\n  old :{}",record.mAltitude-mLastRecord.mAltitude,record.toString(),mLastRecord.toString());
	        	if (record.mAltitude == 0) {
	        		record.mAltitude = mLastRecord.mAltitude;
	        	} else {
			        if (((mBadCount++) == 0) || (mLastBadRecord == null)){
			            mLastBadRecord= record;
	        			return false;
			        }

			        if (((mLastBadRecord.mAltitude- record.mAltitude) > MAX_ADIFF) || ((mLastBadRecord.mAltitude- record.mAltitude) < -MAX_ADIFF))  {
			            mLastBadRecord= record;
	        			return false;
			        }
	        	}
	        }

	        // patch time that goes backwards.
	        if (record.getTimeStamp() < mLastRecord.getTimeStamp()) {
	        	if (mBadCount<100)
	        		Logger.info("IppActivity time order issue \n  new  :{} \n  old :{}",record.toString(),mLastRecord.toString());
	        	mBadCount++;
	        	// we need to try and patch time that attempts to dive back.
	            if (mLastTime == 0) {
	            	mLastTime = record.getTimeStamp() -1;
	            }
	            int fix = mLastRecord.getTimeStamp();
	            fix += ( record.getTimeStamp() - mLastTime);
	            record.setTimeStamp(fix);
	        }
	        if (record.getDistance() < mLastRecord.getDistance()) {
	        	if (mBadCount<100)
	        		Logger.info("IppActivity distance order issue \n  new  :{} \n  old :{}",record.toString(),mLastRecord.toString());
	        	mBadCount++;
	        	// we need to try and patch distance that attempts to dive back.
	            if (mLastDistance < 0) {
	            	mLastDistance = record.getDistance();
	            }
	            int localDistance = record.getDistance();
	            int fix = mLastRecord.getDistance();
	            fix += ( record.getDistance() - mLastDistance);
	            record.setDistance(fix);
	            mLastDistance = localDistance;
	            if (mBadCount<100)
	            	Logger.info("patch  :{} mLastDistance :{}",record.toString(),mLastDistance);

	        }

	    	// negative power: reuse the previous power.
	        if (record.getPower() < 0) {
	        	if (mBadCount<100) {
	        		Logger.info("IppActivity power issue power :{} using :{} timestamp :{}",record.getPower(),mLastRecord.getPower(),record.getTimeStamp());
	        		record.setPower(mLastRecord.getPower());
	        	}
	        	mBadCount++;
	        	// move the timestamp to one second after the previous record.
	        	record.setTimeStamp(mLastRecord.getTimeStamp() +1);

	        }
	        // Out-of-range temperatures copy the previous temperature.
	        if ((mLastRecord.mTemp != record.mTemp) && (record.mTemp < MIN_TEMP)) {
	            record.mTemp = mLastRecord.mTemp;
	        }
		}


		if ((mRecordCount & 0xff) == 0) {
			Logger.trace("rec :{} : {}",mRecordCount,record.toString());
		}
		// The first record has no predecessor, so it is added without any checks. mRecords must
		// already exist, and only loadFromIppFile creates it.
		mRecords.add(record);
		mLastRecord = record;
		return true;
	}
	/**
	 * Used to do a quick rough check for bad location data
	 *
	 * @param newRecord the record to check for bad location data
	 * @param lastGoodRecord the last known good record
	 * @return boolean true if the lat at lon is bad false otherwise.
	 */
	private  boolean quickDistanceBad(RouteRecordItem newRecord, RouteRecordItem lastGoodRecord) {
		if ( newRecord != null && lastGoodRecord != null) {
		    // This sums lat and lon before differencing, so opposite moves cancel. It is a rough
		    // screen, not a distance.
		    int latDif = newRecord.mLat + newRecord.mLon - (lastGoodRecord.mLat + lastGoodRecord.mLon);
		    if  ( (latDif > MAX_DIFF) || (latDif < -MAX_DIFF) ) {
		        return true;
		    }
		    return false;
		}
		Logger.warn("quickDistanceBad past null");
		return false;
	}
    /**
     * Used to do some basic back filling for incomplete values.
     *
     */
    public void reverseCheck() {

		// This walks from the end towards the start, copying from the later record. A fill
		// therefore spreads back through a whole blank run.
		if ((mRecords != null) &&
			(mRecords.size() > 0) )
		{
			RouteRecordItem nextRecord = mRecords.get(mRecords.size() -1 );
			RouteRecordItem currentRecord;

			int reverseCount = 2;
			float lastCad = -1;
			for(int index = mRecords.size() - 2; index >= 0;index --) {
				currentRecord = mRecords.get(index);
				if (currentRecord.mTemp < MIN_TEMP) {
					currentRecord.mTemp = nextRecord.mTemp;
				}
				if (currentRecord.mHr <= 0) {
					currentRecord.mHr = nextRecord.mHr;
				}
				// we use 7 and 31 as out of range for the columns so fix and blanks fill these ranges.
				if (currentRecord.getFrontGear() == 7) {
					currentRecord.setFrontGear(nextRecord.getFrontGear());
				}
				if (currentRecord.getRearGear() == 31) {
					currentRecord.setRearGear(nextRecord.getRearGear());
				}
				// we need fix for damping off
				if (currentRecord.getForkDamping() > 100) {
					currentRecord.setForkDamping(nextRecord.getForkDamping());
					currentRecord.setForkAuto(nextRecord.getForkAuto());
				}
				if (currentRecord.getShockDamping() > 100) {
					currentRecord.setShockDamping(nextRecord.getShockDamping());
					currentRecord.setShockAuto(nextRecord.getShockAuto());
				}

				// before a record with cadence of 1 or less, mark up to two records
				// with the same cadence with the special value 1.
				if ((nextRecord.mCadence <= 1) && (currentRecord.mCadence > 0)) {
					if (lastCad < 0) {
						lastCad = currentRecord.mCadence;
					}
					if ((reverseCount-- > 0) && (lastCad == currentRecord.mCadence)) {
						currentRecord.mCadence = 1;
					}
				} else {
					// restart the cadence check.
					lastCad = -1;
					reverseCount = 2;
				}
				nextRecord = currentRecord;
			}

		}

    }

	@Override
	public int getPointCount() {
		// mRecords is null unless an ipp file got past the version check.
		return mRecords.size();
	}

	@Override
	public int getLat(int point) {
		return mRecords.get(point).mLat;
	}

	@Override
	public int getLon(int point) {
		return mRecords.get(point).mLon;
	}

	@Override
	public boolean isNewLap(int point) {
		return false;
	}

	@Override
	public int getDistanceFromPrevious(int point) {
		// point must be at least 1.
		return mRecords.get(point).mDistance - mRecords.get(point-1).mDistance;
	}

	@Override
	public int getTimeFromPrevious(int point) {
		return mRecords.get(point).mTimeStamp - mRecords.get(point-1).mTimeStamp;
	}



	@Override
	public int getDistanceBetween(int first, int last) {
		return mRecords.get(last).mDistance - mRecords.get(first).mDistance;
	}

	@Override
	public int getTotalDistance() {
		int result = 0;
		if (( mRecords != null) &&
				( mRecords.size() > 0)) {
			result = mRecords.get(mRecords.size() -1 ).mDistance;
		}
		return result;
	}

	@Override
	public int getTotalTime() {
		int result = 0;
		if (( mRecords != null) &&
				( mRecords.size() > 0)) {
			// Total time is the last record's timestamp, not the span from the first record.
			result = mRecords.get(mRecords.size() -1 ).mTimeStamp;
		}
		return result;
	}

}
