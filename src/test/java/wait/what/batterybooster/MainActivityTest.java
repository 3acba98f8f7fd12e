/*
 * Checks the screen through a MainActivity built by Robolectric. The tests drive it only through
 * clicks on its views, looper idles and broadcasts. They read results from views, prefs, toasts,
 * dialogs and the fixture's helpers. The prefs key radio holds the saved mode: 0 to 3 for None,
 * Basic, Ultimate and Sleep, the same order as the mode page's check boxes. Several tests seed the
 * prefs before starting the activity, because the screen shows them as soon as it is set up.
 */
package wait.what.batterybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen jobs, through MainActivity as the app sets it up and clicks on its own views.
 */
public class MainActivityTest extends AppFixture {

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// A click may post work to the main looper, so that work runs before the caller asserts.
		idle(0);
	}

	/** Clicks the row of the mode page that holds the given view. */
	private void clickRow(MainActivity main, int id) {
		((View) main.findViewById(id).getParent()).performClick();
	}

	@Test
	public void launcherOpensThreeTabsInStepWithThePager() throws Exception {
		// Goes through the manifest's launcher and the activity it opens, rather than building
		// MainActivity directly.
		MainActivity main = (MainActivity) StartApp.launch();
		ActionBar actionBar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

		assertEquals(3, actionBar.getTabCount());
		// Each tab title is a TypefacedTextView that loads the font its layout names.
		TextView title = (TextView) actionBar.getTabAt(0).getCustomView();
		assertEquals("STATUS", title.getText().toString());
		assertEquals("calibri.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
		assertTrue(main.findViewById(R.id.tLeftView).isShown());

		// Selecting tab 2 must move the pager. The idle lets the page switch finish before the
		// button's visibility is checked.
		actionBar.selectTab(actionBar.getTabAt(2));
		idle(0);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.killTasksButton).isShown());

		// The reverse also holds: moving the pager selects the matching tab.
		pager.setCurrentItem(1);
		assertEquals(1, actionBar.getSelectedNavigationIndex());
	}

	@Test
	public void statusPageFollowsTheBatteryBroadcastWhileShown() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();

		// 30 of 40 gives 75%. The temperature extra is in tenths of a degree, so 315 shows as
		// 31°C: the decimal is dropped, not rounded.
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 40).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
		idle(250);

		assertEquals("75%", text(main, R.id.percentageView));
		assertEquals("31\u00b0C", text(main, R.id.temperatureView));
		// Time left depends on the estimate, so only its hours-and-minutes form is checked.
		assertTrue(text(main, R.id.tLeftView).matches("\\d+h \\d+m"));

		// After pause, a broadcast of 10 of 40 followed by six seconds of looper time must leave
		// 75% on screen, so updates stop while paused.
		controller.pause();
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
				.putExtra(BatteryManager.EXTRA_SCALE, 40));
		idle(6000);
		assertEquals("75%", text(main, R.id.percentageView));
	}

	@Test
	public void autoAndNoticesButtonsToggleTheirSetting() {
		prefs.edit().putInt("radio", 2).commit();
		MainActivity main = start();
		// Starting with radio 2 saved is enough for the activity to post the shared notification.
		assertNotNull(notification());
		Button auto = (Button) main.findViewById(R.id.autoBtn);

		// autoChecked reads as true when missing, so the first click turns it off. That click also
		// swaps the button to the hollow circle and the plain text color.
		click(main, R.id.autoBtn);
		assertFalse(prefs.getBoolean("autoChecked", true));
		assertEquals("Auto boost in the background is now disabled", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.small_circle_not_filled, shadowOf(auto.getBackground()).getCreatedFromResId());
		assertEquals(main.getResources().getColor(R.color.text), auto.getCurrentTextColor());

		click(main, R.id.autoBtn);
		assertTrue(prefs.getBoolean("autoChecked", false));
		assertEquals(R.drawable.small_circle_filled, shadowOf(auto.getBackground()).getCreatedFromResId());

		// Turning notices off also removes the notification that is already posted.
		click(main, R.id.noticesBtn);
		assertFalse(prefs.getBoolean("noticesChecked", true));
		assertEquals("Notifications are now disabled", ShadowToast.getTextOfLatestToast());
		assertEquals(null, notification());
	}

	@Test
	public void boostTurnsRadiosOffOnceInTenMinutesAndNoneRestoresThem() {
		// Two processes are faked. The last one killed must be the second, which shows the boost
		// walks the whole list.
		setProcesses("com.example.one", "com.example.two");
		MainActivity main = start();

		// Nothing is idled yet, so the progress dialog can be seen while the boost work is still
		// pending.
		main.findViewById(R.id.boostBtn).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(0);
		assertEquals("com.example.two", killedLast());
		assertFalse(wifi.isWifiEnabled());
		assertFalse(SystemSettings.isBluetoothOn());
		// Brightness 100 and radio 1 show that the boost leaves the app in Basic mode.
		assertEquals(100, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
		assertEquals(1, prefs.getInt("radio", 0));

		// A second boost straight away is refused with a toast, because it falls within the ten
		// minutes.
		click(main, R.id.boostBtn);
		assertEquals("Battery usage is at good stage, please boost later.", ShadowToast.getTextOfLatestToast());

		// None after the boost restores the state recorded when the app started.
		clickRow(main, R.id.noneView);
		// Only Apply commits the tapped row.
		click(main, R.id.applyBtn);
		assertTrue(SystemSettings.isBluetoothOn());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void modeRowsAndCheckBoxesLeaveOneModeChecked() {
		prefs.edit().putInt("radio", 2).commit();
		MainActivity main = start();
		// Listed in screen order, so index i matches radio value i.
		int[] boxes = { R.id.noneCheckBox, R.id.basicCheckBox, R.id.ultimateCheckBox, R.id.sleepCheckBox };

		// The saved mode is checked, and Apply without a tap keeps it.
		assertTrue(((CheckBox) main.findViewById(R.id.ultimateCheckBox)).isChecked());
		click(main, R.id.applyBtn);
		assertEquals(2, prefs.getInt("radio", 0));

		// Tapping a row or a box must leave exactly one box checked: the one for that mode.
		clickRow(main, R.id.basicView);
		for (int i = 0; i < 4; i++) {
			assertEquals(i == 1, ((CheckBox) main.findViewById(boxes[i])).isChecked());
		}
		click(main, R.id.ultimateCheckBox);
		for (int i = 0; i < 4; i++) {
			assertEquals(i == 2, ((CheckBox) main.findViewById(boxes[i])).isChecked());
		}
	}

	@Test
	public void applyUltimateThenAirplaneThenNone() {
		// A known brightness before start lets the test see None put it back.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		MainActivity main = start();

		clickRow(main, R.id.ultimateView);
		click(main, R.id.applyBtn);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(SystemSettings.isBluetoothOn());
		assertEquals(100, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
		assertEquals("Ultimate mode has been enabled.", ShadowToast.getTextOfLatestToast());
		assertEquals("Ultimate mode is enabled.", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		clickRow(main, R.id.sleepView);
		click(main, R.id.applyBtn);
		// Sleep is saved as 3 and schedules the SleepModeService alarm.
		assertEquals(3, prefs.getInt("radio", 0));
		assertNotNull(alarmFor(SleepModeService.class));

		// None restores the state from before Ultimate.
		clickRow(main, R.id.noneView);
		click(main, R.id.applyBtn);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(SystemSettings.isBluetoothOn());
		// 200 again shows that None goes back to the state from before Ultimate, even after
		// passing through Sleep.
		assertEquals(200, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
		assertEquals(0, prefs.getInt("radio", -1));
	}

	@Test
	public void taskKillerListsChecksAndKillsProcesses() {
		// Only com.example.one is installed with a label and an icon. The other two names belong
		// to no package, and the list shows them by process name.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.one";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = "com.example.one";
		installed.applicationInfo.nonLocalizedLabel = "Example One";
		shadowOf(context.getPackageManager()).installPackage(installed);
		shadowOf(context.getPackageManager()).setApplicationIcon("com.example.one", new ColorDrawable(Color.GREEN));
		setProcesses("com.example.one", "com.example.two", "com.example.three");
		MainActivity main = start();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		// The task page is opened through the pager and built before its list is read.
		idle(0);
		ListView list = (ListView) main.findViewById(R.id.taskListView);
		TaskListAdapter adapter = (TaskListAdapter) list.getAdapter();

		assertEquals("3", text(main, R.id.taskCountView));
		assertEquals("Example One", ((TextView) list.getChildAt(0).findViewById(R.id.appNameTextView)).getText().toString());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.iconImageView)).getDrawable());
		assertEquals("com.example.two", ((TextView) list.getChildAt(1).findViewById(R.id.appNameTextView)).getText().toString());

		CheckBox all = (CheckBox) main.findViewById(R.id.allCheckBox);
		// The first click clears every row and the second checks them all, so the rows begin
		// checked.
		all.performClick();
		for (int i = 0; i < 3; i++) {
			assertFalse(adapter.getRow(i).getKillChecked());
		}
		all.performClick();
		for (int i = 0; i < 3; i++) {
			assertTrue(adapter.getRow(i).getKillChecked());
		}

		// A row toggles both through an item click and through its own check box.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(adapter.getRow(0).getKillChecked());
		list.getChildAt(1).findViewById(R.id.checkBox).performClick();
		assertFalse(adapter.getRow(1).getKillChecked());
		list.getChildAt(1).findViewById(R.id.checkBox).performClick();
		assertTrue(adapter.getRow(1).getKillChecked());

		// Row 0 is now unchecked while rows 1 and 2 are checked. Two processes die, the third name
		// last, the dialog counts 2, and only com.example.one stays listed.
		click(main, R.id.killTasksButton);
		assertEquals("com.example.three", killedLast());
		assertEquals("1", text(main, R.id.taskCountView));
		assertEquals("com.example.one", adapter.getRow(0).getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("2", ((TextView) dialog.findViewById(R.id.killedCntView)).getText().toString());

		dialog.findViewById(R.id.okButton).performClick();
		// Killing does not shrink the faked process list, so once the list is rebuilt within these
		// five seconds all three show again.
		idle(5000);
		assertEquals("3", text(main, R.id.taskCountView));
	}

	@Test
	public void rateDialogButtons() {
		MainActivity main = start();
		// The rate dialog shows on this first start.
		Dialog dialog = ShadowDialog.getLatestDialog();

		dialog.findViewById(R.id.maybe_later).performClick();
		assertFalse(dialog.isShowing());

		// The rate dialog keeps its state in its own prefs file, not in BatteryBooster.
		SharedPreferences ratePrefs = context.getSharedPreferences("VolumeBooster", Context.MODE_PRIVATE);
		RateDialog.showRateDialog(main, ratePrefs.edit());
		ShadowDialog.getLatestDialog().findViewById(R.id.another_cool_app_btn).performClick();
		assertEquals("market://search?q=pub:Example Apps", shadowOf(main).getNextStartedActivity().getDataString());

		ShadowDialog.getLatestDialog().findViewById(R.id.i_love_it).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://details?id="));
		// Choosing to rate sets dontshowagain and closes the dialog.
		assertTrue(ratePrefs.getBoolean("dontshowagain", false));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backKeyTwiceWithinFiveSecondsExits() {
		MainActivity main = start();

		main.onBackPressed();
		assertEquals("Press back button twice to exit Battery Booster.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// 4000 ms stays inside the five-second window, so the second press finishes the activity.
		idle(4000);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
