package com.welmelio.android.ipbike.data;

import com.garmin.fit.HrvMesg;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One recorded sample of ride or run data. Many fields are packed bit fields or fixed-point
 * numbers that the getters decode. The static R-R patching state further down is shared by every
 * instance.
 */
public class RecordItem {
    private static final Logger Logger = LoggerFactory.getLogger(RecordItem.class);

    /**
     * Every method that decodes into or clears this record overwrites it, including the static R-R
     * patching methods, so none of those calls may run concurrently.
     */
    protected static RrRecord sRrRec = new RrRecord(); // Scratch record to convert the R-R intervals to a fit HrvMesg and strings

    protected int    mTimeStamp          ; // Seconds
    protected int    mDistance           ; // Meters
    protected float  mSpeed              ; // m/s
    protected float  mAltitude           ; // Meters
    protected short  mHr                 ; // Bpm
    protected float  mCadence            ; // rpm
    protected short  mPower              ; // Watts
    protected float  mIncline            ; // Incline is in tan(degrees) * 100.0
    protected float  mClimbRate          ; // m/s
    protected int    mLat                ; // Garmin/Fit Semicircles
    protected int    mLon                ; // Garmin/Fit Semicircles
    protected float  mTemp               ;
    protected short  mPowerBalance       ; // balance percent, bit 7 set for power phase, 0xff no data
    protected int    mNewPowerMetric     ; // bytes: left TE, right TE, left/combined PS, right PS
    protected float  mHeCon              ;
    protected float  mSatPercent         ;
    protected long   mRrCompressed       ; // Up to 4 r-r intervals in a compressed form, decoded by RrRecord.setFromCompressed()
    protected int    mShiftSusRec        ; // bit fields: fork damping 7 bits + auto bit, shock damping 7 bits + auto bit, rear gear 5 bits, front gear 3 bits
    protected float  mAirSpeed           ; // m/s
    protected int    mWbalance           ;
    protected byte   mBatPercent         ;
    protected byte   mGsmSigPercent      ;
    protected short  mRadarShort         ; // count : 4 bits, threat 1 distance : 8 bits, threat 1 speed : 4bits
    protected short  mGpsAccuracy        ;
    protected byte   mGpsSateliteCount   ;
    protected short  mLeftStartAngle     ; // Angle arith 256 = 360deg
    protected short  mLeftEndAngle       ; // Angle arith 256 = 360deg
    protected short  mLeftStartPeakAngle ; // Angle arith 256 = 360deg
    protected short  mLeftEndPeakAngle   ; // Angle arith 256 = 360deg
    protected short  mRightStartAngle    ; // Angle arith 256 = 360deg
    protected short  mRightEndAngle      ; // Angle arith 256 = 360deg
    protected short  mRightStartPeakAngle; // Angle arith 256 = 360deg
    protected short  mRightEndPeakAngle  ; // Angle arith 256 = 360deg
    protected short  mLeftTorque         ; // Nm * 32
    protected short  mRightTorque        ; // Nm * 32
    protected byte   mLeftPco            ;
    protected byte   mRightPco           ;
    protected short  mTorqueBarycenter   ; // Angle arith 512 = 360deg
    protected boolean mStanding          ;
    protected float  mVerticlOsc         ;
    protected short  mGroundContactTime  ;
    protected short  mGroundContactBalance ; // mGroundContactBalance / 32.0f
    protected short  mStanceTime         ; // easier to work with with /4.0f
    protected short  mVerticleRatio      ; // /32.0f
    protected short  mStepLength         ;
    protected boolean mWalking           ;
    protected short  mStrydFp            ;
    protected short  mStrydAp            ;
    protected short  mStrydLss           ; // value / 8.0f
    protected long   mRadarDistance      ; // 4 bytes x 1byte distance in m
    protected int    mRadarSpeed         ; // nibbles of speed in 3.04kph steps
    protected int    mVrLapTimeDiff      ;
    protected int    mVrGlobalTimeDiff   ;
    protected byte   mLapNo              ;
    protected float  mCoreTemp           ;
    protected float  mSkinTemp           ;
    protected byte   mCtQuality          ;
    protected float  mTirePressure_0     ; // in bar
    protected float  mTirePressure_1     ; // in bar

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
     * A byte widens with its sign, so a byte carrying 200 bpm arrives as -56 and is stored
     * negative. The short overload keeps values above 127.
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
        // Cadence at or below 5 rpm reads as 0. Above that, the fraction is dropped: 90.7 gives
        // 90.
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

    public void setCadence(byte aCadence) {
        // As with setHr(byte), byte values above 127 arrive negative.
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
        // The incline is stored as percent grade and the result is in radians: 10 gives about
        // 0.0997 rad (5.71 degrees).
        float r = (float) Math.atan2(mIncline,100.0);
        return r;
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
        // A value of -999 or below means no sensor. 15 is substituted so the plot always has a
        // value. The core and skin temperature plot getters follow the same rule.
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
        // Returns 50 when the low byte is 0xff (no data) or the result is negative. With bit 7
        // set, the low 7 bits are power phase data and the result is 100 minus them: raw 0x80 | 30
        // (158) gives 70, and a phase value of 120 gives -20, returned as 50. Otherwise the raw
        // value is returned unchanged.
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
        // Byte 0 holds left torque effectiveness in half-percent steps, so 180 gives 90.0. Values
        // 254 and 255 give -1.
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
        // Byte 1, decoded the same way as the left value.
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
        // A byte 3 of 254 marks byte 2 as combined smoothness rather than left smoothness. A byte
        // 2 of 255 means no data.
        float r = -1;
        int n1 = (mNewPowerMetric>>16) & 0xff;
        if ((n1 != 255) && (((mNewPowerMetric>>24) & 0xff) == 254)) {
            r = n1/2.0f;
        }
        return r;
    }

    /**
     * @return the Left Pedaling Smoothness, -1 if only combined or no data.
     */
    public float getLeftPedalSmoothness() {
        // Byte 2 counts as left smoothness only when byte 3 is not the 254 combined marker.
        float r = -1;
        int n1 = (mNewPowerMetric>>16) & 0xff;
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
        // In byte 3, 254 is the combined marker and 255 means no data. Neither is a right
        // smoothness value.
        int n = (mNewPowerMetric >>24) & 0xff;
        if ((n != 255) && (n != 254)) {
            r = n / 2.0f;
        }
        return r;
    }

    /**
     * @return the temp adjusted for the user's units settings.
     */
    public float getTempInUnits() {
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
        // Each shift and suspension setter clears only its own bits, so the other packed fields
        // keep their values.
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
        // Gear data counts as absent only when the whole byte at bits 16-23 is 0xff. Any other
        // value, including 0, counts as available.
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
        // Adds one to each field before multiplying: rear 10 and front 1 give 11 * 2 = 22.
        return (getRearGear()+1)*(getFrontGear()+1);
    }

    /**
     * @param high side gear.
     * @param low side gear.
     * set the gears
     */
    public void setGears(int high,int low) {
        // high goes to bits 5-7 (front) and low to bits 0-4 (rear) of the gear byte, so
        // setGears(1, 10) packs 42. low is not masked to 5 bits first, so it must be 0..31 and
        // high 0..7, or they overlap.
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
        // Ground speed minus air speed, so a headwind gives a negative value: 10 m/s ground and 12
        // m/s air give -2.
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
        return mRadarShort & 0xf;
    }

    /**
     * @return radar threat distance for the given threat index
     */
    public int getRadarThreatDistance(int aOff) {
        // aOff 0..3 selects one byte of the four-byte distance field, in metres.
        return (int) ((mRadarDistance >> (aOff*8)) & 0xff);
    }

    /**
     * @return radar threat speed for the given threat index in kph
     */
    public float getRadarThreatSpeed(int aOff) {
        return ((mRadarSpeed >> (aOff*4)) & 0xf) * 3.04f;
    }

    /**
     * set radar threat distance for the given threat index
     */
    public void setRadarThreatDistance(int aOff,int aDist) {
        // The distance is kept to its low 8 bits, 0..255 m.
        mRadarDistance = (mRadarDistance & ~(0xff << (aOff*8))) | ((long) (aDist & 0xff) << (aOff*8));
    }

    /**
     * set radar threat speed for the given threat index in kph
     */
    public void setRadarThreatSpeed(int aOff,float aSpeed) {
        // Speed is stored as whole 3.04 kph steps, truncated: 30 kph becomes step 9 and reads back
        // as 27.36. Only the low 4 bits are kept, so 50 kph (step 16) stores as 0. The highest
        // readable value is 45.6 kph.
        mRadarSpeed = (mRadarSpeed & ~(0xf << (aOff*4))) | ((((int) (aSpeed/3.04f)) & 0xf) << (aOff*4));
    }

    /**
     * @return radar threat speed for the given threat index in the user selected speed units.
     */
    public float getRadarThreatSpeedInUnits(int aOff) {
        SpeedHelper speedObj = new SpeedHelper(getRadarThreatSpeed(aOff));
        return speedObj.getSpeedInUnits();
    }

    /**
     * set the raw radar short, speed in kph.
     */
    public void setRadarShort(int aNumThreats, int aNearDistance, float aNearSpeed) {
        // Bits 0-3 hold the count, 4-11 the near distance and 12-15 the near speed step. A speed
        // step of 8 or more sets the sign bit, so the raw short goes negative.
        // getRadarThreatCount() masks the low nibble and is unaffected.
        mRadarShort = (short) ((aNumThreats & 0xf) | ((aNearDistance & 0xff) << 4) | ((((int) (aNearSpeed/3.04f)) & 0xf) << 12));
    }

    /**
     * @return left start Angle in degs.
     */
    public  float getLeftStartAngle() {
        // 256 units make 360 degrees, so 64 gives 90.0.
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
        // & 0xffff reads the short as unsigned before scaling. 320 gives 10.0 Nm, and a raw -1
        // gives 2047.97.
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
        // 512 units make 360 degrees, so 128 gives 90.0.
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
        // Stored times 32, so 1600 gives 50.0.
        return  mGroundContactBalance / 32.0f;
    }

    /**
     * @return Stance Time in ms
     */
    public float getStanceTime() {
        // Stored times 4, so 1000 gives 250.0 ms.
        return mStanceTime / 4.0f;
    }

    /**
     * @return Vertical Ratio in percent
     */
    public float getVerticleRatio() {
        // Stored times 32, so 256 gives 8.0 percent.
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
        // Stored times 8, so 100 gives 12.5.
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
        // Decodes into the shared sRrRec, replacing whatever R-R data any other caller left there.
        sRrRec.setFromCompressed(mRrCompressed);
        return sRrRec.getFitMesg();
    }

    /**
     * This patching state is static, so only one recording can be patched at a time.
     */
    static float[] sRRs = null;
    static int sRrIn = 0;
    static int sRrOut = 0;
    static int sRrCount = 0;
    static float sInRrOffset = 0;
    static float sOutRrOffset = 0;

    static int sErrorCount = 0;
    static int sRecordCount = 0;

    /**
     * Reset all the R-R Patching Logic
     */
    public static void resetRrPatching() {
        // Must be called before insertRrPatching() or getRrPatchedFitMesg(), as both index sRRs.
        // The size of 16 matches the & 0xf wrap of both indices.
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
        // Appends each decoded R-R interval to the 16-slot ring buffer. sInRrOffset tracks the
        // running sum of intervals minus the recording time already elapsed. resetRrPatching()
        // must run first, since sRRs starts null. Nothing caps sRrCount, so more than 16 intervals
        // left pending before getRrPatchedFitMesg() takes them overwrite the oldest slots.
        sRrRec.setFromCompressed(aCompressedRr);

        for (int i=0 ; i<sRrRec.mCount ; i++) {
            float r = sRrRec.mRr[i];
            // RR offset can't go -ve.
            if ((sInRrOffset + sRrRec.mRr[i])<-1.0f) {
                // Error R-R would go -ve.
                if (sErrorCount<100 || (sInRrOffset + sRrRec.mRr[i])<10.0f) {
                    Logger.trace("insertRrPatching record {} sRrOffset :{} mRr[{}] :{}", sRecordCount, sInRrOffset, i, sRrRec.mRr[i]);
                }
                sErrorCount++;
                // When the beats lag the recording clock by more than one second, the interval is
                // stretched to close the gap and the offset restarts at zero. With an offset of
                // -3.0 and an interval of 0.8, the value stored is 3.0 instead of 0.8.
                r = -sInRrOffset;
                sInRrOffset = 0;
            } else {
                sInRrOffset += r;
            }
            sRrCount++;
            // Both ring indices wrap with & 0xf, so they stay within 0..15 to match the 16-entry
            // array.
            sRRs[sRrIn] = r;
            // Move in point on.
            sRrIn = ((sRrIn+1) & 0xf);
        }

        // This runs once per record, after all its intervals. The offset then says how far the
        // beats run ahead of (positive) or behind (negative) the recording clock.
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

        // Takes buffered intervals, oldest first, while the carried offset plus the next interval
        // stays under aRecordingTs + 1. It builds the HRV message from them in the shared scratch
        // record.
        sRrRec.clear();
        // loop over the count buffered at the start
        int count = sRrCount;
        // The loop bound is a snapshot because sRrCount drops as values are taken.
        for (int i=0 ; i<count ; i++) {
            if ((sOutRrOffset+sRRs[sRrOut]) < (aRecordingTs+1.0f)) {
                sRrRec.insert(sRRs[sRrOut]);
                sOutRrOffset += sRRs[sRrOut];
                sRrOut = ((sRrOut+1) & 0xf);
                sRrCount--;
            } else if (sRrCount>2) {
                // With more than two intervals pending and the next one not fitting, the loop
                // stops. With two or fewer left, it runs out its remaining count without taking
                // any more, and they wait for the next call.
                Logger.trace("bad count :{} off :{} + sRRs[sRrOut] :{}  > to :{}", sRrCount, sOutRrOffset, sRRs[sRrOut], aRecordingTs);
                break;
            }
        }

        // Any amount the taken intervals ran past this record's time carries into the next call.
        // With offset 0, buffered 0.9 and 0.8, and aRecordingTs 1, both are taken (0.9 < 2, 1.7 <
        // 2) and the offset ends at 0.7.
        sOutRrOffset -= aRecordingTs;

        HrvMesg r = sRrRec.getFitMesg();
        return r;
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


}
