/*
 * Base for the app's Robolectric tests. setUp clears two static fields of ModeFragment by
 * reflection, fetches the BatteryBooster prefs and the Wi-Fi manager, and turns Wi-Fi and
 * Bluetooth on, so every test starts from the same state. The helpers run the main looper forward
 * and feed fake running processes to the ActivityManager shadow. They also read back what the app
 * left behind: the last killed package, the shared notification and the alarm aimed at a service.
 */
package wait.what.batterybooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * What the app's tests share: its prefs, Wi-Fi and Bluetooth on at the start, and reads of what
 * the app left with Android.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

	protected Context context;
	protected SharedPreferences prefs;
	protected WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		// Each test starts as a new process does, before any mode page is built.
		Field rootView = ModeFragment.class.getDeclaredField("rootView");
		rootView.setAccessible(true);
		// The field is static, so set ignores the instance argument. Clearing it keeps a page
		// built in an earlier test out of this one.
		rootView.set(null, null);
		Field selectedMode = ModeFragment.class.getDeclaredField("selectedMode");
		selectedMode.setAccessible(true);
		selectedMode.setInt(null, 0);
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	protected void idle(long millis) {
		// idleFor runs every main-looper task due within the span, so idle(0) runs only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected void setProcesses(String... names) {
		RunningAppProcessInfo[] infos = new RunningAppProcessInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			// Pids count from 1 in list order. The order matters because tests check the last name
			// killed.
			infos[i] = new RunningAppProcessInfo(names[i], i + 1, null);
		}
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(infos));
	}

	/** The package of the last killBackgroundProcesses call, or null. */
	protected String killedLast() {
		return shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
	}

	/** The notification under the id that MainActivity and NetworkChangeReceiver share. */
	protected Notification notification() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(710927);
	}

	/** The scheduled alarm that starts the given service, or null. */
	protected ScheduledAlarm alarmFor(Class<?> service) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Matches the class name of the component saved in the alarm's PendingIntent, and the
			// first matching alarm wins.
			if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}
}
