package com.welmelio.android.ipbike;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.data.LocationFilter;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.upload.LiveUpdater;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background service that selects the active bike from its sensors, applies that bike's settings
 * and GPS mode, and manages the trip log files.
 */
public class IpBikeMainService extends Service {

    IpBikeApplication mApp;

    static private final Logger Logger =  LoggerFactory.getLogger(IpBikeMainService.class);

    // Context
	IpBikeMainService mCtx;

    private BikeData mData;

    protected LiveUpdater mLiveUpdater;

    // log file
    int mIppCount;
    /**
     * Written in the binary .ipp format; mIppCount tracks the records in it, excluding the header.
     */
    DataOutputStream mIppFile = null;

    FileOutputStream mIppFilStream = null;

    // current sensor ids
    public int mSpeedId = 0;
    public int mFootPodId = 0;
    public int mFecId = 0;

    /**
     * Kept within 0.3..3.0 by setFilterFromCursor.
     */
    float mFpSpeedScale = 1.0f;

    // Sensor positions from bike
	public int mBikeSpeedId = 0;
	public int mBikeCadenceId = 0;
	public int mBikePowerId = 0;
	public int mBikeFootPodId = 0;
	public int mBikeFecId = 0;
    public int mBikeSusId = 0;
    public int mBikeShiftId = 0;
    public int mBikeLightId = 0;
    public int mBikeRadarId = 0;
    public int mBikeRDId = 0;
    public int mBikeTireId = 0;

    // true while a bike still has to be chosen.
    boolean mNeedBikeId = true;
    // Currently selected bike
    int mBikeIndex = -1;

    // Used to pick a random bike
    Random mRandom = null;

    private File mGpsFile = null;
    private PrintWriter mGpsWriter = null;

    double mGpsLatitude = 0.0;
    double mGpsLongitude = 0.0;

    /**
     * Set once the chooser has been requested, and cleared again when several bikes match a sensor
     * but none is the current bike.
     */
    boolean mDoneBikeChooser = false;

    LocationManager mLocationManager = null;

    protected LocationFilter mLocFilter = null;

    protected void findBikeTripIdFromSensorId(int sensorId, int type) {
        Cursor cur = null;
        int count;
        int id = 0;
        int matches = 0;
        int bikeId = -1;
        int currentBikeIndex = -1;
        int lastBikeIndex = -1;
        // Only bikes with gps_only 0 and general_flags bit 64 clear are searched, newest _id
        // first. So lastBikeIndex ends on the matching row with the lowest _id.
        cur = mCtx.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION,
                "((gps_only==0) & ((IFNULL(general_flags, 0) & 64 ) == 0 ))", null, "_id DESC");
        if (cur != null) {
            count = cur.getCount();
            cur.moveToFirst();
            for (;id<count;id++) {
                int speedId = cur.getInt(3);
                int candenceId = cur.getInt(4);
                int scId = cur.getInt(5);
                int powerId = cur.getInt(6);
                bikeId = cur.getInt(0);
                int footPodId = cur.getInt(7);
                int fecId = cur.getInt(22);

                int susId = cur.getInt(23);
                int shiftId = cur.getInt(24);
                int lightId = cur.getInt(25);
                int radarId = cur.getInt(26);
                int rdId = cur.getInt(27);
                int tireId = cur.getInt(28);

                if (sensorId == speedId |  sensorId == candenceId | sensorId == powerId | sensorId == scId | sensorId==footPodId | sensorId==fecId |
                        sensorId==susId | sensorId==shiftId | sensorId==lightId | sensorId==radarId | sensorId==rdId | sensorId==tireId) {
                    Logger.info("Found sensor id :{} in bike :{}",sensorId,bikeId);
                    matches += 1;
                    lastBikeIndex = id;
                    if (IpBikeApplication.getBikeId() == bikeId) { // it is the current bike.
                        currentBikeIndex = id;
                    }
                }
                cur.moveToNext();
            }
            if (matches>0) {

                // With one match, that bike is selected only if none has been chosen yet. The
                // early return means a sensor a bike already lists is never written again.
                if (matches == 1) {
                    if (mNeedBikeId) {
                        setBikeFromCursor(cur, lastBikeIndex,true);
                        mBikeIndex = lastBikeIndex;
                        mNeedBikeId = false;
                    }
                    cur.close();
                    return;
                } else { // more than 1 match. do pick bike
                    if (mNeedBikeId) {
                        // With several matches, the current bike wins. Otherwise the last match is
                        // used and the chooser flag is reset, so the chooser request below is sent
                        // again.
                        if (currentBikeIndex >= 0) {
                            setBikeFromCursor(cur, currentBikeIndex,false);
                            mBikeIndex = currentBikeIndex;
                        } else {
                            // not the current bike so let the chooser run again.
                            mDoneBikeChooser = false;
                            setBikeFromCursor(cur, lastBikeIndex,false);
                            mBikeIndex = lastBikeIndex;
                        }
                        mNeedBikeId = false;
                    }
                    cur.close();
                    // The chooser request goes out at most once until mDoneBikeChooser is cleared
                    // again.
                    if (!mDoneBikeChooser) {
                        mDoneBikeChooser = true;
                        Logger.info("Doing bike chooser for :{} bikes", matches);
                        // ask for the bike chooser
                        sendValue(17, sensorId);
                    }
                    return;
                }
            }

            // no bike has this sensor, so try to add it to a bike with no sensors in it
            if (id == count) {
                // look for empty db bike
                cur.moveToFirst();
                for (int i = 0;i<count;i++) {
                    int speedId = cur.getInt(3);
                    int candenceId = cur.getInt(4);
                    int scId = cur.getInt(5);
                    int powerId = cur.getInt(6);
                    int footPodId = cur.getInt(7);
                    int fecId = cur.getInt(22);
                    int susId = cur.getInt(23);
                    int shiftId = cur.getInt(24);
                    int lightId = cur.getInt(25);
                    int radarId = cur.getInt(26);
                    int rdId = cur.getInt(27);
                    int tireId = cur.getInt(28);

                    // The OR of all sensor ids is zero only when every id is zero, so this finds
                    // the first bike with no sensors at all.
                    if ((speedId | candenceId | powerId | scId | footPodId | fecId | susId | shiftId| lightId | radarId | rdId | tireId) == 0) {
                        int totalsId = cur.getInt(8);
                        Logger.info("Found empty bike :{} Totals :{}",i,totalsId);
                        if (mNeedBikeId) {
                            mBikeIndex = i;
                            mNeedBikeId = false;
                            setBikeFromCursor(cur, i,true);
                        }
                        break;
                    }
                    cur.moveToNext();
                }
            }


            // mBikeIndex is a row position in this cursor. type selects which column gets
            // sensorId, and an unknown type only logs, leaving values empty so no update is made.
            if (mBikeIndex >= 0) {
                cur.moveToPosition(mBikeIndex);
                long rowId = cur.getLong(0);
                ContentValues values = new ContentValues();
                switch (type) {
                    case 11:
                        values.put("power_id", sensorId);
                        break;
                    case 17:
                        values.put("trainer_id", sensorId);
                        break;
                    case 30:
                        values.put("running_dynamics_id", sensorId);
                        break;
                    case 40:
                        values.put("radar_id", sensorId);
                        break;
                    case 48:
                        values.put("tire_id", sensorId);
                        break;
                    case 116:
                        values.put("suspension_id", sensorId);
                        break;
                    case 34:
                        values.put("shifter_id", sensorId);
                        break;
                    case 35:
                        values.put("lights_id", sensorId);
                        break;
                    case 121:
                        values.put("sc_id", sensorId);
                        break;
                    case 122:
                        values.put("cadence_id", sensorId);
                        break;
                    case 123:
                        values.put("speed_id", sensorId);
                        break;
                    case 124:
                        values.put("foot_pod_id", sensorId);
                        break;
                    default:
                        Logger.warn("Add sensor id :{} to bike id :{} type :{} is unkown!!",sensorId,rowId,type);
                        break;
                }
                if (values.size()>0) {
                    Logger.info("Adding sensor id :{} to bike id :{} type :{}",sensorId,rowId,type);
                    getContentResolver().update(ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO,
                        rowId), values, null, null);
                }
            }
            cur.close();
        }
    }

    public void setBikeRandom() {
        Cursor cur = null;
        int count = 0;

        cur = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION,
                "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, null);
        if (cur != null) {
            count = cur.getCount();
            // A random row among bikes with general_flags bit 64 clear. Unlike the sensor search,
            // gps_only bikes are included.
            int bikeIndex = mRandom.nextInt(count);
            setBikeFromCursor(cur, bikeIndex, true);
            cur.close();
        }
    }
    /**
     * Positions the cursor on row bikeIndex and applies that bike's settings. Each optional column
     * is read in its own try, so a failed read leaves the default: flags 0, trip id 1, stats id 0.
     * When toast is false, the announcement and the live tracking data check are skipped.
     */
    public void setBikeFromCursor(Cursor cur, int bikeIndex,boolean toast) {
        cur.moveToFirst();
        cur.move(bikeIndex);

        int flags = 0;
        try {
            flags = cur.getInt(20);
        } catch(Exception e) {

        }
        int tripId = 1;
        try {
            tripId = cur.getInt(8);
        } catch(Exception e) {

        }
        int ids_id = 0;
        try {
            ids_id = cur.getInt(21);
        } catch(Exception e) {

        }
        boolean perBikeStats=false;
        // Bit 0x10 keeps the bike's own stats id; otherwise the global dated stats id replaces it.
        // The same bit also sets sEstimateGear below.
        if ((flags & 0x10) == 0x10) {
            perBikeStats = true;
        } else {
            ids_id = IpBikeApplication.sGlobalDatedStatsId;
        }
        // try to fetch known bike sensors.
        try {
            mBikeSpeedId = cur.getInt(3);
            mBikeCadenceId = cur.getInt(4);
            mBikePowerId = cur.getInt(6);
            mBikeFootPodId = cur.getInt(7);
            mBikeFecId = cur.getInt(22);
            mBikeSusId = cur.getInt(23);
            mBikeShiftId = cur.getInt(24);
            mBikeLightId = cur.getInt(25);
            mBikeRadarId = cur.getInt(26);
            mBikeRDId = cur.getInt(27);
            mBikeTireId = cur.getInt(28);

            // A bike with only a combined speed/cadence sensor fills whichever of speed and
            // cadence is zero.
            int scId = cur.getInt(5); // backup if regular speed cadence ids empty

            if (mBikeSpeedId == 0) {
                mBikeSpeedId = scId;
            }
            if (mBikeCadenceId == 0) {
                mBikeCadenceId = scId;
            }

            Logger.info("Bike sensor ids. sp:{} ca:{} po:{} fp:{} fe:{} su:{} sh:{} li:{} ra:{} rd:{} tire:{}", mBikeSpeedId,mBikeCadenceId,mBikePowerId,mBikeFootPodId,mBikeFecId,mBikeSusId,mBikeShiftId,mBikeLightId,mBikeRadarId,mBikeRDId,mBikeTireId);
        }
        catch (Exception e) {
            Logger.warn("failing to get bike sensor ids",e);
        }

        IpBikeApplication.setBikeTripId(tripId);
        IpBikeApplication.setBikeId(cur.getInt(0),ids_id);
        // pick filter here...
        setFilterFromCursor(cur,bikeIndex);

        // Bit 1: if the active speed sensor is the foot pod, it is cleared so GPS supplies speed.
        // Otherwise a known foot pod takes over as the speed source.
        IpBikeApplication.sGpsOverFootPod = (flags & 1) == 1;
        if (IpBikeApplication.sGpsOverFootPod) {
            if (mSpeedId == mFootPodId) {
                mSpeedId = 0; // use gps speed instead of the foot pod
                Logger.info("Over-riding Footpod speed with gps");
            }
        } else {
            if (mFootPodId != 0) mSpeedId = mFootPodId;
        }

        IpBikeApplication.sIndoors = (flags & 2) == 2;

        IpBikeApplication.sGenerateVp = (flags & 4) == 4;

        IpBikeApplication.sEstimateGear = (flags & 0x10) == 0x10;

        Logger.info("gf :{} mSpId :{} mFpId :{} sGpsOverFp :{} sIndoors :{} per_bike_stats :{} bds_id :{}"
                        ,flags,mSpeedId,mFootPodId,IpBikeApplication.sGpsOverFootPod,IpBikeApplication.sIndoors,perBikeStats,ids_id);
        // Indoors clears the stored position and stops GPS updates, and the last location's
        // accuracy is zeroed, so stale fixes are not used.
        if (IpBikeApplication.sIndoors) {
            mGpsLatitude = 0.0;
            mGpsLongitude = 0.0;
            if (mLocationManager != null) {
                try {
                    Logger.info("Stopping gps location updates as indoors.");
                    mLocationManager.removeUpdates(mLocationListener);
                    if (IpBikeApplication.sLastLocation != null) {
                        IpBikeApplication.sLastLocation.setAccuracy(0.0f);
                    }
                    IpBikeApplication.setGpsAvailable(false);
                    send(53);
                } catch (Exception e) {
                    Logger.error("Stopping location updates exception", e);
                }
            }
        } else {
            if (IpBikeApplication.isGpsEnabled()) {
                if (mLocationManager != null) {
                    Logger.info("set bike starting gps.");
                    try {
                        mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000,0, mLocationListener);
                    } catch(SecurityException e) {
                        Logger.error("IpBikeMainService::setBikeFromCursor requestLocationUpdates Permission issue:",e);
                        AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeMainService", "setBikeFromCursor", null);
                        mLocationManager = null;
                    }
                }
            }
        }


        // preserve last selected bike
        SharedPreferences sharedPref =  getSharedPreferences("IpBikePrefs",0);
        // The chosen bike, trip and wheel size are persisted so they can be restored later.
        // apply() writes asynchronously.
        SharedPreferences.Editor editor = sharedPref.edit();
        IpBikeApplication.sBikeWheelSize = cur.getString(2);
        editor.putInt("sBikeTripId", IpBikeApplication.getBikeTripId());
        editor.putInt("sBikeId", IpBikeApplication.getBikeId());
        editor.putString("sBikeWheelSize", IpBikeApplication.sBikeWheelSize);
        IpBikeApplication.setBikeWheelSizeMm(IpBikeApplication.MyStringToInt(IpBikeApplication.sBikeWheelSize, 2070));
        SharedPreferencesCompat.apply(editor);
        String bikeName = cur.getString(1);
        Logger.info("Bike is: {} Wheel mm: {}", bikeName,IpBikeApplication.sBikeWheelSize);
        if (mData != null) {
            mData.setBikeId(IpBikeApplication.getBikeId(),IpBikeApplication.getBikeTripId(), IpBikeApplication.getBikeDataStatsId());
        }

        UnitsHelperBase.setPrefs(IpBikeApplication.getBikeWheelSizeMm(), IpBikeApplication.getSpeedUnits(),
                IpBikeApplication.sAltitudeUnits, IpBikeApplication.sInclineUnits,
                IpBikeApplication.sTimeUnits, IpBikeApplication.sTimeSep,
                IpBikeApplication.sHrUnits, IpBikeApplication.sTempUnits,
                IpBikeApplication.sWeightUnits, IpBikeApplication.sWbalUnits,
                IpBikeApplication.sPowerUnit, IpBikeApplication.sPressureUnits,
                IpBikeApplication.getHrMax(), IpBikeApplication.getPowerFTP(), IpBikeApplication.sBikeCP
        );

        // configure fec with the bike:
        //      user weight
        //      bike weight
        //      wheel size

        if (mFecId>0) {
            // Wheel size in mm becomes metres, e.g. 2070 mm gives 2.07.
            float wheel_circ = ((float) IpBikeApplication.getBikeWheelSizeMm()) / 1000.0f;
            // Used when the bike weight column cannot be read.
            float bike_w =  10.0f;
            try {
                bike_w         = cur.getFloat(16);
            } catch (Exception e) {

            }

            Intent max = new Intent("com.welmelio.android.IpAntMan.action.SET_BIKE_CONFIG");
            max.putExtra("bd_id", mFecId);
            max.putExtra("user_weight", IpBikeApplication.sRiderWeight);
            max.putExtra("bike_weight", bike_w);
            max.putExtra("wheel_circumferance", wheel_circ);
            max.putExtra("gear_ratio", -1.0f);

            startIpSensorManService(this,max);
            Logger.info("Fec doing user configuration based on bike user Weight:{} Bike Weight:{} Wheel Circ:{}",IpBikeApplication.sRiderWeight,bike_w,wheel_circ);
        }

        if (toast) {
            sendValue(13, IpBikeApplication.getBikeId());
            mApp.talkingToastNoFlush(cur.getString(1),false);

            // Live tracking
            if (mLiveUpdater != null) {
                // Live tracking needs mobile data.
                if (!isMobileDataEnabled()) {
                    sendErrorNoSupport("Livetracking",getString(R.string.warning_livetracking_not_indoors_no_data));
                }
            }
        }
    }

    public boolean isMobileDataEnabled(){
        boolean mobileDataEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Settings moved to Global on API 17. A missing setting counts as enabled, since the
            // default is 1.
            mobileDataEnabled = Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1;
        } else {
            mobileDataEnabled = Settings.Secure.getInt(getContentResolver(), "mobile_data", 1) == 1;
        }
        return mobileDataEnabled;
    }

    public void setFilterFromCursor(Cursor cur,int bikeIndex) {
        cur.moveToFirst();
        cur.move(bikeIndex);

        // Cleared first so a failed column read leaves speed, not pace, selected.
        IpBikeApplication.setPaceNotSpeed(false);
        try {
            int paceFlag = cur.getInt(13);
            IpBikeApplication.setPaceNotSpeed( (paceFlag != 0) );
        } catch (Exception e) {}

        int filter_level = 1;
        try {
            filter_level = cur.getInt(12);
        } catch (Exception e) {}
        mLocFilter.setFilterLevel(filter_level);
        // Unknown filter levels get the same 0.6 value as level 1. Higher levels give smaller
        // values: 1.0, 0.6, 0.33, 0.15.
        switch (filter_level) {
            case 0:
                IpBikeApplication.sGpsFilterValue = 1.0f;
                break;
            case 1:
            default:
                IpBikeApplication.sGpsFilterValue = 0.6f;
                break;
            case 2:
                IpBikeApplication.sGpsFilterValue = 0.33f;
                break;
            case 3:
                IpBikeApplication.sGpsFilterValue = 0.15f;
                break;
        }
        Logger.trace("sGpsFilterValue :{}",IpBikeApplication.sGpsFilterValue);

        try {
            mFpSpeedScale = cur.getFloat(19);
        } catch (Exception e) {
            Logger.error("COLUMN_INDEX_SPEED_FACTOR",e);
        }
        // A foot pod scale outside 0.3..3.0 is reset to 1.0, whether it came from the column or an
        // earlier bike.
        if ((mFpSpeedScale < 0.3f) | (mFpSpeedScale > 3.0f)) {
            Logger.error("setFilterFromCursor mFpSpeedScale out of range :{}",mFpSpeedScale);
            mFpSpeedScale = 1.0f;
        }
    }

    private void StopTripLogging() {
        // close any outstanding logging.
        closeAllLogging();
    }

    private void closeAllLogging() {

        if (mIppFile != null) {
            try {
                mIppFile.flush();
                mIppFile.close();
                mIppFile = null;
            } catch (IOException e) {
                Logger.error("File error : .ipp", e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeMainService", "closeAllLogging File error : .ipp", null);
                mIppFile = null;
                mIppFilStream = null;
            }
        }


        if (mGpsWriter != null) {
            mGpsWriter.close();
            mGpsWriter = null;
        }

    }

    private PrintWriter mReceiverWriter = null;
    private File mReceiverFile = null;
    void closeReceiverLogging() {
        if (mReceiverWriter != null) {
            mReceiverWriter.close();
            mReceiverWriter = null;
            // If the log is nearly empty delete it
            if (mReceiverFile.length()<100) {
                mReceiverFile.delete();
            }
        }
    }

    public void deleteAllLogging() {
        // Closed before deletion so the .ipp file is not still open. The delete itself is deferred
        // to the application.
        closeAllLogging();
        if(mData != null ) {
            File file = null;
            file = IpBikeApplication.GetLoggingFile(".ipp", mData.getLogFileName(), false);
            mApp.delayedDeleteFile(file);
        }
    }

    private void openAllLogging() {
        // open .ipp file
        mIppFile = OpenLoggingFileBin(".ipp");
        if (mIppFile != null) {
            try {
                // A zero-length file is new and gets the header first. If the header write fails,
                // mIppFile is dropped so no records follow it.
                if (mIppFilStream.getChannel().size() == 0) {
                    // add .ipp file header
                    if(!RecordItem.writeIppHeader(mIppFile, System.currentTimeMillis())) {
                        Logger.error("File header error : .ipp");
                        mIppFile = null;
                    }
                    mIppCount = 0;
                } else {
                    int ippRecordSize = RecordItem.getIppRecordSize();
                    int ippHeaderSize = RecordItem.getIppHeaderSize();
                    // records already in the file, after the header
                    mIppCount = (int)((mIppFilStream.getChannel().size() - ippHeaderSize ) / ippRecordSize );
                }
                if(mData != null) {
                    // The plot position follows the number of records already in the file, so
                    // plotting continues after a resumed log.
                    mData.setPlotPoint(mIppCount);
                }
            } catch (IOException e) {
                Logger.error("File error : .ipp",e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeMainService", "openAllLogging File error : .ipp", null);
                mIppFile = null;
            }
        }

        BufferedOutputStream buffStream = null;

        // GPS detail
        if (IpBikeApplication.sLogGpsDetails) {
            mGpsFile = IpBikeApplication.GetNewTempFile(".csv", "gps_detail");
        }
        if (mGpsFile != null) {
            // Open csv file, overwriting any existing content.
            FileOutputStream filStream;
            try {
                filStream = new FileOutputStream(mGpsFile, false);
                buffStream = new BufferedOutputStream(filStream);
                Logger.debug("OpenLoggingFile :{}", mGpsFile.getPath());

            } catch (IOException e) {
                buffStream = null;
                Logger.error("File error :{}",mGpsFile.getPath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "ipBikeMainService", "gpsfile error open",new String[]{"mGpsFile.getPath :" + mGpsFile.getPath()});
            }
        }

        mGpsWriter = null;
        // mGpsWriter stays null when the file was not opened, and closeAllLogging skips it.
        if (buffStream != null) {
            mGpsWriter = new PrintWriter(buffStream);
        }

    }

    void openReceiverLogging() {
        BufferedOutputStream buffStream = null;
        // receiver detail
        if (IpBikeApplication.sLogReceiverDetails) {
            mReceiverFile = IpBikeApplication.GetNewTempFile(".csv", "receiver_detail");
        }
        if (mReceiverFile != null) {
            // Open csv file, overwriting any existing content.
            FileOutputStream filStream;
            try {
                filStream = new FileOutputStream(mReceiverFile, false);
                buffStream = new BufferedOutputStream(filStream);
                Logger.debug("OpenLoggingFile :{}", mReceiverFile.getPath());

            } catch (IOException e) {
                buffStream = null;
                Logger.error("File error :{}",mReceiverFile.getPath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "ipBikeMainService", "receiverfile error open",new String[]{"mReceiverFile.getPath :" + mReceiverFile.getPath()});
            }
        }

        mReceiverWriter = null;
        // mReceiverWriter is only created from mReceiverFile, so closeReceiverLogging can use the
        // file whenever the writer is set.
        if (buffStream != null) {
            mReceiverWriter = new PrintWriter(buffStream);
        }

    }

}
