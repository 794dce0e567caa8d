/*
 * Shows the steps from the caller's own list rather than a copy, so getCount and getView read it
 * as it stands at each call. getView reuses a recycled WorkoutStepListItemView when it is given
 * one, or builds a new one with the pick flag. Either way it fills the row with the step at that
 * position and the fec flag.
 */
package com.welmelio.android.ipbike.workout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * The rows of the workout editor: one WorkoutStepListItemView per step, without the edit buttons
 * when picking a step. The item id is the step index.
 */
public class WorkoutStepListAdapter extends BaseAdapter {

    private final Context mCtxt;
    private final ArrayList<WorkoutStep> mSteps;
    private final boolean mPick;
    private final boolean mFec;

    public WorkoutStepListAdapter(Context ctxt, ArrayList<WorkoutStep> steps, boolean pick, boolean fec) {
        mCtxt = ctxt;
        mSteps = steps;
        mPick = pick;
        mFec = fec;
    }

    @Override
    public int getCount() {
        return mSteps.size();
    }

    @Override
    public Object getItem(int position) {
        return mSteps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkoutStepListItemView view;
        // A recycled row keeps the pick flag it was built with; only the step and the fec flag are
        // set again.
        if (convertView instanceof WorkoutStepListItemView) {
            view = (WorkoutStepListItemView) convertView;
        } else {
            view = new WorkoutStepListItemView(mCtxt, mSteps.get(position), mPick);
        }
        view.setWorkoutStep(mSteps.get(position), mFec);
        return view;
    }
}
