/*
 * Caches each battery broadcast in the "BatteryBooster" preferences and reads it back as a
 * percent, a raw level and whole degrees. register stores a context and attaches the static
 * receiver. From then on, every ACTION_BATTERY_CHANGED broadcast overwrites the stored fields. The
 * getters read only the preferences: before register they return fixed fallbacks, and before the
 * first broadcast they return their getInt defaults.
 */
package wait.what.batterybooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public class BatteryState {

	/**
	 * Set by register and used by both the receiver and the getters; while it is null, each getter
	 * returns its fallback.
	 */
	private static Context context = null;

	private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context receivedContext, Intent intent) {

			// Writes through the stored context rather than receivedContext, so register must have
			// run before any broadcast is handled.
			SharedPreferences preferences = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putInt("health", intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0));

			editor.putInt("icon_small", intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0));
			editor.putInt("level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));

			editor.putInt("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
			// A missing EXTRA_PRESENT reads as false.
			editor.putBoolean("present", intent.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT));

			editor.putInt("scale", intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
			editor.putInt("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0));

			editor.putString("technology", intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
			editor.putInt("temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
			editor.putInt("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));

			// commit writes before returning, so a getter called right after the broadcast sees
			// the new values.
			editor.commit();
		}
	};

	public static void register(Context context) {

		BatteryState.context = context; // Use this in handler as well
		context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); // TODO necessary?
	}

	public static int getChargePercent() {

		if (null == context) {
			return 50;
		}
		// The defaults 50 and 100 give 50 percent before any broadcast has been stored.
		SharedPreferences preferences = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		int level = preferences.getInt("level", 50);
		int scale = preferences.getInt("scale", 100);
		if (level < 0 || scale <= 0) {
			return 50; // If hardware returns false values, we assume bad state
		} else {
			// Integer division truncates: level 37 with scale 50 gives 3700 / 50 = 74, and level 1
			// with scale 3 gives 33.
			return level * 100 / scale;
		}
	}

	public static int getLevel() {

		if (null == context) {
			return 50;
		}
		SharedPreferences preferences = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);

		return preferences.getInt("level", 50);
	}

	public static int getTemperature() {

		if (null == context) {
			return 25;
		}
		SharedPreferences preferences = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		// The stored value is in tenths of a degree, so 253 becomes 25; the default 250 matches
		// the 25 returned without a context.
		return preferences.getInt("temperature", 250) / 10;
	}
}
