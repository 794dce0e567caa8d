/*
 * Drives WorkoutEditor and StepEditor through one first-run edit. Opening the editor copies the
 * bundled workouts into the workouts directory and shows Sample. A list click starts StepEditor
 * for a result with an INDEX extra, and the changed fields are confirmed with OK. Pausing and
 * resuming the editor refreshes its list, and destroying it writes workout.fit, which a new
 * Workout then loads. The order of the lifecycle calls decides when the edit is shown and when it
 * is saved.
 */
package com.welmelio.android.ipbike.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The workout editor as the menu opens it the first time: the bundled workouts are copied, the
 * last one (sample) is shown, a step is edited in the step editor and the workout is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutEditorTest {

    /**
     * Asks the adapter for a new view of row i, with no view to reuse, and reads its name field.
     * Its text is the step index, a period and the step name, for example "0. Warm up".
     */
    static String rowName(ListAdapter adapter, ListView list, int i) {
        return ((TextView) adapter.getView(i, null, list).findViewById(R.id.wsi_name)).getText().toString();
    }

    @Test
    public void firstRunShowsSampleAndAnEditedStepIsSaved() throws Exception {
        // Storage is mounted and checked before the editor is built, because its first-run copy
        // writes into the base directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        IpBikeApplication.CheckSdCard();
        // The editor binds to the main service, which plays no part in this test, so the bind is
        // declared unbindable.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpBikeMainService.class));

        ActivityController<WorkoutEditor> controller = Robolectric.buildActivity(WorkoutEditor.class,
                new Intent().setClass(app, WorkoutEditor.class)).setup();
        WorkoutEditor editor = controller.get();
        String[] copied = IpBikeApplication.GetBaseDir("/workouts").list();
        // Eight bundled workouts are copied on this first run.
        assertEquals(8, copied.length);
        assertEquals("Sample", ((EditText) editor.findViewById(R.id.we_name)).getText().toString());
        ListView list = editor.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Sample has five steps, indexed 0 to 4 in the rows.
        assertEquals(5, adapter.getCount());
        assertEquals("0. Warm up", rowName(adapter, list, 0));
        assertEquals("4. Cool down", rowName(adapter, list, 4));

        // A tap on the second step opens it in the step editor.
        shadowOf(list).performItemClick(1);
        Intent edit = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(StepEditor.class.getName(), edit.getComponent().getClassName());
        // The INDEX extra is the list position that was clicked, here 1 for the second step.
        assertEquals(1, edit.getIntExtra("INDEX", -1));
        ActivityController<StepEditor> stepController = Robolectric.buildActivity(StepEditor.class, edit).setup();
        StepEditor step = stepController.get();
        EditText name = step.findViewById(R.id.wse_name);
        EditText duration = step.findViewById(R.id.wse_duration_value);
        assertEquals("Power", name.getText().toString());
        assertEquals("5:00", duration.getText().toString());
        name.setText("Hard");
        // A duration is typed as minutes and seconds, so 4:30 becomes 4 × 60 + 30 = 270 s, the
        // value checked after the reload.
        duration.setText("4:30");
        step.findViewById(R.id.wse_bt_ok).performClick();
        assertTrue(step.isFinishing());
        stepController.pause().stop().destroy();

        // Back in the list, then the editor is left: the workout is kept as the current one.
        controller.pause().resume();
        assertEquals("1. Hard", rowName(adapter, list, 1));
        // Destroying the editor is what saves the workout as the current one, at the path held in
        // sWorkoutFile.
        controller.pause().stop().destroy();
        File saved = new File(IpBikeApplication.sWorkoutFile);
        assertEquals("workout.fit", saved.getName());
        Workout back = new Workout();
        back.loadFromFile(saved);
        assertEquals(5, back.getSteps().size());
        assertEquals("Sample", back.getWktName());
        WorkoutStep hard = back.getStep(1);
        assertEquals("Hard", hard.getWktStepName());
        assertEquals(270, hard.getDurationTime());
        // The power targets keep the values the sample already had, so saving the name and
        // duration leaves the step's other fields unchanged.
        assertEquals(1200, hard.getCustomTargetPowerLow());
        assertEquals(1250, hard.getCustomTargetPowerHigh());
    }
}
