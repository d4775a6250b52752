/*
 * Shows the widget help layout, reveals a notice only when the widget manager reports no widget
 * bound to the provider, and closes when OK is tapped.
 */
package com.zaltaza.cityloop.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;

import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.widgetprovider.CityLoopWidgetProvider;

/**
 * Help screen explaining what the widget shows; says so when no widget is on the home screen.
 */
public class WidgetConfigureActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_config_layout);

		int[] widgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(
				new ComponentName(this, CityLoopWidgetProvider.class));
		// A null id array is treated like an empty one, so the notice shows in both cases.
		boolean noWidget = widgetIds == null || widgetIds.length == 0;
		findViewById(R.id.text_no_widget_active).setVisibility(noWidget ? View.VISIBLE : View.GONE);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
