/*
 * Launches the app as Android would. It asks the package manager for the launcher intent, starts
 * that activity, then starts the next intent it fired, which is how launch reaches the main
 * screen. The test then runs the main looper dry, draws the decor view into an ARGB bitmap with
 * native graphics, and writes it as a PNG under target.
 */
package wait.what.batterybooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): runs the manifest's launcher activity as Android does,
 * follows its intent to the main screen and saves a PNG of that screen. The default test run
 * leaves it out; -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Starts the manifest's launcher activity, then the activity it opens, and returns that. */
	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Activity launcher = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

		// getNextStartedActivity returns the intent the launcher passed to startActivity.
		return start(shadowOf(launcher).getNextStartedActivity());
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's component name, so the activity is built with the same
		// intent that names it.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);

		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		View screen = launch().getWindow().getDecorView();
		// Posted work runs first, so the drawing shows the settled screen.
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
