/*
 * Holds one sample of an activity (time, distance, speed, altitude, heart rate, cadence, power,
 * position and many sensor channels) and moves it between live BikeData, a FIT RecordMesg, a
 * packed binary record stream, and plot or export values. The stream starts with the header from
 * writeIppHeader, then repeats fixed-size records whose length comes from
 * getIppRecordSize(version); WriteToIppFile writes the 27-word layout of IPP_FILE_VERSION, and
 * initFromIppStream reads older, shorter records and leaves the fields they lack at their reset
 * values. Floats that get 16 bits in the stream go through the toFloat/fromFloat half-precision
 * pair. FIT imports share static state: sStartTime makes timestamps relative to the first message
 * seen, so clearStartTime has to run before a new file. A shared RrRecord and a 16-slot ring
 * buffer let resetRrPatching, insertRrPatching and getRrPatchedFitMesg re-spread R-R intervals
 * across recording intervals, and merge averages two samples into one.
 */
package com.welmelio.android.ipbike.data;

import com.garmin.fit.RecordMesg;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.HcHelper;
import com.welmelio.android.ipbike.unithelper.HeartRateHelper;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.PressureHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.garmin.fit.HrvMesg;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.plot.TripXYSource;

public class RecordItem {
    /**
     * FIT timestamp of the first RecordMesg converted since the last clearStartTime; while it is
     * null, the next FIT record becomes the zero point for mTimeStamp.
     */
    protected static Long sStartTime;
    /**
     * The upper 24 bits mark the file type and the low byte is zero, so writeIppHeader can add the
     * version into it and readIppHeaderVersion can mask it back out; version 14 is written as this
     * value with low byte 14.
     */
    public static final int IPP_FILE_IDENTIFIER = 0x19B1CE00;
    /**
     * Layout written by WriteToIppFile and assumed by the no-argument size helpers: a 12-byte
     * header and 108-byte (27-word) records. An unlisted version falls to the 80-byte default in
     * getIppRecordSize, so a new version needs its own case there and a matching read block in
     * initFromIppStream.
     */
    static final int IPP_FILE_VERSION = 14;

    /**
     * Temperature plotted in place of a missing reading; the plot getters below use the same 15 as
     * a literal.
     */
    public static final float PLOT_DEFAULT_TEMP = 15f;
    /**
     * Marks "no reading" for mTemp, mCoreTemp and mSkinTemp; code tests for a real reading with >
     * -999, and the packed stream cannot hold this value directly (see initFromIppStream).
     */
    public static final float BAD_TEMP = -999f;
    private static final int MIN_CADENCE = 5;

    // Data for a record item;
    protected int mTimeStamp;
    /**
     * Distance since the activity start; only the low 24 bits survive WriteToIppFile, so values
     * above 16777215 wrap.
     */
    protected int mDistance;
    protected float mSpeed;
    protected float mAltitude;
    /**
     * Heart rate; the packed record keeps 8 bits, so only 0 to 255 round-trip.
     */
    protected short mHr;
    /**
     * Cadence kept as a float so fractions survive; getCadence truncates it and returns 0 for
     * values of 5 or less.
     */
    protected float mCadence;
    /**
     * Power; the packed record keeps 12 unsigned bits, 0 to 4095.
     */
    protected short mPower;
    protected float mIncline;
    /**
     * Climb rate; FIT imports derive it as speed times grade divided by 100.
     */
    protected float mClimbRate;
    /**
     * Latitude as an int; FIT imports divide semicircles by 11.930464711111112, so 2^30
     * semicircles becomes 90000000.
     */
    protected int mLat;
    protected int mLon;
    /**
     * Temperature, or BAD_TEMP when absent; the stream packs it as signed hundredths, so only
     * about -327.68 to 327.67 survive.
     */
    protected float mTemp;
    /**
     * Raw power balance: 0xff in the low byte means no data, bit 0x80 flags a value that getPb
     * turns into 100 minus the low 7 bits, otherwise the value is the balance itself.
     */
    protected short mPowerBalance;
    /**
     * Four packed bytes in half-percent units: byte 0 left and byte 1 right torque effectiveness,
     * byte 2 left or combined pedal smoothness, byte 3 right smoothness or 254 when byte 2 holds
     * the combined value; 255 in a byte, and -1 for the whole int, mean no data.
     */
    protected int mNewPowerMetric;
    protected float mHeCon;
    protected float mSatPercent;
    /**
     * Compressed R-R intervals decoded by RrRecord; the stream keeps only the low 40 bits.
     */
    protected long mRrCompressed;
    /**
     * Packed suspension and gear state: bits 0-6 fork damping, 7 fork auto, 8-14 shock damping, 15
     * shock auto, 16-20 rear gear, 21-23 front gear; -1 means no data, and a 0xff third byte means
     * no gear data.
     */
    protected int mShiftSusRec;
    protected float mAirSpeed;
    /**
     * W' balance; the stream keeps 16 unsigned bits, so only 0 to 65535 round-trip.
     */
    protected int mWbalance;
    protected byte mBatPercent;
    protected byte mGsmSigPercent;
    /**
     * Packed radar summary: bits 0-3 threat count, 4-11 nearest distance, 12-15 nearest speed in
     * steps of 3.04 kph (see setRadarShort).
     */
    protected short mRadarShort;
    /**
     * GPS accuracy; the stream keeps only its low 8 bits.
     */
    protected short mGpsAccuracy;
    /**
     * Satellite count; the stream keeps 5 bits, 0 to 31.
     */
    protected byte mGpsSateliteCount;
    /**
     * Pedal angles are in 1/256 of a turn and are wrapped into 0-255 by validateAngles, so 64
     * means 90 degrees.
     */
    protected short mLeftStartAngle;
    protected short mLeftEndAngle;
    protected short mLeftStartPeakAngle;
    protected short mLeftEndPeakAngle;
    protected short mRightStartAngle;
    protected short mRightEndAngle;
    protected short mRightStartPeakAngle;
    protected short mRightEndPeakAngle;
    /**
     * Torque in 1/32 Nm, read back as unsigned 16 bits by getLeftTorque and getRightTorque.
     */
    protected short mLeftTorque;
    protected short mRightTorque;
    protected byte mLeftPco;
    protected byte mRightPco;
    /**
     * Barycenter angle in 1/512 of a turn, wrapped into 0-511 by validateHalfAngle; the stream
     * stores 10 bits.
     */
    protected short mTorqueBarycenter;
    protected boolean mStanding;
    /**
     * Vertical oscillation; the running-dynamics fields below it are stored scaled, with balance
     * and vertical ratio times 32 and stance time times 4.
     */
    protected float mVerticlOsc;
    protected short mGroundContactTime;
    /**
     * Ground contact balance times 32, so 1600 reads back as 50.0; 12 bits in the stream.
     */
    protected short mGroundContactBalance;
    /**
     * Stance time times 4; the stream keeps 9 bits, so at most 511, which is 127.75 after scaling.
     */
    protected short mStanceTime;
    /**
     * Vertical ratio times 32; 12 bits in the stream.
     */
    protected short mVerticleRatio;
    protected short mStepLength;
    protected boolean mWalking;
    protected short mStrydFp;
    protected short mStrydAp;
    /**
     * Leg spring stiffness in eighths, divided by 8 in getStrydLss.
     */
    protected short mStrydLss;
    /**
     * Eight one-byte threat distances, byte n for threat n.
     */
    protected long mRadarDistance;
    /**
     * Eight 4-bit threat speeds, nibble n for threat n, each step 3.04 kph.
     */
    protected int mRadarSpeed;
    /**
     * Whole-number time differences; the stream stores them as half floats, so above 2048 only
     * even values survive and large values do not survive at all.
     */
    protected int mVrLapTimeDiff;
    protected int mVrGlobalTimeDiff;
    /**
     * Lap number; only 4 bits are kept in the stream.
     */
    protected byte mLapNo;
    protected float mCoreTemp;
    protected float mSkinTemp;
    /**
     * Core-temperature quality; only 2 bits are kept in the stream.
     */
    protected byte mCtQuality;
    /**
     * Tire pressures; 0 means no data for gotTirePressure.
     */
    protected float mTirePressure_0;
    protected float mTirePressure_1;

    /**
     * Expands an IEEE 754 half (1 sign, 5 exponent, 10 mantissa bits) into a float by rebiasing
     * the exponent from 15 to 127 and shifting the fields up 13 bits. Example: 0x3e00 has exponent
     * 0x3c00, rebiased to 0x1fc00, and mantissa 0x200, giving (0x1fe00 << 13) = 0x3fc00000, which
     * is 1.5f.
     */
    public static float toFloat (short hbits) {
        int mant = hbits & 0x03ff;         // 10 bits mantissa
        int exp = hbits & 0x7c00;          // 5 bits exponent
        if( exp == 0x7c00 ) {              // NaN/Inf
            // 0x3fc00 is the all-ones float exponent (0xff) at the half's bit position, so
            // infinities and NaNs stay infinities and NaNs.
            exp = 0x3fc00;                     // -> NaN/Inf
        } else if( exp != 0 ){             // normalized value
            // Adds 112 (127 - 15) to an exponent that sits 10 bits up, hence 0x1c000.
            exp += 0x1c000;                    // exp - 15 + 127
            // With a zero mantissa, every exponent except the smallest normal one returns with the
            // 10 low float mantissa bits set, so 0x3c00 comes back a few units above 1.0f;
            // fromFloat's rounding still maps that float back to 0x3c00.
            if( (mant == 0) && (exp > 0x1c400) ) {
            // smooth transition
            return Float.intBitsToFloat( ((hbits & 0x8000) << 16) | (exp << 13) | 0x3ff);
            }
        } else if( mant != 0 ) {           // && (exp==0) -> subnormal
            // A subnormal half has no hidden bit: start from the smallest normal exponent and
            // shift the mantissa left, lowering the exponent one step per shift, until bit 10
            // becomes the hidden bit.
            exp = 0x1c400;                     // make it normal
            do {
                mant <<= 1;                        // mantissa * 2
                exp -= 0x400;                      // decrease exp by 1
            } while( (mant & 0x400) == 0 );    // while not normal
            mant &= 0x3ff;                     // discard subnormal bit
        }                                  // else +/-0 -> +/-0
        return Float.intBitsToFloat(          // combine all parts
                ((hbits & 0x8000) << 16)          // sign  << ( 31 - 15 )
                | (exp | mant) << 13);            // value << ( 23 - 10 )
    }

    // convert float to half (short).
    public static int fromFloat (float fval) {
        // Returns the half bits in the low 16 bits of an int. Adding 0x1000, half of the 13
        // mantissa bits about to be dropped, rounds to nearest with ties upward. Example: 1.5f is
        // 0x3fc00000; plus 0x1000 and minus 0x38000000 it becomes 0x07c01000, which shifted right
        // 13 gives 0x3e00.
        int fbits = Float.floatToIntBits( fval );
        int sign = fbits >>> 16 & 0x8000;          // sign only
        int val = ( fbits & 0x7fffffff ) + 0x1000; // rounded value

        // 0x47800000 is 65536.0f; at or past it after rounding, the value cannot be a finite half.
        if( val >= 0x47800000 )               // might be or become NaN/Inf
        {                                     // avoid Inf due to rounding
            if( ( fbits & 0x7fffffff ) >= 0x47800000 )
            {                                 // is or must become NaN/Inf
                if( val < 0x7f800000 )        // was value but too large
                {
                    return sign | 0x7c00;     // make it +/-Inf
                }
                return sign | 0x7c00 |        // remains +/-Inf or NaN
                        ( fbits & 0x007fffff ) >>> 13; // keep NaN (and Inf) bits
            }
            // The value was below 65536 but rounding pushed it over, so it is clamped to the
            // largest finite half, 65504.
            return sign | 0x7bff;             // unrounded not quite Inf
        }
        // 0x38800000 is 2^-14, the smallest normal half; subtracting 0x38000000 rebiases the
        // exponent down by 112.
        if( val >= 0x38800000 )               // remains normalized value
        {
            return sign | val - 0x38000000 >>> 13; // exp - 127 + 15
        }
        // 0x33000000 is 2^-25; anything smaller rounds to a zero that keeps its sign.
        if( val < 0x33000000 )                // too small for subnormal
        {
            return sign;                      // becomes +/-0
        }
        // Subnormal path: restore the hidden bit, add a rounding bit at the position about to be
        // cut, then shift right far enough that the half exponent becomes zero.
        val = ( fbits & 0x7fffffff ) >>> 23;  // tmp exp for subnormal calc
        return sign | ( ( fbits & 0x7fffff  // add subnormal bit
                | 0x800000 )
                + ( 0x800000 >>> val - 102 ) // round depending on cut off
                >>> 126 -
                         val ); // div by 2^(1-(exp-127+15)) and >> 13 | exp=0
    }

    /**
     * Keeps only 16 bits, so a set sign bit 0x8000 makes the short negative; toFloat reads it back
     * that way.
     */
    public static short shortFromFloat (float fval) {
        return (short) fromFloat(fval);
    }

    /**
     * Writes the 12-byte header that getIppHeaderSize counts for versions 11 and up: identifier
     * plus version in one int, then start_time as a long. Returns false, after logging, if either
     * write throws.
     */
    public static boolean writeIppHeader (DataOutputStream stream, long start_time) {
        try {
            stream.writeInt(RecordItem.IPP_FILE_IDENTIFIER + RecordItem.IPP_FILE_VERSION);
            stream.writeLong(start_time);
            return true;
        } catch (IOException e) {
            Logger.error("WriteIppHeader File IO error", e);
        }
        return false;
    }

    /**
     * Read and check the file signature.
     *
     * @return the version found in the signature or -1 on error.
     */
    public static int readIppHeaderVersion (DataInputStream stream) {

        int result = -1;
        int tmp;

        try {
            // Reads only the first int; for versions 11 and up the 8-byte start time follows and
            // is read by readIppHeaderTimeStamp, while older headers end here (getIppHeaderSize
            // returns 4).
            tmp = stream.readInt();
            // the file identifier should agree but is allowed to be any version.
            if ((tmp & 0xffffff00) != RecordItem.IPP_FILE_IDENTIFIER) {
                Logger.error("IppActivity loadFromIppFile first tag mismatch :{}", Integer.valueOf(tmp));
            } else {
                // The low byte is the version, so a header int ending in 0x0e yields 14.
                result = tmp & 0xff;
            }
        } catch (IOException e) {
            Logger.error("readIppHeaderVersion IOException", e);
        }
        return result;
    }

    /**
     * Read and check the timestamp.
     *
     * @return the timestamp or -1 on error.
     */
    public static long readIppHeaderTimeStamp (DataInputStream stream) {

        long result = -1;

        try {
            // A stored start time of -1 cannot be told apart from the error result.
            result = stream.readLong();
            return result;
        } catch (IOException e) {
            Logger.error("readIppHeaderTimeStamp IOException", e);
        }
        return result;
    }

    public static int getIppHeaderSize() {
        return getIppHeaderSize(IPP_FILE_VERSION);
    }

    public static int getIppRecordSize() {
        return getIppRecordSize(IPP_FILE_VERSION);
    }

    /**
     * Clear the start time.
     */
    public static void clearStartTime() {
        // The next FIT record passed to initFrom(RecordMesg) becomes the new zero point for
        // timestamps.
        RecordItem.sStartTime = null;
    }

    public RecordItem() {
        // reset sets the no-data markers (BAD_TEMP, balance 50, -1 for the packed metric and
        // suspension fields) instead of leaving Java's zeros.
        reset();
    }

    /**
     * @param timeStamp    int time since start of activity
     * @param distance     int distance since start of activity
     * @param speed        float speed as float
     * @param altitude     float as metres
     * @param hr           short as bpm
     * @param cadence      float as rpm
     * @param power        short as watts
     * @param incline      float as %
     * @param climbRate    float as m/hour
     * @param lat          int as semicircles
     * @param lon          int as semicircles
     * @param temp         float as C
     * @param power_blance short as %
     */
    public void setRecordItem (int timeStamp, int distance, float speed, float altitude, short hr, short cadence, short power, float incline, float climbRate, int lat, int lon, float temp, short
            power_blance, int new_pow_metric) {
        // reset first, so every field this overload does not take keeps its no-data default, e.g.
        // mShiftSusRec stays -1.
        reset();
        mTimeStamp = timeStamp;
        mDistance = distance;
        mSpeed = speed;
        mAltitude = altitude;
        mHr = hr;
        mCadence = cadence;
        mPower = power;
        mIncline = incline;
        mClimbRate = climbRate;
        mLat = lat;
        mLon = lon;
        mTemp = temp;
        mPowerBalance = power_blance;
        mNewPowerMetric = new_pow_metric;
        validateAngles();
    }

    public RecordItem(BikeData bike_data) {
        reset();
        initFrom(bike_data);
        // initFrom(BikeData) copies angles as they come, so they are wrapped into range
        // afterwards.
        validateAngles();
    }

    public RecordItem(RecordMesg fit_record) {
        reset();
        // A null message leaves the reset defaults and does not touch sStartTime.
        if (fit_record != null) {
            initFrom(fit_record);
            validateAngles();
        }
    }

    public RecordItem(DataInputStream stream, int version) {
        reset();
        // The result of initFromIppStream is ignored: at end of file or on a read error the item
        // keeps its reset values.
        if (stream != null) {
            initFromIppStream(stream, version);
            validateAngles();
        }
    }

    /**
     * @param timeStamp         int time since start of activity
     * @param distance          int distance since start of activity
     * @param speed             float speed as float
     * @param altitude          float as metres
     * @param hr                short as bpm
     * @param cadence           float as rpm
     * @param power             short as watts
     * @param incline           float as %
     * @param climbRate         float as m/hour
     * @param lat               int as semicircles
     * @param lon               int as semicircles
     * @param temp              float as C
     * @param power_blance      short as %
     */
    public void setRecordItem (int timeStamp, int distance, float speed, float altitude, short hr, float cadence, short power, float incline, float climbRate, int lat, int lon, float temp, short
            power_blance, int new_pow_metric, float he_con, float spo, long rr_list, int shift_sus_rec, float air_speed, int w_balance, byte bat_percent, byte gsm_sig_percent, short
            radar_short, short gps_accuracy, byte gps_satelite_count, short left_start_angle, short left_end_angle, short left_start_peak_angle, short left_end_peak_angle, short
            right_start_angle, short right_end_angle, short right_start_peak_angle, short right_end_peak_angle, short left_torque, short right_torque, byte left_pco, byte
            right_pco, short torque_barycenter, boolean standing, float verticl_osc, short ground_contact_time, short ground_contact_balance, short stance_time, short
            verticle_ratio, short step_length, boolean walking, short stryd_fp, short stryd_ap, short stryd_lss, long radar_distance, int radar_speed, int vr_lap_time_diff, int
            vr_global_time_diff, byte lap_no, float core_temp, float skin_temp, byte ct_quality, float tire_pressure_0, float tire_pressure_1) {

        // Sets every field in one call after reset; angles passed out of range are wrapped at the
        // end.
        reset();
        mTimeStamp = timeStamp;
        mDistance = distance;
        mSpeed = speed;
        mAltitude = altitude;
        mHr = hr;
        mCadence = cadence;
        mPower = power;
        mIncline = incline;
        mClimbRate = climbRate;
        mLat = lat;
        mLon = lon;
        mTemp = temp;
        mPowerBalance = power_blance;
        mNewPowerMetric = new_pow_metric;
        mHeCon = he_con;
        mSatPercent = spo;

        mRrCompressed = rr_list;
        mShiftSusRec = shift_sus_rec;
        mAirSpeed = air_speed;
        mWbalance = w_balance;
        mBatPercent = bat_percent;
        mGsmSigPercent = gsm_sig_percent;

        mRadarShort = radar_short;
        mGpsAccuracy = gps_accuracy;
        mGpsSateliteCount = gps_satelite_count;

        mLeftStartAngle = left_start_angle;
        mLeftEndAngle = left_end_angle;
        mLeftStartPeakAngle = left_start_peak_angle;
        mLeftEndPeakAngle = left_end_peak_angle;

        mRightStartAngle = right_start_angle;
        mRightEndAngle = right_end_angle;
        mRightStartPeakAngle = right_start_peak_angle;
        mRightEndPeakAngle = right_end_peak_angle;

        mLeftTorque = left_torque;
        mRightTorque = right_torque;
        mLeftPco = left_pco;
        mRightPco = right_pco;
        mTorqueBarycenter = torque_barycenter;
        mStanding = standing;

        mVerticlOsc = verticl_osc;
        mGroundContactTime = ground_contact_time;
        mGroundContactBalance = ground_contact_balance;
        mStanceTime = stance_time;
        mVerticleRatio = verticle_ratio;
        mStepLength = step_length;
        mWalking = walking;
        mStrydFp = stryd_fp;
        mStrydAp = stryd_ap;
        mStrydLss = stryd_lss;

        mRadarDistance = radar_distance;
        mRadarSpeed = radar_speed;

        mVrLapTimeDiff = vr_lap_time_diff;
        mVrGlobalTimeDiff = vr_global_time_diff;
        mLapNo = lap_no;

        mCoreTemp = core_temp;
        mSkinTemp = skin_temp;
        mCtQuality = ct_quality;

        mTirePressure_0 = tire_pressure_0;
        mTirePressure_1 = tire_pressure_1;

        // Wraps angles passed in, e.g. a start angle of -10 becomes 246.
        validateAngles();
    }


    public RecordItem(RecordItem record) {
        // super() leaves fields at Java defaults rather than reset values, but every field is
        // copied below, so none stay at those defaults.
        super();

        mTimeStamp = record.mTimeStamp;
        mDistance = record.mDistance;
        mSpeed = record.mSpeed;
        mAltitude = record.mAltitude;
        mHr = record.mHr;
        mCadence = record.mCadence;
        mPower = record.mPower;
        mIncline = record.mIncline;
        mClimbRate = record.mClimbRate;
        mLat = record.mLat;
        mLon = record.mLon;
        mTemp = record.mTemp;
        mPowerBalance = record.mPowerBalance;
        mNewPowerMetric = record.mNewPowerMetric;
        mHeCon = record.mHeCon;
        mSatPercent = record.mSatPercent;

        mRrCompressed = record.mRrCompressed;
        mShiftSusRec = record.mShiftSusRec;
        mAirSpeed = record.mAirSpeed;
        mWbalance = record.mWbalance;
        mBatPercent = record.mBatPercent;
        mGsmSigPercent = record.mGsmSigPercent;

        mRadarShort = record.mRadarShort;
        mGpsAccuracy = record.mGpsAccuracy;
        mGpsSateliteCount = record.mGpsSateliteCount;

        mLeftStartAngle = record.mLeftStartAngle;
        mLeftEndAngle = record.mLeftEndAngle;
        mLeftStartPeakAngle = record.mLeftStartPeakAngle;
        mLeftEndPeakAngle = record.mLeftEndPeakAngle;

        mRightStartAngle = record.mRightStartAngle;
        mRightEndAngle = record.mRightEndAngle;
        mRightStartPeakAngle = record.mRightStartPeakAngle;
        mRightEndPeakAngle = record.mRightEndPeakAngle;

        mLeftTorque = record.mLeftTorque;
        mRightTorque = record.mRightTorque;
        mLeftPco = record.mLeftPco;
        mRightPco = record.mRightPco;

        mTorqueBarycenter = record.mTorqueBarycenter;
        mStanding = record.mStanding;

        mVerticlOsc = record.mVerticlOsc;
        mGroundContactTime = record.mGroundContactTime;
        mGroundContactBalance = record.mGroundContactBalance;
        mStanceTime = record.mStanceTime;
        mVerticleRatio = record.mVerticleRatio;
        mStepLength = record.mStepLength;
        mWalking = record.mWalking;
        mStrydFp = record.mStrydFp;
        mStrydAp = record.mStrydAp;
        mStrydLss = record.mStrydLss;

        mRadarDistance = record.mRadarDistance;
        mRadarSpeed = record.mRadarSpeed;

        mVrLapTimeDiff = record.mVrLapTimeDiff;
        mVrGlobalTimeDiff = record.mVrGlobalTimeDiff;
        mLapNo = record.mLapNo;

        mCoreTemp = record.mCoreTemp;
        mSkinTemp = record.mSkinTemp;
        mCtQuality = record.mCtQuality;

        mTirePressure_0 = record.mTirePressure_0;
        mTirePressure_1 = record.mTirePressure_1;

        validateAngles();
    }

    /**
     * Wraps the eight pedal angles into 0-255 and the barycenter into 0-511; the stream keeps 8
     * and 10 bits for these, so wrapped values survive a write and read.
     */
    public void validateAngles() {
        // Wrap angles into range.
        mLeftStartAngle = validateAngle(mLeftStartAngle);
        mLeftEndAngle = validateAngle(mLeftEndAngle);
        mLeftStartPeakAngle = validateAngle(mLeftStartPeakAngle);
        mLeftEndPeakAngle = validateAngle(mLeftEndPeakAngle);

        mRightStartAngle = validateAngle(mRightStartAngle);
        mRightEndAngle = validateAngle(mRightEndAngle);
        mRightStartPeakAngle = validateAngle(mRightStartPeakAngle);
        mRightEndPeakAngle = validateAngle(mRightEndPeakAngle);

        mTorqueBarycenter = validateHalfAngle(mTorqueBarycenter);
    }

    /**
     * Put an angle in the range 0-255.
     *
     * @param in_angle the angle.
     * @return validated angle.
     */
    public short validateAngle (short in_angle) {
        // Java's % keeps the sign of the dividend, so -10 % 256 is -10 and needs +256 to become
        // 246; 300 becomes 44.
        short result = (short) (in_angle % 256);
        if (result < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Put an angle in the range 0-511.
     *
     * @param in_angle the angle.
     * @return validated angle.
     */
    public short validateHalfAngle (short in_angle) {
        // Same wrap on 512 steps: -1 becomes 511 and 600 becomes 88.
        short result = (short) (in_angle % 512);
        if (result < 0) {
            result += 512;
        }
        return result;
    }

    /**
     * Clear out the data for this record.
     */
    public void reset() {
        mTimeStamp = 0;
        mDistance = 0;
        mSpeed = 0;
        mAltitude = 0;
        mHr = 0;
        mCadence = 0;
        mIncline = 0;
        mClimbRate = 0;
        mLat = 0;
        mLon = 0;
        // BAD_TEMP rather than 0, so getPlotTemp and merge can tell a missing temperature from 0
        // degrees.
        mTemp = BAD_TEMP;
        mPower = 0;
        // 50 reads as an even balance through getPb.
        mPowerBalance = 50;
        // -1 sets all four packed bytes to 0xff, the no-data value each metric getter tests.
        mNewPowerMetric = -1;

        mHeCon = 0;
        mSatPercent = 0;

        mRrCompressed = 0;
        // -1 sets every suspension and gear bit; merge and isGearAvalible treat that as no data.
        mShiftSusRec = -1;
        mAirSpeed = 0;
        mWbalance = 0;
        mBatPercent = 0;
        mGsmSigPercent = 0;
        mRadarShort = 0;
        mGpsAccuracy = 0;
        mGpsSateliteCount = 0;

        mLeftStartAngle = 0;
        mLeftEndAngle = 0;
        mLeftStartPeakAngle = 0;
        mLeftEndPeakAngle = 0;

        mRightStartAngle = 0;
        mRightEndAngle = 0;
        mRightStartPeakAngle = 0;
        mRightEndPeakAngle = 0;

        mLeftTorque = 0;
        mRightTorque = 0;
        mLeftPco = 0;
        mRightPco = 0;
        mTorqueBarycenter = 0;
        mStanding = false;

        mVerticlOsc = 0;
        mGroundContactTime = 0;
        mGroundContactBalance = 0;
        mStanceTime = 0;
        mVerticleRatio = 0;
        mStepLength = 0;
        mWalking = false;
        mStrydFp = 0;
        mStrydAp = 0;
        mStrydLss = 0;

        mRadarDistance = 0;
        mRadarSpeed = 0;

        mVrLapTimeDiff = 0;
        mVrGlobalTimeDiff = 0;
        mLapNo = 0;

        mCoreTemp = BAD_TEMP;
        mSkinTemp = BAD_TEMP;
        mCtQuality = 0;

        mTirePressure_0 = 0f;
        mTirePressure_1 = 0f;
    }

    private static final Logger Logger = LoggerFactory.getLogger(RecordItem.class);

    /**
     * Shared converters for getSeries: each case sets a value and then reads it converted, so a
     * result does not depend on earlier calls.
     */
    private static final SpeedHelper sSpeedHelper = new SpeedHelper();
    private static final AltitudeHelper sAltitudeHelper = new AltitudeHelper();
    private static final ClimbRateHelper sClimbRateHelper = new ClimbRateHelper();
    private static final HeartRateHelper sHeartRateHelper = new HeartRateHelper();
    private static final TemperatureHelper sTemperatureHelper = new TemperatureHelper();
    private static final PowerHelper sPowerHelper = new PowerHelper();
    private static final WbalanceHelper sWbalanceHelper = new WbalanceHelper();
    private static final HcHelper sHcHelper = new HcHelper();
    private static final PressureHelper sPressureHelper = new PressureHelper();

    /**
     * Passed to getMinPaceOrSpeedInUnits for the SPEED plot series.
     */
    public static boolean sPaceNotSpeed = false;

    /**
     * Date of the first FIT record in milliseconds, set together with sStartTime.
     */
    protected static long sys_start_time = 0;
    /**
     * Scratch R-R decoder shared by every instance and by the static patching methods; each user
     * reloads or clears it before reading.
     */
    protected static RrRecord sRrRec = new RrRecord();
    /**
     * Ring of 16 R-R intervals waiting to be written out; null until resetRrPatching, which has to
     * run before insertRrPatching can store anything.
     */
    static float[] sRRs = null;
    /**
     * Next slot to write and next slot to read, each wrapping with & 0xf; sRrCount is the number
     * of entries between them.
     */
    static int sRrIn = 0;
    static int sRrOut = 0;
    static int sRrCount = 0;
    /**
     * Running sums of intervals put in and taken out, each reduced by the recording interval every
     * record, so they track how far the buffered R-R time runs ahead of record time.
     */
    static float sInRrOffset = 0f;
    static float sOutRrOffset = 0f;

    /**
     * Counts of clamped intervals and of inserted records, used only in trace logging.
     */
    static int sErrorCount = 0;
    static int sRecordCount = 0;

    /*
     * write
     */
    public boolean WriteToIppFile(DataOutputStream dos, int timeOffset, int distanceOffset) {
        // Writes the 27-word layout of IPP_FILE_VERSION that initFromIppStream reads back. The
        // offsets are added before masking, so the stored time and distance are shifted while the
        // item itself is unchanged.
        try {
            // Word 0: low 20 bits time (wrapping above 1048575), high 12 bits power.
            dos.writeInt((0xfffff & (getTimeStamp()+timeOffset)) | ((getPower() & 0xfff) << 20));
            // Word 1: low 24 bits distance; masking HR with 0xfff and shifting by 24 leaves only
            // its low 8 bits.
            dos.writeInt(((getDistance()+distanceOffset) & 0xffffff) | ((getHr() & 0xfff) << 24));
            // Word 2: half-float speed, then altitude in tenths of a metre offset by 10000, e.g.
            // 123.4 m becomes 11234; the 16 bits cover -1000.0 to 5553.5 m.
            dos.writeInt((fromFloat(getSpeed())) & 0xffff | (((int) (getAltitude()*10)+10000& 0xffff)) << 16);
            // Word 3: half-float cadence, then temperature in signed hundredths; BAD_TEMP becomes
            // -99900, which masks to 31172, the value the reader maps back.
            dos.writeInt((fromFloat(getCadenceFloat())) & 0xffff | (((int) (getTemp() * 100) & 0xffff)) << 16);
            // Word 4: climb rate low and incline high, both as half floats.
            dos.writeInt((fromFloat(getClimbRate()))& 0xffff | (fromFloat(getIncline()) & 0xffff) << 16);
            dos.writeInt(getLat());
            dos.writeInt(getLon());

            // Word 7: the four packed power metric bytes as they are.
            dos.writeInt(mNewPowerMetric);

            // Word 8: haemoglobin concentration and saturation in unsigned hundredths.
            dos.writeInt(((int)(getHeCon() * 100) & 0xffff)
                       | (((int)(getSatPercent() * 100) & 0xffff)) << 16);

            // long
            long temp = getRrCompressed();
            // Word 9: the low 32 bits of the R-R data.
            dos.writeInt((int) (temp));
            // Word 10: R-R bits 32-39, the decoded getPb value rather than the raw balance, and 16
            // bits of W' balance.
            dos.writeInt((((int) (temp >> 32) & 0xff)) | (getPb() & 0xff) << 8 | (getWbalance() & 0xffff) << 16);

            // long
            dos.writeInt(((getSusShiftRec() & 0xffffff)) | ((getBatPercent() & 0xff) << 24));
            // Word 11 above keeps the low 24 suspension and gear bits with battery percent on top;
            // word 12 holds signal percent, the 16 radar bits at 8-23, and the low 8 bits of GPS
            // accuracy.
            dos.writeInt(((getGsmSigPercent() & 0xff)) | ((getRadarShort() & 0xffff) << 8) | ((getGpsAccuracy() & 0xff) << 24));
            // long
            dos.writeInt(mLeftStartAngle & 0xff | ((mLeftEndAngle & 0xff) << 8)  | ((mLeftStartPeakAngle & 0xff) << 16)  | ((mLeftEndPeakAngle & 0xff) << 24) );
            // Words 13 and 14: the four left, then the four right, pedal angles, one byte each,
            // start angle lowest.
            dos.writeInt(mRightStartAngle & 0xff | ((mRightEndAngle & 0xff) << 8)  | ((mRightStartPeakAngle & 0xff) << 16)  | ((mRightEndPeakAngle & 0xff) << 24) );
            // long
            dos.writeInt( (mLeftTorque & 0xffff) | ((mRightTorque & 0xffff) << 16)  );
            // Word 15 above holds both torques; word 16 holds the PCOs in bytes 0 and 1,
            // barycenter in bits 16-25, satellite count in bits 26-30 and standing in the sign
            // bit.
            dos.writeInt( (mLeftPco & 0xff) | ((mRightPco & 0xff) << 8) | ((mTorqueBarycenter & 0x3ff) << 16) | ((mGpsSateliteCount & 0x1f) << 26) | ((mStanding ? 0x80000000 : 0)) );
            // long
            dos.writeInt(  (mGroundContactTime  & 0x7ff) | (mStanceTime & 0x1ff) << 11 | (mGroundContactBalance & 0xfff ) << 20  );
            // Word 17 above: contact time 11 bits, stance time 9 bits at 11, contact balance 12
            // bits at 20; word 18: vertical ratio 12 bits, step length 13 bits at 12, walking at
            // bit 25, lap number 4 bits at 26, quality 2 bits at 30.
            dos.writeInt(  (mVerticleRatio & 0xfff) | ((mStepLength & 0x1fff) << 12) | ((mWalking?0x02000000:0)) | ((mLapNo & 0x0f) << 26) | ((mCtQuality & 0x03) << 30) );
            // long
            dos.writeInt((fromFloat(getAirSpeed())) & 0xffff | (fromFloat(getVerticlOsc()) & 0xffff) << 16);
            // Word 19 above: air speed and vertical oscillation as half floats; word 20: form
            // power 12 bits, air power 8 bits at 12, stiffness 12 bits at 20.
            dos.writeInt( (mStrydFp & 0xfff) | ((mStrydAp & 0xff) << 12) | ((mStrydLss & 0xfff) << 20) );
            // long
            dos.writeLong(mRadarDistance);
            // long
            dos.writeInt(mRadarSpeed);
            // Words 21-22 above are the radar distances, high int first, and word 23 the radar
            // speeds; word 24 holds the two time differences converted to half floats.
            dos.writeInt( (fromFloat(mVrLapTimeDiff) & 0xffff) | ((fromFloat(mVrGlobalTimeDiff) & 0xffff) << 16) );
            // long
            dos.writeInt( (fromFloat(mCoreTemp) & 0xffff) | ((fromFloat(mSkinTemp) & 0xffff) << 16));
            // Word 25 above holds core and skin temperature halves; word 26 holds the two tire
            // pressures.
            dos.writeInt( (fromFloat(mTirePressure_0) & 0xffff) | ((fromFloat(mTirePressure_1) & 0xffff) << 16) );
            return true;
        } catch (IOException e) {
            Logger.error("File error : data", e);
        }
        return false;
    }

    /*
     * read, the inverse of WriteToIppFile. Older versions have shorter records: the fields
     * after their last word keep the reset values. False at the end of the file or on a read error.
     */
    public boolean initFromIppStream(DataInputStream dis, int version) {
        // Reads the whole record into w before touching any field, so a short or failed read
        // leaves this item unchanged; w has room for the 27 words of the largest listed version.
        int words = getIppRecordSize(version) / 4;
        int[] w = new int[27];
        try {
            for (int i = 0; i < words; i++) {
                w[i] = dis.readInt();
            }
        } catch (EOFException e) {
            return false;
        } catch (IOException e) {
            Logger.error("File error : read data", e);
            return false;
        }
        // reset only after a complete read, so fields an older version lacks get their no-data
        // defaults.
        reset();
        // >>> and the masks keep sign bits from spreading, so time is 0-1048575 and power 0-4095.
        mTimeStamp = w[0] & 0xfffff;
        mPower = (short) (w[0] >>> 20);
        mDistance = w[1] & 0xffffff;
        mHr = (short) (w[1] >>> 24);
        mSpeed = toFloat((short) w[2]);
        // Undoes the tenths and the offset: 11234 gives 123.4 m.
        mAltitude = ((w[2] >>> 16) - 10000) / 10.0f;
        mCadence = toFloat((short) w[3]);
        // BAD_TEMP does not fit in 16 bits, it comes back as its truncated hundredths.
        mTemp = ((short) (w[3] >>> 16) == (short) (BAD_TEMP * 100)) ? BAD_TEMP : ((short) (w[3] >>> 16)) / 100.0f;
        mClimbRate = toFloat((short) w[4]);
        mIncline = toFloat((short) (w[4] >>> 16));
        mLat = w[5];
        mLon = w[6];
        // Each block starts where a version's record grows: 9 words for versions 2-3, 10 for 4, 11
        // for 5, and so on up to 27 for 14.
        if (words > 7) {
            mNewPowerMetric = w[7];
            mHeCon = (w[8] & 0xffff) / 100.0f;
            mSatPercent = (w[8] >>> 16) / 100.0f;
        }
        if (words > 9) {
            // Masked as unsigned so the low 32 bits do not sign-extend into the upper R-R byte.
            mRrCompressed = w[9] & 0xffffffffL;
        }
        if (words > 10) {
            mRrCompressed |= ((long) (w[10] & 0xff)) << 32;
            // This is the decoded balance WriteToIppFile saved, so a flagged raw value comes back
            // as its plain result.
            mPowerBalance = (short) ((w[10] >>> 8) & 0xff);
            mWbalance = w[10] >>> 16;
        }
        if (words > 11) {
            // the top byte is always 0xff in memory, the file keeps only the low 24 bits.
            mShiftSusRec = (w[11] & 0xffffff) | 0xff000000;
            mBatPercent = (byte) (w[11] >>> 24);
        }
        if (words > 12) {
            mGsmSigPercent = (byte) w[12];
            // The cast keeps bits 8-23 of the word, the 16 radar bits.
            mRadarShort = (short) (w[12] >>> 8);
            mGpsAccuracy = (short) (w[12] >>> 24);
        }
        if (words > 13) {
            mLeftStartAngle = (short) (w[13] & 0xff);
            mLeftEndAngle = (short) ((w[13] >>> 8) & 0xff);
            mLeftStartPeakAngle = (short) ((w[13] >>> 16) & 0xff);
            mLeftEndPeakAngle = (short) (w[13] >>> 24);
        }
        if (words > 14) {
            mRightStartAngle = (short) (w[14] & 0xff);
            mRightEndAngle = (short) ((w[14] >>> 8) & 0xff);
            mRightStartPeakAngle = (short) ((w[14] >>> 16) & 0xff);
            mRightEndPeakAngle = (short) (w[14] >>> 24);
        }
        if (words > 15) {
            mLeftTorque = (short) w[15];
            mRightTorque = (short) (w[15] >>> 16);
        }
        if (words > 16) {
            mLeftPco = (byte) w[16];
            mRightPco = (byte) (w[16] >>> 8);
            mTorqueBarycenter = (short) ((w[16] >>> 16) & 0x3ff);
            mGpsSateliteCount = (byte) ((w[16] >>> 26) & 0x1f);
            // Standing is the sign bit of word 16.
            mStanding = w[16] < 0;
            // Words 17-19 first appear in the same version as word 16 (80-byte records), so they
            // are read under one test.
            mGroundContactTime = (short) (w[17] & 0x7ff);
            mStanceTime = (short) ((w[17] >>> 11) & 0x1ff);
            mGroundContactBalance = (short) ((w[17] >>> 20) & 0xfff);
            mVerticleRatio = (short) (w[18] & 0xfff);
            mStepLength = (short) ((w[18] >>> 12) & 0x1fff);
            mWalking = (w[18] & 0x02000000) != 0;
            mLapNo = (byte) ((w[18] >>> 26) & 0x0f);
            mCtQuality = (byte) ((w[18] >>> 30) & 0x03);
            mAirSpeed = toFloat((short) w[19]);
            mVerticlOsc = toFloat((short) (w[19] >>> 16));
        }
        if (words > 20) {
            mStrydFp = (short) (w[20] & 0xfff);
            mStrydAp = (short) ((w[20] >>> 12) & 0xff);
            mStrydLss = (short) ((w[20] >>> 20) & 0xfff);
            // writeLong put the high half first.
            mRadarDistance = (((long) w[21]) << 32) | (w[22] & 0xffffffffL);
            mRadarSpeed = w[23];
        }
        if (words > 24) {
            // The cast back to int drops any fraction from the half float.
            mVrLapTimeDiff = (int) toFloat((short) w[24]);
            mVrGlobalTimeDiff = (int) toFloat((short) (w[24] >>> 16));
        }
        if (words > 25) {
            mCoreTemp = toFloat((short) w[25]);
            mSkinTemp = toFloat((short) (w[25] >>> 16));
            mTirePressure_0 = toFloat((short) w[26]);
            mTirePressure_1 = toFloat((short) (w[26] >>> 16));
        }
        return true;
    }

    /*
     * reload from new data
     */
    public void initFrom(BikeData data) {
        // Copies every field from the live data without calling reset and without wrapping angles;
        // the BikeData constructor calls validateAngles afterwards.
        mPower = (short) data.getPower().getPower();
        mTimeStamp = data.mAccDate[1].mTotalTime.getTime();
        mDistance = data.mAccDate[1].mOrd.getDistanceInt();
        mSpeed = data.getmSpeed().getSpeed();
        mAltitude = data.getmAltitude().getAltitude();
        mHr = (short) data.getmHr().getRate();
        mCadence = data.getmCadence().getRate();
        mIncline = data.getmIncline().getInclinePercent();
        mClimbRate = data.getmRate().getClimbRate();
        mLat = data.getGpsLatitude();
        mLon = data.getGpsLongitude();
        mTemp = data.getTemperature().getTemp();
        mPowerBalance = data.getPowerBalanceVal();
        mNewPowerMetric = data.getNewPowerMetrics();
        mHeCon = data.getHeCon().getHc();
        mSatPercent = data.getSatPercent().getPer();
        mRrCompressed = data.getCompressedRRData();
        mShiftSusRec = data.getShiftSusRec();
        mAirSpeed = data.getAirSpeed().getSpeed();
        mWbalance = data.getWBalance();
        mBatPercent = (byte) (int) data.getBatPercent();
        mGsmSigPercent = (byte) (int) data.getGsmSigPercent();
        mRadarShort = (short) data.getRadarShort();
        mGpsAccuracy = (short) data.getGpsAccuracy();
        mGpsSateliteCount = (byte) data.getGpsSatteliteCount();
        mLeftStartAngle = data.getLeftStartAngle();
        mLeftEndAngle = data.getLeftEndAngle();
        mLeftStartPeakAngle = data.getLeftStartPeakAngle();
        mLeftEndPeakAngle = data.getLeftEndPeakAngle();
        mRightStartAngle = data.getRightStartAngle();
        mRightEndAngle = data.getRightEndAngle();
        mRightStartPeakAngle = data.getRightStartPeakAngle();
        mRightEndPeakAngle = data.getRightEndPeakAngle();
        // Casting the 32-bit torques keeps their low 16 bits, the width getLeftTorque reads as
        // unsigned.
        mLeftTorque = (short) data.getLeftTorque32();
        mRightTorque = (short) data.getRightTorque32();
        mLeftPco = (byte) data.getLeftPco();
        mRightPco = (byte) data.getRightPco();
        mTorqueBarycenter = data.getTorqueBarycenter();
        mStanding = (data.getStandding() == 1);
        mVerticlOsc = data.getVerticleOsc();
        mGroundContactTime = (short) data.getGroundContactTime();
        // Scaled to match the getters: balance and vertical ratio times 32, stance time times 4,
        // so a 50.0 balance stores 1600.
        mGroundContactBalance = (short) (data.getGroundContactBalance() * 32.0f);
        mStanceTime = (short) (data.getStanceTime() * 4.0f);
        mVerticleRatio = (short) (data.getVerticleRatio() * 32.0f);
        mStepLength = (short) data.getStepLength();
        mWalking = (data.getWalking() == 1);
        mStrydFp = (short) data.getStrydFormPower();
        mStrydAp = (short) data.getStrydAirPower();
        mStrydLss = (short) data.getStrydLegSpringStiffness();
        mRadarDistance = data.getRadarDistance();
        mRadarSpeed = data.getRadarSpeed();
        mVrLapTimeDiff = data.getVrLapTimeDiff();
        mVrGlobalTimeDiff = data.getVrGlobalTimeDiff();
        // Keeps the low byte; the stream later keeps only 4 bits of it.
        mLapNo = (byte) (data.mLapNum & 0xff);
        mCoreTemp = data.getCoreTemp().getTemp();
        mSkinTemp = data.getSkinTemp().getTemp();
        mCtQuality = (byte) (data.mCtQuality & 0xff);
        mTirePressure_0 = data.getTirePressure(0).getPressure();
        mTirePressure_1 = data.getTirePressure(1).getPressure();
    }

    /**
     * reload from fit data
     *
     * @param mesg
     *            data to initalise from
     */
    public void initFrom(RecordMesg mesg) {
        // reset first, so any field the message lacks keeps its no-data value.
        reset();

        // time stamps are stored relative to the first fit time stamp seen
        Long ts;
        ts = mesg.getTimestamp().getTimestamp();

        // The first message after clearStartTime fixes the zero point; a later file keeps that
        // zero point unless clearStartTime runs in between.
        if (sStartTime==null) {
            sStartTime = ts;
            sys_start_time = mesg.getTimestamp().getDate().getTime();
            Logger.info("sStartTime set to :{} sys_start_time :{}",sStartTime,sys_start_time);
        }
        // Only timestamps of at least 2^28 (268435456) are made relative; smaller ones, and a null
        // one, leave mTimeStamp at 0. Example: a start of 1000000000 and a message at 1000000065
        // give 65.
        if ((ts != null) && (ts >= (1 << 28))){
            ts = ts - sStartTime;
            mTimeStamp = ts.intValue();
        }

        Float f = mesg.getDistance();
        if(f!=null) {
            // Drops the fractional part of the FIT distance.
            mDistance = f.intValue();
        }

        f = mesg.getSpeed();
        if(f!= null) {
            mSpeed = f;
        }

        f = mesg.getAltitude();
        if(f!= null) {
            mAltitude= f;
        }

        Short s = mesg.getHeartRate();
        if(s!= null) {
            mHr = s;
        }

        s = mesg.getCadence();
        if(s!= null) {
            mCadence = s;
        }

        f = mesg.getGrade();
        if(f!= null) {
            mIncline = f;
        }

        // Computed after speed and grade are read, so a missing grade gives 0; speed 5 with grade
        // 4 gives 0.2.
        mClimbRate = mSpeed * mIncline / 100.0f;

        // semicircles to micro degrees
        Integer in = mesg.getPositionLat();
        if(in!= null) {
            // 2^30 semicircles (1073741824) divided by 11.930464711111112 gives 90000000.
            mLat= (int)((double)in / 11.930464711111112);
        }
        in = mesg.getPositionLong();
        if(in!= null) {
            mLon = (int)((double)in / 11.930464711111112);
        }

        Byte b = mesg.getTemperature();
        if(b!= null) {
            mTemp = b;
        } else {
            // Same value as BAD_TEMP.
            mTemp = -999.0f;
        }

        s = mesg.getLeftRightBalance();
        if(s!= null) {
            mPowerBalance = s;
        } else {
            mPowerBalance = 50;
        }

        in = mesg.getPower();
        if(in!= null) {
            mPower = in.shortValue();
        } else {
            mPower = 0;
        }
        mNewPowerMetric = -1; // 0xffffffff

        Float combinedPedalSmoothness = mesg.getCombinedPedalSmoothness();
        Float leftPedalSmoothness = mesg.getLeftPedalSmoothness();
        Float leftTorqueEffectiveness = mesg.getLeftTorqueEffectiveness();
        Float rightPedalSmoothness = mesg.getRightPedalSmoothness();
        Float rightTorqueEffectiveness = mesg.getRightTorqueEffectiveness();

        // 255 marks a missing value in each packed byte; present FIT percentages are divided by
        // 0.5 into half-percent units, so 75% becomes 150.
        int cps = 255;
        int lp = 255;
        int lt = 255;
        int rp = 255;
        int rt = 255;

        if(combinedPedalSmoothness!=null) {
            cps = (int) (combinedPedalSmoothness / 0.5f);
        }
        if(leftPedalSmoothness!=null) {
            lp = (int) (leftPedalSmoothness / 0.5f);
        }
        if(leftTorqueEffectiveness!=null) {
            lt = (int) (leftTorqueEffectiveness / 0.5f);
        }
        if(rightPedalSmoothness!=null) {
            rp = (int) (rightPedalSmoothness / 0.5f);
        }
        if(rightTorqueEffectiveness!=null) {
            rt = (int) (rightTorqueEffectiveness / 0.5f);
        }
        // Without a combined value, bytes 2 and 3 take left and right smoothness; with one, byte 3
        // becomes the 0xfe marker and byte 2 the combined value, so 30% gives 0xfe3c in the top
        // half.
        if (cps == 255) {
            mNewPowerMetric = (mNewPowerMetric & 0xffff) | (lp & 0xff) << 16 | (rp & 0xff) <<24;
        } else {
            mNewPowerMetric &= 0xffff;
            mNewPowerMetric |= 0xfe000000 | (cps & 0xff) << 16;
        }
        // The low two bytes are then rebuilt from the torque effectiveness values, replacing
        // whatever the branches left there.
        mNewPowerMetric &= 0xffff0000;
        mNewPowerMetric |= (lt & 0xff) | (rt & 0xff) << 8;

        in = mesg.getPower();
        if(in!= null) {
            mPower = in.shortValue();
        } else {
            mPower = 0;
        }

        f = mesg.getTotalHemoglobinConc();
        if(f!=null) {
            mHeCon = f;
        }

        f = mesg.getSaturatedHemoglobinPercent();
        if(f!=null) {
            mSatPercent = f;
        }

        s = mesg.getGpsAccuracy();
        if(s!= null) {
            mGpsAccuracy  = s;
        } else {
            mGpsAccuracy = 0;
        }
        // Cleared on every FIT import.
        mGpsSateliteCount = 0;

        Float[] fa;
        // active pedaling data
        fa = mesg.getLeftPowerPhase();
        if( fa!=null && (fa.length >= 2)) {
            // Degrees to 1/256 turns, so 90 becomes 64; a negative result is wrapped later by the
            // constructor's validateAngles.
            mLeftStartAngle = (short) (fa[0] *256 / 360);
            mLeftEndAngle = (short) (fa[1] *256 / 360);
        } else {
            mLeftStartAngle = 0;
            mLeftEndAngle = 0;
        }
        fa = mesg.getLeftPowerPhasePeak();
        if( fa!=null && (fa.length >= 2)) {
            mLeftStartPeakAngle = (short) (fa[0] *256 / 360);
            mLeftEndPeakAngle = (short) (fa[1] *256 / 360);
        } else {
            mLeftStartPeakAngle = 0;
            mLeftEndPeakAngle = 0;
        }
        fa = mesg.getRightPowerPhase();
        if( fa!=null && (fa.length >= 2)) {
            mRightStartAngle = (short) (fa[0] *256 / 360);
            mRightEndAngle = (short) (fa[1] *256 / 360);
        } else {
            mRightStartAngle = 0;
            mRightEndAngle = 0;
        }
        fa = mesg.getRightPowerPhasePeak();
        if( fa!=null && (fa.length >= 2)) {
            mRightStartPeakAngle = (short) (fa[0] *256 / 360);
            mRightEndPeakAngle = (short) (fa[1] *256 / 360);
        } else {
            mRightStartPeakAngle = 0;
            mRightEndPeakAngle = 0;
        }
        // Torque, barycenter and standing are cleared on FIT import; only the PCOs are read.
        mLeftTorque = 0;
        mRightTorque = 0 ;
        b = mesg.getLeftPco();
        if(b!=null) {
            mLeftPco = b;
        } else
        {
            mLeftPco = 0;
        }
        b = mesg.getRightPco();
        if(b!=null) {
            mRightPco = b;
        } else
        {
            mRightPco = 0;
        }
        mTorqueBarycenter = 0;
        mStanding = false;

        // Running Dynamics
        f = mesg.getVerticalOscillation();
        if(f!=null) {
            mVerticlOsc = f;
        } else
        {
            mVerticlOsc = 0.0f;
        }

        f = mesg.getStanceTime();
        if(f!=null) {
            // FIT stance time goes into mGroundContactTime, while FIT stance time percent, scaled
            // by 4, goes into mStanceTime.
            mGroundContactTime = (short) (1.0f *f);
        } else
        {
            mGroundContactTime = 0;
        }

        f = mesg.getStanceTimeBalance();
        if(f!=null) {
            mGroundContactBalance = (short)(32.0f *f);
        } else
        {
            mGroundContactBalance = 0;
        }

        f = mesg.getStanceTimePercent();
        if(f!=null) {
            mStanceTime = (short) (4.0f * f);
        } else
        {
            mStanceTime = 0;
        }

        f = mesg.getVerticalRatio();
        if(f!=null) {
            mVerticleRatio = (short) (32.0f * f);
        } else
        {
            mVerticleRatio = 0;
        }

        f = mesg.getStepLength();
        if(f!=null) {
            mStepLength = (short) (1.0f * f);
        } else
        {
            mStepLength = 0;
        }

        mWalking = false;
    }

    /**
     * Add RR data from a fit HRV message
     *
     * @param mesg
     *            the HrvMesg to use
     */
    public void addFitRr(HrvMesg mesg) {
        // Decodes through the shared sRrRec and stores its compressed form, replacing any R-R data
        // this record held.
        sRrRec.setFromFit(mesg);
        mRrCompressed = sRrRec.getCompressed();
    }

    public String toString() {
        return "ts:" + mTimeStamp + " dist:" + mDistance + " speed:" + mSpeed + " hr:" + mHr + " cad:" + mCadence + " power:" + mPower + " alt:" + mAltitude + " Inc:" + mIncline + " Rate:" + mClimbRate + " Lat:" + mLat + " Lon:" + mLon + " Temp:" + mTemp + " Pb:" + mPowerBalance + " NewPower:" + mNewPowerMetric + " HeCon:" + mHeCon + " SatPercent:" + mSatPercent + " Rr:" + mRrCompressed + " ShSus:" + mShiftSusRec
                    + " AirSpeed:" + mAirSpeed + " wBalance:" + mWbalance
                    + " mBatPercent:" + mBatPercent + " mGsmSigPercent:" + mGsmSigPercent
                    + " mRadarShort:" + mRadarShort
                    + " mGpsAccuracy:" + mGpsAccuracy + " mGpsSateliteCount:" + mGpsSateliteCount
                    + " mLeftStartAngle:" + mLeftStartAngle + " mLeftEndAngle:" + mLeftEndAngle + " mLeftStartPeakAngle:" + mLeftStartPeakAngle + " mLeftEndPeakAngle:" + mLeftEndPeakAngle
                    + " mRightStartAngle:" + mRightStartAngle + " mRightEndAngle:" + mRightEndAngle + " mRightStartPeakAngle:" + mRightStartPeakAngle + " mRightEndPeakAngle:" + mRightEndPeakAngle
                    + " mLeftTorque:" + mLeftTorque + " mRightTorque:" + mRightTorque + " mLeftPco:" + mLeftPco + " mRightPco:" + mRightPco + " mTorqueBarycenter:" + mTorqueBarycenter
                    + " mStanding:" + mStanding+ " mVerticlOsc:" + mVerticlOsc + " mGroundContactTime:" + mGroundContactTime
                    + " mGroundContactBalance:" + mGroundContactBalance + " mStanceTime:" + mStanceTime + " mVerticleRatio:" + mVerticleRatio + " mStepLength:" + mStepLength + " mWalking :" + mWalking
                    + " mStrydFp :" + mStrydFp + " mStrydAp :" + mStrydAp + " mStrydLss :" + mStrydLss + " mRadarDistance :" + mRadarDistance + " mRadarSpeed :" + mRadarSpeed
                    + " mVrLapTimeDiff :" + mVrLapTimeDiff + " mVrGlobalTimeDiff :" + mVrGlobalTimeDiff + " mLapNo :" + mLapNo
                    + " mCoreTemp :" + mCoreTemp + " mSkinTemp :" + mSkinTemp + " mCtQuality :" + mCtQuality
                    + " mTirePressure_0 :" + mTirePressure_0 + " mTirePressure_1 :" + mTirePressure_1
                    ;
    }

    /**
     * @return the mTimeStamp
     */
    public int getTimeStamp() {
        return mTimeStamp;
    }


    /**
     * @param aTsMs the mTimeStamp to set
     */
    public void setTimeStamp(int aTsMs) {
        mTimeStamp = aTsMs;
    }


    /**
     * @return the mDistance
     */
    public int getDistance() {
        return mDistance;
    }

    /**
     * @param aDistance the mDistance to set
     */
    public void setDistance(int aDistance) {
        mDistance = aDistance;
    }

    /**
     * @return the mSpeed
     */
    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float aSpeed) {
        mSpeed = aSpeed;
    }

    public float getAltitude() {
        return mAltitude;
    }

    public void setAltitude(float aAltitude) {
        mAltitude = aAltitude;
    }

    public short getHr() {
        return mHr;
    }

    /**
     * A byte widens with its sign, so a value above 127 passed as a byte arrives negative.
     */
    public void setHr(byte aHr) {
        mHr = aHr;
    }

    public void setHr(short aHr) {
        mHr = aHr;
    }


    /**
     * @return the cadence, 0 at or below 5 rpm
     */
    public short getCadence() {
        // Truncates toward zero, so 89.7 gives 89; 5.0 and below give 0.
        short r = 0;
        if (mCadence > 5.0f) {
            r = (short) mCadence;
        }
        return r;
    }

    /**
     * @return the cadence
     */
    public float getCadenceFloat() {
        return mCadence;
    }

    /**
     * A byte widens with its sign, so cadence above 127 passed as a byte arrives negative.
     */
    public void setCadence(byte aCadence) {
        mCadence = aCadence;
    }

    public void setCadence(short aCadence) {
        mCadence = aCadence;
    }
    public void setCadence(float aCadence) {
        mCadence = aCadence;
    }

    /**
     * @return the incline
     */
    public float getIncline() {
        return mIncline;
    }

    public float getInclineAngle() {
        // Turns percent grade into radians: 10% gives about 0.0997.
        return (float) Math.atan2(mIncline,100.0);
    }

    public void setIncline(float aIncline) {
        mIncline = aIncline;
    }

    /**
     * @return the mClimbRate
     */
    public float getClimbRate() {
        return mClimbRate;
    }

    /**
     * @param aClimbRate the mClimbRate to set
     */
    public void setClimbRate(float aClimbRate) {
        mClimbRate = aClimbRate;
    }

    /**
     * @return the mLat
     */
    public int getLat() {
        return mLat;
    }

    public void setLat(int aLat) {
        mLat = aLat;
    }

    /**
     * @return the mLon
     */
    public int getLon() {
        return mLon;
    }

    public void setLon(int aLon) {
        mLon = aLon;
    }

    /**
     * @return the power
     */
    public short getPower() {
        return mPower;
    }

    public void setPower(short aPower) {
        mPower = aPower;
    }


    /**
     * @return the temp
     */
    public float getTemp() {
        return mTemp;
    }

    /**
     * @return the temp for plotting so no no sensor data equivalent.
     */
    public float getPlotTemp() {
        // Any reading above -999 is returned as is; BAD_TEMP gives 15.
        float r = 15.0f;
        if (mTemp > -999.0f) {
            r = mTemp;
        }
        return r;
    }

    public void setTemp(float aTemp) {
        mTemp = aTemp;
    }

    /**
     * @return the mHeCon
     */
    public float getHeCon() {
        return mHeCon;
    }

    public void setHeCon(float aHeCon) {
        mHeCon = aHeCon;
    }

    /**
     * @return the mSatPercent
     */
    public float getSatPercent() {
        return mSatPercent;
    }

    public void setSatPercent(float aSatPercent) {
        mSatPercent = aSatPercent;
    }

    /**
     * @return the mPowerBalance
     */
    public short getPb() {
        // Examples: raw 0xff gives 50; raw 0xB0 (flag plus 48) gives 100 - 48 = 52; raw 45 gives
        // 45; a flagged value whose result drops below 0 also gives 50.
        short r = 50;
        short pb = mPowerBalance;
        if ((pb & 0xff) == 0xff) {
            // no balance data
        } else if ((pb & 0x80)==0x80) {
            // power phase data
            pb = (short) (100 - (pb & 0x7f));
            r = pb;
        } else {
            // balance data
            r=pb;
        }
        if (r<0) {
            r = 50;
        }
        return r;
    }

    /**
     * @return the raw mPowerBalance i.e. could also be 0x80 power phase or 255 for no data
     */
    public short getPbRaw() {
        return mPowerBalance;
    }

    public void setPb(short aPb) {
        mPowerBalance = aPb;
    }

    /**
     * @return the raw mNewPowerMetric
     */
    public int getRawNewPowerMetric() {
        return mNewPowerMetric;
    }

    /**
     * @return the left Torque Effectiveness
     */
    public float getLeftTorqueEffectiveness() {
        // Half-percent units: 150 gives 75.0, while 254 and 255 give -1.
        int n = mNewPowerMetric & 0xff;
        float r = -1;
        if (n < 254) {
            r = n/2.0f;
        }
        return r;
    }

    /**
     * @return the right Torque Effectiveness
     */
    public float getRightTorqueEffectiveness() {
        int n = (mNewPowerMetric>>8) & 0xff;
        float r = -1;
        if (n < 254) {
            r = n/2.0f;
        }
        return r;
    }

    /**
     * @return the Combined Pedaling Smoothness, -1 if the pedals report separately or there is no data.
     */
    public float getCombinedPedalSmoothness() {
        float r = -1;
        int n1 = (mNewPowerMetric>>16) & 0xff;
        // Byte 3 equal to 254 marks byte 2 as combined smoothness; 60 there gives 30.0.
        if ((n1 != 255) && (((mNewPowerMetric>>24) & 0xff) == 254)) {
            r = n1/2.0f;
        }
        return r;
    }

    /**
     * @return the Left Pedaling Smoothness, -1 if only combined or no data.
     */
    public float getLeftPedalSmoothness() {
        float r = -1;
        int n1 = (mNewPowerMetric>>16) & 0xff;
        // Byte 2 counts as left smoothness only when byte 3 is not the combined marker.
        if ((n1 != 255) && (((mNewPowerMetric>>24) & 0xff) != 254)) {
            r = n1 / 2.0f;
        }
        return r;
    }

    /**
     * @return the Right Pedaling Smoothness, -1 if only combined or no data.
     */
    public float getRightPedalSmoothness() {
        float r = -1;
        int n = (mNewPowerMetric >>24) & 0xff;
        // Byte 3 is right smoothness unless it is 254 (combined marker) or 255 (no data).
        if ((n != 255) && (n != 254)) {
            r = n / 2.0f;
        }
        return r;
    }

    /**
     * @return the temp adjusted for the user's units settings.
     */
    public float getTempInUnits() {
        // Builds a fresh helper per call rather than reusing the static one that getSeries uses.
        TemperatureHelper tempObj = new TemperatureHelper(mTemp);
        return tempObj.getTempInUnits();
    }

    /**
     * @return the distance adjusted for the user's units settings.
     */
    public float getDistanceInUnits() {
        DistanceHelper distObj = new DistanceHelper(mDistance);
        return distObj.getDistanceInUnits();
    }

    /**
     * @return the speed adjusted for the user's units settings.
     */
    public float getSpeedInUnits() {
        SpeedHelper speedObj = new SpeedHelper(mSpeed);
        return speedObj.getSpeedInUnits();
    }

    /**
     * @return the altitude adjusted for the user's units settings.
     */
    public float getAltitudeInUnits() {
        AltitudeHelper altObj = new AltitudeHelper(mAltitude);
        return altObj.getAltitudeInUnits();
    }

    /**
     * @return the climb rate adjusted for the users units settings
     */
    public float getClimbRateInUnits() {
        ClimbRateHelper rateObj = new ClimbRateHelper(mClimbRate);
        return rateObj.getClimbRateInUnits();
    }

    /**
     * @return the raw susp and shift record
     */
    public int getSusShiftRec() {
        return mShiftSusRec;
    }

    /**
     * @return the 7 bit fork damping setting.
     */
    public int getForkDamping() {
        // With mShiftSusRec at -1 (no data) these getters return all-ones fields: 127 for damping
        // and 1 for auto.
        return mShiftSusRec & 0x7f;
    }

    /**
     * @return the 1 bit fork auto setting.
     */
    public int getForkAuto() {
        return (mShiftSusRec >> 7) &0x1;
    }

    /**
     * @return the 7 bit shock damping setting.
     */
    public int getShockDamping() {
        return (mShiftSusRec >> 8) & 0x7f;
    }

    /**
     * @return the 1 bit shock auto setting.
     */
    public int getShockAuto() {
        return (mShiftSusRec >> 15) &0x1;
    }

    /**
     * @param aDamping the fork Damping to set
     */
    public void setForkDamping(int aDamping) {
        // Each setter clears only its own bit field and masks the input, so extra high bits are
        // lost, e.g. a damping of 130 stores 2.
        mShiftSusRec = (mShiftSusRec & ~0x7f) | (aDamping & 0x7f);
    }

    /**
     * @param aAuto the fork Auto setting to set
     */
    public void setForkAuto(int aAuto) {
        mShiftSusRec = (mShiftSusRec & ~0x80) | ((aAuto&0x1) << 7);
    }

    /**
     * @param aDamping the shock Damping to set
     */
    public void setShockDamping(int aDamping) {
        mShiftSusRec = (mShiftSusRec & ~0x7f00) | ((aDamping & 0x7f) << 8);
    }

    /**
     * @param aAuto the shock Auto setting to set
     */
    public void setShockAuto(int aAuto) {
        mShiftSusRec = (mShiftSusRec & ~0x8000) | ((aAuto&0x1) << 15);
    }
    /**
     * @return is some gear info. available.
     */
    public boolean isGearAvalible() {
        // Gear data counts as present unless the whole third byte (bits 16-23) is 0xff, as it is
        // after reset.
        return ((mShiftSusRec >> 16) & 0xff)  != 0xff;
    }

    /**
     * @return the rear getRearGear
     */
    public int getRearGear() {
        return (mShiftSusRec >> 16) & 0x1f;
    }

    /**
     * @return the getFrontGear
     */
    public int getFrontGear() {
        return (mShiftSusRec >> 21) & 0x7;
    }

    /**
     * @return the getCombinedGear
     */
    public int getCombinedGear() {
        // Gears are 0-based, so rear 4 and front 1 give 5 * 2 = 10.
        return (getRearGear()+1)*(getFrontGear()+1);
    }

    /**
     * @param high side gear.
     * @param low side gear.
     * set the gears
     */
    public void setGears(int high,int low) {
        // high lands in bits 21-23 (the front field) and low in bits 16-20 (the rear field);
        // setGears(1, 4) stores 0x24 in the third byte.
        int temp = ((high << 5) | low) & 0xff;
        mShiftSusRec = (mShiftSusRec & ~0xff0000) | (temp << 16);
    }

    /**
     * @param gear the rear gear
     */
    public void setRearGear(int gear) {
        mShiftSusRec = (mShiftSusRec & ~0x1f0000) | ((gear & 0x1f) << 16);
    }

    /**
     * @param gear the front gear
     */
    public void setFrontGear(int gear) {
        mShiftSusRec = (mShiftSusRec & ~0xe00000) | ((gear & 0x7) << 21);
    }

    /**
     * get rr intervals compressed into one long for efficient plot storage.
     */
    public long getRrCompressed() {
        return mRrCompressed;
    }

    /**
     * get wind speed
     */
    public float getWindSpeed() {
        // Ground speed minus air speed.
        return mSpeed - mAirSpeed;
    }

    /**
     * get air speed
     */
    public float getAirSpeed() {
        return mAirSpeed;
    }

    /**
     * get wind Speed in the user shown units
     */
    public float getWindSpeedInUnits() {
        SpeedHelper windObj = new SpeedHelper(mSpeed-mAirSpeed);
        return windObj.getSpeedInUnits();
    }

    /**
     * get air Speed in the user shown units
     */
    public float getAirSpeedInUnits() {
        SpeedHelper airObj = new SpeedHelper(mAirSpeed);
        return airObj.getSpeedInUnits();
    }
    /**
     * get Wbalance
     */
    public int getWbalance() {
        return mWbalance;
    }
    /**
     * set air Speed
     */
    public void setAirSpeed(float aSpeed) {
        mAirSpeed = aSpeed;
    }
    /**
     * set Wbalance
     */
    public void  setWbalance(int aWbalance) {
        mWbalance = aWbalance;
    }

    /**
     * @return Battery percentage remaining.
     */
    public byte getBatPercent() {
        return mBatPercent;
    }

    /**
     * @return Network signal strength percentage.
     */
    public byte getGsmSigPercent() {
        return mGsmSigPercent;
    }

    /**
     * @return gps accuracy as distance.
     */
    public short getGpsAccuracy() {
        return mGpsAccuracy;
    }

    /**
     * @return gps satellite count.
     */
    public byte getGpsSatelliteCount() {
        return mGpsSateliteCount;
    }

    /**
     * @return radar raw nibble short for count, distance and speed
     */
    public short getRadarShort() {
        return mRadarShort;
    }

    /**
     * @return radar threat count
     */
    public int getRadarThreatCount() {
        // Bits 0-3 of mRadarShort, 0 to 15.
        return mRadarShort & 0xf;
    }

    /**
     * @return radar threat distance for the given threat index
     */
    public int getRadarThreatDistance(int aOff) {
        // Byte aOff of mRadarDistance, aOff from 0 to 7.
        return (int) ((mRadarDistance >> (aOff*8)) & 0xff);
    }

    /**
     * @return radar threat speed for the given threat index in kph
     */
    public float getRadarThreatSpeed(int aOff) {
        // Nibble aOff of mRadarSpeed times 3.04, so the largest speed is 15 * 3.04 = 45.6 kph.
        return ((mRadarSpeed >> (aOff*4)) & 0xf) * 3.04f;
    }

    /**
     * set radar threat distance for the given threat index
     */
    public void setRadarThreatDistance(int aOff,int aDist) {
        // Clears byte aOff before OR-ing in the new distance; the long shifts let offsets 4 to 7
        // reach the upper half.
        mRadarDistance = (mRadarDistance & ~(0xffL << (aOff*8))) | ((long) (aDist & 0xff) << (aOff*8));
    }

    /**
     * set radar threat speed for the given threat index in kph
     */
    public void setRadarThreatSpeed(int aOff,float aSpeed) {
        // Truncates to 3.04 kph steps, so 10 kph stores 3 and reads back as 9.12.
        mRadarSpeed = (mRadarSpeed & ~(0xf << (aOff*4))) | ((((int) (aSpeed/3.04f)) & 0xf) << (aOff*4));
    }

    /**
     * @return radar threat speed for the given threat index in the user selected speed units.
     */
    public float getRadarThreatSpeedInUnits(int aOff) {
        // Converts the kph value through a new SpeedHelper.
        SpeedHelper speedObj = new SpeedHelper(getRadarThreatSpeed(aOff));
        return speedObj.getSpeedInUnits();
    }

    /**
     * set the raw radar short, speed in kph.
     */
    public void setRadarShort(int aNumThreats, int aNearDistance, float aNearSpeed) {
        // Count in bits 0-3, distance in 4-11, speed step in 12-15; a speed step of 8 or more sets
        // the short's sign bit.
        mRadarShort = (short) ((aNumThreats & 0xf) | ((aNearDistance & 0xff) << 4) | ((((int) (aNearSpeed/3.04f)) & 0xf) << 12));
    }

    /**
     * @return left start Angle in degs.
     */
    public  float getLeftStartAngle() {
        // 1/256 turns to degrees: 64 gives 90.0.
        return (mLeftStartAngle*360.0f)/256.0f;
    }

    /**
     * @return left end Angle in degs.
     */
    public  float getLeftEndAngle() {
        return (mLeftEndAngle*360.0f)/256.0f;
    }

    /**
     * @return left start peak power angle in degs.
     */
    public  float getLeftStartPeakAngle() {
        return (mLeftStartPeakAngle*360.0f)/256.0f;
    }

    /**
     * @return left end peak power angle in degs.
     */
    public  float getLeftEndPeakAngle() {
        return (mLeftEndPeakAngle*360.0f)/256.0f;
    }

    /**
     * @return right start Angle in degs.
     */
    public  float getRightStartAngle() {
        return (mRightStartAngle*360.0f)/256.0f;
    }

    /**
     * @return right end Angle in degs.
     */
    public  float getRightEndAngle() {
        return (mRightEndAngle*360.0f)/256.0f;
    }

    /**
     * @return right start peak power angle in degs.
     */
    public  float getRightStartPeakAngle() {
        return (mRightStartPeakAngle*360.0f)/256.0f;
    }

    /**
     * @return right end peak power angle in degs.
     */
    public  float getRightEndPeakAngle() {
        return (mRightEndPeakAngle*360.0f)/256.0f;
    }

    /**
     * @return left pedal torque in Nm.
     */
    public  float getLeftTorque() {
        // Read as unsigned 16 bits in 1/32 Nm: 320 gives 10.0, and a stored -1 gives about
        // 2047.97.
        return (mLeftTorque & 0xffff)/32.0f;
    }

    /**
     * @return right pedal torque in Nm.
     */
    public  float getRightTorque() {
        return (mRightTorque & 0xffff)/32.0f;
    }

    /**
     * @return left pco in mm.
     */
    public  byte getLeftPco() {
        return mLeftPco;
    }

    /**
     * @return right pco in mm.
     */
    public  byte getRightPco() {
        return mRightPco;
    }

    /**
     * @return Torque Barycenter in degs.
     */
    public  float getTorqueBarycenter() {
        // 1/512 turns to degrees: 256 gives 180.0.
        return (mTorqueBarycenter*360.0f)/512.0f;
    }

    /**
     * @return Standing 1 or 0.
     */
    public  byte getStanding() {
        return (byte) (mStanding?1:0);
    }

    /**
     * @return getVerticlOsc.
     */
    public float getVerticlOsc() {
        return mVerticlOsc;
    }

    /**
     * @return Ground Contact Time
     */
    public short getGroundContactTime() {
        return mGroundContactTime;
    }

    /**
     * @return Ground Contact Time Balance
     */
    public float getGroundContactBalance() {
        // Undoes the times-32 scaling: 1600 gives 50.0.
        return  mGroundContactBalance / 32.0f;
    }

    /**
     * @return Stance Time in ms
     */
    public float getStanceTime() {
        // Undoes the times-4 scaling: 400 gives 100.0.
        return mStanceTime / 4.0f;
    }

    /**
     * @return Vertical Ratio in percent
     */
    public float getVerticleRatio() {
        return mVerticleRatio / 32.0f;
    }

    /**
     * @return Step Length in mm
     */
    public float getStepLength() {
        return mStepLength;
    }

    /**
     * @return Walking 1 or 0.
     */
    public  byte getWalking() {
        return (byte) (mWalking?1:0);
    }

    /**
     * @return stryd Feet Pressure
     */
    public short getStrydFp() {
        return mStrydFp;
    }

    /**
     * @return stryd Air Pressure
     */
    public short getStrydAp() {
        return mStrydAp;
    }

    /**
     * @return stryd Leg Spring Stiffness
     */
    public float getStrydLss() {
        // Eighths: 80 gives 10.0.
        return mStrydLss / 8.0f;
    }


    /**
     * @return getCoreTemp for plotting
     */
    public float getPlotCoreTemp() {
        float r = 15.0f;
        if (mCoreTemp > -999.0f) {
            r = mCoreTemp;
        }
        return r;
    }

    /**
     * @return skin temp for plotting
     */
    public float getPlotSkinTemp() {
        float r = 15.0f;
        if (mSkinTemp > -999.0f) {
            r = mSkinTemp;
        }
        return r;
    }

    /**
     * @return getFitMesg for writing fit file
     */
    public HrvMesg getFitMesg() {
        // Reloads the shared sRrRec from this record before building the message.
        sRrRec.setFromCompressed(mRrCompressed);
        return sRrRec.getFitMesg();
    }

    /**
     * Reset all the R-R Patching Logic
     */
    public static void resetRrPatching() {
        // Allocates the ring and zeroes indices, offsets and counters; it has to run before the
        // first insertRrPatching.
        sRRs = new float[16];
        for (int i=0 ; i < 16 ; i++) {
            sRRs[i] = 0.0f;
        }
        sRrIn = 0;
        sRrOut = 0;
        sRrCount = 0;
        sInRrOffset = 0.0f;
        sOutRrOffset = 0.0f;

        sErrorCount = 0;
        sRecordCount = 0;
    }

    /**
     * add R-R values into our patching buffer
     *
     * @param aCompressedRr the compressed R-R intervals
     * @param aRecordingTs the recording interval to move the offset on by
     */
    public static void insertRrPatching(long aCompressedRr,int aRecordingTs) {
        // Decodes into the shared sRrRec, so anything held there before is replaced.
        sRrRec.setFromCompressed(aCompressedRr);

        for (int i=0 ; i<sRrRec.mCount ; i++) {
            // An interval that would leave the input offset below -1 is replaced by the amount
            // that brings the offset back to 0. Example: offset -1500 with interval 400 sums to
            // -1100, so 1500 is buffered and the offset resets to 0; otherwise the interval is
            // buffered unchanged and added to the offset.
            float r = sRrRec.mRr[i];
            // RR offset can't go -ve.
            if ((sInRrOffset + sRrRec.mRr[i])<-1.0f) {
                // Error R-R would go -ve.
                if (sErrorCount<100 || (sInRrOffset + sRrRec.mRr[i])<10.0f) {
                    Logger.trace("insertRrPatching record {} sRrOffset :{} mRr[{}] :{}", sRecordCount, sInRrOffset, i, sRrRec.mRr[i]);
                }
                sErrorCount++;
                r = -sInRrOffset;
                sInRrOffset = 0;
            } else {
                sInRrOffset += r;
            }
            sRrCount++;
            sRRs[sRrIn] = r;
            // Move in point on.
            sRrIn = ((sRrIn+1) & 0xf);
        }

        // After buffering, one recording interval of time is charged against the offset, e.g.
        // intervals 800 and 810 with 1000 move it from 0 to 610.
        sInRrOffset -= aRecordingTs;
        sRecordCount++;
    }

    /**
     * Take out the buffered R-R values that fall within the recording interval
     *
     * @param aRecordingTs the recording interval
     *
     * @return HrvMesg up to the timestamp
     */
    public static HrvMesg getRrPatchedFitMesg(int aRecordingTs) {

        // Each call starts an empty message.
        sRrRec.clear();
        // loop over the count buffered at the start
        int count = sRrCount;
        // Takes intervals while their running end stays below the recording interval plus 1; with
        // more than two left it logs and stops, and with two or fewer the same entry is tested
        // again and fails, so nothing more is taken.
        for (int i=0 ; i<count ; i++) {
            if ((sOutRrOffset+sRRs[sRrOut]) < (aRecordingTs+1.0f)) {
                sRrRec.insert(sRRs[sRrOut]);
                sOutRrOffset += sRRs[sRrOut];
                sRrOut = ((sRrOut+1) & 0xf);
                sRrCount--;
            } else if (sRrCount>2) {
                Logger.trace("bad count :{} off :{} + sRRs[sRrOut] :{}  > to :{}", sRrCount, sOutRrOffset, sRRs[sRrOut], aRecordingTs);
                break;
            }
        }

        // Carries the remainder to the next call. Example: from 0 with 800 and 810 buffered and
        // aRecordingTs 1000, only 800 is taken (800 + 810 is not below 1001), leaving -200; next
        // time 810 fits since -200 + 810 = 610.
        sOutRrOffset -= aRecordingTs;

        return sRrRec.getFitMesg();
    }

    /**
     * @return string version of mRrCompressed
     */
    public String getRrString() {
        sRrRec.setFromCompressed(mRrCompressed);
        return sRrRec.getString();
    }

    /**
     * @return csv string version of mRrCompressed
     */
    public String getRrCsvString() {
        sRrRec.setFromCompressed(mRrCompressed);
        return sRrRec.getCsvString();
    }
	
	/**
	 * Calculates the current gearing ratio.
	 * @return mSpeed * 60 divided by mCadence, or 0 when mCadence is 5 or less.
	 */
	public float getGearing() {
		if (mCadence>5) {
			// Speed 10 and cadence 90 give 600 / 90, about 6.67.
			return (mSpeed*60)/mCadence;
		}
		return 0.0f;
	}

	/**
	 * Test for Cycling Dynamics data from an ANT im,port.
	 * @return true is any of the CD fields are not 0
	 */
	public boolean gotCyclingDynamics() {
		// Uses | rather than ||, so every test runs; any non-zero field or standing counts.
		return (mLeftStartAngle!=0) |
				(mLeftEndAngle!=0) |
				(mLeftStartPeakAngle!=0) |
				(mLeftEndPeakAngle!=0) |
				(mRightStartAngle!=0) |
				(mRightEndAngle!=0) |
				(mRightStartPeakAngle!=0) |
				(mRightEndPeakAngle!=0) |
				(mLeftTorque!=0) |
				(mRightTorque!=0) |
				(mLeftPco!=0) |
				(mRightPco!=0) |
				(mTorqueBarycenter!=0) |
				mStanding
				;
	}

	/**
	 * Test for Power Phase data from an ANT im,port.
	 * @return true is any of the Power phase fields are not 0
	 */
	public boolean gotPowerPhase() {
		return (mLeftStartAngle!=0) |
				(mLeftEndAngle!=0) |
				(mLeftStartPeakAngle!=0) |
				(mLeftEndPeakAngle!=0) |
				(mRightStartAngle!=0) |
				(mRightEndAngle!=0) |
				(mRightStartPeakAngle!=0) |
				(mRightEndPeakAngle!=0)
				;
	}

	/**
	 * Test for Pedal Center Offset data from an ANT im,port.
	 * @return true is either PCO field are not 0
	 */
	public boolean gotPedalCenterOffset() {
		return (mLeftPco!=0) |
				(mRightPco!=0)
				;
	}

	/**
	 * Test for Rider position data from an ANT im,port.
	 * @return true is field set
	 */
	public boolean gotRiderPosition() {
		return mStanding;
	}

	/**
	 * Test for Torque Barycenter data from an ANT im,port.
	 * @return true is field not 0
	 */
	public boolean gotTorqueBarycenter() {
		return (mTorqueBarycenter!=0);
	}

	/**
	 * Test for running Dynamics data from an ANT running dynamics pod im,port.
	 * @return true if any running fields are not 0
	 */
	public boolean gotRunningDynamics() {
		return (mVerticlOsc!=0) |
				(mGroundContactTime!=0) |
				(mGroundContactBalance!=0) |
				(mStanceTime!=0) |
				(mVerticleRatio!=0) |
				(mStepLength!=0) |
				mWalking
				;
	}

    /**
     * Test for Stryd Dynamics data from a .fit im,port.
     * @return true if any stryd fields are not 0
     */
    public boolean gotStryd() {
    	return (mStrydFp!=0) |
    			(mStrydAp!=0) |
    			(mStrydLss!=0)
    			;
    }

    /**
     * Test for core temp data from a .fit im,port.
     * @return true if any core temp fields are not 0 and not -999
     */
    public boolean gotCoreTemp() {
    	// Both 0 and -999 count as no reading.
    	return ((mCoreTemp!=0.0f) && (mCoreTemp!=-999.0f)) |
    			((mSkinTemp!=0.0f) && (mSkinTemp!=-999.0f))
    			;
    }

    /**
     * Test for tire pressure data.
     * @return true if any tire pressure fields are not 0
     */
    public boolean gotTirePressure() {
    	return (mTirePressure_0!=0.0f) |
    			(mTirePressure_1!=0.0f)
    			;
    }

	/**
	 * Adds the values of the members of new_rec to the same value in this
	 * instance and divides by 2 as part of merging two records into a single
	 * record.
	 *
	 * @param new_rec
	 *            to merge with this record.
	 */
	public void merge(RecordItem new_rec) {
		// Integer fields average with truncating division, so 3 and 6 give 4.
		mTimeStamp = (mTimeStamp + new_rec.mTimeStamp) / 2;
		mDistance = (mDistance + new_rec.mDistance) / 2;
		mSpeed = (mSpeed + new_rec.mSpeed) / 2.0f;
		mAltitude = (mAltitude + new_rec.mAltitude) / 2.0f;
		mHr = (short) ((mHr + new_rec.mHr) / 2);
		mCadence = (mCadence + new_rec.mCadence) / 2.0f;
		mPower = (short) ((mPower + new_rec.mPower) / 2);
		mIncline = (mIncline + new_rec.mIncline) / 2.0f;
		mClimbRate = (mClimbRate + new_rec.mClimbRate) / 2.0f;
		mLat = (mLat + new_rec.mLat) / 2;
		mLon = (mLon + new_rec.mLon) / 2;

		// A missing temperature never enters the average: if only the merged-in record has one it
		// is taken, and if only this one does it is kept.
		if ((mTemp > -999.0f) && (new_rec.mTemp > -999.0f)) {
			mTemp = (mTemp + new_rec.mTemp) / 2.0f;
		} else if (new_rec.mTemp > -999.0f) {
			mTemp = new_rec.mTemp;
		}

		// Averages the decoded balances and stores the result as a plain raw value.
		setPb((short) ((getPb() + new_rec.getPb()) / 2));
		// When only this record has metrics they are kept; when only new_rec has them they are
		// taken.
		if ((mNewPowerMetric != -1) && (new_rec.mNewPowerMetric != -1)) {
			// average each packed byte, values 0xfe and above are kept as they are
			int l_npm = 0;
            // Example: bytes 150 and 160 give 155; if either byte is 0xfe or more, this record's
            // byte stays, so 60 stays 60 when the other is 0xff.
            int mask = 0xff;
            int a,b;
            for (int i = 0; i < 4; i++) {
            	a = (mNewPowerMetric>>(i*8)) & mask;
            	b = (new_rec.mNewPowerMetric>>(i*8)) & mask;
            	if ((a<0xfe)&&(b<0xfe)) {
            		a = (a+b)/2;
            	}
            	l_npm |= a<<(i*8);
            }
            mNewPowerMetric = l_npm;
		} else if (new_rec.mNewPowerMetric != -1) {
			mNewPowerMetric = new_rec.mNewPowerMetric;
		}
		mHeCon = (mHeCon + new_rec.mHeCon) / 2.0f;
		mSatPercent = (mSatPercent + new_rec.mSatPercent) / 2.0f;

		// Suspension fields average only when both records have data; otherwise new_rec's value is
		// taken if it has one, and this record's is kept if only it has one.
		if ((mShiftSusRec != -1) && (new_rec.mShiftSusRec != -1)) {
			setForkDamping((getForkDamping() + new_rec.getForkDamping()) / 2);
			setForkAuto((getForkAuto() + new_rec.getForkAuto()) / 2);
			setShockDamping((getShockDamping() + new_rec.getShockDamping()) / 2);
			setShockAuto((getShockAuto() + new_rec.getShockAuto()) / 2);
			// Gears average only when both carry gear data, e.g. rear 3 and 6 give 4.
			if (isGearAvalible() && new_rec.isGearAvalible()) {
				setRearGear((getRearGear() + new_rec.getRearGear()) / 2);
				setFrontGear((getFrontGear() + new_rec.getFrontGear()) / 2);
			}
		} else if (new_rec.mShiftSusRec != -1) {
			mShiftSusRec = new_rec.mShiftSusRec;
		}

		mAirSpeed = (mAirSpeed + new_rec.mAirSpeed) / 2.0f;
		mWbalance = (mWbalance + new_rec.mWbalance) / 2;
		mBatPercent = (byte) ((mBatPercent + new_rec.mBatPercent) / 2);
		mGsmSigPercent = (byte) ((mGsmSigPercent + new_rec.mGsmSigPercent) / 2);

		// Radar values average only when both records have non-zero data; otherwise this record's
		// values stay.
		if ((mRadarShort != 0) && (new_rec.mRadarShort != 0)) {
			setRadarShort((getRadarThreatCount() + new_rec.getRadarThreatCount()) / 2,
					(getRadarThreatDistance(0) + new_rec.getRadarThreatDistance(0)) / 2,
					(getRadarThreatSpeed(0) + new_rec.getRadarThreatSpeed(0)) / 2.0f);
		}
		if ((mRadarDistance != 0) && (new_rec.mRadarDistance != 0)) {
			for (int index=0;index<8;index++) {
				setRadarThreatDistance(index,
					(getRadarThreatDistance(index) + new_rec.getRadarThreatDistance(index)) / 2);
			}
		}
		if ((mRadarSpeed != 0) && (new_rec.mRadarSpeed != 0)) {
			for (int index=0;index<8;index++) {
				setRadarThreatSpeed(index,
					(getRadarThreatSpeed(index) + new_rec.getRadarThreatSpeed(index)) / 2.0f);
			}
		}

		mGpsAccuracy = (short) ((mGpsAccuracy + new_rec.mGpsAccuracy) / 2);
		mGpsSateliteCount = (byte) ((mGpsSateliteCount + new_rec.mGpsSateliteCount) / 2);
		mLeftStartAngle = (short) ((mLeftStartAngle + new_rec.mLeftStartAngle) / 2);
		mLeftEndAngle = (short) ((mLeftEndAngle + new_rec.mLeftEndAngle) / 2);
		mLeftStartPeakAngle = (short) ((mLeftStartPeakAngle + new_rec.mLeftStartPeakAngle) / 2);
		mLeftEndPeakAngle = (short) ((mLeftEndPeakAngle + new_rec.mLeftEndPeakAngle) / 2);
		mRightStartAngle = (short) ((mRightStartAngle + new_rec.mRightStartAngle) / 2);
		mRightEndAngle = (short) ((mRightEndAngle + new_rec.mRightEndAngle) / 2);
		mRightStartPeakAngle = (short) ((mRightStartPeakAngle + new_rec.mRightStartPeakAngle) / 2);
		mRightEndPeakAngle = (short) ((mRightEndPeakAngle + new_rec.mRightEndPeakAngle) / 2);
		mLeftTorque = (short) ((mLeftTorque + new_rec.mLeftTorque) / 2);
		mRightTorque = (short) ((mRightTorque + new_rec.mRightTorque) / 2);
		mLeftPco = (byte) ((mLeftPco + new_rec.mLeftPco) / 2);
		mRightPco = (byte) ((mRightPco + new_rec.mRightPco) / 2);
		mTorqueBarycenter = (short) ((mTorqueBarycenter + new_rec.mTorqueBarycenter) / 2);
		// Standing and walking are set if either record has them.
		mStanding |= new_rec.mStanding;

		mVerticlOsc = (mVerticlOsc + new_rec.mVerticlOsc) / 2.0f;
		mGroundContactTime = (short) ((mGroundContactTime + new_rec.mGroundContactTime) / 2);
		mGroundContactBalance = (short) ((mGroundContactBalance + new_rec.mGroundContactBalance) / 2);
		mStanceTime = (short) ((mStanceTime + new_rec.mStanceTime) / 2);
		mVerticleRatio = (short) ((mVerticleRatio + new_rec.mVerticleRatio) / 2);
		mStepLength = (short) ((mStepLength + new_rec.mStepLength) / 2);
		mWalking |= new_rec.mWalking;

		mStrydFp = (short) ((mStrydFp + new_rec.mStrydFp) / 2);
		mStrydAp = (short) ((mStrydAp + new_rec.mStrydAp) / 2);
		mStrydLss = (short) ((mStrydLss + new_rec.mStrydLss) / 2);
		
		mVrLapTimeDiff = ((mVrLapTimeDiff + new_rec.mVrLapTimeDiff) / 2);
		mVrGlobalTimeDiff = ((mVrGlobalTimeDiff + new_rec.mVrGlobalTimeDiff) / 2);
		// Lap number and core-temperature quality come from new_rec without averaging.
		mLapNo = new_rec.mLapNo;
		
        if ((mCoreTemp > -999.0f) && (new_rec.mCoreTemp > -999.0f)) {
        	mCoreTemp = (mCoreTemp + new_rec.mCoreTemp) / 2.0f;
        } else if (new_rec.mCoreTemp > -999.0f) {
        	mCoreTemp = new_rec.mCoreTemp;
        }
        if ((mSkinTemp > -999.0f) && (new_rec.mSkinTemp > -999.0f)) {
        	mSkinTemp = (mSkinTemp + new_rec.mSkinTemp) / 2.0f;
        } else if (new_rec.mSkinTemp > -999.0f) {
        	mSkinTemp = new_rec.mSkinTemp;
        }
        mCtQuality = new_rec.mCtQuality;

		mTirePressure_0 = (mTirePressure_0 + new_rec.mTirePressure_0) / 2.0f;
		mTirePressure_1 = (mTirePressure_1 + new_rec.mTirePressure_1) / 2.0f;
	}
	
    /**
     * @return a data stream used for y plot values.
     */
    public Number getSeries(TripXYSource.TripPlotSeries pEnum) {
        // Returns one plot y value per series: series with units go through the shared static
        // helpers and the rest come straight from the getters. A series not listed throws
        // IllegalArgumentException.
        switch(pEnum) {
        	case SPEED:
    			sSpeedHelper.setSpeed(getSpeed());
    			return sSpeedHelper.getMinPaceOrSpeedInUnits(sPaceNotSpeed);
        	case RPM:
        		// Cadence at or below 5 plots as 0.
        		return getCadence();
            case HR:
    			sHeartRateHelper.setRate(getHr());
    			return sHeartRateHelper.getRateInUnits();
        	case POWER:
    			sPowerHelper.setPower(getPower());
    			return sPowerHelper.getPowerInUnits();
        	case ALTITUDE:
    			sAltitudeHelper.setAltitude(getAltitude());
    			return sAltitudeHelper.getAltitudeInUnits();
        	case RATE:
    			sClimbRateHelper.setClimbRate(getClimbRate());
    			return sClimbRateHelper.getClimbRateInUnits();
        	case INCLINE:
        		return getIncline();
        	case TEMP:
    			// A missing temperature plots as 15 before unit conversion.
    			sTemperatureHelper.setTemp(getPlotTemp());
    			return sTemperatureHelper.getTempInUnits();
        	case WBAL:
    			sWbalanceHelper.setWbal(getWbalance());
				return sWbalanceHelper.getValueInUnits(-1);
        	case AIR_SP:
    			sSpeedHelper.setSpeed(getAirSpeed());
    			return sSpeedHelper.getSpeedInUnits();
        	case WIND_SP:
    			sSpeedHelper.setSpeed(getWindSpeed());
    			return sSpeedHelper.getSpeedInUnits();
        	case HE_CON:
    			sHcHelper.setHc(getHeCon());
    			return sHcHelper.getHcInUnits();
        	case SAT_PER:
        		return getSatPercent();
        	case POWER_BAL:
        		return getPb();
        	case L_TORQ_EFF:
        		return getLeftTorqueEffectiveness();
        	case R_TORQ_EFF:
        		return getRightTorqueEffectiveness();
        	case COM_PED_SMOOTH:
        		return getCombinedPedalSmoothness();
        	case L_PED_SMOOTH:
        		return getLeftPedalSmoothness();
        	case R_PED_SMOOTH:
        		return getRightPedalSmoothness();
        	case FORK_DAMP:
        		return getForkDamping();
        	case SHOCK_DAMP:
        		return getShockDamping();
        	case REAR_GEAR:
        		// Gears plot 1-based.
        		return getRearGear()+1;
        	case FRONT_GEAR:
        		return getFrontGear()+1;
        	case COMB_GEAR:
        		return getCombinedGear();
        	case BATTERY:
        		return getBatPercent();
        	case SIG_STREN:
        		return getGsmSigPercent();
        	case RADAR_COUNT:
        		return getRadarThreatCount();
        	case RADAR_DISTANCE:
        		return getRadarThreatDistance(0);
        	case RADAR_SPEED:
        		return getRadarThreatSpeedInUnits(0);
        	case GPS_ACC:
        		return getGpsAccuracy();
        	case GPS_SAT_COUNT:
        		return getGpsSatelliteCount();
        	case LSA:
        		return getLeftStartAngle();
        	case LEA:
        		return getLeftEndAngle();
        	case LSPA:
        		return getLeftStartPeakAngle();
        	case LEPA:
        		return getLeftEndPeakAngle();
        	case RSA:
        		return getRightStartAngle();
        	case REA:
        		return getRightEndAngle();
        	case RSPA:
        		return getRightStartPeakAngle();
        	case REPA:
        		return getRightEndPeakAngle();
        	case LPCO:
        		return getLeftPco();
        	case RPCO:
        		return getRightPco();
        	case LT:
        		return getLeftTorque();
        	case RT:
        		return getRightTorque();
        	case TB:
        		return getTorqueBarycenter();
        	case STAND:
        		return getStanding();
        	case VERT_OSC:
        		return getVerticlOsc();
        	case GCT:
        		return getGroundContactTime();
        	case GCB:
        		return getGroundContactBalance();
        	case ST:
        		return getStanceTime();
        	case VR:
        		return getVerticleRatio();
        	case SL:
        		return getStepLength();
        	case WALK:
        		return getWalking();
        	case FP:
        		return getStrydFp();
        	case AP:
        		return getStrydAp();
        	case LSS:
        		return getStrydLss();
        	case VRLTD:
        		return mVrLapTimeDiff;
        	case VRGTD:
        		return mVrGlobalTimeDiff;
        	case CORE_TEMP:
    			sTemperatureHelper.setTemp(getPlotCoreTemp());
    			return sTemperatureHelper.getTempInUnits();
        	case SKIN_TEMP:
    			sTemperatureHelper.setTemp(getPlotSkinTemp());
    			return sTemperatureHelper.getTempInUnits();
        	case CT_QUALITY:
        		return mCtQuality;
        	case TP_0:
        		sPressureHelper.setPressure(mTirePressure_0);
    			return sPressureHelper.getPressureInUnits();
        	case TP_1:
        		sPressureHelper.setPressure(mTirePressure_1);
    			return sPressureHelper.getPressureInUnits();
        }
		throw new IllegalArgumentException();
	}

    /**
     * @param time series if true otherwise distance.
     * @return the "x" value of this record.
     */
    public Number getX(boolean time) {
    	if (time) {
    		return getTimeStamp();
    	}
    	return getDistance();
    }

    public static int getIppHeaderSize(int header) {
    	// Versions 11 and up add the 8-byte start time after the 4-byte identifier.
    	if (header>=11) {
    		return 12;
    	}
    	return 4;
    }

    public static int getIppRecordSize(int header) {
    	int ipp_rec_size;
   	    // Record bytes per version; the 80-byte default (20 words) covers version 11 and any
   	    // unlisted version, and version 14's 108 bytes equal the 27 words WriteToIppFile writes.
   	    switch (header) {
   	     case 1:
   	    	 ipp_rec_size = 28;
   	    	 break;
   	 	 case 2:
   	 	 case 3:
   	 		 ipp_rec_size = 36;
   	 		 break;
   	 	 case 4:
   	 		 ipp_rec_size = 40;
   	 		 break;
   	 	 case 5:
   	 		 ipp_rec_size = 44;
   	 		 break;
   	 	 case 6:
   	 		 ipp_rec_size = 48;
   	 		 break;
   	 	 case 7:
   	 		 ipp_rec_size = 52;
   	 		 break;
   	 	 case 8:
   	 		 ipp_rec_size = 56;
   	 		 break;
   	 	 case 9:
   	 		 ipp_rec_size = 60;
   	 		 break;
   	 	 case 10:
   	 		 ipp_rec_size = 64;
   	 		 break;
   	 	 case 12:
   	 		 ipp_rec_size = 96;
   	 		 break;
   	 	 case 13:
   	 		 ipp_rec_size = 100;
   	 		 break;
   	 	case 14:
   	 		 ipp_rec_size = 108;
   	 		 break;
  	    default:
   	    	 ipp_rec_size = 80;
   	    	 break;
   	    }
   	    return ipp_rec_size;
    }

}
