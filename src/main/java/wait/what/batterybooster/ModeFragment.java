/*
 * Shows four mode check boxes that act as a single choice, restores that choice from the "radio"
 * preference and tracks it in a static field. onCreateView inflates the layout, applies the font,
 * checks the box whose index equals the stored mode and tags each box with its index. A click
 * vibrates and passes that tag to selectMode. getSelectedMode returns the in-memory value; nothing
 * here writes "radio", so whoever saves the choice must read getSelectedMode.
 */
package wait.what.batterybooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class ModeFragment extends Fragment {

    /**
     * Static, so it holds the most recently inflated layout for every instance; selectMode on any
     * instance acts on that layout.
     */
    private static View rootView;
    /**
     * This order defines mode numbers 0 to 3 as read from "radio". Mode 1 drives
     * ScreenStateReceiver and mode 3 drives SystemSettings.applyPowerMode. The loops below run over
     * all its entries.
     */
    private static int[] checkBoxIds = new int[]{
            R.id.noneCheckBox,
            R.id.basicCheckBox,
            R.id.ultimateCheckBox,
            R.id.sleepCheckBox
    };
    /**
     * Starts at 0; onCreateView loads it from the saved preference, and selectMode changes it.
     */
    private static int selectedMode = 0;

    public ModeFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_battery_modes, container, false);
        Typeface calibriFont = Typeface.createFromAsset(getActivity().getAssets(), "calibri.ttf");
        TextView textView = (TextView) rootView.findViewById(R.id.selectModeTextView);
        textView.setTypeface(calibriFont);

        TextView modeTextView = (TextView)rootView.findViewById(R.id.noneView);
        modeTextView.setTypeface(calibriFont);
        modeTextView = (TextView)rootView.findViewById(R.id.noneTextView);
        modeTextView.setTypeface(calibriFont);

        modeTextView = (TextView)rootView.findViewById(R.id.basicView);
        modeTextView.setTypeface(calibriFont);
        modeTextView = (TextView)rootView.findViewById(R.id.basicTextView);
        modeTextView.setTypeface(calibriFont);

        modeTextView = (TextView)rootView.findViewById(R.id.ultimateView);
        modeTextView.setTypeface(calibriFont);
        modeTextView = (TextView)rootView.findViewById(R.id.ultimateTextView);
        modeTextView.setTypeface(calibriFont);

        modeTextView = (TextView)rootView.findViewById(R.id.sleepView);
        modeTextView.setTypeface(calibriFont);
        modeTextView = (TextView)rootView.findViewById(R.id.sleepTextView);
        modeTextView.setTypeface(calibriFont);
        // ===========================================

        SharedPreferences preferences = getActivity().getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
        // A stored value outside 0 to 3 leaves every box unchecked, yet selectedMode still takes
        // that value.
        int active = preferences.getInt("radio", 0);
        selectedMode = active;
        for (int i = 0; i < checkBoxIds.length; ++i) {
            CheckBox rc = (CheckBox) rootView.findViewById(checkBoxIds[i]);
            rc.setChecked(i == active);
            // The tag carries the box's index, so one listener shape serves all four boxes and
            // reads the mode back from the clicked view.
            rc.setTag(Integer.valueOf(i));
            rc.setOnClickListener(new View.OnClickListener() {
                // getActivity must be non-null at click time for the 30 ms vibration to be
                // reached.
                public void onClick(View v) {
                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                    selectMode(((Integer) v.getTag()).intValue());
                }
            });
        }

        return rootView;
    }

    /**
     * Checks only index which and unchecks the rest, giving radio-button behaviour from plain
     * check boxes. Clicking a box that is already checked toggles it off first, and this call then
     * checks it again.
     */
    public void selectMode(int which) {

        // Before any onCreateView the call changes nothing, not even selectedMode.
        if (rootView != null) {
            for (int i = 0; i < checkBoxIds.length; ++i) {
                CheckBox c = (CheckBox) rootView.findViewById(checkBoxIds[i]);
                c.setChecked(i == which);
                selectedMode = which;
            }
        }
    }

    public int getSelectedMode() {
        return selectedMode;
    }
}
