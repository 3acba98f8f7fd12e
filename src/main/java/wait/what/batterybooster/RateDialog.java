/*
 * Decides, each time it is asked, whether to show a rating prompt, using a launch counter and a
 * one-day timer in the "VolumeBooster" preferences, and builds that prompt as a custom dialog.
 * shouldShowRateDialog returns false only on the call that shows the dialog. MainActivity keeps
 * asking on back presses until that happens. The positive button sets "dontshowagain", after which
 * calls return true without counting.
 */
package wait.what.batterybooster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class RateDialog {

	/**
	 * Example: on a first run "date_firstlaunch" reads 0, so the day has passed and the dialog
	 * shows on the first call. Its time is stored, so the next dialog needs another full day.
	 */
	public static Boolean shouldShowRateDialog(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("VolumeBooster", Context.MODE_PRIVATE);

		long launchCount = prefs.getLong("launch_count", 0);
		Editor editor = prefs.edit();

		Boolean ret;

		if (prefs.getBoolean("dontshowagain", false)) {
			ret = true;
		} else {
			// Increment launch counter
			launchCount++;
			editor.putLong("launch_count", launchCount);
			editor.commit();

			// Wait at least a day before showing the dialog again
			if (launchCount >= 1 && System.currentTimeMillis() >= prefs.getLong(
					"date_firstlaunch", 0) + DateUtils.DAY_IN_MILLIS) {
				showRateDialog(context, editor);
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
				editor.commit();
				ret = false;
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * The editor may be null; only the positive button uses it, and it checks for null first.
	 */
	public static void showRateDialog(final Context context, final Editor editor) {

		final Dialog dialog = new Dialog(context, R.style.CustomAlertDialog);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);

		Button button = (Button) dialog.findViewById(R.id.i_love_it);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.example.bassbooster")));

				if (editor != null) {
					// Once set, shouldShowRateDialog returns true without counting launches.
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		// Only closes the dialog; the one-day timer was already reset when the dialog was shown.
		button = (Button) dialog.findViewById(R.id.maybe_later);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		// Opens a store search and leaves the dialog open.
		button = (Button) dialog.findViewById(R.id.another_cool_app_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Apps")));

			}
		});

		dialog.show();
	}

}
