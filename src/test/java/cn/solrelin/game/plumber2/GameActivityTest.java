/*
 * Plays GameActivity's board through touches and reflection. It opens level 1, writes custom
 * boards into the activity's private image array and its start and end fields, and checks several
 * cases: winning the tutorial, paths that stop at the board's edge, stars at the score bounds,
 * leaving during the win animation, keeping only a better score, and the countdown ending the
 * game. A disabled grid is used throughout as the sign that the board is finished. Time moves only
 * when the main looper is idled for a set number of milliseconds.
 */
package cn.solrelin.game.plumber2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private GridView grid;

	@Before
	public void tellTheHostAboutTheMedia() {
		// Robolectric's MediaPlayer needs media info for each data source, so every source is
		// given a 1000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Opens level 1 with no kept score: its tutorial board is never dealt joined. */
	private void open() {
		controller = Robolectric.buildActivity(GameActivity.class,
				new Intent().putExtra("tag", 0).setFlags(1)).setup();
		game = controller.get();
		grid = game.findViewById(R.id.gridview);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tap(int cell) {
		View child = grid.getChildAt(cell);
		long now = SystemClock.uptimeMillis();
		// Only a down event is dispatched, 10 px inside the cell's top-left corner. The 20 ms idle
		// that follows lets the game react before the next tap.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				child.getLeft() + 10, child.getTop() + 10, 0));
		idle(20);
	}

	private Object field(String name) throws Exception {
		// Reaches GameActivity's private fields by name, so renaming a field makes these tests
		// fail with NoSuchFieldException.
		Field f = GameActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	private void set(String name, Object value) throws Exception {
		Field f = GameActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game, value);
	}

	/** Lays a board of drawable names (blank elsewhere) on the screen in place of the tutorial. */
	@SuppressWarnings("unchecked")
	private void deal(int end, List<Integer> starts, String... cells) throws Exception {
		int[] images = (int[]) field("levelImages");
		// Every cell is reset to a00 first, so only the listed cells differ.
		Arrays.fill(images, R.drawable.a00);
		// The cells alternate an index and a drawable name: "9", "a0513" puts a0513 at cell 9.
		for (int i = 0; i < cells.length; i += 2) {
			images[Integer.parseInt(cells[i])] = game.getResources().getIdentifier(cells[i + 1],
					"drawable", game.getPackageName());
		}
		((List<Integer>) field("iStart")).clear();
		((List<Integer>) field("iStart")).addAll(starts);
		set("iEnd", end);
		set("iHelp", 0);
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		// Measuring and laying out again at the same size rebuilds the child views from the new
		// images, so taps land on the new board.
		grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
		grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
	}

	private int stars(Dialog dialog) {
		int count = 0;
		for (int id : new int[] { R.id.ivXing1, R.id.ivXing2, R.id.ivXing3 }) {
			ImageView star = dialog.findViewById(id);
			// A star counts as lit when its drawable was created from R.drawable.xing.
			if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.xing) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void theTutorialIsWonByTappingItsStartsAndTheScoreIsKept() {
		open();
		assertEquals("1", ((TextView) game.findViewById(R.id.level)).getText());
		idle(400);
		// After 400 ms the help image is up.
		assertEquals(View.VISIBLE, game.findViewById(R.id.ivHelp).getVisibility());
		tap(17);
		tap(0);
		assertNull(grid.getChildAt(17).getAnimation());
		assertNull(grid.getChildAt(0).getAnimation());
		// The four starts are tapped in turn. The grid stays enabled before each tap and is
		// disabled after the last one, which ends the level.
		for (int start : new int[] { 3, 17, 21, 35 }) {
			assertTrue(grid.isEnabled());
			tap(start);
		}
		assertFalse(grid.isEnabled());
		// Six seconds cover the win animation before the result dialog opens.
		idle(6000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		int score = game.getSharedPreferences("score", 0).getInt("1", 0);
		// The kept score must be above 6770, the three-star bound tested in
		// starsFollowTheScoreBounds.
		assertTrue(score > 6770);
		assertEquals("Score: " + score, ((TextView) dialog.findViewById(R.id.tvScore)).getText());
		assertEquals(3, stars(dialog));
		// A new best score marks it for submitting.
		assertTrue(((Plumber2App) game.getApplication()).gNeedSubmit);

		dialog.findViewById(R.id.next).performClick();
		assertEquals("2", ((TextView) game.findViewById(R.id.level)).getText());
		assertTrue(grid.isEnabled());
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent menu = shadowOf(game).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// Back leads to the level menu, carrying scene tag 0.
		assertEquals(0, menu.getIntExtra("tag", -1));
	}

	@Test
	public void aBoardDealtAlreadyJoinedIsWonByTheFirstCheck() throws Exception {
		open();
		idle(400);
		// Refresh is pressed before the deal. The dealt board's single start is already joined to
		// the end at cell 10, so the check running within the next 100 ms disables the grid.
		game.findViewById(R.id.butRefresh).performClick();
		deal(10, Arrays.asList(9), "9", "a0513", "10", "a060");
		assertTrue(grid.isEnabled());
		idle(100);
		assertFalse(grid.isEnabled());
	}

	@Test
	public void aPathStopsAtTheBoardsEdge() throws Exception {
		open();
		idle(400);
		String[][] boards = {
				{ "8", "a0511", "7", "a012", "6", "a060" },   // left from column 0
				{ "15", "a0513", "16", "a012", "17", "a060" }, // right from column 7
				{ "3", "a0512", "4", "a060" },                 // up from row 0
				{ "36", "a0514", "37", "a060" } };             // down from row 4
		for (String[] board : boards) {
			// The end is the second-last entry, so each board's last listed cell is its end and
			// its first listed cell is its only start.
			deal(Integer.parseInt(board[board.length - 2]), Arrays.asList(Integer.parseInt(board[0])), board);
			// check() is called directly. A grid that is still enabled afterwards means no win was
			// found.
			game.check();
			assertTrue(Arrays.toString(board), grid.isEnabled());
		}
		// Cells 8 and 9 lie inside the edges and do join, which shows the same check ends a game
		// when the path is sound.
		deal(9, Arrays.asList(8), "8", "a0513", "9", "a060");
		game.check();
		assertFalse(grid.isEnabled());
	}

	@Test
	public void starsFollowTheScoreBounds() throws Exception {
		// Each pair is a score and its expected stars. 3329 and 3330 sit on either side of the
		// two-star bound, and 6769 and 6770 on either side of the three-star bound.
		int[][] bounds = { { 3329, 1 }, { 3330, 2 }, { 6769, 2 }, { 6770, 3 } };
		for (int[] bound : bounds) {
			open();
			idle(400);
			controller.pause();
			deal(1, Arrays.asList(0), "0", "a0512", "1", "a060");
			set("iScore", bound[0]);
			tap(0);
			idle(4000);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Score: " + bound[0], ((TextView) dialog.findViewById(R.id.tvScore)).getText());
			assertEquals(bound[1], stars(dialog));
			// Each round destroys its activity, so the next open() starts fresh.
			controller.destroy();
		}
	}

	@Test
	public void leavingDuringTheWinAnimationKeepsTheScoreAndShowsNoDialog() throws Exception {
		open();
		idle(400);
		controller.pause();
		deal(1, Arrays.asList(0), "0", "a0512", "1", "a060");
		set("iScore", 5000);
		tap(0);
		idle(500);
		// Leaves 500 ms into the win animation. No dialog may appear later, yet the 5000 is
		// already kept.
		game.finish();
		controller.stop().destroy();
		idle(6000);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(5000, game.getSharedPreferences("score", 0).getInt("1", 0));
	}

	@Test
	public void aWorseScoreIsNotKept() throws Exception {
		open();
		// A stored 9000 beats the 5000 this win will score.
		game.getSharedPreferences("score", 0).edit().putInt("1", 9000).commit();
		Plumber2App app = (Plumber2App) game.getApplication();
		// Reset so the test can show that a worse score does not set it.
		app.gNeedSubmit = false;
		idle(400);
		controller.pause();
		deal(1, Arrays.asList(0), "0", "a0512", "1", "a060");
		set("iScore", 5000);
		tap(0);
		idle(6000);
		assertEquals("Score: 5000", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvScore)).getText());
		assertEquals(9000, game.getSharedPreferences("score", 0).getInt("1", 0));
		assertFalse(app.gNeedSubmit);
	}

	@Test
	public void theGameIsOverWhenTheCountdownRunsOut() throws Exception {
		open();
		set("iScore", 30);
		// With iScore set as low as 30, the loop sleeps 100 ms and idles the looper between
		// checks, for up to five seconds, until the game-over dialog appears.
		long deadline = System.currentTimeMillis() + 5000;
		while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			idle(10);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Game over", ((TextView) dialog.findViewById(R.id.title)).getText());
		// Game over hides the next-level button.
		assertEquals(View.GONE, dialog.findViewById(R.id.next).getVisibility());
		assertFalse(grid.isEnabled());
		// A lost level keeps no score at all.
		assertFalse(game.getSharedPreferences("score", 0).contains("1"));
	}
}
