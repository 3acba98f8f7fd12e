/*
 * Drives the parts Android starts on its own. Broadcasts go through sendBroadcast followed by a
 * looper idle. Services are built and given one start command carrying the intent their alarm
 * holds. Before each step the test writes the prefs keys radio, lastChanged and screenOn, which
 * pick the branch under test: radio 1 is the Basic mode, 2 the Ultimate mode and 3 the Sleep mode.
 */
package wait.what.batterybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The parts that Android starts: the screen and network receivers and the two alarm services.
 */
public class BackgroundTest extends AppFixture {

	/** Starts the service as its alarm's intent does. */
	private Service startService(Class<? extends Service> service, Intent intent) {
		// startCommand(0, 1) passes flags 0 and startId 1, as a first start would.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	private void send(String action) {
		context.sendBroadcast(new Intent(action));
		// Delivery goes through the main looper, so it is run before any assertion.
		idle(0);
	}

	@Test
	public void screenOffAndOnInBasicMode() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// lastChanged 0 puts the last change far in the past, so the one-second guard named in the
		// next test cannot hold this change back.
		prefs.edit().putInt("radio", 1).putLong("lastChanged", 0).commit();

		send(Intent.ACTION_SCREEN_OFF);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(SystemSettings.isBluetoothOn());
		assertFalse(prefs.getBoolean("screenOn", true));

		// Reset to 0 again so the screen-on step also runs with the last change long past.
		prefs.edit().putLong("lastChanged", 0).commit();
		send(Intent.ACTION_SCREEN_ON);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(SystemSettings.isBluetoothOn());
		assertTrue(prefs.getBoolean("screenOn", false));
	}

	@Test
	public void screenOffChangesNothingInOtherModesOrWithinASecond() {
		Robolectric.buildActivity(MainActivity.class).setup();

		prefs.edit().putInt("radio", 2).putLong("lastChanged", 0).commit();
		send(Intent.ACTION_SCREEN_OFF);
		// The second broadcast has Basic mode but a change stamped now, inside the one-second
		// window. In both cases the radios must stay on.
		prefs.edit().putInt("radio", 1).putLong("lastChanged", System.currentTimeMillis()).commit();
		send(Intent.ACTION_SCREEN_OFF);

		assertTrue(wifi.isWifiEnabled());
		assertTrue(SystemSettings.isBluetoothOn());
	}

	@Test
	public void networkChangeResetsTheModeAfterTheGracePeriod() {
		// Six seconds back lies past the grace period, so the connectivity change resets radio to
		// 0 and posts the disabled notification.
		prefs.edit().putInt("radio", 2).putLong("lastChanged", System.currentTimeMillis() - 6000).commit();

		send(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(0, prefs.getInt("radio", -1));
		assertEquals("Battery Booster disabled", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void networkChangeWaitsForTheGracePeriodAndTheScreen() {
		prefs.edit().putInt("radio", 2).putLong("lastChanged", System.currentTimeMillis()).commit();
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		// The first send falls inside the grace period. The second is past it but with the screen
		// flagged off. Neither may reset the mode or post a notification.
		prefs.edit().putLong("lastChanged", 0).putBoolean("screenOn", false).commit();
		send(ConnectivityManager.CONNECTIVITY_ACTION);

		assertEquals(2, prefs.getInt("radio", -1));
		assertNull(notification());
	}

	@Test
	public void hourlyServiceBoostsOnlyWhileAutoIsOn() {
		setProcesses("com.example.one");
		Robolectric.buildActivity(MainActivity.class).setup();
		// Reuses the hourly alarm's own saved intent, so the service starts exactly as the alarm
		// would start it.
		Intent intent = shadowOf(alarmFor(BatteryBoosterService.class).operation).getSavedIntent();

		prefs.edit().putBoolean("autoChecked", false).commit();
		startService(BatteryBoosterService.class, intent);
		// null means killBackgroundProcesses was never called.
		assertNull(killedLast());

		prefs.edit().putBoolean("autoChecked", true).commit();
		Service service = startService(BatteryBoosterService.class, intent);
		assertEquals("com.example.one", killedLast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void sleepServiceSetsTheNextAlarmOnlyInAirplaneMode() {
		SystemSettings.scheduleSleepMode(context);
		ScheduledAlarm alarm = alarmFor(SleepModeService.class);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);

		// The alarm set above was cancelled, so any alarm found later must come from the service.
		// With radio unset, the service must neither set one nor touch lastChanged.
		startService(SleepModeService.class, intent);
		assertNull(alarmFor(SleepModeService.class));
		assertEquals(0, prefs.getLong("lastChanged", 0));

		// Mode 3 is the only mode in which the service acts.
		prefs.edit().putInt("radio", 3).commit();
		// The next sleep time only moves forward with the clock, so the alarm lies between the two
		// reads around the start.
		long before = SystemSettings.getNextSleepTime().getTimeInMillis();
		startService(SleepModeService.class, intent);
		long next = alarmFor(SleepModeService.class).triggerAtTime;
		assertTrue(before <= next && next <= SystemSettings.getNextSleepTime().getTimeInMillis());
		// A positive lastChanged shows that the service recorded when it changed the mode.
		assertTrue(prefs.getLong("lastChanged", 0) > 0);
	}
}
