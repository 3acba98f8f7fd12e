/*
 * Reacts to screen-on and screen-off broadcasts while mode 1 is stored, toggling radios from saved
 * preferences at most once per second. Screen off turns off Bluetooth and Wi-Fi unless airplane
 * mode is on. Screen on turns airplane mode off if it is not wanted, and sets Bluetooth and Wi-Fi
 * to their stored values. Every broadcast stamps "lastChanged", which applyPowerMode also writes.
 */
package wait.what.batterybooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenStateReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {

		SharedPreferences preferences = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		// TODO check if really needed (easy static variable?)
		Integer mode = preferences.getInt("radio", 0);
		Boolean airplaneMode = preferences.getBoolean("AirplaneMode", false);
		Boolean bluetooth = preferences.getBoolean("Bloetooth", false);
		Boolean wifi = preferences.getBoolean("WiFi", true);

		// Events less than 1000 ms after this stamp are ignored: with last 10000, a broadcast at
		// 10999 is skipped and one at 11000 acts.
		Long last = preferences.getLong("lastChanged", 0);
		SharedPreferences.Editor editor = preferences.edit();

		// Only change the state if it was long enough unchanged-
		// We assume that other settings did not change before:
		if (System.currentTimeMillis() >= last + 1000) {

			// Only mode 1 acts on screen events; the "screenOn" flag is written only inside this
			// branch.
			if (1 == mode) {

				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

					if (SystemSettings.isAirplaneModeOn(context) && !airplaneMode) {
						SystemSettings.setAirplaneMode(context, 0);
					}
					SystemSettings.setBluetoothEnabled(bluetooth);
					SystemSettings.setWifiEnabled(context, wifi);
					editor.putBoolean("screenOn", true);
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

					if (SystemSettings.isAirplaneModeOn(context)) {
					} else {

						SystemSettings.setBluetoothEnabled(false);
						SystemSettings.setWifiEnabled(context, false);
					}
					editor.putBoolean("screenOn", false);
				}

			}
		}
		// Runs for skipped events too, so broadcasts arriving less than a second apart keep
		// pushing the window forward.
		editor.putLong("lastChanged", System.currentTimeMillis());
		editor.commit();
	}

}
