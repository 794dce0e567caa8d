/*
 * Lets a checkbox preference's summary run to 20 lines by changing the summary view of the bound
 * row after the superclass has filled it.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose summary is not cut off after a few lines.
 */
public class LongSummaryCheckBoxPreference extends CheckBoxPreference {

    public LongSummaryCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // A row layout without the standard summary view is left as the superclass made it.
        if (summary != null) {
            summary.setMaxLines(20);
        }
    }
}
