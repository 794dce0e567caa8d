/*
 * Holds the layout settings of one display screen: control-button and frame flags, power and speed
 * styles, map pane placement, a list of item groups and the main sensor slots. The settings are
 * read from and written to a JSON file with Gson's streaming reader and writer. Loading resets
 * everything to defaults first, so keys missing from the file keep their defaults, and then fills
 * in the four default main slots if the file gave none. Built screens hand view updates, labelling
 * and removal down to every group and main slot, and getLayout stacks the groups' layouts in one
 * vertical LinearLayout. setAllItems instead builds a screen showing every user item, packed into
 * lines by item width.
 */
package com.welmelio.android.ipbike.display;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Screen {
    private static final Logger Logger = LoggerFactory.getLogger( Screen.class);

    public static final int POWER_STANDARD = 0;
    public static final int POWER_5S = 1;
    public static final int POWER_30S = 2;
    public static final int POWER_CUSTOM_TIME = 3;
    /**
     * Indexed by mPowerStyle through the POWER_* constants, so mPowerStyle must stay within 0..3;
     * for example POWER_30S (2) selects "30s_power".
     */
    public static final String[] POWER_ITEM_NAMES = {"power","5s_power","30s_power","recent_power"} ;

    public static final int SPEED_STANDARD = 0;
    public static final int SPEED_5S = 1;
    public static final int SPEED_120S = 2;
    public static final int SPEED_CUSTOM_TIME = 3;
    /**
     * Indexed by mSpeedStyle through the SPEED_* constants, so mSpeedStyle must stay within 0..3;
     * for example SPEED_120S (2) selects "MovingSpeed120".
     */
    public static final String[] SPEED_ITEM_NAMES = {"speed", "MovingSpeed5", "MovingSpeed120", "MovingSpeed"} ;

    static final int PO_MAX_LENGTH = 18;

    public boolean mPhone;
    public boolean mPortrait;
    public boolean mHaveMainControlButtons;
    public boolean mOverlayMainControlButtons;
    public boolean mSeperateLapButton;
    public boolean mHaveLapButton;
    public boolean mHaveWhatButtons;
    public boolean mHaveSensorsNow;
    public boolean mHaveBottomFrame;
    public boolean mInScrollView;

    public int mPowerStyle;
    public int mSpeedStyle;

    // landscape settings
    public boolean mSensorsWide;
    public boolean mMainBtsWide;

    public boolean mMainControlsLeft;

    public int mBottomFrameType;

    // map pain percentage
    // map is left in landscape
    public int mMapPainPercentage;
    public boolean mMapIsLeft;

    /**
     * Vertical container that getLayout refills; it is null when the screen has no Activity, which
     * makes getLayout return null.
     */
    public LinearLayout mLinear;

    public Activity mCtxt;

    public IpBikeApplication mApp;

    public ArrayList<Group> mGroups;

    /**
     * Main sensor slots, filled from the file or by checkDefaultMainItems with speed, cadence,
     * power and heart rate in that order.
     */
    public ArrayList<ItemSlot> mMainItems;

    /**
     * File the screen was loaded from and that save writes back to; init clears it, so a screen
     * built without a file is not saved until this is set.
     */
    public File mFile;

    /**
     * load calls init and checkDefaultMainItems itself, so this path ends with the same defaults
     * as the other constructor plus whatever the file sets.
     */
    public Screen(Activity ctxt,File file,IpBikeApplication app) {
        super();
        mCtxt = ctxt;
        mApp = app;
        load(file);
    }
    public Screen(Activity ctxt,IpBikeApplication app) {
        super();
        mCtxt = ctxt;
        mApp = app;
        init();
        checkDefaultMainItems();
    }

    /**
     * Resets every setting to its default and replaces both lists with new empty ones, so anything
     * a caller still holds from the old lists is detached.
     */
    public void init() {
        mFile = null;
        mPhone = false;
        mPortrait = IpBikeApplication.isPortrait();
        mHaveMainControlButtons = true;
        mOverlayMainControlButtons = true;
        mSeperateLapButton = false;
        mHaveLapButton = true;
        mHaveWhatButtons = true;
        mHaveSensorsNow = true;
        mHaveBottomFrame = true;
        mInScrollView = false;
        mSensorsWide = false;
        mMainBtsWide = false;
        mMainControlsLeft = false;
        mBottomFrameType = 0;
        mPowerStyle = POWER_STANDARD;
        mSpeedStyle = SPEED_STANDARD;
        mMapPainPercentage = 40;
        mMapIsLeft = false;
        mGroups = new ArrayList<Group>();
        // Capacity of four matches the four main slots that checkDefaultMainItems adds.
        mMainItems = new ArrayList<ItemSlot>(4);

        initLayouts();
    }

    /**
     * Adds slots only when the list is completely empty; a file that supplies even one main item
     * keeps exactly what it supplied.
     */
    public void checkDefaultMainItems(){
        // look for default items missing
        if (mMainItems.size()==0) {
            ItemSlot speedSlot = new ItemSlot(mCtxt);
            speedSlot.mIsMainSensor = true;
            // The speed item follows the current speed style, so this must run after mSpeedStyle
            // is set; with SPEED_5S (1) the name looked up is "MovingSpeed5".
            Item i = Item.getItemByScreenName(SPEED_ITEM_NAMES[mSpeedStyle]);
            speedSlot.setItem(i);
            mMainItems.add(speedSlot);

            ItemSlot cadSlot = new ItemSlot(mCtxt);
            cadSlot.mIsMainSensor = true;
            cadSlot.setItem(Item.getItemByScreenName("cadence"));
            mMainItems.add(cadSlot);

            ItemSlot powerSlot = new ItemSlot(mCtxt);
            powerSlot.mIsMainSensor = true;
            powerSlot.setItem(Item.getItemByScreenName(POWER_ITEM_NAMES[mPowerStyle]));
            mMainItems.add(powerSlot);

            ItemSlot hrSlot = new ItemSlot(mCtxt);
            hrSlot.mIsMainSensor = true;
            hrSlot.setItem(Item.getItemByScreenName("hr"));
            mMainItems.add(hrSlot);
        }
    }

    public void initLayouts() {
        // Without an Activity no views can be created, which lets a screen be loaded or saved
        // without showing it.
        if (mCtxt!=null) {
            mLinear = new LinearLayout(mCtxt,null);
            mLinear.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(0,0,0, 0);

            mLinear.setLayoutParams(params); // causes layout update
        } else {
            mLinear = null;
        }
    }

    /**
     * Counts the button rows stacked beside the speed frame: main controls, the what buttons, and
     * the lap button only when it stands apart (no main controls, or a separate lap button). With
     * the defaults, main controls and what buttons give 2, the lap button is not counted, and
     * overlaying is on, so the result is true; overlaying with only one row returns false.
     */
    public boolean isTallSpeedFrame() {
        int size = 0;
        if (mHaveMainControlButtons) size+=1;
        if (mHaveWhatButtons) size+=1;
        if (mHaveLapButton && ( (!mHaveMainControlButtons) || (mSeperateLapButton))) size+=1;

        if ((mOverlayMainControlButtons)&&(size>1)) {
            return true;
        } else {
            return false;
        }
    }

    public void load(File whichFile) {
        // Resetting first means fields absent from the file keep their defaults, and the lists
        // start empty before readJason appends to them.
        init();

        if (whichFile != null) {
            FileInputStream in_stream = null;
            // mFile is set even if opening fails, so a later save goes to this same path.
            mFile = whichFile;
            Logger.info("Screen load :{} size {}",whichFile.getName(),mFile.length());

            try {
                in_stream = new FileInputStream(whichFile);
            } catch (FileNotFoundException e2) {
                AnaliticsWrapper.caughtExceptionHandeler(e2, "Screen", "load", null);
            }

            // If opening failed, in_stream stays null and the screen keeps its defaults; only
            // checkDefaultMainItems still runs.
            if (in_stream != null) {
                try {
                    boolean loaded = false;
                    try {
                        // readJason can fail partway, leaving the fields read so far set and the
                        // rest at their defaults; loaded stays false in that case.
                        JsonReader jreader = new JsonReader(new InputStreamReader(in_stream, "UTF-8"));
                        readJason(jreader);
                        loaded = true;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        AnaliticsWrapper.caughtExceptionHandeler(e, "Screen", "load", null);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        AnaliticsWrapper.caughtExceptionHandeler(e, "Screen", "load", null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        AnaliticsWrapper.caughtExceptionHandeler(e, "Screen", "load", null);
                    }
                    if (loaded) {
                        // After a successful load, a DisplayActivity whose styles have been edited
                        // gets the file rewritten right away, and its edited flag is cleared so
                        // this happens once.
                        if ((mCtxt instanceof DisplayActivity)&&(((DisplayActivity)mCtxt).isEdited())) {
                            // style has been edited. lets write all edits now.
                            Logger.info("Screen :{} has styles :{}", mFile.getName(),ItemSlotStyle.getStylesList());
                            save();
                            ((DisplayActivity)mCtxt).setEdited(false);
                        }
                    } else {
                        // if we are here then we have failed to load
                        mApp.talkingToast(R.string.screen_load_failed, true);
                        Logger.error("Screen load error");
                    }
                } finally {
                    // Closes the raw stream even when reading failed; the reader wrapping it is
                    // not closed separately.
                    try {
                        in_stream.close();
                    } catch (IOException e) {
                        Logger.error("error on close for file :{}",whichFile.getName(),e);
                    }
                }
            }
        }
        // Runs whether or not the load worked, so the screen always ends with main slots.
        checkDefaultMainItems();
    }

    /**
     * Keys may come in any order; each branch reads exactly one value, and unknown keys are
     * skipped, so the reader stays aligned with the next name.
     */
    public void readJason(JsonReader reader) throws IOException {
        // Only mGroups is cleared here; mMainItems relies on the caller having emptied it, as load
        // does through init, otherwise read slots are appended to existing ones.
        mGroups.clear();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("mPhone")) {
                mPhone = reader.nextBoolean();
            } else if (name.equals("mPortrait")) {
                mPortrait = reader.nextBoolean();
            } else if (name.equals("mHaveMainControlButtons")) {
                mHaveMainControlButtons = reader.nextBoolean();
            } else if (name.equals("mOverlayMainControlButtons")) {
                mOverlayMainControlButtons = reader.nextBoolean();
            } else if (name.equals("mSeperateLapButton")) {
                mSeperateLapButton = reader.nextBoolean();
            } else if (name.equals("mHaveLapButton")) {
                mHaveLapButton = reader.nextBoolean();
            } else if (name.equals("mHaveWhatButtons")) {
                mHaveWhatButtons = reader.nextBoolean();
            } else if (name.equals("mHaveSensorsNow")) {
                mHaveSensorsNow = reader.nextBoolean();
            } else if (name.equals("mHaveBottomFrame")) {
                mHaveBottomFrame = reader.nextBoolean();
            } else if (name.equals("mInScrollView")) {
                mInScrollView = reader.nextBoolean();
            } else if (name.equals("mSensorsWide")) {
                mSensorsWide = reader.nextBoolean();
            } else if (name.equals("mMainBtsWide")) {
                mMainBtsWide = reader.nextBoolean();
            } else if (name.equals("mMainControlsLeft")) {
                mMainControlsLeft = reader.nextBoolean();
            } else if (name.equals("mBottomFrameType")) {
                mBottomFrameType = reader.nextInt();
            } else if (name.equals("mPowerStyle")) {
                mPowerStyle = reader.nextInt();
            } else if (name.equals("mSpeedStyle")) {
                mSpeedStyle = reader.nextInt();
            } else if (name.equals("mMapPainPercentage")) {
                mMapPainPercentage = reader.nextInt();
            } else if (name.equals("mMapIsLeft")) {
                mMapIsLeft = reader.nextBoolean();
            } else if ( (name.equals("mGroups"))&&(reader.peek()!=JsonToken.NULL) ) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each group parses its own object from the array, so the reader must be left
                    // just after that object when readJason returns.
                    Group group = new Group(mCtxt);
                    group.readJason(reader);
                    mGroups.add(group);
                }
                reader.endArray();
            } else if ( (name.equals("mMainItems"))&&(reader.peek()!=JsonToken.NULL) ) {
                reader.beginArray();
                while (reader.hasNext()) {
                    ItemSlot d = new ItemSlot(mCtxt);
                    // Marked as a main sensor before reading, matching the slots
                    // checkDefaultMainItems builds.
                    d.mIsMainSensor = true;
                    d.readJason(reader);
                    mMainItems.add(d);
                }
                reader.endArray();
            } else {
                Logger.trace("screen unrecognised :{}",name);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public void save() {
        // Nothing happens for a screen with no file.
        if (mFile!=null) {
            FileOutputStream out_stream = null;
            try {
                out_stream = new FileOutputStream(mFile);
            } catch (FileNotFoundException e2) {
                Logger.error("Screen::save out_stream error", e2);
                AnaliticsWrapper.caughtExceptionHandeler(e2, "Screen", "save", null);
            }

            // Write settings
            if (out_stream != null) {
                // The writer uses UTF-8 to match the encoding load reads with.
                try {
                    OutputStreamWriter out_writer = new OutputStreamWriter(out_stream,"UTF-8");
                    JsonWriter writer = new JsonWriter(out_writer);

                    // make our output file readable by humans
                    writer.setIndent("  ");

                    // writeJson catches its own IOExceptions, so this call does not throw them and
                    // the close below is still reached.
                    writeJson(writer);
                    // Closing the JsonWriter flushes it and closes the writer and file stream
                    // beneath it.
                    writer.close();
                } catch (UnsupportedEncodingException e1) {
                    Logger.error("Screen::save error",e1);
                    AnaliticsWrapper.caughtExceptionHandeler(e1, "Screen", "save", null);
                } catch (IOException e1) {
                    Logger.error("Screen::save error",e1);
                    AnaliticsWrapper.caughtExceptionHandeler(e1, "Screen", "save", null);
                }

            }
            // Logs the file length after writing, which shows if the write produced an empty or
            // short file.
            Logger.info("Screen save :{} size {}",mFile.getName(),mFile.length());
        }
    }

    public void writeJson(JsonWriter writer) {
        try {
            writer.beginObject();
            writer.name("mPhone").value( mPhone);
            writer.name("mPortrait").value( mPortrait );
            writer.name("mHaveMainControlButtons").value(mHaveMainControlButtons);
            writer.name("mOverlayMainControlButtons").value(mOverlayMainControlButtons);
            writer.name("mSeperateLapButton").value(mSeperateLapButton );
            writer.name("mHaveLapButton").value(mHaveLapButton );
            writer.name("mHaveWhatButtons").value(mHaveWhatButtons );
            writer.name("mHaveSensorsNow").value(mHaveSensorsNow);
            writer.name("mHaveBottomFrame").value(mHaveBottomFrame );
            writer.name("mInScrollView").value(mInScrollView);
            writer.name("mBottomFrameType").value(mBottomFrameType);
            writer.name("mPowerStyle").value(mPowerStyle);
            writer.name("mSpeedStyle").value(mSpeedStyle);
            // The side-by-side and map pane settings are written only for landscape screens; a
            // portrait file omits them and loading it keeps their defaults.
            if ( !mPortrait ) {
                writer.name("mSensorsWide").value(mSensorsWide);
                writer.name("mMainBtsWide").value(mMainBtsWide);
                writer.name("mMainControlsLeft").value( mMainControlsLeft);
                writer.name("mMapPainPercentage").value( mMapPainPercentage);
                writer.name("mMapIsLeft").value( mMapIsLeft);
            }
            // Empty lists are omitted rather than written as empty arrays; on load a missing
            // mMainItems leads to the four default slots.
            if ( !mMainItems.isEmpty() ) {
                writer.name("mMainItems");
                writer.beginArray();
                for(ItemSlot i : mMainItems) {
                    i.writeJson(writer);
                }
                writer.endArray();
            }
            if ( !mGroups.isEmpty() ) {
                writer.name("mGroups");
                writer.beginArray();
                for(Group g : mGroups) {
                    g.writeJson(writer);
                }
                writer.endArray();
            }
            writer.endObject();
        } catch (IOException e2) {
            Logger.error("Screen::writeJson error", e2);
            AnaliticsWrapper.caughtExceptionHandeler(e2, "Screen", "writeJson", null);
        }
    }

    /**
     * Groups are updated before the main slots; each just refreshes the views it owns.
     */
    public void updateViews() {
        for (Group g: mGroups) {
            g.updateViews();
        }
        for (ItemSlot s: mMainItems) {
            s.updateViews();
        }
    }
    public void updateLabeling() {
        for (Group g: mGroups) {
            g.updateLabeling();
        }
        // Main slots rebuild their display with setupItemDisplay instead of a group-style relabel.
        for (ItemSlot i: mMainItems) {
            i.setupItemDisplay();
        }
    }
    public void removeViews() {
        for (Group g: mGroups) {
            g.removeViews();
        }
        for (ItemSlot s: mMainItems) {
            s.removeViews();
        }
    }


    /**
     * Rebuilds mLinear from scratch for layout index i: each group that returns a layout is made
     * visible and added, and every item view in that group's lines gets the given click listener.
     * Returns null when there is no container or no group produced a layout.
     */
    public ViewGroup getLayout(int i,View.OnClickListener onClickListener) {
        if (mLinear != null) {
            // Clearing first stops layouts from an earlier call from piling up.
            mLinear.removeAllViews();
            ViewGroup l;
            for (Group g: mGroups) {
                l = g.getLayout(i);
                if (l!=null) {
                    l.setVisibility(View.VISIBLE);
                    DisplayActivity.safeAdd(mLinear,l);

                    // Assign the onlick to all the items.
                    for (Line aLine : g.mLines) {
                        for (ItemSlot s : aLine.mItems) {
                            // Only item slots inside groups get the listener; main slots are not
                            // touched here.
                            s.mView.setOnClickListener(onClickListener);
                        }
                    }
                }
            }

            if (mLinear.getChildCount() > 0) {
                mLinear.setVisibility(View.VISIBLE);
                return mLinear;
            }
        }

        return null;
    }

    /**
     * Sets up a screen showing every user-defined item, with all buttons and frames turned off so
     * only the item groups remain.
     */
    public void setAllItems() {
        mPhone = false;
        mPortrait = IpBikeApplication.isPortrait();
        mHaveMainControlButtons = false;
        mOverlayMainControlButtons = false;
        mSeperateLapButton = false;
        mHaveLapButton = false;
        mHaveWhatButtons = false;
        mHaveSensorsNow = false;
        mHaveBottomFrame = false;
        mInScrollView = false;
        mSensorsWide = false;
        mMainBtsWide = false;
        mMainControlsLeft = false;
        mBottomFrameType = 0;
        mMapPainPercentage = 40;
        mMapIsLeft = false;
        mPowerStyle = POWER_STANDARD;
        mSpeedStyle = SPEED_STANDARD;

        // Width budget for one line, counted in items' maximum lengths: 18 in portrait, 36 in
        // landscape.
        int weight = 0;
        if (IpBikeApplication.isPortrait()) {
            weight = 18;
        } else {
            weight = 36;
        }

        // A new list replaces the groups, so groups left from earlier are dropped and not reused.
        mGroups = new ArrayList<Group>();
        HashMap<String,Integer> filtered = new HashMap<String,Integer>();
        HashMap<String,Integer> groupedAt = new HashMap<String,Integer>();

        // Group names listed here are left out entirely when their feature is off; the stored
        // value is unused, only the key is checked.
        if (!IpBikeApplication.sSusEnable) filtered.put("Suspension",0);
        if (!IpBikeApplication.sFecEnable) filtered.put("Trainer",0);
        if (!IpBikeApplication.sShiftEnable) filtered.put("Shifting",0);
        if (!IpBikeApplication.sLightEnable) filtered.put("Light",0);
        if (!IpBikeApplication.sWindEnable) filtered.put("Wind",0);

        boolean needNewGroup = false;
        int counter = 0;
        // Items keep their list order; each item's group is created the first time that group name
        // is seen, and groupedAt remembers its index for later items of the same group.
        for (Item i : ItemUserDef.getItemList() ) {
            if ( !filtered.containsKey(i.mGroup)) {
                if (!groupedAt.containsKey(i.mGroup)) {
                    Group g = new Group(mCtxt);
                    mGroups.add(g);
                    groupedAt.put(i.mGroup, mGroups.indexOf(g));
                    Logger.info("new groupe for {} pos {} item {}",i.mGroup,mGroups.indexOf(g),i.mName);;
                    needNewGroup = true;
                }
                Group g = mGroups.get(groupedAt.get(i.mGroup));
                // Items are only ever added to the group's last line. This relies on a new group
                // already holding one line with one empty slot, which the first item fills.
                int lineIndex = g.mLines.size()-1;
                Line l = g.mLines.get(lineIndex);

                // make sure the add item will set this line to full size
                l.mLineSize = -6;
                l.configureSize();

                ItemSlot is = null;
                // needNewGroup is true only for the first item of a group just created, and is
                // cleared once that item is placed.
                if (needNewGroup) {
                    // new group we can just add this item.
                    is = l.mItems.get(0);
                    needNewGroup = false;
                } else {
                    // other group items. We need to check we don't overflow this linear
                    int cWeight = 0;
                    // Sums the maximum lengths of the items already on the line. For example, in
                    // portrait a line holding items of lengths 10 and 6 (16) cannot take one of
                    // length 4, since 20 is over 18, so a new line is started; in landscape the
                    // budget of 36 would allow it.
                    for (ItemSlot s : l.mItems) {
                        if (s.mItem != null) {
                            cWeight += s.mItem.mMaxLength;
                        }
                    }
                    if ( (cWeight+i.mMaxLength)>weight) {
                        // overflowed add new line.
                        Line newLine = new Line(mCtxt);
                        newLine.mLineSize = -6;
                        newLine.configureSize();
                        // The new line becomes the group's last line, so the next item of this
                        // group is measured against it.
                        g.mLines.add(newLine);

                        is = newLine.mItems.get(0);
                        Logger.debug("new line pos {} item {}",g.mLines.indexOf(newLine),i.mName);;
                    } else {
                        // just add to current line
                        is = new ItemSlot(mCtxt);
                        // configureSize is called again after adding so the line accounts for its
                        // extra slot.
                        l.mItems.add(is);
                        l.configureSize();
                        Logger.debug("new item slot  pos {} item {}",l.mItems.indexOf(is),i.mName);;
                    }
                }
                // Range-based items get their what setting reset to 0 before the item is set on
                // the slot.
                if ( i.isRangeBased() ){
                    is.mWhat = 0;
                }
                is.setItem(i);
                // Each placed slot has its style registered so the style list covers every item on
                // this screen.
                ItemSlotStyle.addStylesList(mCtxt, is);
                counter += 1;
            }
        }

        // counter counts only items that were placed, so filtered items are not included;
        // groupedAt's size is the number of groups made.
        Logger.info("Added {} items in {} groups", counter,groupedAt.size());

    }

}
