/*
 * Lists running app processes with a check box each, kills the checked ones' background processes
 * on demand, and reports the count with a fresh battery estimate. refreshTaskList builds a new
 * TaskListAdapter from ActivityManager.getRunningAppProcesses. The select-all box, row clicks and
 * the kill button all work through the adapter's ProcessItem rows. After killing, checked rows are
 * removed and a dialog is shown; pressing OK reloads the list five seconds later.
 */
package wait.what.batterybooster;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskKillerFragment extends Fragment {

	private View rootView;
	/**
	 * Replaced on every refreshTaskList; the row-click listener reads this field, while the
	 * buttons get the adapter from the list view, which refreshTaskList sets to the same object.
	 */
	TaskListAdapter taskAdapter;
	protected Vibrator vibrator = null;

	public TaskKillerFragment() {

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_task_killer, container, false);
		// Inflated only to apply the font to its name view; nothing here adds it to the layout.
		View taskRow = inflater.inflate(R.layout.task_list, container, false);

		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		Typeface calibriFont = Typeface.createFromAsset(getActivity().getAssets(), "calibri.ttf");
		TextView textView = (TextView) rootView.findViewById(R.id.totalTasksView);
		textView.setTypeface(calibriFont);
		TextView taskCountView = (TextView) rootView.findViewById(R.id.taskCountView);
		taskCountView.setTypeface(calibriFont);
		CheckBox allCheckBox = (CheckBox) rootView.findViewById(R.id.allCheckBox);
		allCheckBox.setTypeface(calibriFont);
		textView = (TextView) taskRow.findViewById(R.id.appNameTextView);
		textView.setTypeface(calibriFont);

		// ===========================================

		allCheckBox.setOnClickListener(new View.OnClickListener() {

			// This function checks and unchecks all rows at once
			@Override
			public void onClick(View view) {

				vibrator.vibrate(30);

				CheckBox checkBox = (CheckBox) view;
				TaskListAdapter adapter = (TaskListAdapter) getTaskListView().getAdapter();
				int count = adapter.getCount();
				boolean checked = checkBox.isChecked();
				// Sets both the flag, which the kill loop reads, and the row's box; any exception
				// from the box is swallowed, so the remaining rows still get their flag.
				for (int i = 0; i < count; ++i) {

					ProcessItem item = adapter.getRow(i);
					item.setKillChecked(checked);
					try {
						item.getCheckBox().setChecked(checked);
					} catch (Exception e) {
					}
				}
			}
		});

		// ===========================================

		Button btn = (Button) rootView.findViewById(R.id.killTasksButton);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				vibrator.vibrate(30);
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
				TaskListAdapter adapter = (TaskListAdapter) getTaskListView().getAdapter();
				int count = adapter.getCount();
				activityManager.getMemoryInfo(mi);
				// Free memory is sampled before and after the kill calls to measure the gain.
				long originMemory = mi.availMem;
				int killCount = 0;

				for (int i = 0; i < count; ++i) {

					ProcessItem processItem = adapter.getRow(i);
					// getKillChecked is unboxed here, so a row's flag must not be null.
					if (processItem.getKillChecked()) {

						activityManager.killBackgroundProcesses(processItem.getPackageName());
						// Counts kill requests made, not processes confirmed gone.
						++killCount;
					}
				}
				activityManager.getMemoryInfo(mi);
				long finalMemory = mi.availMem;
				// Clamped to 0 when free memory did not grow: 500 MB before and 480 MB after gives
				// 0, not a negative gain.
				if (finalMemory > originMemory) {

					finalMemory -= originMemory;
				} else {

					finalMemory = 0;
				}

				// Runs before the count is read, so the label shows only the rows that remain.
				adapter.removeCheckedRows();

				TextView taskCountView = (TextView) rootView.findViewById(R.id.taskCountView);
				taskCountView.setText(adapter.getCount() + "");

				Time now = new Time(Time.getCurrentTimezone());
				now.setToNow();
				// Passes the gain, the total now free and the time; the dialog text uses the kill
				// count, the time and a new estimate.
				showResultDialog(killCount, finalMemory, mi.availMem, now);
			}
		});

		// Fill the task list
		refreshTaskList();

		return rootView;
	}

	/**
	 * Show result dialog with battery time left and boost time
	 * 
	 * @param killedNumber number of killed processes
	 * @param boostMem memory freed by killing
	 * @param totalFreeMem free memory after killing
	 * @param time time of the boost
	 */
	public void showResultDialog(int killedNumber, long boostMem, long totalFreeMem, Time time) {

		final Dialog dialog = new Dialog(getActivity());
		// The estimate is recomputed at display time, not taken from the kill step.
		float minTimeLeft = SystemSettings.estimateBatteryMinutes(getActivity());

		// Splits minutes into whole hours and remaining minutes: 2656.8 gives 44h 16m.
		int hours = (int) (minTimeLeft / 60.0f);
		int mins = (int) (minTimeLeft % 60.0f);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.task_kill_dialog);

		Typeface calibriFont = Typeface.createFromAsset(getActivity().getAssets(), "calibri.ttf");

		((TextView) dialog.findViewById(R.id.btView)).setTypeface(calibriFont);
		((TextView) dialog.findViewById(R.id.tlView)).setTypeface(calibriFont);
		((TextView) dialog.findViewById(R.id.pkView)).setTypeface(calibriFont);
		((TextView) dialog.findViewById(R.id.boostTimeView)).setTypeface(calibriFont);
		((TextView) dialog.findViewById(R.id.boostTimeView)).setText(time.hour + ":" + String.format("%02d", time.minute));
		((TextView) dialog.findViewById(R.id.tLeftView)).setTypeface(calibriFont);
		((TextView) dialog.findViewById(R.id.tLeftView)).setText(hours + "h " + mins + "m");
		((TextView) dialog.findViewById(R.id.killedCntView)).setTypeface(calibriFont);
		((TextView) dialog.findViewById(R.id.killedCntView)).setText(killedNumber + "");
		((Button) dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Handler handler = new Handler();
				// The reload runs five seconds later on this thread's Handler; refreshTaskList
				// skips the work if the fragment has no activity by then.
				handler.postDelayed(new Runnable() {
					public void run() {

						refreshTaskList();
					}
				}, 5000);
				// The dialog closes at once, and the list reloads after the delay.
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	public void refreshTaskList() {

		// Infos and names are filled in the same loop, so index i in both arrays refers to the
		// same process.
		ArrayList<RunningAppProcessInfo> procInfos = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		ArrayList<String> procNames = new ArrayList<String>();

		android.support.v4.app.FragmentActivity activity = getActivity();
		// Without an activity nothing is refreshed, and the old adapter and count stay in place.
		if (activity != null) {
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

			Iterator<RunningAppProcessInfo> iterator = processes.iterator();
			while (iterator.hasNext()) {

				RunningAppProcessInfo runningAppProcessInfo = iterator.next();
				procInfos.add(runningAppProcessInfo);
				procNames.add(runningAppProcessInfo.processName);
			}

			CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.allCheckBox);
			// Select-all is shown checked after every refresh.
			checkBox.setChecked(true);
			ListView listView = (ListView) rootView.findViewById(R.id.taskListView);
			RunningAppProcessInfo runningProcesses[] = procInfos.toArray(new RunningAppProcessInfo[procInfos.size()]);
			String procNameArray[] = procNames.toArray(new String[procNames.size()]);

			taskAdapter = new TaskListAdapter(getActivity(), runningProcesses, procNameArray);
			listView.setAdapter(taskAdapter);
			TextView taskCountView = (TextView) rootView.findViewById(R.id.taskCountView);
			// Shows the full process count before any kill.
			taskCountView.setText(procInfos.size() + "");

			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					ProcessItem processItem = taskAdapter.getRow(position);
					Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(30);
					// Toggles from the box's current state and copies the result to the flag,
					// keeping the two in step for the kill loop.
					Boolean checked = !processItem.getCheckBox().isChecked();
					processItem.getCheckBox().setChecked(checked);
					processItem.setKillChecked(checked);
				}
			});
		}
	}

	public ListView getTaskListView() {

		// Looks the list up on each call, so onCreateView must have set rootView first.
		return (ListView) rootView.findViewById(R.id.taskListView);
	}

}
