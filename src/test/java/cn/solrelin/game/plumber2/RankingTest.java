package cn.solrelin.game.plumber2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrelin.stubs.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {
	private Plumber2App app;

	@Before
	public void startTheRankingServer() throws Exception {
		StandInServer.start();
		app = (Plumber2App) RuntimeEnvironment.getApplication();
		// The tests expect 16000 to be submitted and shown, the sum of these two entries.
		app.getSharedPreferences("score", 0).edit().putInt("1", 9000).putInt("2", 7000).commit();
	}

	@After
	public void stopIt() {
		StandInServer.stop();
	}

	/**
	 * Scores fall by 100 per player from 100000, so p149 has 85100; a score 50 below a player's
	 * ranks right after it.
	 */
	private static void players(int count) {
		for (int i = 0; i < count; i++) {
			StandInServer.ranking.put("p" + i, "player" + i, 100000 - i * 100);
		}
	}

	/**
	 * Idling the main looper on each 20 ms turn runs the results that background requests posted;
	 * after 5 seconds the assert fails the test.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(RankingActivity ranking, int id) {
		return ((TextView) ranking.findViewById(id)).getText().toString();
	}

	/**
	 * The self-info line is filled both by a loaded ranking and by the error text.
	 */
	private static RankingActivity open(boolean changeName) throws InterruptedException {
		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class,
				new Intent().putExtra(Plumber2App.INTENT_CHANGE_NAME, changeName)).setup().get();
		waitFor(() -> !text(ranking, R.id.tvSelfInfo).isEmpty());
		return ranking;
	}

	private static void page(RankingActivity ranking, int button, boolean longPress, String info)
			throws InterruptedException {
		if (longPress) {
			ranking.findViewById(button).performLongClick();
		} else {
			ranking.findViewById(button).performClick();
		}
		waitFor(() -> text(ranking, R.id.tv_pageinfo).equals(info));
	}

	private static int rowBackground(RankingActivity ranking, int row) {
		ListView list = ranking.findViewById(R.id.lvRanking);
		// Builds a fresh row view from the adapter, so this works for rows that are off screen
		// too.
		return shadowOf(list.getAdapter().getView(row, null, list).getBackground()).getCreatedFromResId();
	}

	@Test
	public void theNameDialogLeadsToTheRankingWhichSendsTheScoreAndName() throws Exception {
		// 150 players plus the player's 16000, the lowest, give 151 ranked: pages 1/2 of 100, rank
		// 151.
		players(150);
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu.findViewById(R.id.top).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dlg_et_name)).setText("Ann & Bob");
		dialog.findViewById(R.id.btnPositive).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Ann & Bob", app.gGameName);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra(Plumber2App.INTENT_CHANGE_NAME, false));

		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
		waitFor(() -> !text(ranking, R.id.tvSelfInfo).isEmpty());
		assertEquals("Ann & Bob", StandInServer.ranking.name(app.gPhoneID));
		assertEquals(Integer.valueOf(16000), StandInServer.ranking.score(app.gPhoneID));
		assertFalse(app.gNeedSubmit);
		assertEquals("1/2", text(ranking, R.id.tv_pageinfo));
		assertEquals("Score: 16000  Rank: 151", text(ranking, R.id.tvSelfInfo));
		ListView list = ranking.findViewById(R.id.lvRanking);
		assertEquals(100, list.getAdapter().getCount());
		ViewGroup first = (ViewGroup) list.getChildAt(0);
		assertEquals("1", ((TextView) first.getChildAt(0)).getText());
		assertEquals("player0", ((TextView) first.getChildAt(1)).getText());
		assertEquals("100000", ((TextView) first.getChildAt(2)).getText());
		assertEquals(R.drawable.rankingrow0, rowBackground(ranking, 0));
		assertEquals(R.drawable.rankingrow1, rowBackground(ranking, 1));

		// With a name entered, the button opens the ranking without the dialog.
		menu.findViewById(R.id.top).performClick();
		assertEquals(RankingActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pagesAreCountedAndCappedAndTheOwnRowIsMarked() throws Exception {
		players(620);
		// 85050 falls between p149 (85100) and p150 (85000): rank 151, row 50 of page 2.
		StandInServer.ranking.put(app.gPhoneID, "me", 100000 - 149 * 100 - 50);
		// With nothing to submit, the line shows the local 16000 beside the server's rank, not the
		// 85050.
		app.gNeedSubmit = false;
		RankingActivity ranking = open(false);
		// 621 players would fill 7 pages of 100; the count is capped at 5.
		assertEquals("1/5", text(ranking, R.id.tv_pageinfo));
		assertEquals("Score: 16000  Rank: 151", text(ranking, R.id.tvSelfInfo));
		page(ranking, R.id.btn_nextpage, false, "2/5");
		assertEquals(R.drawable.rankingrow_self, rowBackground(ranking, 50));
		assertEquals(R.drawable.rankingrow1, rowBackground(ranking, 49));
		page(ranking, R.id.btn_nextpage, true, "5/5");
		page(ranking, R.id.btn_lastpage, false, "4/5");
		page(ranking, R.id.btn_lastpage, true, "1/5");

		// p0 falls below the player, lifting the player's rank from 151 to 150.
		StandInServer.ranking.put("p0", "renamed", 1);
		page(ranking, R.id.btnRefresh, false, "1/5");
		waitFor(() -> text(ranking, R.id.tvSelfInfo).endsWith("Rank: 150"));
	}

	@Test
	public void aFailedSubmitIsTriedAgainAndADownServerShowsTheError() throws Exception {
		// gNeedSubmit staying set is what makes the next opening send the score again.
		StandInServer.stop();
		RankingActivity ranking = open(false);
		assertEquals("Cannot reach the ranking server", text(ranking, R.id.tvSelfInfo));
		assertTrue(app.gNeedSubmit);

		// The restarted server is empty, so the player becomes its only entry, rank 1.
		StandInServer.start();
		ranking = open(false);
		assertEquals(Integer.valueOf(16000), StandInServer.ranking.score(app.gPhoneID));
		assertFalse(app.gNeedSubmit);
		assertEquals("Score: 16000  Rank: 1", text(ranking, R.id.tvSelfInfo));
	}

	@Test
	public void aPageThatFailsOrLoadsBehindTheShownListLeavesItsRowsAlone() throws Exception {
		players(130);
		// 88050 ranks the player 121st of 131: row 20 of page 2, which holds 31 rows.
		StandInServer.ranking.put(app.gPhoneID, "me", 100000 - 119 * 100 - 50);
		app.gNeedSubmit = false;
		RankingActivity ranking = open(false);
		assertEquals("Score: 16000  Rank: 121", text(ranking, R.id.tvSelfInfo));
		StandInServer.stop();
		ranking.findViewById(R.id.btn_nextpage).performClick();
		waitFor(() -> text(ranking, R.id.tvSelfInfo).equals("Cannot reach the ranking server"));
		// Row 20 of page 1 keeps its even-row background; the failed load marked nothing.
		assertEquals(R.drawable.rankingrow0, rowBackground(ranking, 20));

		StandInServer.start();
		players(130);
		StandInServer.ranking.put(app.gPhoneID, "me", 100000 - 119 * 100 - 50);
		ranking.findViewById(R.id.btnRefresh).performClick();
		// This loop does not idle the main looper, so the answer waits there undelivered while the
		// list is scrolled.
		long deadline = System.currentTimeMillis() + 5000;
		while (StandInServer.ranking.received.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		// the player scrolls the list on screen before the new page is handed to it
		ListView list = ranking.findViewById(R.id.lvRanking);
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		// waitFor idles the looper, which at last hands page 2 to the list.
		waitFor(() -> text(ranking, R.id.tv_pageinfo).equals("2/2"));
		assertEquals(31, list.getAdapter().getCount());
		assertEquals(R.drawable.rankingrow_self, rowBackground(ranking, 20));
	}

	@Test
	public void aNewNameIsSentWithoutAScoreAndFromTheRankingsRename() throws Exception {
		// With nothing to submit, opening with the change-name extra still sends gGameName to the
		// server.
		StandInServer.ranking.put(app.gPhoneID, "old", 16000);
		app.gNeedSubmit = false;
		app.gGameName = "new";
		RankingActivity ranking = open(true);
		assertEquals("new", StandInServer.ranking.name(app.gPhoneID));

		ranking.findViewById(R.id.btnChangeName).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dlg_et_name)).setText("newer");
		dialog.findViewById(R.id.btnPositive).performClick();
		waitFor(() -> "newer".equals(StandInServer.ranking.name(app.gPhoneID)));
		ListView list = ranking.findViewById(R.id.lvRanking);
		waitFor(() -> list.getChildCount() > 0
				&& "newer".equals(((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString()));
	}
}
