/*
 * Loads a bundled HTML help page into a full-screen WebView that has no title bar.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * Shows help page MainActivity.helpPage (0 the game, 3 the social screen) from the app's assets.
 */
public class WebViewActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(this);
		setContentView(webView);
		// helpPage is read once when the screen opens; for example, 3 loads help/help3.html from
		// the assets folder.
		webView.loadUrl("file:///android_asset/help/help" + MainActivity.helpPage + ".html");
	}
}
