/*
 * Shows one workout step as a list row with title, duration, target and repeat lines, and lets the
 * user nudge the step's values with plus and minus buttons. Both constructors inflate the same
 * layout, look up every child view, attach three shared click listeners and call initaliseView,
 * which reads the WorkoutStep and sets the text, line visibility and button visibility. Each
 * listener reads the current value from the step, passes it with a delta of 1 or -1 to the step's
 * matching alt method, writes the result back into the step and calls initaliseView again, so the
 * row always reflects the step it holds. mNoEdit, fixed at construction, and mIsTrainer, set only
 * by setWorkoutStep, decide which controls and target forms appear.
 */
package com.welmelio.android.ipbike.workout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmin.fit.WktStepTarget;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;

/**
 * Inflates its own children into itself, so the whole row is one view the list can hold and
 * recycle.
 */
public class WorkoutStepListItemView extends LinearLayout {

    /**
     * Context used to inflate the layout and to resolve the string resources shown in the title,
     * repeat and target labels.
     */
    private Context mCtxt;
    /**
     * The step that is shown and edited; the listeners change this object in place, so edits land
     * in whatever object the caller passed. Null only after the single-argument constructor, and
     * then initaliseView draws nothing.
     */
    private WorkoutStep mWorkoutStep;
    /**
     * mNoEdit hides every plus and minus button when true and is set only in the constructors;
     * mIsTrainer is false until setWorkoutStep sets it, and it switches power and grade targets
     * between the trainer and simulation forms.
     */
    private boolean mNoEdit,mIsTrainer;

    // Title line
    private LinearLayout mNameLine;
    private TextView mName;
    private TextView mIntensity;

    // Duration line
    private LinearLayout mDurationLine;
    /**
     * Value and unit are separate views so the unit text, for example bpm versus % bpm, can change
     * independently of the number.
     */
    private TextView mDurationValue;
    private TextView mDurationUnit;
    private Button mDurationPlus;
    private Button mDurationMinus;

    // Target line.
    private LinearLayout mTargetLine;
    private TextView mTargetType;
    private TextView mTargetUnit;
    private TextView mTargetValue;
    private Button mTargetPlus;
    private Button mTargetMinus;

    // Repeat line
    private LinearLayout mRepeatLine;
    /**
     * The repeat line follows the same value and unit pattern; its type label switches between the
     * repeat count text and the repeat-until texts.
     */
    private TextView mRepeatType;
    private TextView mRepeatUnit;
    private TextView mRepeatValue;
    private Button mRepeatPlus;
    private Button mRepeatMinus;

    /**
     * Editable constructor: the buttons follow the per-type edit flags unless no_edit is true.
     * mIsTrainer stays false here, so a power range shows both ends and a grade target stays
     * hidden until setWorkoutStep says otherwise.
     */
    public WorkoutStepListItemView(Context ctxt, final WorkoutStep workoutStep, final boolean no_edit) {
        super(ctxt);
        this.mCtxt = ctxt;
        mWorkoutStep = workoutStep;
        this.mNoEdit = no_edit;

        // Inflating with attachToRoot true puts the layout's views under this LinearLayout, which
        // is why findViewById on this view finds them below.
        LayoutInflater li = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.workout_step_item, this, true);

        mNameLine = (LinearLayout) findViewById(R.id.wsi_layout_title);
        mName = (TextView) findViewById(R.id.wsi_name);
        mIntensity = (TextView) findViewById(R.id.wsi_intensity);

        // Duration line
        mDurationLine = (LinearLayout) findViewById(R.id.wsi_layout_duration);
        mDurationValue = (TextView) findViewById(R.id.wsi_duration_value);
        mDurationUnit = (TextView) findViewById(R.id.wsi_duration_unit);
        mDurationPlus = (Button) findViewById(R.id.wsi_duration_plus);
        mDurationMinus = (Button) findViewById(R.id.wsi_duration_minus);

        // Target line.
        mTargetLine = (LinearLayout) findViewById(R.id.wsi_layout_target);
        mTargetType = (TextView) findViewById(R.id.wsi_target_type);
        mTargetUnit = (TextView) findViewById(R.id.wsi_target_unit);
        mTargetValue = (TextView) findViewById(R.id.wsi_target_value);
        mTargetPlus = (Button) findViewById(R.id.wsi_target_plus);
        mTargetMinus = (Button) findViewById(R.id.wsi_target_minus);

        // Repeat line
        mRepeatLine = (LinearLayout) findViewById(R.id.wsi_layout_repeat);
        mRepeatType = (TextView) findViewById(R.id.wsi_repeat_title);
        mRepeatUnit = (TextView) findViewById(R.id.wsi_repeat_unit);
        mRepeatValue = (TextView) findViewById(R.id.wsi_repeat_value);
        mRepeatPlus = (Button) findViewById(R.id.wsi_repeat_plus);
        mRepeatMinus = (Button) findViewById(R.id.wsi_repeat_minus);

        // The listener fields are instance initializers, which Java runs before the constructor
        // body, so they are already non-null here. One listener serves both buttons of a line and
        // tells them apart by comparing the clicked view.
        mDurationPlus.setOnClickListener( mDurationListener);
        mDurationMinus.setOnClickListener( mDurationListener);
        mTargetPlus.setOnClickListener( mTargetListener);
        mTargetMinus.setOnClickListener( mTargetListener);
        mRepeatPlus.setOnClickListener( mRepeatListener);
        mRepeatMinus.setOnClickListener( mRepeatListener);

        // Fills the views from the step now, so the row is correct before it is first drawn.
        initaliseView();
    }

    /**
     * Swaps in another step and sets the trainer flag before redrawing; not_simulate true selects
     * the trainer forms, a single power value and a visible grade. mNoEdit is not touched, so the
     * edit mode chosen at construction carries over to every step shown.
     */
    public void setWorkoutStep(final WorkoutStep workoutStep, final boolean not_simulate) {
        mWorkoutStep = workoutStep;
        mIsTrainer = not_simulate;
        initaliseView();
    }

    /**
     * Placeholder constructor with no step: mNoEdit is forced true and initaliseView returns
     * without changes, so the row shows the layout's own contents until setWorkoutStep supplies a
     * step, after which no buttons are shown.
     */
    public WorkoutStepListItemView(Context ctxt) {
        super(ctxt);
        this.mCtxt = ctxt;
        mWorkoutStep = null;
        mNoEdit = true;

        LayoutInflater li = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.workout_step_item, this, true);

        mNameLine = (LinearLayout) findViewById(R.id.wsi_layout_title);
        mName = (TextView) findViewById(R.id.wsi_name);
        mIntensity = (TextView) findViewById(R.id.wsi_intensity);

        // Duration line
        mDurationLine = (LinearLayout) findViewById(R.id.wsi_layout_duration);
        mDurationValue = (TextView) findViewById(R.id.wsi_duration_value);
        mDurationUnit = (TextView) findViewById(R.id.wsi_duration_unit);
        mDurationPlus = (Button) findViewById(R.id.wsi_duration_plus);
        mDurationMinus = (Button) findViewById(R.id.wsi_duration_minus);

        // Target line.
        mTargetLine = (LinearLayout) findViewById(R.id.wsi_layout_target);
        mTargetType = (TextView) findViewById(R.id.wsi_target_type);
        mTargetUnit = (TextView) findViewById(R.id.wsi_target_unit);
        mTargetValue = (TextView) findViewById(R.id.wsi_target_value);
        mTargetPlus = (Button) findViewById(R.id.wsi_target_plus);
        mTargetMinus = (Button) findViewById(R.id.wsi_target_minus);

        // Repeat line
        mRepeatLine = (LinearLayout) findViewById(R.id.wsi_layout_repeat);
        mRepeatType = (TextView) findViewById(R.id.wsi_repeat_title);
        mRepeatUnit = (TextView) findViewById(R.id.wsi_repeat_unit);
        mRepeatValue = (TextView) findViewById(R.id.wsi_repeat_value);
        mRepeatPlus = (Button) findViewById(R.id.wsi_repeat_plus);
        mRepeatMinus = (Button) findViewById(R.id.wsi_repeat_minus);

        mDurationPlus.setOnClickListener( mDurationListener);
        mDurationMinus.setOnClickListener( mDurationListener);
        mTargetPlus.setOnClickListener( mTargetListener);
        mTargetMinus.setOnClickListener( mTargetListener);
        mRepeatPlus.setOnClickListener( mRepeatListener);
        mRepeatMinus.setOnClickListener( mRepeatListener);

        // With mWorkoutStep null this call changes nothing.
        initaliseView();
    }

    /**
     * Rebuilds the whole row from mWorkoutStep: the duration type decides whether the duration or
     * the repeat line is filled and shown, the target type fills or hides the target line, and
     * local flags gathered along the way set line and button visibility at the end. It runs after
     * every edit, so each pass must set every view it relies on, not only the changed ones. Does
     * nothing when no step is set.
     */
    private void initaliseView() {

        if (mWorkoutStep != null) {
            // Defaults for an ordinary step: title, duration and target shown, repeat hidden, and
            // only duration and target editable. Repeat cases below flip the duration and repeat
            // flags; unsupported targets clear the target ones.
            boolean layoutNameLine = true;
            boolean layoutDurationLine = true;
            boolean layoutTargetLine = true;
            boolean layoutRepeatLine = false;

            boolean enableDurationEdit = true;
            boolean enableTargetEdit = true;
            boolean enableRepeatEdit = false;

            // Title is the step's message index and name, e.g. index 3 and name Warmup give "3.
            // Warmup"; repeat steps overwrite this after the switches.
            mName.setText(mWorkoutStep.getMessageIndex() + ". " + mWorkoutStep.getWktStepName());
            mIntensity.setText(mWorkoutStep.getIntensityString(mCtxt));

            // Scratch value for the cases that hand the raw number to the step's formatting
            // helpers, which derive both the text and the unit from that same number.
            int duration;
            switch (mWorkoutStep.getDurationType()) {
                case TIME: {
                    duration = mWorkoutStep.getDurationTime();
                    mDurationValue.setText(mWorkoutStep.getTimeString(duration));
                    mDurationUnit.setText(mWorkoutStep.getTimeUnits(duration));
                }
                break;
                case DISTANCE: {
                    duration = mWorkoutStep.getDurationDistance();
                    mDurationValue.setText(mWorkoutStep.getDistanceString(duration));
                    mDurationUnit.setText(mWorkoutStep.getDistanceUnits(duration));
                }
                break;
                // Calories skip the helpers and show the plain number with a fixed "cal" unit.
                case CALORIES: {
                    mDurationValue.setText("" + mWorkoutStep.getDurationCalories());
                    mDurationUnit.setText("cal");
                }
                break;
                // The same stored value drives text and unit: isHrTypeBpm decides between absolute
                // bpm and a percentage, and the comparison sign is put in front of the number.
                case HR_GREATER_THAN: {
                    duration = mWorkoutStep.getDurationHr();
                    mDurationValue.setText(">" + " " + mWorkoutStep.getHrString(duration));
                    mDurationUnit.setText(mWorkoutStep.isHrTypeBpm(duration) ? "bpm" : "% bpm");
                }
                break;
                case HR_LESS_THAN: {
                    duration = mWorkoutStep.getDurationHr();
                    mDurationValue.setText("<" + " " + mWorkoutStep.getHrString(duration));
                    mDurationUnit.setText(mWorkoutStep.isHrTypeBpm(duration) ? "bpm" : "% bpm");
                }
                break;
                case POWER_GREATER_THAN: {
                    duration = mWorkoutStep.getDurationPower();
                    mDurationValue.setText(">" + " " + mWorkoutStep.getPowerString(duration));
                    mDurationUnit.setText(mWorkoutStep.isPowerTypeWatts(duration) ? "W" : "% W");
                }
                break;
                case POWER_LESS_THAN: {
                    duration = mWorkoutStep.getDurationPower();
                    mDurationValue.setText("<" + " " + mWorkoutStep.getPowerString(duration));
                    mDurationUnit.setText(mWorkoutStep.isPowerTypeWatts(duration) ? "W" : "% W");
                }
                break;
                // Repeat types fill the repeat line instead of the duration line, hide the
                // duration line and make only the repeat buttons editable. A step-count repeat has
                // no unit, so the unit view is cleared.
                case REPEAT_UNTIL_STEPS_CMPLT: {
                    mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_count));
                    mRepeatValue.setText("" + mWorkoutStep.getRepeatSteps());
                    mRepeatUnit.setText("");
                    layoutDurationLine = false;
                    layoutRepeatLine = true;
                    enableDurationEdit = false;
                    enableRepeatEdit = true;
                }
                break;
                // Time and distance repeats use the same helpers as the matching duration types,
                // so both lines format values alike.
                case REPEAT_UNTIL_TIME: {
                    duration = mWorkoutStep.getRepeatTime();
                    mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till));
                    mRepeatValue.setText(mWorkoutStep.getTimeString(duration));
                    mRepeatUnit.setText(mWorkoutStep.getTimeUnits(duration));
                    layoutDurationLine = false;
                    layoutRepeatLine = true;
                    enableDurationEdit = false;
                    enableRepeatEdit = true;
                }
                break;
                case REPEAT_UNTIL_DISTANCE: {
                    duration = mWorkoutStep.getRepeatDistance();
                    mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till));
                    mRepeatValue.setText(mWorkoutStep.getDistanceString(duration));
                    mRepeatUnit.setText(mWorkoutStep.getDistanceUnits(duration));
                    layoutDurationLine = false;
                    layoutRepeatLine = true;
                    enableDurationEdit = false;
                    enableRepeatEdit = true;
                }
                break;
                case REPEAT_UNTIL_CALORIES: {
                    mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till));
                    mRepeatValue.setText("" + mWorkoutStep.getRepeatCalories());
                    mRepeatUnit.setText("cal");
                    layoutDurationLine = false;
                    layoutRepeatLine = true;
                    enableDurationEdit = false;
                    enableRepeatEdit = true;
                }
                break;
                // HR and power repeats use their own label strings and the same sign and unit
                // rules as the duration HR and power cases.
                case REPEAT_UNTIL_HR_GREATER_THAN: {
                    duration = mWorkoutStep.getRepeatHr();
                    mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till_hr));
                    mRepeatValue.setText(">" + " " + mWorkoutStep.getHrString(duration));
                    mRepeatUnit.setText(mWorkoutStep.isHrTypeBpm(duration) ? "bpm" : "% bpm");
                    layoutDurationLine = false;
                    layoutRepeatLine = true;
                    enableDurationEdit = false;
                    enableRepeatEdit = true;
                }
                break;
                case REPEAT_UNTIL_HR_LESS_THAN: {
                    duration = mWorkoutStep.getRepeatHr();
                    mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till_hr));
                    mRepeatValue.setText("<" + " " + mWorkoutStep.getHrString(duration));
                    mRepeatUnit.setText(mWorkoutStep.isHrTypeBpm(duration) ? "bpm" : "% bpm");
                    layoutDurationLine = false;
                    layoutRepeatLine = true;
                    enableDurationEdit = false;
                    enableRepeatEdit = true;
                }
                break;
                case REPEAT_UNTIL_POWER_GREATER_THAN: {
                    duration = mWorkoutStep.getRepeatPower();
                    mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till_power));
                    mRepeatValue.setText(">" + " " + mWorkoutStep.getPowerString(duration));
                    mRepeatUnit.setText(mWorkoutStep.isPowerTypeWatts(duration) ? "W" : "% W");
                    layoutDurationLine = false;
                    layoutRepeatLine = true;
                    enableDurationEdit = false;
                    enableRepeatEdit = true;
                }
                break;
                case REPEAT_UNTIL_POWER_LESS_THAN: {
                    duration = mWorkoutStep.getRepeatPower();
                    mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till_power));
                    mRepeatValue.setText("<" + " " + mWorkoutStep.getPowerString(duration));
                    mRepeatUnit.setText(mWorkoutStep.isPowerTypeWatts(duration) ? "W" : "% W");
                    layoutDurationLine = false;
                    layoutRepeatLine = true;
                    enableDurationEdit = false;
                    enableRepeatEdit = true;
                }
                break;
                // Any other duration type shows the open text with no unit and no duration
                // buttons, while the duration line itself stays visible.
                default: {
                    mDurationValue.setText(mCtxt.getString(R.string.wkt_open));
                    mDurationUnit.setText("");
                    enableDurationEdit = false;
                }
                break;
            }

            // target line
            WktStepTarget target = mWorkoutStep.getTargetType() != null ? mWorkoutStep.getTargetType() : WktStepTarget.INVALID;
            // A null target type is mapped to INVALID above, so the switch falls to the default
            // case, which hides the target line.
            switch (target) {
                case HEART_RATE: {
                    // A zone of 0 means the step holds a custom low and high range; any other
                    // value is shown as a bare zone number, e.g. zone 3 shows "3" with no unit.
                    int tgt = mWorkoutStep.getTargetHrZone();
                    if (tgt==0) {
                        // This is a range.
                        int tgtLow = mWorkoutStep.getCustomTargetHeartRateLow();
                        int tgtHigh = mWorkoutStep.getCustomTargetHeartRateHigh();
                        mTargetType.setText(R.string.wse_hr_range);
                        mTargetValue.setText(mWorkoutStep.getHrString(tgtLow) + "-" + mWorkoutStep.getHrString(tgtHigh));
                        // The unit is judged from the low end only, so both ends are read as the
                        // same kind of value.
                        mTargetUnit.setText(mWorkoutStep.isHrTypeBpm(tgtLow) ? "bpm" : "% bpm");
                    } else {
                        mTargetType.setText(R.string.wse_hr_zone);
                        mTargetValue.setText("" + tgt);
                        mTargetUnit.setText("");
                    }
                }
                break;
                case POWER: {
                    int tgt = mWorkoutStep.getTargetPowerZone();
                    if (tgt==0) {
                        // This is a range.
                        if (mIsTrainer) {
                            // This is a target power
                            tgt = mWorkoutStep.getCustomTargetPowerLow();
                            // On a trainer only the low end is shown, as a single set power; the
                            // target listener keeps high equal to low in this mode.
                            mTargetType.setText(R.string.wse_power_range);
                            mTargetValue.setText(mWorkoutStep.getPowerString(tgt));
                            mTargetUnit.setText(mWorkoutStep.isPowerTypeWatts(tgt) ? "W" : "% W");
                        } else {
                            // This is a power range for simulation.
                            int tgtLow = mWorkoutStep.getCustomTargetPowerLow();
                            // In simulation both ends are shown, e.g. 200 and 250 give "200-250",
                            // with the unit judged from the low end.
                            int tgtHigh = mWorkoutStep.getCustomTargetPowerHigh();
                            mTargetType.setText(R.string.wse_power_range);
                            mTargetValue.setText(mWorkoutStep.getPowerString(tgtLow) + "-" + mWorkoutStep.getPowerString(tgtHigh));
                            mTargetUnit.setText(mWorkoutStep.isPowerTypeWatts(tgtLow) ? "W" : "% W");

                        }
                    } else {
                        mTargetType.setText(R.string.wse_power_zone);
                        mTargetValue.setText("" + tgt);
                        mTargetUnit.setText("");
                    }
                }
                break;
                case CADENCE: {
                    // Cadence values are cast to int before display, so any fraction is dropped;
                    // the unit is always rpm.
                    int tgtLow = (int)mWorkoutStep.getCustomTargetCadenceLow();
                    int tgtHigh = (int)mWorkoutStep.getCustomTargetCadenceHigh();
                    mTargetType.setText(R.string.wse_cadence_range);
                    mTargetValue.setText(tgtLow + "-" + tgtHigh);
                    mTargetUnit.setText("rpm");
                }
                break;
                case SPEED: {
                    // Speeds are formatted by the step and labelled with the app-wide unit string,
                    // which follows the application's speed or pace setting.
                    float tgtLow = mWorkoutStep.getCustomTargetSpeedLow();
                    float tgtHigh = mWorkoutStep.getCustomTargetSpeedHigh();
                    mTargetType.setText(R.string.wse_speed_range);
                    mTargetValue.setText(mWorkoutStep.getPaceSpeedString(tgtLow)+"-"+mWorkoutStep.getPaceSpeedString(tgtHigh));
                    mTargetUnit.setText(IpBikeApplication.getSpeedPaceUnitsString());
                }
                break;
                case GRADE: {
                    // A grade target is shown and editable only on a trainer; in simulation the
                    // line is cleared and hidden like an unsupported target.
                    if (mIsTrainer) {
                        int tgt = mWorkoutStep.getTargetGrade();
                        mTargetType.setText(R.string.wse_grade);
                        mTargetValue.setText("" + tgt);
                        mTargetUnit.setText("");
                    } else {
                        mTargetType.setText("");
                        mTargetValue.setText("");
                        mTargetUnit.setText("");
                        enableTargetEdit = false;
                        layoutTargetLine = false;
                    }
                }
                break;
                // With the texts cleared and the line hidden, a step with no or an unsupported
                // target shows only its title and duration or repeat line.
                default: {
                    mTargetType.setText("");
                    mTargetValue.setText("");
                    mTargetUnit.setText("");
                    enableTargetEdit = false;
                    layoutTargetLine = false;
                }
                break;
            }
            // Visibility is applied once after both switches, so each flag reflects the final
            // choice from both the duration and the target cases.
            mNameLine.setVisibility(layoutNameLine?View.VISIBLE:View.GONE);
            mDurationLine.setVisibility(layoutDurationLine?View.VISIBLE:View.GONE);
            mTargetLine.setVisibility(layoutTargetLine?View.VISIBLE:View.GONE);
            mRepeatLine.setVisibility(layoutRepeatLine?View.VISIBLE:View.GONE);
            if (layoutRepeatLine) {
                // Repeat steps get a title naming the steps they repeat: message index, the repeat
                // text, then the duration step up to the step before this one, e.g. index 6 with
                // duration step 2 gives "6", the text, then "2-5".
                mName.setText(mWorkoutStep.getMessageIndex() + mCtxt.getString(R.string.wse_repeat_steps) +mWorkoutStep.getDurationStep()+"-"+(mWorkoutStep.getMessageIndex()-1));
            }

            // Do we need any editing?
            if (!mNoEdit) {
                // In edit mode each pair of buttons follows its line's edit flag, so a repeat step
                // shows only the repeat buttons and an open duration shows none.
                mDurationPlus.setVisibility(enableDurationEdit?View.VISIBLE:View.GONE);
                mDurationMinus.setVisibility(enableDurationEdit?View.VISIBLE:View.GONE);
                mTargetPlus.setVisibility(enableTargetEdit?View.VISIBLE:View.GONE);
                mTargetMinus.setVisibility(enableTargetEdit?View.VISIBLE:View.GONE);
                mRepeatPlus.setVisibility(enableRepeatEdit?View.VISIBLE:View.GONE);
                mRepeatMinus.setVisibility(enableRepeatEdit?View.VISIBLE:View.GONE);
            } else {
                // In read-only mode every button is hidden whatever the step type.
                mDurationPlus.setVisibility(View.GONE);
                mDurationMinus.setVisibility(View.GONE);
                mTargetPlus.setVisibility(View.GONE);
                mTargetMinus.setVisibility(View.GONE);
                mRepeatPlus.setVisibility(View.GONE);
                mRepeatMinus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles both duration buttons: the plus button gives +1 and any other view gives -1. The
     * step's alt method turns the current value and delta into the new value, so step sizes and
     * limits live in WorkoutStep. Types without a case, including every repeat type, change
     * nothing but still redraw.
     */
    public OnClickListener mDurationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            IpBikeApplication.clickFeedback(v);

            int delta;
            if (v == mDurationPlus) {
                delta = 1;
            } else {
                delta = -1;
            }

            int duration;
            // The duration type is read at click time, so the step is edited according to its
            // current type.
            switch (mWorkoutStep.getDurationType()) {
                case TIME: {
                    duration =mWorkoutStep.getDurationTime();
                    // Values are read as int and written back through the setter's own type, here
                    // float, so after an edit the stored time holds a whole number.
                    duration = mWorkoutStep.altTime(duration, delta);
                    mWorkoutStep.setDurationTime((float)duration);
                }
                break;
                case DISTANCE: {
                    duration =mWorkoutStep.getDurationDistance();
                    duration = mWorkoutStep.altDistance(duration, delta);
                    mWorkoutStep.setDurationDistance((float) duration);
                }
                break;
                case CALORIES: {
                    duration =mWorkoutStep.getDurationCalories();
                    duration = mWorkoutStep.altCalories(duration, delta);
                    mWorkoutStep.setDurationCalories((long) duration);
                }
                break;
                case HR_GREATER_THAN: {
                    duration =mWorkoutStep.getDurationHr();
                    duration = mWorkoutStep.altHr(duration, delta);
                    mWorkoutStep.setDurationHr((long)duration);
                }
                break;
                case HR_LESS_THAN: {
                    duration =mWorkoutStep.getDurationHr();
                    duration = mWorkoutStep.altHr(duration, delta);
                    mWorkoutStep.setDurationHr((long)duration);
                }
                break;
                case POWER_GREATER_THAN: {
                    duration =mWorkoutStep.getDurationPower();
                    duration = mWorkoutStep.altPower(duration, delta);
                    mWorkoutStep.setDurationPower((long)duration);
                }
                break;
                case POWER_LESS_THAN: {
                    duration =mWorkoutStep.getDurationPower();
                    duration = mWorkoutStep.altPower(duration, delta);
                    mWorkoutStep.setDurationPower((long)duration);
                }
                break;
                default:
                break;
            }
            // Redraws from the step so the changed value and unit appear at once.
            initaliseView();
        }

    };

    /**
     * Handles both target buttons. Zone targets step the zone number; range targets shift the
     * whole range by moving one end with an alt method and placing the other end at the old
     * distance from it.
     */
    public OnClickListener mTargetListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            IpBikeApplication.clickFeedback(v);

            int delta;
            if (v == mTargetPlus) {
                delta = 1;
            } else {
                delta = -1;
            }

            int target;
            switch (mWorkoutStep.getTargetType()) {
                case HEART_RATE: {
					target = mWorkoutStep.getTargetHrZone();
					if (target==0) {
						// this is a range, move the high end and keep the width
						int rangeLow = mWorkoutStep.getCustomTargetHeartRateLow();
						int rangeHigh = mWorkoutStep.getCustomTargetHeartRateHigh();
						int rangeDelta = rangeHigh - rangeLow;
						rangeHigh = mWorkoutStep.altHr(rangeHigh,delta);
						mWorkoutStep.setCustomTargetHeartRateHigh((long)rangeHigh);
						// Worked example: low 140 and high 150 give width 10; if altHr returns
						// 152, low becomes 142, so the range stays 10 wide.
						rangeLow = rangeHigh - rangeDelta;
						mWorkoutStep.setCustomTargetHeartRateLow((long)rangeLow);
					} else {
						// Zone steps go through altHrZone, which decides the next zone number.
						target = mWorkoutStep.altHrZone(target, delta);
						mWorkoutStep.setTargetHrZone((long)target);
					}
				}
                break;
                case CADENCE: {
                    // Cadence moves the low end and keeps the width: low 80 and high 90 give range
                    // 10; if altCadence returns 85, high is stored as 95.
                    int tgtLow = (int)mWorkoutStep.getCustomTargetCadenceLow();
                    int tgtHigh = (int)mWorkoutStep.getCustomTargetCadenceHigh();
                    int range = tgtHigh-tgtLow;
                    tgtLow = mWorkoutStep.altCadence(tgtLow, delta);
                    mWorkoutStep.setCustomTargetCadenceLow((long)tgtLow);
                    mWorkoutStep.setCustomTargetCadenceHigh((long)(tgtLow+range));
                }
                break;
                case SPEED: {
                    // Both ends are first converted by getPaceSpeedFloat into the numbers the user
                    // sees, so the alt methods and the width work in displayed units.
                    float tgtLow = mWorkoutStep.getPaceSpeedFloat(mWorkoutStep.getCustomTargetSpeedLow());
                    float tgtHigh = mWorkoutStep.getPaceSpeedFloat(mWorkoutStep.getCustomTargetSpeedHigh());
                    float range = tgtHigh-tgtLow;
                    if( IpBikeApplication.isPaceNotSpeed()) {
                        // pace limits are inverted
                        tgtLow = mWorkoutStep.altPace((int)tgtLow, delta);
                        // The low pace is truncated to int before altPace, then turned back into a
                        // stored speed as 3600 divided by the pace and then by sToSpeedFactor; the
                        // high end uses pace plus width. E.g. pace 300 and width 30 give 3600/300
                        // = 12 and 3600/330 ≈ 10.9 before dividing by the factor.
                        float newLow = 3600.0f/tgtLow/SpeedHelper.sToSpeedFactor;
                        mWorkoutStep.setCustomTargetSpeedLow(newLow);
                        mWorkoutStep.setCustomTargetSpeedHigh(3600.0f/(tgtLow+range)/SpeedHelper.sToSpeedFactor);
                    } else {
                        // In speed mode the low end moves by altSpeed and the high end keeps the
                        // same width; dividing by sToSpeedFactor turns the displayed numbers back
                        // into stored speeds, as in the pace branch.
                        float newLow = mWorkoutStep.altSpeed(tgtLow, delta);
                        mWorkoutStep.setCustomTargetSpeedLow(newLow/SpeedHelper.sToSpeedFactor);
                        mWorkoutStep.setCustomTargetSpeedHigh((newLow+range)/SpeedHelper.sToSpeedFactor);
                    }
                }
                break;
                case POWER: {
                    target = mWorkoutStep.getTargetPowerZone();
                    if (target==0) {
                        // this is a range
                        if (mIsTrainer) {
                            // This is a set power, low and high are kept equal
                            int tgt = mWorkoutStep.getCustomTargetPowerLow();
                            // altPower gives the new set power, and both ends are written with it.
                            tgt = mWorkoutStep.altPower(tgt,delta);
                            mWorkoutStep.setCustomTargetPowerLow((long)tgt);
                            mWorkoutStep.setCustomTargetPowerHigh((long) (tgt));
                        } else {
                            // This a range for sim.
                            int rangeLow = mWorkoutStep.getCustomTargetPowerLow();
                            int rangeHigh = mWorkoutStep.getCustomTargetPowerHigh();
                            int rangeDelta = rangeHigh - rangeLow;
                            // Simulation ranges move the low end and keep the width, e.g. 200 to
                            // 250 with altPower returning 210 becomes 210 to 260.
                            rangeLow = mWorkoutStep.altPower(rangeLow,delta);
                            mWorkoutStep.setCustomTargetPowerLow((long)rangeLow);
                            rangeHigh = rangeLow + rangeDelta;
                            mWorkoutStep.setCustomTargetPowerHigh((long)rangeHigh);
                        }
                    } else {
                        // Zone 0 marks a custom range, so only a non-zero zone is stepped here,
                        // through altPowerZone.
                        target = mWorkoutStep.altPowerZone(target, delta);
                        mWorkoutStep.setTargetPowerZone((long)target);
                    }
                }
                break;
                case GRADE: {
                    // Grade is stepped whenever the target type is GRADE; initaliseView shows its
                    // buttons only on a trainer.
                    target =mWorkoutStep.getTargetGrade();
                    target = mWorkoutStep.altGrade(target, delta);
                    mWorkoutStep.setTargetGrade((long)target);
                }
                break;
                default:
                    break;
            }
            // Redraws so the new target text shows.
            initaliseView();
        }

    };

    /**
     * Handles both repeat buttons and acts only on the repeat duration types, the only ones for
     * which initaliseView shows the repeat line and its buttons. Each case uses the same alt
     * helpers as the duration listener, so a repeat time steps like a duration time.
     */
    public OnClickListener mRepeatListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            IpBikeApplication.clickFeedback(v);

            int delta;
            if (v == mRepeatPlus) {
                delta = 1;
            } else {
                delta = -1;
            }

            int duration;
            switch (mWorkoutStep.getDurationType()) {
                case REPEAT_UNTIL_STEPS_CMPLT: {
                    duration =mWorkoutStep.getRepeatSteps();
                    // altSteps gives the new repeat count from the current count and delta.
                    duration = mWorkoutStep.altSteps(duration, delta);
                    mWorkoutStep.setRepeatSteps((long) duration);
                }
                break;
                case REPEAT_UNTIL_TIME: {
                    duration =mWorkoutStep.getRepeatTime();
                    duration = mWorkoutStep.altTime(duration, delta);
                    mWorkoutStep.setRepeatTime((float) duration);
                }
                break;
                case REPEAT_UNTIL_DISTANCE: {
                    duration =mWorkoutStep.getRepeatDistance();
                    duration = mWorkoutStep.altDistance(duration, delta);
                    mWorkoutStep.setRepeatDistance((float) duration);
                }
                break;
                case REPEAT_UNTIL_CALORIES: {
                    duration =mWorkoutStep.getRepeatCalories();
                    duration = mWorkoutStep.altCalories(duration, delta);
                    mWorkoutStep.setRepeatCalories((long) duration);
                }
                break;
                case REPEAT_UNTIL_HR_GREATER_THAN: {
                    duration =mWorkoutStep.getRepeatHr();
                    duration = mWorkoutStep.altHr(duration, delta);
                    mWorkoutStep.setRepeatHr((long) duration);
                }
                break;
                case REPEAT_UNTIL_HR_LESS_THAN: {
                    duration =mWorkoutStep.getRepeatHr();
                    duration = mWorkoutStep.altHr(duration, delta);
                    mWorkoutStep.setRepeatHr((long) duration);
                }
                break;
                case REPEAT_UNTIL_POWER_GREATER_THAN: {
                    duration = mWorkoutStep.getRepeatPower();
                    duration = mWorkoutStep.altPower(duration, delta);
                    mWorkoutStep.setRepeatPower((long) duration);
                }
                break;
                case REPEAT_UNTIL_POWER_LESS_THAN: {
                    duration =mWorkoutStep.getRepeatPower();
                    duration = mWorkoutStep.altPower(duration, delta);
                    mWorkoutStep.setRepeatPower((long)duration);
                }
                break;
                default:
                break;
            }
            // Redraws so the new repeat value shows.
            initaliseView();
        }

    };


    /**
     * The getters return the inflated child views so callers can read or style them directly.
     */
    public TextView getName() {
        return mName;
    }

    /**
     * The setters only replace the field; the new view is not added to the layout, but later
     * initaliseView calls write into it instead of the inflated one.
     */
    public void setName(TextView name) {
        this.mName = name;
    }

    public TextView getIntensity() {
        return mIntensity;
    }

    public void setIntensity(TextView intensity) {
        this.mIntensity = intensity;
    }

    /**
     * @return the mDurationValue
     */
    public TextView getDurationValue() {
        return mDurationValue;
    }

    /**
     * @param durationValue the mDurationValue to set
     */
    public void setDurationValue(TextView durationValue) {
        this.mDurationValue = durationValue;
    }

    /**
     * @return the mDurationUnit
     */
    public TextView getDurationUnit() {
        return mDurationUnit;
    }

    /**
     * @param durationUnit the mDurationUnit to set
     */
    public void setDurationUnit(TextView durationUnit) {
        this.mDurationUnit = durationUnit;
    }

    /**
     * @return the mTargetUnit
     */
    public TextView getTargetUnit() {
        return mTargetUnit;
    }

    /**
     * @param targetUnit the targetUnit to set
     */
    public void setTargetUnit(TextView targetUnit) {
        this.mTargetUnit = targetUnit;
    }

    /**
     * @return the mTargetType
     */
    public TextView getTargetType() {
        return mTargetType;
    }

    /**
     * @param targetType the targetType to set
     */
    public void setTargetType(TextView targetType) {
        this.mTargetType = targetType;
    }

    /**
     * @return the targetValue
     */
    public TextView getTargetValue() {
        return mTargetValue;
    }

    /**
     * @param targetValue the mTargetValue to set
     */
    public void setTargetValue(TextView targetValue) {
        this.mTargetValue = targetValue;
    }
}
