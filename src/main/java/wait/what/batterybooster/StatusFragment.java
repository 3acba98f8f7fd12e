package wait.what.batterybooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows estimated time left, charge percentage and battery temperature. It also shows two buttons
 * whose look depends on saved preferences.
 */
public class StatusFragment extends Fragment {

	View rootView = null;

	/**
	 * Static, so the last created views are shared by every instance, as in ModeFragment: the
	 * refresh loop's new instances reach the shown page. These stay null until the first
	 * onCreateView, and the setters check for that.
	 */
	static TextView timeLeftView = null;
	static TextView percentageView = null;
	static TextView temperatureView = null;

	public StatusFragment() {

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_battery_status, container, false);
		Typeface calibriFont = Typeface.createFromAsset(getActivity().getAssets(), "calibri.ttf");
		TextView textView = (TextView) rootView.findViewById(R.id.leftView);
		textView.setTypeface(calibriFont);
		textView = (TextView) rootView.findViewById(R.id.levelView);
		textView.setTypeface(calibriFont);
		textView = (TextView) rootView.findViewById(R.id.tempView);
		textView.setTypeface(calibriFont);
		
		Button button = (Button)rootView.findViewById(R.id.autoBtn);
		button.setTypeface(calibriFont);
		button = (Button)rootView.findViewById(R.id.noticesBtn);
		button.setTypeface(calibriFont);

		// ===========================================
		
		
		timeLeftView = (TextView) rootView.findViewById(R.id.tLeftView);
		timeLeftView.setTypeface(calibriFont);
		percentageView = (TextView) rootView.findViewById(R.id.percentageView);
		percentageView.setTypeface(calibriFont);
		temperatureView = (TextView) rootView.findViewById(R.id.temperatureView);
		temperatureView.setTypeface(calibriFont);

		// ============================================

		// Update status, level, temperature when layout is built:
		setTimeLeft(SystemSettings.estimateBatteryMinutes(getActivity()));
		// Values come from what BatteryState last stored, or from its defaults when no battery
		// broadcast has been stored yet.
		setPercentage(BatteryState.getChargePercent());
		setTemperature(BatteryState.getTemperature());
		// ============================================

		SharedPreferences preferences = getActivity().getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		// Both default to true when never saved, so the buttons then start in the filled style.
		boolean autoChecked = preferences.getBoolean("autoChecked", true);
		boolean noticesChecked = preferences.getBoolean("noticesChecked", true);

		Button autoButton = (Button) rootView.findViewById(R.id.autoBtn);
		Button noticesButton = (Button) rootView.findViewById(R.id.noticesBtn);

		// Button list is set up here
		// TODO make generic!!!
		autoButton.setBackgroundResource(autoChecked ? R.drawable.small_circle_filled : R.drawable.small_circle_not_filled);
		autoButton.setTextColor(autoChecked ? getResources().getColor(R.color.third) : getResources().getColor(R.color.text));
		
		noticesButton.setBackgroundResource(noticesChecked ? R.drawable.small_circle_filled : R.drawable.small_circle_not_filled);
		noticesButton.setTextColor(noticesChecked ? getResources().getColor(R.color.third) : getResources().getColor(R.color.text));

		return rootView;
	}

	/**
	 * Sets the percentage string
	 * 
	 * @param percent
	 */
	public void setPercentage(int percent) {

		if (null != percentageView) {
			percentageView.setText(percent + "%");
		}
	}

	/**
	 * Sets the string value in the timeleft view
	 * 
	 * @param time
	 */
	public void setTimeLeft(float time) {

		if (null != timeLeftView) {
			timeLeftView.setText(formatTime(time));
		}
	}

	/**
	 * Sets the string value in the temperature view
	 * 
	 * Brings string containing temperature to the view
	 */
	public void setTemperature(int centigrade) {

		if (null != temperatureView) {
			// The value is in whole degrees; BatteryState has already divided the stored tenths by
			// 10.
			temperatureView.setText(centigrade + "\u00b0C");
		}
	}

	/**
	 * Formats minutes as hours and minutes
	 * 
	 * @param minutes
	 * @return the text "<hours>h <minutes>m"
	 */
	protected String formatTime(float minutes) {

		// Both parts are truncated and minutes are not zero-padded, e.g. 125.7 minutes gives "2h
		// 5m".
		int hours = (int) (minutes / 60.0f);
		int mins = (int) (minutes % 60.0f);

		return hours + "h " + mins + "m";
	}
}
