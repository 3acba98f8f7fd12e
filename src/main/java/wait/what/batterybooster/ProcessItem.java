/*
 * Holds one task-list row: its check box view, the name passed to the kill call and whether the
 * row is marked for killing. The kill button reads the flag and the name, and the select-all and
 * row-click handlers keep the flag and the box in step.
 */
package wait.what.batterybooster;

import android.widget.CheckBox;

public class ProcessItem {
	private CheckBox checkBox;
	private String packageName;
	private Boolean killChecked;
	private int position = 0;
	
	public ProcessItem(CheckBox cb, String pkg, Boolean checked)
	{
		setCheckBox(cb);
		setPackageName(pkg);
		setKillChecked(checked);
	}
	
	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}
	
	public String getPackageName() {		
		return packageName;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public Boolean getKillChecked() {
		return killChecked;
	}
	
	public void setKillChecked(Boolean killChecked) {
		this.killChecked = killChecked;
	}
	
	public void setPosition(int position)
	{
		this.position = position;
	}
	
	
}
