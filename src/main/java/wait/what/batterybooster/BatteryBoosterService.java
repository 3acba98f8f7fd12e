/*
 * Kills the background processes of every running process name when the autoChecked flag in the
 * BatteryBooster prefs is set, then stops itself, so nothing is kept between starts.
 */
package wait.what.batterybooster;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the hourly alarm of MainActivity.scheduleServiceAlarm. While auto boost is on, it
 * kills the background processes of the running apps, then stops itself.
 */
public class BatteryBoosterService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A missing flag reads as true, so boosting runs before the user ever toggles it.
		if (getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE).getBoolean("autoChecked", true)) {
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			for (RunningAppProcessInfo procInfo : activityManager.getRunningAppProcesses()) {
				activityManager.killBackgroundProcesses(procInfo.processName);
			}
		}
		stopSelf();

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
