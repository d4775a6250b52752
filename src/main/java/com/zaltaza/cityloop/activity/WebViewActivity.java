package com.zaltaza.cityloop.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the intent's data, such as the bundled licences page.
 */
public class WebViewActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		// The page is whatever URL the starting intent's data holds, for example the licences
		// asset.
		webView.loadUrl(getIntent().getDataString());
	}
}
