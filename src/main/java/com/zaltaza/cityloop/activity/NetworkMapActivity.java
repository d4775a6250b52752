/*
 * Displays the image bundled in the app's assets by loading its asset URL into a WebView that
 * fills the whole screen.
 */
package com.zaltaza.cityloop.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the bundled network map image.
 */
public class NetworkMapActivity extends Activity {
	public static final String NETWORK_MAP_URL = "file:///android_asset/network_map.png";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(NETWORK_MAP_URL);
	}
}
