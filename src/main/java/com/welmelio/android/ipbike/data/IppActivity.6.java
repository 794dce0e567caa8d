package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;

import activity.ActivitySource;

import logging.AppLogger;
import logging.AppLoggerFactory;
import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

import textmatch.StringDistance;

@SuppressLint("SimpleDateFormat")
public class IppActivity implements ActivitySource {
    static final AppLogger logger        = AppLoggerFactory.getLogger(IppActivity.class);
    private static final String[] bikeTypeKeywords;
    private static final String[] hikeSubtypeKeywords;
    private static final String[] nonCyclingTypes;
    private static final String[] CARDIO_MACHINE_ACTIVITY_NAMES;
    private static final String[] cyclingKeywords2;
    private static final String[] flexibilityKeywords;
    public IpBikeApplication application;
    BikeAccDate accDate;
    ArrayList records;
    ArrayList waypoints;
    RecordItem firstRecord;
    RecordItem lastRecord;
    int currentLapIndex;
    boolean hasPosition;
    boolean hasAltitudeRange;
    boolean hasHeartRate;
    boolean hasCadence;
    boolean hasPower;
    boolean hasTemperature;
    boolean hasPedalBalance;
    boolean hasRadar;
    boolean hasTorqueEffectiveness;
    boolean hasPedalSmoothness;
    boolean gotMo;
    boolean hasSpeed;
    boolean hasGears;
    boolean hasForkDamping;
    boolean hasShockDamping;
    boolean hasPedalDynamics;
    boolean gotPowerPhase;
    boolean hasPedalCenterOffset;
    boolean gotRiderPosition;
    boolean gotTorqueBarycenter;
    boolean hasRunningDynamics;
    boolean gotStryd;
    boolean hasCoreTemp;
    boolean hasTirePressure;
    boolean isRunning;
    
    boolean isStationary;
    
    public int minLat;
    public int minLon;
    public int maxLat;
    public int maxLon;
    
	public boolean modified;
    int recordCount;
    int badDataCount;
    int autoPauseCount;
    boolean loading;
    long lastTimestamp;
    
    /**
     * Checks one loaded record against the previously accepted record (firstRecord) and patches or
     * drops it. It returns false when the record is dropped or held back, and true once it is
     * stored and becomes the new previous record. Logging of bad data stops after 100 counts so a
     * damaged file cannot flood the log.
     */
    public boolean checkAndAdd(final RecordItem lRecord) {
        if (this.firstRecord != null) {
            if (lRecord.time - this.firstRecord.time > 60) {
            	if (this.badDataCount < 100) IppActivity.logger.info("load discontinuity count :{} Time :{} Old time: {}", this.recordCount, lRecord.time, this.firstRecord.time);
                // After a gap of more than 60 s, a record with negative or over-1000 speed, or a
                // time outside 0..604800 (seven days in seconds), is dropped outright.
                if (lRecord.speed < 0.0f || lRecord.speed > 1000.0f || lRecord.time < 0 || lRecord.time > 604800) {
                	if (this.badDataCount < 100) IppActivity.logger.warn("Bad data ignoring load count :{} \n record :{}", this.recordCount, lRecord.toString());
                    ++this.badDataCount;
                    return false;
                }
            }
            if (lRecord.distance - this.firstRecord.distance > 1000 && this.badDataCount < 100) {
            	IppActivity.logger.info("load discontinuity count :{} mDistance :{} Old mDistance: {}", this.recordCount, lRecord.distance, this.firstRecord.distance);
                ++this.badDataCount;
            }
            if ((this.quickDistanceBad(lRecord, this.firstRecord))) {
            	GeoPoint a =new GeoPoint(firstRecord.lat, firstRecord.lon);
                GeoPoint b =new GeoPoint(lRecord.lat, lRecord.lon);
                final double distance = b.d(a);
                if (this.badDataCount < 100) IppActivity.logger.info("position discontinuity Distance :{}\n  new :{}\n  old :{}", distance, lRecord.toString(), this.firstRecord.toString());
                AnaliticsWrapper.genericError("IppActivity", "checkAndAdd position discontiuity",new String[] {"new :" + lRecord.toString(),"old :" + this.firstRecord.toString(),"count :" + this.recordCount }, 4);

                // A 0,0 fix is treated as no fix and takes the previous position, so it is not
                // counted as a jump.
                if(lRecord.lat == 0 && lRecord.lon == 0) {
                	lRecord.lat=this.firstRecord.lat;
                	lRecord.lon=this.firstRecord.lon;
                	if(this.badDataCount < 100) IppActivity.logger.info("Patching this 0, 0 position to the last good position.");
                
                } else if((this.firstRecord.lat == 0 && this.firstRecord.lon == 0)) {
                	
                	// The previous position was 0, 0.
                	// Patch all earlier 0, 0 records with this position.
                	
                	int bad_count = 0;
                	// Walks the whole list, not just the trailing run, so every 0,0 record stored
                	// so far takes the first real position seen.
                	for (int i= (this.records.size() - 1);i >=0;i--) {
                		RecordItem check = (RecordItem) this.records.get(i);
                		if(check.lat == 0 && check.lon == 0) {
                			bad_count++;
                			check.lat=lRecord.lat;
                        	check.lon=lRecord.lon;
                        }
                		
                	}
                	IppActivity.logger.error("IppAvtivity loading found and patched :{} 0,0 position records", bad_count);
                	AnaliticsWrapper.genericError("IppActivity", "checkAndAdd 0,0 lat long fixup",new String[] {"new :" + lRecord.toString(),"count :" + this.recordCount, "bad_count :"+bad_count }, 4);

                } else {
                	
	                // badDataCount is shared by every check, so only the first bad value of any
	                // kind in a load is held back in lastRecord. After that, a jumping record is
	                // kept only if it lies close to the held-back one, so two records in a row
	                // agreeing on the new place count as a real move.
	                if (this.badDataCount++ == 0) {
	                	// Hold this record back until the next one shows whether it is in bounds.
	                    this.lastRecord = lRecord;
	                    return false;
	                }
	                else {
	                	// Check if next record is in bounds.
	                    if (this.lastRecord == null) {
	                        this.lastRecord = lRecord;
	                        return false;
	                    }
	                    else if ((this.quickDistanceBad(this.lastRecord, lRecord))) {
	                        this.lastRecord = lRecord;
	                        return false;
	                    }
	                }
                }
                
                
            }
            if (lRecord.altitude - this.firstRecord.altitude > 100.0f || lRecord.altitude - this.firstRecord.altitude < -100.0f) {
            	if (this.badDataCount < 100) IppActivity.logger.info("altitude discontinuity ADiff :{}\n  new :{}\n  old :{}", (lRecord.altitude - this.firstRecord.altitude), lRecord.toString(), this.firstRecord.toString());
            	AnaliticsWrapper.genericError("IppActivity", "checkAndAdd Altitude discontiuity",new String[] {"new :" + lRecord.toString(),"old :" + this.firstRecord.toString(),"count :" + this.recordCount }, 4);
                
            	// An altitude of exactly 0 is treated as missing and takes the previous altitude.
            	// Any other jump of more than 100 goes through the same hold-back test as
            	// positions.
            	if(lRecord.altitude != 0.0f) {
            		if (this.badDataCount++ == 0) {
	                	// Hold this record back until the next one shows whether it is in bounds.
	                    this.lastRecord = lRecord;
	                    return false;
	                }
	                else {
	                	// Check if next record is in bounds.
	                    if (this.lastRecord == null) {
	                        this.lastRecord = lRecord;
	                        return false;
	                    }
	                    else if ((this.lastRecord.altitude - lRecord.altitude  > 100.0f) || 
	                    		(this.lastRecord.altitude - lRecord.altitude  < -100.0f)) {
	                        this.lastRecord = lRecord;
	                        return false;
	                    }
	                }
            	} else {
            		lRecord.altitude = this.firstRecord.altitude;
            	}
            }
            if (lRecord.getTimeStamp() < this.firstRecord.getTimeStamp()) {
            	if (this.badDataCount < 100) IppActivity.logger.info("IppActivity time order issue \n  new  :{} \n  old :{}", lRecord.toString(), this.firstRecord.toString());
                ++this.badDataCount;
                // Shift out of order timestamps so they continue after the previous record.
                if (this.autoPauseCount == 0) {
                    // The first out-of-order timestamp sets a base once, as its own time minus
                    // one. For example, a previous time of 5000 and a new time of 100 give a base
                    // of 99, so the record becomes 100 - 99 + 5000 = 5001, just after the previous
                    // record.
                    this.autoPauseCount = lRecord.getTimeStamp() - 1;
                }
                final int autoPauseTime = this.firstRecord.getTimeStamp();
                lRecord.setTimeStamp(lRecord.getTimeStamp() - this.autoPauseCount + autoPauseTime);
            }
            if (lRecord.getDistance() < this.firstRecord.getDistance()) {
            	if (this.badDataCount < 100) IppActivity.logger.info("IppActivity distance order issue \n  new  :{} \n  old :{}", lRecord.toString(), this.firstRecord.toString());
                ++this.badDataCount;
                // A negative currentLapIndex means no distance base is set yet. With a previous
                // distance of 10000 and a raw 50, the base becomes 50 and the record 10000. A
                // following raw 80 then becomes 80 - 50 + 10000 = 10030, which keeps the raw step
                // of 30.
                if (this.currentLapIndex < 0) {
                    this.currentLapIndex = lRecord.getDistance();
                }
                final int ldis = lRecord.getDistance();
                lRecord.setDistance(lRecord.getDistance() - this.currentLapIndex + this.firstRecord.getDistance());
                this.currentLapIndex = ldis;
                if (this.badDataCount < 100) IppActivity.logger.info("patch  :{} mLastDistance :{}", lRecord.toString(), ldis);
            }
            if (lRecord.getPower() < 0 || lRecord.getPower() > 2500) {
                if (this.badDataCount < 100) {
                    IppActivity.logger.info("IppActivity power issue power :{} using :{} timestamp :{}", lRecord.getPower(), this.firstRecord.getPower(), lRecord.time);
                    lRecord.setPower(this.firstRecord.getPower());
                }
                ++this.badDataCount;
                lRecord.setTimeStamp(this.firstRecord.getTimeStamp()+1);
            }
            // Temperatures below -50 mark no reading (deleteComponents writes -999), so the
            // previous value is carried forward.
            if (this.firstRecord.temperature != lRecord.temperature && lRecord.temperature < -50.0f) {
                lRecord.temperature = this.firstRecord.temperature;
            }
        }

        // Traces only every 256th record.
        if ((this.recordCount & 0xFF) == 0x0) {
            IppActivity.logger.trace("rec :{} : {}", this.recordCount, lRecord.toString());
        }
        // With no record list, the checks still run and firstRecord still advances, but nothing is
        // stored.
        if (this.records != null) {
            this.records.add(lRecord);
        }
        this.firstRecord = lRecord;
        return true;
    }
    
    /**
     * Recomputes every "has" flag, the lat/lon bounding box and the altitude range from scratch
     * over all records. With no records the flags stay false and the box stays at its MAX/MIN
     * sentinels.
     */
    void checkGotFields() {
        this.hasPosition = false;
        this.hasAltitudeRange = false;
        this.hasHeartRate = false;
        this.hasCadence = false;
        this.isRunning = false;
        this.hasPower = false;
        this.hasTemperature = false;
        this.hasPedalBalance = false;
        this.hasTorqueEffectiveness = false;
        this.hasPedalSmoothness = false;
        this.gotMo = false;
        this.hasSpeed = false;
        this.hasGears = false;
        this.hasForkDamping = false;
        this.hasShockDamping = false;
        this.hasRadar = false;
        this.hasPedalDynamics = false;
        this.gotPowerPhase = false;
        this.hasPedalCenterOffset = false;
        this.gotRiderPosition = false;
        this.gotTorqueBarycenter = false;
        this.hasRunningDynamics = false;
        this.gotStryd = false;
        this.hasCoreTemp = false;
        this.hasTirePressure = false;
        this.isStationary = false;
        this.minLat = Integer.MAX_VALUE;
        this.maxLat = Integer.MIN_VALUE;
        this.minLon = Integer.MAX_VALUE;
        this.maxLon = Integer.MIN_VALUE;
        if (this.records != null && this.records.size() > 0) {
            final RecordItem firstRecord = (RecordItem)this.records.get(0);
            float highest = -10000.0f;
            float lowest = 10000.0f;
            for (int i = 0; i < this.records.size(); ++i) {
                final RecordItem lRecord = (RecordItem)this.records.get(i);
                // Any position other than 0,0, or any change from the first record, counts as
                // having a position.
                this.hasPosition |= (lRecord.getLat() != 0 || lRecord.getLon() != 0 || lRecord.getLat() != firstRecord.getLat() || lRecord.getLon() != firstRecord.getLon());
                this.hasHeartRate |= (lRecord.getHr() != 0);
                this.hasCadence |= (lRecord.getCadence() != 0);
                this.hasPower |= (lRecord.getPower() != 0);
                this.hasTemperature |= (lRecord.getTemp() >= -50.0f && lRecord.getTemp() <= 100.0f);
                // A pedal balance of 50 is the no-data value, matching what deleteComponents
                // writes.
                this.hasPedalBalance |= (lRecord.getPb() != 50);
                if (this.minLat > lRecord.lat) {
                    this.minLat = lRecord.lat;
                }
                if (this.maxLat < lRecord.lat) {
                    this.maxLat = lRecord.lat;
                }
                if (this.minLon > lRecord.lon) {
                    this.minLon = lRecord.lon;
                }
                if (this.maxLon < lRecord.lon) {
                    this.maxLon = lRecord.lon;
                }
                if (lowest > lRecord.altitude) {
                    lowest = lRecord.altitude;
                }
                if (highest < lRecord.altitude) {
                    highest = lRecord.altitude;
                }
                // -1 marks absent torque effectiveness and pedal smoothness.
                this.hasTorqueEffectiveness |= (lRecord.getLeftTorqueEffectiveness() != -1.0f || lRecord.getRightTorqueEffectiveness() != -1.0f);
                this.hasPedalSmoothness |= (lRecord.getLeftPedalSmoothness() != -1.0f || lRecord.getRightPedalSmoothness() != -1.0f || lRecord.getCombinedPedalSmoothness() != -1.0f);
                this.gotMo |= ((lRecord.getHeCon() > 0.0f && lRecord.getHeCon() < 50.0f) || (lRecord.getSatPercent() > 0.0f && lRecord.getSatPercent() <= 100.0f));
                this.hasSpeed |= lRecord.getSpeed() > 0.0f;
                this.hasGears |= (lRecord.getFrontGear() != 0 || lRecord.getRearGear() != 0);
                this.hasForkDamping |= (lRecord.getForkDamping() != 0);
                this.hasShockDamping |= (lRecord.getShockDamping() != 0);
                this.hasRadar |= (lRecord.getRadarShort() != 0);
                this.hasPedalDynamics |= lRecord.gotCyclingDynamics();
                this.gotPowerPhase |= lRecord.gotPowerPhase();
                this.hasPedalCenterOffset |= lRecord.gotPedalCenterOffset();
                this.gotRiderPosition |= lRecord.gotRiderPosition();
                this.gotTorqueBarycenter |= lRecord.gotTorqueBarycenter();
                this.hasRunningDynamics |= lRecord.gotRunningDynamics();
                this.gotStryd |= lRecord.gotStryd();
                this.hasCoreTemp |= lRecord.gotCoreTemp();
                this.hasTirePressure |= lRecord.gotTirePressure();
            }
            // The altitude only counts as a range when highest minus lowest is more than 20. The
            // ±10000 starting values mean any real altitude replaces them.
            this.hasAltitudeRange = (highest - lowest > 20.0);
            GeoPoint hi =new GeoPoint(this.maxLat, this.maxLon);
            GeoPoint low =new GeoPoint(this.minLat, this.minLon);
            // The activity counts as stationary when the diagonal of the lat/lon bounding box is
            // under 100.
            this.isStationary = (low.d(hi) < 100.0);
        }
        if (this.accDate != null && this.accDate.bikeId > 0) {
            try {
                final Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.BIKES_URI, (long)this.accDate.bikeId);
                // A bike with a foot_pod_id greater than 0 marks the activity as running. Query
                // failures are swallowed, and isRunning stays false.
                final Cursor cursor = this.application.getContentResolver().query(uri, new String[] { "foot_pod_id" }, (String)null, (String[])null, (String)null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getInt(0) > 0) {
                            this.isRunning = true;
                            IppActivity.logger.debug("mRunningCadence True");
                        }
                        cursor.close();
                    }
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getInt(0) > 0) {
                            this.isRunning = true;
                            IppActivity.logger.debug("mRunningCadence True");
                        }
                        cursor.close();
                    }
                }
                catch (Exception e) {
                }
            }
            catch (Exception e2) {
            }
        }
    }
    
    
    /**
     * The choices indices are 0 heart rate, 1 cadence, 2 power and pedal data, 3 temperature, 4
     * altitude. If any entry is true, the array must have at least five entries.
     */
    public void deleteComponents(final boolean[] choices) {
        int i = 0;
        boolean doit = false;
        while (i < choices.length) {
            doit |= choices[i];
            ++i;
        }
        if (doit) {
            for (int j = 0; j < this.records.size(); ++j) {
                final RecordItem lr = (RecordItem)this.records.get(j);
                if (choices[0]) {
                    lr.heartRate = 0;
                    lr.heartRateTime = 0;
					// heartRateEvents is static, so this clears it for every RecordItem, not just
					// this activity.
					RecordItem.heartRateEvents.clear();
                }
                if (choices[1]) {
                    lr.cadence = 0.0f;
                }
                if (choices[2]) {
                    lr.power = 0;
                    lr.pedalBalance = 50;
                    lr.powerFlags = -1;
                    lr.accumulatedPower = 0;
                    lr.leftPowerPhaseStart = 0;
                    lr.leftPowerPhaseEnd = 0;
                    lr.rightPowerPhaseStart = 0;
                    lr.rightPowerPhaseEnd = 0;
                    lr.leftPowerPhasePeakStart = 0;
                    lr.leftPowerPhasePeakEnd = 0;
                    lr.rightPowerPhasePeakStart = 0;
                    lr.rightPowerPhasePeakEnd = 0;
                    lr.leftPedalCenterOffset = 0;
                    lr.rightPedalCenterOffset = 0;
                    lr.riderPosition = 0;
                    lr.torqueBarycenter = 0;
                    lr.powerBalance = 0;
                    lr.cyclingDynamicsValid = false;
                }
                if (choices[3]) {
                    // -999 sits below the -50 limit that checkGotFields and checkAndAdd use, so it
                    // reads as no temperature.
                    lr.temperature = -999.0f;
                }
                if (!choices[4]) {
                    continue;
                }
                lr.altitude = 0.0f;
                lr.incline = 0.0f;
                lr.verticalSpeed = 0.0f;
            }
        }
    }
    
    /**
     * Adds an offset that moves linearly from start at the first record's time to end at the last
     * record's time. For example, with start 10, end 30 and a one-hour span, a record halfway
     * through gains 20. This needs at least one record and differing first and last timestamps.
     */
    public void doRecalibrate(final int start, final int end) {
        IppActivity.logger.info("doRecalibrate({},{})", start, end);
        if (this.records != null) {
            final float movement = end - start;
            final RecordItem startRi = (RecordItem)this.records.get(0);
            final float startTime = startRi.getTimeStamp();
            final RecordItem endRi = (RecordItem)this.records.get(this.records.size() - 1);
            final float endTime = endRi.getTimeStamp();
            final float gap = endTime - startTime;
            for (int j = 0; j < this.records.size(); ++j) {
                final RecordItem nRi = (RecordItem)this.records.get(j);
                final float nTime = nRi.getTimeStamp();
                final float alt = nRi.altitude;
                nRi.altitude = alt + (start + movement * (nTime - startTime) / gap);
            }
        }
    }
    
    /**
     * Shifts the whole track so its first and last altitudes match looked-up values. -9999 from
     * the lookup means no value, and then nothing changes.
     */
    public void doRecalibrateInternet() {
        if (this.records != null && PresureToAltitude.isOnline()) {
            final RecordItem startRi = (RecordItem)this.records.get(0);
            final RecordItem endRi = (RecordItem)this.records.get(this.records.size() - 1);
            final Location startLoc = new Location("");
            // Positions are stored as degrees times 1,000,000.
            startLoc.setLatitude(startRi.getLat() / 1000000.0);
            startLoc.setLongitude(startRi.getLon() / 1000000.0);
            final Location endLoc = new Location("");
            endLoc.setLatitude(endRi.getLat() / 1000000.0);
            endLoc.setLongitude(endRi.getLon() / 1000000.0);
            final double altStart = PresureToAltitude.lookupAltitude(startLoc);
            final double altEnd = PresureToAltitude.lookupAltitude(endLoc);
            if (altStart != -9999.0 && altEnd != -9999.0) {
                // The correction is truncated toward zero to a whole number before being passed
                // on.
                final int start = (int)(float)(altStart - startRi.getAltitude());
                IppActivity.logger.info("start now :{} new :{} diff :{}", new Object[] { startRi.getAltitude(), altStart, (float)(altStart - startRi.getAltitude()) });
                final int end = (int)(float)(altEnd - endRi.getAltitude());
                IppActivity.logger.info("end now :{} new :{} diff :{}", new Object[] { endRi.getAltitude(), altEnd, (float)(altEnd - endRi.getAltitude()) });
                this.doRecalibrate(start, end);
            }
        }
    }
    
    /**
     * Deletes this trip's existing laps first, so regenerating does not leave duplicate climb
     * laps.
     */
    public void generateClimbLaps() {
        (IppActivity.logger).info("generateClimbLaps entry");
    	String limits = accDate.tripId  + "";
        final String where = "trip=" + limits;
        this.application.getContentResolver().delete(IpBikeDbProvider.LAPS_URI, where, (String[])null);
        // Inclines are rebased and the totals rescanned with nothing deleted before the sections
        // are computed.
        this.rebaseInclinePostRide();
        final boolean[] choices = { false, false, false, false, false, false };
        this.reScan(choices);
        int count = 1;
        if (this.records != null) {
            ArrayList isList =  InclineSection.getOptimisedInclineSectionList(this.records);
            // Laps are only written when there is more than one section.
            if (isList.size() > 1) {
                for (InclineSection is : (ArrayList<InclineSection>)isList) {
                	BikeAccDate bigLap = getBikeAccDateForRangeNew1(is.startIndex,is.endIndex, false, null);
                	if(bigLap != null) {
	                    bigLap.rowId = 0;
	                    bigLap.bikeId = 0;
	                    bigLap.parentTripId = (int)this.accDate.tripId;
	                    bigLap.description = "";
	                    bigLap.fileName = "";
	                    bigLap.notes = "";
	                    bigLap.startIndex = is.startIndex;
	                    bigLap.endIndex = is.endIndex;
	                    bigLap.adjustTime(((RecordItem)this.records.get(bigLap.startIndex)).time);
	                    // count only advances for laps actually saved, so the names run _1, _2 and
	                    // so on with no gaps.
	                    bigLap.setName(this.application.getString(R.string.climb) + "_" + count);
	                    IppActivity.logger.info("new lap :{} data : {}", count, bigLap);
	                    bigLap.SaveToUri(true);
	                    ++count;
                	}
                }
            }
        }
        (IppActivity.logger).info("generateClimbLaps exit");
    }
    
    /**
     * Returns the index of the closest entry by string distance, ignoring case under Locale.US,
     * and keeps the earlier entry on ties. Returns -1 when the input or the list is empty.
     */
    public int getBestMatch(final String[] potentials, final String in) {
        final int len = potentials.length;
        int bestIndex = -1;
        int bestDistance = 1000;
        if (in.length() != 0 && len != 0) {
            for (int i = 0; i < potentials.length; ++i) {
                final int distance = StringDistance.distance(potentials[i].toLowerCase(Locale.US), in.toLowerCase(Locale.US));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
            IppActivity.logger.debug("getBestMatch for :{} best :{} distance :{} Index :{}", new Object[] { in, potentials[bestIndex], bestDistance, bestIndex });
        }
        return bestIndex;
    }
    
    static {
        bikeTypeKeywords = new String[] { "hills", "indoors", "intervals", "mountain", "race", "road", "rollers", "spinning", "track", "trainer" };
        hikeSubtypeKeywords = new String[] { "geocaching", "hiking", "nordic", "photography", "snowshoe", "treadmill" };
        nonCyclingTypes = new String[] { "alpine", "nordic", "roller", "snowboard" };
        CARDIO_MACHINE_ACTIVITY_NAMES = new String[] { "aerobics", "elliptical", "plyometrics", "rowing machine", "spinning", "stair climber", "stationary bike", "strength", "stretching", "treadmill", "yoga" };
        cyclingKeywords2 = new String[] { "ride", "bike", "biking", "cycle", "cycling", "Rennrad fahren", "ciclismo", "\u587e\u621a\u9069\u5143", "bicicleta de estrada", "\u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434", "V\u00e9lo route" };
        flexibilityKeywords = new String[] { "flexibility training", "flexibility" };
    }
}
