package cn.solrelin.game.plumber2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.solrelin.stubs.StandInServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in Robolectric, its host here, at SplashActivity, as the launcher would, and
 * prints what each screen shows. The stand-in servers of stubs/ answer the app's http requests.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The server must be listening before the activities send their first requests.
		StandInServer.start();
		// Every media source reports 1000 ms of length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		System.out.println("SplashActivity shows splash_page");
		// Moves the main looper clock 1.5 s ahead, so the splash's delayed start runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Null if nothing was started, and the next line would then throw.
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("after 1.5 s it opens " + next.getComponent().getShortClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Real time for the background requests to be answered before idle() runs what they post.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { R.id.play, R.id.more, R.id.top }) {
			View button = main.findViewById(id);
			System.out.println("main menu: " + main.getResources().getResourceEntryName(id)
					+ (button.isShown() ? " shown" : " hidden"));
		}
	}
}
