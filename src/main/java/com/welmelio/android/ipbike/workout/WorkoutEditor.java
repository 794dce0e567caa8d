/*
 * Lets a user build and edit a workout as an ordered list of steps, or pick one step from it when
 * started with a pick action. onCreate copies bundled sample workouts on first run, loads any
 * requested file into the shared Workout object and binds the step list, whose indices later
 * travel to StepEditor and back through request codes. Context menu and button handlers insert,
 * append or delete steps, and each change is first passed through reIndex so that step indices and
 * repeat targets stay consistent. File loading and saving go through FileSelector and return in
 * onActivityResult. The workout is written to a logging file on every pause, and toggling the FE-C
 * checkbox restarts the activity.
 */
package com.welmelio.android.ipbike.workout;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.fit.WktStepDuration;
import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.HintsManager;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeBaseList;
import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   Activity for editing and picking workout steps
 *
 */

public class WorkoutEditor extends IpBikeBaseList {

    /** the logger for this class  */
    private static final Logger Logger = LoggerFactory.getLogger(WorkoutEditor.class);

    /** The view forcontext menu item to delete the current step */
    private static final int MENU_ITEM_DELETE = 0;
    /** The view forcontext menu item to repeat steps from here */
    private static final int MENU_ITEM_REPEAT = 1;
    /** The view forcontext menu item to insert a step before the current step */
    private static final int MENU_ITEM_INSERT_STEP = 2;
    /** The view forcontext menu item to insert a repeat before the current step so it will repeat from the next */
    private static final int MENU_ITEM_INSERT_REPEAT = 3;

    /** The workout files to copy to the data dir on first run */
    private static final String[] WORKOUT_FILES = {"distance_interval_sets.fit", "distance_intervals.fit", "distance_repeat.fit","time_interval_sets.fit", "time_intervals.fit", "time_pyramid_set.fit", "time_repeat.fit", "sample.fit"};
    /** The workout files names  to copy to the data dir resource strings*/
    private static final int[] WORKOUT_FILES_RES_IDS = {
        R.string.workout_file_distance_interval_set,
        R.string.workout_file_distance_intervals,
        R.string.workout_file_distance_repeat,
        R.string.workout_file_time_interval_sets,
        R.string.workout_file_time_intervals,
        R.string.workout_file_time_pyramid_sets,
        R.string.workout_file_time_repeat,
        R.string.workout_file_sample };

    /**
     * Extensions handed to FileSelector.CheckContentUri when the activity is opened from a content
     * URI.
     */
    private static final String[] mExtVals ={".fit"};
    /** The workout backing store in memory  */
    protected Workout mWorkout = null;
    /** The view for workout title  */
    protected EditText mNameView = null;
    /** The workout mode title  */
    protected TextView mTitleView = null;
    /** The layout for the non pick add view buttons  */
    protected LinearLayout mWorkoutAddButs = null;
    /** The button  to add a step  */
    protected Button   mAddStepBt = null;
    /** The button  to add a repeat  */
    protected Button   mAddRepeatBt = null;
    /** The button  to load from a file  */
    protected Button   mLoadBt = null;
    /** The button  to start a blank workout   */
    protected Button   mNewBt = null;
    /** The button  to save with a new name  */
    protected Button   mSaveAsBt = null;
    /**
     * The button that opens the workout preferences screen.
     */
    protected Button   mPrefsBt = null;
    /**
     * Toggles capability bit 4 on the workout; a change in state restarts the activity so the list
     * adapter is rebuilt for the new mode.
     */
    protected CheckBox mFecCb = null;

    /** The list view  */
    protected ListView mList = null;

    /** The activities mode pick or workout edit  */
    protected boolean mPick = false;

    /**
     * Request codes for FileSelector. They must stay below STEP_EDITOR_REQEST_MASK so
     * onActivityResult can tell them apart from step editor results.
     */
    protected static final int SAVE_AS = 0;
    protected static final int LOAD = 1;
    /**
     * Set on step editor request codes; the bits below it carry the step position, so positions
     * must be below 0x8000 to survive the round trip.
     */
    private static final int STEP_EDITOR_REQEST_MASK = 0x8000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent my_int = getIntent();

        Logger.info("WorkoutEditor:onCreate intent {}",my_int);

        String action;

        // Null when the activity is started without a file; it may be replaced below by the
        // first-run sample.
        Uri myUri = my_int.getData(); // if viewing a file

        // True only when the workouts directory did not exist and was created, so the bundled
        // files are copied exactly once. Each copy overwrites sWorkoutFile, so the last entry,
        // sample, is the one opened.
        boolean first_run = checkWorkoutDirectory();
        if (first_run) {
            for (int i=0;i<WORKOUT_FILES.length;i++)  {
                copyInitalFile(WORKOUT_FILES[i],WORKOUT_FILES_RES_IDS[i]);
            }
            myUri = Uri.fromFile(new File(IpBikeApplication.sWorkoutFile));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // When this returns true the activity returns before setContentView, so none of the
            // view fields are set.
            if (FileSelector.CheckContentUri("WorkoutEditor", this, mApp, my_int, mExtVals, "/workouts")) {
                return;
            }
        }

        HintsManager.DoHints(this,6);

        setContentView(R.layout.workout_editor);

        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);


        mNameView = (EditText) findViewById(R.id.we_name);
        mTitleView = (TextView) findViewById(R.id.we_title);

        mWorkoutAddButs = (LinearLayout) findViewById(R.id.workout_add_buts);
        mAddStepBt = (Button) findViewById(R.id.bt_we_add_step);
        mAddRepeatBt = (Button) findViewById(R.id.bt_we_add_repeat);
        mLoadBt = (Button) findViewById(R.id.bt_we_load);
        mNewBt  = (Button) findViewById(R.id.bt_we_new);
        mSaveAsBt  = (Button) findViewById(R.id.bt_we_save_as);
        mPrefsBt  = (Button) findViewById(R.id.bt_we_prefs);
        mFecCb = (CheckBox) findViewById(R.id.we_fec_trainer);

        mAddStepBt.setOnClickListener(mAddStepListener);
        mAddRepeatBt.setOnClickListener(mAddRepeatListener);
        mNewBt.setOnClickListener(mNewListener);
        mLoadBt.setOnClickListener(mLoadListener);
        mSaveAsBt.setOnClickListener(mSaveAsListener);
        mPrefsBt.setOnClickListener(mPrefsListener);
        mFecCb.setOnCheckedChangeListener(mFecListener);

        // The same Workout object is shared with StepEditor, which is how step edits appear here
        // on resume.
        mWorkout = Workout.getWorkout();
        if (myUri != null) {
            File myFile = null;
            // Only file URIs give a path; any other scheme passes null to loadFromFile, and the
            // validity check below then reports and resets.
            if (myUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                String filepath = myUri.getPath();
                myFile = new File(filepath);
                Logger.info("WorkoutEditor:onCreate loading :{}",filepath);
            }
            mWorkout.loadFromFile(myFile);
            if (! mWorkout.isValid()) {
                String message = getString(R.string.workout_load_failed);
                if (mWorkout.mError != null) {
                    message = message + " " +mWorkout.mError;
                }
                mApp.talkingToast(message , true);
                mWorkout.reset();
            }
        }

        action = my_int.getAction();
        // Any action other than ACTION_PICK opens full edit mode, with the context menu and an
        // adapter over the live step list.
        if (action == null || ! action.equals(Intent.ACTION_PICK)) {
            getListView().setOnCreateContextMenuListener(this);
            ListAdapter adapter = new WorkoutStepListAdapter(this, mWorkout.getSteps() , mPick, mWorkout.isFecMode());
            setListAdapter(adapter);
            Logger.debug("WorkoutEditor:onCreate other Action");

        } else {
            // Pick mode shows a copy of the first LAST_INDEX steps, clamped to the list size. For
            // example, LAST_INDEX 10 with 6 steps shows all 6.
            mPick = true;
            // Display only up to LAST_INDEX
            int show_to = my_int.getIntExtra("LAST_INDEX", mWorkout.getSteps().size());
            if (show_to > mWorkout.getSteps().size()) {
                show_to = mWorkout.getSteps().size();
            }
            ArrayList<WorkoutStep> sublist = new ArrayList<WorkoutStep>(mWorkout.getSteps().subList(0, show_to));
            ListAdapter adapter = new WorkoutStepListAdapter(this, sublist , mPick, mWorkout.isFecMode());
            setListAdapter(adapter);
            Logger.debug("WorkoutEditor:onCreate ACTION_PICK");
        }
    }

    @Override
    protected void onPause() {
        // The name is copied from the text field first so that the saved file carries any unsaved
        // edit to it.
        updateName();

        // Save the workout
        saveCurrent();
        
        super.onPause();
        Logger.debug("WorkoutEditor:onPause Step Count :{}",mWorkout.getSteps().size());
    }

    /**
     * Writes a valid workout to a new logging file and makes that file the current workout file;
     * an invalid workout, or no file being available, leaves everything unchanged.
     */
    private void saveCurrent() {
        if (mWorkout.isValid()) {
            final File myFile = mApp.GetLoggingFile(".fit", "workout", false);
            if ( myFile != null) {
                mWorkout.saveFitFile(myFile, this);
                IpBikeApplication.sWorkoutFile = myFile.getPath();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Runs after returning from StepEditor or FileSelector, so the list and buttons reflect
        // any change made there.
        setViews();
    }

    /**
     * Finishes and relaunches this activity with the same intent and no transition animation.
     * Finishing triggers onPause, so the workout is saved before onCreate reloads it.
     */
    private void restartActivity() {
        Logger.info("restart workout editor");
        // restart the workout editor.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Builds a suggested base name and opens FileSelector to choose where to save; the save itself
     * happens in onActivityResult under SAVE_AS.
     */
    public void saveAs() {

        String intialName = null;

        if (mWorkout.mFile != null) {
            intialName = mWorkout.mFile.getName();
        }

        String wktName = mNameView.getText().toString();

        // The text field name is used only when the workout has no file. For example, "Hills"
        // becomes "Hills.fit", which is then cut back to "Hills"; a file named "ride.fit" gives
        // "ride".
        if ((intialName == null) && (wktName.length() > 0)) {
            intialName = wktName + ".fit";
        }
        String edited_name = "workout";
        if (intialName != null) {
            // Drops the last four characters, which are taken to be the extension; names shorter
            // than that fall back to "workout".
            if (intialName.length() >= 4) {
                edited_name = intialName.substring(0,intialName.length()-4);
            }

        }

        // Use FileSelector to create a file to save into
        final File myFile = mApp.GetNewWorkoutFile(".fit", edited_name, false);
        // A null file is handled as missing storage, so the selector is never opened.
        if ( myFile == null) {
            Logger.info("About to show no SD Card dialog");
            showDialog(IpBikeApplication.NO_SD_CARD);
            return;
        }
        Logger.debug("saveAs inital name :{}",myFile.getPath());

        Intent i = new Intent("org.openintents.action.PICK_FILE");
        i.setClass(mApp, FileSelector.class);
        i.setData(Uri.fromFile(myFile));
        i.putExtra("org.openintents.extra.TITLE",mCtxt.getString(R.string.save_workout_as));
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", true);
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", false);
        // The export option is offered only below API 23.
        if (Build.VERSION.SDK_INT < 23) {
            i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", true);
        }
        i.putExtra("FILE_EXTENSION",".fit");
        i.putExtra("org.openintents.extra.BUTTON_TEXT", mCtxt.getString(R.string.menu_save));
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sWorkoutSaveDirectory");

        startActivityForResult(i, SAVE_AS);
    }

    protected void updateName() {

        mWorkout.setWktName(mNameView.getText().toString());

    }

    /**
     * Refreshes the name, the checkbox and the list from mWorkout and shows or hides the editing
     * widgets by mode. Setting the checkbox can fire mFecListener, but the workout is then already
     * in that mode, so no restart follows.
     */
    protected void setViews() {

        if (mWorkout.isValid()) {
            mNameView.setText(mWorkout.getWktName());
            mFecCb.setChecked(mWorkout.isFecMode());
        }

        if (mPick ) {
            mTitleView.setText(R.string.workout_pick_title);
            mNameView.setVisibility(View.GONE);
            mWorkoutAddButs.setVisibility(View.GONE);
            mFecCb.setVisibility(View.GONE);
        } else {
            mTitleView.setText(R.string.workout_editor_title);
            mNameView.setVisibility(View.VISIBLE);
            mWorkoutAddButs.setVisibility(View.VISIBLE);
            mFecCb.setVisibility(View.VISIBLE);
        }

        // The adapter wraps the step list by reference in edit mode, so notifying it is enough to
        // show inserts and deletes.
        final BaseAdapter ba = (BaseAdapter) getListAdapter();
        ba.notifyDataSetChanged();
        Logger.debug("WorkoutEditor:setViews Step Count :{}",mWorkout.getSteps().size());

        setButtonState();
    }

    private void setButtonState() {

        mAddStepBt.setEnabled(true);
        // A repeat needs at least one existing step to repeat from.
        mAddRepeatBt.setEnabled(mWorkout.mSteps.size() > 0);
        mNewBt.setEnabled(true);
        mLoadBt.setEnabled(true);
        mSaveAsBt.setEnabled(mWorkout.isValid());
    }

    /**
     * Opens FileSelector to choose a workout file; the file is loaded in onActivityResult under
     * LOAD. A null file from the application returns silently.
     */
    public void load() {
        // Use FileSelector to pick a file to load from
        final File myFile = mApp.GetNewWorkoutFile(".fit", "*", false);
        if ( myFile == null) {
            return;
        }
        Logger.info("load inital name :"+myFile.getPath());

        Intent i = new Intent("org.openintents.action.PICK_FILE");
        i.setClass(mApp, FileSelector.class);
        i.setData(Uri.fromFile(myFile));
        i.putExtra("org.openintents.extra.TITLE",mCtxt.getString(R.string.load_workout));
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);
        i.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sWorkoutLoadDirectory");
        i.putExtra("FILE_EXTENSION",".fit");

        startActivityForResult(i, LOAD);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes below the mask come from FileSelector, and codes at or above it come from
        // StepEditor.
        if (requestCode < STEP_EDITOR_REQEST_MASK) {
            Logger.debug("WorkoutEditor onActivityResult resultCode :{} data :{}",resultCode,data);
            switch (resultCode) {
            case RESULT_OK:

                if (data != null) {
                        Uri fileurl = data.getData();

                        if (fileurl != null) {
                            String filepath = fileurl.getPath();
                            if (filepath != null) {
                                // Remember the path to the file for later use
                                IpBikeApplication.sWorkoutFile = filepath;

                                SharedPreferences settings = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("sWorkoutFile", IpBikeApplication.sWorkoutFile);
                                SharedPreferencesCompat.apply(editor);

                                Logger.debug("WorkoutEditor onActivityResult filepath :{}",filepath);

                                File myFile;
                                switch (requestCode) {
                                case SAVE_AS:
                                    myFile = new File(filepath);
                                    mWorkout.saveFitFile(myFile,this);
                                    // After saving under the new name the editor closes; onPause
                                    // then also writes the workout to a logging file.
                                    finish();
                                    break;
                                case LOAD:
                                    myFile = new File(filepath);

                                    // The new contents are shown by setViews when onResume runs
                                    // after this result.
                                    mWorkout.loadFromFile(myFile);
                                    break;
                                }
                            }
                        }
                    }
                break;
            default:

                break;
            }

        } else {
            // This is to handle results from the next and previous actions in the step editor.
            if (resultCode != RESULT_CANCELED) {
                // Recovers the step position by masking off the flag bit, and the result code is
                // read as an offset from 3. For example, step 2 with result code 4 gives 2 + 1 and
                // opens step 3.
                int ui = (requestCode & ( STEP_EDITOR_REQEST_MASK - 1 ));
                int result = resultCode - 3;

                Logger.debug("WorkoutEditor request :{} result :{}",ui,result);
                int message_to_start = ui + result;
                // Only the upper bound is checked here; an index past the last step is logged and
                // ignored.
                if ((message_to_start <= (mWorkout.mSteps.size() -1 ))) {
                    // ok we have a new item to view instead.
                    startViewActivity(message_to_start);
                } else {
                    Logger.info("failing to go to next or previous falling back to main activity");
                }

            }
        }

    }

    /* (non-Javadoc)
     * This catches the list item click and either opens the step
     * in the step editor or returns it as the picked result.
     *
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Logger.debug("WorkoutEditor.onListItemClick position: {}",position);

        if (mPick) {
            // In pick mode the row id is returned as a workout content URI and the activity
            // closes; no editing happens.
            Uri url = ContentUris.withAppendedId(Uri.parse("content://welmelio.com/workout"), id);
            setResult(RESULT_OK,(new Intent()).setData(url));
            finish();
        } else {
            startViewActivity(position);
        }
    }

    /**
     * Opens StepEditor for one step, telling it whether the step is a repeat and whether next or
     * previous are possible. It is started for result so navigation comes back through
     * onActivityResult.
     */
    private void startViewActivity(int position) {

        Intent intent = new Intent(Intent.ACTION_EDIT);

        intent.putExtra("INDEX",position);

        WktStepDuration duration = mWorkout.mSteps.get(position).getDurationType();
        // The step is flagged as a repeat when its duration type falls in the WktStepDuration
        // ordinal range from REPEAT_UNTIL_STEPS_CMPLT to REPEAT_UNTIL_POWER_GREATER_THAN
        // inclusive.
        if ((duration.ordinal() >= WktStepDuration.REPEAT_UNTIL_STEPS_CMPLT.ordinal()) &&
                (duration.ordinal() <= WktStepDuration.REPEAT_UNTIL_POWER_GREATER_THAN.ordinal()) ) {
            intent.putExtra("REPEAT", true);
        }

        intent.putExtra("CAN_DO_NEXT", position < (mWorkout.mSteps.size() -1));
        intent.putExtra("CAN_DO_PREVIOUS", position > 0);

        intent.setClass(mCtxt, StepEditor.class);
        // OR-ing the mask into the position lets onActivityResult recover both the source and the
        // step.
        startActivityForResult(intent,position|STEP_EDITOR_REQEST_MASK);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

        AdapterContextMenuInfo info;
        try {
            info = (AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, WorkoutEditor.class.getSimpleName(), "onCreateContextMenu", null);
            return;
        }

        // The header is built from the step found by the row id, shown as its message index
        // followed by its name when it has one.
        WorkoutStep step = mWorkout.getStep ((int) info.id);
        String name = step.getMessageIndex()+ ". ";
        if (step.getWktStepName()!=null) {
            name = name + step.getWktStepName();
        }
        menu.setHeaderTitle(name);
        menu.add(0,MENU_ITEM_DELETE,0,R.string.menu_delete);
        menu.add(0,MENU_ITEM_REPEAT,0,R.string.menu_repeat_from_here);
        menu.add(0, MENU_ITEM_INSERT_STEP, 0, R.string.menu_insert_step_before);
        menu.add(0, MENU_ITEM_INSERT_REPEAT, 0, R.string.menu_insert_repeat_before);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info;
        try {
            info = (AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, WorkoutEditor.class.getSimpleName(), "onContextItemSelected", null);
            return false;
        }
        switch (item.getItemId()) {
        case MENU_ITEM_INSERT_STEP:
            insertStep(info.position);
            return true;
        case MENU_ITEM_INSERT_REPEAT:
            // Inserts a repeat before the pressed row, with -1 as its starting step.
            insertRepeat(info.position,  -1 );
            return true;
        case MENU_ITEM_REPEAT:
            // Appends a repeat at the end of the list that repeats from the pressed row.
            int current = info.position;
            insertRepeat(mWorkout.mSteps.size(),  current );
            return true;
        case MENU_ITEM_DELETE:
            deleteStep(info.position);
            return true;

        }
        return false;
    }

    /**
     * Shifts the steps from message_offset up by one, then inserts a repeat step there whose
     * duration step is from_step. StepEditor is started without a result, so it gets no next or
     * previous navigation.
     */
    private void insertRepeat(int message_offset , int from_step) {
        // Reindexing has to happen before the insert. If it ran afterwards, the new step would be
        // shifted along with the others.
        reIndex(message_offset, 1);
        WorkoutStep step = new WorkoutStep(true);
        step.setMessageIndex( message_offset);
        step.setDurationStep((long) from_step);
        mWorkout.addStep(message_offset, step);

        Logger.debug("WorkoutEditor:mAddRepeatListener pos: {} From :{}",message_offset,from_step);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra("INDEX",message_offset);
        intent.putExtra("REPEAT", true);
        intent.setClass(mCtxt, StepEditor.class);
        startActivity(intent);
    }

    /**
     * Same order as insertRepeat: reindex, insert a plain step at message_offset, then open it in
     * StepEditor.
     */
    private void insertStep(int message_offset) {
        reIndex(message_offset, 1);
        WorkoutStep step = new WorkoutStep(false);
        step.setMessageIndex( message_offset);
        mWorkout.addStep(message_offset, step);
        Logger.debug("WorkoutEditor:AddStepListener pos: {}",message_offset);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra("INDEX",message_offset);
        intent.setClass(mCtxt, StepEditor.class);
        startActivity(intent);
    }

    /**
     * Shifts the indices of the steps from message_offset down, then removes that step. The
     * removed step's own index is also lowered, but it is discarded.
     */
    private void deleteStep(int message_offset) {
        reIndex(message_offset, -1);
        mWorkout.remove(message_offset);
        setViews();
    }

    /**
     * Sets each step from message_offset to its position plus delta and moves repeat targets that
     * point at shifted steps. The index is computed from the list position, not from the old
     * index.
     */
    private void reIndex(int message_offset, int delta) {
        // Now we need to re index all the steps after this one.
        ArrayList<WorkoutStep> steps = mWorkout.getSteps();
        for (int i = message_offset; i < steps.size(); i++) {
            WorkoutStep myStep = steps.get(i);
            int new_index = i + delta;
            myStep.setMessageIndex(new_index);
            if (myStep.isRepeat()) {
                // Repeats also need to have there steps counts updated.
                int from = myStep.getDurationStep();
                // On delete, only targets strictly after the offset move down. A target equal to
                // the deleted position stays and then points at the step that slides into that
                // slot. For example, deleting at 1 turns a target of 3 into 2 and leaves a target
                // of 1 as 1.
                if (delta < 0) {
                    if (from > message_offset) {
                        from += delta;
                    }
                } else {
                    // On insert, targets at or after the offset move up, so a repeat keeps
                    // pointing at the same step. For example, inserting at 2 moves a repeat at 4
                    // that targets 2 to position 5 with target 3.
                    if (from >= message_offset) {
                        from += delta;
                    }
                }
                myStep.setDurationStep((long) from);
            }
        }
    }

    private OnClickListener mAddStepListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // Appends at the end; reIndex then finds no later steps to shift.
            int insert_ofset = mWorkout.mSteps.size();
            insertStep(insert_ofset);
        }
    };

    private OnClickListener mAddRepeatListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            int insert_ofset = mWorkout.mSteps.size();
            insertRepeat(insert_ofset,  -1 );
        }
    };

    private OnClickListener mNewListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // Clears the workout in memory only; no file is touched until the next pause.
            mWorkout.reset();
            setViews();
        }
    };
    private OnClickListener mLoadListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // setViews runs before the selector returns, so it shows the current workout; the
            // loaded one appears on resume.
            updateName();
            load();
            setViews();
        }
    };
    private OnClickListener mSaveAsListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // Stores the typed name in the workout so that the file written under SAVE_AS contains
            // it.
            updateName();
            saveAs();
        }
    };

    private OnClickListener mPrefsListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // The preferences screen is chosen by an intent action string taken from a resource.
            Intent intent = new Intent(mCtxt.getString(R.string.key_workout_preferences))
            .setClass(mCtxt, PreferencesFromXml.class);
            WorkoutEditor.this.mCtxt.startActivity(intent);
        }
    };

    private OnCheckedChangeListener mFecListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logger.debug( "mFecListener isChecked :{}" ,isChecked);
            boolean restart = false;
            // Bit 4 of the workout capabilities marks FE-C trainer mode.
            Long capability = 4L;
            if (isChecked) {
                // A restart happens only when the mode actually changes, which prevents a loop
                // when setViews sets the checkbox to the existing state after the restart.
                restart = !mWorkout.isFecMode();
                mWorkout.addCapabilities(capability);
            } else {
                restart = mWorkout.isFecMode();
                mWorkout.clearCapabilities(capability);
            }
            if (restart) {
                restartActivity();
            }
        }
    };

    /**
     * Returns true only when the workouts directory was missing and mkdirs succeeded. An existing
     * directory, or a failed mkdirs that is logged and reported, gives false.
     */
    private boolean checkWorkoutDirectory() {
        boolean ret_val = false;

        final File files_dir = mApp.GetBaseDir("/workouts");
        if ( ! files_dir.exists() ) {
            if (files_dir.mkdirs()) {
                Logger.debug("mkdirs true :{}",files_dir.getPath());
                ret_val=true;
            } else {
                Logger.error("mkdirs false :{}",files_dir.getPath());
                AnaliticsWrapper.genericError(WorkoutEditor.class.getSimpleName(),"checkWorkoutDirectory mkdirs false",new String[] {"path :"+files_dir.getPath()});
            }

        } else {
            Logger.debug("my_root OK :{}",files_dir.getPath());
        }

        return ret_val;
    }

    /**
     * Copies one bundled asset into the workouts directory under the localised name from the
     * string resource id plus ".fit", then records that path as the current workout file.
     */
    private void copyInitalFile(String filename,int id) {
        Logger.debug("copyInitalFile :{}",filename);
        try {
            // Open the asset file as the input stream
            InputStream myInput = getAssets().open(filename);
            // Path to the workouts directory
            File myfile=null;
            try {
                // If GetBaseDir throws NoSuchMethodError, myfile stays null and the output file is
                // built from the name alone.
                myfile = mApp.GetBaseDir("/workouts");
            } catch (NoSuchMethodError e) {

            }
            String dbname = getString(id) + ".fit";
            File outFile = new File(myfile, dbname);
            // Open the output file as the output stream
            OutputStream myOutput = new FileOutputStream(outFile);

            if ((myOutput == null) ||
                    (myInput == null)) {
                Logger.error("WorkoutEditor::copyInitalFile error myOutput :{} myInput :{}",myOutput,myInput);
                AnaliticsWrapper.unexpectedNullHandeler(WorkoutEditor.class.getSimpleName(), "copyDataBase", "myOutput||myInput", new String[] {"myOutput :"+myOutput,"myInput :"+myInput});
                myOutput.close();
                return;
            }
            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // Copies in chunks of up to 1024 bytes until read returns 0 or -1.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            SharedPreferences settings = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Each successful copy replaces the stored current workout file, so after the
            // first-run loop the last file copied is the current one.
            editor.putString("sWorkoutFile", outFile.getPath());
            SharedPreferencesCompat.apply(editor);
            IpBikeApplication.sWorkoutFile = outFile.getPath();
        } catch (IOException e) {
            // An I/O error only logs and reports, so the remaining files are still attempted by
            // the caller's loop.
            Logger.error("WorkoutEditor::copyInitalFile error filename :{}",filename,e);
            AnaliticsWrapper.caughtExceptionHandeler(e, WorkoutEditor.class.getSimpleName(),"copyInitalFile", new String[] {"filename :"+filename});
        }

    }
}
