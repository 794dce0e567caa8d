/*
 * Describes one series' style and keeps it in two stores. load/saveSettings use shared preferences
 * keys built from "key_plot_", the preference name and a suffix; the axis is held as a string,
 * colour and width as ints. readJason/writeJson use a JSON object that also carries the series
 * number, the three names and the enabled flag, which preferences never hold. The Add*Preference
 * methods build settings widgets on the same keys, so values edited there are what loadSettings
 * reads next. The constructor takes colour and axis as defaults and lets stored preferences
 * override them.
 */
package com.welmelio.android.ipbike.plot;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.att.preference.colorpicker.ColorPickerPreference;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.SeekBarPreference;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The style of one plot series: the plot (axis) it is drawn on, -1 for none, whether it is shown,
 * its colour and line width. Kept in shared preferences under keys made from the preference name,
 * and in the plot style file as JSON.
 */
public class PlotItemPreferences {
    private static final Logger Logger = LoggerFactory.getLogger(PlotItemPreferences.class);

    /**
     * For a preference name "speed" the keys are "key_plot_speed_axis", "key_plot_speed_colour"
     * and "key_plot_speed_line_width".
     */
    private static final String KEY = "key_plot_";
    private static final String AXIS = "_axis";
    private static final String COLOUR = "_colour";
    private static final String LINE_WIDTH = "_line_width";

    private static final int DEF_LINE_WIDTH = 2;

    protected int mAxis = -1;
    protected boolean mEnabled = true;
    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, opaque white, until a colour is given or loaded.
     */
    protected int mColour = -1;
    protected int mLineWidth = DEF_LINE_WIDTH;
    protected int mSeries = 0;
    protected String mLedgendName = "";
    protected String mPublicName = "";
    protected String mPreferenceName = "";

    /**
     * Used before readJason; every field keeps its default until the JSON sets it.
     */
    public PlotItemPreferences() {
    }

    public PlotItemPreferences(SharedPreferences settings, String ledgendName, String preferenceName, String publicName, int series, int colour, int axis) {
        mLedgendName = ledgendName;
        mPreferenceName = preferenceName;
        mPublicName = publicName;
        mSeries = series;
        mColour = colour;
        mAxis = axis;
        // Loaded last because the keys are built from mPreferenceName. The colour and axis just
        // assigned act as fallbacks when no key is stored.
        loadSettings(settings);
    }

    public void loadSettings(SharedPreferences settings) {
        try {
            // Read as a string because the ListPreference built by AddAxisPreference stores its
            // entry values as strings. A stored "2" gives 2, and unparsable text keeps the current
            // axis.
            mAxis = Integer.parseInt(settings.getString(KEY + mPreferenceName + AXIS, "" + mAxis));
        } catch (NumberFormatException e) {
            Logger.warn("PlotItemPreferences bad axis for :{}", mPreferenceName);
        }
        mColour = settings.getInt(KEY + mPreferenceName + COLOUR, mColour);
        mLineWidth = settings.getInt(KEY + mPreferenceName + LINE_WIDTH, mLineWidth);
    }

    public void saveSettings(SharedPreferences.Editor edit) {
        // The axis is written as a string to match the ListPreference and the parse in
        // loadSettings. Nothing is committed here; the caller owns the editor and must commit or
        // apply it.
        edit.putString(KEY + mPreferenceName + AXIS, "" + mAxis);
        edit.putInt(KEY + mPreferenceName + COLOUR, mColour);
        edit.putInt(KEY + mPreferenceName + LINE_WIDTH, mLineWidth);
    }

    public void AddAxisPreference(PreferenceScreen root, Activity activity) {
        ListPreference lp = new ListPreference(activity);
        lp.setKey(KEY + mPreferenceName + AXIS);
        lp.setTitle(mPublicName);
        lp.setDialogTitle(mPublicName);
        lp.setSummary(activity.getString(R.string.summary_plot_axis));
        lp.setEntries(R.array.plot_axis_names);
        lp.setEntryValues(R.array.plot_axis_values);
        // The default is the axis as a string, matching how the selection is stored.
        lp.setDefaultValue("" + mAxis);
        root.addPreference(lp);
    }

    public void AddColorPreference(PreferenceScreen root, Activity activity) {
        ColorPickerPreference cp = new ColorPickerPreference(activity, null);
        cp.setKey(KEY + mPreferenceName + COLOUR);
        cp.setTitle(mPublicName);
        cp.setSummary(activity.getString(R.string.summary_plot_colour));
        // With the alpha slider off, only colour changes are offered here.
        cp.setDefaultValue(mColour);
        cp.setAlphaSliderEnabled(false);
        root.addPreference(cp);
    }

    public void AddLineWidthPreference(PreferenceScreen root, Activity activity) {
        SeekBarPreference sbp = new SeekBarPreference(activity, 1, 10, mLineWidth, 1, R.string.summary_plot_line_width);
        // Uses the same key that loadSettings reads with getInt.
        sbp.setKey(KEY + mPreferenceName + LINE_WIDTH);
        sbp.setTitle(mPublicName);
        sbp.setDialogTitle(mPublicName);
        root.addPreference(sbp);
    }

    /**
     * Reads the object written by writeJson(); unknown names are skipped.
     */
    public void readJason(JsonReader reader) throws IOException {
        // Names may come in any order. A name missing from the JSON keeps its current value, and
        // preferences are not re-read.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("mSeries")) {
                mSeries = reader.nextInt();
            } else if (name.equals("mPreferenceName")) {
                mPreferenceName = reader.nextString();
            } else if (name.equals("mLedgendName")) {
                mLedgendName = reader.nextString();
            } else if (name.equals("mPublicName")) {
                mPublicName = reader.nextString();
            } else if (name.equals("mAxis")) {
                mAxis = reader.nextInt();
            } else if (name.equals("mEnabled")) {
                mEnabled = reader.nextBoolean();
            } else if (name.equals("mColour")) {
                mColour = reader.nextInt();
            } else if (name.equals("mLineWidth")) {
                mLineWidth = reader.nextInt();
            } else {
                Logger.warn("PlotItemPreferences unrecognised :{}", name);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Writes every field, including mPreferenceName, so an instance rebuilt by readJason addresses
     * the same preference keys in loadSettings.
     */
    public void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("mSeries").value(mSeries);
        writer.name("mPreferenceName").value(mPreferenceName);
        writer.name("mLedgendName").value(mLedgendName);
        writer.name("mPublicName").value(mPublicName);
        writer.name("mAxis").value(mAxis);
        writer.name("mEnabled").value(mEnabled);
        writer.name("mColour").value(mColour);
        writer.name("mLineWidth").value(mLineWidth);
        writer.endObject();
    }

    public int getmAxis() {
        return mAxis;
    }

    /**
     * Changes only the in-memory value; saveSettings must run for the preference to change.
     */
    public void setmAxis(int mAxis) {
        this.mAxis = mAxis;
    }

    public boolean getmEnabled() {
        return mEnabled;
    }

    /**
     * The enabled flag persists only through writeJson, never through saveSettings.
     */
    public void setmEnabled(boolean mEnabled) {
        this.mEnabled = mEnabled;
    }

    public int getmColour() {
        return mColour;
    }

    public int getmLineWidth() {
        return mLineWidth;
    }

    public int getmSeries() {
        return mSeries;
    }

    public String getmLedgendName() {
        return mLedgendName;
    }

    public void setmLedgendName(String mLedgendName) {
        this.mLedgendName = mLedgendName;
    }

    public void setmPublicName(String mPublicName) {
        this.mPublicName = mPublicName;
    }

    public String getmPreferenceName() {
        return mPreferenceName;
    }
}
