package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.Cursor;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;

import track.TrackPointSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.File;
import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class IppActivity implements TrackPointSource {

	static final Logger logger = LoggerFactory.getLogger(IppActivity.class);

    private static final String[] walkingKeywords = {
            "walk", "walking", "hike", "hiking", "trek", "treking",
            "laufen", "camminare", "\u978d\u5944", "caminhada",
            "\u043f\u0440\u043e\u0433\u0443\u043b\u043a\u0430", "Marche"
    };

    private static final String[] skiingKeywords = {
            "skiing", "ski", "alpine", "nordic", "snowboard"
    };

    private static final String[] downhillSkiKeywords = {
            "downhill skiing", "downhill ski", "ski", "skiing", "alpine ski", "skilaufen"
    };

    private static final String[] inlineSkateKeywords = {
            "inline skate", "roller blade", "blade"
    };

    private static final String[] rollerSkiKeywords = {
            "roller ski", "rollski"
    };

    private static final String[] snowshoeKeywords = {
            "snowshoe", "Schneeschuhwanderung"
    };

    private static final String[] bikeTypeKeywords = {
            "hills", "indoors", "intervals", "mountain", "race", "road", "rollers", "spinning", "track", "trainer"
    };

    private static final String[] hikeSubtypeKeywords = {
            "geocaching", "hiking", "nordic", "photography", "snowshoe", "treadmill"
    };

    private static final String[] nonCyclingTypes = {
            "alpine", "nordic", "roller", "snowboard"
    };

    private static final String[] cyclingKeywords2 = {
            "ride", "bike", "biking", "cycle", "cycling", "Rennrad fahren", "ciclismo",
            "\u587e\u621a\u9069\u5143", "bicicleta de estrada",
            "\u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434", "V\u00e9lo route"
    };

    boolean hasRadar;
    boolean hasPosition;
    boolean hasHeartRate;
    boolean hasCadence;
    boolean isRunning;
    boolean hasPower;
    boolean hasTemperature;
    boolean hasCoreTemp;
    boolean hasPedalDynamics;
    public int sportType;
    int cursorPosition;
    long lastTimestamp;
    int recordCount;
    boolean hasPedalCenterOffset;
    boolean hasTorqueEffectiveness;
    boolean gotTorqueBarycenter;
    boolean gotPowerPhase;
    boolean gotRiderPosition;
    boolean hasPedalBalance;
    boolean hasShockDamping;
    boolean hasRunningDynamics;
    boolean gotStryd;
    boolean loading;

    // The application in out current context.
    public IpBikeApplication application;

    ArrayList waypoints;
    // All the Records from the ride.
    ArrayList records;

    RecordItem firstRecord;
    RecordItem lastRecord;

    // The summary of the activity.
    BikeAccDate accDate;

    // The file if the activity was read in from one
    File file;

    long startTime;

    public boolean modified;

    /**
     * Returns the last record timestamp, not the start time.
     */
    public long getIppTimestamp() {
        return lastTimestamp;
    }

    public String getXmlEscapedString(String input) {
        // Ampersand must go first, or the entities added after it would be escaped again.
        String ret_val = input.replace("&", "&amp;");
        ret_val = ret_val.replace("<", "&lt;");
        ret_val = ret_val.replace(">", "&gt;");
        ret_val = ret_val.replace("'", "&apos;");
        ret_val = ret_val.replace("\"", "&quot;");
        return ret_val;
    }

    public String getJsonEscapedString(String input) {
        // Backslash must go first, or the escapes added after it would be doubled.
        String ret_val = input.replace("\\","\\\\");
        ret_val = ret_val.replace("\n","\\n");
        ret_val = ret_val.replace("\t","\\t");
        ret_val = ret_val.replace("\b","\\b");
        ret_val = ret_val.replace("\f","\\f");
        ret_val = ret_val.replace("\r","\\r");
        ret_val = ret_val.replace("\"","\\\"");
        // Forward slash is escaped as well. JSON allows this and it reads back unchanged.
        ret_val = ret_val.replace("/","\\/");
        return ret_val;
    }

    public AllBinHandelers getBinDataForRange(int start_i,int end_i, int bins) {
        AllBinHandelers ret = new AllBinHandelers(application,bins);
        // Clamp the range to the list. An empty record list gives end -1 and the get below throws,
        // so records must not be empty.
        if (end_i >= records.size()) {
            end_i = records.size() - 1;
        }
        if (start_i >= end_i) {
            start_i = end_i;
        }
        logger.info("getBinDataForRange Using start :{} end :{} length :{}",start_i, end_i, records.size());
        // Step back one record so the first delta in range has a predecessor. At index 0 the start
        // record is its own predecessor.
        int startIndex_i = start_i > 0 ? start_i - 1 : start_i;
        int index_i = startIndex_i+1;
        RecordItem previous = (RecordItem) records.get(startIndex_i);
        while ( index_i <= end_i) {
            RecordItem record = (RecordItem) records.get(index_i);
            int delta_sec = record.time - previous.time;
            int delta_dist = record.distance - previous.distance;

            // Only moving records are binned. Stationary time is left out of every bin.
            if (record.speed > 0  ) {
                int frontIndex = 0;
                int rearIndex = 0;
                int gearing = 0;
                if (record.isGearAvalible()) {
                    // Rear bins run in reverse gear order. With 13 bins, rear gear 0 lands in bin
                    // 11.
                    int rearBin = ( (ret.rearGearBins.getBinCount()-2) - record.getRearGear());
                    frontIndex = (int) ret.frontGearBins.getBinMax(record.getFrontGear());
                    rearIndex = (int) ret.rearGearBins.getBinMax(rearBin);
                    // Gear combination number: rear 3, front 1 with 12 rear bins gives 4 + 12 =
                    // 16.
                    gearing = ((record.getRearGear())+1) + (record.getFrontGear() * ret.rearGearBins.getBinCount());
                }
                ret.TimeEvent(delta_sec, delta_dist, record.getPower(), record.getHr(),
                        record.getSpeed(), record.getCadence(), frontIndex, rearIndex, record.getGearing(),
                        0,0,
                        record.getForkDamping(), record.getShockDamping(), record.getIncline(),
                        record.getAirSpeed(), record.getWindSpeed(), record.getWbalance(),gearing);
            }

            previous = record;
            index_i++;
        }
        return ret;
    }

    public BikeAccDate getBikeAccDateForRangeNew1(int start_i,int end_i,boolean updateRecord, AllBinHandelers HandelerToUse) {

        final IpBikeApplication mContext = application;
        // Replay works through static application state. Ride data, indoors, virtual power and
        // wheel size are saved here and restored after the loop. The VR flag and sReplaying are
        // reset on every path below.
        IpBikeApplication.sReplaying = true;
        BikeData old_ride_data = IpBikeApplication.sRideData;

        boolean old_VR = IpBikeApplication.sVrEnabled;
        if (!updateRecord) {
            // VR time diffs are only written back when updateRecord is set, so VR is switched off
            // otherwise.
            IpBikeApplication.sVrEnabled = false;
        }

        // Stays null when there is no summary, or when memory runs out.
        BikeAccDate ret = null;
        if (accDate != null) {
            // Stops index out of bounds
            if (end_i >= records.size())
                end_i = records.size()-1;
            if (start_i >= end_i) {
                start_i = end_i;
            }
            logger.info("getBikeAccDateForRangeNew1 Using start :{} end :{} length :{}", start_i, end_i, records.size());
            try {
                ret = new BikeAccDate(mContext);
                ret.bikeId = accDate.bikeId;
                ret.setDate(accDate.getTime());
                ret.riderWeight = accDate.riderWeight;
                ret.bikeWeight = accDate.bikeWeight;
                ret.maxHr = accDate.maxHr;
                ret.restHr = accDate.restHr;
                ret.age = accDate.age;
                ret.gender = accDate.gender;
                ret.criticalPower = accDate.criticalPower;
                ret.wPrime = accDate.wPrime;
                ret.lthr = accDate.lthr;
                ret.sport = accDate.sport;
                ret.subSport = accDate.subSport;
                ret.rollingResistance = accDate.rollingResistance;
                ret.setName(accDate.getName());
                ret.setFileName(accDate.getFileName());
                ret.setFtp(accDate.getFtp());

                int accid = accDate.bikeId;
                BikeData ride_data_ = new BikeData(null, mContext, accid, true);
                ride_data_.setReplyAcc(ret, 1);
                if (null != HandelerToUse) {
                    ride_data_.setBins(HandelerToUse);
                }

                IpBikeApplication.sRideData = ride_data_;

                boolean save_s_indoors = IpBikeApplication.sIndoors;
                boolean save_vp = IpBikeApplication.sVpEnabled;

                int saved_wheel_size = IpBikeApplication.getBikeWheelSizeMm();

                // Virtual power stays off unless the bike row below sets flag 0x04.
                IpBikeApplication.sVpEnabled = false;

                // Fetch this sessions bike details.
                boolean fake_shifting = false;
                boolean vpEnabled = false;
                if (accid > 0) {
                    Cursor cursor_bike = null;
                    try {
                        cursor_bike = mContext.getContentResolver().query(
                                ContentUris.withAppendedId( IpBikeDbProvider.BIKE_CONTENT_URI, accid),
                                new String[] {
                                        "power_id",
                                        "general_flags",
                                        "shifter_id",
                                        "trainer_id",
                                        "speed_id",
                                        "foot_pod_id",
                                        "wheel_mm",
                                        "totals_id",
                                        "bike_dated_stats",
                                },
                                null,
                                null,
                                null);
                        // The column indices follow the projection order above. Reordering the
                        // projection changes what each index reads.
                        if ((null != cursor_bike) && cursor_bike.moveToFirst()) {
                            int PowerId = cursor_bike.getInt( 0 );
                            int trainerId = cursor_bike.getInt(3);
                            int SpeedID = cursor_bike.getInt(4);
                            cursor_bike.getInt(5);
                            int wheelSize = cursor_bike.getInt(6);
                            // The bike's own wheel size drives the revolution maths. When accid is
                            // not positive, the current global size is used.
                            IpBikeApplication.setBikeWheelSizeMm(wheelSize);
                            // A power meter or a trainer counts as real power. This static flag is
                            // left set after the method returns.
                            if ((PowerId > 0) || (trainerId > 0)) {
                                BikeData.mRealPowerMeter = true;
                            } else {
                                BikeData.mRealPowerMeter = false;
                            }
                            if (SpeedID!=0) {
                                BikeData.mRealSpeedSensor = true;
                            } else {
                                BikeData.mRealSpeedSensor = false;
                            }
                            int general = cursor_bike.getInt( 1 );
                            // Bit 0x02 of general_flags marks indoors, 0x04 virtual power and 0x20
                            // fake shifting.
                            IpBikeApplication.sIndoors = ((general & 0x02)==0x02);
                            vpEnabled = ((general & 0x04)==0x04);
                            IpBikeApplication.sVpEnabled = vpEnabled;
                            // Fake shifting needs no shifter and flag 0x20. It is kept only when a
                            // bin handler was passed in.
                            fake_shifting = ((( cursor_bike.getInt( 2 ) <= 0) && ((general & 0x20)==0x20)));
                            if (fake_shifting && (null!=HandelerToUse)) {
                                fake_shifting = true;
                            }  else {
                                fake_shifting = false;
                            }
                            cursor_bike.close();
                            if (!IpBikeApplication.sReplaying) {
                                logger.info("getBikeAccDateForRangeNew1 mRealPowerMeter :{} sIndoors :{} vpEnabled :{} fake_shifting :{}", BikeData.mRealPowerMeter, IpBikeApplication.sIndoors, vpEnabled, fake_shifting);
                            }
                        } else if (null != cursor_bike) {
                            cursor_bike.close();
                        }
                    } catch ( Exception ex) {
                        logger.warn("getBikeAccDateForRangeNew1 excpetion getting bike" ,ex);
                    }
                }

                // Back up one record from the start.
                int backup_index = start_i > 0 ? start_i - 1 : start_i;
                int index_i = backup_index;

                RecordItem previous = (RecordItem) records.get(index_i);

                AmountGenerator cadence_generator = new AmountGenerator();
                AmountGenerator hr_generator = new AmountGenerator();

                ride_data_.StartTrip();
                long millis_run = 0;
                double remain_dist = 0;
                while ( index_i <= end_i) {
                    RecordItem record = (RecordItem) records.get(index_i);
                    int delta_dist = record.distance - previous.distance;
                    int delta_sec = record.time - previous.time;
                    // Cumulative run time in milliseconds, which the cadence and HR generators
                    // take as their clock.
                    millis_run += delta_sec * 1000;
                    // Make sure we don't feed garbage temperature records.
                    if ( ( record.getTemp() > -273.0 ) && ( record.getTemp() < 200.0 )) {
                        ride_data_.tempretureEvent(record.getTemp(), record.getTemp(), record.getTemp());
                    }

                    // Simulate wheel revs from distance and speed.
                    double revs_f = delta_dist + remain_dist;
                    // Whole wheel revolutions covered by this record's distance plus the carry
                    // from the last one. With a 2100 mm wheel and 10 m, that is 10 / 2.1 = 4
                    // revolutions.
                    int wheel_revs_a = (int)( revs_f / ((float)IpBikeApplication.getBikeWheelSizeMm()/1000.0f ));
                    int wheel_revs_ticks_a = 0;
                    float spd = record.getSpeed();
                    if (spd > 0) {
                        // The wheel circumference scaled to 1/1024 s ticks, then divided by speed:
                        // a 2.1 m wheel at speed 7 gives 2150.4 / 7 = 307 ticks per revolution.
                        float ticks_per_mm = ((float) IpBikeApplication.getBikeWheelSizeMm()) * 0.001f * 1024.0f;
                        wheel_revs_ticks_a = (int)(ticks_per_mm / spd);
                    }
                    // Scale the per-revolution time by the number of revolutions in this record.
                    if (wheel_revs_a > 0) wheel_revs_ticks_a *= wheel_revs_a;
                    if (( wheel_revs_a > 0 ) && (wheel_revs_ticks_a == 0)) {
                        // If revolutions were counted but speed was zero or too high to give a
                        // tick, send a fixed 6000 ticks so the event never has zero time.
                        wheel_revs_ticks_a = 6000;
                    }

                    if ((wheel_revs_ticks_a > 0 ) || (wheel_revs_a > 0)) {
                        ride_data_.SpeedEvent(wheel_revs_a, wheel_revs_ticks_a);
                    }
                    // Carry the part-revolution left over (10 - 4 * 2.1 = 1.6 m) so distance is
                    // not lost between records.
                    remain_dist = revs_f - (((float)IpBikeApplication.getBikeWheelSizeMm())*0.001f*wheel_revs_a);

                    int revs = cadence_generator.update(record.getCadence(), millis_run);
                    if (revs > 0) {
                        // Ticks per crank revolution in 1/1024 s: 90 rpm gives 61440 / 90 = 682.
                        int pedal_s_revs_ticks_a = (60*1024) / record.getCadence();
                        ride_data_.PedelEvent(revs, (pedal_s_revs_ticks_a * revs));
                        if (fake_shifting ) {
                            ride_data_.FakeShiftEvent();
                        }
                    }

                    RrRecord rr = new RrRecord( record.getRrCompressed());

                    revs = hr_generator.update(record.getHr(), millis_run);
                    if ( revs > 0 ){
                        // Same tick scale for heart rate: 60 bpm gives 1024 ticks per beat.
                        int wheel_s_revs_ticks_a = (60*1024) / record.getHr();
                        ride_data_.HrEvent(revs, wheel_s_revs_ticks_a, record.getHr(),rr.getRrArray());
                    }
                    ride_data_.AltitudeEvent(record.altitude);

                    // Both muscle oxygen values must be in (0, 100] to be replayed.
                    if ( ( record.getHeCon() > 0.0f ) && ( record.getSatPercent() > 0.0f ) &&
                    ( record.getHeCon() <= 100.0f ) && ( record.getSatPercent() <= 100.0f ) ) {
                        ride_data_.muscleOxygenEvent(record.getHeCon(), record.getSatPercent());
                    }

                    // Damping values above 100 mean no reading.
                    if ( record.getForkDamping() <= 100 ) {
                        ride_data_.susEvent(0, record.getForkDamping(), (record.getForkAuto() == 1));
                    }
                    if ( record.getShockDamping() <= 100 ) {
                        ride_data_.susEvent(1, record.getShockDamping(), (record.getShockAuto() == 1));
                    }

                    if (record.isGearAvalible() && (! fake_shifting ) ) {
                        int rear = record.getRearGear();
                        int front = record.getFrontGear();
                        // Front gear goes in the bits above the low five, and rear in the low
                        // five. Front 2, rear 7 gives 64 | 7 = 71, so a rear value above 31 would
                        // spill into the front field.
                        front <<= 5;
                        ride_data_.shiftEvent(front | rear,0,0);
                    }

                    // Wind is reported only when air speed exceeds ground speed.
                    if ( record.getAirSpeed() - record.getSpeed() > 0){
                        ride_data_.windEvent(record.getWindSpeed(),0.0f);
                    }

                    if (hasRadar) {
                        record.getRadarThreatCount();
                        // The radar has eight threat slots. Ids are always sent as 0.
                        int[] ids = new int[8];
                        float[] speeds = new float[8];
                        float[] range = new float[8];
                        for (int ii=0;ii<8;ii++) {
                            ids[ii] = 0;
                            speeds[ii] = record.getRadarThreatSpeed(ii);
                            range[ii]  = record.getRadarThreatDistance(ii);
                        }
                        ride_data_.radarEvent(record.getRadarThreatCount(),ids,range,speeds);
                    }

                    // Power records are ignored unless the bike has a power meter or trainer.
                    if (BikeData.mRealPowerMeter) {
                        if (record.getPower()>0) {
                            ride_data_.PowerEvent(record.getPower(), 1, (float) delta_sec, record.getPb(), record.getRawNewPowerMetric());
                            if ( record.gotCyclingDynamics() ) {
                                boolean standing = (record.getStanding()==1);
                                // Peak phases are masked to their low 16 bits.
                                ride_data_.CyclingDynamicsEvent( (float) delta_sec, record.leftTorqueEffectiveness,
                                        record.rightTorqueEffectiveness, record.leftPedalSmoothness,
                                        record.rightPedalSmoothness, record.leftPowerPhaseStart,
                                        record.leftPowerPhaseEnd, record.rightPowerPhaseStart,
                                        record.rightPowerPhaseEnd,
                                        record.leftPeakPhase & 0xffff, record.rightPeakPhase & 0xffff, record.getLeftPco(),
                                        record.getRightPco(), record.torqueBarycenter, standing );
                            }
                        }
                    }

                    if (record.gotRunningDynamics()) {
                        ride_data_.RunningDynamicsEvent( delta_sec,record.getVerticlOsc(), record.getGroundContactTime(), record.getStanceTime(),
                                record.getGroundContactBalance(), record.getVerticleRatio(), (int) record.getStepLength(), record.getWalking() == 1, 0,record.getCadenceFloat(),
                                record.getStrydFp(),record.getStrydAp(),record.getStrydLss());
                    }

                    if ( (record.getGpsAccuracy() > 0) || (record.getGpsSatelliteCount() > 0) ) {
                        ride_data_.GpsEvent(record.getGpsAccuracy(), record.getGpsSatelliteCount(), record.getLat(), record.getLon());
                    }

                    // Values of -900 or below mean no sensor reading.
                    if ((record.coreTemp > -900 ) || (record.skinTemp > -900)) {
                        ride_data_.coreTempEvent(record.coreTemp, record.skinTemp, record.heatStrainIndex);
                    }
                    if ((record.frontTirePressure != 0 ) ) {
                        ride_data_.tireEvent(record.frontTirePressure,0);
                    }
                    if ((record.rearTirePressure != 0 ) ) {
                        ride_data_.tireEvent(record.rearTirePressure,1);
                    }
                    // Time advances for every record, including the zero-delta first one.
                    ride_data_.TimeEvent(delta_sec);

                    // Write replay results back into the stored records: gears from fake shifting,
                    // virtual power, W' balance, incline, climb rate and VR diffs.
                    if (updateRecord) {
                        if ( fake_shifting ) {
                            record.setFrontGear(ride_data_.mFrontGear);
                            record.setRearGear(ride_data_.mRearGear);
                        }
                        if (vpEnabled) {
                            record.setPower((short)ride_data_.getmPower());
                        }
                        record.setWbalance(ride_data_.getWBalance());

                        record.setIncline(ride_data_.getmIncline().getInclinePercent());
                        record.setClimbRate(ride_data_.getmRate().getClimbRate());

                        if ( IpBikeApplication.sVrEnabled && (IpBikeApplication.sVrRace!=null) ) {
                            record.vrLapTimeDiff = ride_data_.getVrLapTimeDiff();
                            record.vrGlobalTimeDiff = ride_data_.getVrGlobalTimeDiff();
                        }
                    }

                    // Log progress once every 1024 records.
                    if (0 == (index_i & 0x3ff)) {
                        logger.info("getBikeAccDateForRangeNew1 replaying index {}",index_i);
                    }

                    previous = record;
                    index_i++;
                }

                ride_data_.StopTrip();
                ride_data_.StopSensors();

                // Restore the globals changed for the replay.
                logger.info("getBikeAccDateForRangeNew1 start :{} end :{} done :{}", start_i, end_i, ret.getDebugSummary());

                IpBikeApplication.sIndoors = save_s_indoors;
                IpBikeApplication.sVpEnabled = save_vp;

                IpBikeApplication.setBikeWheelSizeMm(saved_wheel_size);
                IpBikeApplication.sRideData = old_ride_data;

            } catch (OutOfMemoryError err) {
                logger.error("getBikeAccDateForRangeNew1 start :{} end :{} OOM", start_i, end_i, err);
            }
        } else {
            logger.error("getBikeAccDateForRangeNew1 start :{} end :{} mRideData NULL", start_i, end_i);
        }

        IpBikeApplication.sVrEnabled = old_VR;

        if (ret != null) {
            logger.trace("final setDate as {}",ret.date);
        }

        IpBikeApplication.sReplaying = false;

        return ret;
    }

    @Override
    public int getPointCount() {
        return records.size();
    }
    @Override
    public int getLat(int index) {
        return ((RecordItem) records.get(index)).lat;
    }
    @Override
    public int getLon(int index) {
        return ((RecordItem) records.get(index)).lon;
    }
    @Override
    public int getDistanceBetween(int a, int b) {
        // Cumulative distance of b minus a, which is negative when b comes before a.
        return ((RecordItem) records.get(b)).distance - ((RecordItem) records.get(a)).distance;
    }
    @Override
    public int getTimeFromPrevious(int index) {
        // Index must be at least 1, since it reads the record before it.
        return ((RecordItem) records.get(index)).time - ((RecordItem) records.get(index - 1)).time;
    }
    @Override
    public int getDistanceFromPrevious(int index) {
        return ((RecordItem) records.get(index)).distance - ((RecordItem) records.get(index - 1)).distance;
    }

    /**
     * Records hold cumulative time, so the last one is the total. Null or empty gives 0.
     */
    public int getTotalTime() {
        if ( null != records) {
            if (records.size() > 0) {
                return ((RecordItem) records.get(records.size() - 1)).time;
            }
        }
        return 0;
    }
    /**
     * Distance is cumulative in the same way. Null or empty gives 0.
     */
    @Override
    public int getTotalDistance() {
        if ( null != records) {
        if (records.size() > 0) {
            return ((RecordItem) records.get(records.size() - 1)).distance;
        }
        }
        return 0;
    }

    public int getRecordCount() {
        return recordCount;
    }


    public ArrayList getWaypoints() {
        return waypoints;
    }

    public ArrayList getRecords() {
        return records;
    }


    public long getStartTime() {
        return startTime;
    }

    public File getFile() {
        return file;
    }
}
