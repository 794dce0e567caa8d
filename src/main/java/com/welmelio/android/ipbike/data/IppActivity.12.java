package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.welmelio.android.ipbike.BikesList;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.utils.AnaliticsWrapper;

import common.ActivityConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity held in memory as an ordered list of records, with its summary in accDate and its
 * laps in the database.
 */
@SuppressLint("SimpleDateFormat")
public class IppActivity  implements ActivityConstants {

    /** logging instance */
    final static Logger logger = LoggerFactory.getLogger(IppActivity.class);

    /**
     * Strings used to refer to snowshoeing
     */
    private static final String[] snowshoeKeywords = {
            "snowshoe",
            "Schneeschuhwanderung"
            };

    /**
     * Strings used to refer to gym
     */
    private static final String[] gymKeywords = { "aerobics",
        "elliptical",
        "plyometrics",
        "stair climber",
        "stationary bike",
        "strength",
        "stretching",
        "weights",
        "workout",
        "gym",
        "circutes",
        "yoga"
        };

    /**
     * These activity names represent activities done on a cardio machine.
     */
    private static final String[] CARDIO_MACHINE_ACTIVITY_NAMES = new String[] {
            "aerobics",
            "elliptical",
            "plyometrics",
            "rowing machine",
            "spinning",
            "stair climber",
            "stationary bike",
            "strength",
            "stretching",
            "treadmill",
            "yoga"
    };

    /**
     * Strings for flexibility
     */
    private static final String[] flexibilityKeywords = { "flexibility training",
        "flexibility" };



    long lastTimestamp;

    /** number of records in the activity.
     */
    int recordCount;

    boolean loading;

    boolean hasPosition;

    boolean hasHeartRate;

    boolean hasCadence;

    boolean isRunning;

    boolean hasPower;

    boolean hasTemperature;

    boolean hasPedalBalance;

    boolean hasTorqueEffectiveness;

    public IpBikeApplication application;

    /** Ordered arraylist of the activity's records.
     */
    ArrayList records;

    RecordItem firstRecord;

    RecordItem lastRecord;

    BikeAccDate accDate;

    /**
     * Cursor for this activities laps. valid between {@link #getLaps()} and {@link #freeLaps()}
     */
    Cursor lapCursor;

    public boolean modified;

    /** Smooths runs of records that stay at the same position by interpolating between the surrounding fixes,
     * and jumps over runs longer than max_skip_count.
     * @param max_skip_count The maximum number of missing GPS reading to skip / adjust
     * @return {@code true} upon success
     */
    public boolean stopFilterGpsData(float max_skip_count) {
        Location last_good = new Location("gps");
        Location test = new Location("gps");
        Location long_item = new Location("gps");
        int size = 0;
        int adjusted_count = 0;
        int skipped_count = 0;
        RecordItem item = null;
        RecordItem next = null;
        int log_limit = 50;

        if (records == null || records.size()<=1) {
            logger.error("stopFilterGpsData no good records");
            return false;
        }
        item = (RecordItem) records.get(0);

        last_good.setLatitude(item.getLat()* 1e-06);
        last_good.setLongitude(item.getLon()* 1e-06);
        int i = 1;
        int j2 = 1;
        // i is the first record not yet settled and j2 is the read-ahead index. Once j2 reaches
        // the end, next keeps the last record, so the loop ends only when interpolation moves i
        // past the end or the skip below sets i to j2.
        while (i<records.size()) {
	    // get next fix
            if (j2<records.size()) {
                next = (RecordItem) records.get(j2);
                j2++;
            }
            test.setLatitude(next.getLat()* 1e-06);
            test.setLongitude(next.getLon()* 1e-06);

            if (test.distanceTo(last_good)<=0) {
                size++;
            } else {
		// moved from the last good position
                if (size==0) {
                    i++;
                } else {
		    // interpolate the records stuck at the last good position.
                    size++;
                    // The stuck records and the moving fix share the step, so the fix itself is
                    // rewritten too. Example: two records stuck at latitude 10.0, then a fix at
                    // 10.3, give size 3 and dlat 0.1, and the three records become 10.1, 10.2 and
                    // 10.3.
                    double dlat = (test.getLatitude()-last_good.getLatitude()) / (double)size;
                    double dlon = (test.getLongitude()-last_good.getLongitude()) / (double)size;
                    if (log_limit-- >0) logger.trace("stopFilterGpsData filtering from :{} steps :{} ",i,size);
                    for (int o=0;(o<size)&&(i<records.size());o++) {
                        last_good.setLatitude(last_good.getLatitude()+dlat);
                        last_good.setLongitude(last_good.getLongitude()+dlon);
                        RecordItem adjusted = (RecordItem) records.get(i++);
                        adjusted.setLat((int) (last_good.getLatitude() / 1e-06));
                        adjusted.setLon((int) (last_good.getLongitude() / 1e-06));
                        adjusted_count++;
                    }
                }
                last_good.setLatitude(test.getLatitude());
                last_good.setLongitude(test.getLongitude());
                size = 0;
            }
	    // Jump over a big gap.
            if (size>max_skip_count) {
                // A stuck run longer than max_skip_count is left as recorded: i jumps past every
                // record read so far, and last_good stays at the stuck position.
                if (log_limit-- >0) logger.trace("stopFilterGpsData skipping from :{} to :{} ",i,j2);
                skipped_count = skipped_count + size;
                i = j2;
                size = 0;
            }
        }
        logger.info("stopFilterGpsData size :{} adjusted_count :{} skipped_count :{}",new Object[] {i,adjusted_count,skipped_count});
        return true;
    }

    /**
     * Trims the route using the start/end counts
     */
    public void trimRoute(int from_start,int from_end,boolean trim_db) {
        trimSplitRoute( from_start, from_end, true, trim_db, false);
    }

    /**
     * Trims the route using the start/end counts, or when not trimming
     * splits it into new ipp files for the start, middle and end parts.
     */
   public void trimSplitRoute(int from_start,int from_end,boolean trim,boolean trim_db,boolean delete_original) {
       // records is used here before any null check, so it must be set on entry.
       logger.info("trimRoute size :{} start :{} end :{} trim :{} update_db :{}",new Object[] {records.size(),from_start,from_end,trim,trim_db});
       // try to handle the end of the list.
       if (from_end>=records.size()) {
           from_end = records.size()-1;
       }
       int cut_end = records.size()-1 - from_end;
       if (from_start>=cut_end) {
           from_start = cut_end;
       }
       logger.info("trimRoute Using from start :{} from end :{} size :{}",new Object[] {from_start,from_end,records.size()});

       if (accDate!=null) {
	 // remove the slice from the acc stats
	 BikeAccDate total = null;
	 BikeAccDate days_total = null;
	 // The totals are loaded only when trim_db is set, and they are changed only when trimming.
	 if (trim_db) {
                 total = new BikeAccDate(application);
                 total.LoadFromId(IpBikeApplication.ALL_TOTALS_ID);

                 int day_id = 0;
                 if (accDate.dbId>0) {
                     try {
                         Uri days_uri = ContentUris.withAppendedId(IpBikeDbProvider.BIKES_URI, accDate.dbId);
                         ContentResolver resolver = application.getContentResolver();
                         // The bike row's totals_id points at the day totals record; zero leaves
                         // days_total null.
                         Cursor cursor = resolver.query(days_uri, new String[]{"totals_id"}, null, null, null);
                         if (cursor!=null&&cursor.moveToFirst()) {
                             day_id = cursor.getInt(0);
                             cursor.close();
                         }
                     } catch (Exception e) {
                             logger.warn("Trim db exception.  ignoring.",e);
                         }
                 }
                 if (day_id>0) {
                     days_total = new BikeAccDate(application);
                     days_total.LoadFromId(day_id);
                 }
	 }
         // Shared by the three part summaries and the split laps.
         AllBinHandelers bins = new AllBinHandelers(application,accDate.datedStatsId);

	 BikeAccDate start = getBikeAccDateForRangeNew1(0,from_start,false,bins);
	 int mid_end = records.size() - from_end;
	 BikeAccDate mid = getBikeAccDateForRangeNew1(from_start,mid_end,false,bins);
	 BikeAccDate end = getBikeAccDateForRangeNew1(mid_end,records.size(),false,bins);
         logger.info("start summary :{}",start.getDebugSummary());
         logger.info("mid summary:{}",mid.getDebugSummary());
         logger.info("end summary:{}",end.getDebugSummary());


	 if (trim) {
         // trim the in mem db data.
	     accDate.copyOther(mid);

         // delete old bins
         AllBinHandelers bin_handlers = new AllBinHandelers(  application, accDate.getId(),accDate.getDatedStatsId());
         // bins for the new trip
         AllBinHandelers new_bins = getBinDataForRange(from_start,mid_end,accDate.getDatedStatsId());
         // new_bins is built before the old bins are deleted, and both belong to the same trip, so
         // deleting first keeps the old set from remaining beside the new one.
         bin_handlers.deleteBins();
         new_bins.SetTripId((int)accDate.tripId);
         new_bins.SaveBins();




		 // subtracking from ride/all dated totals.
		 if (total!=null) {
		     // The all-time and day totals keep only the middle part, so the trimmed start and end
		     // slices are taken off.
		     total.subOther(start);
		     total.subOther(end);
		 }
		 if (days_total!=null) {
		     days_total.subOther(start);
		     days_total.subOther(end);
		 }
	 } else {
	     // creat a new ipp for each part.
	     ArrayList new_acc_record = new ArrayList();
	     int[] from_s = new int[3];
	     int[] to_s = new int[3];
	     int i = 1;
	     // Parts are numbered in order from _1, counting only the parts that exist, and each keeps
	     // its slot in new_acc_record, from_s and to_s.
	     if (from_start>0) {
	         start.setName(start.getName()+"_"+i);
                 File fi = IpBikeApplication.GetGenericFile(".ipp", start.getFileName(),true,"/internal_logs","bad_name",false);

                 String name = fi.getName();
                 try {
                     fi.createNewFile();
                 } catch (IOException e) {
                     logger.error("New file create failed",e);
                 }
                 // The stored file name drops the extension.
                 int dot = name.lastIndexOf(".");
                 String base = name.substring(0, dot);
                 saveIppFilePartial(fi, 0, from_start);
                 start.setFileName(base);
                 // Inserting first gives the part a database id, which the bins and the split laps
                 // use as their trip or parent id.
                 start.InsertDb();
                 start.setDate(accDate.getTime());
                 start.SaveToUri(true);
                 AllBinHandelers new_bins = getBinDataForRange(0,from_start,accDate.getDatedStatsId());
                 new_bins.SetTripId(start.getId());
                 new_bins.SaveBins();

                 new_acc_record.add(0, start);
                 from_s[0] = 0;
                 to_s[0] = from_start;
                 i++;
             }
             if (mid_end-from_start>0) {
                 mid.setName(mid.getName()+"_"+i);
                 File fi = IpBikeApplication.GetGenericFile(".ipp", mid.getFileName(),true,"/internal_logs","bad_name",false);
                 String name = fi.getName();
                 try {
                     fi.createNewFile();
                 } catch (IOException e) {
                     logger.error("New file create failed",e);
                 }
                 int dot = name.lastIndexOf(".");
                 String base = name.substring(0, dot);
                 saveIppFilePartial(fi, from_start, mid_end);
                 mid.setFileName(base);
                 mid.InsertDb();

                 mid.setDate(accDate.getTime());
                 // Each later part's start time is moved by the timestamp of its first record; the
                 // start part begins at record 0 and needs no shift.
                 mid.adjustTime(((RecordItem) records.get(from_start)).timestamp);
                 mid.SaveToUri(true);
                 AllBinHandelers new_bins = getBinDataForRange(from_start,mid_end,accDate.getDatedStatsId());
                 new_bins.SetTripId(mid.getId());
                 new_bins.SaveBins();


                 new_acc_record.add(i-1, mid);
                 from_s[i-1] = from_start;
                 to_s[i-1] = mid_end;
                 i++;
             }
             if (from_end>0) {
                 end.setName(end.getName()+"_"+i);
                 File fi = IpBikeApplication.GetGenericFile(".ipp", end.getFileName(),true,"/internal_logs","bad_name",false);
                 String name = fi.getName();
                 try {
                     fi.createNewFile();
                 } catch (IOException e) {
                     logger.error("New file create failed",e);
                 }
                 int dot = name.lastIndexOf(".");
                 String base = name.substring(0, dot);
                 saveIppFilePartial(fi, mid_end, records.size());
                 end.setFileName(base);
                 end.InsertDb();
                 end.setDate(accDate.getTime());
                 end.adjustTime(((RecordItem) records.get(mid_end)).timestamp);
                 end.SaveToUri(true);
                 AllBinHandelers new_bins = getBinDataForRange(mid_end,records.size(),accDate.getDatedStatsId());
                 new_bins.SetTripId(end.getId());
                 new_bins.SaveBins();

                 new_acc_record.add(i-1, end);
                 from_s[i-1] = mid_end;
                 to_s[i-1] = records.size();
             }
             // now we have a list of new accstate objects.
             getLaps();
             // Laps are copied only when there is more than one.
             if (lapCursor!=null&&lapCursor.getCount()>1) {
                 for(int l = 0;l<lapCursor.getCount();l++) {
                     long lapid;
                     lapid = lapCursor.getLong(0);
                     Uri laps_byid_mUri = ContentUris.withAppendedId(IpBikeDbProvider.LAPS_URI, lapid);
                     BikeAccDate lap = new BikeAccDate(application, application, laps_byid_mUri);
                     // find laps for each split.
                     for(int s =0;s<new_acc_record.size();s++) {
                         // A lap belongs to a split when their index ranges overlap; it is then
                         // cropped to the split and its indexes made relative to the split start.
                         // Example: lap 50 to 120 against split 10 to 80 gives a new lap over 50
                         // to 80, stored as 40 to 70.
                         BikeAccDate split = (BikeAccDate) new_acc_record.get(s);
                         // test for overlap with the split
                         if ((lap.endIndex>from_s[s])&&(lap.startIndex<to_s[s])) {
                             // in this split
                             int new_from = from_s[s];
                             int new_to = to_s[s];
                             // limit.
                             if (new_from<lap.startIndex) new_from = lap.startIndex;
                             if (new_to>lap.endIndex) new_to = lap.endIndex;
                             BikeAccDate new_lap = getBikeAccDateForRangeNew1(new_from, new_to, false, bins);
                             // make indexes relative to the split start.
                             new_lap.startIndex = new_from-from_s[s];
                             new_lap.endIndex = new_to-from_s[s];
                             new_lap.adjustTime(new_from);

                             new_lap.description = "";
                             new_lap.note = "";
                             new_lap.comments = "";

                             // Links the new lap to the split's database row.
                             new_lap.parentId = split.getId();
                             new_lap.lapNumber = 0;
                             new_lap.label = "";
                             new_lap.setName(lap.getName());
                             new_lap.setFileName("");

                             new_lap.SetInDb(true);
                             new_lap.SaveToUri(true);
                         } else {
                             logger.debug("Lap :{} not in for this split :{} lap start :{} lap end :{} split start :{} split end :{}",new Object[] {l,s,lap.startIndex,lap.endIndex,from_s[s],to_s[s]});
                         }
                     }
                     lapCursor.moveToNext();
                 }
             }
             if (delete_original) {
                 deleteSelf(false);
             }
         }
	 if (trim) {
	     getLaps();
	     if (lapCursor!=null&&lapCursor.getCount()>1) {
                 int i = 0;
		 while(i<lapCursor.getCount()) {
                     long lapid = lapCursor.getLong(0);
                     Uri laps_byid_mUri = ContentUris.withAppendedId(IpBikeDbProvider.LAPS_URI, lapid);
                     BikeAccDate lap = new BikeAccDate(application, application, laps_byid_mUri);

                     // Laps wholly before the kept range or starting at or after mid_end are
                     // deleted from the database.
                     if ((lap.endIndex<from_start)||(lap.startIndex>= mid_end)) {
                         logger.info("trimRoute deleting lap :{}", lap.getName());
                         application.getContentResolver().delete(lap.getUri(), null, null);
                     } else {
                         // crop or fix
                         int new_from = from_start;
                         int new_to = mid_end;
                         // limit.
                         if (new_from<lap.startIndex) new_from = lap.startIndex;
                         if (new_to>lap.endIndex) new_to = lap.endIndex;
                         BikeAccDate new_lap = getBikeAccDateForRangeNew1(new_from, new_to, false, null);
                         logger.info("Trim intersecting lap :{}", new_lap.getDebugSummary());
                         int old_start = lap.startIndex;
                         lap.copyOther(new_lap);
                         // just to make sure.
                         lap.startIndex = new_from;
                         lap.endIndex = new_to;
                         logger.info("Trim intersecting new :{}", lap.getDebugSummary());
                         // A lap that began before the cut has its start time moved forward by the
                         // time between its old first record and the new first record. Example:
                         // timestamps 100 and 160 move it by 60 seconds.
                         if (old_start<from_start) {
                             int o_time  = ((RecordItem)records.get(from_start)).timestamp - ((RecordItem)records.get(old_start)).timestamp;
                             lap.adjustTime(o_time);
                             logger.info("Adjusted lap start time by {} seconds.",o_time);
                         }
                         // Indexes become relative to the new first record and are clamped at
                         // zero. Example: from_start 10 turns a lap over 30 to 50 into 20 to 40.
                         lap.startIndex = lap.startIndex -from_start;
                         if (lap.startIndex<0) lap.startIndex = 0;
                         lap.endIndex = lap.endIndex -from_start;
                         if (lap.endIndex<0) lap.endIndex = 0;
                         lap.SaveToUri(true);
                     }
                     lapCursor.moveToNext();
                     i++;
                 }
             }

	     accDate.endIndex = mid_end;
         // The trip start moves by the timestamp of the new first record.
         int o_time  = ((RecordItem) records.get(from_start)).timestamp;
         Object old_start_time = accDate.startTimestamp;
         accDate.adjustTime(o_time);
         logger.info("TrimRoute curent start time {} start {} start_time_stamp {} new start time {}",new Object[] {old_start_time,from_start,o_time,accDate.startTimestamp});
	     accDate.SaveToUri(true);

// backup old files
	     File fi = IpBikeApplication.GetLoggingFile(".ipp", accDate.getFileName(), false);
             File new_fi = IpBikeApplication.GetNewTempFile(".ipp", accDate.getFileName());
             // The current file is renamed to a temp name as a backup before saveIppFile rewrites
             // the original path. If the temp name already exists, no backup is made and the file
             // is still overwritten.
             if ((fi != null) && (new_fi != null)) {
                 if (new_fi.exists()) {
                     logger.error("New file already exists!!! {}", new_fi.getName());
                 } else {
                     if (!fi.renameTo(new_fi)) {
                         logger.error("IppActivity failed to rename {}", fi.getName());
                         AnaliticsWrapper.genericError("IppActivity", "TrimRoute failed to backup", new String[]{"fi :" + fi, "new_fi :" + new_fi}, 3);
                     }
                 }
             }

	     // remove from mRecords.
	     int trim_count = 0;
	     // Read again here because the removals below shift the index of the new first record.
	     o_time  = ((RecordItem) records.get(from_start)).timestamp;
	     int j2 = records.size()-1;
	     // The tail goes first so the front indexes stay where they were; j2 walks down from the
	     // last index while from_end counts to zero.
	     while (from_end>0) {
	         records.remove(j2);
	         trim_count++;
	         from_end--;
	         j2--;
	     }
	     from_start++;
	     // Removes from_start records from the front. The clamps at the top keep from_start below
	     // the count left once the tail is cut, so the guard holds on every pass and at least one
	     // record always remains.
	     for (from_start--;from_start>0;from_start--) {
	         if (from_start<records.size()) {
    	         records.remove(0);
    	         trim_count++;
                 }
	     }

         records.trimToSize();
         recordCount = records.size();
	     logger.trace("Done trimming deleted :{} new count :{}",trim_count,recordCount);
	     // Rebases the kept timestamps so the first record reads zero. Example: o_time 60 turns
	     // 60, 61, 62 into 0, 1, 2.
	     for (j2 = 0;j2<=records.size()-1;j2++) {
	         ((RecordItem)records.get(j2)).timestamp = ((RecordItem)records.get(j2)).timestamp - o_time;
	     }
	     saveIppFile(fi);
	 }
       } else {
           logger.error("Failed to trim route mRideData was null so can not get file name");
       }
       // Reached on every path, so the lap cursor from getLaps is released.
       freeLaps();
   }

   /**
    * Apply the current accstats records to the in DB all and ride totals.
    * @param subtract True to subtract existing records.
    * @param add True to add existing records.
    */
   public void updateStatsOffRecords(boolean subtract, boolean add) {
       if ((accDate!=null)&&(records!=null)) {
           BikeAccDate total = new BikeAccDate(application);
           total.LoadFromId(IpBikeApplication.ALL_TOTALS_ID);
           BikeAccDate bike_total = new BikeAccDate(application);
           // Defaults used when the trip row gives no value.
           int current_bike_id = 1;
           int dated_id = 0;
           ContentResolver resolver = application.getContentResolver();
           Cursor tripCursor = resolver.query(ContentUris
                   .withAppendedId(IpBikeDbProvider.BIKES_URI, accDate.dbId), BikesList.PROJECTION,
                           null, null, "_id DESC");
           if (tripCursor!=null&&tripCursor.getCount()>0) {
               tripCursor.moveToFirst();
               int file_type_id = 0;
               try {
                   // Columns are read by their position in BikesList.PROJECTION; a failed read
                   // keeps the default set above.
                   file_type_id = tripCursor.getInt(20);
               } catch (Exception e) {}
               try {
                   current_bike_id = tripCursor.getInt(8);
               } catch (Exception e) {}
               try {
                   dated_id = tripCursor.getInt(21);
               } catch (Exception e) {}
               // Only trips whose file type has bit 0x10 set use their own dated stats id; the
               // others use the default.
               if ((file_type_id&0x10)!=16) {
                   // fall back to the default dated stats bin.
                   dated_id = IpBikeApplication.DEFAULT_DATED_STATS_ID;
               }

           }
           tripCursor.close();
           bike_total.LoadFromId(current_bike_id);

           AllBinHandelers bins = new AllBinHandelers(application,dated_id);
           BikeAccDate new_data = getBikeAccDateForRangeNew1(0,records.size()-1,true,bins);
           reverseCheck();
           if (new_data!=null) {
               // The old totals must be subtracted while accDate still holds them, before
               // copyOther replaces them with the new data.
               if (subtract) {
                   // remove old
                   logger.info("Bike / All Subtracking :{}",accDate.getDebugSummary());
                   total.subOther(accDate, false);
                   bike_total.subOther(accDate, false);
               }
               if (add) {
                   // add new
                   logger.info("Bike / All Adding :{}",new_data.getDebugSummary());
                   total.AddOther(new_data, false);
                   bike_total.AddOther(new_data, false);
               }
	           // new copy to internal then to db
	           accDate.copyOther(new_data);
               logger.info("updated data :{}",accDate.getDebugSummary());

               // replace short descriptions with a new summary.
               if (accDate.description.length()<50) {
                   // Descriptions shorter than 50 characters, empty ones included, are replaced by
                   // a generated summary.
                   String new_summary = accDate.getSummary();
                   logger.info("updateStatsOffRecords old description '{}' new '{}'",accDate.description,new_summary);
                   accDate.description = new_summary;
               }

               // delet old dated bins if there were any.
               AllBinHandelers old_bins = new AllBinHandelers(  application, accDate.getId(),accDate.getDatedStatsId());
               // The old bins are found through the dated stats id accDate holds before it is set
               // to dated_id, so deleting them must come before that change.
               old_bins.deleteBins();

               bins.SetTripId(accDate.getId());
               bins.SaveBins();
               // set new sat type.
               accDate.setDatedStatsId(dated_id);
           }
           // get us up to date
           accDate.SaveToUri(true);


           getLaps();
           if (lapCursor!=null&&lapCursor.getCount()>1) {
               AllBinHandelers new_bins = new AllBinHandelers(  application, dated_id    );
               for(int i = 0;i<lapCursor.getCount();i++)
              {
  // lapid is _id from lap cursor.
                   long lapid;
                   lapid = lapCursor.getLong(0);
                   Uri laps_byid_mUri = ContentUris.withAppendedId(IpBikeDbProvider.LAPS_URI, lapid);
                   // Each lap is recomputed over its stored index range, and the indexes are put
                   // back after copyOther.
                   BikeAccDate lap = new BikeAccDate(application, application, laps_byid_mUri);
                   // get the new data
                   BikeAccDate new_lap = getBikeAccDateForRangeNew1(lap.startIndex,lap.endIndex,false,new_bins);
                   if (new_lap!=null) {
                       int old_start = lap.startIndex;
                       int old_end = lap.endIndex;
                       lap.copyOther(new_lap);
                       // just to make sure.
                       lap.startIndex = old_start;
                       lap.endIndex = old_end;
                       logger.trace("new lap :{} data : {}",i,lap);
                       lap.SaveToUri(true);
                   }
                   lapCursor.moveToNext();
               }
           }
           freeLaps();
       } else {
           logger.warn("mRideData or mRecords null or zero size");
       }
   }


}
