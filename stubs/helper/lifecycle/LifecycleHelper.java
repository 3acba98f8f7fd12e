/*
 * Stand-in for the outside helper library helper.lifecycle, which no registry serves. It has only
 * what MainActivity calls and keeps the activity's state: poll succeeds while the helper is
 * started and not paused.
 */
package helper.lifecycle;

import android.app.Activity;

public class LifecycleHelper {

	private boolean started = false;
	private boolean paused = false;

	public LifecycleHelper(Activity activity) {
	}

	public void start() {
		started = true;
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void exit() {
		started = false;
	}

	public boolean poll() {
		return started && !paused;
	}
}
