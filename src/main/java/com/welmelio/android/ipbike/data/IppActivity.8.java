package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.InclineHelper;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ridedata.IppDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

@SuppressLint("SimpleDateFormat")
public class IppActivity implements IppDataSource
{
    final static Logger logger = LoggerFactory.getLogger(IppActivity.class);

	ArrayList records;
	ArrayList waypoints;

	public boolean modified;
	BikeAccDate mAccDate;

	boolean loading;

	File file;

	boolean hasRadar;

	boolean hasPedalDynamics;

	boolean gotPowerPhase;

	boolean hasPedalCenterOffset;

	boolean gotRiderPosition;

	boolean gotTorqueBarycenter;

	boolean hasRunningDynamics;

	boolean gotStryd;

	boolean hasCoreTemp;

	boolean hasTirePressure;

	boolean indoors;

	/**
	 * Writes one line per record as 32-bit words. It is skipped when the dump file already exists,
	 * so each file name is dumped only once.
	 */
	public void hexdumpFile(final File fi) {
		if( (fi == null) || (!fi.exists()) ){
			return;
		}
		final String tname = fi.getName();

		File t_Hexdump = IpBikeApplication.GetGenericFile("",
				tname.replace(".ipp", "_hexdump.txt"), false,
				"/temp", "ippfile_hexdump.txt", false);

		if ((t_Hexdump != null) && (!t_Hexdump.exists())) {
			PrintWriter ltw = null;
			DataInputStream fis = null;
			BufferedOutputStream bos = null;
			boolean fiOpen = false;
			long fileSize=0;

			try {
				bos = new BufferedOutputStream(new FileOutputStream(t_Hexdump, false), 8192);
				final FileInputStream fin = new FileInputStream(fi);
				fileSize = fin.getChannel().size();
				fis = new DataInputStream(new BufferedInputStream(fin, 8192));
				fiOpen = true;
			} catch (final IOException e) {
				logger.error("hexdumpFile File error :{}", fi.getPath(),e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","hexdumpFile File error open", new String[]{"fi.getPath :"
						+ t_Hexdump.getPath()});
				fiOpen = false;
			}
			if (fiOpen) {
				ltw = new PrintWriter(bos);
			}

			if ((fis != null) && (ltw != null)) {

				try {
					final int version = RecordItem.readIppHeaderVersion(fis);
					if (version > 0) {
						final int extraLength = RecordItem.getIppHeaderSize(version);
						final int recordLength= RecordItem.getIppRecordSize(version);
						// The integer division drops a trailing partial record. A file of 1000
						// bytes with an 8 byte header and 32 byte records reports 31 records.
						final int records = (int) ((fileSize - extraLength) / recordLength);

						logger.info("IppActivity hexdump loadDataFile size :{} Version :{} records :{} extra length :{} record length :{}",
								fileSize, version, records, extraLength,recordLength);

						ltw.printf("Name :'%s' size :%d version :%d records :%d extra length :%d record length :%d\n",
								tname,(int) fileSize, version, records, extraLength,recordLength);
						// Only headers longer than 4 bytes carry a timestamp after the version.
						if (extraLength > 4) {
							final long extraData = RecordItem.readIppHeaderTimeStamp(fis);
							final String extraString = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss").format(extraData);
							ltw.printf("timestamp : %d : %s\n", extraData,extraString);
						}
						// one line per record until the end of the file
						int record = 0;
						// Ends only by an exception. EOFException at end of file is the normal
						// exit and can leave the last line partly written.
						while (true) {

							ltw.printf("%6d ", record++);

							// Reads recordLength rounded up to whole 4 byte words. readInt gives
							// each word in big-endian order.
							for (int wordnum = 0; wordnum < (recordLength); wordnum += 4) {
								final int word = fis.readInt();
								ltw.printf("0x%08x ", word);
							}
							ltw.println();
						}
					}
				} catch (final EOFException e) {
					// end of file ends the dump
				} catch (final IOException e) {
					logger.error("hexdumpFile File error :{}", fi.getPath(),e);
					AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","hexdumpFile File error open", new String[] {
							"fi.getPath :" + t_Hexdump.getPath() });
				} finally {
					try {
						ltw.close();
						fis.close();
					} catch (final IOException e) {
						logger.error("hexdumpFile File error :{}", fi.getPath(),e);
						AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","hexdumpFile File error open", new String[] {
								"fi.getPath :" + t_Hexdump.getPath() });
					}
				}
			} else {
				// Reached when opening failed, so only the streams that did open are closed.
				try {
					if (ltw != null) {
						ltw.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (final IOException e) {
					logger.error("hexdumpFile File error :{}", fi.getPath(),e);
					AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","hexdumpFile File error open", new String[] {
							"fi.getPath :" + t_Hexdump.getPath() });
				}

			}
		} else {
			logger.info("hexdumpFile '{}' all ready exists not trying again.  size {}", t_Hexdump.getName(), t_Hexdump.length());
		}
	}

	RecordItem firstRecord;
	RecordItem lastRecord;
	int recordCount;
	boolean hasPosition;
	boolean hasHeartRate;
	boolean hasCadence;
	boolean isRunning;
	boolean hasSpeed;
	boolean hasGears;
	boolean hasForkDamping;
	boolean hasShockDamping;
	boolean hasPower;
	boolean hasTemperature;
	boolean hasPedalBalance;
	boolean gotMo;

	public IpBikeApplication application;

	private static final String[] runSubtypeKeywords = new String[]{
			"hashing",
			"hills",
			"intervals",
			"orienteering",
			"race",
			"road",
			"snowshoe",
			"speed",
			"stair",
			"track",
			"trail",
			"treadmill"
	};
	private static final String[] bikeTypeKeywords = new String[]{
			"hills",
			"indoors",
			"intervals",
			"mountain",
			"race",
			"road",
			"rollers",
			"spinning",
			"track",
			"trainer"
	};
	private static final String[] hikeSubtypeKeywords = new String[]{
			"geocaching",
			"hiking",
			"nordic",
			"photography",
			"snowshoe",
			"treadmill"
	};
	private static final String[] nonCyclingTypes = new String[]{
			"alpine",
			"nordic",
			"roller",
			"snowboard"
	};
	private static final String[] CARDIO_MACHINE_ACTIVITY_NAMES = new String[]{
			"aerobics",
			"elliptical",
			"plyometrics",
			"rowing machine",
			"spinning",
			"stair climber",
			"stationary bike",
			"strength",
			"stretching",
			"treadmill",
			"yoga"
	};
	private static final String[] cyclingKeywords2 = new String[]{
			"ride",
			"bike",
			"biking",
			"cycle",
			"cycling",
			"Rennrad fahren",
			"ciclismo",		//Spanish/Catalan
			"\u587e\u621a\u9069\u5143",
			"bicicleta de estrada",			//Portuguese/Brazilian
			"\u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434", 			//Russian
			"V\u00e9lo route"			//French

	};

	/**
	 * Replaces any loaded records with an empty list.
	 */
	public void initForLive() {
		records = new ArrayList<>(100);

	}

	public boolean isGotCadence() {
		return hasCadence;
	}

	public boolean isGotCoreTemp() {
		return hasCoreTemp;
	}

	public boolean isGotCyclingDynamics() {
		return hasPedalDynamics;
	}

	public boolean isGotFork() {
		return hasForkDamping;
	}

	public boolean isGotHr() {
		return hasHeartRate;
	}

	public boolean isGotLocations() {
		return hasPosition;
	}

	public boolean isGotMo() {
		return gotMo;
	}

	public boolean isGotPb() {
		return hasPedalBalance;
	}

	public boolean isGotPedalCenterOffset() {
		return hasPedalCenterOffset;
	}

	public boolean isGotPower() {
		return hasPower;
	}

	public boolean isGotPowerPhase() {
		return gotPowerPhase;
	}

	public boolean isGotRadar() {
		return hasRadar;
	}

	public boolean isGotRiderPosition() {
		return gotRiderPosition;
	}

	public boolean isGotRunningCadence() {
		return isRunning;
	}

	public boolean isGotRunningDynamics() {
		return hasRunningDynamics;
	}

	public boolean isGotShifting() {
		return hasGears;
	}

	public boolean isGotShock() {
		return hasShockDamping;
	}

	public boolean isGotSpeed() {
		return hasSpeed;
	}

	public boolean isGotStryd() {
		return gotStryd;
	}

	public boolean isGotTemperature() {
		return hasTemperature;
	}

	public boolean isGotTire() {
		return hasTirePressure;
	}

	public boolean isGotTorqueBarycenter() {
		return gotTorqueBarycenter;
	}

	public boolean isIndoors() {
		return indoors;
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	public boolean isNewLap(final int record) {
		// record must be at least 1, since it is compared with the record before it.
		return ((RecordItem) records.get(record)).lapNumber != ((RecordItem) records.get(record - 1)).lapNumber;
	}

	/**
	 * Pairs each waypoint with its nearest record, then reorders waypoints by that record index.
	 * Does nothing unless both lists are non-empty.
	 */
	public void matchRecordsToWaypoints() {
		if ((null != records) && (null != waypoints) && (records.size() > 0) && (waypoints.size() > 0)) {

			// Ten times the route matcher's close threshold. A waypoint whose best distance is not
			// below this counts as unmatched.
			final double threshold = IpRouteMatcher.getCloseThreshold()*10;

			RecordItem currentRecord;
			int currentIndex=0;
			GpxWayPoint currentWaypoint = (GpxWayPoint) waypoints.get(currentIndex);

			GeoPoint recordPoint = null;
			GeoPoint waypointPoint = new GeoPoint(currentWaypoint.latitude,currentWaypoint.longitude);

			// loop to find the closest record to all the way points.
			for (int recordIndex = 0; recordIndex < records.size(); recordIndex++) {
				currentRecord = (RecordItem) records.get(recordIndex);
				recordPoint = new GeoPoint(currentRecord.latitude,currentRecord.longitude);
				double distance = recordPoint.distanceToAsDouble(waypointPoint);
				// Strict-order pass: the current waypoint follows the track while distance keeps
				// falling. It is accepted at the first rise, but only if its best distance is
				// under the threshold.
				if( distance<currentWaypoint.getmDistanceToRoute()){
					// record is closer keep scanning for the closest record.
					currentWaypoint.setmDistanceToRoute(distance);
					currentWaypoint.setmNearestRecordIndex(recordIndex);
				} else {
					// record is further away than the last.
					// is the closest OK ?
					if( (currentWaypoint.getmDistanceToRoute()<threshold)){
						// closest record is close enough.
						// is there another waypoint to try to match ?
						if( ++currentIndex>=waypoints.size()){
							// no more waypoints, waypoint matching done.
							break;
						} else {
							// start finding a closer matching record for this waypoint.
							currentWaypoint = (GpxWayPoint) waypoints.get(currentIndex);
							waypointPoint = new GeoPoint(currentWaypoint.latitude,currentWaypoint.longitude);

							// The new waypoint is seeded with the record that ended the previous
							// one, so two waypoints may share a record index.
							distance = recordPoint.distanceToAsDouble(waypointPoint);
							currentWaypoint.setmDistanceToRoute(distance);
							currentWaypoint.setmNearestRecordIndex(recordIndex);

						}
					}

				}
			}
			int lastMatchedIndex = waypoints.size()-1;
			// A full match leaves currentIndex at size after the break. Ending while still
			// tracking the last waypoint leaves size-1. Both skip the fallback, so only waypoints
			// stuck earlier trigger it.
			if( currentIndex<lastMatchedIndex){
				logger.info("Waypoint to Route match strict order failed at {} of {}",currentIndex, waypoints.size());
				// Have failed to match enough waypoints to record locations.
				// Try just anywhere nearest record.
				for( int wayPointIndex=0 ; wayPointIndex<waypoints.size() ; wayPointIndex++) {
					GpxWayPoint checkWaypoint = (GpxWayPoint) waypoints.get(wayPointIndex);
					// just scan for ones with poor match
					if (checkWaypoint.getmDistanceToRoute() > threshold) {
						// Not good enough try again
						waypointPoint = new GeoPoint(checkWaypoint.latitude, checkWaypoint.longitude);
						// Fallback rescans the whole track for each poor waypoint. It stops at the
						// first rise once the best distance is under the threshold, so a nearer
						// record later on is not looked at.
						for (int recordIndex = 0; recordIndex < records.size(); recordIndex++) {
							currentRecord = (RecordItem) records.get(recordIndex);
							recordPoint = new GeoPoint(currentRecord.latitude, currentRecord.longitude);
							double distance = recordPoint.distanceToAsDouble(waypointPoint);
							if (distance < checkWaypoint.getmDistanceToRoute()) {
								// record is closer keep scanning for the closest record.
								checkWaypoint.setmDistanceToRoute(distance);
								checkWaypoint.setmNearestRecordIndex(recordIndex);
							} else {
								// record is now further away than the last so we have found the best one.
								// is the closest OK ?
								if ((checkWaypoint.getmDistanceToRoute() < threshold)) {
									// closest record is close enough good match
									break;
								}
							}
						}
					}
				}
			}

			ArrayList localWaypoints = (ArrayList) waypoints.clone();
			ArrayList orderedWaypoints = new ArrayList(waypoints.size());
			ArrayList discardedWaypoints = new ArrayList(waypoints.size());
			for( int originalIndex=0; originalIndex<localWaypoints.size() ; originalIndex++) {
				GpxWayPoint checkWaypoint = (GpxWayPoint) waypoints.get(originalIndex);
				logger.info("Order waypoints. orig[{}] {}",originalIndex,checkWaypoint.toString());
				// Matched waypoints are insertion-sorted by record index. Equal indexes go after
				// the ones already placed, so ties keep their original order.
				if( checkWaypoint.getmDistanceToRoute()<threshold){
					// matched close enough

					int match = checkWaypoint.getmNearestRecordIndex();

					boolean done = false;
					for( int orderedIndex=0 ; orderedIndex<orderedWaypoints.size() ; orderedIndex++){
						int orderedWpRecIndex = ((GpxWayPoint)orderedWaypoints.get(orderedIndex)).getmNearestRecordIndex();
						if( match<orderedWpRecIndex){
							logger.info("Order waypoints adding to ordered pos {}",orderedIndex);
							orderedWaypoints.add(orderedIndex,checkWaypoint);
							done = true;
							break;
						}
					}
					if( !done ){
						logger.info("Order waypoints adding to ordered end");
						orderedWaypoints.add(checkWaypoint);
					}
				} else {
					// discard unmatched records.
					checkWaypoint.setmNearestRecordIndex(-1);
					logger.info("Order waypoints adding to distant end");
					discardedWaypoints.add(checkWaypoint);
				}
			}
			waypoints.clear();
			waypoints.addAll(orderedWaypoints);
			waypoints.addAll(discardedWaypoints);
		}
	}

    /**
     * Backs up the file, removes the given components, recalculates the
     * summary from the records and saves the file again.
     */
    public void reScan(boolean[] components) {
        // The backup is taken before components are removed, so it holds the unmodified file.
        // Stats are recomputed after deletion so the saved summary matches the remaining data.
        backupIppFile();
        deleteComponents(components);
        updateStatsOffRecords(true,true);
        saveIppFile(file);
    }

    /**
     * Backs up the file, filters the GPS data and reworks distance and speed
     * from it; only when both succeed are the stats updated and the file saved.
     */
    public void reScanGps(int mode) {
        // The backup is made even when the scan later fails and nothing is saved.
        backupIppFile();
        boolean validscan = true;

        // &= does not short-circuit, so the distance rework runs even when the GPS filter reports
        // failure.
        validscan &= stopFilterGpsData(IpBikeApplication.getNoneActiveSpeedTimeout());

        validscan &= ReWorkDistanceAndSpeedOffGpsData(mode);

        if( validscan ) {
            updateStatsOffRecords(true,true);
            saveIppFile(file);
        } else {
            logger.warn("reScanGps failed");
        }

    }

    /**
     * Recomputes incline and climb rate for every record from a ring of windowSize samples. Needs
     * at least one record, because records.get(0) is read before the loop.
     */
    public void rebaseInclinePostRide() {
        if( records != null){
            int windowSize = IpBikeApplication.inclineWindowSize;
            BCRecord[] bcr = new BCRecord[windowSize];
            int windowPos=0;
            int rewindPos = (windowSize>>1);
            int startPos = -(windowSize>>1);
            int timeUp= 0;
            float altUp=0;
            int climbTime=0;
            for( int i=0 ; i<windowSize ; i++){
                bcr[i] = new BCRecord();
            }
            for( int i=0 ; i<windowSize ; i++){
                bcr[i].clear();
            }
            InclineHelper ih = new InclineHelper(windowSize/2);
            ClimbRateHelper crh = new ClimbRateHelper();
            crh.setMinTime(windowSize/2);

            int mTripOld;
            float mLastUsedAltitude;

            startPos = -rewindPos;

            RecordItem ri = (RecordItem) records.get(0);

            mTripOld = ri.tripDistance;
            mLastUsedAltitude = ri.altitude;

            int writeBackIndex = 0;
            int time = 0;
            for(int i = 0; i < records.size(); i++) {
                ri = (RecordItem) records.get(i);
                float altitude = ri.altitude;
                int tripDistance= ri.tripDistance;

                time++;
                // A sample is taken every third record, or sooner if altitude moved by 0.5 or more
                // or distance grew by more than 16 since the last sample.
                if( (time>=3) || ( Math.abs(altitude-mLastUsedAltitude)>=0.5F )||(tripDistance-mTripOld>16) ){
                    // The slot about to be overwritten is subtracted first, so timeUp, altUp and
                    // climbTime only ever sum the samples held in the ring. timeUp sums distance
                    // deltas, not time.
                    int oldIndex = windowPos;
                    BCRecord oldBcr =  bcr[oldIndex];
                    timeUp-=oldBcr.distance;
                    altUp-=oldBcr.altitude;
                    climbTime-=oldBcr.time;
                    int deltaDist = tripDistance-mTripOld;
                    if( deltaDist < 0) {
                        logger.warn("dist: {} mTripOld:{}",tripDistance,mTripOld);
                    }
                    bcr[windowPos].distance = deltaDist;
                    bcr[windowPos].altitude = altitude-mLastUsedAltitude;
                    bcr[windowPos].time = time;

                    // windowPos moves on after the store and wraps at windowSize.
                    bcr[windowPos++].recordIndex = i;
                    timeUp +=deltaDist;
                    altUp +=(altitude-mLastUsedAltitude);
                    climbTime+=time;
                    if (windowPos==windowSize){
                        windowPos =0;
                    }

                    ih.setInclineFiltered(timeUp, altUp);
                    crh.setClimbRate(climbTime, altUp);

                    // apply incline filtered to all records up to start pos;
                    if( startPos >=0 ){
                        int endIndex = bcr[startPos].recordIndex;
                        while( writeBackIndex<endIndex){
                            // back date
                            RecordItem bdci = (RecordItem) records.get(writeBackIndex++);
                            bdci.setIncline(ih.getInclinePercent());
                            bdci.setClimbRate(crh.getClimbRate());
                        }
                        writeBackIndex = endIndex;
                    }
                    startPos = 0;
                    time = 0;

                    mLastUsedAltitude = ri.altitude;
                    mTripOld = ri.tripDistance;
                }
            }
            // catch up end.
            while( writeBackIndex<records.size()){
                // back date
                RecordItem bdci = (RecordItem) records.get(writeBackIndex++);
                bdci.setIncline(ih.getInclinePercent());
                bdci.setClimbRate(crh.getClimbRate());
            }
        }
    }

    public void refreshRideData() {
        mAccDate.LoadFromUri();
    }

    /**
     * Walks from the end towards the start, so a value filled in from the following record can
     * itself have been filled from a later one. A run of such values therefore takes the first
     * good value after it. The last record is never changed.
     */
    public void reverseCheck() {
        if ((records != null)
                && (records.size() > 0)) {
            RecordItem last = (RecordItem) records
                    .get(records.size() - 1);

            // With a timeout of 5, matches is 4. At most 4 records before a zero-cadence stretch
            // get their repeated cadence replaced.
            int matches = IpBikeApplication.getNoneActiveCadenceTimeout() - 1;
            int matchCount = matches;
            float matchValue = -1.0F;

            // walk backwards, filling missing values from the following record
            for (int record = records.size() - 2; record >= 0; record--) {
                RecordItem ri = (RecordItem) records.get(record);
                if (ri.temperature < -50.0F) {
                    ri.temperature = last.temperature;
                }
                if (ri.heartRate <= 0) {
                    ri.heartRate = last.heartRate;
                }
                if (ri.getFrontGear() == 7) {
                    ri.setFrontGear(last.getFrontGear());
                }
                if (ri.getRearGear() == 31) {
                    ri.setRearGear(last.getRearGear());
                }
                if (ri.getForkDamping() > 100) {
                    ri.setForkDamping(last.getForkDamping());
                    ri.setForkAuto(last.getForkAuto());
                }
                if (ri.getShockDamping() > 100) {
                    ri.setShockDamping(last.getShockDamping());
                    ri.setShockAuto(last.getShockAuto());
                }
                /**
                 * Any record that does not directly precede a cadence of 1 or less ends the
                 * current run and rearms the count.
                 */
                if (!((last.cadence <= 1.0F)
                        && (ri.cadence > 0.0F))) {
                    // start again looking for a stuck value
                    matchValue = -1.0F;
                    matchCount = matches;
                } else {
                    // the following record has no cadence but this one has,
                    // a value repeated for up to the timeout is stale
                    if (matchValue < 0) {
                        matchValue = ri.cadence;
                    }

                    if ((matchCount-- > 0)
                        && (matchValue == ri.cadence)
                       ) {
                        // Setting 1.0 keeps last.cadence at or below 1.0 for the next step, so the
                        // run continues. Example with matches 3 and cadences 80,80,80,80,0: the
                        // three 80s next to the 0 become 1.0 and the fourth stays 80.
                        ri.cadence = (float) 1.0;
                    }
                }

                last = ri;
            }
        }
    }
}
