/*
 * Checks the scene list and the level menu against scores stored in the "score" preferences, keyed
 * by level number. The stored scores decide which scenes and levels open, which stars and marks
 * show, and which page the level menu starts on. The pager turns by drag and by fling, and a click
 * on an open level starts GameActivity with the level number in its flags. Helpers write scores,
 * read the resource a view's drawable or background came from, and find pages, cells and the lit
 * page dot.
 */
package cn.solrelin.game.plumber2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Writes the same score under every level from from to to inclusive, each key being the level
	 * number as text, then commits before returning.
	 */
	private static void keep(int from, int to, int score) {
		SharedPreferences.Editor edit = RuntimeEnvironment.getApplication()
				.getSharedPreferences("score", 0).edit();
		for (int level = from; level <= to; level++) {
			edit.putInt(String.valueOf(level), score);
		}
		edit.commit();
	}

	private static int shown(View view, boolean background) {
		// Scene buttons are read by their background, and every other image by its drawable.
		return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable())
				.getCreatedFromResId();
	}

	private static MenuActivity menu(int scene) {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
				new Intent().putExtra("tag", scene)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static int litDot(MenuActivity menu) {
		ViewGroup dots = menu.findViewById(R.id.menuDianLayout);
		int lit = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			// The dot drawn with dot2 marks the current page. The result is -1 if no dot is lit.
			if (shown(dots.getChildAt(i), false) == R.drawable.dot2) {
				lit = i;
			}
		}
		return lit;
	}

	private static View cell(MenuActivity menu, int page, int index) {
		ViewGroup pages = menu.findViewById(R.id.ScrollLayoutTest);
		return ((ViewGroup) pages.getChildAt(page)).getChildAt(index);
	}

	private static void click(MenuActivity menu, int page, int index) {
		GridView grid = (GridView) ((ViewGroup) menu.findViewById(R.id.ScrollLayoutTest)).getChildAt(page);
		// performItemClick goes straight to the grid's item listener, using index as both the
		// position and the id.
		grid.performItemClick(grid.getChildAt(index), index, index);
	}

	private static void drag(MenuActivity menu, int from, int to, long ms) {
		ViewGroup pages = menu.findViewById(R.id.ScrollLayoutTest);
		long t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		// Five moves spread evenly over ms set the release velocity. 300 px over 1000 ms is slow,
		// while 60 px over 30 ms is about 2000 px/s, a fling. The extra second of idling lets the
		// snap finish.
		for (int k = 1; k <= 5; k++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * k / 5, MotionEvent.ACTION_MOVE,
					from + (to - from) * k / 5, 100, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, to, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 1000));
	}

	@Test
	public void progressLeadsFromTheSceneListToALevel() {
		// Levels 1 to 20 are won at 5000.
		keep(1, 20, 5000);
		ScenesActivity scenes = Robolectric.setupActivity(ScenesActivity.class);
		assertEquals(R.drawable.scene01, shown(scenes.findViewById(R.id.ibscene0), true));
		assertEquals(R.drawable.scene10, shown(scenes.findViewById(R.id.ibscene1), true));
		scenes.findViewById(R.id.ibscene1).performClick();
		// Scene 1 shows scene10 and opens nothing while scene 0 is unfinished.
		assertNull(shadowOf(scenes).getNextStartedActivity());
		scenes.findViewById(R.id.ibscene0).performClick();
		Intent levels = shadowOf(scenes).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), levels.getComponent().getClassName());

		// the player leaves with the home button and comes back
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, levels).setup()
				.pause().stop().restart().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		// With 20 levels won, level 21 lies on the second page: two pages, two dots, and the
		// second dot lit even after a stop and restart.
		assertEquals(2, ((ViewGroup) menu.findViewById(R.id.ScrollLayoutTest)).getChildCount());
		assertEquals(2, ((ViewGroup) menu.findViewById(R.id.menuDianLayout)).getChildCount());
		assertEquals(1, litDot(menu));
		click(menu, 1, 4);
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(0, game.getIntExtra("tag", -1));
		// The flags carry the level number: page 1, cell 4 is 16 + 4 + 1 = 21.
		assertEquals(21, game.getFlags());

		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ScenesActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void levelsOpenUpToOnePastTheFurthestWonWithStarsByScore() {
		// Scene 1 starts at level 33. These scores sit on either side of the star bounds for its
		// first five levels.
		keep(33, 33, 1);
		keep(34, 34, 3329);
		keep(35, 35, 3330);
		keep(36, 36, 6769);
		keep(37, 37, 6770);
		MenuActivity menu = menu(1);
		assertEquals(0, litDot(menu));
		// Cells 0 to 4 expect the image for their star count, cell 5 the next open level (38), and
		// cell 6 a locked cell with no number.
		int[] images = { R.drawable.menu1, R.drawable.menu1, R.drawable.menu2, R.drawable.menu2,
				R.drawable.menu3, R.drawable.menu0, R.drawable.menu4 };
		String[] numbers = { "1", "2", "3", "4", "5", "6", "" };
		for (int i = 0; i < images.length; i++) {
			ViewGroup cell = (ViewGroup) cell(menu, 0, i);
			assertEquals("cell " + i, images[i], shown(cell.getChildAt(0), false));
			assertEquals(numbers[i], ((TextView) cell.getChildAt(1)).getText().toString());
		}
		click(menu, 0, 6);
		assertNull(shadowOf(menu).getNextStartedActivity());
		click(menu, 0, 5);
		// Page 0, cell 5 is level 6 of the scene, so the flags are 6.
		assertEquals(6, shadowOf(menu).getNextStartedActivity().getFlags());
	}

	@Test
	public void pagesTurnByDragAndByFling() {
		MenuActivity menu = menu(0);
		View pages = menu.findViewById(R.id.ScrollLayoutTest);
		assertEquals(0, litDot(menu));
		// A 20 px slow drag snaps back to page 0, while a 300 px slow drag goes far enough to land
		// on page 1. The two short, fast drags then fling back and forward by one page each.
		drag(menu, 400, 380, 1000);
		assertEquals(0, litDot(menu));
		assertEquals(0, pages.getScrollX());
		drag(menu, 400, 100, 1000);
		assertEquals(1, litDot(menu));
		assertEquals(pages.getWidth(), pages.getScrollX());
		drag(menu, 100, 160, 30);
		assertEquals(0, litDot(menu));
		drag(menu, 300, 240, 30);
		assertEquals(1, litDot(menu));
	}

	@Test
	public void sceneMarksFollowTheAverageScore() {
		// Scene 0 is fully won at 3300 per level, but scene 1 only in part, so scene 1's mark
		// stays hidden.
		keep(1, 32, 3300);
		keep(33, 40, 9000);
		ScenesActivity scenes = Robolectric.setupActivity(ScenesActivity.class);
		assertEquals(R.drawable.scenexing1, shown(scenes.findViewById(R.id.ivscene0), false));
		assertEquals(View.INVISIBLE, scenes.findViewById(R.id.ivscene1).getVisibility());
		assertEquals(View.INVISIBLE, scenes.findViewById(R.id.ivxunzhang).getVisibility());

		// Finishing scene 1 at 7000 and above and winning all of scene 2, levels 65 to 96, shows
		// scene 1's scenexing3 mark and opens scene 2.
		keep(41, 96, 7000);
		scenes = Robolectric.setupActivity(ScenesActivity.class);
		assertEquals(R.drawable.scenexing3, shown(scenes.findViewById(R.id.ivscene1), false));
		assertEquals(R.drawable.scene21, shown(scenes.findViewById(R.id.ibscene2), true));
		assertEquals(View.VISIBLE, scenes.findViewById(R.id.ivscene2).getVisibility());
		assertEquals(View.VISIBLE, scenes.findViewById(R.id.ivxunzhang).getVisibility());
	}
}
