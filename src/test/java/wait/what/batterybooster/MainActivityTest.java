package wait.what.batterybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensThreeTabsInStepWithThePager() throws Exception {
		MainActivity main = (MainActivity) StartApp.launch();
		ActionBar actionBar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

		assertEquals(3, actionBar.getTabCount());
		assertTrue(main.findViewById(R.id.tLeftView).isShown());

		actionBar.selectTab(actionBar.getTabAt(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.killTasksButton).isShown());

		pager.setCurrentItem(1);
		assertEquals(1, actionBar.getSelectedNavigationIndex());
	}
}
