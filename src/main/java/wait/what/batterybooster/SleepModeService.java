/*
 * Hands each start to SystemSettings.applyPowerMode with false, then stops itself;
 * START_NOT_STICKY keeps Android from recreating it after a kill.
 */
package wait.what.batterybooster;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the alarm of SystemSettings.scheduleSleepMode at 23:30 or 07:00. While mode 3 is
 * saved, applyPowerMode switches airplane mode and sets the next alarm.
 */
public class SleepModeService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		SystemSettings.applyPowerMode(this, false);
		stopSelf();

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
