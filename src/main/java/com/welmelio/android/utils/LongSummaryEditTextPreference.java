/*
 * Lets a text-entry preference's summary run to 20 lines by adjusting the bound row's summary view
 * once the superclass has bound it.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * An EditTextPreference whose summary is not cut off after a few lines.
 */
public class LongSummaryEditTextPreference extends EditTextPreference {

    public LongSummaryEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // A layout lacking the standard summary view keeps the superclass's setting.
        if (summary != null) {
            summary.setMaxLines(20);
        }
    }
}
