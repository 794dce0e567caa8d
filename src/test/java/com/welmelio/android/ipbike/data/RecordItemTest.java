/*
 * Writes ride records into an in-memory .ipp stream and reads them back, checking that the reader
 * and the writer agree on the layout. write() emits the header with writeIppHeader and then each
 * record with WriteToIppFile. A reader must take the header version, then the header time stamp,
 * and then call initFromIppStream once per record; that call returns false when no whole record is
 * left. The current version is checked field by field, including the "no data" markers of a fresh
 * record. Older versions are built by slicing the current bytes, since the first seven words lay
 * out the same in every version.
 */
package com.welmelio.android.ipbike.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** The .ipp ride file: initFromIppStream reads back what WriteToIppFile wrote. */
public class RecordItemTest {

    /**
     * Every field gets a distinct value that is not its default. Negative numbers, fractions and
     * values using high bits (0xff0a1b2c, a full 64-bit long) make a sign, width or word-order
     * slip show up as a mismatch.
     */
    private static RecordItem sample() {
        RecordItem r = new RecordItem();
        r.mTimeStamp = 3725;
        r.mDistance = 41234;
        r.mSpeed = 8.5f;
        r.mAltitude = -12.5f;
        r.mHr = 142;
        r.mCadence = 91f;
        r.mPower = 250;
        r.mIncline = -3.5f;
        r.mClimbRate = 120f;
        r.mLat = 614891520;
        r.mLon = -1509949;
        r.mTemp = 18.25f;
        r.mPowerBalance = 48;
        r.mNewPowerMetric = 0x1234;
        r.mHeCon = 12.34f;
        r.mSatPercent = 65.5f;
        r.mRrCompressed = 0x123456789AL;
        r.mShiftSusRec = 0xff0a1b2c;
        r.mWbalance = 18000;
        r.mBatPercent = 77;
        r.mGsmSigPercent = 60;
        r.mRadarShort = 0x1234;
        r.mGpsAccuracy = 5;
        r.mGpsSateliteCount = 12;
        r.mLeftStartAngle = 10;
        r.mLeftEndAngle = 200;
        r.mLeftStartPeakAngle = 30;
        r.mLeftEndPeakAngle = 250;
        r.mRightStartAngle = 11;
        r.mRightEndAngle = 201;
        r.mRightStartPeakAngle = 31;
        r.mRightEndPeakAngle = 251;
        r.mLeftTorque = -300;
        r.mRightTorque = 420;
        r.mLeftPco = -5;
        r.mRightPco = 7;
        r.mTorqueBarycenter = 700;
        r.mStanding = true;
        r.mGroundContactTime = 250;
        r.mStanceTime = 300;
        r.mGroundContactBalance = 2010;
        r.mVerticleRatio = 85;
        r.mStepLength = 1200;
        r.mWalking = true;
        r.mLapNo = 3;
        r.mCtQuality = 2;
        r.mAirSpeed = 9.5f;
        r.mVerticlOsc = 8.25f;
        r.mStrydFp = 60;
        r.mStrydAp = 12;
        r.mStrydLss = 1000;
        r.mRadarDistance = 0x0102030405060708L;
        r.mRadarSpeed = 12345;
        r.mVrLapTimeDiff = -12;
        r.mVrGlobalTimeDiff = 345;
        r.mCoreTemp = 37.5f;
        r.mSkinTemp = 33.25f;
        r.mTirePressure_0 = 4.5f;
        r.mTirePressure_1 = 5.25f;
        return r;
    }

    /**
     * Returns the header followed by each item's record. The time stamp given to writeIppHeader is
     * the one readIppHeaderTimeStamp must return, and every write must report success.
     */
    private static byte[] write(RecordItem... items) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        assertTrue(RecordItem.writeIppHeader(out, 1765000000000L));
        for (RecordItem item : items) {
            assertTrue(item.WriteToIppFile(out, 0, 0));
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** The fields of the first seven words, which every version has. */
    private static void assertBasics(RecordItem r) {
        assertEquals(3725, r.mTimeStamp);
        assertEquals(41234, r.mDistance);
        assertEquals(8.5f, r.mSpeed, 0.0f);
        // Altitude is allowed a 0.05 error while the other basics must match exactly, so altitude
        // may lose some precision in its stored word.
        assertEquals(-12.5f, r.mAltitude, 0.05f);
        assertEquals(142, r.mHr);
        assertEquals(91f, r.mCadence, 0.0f);
        assertEquals(250, r.mPower);
        assertEquals(-3.5f, r.mIncline, 0.0f);
        assertEquals(120f, r.mClimbRate, 0.0f);
        assertEquals(614891520, r.mLat);
        assertEquals(-1509949, r.mLon);
        assertEquals(18.25f, r.mTemp, 0.0f);
    }

    @Test
    public void currentVersionReadsBackEveryField() throws Exception {
        // Left at its constructor values except the time stamp, so its record carries the writer's
        // markers for missing readings.
        RecordItem second = new RecordItem(); // a fresh record: no temperature, no balance data
        second.mTimeStamp = 3726;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(write(sample(), second)));
        // The header is read in order, version first and then the time stamp, which leaves the
        // stream at the first record.
        assertEquals(RecordItem.IPP_FILE_VERSION, RecordItem.readIppHeaderVersion(in));
        assertEquals(1765000000000L, RecordItem.readIppHeaderTimeStamp(in));

        RecordItem r = new RecordItem();
        assertTrue(r.initFromIppStream(in, RecordItem.IPP_FILE_VERSION));
        assertBasics(r);
        assertEquals(48, r.mPowerBalance);
        assertEquals(0x1234, r.mNewPowerMetric);
        // Both values only have to agree within 0.005, so they may come back rounded to
        // hundredths.
        assertEquals(12.34f, r.mHeCon, 0.005f);
        assertEquals(65.5f, r.mSatPercent, 0.005f);
        assertEquals(0x123456789AL, r.mRrCompressed);
        assertEquals(0xff0a1b2c, r.mShiftSusRec);
        assertEquals(18000, r.mWbalance);
        assertEquals(77, r.mBatPercent);
        assertEquals(60, r.mGsmSigPercent);
        assertEquals(0x1234, r.mRadarShort);
        assertEquals(5, r.mGpsAccuracy);
        assertEquals(12, r.mGpsSateliteCount);
        // The eight pedal angles are compared as one list so a failure shows every angle at once;
        // the casts make both lists hold Integer.
        assertEquals(Arrays.asList(10, 200, 30, 250, 11, 201, 31, 251), Arrays.asList((int) r.mLeftStartAngle,
                (int) r.mLeftEndAngle, (int) r.mLeftStartPeakAngle, (int) r.mLeftEndPeakAngle,
                (int) r.mRightStartAngle, (int) r.mRightEndAngle, (int) r.mRightStartPeakAngle,
                (int) r.mRightEndPeakAngle));
        assertEquals(-300, r.mLeftTorque);
        assertEquals(420, r.mRightTorque);
        assertEquals(-5, r.mLeftPco);
        assertEquals(7, r.mRightPco);
        assertEquals(700, r.mTorqueBarycenter);
        assertTrue(r.mStanding);
        assertEquals(250, r.mGroundContactTime);
        assertEquals(300, r.mStanceTime);
        assertEquals(2010, r.mGroundContactBalance);
        assertEquals(85, r.mVerticleRatio);
        assertEquals(1200, r.mStepLength);
        assertTrue(r.mWalking);
        assertEquals(3, r.mLapNo);
        assertEquals(2, r.mCtQuality);
        assertEquals(9.5f, r.mAirSpeed, 0.0f);
        assertEquals(8.25f, r.mVerticlOsc, 0.0f);
        assertEquals(60, r.mStrydFp);
        assertEquals(12, r.mStrydAp);
        assertEquals(1000, r.mStrydLss);
        assertEquals(0x0102030405060708L, r.mRadarDistance);
        assertEquals(12345, r.mRadarSpeed);
        assertEquals(-12, r.mVrLapTimeDiff);
        assertEquals(345, r.mVrGlobalTimeDiff);
        assertEquals(37.5f, r.mCoreTemp, 0.0f);
        assertEquals(33.25f, r.mSkinTemp, 0.0f);
        assertEquals(4.5f, r.mTirePressure_0, 0.0f);
        assertEquals(5.25f, r.mTirePressure_1, 0.0f);

        // The next record follows on; its "no reading" markers come back as such.
        assertTrue(r.initFromIppStream(in, RecordItem.IPP_FILE_VERSION));
        assertEquals(3726, r.mTimeStamp);
        assertEquals(RecordItem.BAD_TEMP, r.mTemp, 0.0f);
        // A missing balance reads back as 50, not 0, while the other missing fields come back as
        // -1 or BAD_TEMP.
        assertEquals(50, r.mPowerBalance);
        assertEquals(-1, r.mNewPowerMetric);
        assertEquals(-1, r.mShiftSusRec);
        assertEquals(RecordItem.BAD_TEMP, r.mCoreTemp, 0.0f);

        // End of the file.
        assertFalse(r.initFromIppStream(in, RecordItem.IPP_FILE_VERSION));
    }

    @Test
    public void olderVersionsAndCutRecords() throws Exception {
        byte[] file = write(sample(), sample());
        // Header and record sizes of the current version, used below to cut single records out of
        // the two-record file.
        int header = RecordItem.getIppHeaderSize();
        int size = RecordItem.getIppRecordSize();

        // A version 1 file: 4 byte header, records of the first seven words only.
        assertEquals(28, RecordItem.getIppRecordSize(1));
        assertEquals(4, RecordItem.getIppHeaderSize(1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream old = new DataOutputStream(bytes);
        // The version 1 header is one int, the file identifier plus the version number, which is
        // why readIppHeaderVersion returns 1 below.
        old.writeInt(RecordItem.IPP_FILE_IDENTIFIER + 1);
        // Each old record is the first 28 bytes of a current record, the seven shared words, so
        // the current writer supplies a valid version 1 layout.
        old.write(file, header, 28);
        old.write(file, header + size, 28);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(1, RecordItem.readIppHeaderVersion(in));
        // Both records must read back whole from 28-byte strides; a wrong version 1 record size
        // would misalign the second one.
        for (int i = 0; i < 2; i++) {
            RecordItem r = new RecordItem();
            assertTrue(r.initFromIppStream(in, 1));
            assertBasics(r);
            // Fields the old version didn't have keep their "no data" values.
            assertEquals(-1, r.mNewPowerMetric);
            assertEquals(RecordItem.BAD_TEMP, r.mCoreTemp, 0.0f);
            assertEquals(0L, r.mRadarDistance);
        }
        // Exactly two records were written, so a third read finds no data and returns false.
        assertFalse(new RecordItem().initFromIppStream(in, 1));

        // A version 13 record stops before the core temperature words.
        in = new DataInputStream(new ByteArrayInputStream(file, header, 100));
        RecordItem r = new RecordItem();
        assertTrue(r.initFromIppStream(in, 13));
        assertEquals(345, r.mVrGlobalTimeDiff);
        assertEquals(RecordItem.BAD_TEMP, r.mCoreTemp, 0.0f);

        // A record cut short (the app was killed mid write) is not a record.
        in = new DataInputStream(new ByteArrayInputStream(file, header, size + 50));
        assertTrue(new RecordItem().initFromIppStream(in, RecordItem.IPP_FILE_VERSION));
        assertFalse(new RecordItem().initFromIppStream(in, RecordItem.IPP_FILE_VERSION));

        // Not an .ipp file.
        in = new DataInputStream(new ByteArrayInputStream(new byte[] { 'P', 'K', 3, 4, 0, 0, 0, 0 }));
        assertEquals(-1, RecordItem.readIppHeaderVersion(in));
    }
}
