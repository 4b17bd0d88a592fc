/*
 * Drives the main menu's version check against StandInServer's update endpoint. A newer release
 * brings an alert whose positive button opens the release link and closes the dialog. A release
 * with the app's own number, 10, brings no dialog. promote(2, ...) brings a dialog with one
 * button, while the display values listed put a WebView page with front and close buttons over the
 * menu. Button words follow the default locale. main() builds the activity, waits until the server
 * records the request, then idles the looper repeatedly so the reply is applied.
 */
package cn.solrelin.game.plumber2;

import static cn.solrelin.game.plumber2.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import cn.solrelin.checkversion.CloseButton;
import cn.solrelin.checkversion.FrontButton;
import cn.solrelin.stubs.StandInServer;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {
	/**
	 * The &amp; entity checks that the HTML reaches the WebView exactly as sent.
	 */
	private static final String HTML = "<p>Pipes &amp; more</p>";

	@Before
	public void startTheUpdateService() throws Exception {
		StandInServer.start();
	}

	@After
	public void stopIt() {
		StandInServer.stop();
		// Some tests change the default locale, so it is reset here to keep later tests in
		// English.
		Locale.setDefault(Locale.US);
	}

	/** Opens the main menu and waits for its version check to be answered and shown. */
	private static MainActivity main() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		long deadline = System.currentTimeMillis() + 5000;
		// Waits up to five seconds for the request to reach the server before starting to idle for
		// the reply.
		while (StandInServer.update.received.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		// Ten rounds of sleep and idle give the reply time to return and its callbacks time to run
		// on the main looper.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return main;
	}

	private static String opened(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Joins action and data with a space, or returns null when nothing was started, so each
		// check compares one string.
		return intent == null ? null : intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void anOlderVersionShowsTheUpdateDialog() throws Exception {
		StandInServer.update.release(11, "Version 1.1", "<b>Faster</b> pipes", "http://apps.example/v11?from=app&lang=en");
		MainActivity main = main();
		// The path carries the app's version 10 and the language en.
		assertTrue(StandInServer.update.received.get(0).matches("/ver/[-0-9a-f]+/plumber2key/10/en"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The description is shown with its tags dropped: "<b>Faster</b> pipes" becomes "Faster
		// pipes".
		assertEquals("Faster pipes", shadowOf(dialog).getMessage().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Intent.ACTION_VIEW + " http://apps.example/v11?from=app&lang=en", opened(main));
		// One click both opens the link and dismisses the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theStatusFollowsTheVersionSentAndTheButtonsTheLanguage() throws Exception {
		StandInServer.update.release(10, "Version 1.0", "", "http://apps.example/v10");
		main();
		assertNull(ShadowDialog.getLatestDialog());

		StandInServer.update.promote(2, "Try it", "http://apps.example/p", HTML, 200, 100);
		// Clearing received makes main() wait for the new request instead of returning at once on
		// the old one.
		StandInServer.update.received.clear();
		main();
		// The promotion dialog's view holds a button labelled with the promotion's title.
		assertEquals("Try it", find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(),
				Button.class).getText());

		String[][] words = { { "zh", "确定", "取消" }, { "ja", "はい", "キャンセル" } };
		for (String[] word : words) {
			// The button words follow the default locale at the moment the dialog is built, so
			// each language gets its own words.
			Locale.setDefault(new Locale(word[0]));
			StandInServer.update.release(11, "Version 1.1", "", "http://apps.example/v11");
			StandInServer.update.received.clear();
			main();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// With an empty description, the title is shown as the message instead.
			assertEquals("Version 1.1", shadowOf(dialog).getMessage().toString());
			assertEquals(word[1], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			assertEquals(word[2], dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		}
	}

	@Test
	public void thePromotionDialogsButtonOpensItsLink() throws Exception {
		StandInServer.update.promote(2, "Try it", "http://apps.example/p?from=app&lang=en", HTML, 200, 100);
		MainActivity main = main();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button button = find(shadowOf(dialog).getView(), Button.class);
		assertEquals("Try it", button.getText());
		button.performClick();
		assertEquals(Intent.ACTION_VIEW + " http://apps.example/p?from=app&lang=en", opened(main));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void thePromotionPageOpensItsLinkAndCloses() throws Exception {
		// Every display value listed shows the promotion as a WebView on the page rather than as a
		// dialog.
		for (int display : new int[] { 1, 3, 4, 5, 6, 7 }) {
			StandInServer.update.promote(display, "Try it", "http://apps.example/p", HTML, 200, 100);
			StandInServer.update.received.clear();
			MainActivity main = main();
			View screen = main.getWindow().getDecorView();
			android.webkit.WebView web = find(screen, android.webkit.WebView.class);
			assertEquals(HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);
			// the page finishes again when it navigates: the ad stays shown once
			shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
			// Two children after the repeated finish means the page was set up only once.
			assertEquals(2, web.getChildCount());
			FrontButton front = find(screen, FrontButton.class);
			front.performClick();
			assertEquals(Intent.ACTION_VIEW + " http://apps.example/p", opened(main));
			find(screen, CloseButton.class).performClick();
			// The close takes effect only after looper time, so a second passes before the front
			// button must be gone.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			assertNull("display " + display, find(screen, FrontButton.class));
		}
	}

	@Test
	public void withNoNetworkNothingIsAskedAndTheMenuWorks() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the host reports being offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		StandInServer.update.release(11, "Version 1.1", "", "http://apps.example/v11");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Nothing is awaited, so a fixed wait and one idle let any stray request land before the
		// test asserts that none came.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StandInServer.update.received.isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
		main.findViewById(R.id.play).performClick();
		// The play button still starts an activity, so the menu works without the check.
		assertNotNull(shadowOf(main).getNextStartedActivity());
	}
}
