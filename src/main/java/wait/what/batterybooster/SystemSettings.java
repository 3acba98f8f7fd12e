/*
 * Reads and toggles device settings (brightness, radios, airplane mode, sync, vibration) and
 * combines them into a heuristic battery-life estimate in minutes. The brightness, timeout,
 * mobile-data and Bluetooth getters fall back to fixed values when a read fails, so the estimate
 * still gets a number. Mobile data is reached by reflection on ConnectivityManager. applyPowerMode
 * switches airplane mode by time of day and sets an alarm that starts SleepModeService at the next
 * 07:00 or 23:30 boundary.
 */
package wait.what.batterybooster;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class SystemSettings {

	/*
	 * Current value of Settings.System.SCREEN_BRIGHTNESS_MODE
	 */
	public static boolean isAutoBrightnessOn(ContentResolver cr) {

		try {
			// A SettingNotFoundException, for example when no mode is stored, counts as manual
			// brightness.
			if (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE)) {

				return true;
			} else {

				return false;
			}
		} catch (Settings.SettingNotFoundException e) {

			return false;
		}
	}

	/*
	 * Current value of Settings.System.SCREEN_BRIGHTNESS, 77 if it cannot be
	 * read.
	 */
	public static int getScreenBrightness(ContentResolver cr) {

		try {
			return Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {

			// Any exception, not only a missing setting, yields 77.
			return 77;
		}
	}

	/*
	 * Current value of Settings.System.SCREEN_OFF_TIMEOUT
	 */
	public static int getScreenOffTimeout(ContentResolver cr, int defValue) {

		// defValue is kept only when the setting is missing.
		int value = defValue;
		try {
			value = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
		}

		return value;
	}

	/*
	 * Current value of ConnectivityManager.getMobileDataEnabled()
	 */
	public static boolean isMobileDataEnabled(Context context) {

		// Starts true, so if reflection fails, data counts as on and the estimate gets no bonus
		// for it.
		boolean isEnabled = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method mtd = ConnectivityManager.class.getMethod("getMobileDataEnabled");
			isEnabled = (Boolean) mtd.invoke(cm);
		} catch (Exception e) {
		}

		return isEnabled;
	}

	/*
	 * Enable / disable mobile data through the connectivity manager's internal
	 * service
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {

		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reaches the private mService field by reflection; each failure is printed and
			// swallowed, so callers cannot tell whether the change took effect.
			Field field = Class.forName(cm.getClass().getName()).getDeclaredField("mService");
			field.setAccessible(true);
			Object iCm = field.get(cm);
			Method mtd = Class.forName(iCm.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			mtd.setAccessible(true);
			mtd.invoke(iCm, enabled);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InlinedApi" })
	public static void setAirplaneMode(Context context, int state) {

		// From JELLY_BEAN_MR1 on, the call does nothing; the System setting is written only below
		// that level.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, state);
			// Post an intent to reload the state
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// Any nonzero state is reported as on in the broadcast extra.
			intent.putExtra("state", state != 0);
			context.sendBroadcast(intent);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InlinedApi" })
	public static boolean isAirplaneModeOn(Context context) {

		// Reads Settings.System below JELLY_BEAN_MR1 and Settings.Global from then on; a missing
		// value counts as off.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} else {

			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
	}

	/*
	 * Only returns true when the bluetooth adapter is fully on
	 */
	public static boolean isBluetoothOn() {

		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba == null) {
			return false;
		}

		try {
			// The turning-on and turning-off states count as off, as does any exception.
			return ba.getState() == BluetoothAdapter.STATE_ON;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Enable / disable bluetooth on the device
	 */
	public static void setBluetoothEnabled(boolean enabled) {

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the call does nothing.
		if (bluetoothAdapter != null) {

			if (enabled) {

				bluetoothAdapter.enable();
			} else {

				bluetoothAdapter.disable();
			}
		}
	}

	public static void setWifiEnabled(Context context, boolean enabled) {

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(enabled);
	}

	public static boolean isWifiEnabled(Context context) {

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.isWifiEnabled();
	}

	/*
	 * Current value of ContentResolver.getMasterSyncAutomatically
	 */
	public static boolean isAutoSyncEnabled() {

		return ContentResolver.getMasterSyncAutomatically();
	}

	/*
	 * Check if VibrationMode != SILENT
	 */
	public static boolean isVibrateOn(Context context) {

		boolean hasVibrate = false;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int vibrationMode = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		// Only on the matched devices before ICE_CREAM_SANDWICH is VIBRATE_SETTING_ONLY_SILENT
		// treated as off; every other path counts any positive setting as on.
		if ("MIUI".equals(android.os.Build.ID) || android.os.Build.MODEL.contains("MI-ONE")) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				hasVibrate = vibrationMode > 0;
			} else {
				if (vibrationMode != AudioManager.VIBRATE_SETTING_ONLY_SILENT)
					hasVibrate = vibrationMode > 0;
				else
					hasVibrate = false;
			}
		} else {
			hasVibrate = vibrationMode > 0;
		}
		return hasVibrate;
	}

	/*
	 * Helper function that estimates the time the battery level should last at
	 * the given state/settings. In minutes.
	 */
	public static float estimateBatteryMinutes(Context context) {

		// We only consider the following settings: airplane mode, screen
		// brightness, screen off timeout, mobile data on/off, vibration
		// on/off, notification volume, Bluetooth on/off, sync on/off,
		// haptic feedback

		final float MAX_BRIGHTNESS = 255.0f;

		// Get audio manager
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Initialize our content resolver object
		ContentResolver cr = context.getContentResolver();

		// The score starts at 0; settings that save power add minutes and settings that drain
		// subtract them.
		float result = 0;

		if (isAirplaneModeOn(context)) {
			result = 300.0f;
		}

		if (!isAutoBrightnessOn(cr)) {

			// Manual brightness subtracts up to 150: brightness 255 takes 150, and the fallback 77
			// takes about 45.3.
			result -= getScreenBrightness(cr) * 150.0f / MAX_BRIGHTNESS;
		}
		// A missing timeout defaults to 30000 ms, which counts as short and earns the bonus.
		if (getScreenOffTimeout(cr, 30000) <= 30000) {
			result += 150.0f;
		}
		// Add GSM/3G use:
		if (!isMobileDataEnabled(context)) {
			result += 150.0f;
		}

		// Add vibration use:
		if (!isVibrateOn(context)) {
			result += 150.0f;
		}

		// Share of the maximum notification volume, 0 to 1
		float streamScale = (float) am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		// Full notification volume subtracts 50 and silence subtracts nothing; the float cast
		// before dividing keeps the fraction.
		result -= streamScale * 50.0f;

		if (!isBluetoothOn()) {
			result += 150.0f;
		}

		if (!isAutoSyncEnabled()) {
			result += 150.0f;
		}

		// A missing haptic setting reads as 1, meaning on, so it earns no bonus.
		if (1 != Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1)) {
			result += 50.0f;
		}

		// A fixed base of 300 is added, so the score stays at least 100 even when every drain
		// applies.
		result += 300.0f;

		// Lower charge raises the divisor: at 80 percent the corrector is (1 - 0.8) * 8 = 1.6.
		float chargeCorrector = (1.0f - BatteryState.getChargePercent() / 100.0f) * 8.0f;

		// Multiplies by the raw level, not the percent. For example, score 900, level 80 and
		// corrector 1.6 give 900 * 80 / 27.1, about 2656.8 minutes.
		result = result * BatteryState.getLevel() / (chargeCorrector + 25.5f);

		// at most 96 hours
		if (result > 5760.0f)
			result = 5760.0f;

		return result;
	}

	public static Calendar getNextSleepTime() {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		// Only the hour is set for the 07:00 cases, so minutes and seconds carry over: 03:15
		// yields 07:15.
		if (7 > h) {
			cal.set(Calendar.HOUR_OF_DAY, 7);
		} else if (23 <= h && (23 != h || 30 <= m)) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
			cal.set(Calendar.HOUR_OF_DAY, 7);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 30);
		}

		return cal;
	}

	public static void scheduleSleepMode(Context context) {

		Calendar alarmTime = getNextSleepTime();

		// ==========================================
		// Now schedule our custom intent
		Intent sleepIntent = new Intent(context.getApplicationContext(), SleepModeService.class);
		sleepIntent.setAction("wait.what.batterybooster.SLEEP_MODE_SERVICE");
		// Request code 0 and flags 0 return the same PendingIntent for the same intent, so each
		// call replaces the alarm set before.
		PendingIntent pIntent = PendingIntent.getService(context.getApplicationContext(), 0, sleepIntent, 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time even while the device sleeps.
		am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pIntent);
	}

	public static void applyPowerMode(Context context, boolean force) {

		SharedPreferences preferences = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		// force runs the switch whatever the mode; otherwise it runs only while mode 3 is stored.
		if (force || 3 == preferences.getInt("radio", 0)) { // Sleep override!
			Date now = new Date(System.currentTimeMillis());
			// Encodes the time as HHMM, so 23:29 becomes 2329 and 07:05 becomes 705.
			int ntime = now.getHours() * 100 + now.getMinutes();
			// Airplane mode goes off only strictly between 07:00 and 23:30; exactly 700, and 2330
			// onward, turn it on.
			if (2330 > ntime && 700 < ntime) {
				setAirplaneMode(context, 0);
			} else {
				setAirplaneMode(context, 1);
			}
			// Each run sets the alarm for the next boundary.
			scheduleSleepMode(context);

			SharedPreferences.Editor editor = preferences.edit();
			// The stamp makes ScreenStateReceiver ignore screen events during the next second, so
			// one arriving right after this does not act.
			editor.putLong("lastChanged", System.currentTimeMillis());
			editor.commit();
		}
	}
}
