/*
 * Checks the app's pure rules with the default time zone forced to UTC, so the hour of day equals
 * hours on the clock. tearDown restores the zone for later tests. Each check writes battery values
 * straight to the prefs keys level and scale, which BatteryState uses after register. The clock is
 * moved with SystemClock.setCurrentTimeMillis.
 */
package wait.what.batterybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the jobs rest on. The app's package is instrumented so that its clock is Robolectric's,
 * which starts at 00:00:00.1 on 1 January 1970 and is set forward here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "wait.what.batterybooster")
public class RulesTest {

	private static final long HOUR = 60 * 60 * 1000;

	private Context context;
	private SharedPreferences prefs;
	private TimeZone timeZone;

	@Before
	public void setUp() {
		timeZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		BatteryState.register(context);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(timeZone);
	}

	private void battery(int level, int scale) {
		prefs.edit().putInt("level", level).putInt("scale", scale).commit();
	}

	@Test
	public void chargePercentAssumesHalfOnValuesTheHardwareGetsWrong() {
		// A negative level or a zero scale yields 50. Otherwise the result is level*100/scale in
		// integer division, so 2 of 3 gives 66, not 67.
		battery(-1, 100);
		assertEquals(50, BatteryState.getChargePercent());
		battery(40, 0);
		assertEquals(50, BatteryState.getChargePercent());
		battery(2, 3);
		assertEquals(66, BatteryState.getChargePercent());
	}

	@Test
	public void timeLeftIsCappedAtNinetySixHoursAndTruncated() {
		battery(1000, 1000);
		// A full battery gives 5760, the 96-hour cap expressed in minutes.
		assertEquals(5760f, SystemSettings.estimateBatteryMinutes(context), 0f);
		// 125.7 minutes shows as 2h 5m: the fraction is cut off, not rounded.
		assertEquals("2h 5m", new StatusFragment().formatTime(125.7f));
	}

	@Test
	public void nextSleepTimeIsSevenOrHalfPastEleven() {
		// At 03:00 the next time is 07:00 the same day. At 12:00 it is 23:30. At 23:45 it rolls
		// over to 07:00 the next day.
		SystemClock.setCurrentTimeMillis(3 * HOUR);
		Calendar next = SystemSettings.getNextSleepTime();
		assertEquals(1, next.get(Calendar.DAY_OF_YEAR));
		assertEquals(7, next.get(Calendar.HOUR_OF_DAY));

		SystemClock.setCurrentTimeMillis(12 * HOUR);
		next = SystemSettings.getNextSleepTime();
		assertEquals(1, next.get(Calendar.DAY_OF_YEAR));
		assertEquals(23, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));

		SystemClock.setCurrentTimeMillis(23 * HOUR + 45 * 60 * 1000);
		next = SystemSettings.getNextSleepTime();
		assertEquals(2, next.get(Calendar.DAY_OF_YEAR));
		assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void rateDialogShowsOnceADayUntilToldNotTo() {
		SharedPreferences ratePrefs = context.getSharedPreferences("VolumeBooster", Context.MODE_PRIVATE);

		assertTrue(RateDialog.shouldShowRateDialog(context));
		// The first call returns true. 25 hours later one call returns false and the next returns
		// true again. The three calls leave launch_count at 3.
		SystemClock.setCurrentTimeMillis(25 * HOUR);
		assertFalse(RateDialog.shouldShowRateDialog(context));
		assertTrue(RateDialog.shouldShowRateDialog(context));
		assertEquals(3, ratePrefs.getLong("launch_count", 0));

		// With dontshowagain set, a call a day later returns true and no longer adds to
		// launch_count.
		ratePrefs.edit().putBoolean("dontshowagain", true).commit();
		SystemClock.setCurrentTimeMillis(50 * HOUR);
		assertTrue(RateDialog.shouldShowRateDialog(context));
		assertEquals(3, ratePrefs.getLong("launch_count", 0));
	}
}
