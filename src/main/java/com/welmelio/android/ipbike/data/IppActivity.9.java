package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;

import activity.ActivityInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the records of one activity and writes them out as CSV, GPX, ipp or live tracking samples.
 */
@SuppressLint("SimpleDateFormat")
public class IppActivity implements ActivityInterface {

    final static Logger logger = LoggerFactory.getLogger(IppActivity.class);

    private final static String[] paddleSubtypeKeywords={"canoe","kayak","kitesurf","ocean kayak","rafting","rowing machine","sailing","standup padeling","windsurf"};

    private final static String[] CARDIO_MACHINE_ACTIVITY_NAMES= {"aerobics","elliptical","plyometrics","rowing machine","spinning","stair climber","stationary bike","strength","stretching","treadmill","yoga"} ;

    private final static String[] flexibilityKeywords={"flexibility training","flexibility"};

    /**
     * Holds RecordItem objects. The live tracking writer locks on this list while trimming it.
     */
    ArrayList records;

    // number of records in data
    int recordCount;
    
    /**
     * These flags choose which fields go into the live tracking samples.
     */
    boolean hasPosition,hasHeartRate,hasCadence,hasPower,hasTemperature,hasPedalBalance,hasSpeed,hasShockDamping;
    
    RecordItem lastRecord;

    /**
     * Added to each record's time to give the absolute time in live tracking lines.
     */
    long startTime;

    BikeAccDate accDate;

    public IpBikeApplication application;
    
    // This is used to cache the laps
    Cursor lapCursor;

    private static final String[] runSubtypeKeywords={"hashing","hills","intervals","orienteering","race","road","snowshoe","speed","stair","track","trail","treadmill"};

    /**
     * Writes a tag line with the version and distance units, then one line per record in a fixed
     * column order. Returns false when there are no records or on any open, write or close
     * failure.
     */
    public synchronized boolean saveCsvFile(File fi, Context c) {
        if (records != null) {
            boolean ret = true;
            FileOutputStream outWriter = null;
            int count=0;
            BikeAccDate ba = null;
            int lapCount = 1;

            if (fi != null) { // only recording to file if we have a path
              try {
                  outWriter = new FileOutputStream(fi, false);

                  logger.debug("OpenLoggingFile :{}",fi.getPath());
              } catch (IOException e) {
                  logger.error("File error :{}",fi.getPath(),e);
                  AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveCsvFile File error open",new String[]{"fi.getPath :"+fi.getPath()});
                  ret = false;
              }
            }

            // write the header tag and distance units
            if (ret && (outWriter != null)) {
                try {
                    String toFileTag = c.getString(R.string.log_file_version_tag) + "," + IpBikeApplication.getDistanceUnitsString() + "\n";
                    outWriter.write(toFileTag.getBytes());
                    logger.trace("Writing tag to .cvs");
                } catch (IOException e) {
                    logger.error("File error : TAG",e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveCsvFile File error TAG",new String[]{"fi.getPath :"+fi.getPath()});
                    outWriter = null;
                    ret = false;
                }
            }

            // Setup for laps
            if (ret && (outWriter != null)) {
                this.getLaps();
                if (( lapCursor != null ) && (lapCursor.moveToFirst())) {
                    // Column 0 of each lap row is the lap id used to load that lap's end record.
                    long curr = lapCursor.getLong(0);
                    Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.LAPS_CONTENT_URI, curr);
                    ba = new BikeAccDate(application, application, uri);
                }
            }

            count=0;
            while (ret && (outWriter != null) && ( count < records.size() )) {
                RecordItem cr=(RecordItem)records.get(count);
                try {
                    String toFile; 

                    toFile = "";

                    // Divides by 60.0f, so a stamp of 90 is written as 1.5.
                    toFile += cr.getTimeStamp()/60.0f + ",";

                    // Empty column. Dropping it would shift every later column.
                    toFile += ",";

                    toFile += cr.getSpeedInUnits()+ ",";

                    toFile+=(int)cr.getPower()+",";

                    toFile += cr.getDistanceInUnits() + ",";

                    toFile+=(int)cr.getCadence() + ",";

                    toFile+=(int)cr.getHr() + ",";

                    toFile += lapCount + ",";

                    toFile += cr.getAltitudeInUnits() + ",";

                    toFile += cr.getClimbRateInUnits() + ",";
                    
                    toFile += cr.getIncline() + ",";
                    
                    toFile += cr.getTemp() + ",";

                    toFile += (int)cr.getPb() + ",";

                    toFile += cr.getLeftTorqueEffectiveness() + ",";
                    toFile += cr.getRightTorqueEffectiveness() + ",";
                    toFile += cr.getLeftPedalSmoothness() + ",";
                    toFile += cr.getRightPedalSmoothness() + ",";
                    toFile += cr.getCombinedPedalSmoothness() + ",";
                    toFile += cr.getHeCon() + ",";
                    toFile += cr.getSatPercent() + ",";
                    // Positions are stored as integers scaled by a million, so 51500000 is written
                    // as 51.5.
                    toFile += (double)(cr.getLat()/1000000.0) + ",";
                    toFile += (double)(cr.getLon()/1000000.0) + ",";
                    toFile += cr.getRrCsvString() + ",";
                    toFile+=cr.getFrontGear()+ ","+cr.getRearGear()+ ",";

                    toFile+=cr.getForkDamping()+ ","+cr.getForkAuto()+ ","+cr.getShockDamping()+ ","+cr.getShockAuto()+ ",";
                    toFile+=cr.getWindSpeedInUnits()+ ","+cr.getAirSpeedInUnits()+ ",";
                    toFile+=cr.getWbalance() + ",";
                    toFile+=(int)cr.getBatPercent()+ ",";
                    toFile+=(int)cr.getGsmSigPercent()+ ",";
                    toFile+=cr.getRadarThreatCount()+",";
                    // Always eight distance and eight speed columns whatever the threat count, so
                    // every line has the same number of columns.
                    for (int dis =0;dis<8;dis++) {
                        toFile+=cr.getRadarThreatDistance(dis)+ ",";
                    }
                    for (int vel=0;vel<8;vel++) {
                        toFile+=cr.getRadarThreatSpeed(vel)+ ",";
                    }
                    toFile+=(int)cr.getGpsSatelliteCount()+ ","+(int)cr.getGpsAccuracy()+ ",";
                    toFile+=cr.getLeftStartAngle()+ ",";
                    toFile+=cr.getLeftEndAngle()+ ",";
                    toFile+=cr.getLeftStartPeakAngle()+ ",";
                    toFile+=cr.getLeftEndPeakAngle()+ ",";
                    toFile+=cr.getRightStartAngle()+ ",";
                    toFile+=cr.getRightEndAngle()+ ",";
                    toFile+=cr.getRightStartPeakAngle()+ ",";
                    toFile+=cr.getRightEndPeakAngle()+ ",";
                    toFile+=cr.getLeftTorque()+ ",";
                    toFile+=cr.getRightTorque()+ ",";
                    toFile+=(int)cr.getLeftPco()+ ",";
                    toFile+=(int)cr.getRightPco()+ ",";
                    toFile+=cr.getTorqueBarycenter()+ ",";
                    toFile+=(int)cr.getStanding()+ ",";
                    toFile+=cr.getVerticlOsc() + ",";
                    toFile+=(int)cr.getGroundContactTime()+",";
                    toFile+=cr.getStanceTime()+",";
                    toFile+=cr.getGroundContactBalance()+",";
                    toFile+=cr.getVerticleRatio()+",";
                    toFile+=cr.getStepLength()+",";
                    toFile+=(int)cr.getWalking()+",";
                    toFile+=((int)cr.getStrydFp())+",";
                    toFile+=((int)cr.getStrydAp())+",";
                    toFile+=cr.getStrydLss()+",";
                    toFile+=cr.extraMetric+",";
                    toFile+=cr.extraReading+",";
                    toFile+=(int)cr.extraCount+",";
                    toFile+=cr.extraScore+",";
                    // Last column, so no trailing comma.
                    toFile+=cr.extraStatus;

                    toFile+="\n";
                    outWriter.write(toFile.getBytes());
                } catch (IOException e) {
                    logger.error("File error : data",e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveCsvFile File error Data",new String[]{"count :"+count});
                    ret = false;
                }
                // step on to the lap that holds the next record
                while (ba != null) {
                    if ((lapCursor == null) || (count < ba.endRecord)) {
                        break;
                    }
                    lapCount++;
                    if (lapCursor.moveToNext()) {
                        long curr = lapCursor.getLong(0);
                        Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.LAPS_CONTENT_URI, curr);
                        ba = new BikeAccDate(application, application, uri);
                    } else {
                        ba = null;
                    }
                }
                count++;
            }
            // Closed even after a data write error, so the partial file is released.
            if (outWriter != null) {
                try {
                    outWriter.close();
                } catch (IOException e) {
                    logger.error("File error : close",e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveCsvFile File error close",new String[]{"count :"+count});
                    ret = false;
                }
            }
            // Analytics are logged only on success. size is the number of records visited.
            if (ret) {
                logger.debug("IppActivity saveCsvFile count :{}",count);
                HashMap map = new HashMap();
                map.clear();
                map.put("file", fi.getPath());
                map.put("type", ".csv");
                map.put("size", ""+count);
                map.put("sub_type", "");
                AnaliticsWrapper.logEvent("IppActivity saveFile", map);
            }
            return ret;
        } else {
            return false;
        }
    }

    public boolean saveFitFile(File fi,Context c) {

        // Delegates with all three options off.
        return saveFitFile(fi,c,false,false,false);

    }

    /**
     * Writes every record as a GPX 1.1 route point with only lat and lon. Failures are logged and
     * reported but not returned.
     */
    public synchronized void saveGpsRouteFile(File fi) {
        if (records != null) {
            FileOutputStream outWriter = null;
            try {
                outWriter = new FileOutputStream(fi, false);

                // Write our headers
                String toXmlFile = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n\n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "<gpx version=\"1.1\"   creator=\"IpBike\" \n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1/gpx.xsd\"\n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "xmlns=\"http://www.topografix.com/GPX/1/1\" \n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" >\n";
                outWriter.write(toXmlFile.getBytes());

                // The metadata section
                toXmlFile = "<metadata>\n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "<name>" + fi.getName() + "</name>\n";
                outWriter.write(toXmlFile.getBytes());

                Date d = new Date(System.currentTimeMillis());
                SimpleDateFormat dateDataString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

                toXmlFile = "<time>" + dateDataString.format(d) + "</time>\n";
                outWriter.write(toXmlFile.getBytes());
                
                toXmlFile = "</metadata>\n";
                outWriter.write(toXmlFile.getBytes());

                // The route section
                toXmlFile = "<rte>\n";
                outWriter.write(toXmlFile.getBytes());

                // Point count written ahead of the points themselves.
                toXmlFile = "<number>" +records.size() + "</number>\n";
                outWriter.write(toXmlFile.getBytes());

                for (int count = 0;count<records.size();count++) {
                     RecordItem cr=(RecordItem)records.get(count);
                    toXmlFile="<rtept lat=\"" + (double)(cr.getLat()/1000000.0) + "\" lon=\"" + (double)(cr.getLon()/1000000.0) +"\">";
                    outWriter.write(toXmlFile.getBytes());

                    toXmlFile="</rtept>\n";
                    outWriter.write(toXmlFile.getBytes());
                }

                toXmlFile = "</rte>\n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "</gpx>\n";
                outWriter.write(toXmlFile.getBytes());
  
                outWriter.close();

            } catch (IOException e) {
                logger.error("SaveRouteFile error :{}",fi.getPath(),e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveGpsRouteFile",new String[]{"fi :"+fi.getPath()});

            }
        }
    }
    
    /**
     * Save the track data to a gpx file
     * @param fi file to write 
     */
    public synchronized boolean saveGpsTrackFile(File fi) {
        // Delegates with quick off.
        return saveGpsTrackFileQuick(fi,false) ;
    }
    /**
     * Save the track data to a gpx file
     * @param fi file to write 
     */
    public synchronized boolean saveGpsTrackFileQuick(File fi,boolean quick) {
        boolean ret = true;
        if (fi != null) {
            try {
                FileOutputStream fos = new FileOutputStream(fi, false);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
                logger.info("saveGpsTrackFileQuick :{}",fi.getPath());
                // The stream overload does the writing and also gets the file name. Its result
                // becomes the return value.
                ret = saveGpsTrackFileQuick(bos,quick,fi.getName()) ;
                fos.close();
            } catch (IOException e) {
                logger.error("File error :{}",fi.getPath(),e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveGpxFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
            }
        }
        return ret ;
    }
    
    /**
     * Writes the whole list through the partial writer.
     */
    public synchronized boolean saveIppFile(File fi) {
        if (records != null) {
            return saveIppFilePartial( fi, 0, records.size());
        } else {
            return false;
        }

    }

    /**
     * Save a range of the records to an ipp file
     * @param fi file to write 
     */
    public synchronized boolean saveIppFilePartial(File fi,int start,int end) {
        if (records != null) {
            boolean ret = true;
            DataOutputStream outData = null;

            if (fi != null) { // only recording to file if we have a path
                try {
                    FileOutputStream fos = new FileOutputStream(fi, false);
                    outData = new DataOutputStream(new BufferedOutputStream(fos, 8192));
                    logger.debug("OpenLoggingFileBin :{}",fi.getPath());
                } catch (IOException e) {
                    logger.error("File error :{}",fi.getPath(),e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveIppFile File error open",new String[]{"fi.getPath :"+fi.getPath()});
                    return false;
                }
            }

            if (outData == null) {
                logger.error("File error data null :{}",fi.getPath());
                return false;
            }

            // Clamps the range to the list. start goes to 0..size-1. end is exclusive: it is
            // raised to start+1 when below start, then capped at size. With 100 records, start 150
            // becomes 99 and end 50 becomes 100.
            start = (start < 0)?0:start;
            start = (start>=records.size())?records.size()-1:start;
            end = (end < start)?start+1:end;
            end = (end>records.size())?records.size():end;
            int count=start; 

            // Every written record is shifted by the first record's time and distance, so a
            // partial file starts at zero. The header time moves forward to match. A timeOffset of
            // 120 adds 120000 to accDate.getTime().
            RecordItem cr=(RecordItem)records.get(start);
            int timeOffset = cr.time;
            int distanceOffset = cr.distance;

            // The header must go first. If it fails, nothing else is written.
            if (!RecordItem.writeIppHeader(outData, accDate.getTime()+(timeOffset*1000))) {
                logger.error("File error : writeIppHeader");
                return false;
            }

            // Stops at the first record that fails to write.
            while (ret && ( count < end )) {
                ret = ((RecordItem)records.get(count)).WriteToIppFile(outData,-timeOffset,-distanceOffset);
                if (!ret) {
                    logger.error("File write error to : {} record {}",fi.getPath(),count);
                }
                count++;
            }
            // Closed even after a failed record so buffered bytes are released.
            try {
                outData.close();
            } catch (IOException e) {
                logger.error("File error : close",e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveIppFile File error close",new String[]{"count :"+count});
                ret = false;
            }

            // Logged whatever ret is. count is one past the last record attempted.
            logger.debug("IppActivity saveIppFile count :{}",count);
            HashMap<String, String> map = new HashMap<String, String>();
            map.clear();
            map.put("file", fi.getPath());
            map.put("type", ".ipp");
            map.put("size", ""+count);
            map.put("sub_type", "");
            AnaliticsWrapper.logEvent("IppActivity saveFile", map);

            return ret;
        } else {
            return false;
        }

    }

    /** Writes a thinned out set of the records as sample lines, then drops the written records. */
    public synchronized boolean saveLivetrackingJsonFile(File fi, PrintWriter sv) {
        if (records == null) return false;

        boolean ret = true;
        int oldSize = records.size();
        // step between written records, at most 15
        int interval = (oldSize +64)/65;
        if (interval < 1) {interval=1;};
        if (interval>15) {
            interval = 15;
        }

        BufferedOutputStream bos = null;
        
        PrintWriter pw = null;
        if (fi != null) { // only recording to file if we have a path
            try {
                FileOutputStream fos = new FileOutputStream(fi, false);
                bos = new BufferedOutputStream(fos, 1024);
            } catch (IOException e) {
                logger.error("File error :{}",fi.getPath(),e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveLivetrackingJsonFile File error open",new String[]{"fi.getPath :"+fi.getPath()});
                ret = false;
            }
        }

        if (ret) {
            pw = new PrintWriter(bos);        

        }
        
        // Bits are OR-ed across all lines and reported in the summary: 1 speed, 2 location, 0x80
        // accuracy (0x82 also sets 2), 0x100 bearing, 4 cadence, 8 heart rate, 0x10 power, 0x30
        // power with balance, 0x40 temperature, 0x200 GSM signal.
        int flags = 0;

        if ( pw != null ) { 
            for (int count=0;count < oldSize;count+=interval) {
                RecordItem cr=(RecordItem)records.get(count);
                // Locale.US keeps a decimal point rather than a comma whatever the device locale
                // is.
                pw.format(Locale.US, "samples dur_s=%s", cr.time);
                if (hasSpeed) {
                    flags|=1;
                    // Multiplying by 3.6 turns metres per second into km/h (10 gives 36). Distance
                    // divided by 1000 gives km.
                    pw.format(Locale.US, ",spd_kph=%s", cr.getSpeed()*3.6f);
                    pw.format(Locale.US, ",dist_km=%s", cr.getDistance()/1000.f);
                }
                if (!IpBikeApplication.hideLocation) {
                    flags|=2;
                    pw.format(Locale.US, ",lat=%s", cr.getLat()/1000000.0);
                    pw.format(Locale.US, ",lng=%s", cr.getLon()/1000000.0);
                    pw.format(Locale.US, ",alt_m=%s",cr.getAltitude());
                    // Accuracy and bearing come from the application's latest fix, not from the
                    // record, so every line in one file carries the same values.
                    Location lastLocation = IpBikeApplication.lastLocation;
                    if (lastLocation != null) {
                        if (lastLocation.hasAccuracy()) {
                            flags|=0x82;
                            pw.format(Locale.US, ",acc_m=%s", IpBikeApplication.lastLocation.getAccuracy());
                        }
                        if (IpBikeApplication.lastLocation.hasBearing()) {
                            flags|=0x100;
                            pw.format(Locale.US, ",bearing=%s", IpBikeApplication.lastLocation.getBearing());
                        }
                    }
                }
                if (hasCadence) {
                    flags|=4;
                    pw.format(Locale.US, ",cad_rpm=%s",cr.getCadence());
                }
                if (hasHeartRate) {
                    flags|=8;
                    pw.format(Locale.US, ",hr_bpm=%s",cr.getHr());
                }
                if (hasPower) {
                    flags|=0x10;
                    pw.format(Locale.US, ",pwr_w=%s",cr.getPower());
                    if (hasPedalBalance) {
                        flags|=0x30;
                        // Splits power by pedal balance as a left percentage: 200 W at 52 gives
                        // 104 left and 96 right.
                        pw.format(Locale.US, ",pwr_w_l=%s",(cr.getPower()*cr.getPb())/100);
                        pw.format(Locale.US, ",pwr_w_r=%s",(cr.getPower()*(100-cr.getPb()))/100);
                    }
                }
                if (hasTemperature) {
                    flags|=0x40;
                    pw.format(Locale.US, ",temp_c=%s", cr.getTemp());
                }
                pw.format(Locale.US, ",battery=%s", cr.getBatPercent());
                if (cr.getGsmSigPercent() > 0) {
                    flags|=0x200;
                    pw.format(Locale.US, ",gsm_signal=%s", cr.getGsmSigPercent());
                }
                // Each line ends with the absolute time, startTime plus the record's own time.
                pw.format(Locale.US, " %s", startTime + cr.time);
                pw.println();
            }
            pw.close();
            // Only the first oldSize records are removed, under the list's own lock. Records
            // appended while the file was being written stay for the next call, and recordCount is
            // brought back in line.
            synchronized (records) {
                records.subList(0, oldSize).clear();
                recordCount = records.size();
            }
            
            logger.debug("IppActivity saveLivetrackingJsonFile size :{} interval :{}",oldSize,interval);
        }
        if (ret && (sv!=null)) {
            // Summary of one upload: current millis, record count, step, flags and file size. It
            // is written only when ret is still true.
            sv.format("%s,%s,%s,%s,%s", ""+System.currentTimeMillis(),""+oldSize,""+interval,""+flags,""+fi.length());
        }
        return ret;
    }
}
