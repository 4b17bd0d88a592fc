/*
 * Stand-in for the device's WebView engine, as a Robolectric shadow named in
 * robolectric.properties. Robolectric's WebView renders nothing and never finishes a page; a
 * device does, and then tells the WebViewClient. This one does that part: after
 * loadDataWithBaseURL it calls the client's onPageFinished on the main thread. Like a device, it
 * refuses a call from another thread than the main one.
 */
package cn.solrelin.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageFinishingWebView extends ShadowWebView {
	@Override
	@Implementation
	protected void loadDataWithBaseURL(final String baseUrl, String data, String mimeType,
			String encoding, String historyUrl) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("A WebView method was called on thread '"
					+ Thread.currentThread().getName() + "'. All WebView methods must be called on the same thread.");
		}
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		// A device WebView calls onPageStarted before onPageFinished. This stub posts only
		// onPageFinished.
		new Handler(Looper.getMainLooper()).post(() -> {
			WebViewClient client = getWebViewClient();
			if (client != null) {
				client.onPageFinished((WebView) realView, baseUrl);
			}
		});
	}
}
