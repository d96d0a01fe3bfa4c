/*
 * Loads a help page bundled with the app and keeps navigation inside the same WebView. Every
 * tapped link goes through handleUrl, which a subclass can override to send some links elsewhere.
 */
package de.sydevia.mobile.android.smslib.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.mobile.android.smslib.R;

/**
 * Shows the help page from the assets; every link tapped in it goes through handleUrl.
 */
public class HelpLibActivity extends SherlockFragmentActivity {

	private static final String HELP_PAGE = "file:///android_asset/help.html";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		webView = (WebView) findViewById(R.id.helpWebView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself; the default
				// handleUrl loads it directly, and an override returning false lets the WebView
				// load it.
				return handleUrl(url);
			}
		});
		webView.loadUrl(HELP_PAGE);
	}

	/**
	 * Opens the link in the page itself.
	 * 
	 * @return true when the link was handled
	 */
	protected boolean handleUrl(String url) {
		webView.loadUrl(url);
		return true;
	}
}
