/*
 * Places home-screen widgets through TestData and inspects the views that Robolectric's app widget
 * shadow renders for them, along with the alarms the placement schedules. A placed widget must
 * show a loop picture sized in density-independent pixels, open LoopInfoActivity when tapped, and
 * get an alarm set just after the nearest direction change of any running loop. Firing that
 * alarm's pending intent must redraw the widget and schedule the next alarm. Native graphics mode
 * makes the drawn bitmaps real, and each placed widget gets an alarm of its own.
 */
package com.zaltaza.cityloop.widgetprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.TestData;
import com.zaltaza.cityloop.activity.LoopInfoActivity;
import com.zaltaza.cityloop.dal.CityLoopJson;
import com.zaltaza.cityloop.dal.JsonData;
import com.zaltaza.cityloop.dal.LoopLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityLoopWidgetTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		// Forgets any loaded timetable so each test's widgets load their data afresh.
		TestData.forgetLoadedData();
		// The shadow keeps the view it inflated for each widget id, which picture reads.
		widgets = shadowOf(AppWidgetManager.getInstance(context));
	}

	private ImageView picture(int widgetId) {
		return (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.iv_cityloop);
	}

	private Bitmap bitmap(int widgetId) {
		return ((BitmapDrawable) picture(widgetId).getDrawable()).getBitmap();
	}

	@Test
	public void aPlacedWidgetDrawsTheLoopsOpensTheLoopScreenAndSetsAnAlarmForTheNextChange() throws Exception {
		long now = System.currentTimeMillis();
		int widgetId = TestData.placeWidget(context);

		float density = context.getResources().getDisplayMetrics().density;
		// The bitmap is 220 by 180 dp times the density, truncated to int, so at density 1.5 it is
		// 330 by 270 pixels.
		assertEquals((int) (220 * density), bitmap(widgetId).getWidth());
		assertEquals((int) (180 * density), bitmap(widgetId).getHeight());

		picture(widgetId).performClick();
		// The tap starts LoopInfoActivity, which the application's shadow records as the next
		// started activity.
		assertEquals(LoopInfoActivity.class.getName(),
				shadowOf(context).getNextStartedActivity().getComponent().getClassName());

		CityLoopJson json = JsonData.getInstance(context).getCityLoopData();
		// The expected change time is the earliest getUntil among the loops running at now, taken
		// before the widget was placed.
		long nextChange = Long.MAX_VALUE;
		for (LoopLine loop : json.getLoopLines(now))
			nextChange = Math.min(nextChange, loop.getDirection(json, now).getUntil());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm fires 100 ms after that earliest change.
		assertEquals(nextChange + 100, alarm.getTriggerAtMs());
		// getNextScheduledAlarm removes the alarm it returns, so null here means placement
		// scheduled exactly one alarm.
		assertNull(alarms.getNextScheduledAlarm());

		// The alarm's broadcast draws the widget it names again, and sets the next alarm.
		picture(widgetId).setImageDrawable(null);
		// The drawable was cleared just above, so a non-null one afterwards can only come from
		// this broadcast.
		alarm.operation.send();
		// The broadcast is delivered on the main looper, so the looper must run until idle before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(picture(widgetId).getDrawable());
		assertNotNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void eachPlacedWidgetHasItsOwnAlarmThatRedrawsIt() throws Exception {
		int[] widgetIds = { TestData.placeWidget(context), TestData.placeWidget(context) };
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Two widgets give two scheduled alarms, not one shared one.
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (int widgetId : widgetIds)
			picture(widgetId).setImageDrawable(null);
		// Each call removes the alarm it returns, so these two calls fire both widgets' alarms in
		// whatever order they were scheduled.
		alarms.getNextScheduledAlarm().operation.send();
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		for (int widgetId : widgetIds)
			assertNotNull(picture(widgetId).getDrawable());
	}
}
