/*
 * Holds a list of Lines and, when built with an activity, a vertical LinearLayout. getLayout fills
 * that layout with either every line's layout or only the one at mShownLine, and updateLineStyle
 * advances that index. readJason and writeJson keep only mMultiLineStyle and the lines; mShownLine
 * restarts at 0 after a load. With a null activity no layout exists and getLayout returns null,
 * while getTtsString still walks the lines for speech. The labeling, view, removal and speech
 * calls pass straight down to every line in order.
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

/** One or more Lines shown together in a Screen.
 */
public class Group {
	private static final Logger Logger = LoggerFactory.getLogger(Group.class);

    /** The lines of this group.
     */
    public ArrayList<Line> mLines;

    /** 0 shows all lines stacked, 1 shows one line at a time and a click flips to the next.
     */
    public int mMultiLineStyle;

    /** The line shown when mMultiLineStyle is 1.
     */
    public int mShownLine;

    /** This group's linear layout.
     */
    public LinearLayout mLinear;

    /** Encompassing activity, null when the service builds a screen for speech.
     */
    public Activity mCtxt;

    /**
     * Runs init, so a new group starts with a single default line.
     */
    public Group(Activity aActivity) {
        mCtxt = aActivity;
        init();
    }

    public void init() {
        mMultiLineStyle = 0;
        mShownLine = 0;
        mLines = new ArrayList<Line>();
        // Without an activity mLinear stays null, and getLayout and removeViews skip it.
        if (mCtxt != null) {
            mLinear = new LinearLayout(mCtxt);
            mLinear.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams linLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linLP.setMargins(0, 0, 0, 0);

            mLinear.setLayoutParams(linLP);
        }
        // A fresh group is never empty; readJason clears this default line before loading.
        mLines.add(new Line(mCtxt));
    }

    public void readJason(JsonReader aReader) throws IOException {
        String lName;
        Line lLine;
        // Loaded lines replace the default one. JSON with no mLines, or with mLines null, leaves
        // the group with zero lines.
        mLines.clear();

        aReader.beginObject();
        while (aReader.hasNext()) {
            lName = aReader.nextName();
            if (lName.equals("mMultiLineStyle")) {
                mMultiLineStyle = aReader.nextInt();
            } else if (lName.equals("mLines") && aReader.peek() != JsonToken.NULL) {
                aReader.beginArray();
                while (aReader.hasNext()) {
                    lLine = new Line(mCtxt);
                    lLine.readJason(aReader);
                    mLines.add(lLine);
                }
                aReader.endArray();
            } else {
                Logger.trace("group unrecognised :{}", lName);
                aReader.skipValue();
            }
        }
        aReader.endObject();
    }

    public void writeJson(JsonWriter aWriter) {
        try {
            aWriter.beginObject();
            aWriter.name("mMultiLineStyle").value(mMultiLineStyle);
            // An empty list writes no mLines name, which readJason reads back as zero lines.
            if (!mLines.isEmpty()) {
                aWriter.name("mLines").beginArray();
                for (Line lLine : mLines) {
                    lLine.writeJson(aWriter);
                }
                aWriter.endArray();
            }
            aWriter.endObject();
        } catch (IOException e) {
            Logger.error("Group::writeJson error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "Group", "writeJson", null);
        }
    }

    /** Refill the group's layout with its lines' layouts (all, or the shown one),
     *  returning null when there is nothing to show.
     */
    public ViewGroup getLayout(int aSensorBits) {
        if (mLinear != null) {
            // Clears the previous children so repeated calls do not stack the same lines twice.
            mLinear.removeAllViews();
            for (int i = 0; i < mLines.size(); i++) {
                ViewGroup lChild = mLines.get(i).getLayout(aSensorBits);
                if ((lChild != null) && ((mMultiLineStyle == 0) || (i == mShownLine % mLines.size()))) {
                    DisplayActivity.safeAdd(mLinear, lChild);
                }
            }
            if (mLinear.getChildCount() > 0) {
                mLinear.setVisibility(View.VISIBLE);
                return mLinear;
            }
        }
        return null;
    }

    /** A click on a flipping group shows its next line.
     */
    public void updateLineStyle() {
        // With 0 or 1 lines there is nothing to flip to. With 3 lines the index goes 0, 1, 2, 0.
        if ((mMultiLineStyle != 0) && (mLines.size() > 1)) {
            mShownLine = (mShownLine + 1) % mLines.size();
        }
    }

    public void updateLabeling() {
        for (Line lLine : mLines) {
            lLine.updateLabeling();
        }
    }

    public void updateViews() {
        for (Line lLine : mLines) {
            lLine.updateViews();
        }
    }

    public void removeViews() {
        if (mLinear != null) {
            mLinear.removeAllViews();
        }
        for (Line lLine : mLines) {
            lLine.removeViews();
        }
    }

    public void getTtsString(StringBuilder aBuf, Application aApp, int aProfile) {
        for (Line lLine : mLines) {
            lLine.getTtsString(aBuf, aApp, aProfile);
        }
    }
}
