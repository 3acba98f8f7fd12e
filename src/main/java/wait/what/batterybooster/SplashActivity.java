/*
 * Forwards straight to MainActivity and finishes at once, so back from the main screen never
 * returns here.
 */
package wait.what.batterybooster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity, also opened from the notifications: it opens the main screen and finishes.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
