/*
 * Shows running processes as a checkable list and drops the checked ones on request. Three
 * parallel arrays hold the process info, package name and ProcessItem for each position, and every
 * change keeps them in step. getView builds each row, binds its checkbox to that position's
 * ProcessItem, and labels it with the app's icon and name or the bare package name. A checkbox
 * click vibrates briefly and stores the checked state in the ProcessItem. removeCheckedRows then
 * keeps only the unchecked entries and refreshes the list.
 */
package wait.what.batterybooster;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TaskListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private ActivityManager.RunningAppProcessInfo[] processes;
    private String[] packageNames;
    private ProcessItem[] rows;

    /**
     * processes and packageNames must be the same length and index-aligned, since each position
     * reads both arrays.
     */
    public TaskListAdapter(Activity activity, ActivityManager.RunningAppProcessInfo[] processes, String[] packageNames) {
        super(activity, R.layout.task_list, packageNames);
        this.activity = activity;
        this.processes = processes;
        this.packageNames = packageNames;

        // Populate rows
        rows = new ProcessItem[processes.length];
        // One ProcessItem per process is created before any view exists; getView attaches its
        // checkbox later.
        for(int i = 0; i < rows.length; i++){
            rows[i] = new ProcessItem(null, null, true);
        }
    }

    public ProcessItem getRow(int position) {
        return rows[position];
    }

    @Override
    public int getCount() {
        // The count comes from rows, not from the array given to the superclass, so it follows
        // removeCheckedRows.
        return rows.length;
    }


    public void removeCheckedRows() {
        // Filter out removed rows
        ArrayList<ActivityManager.RunningAppProcessInfo> newProcesses = new ArrayList<>();
        ArrayList<String> newPackageNames = new ArrayList<>();
        ArrayList<ProcessItem> newRows = new ArrayList<>();
        // With checked states [true, false, true], only index 1 survives and all three arrays
        // shrink to length 1.
        for(int i = 0; i < rows.length; i++){
            // Checked means removed
            if(!rows[i].getKillChecked()){
                newProcesses.add(processes[i]);
                newPackageNames.add(packageNames[i]);
                newRows.add(rows[i]);
            }
        }
        // Back to array
        processes = newProcesses.toArray(new ActivityManager.RunningAppProcessInfo[newProcesses.size()]);
        packageNames = newPackageNames.toArray(new String[newPackageNames.size()]);
        rows = newRows.toArray(new ProcessItem[newRows.size()]);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PackageManager pm = activity.getPackageManager();
        String packageName = this.packageNames[position];
        CharSequence appName;

        // Inflate view
        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh view is inflated on every call, ignoring the recycled view, so the row's
        // checkbox reference is rebound each time.
        View rowView = inflater.inflate(R.layout.task_list, null, true);

        // Bind values
        ProcessItem row = this.rows[position];
        row.setCheckBox((CheckBox) rowView.findViewById(R.id.checkBox));
        row.setPackageName(packageName);
        // setPosition receives the process id, not the list index.
        row.setPosition(this.processes[position].pid);
        try {
            // Try to find package info
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            ((ImageView) rowView.findViewById(R.id.iconImageView)).setImageDrawable(pm.getApplicationIcon(packageName));
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appName = pm.getApplicationLabel(applicationInfo);
            ((TextView) rowView.findViewById(R.id.appNameTextView)).setText(appName);
        } catch (PackageManager.NameNotFoundException e) {
            ((TextView) rowView.findViewById(R.id.appNameTextView)).setText(packageName);
        }

        // Kill checked checkbox
        row.getCheckBox().setChecked(row.getKillChecked());
        // The tag carries the index so the listener can find its ProcessItem.
        row.getCheckBox().setTag(position);
        row.getCheckBox().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View checkBoxView){
                CheckBox box = (CheckBox) checkBoxView;

                // Vibrate
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);

                int position = (int) box.getTag();
                // Indexes whatever rows array is current when the click happens.
                rows[position].setKillChecked(box.isChecked());
            }
        });

        return rowView;
    }

}
