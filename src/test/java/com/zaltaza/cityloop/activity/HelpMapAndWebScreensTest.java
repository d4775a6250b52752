/*
 * Checks three simple screens under Robolectric. The web screen loads the URL from its intent
 * data. The network map screen loads the bundled map asset, which must decode as an image. The
 * help screen shows its no-widget notice only until a widget is bound to the provider.
 */
package com.zaltaza.cityloop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.widgetprovider.CityLoopWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpMapAndWebScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each screen sets a bare WebView as its content, so that WebView is the only child of the
	 * content frame.
	 */
	private static WebView webViewOf(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void theWebScreenShowsTheUrlItIsGiven() {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.setData(Uri.parse("file:///android_asset/licences.html"));
		Activity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/licences.html", shadowOf(webViewOf(activity)).getLastLoadedUrl());
	}

	@Test
	public void theNetworkMapScreenShowsTheBundledMap() throws Exception {
		Activity activity = Robolectric.buildActivity(NetworkMapActivity.class,
				new Intent(context, NetworkMapActivity.class)).setup().get();
		assertEquals("file:///android_asset/network_map.png", shadowOf(webViewOf(activity)).getLastLoadedUrl());
		// This also proves that the asset named by the URL exists and decodes, since the shadow
		// WebView only records the URL.
		assertNotNull(BitmapFactory.decodeStream(context.getAssets().open("network_map.png")));
	}

	@Test
	public void theHelpScreenSaysWhenNoWidgetIsPlacedAndOkClosesIt() {
		Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class,
				new Intent(context, WidgetConfigureActivity.class)).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_widget_active).getVisibility());
		// The click only calls finish, which Robolectric reports through isFinishing.
		activity.findViewById(R.id.ok).performClick();
		assertTrue(activity.isFinishing());

		// Binding id 1 to the provider makes getAppWidgetIds return it, so a freshly built screen
		// must hide the notice.
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1,
				new ComponentName(context, CityLoopWidgetProvider.class));
		activity = Robolectric.buildActivity(WidgetConfigureActivity.class,
				new Intent(context, WidgetConfigureActivity.class)).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.text_no_widget_active).getVisibility());
	}
}
