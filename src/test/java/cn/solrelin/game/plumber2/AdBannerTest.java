/*
 * Checks the banner inside the game screen against StandInServer. The banner loads the served ad's
 * HTML. It reports the fetch and the click on paths that the regexes fix. A tap opens a view
 * intent for one ad and a dial intent for the other. With no network it loads nothing while the
 * board stays usable. Each test starts the server with ads queued, opens GameActivity until the
 * layout carrying the banner appears, and polls the main looper for results that arrive later.
 */
package cn.solrelin.game.plumber2;

import static cn.solrelin.game.plumber2.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import cn.solrelin.adsystem.SolrelinAdSystem;
import cn.solrelin.checkversion.FrontButton;
import cn.solrelin.stubs.StandInServer;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	private GameActivity game;
	private SolrelinAdSystem banner;

	@Before
	public void startTheAdServer() throws Exception {
		StandInServer.start();
		StandInServer.ads.add("ad1", "<a>Visit us</a>", 1, "http://shop.example/1?from=banner&ad=1");
		StandInServer.ads.add("ad2", "<a>Call us</a>", 3, "5550123");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopIt() {
		game.finish();
		StandInServer.stop();
	}

	/** GameActivity picks game.xml, with the banner, in one start of nine: start until it does. */
	private void openTheGameWithTheBanner() {
		// Capped at 200 tries. Each miss is torn down through pause, stop and destroy, so stale
		// activities don't linger between attempts.
		for (int i = 0; i < 200 && banner == null; i++) {
			ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
					new Intent().putExtra("tag", 0).setFlags(1)).setup();
			game = controller.get();
			banner = find(game.getWindow().getDecorView(), SolrelinAdSystem.class);
			if (banner == null) {
				controller.pause().stop().destroy();
			}
		}
	}

	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// Polls for up to five seconds, idling the main looper every 20 ms so posted results get
		// delivered. It returns null on timeout, and the callers then fail on that null.
		long deadline = System.currentTimeMillis() + 5000;
		T got = value.get();
		while (got == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			got = value.get();
		}
		return got;
	}

	private Intent click() throws InterruptedException {
		find(banner, FrontButton.class).performClick();
		// The started intent may appear only after the looper runs, so it is polled for rather
		// than read once.
		return waitFor(() -> shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void theBannerShowsTheAdAndATapOpensItsLink() throws Exception {
		openTheGameWithTheBanner();
		assertEquals("<a>Visit us</a>",
				waitFor(() -> shadowOf(banner).getLastLoadDataWithBaseURL()).data);
		// The first recorded request is the ad fetch. The regex fixes the order of its segments,
		// with the language and then the connection type, 3G or wifi, at the end.
		assertTrue(StandInServer.ads.received.get(0).matches(
				"/adver/[-0-9a-f]+/plumber2key/10/Android/[^/]+/[^/]+/[^/]+/1.0/[^/]+/en/(3G|wifi)"));
		Intent intent = click();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://shop.example/1?from=banner&ad=1", intent.getDataString());
		// The click is the second request recorded, and it names the ad id ad1.
		assertTrue(StandInServer.ads.received.get(1).matches("/click/[-0-9a-f]+/plumber2key/ad1/Android/en/(3G|wifi)"));
	}

	@Test
	public void aCallAdDialsItsNumberForThePlayerToCall() throws Exception {
		// Restarted and given only ad2, so the banner has the dial ad to serve.
		StandInServer.stop();
		StandInServer.start();
		StandInServer.ads.add("ad2", "<a>Call us</a>", 3, "5550123");
		openTheGameWithTheBanner();
		waitFor(() -> shadowOf(banner).getLastLoadDataWithBaseURL());
		Intent intent = click();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		// The number is passed as a tel: URI for the player to confirm, not called directly.
		assertEquals("tel:5550123", intent.getDataString());
	}

	@Test
	public void withNoNetworkNothingLoadsAndTheGamePlaysOn() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		openTheGameWithTheBanner();
		// Nothing is awaited here, so a fixed wait followed by an idle gives any late load the
		// chance to show before the test asserts that none happened.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(banner).getLastLoadDataWithBaseURL());
		// The grid staying enabled shows the game is still playable.
		assertTrue(game.findViewById(R.id.gridview).isEnabled());
	}
}
