/*
 * Loads the URL from the launching intent's data into a WebView, keeping navigation inside the
 * view.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;

/**
 * Shows the page named by the intent's data URL, e.g. the feedback page.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		WebView webView = (WebView) findViewById(R.id.webview);
		// Links open inside this screen rather than in a browser
		webView.setWebViewClient(new WebViewClient());
		PanoLog.i(this, "onCreate", "Loading " + getIntent().getDataString());
		// AccountFragment's feedback button sets this data to the feedback page URL before
		// starting this screen.
		webView.loadUrl(getIntent().getDataString());
	}
}
