/*
 * Collects lap, ride, per-bike, all-time and aggregate activity statistics from sensor events,
 * stores them as laps or trips rows through the app's content provider, and derives averages and
 * summaries from the totals. Some event methods add to totals at once; others only store a latest
 * value in an m...Last field. TimeEvent, called each tick with the elapsed seconds, multiplies
 * each stored latest value by that time into its ...Acc sum and adds the time to the matching
 * TimeHelper, so a later average is the sum divided by that time. Each constructor runs NewStuff
 * to create every helper before Init, RealClear or LoadFromUri touch them; SaveToUri inserts when
 * mUri is null and updates otherwise, and SetInDb keeps a shared-preference flag saying whether
 * the current lap or ride row exists. AddOther and subOther merge or remove another record's
 * totals. Many getters fill and return one shared scratch helper, so each result must be read
 * before the next such call.
 */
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
import android.content.Context;
import android.net.Uri;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import java.util.HashMap;
import java.util.Map;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.ContentResolver;
import com.welmelio.android.utils.AnaliticsWrapper;
import android.content.ContentValues;
import android.os.Bundle;
import java.util.Set;
import java.text.ParsePosition;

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
     * Record kinds held in mType. getTypeString maps each to display text, and Init, New, Reset,
     * SetInDb, LoadFromId and SaveToUri switch on them. Event methods only queue a new-maximum
     * message when mType >= 1, so a lap (0) never queues one while every other kind does.
     */
    public static final int AGGRAGATE_TYPE = 5;
    public static final int TOTAL_TYPE = 3;
    public static final int TRIP_TYPE = 1;
    public static final int BIKE_TYPE = 2;
    public static final int LAP_TYPE = 0;
    public static final int LAP_M1_TYPE = 4;

    /**
     * Has the same value as the literal 10 that the event methods store in mPendingTimer, which
     * TimeEvent counts down by one per tick before checkMessge releases the message.
     */
    public static final int PENDING_TIMEOUT = 10;

    /**
     * Same bound as the literal LoadFromUri uses: a stored calorie total above it, or below zero,
     * is logged and replaced by 0 when the row is read.
     */
    public static final double MAX_CALORIES = 1000000000.0d;

    /**
     * Number of tire slots. The tire arrays are created with a literal 2, and TireEvent, TimeEvent
     * and the tire getters loop or range-check against 2 as well, so all of them must change
     * together.
     */
    public static final int MAX_TIRES = 2;

    /**
     * Seconds counted by TimeEvent while not active; mActiveNonPeddalingTime counts seconds spent
     * coasting while active. A non-zero sum tells PedelEvent that pedalling is resuming after a
     * gap, and every cadence-type event zeroes both once a revolution arrives.
     */
    private int mNonPeddalingTime;
    private int mActiveNonPeddalingTime;

    /**
     * Positions of columns in TRIP_PROJECTION. LoadFromUri reads the cursor by the same numbers
     * written as literals, so inserting or reordering a projection entry shifts every later
     * position in both places.
     */
    private static final int COLUMN_INDEX_ID = 0;
    private static final int COLUMN_INDEX_NAME = 1;
    private static final int COLUMN_INDEX_DATETIME = 2;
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
     * Position 89 is the cd_stand_acc column, listed here among the early indices; its value is
     * standing time, read into mCdStandTime.
     */
    private static final int COLUMN_INDEX_CD_STAND_ACC = 89;
    private static final int COLUMN_INDEX_DECENT = 13;
    private static final int COLUMN_INDEX_WATT_SECS = 14;
    private static final int COLUMN_INDEX_HR_BEATS = 15;
    private static final int COLUMN_INDEX_MAX_CADENCE = 16;
    private static final int COLUMN_INDEX_MAX_HR = 17;
    private static final int COLUMN_INDEX_DESCRIPTION = 18;
    private static final int COLUMN_INDEX_TEMP_SECS = 19;

    /**
     * Core temperature time, core temperature sum and skin temperature sum sit at 103 to 105, just
     * after the user_defined_values column at 102.
     */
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
    /**
     * Position 3 is shared: it holds the bike column in TRIP_PROJECTION and the trip column in
     * LAP_PROJECTION, which is why COLUMN_INDEX_TRIP has the same value.
     */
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
    private static final int COLUMN_INDEX_QUALITY = 114;
    private static final int COLUMN_INDEX_WBALANCE_ACC = 68;
    /**
     * From 111 on the two projections differ: for laps 111 and 112 are start_point and end_point,
     * for trips they are type and activity, so these pairs of names share a value. Only trips have
     * positions 113 to 116.
     */
    private static final int COLUMN_INDEX_START_POINT = 111;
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
     * Two tire slots each. TireEvent stores the latest pressure divided by 100 in mTireLast;
     * TimeEvent adds last times seconds to mTireAcc and raises mTireMax. The average is mTireAcc
     * divided by mTireTime, and the maximum only ever grows until RealClear.
     */
    public double[] mTireAcc;
    public float[] mTireLast;
    public float[] mTireMax;
    public TimeHelper mTireTime;
    /**
     * Time-weighted sums. While core temperature is enabled, TimeEvent adds mCoreTempLast and
     * mSkinTempLast times the elapsed seconds, so both averages divide by the one shared
     * mCoreTempTime.
     */
    public double mCoreTempAcc;
    public float mCoreTempLast;
    public TimeHelper mCoreTempTime;
    public double mSkinTempAcc;
    public float mSkinTempLast;

    /**
     * Sums of the latest form power, air power and lss values times seconds, added by TimeEvent
     * while strydEnable is set and divided by mStrydTime in the average getters.
     */
    public double mStrydApAcc;
    public double mStrydFpAcc;
    public double mStrydLssAcc;
    public TimeHelper mStrydTime;
    public float mFormPowerLast;
    public float mAirPowerLast;
    public float mLssLast;

    /**
     * Each Acc/Last pair follows one rule: RunningDynamicsEvent stores the Last value, TimeEvent
     * adds Last times seconds to Acc while running dynamics are enabled, and the getAverageRd*
     * getters divide Acc by mRdTime.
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
    /**
     * Walking flag from the latest running dynamics event. TimeEvent adds the elapsed seconds to
     * mRdWalkTime only while it is true, so the walk percentage is walk time over mRdTime.
     */
    public boolean mRdWalkLast;
    public TimeHelper mRdWalkTime;
    public TimeHelper mRdTime;

    /**
     * Cycling dynamics sums filled by TimeEvent from the Last values CyclingDynamicsEvent stores.
     * mCdLtAcc and mCdRtAcc are divided by 32 as they accumulate; the pco and tb sums are not.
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
     * All three arrays are indexed by LSA to REPA. mCdAngleLast holds the raw angle from the last
     * event, mCdAngleLastAcc an unwrapped copy that follows it across the 0/256 wrap, and
     * mCdAngleAcc the time-weighted sum of that unwrapped value.
     */
    public double[] mCdAngleAcc;
    public short[] mCdAngleLastAcc;
    public short[] mCdAngleLast;
    /**
     * Slot numbers into the angle arrays, in event parameter order; CD_ANGLE_COUNT sizes the
     * arrays. LoadFromUri, SaveToUri and the bundle methods map each slot to its own cd_*_acc
     * column through these names.
     */
    public static int LSA = 0;
    public static int LEA = 1;
    public static int LSPA = 2;
    public static int LEPA = 3;
    public static int RSA = 4;
    public static int REA = 5;
    public static int RSPA = 6;
    public static int REPA = 7;
    public static int CD_ANGLE_COUNT = 8;
    /**
     * Standing seconds, added by TimeEvent while the latest cycling dynamics event reported
     * standing.
     */
    public TimeHelper mCdStandTime;

    /**
     * mRadarTime counts every radar-enabled second; mRadarThreatTime counts only seconds whose
     * latest threat count was above zero. The three threat sums are only added in those seconds,
     * so their averages divide by mRadarThreatTime.
     */
    public TimeHelper mRadarTime;
    public TimeHelper mRadarThreatTime;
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
     * A SpeedMinHelper: windEvent and AddOther update it through doMin, and RealClear and
     * clearMaxes set it to 0.
     */
    public SpeedMinHelper mWindSpeedMax;
    public double mAirSpeedAcc;
    public float mAirSpeedLast;
    public SpeedMaxHelper mAirSpeedMax;

    /**
     * The latest wbalance from wbalanceEvent is weighted by time only while power is active, so
     * getAverageWbalance divides this sum by mPowerTime rather than by total time.
     */
    public double mWbalanceAcc;
    public int mWbalanceLast;
    public MinWbalanceHelper mWbalanaceMin;

    /**
     * Start time in epoch milliseconds, kept in step with mDate, the same instant as a "yyyy-MM-dd
     * HH:mm:ss" string in the default time zone. Init sets -1; getTime and adjustTime treat any
     * value of 0 or below as not yet derived and parse it from mDate first.
     */
    public long mDateAsLong;
    public String mDate;
    private String mName;
    private String mFileName;
    public String mActivity;
    public String mWorkoutType;

    /**
     * Total distance. Speed and foot pod events add to it; speeds, gearing, flat and coasting
     * figures and the per-stop and per-shift averages are all derived from it.
     */
    public DistanceHelper mOrd;
    public TimeHelper mTotalTime;
    public TimeHelper mActiveTime;
    /**
     * Total pedal revolutions, or steps from foot pod and running events. PedelEvent takes back
     * all but one of a burst of revolutions that arrives after a gap, and subOther clamps it at
     * zero.
     */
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
    /**
     * Calorie total. calloriesEvent only accepts increments under 1000, LoadFromUri zeroes a
     * stored value outside 0 to MAX_CALORIES, and subOther clamps it at zero.
     */
    protected double mCallories;
    /**
     * Cached result of getNormalisedPowerFloat; any negative value means stale. TimeEvent,
     * NormPowerEvent, LoadFromUri, AddOther, subOther, copyOther and RealClear set it to -1 so the
     * next read recomputes.
     */
    private float mCachedNp;

    public double mRteAcc;
    public float mRteLast;
    public TimeHelper mTimePedeling;
    public TimeHelper mTimeCoasting;
    public AltitudeHelper mAccent;
    public AltitudeHelper mDecent;
    /**
     * Energy in watt-seconds. The average power getters divide it by power time, active time,
     * total time or pedalling time depending on which one is called.
     */
    public double mWattSeconds;
    public int mHrBeats;
    /**
     * Sum of the average power to the fourth, times seconds, from NormPowerEvent;
     * getNormalisedPowerFloat takes the fourth root of this over total time.
     */
    public double mNormPowerSecs;
    /**
     * Temperature times seconds, added only while the latest reading is not -999 or 999, and
     * averaged over mTempTime.
     */
    public double mTempSecs;
    /**
     * Divisor of getIfFloat. It comes from setDefaultsFromBike, the stored row, setFtp, the bundle
     * or the other record in AddOther; bike and total rows stored with 0 take
     * IpBikeApplication.getPowerFTP().
     */
    private int mFtp;
    /**
     * Watt-seconds times the balance percent over 100, so dividing by mWattSeconds gives the
     * time-weighted balance percent. E.g. 200 W for 1 s at 52 adds 104.
     */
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
    /**
     * The hc and sp pairs hold the latest muscle oxygen reading and its time-weighted sum;
     * TimeEvent adds them while mo2Enable is set, and the averages divide by mMo2Time.
     */
    public double mSpAcc;
    public float mSpLast;
    public double mHcAcc;
    public float mHcLast;
    /**
     * Number of changes from pedalling to coasting seen by TimeEvent. The average pedalling time
     * and distance divide by this plus one, the coasting averages by this alone.
     */
    public int mCoastingCount;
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
    /**
     * Damping value times seconds, added only while active with the fork or shock enabled; the
     * averages divide by mForkTime or mShockTime.
     */
    public double mForkDampingAcc;
    public double mShockDampingAcc;
    public float mLastForkDamping;
    public float mLastShockDamping;
    /**
     * Teeth counts times seconds, added while active with shifter data and both teeth counts
     * known, and divided by mShifterTime for the time-weighted average gear. The counters add how
     * many index positions each shift moved.
     */
    public double mShFrontAcc;
    public double mShRearAcc;
    public int mShFrontCounter;
    public int mShRearCounter;
    /**
     * Last gear index seen by shiftEvent. RealClear sets -1, which makes the next shiftEvent only
     * record the index without counting a shift.
     */
    public int mLastFront;
    public int mLastRear;
    /**
     * Number of times TimeEvent saw the record change from active to inactive. The average moving
     * time, stop time and moving distance divide by it.
     */
    public int mStopedCount;
    /**
     * Row id, read from the cursor or from the last path segment of an inserted Uri.
     */
    public long mId;
    public int mDatedStatsId;
    public TimeHelper mLightTime;
    /**
     * Eight light slots. lightEvent stores a level per index in mLastLight and TimeEvent
     * accumulates all eight, but only slots 0 and 1 are saved, loaded and bundled.
     */
    public double[] mLightAcc;
    public int[] mLastLight;
    /**
     * RealClear sets -999, meaning no reading yet; TimeEvent adds no temperature or time while it
     * is -999 or 999.
     */
    public float mLastTemp;
    public WbalanceHelper mAverageWbalance;
    /**
     * Scratch helpers filled and returned by the getters below. Each call overwrites the previous
     * result, so a caller holding one return value sees it change on the next call.
     */
    private DistanceHelper mTempDistance;
    private SpeedHelper mTempSpeed;
    private TimeHelper mTemp_Time;
    private ClimbRateHelper mTempRate;
    private TemperatureHelper mTempTemperature;
    private AngleHelper mTempAngle;
    private InclineHelper mTempIncline;
    private PercentageHelper mTempPercent;
    private PressureHelper mTempPressure;

    /**
     * Result holders for the average speed, cadence, heart rate, climb rate and incline getters,
     * refreshed on each call.
     */
    SpeedHelper mActiveSpeedHelper;
    SpeedHelper mRealSpeedHelper;
    RatePerMinHelper mAverageCadenceHelper;
    HeartRateHelper mAverageHrHelper;
    ClimbRateHelper mClimbRateHelper;
    InclineHelper mRmsInclineHelper;

    /**
     * mActive is set by speed and foot pod events during a tick and then overwritten by the
     * activeTimeEnable flag at the end of TimeEvent. Heart rate beats and time only count while it
     * is true or IpBikeApplication.sIndoors is set.
     */
    private boolean mActive;
    /**
     * Pedalling flag from the previous tick, used by TimeEvent to spot the change to coasting.
     */
    private boolean mPedalling;
    /**
     * Power flag from the previous tick; when power drops TimeEvent takes the timeout back out of
     * mPowerTime.
     */
    private boolean mPowerActive;
    /**
     * Seconds without activity; while non-zero the wheel-revolution SpeedEvent drops all but one
     * revolution of the next burst.
     */
    private int mNonActiveTime;
    /**
     * Altitude change and distance since the last TimeEvent, which files them under up or down
     * climb and distance by gradient and then zeroes them.
     */
    private float mLastAltitude;
    private float mLastDistance;

    /**
     * New-maximum announcement queued by the event methods together with mPendingTimer = 10.
     * TimeEvent decrements the timer once per call, and checkMessge returns and clears the message
     * only when the timer is exactly 0.
     */
    protected String mPendingMessage;
    protected int mPendingTimer;

    /**
     * Whether this record has a row to write to; SaveToUri writes nothing while it is false.
     * SetInDb copies it into shared preferences for laps and rides so Init can decide whether to
     * reload the current row.
     */
    private boolean mInDb = true;
    /**
     * Current chainring and sprocket teeth from shiftEvent. TimeEvent skips shifter accumulation
     * while either is 0, which is also their value after RealClear.
     */
    public int mFrontTeeth = 0;
    public int mRearTeeth = 0;
    public String mDescription;

    /**
     * The human interpreted quality of the ride or lap.
     */
    public String mQuality;
	/**
	 * Free-text effort label; the constructors and RealClear set "", LoadFromUri replaces null
	 * with "", and only trip rows store it.
	 */
	public String mEffort;
	/**
	 * One of the *_TYPE constants. LoadFromUri reads it from the type column for trips and forces
	 * LAP_TYPE for rows from the laps table.
	 */
	public int mType;
	// internal content provider uri for this acc
	private Uri mUri;
	/**
	 * Used for string resources and shared preferences, and in setDefaultsFromBike for the content
	 * resolver. The constructor taking only the application passes the application here.
	 */
	protected Context mCtxt;

    /** the parent application ref */
    protected IpBikeApplication mApp;
	/**
	 * Only the main constructor sets it; the others leave it null, and SaveToUri checks for null
	 * before asking it to delete logging.
	 */
	protected IpBikeMainService mService;
    /**
     * Owning ride id for laps; 0 for other kinds.
     */
    public int mTrip;

    /**
     * The bike used for this ride.
     */
    public int mBike;
    /**
     * The start point of this lap (if lap).
     */
    public int mStartPoint;
    /**
     * The end point of this lap (if lap).
     */
    public int mEndPoint;

	/* Fractions carried over when converting rates to revolutions and beats */
	private float mCadenceToRevs = 0.0f;
	/**
	 * Like mCadenceToRevs, holds the fraction left after converting a rate to whole units so it is
	 * carried into the next HrEvent(hr, increment). E.g. 70 bpm for 1 s gives 1.1667: one beat is
	 * added and 0.1667 carried.
	 */
	private float mHrToBeats = 0.0f;



	/**
	 * Shared by getAveragePower, getNormalisedPowerHelper and the moving and total time power
	 * helpers, so each call overwrites what the previous one returned.
	 */
	private PowerHelper mTempPowerHelper = null;

    /**
     * User defined values keyed "section.key"; null until the first value arrives. Keys containing
     * "[" are also grouped by base name in mUserArrayValues.
     */
    public Map<String, Double> mUserValues = null;

	/**
	 * mUserArrayValues user defined array entries grouped by array base name.
	 */
	private Map<String, Map<String, Double>> mUserArrayValues = null;

	/**
	 * Writes mUserValues as key=value lines, each ending in "\n", skipping zero values. E.g.
	 * {s.a=2.0, s.b=0.0} gives "s.a=2.0\n". A null or empty map gives "", and line order follows
	 * HashMap iteration.
	 */
	private String getUserDefinedValueStringFromMap() {
		StringBuilder result = new StringBuilder();
		if ((mUserValues != null) && (!mUserValues.isEmpty())) {
			// Only non zero values are written.
			for (Map.Entry<String, Double> entry : mUserValues.entrySet()) {
				if (entry.getValue() != 0.0) {
					result.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
				}
			}
		}
		return result.toString();
	}

	/**
	 * Reverse of getUserDefinedValueStringFromMap: splits the text on newlines and each line on
	 * "=". mUserValues is rebuilt starting from null, so a string with no usable lines leaves it
	 * null.
	 */
	private void setUserDefinedValueFromString(String arrays) {
		mUserValues = null;
		if (arrays != null) {
			String[] valuepairs = arrays.split("\n");

			for (String valuepair : valuepairs) {
				String[] pair = valuepair.split("=");
				// A line without "=" is skipped; with more than one "=", only the first two pieces
				// are used, so "a=1=2" stores a as 1.
				if (pair.length >= 2) {
					String key = pair[0];
					String value = pair[1];
					if ((value != null) && (key != null)) {
						try {
							// A value that does not parse is logged and skipped without stopping
							// the loop. The map is created on the first good value and sized to
							// the number of lines.
							Double doubleval = Double.parseDouble(value);

							if (mUserValues == null) {
								mUserValues = new HashMap<>(valuepairs.length);
							}
							// Add value
							mUserValues.put(key, doubleval);
							// if key is an array item remove the [ ] index to get the array base name.
							if (key.contains("[")) {
								// Here the key already holds the section, so the group name is
								// everything before "["; e.g. "s.arr[2]" is grouped under "s.arr"
								// with full key "s.arr[2]", matching what setUserDefVariable
								// builds.
								String arrayName = key.substring(0, key.indexOf('['));

								// Add to mUserArrayValues
								Logger.debug("setUserDefinedValueFromString array name '{}", arrayName);
								if (mUserArrayValues == null) {
									mUserArrayValues = new HashMap<>();
								}
								if (!mUserArrayValues.containsKey(arrayName)) {
									mUserArrayValues.put(arrayName, new HashMap<>());
								}
								mUserArrayValues.get(arrayName).put(key, doubleval);
							}
						}
						catch (NumberFormatException e) {
							Logger.error("setUserDefinedValueFromString parse error key '{}' from '{}'", key, value, e);
						}
					}
					else {
						Logger.error("setUserDefinedValueFromString null string for key or val '{}'", valuepair);
					}
				}
			}
		}
	}

	/**
	 * Does the named section have the variable or an array of that name.
	 * 
	 * @param section
	 * @param key
	 * @return String[] of keys, or null if not found
	 */
	public String[] haveUserDefVariable(String section, String key) {
		// Returns {key} when section.key is a plain value. For an array base name it returns the
		// group's full keys with everything up to the first "." removed; e.g. section "s", key
		// "arr" with "s.arr[0]" and "s.arr[1]" gives {"arr[0]", "arr[1]"} in map order. Groups are
		// only checked when mUserValues exists.
		String fullname = section + "." + key;
		if (mUserValues != null) {
			if (mUserValues.containsKey(fullname)) {
				return new String[] { key };
			}
			else {
				// not found but maybe this is an array so scan user arrays for name.
				if ((mUserArrayValues != null) && (mUserArrayValues.containsKey(fullname))) {
					Map<String, Double> values = mUserArrayValues.get(fullname);
					String[] keys = new String[values.size()];
					int i = 0;
					for (String keyName : values.keySet()) {
						keys[i] = keyName.substring(keyName.indexOf(".") + 1);
						i++;
					}
					return keys;
				}
			}
		}
		return null;
	}

	/**
	 * Get named user value.
	 * 
	 * @param section
	 * @param key
	 * @return double 0.0 if not found else named value.
	 */
	public double getUserDefVariable(String section, String key) {
		// A null section looks up the bare key. A missing key gives 0.0, and a key mapped to null
		// fails when unboxed, which is caught, logged and also gives 0.0.
		String fullname = key;
		if (section != null) {
			fullname = section + "." + key;
		}
		if (mUserValues != null) {

			try {
				if (mUserValues.containsKey(fullname)) {
					return mUserValues.get(fullname);
				}
			}
			catch (NullPointerException e) {
				Logger.error("getUserDefVariable {}", fullname, e);
			}
		}
		return 0.0;
	}

	/**
	 * Set named user value.
	 * 
	 * @param section
	 * @param key
	 * @param val
	 */
	public void setUserDefVariable(String section, String key, double val) {
		// Always prefixes the section, so a null section is stored under "null.key" by Java string
		// concatenation, unlike getUserDefVariable.
		if (mUserValues == null) {
			mUserValues = new HashMap<>();
		}
		String fullname = section + "." + key;
		// Add value
		mUserValues.put(fullname, val);
		Logger.debug("{} UDI {}={}", mName, fullname, val);

		// if key is an array item remove the [ ] index to get the array base name.
		if (key.contains("[")) {
			// Array entries are grouped by section plus the text before "["; e.g. section "s" and
			// key "arr[3]" go into group "s.arr" under "s.arr[3]", which haveUserDefVariable later
			// lists.
			String arrayName = section + "." + key.substring(0, key.indexOf('['));

			// Add to mUserArrayValues
			if (mUserArrayValues == null) {
				mUserArrayValues = new HashMap<>();
			}
			if (!mUserArrayValues.containsKey(arrayName)) {
				mUserArrayValues.put(arrayName, new HashMap<>());
			}
			mUserArrayValues.get(arrayName).put(fullname, val);
		}
	}

	/**
	 * Common part of construction, creates all the helpers.
	 */
	public void NewStuff() {

		// Creates every helper object; only copyOther replaces them afterwards, by taking the
		// other record's objects. RealClear and the loaders only set values, so this must run
		// first, as each constructor does. TimeHelper names are built from getTypeString(), which
		// reads mType and mCtxt, so both must be set beforehand.
		mActiveTime = new TimeHelper();
		mActiveTime.setName(getTypeString() + "_" + "mActiveTime");
		mTotalTime = new TimeHelper();
		mTotalTime.setName(getTypeString() + "_" + "mTotalTime");
		mOrd = new DistanceHelper();
		mTimeCoasting = new TimeHelper();
		mTimeCoasting.setName(getTypeString() + "_" + "mTimeCoasting");
		mTimePedeling = new TimeHelper();
		mTimePedeling.setName(getTypeString() + "_" + "mTimePedeling");
		mMaxSpeed = new SpeedMaxHelper();
		mMaxHr = new RatePerMinMaxHelper();
		mMaxHr.setCutoff(239);
		mMaxCadence = new RatePerMinMaxHelper();
		mMaxCadence.setCutoff(239);
		mMaxPower = new PowerMaxHelper();
		mMaxPower.setCutoff(2000);
		mAccent = new AltitudeHelper();
		mDecent = new AltitudeHelper();
		mRmsInclineHelper = new InclineHelper();
		mActiveSpeedHelper = new SpeedHelper();
		mRealSpeedHelper = new SpeedHelper();
		mAverageCadenceHelper = new RatePerMinHelper();
		mAverageHrHelper = new HeartRateHelper();
		mMinTemp = new MinTemperatureHelper();
		mMaxTemp = new MaxTemperatureHelper();
		mPowerTime = new TimeHelper();
		mPowerTime.setName(getTypeString() + "_" + "mPowerTime");
		mHrTime = new TimeHelper();
		mHrTime.setName(getTypeString() + "_" + "mHrTime");
		mTempTime = new TimeHelper();
		mTempTime.setName(getTypeString() + "_" + "mTempTime");
		mClimbRateHelper = new ClimbRateHelper();
		mMo2Time = new TimeHelper();
		mMo2Time.setName(getTypeString() + "_" + "mMo2Time");
		mAvHc = new HcHelper();
		mAvSp = new PercentageHelper();
		mMaxHc = new MaxHcHelper();
		mMinHc = new MinHcHelper();
		mMaxSp = new MaxPercentageHelper();
		mMinSp = new MinPercentageHelper();
		mPedalingDistance = new DistanceHelper();
		mUpTime = new TimeHelper();
		mUpTime.setName(getTypeString() + "_" + "mUpTime");
		mDownTime = new TimeHelper();
		mDownTime.setName(getTypeString() + "_" + "mDownTime");
		mUpDistance = new DistanceHelper();
		mDownDistance = new DistanceHelper();
		mUpClimb = new AltitudeHelper();
		mDownClimb = new AltitudeHelper();

		mForkTime = new TimeHelper();
		mForkTime.setName(getTypeString() + "_" + "mForkTime");
		mShockTime = new TimeHelper();
		mShockTime.setName(getTypeString() + "_" + "mShockTime");
		mShifterTime = new TimeHelper();
		mShifterTime.setName(getTypeString() + "_" + "mShifterTime");
		mLightTime = new TimeHelper();
		mLightTime.setName(getTypeString() + "_" + "mLightTime");
		// lightEvent indexes these arrays directly, so a light index outside 0 to 7 throws.
		mLightAcc = new double[8];
		mLastLight  = new int[8];

		mWindTime = new TimeHelper();
		mWindTime.setName(getTypeString() + "_" + "mWindTime");
		mWindSpeedMax = new SpeedMinHelper();
		mAirSpeedMax = new SpeedMaxHelper();
		mWbalanaceMin = new MinWbalanceHelper();
		mAverageWbalance = new WbalanceHelper();
		mTempDistance = new DistanceHelper();

		mTemp_Time = new TimeHelper();
		mTemp_Time.setName(getTypeString() + "_" + "mTemp_Time");
		mTempSpeed = new SpeedHelper();
		mTempIncline = new InclineHelper();
		mTempRate = new ClimbRateHelper();
		mTempPercent = new PercentageHelper();
		mTempPowerHelper = new PowerHelper();
		mTempAngle = new AngleHelper();
		mTempPressure = new PressureHelper();
		mTempTemperature = new TemperatureHelper();

		mRadarTime = new TimeHelper();
		mRadarTime.setName(getTypeString() + "_" + "mRadarTime");
		mRadarThreatTime = new TimeHelper();
		mRadarThreatTime.setName(getTypeString() + "_" + "mRadarThreatTime");

		mCdTime = new TimeHelper();
		mCdTime.setName(getTypeString() + "_" + "mCdTime");
		mCdStandTime = new TimeHelper();
		mCdStandTime.setName(getTypeString() + "_" + "mCdStandTime");
		mRdTime = new TimeHelper();
		mRdTime.setName(getTypeString() + "_" + "mRdTime");
		mRdWalkTime = new TimeHelper();
		mRdWalkTime.setName(getTypeString() + "_" + "mRdWalkTime");

		// Sized by CD_ANGLE_COUNT so the slot constants LSA to REPA fit.
		mCdAngleAcc = new double[CD_ANGLE_COUNT];
		mCdAngleLast = new short[CD_ANGLE_COUNT];
		mCdAngleLastAcc = new short[CD_ANGLE_COUNT];

		mStrydTime = new TimeHelper();
		mStrydTime.setName(getTypeString() + "_" + "mStrydTime");

		mCoreTempTime = new TimeHelper();
		mCoreTempTime.setName(getTypeString() + "_" + "mCoreTempTime");

		/* Tire pressure */
		mTireTime = new TimeHelper();
		mTireTime.setName(getTypeString() + "_" + "mTireTime");
		// Two tire slots; TireEvent and both tire getters check the index is 0 or 1 before using
		// them.
		mTireAcc = new double[2];
		mTireMax = new float[2];
		mTireLast = new float[2];
	}

	/**
	 * Main constructor.
	 * 
	 * @param service
	 *            ipbike service instance being run in.
	 * @param context
	 *            context used for strings.
	 * @param app
	 *            The ipbike application context.
	 * @param name
	 *            not used.
	 * @param type
	 *            activity type, 0 for a trip.
	 * @param id
	 *            id of the trip or bike depending on type.
	 */
	public BikeAccDate(IpBikeMainService service, Context context, IpBikeApplication app, String name, int type, int id) {

		// Context and type are stored before NewStuff and Init, which read them. When type is 0
		// (LAP_TYPE) id becomes mTrip; any other type takes id as the bike and reads that bike's
		// activity, workout type and ftp.
		mService = service;
		mCtxt = context;
		mApp = app;
		mType = type;
		mDescription = "";
		mQuality = "";
		mEffort = "";
		if (type == 0) {
			mBike = 0;
			mTrip = id;
			mStartPoint = 0;
			mEndPoint = 0;
		}
		else {
			mBike = id;
			mTrip = 0;
			mStartPoint = 0;
			mEndPoint = 0;

			// Runs before NewStuff; it only sets mActivity, mWorkoutType and mFtp and uses mCtxt,
			// so it needs no helper objects.
			setDefaultsFromBike(id);
		}
		mUri = null;
		NewStuff();
		// Init clears everything and then, by type, reloads the current lap or ride, the bike's
		// totals row or the all-time row, or starts a fresh record.
		Init();
	}

	/**
	 * Constructor from the application context only.
	 *
	 * @param app The ipbike application context
	 */
	public BikeAccDate(IpBikeApplication app) {
		// Builds an AGGRAGATE_TYPE record without a service. Init has no case for this type, so
		// the record starts cleared and stamped with the current time.
		mUri = null;
		mCtxt = app;
		mApp = app;
		mType = AGGRAGATE_TYPE;
		mDescription = "";
		mQuality = "";
		mEffort = "";
		NewStuff();
		Init();
	}

	/**
	 * Constructor loading from a database row when a uri is given.
	 *
	 * @param context UI or service context
	 * @param app IpBike application instance
	 * @param uri link to database row to load, or null
	 */
	public BikeAccDate(Context context, IpBikeApplication app, Uri uri) {
		// mType keeps its default 0 until LoadFromUri reads the row, so NewStuff names its
		// TimeHelpers with the lap string. With a Uri the record is cleared and loaded, skipping
		// Init's preference checks; a failed load leaves mUri null and the record cleared. Without
		// a Uri, Init runs its lap branch.
		mUri = uri;
		mCtxt = context;
		mApp = app;
		mDescription = "";
		mQuality = "";
		mEffort = "";
		NewStuff();
		if (mUri != null) {
			RealClear();
			LoadFromUri();
		}
		else {
			Init();
		}
	}

	/**
	 * Process new speed data.
	 *
	 * @param speed
	 *            new speed
	 * @param distance
	 *            distance traveled.
	 */
	public void SpeedEvent(float speed, float distance) {
		// Speeds above this threshold mark the record active and end the idle count; slower speeds
		// still add distance and can still set the maximum.
		if (speed > 0.42393598f) {
			mActive = true;
			mNonActiveTime = 0;
		}

		mOrd.addDistance(distance);
		mMaxSpeed.doMax(speed);

		// Distance since the last TimeEvent, which files it as pedalling, uphill or downhill
		// distance for that tick and then zeroes it.
		mLastDistance += distance;
	}

	public void PedelEventRate(int rpm, int increment) {
		// Only a positive rate counts; a zero rpm leaves the idle counters running and adds no
		// revolutions.
		if (rpm > 0) {
			mMaxCadence.doMaxRate(rpm);
			mNonPeddalingTime = 0;
			mActiveNonPeddalingTime = 0;

			// Turns a rate into whole revolutions and carries the fraction. E.g. 90 rpm for 1 s
			// gives 1.5, adding 1 and carrying 0.5, so the next second reaches 2.0 and adds 2.
			// increment * rpm is integer multiplication before the float division.
			float pedels = (mCadenceToRevs) + (increment * rpm / 60.0f);
			int iPedels = (int) pedels;
			mPedleRevs += iPedels;
			mCadenceToRevs = pedels - iPedels;
		}
	}

	public void HrEvent(int hr, int increment) {
		// Heart rate counts only while the record is active, or at any time indoors, the same gate
		// TimeEvent uses for heart rate time.
		if ((hr > 0) && (mActive || IpBikeApplication.sIndoors)) {
			mMaxHr.doMaxRate(hr);

			// Same carry as PedelEventRate: 75 bpm for 2 s gives 2.5, adding 2 beats and carrying
			// 0.5 into the next call.
			float beats = (mHrToBeats) + (increment * hr / 60.0f);
			int iBeats = (int) beats;
			mHrBeats += iBeats;
			mHrToBeats = beats - iBeats;
		}
	}

	/**
	 * Process new distance and speed event.
	 *
	 * @param distance given in wheel revolutions.
	 * @param threadTime time the revolutions took, in 1/1024 s.
	 */
	public void SpeedEvent(int distance, int threadTime) {
		// All revolutions are added first; the gap handling below takes back the extras.
		mOrd.addRevs(distance);

		// speed is time per revolution in 1/1024 s, so a smaller value means faster; with zero
		// revolutions it stays the whole threadTime. E.g. 3 revs in 2048 ticks gives 682.
		int speed = threadTime;
		if (distance > 0) {
			// time per rev.
			speed = threadTime / distance;
		}

		// max speed
		if (mMaxSpeed.doMax(speed) && (mType >= 1)) {
			if (IpBikeApplication.isPaceNotSpeed()) {
				mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_high_pace) + " " + mMaxSpeed.getPaceString();
			}
			else {
				mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_speed) + " " + mMaxSpeed.getSpeedString();
			}
			mPendingTimer = 10;
		}

		// Wheel circumference times revolutions is added to the per-tick distance that TimeEvent
		// files by gradient.
		mLastDistance += (DistanceHelper.sWheelCircM * distance);

		// After an idle period a burst of revolutions arrives at once and only one is kept: 5 revs
		// after idling remove 4 from both the total and the per-tick distance. The rounded
		// seconds, (threadTime + 512) / 1024, and the smaller of that and the idle time only go to
		// the debug log.
		if ((mNonActiveTime > 0) && (distance > 1)) {
			// Restarting from semi idle, only one rev is counted.
			int sec_time = ((threadTime) + 512) / 1024;
			int adjust_time = ((sec_time < mNonActiveTime) ? sec_time : mNonActiveTime);
			Logger.debug("SpeedEvent adjust_time :{} sec_time :{} mNonActiveTime :{} revs :{} time :{}", adjust_time, sec_time, mNonActiveTime, distance, threadTime);
			mOrd.addRevs(-(distance - 1));
			mLastDistance -= (DistanceHelper.sWheelCircM * (distance - 1));
		}
		// Under 5000 ticks per revolution, about 4.9 s, counts as moving and ends the idle count.
		if (speed < 5000) {
			mActive = true;
			mNonActiveTime = 0;
		}
	}

	/**
	 * Process new cadence event.
	 *
	 * @param revs
	 *            revolutions
	 * @param threadTime
	 *            time the revolutions took, in 1/1024 s.
	 */
	public void PedelEvent(int revs, int threadTime) {
		// Any cadence event marks pedalling for TimeEvent's coasting detection.
		mPedalling = true;
		mPedleRevs += revs;

		// Integer time per revolution in 1/1024 s, so revs must be non-zero here.
		int rate = threadTime / revs;
		if (mMaxCadence.doMax(rate) && (mType >= 1)) {
			mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_cadence) + " " + mMaxCadence.getRateString();
			mPendingTimer = 10;
		}

		// Like the wheel version, after any idle or coasting gap only one revolution of a burst is
		// kept: 4 revs after a gap subtract 3.
		if (((mNonPeddalingTime + mActiveNonPeddalingTime) > 0) && (revs > 1)) {
			// Restarting from semi idle, only one pedal rev is counted.
			int sec_time = ((threadTime) + 512) / 1024;
			int adjust_time = ((sec_time < (mNonPeddalingTime + mActiveNonPeddalingTime)) ? sec_time : (mNonPeddalingTime + mActiveNonPeddalingTime));
			Logger.debug("PedelEvent adjust_time :{} sec_time :{} mNonPeddalingTime :{} mActiveNonPeddalingTime :{} revs :{} time :{}", adjust_time, sec_time, mNonPeddalingTime, mActiveNonPeddalingTime, revs, threadTime);
			mPedleRevs -= (revs - 1);
		}
		mNonPeddalingTime = 0;
		mActiveNonPeddalingTime = 0;
	}

	/**
	 * Process new foot pod data, giving both distance and speed and a stride rate.
	 *
	 * @param revs
	 * @param speed
	 * @param rate
	 * @param distance
	 */
	public void FootPodEvent(int revs, float speed, float rate, float distance) {
		// When GPS is preferred over the foot pod, distance, speed and activity are left to other
		// sources and only the step and cadence part below runs.
		if (!IpBikeApplication.sGpsOverFootPod) {
			mLastDistance += distance;
			mActive = true;
			mOrd.addDistance(distance);
			if (mMaxSpeed.doMax(speed) && (mType >= 1)) {
				mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_speed) + " " + mMaxSpeed.getSpeedString();
				mPendingTimer = 10;
			}
			mNonActiveTime = 0;
		}

		// Steps go into mPedleRevs and the stride rate into the cadence maximum, so running shares
		// the cadence totals and getters.
		mPedalling = true;
		mPedleRevs += revs;
		if (mMaxCadence.doMaxRate((int) rate) && (mType >= 1)) {
			mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_cadence) + " " + mMaxCadence.getRateString();
			mPendingTimer = 10;
		}
		mNonPeddalingTime = 0;
		mActiveNonPeddalingTime = 0;

	}

	/**
	 * Process the new hr events.
	 *
	 *
	 * @param beats
	 * @param mtime
	 * @param rate
	 */
	public void HrEvent(int beats, int mtime, int rate) {
		// Beats arrive already counted. They are added only while active or indoors, the same gate
		// TimeEvent uses for mHrTime, so the average heart rate is beats over the time they were
		// counted in.
		if (mActive || IpBikeApplication.sIndoors) {
			mHrBeats += beats;
			if (mMaxHr.doMaxRate(rate) && (mType >= 1)) {
				// In percent mode the announcement shows the maximum as a percentage followed by
				// "%".
				if (UnitsHelperBase.getsHrUnits() == UnitsHelperBase.HrUnits.PERCENT) {
					mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_hr) + " " + mMaxHr.getHeartRatePercentString() + "%";
				}
				else {
					mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_hr) + " " + mMaxHr.getRateString();
				}
				mPendingTimer = 10;
			}
		}
	}

    // Helper functions
    
    public void tempretureEvent(float temp) {
        // The latest reading is kept for TimeEvent to weight by time, and also updates the
        // extremes at once.
        mLastTemp = temp;
        mMaxTemp.doMax(mLastTemp);
        mMinTemp.doMin(mLastTemp);
    }
    public void calloriesEvent(double cal) {
        // Increments above 10 are traced; those of 1000 or more are dropped with a warning. E.g.
        // 12.5 is added and traced, 1500 is ignored.
        if (cal > 10) {
            Logger.trace("caloriesEvent adding :{}",cal);
        }
        if (cal < 1000) {
            mCallories += cal;
        } else {
            Logger.warn("caloriesEvent bad input ignoring :{}",cal);
        }
    }
    public void muscleOxygenEvent(float hc, float sp) {
        // Stores the latest values for TimeEvent to weight by time and updates the four extremes
        // at once.
        mHcLast = hc;
        mSpLast = sp;
        mMaxHc.doMax(mHcLast);
        mMinHc.doMin(mHcLast);
        mMaxSp.doMax(mSpLast);
        mMinSp.doMin(mSpLast);
    }

    public void windEvent(float wind,float air) {
        // Stores the latest values for TimeEvent; wind speed goes through doMin and air speed
        // through doMax.
        mWindSpeedLast = wind;
        mAirSpeedLast = air;

    	mWindSpeedMax.doMin(mWindSpeedLast);
    	mAirSpeedMax.doMax(mAirSpeedLast);
    }

    public void wbalanceEvent(int balance) {
        // Stores the latest value for TimeEvent and updates the minimum at once.
        mWbalanceLast = balance;
        mWbalanaceMin.doMin(mWbalanceLast);
    }

    // bit 0 of fs selects the fork, bit 1 the shock
    public void susEvent(int fs, float factor) {
        // E.g. fs 3 with factor 0.4 sets both values to 0.4, fs 0 changes neither. TimeEvent only
        // accumulates them while active with that sensor enabled.
        if (0 != (fs&0x01)) {
            mLastForkDamping = factor;
        }
        if (0 != (fs&0x02)) {
            mLastShockDamping = factor;
        }
    }

    public void susForkEvent(float factor) {
        mLastForkDamping = factor;
    }

    public void susShockEvent(float factor) {
        mLastShockDamping = factor;
    }

    public void shiftEvent(int frontFrom, int rearFrom, int frontTeeth, int rearTeeth ) {
        // Teeth counts are stored on every call and weighted by time in TimeEvent.
        mFrontTeeth = frontTeeth;
        mRearTeeth = rearTeeth;
        // A negative last index means no baseline yet, so the first event only records it.
        if (mLastFront < 0) {
            mLastFront = frontFrom;
        } else if (mLastFront != frontFrom) {
            // The counter grows by how far the index moved, either way: 2 to 5 adds 3, and 5 to 2
            // also adds 3.
            int oldCount = mShFrontCounter;
            if (mLastFront > frontFrom) {
                mShFrontCounter += (mLastFront - frontFrom);
            } else {
                mShFrontCounter += (frontFrom - mLastFront);
            }
            Logger.trace("Front shift old count {}, old index {} new index {} new count {}",oldCount,mLastFront,frontFrom,mShFrontCounter);
            mLastFront = frontFrom;
        }
        if (mLastRear < 0) {
            mLastRear = rearFrom;
        } else if (mLastRear != rearFrom) {
            if (mLastRear > rearFrom) {
                mShRearCounter += (mLastRear - rearFrom);
            } else {
                mShRearCounter += (rearFrom - mLastRear);
            }
            mLastRear = rearFrom;
        }
    }

    public void lightEvent(int index, int level) {
        // Only stores the level; TimeEvent accumulates it. An index outside 0 to 7 throws.
        mLastLight[index] = level;
    }

    /**
     * @param timeDiff time since last call
     * @param activeTimeEnable should active time be accumulated
     * @param pedalling is the rider pedalling
     * @param powerActive is power data active
     * @param hr is heart rate data active
     * @param temp is temperature data active
     * @param mo2Enable is muscle Oxygen sensor active
     * @param forkEnable is fork damping sensor active
     * @param shockEnable is shock damping sensor active
     * @param shifterEnable is shifter sensor active
     * @param lightEnable is light data active
     * @param windEnable is wind sensor active
     * @param radarEnable is there any radar information
     * @param runDynamicsEnable is there any running dynamics information
     * @param cdEnable is cd data active
     * @param gradient current gradient
     * @param strydEnable is there any stryd information
     * @param coreTempEnable is core temperature data available
     * @param tireEnable is tire pressure data available
     */
    public void TimeEvent(int timeDiff, boolean activeTimeEnable, boolean pedalling,boolean powerActive, boolean hr, boolean temp,boolean mo2Enable,
    		boolean forkEnable,boolean shockEnable,boolean shifterEnable,boolean lightEnable,boolean windEnable,boolean radarEnable, boolean runDynamicsEnable,boolean cdEnable,float gradient, boolean strydEnable,boolean coreTempEnable,boolean tireEnable) {
        // Called once per tick with the seconds since the last call. Every time-weighted sum
        // multiplies the latest stored value by timeDiff here, so the event methods must set their
        // Last fields before the tick they should count in.
        mTotalTime.add(timeDiff);
        // Total time changed, so the cached normalised power must be recomputed.
        mCachedNp = -1.0f;

        if (activeTimeEnable) {
            mActiveTime.add(timeDiff);
            // Pedalling time and this tick's distance are counted together, so pedalling speed and
            // pedalling gearing use matching time and distance.
            if (pedalling) {
                mTimePedeling.add(timeDiff);
                mPedalingDistance.addDistance(mLastDistance);
            } else {
                if (mPedalling) {
                    // On the first coasting tick after pedalling one coasting period is counted
                    // and the cadence timeout is moved from pedalling to coasting; e.g. with a 5 s
                    // timeout and a 1 s tick, pedalling drops by 5 and coasting gains 6.
                    mCoastingCount++;
                    // no speed or cadence for a while, move the timeout from pedalling to coasting
                    mTimePedeling.add(-IpBikeApplication.getNoneActiveCadenceTimeout());
                    mTimeCoasting.add(IpBikeApplication.getNoneActiveCadenceTimeout());
                }
                mTimeCoasting.add(timeDiff);
                // Coasting while active counts toward the gap that makes PedelEvent drop burst
                // revolutions.
                mActiveNonPeddalingTime += timeDiff;
            }
            mPedalling = pedalling;
        } else {
            // A change from active to inactive counts one stop.
            if (mActive) {
                mStopedCount++;
            }
            mNonActiveTime += timeDiff;
            mNonPeddalingTime += timeDiff;
        }
        // The caller's flag replaces whatever speed or foot pod events set during the tick.
        mActive = activeTimeEnable;

        // Counts down every tick and keeps going below zero when nothing is pending; checkMessge
        // only releases at exactly 0, ten ticks after a message was queued.
        mPendingTimer--;

        // Pedalling metrics and wbalance are weighted only by seconds with power active, and their
        // averages divide by mPowerTime.
        if (powerActive) {
            mPowerTime.add(timeDiff);
            mLteAcc += (mLteLast*timeDiff);
            mRteAcc += (mRteLast*timeDiff);
            mLpsAcc += (mLpsLast*timeDiff);
            mRpsAcc += mRpsLast*timeDiff;
            mCpsAcc += (mCpsLast*timeDiff);
            mWbalanceAcc += (mWbalanceLast*timeDiff);
        } else if (mPowerActive) {
            // power just timed out, take back the timeout period but keep this second
            mPowerTime.add(1-IpBikeApplication.getNoneActivePowerTimeout());
        }
        // Kept so the next tick can tell power has just dropped; at that drop the timeout minus
        // one second is taken back from mPowerTime, e.g. 2 s for a 3 s timeout.
        mPowerActive = powerActive;

        if (cdEnable) {
        	mCdTime.add(timeDiff);
            // Each angle is tracked as an unwrapped value: the step from the last unwrapped value
            // to the new raw one goes the short way round a 256 circle. E.g. unwrapped 250 and raw
            // 5 give delta -245, then +11, so the unwrapped value becomes 261, not 5.
            for (int i=0;i<CD_ANGLE_COUNT;i++) {
            	// follow the angle across the wrap at 256
            	int delta = mCdAngleLast[i] - mCdAngleLastAcc[i];
            	if (delta < -128) {
            		delta += 256;
            		mCdAngleLastAcc[i] += delta;
            	} else if (delta > 128) {
            		delta -= 256;
            		mCdAngleLastAcc[i] += delta;
            	} else {
            		mCdAngleLastAcc[i] += delta;
            	}
                // The time-weighted sum uses the unwrapped value; the angle getters divide it by
                // mCdTime.
                mCdAngleAcc[i] += ((double)(mCdAngleLastAcc[i]*timeDiff));
            }
            // Only the lt and rt values are scaled by 1/32 as they accumulate: 64 for 2 s adds 4.
            mCdLtAcc +=  (((double)mCdLtLast)*timeDiff/32);
            mCdRtAcc +=  (((double)mCdRtLast)*timeDiff/32);
            mCdLpcoAcc +=  ((double)(mCdLpcoLast*timeDiff));
            mCdRpcoAcc +=  ((double)(mCdRpcoLast*timeDiff));
            mCdTbAcc +=  ((double)(mCdTbLast*timeDiff));
            
            // Standing seconds accumulate as time, so the stand percentage is stand time over cd
            // time.
            mCdStandTime.add(mCdStandLast?timeDiff:0);
        }

        // Heart rate time uses the same active-or-indoors gate as the beat count.
        if (hr && (mActive || IpBikeApplication.sIndoors) ) {
            mHrTime.add(timeDiff);
        }

        if (temp) {
            // RealClear puts -999 in mLastTemp; either sentinel means no real reading, so neither
            // temperature nor time is added.
            if ( (mLastTemp !=  -999) && (mLastTemp != 999) ) {
                mTempSecs += (mLastTemp*timeDiff);
                mTempTime.add(timeDiff);
            }
        }
        if (mo2Enable) {
            mHcAcc += (mHcLast*timeDiff);
            mSpAcc += (mSpLast*timeDiff);
            mMo2Time.add(timeDiff);
        }
        // Up and down need the record to be active. A gradient within plus or minus
        // sMaxFlatIncline is flat and stored nowhere; getFlatTime and getFlatDistance derive it as
        // the remainder.
        if (mActive) {
            if (gradient > IpBikeApplication.sMaxFlatIncline) {
                mUpTime.add(timeDiff);
                mUpDistance.addDistance(mLastDistance);
                mUpClimb.add(mLastAltitude);
            } else {
                if (gradient < -IpBikeApplication.sMaxFlatIncline) {
                    mDownTime.add(timeDiff);
                    mDownDistance.addDistance(mLastDistance);
                    // Down climb is kept as a positive amount, so the negative change is negated:
                    // -3 becomes +3.
                    mDownClimb.add(-mLastAltitude);
                }
            }
        }
        // Zeroed even when inactive or flat, otherwise the next sloped tick would also claim this
        // tick's distance and altitude.
        mLastDistance = 0; // reset accumulation till next time
        mLastAltitude = 0;
        
        // Fork, shock and shifter figures only grow while active, so their averages describe
        // moving time.
        if (mActive) {
	        if (forkEnable) {
	        	mForkTime.add(timeDiff);
	            mForkDampingAcc  += (mLastForkDamping*timeDiff);
	        }
	        if (shockEnable) {
	        	mShockTime.add(timeDiff);
	            mShockDampingAcc  += (mLastShockDamping*timeDiff);
	        }
	        // Gear weighting needs both teeth counts known; a zero on either side skips the whole
	        // second, shifter time included.
	        if (shifterEnable&&(mFrontTeeth>0)&&(mRearTeeth>0)) {
	        	mShifterTime.add(timeDiff);
	        	mShFrontAcc  += (double)(mFrontTeeth*timeDiff);
	        	mShRearAcc  += (double)(mRearTeeth*timeDiff);
	        }
        }

        // All eight light slots are accumulated from the latest levels.
        if (lightEnable) {
            mLightTime.add(timeDiff);
            for (int i=0;i<8;i++) {
                mLightAcc[i] += (double)(mLastLight[i]*timeDiff);
            }
        }
        if (windEnable) {
        	mWindTime.add(timeDiff);
        	
            mWindSpeedAcc += (mWindSpeedLast*timeDiff);
            mAirSpeedAcc += (mAirSpeedLast*timeDiff);
        }
        
        if (radarEnable) {
        	mRadarTime.add(timeDiff);
        	// Only seconds with at least one threat count toward mRadarThreatTime and the threat
        	// sums.
        	if ( mRadarThreatCountLast > 0 ) {
        		// accumulate everything.
                mRadarThreatCountAcc += (double)(mRadarThreatCountLast*timeDiff);
                mRadarThreatTime.add(timeDiff);
                mRadarThreatDistanceAcc  += mRadarThreatDistanceLast*timeDiff;
                mRadarThreatSpeedAcc += mRadarThreatSpeedLast*timeDiff;
        	}
        }

        if (runDynamicsEnable) {
            mRdTime.add(timeDiff);
            mRdVoAcc += (mRdVoLast*timeDiff);
            mRdGctAcc += (mRdGctLast*timeDiff);
            mRdGcbAcc += (mRdGcbLast*timeDiff);
            mRdStAcc += (mRdStLast*timeDiff);
            mRdVrAcc += (mRdVrLast*timeDiff);
            mRdSlAcc += (mRdSlLast*timeDiff);
            // Walking seconds add to mRdWalkTime only while the latest walking flag is true.
            mRdWalkTime.add(mRdWalkLast?timeDiff:0);
        }

        if (strydEnable) {
            mStrydTime.add(timeDiff);
            mStrydFpAcc += (mFormPowerLast*timeDiff);
            mStrydApAcc += (mAirPowerLast*timeDiff);
            mStrydLssAcc += (mLssLast*timeDiff);
        }

        if (coreTempEnable) {
        	mCoreTempTime.add(timeDiff);
            mCoreTempAcc += (mCoreTempLast*timeDiff);
            mSkinTempAcc += (mSkinTempLast*timeDiff);
        }

        if (tireEnable) {
        	mTireTime.add(timeDiff);
            for (int i=0;i<2;i++) {
                mTireAcc[i] += ((double)(mTireLast[i]*timeDiff));
                // The maximum is taken from the latest value once per tick, not from every
                // TireEvent call.
                if (mTireLast[i] > mTireMax[i]) mTireMax[i] = mTireLast[i];
            }
        }

    }

    /**
     * Returns the queued message only when the countdown is exactly 0 and clears it, so later
     * calls return null until an event queues another; at any other count it returns null and
     * keeps the message.
     */
    public String checkMessge() {
    	String ret = null;
    	if (mPendingTimer == 0) {
			ret = mPendingMessage;
			mPendingMessage = null;
		}   	
    	return ret;
    }

    /**
     * Instant power times seconds, with balanceP used as a percentage weight: 250 W for 2 s at 48
     * adds 500 watt-seconds and 240 to the balance sum. Zero or negative power changes nothing,
     * and this form queues no new-maximum message.
     */
    public void PowerEvent(int power, int timeDiff,int balanceP) {
        if (power > 0) {
            int wattSeconds = timeDiff*power;
            mWattSeconds += wattSeconds;
            mMaxPower.doMax(power);
            // balanceP is a percentage
            mPowerBalanceSecs += (wattSeconds*balanceP)/100.0;
            mPowerActive = true;
        }
    }

	public InclineHelper getRmsIncline() {
		// Recomputed only after more than 10 units of distance; before that the helper's previous
		// value is returned. Ascent plus descent, both positive, is passed as the total climbing.
		if (mOrd.getDistance() > 10) {
			mRmsInclineHelper.setIncline((int) mOrd.getDistance(), mAccent.getAltitude() + mDecent.getAltitude());
		}
		return mRmsInclineHelper;
	}

	public ClimbRateHelper getIntervalRate() {
		// Same distance guard; climb rate uses active time with ascent and descent passed
		// separately.
		if (mOrd.getDistance() > 10) {
			mClimbRateHelper.setClimbRate(mActiveTime.getTime(), mAccent.getAltitude(), mDecent.getAltitude());
		}
		return mClimbRateHelper;
	}

	public void PowerEvent(int sum, int count, float scale, int balance) {
		// Averages sum over count with integer division, e.g. 755 over 3 samples gives 251, then
		// adds power times scale to mWattSeconds and the same times balance/100 to
		// mPowerBalanceSecs. Power of 0 marks power inactive.
		if (count > 0) {
			int power = sum / count;
			mPowerActive = power > 0;
			mWattSeconds += power * scale;
			if (mMaxPower.doMax(power)) {
				if (mType >= 1) {
					mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + this.getTypeString() + " "
							+ mCtxt.getString(R.string.msg_max_power) + " " + mMaxPower.getPowerString();
					mPendingTimer = 10;
				}
			}
			mPowerBalanceSecs += (power * scale * balance) / 100.0;
		}
		else {
			// force to false if no samples.
			mPowerActive = false;

		}

	}

	public void EffectSmoothEvent(float left, float right, float leftPowerScore, float rightPowerScore, float combinedPedalingSmoothness, float seconds) {
		// Only stores the latest values; TimeEvent weights them by time while power is active.
		mLteLast = left;
		mRteLast = right;
		mLpsLast = leftPowerScore;
		mRpsLast = rightPowerScore;
		mCpsLast = combinedPedalingSmoothness;
	}

	public void NormPowerEvent(int average, int seconds) {
		// accumulate the fourth power of the average, weighted by the seconds
		double squared = average * average;
		// E.g. 200 W for 30 s adds 200^4 × 30 = 4.8e10.
		mNormPowerSecs += squared * squared * seconds;
		mCachedNp = -1.0f;
	}

	public void AltitudeEvent(float gain) {
		// Gains go to mAccent, losses to mDecent as positive amounts; the signed net also builds
		// mLastAltitude for TimeEvent's up and down climb.
		if (gain > 0.0) {
			mAccent.add(gain);
		}
		else {
			mDecent.add(-gain);
		}
		mLastAltitude += gain;
	}

	public void SetInDb(boolean inDb) {
		// Only laps and rides write their flag to the "IpBikePrefs" preferences; Init reads it
		// back to decide whether to reload the current row. Other kinds only change the field.
		mInDb = inDb;
		SharedPreferences prefs = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		switch (mType) {
		case LAP_TYPE:
			editor.putBoolean("LAP_TYPE_inDb", mInDb);
			SharedPreferencesCompat.apply(editor);
			break;
		case TRIP_TYPE:
			editor.putBoolean("TRIP_TYPE_inDb", mInDb);
			SharedPreferencesCompat.apply(editor);
			break;
		}
	}

	public void RealClear() {
		// Puts every sum, counter and latest value back to its empty state. It does not change
		// mId, mUri, mType, mName, mFtp, mDate or the trip, bike and point fields. Extremes are
		// seeded so the first real reading wins: minimum temperature 999, maximum -999, minimum hc
		// and sp 1000, maximum -1.
		mActive = false;
		mPedalling = false;
		mPowerActive = false;

		mDescription = "";
		mQuality = "";
		mEffort = "";

		// totals
		mActiveTime.setTime(0);
		mTotalTime.setTime(0);
		mOrd.setDistance(0);
		mPedleRevs = 0;
		mHrBeats = 0;
		mTimeCoasting.setTime(0);
		mTimePedeling.setTime(0);
		mMaxSpeed.setSpeed(0.0f);
		mMaxPower.setPower(0);
		mMaxHr.setRateDirect(0);
		mMaxCadence.setRateDirect(0);
		mAccent.setAltitude(0.0f);
		mDecent.setAltitude(0.0f);
		mWattSeconds = 0.0;
		mTempSecs = 0;
		mLastTemp = -999;
		mNormPowerSecs = 0.0;
		mCallories = 0.0;
		mPowerBalanceSecs = 0.0;
		mCachedNp = -1.0f;
		mMinTemp.setTemp(999);
		mMaxTemp.setTemp(-999);
		mPowerTime.setTime(0);
		mHrTime.setTime(0);
		mTempTime.setTime(0);
		mLteAcc = 0.0;
		mRteAcc = 0.0;
		mLpsAcc = 0.0;
		mRpsAcc = 0.0;
		mCpsAcc = 0.0;
		mLteLast = 0.0f;
		mRteLast = 0.0f;
		mLpsLast = 0.0f;
		mRpsLast = 0.0f;
		mCpsLast = 0.0f;
		mHcAcc = 0;
		mSpAcc = 0;
		mHcLast = 0;
		mSpLast = 0;
		mMo2Time.setTime(0);
		mAvHc.setHc(0.0f);
		mAvSp.setPer(0.0f);
		mMaxHc.setHc(-1.0f);
		mMinHc.setHc(1000.0f);
		mMaxSp.setPer(-1.0f);
		mMinSp.setPer(1000);
		mCoastingCount = 0;
		mStopedCount = 0;
		mForkDampingAcc = 0.0;
		mShockDampingAcc = 0.0;
		mShFrontAcc = 0.0;
		mShRearAcc = 0.0;
		mLastForkDamping = 0.0f;
		mLastShockDamping = 0.0f;
		mShFrontCounter = 0;
		mShRearCounter = 0;
		mPedalingDistance.setDistance(0);
		mUpTime.setTime(0);
		mDownTime.setTime(0);
		mUpDistance.setDistance(0);
		mDownDistance.setDistance(0);
		mUpClimb.setAltitude(0.0f);
		mDownClimb.setAltitude(0.0f);
		mForkTime.setTime(0);
		mShockTime.setTime(0);
		mShifterTime.setTime(0);
		mLightTime.setTime(0);
		for (int i = 0; i < 8; i++) {
			mLightAcc[i] = 0.0;
			mLastLight[i] = 0;
		}
		// -1 lets shiftEvent take its first indices as a baseline.
		mLastFront = -1;
		mLastRear = -1;
		mFrontTeeth = 0;
		mRearTeeth = 0;
		mWindTime.setTime(0);
		mWindSpeedAcc = 0;
		mWindSpeedMax.setSpeed(0.0f);
		mAirSpeedAcc = 0;
		mAirSpeedMax.setSpeed(0.0f);
		mWbalanceAcc = 0;
		mWbalanaceMin.setWbal(0);
		mWindSpeedLast = 0.0f;
		mAirSpeedLast = 0.0f;
		mWbalanceLast = 0;
		mLastDistance = 0.0f;
		mLastAltitude = 0.0f;
		mTempDistance.setDistance(0);
		mTemp_Time.setTime(0);
		mTempSpeed.setSpeed(0.0f);
		mTempIncline.setIncline(100.0f, 0.0f);
		mTempRate.setClimbRate(0.0f);
		mTempPercent.setPer(0.0f);
		mAverageWbalance.setWbal(0);
		mTempAngle.setAngleFloatDegrees(0.0f);
		mTempPressure.setPressure(0.0f);
		mTempTemperature.setTemp(0.0f);
		mRadarTime.setTime(0);
		mRadarThreatTime.setTime(0);
		mRadarThreatCountAcc = 0.0;
		mRadarThreatDistanceAcc = 0.0;
		mRadarThreatSpeedAcc = 0.0;
		mRadarThreatCountLast = 0;
		mRadarThreatDistanceLast = 0;
		mRadarThreatSpeedLast = 0;
		mCdTime.setTime(0);
		for (int i = 0; i < CD_ANGLE_COUNT; i++) {
			mCdAngleAcc[i] = 0.0;
			mCdAngleLast[i] = 0;
			mCdAngleLastAcc[i] = 0;
		}
		mCdLtAcc = 0.0;
		mCdRtAcc = 0.0;
		mCdLpcoAcc = 0.0;
		mCdRpcoAcc = 0.0;
		mCdTbAcc = 0.0;
		mCdStandTime.setTime(0);
		mCdLastSecs = 0.0f;
		mCdLtLast = 0;
		mCdRtLast = 0;
		mCdLpcoLast = 0;
		mCdRpcoLast = 0;
		mCdTbLast = 0;
		mCdStandLast = false;
		mRdTime.setTime(0);
		mRdVoAcc = 0.0;
		mRdGctAcc = 0.0;
		mRdGcbAcc = 0.0;
		mRdStAcc = 0.0;
		mRdVrAcc = 0.0;
		mRdSlAcc = 0;
		mRdWalkTime.setTime(0);
		mRdVoLast = 0;
		mRdGctLast = 0;
		mRdGcbLast = 0;
		mRdStLast = 0;
		mRdVrLast = 0;
		mRdSlLast = 0;
		mRdWalkLast = false;
		mStrydTime.setTime(0);
		mStrydFpAcc = 0;
		mStrydApAcc = 0;
		mStrydLssAcc = 0;
		mFormPowerLast = 0;
		mAirPowerLast = 0;
		mLssLast = 0;
		// Null is the state the save and bundle code treat as having no user values.
		mUserValues = null;
		mCoreTempTime.setTime(0);
		mCoreTempAcc = 0;
		mSkinTempAcc = 0;
		mCoreTempLast = 0;
		mSkinTempLast = 0;

		mTireTime.setTime(0);
		for (int i=0;i<2;i++) {
			mTireAcc[i]	= 0.0;
			mTireMax[i]	= 0.0f;
			mTireLast[i] = 0.0f;
		}
	}

	public void LoadFromId(int aId) {
		// Picks the laps or trips table by mType, then loads; a failed load leaves the record
		// cleared and out of the database.
		if (mType == LAP_TYPE) {
			mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, aId);
		}
		else {
			mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, aId);
		}
		LoadFromUri();
	}

	public void SaveToId(int aId) {
		// Points at an existing row and saves with the minimum check skipped, so the row is
		// updated, not inserted, provided mInDb is true.
		if (mType == LAP_TYPE) {
			mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, aId);
		}
		else {
			mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, aId);
		}
		SaveToUri(true);
	}

	public void Init() {
		// Rate carries are zeroed and mDateAsLong set to -1 before clearing, so nothing from a
		// previous state leaks into the new one.
		mCadenceToRevs = 0;
		mHrToBeats = 0;

		SharedPreferences prefs = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);

		mDateAsLong = -1;
		RealClear();

		switch (mType) {
		case LAP_TYPE:
			// A lap reloads the current lap only if the preference says a row exists and
			// IpBikeApplication has a non-zero current lap id; otherwise Reset starts a fresh,
			// unsaved lap. A successful reload returns before the date is stamped.
			mInDb = prefs.getBoolean("LAP_TYPE_inDb", false);
			if (mInDb) {
				if (IpBikeApplication.getCurrentLapId() != 0) {
					LoadFromId(IpBikeApplication.getCurrentLapId());
					return;
				}
				else {
					Reset();
				}
			}
			else {
				Reset();
			}
			break;
		case TRIP_TYPE:
			// Same rule for rides, but a bike id of -1 always starts fresh.
			mInDb = prefs.getBoolean("TRIP_TYPE_inDb", false);
			Logger.trace("Init TRIP_TYPE_inDb :{}", mInDb);
			if ((mBike != -1) && (mInDb)) {
				if (IpBikeApplication.getCurrentTripId() != 0) {
					LoadFromId(IpBikeApplication.getCurrentTripId());
					return;
				}
				else {
					Reset();
				}
			}
			else {
				Reset();
			}
			break;
		case BIKE_TYPE:
			// A bike record loads that bike's totals row, found through totals_id in its bike info
			// row, falling back to BIKE_DEFAULT_TRIP_ID when the query gives nothing.
			if (mBike > 0) {
				int bike_trip = IpBikeApplication.BIKE_DEFAULT_TRIP_ID;
				// Replace default id with bike total id.
				Uri url = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, mBike);
				Cursor c = mApp.getContentResolver().query(url, new String[] { "totals_id" }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						bike_trip = c.getInt(0);

					}
					c.close();
				}
				Logger.info("Init name :{} bike type mBike :{} bike_trip :{}", new Object[] { mName, mBike, bike_trip });
				LoadFromId(bike_trip);
				return;
			}
			else {
				Logger.info("Init name :{} bike type bad mBike :{}", new Object[] { mName, mBike });
			}
			break;
		case TOTAL_TYPE:
			LoadFromId(IpBikeApplication.ALL_TRIP_ID);
			break;
		}
		// Every path that did not return above ends here and takes the current time as the start.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDateAsLong = System.currentTimeMillis();
		mDate = sdf.format(new Date(mDateAsLong));
	}

	public void New() {
		// Starts a fresh record and, for laps and rides, inserts it at once with the minimum check
		// skipped, so it gets a row id and becomes the current lap or ride. A lap is tied to the
		// current ride id with both points at 0.
		Logger.debug("New() {} Name :{}", mUri, mName);
		RealClear();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDateAsLong = System.currentTimeMillis();
		mDate = sdf.format(new Date(mDateAsLong));
		switch (mType) {
		case LAP_TYPE:
			mTrip = IpBikeApplication.getCurrentTripId();
			mStartPoint = mEndPoint = 0;
			// mInDb must be true before SaveToUri, which writes nothing otherwise; mUri is cleared
			// so a new row is inserted.
			SetInDb(true);
			mUri = null;
			SaveToUri(true);
			break;
		case TRIP_TYPE:
			SetInDb(true);
			mUri = null;
			SaveToUri(true);
			break;
		}
	}

	public void Reset() {
		// Like New, but marks the lap or ride as not in the database and drops its Uri, so
		// SaveToUri writes nothing until the flag is set again.
		RealClear();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDateAsLong = System.currentTimeMillis();
		mDate = sdf.format(new Date(mDateAsLong));
		switch (mType) {
		case LAP_TYPE:
			mTrip = IpBikeApplication.getCurrentTripId();
			mStartPoint = mEndPoint = 0;
			SetInDb(false);
			mUri = null;
			break;
		case TRIP_TYPE:
			SetInDb(false);
			mUri = null;
			break;
		}
	}

    public void LoadFromUri() {
        // Reads one row by column position, using the lap projection when the path contains "laps"
        // and the trip projection otherwise. A null Uri leaves the record unchanged.
        if (mUri != null) {
            mCachedNp = -1f;
            ContentResolver myResolver = mApp.getContentResolver();
            String path = mUri.getPath();

            Logger.debug("LoadFromUri:{}",mUri);

            Cursor cur = null;
            if (path.contains("laps")) {
                cur = myResolver.query(mUri, LAP_PROJECTION, null, null, "_id DESC");
            } else {
                cur = myResolver.query(mUri, TRIP_PROJECTION, null, null, "_id DESC");
            }
            boolean bFailed = true;
            if(cur!=null) {
                if(cur.moveToFirst( )) {

                    try {
                        Logger.debug("LoadFromUri:{} Name:{}", mUri,cur.getString(1));

                        mId = cur.getLong(0);
                        mName = cur.getString(1);
                        if (mName == null) {
                            mName = "";
                        }
                        mDescription = cur.getString(18);
                        if (mDescription == null) {
                            mDescription = "";
                        }
                        mDate = cur.getString(2);
                        // mDateAsLong is rebuilt from the stored string, falling back to now if it
                        // does not parse.
                        setDateAsLong();
                        mActiveTime.setTime(cur.getInt(6));
                        mTotalTime.setTime(cur.getInt(5));
                        mOrd.setDistance(cur.getInt(4));
                        mPedleRevs = cur.getInt(7);
                        mHrBeats = cur.getInt(15);
                        mTimeCoasting.setTime(cur.getInt(8));
                        mTimePedeling.setTime(cur.getInt(9));
                        mMaxSpeed.setSpeed(cur.getFloat(10));
                        mMaxPower.setPower(cur.getInt(11));
                        mMaxHr.setRateDirect(cur.getInt(17));
                        mMaxCadence.setRateDirect(cur.getInt(16));
                        mAccent.setAltitude(cur.getInt(12));
                        mDecent.setAltitude(cur.getInt(13));
                        mWattSeconds = cur.getDouble(14);
                        mTempSecs = cur.getDouble(19);
                        mNormPowerSecs = cur.getDouble(20);
                        mFtp = cur.getInt(21);
                        mCallories = cur.getDouble(22);
                        // Totals beyond MAX_CALORIES or below zero are discarded to 0.
                        if ((mCallories > 1000000000.0) || (mCallories < 0)) {
                            Logger.info("Bad calories zeroing from :{}", mCallories);
                            mCallories = 0;
                        }
                        mMinTemp.setTemp(cur.getFloat(23));
                        mMaxTemp.setTemp(cur.getFloat(24));

                        mPowerBalanceSecs = cur.getDouble(25);

                        mPowerTime.setTime(cur.getInt(26));
                        mHrTime.setTime(cur.getInt(27));
                        mTempTime.setTime(cur.getInt(28));

                        mLteAcc = cur.getDouble(29);
                        mRteAcc = cur.getDouble(30);
                        mLpsAcc = cur.getDouble(31);
                        mRpsAcc = cur.getDouble(32);
                        mCpsAcc = cur.getDouble(33);

                        mHcAcc = cur.getDouble(35);
                        mSpAcc = cur.getDouble(36);

                        mMo2Time.setTime(cur.getInt(34));
                        // The helpers' averages are recomputed from the loaded sums and time.
                        mAvHc.setHc(mMo2Time.getTime(), mHcAcc);
                        mAvSp.setPer(mMo2Time.getTime(), mSpAcc);
                        mMaxHc.setHc(cur.getFloat(38));
                        float tmpHc = cur.getFloat(37);
                        // A stored minimum of 0 or less is treated as no reading and reset to the
                        // 1000 seed, so a later real value replaces it.
                        if (tmpHc <= 0.0) {
                            tmpHc = 1000f;
                        }
                        mMinHc.setHc(tmpHc);
                        mMaxSp.setPer(cur.getFloat(40));
                        float tmpSp = cur.getFloat(39);
                        if (tmpSp <= 0.0) {
                            tmpSp = 1000f;
                        }
                        mMinSp.setPer(tmpSp);

                        mCoastingCount = cur.getInt(41);
                        // Negative stored counts are clamped to 0.
                        if (mCoastingCount < 0) {
                            mCoastingCount = 0;
                        }
                        mStopedCount = cur.getInt(61);
                        if (mStopedCount < 0) {
                            mStopedCount = 0;
                        }
                        mPedalingDistance.setDistance(cur.getInt(42));
                        // Rows with revolutions but zero pedalling distance get an estimate:
                        // distance times the pedalling share of pedalling plus coasting time. E.g.
                        // 3000 s pedalling, 1000 s coasting and 40000 total give 30000.
                        if ((mPedalingDistance.getDistanceInt() == 0) && (mPedleRevs > 0)) {
                            // estimate pedaling distance from the share of time spent pedaling
                            float ratio = mTimePedeling.getTime() / (float) (mTimePedeling.getTime() + mTimeCoasting.getTime());
                            mPedalingDistance.setDistance(ratio * mOrd.getDistance());
                        }

                        mUpTime.setTime(cur.getInt(43));
                        mDownTime.setTime(cur.getInt(44));
                        mUpDistance.setDistance(cur.getInt(45));
                        mDownDistance.setDistance(cur.getInt(46));

                        mUpClimb.setAltitude(cur.getInt(47));
                        mDownClimb.setAltitude(cur.getInt(48));

                        mForkTime.setTime(cur.getInt(49));
                        mShockTime.setTime(cur.getInt(50));
                        mForkDampingAcc = cur.getDouble(51);
                        mShockDampingAcc = cur.getDouble(52);

                        mShifterTime.setTime(cur.getInt(53));
                        mShFrontAcc = cur.getDouble(54);
                        mShRearAcc = cur.getDouble(55);
                        mShFrontCounter = cur.getInt(56);
                        mShRearCounter = cur.getInt(57);

                        mLightTime.setTime(cur.getInt(58));
                        // Only the first two light slots have columns.
                        mLightAcc[0] = cur.getDouble(59);
                        mLightAcc[1] = cur.getDouble(60);

                        mWindTime.setTime(cur.getInt(63));

                        mWindSpeedAcc = cur.getDouble(64);
                        mWindSpeedMax.setSpeed(cur.getFloat(65));
                        mAirSpeedAcc = cur.getDouble(66);
                        mAirSpeedMax.setSpeed(cur.getFloat(67));
                        mWbalanceAcc = cur.getDouble(68);
                        mWbalanaceMin.setWbal(cur.getInt(69));

                        mDatedStatsId = cur.getInt(62);

                        mRadarTime.setTime(cur.getInt(70));
                        mRadarThreatTime.setTime(cur.getInt(71));
                        mRadarThreatCountAcc = cur.getDouble(72);
                        mRadarThreatDistanceAcc = cur.getDouble(73);
                        mRadarThreatSpeedAcc = cur.getDouble(74);

                        mCdTime.setTime(cur.getInt(75));
                        mCdAngleAcc[LSA] = cur.getDouble(76);
                        mCdAngleAcc[LEA] = cur.getDouble(77);
                        mCdAngleAcc[LSPA] = cur.getDouble(78);
                        mCdAngleAcc[LEPA] = cur.getDouble(79);
                        mCdAngleAcc[RSA] = cur.getDouble(80);
                        mCdAngleAcc[REA] = cur.getDouble(81);
                        mCdAngleAcc[RSPA] = cur.getDouble(82);
                        mCdAngleAcc[REPA] = cur.getDouble(83);

                        mCdLtAcc = cur.getDouble(84);
                        mCdRtAcc = cur.getDouble(85);
                        mCdLpcoAcc = cur.getDouble(86);
                        mCdRpcoAcc = cur.getDouble(87);

                        mCdTbAcc = cur.getDouble(88);
                        mCdStandTime.setTime(cur.getInt(89));

                        mRdTime.setTime(cur.getInt(90));
                        mRdVoAcc = cur.getDouble(91);
                        mRdGctAcc = cur.getDouble(92);
                        mRdGcbAcc = cur.getDouble(93);
                        mRdStAcc = cur.getDouble(94);
                        mRdVrAcc = cur.getDouble(95);
                        mRdSlAcc = cur.getDouble(96);
                        mRdWalkTime.setTime(cur.getInt(97));

                        mStrydTime.setTime(cur.getInt(98));
                        mStrydFpAcc = cur.getDouble(99);
                        mStrydApAcc = cur.getDouble(100);
                        mStrydLssAcc = cur.getDouble(101);

                        // User values are parsed only when the column holds text; otherwise
                        // mUserValues keeps its current value, which is null after RealClear.
                        String udvTmp = cur.getString(102);
                        if ((udvTmp != null) && (udvTmp.length() > 0)) {
                            setUserDefinedValueFromString(udvTmp);
                            Logger.debug("Load USER_DEFINED_VALUES st '{}' -> {}",udvTmp,mUserValues);
                        }

                        mCoreTempTime.setTime(cur.getInt(103));
                        mCoreTempAcc = cur.getDouble(104);

                        mSkinTempAcc = cur.getDouble(105);

                        mTireTime.setTime(cur.getInt(106));
                        mTireAcc[0] = cur.getDouble(107);
                        mTireAcc[1] = cur.getDouble(108);
                        mTireMax[0] = cur.getFloat(109);
                        mTireMax[1] = cur.getFloat(110);

                        // A successful read marks the record as stored; for laps and rides this
                        // also writes the preference flag.
                        SetInDb(true);
                        if (mUri.getPath().contains("laps")) {
                            // laps have no type; columns 111 and 112 hold the start and end points
                            mType = 0 ;
                            mBike = 0;
                            mTrip = cur.getInt(3);
                            mStartPoint = cur.getInt(111);
                            mEndPoint = cur.getInt(112);
                        } else {
                            mBike = cur.getInt(3);
                            // for trips column 111 holds the type
                            mType = cur.getInt(111);
                            // Bike and total rows stored with ftp 0 take the application's current
                            // power ftp.
                            if (((mType == BIKE_TYPE) || (mType == TOTAL_TYPE)) && (mFtp == 0)) {
                                mFtp =  IpBikeApplication.getPowerFTP();
                            }
                            mTrip = 0;
                            mStartPoint = 0;
                            mEndPoint = 0;
                            mFileName = cur.getString(116);
                            // An empty or null file name falls back to the record name.
                            if ((mFileName == null) || (mFileName.length() == 0)) {
                                mFileName = mName;
                            }
                            mActivity = cur.getString(112);
                            if (mActivity == null) {
                                mActivity = "";
                            }
                            mWorkoutType = cur.getString(113);
                            if (mWorkoutType == null) {
                                mWorkoutType = "";
                            }
                            mQuality = cur.getString(114);
                            if (mQuality == null) {
                                mQuality = "";
                            }
                            mEffort = cur.getString(115);
                            if (mEffort == null) {
                                mEffort = "";
                            }
                        }
                        // Any exception while reading is reported and, like an empty or null
                        // cursor, leads to the reset below.
                        bFailed = false;
                    } catch (Exception e) {
                        Logger.error("LoadFromUri:{} get date exception:", mUri,e);
                        AnaliticsWrapper.caughtExceptionHandeler(e, "BikeAccData", "LoadfromUri get data", new String[]{"mUri :" + mUri}, 2);
                    }
                } else {
                    Logger.error("LoadFromUri:{} row count 0",mUri);
                    AnaliticsWrapper.genericError("BikeAccData", "LoadfromUri row count 0", new String[]{"mUri :" + mUri}, 1);
                }
                cur.close();
                // Only a successful read returns here; every failure drops the Uri, clears the
                // in-database flag and clears the record.
                if (!bFailed) return;
            } else {
                Logger.error("LoadFromUri:{} null cursor.",mUri);
                AnaliticsWrapper.genericError("BikeAccData", "LoadfromUri null cursor", new String[]{"mUri :" + mUri}, 1);
            }
            mUri = null;
            SetInDb(false);
            RealClear();
        }
    }

    public boolean SaveToUri(boolean skipMinimumCheck) {
        // Writes all totals: insert when mUri is null, update otherwise, and only while mInDb is
        // true. The return value says whether saving was allowed, not whether the write succeeded,
        // since database exceptions are caught and reported.
        boolean okToSave = true;
        /* type 0 is a lap, type 1 is a trip; only trips are checked against the minimums */
        if (!skipMinimumCheck && mType != LAP_TYPE && mType == TRIP_TYPE) {
            Logger.debug("SaveToUri distance {} minimum {} time {} minimum {} indoors {}", mOrd
                    .getDistanceInt(), IpBikeApplication.getTripMinimumDistance(), mTotalTime.getTime(),
                    IpBikeApplication.getTripMinimumTime(), IpBikeApplication.sIndoors);
            // A ride below both the minimum distance and the minimum time, and not indoors, is
            // discarded: logging, its laps, bins and its own row are deleted and it is marked not
            // in the database. E.g. 400 m in 90 s against minimums of 1000 m and 120 s is dropped;
            // 400 m in 300 s is kept.
            if (!((mOrd.getDistanceInt() >= IpBikeApplication.getTripMinimumDistance())
                    || IpBikeApplication.sIndoors || (mTotalTime.getTime() >= IpBikeApplication
                    .getTripMinimumTime()))) {
                if (mOrd.getDistanceInt() < IpBikeApplication.getTripMinimumDistance()) {
                    Logger.info("SaveToUri:{} Distance short {} < {}", mUri, mOrd.getDistanceInt(),
                            IpBikeApplication.getTripMinimumDistance());
                } else {
                    Logger.info("SaveToUri:{} Time short {} < {}", mUri, mTotalTime.getTime(),
                            IpBikeApplication.getTripMinimumTime());
                }
                if (mService != null) {
                    mService.deleteAllLogging();
                }
                if (mUri != null) {
                    // The ride id is the last path segment of its Uri.
                    int tripId = Integer.valueOf(mUri.getLastPathSegment());
                    deleteLapsForTrip(tripId);
                    deleteBinsForTrip(tripId);
                    mApp.getContentResolver().delete(mUri, null, null);
                }
                SetInDb(false);
                okToSave = false;
            } else {
                // A kept ride advances the application's trip number and gets the current time as
                // its date if it has none.
                mApp.IncremenTripNumber();
                if ((mDate == null) || (mDate.length() == 0)) {
                    SimpleDateFormat formaterstDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    mDateAsLong = System.currentTimeMillis();
                    mDate = formaterstDate.format(new Date(mDateAsLong));
                }
                okToSave = true;
            }
        }
        if (okToSave && mInDb) {
            ContentValues basicValues = new ContentValues();

            basicValues.put("name", mName);
            basicValues.put("description", mDescription);
            basicValues.put("distance", mOrd.getDistanceInt());
            basicValues.put("total_time", mTotalTime.getTime());
            basicValues.put("active_time", mActiveTime.getTime());
            basicValues.put("pedel_revs", mPedleRevs);
            basicValues.put("time_coasting", mTimeCoasting.getTime());
            basicValues.put("time_pedeling", mTimePedeling.getTime());
            basicValues.put("max_speed", mMaxSpeed.getSpeed());
            basicValues.put("max_power", mMaxPower.getPower());
            basicValues.put("accent", mAccent.getAltitude());
            basicValues.put("decent", mDecent.getAltitude());
            basicValues.put("watt_secs", mWattSeconds);
            basicValues.put("temp_secs", mTempSecs);
            basicValues.put("norm_power_secs", mNormPowerSecs);
            basicValues.put("ftp", mFtp);
            basicValues.put("callories", mCallories);
            basicValues.put("min_temp", mMinTemp.getTemp());
            basicValues.put("max_temp", mMaxTemp.getTemp());
            basicValues.put("power_balance_secs", mPowerBalanceSecs);
            basicValues.put("hr_beats", mHrBeats);
            basicValues.put("max_cadence", mMaxCadence.getRate());
            basicValues.put("max_hr", mMaxHr.getRate());
            basicValues.put("datetime", mDate);

            basicValues.put("power_time", mPowerTime.getTime());
            basicValues.put("hr_time", mHrTime.getTime());
            basicValues.put("temp_time", mTempTime.getTime());

            basicValues.put("lte_acc", mLteAcc);
            basicValues.put("rte_acc", mRteAcc);
            basicValues.put("lps_acc", mLpsAcc);
            basicValues.put("rps_acc", mRpsAcc);
            basicValues.put("cps_acc", mCpsAcc);

            basicValues.put("mo2_time", mMo2Time.getTime());
            basicValues.put("hc_acc", mHcAcc);
            basicValues.put("sp_acc", mSpAcc);
            basicValues.put("hc_max", mMaxHc.getHc());
            basicValues.put("hc_min", mMinHc.getHc());
            basicValues.put("sp_max", mMaxSp.getPer());
            basicValues.put("sp_min", mMinSp.getPer());
            basicValues.put("coasting_count", mCoastingCount);
            basicValues.put("stop_count", mStopedCount);
            basicValues.put("pedaling_distance", mPedalingDistance.getDistanceInt());

            basicValues.put("up_time", mUpTime.getTime());
            basicValues.put("down_time", mDownTime.getTime());
            basicValues.put("up_distance", mUpDistance.getDistanceInt());
            basicValues.put("down_distance", mDownDistance.getDistanceInt());
            basicValues.put("up_climb", mUpClimb.getAltitude());
            basicValues.put("down_climb", mDownClimb.getAltitude());
            basicValues.put("fork_time", mForkTime.getTime());
            basicValues.put("shock_time", mShockTime.getTime());
            basicValues.put("fork_acc", mForkDampingAcc);
            basicValues.put("shock_ack", mShockDampingAcc);

            basicValues.put("shifter_time", mShifterTime.getTime());
            basicValues.put("sh_front_acc", mShFrontAcc);
            basicValues.put("sh_rear_acc", mShRearAcc);
            basicValues.put("sh_front_counter", mShFrontCounter);
            basicValues.put("sh_rear_counter", mShRearCounter);
            basicValues.put("light_time", mLightTime.getTime());
            basicValues.put("light_1_acc", mLightAcc[0]);
            basicValues.put("light_2_acc", mLightAcc[1]);
            basicValues.put("wind_time", mWindTime.getTime());
            basicValues.put("wind_speed_acc", mWindSpeedAcc);
            basicValues.put("wind_speed_max", mWindSpeedMax.getSpeed());
            basicValues.put("air_speed_acc", mAirSpeedAcc);
            basicValues.put("air_speed_max", mAirSpeedMax.getSpeed());
            basicValues.put("wbalance_acc", mWbalanceAcc);
            basicValues.put("wbalance_min", mWbalanaceMin.getWbal());
            basicValues.put("bike_dated_stats", mDatedStatsId);

            basicValues.put("radar_time", mRadarTime.getTime());
            basicValues.put("radar_threat_time", mRadarThreatTime.getTime());
            basicValues.put("radar_threat_count_acc", mRadarThreatCountAcc);
            basicValues.put("radar_threat_distance_acc", mRadarThreatDistanceAcc);
            basicValues.put("radar_threat_speed_acc", mRadarThreatSpeedAcc);
            basicValues.put("cd_time", mCdTime.getTime());
            basicValues.put("cd_lsa_acc", mCdAngleAcc[LSA]);
            basicValues.put("cd_lea_acc", mCdAngleAcc[LEA]);
            basicValues.put("cd_lspa_acc", mCdAngleAcc[LSPA]);
            basicValues.put("cd_lepa_acc", mCdAngleAcc[LEPA]);
            basicValues.put("cd_rsa_acc", mCdAngleAcc[RSA]);
            basicValues.put("cd_rea_acc", mCdAngleAcc[REA]);
            basicValues.put("cd_rspa_acc", mCdAngleAcc[RSPA]);
            basicValues.put("cd_repa_acc", mCdAngleAcc[REPA]);
            basicValues.put("cd_lt_acc", mCdLtAcc);
            basicValues.put("cd_rt_acc", mCdRtAcc);
            basicValues.put("cd_lpco_acc", mCdLpcoAcc);
            basicValues.put("cd_rpco_acc", mCdRpcoAcc);
            basicValues.put("cd_tb_acc", mCdTbAcc);
            basicValues.put("cd_stand_acc", mCdStandTime.getTime());
            basicValues.put("rd_time", mRdTime.getTime());
            basicValues.put("rd_vo_acc", mRdVoAcc);
            basicValues.put("rd_gct_acc", mRdGctAcc);
            basicValues.put("rd_gcb_acc", mRdGcbAcc);
            basicValues.put("rd_st_acc", mRdStAcc);
            basicValues.put("rd_vr_acc", mRdVrAcc);
            basicValues.put("rd_sl_acc", mRdSlAcc);
            basicValues.put("rd_walk_acc", mRdWalkTime.getTime());
            basicValues.put("stryd_time", mStrydTime.getTime());
            basicValues.put("stryd_fp_acc", mStrydFpAcc);
            basicValues.put("stryd_ap_acc", mStrydApAcc);
            basicValues.put("stryd_lss_acc", mStrydLssAcc);
            
            // The user values column is only written when there are values, so an update without
            // any leaves the stored text as it was.
            if (mUserValues != null && !mUserValues.isEmpty()) {
                String fieldList = getUserDefinedValueStringFromMap();
                Logger.debug("Save USER_DEFINED_VALUES st '{}' -> {}",fieldList,mUserValues);
                basicValues.put("user_defined_values", fieldList);
            }

            basicValues.put("core_temp_time", mCoreTempTime.getTime());
            basicValues.put("core_temp_acc", mCoreTempAcc);
            basicValues.put("skin_temp_acc", mSkinTempAcc);
            basicValues.put("tire_time", mTireTime.getTime());
            basicValues.put("tire_acc_1", mTireAcc[0]);
            basicValues.put("tire_acc_2", mTireAcc[1]);
            basicValues.put("tire_max_1", mTireMax[0]);
            basicValues.put("tire_max_2", mTireMax[1]);

            if (mType == LAP_TYPE) {
                // Equal negative start and end points are logged but still saved.
                if ((mStartPoint == mEndPoint) && (mEndPoint < 0)) {
                    Logger.error("Saving lap looks to have bad start {} and end {}", mStartPoint, mEndPoint);
                }
                basicValues.put("trip", mTrip);
                basicValues.put("start_point", mStartPoint);
                basicValues.put("end_point", mEndPoint);
            } else {
                basicValues.put("activity", mActivity);
                basicValues.put("workout_type", mWorkoutType);
                basicValues.put("quality", mQuality);
                basicValues.put("effort", mEffort);
                basicValues.put("bike", mBike);
                basicValues.put("type", mType);
                basicValues.put("ride_file_name", mFileName);
            }

            /*
             * If there is no Uri yet then insert other wise an update should be just fine.
             */
            try {
                // Inserting a lap makes it the application's current lap and inserting a ride
                // makes it the current ride; other types get a row but no id is read back.
                if (mUri == null) {
                    if (mType == LAP_TYPE) {
                        mUri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_LAPS, basicValues);
                        mId = Integer.valueOf(mUri.getLastPathSegment());
                        IpBikeApplication.setCurrentLapId((int)mId);
                    } else {
                        mUri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_TRIPS, basicValues);
                        if (mType == TRIP_TYPE) {
                            mId = Integer.valueOf(mUri.getLastPathSegment());
                            IpBikeApplication.setCurrentTripId((int)mId);
                        }
                    }
                    Logger.info("insert {} Name :{} type :{}", mUri, mName, mType);
                } else {
                    mApp.getContentResolver().update(mUri, basicValues, null, null);
                    Logger.debug("update {} Name :{} Bike :{} ride file name :{}", mUri, mName, mBike, mFileName);
                }
            } catch (Exception e) {
                Logger.error("SaveToUri:{} Db Error", mUri, e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "BikeAccData", "SaveToUri db Error",
                        new String[] { "mUri :" + mUri });
            }
        }
        return okToSave;
    }

    public void clearUri() {
        // Makes the next SaveToUri insert a new row.
        mUri = null;
    }

    private void deleteLapsForTrip(int tripId) {
        // Deletes every lap row whose trip column equals tripId.
        String where = "trip=" + tripId;
        mApp.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_LAPS, where, null);

    }

    private void deleteBinsForTrip(int tripId) {
        // Deletes every bin row whose trip column equals tripId.
        String where = "trip=" + tripId;
        mApp.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_BINS, where, null);
    }

    public void deleteFromDb() {
        // Deletes the row if there is one and clears the in-database flag; mUri itself is kept.
        if (mUri != null) {
            mApp.getContentResolver().delete(mUri, null, null);
        }
        SetInDb(false);
    }
	
	public int InsertDb() {
		// Inserts a row of starting values for this record and returns its id, or -1 if it already
		// has a Uri. Unlike SaveToUri it ignores mInDb, stamps the date with now, writes starting
		// values instead of the current totals and does not change the current lap or ride id.
		if (mUri != null) {
			return -1;
		}
        
		ContentValues content = new ContentValues();
        
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mDateAsLong = System.currentTimeMillis();
        mDate = displayDateFormat.format(new Date(mDateAsLong));
        
		content.put("name", mName);
		content.put("description", mDescription);
		content.put("datetime", mDate);
		content.put("distance", 0);
		content.put("total_time", 0);
		content.put("active_time", 0);
		content.put("pedel_revs", 0);
		content.put("time_coasting", 0);
		content.put("time_pedeling", 0);
		content.put("max_speed", 0.0f);
		content.put("max_power", 0);
		content.put("accent", 0);
		content.put("decent", 0);
		content.put("watt_secs", 0.0); 
		content.put("temp_secs", 0.0);
		content.put("norm_power_secs", 0.0);
		content.put("ftp", 0);
		content.put("callories", 0.0);
		content.put("hr_beats", 0);
		content.put("max_cadence", 0);
		content.put("max_hr", 0);
		content.put("min_temp", 999.0f);
		content.put("max_temp",-999.0f);
		content.put("power_balance_secs",0.0);
		content.put("power_time", 0);
		content.put("hr_time", 0);
		content.put("temp_time", 0);
		content.put("lte_acc", 0.0);
		content.put("rte_acc", 0.0);
		content.put("lps_acc", 0.0);
		content.put("rps_acc", 0.0);
		content.put("cps_acc", 0.0);
		content.put("mo2_time", 0);
		content.put("hc_acc", 0.0);
		content.put("sp_acc", 0.0);
		content.put("hc_max", 0.0f);
		content.put("hc_min", 0.0f);
		content.put("sp_max", 0.0f);
		content.put("sp_min", 0.0f);
		content.put("coasting_count", 0);
		content.put("pedaling_distance",0);
		content.put("up_time",0);
		content.put("down_time", 0);
		content.put("up_distance", 0);
		content.put("down_distance", 0);
		content.put("up_climb", 0);
		content.put("down_climb", 0);
        content.put("fork_time", 0);
        content.put("shock_time", 0);
        content.put("fork_acc", 0.0);
        content.put("shock_ack", 0.0);

        content.put("shifter_time", 0);
        content.put("sh_front_acc", 0.0);
        content.put("sh_rear_acc", 0.0);
        content.put("sh_front_counter", 0);
        content.put("sh_rear_counter", 0);
        
        content.put("light_time", 0);
        content.put("light_1_acc", 0.0);
        content.put("light_2_acc", 0.0);
        
        content.put("wind_time", 0);
        content.put("wind_speed_acc", 0.0);
        content.put("wind_speed_max", 0.0f);
        content.put("air_speed_acc", 0.0);
        content.put("air_speed_max", 0.0f);
        
        content.put("wbalance_acc", 0.0);
        content.put("wbalance_min", 0);
        
        content.put("radar_time", 0);
        content.put("radar_threat_time", 0);
        content.put("radar_threat_count_acc", 0);
        content.put("radar_threat_distance_acc", 0);
        content.put("radar_threat_speed_acc",0);
        
        content.put("cd_time", 0);
        content.put("cd_lsa_acc", 0.0);
        content.put("cd_lea_acc", 0.0);
        content.put("cd_lspa_acc", 0.0);
        content.put("cd_lepa_acc", 0.0);
        content.put("cd_rsa_acc", 0.0);
        content.put("cd_rea_acc", 0.0);
        content.put("cd_rspa_acc", 0.0);
        content.put("cd_repa_acc", 0.0);
        content.put("cd_lt_acc", 0.0);
        content.put("cd_rt_acc", 0.0);
        content.put("cd_lpco_acc", 0.0);
        content.put("cd_rpco_acc", 0.0);
        content.put("cd_tb_acc", 0.0);
        content.put("cd_stand_acc", 0);
        
        content.put("rd_time", 0);
        content.put("rd_vo_acc", 0.0);
        content.put("rd_gct_acc", 0.0);
        content.put("rd_gcb_acc", 0.0);
        content.put("rd_st_acc", 0.0);
        content.put("rd_vr_acc", 0.0);
        content.put("rd_sl_acc", 0.0);
        content.put("rd_walk_acc", 0);
        
        content.put("bike_dated_stats", 0);

        // Type 0 is a lap.
        if (mType == LAP_TYPE) {
            if ((mStartPoint == mEndPoint) && (mEndPoint < 0)) {
                Logger.error("insert lap looks to have bad start {} and end {}",mStartPoint,mEndPoint);
            }
            content.put("trip", mTrip);
            content.put("start_point", mStartPoint);
            content.put("end_point", mEndPoint);
            mUri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_LAPS, content);
        } else {
            // Inserting a trip.
            content.put("bike", mBike);
            content.put("type", mType);
            content.put("activity", mActivity);
            content.put("workout_type", mWorkoutType);
            content.put("quality", mQuality);
            content.put("effort", mEffort);
            content.put("ride_file_name", mFileName);
            mUri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_TRIPS, content);
        }
		Logger.debug("inserted:{}",mUri);
		// The returned id is the inserted Uri's last path segment.
		mId = Integer.valueOf(mUri.getLastPathSegment());
		return (int)mId;
	}
  
	public Bundle getDataBundle() {
		// Packs the saved totals into a Bundle under the database column names so setDataBundle
		// can restore them. Names, dates, ids, type and the latest-value fields are not included,
		// and user values only when present.
		Bundle values = new Bundle();
	
        mCachedNp = -1.0f;
        
        values.putInt("distance",mOrd.getDistanceInt());
		values.putInt("total_time",mTotalTime.getTime());
		values.putInt("active_time",mActiveTime.getTime());
		values.putInt("pedel_revs",mPedleRevs);
		values.putInt("time_coasting",mTimeCoasting.getTime());
		values.putInt("time_pedeling",mTimePedeling.getTime());
		values.putFloat("max_speed",mMaxSpeed.getSpeed());
		values.putInt("max_power",mMaxPower.getPower());
		values.putInt("accent",(int)mAccent.getAltitude());
		values.putInt("decent",(int)mDecent.getAltitude());
		values.putDouble("watt_secs", mWattSeconds);
		values.putDouble("temp_secs", mTempSecs);
		values.putDouble("norm_power_secs",mNormPowerSecs);
		values.putInt("ftp",mFtp);
		values.putDouble("callories",mCallories);
		values.putInt("hr_beats",mHrBeats);
		values.putInt("max_cadence",mMaxCadence.getRate());
		values.putInt("max_hr",mMaxHr.getRate());
		values.putFloat("min_temp",mMinTemp.getTemp());
		values.putFloat("max_temp",mMaxTemp.getTemp());
		values.putDouble("power_balance_secs",mPowerBalanceSecs);
		values.putInt("power_time",mPowerTime.getTime());
		values.putInt("hr_time",mHrTime.getTime());
		values.putInt("temp_time",mTempTime.getTime());
		values.putDouble("lte_acc", mLteAcc);
		values.putDouble("rte_acc", mRteAcc);
		values.putDouble("lps_acc", mLpsAcc);
		values.putDouble("rps_acc", mRpsAcc);
		values.putDouble("cps_acc", mCpsAcc);
        values.putInt("mo2_time",mMo2Time.getTime());
		values.putDouble("hc_acc", mHcAcc);
		values.putDouble("sp_acc", mSpAcc);
		values.putFloat("hc_max", mMaxHc.getHc());
		values.putFloat("hc_min", mMinHc.getHc());
		values.putFloat("sp_max", mMaxSp.getPer());
		values.putFloat("sp_min", mMinSp.getPer());
		
		values.putInt("coasting_count", mCoastingCount);
		values.putInt("stop_count", mStopedCount);
		values.putInt("pedaling_distance", mPedalingDistance.getDistanceInt());
		values.putInt("up_time",mUpTime.getTime());
		values.putInt("down_time", mDownTime.getTime());
		values.putInt("up_distance", mUpDistance.getDistanceInt());
		values.putInt("down_distance", mDownDistance.getDistanceInt());
		values.putInt("up_climb", (int)mUpClimb.getAltitude());
		values.putInt("down_climb", (int)mDownClimb.getAltitude());
		values.putInt("fork_time", mForkTime.getTime());
        values.putInt("shock_time", mShockTime.getTime());
        values.putDouble("fork_acc", mForkDampingAcc);
        values.putDouble("shock_ack", mShockDampingAcc);

        values.putInt("shifter_time", mShifterTime.getTime());
        values.putDouble("sh_front_acc", mShFrontAcc);
        values.putDouble("sh_rear_acc", mShRearAcc);
        values.putInt("sh_front_counter", mShFrontCounter);
        values.putInt("sh_rear_counter", mShRearCounter);
        
        values.putInt("light_time", mLightTime.getTime());
        values.putDouble("light_1_acc", mLightAcc[0]);
        values.putDouble("light_2_acc", mLightAcc[1]);

        values.putInt("wind_time", mWindTime.getTime());
        values.putDouble("wind_speed_acc", mWindSpeedAcc);
        values.putFloat("wind_speed_max", mWindSpeedMax.getSpeed());
        values.putDouble("air_speed_acc", mAirSpeedAcc);
        values.putFloat("air_speed_max", mAirSpeedMax.getSpeed());
        
        values.putDouble("wbalance_acc", mWbalanceAcc);
        values.putInt("wbalance_min", mWbalanaceMin.getWbal());
                
        values.putInt("bike_dated_stats", mDatedStatsId);
        
        values.putInt("radar_time",mRadarTime.getTime());
        values.putInt("radar_threat_time",mRadarThreatTime.getTime());
        values.putDouble("radar_threat_count_acc",mRadarThreatCountAcc);
        values.putDouble("radar_threat_distance_acc", mRadarThreatDistanceAcc);
        values.putDouble("radar_threat_speed_acc", mRadarThreatSpeedAcc);
        
        values.putInt("cd_time",mCdTime.getTime());
        values.putDouble("cd_lsa_acc", mCdAngleAcc[LSA]);
        values.putDouble("cd_lea_acc", mCdAngleAcc[LEA]);
        values.putDouble("cd_lspa_acc", mCdAngleAcc[LSPA]);
        values.putDouble("cd_lepa_acc", mCdAngleAcc[LEPA]);
        values.putDouble("cd_rsa_acc", mCdAngleAcc[RSA]);
        values.putDouble("cd_rea_acc", mCdAngleAcc[REA]);
        values.putDouble("cd_rspa_acc", mCdAngleAcc[RSPA]);
        values.putDouble("cd_repa_acc", mCdAngleAcc[REPA]);
        values.putDouble("cd_lt_acc", mCdLtAcc);
        values.putDouble("cd_rt_acc", mCdRtAcc);
        values.putDouble("cd_lpco_acc", mCdLpcoAcc);
        values.putDouble("cd_rpco_acc", mCdRpcoAcc);
        values.putDouble("cd_tb_acc", mCdTbAcc);
        values.putInt("cd_stand_acc",mCdStandTime.getTime());
        
        values.putInt("rd_time",mRdTime.getTime());
        values.putDouble("rd_vo_acc", mRdVoAcc);
        values.putDouble("rd_gct_acc", mRdGctAcc);
        values.putDouble("rd_gcb_acc", mRdGcbAcc);
        values.putDouble("rd_st_acc", mRdStAcc);
        values.putDouble("rd_vr_acc", mRdVrAcc);
        values.putDouble("rd_sl_acc", mRdSlAcc);
        values.putInt("rd_walk_acc", mRdWalkTime.getTime());
    
        
        values.putInt("stryd_time", mStrydTime.getTime());
        values.putDouble("stryd_fp_acc",mStrydFpAcc);
        values.putDouble("stryd_ap_acc",mStrydApAcc);
        values.putDouble("stryd_lss_acc", mStrydLssAcc);
        
        if ((mUserValues != null) && (!mUserValues.isEmpty())) {
            values.putString("user_defined_values", getUserDefinedValueStringFromMap());
        }

        values.putInt("core_temp_time", mCoreTempTime.getTime());
        values.putDouble("core_temp_acc", mCoreTempAcc);
        values.putDouble("skin_temp_acc", mSkinTempAcc);
        
        values.putInt("tire_time", mTireTime.getTime());
        values.putDouble("tire_acc_1", mTireAcc[0]);
        values.putDouble("tire_acc_2", mTireAcc[1]);
        values.putFloat("tire_max_1", mTireMax[0]);
        values.putFloat("tire_max_2", mTireMax[1]);
		return values;
	}

    public void setDataBundle(Bundle set) {
        // Restores what getDataBundle packed. A missing key reads as Bundle's default 0, and user
        // values are only replaced when the bundle carries them.
        mOrd.setDistance(set.getInt("distance"));
        mTotalTime.setTime(set.getInt("total_time"));
        mActiveTime.setTime(set.getInt("active_time"));
        mPedleRevs = set.getInt("pedel_revs");
        mTimeCoasting.setTime(set.getInt("time_coasting"));
        mTimePedeling.setTime(set.getInt("time_pedeling"));
        mMaxSpeed.setSpeed(set.getFloat("max_speed"));
        mMaxPower.setPower(set.getInt("max_power"));
        mAccent.setAltitude(set.getInt("accent"));
        mDecent.setAltitude(set.getInt("decent"));
        mWattSeconds = set.getDouble("watt_secs");
        mTempSecs = set.getDouble("temp_secs");
        mNormPowerSecs = set.getDouble("norm_power_secs");
        mFtp = set.getInt("ftp");
        mCallories = set.getDouble("callories");
        mHrBeats = set.getInt("hr_beats");
        mMaxCadence.setRateDirect(set.getInt("max_cadence"));
        mMaxHr.setRateDirect(set.getInt("max_hr"));
        mMinTemp.setTemp(set.getFloat("min_temp"));
        mMaxTemp.setTemp(set.getFloat("max_temp"));
        mPowerBalanceSecs = set.getDouble("power_balance_secs");
        mPowerTime.setTime(set.getInt("power_time"));
        mHrTime.setTime(set.getInt("hr_time"));
        mTempTime.setTime(set.getInt("temp_time"));
        mLteAcc = set.getDouble("lte_acc");
        mRteAcc = set.getDouble("rte_acc");
        mLpsAcc = set.getDouble("lps_acc");
        mRpsAcc = set.getDouble("rps_acc");
        mCpsAcc = set.getDouble("cps_acc");
        mMo2Time.setTime(set.getInt("mo2_time"));
        mHcAcc = set.getDouble("hc_acc");
        mSpAcc = set.getDouble("sp_acc");
        mMaxHc.setHc(set.getFloat("hc_max"));
        mMinHc.setHc(set.getFloat("hc_min"));
        mMaxSp.setPer(set.getFloat("sp_max"));
        mMinSp.setPer(set.getFloat("sp_min"));
        mCoastingCount = set.getInt("coasting_count");
        mStopedCount = set.getInt("stop_count");
        mPedalingDistance.setDistance(set.getInt("pedaling_distance"));
        mUpTime.setTime(set.getInt("up_time"));
        mDownTime.setTime(set.getInt("down_time"));
        mUpDistance.setDistance(set.getInt("up_distance"));
        mDownDistance.setDistance(set.getInt("down_distance"));
        mUpClimb.setAltitude(set.getInt("up_climb"));
        mDownClimb.setAltitude(set.getInt("down_climb"));
        mForkTime.setTime(set.getInt("fork_time"));
        mShockTime.setTime(set.getInt("shock_time"));
        mForkDampingAcc = set.getDouble("fork_acc");
        mShockDampingAcc = set.getDouble("shock_ack");
        mShifterTime.setTime(set.getInt("shifter_time"));
        mShFrontAcc = set.getDouble("sh_front_acc");
        mShRearAcc = set.getDouble("sh_rear_acc");
        mShFrontCounter = set.getInt("sh_front_counter");
        mShRearCounter = set.getInt("sh_rear_counter");
        mLightTime.setTime(set.getInt("light_time"));
        mLightAcc[0] = set.getDouble("light_1_acc");
        mLightAcc[1] = set.getDouble("light_2_acc");
        mWindTime.setTime(set.getInt("wind_time"));
        mWindSpeedAcc = set.getDouble("wind_speed_acc");
        mWindSpeedMax.setSpeed(set.getFloat("wind_speed_max"));
        mAirSpeedAcc = set.getDouble("air_speed_acc");
        mAirSpeedMax.setSpeed(set.getFloat("air_speed_max"));
        mWbalanceAcc = set.getDouble("wbalance_acc");
        mWbalanaceMin.setWbal(set.getInt("wbalance_min"));
        mDatedStatsId = set.getInt("bike_dated_stats");
        mRadarTime.setTime(set.getInt("radar_time"));
        mRadarThreatTime.setTime(set.getInt("radar_threat_time"));
        mRadarThreatCountAcc = set.getDouble("radar_threat_count_acc");
        mRadarThreatDistanceAcc = set.getDouble("radar_threat_distance_acc");
        mRadarThreatSpeedAcc = set.getDouble("radar_threat_speed_acc");
        mCdTime.setTime(set.getInt("cd_time"));
        mCdAngleAcc[LSA] = set.getDouble("cd_lsa_acc");
        mCdAngleAcc[LEA] = set.getDouble("cd_lea_acc");
        mCdAngleAcc[LSPA] = set.getDouble("cd_lspa_acc");
        mCdAngleAcc[LEPA] = set.getDouble("cd_lepa_acc");
        mCdAngleAcc[RSA] = set.getDouble("cd_rsa_acc");
        mCdAngleAcc[REA] = set.getDouble("cd_rea_acc");
        mCdAngleAcc[RSPA] = set.getDouble("cd_rspa_acc");
        mCdAngleAcc[REPA] = set.getDouble("cd_repa_acc");
        mCdLtAcc = set.getDouble("cd_lt_acc");
        mCdRtAcc = set.getDouble("cd_rt_acc");
        mCdLpcoAcc = set.getDouble("cd_lpco_acc");
        mCdRpcoAcc = set.getDouble("cd_rpco_acc");
        mCdTbAcc = set.getDouble("cd_tb_acc");
        mCdStandTime.setTime(set.getInt("cd_stand_acc"));
        mRdTime.setTime(set.getInt("rd_time"));
        mRdVoAcc = set.getDouble("rd_vo_acc");
        mRdGctAcc = set.getDouble("rd_gct_acc");
        mRdGcbAcc = set.getDouble("rd_gcb_acc");
        mRdStAcc = set.getDouble("rd_st_acc");
        mRdVrAcc = set.getDouble("rd_vr_acc");
        mRdSlAcc = set.getDouble("rd_sl_acc");
        mRdWalkTime.setTime(set.getInt("rd_walk_acc"));
        mStrydTime.setTime(set.getInt("stryd_time"));
        mStrydFpAcc = set.getDouble("stryd_fp_acc");
        mStrydApAcc = set.getDouble("stryd_ap_acc");
        mStrydLssAcc = set.getDouble("stryd_lss_acc");
        String userValues = set.getString("user_defined_values");
        if ((userValues != null) && (userValues.length() > 0)) {
            setUserDefinedValueFromString(userValues );
        }
        mCoreTempTime.setTime(set.getInt("core_temp_time"));
        mCoreTempAcc =  set.getDouble("core_temp_acc");
        mSkinTempAcc =  set.getDouble("skin_temp_acc");
        mTireTime.setTime(set.getInt("tire_time"));
        mTireAcc[0] = set.getDouble("tire_acc_1");
        mTireAcc[1] = set.getDouble("tire_acc_2");
        mTireMax[0] = set.getFloat("tire_max_1");
        mTireMax[1] = set.getFloat("tire_max_2");
    }

    /**
     * accessor method for id
     * @return the stats id
     */
    public int getDatedStatsId() {
        return mDatedStatsId;
    }

    /**
     * setter method for id
     * @param datedStatsId  the stats id
     */
    public void setDatedStatsId(int datedStatsId) {
        this.mDatedStatsId = datedStatsId;
    }

    public void copyOther(BikeAccDate other) {
        // Takes the other record's helper objects by reference, so afterwards both records share
        // and change the same time, distance, altitude and extreme helpers and the same user value
        // map. Plain numbers and the light, angle and tire arrays are copied by value.
        mActiveTime = other.mActiveTime;
        mTotalTime = other.mTotalTime;
        mOrd = other.mOrd;
        mPedleRevs = other.mPedleRevs;
        mHrBeats = other.mHrBeats;
        mTimeCoasting = other.mTimeCoasting;
        mTimePedeling = other.mTimePedeling;
        mMaxSpeed = other.mMaxSpeed;
        mMaxPower = other.mMaxPower;
        mMaxHr = other.mMaxHr;
        mMaxCadence = other.mMaxCadence;
        mAccent = other.mAccent;
        mDecent = other.mDecent;
        mWattSeconds = other.mWattSeconds;
        mTempSecs = other.mTempSecs;
        mNormPowerSecs = other.mNormPowerSecs;
        mFtp = other.mFtp;
        mCallories = other.mCallories;
        mMaxTemp = other.mMaxTemp;
        mMinTemp = other.mMinTemp;
        mPowerBalanceSecs = other.mPowerBalanceSecs;
        mPowerTime = other.mPowerTime;
        mHrTime = other.mHrTime;
        mTempTime = other.mTempTime;
        mLteAcc = other.mLteAcc;
        mRteAcc = other.mRteAcc;
        mLpsAcc = other.mLpsAcc;
        mRpsAcc = other.mRpsAcc;
        mCpsAcc = other.mCpsAcc;
        mMo2Time = other.mMo2Time;
        mHcAcc = other.mHcAcc;
        mSpAcc = other.mSpAcc;
        mMaxHc = other.mMaxHc;
        mMinHc = other.mMinHc;
        mMaxSp = other.mMaxSp;
        mMinSp = other.mMinSp;
        mCoastingCount = other.mCoastingCount;
        mStopedCount = other.mStopedCount;
        mPedalingDistance = other.mPedalingDistance;
        mUpTime = other.mUpTime;
        mDownTime = other.mDownTime;
        mUpDistance = other.mUpDistance;
        mDownDistance = other.mDownDistance;
        mUpClimb = other.mUpClimb;
        mDownClimb = other.mDownClimb;
        mForkTime = other.mForkTime;
        mShockTime = other.mShockTime;
        mShifterTime = other.mShifterTime;
        mShFrontAcc = other.mShFrontAcc;
        mShRearAcc = other.mShRearAcc;
        mShFrontCounter = other.mShFrontCounter;
        mShRearCounter = other.mShRearCounter;
        mLightTime = other.mLightTime;
        for (int i=0; i < 8 ; i++) {
            mLightAcc[i] = other.mLightAcc[i];
        }
        mWindTime = other.mWindTime;
        mWindSpeedAcc = other.mWindSpeedAcc;
        mWindSpeedMax = other.mWindSpeedMax;
        mAirSpeedAcc = other.mAirSpeedAcc;
        mAirSpeedMax = other.mAirSpeedMax;
        mWbalanceAcc = other.mWbalanceAcc;
        mWbalanaceMin = other.mWbalanaceMin;
        mRadarTime = other.mRadarTime;
        mRadarThreatTime = other.mRadarThreatTime;
        mRadarThreatCountAcc = other.mRadarThreatCountAcc;
        mRadarThreatDistanceAcc = other.mRadarThreatDistanceAcc;
        mRadarThreatSpeedAcc = other.mRadarThreatSpeedAcc;
        mCdTime = other.mCdTime;
        for (int i=0; i < CD_ANGLE_COUNT; i++) {
            mCdAngleAcc[i] = other.mCdAngleAcc[i];
        }
        mCdLtAcc = other.mCdLtAcc;
        mCdRtAcc = other.mCdRtAcc;
        mCdLpcoAcc = other.mCdLpcoAcc;
        mCdRpcoAcc = other.mCdRpcoAcc;
        mCdTbAcc = other.mCdTbAcc;
        mCdStandTime = other.mCdStandTime;
        mRdTime = other.mRdTime;
        mRdVoAcc = other.mRdVoAcc;
        mRdGctAcc = other.mRdGctAcc;
        mRdGcbAcc = other.mRdGcbAcc;
        mRdStAcc = other.mRdStAcc;
        mRdVrAcc = other.mRdVrAcc;
        mRdSlAcc = other.mRdSlAcc;
        mRdWalkTime = other.mRdWalkTime;
        mStrydTime = other.mStrydTime;
        mStrydFpAcc = other.mStrydFpAcc;
        mStrydApAcc = other.mStrydApAcc;
        mStrydLssAcc = other.mStrydLssAcc;
        mUserValues = other.mUserValues;
        Logger.info("CopyOther mUserValues = '{}'", mUserValues);
        mCoreTempTime = other.mCoreTempTime ;
        mCoreTempAcc = other.mCoreTempAcc ;
        mSkinTempAcc = other.mSkinTempAcc ;
        mTireTime = other.mTireTime;
        for (int i=0; i < 2; i++) {
            mTireAcc[i] = other.mTireAcc[i];
            mTireMax[i] = other.mTireMax[i];
        }
        // An empty description in the other record is replaced by a generated summary, but only
        // when this record's own description is non-null and under 50 characters; e.g. an
        // 80-character note is kept.
        if((other.mDescription != null) &&(other.mDescription.length()>0)) {
            mDescription = other.mDescription ;
        } else {
            if((mDescription != null) && (mDescription.length() < 50)) {
                mDescription = getSummary();
            }
        }
        mStartPoint = other.mStartPoint;
        mEndPoint = other.mEndPoint;
        mCachedNp = -1 ;
    }

    /**
     * Reset all the max and min values.
     */
    public void clearMaxes() {
        // Resets the extremes so the next readings set them: maxima to 0 (temperature to -999),
        // minima to 999 for temperature and hc and 100 for sp, and the wind and wbalance helpers
        // to 0.
        mMaxSpeed.setSpeed(0.0f);
        mMaxPower.setPower(0);
        mMaxHr.setRateDirect(0);
        mMaxCadence.setRateDirect(0);
        mMaxTemp.setTemp(-999.0f);
        // Uses a setter, like the matching max line above.
        mMinTemp.setTemp(999.0f);
        mMaxHc.setHc(0.0f);
        mMinHc.setHc(999.0f);
        // Uses setPer, like the setHc haemo lines above.
        mMaxSp.setPer(0.0f);
        mMinSp.setPer(100.0f);
        mWindSpeedMax.setSpeed(0.0f);
        mAirSpeedMax.setSpeed(0.0f);
        mWbalanaceMin.setWbal(0);
    }

    /**
     * Adds other to this with the full set of totals.
     * @param other BikeAccDate other set to add.
     */
    public void AddOther(final BikeAccDate other) {
        // Always regenerates the description after adding.
        AddOther ( other, true);
    }

    public void AddOther(BikeAccDate other,boolean update_summary) {
        // Sums totals, times and sums, keeps the larger or smaller of each extreme, and takes ftp
        // and end point from the other record, so adding laps in order leaves the last lap's end
        // point while the start point stays.
        mActiveTime.add(other.mActiveTime.getTime());
        mTotalTime.add(other.mTotalTime.getTime());
        mOrd.setDistance(mOrd.getDistance()+other.mOrd.getDistance());
        mPedleRevs += other.mPedleRevs;
        mHrBeats += other.mHrBeats;
        mTimeCoasting.add(other.mTimeCoasting.getTime());
        mTimePedeling.add(other.mTimePedeling.getTime());
        mMaxSpeed.doMax(other.mMaxSpeed);
        mMaxPower.setPower(mMaxPower.getPower() > other.mMaxPower.getPower() ? mMaxPower.getPower() : other.mMaxPower.getPower());
        mMaxHr.setRateDirect(((mMaxHr.getRate() > other.mMaxHr.getRate()) ? mMaxHr : other.mMaxHr).getRate());
        mMaxCadence.setRateDirect(mMaxCadence.getRate() > other.mMaxCadence.getRate() ? mMaxCadence.getRate() : other.mMaxCadence.getRate());
        mAccent.setAltitude(mAccent.getAltitude() + other.mAccent.getAltitude());
        mDecent.setAltitude(mDecent.getAltitude() + other.mDecent.getAltitude());
        mWattSeconds += other.mWattSeconds;
        mTempSecs += other.mTempSecs;
        mNormPowerSecs += other.mNormPowerSecs;
        mFtp = other.mFtp;
        mCallories += other.mCallories;
        mMaxTemp.doMax(other.mMaxTemp);
        mMinTemp.doMin(other.mMinTemp);
        mPowerBalanceSecs += other.mPowerBalanceSecs;
        mPowerTime.add(other.mPowerTime.getTime());
        mHrTime.add(other.mHrTime.getTime());
        mTempTime.add(other.mTempTime.getTime());
        mLteAcc += other.mLteAcc;
        mRteAcc += other.mRteAcc;
        mLpsAcc += other.mLpsAcc;
        mRpsAcc += other.mRpsAcc;
        mCpsAcc += other.mCpsAcc;
        mMo2Time.add(other.mMo2Time.getTime());
        mHcAcc += other.mHcAcc;
        mSpAcc += other.mSpAcc;
        mMaxHc.doMax(other.mMaxHc);
        mMinHc.doMin(other.mMinHc);
        mMaxSp.doMax(other.mMaxSp);
        mMinSp.doMin(other.mMinSp);
        mCoastingCount += other.mCoastingCount;
        mStopedCount += other.mStopedCount;

        // These distances are summed as ints, dropping any fraction.
        mPedalingDistance.setDistance(mPedalingDistance.getDistanceInt()+other.mPedalingDistance.getDistanceInt());
        mUpTime.add(other.mUpTime.getTime());
        mDownTime.add(other.mDownTime.getTime());
        mUpDistance.setDistance(mUpDistance.getDistanceInt()+other.mUpDistance.getDistanceInt());
        mDownDistance.setDistance(mDownDistance.getDistanceInt()+other.mDownDistance.getDistanceInt());
        mUpClimb.setAltitude(mUpClimb.getAltitude()+other.mUpClimb.getAltitude());
        mDownClimb.setAltitude(mDownClimb.getAltitude()+other.mDownClimb.getAltitude());
        mForkTime.add(other.mForkTime.getTime());
        mShockTime.add(other.mShockTime.getTime());
        mShifterTime.add(other.mShifterTime.getTime());
        mShFrontAcc += other.mShFrontAcc;
        mShRearAcc += other.mShRearAcc;
        mShFrontCounter += other.mShFrontCounter;
        mShRearCounter += other.mShRearCounter;
        mLightTime.add(other.mLightTime.getTime());
        for (int i = 0 ; i < 8 ; i++)
        {
            mLightAcc[i] =mLightAcc[i] + other.mLightAcc[i];
        }
        mWindTime.add(other.mWindTime.getTime());
        mWindSpeedAcc += other.mWindSpeedAcc;
        mWindSpeedMax.doMin(other.mWindSpeedMax);
        mAirSpeedAcc += other.mAirSpeedAcc;
        mAirSpeedMax.doMax(other.mAirSpeedMax);
        mWbalanceAcc += other.mWbalanceAcc;
        mWbalanaceMin.doMin(other.mWbalanaceMin);
        mRadarTime.add(other.mRadarTime.getTime());
        mRadarThreatTime.add(other.mRadarThreatTime.getTime());
        mRadarThreatCountAcc += other.mRadarThreatCountAcc;
        mRadarThreatDistanceAcc += other.mRadarThreatDistanceAcc;
        mRadarThreatSpeedAcc += other.mRadarThreatSpeedAcc;
        mCdTime.add(other.mCdTime.getTime());
        for (int i = 0 ; i < CD_ANGLE_COUNT ; i++)
        {
            mCdAngleAcc[i] += other.mCdAngleAcc[i];
        }
        mCdLtAcc += other.mCdLtAcc;
        mCdRtAcc += other.mCdRtAcc;
        mCdLpcoAcc += other.mCdLpcoAcc; mCdRpcoAcc += other.mCdRpcoAcc;
        mCdTbAcc += other.mCdTbAcc;
        mCdStandTime.add(other.mCdStandTime.getTime());
        mRdTime.add(other.mRdTime.getTime());
        mRdVoAcc += other.mRdVoAcc;
        mRdGctAcc += other.mRdGctAcc;
        mRdGcbAcc += other.mRdGcbAcc;
        mRdStAcc += other.mRdStAcc;
        mRdVrAcc += other.mRdVrAcc;
        mRdSlAcc += other.mRdSlAcc;
        mRdWalkTime.add(other.mRdWalkTime.getTime());
        mStrydTime.add(other.mStrydTime.getTime());
        mStrydFpAcc += other.mStrydFpAcc;
        mStrydApAcc += other.mStrydApAcc;
        mStrydLssAcc += other.mStrydLssAcc;

        // Merges only when both maps exist. Keys containing "max" keep the larger value, then keys
        // containing "min" the smaller, others are added, and keys only in the other are copied
        // in; e.g. s.maxHr 170 and 175 gives 175, s.count 3 and 4 gives 7.
        if ((mUserValues != null) && (other.mUserValues != null)) {
            // copy other
            Map<String,Double> other_copy = new HashMap<String,Double>(other.mUserValues.size());
            other_copy.putAll(other.mUserValues);
            Set<String> keys = mUserValues.keySet();
            // for each item in this check for same item in other if found do the relevent operation and remove  in other copy.
            for (String key: keys) {
                if (other_copy.containsKey(key)) {
                    try {
                        double value1 = other_copy.get(key);
                        other_copy.remove(key);
                        double value2 = mUserValues.get(key);
                        if (key.contains("max")) {
                            value1 = (value1>value2) ? value1 : value2;
                        } else if (key.contains("min")) {
                            value1 = (value1<value2) ? value1 : value2;
                        } else {
                            // assume total
                            value1+=value2;
                        }
                        mUserValues.put(key, value1);
                    } catch (NullPointerException e) {
                        Logger.error("Merge User defined value error",e);
                    }
                }
            }
            // if anything left then add to this
            if (!other_copy.isEmpty()) {
                keys = other_copy.keySet();
                for (String key: keys) {
                    mUserValues.put(key, other_copy.get(key));
                }
            }
        }
        mCoreTempTime.add(other.mCoreTempTime.getTime());
        mCoreTempAcc += other.mCoreTempAcc;
        mSkinTempAcc += other.mSkinTempAcc;

        mTireTime.add(other.mTireTime.getTime());
        for (int i = 0 ; i < 2 ; i++)
        {
            mTireAcc[i] = mTireAcc[i] + other.mTireAcc[i];
            if (other.mTireMax[i] > mTireMax[i]) {
                mTireMax[i] = other.mTireMax[i];
            }
        }

        // Without update_summary the existing description is kept.
        if (update_summary) {
            mDescription = getSummary();
        }
        mEndPoint = other.mEndPoint;
        mCachedNp = -1;
    }
    /**
     * Subtracts with the description regenerated.
     */
    public void subOther(BikeAccDate other) { subOther(other,true); }

	/**
	 * Removes another record's totals from this one. Most sums and counters are clamped at zero;
	 * the TimeHelper, DistanceHelper and AltitudeHelper values and the coasting and stop counts
	 * are subtracted without clamping, and extremes and ftp are left alone.
	 */
	public void subOther(BikeAccDate pOther,boolean pUseOtherDesc) {
		// subtract the other dates values from ours.

		mActiveTime.add(-pOther.mActiveTime.getTime()); // time we are active in
														// selected sport ie run
														// ride swim

		mTotalTime.add(-pOther.mTotalTime.getTime()); // time we are
															// recording...

		mOrd.addDistance((float) -pOther.mOrd.getDistance()); // ord_dist
		mPedleRevs -= pOther.mPedleRevs;
		if (mPedleRevs < 0) {
			mPedleRevs = 0;
		}
		mHrBeats -= pOther.mHrBeats;
		if (mHrBeats<0) {
			mHrBeats=0;
		}
		mTimeCoasting.add(-pOther.mTimeCoasting.getTime());
		mTimePedeling.add(-pOther.mTimePedeling.getTime());
		mAccent.add(-pOther.mAccent.getAltitude());
		mDecent.add(-pOther.mDecent.getAltitude());
		mWattSeconds -= pOther.mWattSeconds;
		if(mWattSeconds<0) {
			mWattSeconds=0;
		}
		mTempSecs -= pOther.mTempSecs;
		if(mTempSecs<0) {
			mTempSecs=0;
		}
		mNormPowerSecs -= pOther.mNormPowerSecs;
		if(mNormPowerSecs<0) {
			mNormPowerSecs=0;
		}
		mCallories -= pOther.mCallories;
		if(mCallories<0) {
			mCallories=0;
		}
		mPowerBalanceSecs -= pOther.mPowerBalanceSecs;
		if(mPowerBalanceSecs<0) {
			mPowerBalanceSecs=0;
		}

		// pUseOtherDesc regenerates this record's description from its reduced totals; the other
		// record's description is never read.
		if(pUseOtherDesc) {
			mDescription = getSummary();
		}
		mCachedNp=-1.0f;
		mPowerTime.add(-pOther.mPowerTime.getTime());
		mHrTime.add(-pOther.mHrTime.getTime());
		mTempTime.add(-pOther.mTempTime.getTime());

		mLteAcc -= pOther.mLteAcc;
		if(mLteAcc<0.0) {
			mLteAcc=0.0;
		}
		mRteAcc -= pOther.mRteAcc;
		if(mRteAcc<0.0) {
			mRteAcc=0.0;
		}
		mLpsAcc -= pOther.mLpsAcc;
		if(mLpsAcc<0.0) {
			mLpsAcc=0.0;
		}
		mRpsAcc -= pOther.mRpsAcc;
		if(mRpsAcc<0.0) {
			mRpsAcc=0.0;
		}
		mCpsAcc -= pOther.mCpsAcc;
		if(mCpsAcc<0.0) {
			mCpsAcc=0.0;
		}

		mMo2Time.add(-pOther.mMo2Time.getTime());

		mHcAcc -= pOther.mHcAcc;
		if(mHcAcc<0.0) {
			mHcAcc=0.0;
		}
		mSpAcc -= pOther.mSpAcc;
		if(mSpAcc<0.0) {
			mSpAcc=0.0;
		}

		mCoastingCount-=pOther.mCoastingCount;
		mStopedCount-=pOther.mStopedCount;
		mPedalingDistance.addDistance(-pOther.mPedalingDistance.getDistanceInt()); // distance we moved whilst pedaling

		mUpTime.add(-pOther.mUpTime.getTime());
		mDownTime.add(-pOther.mDownTime.getTime());

		mUpDistance.addDistance(-pOther.mUpDistance.getDistanceInt());
		mDownDistance.addDistance(-pOther.mDownDistance.getDistanceInt());

		mUpClimb.add(-pOther.mUpClimb.getAltitude());
		// total climb in up hill
		mDownClimb.add(-pOther.mDownClimb.getAltitude());
		// total de scent in down hill

		mForkTime.add(-pOther.mForkTime.getTime());
		mShockTime.add(-pOther.mShockTime.getTime());
		mShifterTime.add(-pOther.mShifterTime.getTime());;

		mShFrontAcc -= pOther.mShFrontAcc;
		if(mShFrontAcc<0.0) {
			mShFrontAcc=0.0;
		}
		mShRearAcc -= pOther.mShRearAcc;
		if(mShRearAcc<0.0) {
			mShRearAcc=0.0;
		}
		mShFrontCounter -= pOther.mShFrontCounter;
		if(mShFrontCounter<0) {
			mShFrontCounter=0;
		}
		mShRearCounter -= pOther.mShRearCounter;
		if(mShRearCounter<0) {
			mShRearCounter=0;
		}
		mLightTime.add(-pOther.mLightTime.getTime());
		for(int i= 0;i<8;i++) {
			mLightAcc[i] -= pOther.mLightAcc[i];
			if(mLightAcc[i]<0.0) {
				mLightAcc[i]=0.0;
			}
		}

		mWindTime.add(-pOther.mWindTime.getTime());

		// wind speed may legitimately be negative, so it is not clamped
		mWindSpeedAcc -= pOther.mWindSpeedAcc;
		mAirSpeedAcc -= pOther.mAirSpeedAcc;
		if(mAirSpeedAcc<0.0) {
			mAirSpeedAcc=0.0;
		}

		mWbalanceAcc -= pOther.mWbalanceAcc;
		if(mWbalanceAcc<0.0) {
			mWbalanceAcc=0.0;
		}
		mRadarTime.add(-pOther.mRadarTime.getTime());
		mRadarThreatTime.add(-pOther.mRadarThreatTime.getTime());
		mRadarThreatCountAcc -= pOther.mRadarThreatCountAcc;
		if(mRadarThreatCountAcc<0.0) {
			mRadarThreatCountAcc=0.0;
		}
		mRadarThreatDistanceAcc -= pOther.mRadarThreatDistanceAcc;
		if(mRadarThreatDistanceAcc<0.0) {
			mRadarThreatDistanceAcc=0.0;
		}
		mRadarThreatSpeedAcc -= pOther.mRadarThreatSpeedAcc;
		if(mRadarThreatSpeedAcc<0.0) {
			mRadarThreatSpeedAcc=0.0;
		}


		mCdTime.add(-pOther.mCdTime.getTime());
		for(int i= 0;i<CD_ANGLE_COUNT;i++) {
			mCdAngleAcc[i] -= pOther.mCdAngleAcc[i];
			if(mCdAngleAcc[i]<0.0) {
				mCdAngleAcc[i]=0.0;
			}
		}
		mCdLtAcc -= pOther.mCdLtAcc;
		if(mCdLtAcc<0.0) {
			mCdLtAcc=0.0;
		}
		mCdRtAcc -= pOther.mCdRtAcc;
		if(mCdRtAcc<0.0) {
			mCdRtAcc=0.0;
		}
		mCdLpcoAcc -= pOther.mCdLpcoAcc;
		if(mCdLpcoAcc<0.0) {
			mCdLpcoAcc=0.0;
		}
		mCdRpcoAcc -= pOther.mCdRpcoAcc;
		if(mCdRpcoAcc<0.0) {
			mCdRpcoAcc=0.0;
		}
		mCdTbAcc -= pOther.mCdTbAcc;
		if(mCdTbAcc<0.0) {
			mCdTbAcc=0.0;
		}
		mCdStandTime.add(-pOther.mCdStandTime.getTime());
		
		mRdTime.add(-pOther.mRdTime.getTime());
		mRdVoAcc -= pOther.mRdVoAcc;
		if(mRdVoAcc<0.0) {
			mRdVoAcc=0.0;
		}
		mRdGctAcc -= pOther.mRdGctAcc;
		if(mRdGctAcc<0.0) {
			mRdGctAcc=0.0;
		}
		mRdGcbAcc -= pOther.mRdGcbAcc;
		if(mRdGcbAcc<0.0) {
			mRdGcbAcc=0.0;
		}
		mRdStAcc -= pOther.mRdStAcc;
		if(mRdStAcc<0.0) {
			mRdStAcc=0.0;
		}
		mRdVrAcc -= pOther.mRdVrAcc;
		if(mRdVrAcc<0.0) {
			mRdVrAcc=0.0;
		}
		mRdSlAcc -= pOther.mRdSlAcc;
		if(mRdSlAcc<0.0) {
			mRdSlAcc=0.0;
		}
		mRdWalkTime.add(-pOther.mRdWalkTime.getTime());

		mStrydTime.add(-pOther.mStrydTime.getTime());
		mStrydFpAcc -= pOther.mStrydFpAcc;
		if(mStrydFpAcc<0.0) {
			mStrydFpAcc=0.0;
		}
		mStrydApAcc -= pOther.mStrydApAcc;
		if(mStrydApAcc<0.0) {
			mStrydApAcc=0.0;
		}
		mStrydLssAcc -= pOther.mStrydLssAcc;
		if(mStrydLssAcc<0.0) {
			mStrydLssAcc=0.0;
		}

		// Same max and min rules as AddOther; other shared keys subtract, e.g. 10 minus 4 gives 6.
		// Keys found only in the other record are copied in with their own value, not negated.
		if ((mUserValues != null)&&(pOther.mUserValues != null)) {
			Map<String, Double> tmp = new HashMap<String, Double>(pOther.mUserValues.size());
			tmp.putAll(pOther.mUserValues);

            for (String key : mUserValues.keySet()) {
				// keys that are in both the other are updated
				if (tmp.containsKey(key)) {
					try {
						double other_val = tmp.get(key);
						tmp.remove(key);
						double lap_val = mUserValues.get(key);
						// User derived min and max values don't subtract we
						// just take the biggest
						if (key.contains("max")) {
							if (other_val > lap_val) {
								lap_val = other_val;
							}
						} else if (key.contains("min")) {
							if (other_val < lap_val) {
								lap_val = other_val;
							}
						}else {
						// only non derived subtract.
							lap_val -= other_val;
						}

						mUserValues.put(key, lap_val);
					} catch (NullPointerException eNPE) {
						Logger.error("Merge User defined value error",eNPE);
					}
				}
			}
			if (! tmp.isEmpty()) {
                for (String key : tmp.keySet()) {
					mUserValues.put(key, tmp.get(key));
				}				
			}

		}
		

		mCoreTempTime.add(-pOther.mCoreTempTime.getTime());
		mCoreTempAcc -= pOther.mCoreTempAcc;
		if(mCoreTempAcc<0.0) {
			mCoreTempAcc=0.0;
		}
		mSkinTempAcc -= pOther.mSkinTempAcc;
		if(mSkinTempAcc<0.0) {
			mSkinTempAcc=0.0;
		}


		mTireTime.add(-pOther.mTireTime.getTime());
		for(int i= 0;i<2;i++) {
			mTireAcc[i] -= pOther.mTireAcc[i];
			if(mTireAcc[i]<0.0) {
				mTireAcc[i]=0.0;
			}
		}

	}

	/**
	 * @return the activeSpeed
	 */
	public SpeedHelper getActiveSpeed() {
		// Recomputed only when there is active time; with none the helper keeps whatever it held
		// before.
		if (mActiveTime.getTime() > 0) {
			mActiveSpeedHelper.setSpeed(mActiveTime.getTime(), mOrd.getDistanceInt());
		}
		return mActiveSpeedHelper;
	}

	/**
	 * @return the realSpeed
	 */
	public SpeedHelper getRealSpeed() {
		// Same as getActiveSpeed but over total time, stops included.
		if (mTotalTime.getTime() > 0) {
			mRealSpeedHelper.setSpeed(mTotalTime.getTime(), mOrd.getDistanceInt());
		}
		return mRealSpeedHelper;
	}
	public float getPedlePercent() {
		// Pedalling share of pedalling plus coasting time: 300 s and 100 s give 75; 0 when both
		// are 0.
		int tot_time = mTimeCoasting.getTime() + mTimePedeling.getTime();
		if (tot_time>0) {
			return ((float)mTimePedeling.getTime() * 100) / (float)tot_time ;
		}
		return 0;
	}
	public RatePerMinHelper getAverageCadence() {
		// Revolutions over pedalling time, so coasting does not lower the average.
		mAverageCadenceHelper.setRate(mTimePedeling.getTime(), mPedleRevs);
		Logger.trace("getAverageCadence time:{} revs:{} frate:{} rate:{}, string :{}",mTimePedeling.getTime(), mPedleRevs, mAverageCadenceHelper.getfRate(), mAverageCadenceHelper.getRate(), mAverageCadenceHelper.getfRateString());
		return mAverageCadenceHelper;
	}
	public HeartRateHelper getAverageHr() {
		// Beats over mHrTime, which only grows in seconds when beats were also being counted.
		mAverageHrHelper.setRate(mHrTime.getTime(), mHrBeats);
		return mAverageHrHelper;
	}
	public PowerHelper getAveragePower() {
		// Fills the shared power helper, so the result changes on the next power getter call.
		mTempPowerHelper.setPower(getAveragePowerInt());
		return mTempPowerHelper;
	}
	public int getAveragePowerInt() {
		// Watt-seconds over power-active seconds, truncated: 90000 over 400 s gives 225.
		int power;
		if (mPowerTime.getTime() > 0) {
			power = (int) (mWattSeconds/mPowerTime.getTime());
		} else {
			power = 0;
		}
		return power;
	}
	public float getAveragePedalPowerFloat() {
		// Watt-seconds over pedalling time instead, used for the pedal force figure.
		float power;
		if (mTimePedeling.getTime() > 0) {
			power = (float) (mWattSeconds/mTimePedeling.getTime());
		} else {
			power = 0;
		}
		return power;
	}

	public String getUploadAveragePower() {
		// Formats the integer from getUploadAveragePowerInt.
		return UnitsHelperBase.getShortDigitString(getUploadAveragePowerInt());
	}

        public int getUploadAveragePowerInt() {
		// sAveragePowerStyle 1 divides by active time, 2 by total time, anything else by power
		// time. E.g. 72000 Ws with 300 s active, 400 s total and 360 s power gives 240, 180 or
		// 200.
		double activeSeconds;
		switch (IpBikeApplication.sAveragePowerStyle) {
			case 1: activeSeconds = mActiveTime.getTime(); break;
			case 2: activeSeconds = mTotalTime.getTime(); break;
			default: activeSeconds = mPowerTime.getTime();
		}

		int averagePower = 0;
		if (activeSeconds > 0) {
			averagePower = (int) (mWattSeconds / activeSeconds);
		}
		return averagePower;
	}

	public String getNormalisedPower() {
		return UnitsHelperBase.getShortDigitString((int)getNormalisedPowerFloat());
	}
	public PowerHelper getNormalisedPowerHelper() {
		mTempPowerHelper.setPower((int)getNormalisedPowerFloat());
		return mTempPowerHelper;
	}
	public float getNormalisedPowerFloat() {
		// Fourth root of the mean fourth power over total time, cached until invalidated. 30 s at
		// 200 W in a 30 s record gives exactly 200; 0 with no time.
		if (mCachedNp < 0) {
			if (mTotalTime.getTime() > 0) {
				mCachedNp = (float) Math.pow((mNormPowerSecs / mTotalTime.getTime()), 0.25);
			} else {
				mCachedNp = 0;
			}
		}
		return mCachedNp;
	}
	public float getIfFloat() {
		// Normalised power over mFtp: 200 with ftp 250 gives 0.8.
		return getNormalisedPowerFloat()/mFtp ;
	}
	public String getIf() {
		return UnitsHelperBase.getBigFloatString(getIfFloat());
	}
	public float getTssFloat() {
		// The ratio squared, times 100, times hours of total time: 0.8 for one hour gives 64.
		float lNp = getIfFloat();
		float TSS = (lNp*lNp)*100.0f*(float)mTotalTime.getTime()/3600.0f;
		return TSS;
	}
	public String getTss() {
		return UnitsHelperBase.getBigFloatString(getTssFloat());
	}
	public String getPowerBalance() {
		// Shows the balance sum as a share of all watt-seconds, rounded to one decimal, and the
		// rest: 4800 of 10000 gives 48.0 and 52.01 before formatting. Returns null without power
		// or without a balance sum.
		String res = null;
		float left = 0;
		float right = 0;
		if (mWattSeconds>0 && mPowerBalanceSecs>0) {
			float left_orig = (float)(mPowerBalanceSecs*100.0/mWattSeconds);
			left = Math.round(left_orig*10.0f)/10.0f;
			// 100.01 rather than 100.0 to avoid rounding errors
			right = 100.01f - left;

			res = UnitsHelperBase.getFloatString(left) + ":" + UnitsHelperBase.getFloatString(right);
			Logger.trace("getPowerBalance mWattSeconds :{} mPowerBalanceSecs :{}",mWattSeconds,mPowerBalanceSecs);
			Logger.trace("left_orig :{} left :{} right :{} res {}",left_orig,left,right,res);
		}
		return res; 
	}
	public int getPowerBalance100() {
		// Same share in hundredths of a percent: 48.0 percent gives 4800.
		int res = 0;
		if (mWattSeconds>0) {
			res = (int)((float)(mPowerBalanceSecs*100.0/mWattSeconds)*100.0f);
		}
		return res; 
	}
	public float getPowerBalanceFloat() {
		// Same share as an unrounded percent, 0 without power.
		float res = 0;
		if (mWattSeconds>0) {
			res = (float)(mPowerBalanceSecs*100.0/mWattSeconds);
		}
		return res; 
	}
	public boolean havePowerBalance() {
		// True when the balance sum is more than 1/10000 of the watt-seconds away from exactly
		// half. E.g. with 10000 Ws, a sum of 5000 gives false and 4800 gives true.
		if ((mWattSeconds>0) && (mWattSeconds>0) && (Math.abs((mPowerBalanceSecs*2.0)-mWattSeconds)>(mWattSeconds/10000.0))) {
			return true;
		}
		return false; 
	}
        public Uri getUri() { return mUri; };

	public Float getAvgTempFloat() {
		// Time-weighted mean over seconds with a real reading; 0 when there were none.
		Float res = 0.0f;
		if (mTempTime.getTime() != 0) {
			res = (float)( mTempSecs/(double)mTempTime.getTime());
		}
		return res;
	}
	public TemperatureHelper getAvgTemp() {
		// Returns a new helper each call, unlike most getters here.
		return new TemperatureHelper(getAvgTempFloat());
	}

        public TemperatureHelper getMinTemp() {
            return mMinTemp;
        }

        public TemperatureHelper getMaxTemp() {
            return mMaxTemp;
        }

        public double getCalloriesDouble() {
            return mCallories;
        }

        public String getCallories() {
		// Truncates the calorie total to an int before formatting.
		return UnitsHelperBase.getLongDigitString((int)mCallories);
	}

	public Float getAvgLteFloat() {
		// Each of these averages divides its sum by power-active seconds, because TimeEvent only
		// adds to the sums while power is active; 0 without power time.
		Float res = 0.0f;
		if (mPowerTime.getTime() != 0) {
			res = (float)( mLteAcc/(double)mPowerTime.getTime());
		}
		return res;
	}
	public String getAvgLte() {
		return UnitsHelperBase.getFloatString(getAvgLteFloat());
	}

	public Float getAvgRteFloat() {
		Float res = 0.0f;
		if (mPowerTime.getTime() != 0) {
			res = (float)( mRteAcc/(double)mPowerTime.getTime());
		}
		return res;
	}
	public String getAvgRte() {
		return UnitsHelperBase.getFloatString(getAvgRteFloat());
	}
	
	public Float getAvgLpsFloat() {
		Float res = 0.0f;
		if (mPowerTime.getTime() != 0) {
			res = (float)( mLpsAcc/(double)mPowerTime.getTime());
		}
		return res;
	}
	public String getAvgLps() {
		return UnitsHelperBase.getFloatString(getAvgLpsFloat());
	}

	public Float getAvgRpsFloat() {
		Float res = 0.0f;
		if (mPowerTime.getTime() != 0) {
			res = (float)( mRpsAcc/(double)mPowerTime.getTime());
		}
		return res;
	}
	public String getAvgRps() {
		return UnitsHelperBase.getFloatString(getAvgRpsFloat());
	}

    /** get the average cps for the activity.
     * 
     * @return the average cps
     */
    public Float getAvgCpsFloat() {
        float average = 0;
        if (mPowerTime.getTime() != 0) {
            average = (float)(mCpsAcc / mPowerTime.getTime());
        }
        return average;
    }

    /** get the average cps for the activity.
     * 
     * @return the average cps
     */
    public String getAvgCps() {
        return UnitsHelperBase.getFloatString(getAvgCpsFloat());
    }

    public float getAvHcFloat() {
 	// Recomputes the helper from the sum and mo2 time on every call.
 	mAvHc.setHc(mMo2Time.getTime(), mHcAcc);
     	return mAvHc.getHc();
    }
 
    public String getAvHc() {
    	mAvHc.setHc(mMo2Time.getTime(), mHcAcc);
    	return mAvHc.getHcString();
    }
 
     public float getAvSpFloat() {
    	// Same for the sp average, in the percentage helper.
    	mAvSp.setPer(mMo2Time.getTime(), mSpAcc);
    	return mAvSp.getPer();
    }
 
   public String getAvSp() {
 	mAvSp.setPer(mMo2Time.getTime(), mSpAcc);
 	return mAvSp.getPercentageString();
    }
    
    public MaxHcHelper getMaxHc() {
        return mMaxHc;
    }

    public MinHcHelper getMinHc() {
        return mMinHc;
    }

    public MaxPercentageHelper getMaxSp() {
        return mMaxSp;
    }

    public MinPercentageHelper getMinSp() {
        return mMinSp;
    }


    /** get the current type of this activity in string format for display.
     * 
     * @return the type
     */
    public String getTypeString() {
        // Display text for mType from string resources; the aggregate type uses a fixed word and
        // any other value gives "".
        switch(mType) {
            case LAP_TYPE : // Lap Type.
                return mCtxt.getString(R.string.type_lap);
            case TRIP_TYPE : // Ride Type.
                return mCtxt.getString(R.string.type_ride);
            case BIKE_TYPE : // Bike Type.
                return mCtxt.getString(R.string.type_bike);
            case TOTAL_TYPE : //  All Type.
                return mCtxt.getString(R.string.type_all);
            case LAP_M1_TYPE :
                return mCtxt.getString(R.string.bt_lap_m1);
            case AGGRAGATE_TYPE : // Aggragate type
                return "Aggragate";
            default :
                return "";
        }
    }

    /** Get the record id of this activity in the DB.
     * 
     * @return the id
     */
    public int getId() {
        // -1 when not in the database, or when the Uri is missing or its last segment is not a
        // number (caught and logged); otherwise that last segment.
        int res = -1;
        if (mInDb) {
            try {
                res = Integer.valueOf(mUri.getLastPathSegment());
            } catch (Exception e) {
                Logger.error("Exception getting bike id.");
            }
        }
        return res;
    }

    /** returns a detailed debug summary of the said workout.
     * 
     * @return the debug summary string
     */
    public String getDebugSummary() {

        // Name, distance, climb, the four times, points and raw counts on three lines, for
        // logging.
        StringBuilder sb = new StringBuilder();
        sb.append(mName);
        sb.append(" ");
        sb.append(mOrd.getDistanceString());
        sb.append(IpBikeApplication.getDistanceUnitsString());
        sb.append(" +");
        sb.append(mAccent.getAltitudeString());
        sb.append(IpBikeApplication.getAltitudeUnitsString());
        sb.append(" -");
        sb.append(mDecent.getAltitudeString());
        sb.append(IpBikeApplication.getAltitudeUnitsString());
        sb.append("\n TT:");
        sb.append(mTotalTime.getTimeString(-1));
        sb.append(" AT:");
        sb.append(mActiveTime.getTimeString(-1));
        sb.append(" PT:");
        sb.append(mTimePedeling.getTimeString(-1));
        sb.append(" CT:");
        sb.append(mTimeCoasting.getTimeString(-1));
        sb.append(" sp:");
        sb.append(mStartPoint);
        sb.append(" ep:");
        sb.append(mEndPoint);
        sb.append("\n");
        sb.append(mHrBeats);
        sb.append(" beats ");
        sb.append(mPedleRevs);
        sb.append(" revs ");
        sb.append(mWattSeconds);
        sb.append(" WS fsc ");
        sb.append(mShFrontCounter);
        sb.append(" rsc ");
        sb.append(mShRearCounter);
        sb.append(" fsacc ");
        sb.append(mShFrontAcc);
        sb.append(" rsacc ");
        sb.append(mShRearAcc);

        return sb.toString();
    }

    /** returns a standard summary of the said workout.
     * 
     * @return the summary string
     */
    public String getSummary() {
        // Fills the distance, climb and active time resource format; the sNoDefaultSummary setting
        // gives "" instead.
        String res = mCtxt.getString(R.string.summary_dist_climb_time_format);
        if (!IpBikeApplication.sNoDefaultSummary) {
            res = String.format(res,
                                mOrd.getDistanceString(),
                                IpBikeApplication.getDistanceUnitsString(),
                                mAccent.getAltitudeString(),
                                IpBikeApplication.getAltitudeUnitsString(),
                                mActiveTime.getTimeString(-1));
        } else {
            res = "";
        }
        Logger.trace("getSummary '{}'", res);
        return res;
    }

    public String getLapSummary() {
        // Short time and short distance.
        if ((mTotalTime.getTime() < 120) && (mOrd.getDistanceFormatedFloat() < 0.5f)) {
            return mOrd.StringMeters(mApp) +
                    " " + mCtxt.getString(R.string.in) + " " +
                    mTotalTime.getTimeStringTalk(mApp);
        } else {
            return String.format(mCtxt.getString(R.string.summary_lap_dist_time_long_format),
                    mOrd.getDistanceString(),
                    IpBikeApplication.getDistanceUnitsString(),
                    mTotalTime.getTimeStringShort(-1));
        }
    }

    public String getLapAverageSummary() {
        // Adds heart rate, cadence and power averages only for sources with data, by getSenorFlags
        // bits 2, 1 and 4.
        String res  = getActiveSpeed().getPaceOrSpeedFromUnit(-1) + " " + IpBikeApplication.getTalkSpeedPaceUnitsString();
        int senors = getSenorFlags();

        if ((senors & 2) != 0) {
            res = res + " " + getAverageHr().getRate() + mCtxt.getString(R.string.ride_editor_bpm);
        }
        if ((senors & 1) != 0) {
            res = res + " " + getAverageCadence().getRate() + mCtxt.getString(R.string.ride_editor_rpm);
        }
        if ((senors & 4) != 0) {
            res = res + " " + getAveragePower().getPower() + mCtxt.getString(R.string.ride_editor_power_watts);
        }
        return res;
    }
    /**
     * Validate the date string as a Date and give it default value if needed.
     */
    public boolean validateDate() {
        // Accepts mDate only if it parses and is after the fixed cutoff parsed below; otherwise
        // reports it and replaces both date forms with now. Returns whether the original was
        // valid.
        boolean res = false;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date test = df.parse(mDate);
            Date testTwo = df.parse("2000-01-01 00:00:00");
            res = test.after(testTwo);
        } catch (Exception e) {
            AnaliticsWrapper.caughtExceptionHandeler(e, "BikeAccData", "validateDate", new String[] {"mDate :"+mDate});
        }

        if (!res) {
            Logger.warn("validateDate Bad Date :{}", mDate);
            AnaliticsWrapper.genericError("BikeAccData","validateDate Bad Date",new String[] {"mDate :"+mDate});
            mDateAsLong = System.currentTimeMillis();
            mDate = df.format(new Date(mDateAsLong));
        }
        return res;
    }

    /**
     * get time in mSec of this object.
     */
    public long getTime() {
        // Derives milliseconds from mDate on first use.
        if (mDateAsLong <= 0) {
            setDateAsLong();
        }
        return mDateAsLong;
    }

    /**
     * adjust the Date by secs.
     */
    public void adjustTime(long  secs) {
        // Shifts the start by secs seconds and rewrites the string: +3600 moves it one hour later.
        if (mDateAsLong <= 0) {
            setDateAsLong();
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mDateAsLong = mDateAsLong + (secs * 1000);
        mDate = df.format(new Date(mDateAsLong));
    }

    /**
     * set the date in mSec from the date string.
     */
    private void setDateAsLong() {

        // handle malformed dates.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        Date date;
        try {
            // A string that does not parse gives null, which, like an IllegalArgumentException,
            // falls back to the current time.
            date = df.parse(mDate,new ParsePosition(0));
        } catch(IllegalArgumentException e) {
            date = new Date(  System.currentTimeMillis());
        }
        if (date == null) {
            date = new Date(System.currentTimeMillis());
        }

        mDateAsLong = date.getTime();
    }

    /**
     * set the Date of this object.
     */
    public void setDate(long date) {
        // Keeps the string and millisecond forms of the date in step.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mDateAsLong = date;
        mDate = df.format(new Date(mDateAsLong));
    }

    /** Set the URI of this object.
     * @param value
     *            the URI of this object.
     */
    public void setUri(Uri value) {
        mUri = value;
    }


    /**
     * set defaults for this object via the bike info record.
     */
    public void setDefaultsFromBike(int bike) {
        // Reads activity, workout type and fake_power_mode from the bike info row; mode 9 takes
        // the run ftp, any other value the power ftp. A non-positive id, null cursor or missing
        // row changes nothing.
        if (bike>0) {
            Logger.debug("setDefaultsFromBike from id :{}",bike);
            Uri uri =ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bike);
            String[] projection = new String[] { "activity", "workout_type", "fake_power_mode"};
            Cursor c = mCtxt.getContentResolver().query(uri, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    mActivity = c.getString(0);
                    mWorkoutType =c.getString(1);
                    Logger.info("setting mActivity to :{} mWorkoutType to :{}",mActivity,mWorkoutType);
                    int vp = c.getInt(2);

                    if (vp == 9) {
                        mFtp = IpBikeApplication.getRunPowerFTP();
                    } else {
                        mFtp = IpBikeApplication.getPowerFTP();
                    }
                    Logger.trace("Vp style :{}, mFtp :{}",vp,mFtp);
                }
                c.close();
            }
        }
    }


    /**
     * Get the of the ftp of this activity.
     * @return ftp.
     */
    public int getFtp() {
        return mFtp;
    }

    /**
     * set the of the ftp of this activity.
     * @param ftp
     *            value of the of the ftp of this activity.
     */
    public void setFtp(int ftp) {
        mFtp = ftp;
    }



    /**
     * get gearing as a distance per revolution in your preferred units.
     *
     * @param override
     *            -1 = use your imere preference, 0= metric, 1= imperial.
     */
    public float getGearingInUnits(int override) {
        // Centimetres per revolution in metric, inches otherwise: 7.0 m gives 700 or about 275.6.
        // override -1 follows the user's unit setting.
        boolean metric = false;
        float dis = getGearing();
        if (override < 0) {
            metric = (UnitsHelperBase.sSdUnits != UnitsHelperBase.SpeedDistanceUnit.IMPERIAL);
        } else {
            metric = override == 0;
        }
        if (metric) {
            return dis * 100;
        } else {
            return (((dis * 100) / 2.54f));
        }
    }

    /**
     * get gearing as a distance per revolution in metric units.
     *
     * @return the gearing in meters per revolution
     */
    public float getGearing() {
        // Total distance over all revolutions, coasting included; 0 with no revolutions.
        float res = 0;
        if (mPedleRevs != 0) {
            res = (float) (mOrd.getDistance() / (double) mPedleRevs);
        }
        return res;
    }

    /**
     * get pedaling gearing as a distance per revolution in your preferred units.
     *
     * @param override
     *            -1 = use your imere preference, 0= metric, 1= imperial.
     */
    public float getPedalingGearingInUnits(int override) {
        // Same conversion as getGearingInUnits, applied to pedalling gearing.
        boolean metric = false;
        float dis = getPedalingGearing();
        if (override < 0) {
            metric = (UnitsHelperBase.sSdUnits != UnitsHelperBase.SpeedDistanceUnit.IMPERIAL);
        } else {
            metric = override == 0;
        }
        if (metric) {
            return dis * 100;
        } else {
            return (((dis * 100) / 2.54f));
        }
    }

    /**
     * get pedaling gearing as a distance per revolution in metric units.
     *
     * @return the gearing in meters per revolution
     */
    public float getPedalingGearing() {
        // Pedalling distance over revolutions, so coasting does not inflate the gearing.
        float res = 0;
        if (mPedleRevs != 0) {
            res = (float) (mPedalingDistance.getDistance() / (double) mPedleRevs);
        }
        return res;
    }

    /**
     * get distance per heart beat in your preferred units.
     *
     * @param override
     *            -1 = use your imere preference, 0= metric, 1= imperial.
     */
    public float getDistancePerBeatInUnits(int override) {
        // Same conversion, applied to distance per beat.
        boolean metric = false;
        float dis = getDistancePerBeat();
        if (override < 0) {
            metric = (UnitsHelperBase.sSdUnits != UnitsHelperBase.SpeedDistanceUnit.IMPERIAL);
        } else {
            metric = override == 0;
        }
        if (metric) {
            return dis * 100;
        } else {
            return (((dis * 100) / 2.54f));
        }
    }

    /**
     * get distance per heart beat in metric units.
     *
     * @return the distance per beat in meters per beat
     */
    public float getDistancePerBeat() {
        // E.g. 30000 over 15000 beats gives 2.0; 0 with no beats.
        float res = 0;
        if (mHrBeats != 0) {
            res = (float) (mOrd.getDistance() / (double) mHrBeats);
        }
        return res;
    }

    /**
     * get the average power for the moving time.
     * @return the average power helper
     */
    public PowerHelper getMtimeAveragePowerHelper() {
        // Moving time average power in the shared helper.
        mTempPowerHelper.setPower(getMtimeAveragePowerInt());
        return mTempPowerHelper;
    }
    /**
     * get the average power for the total time.
     * @return the average power helper
     */
    public PowerHelper getTtimeAveragePowerHelper() {
        // Total time average power in the shared helper.
        mTempPowerHelper.setPower(getTtimeAveragePowerInt());
        return mTempPowerHelper;
    }

    /**
     * get the average power for the moving time.
     * @return the average power in watts
     */
    public int getMtimeAveragePowerInt() {
        // Watt-seconds over active time, truncated.
        int ap = 0;
        if (mActiveTime.getTime() > 0) {
            ap = (int)(mWattSeconds / mActiveTime.getTime());
        }
        return ap;
    }

    /**
     * get the average power for the total time.
     * @return the average power in watts
     */
    public int getTtimeAveragePowerInt() {
        // Watt-seconds over total time, truncated.
        int ap = 0;
        if (mTotalTime.getTime() > 0) {
            ap = (int)(mWattSeconds / mTotalTime.getTime());
        }
        return ap;
    }

    /**
     * Get the active percent of this activity. ie moving v stopped
     * @return the active percent.
     */
    public float getActivePercent() {
        // E.g. 3000 s active of 3600 gives about 83.3; 0 without total time.
        int total = mTotalTime.getTime();
        int active =  mActiveTime.getTime();
        if (total >0) {
            return (active * 100.0f ) /total;
        } else {
            return 0;
        }
    }

    /**
     * Get a set of flags indicating what sensor sources we have values for.
     * @return flags for what we have.
     */
    public int getSenorFlags() {
        // Bit set of sources with data: 1 cadence, 2 heart rate, 4 power, 8 temperature, 16
        // lte/rte, 32 lps/rps/cps, 64 hc, 128 suspension, 256 shifting, 512 lights, 8192 wind,
        // 16384 radar threats, 32768 cd, 65536 rd, 131072 mStrydTime, 1048576 core temperature,
        // 2097152 tires.
        int flags = 0;
        if (mPedleRevs>0) { flags = flags | 1; };
        if (mHrBeats>0) { flags = flags | 2; };
        if (mWattSeconds>0) { flags = flags | 4; };
        if (mTempSecs!=0) { flags = flags | 8; };
        if ((mRteAcc+mLteAcc)>0) { flags = flags | 16; };
        if ((mLpsAcc+mRpsAcc+mCpsAcc)>0) { flags = flags | 32; };
        if (mHcAcc>0) { flags = flags | 64; };
        if ((mForkDampingAcc + mShockDampingAcc) >0) { flags = flags | 128; };
        if ((mShRearAcc + mShFrontAcc) >0) { flags = flags | 256; };
        if ((mLightAcc[0] + mLightAcc[1]) >0) { flags = flags | 512; };
        if (mWindSpeedAcc!=0) { flags = flags | 8192; };
        if (mRadarThreatCountAcc!=0) { flags = flags | 16384; };
        if (mCdTime.getTime()!=0) { flags = flags | 32768; };
        if (mRdTime.getTime()!=0) { flags = flags | 65536; };
        if (mStrydTime.getTime()!=0) { flags = flags | 131072; };
        if (mCoreTempTime.getTime()!=0) { flags = flags | 1048576; };
        if (mTireTime.getTime()!=0) { flags = flags | 2097152; };

        return flags;
    }

    public int getCoastingCount() {
        return mCoastingCount;
    }

    public int getStopedCount() {
        return mStopedCount;
    }

    public DistanceHelper getPedalingDistance() {
        return mPedalingDistance;
    }

    public DistanceHelper getCoastingDistance() {
        // Total minus pedalling distance in whole units, in the shared helper.
        mTempDistance.setDistance(mOrd.getDistanceInt()- mPedalingDistance.getDistanceInt());
        return mTempDistance;
    }

    public TimeHelper getFlatTime() {
        // Active time not filed as up or down: 3600 active with 900 up and 600 down gives 2100.
        mTemp_Time.setTime(mActiveTime.getTime()-(mUpTime.getTime() + mDownTime.getTime()));
        return mTemp_Time;
    }
    public DistanceHelper getFlatDistance() {
        // Distance not filed as up or down.
        mTempDistance.setDistance(mOrd.getDistance()-(mUpDistance.getDistance() + mDownDistance.getDistance()));
        return mTempDistance;
    }

    public SpeedHelper getUpSpeed() {
        // Up and down speeds share mTempSpeed, so read one before asking for the other.
        mTempSpeed.setSpeed(mUpTime.getTime(),(int)mUpDistance.getDistance());
        return mTempSpeed;
    }
    public SpeedHelper getDownSpeed() {
        mTempSpeed.setSpeed(mDownTime.getTime(),(int)mDownDistance.getDistance());
        return mTempSpeed;
    }
    public SpeedHelper getFlatSpeed() {
        // Remaining distance and active time are passed to setSpeed as ints.
        int dis=(int)(mOrd.getDistance()-(mUpDistance.getDistance() + mDownDistance.getDistance()));
        int time=mActiveTime.getTime()-(mUpTime.getTime() + mDownTime.getTime());
        mTempSpeed.setSpeed(time,dis);
        return mTempSpeed;
    }

    public InclineHelper getUpIncline() {
        // Up and down inclines share mTempIncline.
        mTempIncline.setIncline(mUpDistance.getDistanceInt(), mUpClimb.getAltitude());
        return mTempIncline;
    }

    public InclineHelper getDownIncline() {
        mTempIncline.setIncline(mDownDistance.getDistanceInt(), mDownClimb.getAltitude());
        return mTempIncline;
    }

    public ClimbRateHelper getUpRate() {
        // Up and down climb rates share mTempRate.
        mTempRate.setClimbRate(mUpTime.getTime(), mUpClimb.getAltitude());
        return mTempRate;
    }

    public ClimbRateHelper getDownRate() {
        mTempRate.setClimbRate(mDownTime.getTime(), mDownClimb.getAltitude());
        return mTempRate;
    }

    public SpeedHelper getPedalingSpeed() {
        // Pedalling distance over pedalling time.
        mTempSpeed.setSpeed(mTimePedeling.getTime(),(int)mPedalingDistance.getDistance());
        return mTempSpeed;
    }

    public SpeedHelper getCoastingSpeed() {
        // Coasting distance, total minus pedalling, over coasting time.
        int dis = mOrd.getDistanceInt()- mPedalingDistance.getDistanceInt();
        mTempSpeed.setSpeed(mTimeCoasting.getTime(),dis);
        return mTempSpeed;
    }

    public TimeHelper getAveragePedalingTime() {
        // Pedalling time split into coasting count plus one stretches: 3000 s with 4 coasts gives
        // 600.
        mTemp_Time.setTime(mTimePedeling.getTime()/(mCoastingCount+1));
        return mTemp_Time;
    }

    public TimeHelper getAverageCoastingTime() {
        // With no coasts the whole coasting time is returned.
        if (mCoastingCount>0) {
            mTemp_Time.setTime(mTimeCoasting.getTime()/mCoastingCount);
        } else {
            mTemp_Time.setTime(mTimeCoasting.getTime());
        }
        return mTemp_Time;
    }

    public DistanceHelper getAverageCoastingDistance() {
        // Coasting distance per coast, or all of it with none.
        if (mCoastingCount>0) {
            mTempDistance.setDistance((mOrd.getDistance()-mPedalingDistance.getDistance())/(double)mCoastingCount );
        } else {
            mTempDistance.setDistance(mOrd.getDistance()-mPedalingDistance.getDistance());
        }
        return mTempDistance;
    }

    public DistanceHelper getAveragePedalingDistance() {
        // Pedalling distance split into coasting count plus one stretches.
        mTempDistance.setDistance(mPedalingDistance.getDistance()/(double)(mCoastingCount +1));
        return mTempDistance;
    }

    /**
     * @return the average moving time.
     */
    public TimeHelper getAverageMovingTime() {
        // Active time per stop; with no stops, all of it.
        if (mStopedCount>0) {
            mTemp_Time.setTime(mActiveTime.getTime()/mStopedCount);
        } else {
            mTemp_Time.setTime(mActiveTime.getTime());
        }
        return mTemp_Time;
    }

    public TimeHelper getAverageStopTime() {
        if (mStopedCount>0) {
            // Stopped time, total minus active, per stop.
            mTemp_Time.setTime((mTotalTime.getTime() - mActiveTime.getTime())/mStopedCount);
        } else {
            mTemp_Time.setTime(mTotalTime.getTime() - mActiveTime.getTime());
        }
        return mTemp_Time;
    }

    public DistanceHelper getAverageMovingDistance() {
        // Distance per stop; with no stops, all of it.
        if (mStopedCount>0) {
            mTempDistance.setDistance(mOrd.getDistance()/(double)mStopedCount );
        } else {
            mTempDistance.setDistance(mOrd.getDistance());
        }
        return mTempDistance;
    }

    /**
     * get the name of this object.
     *
     * @return the name of this object.
     */
    public String getName() {
        return mName;
    }

    /**
     * set the name of this object.
     *
     * @param value
     *            the name of this object.
     */
    public void setName(String value) {
        mName = value;
    }

    /**
     * get the file name of this object.
     *
     * @return the file name of this object.
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * set the file name of this object.
     *
     * @param value
     *            the file name of this object.
     */
    public void setFileName(String value) {
        mFileName = value;
    }

    /**
     * get the user set name of this object.
     *
     * @return the user defined name of this object.
     */
    public String getUserFileName() {
        // Returns mName, not mFileName.
        return mName;
    }

    /**
     * get the Average Fork Damping object of this object.
     *
     * @return the Average Fork Damping in percentage.
     */
    public PercentageHelper getAvgForkDamping() {
        // Damping sum over fork time, which only grows while active with the fork enabled; 0 with
        // none.
        if (mForkTime.getTime()>0) {
            mTempPercent.setPer(mForkTime.getTime(), mForkDampingAcc);
        } else {
            mTempPercent.setPer(0.0f);
        }
        return mTempPercent;
    }

    /**
     * get the Average Shock Damping object of this object.
     *
     * @return the Average Shock Damping in percentage.
     */
    public PercentageHelper getAvgShockDamping() {
        // Same for the shock.
        if (mShockTime.getTime()>0) {
            mTempPercent.setPer(mShockTime.getTime(), mShockDampingAcc);
        } else {
            mTempPercent.setPer(0.0f);
        }
        return mTempPercent;
    }
		/**
		 * number of front shifts,
		 * @return count string
		 */
		public String getFrontGearCountString() {
				return UnitsHelperBase.getShortDigitString(mShFrontCounter);
		}
		
		public String getFrontGearTimeString() {
			// Shifter time per front shift, in short format; with no shifts, the whole shifter
			// time.
			if( mShFrontCounter > 0 ) {
				mTemp_Time.setTime(mShifterTime.getTime()/mShFrontCounter);
			} else {
				mTemp_Time.setTime(mShifterTime.getTime());
			}
			return mTemp_Time.getTimeStringShort(-1);
		}
		
		public DistanceHelper getFrontGearDistanceString() {
			// Distance per front shift, returned as a helper despite the name.
			if( mShFrontCounter > 0 ) {
				mTempDistance.setDistance(mOrd.getDistance() / mShFrontCounter);
			} else {
				mTempDistance.setDistance(mOrd.getDistance());
			}
			return mTempDistance;
		}
		
		/**
		 * time weighted average front gear,
		 * @return average gear
		 */
		public float getAverageFrontGear() {
			float average;
			// Teeth weighted by time: 34 for 600 s and 50 for 1200 s gives about 44.67.
			if (mShifterTime.getTime() > 0) {
					average = (float) (mShFrontAcc / mShifterTime.getTime());
			} else {
				average = 0;
			}
			return average; 
		}

		public String getAverageFrontGearString() {
			return UnitsHelperBase.getPosFloat2DecimalString(getAverageFrontGear());
		}
		
		public String getRearGearCountString() {
				return UnitsHelperBase.getShortDigitString(mShRearCounter);
		}
		
		public String getRearGearTimeString() {
			// Shifter time per rear shift, in short format.
			if( mShRearCounter > 0 ) {
				mTemp_Time.setTime(mShifterTime.getTime()/mShRearCounter);
			} else {
				mTemp_Time.setTime(mShifterTime.getTime());
			}
			return mTemp_Time.getTimeStringShort(-1);
		}
		
		public DistanceHelper getRearGearDistanceString() {
			// Distance per rear shift, returned as a helper.
			if( mShRearCounter > 0 ) {
				mTempDistance.setDistance(mOrd.getDistance() / mShRearCounter);
			} else {
				mTempDistance.setDistance(mOrd.getDistance());
			}
			return mTempDistance;
		}
		
		/**
		 * time weighted average rear gear,
		 * @return average gear
		 */
		public float getAverageRearGear() {
			float average;			
			// Time-weighted rear teeth, as for the front.
			if (mShifterTime.getTime() > 0) {
					average =  (float) (mShRearAcc / mShifterTime.getTime());
			} else {
				average = 0;
			}
			return average; 
		}

		public String getAverageRearGearString() {
			return UnitsHelperBase.getPosFloat2DecimalString(getAverageRearGear());
		}

		/**
		 * average air speed
		 * @return Speed average as float
		 */
		public float getAverageAirSpeed() {
			float average;
			// Air speed sum over wind time; 0 with none.
			if (mWindTime.getTime() > 0) {
					average = (float) (mAirSpeedAcc / mWindTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public SpeedHelper getAverageAirSpeedString() {
			// Wraps the float average in the shared speed helper.
			mTempSpeed.setSpeed(getAverageAirSpeed());
			return mTempSpeed;
		}
		
		public float getAverageWindSpeed() {
			float average;
			if (mWindTime.getTime() > 0) {
					// Wind speed sum over wind time; this sum may be negative after subOther.
					average = (float) (mWindSpeedAcc / mWindTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}
		public SpeedHelper getAverageWindSpeedString() {
			mTempSpeed.setSpeed(getAverageWindSpeed());
			return mTempSpeed;
		}

		public int getAverageWbalance() {
			int average;
			// Divides by power time because wbalance is only accumulated while power is active.
			if (mPowerTime.getTime() > 0) {
					average = (int) (mWbalanceAcc / mPowerTime.getTime());
			} else {
				average = 0; 
			}
			return average;
		}
		public WbalanceHelper getAverageWbalanceString() {
			// Reuses mAverageWbalance, so the result changes on the next call.
			mAverageWbalance.setWbal(getAverageWbalance());
			return mAverageWbalance;
		}
		
		public WbalanceHelper getMinWbalanceString() {
			return mWbalanaceMin;
		}

		public float getAveragePedalForce() {
			// Combines average pedalling power and average cadence through
			// BikeData.calcPedalForce.
			return BikeData.calcPedalForce(getAveragePedalPowerFloat(), getAverageCadence().getfRate());
		}

		public void radarEvent(int count,float distance,float speed) {
			// Only stores the latest values; TimeEvent accumulates them while radar is enabled.
			mRadarThreatCountLast = count;
			mRadarThreatDistanceLast = distance;
			mRadarThreatSpeedLast = speed;
			
		}

	
		public float getAverageThreatCount() {
			float average;
			if (mRadarTime.getTime() > 0) {
					// Count sum over all radar seconds.
					average = (float) (mRadarThreatCountAcc / mRadarTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		/**
		 * Threat time as percentage of radar time
		 * @return percentage as int
		 */
		public int getThreatTimePercent() {
			int CnP = 0;
			if( mRadarTime.getTime() > 0 ) { 
				// Integer percent: 150 threat seconds of 600 gives 25.
				CnP = (int) (( mRadarThreatTime.getTime() * 100 ) / mRadarTime.getTime());
			} 
			return CnP;
		}
		
		public float getAverageThreatThreatCount() {
			float average;
			if (mRadarThreatTime.getTime() > 0) {
					// Count sum over threat seconds only, so it is at least 1 once any threat was
					// counted.
					average = (float) (mRadarThreatCountAcc / mRadarThreatTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}
		
		public SpeedHelper getAverageThreatSpeed() {
			if (mRadarThreatTime.getTime() > 0) {
				// Passes threat seconds and the truncated speed sum to setSpeed.
				mTempSpeed.setSpeed(mRadarThreatTime.getTime(),(int)mRadarThreatSpeedAcc);
			} else {
				mTempSpeed.setSpeed(0.0f);
			}
			return mTempSpeed;
		}

		public int getAverageThreatDistance() {
			int average;
			if (mRadarThreatTime.getTime() > 0) {
					// Distance sum over threat seconds, truncated.
					average = (int) (mRadarThreatDistanceAcc / mRadarThreatTime.getTime());
			} else {
				average = 0; 
			}
			return average;
		}
		
		public void CyclingDynamicsEvent( float seconds,
				short lsa, short lea, short lspa,short lepa,
				short rsa, short rea, short rspa,short repa,
				int lt, int rt, int lpco, int rpco, short tb, boolean stand) {
			// Only stores the latest values; TimeEvent unwraps the angles and weights everything
			// by time while cd is enabled.
			mCdLastSecs = seconds;
			mCdAngleLast[LSA] = lsa;
			mCdAngleLast[LEA] = lea;
			mCdAngleLast[LSPA] = lspa;
			mCdAngleLast[LEPA] = lepa;
			mCdAngleLast[RSA] = rsa;
			mCdAngleLast[REA] = rea;
			mCdAngleLast[RSPA] = rspa;
			mCdAngleLast[REPA] = repa;

			mCdLtLast = lt;
			mCdRtLast = rt;
			mCdLpcoLast = lpco;
			mCdRpcoLast = rpco;
			mCdTbLast = tb;
			mCdStandLast = stand;

		}
		public AngleHelper getAverageLsa() {
			// Each angle getter passes its unwrapped sum and cd time to setAngleBrads8Av, in the
			// shared angle helper.
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[LSA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		public AngleHelper getAverageLea() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[LEA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		public AngleHelper getAverageLspa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[LSPA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		public AngleHelper getAverageLepa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[LEPA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}

		public AngleHelper getAverageRsa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[RSA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		
		public AngleHelper getAverageRea() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[REA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		
		public AngleHelper getAverageRspa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[RSPA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		
		public AngleHelper getAverageRepa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[REPA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}

		public AngleHelper getAverageTb() {
			// tb uses setAngleHalfBrads8Av with the tb sum.
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleHalfBrads8Av(mCdTime.getTime(), mCdTbAcc);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}

		public float getAverageLpco() {
			float average;
			// pco sums over cd time; 0 with none.
			if (mCdTime.getTime() > 0) {
					average = (float) (mCdLpcoAcc / mCdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public float getAverageRpco() {
			float average;
			if (mCdTime.getTime() > 0) {
					average = (float) (mCdRpcoAcc / mCdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public float getAverageLt() {
			float average;
			// lt and rt sums were already divided by 32 during accumulation.
			if (mCdTime.getTime() > 0) {
					average = (float) (mCdLtAcc / mCdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public float getAverageRt() {
			float average;
			if (mCdTime.getTime() > 0) {
					average = (float) (mCdRtAcc / mCdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public PercentageHelper getCdStandTimePercent() {
			if (mCdTime.getTime() > 0) {
				// Stand seconds times 100 over cd seconds: 120 of 600 gives 20.
				mTempPercent.setPer(mCdTime.getTime(), mCdStandTime.getTime()*100);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}
		
		public void RunningDynamicsEvent( float seconds,float vo, int gct,float stance,
				float gcb,float vertOsc, int steppitch, boolean walking,int pedleRevs,float spm,float formPower,float airPower,float lss) {
			// Stores the latest values for TimeEvent. Steps given as pedleRevs are counted at
			// once, spm drives the cadence maximum, and both idle counters are zeroed, as in a
			// pedal event.
			mRdVoLast = vo;
			mRdGctLast = gct;
			mRdGcbLast = gcb;
			mRdStLast = stance;
			mRdVrLast = vertOsc;
			mRdSlLast = steppitch;
			mRdWalkLast = walking;
			mFormPowerLast = formPower;
			mAirPowerLast = airPower;
			mLssLast = lss;
			if( pedleRevs > 0 ) {
				mPedalling = true;
				mPedleRevs += pedleRevs;
				if(mMaxCadence.doMaxRate((int)spm)) {
					if( mType >= 1 ) {
							mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_cadence) + " " + mMaxCadence.getRateString();
							mPendingTimer = 10;
						}
				}
				mNonPeddalingTime = 0;
				mActiveNonPeddalingTime = 0;
			} 
		}

		public float getAverageRdVo() {
			float average;
			// Running dynamics sums over rd time; 0 with none.
			if (mRdTime.getTime() > 0) {
					average = (float) (mRdVoAcc / mRdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public int getAverageRdGct() {
			int average;
			// Truncated to an int average.
			if (mRdTime.getTime() > 0) {
					average =  (int) (mRdGctAcc / mRdTime.getTime());
			} else {
				average =  0;
			}
			return average;
		}

		public PercentageHelper getAverageRdGcb() {
			if (mRdTime.getTime() > 0) {
				// Percentage averages fill the shared mTempPercent.
				mTempPercent.setPer(mRdTime.getTime(), mRdGcbAcc);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}

		public PercentageHelper getAverageRdSt() {
			if (mRdTime.getTime() > 0) {
				mTempPercent.setPer(mRdTime.getTime(), mRdStAcc);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}

		public PercentageHelper getAverageRdVr() {
			if (mRdTime.getTime() > 0) {
				mTempPercent.setPer(mRdTime.getTime(), mRdVrAcc);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}

		public int getAverageRdSl() {
			int average;
			if (mRdTime.getTime() > 0) {
					average = (int) (mRdSlAcc / mRdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public PercentageHelper getRdWalkTimePercent() {
			if (mRdTime.getTime() > 0) {
				// Walk seconds times 100 over rd seconds.
				mTempPercent.setPer(mRdTime.getTime(), mRdWalkTime.getTime()*100);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}

		public float getAverageStrydFp() {
			float average;
			// Sums over mStrydTime; 0 with none.
			if (mStrydTime.getTime() > 0) {
					average = (float) (mStrydFpAcc / mStrydTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public float getAverageStrydAp() {
			float average;
			if (mStrydTime.getTime() > 0) {
					average =  (float) (mStrydApAcc / mStrydTime.getTime());
			} else {
				average =  0;
			}
			return average;
		}

		public float getAverageStrydLss() {
			float average;
			if (mStrydTime.getTime() > 0) {
					average = (float) (mStrydLssAcc / mStrydTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public TemperatureHelper getAverageCoreTemp() {
			// Both core and skin averages divide by mCoreTempTime and share mTempTemperature.
			mTempTemperature.setTemp(mCoreTempTime.getTime(), mCoreTempAcc);
			return mTempTemperature;
		}
		public TemperatureHelper getAverageSkinTemp() {
			mTempTemperature.setTemp(mCoreTempTime.getTime(), mSkinTempAcc);
			return mTempTemperature;
		}

		public PressureHelper getAverageTirePressure(int tire){
			// An out-of-range tire index gives 0.
			if(( tire >= 0) && (tire < 2)) {
				mTempPressure.setPressure(mTireTime.getTime(),mTireAcc[tire]);
			} else {
				mTempPressure.setPressure(0.0f);
			}
			return mTempPressure;
		}
		
		public PressureHelper getMaxTirePressure(int tire) {
			// Maximum of the per-tick latest values; an out-of-range index gives 0.
			if(( tire >= 0) && (tire < 2)) {
				mTempPressure.setPressure(mTireMax[tire]);
			} else {
				mTempPressure.setPressure(0.0f);
			}
			return mTempPressure;
		}

		public void coreTempEvent( float coreTemp, float skinTemp, int hr) {
			// Only stores the latest values; TimeEvent weights them while core temperature is
			// enabled.
			mCoreTempLast = coreTemp;
			mSkinTempLast = skinTemp;
		}		
		public void GpsEvent( int satsVisible, int stapsUsed) {
		}
		public void TireEvent(float tireP, int tire) {
			// Stores the pressure divided by 100, so 450 becomes 4.5; indices other than 0 and 1
			// are ignored.
			if(( tire >= 0) && (tire < 2)) {
			mTireLast[tire] = tireP / 100.0f;
			}
		}
}
