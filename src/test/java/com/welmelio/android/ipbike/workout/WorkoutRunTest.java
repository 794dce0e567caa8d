package com.welmelio.android.ipbike.workout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.garmin.fit.WktStepDuration;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.unithelper.TimeHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

/**
 * A workout run as the ride service drives it: each second BikeData passes the ride's measures
 * to the WorkoutTimer, lays a lap when it moves on, and calls WorkoutFeedback.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRunTest {

    IpBikeApplication mApp = (IpBikeApplication) RuntimeEnvironment.getApplication();
    WorkoutTimer mTimer;
    WorkoutFeedback mFeedback;
    List<String> mLaps = new ArrayList<>();
    int mSeconds;

    /** A bundled workout loaded, then started. */
    void start(String asset) throws Exception {
        File file = new File(mApp.getCacheDir(), asset);
        try (InputStream in = mApp.getAssets().open(asset)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Workout.getWorkout().loadFromFile(file);
        start();
    }

    /** The workout in memory started, as BikeData does at the start of a trip. */
    void start() {
        mTimer = WorkoutTimer.getWorkoutTimer();
        mTimer.reSynch();
        mFeedback = new WorkoutFeedback(mApp);
        mFeedback.reset();
        mTimer.start();
    }

    /** Rides on for the given seconds with these measures (8 m a second). */
    void ride(int seconds, int hr, int power, int cadence) {
        for (int i = 0; i < seconds && mTimer.isActive(); i++) {
            mTimer.updateMeasures(1, 8, 0, hr, power, cadence, 30.0f);
            if (mTimer.isLap()) {
                mLaps.add(mTimer.getLapName());
            }
            mFeedback.doFeedback(new TimeHelper(mSeconds++), 0);
        }
    }

    long[] vibration() {
        return shadowOf(mApp.getSystemService(Vibrator.class)).getPattern();
    }

    @Test
    public void sampleWorkoutStepsOnAndReportsTheTarget() throws Exception {
        start("sample.fit");
        ride(600, 130, 220, 85);
        assertEquals(1, mTimer.mStepIndex);
        assertEquals("Power", mTimer.mCurentStep.getWktStepName());

        // The power step wants 200 to 250 W: after three seconds off target the rider is told.
        ShadowVibrator.reset();
        ride(3, 130, 150, 85);
        assertArrayEquals(mFeedback.mLowVibrate, vibration());
        ride(3, 130, 300, 85);
        assertArrayEquals(mFeedback.mHiVibrate, vibration());
        ShadowVibrator.reset();
        ride(3, 130, 225, 85);
        assertNull(vibration());

        ride(291 + 120 + 180, 130, 225, 95);
        assertEquals("Cool down", mTimer.mCurentStep.getWktStepName());
        ride(5, 110, 100, 80); // cool down lasts until the heart rate is below 120
        assertFalse(mTimer.isActive());
        assertEquals(List.of("Sample", "Warm up", "Power", "Easy", "Spin", "Cool down"), mLaps);
        assertEquals(1201, mSeconds);
    }

    @Test
    public void repeatsRunTheirStepsTheGivenTimesAlsoNested() throws Exception {
        // 600 + 4 x (180 + 120) + 600 s.
        start("time_repeat.fit");
        ride(2399, 130, 200, 85);
        assertTrue(mTimer.isActive());
        assertEquals("Cool down", mTimer.mCurentStep.getWktStepName());
        ride(10, 130, 200, 85);
        assertFalse(mTimer.isActive());
        assertEquals(2400, mSeconds);
        assertEquals(List.of("Time repeat", "Warm up", "Fast_1", "Easy_1", "Fast_2", "Easy_2", "Fast_3", "Easy_3",
                "Fast_4", "Easy_4", "Cool down"), mLaps);

        // 600 + 2 x (5 x (60 + 60) + 300) + 600 s: the inner repeat starts again on each outer one.
        mLaps.clear();
        mSeconds = 0;
        start("time_interval_sets.fit");
        ride(4000, 130, 200, 85);
        assertEquals(3000, mSeconds);
        assertEquals(1 + 1 + 2 * (5 * 2 + 1) + 1, mLaps.size());
        assertEquals(10, mLaps.stream().filter(n -> n.startsWith("Fast")).count());

        // Fast and easy minutes until the heart rate drops below 120 (stored as 100 + bpm), then
        // ten minutes cool down: one lap as the repeat ends, one as the cool down ends.
        Workout workout = Workout.getWorkout();
        workout.reset();
        workout.setWktName("Hr repeat");
        String[] names = {"Fast", "Easy", "", "Cool down"};
        for (int i = 0; i < names.length; i++) {
            WorkoutStep step = new WorkoutStep(i == 2);
            step.setMessageIndex(i);
            step.setWktStepName(names[i]);
            workout.addStep(i, step);
        }
        workout.getStep(2).setDurationType(WktStepDuration.REPEAT_UNTIL_HR_LESS_THAN);
        workout.getStep(2).setRepeatHr(220L);
        workout.getStep(2).setDurationStep(0L);
        workout.getStep(3).setDurationTime(600f);
        mLaps.clear();
        mSeconds = 0;
        start();
        ride(240, 150, 200, 85);
        ride(1000, 110, 100, 80);
        assertEquals(List.of("Hr repeat", "Fast", "Easy", "Fast", "Easy", "Fast", "Cool down"), mLaps);
        assertEquals(841, mSeconds);
    }

    @Test
    public void aCaloriesGoalIsShownAsCalories() {
        Workout workout = Workout.getWorkout();
        workout.reset();
        WorkoutStep step = new WorkoutStep(false);
        step.setMessageIndex(0);
        step.setDurationType(WktStepDuration.CALORIES);
        step.setDurationCalories(150L);
        workout.addStep(0, step);
        start();
        assertEquals("Calories > 150", mTimer.mCurentStep.getDurationStrings(mApp)[0]);
    }
}
