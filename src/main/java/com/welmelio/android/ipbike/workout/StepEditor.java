/*
 * Edits one step of the shared Workout in an Android activity: its name, notes, intensity,
 * duration or repeat condition, and target. onCreate binds the views and builds one TextWatcher
 * per field and unit kind. It also reads the step index and the repeat flag from the launching
 * Intent. onResume calls initViews, which loads the step into the form, attaches only the watchers
 * and input filters that match the current duration and target types, and shows or hides the rows.
 * Each watcher parses and checks its field's text and writes the result into a one-element Number
 * array that the field shares with saveViews. saveViews copies those arrays back into the step on
 * onPause and before every rebuild triggered by a spinner or the pace/speed toggle, and a repeat
 * step's start step is picked through WorkoutEditor, whose result lands in onActivityResult.
 */
package com.welmelio.android.ipbike.workout;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmin.fit.Intensity;
import com.garmin.fit.WktStepDuration;
import com.garmin.fit.WktStepTarget;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeSwipeBaseActivity;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spinner callbacks, text watchers and lifecycle methods all run on the UI thread and share the
 * fields below; the mInitActive flag and the Number holders are what tie them together.
 */
public class StepEditor extends IpBikeSwipeBaseActivity {
    private static final Logger Logger = LoggerFactory
            .getLogger(StepEditor.class);

    /**
     * Bounds the trainer grade entry: GradeTextWatcher rejects anything below -33 with bad_format,
     * and initViews puts 33 in the high holder so that a higher value draws min_error (for example
     * 40 > 33).
     */
    public static final int TRAINER_MAX_GRADE = 33;
    /**
     * Put in the high holder for a trainer's single power value. PowerTextWatcher stores watts as
     * entry + 1000, so this caps the entry at 1000 W: 1000 gives 2000 and passes, while 1001 gives
     * 2001 and draws min_error.
     */
    public static final int TRAINER_MAX_POWER = 2000;

    /**
     * Only one of these two frames is shown, and mRepeat from the launching Intent chooses it, not
     * the step's duration type.
     */
    protected LinearLayout mStepFrame;
    protected LinearLayout mRepeatFrame;

    /**
     * Position of the edited step in Workout, from the INDEX extra; it is 0 when the extra is
     * absent.
     */
    int mIndex = 0;
    protected WorkoutStep mStep;
    boolean mRepeat = false ;

    /**
     * True while initViews fills the form; the spinner listeners ignore selections while it is
     * set, so loading values does not count as a user change.
     */
    boolean mInitActive = false;
    /**
     * Taken from Workout.isFecMode() once in onCreate; when true, a custom power target is a
     * single low value and a grade target becomes editable.
     */
    boolean mIsTrainer = false;

    // UI elements
    protected EditText mNameView = null;
    protected EditText mNotesView = null;
    protected Spinner mIntensitySpin = null;

    protected Spinner mDurationSpin = null;
    protected LinearLayout mDurationLine;
    protected TextView mDurationType = null;
    protected EditText mDurationValue = null;
    /**
     * A one-element array shared by reference between the duration watchers and saveViews:
     * initViews seeds it from the step, a watcher replaces element 0 after a good parse, and
     * saveViews reads it back. Element 0 may be an Integer or a Float, so readers go through
     * intValue, floatValue or longValue.
     */
    protected Number[] mDurationNumber = null;
    protected TextView mDurationUnits = null;

    protected Spinner mTargetSpin = null;
    protected LinearLayout mTargetLine;
    protected TextView mTargetType = null;
    protected Spinner mTargetZoneSpin = null;
    protected LinearLayout mCustomLine;
    protected EditText mCustomLowValue = null;
    /**
     * Low and high holders of the custom target range. A watcher tells which side it serves by
     * comparing its own array with these by identity, and then checks the order against the other
     * holder.
     */
    protected Number[] mCustomLowNumber = null;
    protected TextView mCustomLowUnits = null;
    protected TextView mCustomTo = null;
    protected EditText mCustomHiValue = null;
    protected Number[] mCustomHiNumber = null;
    protected TextView mCustomHiUnits = null;

    protected LinearLayout mRepeatLine;
    protected TextView mRepeatFrom = null;
    protected Button mRepeatChange = null;
    protected Spinner mRepeatSpin = null;
    protected TextView mRepeatType = null;
    protected EditText mRepeatValue = null;
    /**
     * Holder for the repeat condition value, seeded and read the same way as mDurationNumber.
     */
    protected Number[] mRepeatNumber = null;
    protected TextView mRepeatUnits = null;

    protected Button mOkBt = null;

    // Adapters
    protected ArrayAdapter<CharSequence> m_intensity_adapter;
    protected ArrayAdapter<CharSequence> m_duration_adapter;
    protected ArrayAdapter<CharSequence> m_repeat_adapter;
    protected ArrayAdapter<CharSequence> m_target_adapter;
    /**
     * Serves both the HR and the power zone choice; its item count is the limit that initViews
     * clamps stored zones to.
     */
    protected ArrayAdapter<CharSequence> m_zone7_adapter;

    /**
     * One watcher per unit kind per field, all built once in onCreate. initViews detaches them all
     * and attaches only the one matching the current type, so at most one watcher writes to a
     * given holder at a time.
     */
    TimeTextWatcher mDurationTimeWatcher = null;
    DistanceTextWatcher mDurationDistanceWatcher = null;
    CalloriesTextWatcher mDurationCalloriesWatcher = null;
    HrTextWatcher mDurationHrWatcher = null;
    PowerTextWatcher mDurationPowerWatcher = null;

    HrTextWatcher mCustomLowHrWatcher = null;
    HrTextWatcher mCustomHiHrWatcher = null;
    PowerTextWatcher mCustomLowPowerWatcher = null;
    PowerTextWatcher mCustomHiPowerWatcher = null;
    SpeedTextWatcher mCustomLowSpeedWatcher = null;
    SpeedTextWatcher mCustomHiSpeedWatcher = null;
    PaceTextWatcher mCustomLowPaceWatcher = null;
    PaceTextWatcher mCustomHiPaceWatcher = null;
    CadenceTextWatcher mCustomLowCadenceWatcher = null;
    CadenceTextWatcher mCustomHiCadenceWatcher = null;
    /**
     * Grade uses only the low field and the low holder; initViews fixes the high side.
     */
    GradeTextWatcher mCustomGradeWatcher = null;

    TimeTextWatcher mRepeatTimeWatcher = null;
    DistanceTextWatcher mRepeatDistanceWatcher = null;
    CalloriesTextWatcher mRepeatCalloriesWatcher = null;
    HrTextWatcher mRepeatHrWatcher = null;
    PowerTextWatcher mRepeatPowerWatcher = null;
    CountTextWatcher mRepeatCountWatcher = null;

    /**
     * Single-filter arrays passed to setFilters, which replaces a field's whole filter list;
     * initViews first puts mEmptyFilterArray on every field and then adds the one its type needs.
     */
    InputFilter[] mPercentFilterArray = null;
    InputFilter[] mTimeFilterArray = null;
    InputFilter[] mEmptyFilterArray = null;

    /**
     * Read from the launching Intent's CAN_DO_NEXT and CAN_DO_PREVIOUS extras, false when absent.
     */
    protected boolean mCanDoNext;
    protected boolean mCanDoPrevious;

    /**
     * Lets an insertion through only if every inserted character is a digit or '%': returning ""
     * drops the whole inserted text, and returning null keeps it unchanged. A '.' or '-' keystroke
     * is therefore dropped, and a paste containing any such character is dropped entirely, so HR
     * and power fields can only hold whole, unsigned numbers with an optional percent sign.
     */
    InputFilter mPercentFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {

            for (int count = start; count < end; count++) {
                if ((!Character.isDigit(source.charAt(count))) && (source.charAt(count) != '%') ) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Same rule with ':' as the only non-digit allowed, so time and pace fields hold forms like
     * "12:30"; the watchers also split on ',', '.' and ';', which this filter keeps out of the
     * fields it is set on.
     */
    InputFilter mTimeFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {

            for (int count = start; count < end; count++) {
                if ((!Character.isDigit(source.charAt(count))) && (source.charAt(count) != ':') ) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Accepts everything; it is the neutral filter that replaces a previous type's filter.
     */
    InputFilter mDummyFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {

            return null;
        }
    };

    /**
     * Binds views, builds the filters, holders and watchers, and loads mIndex, mRepeat, mStep and
     * mIsTrainer from the Intent and Workout. The form itself is not filled here; that waits for
     * onResume to call initViews. Holders must exist before their watchers are built, since each
     * watcher keeps the array reference it is given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.trace("StepEditor:onCreate");

        setContentView(R.layout.workout_step_editor);

        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        mInitActive = false;

        mPercentFilterArray = new InputFilter[1];
        mPercentFilterArray[0] = mPercentFilter;
        mTimeFilterArray = new InputFilter[1];
        mTimeFilterArray[0] = mTimeFilter;
        mEmptyFilterArray = new InputFilter[1];
        mEmptyFilterArray[0] = mDummyFilter;

        mStepFrame = (LinearLayout) findViewById(R.id.wse_step_frame);
        mRepeatFrame = (LinearLayout) findViewById(R.id.wse_repeat_frame);

        mNameView = (EditText) findViewById(R.id.wse_name);
        mNotesView = (EditText) findViewById(R.id.wse_notes);
        mIntensitySpin = (Spinner) findViewById(R.id.wse_intensity);

        mDurationSpin = (Spinner) findViewById(R.id.wse_duration_type);
        mDurationLine = (LinearLayout) findViewById(R.id.wse_duration);
        mDurationType = (TextView) findViewById(R.id.wse_duration_type_text);
        mDurationValue = (EditText) findViewById(R.id.wse_duration_value);
        mDurationUnits = (TextView) findViewById(R.id.wse_duration_units);

        // Each holder starts at Integer 0 so saveViews has a value to read even if no watcher ever
        // fires.
        mDurationNumber = new Number[1];
        mDurationNumber[0] = Integer.valueOf(0);
        mDurationTimeWatcher = new TimeTextWatcher(mDurationValue,mDurationNumber);
        mDurationDistanceWatcher = new DistanceTextWatcher(mDurationValue,mDurationNumber);
        mDurationCalloriesWatcher = new CalloriesTextWatcher(mDurationValue,mDurationNumber);
        mDurationHrWatcher = new HrTextWatcher(mDurationValue,mDurationNumber);
        mDurationPowerWatcher = new PowerTextWatcher(mDurationValue,mDurationNumber);

        mTargetLine = (LinearLayout) findViewById(R.id.wse_target);
        mTargetSpin = (Spinner) findViewById(R.id.wse_target_type);
        mTargetType = (TextView) findViewById(R.id.wse_target_type_text);
        mTargetZoneSpin = (Spinner) findViewById(R.id.wse_target_zone);

        mCustomLine = (LinearLayout) findViewById(R.id.wse_custom);
        mCustomLowValue = (EditText) findViewById(R.id.wse_target_value_low);
        mCustomLowUnits = (TextView) findViewById(R.id.wse_target_low_units);
        mCustomTo = (TextView) findViewById(R.id.wse_target_to);
        mCustomHiValue = (EditText) findViewById(R.id.wse_target_value_hi);
        mCustomHiUnits = (TextView) findViewById(R.id.wse_target_hi_units);

        mCustomLowNumber = new Number[1];
        mCustomHiNumber = new Number[1];
        mCustomLowNumber[0] = Integer.valueOf(0);
        mCustomHiNumber[0] = Integer.valueOf(0);
        mCustomLowHrWatcher = new HrTextWatcher(mCustomLowValue,mCustomLowNumber);
        mCustomHiHrWatcher = new HrTextWatcher(mCustomHiValue,mCustomHiNumber);
        mCustomLowPowerWatcher = new PowerTextWatcher(mCustomLowValue,mCustomLowNumber);
        mCustomHiPowerWatcher = new PowerTextWatcher(mCustomHiValue,mCustomHiNumber);
        mCustomLowSpeedWatcher = new SpeedTextWatcher(mCustomLowValue,mCustomLowNumber);
        mCustomHiSpeedWatcher = new SpeedTextWatcher(mCustomHiValue,mCustomHiNumber);
        mCustomLowPaceWatcher = new PaceTextWatcher(mCustomLowValue,mCustomLowNumber);
        mCustomHiPaceWatcher = new PaceTextWatcher(mCustomHiValue,mCustomHiNumber);
        mCustomLowCadenceWatcher = new CadenceTextWatcher(mCustomLowValue,mCustomLowNumber);
        mCustomHiCadenceWatcher = new CadenceTextWatcher(mCustomHiValue,mCustomHiNumber);
        // The grade watcher shares the low field and low holder with the other low-side watchers.
        mCustomGradeWatcher = new GradeTextWatcher(mCustomLowValue,mCustomLowNumber);

        mRepeatFrom = (TextView) findViewById(R.id.wse_repeat_from_value);
        mRepeatChange =  (Button) findViewById(R.id.wse_repeat_from_change);
        // This button and the automatic pick further down both launch WorkoutEditor with request
        // code 0, and both results come back through onActivityResult.
        mRepeatChange.setOnClickListener( m_repeat_change_listener );

        mRepeatSpin = (Spinner) findViewById(R.id.wse_repeat_type);
        mRepeatLine = (LinearLayout) findViewById(R.id.wse_repeat);
        mRepeatType = (TextView) findViewById(R.id.wse_repeat_type_text);
        mRepeatValue = (EditText) findViewById(R.id.wse_repeat_value);
        mRepeatUnits = (TextView) findViewById(R.id.wse_repeat_units);

        mRepeatNumber = new Number[1];
        mRepeatNumber[0] = Integer.valueOf(0);
        mRepeatTimeWatcher = new TimeTextWatcher(mRepeatValue,mRepeatNumber);
        mRepeatDistanceWatcher = new DistanceTextWatcher(mRepeatValue,mRepeatNumber);
        mRepeatCalloriesWatcher = new CalloriesTextWatcher(mRepeatValue,mRepeatNumber);
        mRepeatHrWatcher = new HrTextWatcher(mRepeatValue,mRepeatNumber);
        mRepeatPowerWatcher = new PowerTextWatcher(mRepeatValue,mRepeatNumber);
        mRepeatCountWatcher = new CountTextWatcher(mRepeatValue,mRepeatNumber);

        mOkBt = (Button) findViewById(R.id.wse_bt_ok);
        mOkBt.setOnClickListener( m_ok_bt_listener );

        // Adapters
        m_intensity_adapter = ArrayAdapter.createFromResource(this, R.array.wse_intensity_items, android.R.layout.simple_spinner_item);
        m_intensity_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mIntensitySpin.setAdapter(m_intensity_adapter);
        mIntensitySpin.setOnItemSelectedListener(m_intensity_listener);

        m_duration_adapter = ArrayAdapter.createFromResource(this, R.array.wse_duration_items, android.R.layout.simple_spinner_item);
        m_duration_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDurationSpin.setAdapter(m_duration_adapter);
        // Listener
        mDurationSpin.setOnItemSelectedListener(m_duration_listener);

        m_target_adapter = ArrayAdapter.createFromResource(this, R.array.wse_target_items, android.R.layout.simple_spinner_item);
        m_target_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTargetSpin.setAdapter(m_target_adapter);
        // Listener
        mTargetSpin.setOnItemSelectedListener(m_target_listener);

        m_zone7_adapter = ArrayAdapter.createFromResource(this, R.array.wse_target_items_7, android.R.layout.simple_spinner_item);
        m_zone7_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTargetZoneSpin.setAdapter(m_zone7_adapter);
        // Listener
        mTargetZoneSpin.setOnItemSelectedListener(m_target_zone_listener);

        m_repeat_adapter = ArrayAdapter.createFromResource(this, R.array.wse_repeat_items, android.R.layout.simple_spinner_item);
        m_repeat_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRepeatSpin.setAdapter(m_repeat_adapter);
        // Listener
        mRepeatSpin.setOnItemSelectedListener(m_repeat_listener);

        // REPEAT decides which frame is shown; the step itself comes from the shared Workout by
        // index.
        Intent intent = getIntent();
        mIndex = intent.getIntExtra("INDEX", 0);
        mRepeat = intent.getBooleanExtra("REPEAT", false);
        mStep = Workout.getWorkout().getStep(mIndex);
        mIsTrainer = Workout.getWorkout().isFecMode();
        mCanDoNext = intent.getBooleanExtra("CAN_DO_NEXT", false);
        mCanDoPrevious = intent.getBooleanExtra("CAN_DO_PREVIOUS", false);

        // A repeat step without a start step asks for one straight away
        try {
            // A duration step below 0 marks a repeat with no start step yet; LAST_INDEX passes
            // this step's message index to the picker.
            if (mRepeat && (mStep.mMesg.getDurationStep() < 0)) {
                intent = new Intent().setClass(StepEditor.this, WorkoutEditor.class);
                intent.setAction(Intent.ACTION_PICK);
                intent.putExtra("LAST_INDEX", mStep.mMesg.getMessageIndex());
                startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
            // Any exception in this block is logged and reported through AnaliticsWrapper, and
            // onCreate still returns normally.
            Logger.error("StepEditor onCreate() problems", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "StepEditor", "onCreate", null);
        }
    }

    /**
     * Tapping either speed unit label flips the app-wide pace/speed setting and rebuilds the form.
     * saveViews must run before initViews: it writes the current holders into the step, and
     * initViews then re-reads the step and shows the same speed in the new format.
     */
    protected View.OnClickListener mSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IpBikeApplication.clickFeedback(view);
            if (IpBikeApplication.isPaceNotSpeed()) {
                IpBikeApplication.setPaceNotSpeed(false);
                mApp.talkingToast(R.string.speed_mode, true);
            }
            else {
                IpBikeApplication.setPaceNotSpeed(true);
                mApp.talkingToast(R.string.pace_mode, true);
            }
            saveViews();
            initViews();
        }
    };

    /**
     * The spinner position is used as an Intensity ordinal, so wse_intensity_items must list its
     * entries in the enum's declaration order.
     */
    private AdapterView.OnItemSelectedListener m_intensity_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (!mInitActive) {
                Logger.trace("Intensity selected :{}", pos);
                Intensity new_intensity = Intensity.values()[pos];
                // Only a real change rebuilds the form; a callback for the position already stored
                // does nothing, which keeps initViews' own setSelection from starting another
                // rebuild.
                if (new_intensity != mStep.getIntensity()) {
                    mStep.setIntensity(new_intensity);
                    saveViews();
                    initViews();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * The type is set on the step first; then saveViews stores the name, notes and holders, and
     * initViews rebuilds the rows, filters and watchers for the new type.
     */
    private AdapterView.OnItemSelectedListener m_duration_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (!mInitActive) {
                WktStepDuration new_type = durationSpinToType(pos);
                Logger.trace("Duration selected :{} type :{}", pos, new_type);
                if (mStep.getDurationType() != new_type) {
                    mStep.setDurationType(new_type);
                    saveViews();
                    initViews();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * Repeat kinds are also WktStepDuration values, so this listener writes the same duration type
     * field as the duration spinner, mapped through repeatSpinToType.
     */
    private AdapterView.OnItemSelectedListener m_repeat_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (!mInitActive) {
                WktStepDuration new_type = repeatSpinToType(pos);
                Logger.trace("Repeat selected  :{} type :{}", pos, new_type);
                if (mStep.getDurationType() != new_type) {
                    mStep.setDurationType(new_type);
                    saveViews();
                    initViews();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    private AdapterView.OnItemSelectedListener m_target_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (!mInitActive) {
                WktStepTarget new_type = targetSpinToType(pos);
                Logger.trace("Target selected :{} type :{}", pos, new_type);
                if (new_type != mStep.getTargetType()) {
                    mStep.setTargetType(new_type);
                    saveViews();
                    initViews();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * The zone spinner position is the zone number, with 0 meaning a custom range; initViews shows
     * the low/high line only for zone 0. Only HR and power targets use this spinner.
     */
    private AdapterView.OnItemSelectedListener m_target_zone_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (!mInitActive) {
                WktStepTarget new_type = mStep.getTargetType();
                Logger.trace("m_target_zone_listener :{} pos :{}", new_type.toString(), pos);
                switch (new_type) {
                    case HEART_RATE:
                        if (pos != mStep.getTargetHrZone()) {
                            mStep.setTargetHrZone((long) pos);
                            saveViews();
                            initViews();
                        }
                        break;

                    case POWER:
                        if (pos != mStep.getTargetPowerZone()) {
                            mStep.setTargetPowerZone((long) pos);
                            saveViews();
                            initViews();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * Finishing leads to onPause, which calls saveViews, so no save is needed here.
     */
    private View.OnClickListener m_ok_bt_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IpBikeApplication.clickFeedback(view);
            StepEditor.this.finish();
        }
    };

    /**
     * Lets the user pick a different start step for a repeat; the picked index arrives in
     * onActivityResult. mCtxt comes from the base activity.
     */
    private View.OnClickListener m_repeat_change_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            IpBikeApplication.clickFeedback(view);

            Intent intent = new Intent().setClass(mCtxt, WorkoutEditor.class);
                intent.setAction(Intent.ACTION_PICK);
                intent.putExtra("LAST_INDEX", mStep.mMesg.getMessageIndex());
                StepEditor.this.mCtxt.startActivityForResult(intent, 0);
            }
        };

    /**
     * Stores the picked start step as the repeat's duration step. The index is the last path
     * segment of the returned Uri, so a Uri ending in "/4" sets step 4.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Stays 0 when the segment does not parse.
        int id_return = 0;
        if (resultCode != RESULT_CANCELED) {
            Logger.debug("StepEditor::onActivityResult data :{}", intent.getData());
            Uri uri = intent.getData();
            String value1 = uri.getLastPathSegment();
            try {
                // A non-numeric segment such as "4a" throws NumberFormatException and is only
                // logged.
                int item = Integer.valueOf(value1);
                id_return = item;
            } catch ( java.lang.NumberFormatException e ) {
                Logger.error("StepEditor::onActivityResult bad start id :{}",value1);
            }
        }
        else {
            Logger.trace("onActivityResult RESULT_CANCELED");
            if (mStep.getDurationStep() >= 0) {
                return;
            }
        }
        // A cancelled pick leaves an existing repeat start as it was. A new repeat (start -1) and
        // an unparsable id get step 0. onResume runs after this and calls initViews.
        mStep.mMesg.setDurationStep((long) id_return);
    }

    /**
     * Wraps a field for the watchers, which only ever call setError: a message marks the field,
     * and null clears the mark.
     */
    protected class DelegatedEditText {
        private EditText mEditText =  null;

        public DelegatedEditText(EditText editText) {
            mEditText = editText;
        }

        public void setError(CharSequence v) {
            // setError() can throw on some devices, so log it and carry on.
            try {
                mEditText.setError(v);
            } catch (Exception e) {
                Logger.error("setError failed for '{}'", v, e);
            }
        }
    }

    /**
     * Parses "m:ss" or plain seconds into total seconds: "1:30" gives 90, "90" gives 90, "1:75" is
     * refused because seconds must stay under 60, and an empty field fails parseInt with
     * bad_format. On any error element 0 keeps its last good value, which is what saveViews
     * stores.
     */
    protected class TimeTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public TimeTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);
            int seconds = 0;
            int minutes = 0;

            // split drops trailing empty pieces: "1:" yields one piece and means 1 second, ":"
            // alone yields none and stores 0, while ":30" yields an empty first piece that fails
            // to parse.
            String splits[] = value.split("[:,.;]");
            if (splits.length > 2) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            if (splits.length == 2) {
                try {
                    minutes = Integer.parseInt(splits[0]);
                } catch (java.lang.NumberFormatException e) {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
                try {
                    seconds = Integer.parseInt(splits[1]);
                } catch (java.lang.NumberFormatException e) {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
                if (seconds >= 60) {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
            }
            else {
                if (splits.length == 1) {
                    try {
                        seconds = Integer.parseInt(splits[0]);
                    } catch (java.lang.NumberFormatException e) {
                        mEditText.setError(getString(R.string.bad_format));
                        return ;
                    }
                }
            }
            // parseInt accepts a leading '-', so negatives are refused here; fields using the time
            // filter cannot receive '-' in the first place.
            if (seconds < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            if (minutes < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            // Example: minutes 2 and seconds 5 give 125.
            seconds += (minutes * 60);
            mValue[0] = Integer.valueOf(seconds);
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Accepts any non-negative decimal and stores it as a Float; the number is kept as typed, and
     * saveViews hands it to setDurationDistance or setRepeatDistance.
     */
    protected class DistanceTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public DistanceTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);

            float distance = 0;
            try {
                distance = Float.parseFloat(value);
            } catch (java.lang.NumberFormatException e) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }

            if (distance < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            mValue[0] = Float.valueOf(distance);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Whole, non-negative calories; "12.5" fails parseInt and shows bad_format.
     */
    protected class CalloriesTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public CalloriesTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);

            int calories = 0;
            try {
                calories = Integer.parseInt(value);
            } catch (java.lang.NumberFormatException e) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }

            if (calories < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            mValue[0] = Integer.valueOf(calories);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Encodes heart rate in one int: a value ending in '%' is kept as 0 to 100, and a plain value
     * is taken as bpm and stored plus 100. So "80%" stores 80 and "150" stores 250; initViews
     * passes stored values through getHrString and isHrTypeBpm to show them again.
     */
    protected class HrTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public HrTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);

            boolean percent = false;
            int hr = 0;
            if (value.endsWith("%")) {
                percent = true;
                // Only a trailing '%' is stripped; "%80" keeps its '%' and fails parseInt.
                value = value.substring(0, value.length()-1);
            }
            try {
                hr = Integer.parseInt(value);
            } catch (java.lang.NumberFormatException e) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }

            if (percent) {
                // The percent range is 0 to 100 inclusive; "101%" shows bad_format and leaves the
                // holder unchanged.
                if ((hr >= 0) && (hr <= 100)) {
                    mValue[0] = Integer.valueOf(hr);
                }
                else {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
            }
            else {
                if (hr < 0) {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
                // For bpm the value is stored first and then compared with the other side of a
                // custom range, so an out-of-order entry is kept and only marked: low 250 against
                // high 200 shows min_error. Percent entries skip this comparison.
                hr += 100;
                mValue[0] = Integer.valueOf(hr);

                if ((mValue == mCustomLowNumber) && (hr > mCustomHiNumber[0].intValue())) {
                    mEditText.setError(getString(R.string.min_error));
                    return ;
                }
                if ((mValue == mCustomHiNumber) && (hr < mCustomLowNumber[0].intValue())) {
                    mEditText.setError(getString(R.string.max_error));
                    return ;
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Uses the same encoding as heart rate with 1000 as the split: "75%" stores 75 (percent may go
     * up to 1000), and "250" watts stores 1250.
     */
    protected class PowerTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public PowerTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);

            int power = 0;
            boolean percent = false;
            if (value.endsWith("%")) {
                percent = true;
                value = value.substring(0, value.length()-1);
            }

            try {
                power = Integer.parseInt(value);
            } catch (java.lang.NumberFormatException e) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }

            if (percent) {
                if ((power >= 0) && (power <= 1000)) {
                    mValue[0] = Integer.valueOf(power);
                }
                else {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
            }
            else {
                if (power < 0) {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
                power += 1000;
                mValue[0] = Integer.valueOf(power);

                // Watts are stored before the order check, as with heart rate; in trainer mode the
                // high holder is TRAINER_MAX_POWER, so this check caps the single value.
                if ((mValue == mCustomLowNumber) && (power > mCustomHiNumber[0].intValue())) {
                    mEditText.setError(getString(R.string.min_error));
                    return ;
                }
                if ((mValue == mCustomHiNumber) && (power < mCustomLowNumber[0].intValue())) {
                    mEditText.setError(getString(R.string.max_error));
                    return ;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Parses a decimal speed, divides it by SpeedHelper.sToSpeedFactor and stores the Float; the
     * range check compares these converted values.
     */
    protected class SpeedTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public SpeedTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();

            float speed = 0;
            try {
                speed = Float.parseFloat(value);
            } catch (java.lang.NumberFormatException e) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }

            if (speed < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            speed /= SpeedHelper.sToSpeedFactor;
            mValue[0] = Float.valueOf(speed);

            if ((mValue == mCustomLowNumber) && (speed > mCustomHiNumber[0].floatValue())) {
                mEditText.setError(getString(R.string.min_error));
                return ;
            }
            if ((mValue == mCustomHiNumber) && (speed < mCustomLowNumber[0].floatValue())) {
                mEditText.setError(getString(R.string.max_error));
                return ;
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Reads a pace as "m:ss" or plain seconds, like TimeTextWatcher, and turns it into a speed:
     * 3600 divided by the seconds, then divided by SpeedHelper.sToSpeedFactor. Example: "4:00" is
     * 240 s, and 3600 / 240 = 15 before the factor.
     */
    protected class PaceTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public PaceTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);

            int seconds = 0;
            int minutes = 0;

            String splits[] = value.split("[:,.;]");
            if (splits.length > 2) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            if (splits.length == 2) {
                try {
                    minutes = Integer.parseInt(splits[0]);
                } catch (java.lang.NumberFormatException e) {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
                try {
                    seconds = Integer.parseInt(splits[1]);
                } catch (java.lang.NumberFormatException e) {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
                if (seconds >= 60) {
                    mEditText.setError(getString(R.string.bad_format));
                    return ;
                }
            }
            else {
                if (splits.length == 1) {
                    try {
                        seconds = Integer.parseInt(splits[0]);
                    } catch (java.lang.NumberFormatException e) {
                        mEditText.setError(getString(R.string.bad_format));
                        return ;
                    }
                }
            }
            if (seconds < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            if (minutes < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            seconds += (minutes * 60);
            // A zero time makes the division infinite; the seconds <= 0 test refuses it before
            // anything is stored.
            float speed = 3600.0f / seconds;
            if ((seconds <= 0) || (speed < 0)) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            speed /= SpeedHelper.sToSpeedFactor;
            mValue[0] = Float.valueOf(speed);

            // The order is checked on the converted speeds, not on the typed times.
            if ((mValue == mCustomLowNumber) && (speed > mCustomHiNumber[0].floatValue())) {
                mEditText.setError(getString(R.string.min_error));
                return ;
            }
            if ((mValue == mCustomHiNumber) && (speed < mCustomLowNumber[0].floatValue())) {
                mEditText.setError(getString(R.string.max_error));
                return ;
            }

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Whole, non-negative rpm, with the same low/high order check as the other range watchers.
     */
    protected class CadenceTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public CadenceTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);

            int cadence = 0;
            try {
                cadence = Integer.parseInt(value);
            } catch (java.lang.NumberFormatException e) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }

            if (cadence < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            mValue[0] = Integer.valueOf(cadence);


            if ((mValue == mCustomLowNumber) && (cadence > mCustomHiNumber[0].intValue())) {
                mEditText.setError(getString(R.string.min_error));
                return ;
            }
            if ((mValue == mCustomHiNumber) && (cadence < mCustomLowNumber[0].intValue())) {
                mEditText.setError(getString(R.string.max_error));
                return ;
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Signed whole grade, refused below -TRAINER_MAX_GRADE; the upper limit comes from the high
     * holder, which initViews sets to TRAINER_MAX_GRADE. Only the low field and the low holder are
     * wired to it.
     */
    protected class GradeTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public GradeTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);

            int grade = 0;
            try {
                grade = Integer.parseInt(value);
            } catch (java.lang.NumberFormatException e) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }

            if (grade < (-TRAINER_MAX_GRADE)) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            mValue[0] = Integer.valueOf(grade);

            if ((mValue == mCustomLowNumber) && (grade > mCustomHiNumber[0].intValue())) {
                mEditText.setError(getString(R.string.min_error));
                return ;
            }
            if ((mValue == mCustomHiNumber) && (grade < mCustomLowNumber[0].intValue())) {
                mEditText.setError(getString(R.string.max_error));
                return ;
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Whole, non-negative repeat count for REPEAT_UNTIL_STEPS_CMPLT; 0 is accepted.
     */
    protected class CountTextWatcher implements TextWatcher  {
        private Number[] mValue = null;
        private DelegatedEditText mEditText;

        public CountTextWatcher(EditText editText, Number[] value) {
            mEditText = new DelegatedEditText(editText);
            mValue = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);

            int count = 0;
            try {
                count = Integer.parseInt(value);
            } catch (java.lang.NumberFormatException e) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }

            if (count < 0) {
                mEditText.setError(getString(R.string.bad_format));
                return ;
            }
            mValue[0] = Integer.valueOf(count);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Fills the form from mStep and rewires the value fields for the current duration and target
     * types. It runs from onResume and after each saveViews triggered by a spinner or the speed
     * toggle. Watchers are detached before any setText, because setText fires attached
     * TextWatchers and would push the loaded text back through a parser into the holders.
     */
    private void initViews() {

        // Nothing is shown without a step.
        if (mStep == null) return;

        mInitActive = true;
        Logger.trace("StepEditor initViews()");

        Resources resources = getResources();

        String text = mStep.getWktStepName();
        mNameView.setText(text);
        text = mStep.getNotes();
        mNotesView.setText(text);

        Intensity intensity = mStep.getIntensity();
        // The count check keeps an Intensity ordinal beyond the spinner's items from being
        // selected.
        if ((mIntensitySpin.getSelectedItemPosition() != intensity.ordinal()) && (intensity.ordinal() < mIntensitySpin.getCount())){
            mIntensitySpin.setSelection(intensity.ordinal(), true); // scroll
        }

        WktStepDuration type = mStep.getDurationType();

        boolean repeat_spin = false;
        boolean duration_spin = false;
        boolean duration_line = false;

        // Step is in two parts as it can be a repeater instead
        // Remove listeners

        mDurationValue.removeTextChangedListener(mDurationTimeWatcher);
        mDurationValue.removeTextChangedListener(mDurationDistanceWatcher);
        mDurationValue.removeTextChangedListener(mDurationCalloriesWatcher);
        mDurationValue.removeTextChangedListener(mDurationHrWatcher);
        mDurationValue.removeTextChangedListener(mDurationPowerWatcher);
        // Each field goes back to the neutral filter and plain text input; the cases below set
        // only what their type needs.
        mDurationValue.setFilters(mEmptyFilterArray);
        mDurationValue.setInputType(InputType.TYPE_CLASS_TEXT);

        mRepeatValue.removeTextChangedListener(mRepeatTimeWatcher);
        mRepeatValue.removeTextChangedListener(mRepeatDistanceWatcher);
        mRepeatValue.removeTextChangedListener(mRepeatCalloriesWatcher);
        mRepeatValue.removeTextChangedListener(mRepeatHrWatcher);
        mRepeatValue.removeTextChangedListener(mRepeatPowerWatcher);
        mRepeatValue.removeTextChangedListener(mRepeatCountWatcher);
        mRepeatValue.setFilters(mEmptyFilterArray);
        mRepeatValue.setInputType(InputType.TYPE_CLASS_TEXT);

        Logger.trace("initViews duration Type :{}", type.name());

        int val = 0;

        // Each case seeds the holder from the step, shows the text, then attaches its watcher, so
        // the initial setText is not parsed. Duration cases set duration_spin, and repeat cases
        // set repeat_spin instead.
        switch (type) {
            case TIME:
                repeat_spin = false;
                duration_spin = true;
                duration_line = true;

                val = mStep.getDurationTime();
                mDurationNumber[0] = Integer.valueOf(val);
                mDurationValue.setText(mStep.getTimeString(val));
                mDurationUnits.setText(mStep.getTimeUnits(val));

                // Setup to listen for time.
                mDurationValue.addTextChangedListener(mDurationTimeWatcher);
                mDurationValue.setFilters(mTimeFilterArray);
                break;
            case DISTANCE:
                val = mStep.getDurationDistance();
                mDurationNumber[0] = Integer.valueOf(val);
                mDurationValue.setText(mStep.getDistanceString(val));
                mDurationUnits.setText(mStep.getDistanceUnits(val));
                repeat_spin = false;
                duration_spin = true;
                duration_line = true;
                // Decimal input matches the distance watcher, which parses a float.
                mDurationValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                mDurationValue.addTextChangedListener(mDurationDistanceWatcher);
                break;
            case CALORIES:
                val = mStep.getDurationCalories();
                mDurationNumber[0] = Integer.valueOf(val);
                mDurationValue.setText("" + val);
                mDurationValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                mDurationValue.addTextChangedListener(mDurationCalloriesWatcher);
                repeat_spin = false;
                duration_spin = true;
                duration_line = true;
                mDurationUnits.setText("cal");

                break;

            case HR_GREATER_THAN:
                val = mStep.getDurationHr();
                mDurationNumber[0] = Integer.valueOf(val);
                // The '%' suffix is added back for percent values so the HR watcher reads the same
                // form it accepts.
                mDurationValue.setText("" + mStep.getHrString(val) + (mStep.isHrTypeBpm(val) ? "" : "%"));
                mDurationValue.addTextChangedListener(mDurationHrWatcher);
                mDurationValue.setFilters(mPercentFilterArray);
                repeat_spin = false;
                duration_spin = true;
                duration_line = true;
                mDurationUnits.setText("bpm");
                break;
            case HR_LESS_THAN:
                val = mStep.getDurationHr();
                mDurationNumber[0] = Integer.valueOf(val);
                mDurationValue.setText("" + mStep.getHrString(val) + (mStep.isHrTypeBpm(val) ? "" : "%"));
                mDurationValue.addTextChangedListener(mDurationHrWatcher);
                mDurationValue.setFilters(mPercentFilterArray);
                repeat_spin = false;
                duration_spin = true;
                duration_line = true;
                mDurationUnits.setText("bpm");
                break;
            case POWER_GREATER_THAN:
                val = mStep.getDurationPower();
                mDurationNumber[0] = Integer.valueOf(val);
                mDurationValue.setText("" + mStep.getPowerString(val) + (mStep.isPowerTypeWatts(val) ? "" : "%"));
                mDurationValue.addTextChangedListener(mDurationPowerWatcher);
                mDurationValue.setFilters(mPercentFilterArray);
                repeat_spin = false;
                duration_spin = true;
                duration_line = true;
                mDurationUnits.setText("Watts");
                break;
            case POWER_LESS_THAN:
                val = mStep.getDurationPower();
                mDurationNumber[0] = Integer.valueOf(val);
                mDurationValue.setText("" + mStep.getPowerString(val) + (mStep.isPowerTypeWatts(val) ? "" : "%"));
                mDurationValue.addTextChangedListener(mDurationPowerWatcher);
                mDurationValue.setFilters(mPercentFilterArray);
                repeat_spin = false;
                duration_spin = true;
                duration_line = true;
                mDurationUnits.setText("Watts");
                break;
            default:
                // Open step: the duration spinner is shown but the value line is not
                repeat_spin = false;
                duration_spin = true;
                duration_line = false;
                mDurationValue.setText("");
                mDurationUnits.setText("");
                break;
                // this is a Repeat step so flag repeat_spin
            case REPEAT_UNTIL_TIME:
                // Repeat cases fill the repeat row and its holder; the duration holder keeps
                // whatever it last had, and saveViews does not read it for these types.
                val = mStep.getRepeatTime();
                mRepeatNumber[0] = Integer.valueOf(val);
                repeat_spin = true;
                mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till));
                mRepeatValue.setText(mStep.getTimeString(val));
                mRepeatUnits.setText(mStep.getTimeUnits(val));
                mRepeatValue.addTextChangedListener(mRepeatTimeWatcher);
                mRepeatValue.setFilters(mTimeFilterArray);
                break;
            case REPEAT_UNTIL_DISTANCE:
                val = mStep.getRepeatDistance();
                mRepeatNumber[0] = Integer.valueOf(val);
                repeat_spin = true;
                mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till));
                mRepeatValue.setText(mStep.getDistanceString(val));
                mRepeatUnits.setText(mStep.getDistanceUnits(val));
                mRepeatValue.addTextChangedListener(mRepeatDistanceWatcher);
                mRepeatValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            // A count has no units and takes whole numbers only.
            case REPEAT_UNTIL_STEPS_CMPLT:
                val = mStep.getRepeatSteps();
                mRepeatNumber[0] = Integer.valueOf(val);
                repeat_spin = true;
                mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_count));
                mRepeatValue.setText("" + val);
                mRepeatValue.addTextChangedListener(mRepeatCountWatcher);
                mRepeatValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                mRepeatUnits.setText("");
                break;
            case REPEAT_UNTIL_HR_GREATER_THAN:
                val = mStep.getRepeatHr();
                mRepeatNumber[0] = Integer.valueOf(val);
                repeat_spin = true;
                mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till_hr));
                mRepeatValue.setText("" + mStep.getHrString(val) + (mStep.isHrTypeBpm(val) ? "" : "%"));
                mRepeatUnits.setText("bpm");
                mRepeatValue.addTextChangedListener(mRepeatHrWatcher);
                mRepeatValue.setFilters(mPercentFilterArray);
                break;
            case REPEAT_UNTIL_HR_LESS_THAN:
                val = mStep.getRepeatHr();
                mRepeatNumber[0] = Integer.valueOf(val);
                repeat_spin = true;
                mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till_hr));
                mRepeatValue.setText("" + mStep.getHrString(val) + (mStep.isHrTypeBpm(val) ? "" : "%"));
                mRepeatUnits.setText("bpm");
                mRepeatValue.addTextChangedListener(mRepeatHrWatcher);
                mRepeatValue.setFilters(mPercentFilterArray);
                break;
            case REPEAT_UNTIL_CALORIES:
                val = mStep.getRepeatCalories();
                mRepeatNumber[0] = Integer.valueOf(val);
                repeat_spin = true;
                mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till));
                mRepeatValue.setText("" + val);
                mRepeatUnits.setText("cal");
                mRepeatValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                mRepeatValue.addTextChangedListener(mRepeatCalloriesWatcher);
                break;
            case REPEAT_UNTIL_POWER_GREATER_THAN:
                val = mStep.getRepeatPower();
                mRepeatNumber[0] = Integer.valueOf(val);
                repeat_spin = true;
                mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till_power));
                mRepeatValue.setText("" + mStep.getPowerString(val) + (mStep.isPowerTypeWatts(val) ? "" : "%"));
                mRepeatUnits.setText("Watts");
                mRepeatValue.addTextChangedListener(mRepeatPowerWatcher);
                mRepeatValue.setFilters(mPercentFilterArray);
                break;
            case REPEAT_UNTIL_POWER_LESS_THAN:
                val = mStep.getRepeatPower();
                mRepeatNumber[0] = Integer.valueOf(val);
                repeat_spin = true;
                mRepeatType.setText(mCtxt.getString(R.string.wse_repeat_till_power));
                mRepeatValue.setText("" + mStep.getPowerString(val) + (mStep.isPowerTypeWatts(val) ? "" : "%"));
                mRepeatUnits.setText("Watts");
                mRepeatValue.addTextChangedListener(mRepeatPowerWatcher);
                mRepeatValue.setFilters(mPercentFilterArray);
                break;
        }

        // durationTypeToSpin indexes wse_duration_items, so that array, the spinner and the
        // mapping must share one order; the text label shows the same item as the spinner.
        if (duration_spin) {
            int pos = durationTypeToSpin(type);
            String[] duration_types = resources.getStringArray(R.array.wse_duration_items);
            mDurationType.setText(duration_types[pos]);
            if (pos != mDurationSpin.getSelectedItemPosition()) {
                mDurationSpin.setSelection(pos); // scroll
            }
        }
        if (repeat_spin) {
            int pos = repeatTypeToSpin(type);
            String[] repeat_types = resources.getStringArray(R.array.wse_repeat_items);
            mRepeatType.setText(repeat_types[pos]);
            if (pos != mRepeatSpin.getSelectedItemPosition()) {
                mRepeatSpin.setSelection(pos); // scroll
            }

            // repeat from
            int from = mStep.getDurationStep();
            String text_from = "" + from;
            if ((from >= 0 ) && (from < Workout.getWorkout().mSteps.size())) {
                WorkoutStep repeat_step = Workout.getWorkout().getStep(mStep.getDurationStep());
                String name = repeat_step.getWktStepName();
                if (name != null) {
                    text_from += ". " + name;
                }
            }
            mRepeatFrom.setText(text_from);

        }


        WktStepTarget ttype = mStep.getTargetType();
        boolean target_line = false;
        boolean custom_line = false;
        boolean custom_hi = true;

        // The length check keeps a mapped position beyond the string array from being used as an
        // index.
        int pos = targetTypeToSpin(ttype);
        String[] target_types = resources.getStringArray(R.array.wse_target_items);
        if (pos < target_types.length) {
            mTargetType.setText(target_types[pos]);
            if (pos != mTargetSpin.getSelectedItemPosition()) {
                mTargetSpin.setSelection(pos); // scroll
            }
        }

        // Reset Listeners target watchers
        mCustomLowValue.removeTextChangedListener(mCustomLowPowerWatcher);
        mCustomLowValue.removeTextChangedListener(mCustomLowHrWatcher);
        mCustomLowValue.removeTextChangedListener(mCustomLowSpeedWatcher);
        mCustomLowValue.removeTextChangedListener(mCustomLowPaceWatcher);
        mCustomLowValue.removeTextChangedListener(mCustomLowCadenceWatcher);
        mCustomLowValue.removeTextChangedListener(mCustomGradeWatcher);
        mCustomHiValue.removeTextChangedListener(mCustomHiPowerWatcher);
        mCustomHiValue.removeTextChangedListener(mCustomHiHrWatcher);
        mCustomHiValue.removeTextChangedListener(mCustomHiSpeedWatcher);
        mCustomHiValue.removeTextChangedListener(mCustomHiPaceWatcher);
        mCustomHiValue.removeTextChangedListener(mCustomHiCadenceWatcher);

        // Custom fields are reset to the neutral filter and plain text input, as the duration and
        // repeat fields were.
        mCustomLowValue.setFilters(mEmptyFilterArray);
        mCustomHiValue.setFilters(mEmptyFilterArray);
        mCustomLowValue.setInputType(InputType.TYPE_CLASS_TEXT);
        mCustomHiValue.setInputType(InputType.TYPE_CLASS_TEXT);

        // Only the SPEED case makes the unit labels clickable, so the pace/speed toggle is cleared
        // for every other type.
        mCustomLowUnits.setOnClickListener(null);
        mCustomHiUnits.setOnClickListener(null);

        // Zone 0 of HR or power means a custom range and fills the low/high line; any other zone
        // only shows the zone spinner. target_line is set only for HR and power.
        switch (ttype) {
            case HEART_RATE:
                int zone = mStep.getTargetHrZone();
                if (mTargetZoneSpin.getSelectedItemPosition() != zone) {
                    // A stored zone beyond the spinner's items is clamped to the last item and
                    // written back to the step: with n items, zone n or more becomes n - 1. The
                    // clamp runs only when the spinner is not already on the stored zone.
                    if (zone >= m_zone7_adapter.getCount()) {
                        zone = m_zone7_adapter.getCount() - 1;
                        mStep.setTargetHrZone((long) zone);
                    }
                    mTargetZoneSpin.setSelection(zone, true); // scroll
                }
                target_line = true;
                if (zone == 0) {
                    custom_line = true;
                    mTargetType.setText(R.string.wse_hr_range);
                    int low = mStep.getCustomTargetHeartRateLow();
                    int hi = mStep.getCustomTargetHeartRateHigh();
                    mCustomLowNumber[0] = Integer.valueOf(low);
                    mCustomHiNumber[0] = Integer.valueOf(hi);
                    mCustomLowValue.setText("" + mStep.getHrString(low) + (mStep.isHrTypeBpm(low) ? "" : "%"));
                    mCustomHiValue.setText("" + mStep.getHrString(hi) + (mStep.isHrTypeBpm(hi) ? "" : "%"));
                    mCustomLowUnits.setText("bpm");
                    mCustomHiUnits.setText("bpm");
                    mCustomLowValue.addTextChangedListener(mCustomLowHrWatcher);
                    mCustomHiValue.addTextChangedListener(mCustomHiHrWatcher);
                    mCustomLowValue.setFilters(mPercentFilterArray);
                    mCustomHiValue.setFilters(mPercentFilterArray);
                } else {
                    mTargetType.setText(R.string.wse_hr_zone);
                }
                break;
            case POWER:
                zone = mStep.getTargetPowerZone();
                if (mTargetZoneSpin.getSelectedItemPosition() != zone) {
                    if (zone >= m_zone7_adapter.getCount()) {
                        zone = m_zone7_adapter.getCount() - 1;
                        mStep.setTargetPowerZone((long) zone);
                    }
                    mTargetZoneSpin.setSelection(zone, true); // scroll
                }
                target_line = true;
                if (zone == 0) {
                    custom_line = true;
                    mTargetType.setText(R.string.wse_power_range);
                    // A trainer takes one power value: the high field is hidden, the high holder
                    // is fixed at TRAINER_MAX_POWER as the ceiling for the low watcher's order
                    // check, and saveViews writes the low value to both ends.
                    if (mIsTrainer) {
                        int power = mStep.getCustomTargetPowerLow();
                        mCustomLowNumber[0] = Integer.valueOf(power);
                        mCustomHiNumber[0] = Integer.valueOf(TRAINER_MAX_POWER);
                        mCustomLowValue.setText("" + mStep.getPowerString(power) + (mStep.isPowerTypeWatts(power) ? "" : "%"));
                        mCustomHiValue.setText("" + mStep.getPowerString(TRAINER_MAX_POWER) + (mStep.isPowerTypeWatts(TRAINER_MAX_POWER) ? "" : "%"));
                        mCustomLowUnits.setText("W");
                        mCustomHiUnits.setText("W");
                        mCustomLowValue.addTextChangedListener(mCustomLowPowerWatcher);
                        mCustomHiValue.addTextChangedListener(mCustomHiPowerWatcher);
                        mCustomLowValue.setFilters(mPercentFilterArray);
                        mCustomHiValue.setFilters(mPercentFilterArray);
                        custom_hi = false;
                    } else {
                        int low = mStep.getCustomTargetPowerLow();
                        int hi = mStep.getCustomTargetPowerHigh();
                        mCustomLowNumber[0] = Integer.valueOf(low);
                        mCustomHiNumber[0] = Integer.valueOf(hi);
                        mCustomLowValue.setText("" + mStep.getPowerString(low) + (mStep.isPowerTypeWatts(low) ? "" : "%"));
                        mCustomHiValue.setText("" + mStep.getPowerString(hi) + (mStep.isPowerTypeWatts(hi) ? "" : "%"));
                        mCustomLowUnits.setText("W");
                        mCustomHiUnits.setText("W");
                        mCustomLowValue.addTextChangedListener(mCustomLowPowerWatcher);
                        mCustomHiValue.addTextChangedListener(mCustomHiPowerWatcher);
                        mCustomLowValue.setFilters(mPercentFilterArray);
                        mCustomHiValue.setFilters(mPercentFilterArray);
                    }
                } else {
                    mTargetType.setText(R.string.wse_power_zone);
                }
                break;
            case CADENCE:
                custom_line = true;
                mTargetType.setText(R.string.wse_cadence_range);
                int low = (int)mStep.getCustomTargetCadenceLow();
                int hi = (int)mStep.getCustomTargetCadenceHigh();
                mCustomLowNumber[0] = Integer.valueOf(low);
                mCustomHiNumber[0] = Integer.valueOf(hi);
                mCustomLowValue.setText("" + low);
                mCustomHiValue.setText("" + hi);
                mCustomLowUnits.setText("rpm");
                mCustomHiUnits.setText("rpm");
                mCustomLowValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                mCustomHiValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                mCustomLowValue.addTextChangedListener(mCustomLowCadenceWatcher);
                mCustomHiValue.addTextChangedListener(mCustomHiCadenceWatcher);
                break;
            case GRADE:
                // Grade is editable only for a trainer; otherwise no target row is shown and
                // saveViews leaves the stored grade alone.
                if ( mIsTrainer ) {
                    custom_line = true;
                    mTargetType.setText(R.string.wse_power_range);
                    int grade = mStep.getTargetGrade();
                    mCustomLowNumber[0] = Integer.valueOf(grade);
                    mCustomHiNumber[0] = Integer.valueOf(TRAINER_MAX_GRADE);
                    mCustomLowValue.setText("" + grade);
                    mCustomLowUnits.setText("%");
                    // Signed input lets negative grades be typed; the grade field gets no
                    // character filter.
                    mCustomLowValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    mCustomLowValue.addTextChangedListener(mCustomGradeWatcher);
                    custom_hi = false;
                    Logger.trace("Grade curent :{}", grade);
                }
                break;
            case SPEED:
                custom_line = true;
                mTargetType.setText(R.string.wse_speed_range);
                float lowf = mStep.getCustomTargetSpeedLow();
                float hif = mStep.getCustomTargetSpeedHigh();
                mCustomLowNumber[0] = Float.valueOf(lowf);
                mCustomHiNumber[0] = Float.valueOf(hif);
                // getPaceSpeedString formats the stored speeds in the current pace/speed mode,
                // which matches the watcher attached below.
                mCustomLowValue.setText("" + mStep.getPaceSpeedString(lowf));
                mCustomHiValue.setText("" + mStep.getPaceSpeedString(hif));
                mCustomLowUnits.setText(IpBikeApplication.getSpeedPaceUnitsString());
                mCustomHiUnits.setText(IpBikeApplication.getSpeedPaceUnitsString());
                // The app-wide pace setting decides the format: pace fields take "m:ss" text
                // through the time filter, while speed fields take decimals.
                if (IpBikeApplication.isPaceNotSpeed()) {
                    mCustomLowValue.setFilters(mTimeFilterArray);
                    mCustomHiValue.setFilters(mTimeFilterArray);
                    mCustomLowValue.addTextChangedListener(mCustomLowPaceWatcher);
                    mCustomHiValue.addTextChangedListener(mCustomHiPaceWatcher);
                }
                else {
                    mCustomLowValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    mCustomHiValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    mCustomLowValue.addTextChangedListener(mCustomLowSpeedWatcher);
                    mCustomHiValue.addTextChangedListener(mCustomHiSpeedWatcher);
                }
                mCustomLowUnits.setOnClickListener(mSpeedClickListener);
                mCustomHiUnits.setOnClickListener(mSpeedClickListener);
                break;
            default:
                break;
        }

        // Show or hide step and repeat according to repeat flag
        mStepFrame.setVisibility((!mRepeat ? View.VISIBLE : View.GONE));
        mRepeatFrame.setVisibility(( mRepeat ? View.VISIBLE : View.GONE));

        // The duration value line needs both flags; an open step shows the spinner without the
        // line.
        if ((duration_spin) && duration_line) {
            mDurationLine.setVisibility(View.VISIBLE);
        } else {
            mDurationLine.setVisibility(View.GONE);
        }

        mTargetLine.setVisibility((target_line ? View.VISIBLE : View.GONE));

        mCustomLine.setVisibility((custom_line ? View.VISIBLE : View.GONE));
        // The high value, its units and the "to" label are hidden together for the single-value
        // trainer power and grade entries.
        mCustomHiValue.setVisibility((custom_hi ? View.VISIBLE : View.GONE));
        mCustomHiUnits.setVisibility((custom_hi ? View.VISIBLE : View.GONE));
        mCustomTo.setVisibility((custom_hi ? View.VISIBLE : View.GONE));

        // Cleared last so that spinner callbacks count as user changes again.
        mInitActive = false;
    }

    /**
     * Saving on every pause covers finishing, leaving for the start-step picker and going to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveViews();
    }

    /**
     * Copies the name, the notes, the holder for the current duration or repeat type and the
     * holders for the target type into mStep. Holders are read instead of the fields' text, so a
     * field showing a format error saves the last value its watcher accepted. OPEN duration, OPEN
     * target and a non-trainer grade write nothing beyond the name and notes.
     */
    private void saveViews() {
        Logger.trace("StepEditor saveViews()");

        String text = mNameView.getText().toString();
        mStep.setWktStepName(text);
        text = mNotesView.getText().toString();
        mStep.setNotes(text);

        WktStepDuration duration_type = mStep.getDurationType();
        switch (duration_type) {
            case TIME:
                // TIME and DISTANCE setters take floats, so either an Integer holder seeded by
                // initViews or a Float holder written by the distance watcher works.
                mStep.setDurationTime(mDurationNumber[0].floatValue());
                break;
            case DISTANCE:
                mStep.setDurationDistance(mDurationNumber[0].floatValue());
                break;
            case CALORIES:
                mStep.setDurationCalories(mDurationNumber[0].longValue());
                break;
            case HR_GREATER_THAN:
                mStep.setDurationHr(mDurationNumber[0].longValue());
                break;
            case HR_LESS_THAN:
                mStep.setDurationHr(mDurationNumber[0].longValue());
                break;
            case POWER_GREATER_THAN:
                mStep.setDurationPower(mDurationNumber[0].longValue());
                break;
            case POWER_LESS_THAN:
                mStep.setDurationPower(mDurationNumber[0].longValue());
                break;
            case REPEAT_UNTIL_STEPS_CMPLT:
                mStep.setRepeatSteps(mRepeatNumber[0].longValue());
                break;
            case REPEAT_UNTIL_TIME:
                mStep.setRepeatTime(mRepeatNumber[0].floatValue());
                break;
            case REPEAT_UNTIL_DISTANCE:
                mStep.setRepeatDistance(mRepeatNumber[0].floatValue());
                break;
            case REPEAT_UNTIL_CALORIES:
                mStep.setRepeatCalories(mRepeatNumber[0].longValue());
                break;
            case REPEAT_UNTIL_HR_GREATER_THAN:
            case REPEAT_UNTIL_HR_LESS_THAN:
                mStep.setRepeatHr(mRepeatNumber[0].longValue());
                break;
            case REPEAT_UNTIL_POWER_GREATER_THAN:
            case REPEAT_UNTIL_POWER_LESS_THAN:
                mStep.setRepeatPower(mRepeatNumber[0].longValue());
                break;
        }

        WktStepTarget target_type = mStep.getTargetType();
        switch (target_type) {
            case GRADE:
                if ( mIsTrainer ) {
                    // Grade is read from the low holder, where the grade watcher writes.
                    mStep.setTargetGrade(mCustomLowNumber[0].longValue());
                }
                break;
            case HEART_RATE:
                // Custom HR and power bounds are saved only for zone 0, so a numbered zone leaves
                // the stored custom bounds untouched.
                if (mStep.getTargetHrZone() == 0) {
                    mStep.setCustomTargetHeartRateLow(mCustomLowNumber[0].longValue());
                    mStep.setCustomTargetHeartRateHigh(mCustomHiNumber[0].longValue());
                }
                break;
            case POWER:
                if (mStep.getTargetPowerZone() == 0) {
                    // Trainer mode writes the single low value to both low and high.
                    if (mIsTrainer) {
                        mStep.setCustomTargetPowerLow(mCustomLowNumber[0].longValue());
                        mStep.setCustomTargetPowerHigh(mCustomLowNumber[0].longValue());
                    } else {
                        mStep.setCustomTargetPowerLow(mCustomLowNumber[0].longValue());
                        mStep.setCustomTargetPowerHigh(mCustomHiNumber[0].longValue());
                    }
                }
                break;
            case CADENCE:
                // Cadence and speed ranges are saved whenever that target type is set, since they
                // have no zone.
                mStep.setCustomTargetCadenceLow(mCustomLowNumber[0].longValue());
                mStep.setCustomTargetCadenceHigh(mCustomHiNumber[0].longValue());
                break;
            case SPEED:
                mStep.setCustomTargetSpeedLow(mCustomLowNumber[0].floatValue());
                mStep.setCustomTargetSpeedHigh(mCustomHiNumber[0].floatValue());
                break;
        }
    }

    /**
     * Rebuilds from the step each time, which picks up a start step set in onActivityResult, since
     * that callback runs before onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initViews();
    }

    /**
     * Maps duration spinner positions to types: 0 OPEN, 1 TIME, 2 DISTANCE, 3 HR below, 4 HR
     * above, 5 power below, 6 power above and 7 CALORIES; any other position gives OPEN.
     * durationTypeToSpin is its inverse.
     */
    protected WktStepDuration durationSpinToType(int pos) {
        WktStepDuration ret_val = WktStepDuration.OPEN;
        switch (pos) {
            case 0:
                ret_val = WktStepDuration.OPEN;
                break;
            case 1:
                ret_val = WktStepDuration.TIME;
                break;
            case 2:
                ret_val = WktStepDuration.DISTANCE;
                break;
            case 3:
                ret_val = WktStepDuration.HR_LESS_THAN;
                break;
            case 4:
                ret_val = WktStepDuration.HR_GREATER_THAN;
                break;
            case 5:
                ret_val = WktStepDuration.POWER_LESS_THAN;
                break;
            case 6:
                ret_val = WktStepDuration.POWER_GREATER_THAN;
                break;
            case 7:
                ret_val = WktStepDuration.CALORIES;
                break;
        }
        return ret_val;
    }

    /**
     * Types without a duration position, such as the repeat kinds, fall back to 0.
     */
    protected int durationTypeToSpin(WktStepDuration val) {
        int ret_val = 0;
        switch (val) {
            case TIME:
                ret_val = 1;
                break;
            case DISTANCE:
                ret_val = 2;
                break;
            case HR_LESS_THAN:
                ret_val = 3;
                break;
            case HR_GREATER_THAN:
                ret_val = 4;
                break;
            case POWER_LESS_THAN:
                ret_val = 5;
                break;
            case POWER_GREATER_THAN:
                ret_val = 6;
                break;
            case CALORIES:
                ret_val = 7;
                break;
            case OPEN:
                ret_val = 0;
                break;
        }
        return ret_val;
    }

    /**
     * Uses the same positions for repeat kinds, with 0 as repeat-until-steps-complete; 0 is also
     * the result for unknown positions.
     */
    protected WktStepDuration repeatSpinToType(int pos) {
        WktStepDuration ret_val = WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT;
        switch (pos) {
            case 0:
                ret_val = WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT;
                break;
            case 1:
                ret_val = WktStepDuration.REPEAT_UNTIL_TIME;
                break;
            case 2:
                ret_val = WktStepDuration.REPEAT_UNTIL_DISTANCE;
                break;
            case 3:
                ret_val = WktStepDuration.REPEAT_UNTIL_HR_LESS_THAN;
                break;
            case 4:
                ret_val = WktStepDuration.REPEAT_UNTIL_HR_GREATER_THAN;
                break;
            case 5:
                ret_val = WktStepDuration.REPEAT_UNTIL_POWER_LESS_THAN;
                break;
            case 6:
                ret_val = WktStepDuration.REPEAT_UNTIL_POWER_GREATER_THAN;
                break;
            case 7:
                ret_val = WktStepDuration.REPEAT_UNTIL_CALORIES;
                break;
        }
        return ret_val;
    }

    /**
     * Inverse of repeatSpinToType; non-repeat types map to 0.
     */
    protected int repeatTypeToSpin(WktStepDuration val) {
        int ret_val = 0;
        switch (val) {
            case REPEAT_UNTIL_TIME:
                ret_val = 1;
                break;
            case REPEAT_UNTIL_DISTANCE:
                ret_val = 2;
                break;
            case REPEAT_UNTIL_HR_LESS_THAN:
                ret_val = 3;
                break;
            case REPEAT_UNTIL_HR_GREATER_THAN:
                ret_val = 4;
                break;
            case REPEAT_UNTIL_POWER_LESS_THAN:
                ret_val = 5;
                break;
            case REPEAT_UNTIL_POWER_GREATER_THAN:
                ret_val = 6;
                break;
            case REPEAT_UNTIL_CALORIES:
                ret_val = 7;
                break;
            case REPEAT_UNTIL_STEPS_CMPLT:
                ret_val = 0;
                break;
        }
        return ret_val;
    }
    /**
     * Target spinner positions are 0 OPEN, 1 SPEED, 2 HEART_RATE, 3 CADENCE, 4 POWER and 5 GRADE;
     * any other position gives OPEN.
     */
    protected WktStepTarget targetSpinToType(int pos) {
        WktStepTarget ret_val = WktStepTarget.OPEN;
        switch (pos) {
            case 0:
                ret_val = WktStepTarget.OPEN;
                break;
            case 1:
                ret_val = WktStepTarget.SPEED;
                break;
            case 2:
                ret_val = WktStepTarget.HEART_RATE;
                break;
            case 3:
                ret_val = WktStepTarget.CADENCE;
                break;
            case 4:
                ret_val = WktStepTarget.POWER;
                break;
            case 5:
                ret_val = WktStepTarget.GRADE;
                break;
        }
        return ret_val;
    }

    /**
     * Inverse of targetSpinToType; unlisted target types map to 0, the OPEN item.
     */
    protected int targetTypeToSpin(WktStepTarget val) {
        int ret_val = 0;
        switch (val) {
            case OPEN:
                ret_val = 0;
                break;
            case SPEED:
                ret_val = 1;
                break;
            case HEART_RATE:
                ret_val = 2;
                break;
            case CADENCE:
                ret_val = 3;
                break;
            case POWER:
                ret_val = 4;
                break;
            case GRADE:
                ret_val = 5;
                break;
        }
        return ret_val;
    }

}
