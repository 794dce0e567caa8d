package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.utils.AnaliticsWrapper;
import d0.k2_2;
import d0.k3;
import d0.n0_2;
import d0.n2;
import d0.r3;
import d0.w1_2;
import d0.w3;

import d1.a_2;

import g2.b_2;
import g2.c_2;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class IppActivity implements a_2 {

    static final b_2 logger = c_2.c(IppActivity.class);

    boolean hasRadar;
    boolean hasPedalDynamics;
    boolean gotRiderPosition;
    boolean hasPedalCenterOffset;
    boolean gotPowerPhase;
    boolean gotTorqueBarycenter;
    boolean hasRunningDynamics;
    boolean gotStryd;
    boolean hasCoreTemp;
    boolean hasTirePressure;
    boolean hasExtraData;
    public int minLat;
    public int maxLat;
    public int minLon;
    public int maxLon;
    int defaultRecordType;
    int defaultRecordInterval;
    long defaultRecordTime;
    int currentIndex;
    int lapCount;
    int cursorPosition;
    long lastTimestamp;
    int recordCount;
    boolean loading;
    boolean hasPosition;
    boolean hasAltitudeRange;
    boolean hasHeartRate;
    boolean hasCadence;
    boolean isRunning;
    boolean hasPower;
    boolean hasTemperature;
    boolean hasPedalBalance;
    boolean hasTorqueEffectiveness;
    boolean hasPedalSmoothness;
    boolean gotMo;
    boolean hasSpeed;
    boolean hasGears;
    boolean hasForkDamping;
    boolean hasShockDamping;
    ArrayList waypoints;
    ArrayList records;
    RecordItem firstRecord;
    RecordItem lastRecord;
    BikeAccDate accDate;
    File file;
    int badDataCount;
    int autoPauseCount;
    int currentLapIndex;
    public boolean modified;

    /**
     * Returns every field to the empty state. Bounds start inverted, min at Integer.MAX_VALUE and
     * max at Integer.MIN_VALUE, so the first position seen replaces both. Laps are counted from 0,
     * but currentLapIndex starts at 1.
     */
    private void reset() {
        waypoints = null;
        records = null;
        firstRecord = null;
        file = null;
        currentIndex = 0;
        lapCount = recordCount = 0;
        hasPosition = hasAltitudeRange = false;
        hasHeartRate = hasCadence = isRunning = hasPower = hasTemperature = hasPedalBalance = hasTorqueEffectiveness
                = hasPedalSmoothness = gotMo = hasSpeed = hasGears = hasForkDamping
                = hasShockDamping = hasRadar = hasExtraData = false;
        minLon = minLat = Integer.MAX_VALUE;
        maxLon = maxLat = Integer.MIN_VALUE;
        accDate = null;
        loading = modified = false;
        badDataCount = autoPauseCount = 0;
        currentLapIndex = 1;
        gotPowerPhase =  gotRiderPosition = gotTorqueBarycenter
                = hasPedalDynamics  = hasPedalCenterOffset
                = hasRunningDynamics = gotStryd = hasCoreTemp = hasTirePressure = false;
		lastTimestamp = 0L;
        cursorPosition = 21;
        defaultRecordType = r3.a;
        defaultRecordInterval = n2.g;
        defaultRecordTime = n2.n;

       logger.trace("IppActivity.reset()");
    }

    /**
     * Builds one lap message from the lap summary and writes it. Groups of optional values are
     * added only when their has-flag is set for the whole activity.
     */
    private void saveFitLap(k2_2 fileWriter, BikeAccDate lap, boolean trig) {
        w3 msg = w1_2.b(19);
        k3 lapMesg = new k3(msg);
        long startTime = lap.getTime();
        // The long cast comes before the multiply, so the seconds-to-milliseconds product cannot
        // overflow an int. A start plus 3600 s ends 3,600,000 ms later.
        long endTime = startTime + (((long)lap.totalTime.getTime()) * 1000l);

        lapMesg.d(new n0_2(new Date(endTime)));
        lapMesg.t(new n0_2(new Date(startTime)).c(), 2, 0, 65535);
        lapMesg.t((float) lap.totalTime.getTime(), 7, 0, 65535);
        lapMesg.w(8);
        lapMesg.e(2);
        // Post-increment, so laps are numbered 0, 1, 2 in the order they are written.
        lapMesg.t(lapCount++, 254, 0, 65535);
        lapMesg.t((float) lap.activeTime.getTime(), 52, 0, 65535);
        lapMesg.t((float) lap.activeTime.getTime(), 8, 0, 65535);
        lapMesg.t((float) lap.distance.getDistanceInt(), 9, 0, 65535);

        lapMesg.t(lap.getActiveSpeed().getSpeed(), 13, 0, 65535);
        lapMesg.t(lap.maxSpeed.getSpeed(), 14, 0, 65535);
        if (hasHeartRate) {
            lapMesg.t((short) lap.getAverageHr().getRate(), 15, 0, 65535);
            lapMesg.t((short) lap.maxHr.getRate(), 16, 0, 65535);
        }
        if (hasCadence && !isRunning) {
            lapMesg.t((long) lap.totalCycles, 10, 0, 65535);
            lapMesg.t((short) lap.getAverageCadence().getRate(), 17, 0, 65535);
            lapMesg.t((short) lap.maxCadence.getRate(), 18, 0, 65535);
        } else if (isRunning) {
            lapMesg.t((long) lap.totalCycles, 10, 0, 0);
            lapMesg.t((short) lap.getAverageCadence().getRate(), 17, 0, 0);
            lapMesg.t((short) lap.maxCadence.getRate(), 18, 0, 0);
        }
        if (hasPower) {
            int valueInt;
            valueInt = lap.getUploadAveragePowerInt();
            lapMesg.t(valueInt, 19, 0, 65535);
            lapMesg.t(lap.maxPower.getPower(), 20, 0, 65535);
            lapMesg.t((long) lap.totalWork, 41, 0, 65535);
            if (hasPedalBalance) {
                lapMesg.t(lap.getPowerBalance100(), 34, 0, 65535);
            }
            if (hasTorqueEffectiveness) {
                float valueFloat = lap.getAvgLteFloat();
                lapMesg.t(valueFloat, 91, 0, 65535);
                valueFloat = lap.getAvgRteFloat();
                lapMesg.t(valueFloat, 92, 0, 65535);
            }
            if (hasPedalSmoothness) {
                float valueFloat = lap.getAvgLpsFloat();
                lapMesg.t(valueFloat, 93, 0, 65535);
                valueFloat = lap.getAvgRpsFloat();
                lapMesg.t(valueFloat, 94, 0, 65535);
                valueFloat = lap.getAvgCpsFloat();
                lapMesg.t(valueFloat, 95, 0, 65535);
            }
            // Nested under hasPower, so pedal dynamics are never written for a lap without power.
            if (hasPedalDynamics) {
                if (gotPowerPhase) {
                    lapMesg.t((float) lap.startPowerPhase.getTime(), 98, 0, 65535);
                }
                if (gotRiderPosition) {
                    lapMesg.t(lap.getAverageLsa().getAngle(), 102, 0, 65535);
                    lapMesg.t(lap.getAverageLea().getAngle(), 102, 1, 65535);
                    lapMesg.t(lap.getAverageRsa().getAngle(), 104, 0, 65535);
                    lapMesg.t(lap.getAverageRea().getAngle(), 104, 1, 65535);
                    lapMesg.t(lap.getAverageLspa().getAngle(), 103, 0, 65535);
                    lapMesg.t(lap.getAverageLepa().getAngle(), 103, 1, 65535);
                    lapMesg.t(lap.getAverageRspa().getAngle(), 105, 0, 65535);
                    lapMesg.t(lap.getAverageRepa().getAngle(), 105, 1, 65535);
                }
                if (hasPedalCenterOffset) {
                    // The double cast keeps only the low 8 bits of the int, so values outside
                    // -128..127 wrap.
                    lapMesg.t((byte) (int) lap.getAverageLpco(), 100, 0, 65535);
                    lapMesg.t((byte) (int) lap.getAverageRpco(), 101, 0, 65535);
                }
            }
        }
        if (hasTemperature) {
            lapMesg.t((byte) (int) lap.getAvgTemp().getTemp(), 50, 0, 65535);
        }
        // Sentinels decide what is written. An average of 0 is skipped, a minimum is written only
        // below 100, and a maximum only above 0, or at 0 or above for maxSp.
        if (gotMo) {
            // Get values

            float avHc = lap.getAvHcFloat();
            float avSp = lap.getAvSpFloat();
            float minHc = lap.getMinHc().getHc();
            float maxHc = lap.getMaxHc().getHc();
            float minSp = lap.getMinSp().getPer();
            float maxSp = lap.getMaxSp().getPer();

            // avHc
            if (avHc != 0.0f) {
                lapMesg.t(avHc, 84, 0, 65535);
            }
            // avSp
            if (avSp != 0.0f) {
                lapMesg.t(avSp, 87, 0, 65535);
            }
            // minHc
            if (minHc < 100.0f) {
                lapMesg.t(minHc, 85, 0, 65535);
            }
            // maxHc
            if (maxHc > 0.0f) {
                lapMesg.t(maxHc, 86, 0, 65535);
            }
            // minSp
            if (minSp < 100.0f) {
                lapMesg.t(minSp, 85, 0, 65535);
            }
            // maxSp
            if (maxSp >= 0.0f) {
                lapMesg.t(maxSp, 86, 0, 65535);
            }
        }


        if (hasRunningDynamics) {
            // Running Dynamics
            lapMesg.t(lap.getAverageRdVo(), 77, 0, 65535);
            lapMesg.t(lap.getAverageRdVr().getPer(), 118, 0, 65535);

            float fAvgRdSl = (float)lap.getAverageRdSl();
            lapMesg.t(fAvgRdSl, 120, 0, 65535);

            float fCalAvgRdGct = (float)lap.getAverageRdGct();
            lapMesg.t(fCalAvgRdGct, 79, 0, 65535);
            lapMesg.t(lap.getAverageRdGcb().getPer(), 119, 0, 65535);
            lapMesg.t(lap.getAverageRdSt().getPer(), 78, 0, 65535);

        }

        if (hasCoreTemp) {
            FitSaveHelper.setLapAvgCoreTemperature(lapMesg, lap.getAverageCoreTemp().getTemp());
        }

        // The casts truncate ascent and descent toward zero before they are written.
        int intValue = (int)(lap.totalAscent.getAltitude());
        lapMesg.t(intValue, 21, 0, 65535);
        intValue = (int)(lap.totalDescent.getAltitude());
        lapMesg.t(intValue, 22, 0, 65535);

        intValue = (int) lap.calories;
        lapMesg.t(intValue, 11, 0, 65535);

        fileWriter.d(lapMesg);
    }

    /**
     * Keeps one cached instance. It is reused only when it was built from a file equal to this
     * one, and then a non-null cameFrom replaces its accDate. A cached instance with no file, or a
     * different file, is dropped and rebuilt.
     */
    public static IppActivity setRideHistory(File file, Uri cameFrom, IpBikeApplication app) {

        if (sRideHistory != null) {
            File old = null;

            if (sRideHistory.file != null) {
                 old = sRideHistory.file;
            }
            if ((old == null) || (!old.equals(file))) {
                sRideHistory = null;
            } else if (cameFrom != null) {
                // If we have a new uri and valid activity data use it.
                sRideHistory.accDate = new BikeAccDate( app, app, cameFrom);
            }
        }

        if (sRideHistory == null) {
            sRideHistory = new IppActivity(file,cameFrom, app);
        }
        return sRideHistory;
    }

    private static IppActivity sRideHistory = null;

    /**
     * Values go through float-to-string conversion, so 5 is written as "5.0".
     */
    private void writePwxMinMaxAvg(PrintWriter writer,String type,float min,float max,float avg) {
        writer.println("<" + type + " max=\"" + max + "\" min=\"" + min + "\" avg=\"" + avg + "\"/>");
    }

    private void writePwxSummary(PrintWriter writer,BikeAccDate activity) {
        writer.println("<summarydata>");

        String sdf = activity.startTimeText;

        writer.println("<beginning>" + sdf + "</beginning>");
        writer.println("<duration>" + activity.totalTime.getTime() + "</duration>");
        // Stopped time is total minus active, so 3600 total with 3300 active gives 300.
        writer.println("<durationstopped>" + (activity.totalTime.getTime() - activity.activeTime.getTime()) + "</durationstopped>");
        if (hasHeartRate) {
            // The min attribute is always written as 0 for hr, spd, pwr and cad.
            writePwxMinMaxAvg(writer,"hr",0f, activity.maxHr.getRate(),activity.getAverageHr().getRate());
        }
        writePwxMinMaxAvg(writer,"spd",0f, activity.maxSpeed.getSpeed(),activity.getActiveSpeed().getSpeed());
        if (hasPower) {
            writePwxMinMaxAvg(writer,"pwr",0f, activity.maxPower.getPower(),activity.getUploadAveragePowerInt());
        }
        if (hasCadence) {
            writePwxMinMaxAvg(writer,"cad",0f, activity.maxCadence.getRate(),activity.getAverageCadence().getRate());
        }
        writer.println("<dist>" + activity.distance.getDistance() + "</dist>");
        float avgTemp = activity.getAvgTempFloat();
        // An average outside -300..300 is treated as no temperature data, and the temp element is
        // left out.
        if ((avgTemp > -300f) && (avgTemp < 300f)) {
            writePwxMinMaxAvg(writer,"temp", activity.minTemp.getTemp(),activity.maxTemp.getTemp(),avgTemp);
        }

        writer.println("<climbingelevation>" + activity.totalAscent.getAltitude() + "</climbingelevation>");
        writer.println("<descendingelevation>" + activity.totalDescent.getAltitude() + "</descendingelevation>");

        writer.println("</summarydata>");
    }

    /**
     * If the package lookup fails, the version stays empty and the device element is still
     * written.
     */
    private void writePwxVersion(PrintWriter writer,Context context) {
        if (writer == null) {
            return;
        }
        String version_string="";
        try {
            version_string = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        }catch (PackageManager.NameNotFoundException e) {
            logger.error("IppActivity savePwxFile pm error",e);
            AnaliticsWrapper.caughtExceptionHandeler(e,"IppActivity","savePwxFile File pm error",new String[]{"none"});
        }

        // Locale.US keeps the formatted output independent of the device locale.
        writer.format( Locale.US,"<device id=\"%s\">\n","IpBike Version " + version_string);
        writer.println("<make>devices.example</make>");
        writer.println("<model>IpBike</model>");
        writer.println("</device>");
    }

    /**
     * Splits versionName on dots. Major is the first part and minor is the second and third parts
     * joined, so "3.12.4" gives VersionMajor 3, VersionMinor 124, BuildMajor 3 and BuildMinor 0.
     */
    private void writeTcxVersion(PrintWriter writer,Context context) {
        if (writer == null) {
            return;
        }
        String version_string=null;
        try {
            version_string = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        }catch (PackageManager.NameNotFoundException e) {
            logger.error("IppActivity saveTcxFile pm error :{}",e);
            AnaliticsWrapper.caughtExceptionHandeler(e,"IppActivity","saveTcxFile File pm error",new String[]{"none"});
        }
        logger.info("writeTcxVersion version_string {}",version_string);
        String version = "1";
        String build = "1";

        // The dot is escaped because split takes a regular expression.
        String[] split =version_string.split("\\.");
        for (int i = 0;i < split.length; ++i) {
            logger.trace("writeTcxVersion version [{}] {}", i, split[i]);
        }

        try {
            version = split[0];
            // With fewer than three parts the index exception lands below. Major then falls back
            // to "1", and minor keeps the last value it was given.
            build = split[1] + split[2];
        }catch (Exception ex) {
            version = "1";
        }

        writer.println("<Version>");
        writer.format(Locale.US,"<VersionMajor>%s</VersionMajor>\n",version);
        writer.format(Locale.US,"<VersionMinor>%s</VersionMinor>\n",build);

        writer.format(Locale.US,"<BuildMajor>%s</BuildMajor>\n",version);
        writer.format(Locale.US,"<BuildMinor>%d</BuildMinor>\n",0);

        writer.println("</Version>");
    }

    /**
     * Rebuilds each record's speed and cumulative distance from its stored latitude and longitude
     * alone. It needs at least two records; with fewer it logs an error, returns false and leaves
     * every record untouched.
     */
    public boolean ReWorkDistanceAndSpeedOffGpsData(int triangleTir) {
        boolean ret = false;
        if ((records != null) && (records.size() > 1)) {
           
            LocationFilter locationFilter = new LocationFilter(triangleTir);
            double totalDistance = 0.0d;
            for (int i = 0; i < records.size(); i++) {
                RecordItem lastRec = (RecordItem) records.get(i);

                // Coordinates are stored as integer microdegrees and scaled by 1e-6 here, so
                // 51500000 becomes 51.5 degrees. Altitude is always passed as 0.
                locationFilter.insert(((double) lastRec.getLat()) * 1.0E-6d, ((double) lastRec.getLon()) * 1.0E-6d, 0.0d, false);

                double distance = locationFilter.getFilteredDistance();
                double speed = locationFilter.getFilteredSpeed();

                // Filtered speeds below 0.25 are written as zero, so the record reads as stopped.
                if (speed < 0.25d) {
                    speed = 0.0d;
                }

                lastRec.speed = (float) speed;

                totalDistance += distance;
                // Only the stored value is truncated; the double total keeps its fraction, so
                // rounding does not build up. Two steps of 0.6 store 0 and then 1, not 0 and 0.
                lastRec.distance = (int) totalDistance;
            }
            ret = true;
            logger.info("ReWorkDistanceAndSpeedOffGpsData new total distance :{}", totalDistance);
        } else {
            logger.error("ReWorkDistanceAndSpeedOffGpsData no good records");
        }

        return ret;
    }

    /**
     * Locks on the records list, so records must be non-null before the first call. Each has-flag
     * here can only be switched on; only reset() clears them.
     */
    public void addLive(RecordItem lastRec) {
        synchronized (records) {
            // OR-ing the raw ints is nonzero when either coordinate is nonzero, so a fix at
            // exactly 0,0 counts as no position.
            hasPosition |= (lastRec.getLat() |  lastRec.getLon()) != 0;
            hasHeartRate |= lastRec.getHr() != 0;
            hasCadence |= lastRec.getCadence() != 0;
            hasPower |= lastRec.getPower() != 0;
            hasTemperature |= lastRec.getTemp() >= -300f;
            // A balance of exactly 50 counts as no balance data, so a ride that is level at 50
            // throughout never sets this flag.
            hasPedalBalance |= lastRec.getPb() != 50;
            // -1.0 marks a missing side, so one real side is enough to set the flag.
            hasTorqueEffectiveness |= (lastRec.getLeftTorqueEffectiveness() != -1.0f) || (lastRec.getRightTorqueEffectiveness() != -1.0f);
            hasPedalSmoothness |= (lastRec.getLeftPedalSmoothness() != -1.0f) || (lastRec.getRightPedalSmoothness() != -1.0f) ||
                       (lastRec.getCombinedPedalSmoothness() != -1.0f);
            // Set when either reading falls in its accepted range: HeCon strictly between 0 and
            // 50, or saturation above 0 and at most 100.
            gotMo |= ((lastRec.getHeCon() > 0.0f) && (lastRec.getHeCon() < 50.0f)) || ((lastRec.getSatPercent() > 0.0f) && (lastRec.getSatPercent() <= 100.0f));
            hasGears |= (lastRec.getFrontGear() | lastRec.getRearGear()) != 0;
            hasForkDamping |= lastRec.getForkDamping() != 0;
            hasShockDamping |= lastRec.getShockDamping() != 0;
            hasSpeed|= lastRec.getSpeed() > 0.0f ;
            hasRadar |= lastRec.getRadarShort() != 0;
        	
        	// The add and the count share the lock, so recordCount grows by exactly one per record
        	// added here.
        	records.add(lastRec);
        	recordCount++;
        }
        
    }
    /**
     * Names the file from accDate when there is one and from "backup" otherwise, and always writes
     * to a new temp .ipp file.
     */
    public void backupIppFile() {
        String partial = "backup";
        if (accDate != null) {
            partial = accDate.getFileName();
        }

        saveIppFile(IpBikeApplication.GetNewTempFile(".ipp",partial));
    }

    /**
     * Some words appear in more than one list, such as "Strength", "weights" and "canoe". Their
     * result rests on GetBestMatch and on the order the lists are added in categoryToStravaType.
     */
    private static final String[] hikeKeywords = { "hike", "hiking", "trek", "treking", "wandern"};
    private static final String[] downhillSkiKeywords = { "downhill skiing","downhill ski", "ski", "skiing", "alpine ski", "skilaufen"};
    private static final String[] crossCountrySkiKeywords = { "cc_skiing","cc_ski", "cross country", "cross country ski", "cc ski", "cc clasic", "cc skate", "nordic ski", "skilanglaufen"};
    private static final String[] snowboardKeywords = { "snowboarding","snowboard", "snowboarden"};
    private static final String[] swimKeywords = { "swimming", "swim", "pool", "open water", "Schwimmen"};
    private static final String[] rowKeywords = { "rowing", "row", "skull", "skulling", "rowing machine", "Rudern"};
    private static final String[] canoeKeywords = { "canoe", "kayak", "ocean kayak", "Kajak fahren"};
    private static final String[] canoeKeywords2 = { "canoe", "Kanu fahren"};
    private static final String[] wheelchairKeywords = { "Wheelchair", "chair"};
    private static final String[] ellipticalKeywords = { "Elliptical"};
    private static final String[] crossfitKeywords = { "Crossfit"};
    private static final String[] eBikeKeywords = { "EBikeRide", "EBike"};
    private static final String[] golfKeywords = { "Golf"};
    private static final String[] handcycleKeywords = { "Handcycle"};
    private static final String[] climbingKeywords = { "RockClimbing", "Climbing"};
    private static final String[] sailKeywords = { "sail", "Sailing"};
    private static final String[] skateboardKeywords = { "SkateBoard", "SkateBoarding"};
    private static final String[] soccerKeywords = { "Soccer"};
    private static final String[] stairStepperKeywords = { "StairStepper", "Stepper"};
    private static final String[] standUpPaddlingKeywords = { "StandUpPaddling", "PaddleBoard"};
    private static final String[] surfingKeywords = { "Surfing"};
    private static final String[] velomobileKeywords = { "Velomobile"};
    private static final String[] virtualRideKeywords = { "VirtualRide"};
    private static final String[] virtualRunKeywords = { "VirtualRun"};
    private static final String[] yogaKeywords = { "Yoga"};

    private static final String[] backcountrySkiKeywords = { "backcountry ski", "Skitouren"};
    private static final String[] iceSkateKeywords = { "ice skate", "eislaufen"};
    private static final String[] inlineSkateKeywords = { "inline skate", "roller blade", "blade"};
    private static final String[] rollerSkiKeywords = { "roller ski", "rollski"};
    private static final String[] windsurfKeywords = { "windsurf session", "windsurf"};
    private static final String[] kitesurfKeywords = { "kitesurf session", "kitesurf"};
    private static final String[] workoutKeywords = {"workout", "gym", "weights","Strength", "circutes"};
    private static final String[] snowshoeKeywords = {"snowshoe", "Schneeschuhwanderung"};
    private static final String[] strengthKeywords = { "Strength", "weights",  "gewichtstraining"};

    /**
     * A null category returns lowercase "ride"; any other input returns whatever GetBestMatch
     * picks from the lists below.
     */
    public String categoryToStravaType(String category){
        String ret = "ride";
        if (category == null) {
            return ret;
        }

        ArrayList catagoryList = new ArrayList();

        catagoryList.add(new CattagoryType(runningKeywords, "Run"));
        catagoryList.add(new CattagoryType(allCyclingKeywords, "Ride"));
        catagoryList.add(new CattagoryType(walkKeywords, "Walk"));
        catagoryList.add(new CattagoryType(hikeKeywords, "Hike"));
        catagoryList.add(new CattagoryType(downhillSkiKeywords, "AlpineSki"));
        catagoryList.add(new CattagoryType(crossCountrySkiKeywords, "NordicSki"));
        catagoryList.add(new CattagoryType(snowboardKeywords, "Snowboard"));
        catagoryList.add(new CattagoryType(swimKeywords, "Swim"));
        catagoryList.add(new CattagoryType(backcountrySkiKeywords, "BackcountrySki"));
        catagoryList.add(new CattagoryType(iceSkateKeywords, "IceSkate"));
        catagoryList.add(new CattagoryType(inlineSkateKeywords, "InlineSkate"));
        catagoryList.add(new CattagoryType(kitesurfKeywords, "Kitesurf"));
        catagoryList.add(new CattagoryType(rollerSkiKeywords, "RollerSki"));
        catagoryList.add(new CattagoryType(windsurfKeywords, "Windsurf"));
        catagoryList.add(new CattagoryType(workoutKeywords, "Workout"));
        catagoryList.add(new CattagoryType(snowshoeKeywords, "Snowshoe"));
        // canoeKeywords2 is added before canoeKeywords, and both contain "canoe".
        catagoryList.add(new CattagoryType(canoeKeywords2, "Canoeing"));
        catagoryList.add(new CattagoryType(canoeKeywords, "Kayaking"));
        catagoryList.add(new CattagoryType(strengthKeywords, "WeightTraining"));
        catagoryList.add(new CattagoryType(crossfitKeywords, "Crossfit"));
        catagoryList.add(new CattagoryType(eBikeKeywords, "EBikeRide"));
        catagoryList.add(new CattagoryType(ellipticalKeywords, "Elliptical"));
        catagoryList.add(new CattagoryType(golfKeywords, "Golf"));
        catagoryList.add(new CattagoryType(handcycleKeywords, "Handcycle"));
        catagoryList.add(new CattagoryType(climbingKeywords, "RockClimbing"));
        catagoryList.add(new CattagoryType(rowKeywords, "Rowing"));
        catagoryList.add(new CattagoryType(sailKeywords, "Sail"));
        catagoryList.add(new CattagoryType(skateboardKeywords, "Skateboard"));
        catagoryList.add(new CattagoryType(soccerKeywords, "Soccer"));
        catagoryList.add(new CattagoryType(stairStepperKeywords, "StairStepper"));
        catagoryList.add(new CattagoryType(standUpPaddlingKeywords, "StandUpPaddling"));
        catagoryList.add(new CattagoryType(surfingKeywords, "Surfing"));
        catagoryList.add(new CattagoryType(velomobileKeywords, "Velomobile"));
        catagoryList.add(new CattagoryType(virtualRideKeywords, "VirtualRide"));
        catagoryList.add(new CattagoryType(virtualRunKeywords, "VirtualRun"));
        catagoryList.add(new CattagoryType(wheelchairKeywords, "Wheelchair"));
        catagoryList.add(new CattagoryType(yogaKeywords, "Yoga"));


        ret = CattagoryType.GetBestMatch(category,catagoryList);

        return ret;
    }


}
