package com.welmelio.android.ipbike.data;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.AngleHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.HcHelper;
import com.welmelio.android.ipbike.unithelper.HeartRateHelper;
import com.welmelio.android.ipbike.unithelper.InclineHelper;
import com.welmelio.android.ipbike.unithelper.MaxHcHelper;
import com.welmelio.android.ipbike.unithelper.MaxPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MaxTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinHcHelper;
import com.welmelio.android.ipbike.unithelper.MinPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MinTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinWbalanceHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.PowerMaxHelper;
import com.welmelio.android.ipbike.unithelper.PressureHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMinHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single Data record for the db
 */
public class BikeAccDate {

    /**
     * Logger for this class.
     */
    private static final Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);

    // Columns read for trip, bike and total records
    private static final String[] TRIP_PROJECTION = new String[] {"_id", "name", "datetime", "bike", "distance",
            "total_time", "active_time", "pedel_revs", "time_coasting", "time_pedeling", "max_speed", "max_power",
            "accent", "decent", "watt_secs", "hr_beats", "max_cadence", "max_hr", "description", "temp_secs",
            "norm_power_secs", "ftp", "callories", "min_temp", "max_temp", "power_balance_secs", "power_time",
            "hr_time", "temp_time", "lte_acc", "rte_acc", "lps_acc", "rps_acc", "cps_acc", "mo2_time", "hc_acc",
            "sp_acc", "hc_min", "hc_max", "sp_min", "sp_max", "coasting_count", "pedaling_distance", "up_time",
            "down_time", "up_distance", "down_distance", "up_climb", "down_climb", "fork_time", "shock_time",
            "fork_acc", "shock_ack", "shifter_time", "sh_front_acc", "sh_rear_acc", "sh_front_counter",
            "sh_rear_counter", "light_time", "light_1_acc", "light_2_acc", "stop_count", "bike_dated_stats",
            "wind_time", "wind_speed_acc", "wind_speed_max", "air_speed_acc", "air_speed_max", "wbalance_acc",
            "wbalance_min", "radar_time", "radar_threat_time", "radar_threat_count_acc", "radar_threat_distance_acc",
            "radar_threat_speed_acc", "cd_time", "cd_lsa_acc", "cd_lea_acc", "cd_lspa_acc", "cd_lepa_acc",
            "cd_rsa_acc", "cd_rea_acc", "cd_rspa_acc", "cd_repa_acc", "cd_lt_acc", "cd_rt_acc", "cd_lpco_acc",
            "cd_rpco_acc", "cd_tb_acc", "cd_stand_acc", "rd_time", "rd_vo_acc", "rd_gct_acc", "rd_gcb_acc",
            "rd_st_acc", "rd_vr_acc", "rd_sl_acc", "rd_walk_acc", "stryd_time", "stryd_fp_acc", "stryd_ap_acc",
            "stryd_lss_acc", "user_defined_values", "core_temp_time", "core_temp_acc", "skin_temp_acc", "tire_time",
            "tire_acc_1", "tire_acc_2", "tire_max_1", "tire_max_2", "type", "activity", "workout_type", "quality",
            "effort", "ride_file_name"};

    /**
     * Record kind codes run from 0 to 5 but are listed out of numeric order. Check a new code
     * against every value here so it cannot clash.
     */
    public static final int AGGRAGATE_TYPE = 5;
    public static final int TOTAL_TYPE = 3;
    public static final int TRIP_TYPE = 1;
    public static final int BIKE_TYPE = 2;
    public static final int LAP_TYPE = 0;
    public static final int LAP_M1_TYPE = 4;

    public static final int PENDING_TIMEOUT = 10;

    public static final double MAX_CALORIES = 1000000000.0d;

    /**
     * Matches the two tire column pairs, "tire_acc_1"/"tire_acc_2" and "tire_max_1"/"tire_max_2".
     * A larger value needs new columns and indexes in both projections.
     */
    public static final int MAX_TIRES = 2;

    private int mNonPeddalingTime;
    private int mActiveNonPeddalingTime;

    /**
     * Each COLUMN_INDEX_* is a position in the projection arrays, not in the table. It must equal
     * the string's place in the array: "max_speed" is the eleventh entry, so it is 10. Inserting
     * or removing a projection entry shifts every later index. The constants are declared out of
     * order, so check values, not neighbours.
     */
    private static final int COLUMN_INDEX_ID = 0;
    private static final int COLUMN_INDEX_NAME = 1;
    private static final int COLUMN_INDEX_DATETIME = 2;
    /**
     * Position 3 is "bike" in TRIP_PROJECTION and "trip" in LAP_PROJECTION, so COLUMN_INDEX_TRIP
     * and COLUMN_INDEX_BIKE are the same slot.
     */
    private static final int COLUMN_INDEX_TRIP = 3;
    private static final int COLUMN_INDEX_DISTANCE = 4;
    private static final int COLUMN_INDEX_TOTAL_TIME = 5;
    private static final int COLUMN_INDEX_ACTIVE_TIME = 6;
    private static final int COLUMN_INDEX_PEDEL_REVS = 7;
    private static final int COLUMN_INDEX_TIME_COASTING = 8;
    private static final int COLUMN_INDEX_TIME_PEDELING = 9;
    private static final int COLUMN_INDEX_MAX_SPEED = 10;
    private static final int COLUMN_INDEX_MAX_POWER = 11;
    private static final int COLUMN_INDEX_ACCENT = 12;
    /**
     * Declared among the low indices but points at "cd_stand_acc", entry 89.
     */
    private static final int COLUMN_INDEX_CD_STAND_ACC = 89;
    private static final int COLUMN_INDEX_DECENT = 13;
    private static final int COLUMN_INDEX_WATT_SECS = 14;
    private static final int COLUMN_INDEX_HR_BEATS = 15;
    private static final int COLUMN_INDEX_MAX_CADENCE = 16;
    private static final int COLUMN_INDEX_MAX_HR = 17;
    private static final int COLUMN_INDEX_DESCRIPTION = 18;
    private static final int COLUMN_INDEX_TEMP_SECS = 19;

    private static final int COLUMN_INDEX_CORE_TEMP_TIME = 103;
    private static final int COLUMN_INDEX_CORE_TEMP_ACC = 104;
    private static final int COLUMN_INDEX_SKIN_TEMP_ACC = 105;
    private static final int COLUMN_INDEX_POWER_BALANCE_SECS = 25;
    private static final int COLUMN_INDEX_CALLORIES = 22;
    private static final int COLUMN_INDEX_MAX_TEMP = 24;
    private static final int COLUMN_INDEX_RTE_ACC = 30;
    private static final int COLUMN_INDEX_LTE_ACC = 29;
    private static final int COLUMN_INDEX_HC_ACC = 35;
    private static final int COLUMN_INDEX_HC_MAX = 38;
    private static final int COLUMN_INDEX_HC_MIN = 37;
    private static final int COLUMN_INDEX_SP_ACC = 36;
    private static final int COLUMN_INDEX_TEMP_TIME = 28;
    private static final int COLUMN_INDEX_SHIFTER_TIME = 53;
    private static final int COLUMN_INDEX_HR_TIME = 27;
    private static final int COLUMN_INDEX_CPS_ACC = 33;
    private static final int COLUMN_INDEX_COAST_COUNT = 41;
    private static final int COLUMN_INDEX_CD_LT_ACC = 84;
    private static final int COLUMN_INDEX_CD_RT_ACC = 85;
    private static final int COLUMN_INDEX_SP_MIN = 39;
    private static final int COLUMN_INDEX_LPS_ACC = 31;
    private static final int COLUMN_INDEX_PEDALING_DISTANCE = 42;
    private static final int COLUMN_INDEX_CD_REPA_ACC = 83;
    private static final int COLUMN_INDEX_ACTIVITY = 112;
    private static final int COLUMN_INDEX_DOWN_DISTANCE = 46;
    private static final int COLUMN_INDEX_CD_LPCO_ACC = 86;
    private static final int COLUMN_INDEX_SH_REAR_COUNTER = 57;
    private static final int COLUMN_INDEX_BIKE = 3;
    private static final int COLUMN_INDEX_FTP = 21;
    private static final int COLUMN_INDEX_DOWN_TIME = 44;
    private static final int COLUMN_INDEX_SH_REAR_ACC = 55;
    private static final int COLUMN_INDEX_CD_TIME = 75;
    private static final int COLUMN_INDEX_CD_REA_ACC = 81;
    private static final int COLUMN_INDEX_CD_LEPA_ACC = 79;
    private static final int COLUMN_INDEX_DOWN_CLIMB = 48;
    private static final int COLUMN_INDEX_FORK_DAMPING_ACC = 51;
    private static final int COLUMN_INDEX_FORK_TIME = 49;
    private static final int COLUMN_INDEX_CD_LEA_ACC = 77;
    private static final int COLUMN_INDEX_UP_DISTANCE = 45;
    private static final int COLUMN_INDEX_SP_MAX = 40;
    private static final int COLUMN_INDEX_AIR_SPEED_MAX = 67;
    private static final int COLUMN_INDEX_WBALANCE_MIN = 69;
    private static final int COLUMN_INDEX_CD_LSPA_ACC = 78;
    private static final int COLUMN_INDEX_CD_RSA_ACC = 80;
    private static final int COLUMN_INDEX_LIGHT_2_ACC = 60;
    private static final int COLUMN_INDEX_SH_FRONT_COUNTER = 56;
    private static final int COLUMN_INDEX_SHOCK_TIME = 50;
    private static final int COLUMN_INDEX_LIGHT_1_ACC = 59;
    private static final int COLUMN_INDEX_RPS_ACC = 32;
    /**
     * Indices 113 to 116 exist only in TRIP_PROJECTION. LAP_PROJECTION has 113 entries (0 to 112),
     * so these are out of range on a lap cursor.
     */
    private static final int COLUMN_INDEX_QUALITY = 114;
    private static final int COLUMN_INDEX_WBALANCE_ACC = 68;
    /**
     * Slot 111 is "type" in TRIP_PROJECTION but "start_point" in LAP_PROJECTION. Which constant is
     * valid depends on the projection the cursor was opened with.
     */
    private static final int COLUMN_INDEX_START_POINT = 111;
    /**
     * Shares slot 112 with COLUMN_INDEX_ACTIVITY: "activity" for trip rows, "end_point" for lap
     * rows.
     */
    private static final int COLUMN_INDEX_END_POINT = 112;
    private static final int COLUMN_INDEX_WORKOUT_TYPE = 113;
    private static final int COLUMN_INDEX_RIDE_FILE_NAME = 116;
    private static final int COLUMN_INDEX_EFFORT = 115;
    private static final int COLUMN_INDEX_POWER_TIME = 26;
    private static final int COLUMN_INDEX_MO2_TIME = 34;
    private static final int COLUMN_NORM_POWER_SECS = 20;
    private static final int COLUMN_INDEX_SH_FRONT_ACC = 54;
    private static final int COLUMN_INDEX_SHOCK_DAMPING_ACC = 52;
    private static final int COLUMN_INDEX_UP_CLIMB = 47;
    private static final int COLUMN_INDEX_TYPE = 111;
    private static final int COLUMN_INDEX_USER_DEFINED_VALUES = 102;
    private static final int COLUMN_INDEX_CD_RPCO_ACC = 87;
    private static final int COLUMN_INDEX_WIND_SPEED_ACC = 64;
    private static final int COLUMN_INDEX_RD_TIME = 90;
    private static final int COLUMN_INDEX_RD_VO_ACC = 91;
    private static final int COLUMN_INDEX_UP_TIME = 43;
    private static final int COLUMN_INDEX_RADAR_THREAT_COUNT_ACC = 72;
    private static final int COLUMN_INDEX_RADAR_THREAT_DISTANCE_ACC = 73;
    private static final int COLUMN_INDEX_RADAR_THREAT_SPEED_ACC = 74;
    private static final int COLUMN_INDEX_RD_GCT_ACC = 92;
    private static final int COLUMN_INDEX_WIND_SPEED_MAX = 65;
    private static final int COLUMN_INDEX_RADAR_TIME = 70;
    private static final int COLUMN_INDEX_CD_TB_ACC = 88;
    private static final int COLUMN_INDEX_CD_LSA_ACC = 76;
    private static final int COLUMN_INDEX_RD_GCB_ACC = 93;
    private static final int COLUMN_INDEX_RD_ST_ACC = 94;
    private static final int COLUMN_INDEX_WIND_TIME = 63;
    private static final int COLUMN_INDEX_LIGHT_TIME = 58;
    private static final int COLUMN_INDEX_RADAR_THREAT_TIME = 71;
    private static final int COLUMN_INDEX_RD_WALK_ACC = 97;
    private static final int COLUMN_INDEX_STOP_COUNT = 61;
    private static final int COLUMN_INDEX_STRYD_TIME = 98;
    private static final int COLUMN_INDEX_STRYD_FP_ACC = 99;
    private static final int COLUMN_INDEX_MIN_TEMP = 23;
    private static final int COLUMN_INDEX_STRYD_LSS_ACC = 101;
    private static final int COLUMN_INDEX_AIR_SPEED_ACC = 66;
    private static final int COLUMN_INDEX_TIRE_MAX_2 = 110;
    private static final int COLUMN_INDEX_CD_RSPA_ACC = 82;
    private static final int COLUMN_INDEX_RD_SL_ACC = 96;
    private static final int COLUMN_INDEX_STRYD_AP_ACC = 100;
    private static final int COLUMN_INDEX_TIRE_MAX_1 = 109;
    private static final int COLUMN_INDEX_DATED_STATS_ID = 62;
    private static final int COLUMN_INDEX_RD_VR_ACC = 95;

    /**
     * Tire columns are laid out as base plus tire number, counting tires from 0 below MAX_TIRES.
     * Accumulators start at 107 and maxima at 109, so the second tire's max is 109 + 1 = 110.
     */
    private static final int COLUMN_INDEX_TIRE_TIME = 106;
    private static final int COLUMN_INDEX_TIRE_ACC_1 = 107;
    private static final int COLUMN_INDEX_TIRE_ACC_2 = 108;

    // Columns read for lap records
    private static final String[] LAP_PROJECTION = new String[] {"_id", "name", "datetime", "trip", "distance",
            "total_time", "active_time", "pedel_revs", "time_coasting", "time_pedeling", "max_speed", "max_power",
            "accent", "decent", "watt_secs", "hr_beats", "max_cadence", "max_hr", "description", "temp_secs",
            "norm_power_secs", "ftp", "callories", "min_temp", "max_temp", "power_balance_secs", "power_time",
            "hr_time", "temp_time", "lte_acc", "rte_acc", "lps_acc", "rps_acc", "cps_acc", "mo2_time", "hc_acc",
            "sp_acc", "hc_min", "hc_max", "sp_min", "sp_max", "coasting_count", "pedaling_distance", "up_time",
            "down_time", "up_distance", "down_distance", "up_climb", "down_climb", "fork_time", "shock_time",
            "fork_acc", "shock_ack", "shifter_time", "sh_front_acc", "sh_rear_acc", "sh_front_counter",
            "sh_rear_counter", "light_time", "light_1_acc", "light_2_acc", "stop_count", "bike_dated_stats",
            "wind_time", "wind_speed_acc", "wind_speed_max", "air_speed_acc", "air_speed_max", "wbalance_acc",
            "wbalance_min", "radar_time", "radar_threat_time", "radar_threat_count_acc", "radar_threat_distance_acc",
            "radar_threat_speed_acc", "cd_time", "cd_lsa_acc", "cd_lea_acc", "cd_lspa_acc", "cd_lepa_acc",
            "cd_rsa_acc", "cd_rea_acc", "cd_rspa_acc", "cd_repa_acc", "cd_lt_acc", "cd_rt_acc", "cd_lpco_acc",
            "cd_rpco_acc", "cd_tb_acc", "cd_stand_acc", "rd_time", "rd_vo_acc", "rd_gct_acc", "rd_gcb_acc",
            "rd_st_acc", "rd_vr_acc", "rd_sl_acc", "rd_walk_acc", "stryd_time", "stryd_fp_acc", "stryd_ap_acc",
            "stryd_lss_acc", "user_defined_values", "core_temp_time", "core_temp_acc", "skin_temp_acc", "tire_time",
            "tire_acc_1", "tire_acc_2", "tire_max_1", "tire_max_2", "start_point", "end_point"};

    /**
     * Indexed by tire number, 0 to MAX_TIRES - 1, in the same order as the tire columns.
     */
    public double[] mTireAcc;
    public float[] mTireLast;
    public float[] mTireMax;
    public TimeHelper mTireTime;
    /**
     * None of the *Last fields has a column in either projection, so loading a row does not
     * restore them. Only the *Acc, *Time and min/max values come back from the db.
     */
    public double mCoreTempAcc;
    public float mCoreTempLast;
    public TimeHelper mCoreTempTime;
    public double mSkinTempAcc;
    public float mSkinTempLast;

    /**
     * The Stryd sums map to columns 99 to 101, in the order fp, ap, lss, after mStrydTime at 98.
     */
    public double mStrydApAcc;
    public double mStrydFpAcc;
    public double mStrydLssAcc;
    public TimeHelper mStrydTime;
    public float mFormPowerLast;
    public float mAirPowerLast;
    public float mLssLast;

    /**
     * The running dynamics sums map to columns 91 to 96, in the order vo, gct, gcb, st, vr, sl.
     * The walk time is at 97 and mRdTime at 90.
     */
    public double mRdVoAcc;
    public float mRdVoLast;
    public double mRdGctAcc;
    public float mRdGctLast;
    public double mRdGcbAcc;
    public float mRdGcbLast;
    public double mRdStAcc;
    public float mRdStLast;
    public double mRdVrAcc;
    public float mRdVrLast;
    public double mRdSlAcc;
    public int mRdSlLast;
    public boolean mRdWalkLast;
    public TimeHelper mRdWalkTime;
    public TimeHelper mRdTime;

    /**
     * The left and right torque, pco and tb sums map to columns 84 to 88; stand is at 89.
     */
    public double mCdLtAcc;
    public int mCdLtLast;
    public double mCdRtAcc;
    public int mCdRtLast;
    public double mCdLpcoAcc;
    public int mCdLpcoLast;
    public double mCdRpcoAcc;
    public int mCdRpcoLast;
    public double mCdTbAcc;
    public short mCdTbLast;
    public boolean mCdStandLast;
    public TimeHelper mCdTime;
    public float mCdLastSecs;

    /**
     * These arrays are indexed by LSA to REPA and should be CD_ANGLE_COUNT long.
     */
    public double[] mCdAngleAcc;
    public short[] mCdAngleLastAcc;
    public short[] mCdAngleLast;
    /**
     * The order LSA to REPA matches columns "cd_lsa_acc" to "cd_repa_acc" (76 to 83). That makes
     * COLUMN_INDEX_CD_LSA_ACC + k the column for angle k, e.g. 76 + REA (5) = 81 =
     * COLUMN_INDEX_CD_REA_ACC. The fields are static but not final, and changing one at run time
     * breaks that mapping.
     */
    public static int LSA = 0;
    public static int LEA = 1;
    public static int LSPA = 2;
    public static int LEPA = 3;
    public static int RSA = 4;
    public static int REA = 5;
    public static int RSPA = 6;
    public static int REPA = 7;
    /**
     * Must be one more than the highest angle index: REPA is 7, so 8.
     */
    public static int CD_ANGLE_COUNT = 8;
    public TimeHelper mCdStandTime;

    public TimeHelper mRadarTime;
    public TimeHelper mRadarThreatTime;
    /**
     * The radar threat sums come from columns 72 to 74 and are weighted by mRadarThreatTime (71).
     * mRadarTime (70) is a separate column.
     */
    public double mRadarThreatCountAcc;
    public int mRadarThreatCountLast;
    public double mRadarThreatDistanceAcc;
    public float mRadarThreatDistanceLast;
    public double mRadarThreatSpeedAcc;
    public float mRadarThreatSpeedLast;

    public TimeHelper mWindTime;
    public double mWindSpeedAcc;
    public float mWindSpeedLast;
    /**
     * Stored as "wind_speed_max", column 65.
     */
    public SpeedMinHelper mWindSpeedMax;
    public double mAirSpeedAcc;
    public float mAirSpeedLast;
    public SpeedMaxHelper mAirSpeedMax;

    public double mWbalanceAcc;
    public int mWbalanceLast;
    /**
     * Stored as "wbalance_min", column 69, beside the "wbalance_acc" sum at 68.
     */
    public MinWbalanceHelper mWbalanaceMin;

    /**
     * Filled from the "datetime" column, index 2; mDate holds the text form alongside the numeric
     * one.
     */
    public long mDateAsLong;
    public String mDate;
    private String mName;
    private String mFileName;
    public String mActivity;
    public String mWorkoutType;

    public DistanceHelper mOrd;
    public TimeHelper mTotalTime;
    public TimeHelper mActiveTime;
    public int mPedleRevs;
    public SpeedMaxHelper mMaxSpeed;
    public PowerMaxHelper mMaxPower;
    public RatePerMinMaxHelper mMaxCadence;
    public RatePerMinMaxHelper mMaxHr;
    public MinTemperatureHelper mMinTemp;
    public MaxTemperatureHelper mMaxTemp;
    public HcHelper mAvHc;
    public MinHcHelper mMinHc;
    public MaxHcHelper mMaxHc;
    public PercentageHelper mAvSp;
    public MinPercentageHelper mMinSp;
    public MaxPercentageHelper mMaxSp;
    protected double mCallories;
    private float mCachedNp;

    /**
     * Running sums are double while the latest samples are float. Over a long ride this keeps
     * small per-sample additions from being lost to float rounding.
     */
    public double mRteAcc;
    public float mRteLast;
    public TimeHelper mTimePedeling;
    public TimeHelper mTimeCoasting;
    public AltitudeHelper mAccent;
    public AltitudeHelper mDecent;
    public double mWattSeconds;
    public int mHrBeats;
    public double mNormPowerSecs;
    public double mTempSecs;
    private int mFtp;
    public double mPowerBalanceSecs;
    public TimeHelper mHrTime;
    public TimeHelper mPowerTime;
    public TimeHelper mTempTime;
    public TimeHelper mMo2Time;
    public double mCpsAcc;
    public float mCpsLast;
    public double mLteAcc;
    public float mLteLast;
    public double mLpsAcc;
    public float mLpsLast;
    public double mRpsAcc;
    public float mRpsLast;
    public double mSpAcc;
    public float mSpLast;
    public double mHcAcc;
    public float mHcLast;
    /**
     * Read from "coasting_count", index 41.
     */
    public int mCoastingCount;
    /**
     * Read from "pedaling_distance", index 42, separate from the total distance at index 4.
     */
    public DistanceHelper mPedalingDistance;
    public TimeHelper mUpTime;
    public TimeHelper mDownTime;
    public DistanceHelper mUpDistance;
    public DistanceHelper mDownDistance;
    public AltitudeHelper mUpClimb;
    public AltitudeHelper mDownClimb;
    public TimeHelper mForkTime;
    public TimeHelper mShockTime;
    public TimeHelper mShifterTime;
    public double mForkDampingAcc;
    public double mShockDampingAcc;
    public float mLastForkDamping;
    public float mLastShockDamping;
    public double mShFrontAcc;
    public double mShRearAcc;
    /**
     * The shift counters are read from columns 56 and 57; their accumulators come from 54 and 55.
     */
    public int mShFrontCounter;
    public int mShRearCounter;
    public int mLastFront;
    public int mLastRear;
    /**
     * Read from "stop_count", index 61.
     */
    public int mStopedCount;
    public long mId;
    /**
     * Read from the "bike_dated_stats" column, index 62.
     */
    public int mDatedStatsId;
    public TimeHelper mLightTime;
    /**
     * Indexed per light; only two light columns exist, "light_1_acc" at 59 and "light_2_acc" at
     * 60.
     */
    public double[] mLightAcc;
    public int[] mLastLight;
    public float mLastTemp;
    public WbalanceHelper mAverageWbalance;
    private DistanceHelper mTempDistance;
    private SpeedHelper mTempSpeed;
    private TimeHelper mTemp_Time;
    private ClimbRateHelper mTempRate;
    private TemperatureHelper mTempTemperature;
    private AngleHelper mTempAngle;
    private InclineHelper mTempIncline;
    private PercentageHelper mTempPercent;
    private PressureHelper mTempPressure;

    SpeedHelper mActiveSpeedHelper;
    SpeedHelper mRealSpeedHelper;
    RatePerMinHelper mAverageCadenceHelper;
    HeartRateHelper mAverageHrHelper;
    ClimbRateHelper mClimbRateHelper;
    InclineHelper mRmsInclineHelper;

    private boolean mActive;
    private boolean mPedalling;
    private boolean mPowerActive;
    private int mNonActiveTime;
    private float mLastAltitude;
    private float mLastDistance;

    protected String mPendingMessage;
    protected int mPendingTimer;

    private boolean mInDb = true;
    public int mFrontTeeth = 0;
    public int mRearTeeth = 0;
}
