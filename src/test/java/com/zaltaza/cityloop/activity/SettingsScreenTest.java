/*
 * Exercises the settings screen with native graphics, so widget pictures are real bitmaps that can
 * be compared. It covers the station labels switch, the feedback email intent, and the about
 * dialog with its link to the licences. setUp forgets loaded data and starts a fresh screen for
 * each test, and tap finds a row by its preference key.
 */
package com.zaltaza.cityloop.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.TestData;
import com.zaltaza.cityloop.widgetprovider.CityLoopWidgetProvider;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<CityLoopPreferenceActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestData.forgetLoadedData();
		controller = Robolectric.buildActivity(CityLoopPreferenceActivity.class,
				new Intent(context, CityLoopPreferenceActivity.class)).setup();
	}

	/** Taps the preference's row in the settings list. */
	private void tap(String key) {
		ListView list = controller.get().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows with no key fail the equals check, and a null view is enough for the click to
			// reach the preference.
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		}
	}

	private Bitmap widgetPicture(int widgetId) {
		ImageView picture = (ImageView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)
				.findViewById(R.id.iv_cityloop);
		// The widget's picture is held in the image view as a bitmap, which is read back here for
		// pixel comparison.
		return ((BitmapDrawable) picture.getDrawable()).getBitmap();
	}

	@Test
	public void turningStationLabelsOffRedrawsTheWidgetsWithoutThemOnLeaving() {
		int widgetId = TestData.placeWidget(context);
		Bitmap withLabels = widgetPicture(widgetId);

		tap(CityLoopPreferenceActivity.PREF_SHOW_STATION_LABELS);
		assertFalse(CityLoopWidgetProvider.getShowStationLabels(context));
		// The stored setting changes at once, but the widget picture stays the same until the
		// screen is left.
		assertTrue(withLabels.sameAs(widgetPicture(widgetId)));

		// Pausing the screen is the point at which the widgets are redrawn, so the picture now
		// differs.
		controller.pause();
		assertFalse(withLabels.sameAs(widgetPicture(widgetId)));
	}

	@Test
	public void feedbackWritesAnEmailWithTheAppAndTimetableVersions() {
		tap("pref_feedback");
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "support@cityloop.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Application: City Loop\nPackage: com.zaltaza.cityloop\nVersion: 1.41 build 7"));
		// The version strings match the build and the bundled data, so these checks change
		// whenever either is updated.
		assertTrue(text, text.contains("Timetable data: 1 (2026.1)"));
		assertTrue(text, text.contains("Device: "));
	}

	@Test
	public void aboutShowsTheVersionAndYearAndLegalOpensTheLicences() throws Exception {
		tap("pref_about");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.41 (build 7)", shadowOf(about).getTitle().toString());
		String message = ((TextView) about.findViewById(R.id.about_message)).getText().toString();
		// The expected year comes from the device clock, so the about text cannot hold a fixed
		// year.
		assertTrue(message, message.contains("" + Calendar.getInstance().get(Calendar.YEAR)));

		about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper lets any work posted by the button run before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent legal = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), legal.getComponent().getClassName());
		assertEquals("file:///android_asset/licences.html", legal.getDataString());
		// Opening the asset fails if licences.html is not bundled, so this proves the link points
		// at a file that exists.
		context.getAssets().open("licences.html").close();
	}
}
