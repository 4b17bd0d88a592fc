/*
 * Checks the start of the app under Robolectric: the splash screen hands over to the main menu on
 * a timer or on the first touch, and the menu's buttons start the scenes, a view intent for a
 * link, or the name dialog and then the ranking. Time is advanced with the main looper's idleFor
 * rather than by waiting.
 */
package cn.solrelin.game.plumber2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheMainMenuWhoseButtonsLeadOn() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// At 1400 ms the menu has not started yet; 100 ms more, 1500 in all, starts it, so the
		// delay lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity menu = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		menu.findViewById(R.id.play).performClick();
		assertEquals(ScenesActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.more).performClick();
		Intent more = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("http://app.publisher.example", more.getDataString());

		menu.findViewById(R.id.top).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog opens filled with the name the app already holds.
		assertEquals(((Plumber2App) menu.getApplication()).gGameName,
				((EditText) dialog.findViewById(R.id.dlg_et_name)).getText().toString());
		dialog.findViewById(R.id.btnNegative).performClick();
		assertTrue(!dialog.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());
		// After a cancel, the second press starts the ranking directly.
		menu.findViewById(R.id.top).performClick();
		assertEquals(RankingActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTouchClosesTheSplashOnce() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		long now = SystemClock.uptimeMillis();
		// The touch-down starts the menu at once.
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// Neither the following touch-up nor the timer's 1500 ms starts it a second time.
		splash.onTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
