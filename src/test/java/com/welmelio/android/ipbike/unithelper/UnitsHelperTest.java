/*
 * Checks the unit helpers' formatting against the static unit preferences in UnitsHelperBase. It
 * covers speed, pace, distance, time, temperature, power, W balance, cadence smoothing, raw number
 * formats and the mapping from unit preference entries to enum constants. Because the preferences
 * are static, setUp resets them before each test, and a test that switches units calls setPrefs
 * again. Helpers built before a switch format with the new units, so values are converted when
 * they are read. A unit argument passed to a getter overrides the global choice.
 */
package com.welmelio.android.ipbike.unithelper;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.AltitudeUnit;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.HrUnits;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.InclineUnits;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.PowerUnit;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.PressureUnit;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.SpeedDistanceUnit;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.TemperatureUnit;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.TimeUnit;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.WbalanceUnit;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase.WeightUnit;

import java.util.function.BiFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitsHelperTest {

    /**
     * Sets only the units these tests vary. The altitude, incline, heart rate, weight, W balance
     * and pressure units and the numeric arguments stay fixed.
     */
    private static void units(SpeedDistanceUnit sd, TimeUnit time, String sep, TemperatureUnit temp, PowerUnit power) {
        UnitsHelperBase.setPrefs(2070, sd, AltitudeUnit.METRIC_MPM, InclineUnits.PERCENT, time, sep, HrUnits.REAL,
                temp, WeightUnit.KG, WbalanceUnit.WBAL_KJ, power, PressureUnit.BAR, 200, 200, 300);
    }

    @Before
    public void setUp() {
        // Loads the unit strings before any helper formats a value. Each test then starts from
        // km/h, h:m:s with ':', Celsius and watts.
        UnitsHelperBase.initStrings();
        units(SpeedDistanceUnit.METRIC_KMH, TimeUnit.HMS, ":", TemperatureUnit.C, PowerUnit.REAL);
    }

    @Test
    public void speedPaceAndDistanceInMetricAndImperial() {
        SpeedHelper speed = new SpeedHelper(10f); // m/s
        DistanceHelper distance = new DistanceHelper(12345.0); // m
        // 10 m/s is 36 km/h, and one km at that speed takes 100 s, shown as 1:40.
        assertEquals("36.0", speed.getSpeedString());
        assertEquals("36.00", speed.getLongSpeedString());
        assertEquals("1:40", speed.getPaceString());
        assertEquals("1:40", speed.getShortPaceString());
        // 12345 m is 12.345 km, cut to one decimal in the short form.
        assertEquals("12.345", distance.getDistanceString());
        assertEquals("12.3", distance.getShortDistanceString());

        units(SpeedDistanceUnit.IMPERIAL, TimeUnit.HMS, ":", TemperatureUnit.C, PowerUnit.REAL);
        // 10 m/s is about 22.37 mph, shown as 22.3, and a mile takes about 160.9 s, shown as 2:41.
        // Extra digits are dropped, not rounded.
        assertEquals("22.3", speed.getSpeedString());
        assertEquals("2:41", speed.getPaceString());
        // 12345 m is about 7.67 miles.
        assertEquals("7.670", distance.getDistanceString());

        // a slot's own unit choice: 0 mph, 1 km/h, 2 m/s, 3 knots, then the same four as paces
        assertEquals("36.0", speed.getPaceOrSpeedFromUnit(1));
        assertEquals("10.0", speed.getPaceOrSpeedFromUnit(2));
        // About 19.44 knots, cut to 19.4.
        assertEquals("19.4", speed.getPaceOrSpeedFromUnit(3));
        // Unit 5 is the pace form of unit 1, time per kilometre.
        assertEquals("1:40", speed.getPaceOrSpeedFromUnit(5));
        assertEquals(100f, speed.getFloatPaceOrSpeedFromUnit(5), 0f); // a user-defined item's pace, in seconds
        assertEquals("12.345", distance.getDistanceStringFromUnits(1));
        // 12345 m is about 6.666 nautical miles, cut to 6.665.
        assertEquals("6.665", distance.getDistanceStringFromUnits(3));
        // A zero speed has no pace and shows dashes.
        assertEquals("---", new SpeedHelper(0f).getPaceString());
    }

    @Test
    public void timeAndTemperatureFollowTheirUnits() {
        TimeHelper time = new TimeHelper(3725);
        // 3725 s is 1 h 2 min 5 s. Unit 1 gives minutes and seconds, and unit 2 gives hours and
        // minutes, dropping the seconds.
        assertEquals("1:02:05", time.getTimeString(-1));
        assertEquals("62:05", time.getTimeString(1));
        assertEquals("1:02", time.getTimeString(2));
        assertEquals("1:05", new TimeHelper(65).getTimeStringShort(0));
        // -5 s in the short form shows as a signed number and not as minutes and seconds.
        assertEquals("-5", new TimeHelper(-5).getTimeStringShort(0));

        TemperatureHelper warm = new TemperatureHelper(20f);
        TemperatureHelper cold = new TemperatureHelper(-10f);
        assertEquals("20.0", warm.getTemperatureString());
        assertEquals("-10.0", cold.getTemperatureString());
        // A helper made with no value shows an empty string.
        assertEquals("", new TemperatureHelper().getTemperatureString());

        units(SpeedDistanceUnit.IMPERIAL, TimeUnit.MS, ".", TemperatureUnit.F, PowerUnit.REAL);
        // The MS unit with '.' as its separator shows 1 h 2 min 5 s as 62 minutes and 5 seconds.
        assertEquals("62.05", time.getTimeString(-1));
        // 20 °C is 68 °F and -10 °C is 14 °F.
        assertEquals("68.0", warm.getTemperatureString());
        assertEquals("14.0", cold.getTemperatureString());
        // Unit 0 gives Celsius whatever the global unit is.
        assertEquals("20.0", warm.getTemperatureStringFromUnit(0));
    }

    @Test
    public void powerInWattsAndPercentOfFtpAndCp() {
        PowerHelper power = new PowerHelper(250);
        // With watts chosen, the value and the string are the raw 250, and unit -1 follows the
        // global choice.
        assertEquals(250, power.getPowerInUnits());
        assertEquals("250", power.getPowerString());
        assertEquals("250", power.getPowerStringUints(-1));

        units(SpeedDistanceUnit.METRIC_KMH, TimeUnit.HMS, ":", TemperatureUnit.C, PowerUnit.PERCENT_FTP);
        // 250 W shows as 125 percent of FTP, so the FTP in use is 200 W.
        assertEquals(125, power.getPowerInUnits());
        assertEquals("125", power.getPowerString());
        // Unit 0 gives watts again, and unit 2 gives 83, which is 250 W as a whole percent of 300
        // W.
        assertEquals(250, power.getPowerInUnits(0));
        assertEquals("250", power.getPowerStringUints(0));
        assertEquals("83", power.getPowerStringUints(2));
    }

    @Test
    public void wbalanceFollowsTheUserUnitAndCadenceJumpsAreHalved() {
        // With a W' of 20000 J, using 5000 J is 25 percent depletion.
        UnitsHelperBase.setsWPrime(20000);
        UnitsHelperBase.setPrefs(2070, SpeedDistanceUnit.METRIC_KMH, AltitudeUnit.METRIC_MPM, InclineUnits.PERCENT,
                TimeUnit.HMS, ":", HrUnits.REAL, TemperatureUnit.C, WeightUnit.KG, WbalanceUnit.DEPLETION_PERCENT,
                PowerUnit.REAL, PressureUnit.BAR, 200, 200, 300);
        WbalanceHelper wbal = new WbalanceHelper(5000); // J used of W'
        assertEquals(25f, wbal.getValueInUnits(-1), 0);
        assertEquals("25.0", wbal.getStringUints(-1));
        // Unit 0 gives the remaining 15000 J as 15.000 kJ.
        assertEquals("15.000", wbal.getStringUints(0));

        RatePerMinHelper cadence = new RatePerMinHelper();
        cadence.setRateDirect(100);
        cadence.setRateFilteredPeriod(307); // 200 rpm, more than half as fast again
        // A jump from 100 to 200 rpm is cut to halfway, 150. The next reading, 160, is then taken
        // whole.
        assertEquals(150, cadence.getRate());
        assertEquals(150f, cadence.getfRate(), 0);
        cadence.setRateFilteredPeriod(384); // 160 rpm
        assertEquals(160f, cadence.getfRate(), 0);
    }

    @Test
    public void numberFormatsTruncatePadAndSign() {
        // 0.25 gets three decimals, 2.5 two, 12.37 one and -123.9 none. Extra digits are dropped,
        // not rounded.
        assertEquals("0.250", UnitsHelperBase.getBigFloatString(0.25f));
        assertEquals("2.50", UnitsHelperBase.getBigFloatString(2.5f));
        assertEquals("12.3", UnitsHelperBase.getBigFloatString(12.37f));
        assertEquals("-123", UnitsHelperBase.getBigFloatString(-123.9f));
        assertEquals("-5.2", UnitsHelperBase.getNegFloatString(-5.25f));
        assertEquals("-3.50", UnitsHelperBase.get2DigNegFloatString(-3.5f));
        // The percent string is padded on the left, here to six characters including the sign.
        assertEquals(" -5.3%", UnitsHelperBase.getPercentString(-5.3f));
        // These two helpers round rather than cut: 12.347 gives 12.35, and 12.996 carries to
        // 13.00.
        assertEquals("12.35", UnitsHelperBase.getPosFloat2DecimalString(12.347f));
        assertEquals("12.346", UnitsHelperBase.getFloat3DecimalString(12.3456f));
        assertEquals("13.00", UnitsHelperBase.getPosFloat2DecimalString(12.996f));
        assertEquals("13.000", UnitsHelperBase.getFloat3DecimalString(12.9996f));
        // Pads 7 to three characters.
        assertEquals("  7", UnitsHelperBase.getLongDigitString(7));
    }

    @Test
    public void unitPreferenceEntriesMapToTheirEnumConstants() {
        // the unit preferences store the entry text; its position picks the enum constant
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] speed = res.getStringArray(R.array.speed_distance_units);
        assertUnit(SpeedDistanceUnit.values(), SpeedDistanceUnit.NAUTICAL, "Nautical knots", speed, SpeedDistanceUnit::as);
        assertUnit(SpeedDistanceUnit.values(), SpeedDistanceUnit.IMPERIAL, "Imperial mph", speed, SpeedDistanceUnit::as);
        assertUnit(AltitudeUnit.values(), AltitudeUnit.IMPERIAL_FPM, "Feet, ft/min", res.getStringArray(R.array.altitude_units), AltitudeUnit::as);
        assertUnit(InclineUnits.values(), InclineUnits.ONE_IN_X, "1 in x", res.getStringArray(R.array.incline_units), InclineUnits::as);
        assertUnit(TimeUnit.values(), TimeUnit.HM, "h:m", res.getStringArray(R.array.time_units), TimeUnit::as);
        assertUnit(HrUnits.values(), HrUnits.PERCENT, "% of max", res.getStringArray(R.array.hr_units), HrUnits::as);
        assertUnit(PowerUnit.values(), PowerUnit.PERCENT_CP, "% CP", res.getStringArray(R.array.power_units), PowerUnit::as);
        assertUnit(TemperatureUnit.values(), TemperatureUnit.F, "°F", res.getStringArray(R.array.temp_units), TemperatureUnit::as);
        assertUnit(WeightUnit.values(), WeightUnit.LB, "lb", res.getStringArray(R.array.weight_units), WeightUnit::as);
        assertUnit(WbalanceUnit.values(), WbalanceUnit.DEPLETION_KJ, "Depletion kJ", res.getStringArray(R.array.wbalance_units), WbalanceUnit::as);
        assertUnit(PressureUnit.values(), PressureUnit.BAR, "bar", res.getStringArray(R.array.pressure_units), PressureUnit::as);
        // stored enum names and the old "METRIC_KPH" spelling
        assertEquals(SpeedDistanceUnit.IMPERIAL, SpeedDistanceUnit.as("imperial", speed));
        assertEquals(SpeedDistanceUnit.METRIC_KMH, SpeedDistanceUnit.as("METRIC_KPH", speed));
    }

    private static <E> void assertUnit(E[] values, E unit, String entry, String[] entries, BiFunction<String, String[], E> as) {
        // Equal lengths keep each entry's position matched to exactly one constant, so a missing
        // or extra entry fails here.
        assertEquals(values.length, entries.length);
        assertEquals(entry, unit, as.apply(entry, entries));
    }
}
