/*
 * Holds the plot style for a fixed set of 62 data series: for each series it keeps a legend label,
 * a display name, a default colour and a default axis, plus shared values for the time and
 * distance colours, text size and render quality. The constructor builds these from English
 * defaults, then overrides them from localised resource arrays, and creates one
 * PlotItemPreferences per series from the default SharedPreferences. The same state can be
 * mirrored to SharedPreferences (loadSettings/saveSettings) or to a JSON file through gson's
 * streaming JsonReader/JsonWriter (load/readJason, save/writeJson). getActivePlotStyle keeps one
 * shared instance, and the axis query methods filter the series list by axis number and enabled
 * flag.
 */
package com.welmelio.android.ipbike.plot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.att.preference.colorpicker.ColorPickerPreference;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlotItemsHolder {

    private static final Logger Logger = LoggerFactory.getLogger(PlotItemsHolder.class);

    private Context mCtxt;
    private File mFile;
    /**
     * Must equal the length of PREFERENCE and DEF_AXIS and the number of LEDGEND and PUBLIC_NAME
     * entries. The constructor indexes all of them with i from 0 to 61, so a shorter table throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int SERIES_COUNT = 62;

    /**
     * Shared instance created on the first getActivePlotStyle call and returned unchanged by every
     * later call.
     */
    public static PlotItemsHolder sActivePlotStyle = null;

    /**
     * On the first call, builds the instance and pairs it with the plot style file. If the file
     * exists, it is loaded and its values are then copied into SharedPreferences. If it does not
     * exist, the current defaults are written to it. When GetPlotFile returns null, the instance
     * keeps its constructor defaults and file. Later calls ignore the app argument.
     */
    public static PlotItemsHolder getActivePlotStyle(Context app) {
        if( sActivePlotStyle == null ) {
            sActivePlotStyle = new PlotItemsHolder(app);
            File file = IpBikeApplication.GetPlotFile("", IpBikeApplication.sPlotStyleFile, false);
            if( file != null) {
                if( file.exists()) {
                    Logger.info( "PlotItemsHolder getActivePlotStyle loading from :{}",file.getName());
                    sActivePlotStyle.load(file);
                    // Runs after load so that the preference screens, which read
                    // SharedPreferences, show the values from the file rather than older stored
                    // ones.
                    sActivePlotStyle.saveSettings();
                } else {
                    Logger.info( "PlotItemsHolder getActivePlotStyle new saving to :{}",file.getName());
                    // The file must be set before save, because save writes to mFile.
                    sActivePlotStyle.setmFile(file);
                    sActivePlotStyle.save();
                }
            } else {
                Logger.error("PlotItemsHolder null plot file" );
            }
        } else {
            Logger.info("PlotItemsHolder getActivePlotStyle using :{}",sActivePlotStyle.getFileName());
        }
        return sActivePlotStyle;
    }

    /**
     * Set to SERIES_COUNT and used as the bound of every per-series loop over mItems.
     */
    private int mCount;
    /**
     * LEDGEND, PUBLIC_NAME and DEF_COLORS are parallel arrays indexed by series number. readJason
     * uses the first two to rename loaded items by their series.
     */
    protected String[] LEDGEND;
    protected String[] PUBLIC_NAME;
    protected int[] DEF_COLORS;
    /**
     * After construction, slot i holds series i. readJason refills the slots in the order of the
     * file's array.
     */
    private ArrayList<PlotItemPreferences> mItems;
    private int mTimeColor;
    private int mDistanceColor;
    private int mTextSize;
    /**
     * Derived from mTextSize times 1.4285715 in loadSettings and readJason, for example 14 becomes
     * 20. setmTextSize does not update it.
     */
    private int mLedgendSize;
    /**
     * A percentage that getmQualityScale turns into a fraction.
     */
    private int mQuality;
    /**
     * Reset to -1 whenever the settings are reloaded. getActiveCount recounts it on every call, so
     * -1 only marks it as not yet counted.
     */
    private int mActiveCount;
    /**
     * SharedPreferences key stem for each series, in the same order as LEDGEND and DEF_AXIS.
     */
    private static final String[] PREFERENCE = {
        "speed", "rpm", "bpm", "power",
        "altitude", "rate", "incline", "temp",
        "wbal", "air_sp", "wind_sp", "he_con",
        "sat_per", "pow_bal",
        "l_torq_eff", "r_torq_eff", "com_ped_sm", 
        "l_ped_sm", "r_ped_sm",
        "fork", "shock",
        "rear_gear_plot", "front_gear_plot", "comb_gear",
        "battery_percent","signal_strength",
        "radar_threat_count", "radar_threat_distance", 
        "radar_threat_speed",
        "gps_accuracy","gps_satellite_count",
        "left_start_angle", "left_end_angle", "left_start_peak_angle", "left_end_peak_angle",
        "right_start_angle", "right_end_angle", "right_start_peak_angle", "right_end_peak_angle",
        "left_pedal_center_offset", "right_pedal_center_offset",
        "left_torque", "right_torque",
        "torque_barycenter",
        "standing",
        "vertical_oscillation","ground_contact_time","ground_contact_balance","stance_time",
        "vertical_ratio","step_length","walking",
        "form_power","air_power","leg_spring_stiffness",
        "vr_lap_time_diff","vr_global_time_diff",
        "core_temp","skin_temp","core_temp_quality",
        "tire_pressure_1","tire_pressure_2",
    };

    /**
     * Default axis number per series. -1 means the series is not drawn and is not counted by
     * getActiveCount. Series 0 to 6 start on axes 2, 0, 0, 1, 3, 2 and 2; every other series
     * starts off the plot.
     */
    private static final int[] DEF_AXIS = {
        2, 0, 0, 1,                // Combi
        3, 2, 2, -1,            // rate etc
        -1, -1, -1, -1,            // rate etc
        -1, -1, -1, -1,            // irates etc
        -1, -1, -1,            // rates etc
        -1, -1,                        // Fork,Shock etc
        -1, -1, -1,          // Gears
        -1, -1,                        // Battery / rssi etc
        -1, -1, -1,           // Threat count etc
        -1, -1,            // Gps accuracy etc
        -1, -1, -1, -1, // pedal angles
        -1, -1, -1, -1,
        -1, -1, // pedal center
        -1, -1, // left right series torque
        -1, // barycenter
        -1, // Standing
        -1, -1, -1, -1,-1,-1, -1, // new running dynamics
        -1, -1, -1, // newer running dynamics.
        -1, -1, // vr lab diff
        -1, -1, -1, // core board related series
        -1, -1, // tire pressure related series
    };

    // Constructor:
    public PlotItemsHolder(Context ctxt) {
        Logger.info( "PlotItemsHolder constructor");
        mCtxt = ctxt;

        // Provisional file. load and setmFile replace it, and save writes to whichever file is
        // current.
        mFile = IpBikeApplication.GetPlotFile(".txt","default", false);

        mCount = SERIES_COUNT;
        LEDGEND = new String[SERIES_COUNT];
        // English fallbacks. The localised plot_ledgend array below overwrites them where it has
        // entries.
        LEDGEND[0] = "Speed";
        LEDGEND[1] = "Rpm";
        LEDGEND[2] = "HR";
        LEDGEND[3] = "Power";
        LEDGEND[4] = "Alt";
        LEDGEND[5] = "Rate";
        LEDGEND[6] = "Inc";
        LEDGEND[7] = "Temp";
        LEDGEND[8] = "Wbal";
        LEDGEND[9] = "Air sp";
        LEDGEND[10] = "Wind sp";
        LEDGEND[11] = "He con";
        LEDGEND[12] = "Sat per";
        LEDGEND[13] = "Pow bal";
        LEDGEND[14] = "L eff";
        LEDGEND[15] = "R eff";
        LEDGEND[16] = "Com sm";
        LEDGEND[17] = "L sm";
        LEDGEND[18] = "R sm";
        LEDGEND[19] = "Fork";
        LEDGEND[20] = "Shock";
        LEDGEND[21] = "Rear gear";
        LEDGEND[22] = "Front gear";
        LEDGEND[23] = "Comb gear";
        LEDGEND[24] = "Bat per";
        LEDGEND[25] = "Sig per";
        LEDGEND[26] = "Th. count";
        LEDGEND[27] = "Th. dis.";
        LEDGEND[28] = "Th. speed";
        LEDGEND[29] = "Gps acc";
        LEDGEND[30] = "No. sat";
        LEDGEND[31] = "L sa"; // left_start_angle
        LEDGEND[32] = "L ea"; // left_end_angle
        LEDGEND[33] = "L spa"; // left_start_peak_angle
        LEDGEND[34] = "L epa"; // left_end_peak_angle
        LEDGEND[35] = "R sa"; // right_start_angle
        LEDGEND[36] = "R ea"; // right_end_angle
        LEDGEND[37] = "R spa"; // right_start_peak_angle
        LEDGEND[38] = "R epa"; // right_end_peak_angle
        LEDGEND[39] = "L pco"; // left_pedal_center_offset
        LEDGEND[40] = "R pco"; // right_pedal_center_offset
        LEDGEND[41] = "L toq"; // left_torque
        LEDGEND[42] = "R toq"; // right_torque
        LEDGEND[43] = "Tor bary"; // torque_barycenter
        LEDGEND[44] = "Stand"; // Standing
        LEDGEND[45] = "Vo"; // vertical_oscillation
        LEDGEND[46] = "Gct"; // ground_contact_time
        LEDGEND[47] = "Gcb"; // ground_contact_balance
        LEDGEND[48] = "St"; // stance_time
        LEDGEND[49] = "Vr"; // vertical_ratio
        LEDGEND[50] = "Sl"; // step_length
        LEDGEND[51] = "Walk"; // Walking
        LEDGEND[52] = "fp";
        LEDGEND[53] = "ap";
        LEDGEND[54] = "lss";
        LEDGEND[55] = "vrltd"; // vr_lap_time_diff
        LEDGEND[56] = "vrgtd"; // vr_global_time_diff
        LEDGEND[57] = "Core t"; // core_temp
        LEDGEND[58] = "Skin t"; // skin_temp
        LEDGEND[59] = "Ct q"; // core_temp_quality
        LEDGEND[60] = "Tp 1"; // tire_pressure_1
        LEDGEND[61] = "Tp 2"; // tire_pressure_2

        PUBLIC_NAME = new String[SERIES_COUNT];
        // English fallbacks, overwritten by the plot_names resource array where it has entries.
        PUBLIC_NAME[0] = "Speed";
        PUBLIC_NAME[1] = "Cadence";
        PUBLIC_NAME[2] = "Heart rate";
        PUBLIC_NAME[3] = "Power";
        PUBLIC_NAME[4] = "Altitude";
        PUBLIC_NAME[5] = "Climb rate";
        PUBLIC_NAME[6] = "Incline";
        PUBLIC_NAME[7] = "Temperature";
        PUBLIC_NAME[8] = "Wbalance";
        PUBLIC_NAME[9] = "Air speed";
        PUBLIC_NAME[10] = "Wind speed";
        PUBLIC_NAME[11] = "Haemoglobin concentration";
        PUBLIC_NAME[12] = "Saturated hemoglobin percentage";
        PUBLIC_NAME[13] = "Power balance";
        PUBLIC_NAME[14] = "Left torque effectiveness";
        PUBLIC_NAME[15] = "Right torque effectiveness";
        PUBLIC_NAME[16] = "Combined pedal smoothness";
        PUBLIC_NAME[17] = "Left pedal smoothness";
        PUBLIC_NAME[18] = "Right pedal smoothness";
        PUBLIC_NAME[19] = "Fork";
        PUBLIC_NAME[20] = "Shock";
        PUBLIC_NAME[21] = "Rear gear";
        PUBLIC_NAME[22] = "Front gear";
        PUBLIC_NAME[23] = "Combined gear";
        PUBLIC_NAME[24] = "Battery percent";
        PUBLIC_NAME[25] = "Signal strength";
        PUBLIC_NAME[26] = "Threat count";
        PUBLIC_NAME[27] = "Threat distance";
        PUBLIC_NAME[28] = "Threat speed";
        PUBLIC_NAME[29] = "Gps accuracy";
        PUBLIC_NAME[30] = "Gps satellite count";
        PUBLIC_NAME[31] = "Left start angle";
        PUBLIC_NAME[32] = "Left end angle";
        PUBLIC_NAME[33] = "Left start peak angle";
        PUBLIC_NAME[34] = "Left end peak angle";
        PUBLIC_NAME[35] = "Right start angle";
        PUBLIC_NAME[36] = "Right end angle";
        PUBLIC_NAME[37] = "Right start peak angle";
        PUBLIC_NAME[38] = "Right end peak angle";
        PUBLIC_NAME[39] = "Left pedal center offset";
        PUBLIC_NAME[40] = "Right pedal center offset";
        PUBLIC_NAME[41] = "Left torque";
        PUBLIC_NAME[42] = "Right torque";
        PUBLIC_NAME[43] = "Torque barycenter";
        PUBLIC_NAME[44] = "Standing";
        PUBLIC_NAME[45] = "Vertical oscillation";
        PUBLIC_NAME[46] = "Ground contact time";
        PUBLIC_NAME[47] = "Ground contact balance";
        PUBLIC_NAME[48] = "Stance time";
        PUBLIC_NAME[49] = "Vertical ratio";
        PUBLIC_NAME[50] = "Step length";
        PUBLIC_NAME[51] = "Walking";
        PUBLIC_NAME[52] = "form_power";
        PUBLIC_NAME[53] = "air_power";
        PUBLIC_NAME[54] = "leg_spring_stiffness";
        PUBLIC_NAME[55] = "vr_lap_time_diff";
        PUBLIC_NAME[56] = "vr_global_time_diff";
        PUBLIC_NAME[57] = "core_temp";
        PUBLIC_NAME[58] = "skin_temp";
        PUBLIC_NAME[59] = "core_temp_quality";
        PUBLIC_NAME[60] = "tire_pressure_1";
        PUBLIC_NAME[61] = "tire_pressure_2";

        // default colour is white until the resource colours are loaded
        DEF_COLORS = new int[SERIES_COUNT];
        // Entries that the plot_colors array does not reach keep this value.
        Arrays.fill(DEF_COLORS, -1);

        // localised ledgend and public names replace the English defaults where available
        try {
            // Copies only the first min(resource length, 62) entries. For example, a 60-entry
            // translation leaves indices 60 and 61 in English, and a longer one has its extra
            // entries ignored. A missing array keeps all the English text.
            String[] load_str = ctxt.getResources().getStringArray(R.array.plot_ledgend);
            if( load_str != null ) {
                for( int i=0; (i<load_str.length) && (i< LEDGEND.length) ; i++   ) {
                    LEDGEND[i] = load_str[i];
                }
            }
        } catch (Resources.NotFoundException e) {
            Logger.error("PlotItemsHolder problem with localised ledgend defaulting to English.",e);
        }

        try {
            String[] load_str = ctxt.getResources().getStringArray(R.array.plot_names);
            if( load_str != null ) {
                for( int i=0; (i<load_str.length) && (i< PUBLIC_NAME.length) ; i++   ) {
                    PUBLIC_NAME[i] = load_str[i];
                }
            }
        } catch (Resources.NotFoundException e) {
            Logger.error("PlotItemsHolder problem with localised plot names defaulting to English.",e);
        }

        try {
            // Same bounded copy as the label arrays, so series beyond the resource array's length
            // keep the default of -1.
            int[] load_col = ctxt.getResources().getIntArray(R.array.plot_colors);
            if( load_col != null ) {
                for( int i=0; (i<load_col.length) && (i< DEF_COLORS.length) ; i++   ) {
                    DEF_COLORS[i] = load_col[i];
                }
            }
        } catch (Resources.NotFoundException e) {
            Logger.error("PlotItemsHolder problem with getting colours.",e);
        }
        
        // Colours resolved from resources. loadSettings uses the same resources as fallbacks when
        // no preference is stored.
        mTimeColor = ctxt.getResources().getColor(R.color.def_time);
        mDistanceColor = ctxt.getResources().getColor(R.color.def_distance);
        // These defaults match the fallbacks used by loadSettings, 14 and 50.
        mTextSize = 14;
        mLedgendSize = 20;
        mQuality = 50; // 0% - 100%
        // Starts with no count. getActivePlotStyle only refreshes it through later calls.
        mActiveCount = -1;
        mItems = new ArrayList<PlotItemPreferences>(mCount);

        Logger.trace("mCount {} sizes LEDGEND :{} PUBLIC_NAME {} DEF_COLORS {}",mCount,LEDGEND.length,PUBLIC_NAME.length,DEF_COLORS.length);

        // load programatic defaults
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtxt);
        // Adds items in series order so that mItems.get(i) is series i. Each item receives the
        // shared preferences together with its own defaults for label, key, name, colour and axis.
        for( int i=0; i<mCount; i++) {
            mItems.add(new PlotItemPreferences( settings, LEDGEND[i], PREFERENCE[i], PUBLIC_NAME[i] , i,  DEF_COLORS[i], DEF_AXIS[i] ));
        }
    }

    /**
     * Returns the internal list itself, so changes made by callers change this holder's state.
     */
    public ArrayList<PlotItemPreferences> getAll() {
        return mItems;
    }

    /**
     * load settings from shared preferences
     */
    public void loadSettings() {
        Logger.info( "PlotItemsHolder loadSettings");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtxt);
        mTextSize = prefs.getInt(mCtxt.getString(R.string.key_plot_text_size), 14);
        // For example, a stored size of 21 gives (int) 30.000002, which is 30.
        mLedgendSize = (int)(mTextSize * 1.4285715f);
        mQuality = prefs.getInt(mCtxt.getString(R.string.key_plot_resolution_scale), 50);
        mTimeColor = prefs.getInt(mCtxt.getString(R.string.key_color_time), mCtxt.getResources().getColor(R.color.def_time));
        mDistanceColor = prefs.getInt(mCtxt.getString(R.string.key_color_distance), mCtxt.getResources().getColor(R.color.def_distance));
        for( int i=0; i<mCount; i++) {
            mItems.get(i).loadSettings( prefs );
        }
        mActiveCount = -1;
    }

    /**
     * save settings to shared preferences
     */
    public void saveSettings() {
        Logger.info( "PlotItemsHolder saveSettings");
        // All values go into one editor, so the shared keys and every series' keys are applied
        // together by the final apply call.
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mCtxt).edit(); 
        edit.putInt(mCtxt.getString(R.string.key_plot_text_size), mTextSize);
        edit.putInt(mCtxt.getString(R.string.key_plot_resolution_scale), mQuality);
        edit.putInt(mCtxt.getString(R.string.key_color_time), mTimeColor);
        edit.putInt(mCtxt.getString(R.string.key_color_distance), mDistanceColor);
        for( int i=0; i<mCount; i++) {
            mItems.get(i).saveSettings( edit );
        }
        SharedPreferencesCompat.apply(edit);
    }

    /**
     * Add preferences list to preference activity.
     * @param root PreferenceScreen for PreferenceActivity
     */
    public void AddAxisPreferences(PreferenceScreen root, Activity activity) {
        for( int i=0; i<mCount; i++) {
            mItems.get(i).AddAxisPreference( root, activity );
        }
    }

    /**
     * Add preferences list to preference activity.
     * @param root PreferenceScreen for PreferenceActivity
     */
    public void AddColorPreferences(PreferenceScreen root, Activity activity) {
        // Adds the time and distance colour pickers first, then one picker per series. Their keys
        // are the ones loadSettings and saveSettings use, so a colour chosen here is what
        // loadSettings later reads.
        ColorPickerPreference cp;

        cp = new ColorPickerPreference(activity, null);
        cp.setKey(activity.getString(R.string.key_color_time));
        cp.setTitle(activity.getString(R.string.title_color_time));
        cp.setSummary(activity.getString(R.string.summary_color_time));
        cp.setDefaultValue(activity.getResources().getColor(R.color.def_time));
        // Colours are chosen without transparency. Only the RGB part is offered.
        cp.setAlphaSliderEnabled(false);
        // Add the preference view to the view group
        root.addPreference(cp);

        cp = new ColorPickerPreference(activity, null);
        cp.setKey(activity.getString(R.string.key_color_distance));
        cp.setTitle(activity.getString(R.string.title_color_distance));
        cp.setSummary(activity.getString(R.string.summary_color_distance));
        cp.setDefaultValue(activity.getResources().getColor(R.color.def_distance));
        cp.setAlphaSliderEnabled(false);
        // Add the preference view to the view group
        root.addPreference(cp);

        for( int i=0; i<mCount; i++) {
            mItems.get(i).AddColorPreference( root, activity );
        }
    }

    /**
     * Create Static line width preference list.
     * @param root PreferenceScreen for PreferenceActivity
     */
    public void AddLineWidthPreferences(PreferenceScreen root, Activity activity) {
        // One line-width preference per series, added in series order.
        for( int i=0; i<mCount; i++) {
            mItems.get(i).AddLineWidthPreference( root,activity );
        }
    }
    /**
     * Works in two passes: it counts first to size the array exactly, then fills it in series
     * order. Both passes must see the same axis values, or the fill overruns or leaves null slots.
     * Passing -1 returns the series that are not plotted.
     */
    public PlotItemPreferences[] getAxisList( int axis ) {
        PlotItemPreferences ret[] = new PlotItemPreferences[getAxisCount(axis)];
        int i=0;
        for( int ii=0; ii<mCount; ii++) {
            if( mItems.get(ii).getmAxis() == axis ) {
                ret[i] =  mItems.get(ii);
                i++;
            }
        }
        return ret;
    }
    
    /**
     * Same two-pass build as getAxisList, keeping only items that are also enabled. The size comes
     * from getAxisCountEnabled, so both must use the same test.
     */
    public PlotItemPreferences[] getAxisListEnabled( int axis ) {
        PlotItemPreferences ret[] = new PlotItemPreferences[getAxisCountEnabled(axis)];
        int i=0;
        for( int ii=0; ii<mCount; ii++) {
            if( (mItems.get(ii).getmAxis() == axis)&&(mItems.get(ii).mEnabled)) {
                ret[i] =  mItems.get(ii);
                i++;
            }
        }
        return ret;
    }
    
    /**
     * Counts items on the given axis whether or not they are enabled.
     */
    public int getAxisCount( int axis ) {
        int ii,ret;
        ret = 0;
        for( ii=0; ii<mCount; ii++) {
            if( mItems.get(ii).getmAxis() == axis ) {
                ret++;
            }
        }
        return ret;
    }
    
    /**
     * Counts items that are both on the axis and enabled. getAxisListEnabled uses this to size its
     * array.
     */
    public int getAxisCountEnabled( int axis ) {
        int ii,ret;
        ret = 0;
        for( ii=0; ii<mCount; ii++) {
            if( (mItems.get(ii).getmAxis() == axis)&&(mItems.get(ii).mEnabled)) {
                ret++;
            }
        }
        return ret;
    }

    public int getCount( ) {
        return mCount;
    }
    
    /**
     * Makes the given file current before opening it, so a later save writes there even if it
     * could not be read. A null file leaves everything unchanged. Read errors are reported and
     * swallowed. Because readJason assigns fields as it parses, a failure partway leaves the
     * values read so far mixed with the previous ones.
     */
    public void load( File file ) {
        if( file != null ) {
            mFile = file;
            Logger.info( "PlotItemsHolder file load :{}", mFile.getName());
            FileInputStream in_stream = null;

            try {
                in_stream = new FileInputStream(mFile);

            } catch (FileNotFoundException e) {
                AnaliticsWrapper.caughtExceptionHandeler(e, "PlotItemsHolder", "load", null);
                in_stream = null;
            }
            try {
                if( in_stream != null ) {
                    JsonReader reader;
                    try {
                        // gson's reader parses the file as UTF-8, the same encoding save writes.
                        reader = new JsonReader(new InputStreamReader(in_stream,"UTF-8"));
                        readJason( reader );
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        AnaliticsWrapper.caughtExceptionHandeler(e, "PlotItemsHolder", "load", null);
                    } catch(IllegalStateException e) {
                        e.printStackTrace();
                        AnaliticsWrapper.caughtExceptionHandeler(e, "PlotItemsHolder", "load", null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        AnaliticsWrapper.caughtExceptionHandeler(e, "PlotItemsHolder", "load", null);
                    }
                }
                // Runs whether or not reading succeeded, so the active count is always recomputed
                // after a load.
                mActiveCount = -1;
            } finally {
                // Closing the underlying stream in finally releases the file on every path. The
                // reader wraps this same stream.
                if( in_stream != null ) {
                    try {
                        in_stream.close();
                    } catch (IOException e) {
                        Logger.error( "IO error closing file",e);
                    }
                }
            }
        }
    }

    /**
     * Expects one JSON object. The four scalar keys set fields directly, and mItems replaces the
     * series list. Any other key is logged and skipped. An mItems key whose value is null does not
     * match the inner test, so it falls through to the skip.
     */
    public void readJason(JsonReader reader) throws IOException {
        PlotItemPreferences pip;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("mTimeColor")) {
                mTimeColor = reader.nextInt();
                continue;
            }
            if (name.equals("mDistanceColor")) {
                mDistanceColor = reader.nextInt();
                continue;
            }
            if (name.equals("mTextSize")) {
                // The legend size is rederived here because writeJson does not store it.
                mTextSize = reader.nextInt();
                mLedgendSize = (int)(mTextSize * 1.4285715f);
                continue;
            }
            if (name.equals("mQuality")) {
                mQuality = reader.nextInt();
                continue;
            }
            if (name.equals("mItems")) {
                if (reader.peek() != JsonToken.NULL) {
                    reader.beginArray();
                    int i=0;
                    // Places items by their position in the file, not by their series number, so a
                    // file written by writeJson restores each item to its own slot. The file may
                    // hold at most mCount items: a 63rd makes mItems.set throw
                    // IndexOutOfBoundsException.
                    while (reader.hasNext()) {
                        pip = new PlotItemPreferences();
                        pip.readJason(reader);
                        int series = pip.getmSeries();
                        try {
                            // Replaces the stored labels with the localised ones for the item's
                            // series. A series number outside 0 to 61 throws here, and the item
                            // keeps the names from the file.
                            pip.setmLedgendName(LEDGEND[series]);
                            pip.setmPublicName(PUBLIC_NAME[series]);
                        } catch( Exception e) {
                            Logger.error( "Error setting localisd ledgend or public name for series :{} : {}",series,pip.getmPreferenceName());
                        }
                        mItems.set(i, pip);
                        i++;
                    }
                    reader.endArray();
                    // series missing from the file are switched off
                    while( i<mCount ) {
                        // The existing object for the slot is kept and only switched off. For
                        // example, a file with 60 items leaves slots 60 and 61 on axis -1 and
                        // disabled.
                        pip = mItems.get(i);
                        pip.setmAxis(-1);
                        pip.setmEnabled(false);
                        i++;
                    }
                    continue;
                }
            }
            Logger.warn( "PlotItemsHolder unrecognised :{}",name);
            reader.skipValue();
        }
        reader.endObject();
        return;    
    }

    /**
     * Overwrites mFile in full with the JSON form. If the file cannot be opened, the error is
     * logged and nothing is written. A null file is only logged.
     */
    public void save() {
        FileOutputStream out_stream;

        if (mFile != null) {
            Logger.info( "PlotItemsHolder file save :{}", mFile.getName());

            out_stream = null;        

            try {
                out_stream = new FileOutputStream(mFile);
            } catch (FileNotFoundException e) {
                Logger.error( "PlotItemsHolder::save out_stream error",e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "PlotItemsHolder", "save", null);
            }

            if( out_stream != null ) {
                try {
                    final OutputStreamWriter out_str_write;
                    out_str_write = new OutputStreamWriter(out_stream, "UTF-8");

                    final JsonWriter writer=new JsonWriter(out_str_write);
                    // Indentation only makes the file readable by eye; readJason ignores the
                    // whitespace.
                    writer.setIndent("  ");
                    writeJson(writer);
                    // Closing the JsonWriter flushes and closes the stream chain down to the file.
                    writer.close();
                } catch (UnsupportedEncodingException e) {
                    Logger.error( "PlotItemsHolder::save error",e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "PlotItemsHolder", "save", null);
                } catch (IOException e) {
                    Logger.error( "PlotItemsHolder::save error",e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "PlotItemsHolder", "save", null);
                }
            }
        } else {
            Logger.error("PlotItemsHolder::save file null.");
        }

    }

    /**
     * Writes the same keys that readJason recognises. mLedgendSize is left out because the reader
     * rederives it from mTextSize. Items are written in list order, which gives their slot
     * positions on reload. An empty list omits the mItems key, and on reload that leaves the
     * existing items untouched. Any exception is logged and reported without being rethrown to
     * save.
     */
    public void writeJson(JsonWriter writer) {
        PlotItemPreferences pip;
        try {
            writer.beginObject(); // 1

            writer.name("mTimeColor").value(mTimeColor);
            writer.name("mDistanceColor").value(mDistanceColor);
            writer.name("mTextSize").value(mTextSize);
            writer.name("mQuality").value(mQuality);

            if( !mItems.isEmpty() ) {
                writer.name("mItems").beginArray(); // 2
                Iterator<PlotItemPreferences> it = mItems.iterator();
                while (it.hasNext()) {
                    pip = it.next();
                    pip.writeJson( writer );
                }
                writer.endArray(); // 2
            }
            writer.endObject(); // 1

        } catch (Exception e) {
            Logger.error( "PlotItemsHolder::writeJson error",e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "PlotItemsHolder", "writeJson", null);
        }
        return;    
        
    }
    
    /**
     * The index is the slot number, valid from 0 to getCount() - 1.
     */
    public PlotItemPreferences getItem( int ii ) {
        return mItems.get(ii);
    }
    
    public int getmTimeColor() {
        return mTimeColor;
    }

    public void setmTimeColor(int mTimeColor) {
        this.mTimeColor = mTimeColor;
    }

    public int getmDistanceColor() {
        return mDistanceColor;
    }

    public void setmDistanceColor(int mDistanceColor) {
        this.mDistanceColor = mDistanceColor;
    }

    public int getmTextSize() {
        return mTextSize;
    }

    /**
     * Leaves mLedgendSize unchanged. loadSettings and readJason are the paths that recompute it.
     */
    public void setmTextSize(int mTextSize) {
        this.mTextSize = mTextSize;
    }
    public int getmLedgendSize() {
        return mLedgendSize;
    }

    public void setmLedgendSize(int mLedgendSize) {
        this.mLedgendSize = mLedgendSize;
    }

    /**
     * For example, a quality of 50 gives 0.5. The value is not clamped, so anything outside 0 to
     * 100 passes straight through.
     */
    public float getmQualityScale() {
        return ((float)mQuality) / 100f;
    }

    public int getmQuality() {
        return mQuality;
    }

    public void setmQuality(int mQuality) {
        this.mQuality = mQuality;
    }

    public File getmFile() {
        return mFile;
    }
    
    /**
     * Falls back to "default" when no file is set.
     */
    public String getFileName() {
        if( mFile != null ) {
            return mFile.getName();
        } 
        return "default";
        
    }

    public void setmFile(File mFile) {
        this.mFile = mFile;
    }

    /**
     * Counts every series whose axis is 0 or more, whether or not it is enabled, and stores the
     * result in mActiveCount.
     */
    public int getActiveCount() {
        mActiveCount = 0;
        for( int i=0; i<mCount; i++) {
            if( mItems.get(i).getmAxis() >= 0 ) {
                mActiveCount++;
            }
        }
        return mActiveCount;
    }
}
