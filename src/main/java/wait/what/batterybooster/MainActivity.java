/*
 * Hosts three tab pages in a ViewPager tied to action bar tabs, and turns taps into changes of
 * radio, brightness and process state recorded in the "BatteryBooster" preferences. The "radio"
 * preference holds the current mode index (0 to 3): onApplyBtnClick and onBoostBtnClick write it,
 * and updateNotification and onResume read it to show an ongoing notice and reselect the mode
 * page. Before leaving mode 0, putCurrentSettings saves the current radio and brightness state so
 * a later return to mode 0 can restore it. A Handler loop refreshes the status page with battery
 * time, charge and temperature, and the toggles, apply, resume, pause and destroy each reschedule
 * an hourly alarm for BatteryBoosterService.
 */
package wait.what.batterybooster;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import helper.lifecycle.LifecycleHelper;

import java.util.List;
import java.util.Locale;

public class MainActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener {

	SectionsPagerAdapter pagerAdapter;
	ViewPager viewPager;
	/**
	 * While true, each back press asks RateDialog again; it turns false on the call that shows the
	 * dialog.
	 */
	protected Boolean showRate;
	/**
	 * Mirrors the "autoChecked" preference, default true.
	 */
	protected boolean autoEnabled;
	/**
	 * Mirrors the "noticesChecked" preference, default true; updateNotification reads it.
	 */
	protected boolean noticesEnabled;
	protected SharedPreferences prefs;
	/**
	 * Both refresh runnables and the poll runnable repost through this field, so after
	 * restartPolling replaces it the refresh loop continues on the new Handler.
	 */
	protected Handler handler = null;
	protected Runnable updateRunnable = null;
	/**
	 * Time of the last counted back press; a second press within 5000 ms of it exits.
	 */
	protected long lastBackPressTime = 0;
	protected Boolean backPressed = false;
	protected Vibrator vibrator = null;
	private LifecycleHelper helper = null;
	private ScreenStateReceiver screenStateReceiver = null;

	/**
	 * Shows a progress dialog whose message steps through four texts on a fixed timer of 6 seconds
	 * in all; the background steps only sleep and publish progress, while onBoostBtnClick makes
	 * the actual changes on the UI thread.
	 */
	private class BoostTask extends AsyncTask<Void, Integer, Integer> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Created in onPreExecute so it exists on the UI thread before any progress update
			// arrives; the final true makes it indeterminate.
			progressDialog = ProgressDialog.show(MainActivity.this, "",
					"Stopping Bluetooth...", true);

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			return runBoostSteps(params);
		}

		/**
		 * Timeline: message 1 at 2000 ms, message 2 at 3000 ms, message 3 at 4500 ms, dismissal at
		 * 6000 ms. The returned 1 is passed to dismissDialog, which ignores it.
		 */
		protected Integer runBoostSteps(Void... params) {
			SystemClock.sleep(2000);
			publishProgress(1);
			SystemClock.sleep(1000);
			publishProgress(2);
			SystemClock.sleep(1500);
			publishProgress(3);
			SystemClock.sleep(1500);

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissDialog(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			showProgressMessage(values);
		}

		protected void showProgressMessage(Integer... values) {
			// Values match the numbers passed to publishProgress; any other value leaves the
			// message unchanged.
			switch (values[0]) {
			case 1:
				progressDialog.setMessage("Stopping WiFi...");
				break;
			case 2:
				progressDialog
						.setMessage("Reducing screen brightness...");
				break;
			case 3:
				progressDialog.setMessage("Killing background processes...");
				break;
			}
		}

		protected void dismissDialog(Integer result) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final ActionBar actionBar;
		TextView tab;
		LayoutInflater inflater;

		super.onCreate(savedInstanceState);
		// Set before setContentView so the first layout already runs without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		helper = new LifecycleHelper(this);
		setContentView(R.layout.activity_main);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		prefs = getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		this.autoEnabled = prefs.getBoolean("autoChecked", true);
		this.noticesEnabled = prefs.getBoolean("noticesChecked", true);
		// A stored 0 means either mode 0 or no mode saved yet; in both cases the current state is
		// saved so the mode-0 restore in onApplyBtnClick has values even on the first run.
		if (prefs.getInt("radio", 0) == 0) {
			// save initial settings
			Editor editor = prefs.edit();

			this.putCurrentSettings(editor);
			editor.commit();
		}

		// Runs after prefs and noticesEnabled are loaded, since it reads both.
		this.updateNotification();

		// Set up the action bar to show tabs.
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		BatteryState.register(this);
		this.showRate = RateDialog.shouldShowRateDialog(this);

		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		// Swiping selects the matching tab, and onTabSelected moves the pager for a tapped tab,
		// keeping the two in step.
		viewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// One custom tab per adapter page, added in page order, so a tab's position equals its
		// page index.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			inflater = LayoutInflater.from(this);
			tab = (TextView) inflater.inflate(R.layout.tab_title, null)
					.findViewById(R.id.tabTitleView);
			tab.setText(pagerAdapter.getPageTitle(i));
			actionBar.addTab(actionBar.newTab().setCustomView(tab)
					.setTabListener(this));
		}

		handler = new Handler();
		// First run after 5 s, then every 5 s, until onPause or onResume removes it.
		updateRunnable = new Runnable() {
			public void run() {
				// The cast relies on page 0 being StatusFragment in SectionsPagerAdapter.getItem.
				StatusFragment fragment = (StatusFragment) pagerAdapter
						.getItem(0);
				if (fragment != null) {
					fragment.setTimeLeft(SystemSettings
							.estimateBatteryMinutes(MainActivity.this));
					fragment.setPercentage(BatteryState.getChargePercent());
					fragment.setTemperature(BatteryState.getTemperature());
				}
				handler.postDelayed(this, 1000 * 5);
			}
		};

		handler.postDelayed(updateRunnable, 1000 * 5);

		// Register screen on/off intent filter
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateReceiver = new ScreenStateReceiver();

		// Paired with unregisterReceiver in onDestroy.
		this.registerReceiver(screenStateReceiver, filter);
		
        helper.start();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Tap handlers map to mode indices None 0, Basic 1, Ultimate 2, Sleep 3, the same order as
	 * modeToasts; they only select a mode, which takes effect in onApplyBtnClick.
	 */
	public void onModeItemNoneClick(View view) {
		vibrator.vibrate(30);
		((ModeFragment) pagerAdapter.getItem(1)).selectMode(0);
	}

	public void onModeItemBasicClick(View view) {
		vibrator.vibrate(30);
		((ModeFragment) pagerAdapter.getItem(1)).selectMode(1);
	}

	public void onModeItemUltimateClick(View view) {
		vibrator.vibrate(30);
		((ModeFragment) pagerAdapter.getItem(1)).selectMode(2);
	}

	public void onModeItemSleepClick(View view) {
		vibrator.vibrate(30);
		((ModeFragment) pagerAdapter.getItem(1)).selectMode(3);
	}

	/**
	 * Toggles and saves the flag, reschedules the alarm, restyles the tapped button, and refreshes
	 * the notification so it is removed at once when notices are turned off.
	 */
	public void onNoticesBtnClick(View view) {
		Button button;

		vibrator.vibrate(30);
		this.noticesEnabled = !this.noticesEnabled;

		Editor editor = prefs.edit();

		editor.putBoolean("noticesChecked", this.noticesEnabled);
		editor.commit();

		this.scheduleServiceAlarm();

		if (this.noticesEnabled) {
			Toast.makeText(this, "Notifications are now enabled",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Notifications are now disabled",
					Toast.LENGTH_SHORT).show();
		}

		button = (Button) view;
		button
				.setBackgroundResource(this.noticesEnabled ? R.drawable.small_circle_filled
						: R.drawable.small_circle_not_filled);
		button.setTextColor(this.noticesEnabled ? getResources().getColor(
				R.color.third) : getResources().getColor(R.color.text));
		this.updateNotification();
	}

	/**
	 * Same pattern as onNoticesBtnClick, but the notification is left as it is.
	 */
	public void onAutoBtnClick(View view) {
		Button button;

		vibrator.vibrate(30);
		this.autoEnabled = !this.autoEnabled;

		Editor editor = prefs.edit();

		editor.putBoolean("autoChecked", this.autoEnabled);
		editor.commit();

		this.scheduleServiceAlarm();

		if (this.autoEnabled) {
			Toast.makeText(this, "Auto boost in the background is now enabled",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this,
					"Auto boost in the background is now disabled",
					Toast.LENGTH_SHORT).show();
		}

		button = (Button) view;
		button
				.setBackgroundResource(this.autoEnabled ? R.drawable.small_circle_filled
						: R.drawable.small_circle_not_filled);
		button.setTextColor(this.autoEnabled ? getResources().getColor(
				R.color.third) : getResources().getColor(R.color.text));
	}

	/**
	 * Both arrays are indexed directly by the mode index, so every mode 0 to 3 needs an entry
	 * here.
	 */
	String[] modeToasts = { "None mode has been enabled.",
			"Basic mode has been enabled.", "Ultimate mode has been enabled.",
			"Airplane mode has been enabled: 23:30 - 07:00" };
	String[] modeNotices = { "None mode is enabled.", "Basic mode is enabled.",
			"Ultimate mode is enabled.",
			"Airplane mode is enabled: 23:30 - 07:00" };

	/**
	 * Applies the mode selected on page 1, records it in "radio" with a "lastChanged" stamp, then
	 * refreshes the notice and the alarm.
	 */
	public void onApplyBtnClick(View view) {
		vibrator.vibrate(30);

		ModeFragment fragment = (ModeFragment) pagerAdapter.getItem(1);
		Editor editor = prefs.edit();
		// With no fragment the mode falls back to 0.
		int index = (fragment != null) ? fragment.getSelectedMode() : 0;

		// Restores only when moving from a non-zero mode to 0; applying 0 while already at 0
		// changes no settings and only restamps "lastChanged".
		if (index == 0 && prefs.getInt("radio", 0) != index) {

			SystemSettings.setAirplaneMode(getBaseContext(), prefs.getBoolean(
					"AirplaneMode", false) ? 1 : 0);
			SystemSettings.setBluetoothEnabled(prefs
					.getBoolean("Bloetooth", false));
			SystemSettings.setMobileDataEnabled(getBaseContext(), prefs
					.getBoolean("MobileData", true));
			SystemSettings.setWifiEnabled(getBaseContext(), prefs.getBoolean(
					"WiFi", true));
			// If no brightness was saved, the current brightness is written back, leaving it
			// unchanged.
			Settings.System.putInt(this.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, prefs.getInt(
							"ScreenBrightness", SystemSettings.getScreenBrightness(getContentResolver())));
		} else {

			// Records the state before any change below, so a later switch back to mode 0 has
			// values to restore. Only while at mode 0, so another mode's reduced state does not
			// replace them.
			if (prefs.getInt("radio", 0) == 0) {
				this.putCurrentSettings(editor);
			}

			// Mode 1 changes no system settings here; it only saves the snapshot and the mode
			// index. Mode 2 turns radios off only when airplane mode is off, and sets brightness
			// to 100 in either case.
			if (2 == index) {

				if (!SystemSettings.isAirplaneModeOn(getBaseContext())) {
					SystemSettings.setBluetoothEnabled(false);
					SystemSettings.setMobileDataEnabled(getBaseContext(), false);
					SystemSettings.setWifiEnabled(getBaseContext(), false);
				}
				Settings.System.putInt(this.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS, 100);
			} else if (3 == index) {

				SystemSettings.applyPowerMode(this, true);
			}
		}

		// NetworkChangeReceiver compares "lastChanged" to the current time and leaves the mode
		// alone for 5000 ms after this stamp.
		editor.putInt("radio", index);
		editor.putLong("lastChanged", System.currentTimeMillis());
		editor.commit();

		Toast.makeText(this, modeToasts[index], Toast.LENGTH_SHORT).show();

		this.updateNotification();
		this.scheduleServiceAlarm();
	}

	/**
	 * The radio and brightness state that the mode-0 restore in onApplyBtnClick reads back.
	 */
	private void putCurrentSettings(Editor editor) {
		// These keys, "Bloetooth" included, must match the ones read in the mode-0 restore.
		editor.putBoolean("Bloetooth", SystemSettings.isBluetoothOn());
		editor.putBoolean("AirplaneMode", SystemSettings
				.isAirplaneModeOn(this));
		editor.putBoolean("MobileData", SystemSettings
				.isMobileDataEnabled(this));
		editor.putBoolean("WiFi", SystemSettings.isWifiEnabled(this));
		editor.putInt("ScreenBrightness", SystemSettings
				.getScreenBrightness(getContentResolver()));
	}

	/**
	 * Posts an ongoing, non-clearable notice for modes 1 to 3 when notices are on; tapping it
	 * opens SplashActivity. NetworkChangeReceiver uses the same ID, so either notice replaces the
	 * other.
	 */
	protected void updateNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (this.noticesEnabled && prefs.getInt("radio", 0) > 0) {
			Notification notif = new Notification();

			notif.icon = R.drawable.ic_launcher;
			notif.when = System.currentTimeMillis();
			notif.flags |= Notification.FLAG_NO_CLEAR;
			Intent intent = new Intent(getBaseContext(), SplashActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, 0);

			notif.setLatestEventInfo(this, "Battery Booster",
					modeNotices[prefs.getInt("radio", 0)], contentIntent);
			final int NOTIFICATION_ID = 710927;
			nm.notify(NOTIFICATION_ID, notif);
		} else {
			// cancelAll removes every notification this app has posted, the receiver's one
			// included.
			nm.cancelAll();
		}
	}

	@Override
	protected void onDestroy() {
		this.scheduleServiceAlarm();
		// Stops the refresh loop and unregisters the screen receiver before the activity goes
		// away.
		handler.removeCallbacks(updateRunnable);
		unregisterReceiver(screenStateReceiver);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		this.scheduleServiceAlarm();
		// Stops the refresh loop while the activity is hidden; onResume starts a new one.
		handler.removeCallbacks(updateRunnable);

		super.onPause();
		
		helper.pause();
	}

	@Override
	protected void onResume() {
		// Asks the pager to refresh its pages before the stored mode is reselected below.
		pagerAdapter.notifyDataSetChanged();

		this.scheduleServiceAlarm();

		// A fresh handler and runnable on each resume, replacing the loop onCreate started; this loop
		// refreshes every 200 ms, not every 5 s.
		handler.removeCallbacks(updateRunnable);
		handler = new Handler();
		updateRunnable = new Runnable() {
			public void run() {
				StatusFragment fragment = (StatusFragment) pagerAdapter
						.getItem(0);
				if (fragment != null) {
					fragment.setTimeLeft(SystemSettings
							.estimateBatteryMinutes(MainActivity.this));
					fragment.setPercentage(BatteryState.getChargePercent());
					fragment.setTemperature(BatteryState.getTemperature());
				}
				handler.postDelayed(this, 200);
			}
		};

		handler.postDelayed(updateRunnable, 200);

		if (this.prefs == null)
			this.prefs = getSharedPreferences("BatteryBooster",
					Context.MODE_PRIVATE);
		((ModeFragment) pagerAdapter.getItem(1)).selectMode(prefs.getInt(
				"radio", 0));

		super.onResume();
		
		helper.resume();
	}

	/**
	 * Trace with showRate already false: the first press shows the toast because lastBackPressTime
	 * is 0, and a second press within 5000 ms exits. While showRate is true, the first press only
	 * re-asks RateDialog and sets backPressed, so the double-press check starts from the next
	 * press.
	 */
	@Override
	public void onBackPressed() {
		if (this.showRate) {
			this.showRate = RateDialog.shouldShowRateDialog(this);
		} else {
			backPressed = true;
		}
		if (backPressed) {
			// Example: presses at t and t+3000 exit; presses at t and t+6000 only show the toast
			// again and restart the window.
			if (System.currentTimeMillis() - lastBackPressTime < 5000) {
	            helper.exit();

				super.onBackPressed();
			} else {
				Toast.makeText(this,
						"Press back button twice to exit Battery Booster.",
						Toast.LENGTH_SHORT).show();
			}
			lastBackPressTime = System.currentTimeMillis();
		}
		backPressed = true;
	}

	/**
	 * The same intent and request code 0 give a matching PendingIntent, so cancel removes the
	 * earlier alarm. The new alarm first runs now, then every hour (AlarmManager.INTERVAL_HOUR), and
	 * wakes the device.
	 */
	private void scheduleServiceAlarm() {
		Intent intent = new Intent(this, BatteryBoosterService.class);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent piUpdate = PendingIntent.getService(this, 0, intent, 0);
		alarmManager.cancel(piUpdate);
		alarmManager
				.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR,
						piUpdate);
	}

	/**
	 * Page 0 is StatusFragment, 1 is ModeFragment, 2 is TaskKillerFragment; getCount must match
	 * these cases, since any other index yields null.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;

			switch (i) {
			case 0:
				fragment = new StatusFragment();
				break;
			case 1:
				fragment = new ModeFragment();
				break;
			case 2:
				fragment = new TaskKillerFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {

			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are uppercased with the device's default locale.
			Locale l = Locale.getDefault();
			String text = null;

			switch (position) {
			case 0:
				text = getString(R.string.title_section1).toUpperCase(l);
				break;
			case 1:
				text = getString(R.string.title_section2).toUpperCase(l);
				break;
			case 2:
				text = getString(R.string.title_section3).toUpperCase(l);
				break;
			}
			return text;
		}
	}

	

	


	private Runnable pollRunnable = null;
	
	/**
	 * Drops any pending poll, replaces the shared handler, polls after 100 ms, then retries every
	 * 500 ms until helper.poll() returns true.
	 */
	private void restartPolling() {
		if(handler != null) {
			handler.removeCallbacks(pollRunnable);
		}
		
		handler = new Handler();
		pollRunnable = new Runnable() {
			public void run() {
				// retry until the helper reports success
				if(!helper.poll()) {
					handler.postDelayed(pollRunnable, 500);
				}
			}
		};
		handler.postDelayed(pollRunnable, 100);
	}
	
	/**
	 * Boosts at most once per 600000 ms (10 minutes). Example: a last boost 9 minutes ago gives
	 * 540000, not over the limit, so only the toast shows. A missing "date_lastBoosted" reads as
	 * 0, so the first boost always runs.
	 */
	public void onBoostBtnClick(View view) {

		vibrator.vibrate(30);

		long lastBoosted = prefs.getLong("date_lastBoosted", 0);
		boolean shouldBoost = (System.currentTimeMillis() - lastBoosted) > 600000;

		if (shouldBoost) {
			// The dialog's timed messages run in parallel with the changes below, which are made
			// at once on the UI thread.
			new BoostTask().execute();
			if (!SystemSettings.isAirplaneModeOn(this)) {
				SystemSettings.setBluetoothEnabled(false);
				SystemSettings.setWifiEnabled(this, false);
			}
			Settings.System.putInt(this.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 100);

			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			List<RunningAppProcessInfo> procList = activityManager
					.getRunningAppProcesses();
			// Asks the system to kill background processes for each running process name it
			// reports.
			for (RunningAppProcessInfo procInfo : procList) {
				activityManager.killBackgroundProcesses(procInfo.processName);
			}

			Editor editor = prefs.edit();

			editor.putLong("date_lastBoosted", System.currentTimeMillis());
			// Records mode 1 (Basic) as the current mode, without saving the snapshot that
			// onApplyBtnClick saves.
			editor.putInt("radio", 1);
			editor.commit();
			
			restartPolling();
		} else {
			Toast.makeText(this, "Battery usage is at good stage, please boost later.",
					Toast.LENGTH_SHORT).show();
			// Polling restarts in both branches.
			restartPolling();
		}
	}
}
