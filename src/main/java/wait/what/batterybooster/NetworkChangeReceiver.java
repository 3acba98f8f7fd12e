/*
 * Resets the stored mode to 0 when a broadcast arrives while "screenOn" is true, a non-zero mode
 * is set and at least 5000 ms have passed since "lastChanged". It then posts a dismissible notice
 * and stamps a new "lastChanged". It works on the same "BatteryBooster" preferences as
 * MainActivity.
 */
package wait.what.batterybooster;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class NetworkChangeReceiver extends BroadcastReceiver {

	public static Boolean enabled= true;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences prefs = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		Long lastChanged = prefs.getLong("lastChanged", 0);
		Boolean screenOn = prefs.getBoolean("screenOn", true);
    	SharedPreferences.Editor editor = prefs.edit();
    	if (screenOn) {
    		int index = prefs.getInt("radio", 0);
    		if(index != 0) {
    			// Example: mode applied at t, broadcast at t+3000 leaves the mode as it is; a
    			// broadcast at t+5000 resets it.
    			if(System.currentTimeMillis() >= lastChanged + 5000) {
    				index = 0;
    				editor.putInt("radio", index);
    				Notification notif = new Notification();

    				notif.icon = R.drawable.ic_launcher;
    				notif.when = System.currentTimeMillis();
    				// Unlike MainActivity's ongoing notice, this one clears when tapped.
    				notif.flags |= Notification.FLAG_AUTO_CANCEL;
    				Intent intent2 = new Intent(context, SplashActivity.class);
    				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent2, 0);

    				notif.setLatestEventInfo(context, "Battery Booster disabled", "Battery Booster disabled", contentIntent);

    				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    				// Same ID as MainActivity's notice, so this one replaces it.
    				final int NOTIFICATION_ID = 710927;
    				nm.notify(NOTIFICATION_ID, notif);
    				editor.putLong("lastChanged", System.currentTimeMillis());
    			}
    		}
    	}
    	// Committed on every broadcast, even when nothing was changed.
    	editor.commit();
		
	}

}
