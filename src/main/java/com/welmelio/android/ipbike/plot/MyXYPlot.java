package com.welmelio.android.ipbike.plot;

import android.content.Context;
import android.util.AttributeSet;

import com.androidplot.xy.XYPlot;

/**
 * The trip and ride plot view, placed in the layouts.
 */
public class MyXYPlot extends XYPlot {

	public MyXYPlot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
