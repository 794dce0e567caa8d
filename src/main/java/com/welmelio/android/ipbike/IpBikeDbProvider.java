/*
 * Serves the app's SQLite database through a content provider, reaching each table as a whole or
 * one row at a time. query, insert, update and delete all map the uri to a table through one
 * UriMatcher, and every change notifies observers. TABLES and COLUMNS are parallel arrays, and the
 * match codes are derived from their indexes, so a new table must go into both arrays at the same
 * position. The open helper is static and is set in onCreate, so getNewGroupeId, backup and
 * restore share one connection with the provider calls. Backup copies the database file byte for
 * byte under a transaction; restore attaches another database file and copies its rows table by
 * table within a single transaction.
 */
package com.welmelio.android.ipbike;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The trips, laps, bikes, zones and uploads database. Each table is reached as
 * content://com.welmelio.android.ipbike/table and one row as .../table/_id.
 */
public class IpBikeDbProvider extends ContentProvider {

    private static final Logger Logger = LoggerFactory.getLogger(IpBikeDbProvider.class);

    public static final String AUTHORITY = "com.welmelio.android.ipbike";
    private static final String DATABASE_NAME = "ipbike.db";
    /**
     * onCreate builds the tables for this version, and onUpgrade only logs, so raising this number
     * leaves existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each path segment must equal a name in TABLES, because the matcher is built from that array,
     * not from these constants.
     */
    public static final Uri CONTENT_URI_TRIPS = Uri.parse("content://" + AUTHORITY + "/trips");
    public static final Uri CONTENT_URI_LAPS = Uri.parse("content://" + AUTHORITY + "/laps");
    public static final Uri CONTENT_URI_BIKE_INFO = Uri.parse("content://" + AUTHORITY + "/bike_info");
    public static final Uri CONTENT_URI_BIKE_DATED_STATS = Uri.parse("content://" + AUTHORITY + "/bike_dated_stats");
    public static final Uri CONTENT_URI_BINS = Uri.parse("content://" + AUTHORITY + "/bins");
    public static final Uri CONTENT_URI_BIN_MAXS = Uri.parse("content://" + AUTHORITY + "/bin_maxs");
    public static final Uri CONTENT_URI_UPLOADS = Uri.parse("content://" + AUTHORITY + "/uploads");
    public static final Uri CONTENT_URI_ACTIVITIES = Uri.parse("content://" + AUTHORITY + "/activities");
    public static final Uri CONTENT_URI_WORKOUT_TYPES = Uri.parse("content://" + AUTHORITY + "/workout_types");
    public static final Uri CONTENT_URI_QUALITY_TYPES = Uri.parse("content://" + AUTHORITY + "/quality_types");
    public static final Uri CONTENT_URI_EFFORT_TYPES = Uri.parse("content://" + AUTHORITY + "/effort_types");

    // The statistics shared by trips and laps, in BikeAccDate's projection order.
    private static final String STATS_COLUMNS = "distance, total_time, active_time, pedel_revs, time_coasting, "
            + "time_pedeling, max_speed, max_power, accent, decent, watt_secs, hr_beats, max_cadence, max_hr, description, "
            + "temp_secs, norm_power_secs, ftp, callories, min_temp, max_temp, power_balance_secs, power_time, hr_time, "
            + "temp_time, lte_acc, rte_acc, lps_acc, rps_acc, cps_acc, mo2_time, hc_acc, sp_acc, hc_min, hc_max, sp_min, "
            + "sp_max, coasting_count, pedaling_distance, up_time, down_time, up_distance, down_distance, up_climb, "
            + "down_climb, fork_time, shock_time, fork_acc, shock_ack, shifter_time, sh_front_acc, sh_rear_acc, "
            + "sh_front_counter, sh_rear_counter, light_time, light_1_acc, light_2_acc, stop_count, bike_dated_stats, "
            + "wind_time, wind_speed_acc, wind_speed_max, air_speed_acc, air_speed_max, wbalance_acc, wbalance_min, "
            + "radar_time, radar_threat_time, radar_threat_count_acc, radar_threat_distance_acc, radar_threat_speed_acc, "
            + "cd_time, cd_lsa_acc, cd_lea_acc, cd_lspa_acc, cd_lepa_acc, cd_rsa_acc, cd_rea_acc, cd_rspa_acc, "
            + "cd_repa_acc, cd_lt_acc, cd_rt_acc, cd_lpco_acc, cd_rpco_acc, cd_tb_acc, cd_stand_acc, rd_time, rd_vo_acc, "
            + "rd_gct_acc, rd_gcb_acc, rd_st_acc, rd_vr_acc, rd_sl_acc, rd_walk_acc, stryd_time, stryd_fp_acc, "
            + "stryd_ap_acc, stryd_lss_acc, user_defined_values, core_temp_time, core_temp_acc, skin_temp_acc, tire_time, "
            + "tire_acc_1, tire_acc_2, tire_max_1, tire_max_2";

    // The zone group ids of a dated stats row, in AllBinHandelers' type order.
    private static final String GROUPE_ID_COLUMNS = "bmg_id_hr, bmg_id_power, bmg_id_cadence, bmg_id_speed, "
            + "bmg_id_gear_front, bmg_id_gear_back, bmg_id_gear_inches, bmg_id_ll1, bmg_id_ll2, bmg_id_sus_fork, "
            + "bmg_id_sus_shock, bmg_id_incline, bmg_id_air_speed, bmg_id_wind_speed, bmg_id_wbalance, bmg_id_combined_gear";

    // Tables and their columns after _id; the uri match code of TABLES[i] is 2 * i, of one of its rows 2 * i + 1.
    private static final String[] TABLES = { "trips", "laps", "bike_info", "bike_dated_stats", "bins", "bin_maxs",
            "uploads", "activities", "workout_types", "quality_types", "effort_types" };
    /**
     * COLUMNS[i] lists the columns after _id for TABLES[i]. The columns have no declared types, so
     * SQLite stores each value with the type it is given; the wheel_mm "2070" below stays text.
     */
    private static final String[] COLUMNS = {
            "name, datetime, bike, " + STATS_COLUMNS + ", type, activity, workout_type, quality, effort, ride_file_name",
            "name, datetime, trip, " + STATS_COLUMNS + ", start_point, end_point",
            "name, wheel_mm, speed_id, cadence_id, sc_id, power_id, foot_pod_id, totals_id, gps_only, activity, "
                    + "workout_type, filter_mode, pace_not_speed, drag_factor, rolling_factor, bike_weight, fake_power_mode, "
                    + "callorific_efficentcy, speed_factor, general_flags, bike_dated_stats, trainer_id, suspension_id, "
                    + "shifter_id, lights_id, radar_id, running_dynamics_id, tire_id",
            "ftp, max_hr, " + GROUPE_ID_COLUMNS + ", critical_power, w_prime",
            "trip, type, bin, time, distance, value",
            "groupe_id, type, bin, max",
            "trip, site, url, upload_id",
            "name", "name", "name", "name" };

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            // trips gives code 0 and trips/5 gives 1; bike_info gives 4 and bike_info/5 gives 5.
            // An even code therefore means a whole table, an odd code means one row, and code / 2
            // is the table index.
            sUriMatcher.addURI(AUTHORITY, TABLES[i], 2 * i);
            sUriMatcher.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    // Static so that getNewGroupeId can reach the database.
    private static DatabaseHelper sOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Used only to read the default bike name while the seed rows are created.
         */
        private final Context mCtx;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = context;
            // A rollback journal keeps every commit in the database file itself, which backupDatabase copies.
            setWriteAheadLoggingEnabled(false);
        }

        /**
         * Creates the tables with the rows the app starts from: the all totals trip (ALL_TRIP_ID 1), bike 1 with
         * its totals trip (BIKE_DEFAULT_TRIP_ID 2) and activity Cycling (the one activities row; the sport
         * mappers read it as cycling), and the global dated stats row 0 (sGlobalDatedStatsId), whose
         * zone groups are numbered 0 to 15 as getNewGroupeId would hand them out.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.info("IpBikeDbProvider creating database");
            for (int i = 0; i < TABLES.length; i++) {
                // AUTOINCREMENT keeps a deleted _id from being reused, and the explicit _id values
                // given below are stored exactly as given.
                db.execSQL("CREATE TABLE " + TABLES[i] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNS[i] + ")");
            }
            // Local time to the second; both seed trips get the same timestamp.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String bikeName = mCtx.getString(R.string.def_bike_name);

            ContentValues values = new ContentValues();
            values.put("_id", IpBikeApplication.ALL_TRIP_ID);
            values.put("name", "All Totals");
            values.put("datetime", now);
            values.put("type", 3);
            db.insert("trips", null, values);

            values = new ContentValues();
            values.put("_id", IpBikeApplication.BIKE_DEFAULT_TRIP_ID);
            values.put("name", bikeName);
            values.put("datetime", now);
            values.put("bike", 1);
            values.put("type", 2);
            db.insert("trips", null, values);

            // The defaults BikeEditor gives a new bike.
            values = new ContentValues();
            values.put("_id", 1);
            values.put("name", bikeName);
            values.put("wheel_mm", "2070");
            values.put("totals_id", IpBikeApplication.BIKE_DEFAULT_TRIP_ID);
            // A device with neither ANT nor Bluetooth LE starts the bike as GPS only (1).
            values.put("gps_only", (IpBikeApplication.sHasAnt || IpBikeApplication.sHasBtle) ? 0 : 1);
            values.put("filter_mode", 1);
            values.put("pace_not_speed", 0);
            values.put("speed_factor", 1f);
            values.put("general_flags", 0);
            // Points the default bike at the global dated stats row, which is inserted last.
            values.put("bike_dated_stats", 0);
            values.put("fake_power_mode", 0);
            values.put("bike_weight", BikeEditor.BIKE_WEIGHT_DEFAULT);
            values.put("rolling_factor", BikeEditor.ROLLING_FACTOR_DEFAULT);
            values.put("drag_factor", BikeEditor.DRAG_FACTOR_DEFAULT);
            values.put("callorific_efficentcy", BikeEditor.CALLORIFIC_EFFICENTCY_DEFAULT);
            values.put("activity", "Cycling");
            db.insert("bike_info", null, values);

            values = new ContentValues();
            values.put("name", "Cycling");
            // No _id is given, so in the new table this row gets _id 1.
            db.insert("activities", null, values);

            values = new ContentValues();
            values.put("_id", 0);
            // Splitting on ", " yields the 16 column names in order, so bmg_id_hr gets group 0 and
            // bmg_id_combined_gear gets group 15.
            String[] groupeIds = GROUPE_ID_COLUMNS.split(", ");
            for (int i = 0; i < groupeIds.length; i++) {
                values.put(groupeIds[i], i);
            }
            db.insert("bike_dated_stats", null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.warn("IpBikeDbProvider onUpgrade from {} to {} nothing to do", oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        // Replaced whenever the provider is created; every static method here needs this to have
        // run first.
        sOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * A zone group id used by no bin max and no dated stats row yet.
     */
    public static int getNewGroupeId() {
        // Finds the largest group id in use and adds 1. Over bike_dated_stats, the multi-argument
        // MAX takes each row's largest group column and the outer MAX takes the largest of those
        // rows. A row with any null group column gives null there and adds nothing. IFNULL turns
        // "no ids at all" into -1, so an empty database yields 0, and a new database holding
        // groups 0 to 15 yields 16.
        return (int) DatabaseUtils.longForQuery(sOpenHelper.getReadableDatabase(),
                "SELECT IFNULL(MAX(id), -1) + 1 FROM (SELECT MAX(groupe_id) AS id FROM bin_maxs"
                        + " UNION ALL SELECT MAX(MAX(" + GROUPE_ID_COLUMNS + ")) FROM bike_dated_stats)", null);
    }

    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        // Unknown uris stop here with IllegalArgumentException, so every method below can index
        // TABLES with match / 2 without a range check.
        if (match < 0) {
            Logger.warn("IpBikeDbProvider Unknown URI :{}", uri);
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match % 2 == 1) {
            // For a row uri, the id from the last path segment is ANDed onto the caller's
            // selection as a bound argument. For example, trips/7 with "bike=?" and {"2"} runs
            // "(bike=?) AND (_id=?)" with {"2", "7"}.
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        Cursor c = sOpenHelper.getReadableDatabase().query(TABLES[match / 2], projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registers the cursor for changes at this uri; the notifyChange calls in insert, update,
        // delete and restore wake it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row uri is accepted too; its id is ignored and the row goes into the table.
        String table = TABLES[match(uri) / 2];
        long id = sOpenHelper.getWritableDatabase().insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and that is raised to the caller as
        // SQLException.
        if (id < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Built from the table name and the new _id, for example .../trips/12, whichever uri the
        // caller gave.
        Uri row = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table), id);
        // Cursors on the table uri see this too, because a cursor's notification uri also covers
        // the uris below it.
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match % 2 == 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        int count = sOpenHelper.getWritableDatabase().update(TABLES[match / 2], values, selection, selectionArgs);
        // The caller's uri is notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match % 2 == 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        // A null selection on a table uri removes every row of that table.
        int count = sOpenHelper.getWritableDatabase().delete(TABLES[match / 2], selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Replaces the rows of every table with those of a database saved by backupDatabase. The database stays open,
     * so cursors held elsewhere still requery.
     */
    public boolean restoreDatabase(File backup) {
        Logger.info("restoreDatabase from :{}", backup.getPath());
        // SQLite takes a file that is no database for a corrupt one and deletes the live database: refuse it first.
        byte[] header = new byte[16];
        try {
            InputStream in = new FileInputStream(backup);
            try {
                // A short read, or any 16 bytes other than this text and its closing zero byte,
                // refuses the file before the live database is touched.
                if (in.read(header) != header.length || !new String(header, "US-ASCII").equals("SQLite format 3\0")) {
                    Logger.error("restoreDatabase not an SQLite database :{}", backup.getPath());
                    return false;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error("restoreDatabase failed :{}", backup.getPath(), e);
            return false;
        }
        // Rows are copied into the open database rather than the file being replaced, so this
        // connection and the provider stay usable throughout.
        SQLiteDatabase db = sOpenHelper.getWritableDatabase();
        try {
            // The path is passed as a bound argument, not spliced into the SQL text.
            db.execSQL("ATTACH DATABASE ? AS backup", new Object[] { backup.getPath() });
            try {
                // Every table is emptied and refilled in one transaction. Any failure, for example
                // a table missing from the backup, ends it without setTransactionSuccessful and
                // leaves all tables as they were.
                db.beginTransaction();
                try {
                    for (String table : TABLES) {
                        db.delete(table, null, null);
                        // SELECT * copies columns by position, so each backup table needs the same
                        // columns in the same order. _id values are copied as well, so ids and
                        // references between tables survive the restore.
                        db.execSQL("INSERT INTO " + table + " SELECT * FROM backup." + table);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                // Runs even when the copy fails, after endTransaction, so the name backup is free
                // for the next restore.
                db.execSQL("DETACH DATABASE backup");
            }
        } catch (SQLException e) {
            Logger.error("restoreDatabase failed :{}", backup.getPath(), e);
            return false;
        }
        // A single notification at the authority root reaches observers of every table and row uri
        // below it.
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
        return true;
    }

    public boolean backupDatabase(File backup) {
        try {
            // FileOutputStream creates or truncates the file; copyDatabase closes the stream.
            return copyDatabase(new FileOutputStream(backup));
        } catch (IOException e) {
            Logger.error("backupDatabase failed :{}", backup.getPath(), e);
            return false;
        }
    }

    public boolean backupDatabase(Context context, Uri backup) {
        try {
            // Writes to whatever provider serves the uri; copyDatabase closes the stream.
            return copyDatabase(context.getContentResolver().openOutputStream(backup));
        } catch (IOException e) {
            Logger.error("backupDatabase failed :{}", backup, e);
            return false;
        }
    }

    private boolean copyDatabase(OutputStream out) throws IOException {
        SQLiteDatabase db = sOpenHelper.getWritableDatabase();
        // An exclusive transaction keeps every writer out while the file is copied.
        db.beginTransaction();
        try {
            InputStream in = new FileInputStream(db.getPath());
            try {
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at the end of the file; this buffer is never empty, so 0 does
                // not occur.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                // Both streams are closed, even after a failed write, before the transaction ends;
                // the IOException then reaches backupDatabase, which returns false.
                out.close();
            }
        } finally {
            db.endTransaction();
        }
        // Failures arrive only as IOException, so reaching this line means the whole file was
        // written.
        return true;
    }
}
