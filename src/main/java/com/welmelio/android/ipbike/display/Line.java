/*
 * Models one display row as an ordered list of item slots hosted in a single LinearLayout, which
 * exists only when an Activity is supplied. A line is restored from JSON by readJason, which also
 * converts sizes stored under older keys, and is saved by writeJson under the newest key. After
 * loading, configureSize passes the line size and fixed-width flag to each slot. getLayout
 * rebuilds the row's children from the slots, and the labeling, refresh, teardown and speech
 * methods simply forward to every slot in list order.
 */
package com.welmelio.android.ipbike.display;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The combination of one or more ItemSlots arranged in a row.
 */
public class Line {
	private static final Logger Logger = LoggerFactory.getLogger(Line.class);

    /** The collection of Items ItemSlot Views makeup this line.
     */
    public ArrayList<ItemSlot> mItems;

    /** The size of the line.
    * sizes -1 = SUPPER_LARGE, -2 = VERY_LARGE, -3 = LARGE, -4 = MEDIUM_LARGE, -5 = MEDIUM, -6 = MEDIUM_SMALL, -7 = SMALL
    */
    public int mLineSize;

    /** This line should be forced to one line only .
     */
    public boolean mLineFixedWidth;


    /** This line's linear layout.
     */
    public LinearLayout mLinear;

    /** Encompassing activity.
     */
    public Activity mCtxt;

    /** Larger lines and items are in the range -1 to -4.
     */
    final static public int SUPPER_LARGE = -1;
    /** Larger lines and items are in the range -1 to -4.
     */
    final static public int VERY_LARGE = -2;
    /** Larger lines and items are in the range -1 to -4.
     */
    final static public int LARGE = -3;
    /** Larger lines and items are in the range -1 to -4.
     */
    final static public int MEDIUM_LARGE = -4;
    /**
     * Smaller sizes continue the same scale downwards, so a more negative value always means a
     * smaller line.
     */
    final static public int MEDIUM = -5;
    final static public int MEDIUM_SMALL = -6;
    final static public int SMALL = -7;


    public Line(Activity aActivity) {
        mCtxt = aActivity;
        init();
    }

    /**
     * Resets to a medium-large, wrapping line holding one default slot, and replaces any previous
     * layout. The slot is created even without an Activity, with a null context.
     */
    public void init() {
        mLineSize = MEDIUM_LARGE;
        mLineFixedWidth = false;
        mItems = new ArrayList<ItemSlot>();
        if (mCtxt!=null) {
            mLinear = new LinearLayout(mCtxt);

            LinearLayout.LayoutParams linLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linLP.weight = (float) 1.0;
            linLP.setMargins(0, 0, 0, 0);

            mLinear.setLayoutParams(linLP);
        }
        mItems.add(new ItemSlot(mCtxt));
    }

    /**
     * Needs mItems to already exist, so it must follow construction. The list is cleared first, so
     * if the JSON has no mItems key, the line ends up with no slots rather than the default one.
     */
    public void readJason(JsonReader aReader) throws IOException {
        String lName;
        ItemSlot lSlot;
        mItems.clear();

        aReader.beginObject();
        while (aReader.hasNext()) {
            lName = aReader.nextName();
            if (lName.equals("mLineSizeNewer")) {
                mLineSize = aReader.nextInt();
            } else  if (lName.equals("mLineFixedWidth")) {
                mLineFixedWidth = aReader.nextBoolean();
            } else  if (lName.equals("mLineSizeNew")) {
                mLineSize = aReader.nextInt();
                if (mLineSize <= -2 ) {
                    mLineSize--;
                }
            } else if (lName.equals("mLineSize")) {
                // Under the oldest key, two shifts apply in turn: -3 becomes -4 and then -5, -2
                // becomes -3, and -1 is left unchanged.
                mLineSize = aReader.nextInt();
                if ( mLineSize <= -3 ) {
                    mLineSize--;
                }
                if ( mLineSize <= -2 ) {
                    mLineSize--;
                }
            } else if (lName.equals("mItems") && aReader.peek() != JsonToken.NULL) {
                aReader.beginArray();
                while (aReader.hasNext()) {
                    lSlot = new ItemSlot(mCtxt);
                    lSlot.readJason(aReader);
                    mItems.add(lSlot);
                }
                aReader.endArray();
            } else {
                Logger.trace("line unrecognised :{}",lName);
                aReader.skipValue();
            }
        }

        aReader.endObject();

        // Sizes are applied only after the whole object is read, so key order in the JSON does not
        // matter.
        configureSize();

    }

    public void writeJson(JsonWriter aWriter) {
        try {

            aWriter.beginObject();
            // Size is always written under the newest key, so reloading applies no shift.
            aWriter.name("mLineSizeNewer").value(mLineSize);
            aWriter.name("mLineFixedWidth").value(mLineFixedWidth);

            // An empty list is omitted, and reading it back also gives an empty list.
            if (!mItems.isEmpty()) {
                aWriter.name("mItems").beginArray();
                for (ItemSlot lSlot : mItems) {
                    lSlot.writeJson(aWriter);
                }
                aWriter.endArray();
            }
            aWriter.endObject();
        } catch (IOException e) {
            Logger.error("Line::writeJson error",e);
            AnaliticsWrapper.caughtExceptionHandeler(e,"Line","writeJson",null);
        }
    }

    /** Refill the line's linear layout with the item slots' layouts,
     *  returning null when there is nothing to show.
     */
    public ViewGroup  getLayout(int aProfile) {
        if (mLinear != null) {
            // Clearing first keeps repeated calls from adding the same children twice.
            mLinear.removeAllViews();

            for (ItemSlot lSlot : mItems) {
                View lChild = lSlot.getLayout(aProfile);
                if (lChild != null ) {
                    DisplayActivity.safeAdd(mLinear, lChild);
                }
            }
            // Returns null when there is no Activity-backed layout or when no slot produced a view
            // for this profile.
            if ( mLinear.getChildCount() > 0 ) {
                mLinear.setVisibility(View.VISIBLE);
                return mLinear;
            }
        }
        return null;
    }

	public void updateLabeling() {
        for (ItemSlot lSlot : mItems) {
            lSlot.setupItemDisplay();
        }
    }

    public void updateViews() {
        for (ItemSlot lSlot : mItems) {
            lSlot.updateViews();
        }
    }


    /**
     * Does nothing without a layout, so slots of a context-less line are never sized.
     */
    public void configureSize() {
        if (mLinear!=null){

            LinearLayout.LayoutParams linLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linLP.weight = (float) 1.0;
            linLP.setMargins(0, 0, 0, 0);

            mLinear.setLayoutParams(linLP);

            for (ItemSlot lSlot : mItems) {
                lSlot.configureSize(mLineSize, mLineFixedWidth);
            }
        }
    }

    public void removeViews() {
        if(mLinear!=null) {
            mLinear.removeAllViews();
        }
        for (ItemSlot lSlot : mItems) {
            lSlot.removeViews();
        }
    }

    /**
     * Each slot appends to the shared buffer in list order, so the spoken text follows the
     * on-screen order.
     */
    public void getTtsString(StringBuilder aBuf, Application aApp, int aProfile) {
        for (ItemSlot lSlot : mItems) {
            lSlot.getTtsString(aBuf, aApp, aProfile);
        }
    }
}
