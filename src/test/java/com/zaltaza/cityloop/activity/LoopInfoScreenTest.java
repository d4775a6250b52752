/*
 * Drives the launcher screen against the bundled timetable data, or variants of it stored as a
 * downloaded copy. It checks the five loop rows and the menu targets. It also checks the live
 * status feed served from a local server, public holiday text, and the changeover to the next loop
 * lines. Each test first forgets loaded data so that the stored file is read anew. serveStatus and
 * storeData must run before launch, because the screen requests the feed as soon as it is created.
 */
package com.zaltaza.cityloop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.TestData;
import com.zaltaza.cityloop.dal.CityLoopJson;
import com.zaltaza.cityloop.dal.JsonData;
import com.zaltaza.cityloop.dal.LoopLine;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LoopInfoScreenTest {
	/** Hurstbridge, a Clifton Hill loop line, has id 7 in healthboard_ids.json. */
	private static final String MAJOR_DELAYS = "{\"7\": {"
			+ "\"alerts\": [{\"alert_type\": \"major\", \"alert_text\": \"Signal fault at Clifton Hill\", \"from_date\": 1800000000, \"to_date\": 1800003600}],"
			+ "\"planned_works\": \"\", \"planned_works_list\": [{\"from\": 1800000000, \"to\": 1800086400, \"changes_to_travel\": \"Buses replace trains\"}],"
			+ "\"extra_services\": \"\", \"extra_services_list\": [{\"from\": 1800000000, \"to\": 1800003600, \"event\": \"Grand Final\"}]}}";

	private final Context context = RuntimeEnvironment.getApplication();
	private TestData.LocalServer statusFeed;

	@Before
	public void setUp() throws Exception {
		TestData.forgetLoadedData();
	}

	@After
	public void tearDown() {
		// Only serveStatus sets statusFeed, so tests that never serve a feed have nothing to stop.
		if (statusFeed != null)
			statusFeed.stop();
	}

	/**
	 * Launches with MAIN/LAUNCHER, as the home screen does, and setup runs create, start and
	 * resume.
	 */
	private ActivityController<LoopInfoActivity> launch() {
		return Robolectric.buildActivity(LoopInfoActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	private static ExpandableListView list(LoopInfoActivity activity) {
		return (ExpandableListView) activity.findViewById(R.id.expandable_list);
	}

	private static View group(LoopInfoActivity activity, int position) {
		ExpandableListView list = list(activity);
		// The group is expanded and its view is built with isExpanded true, so the expanded part
		// holding direction and details is present.
		list.expandGroup(position);
		return list.getExpandableListAdapter().getGroupView(position, true, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int indicatorColor(View group) {
		LayerDrawable indicator = (LayerDrawable) ((ImageView) group.findViewById(R.id.loop_group_indicator)).getDrawable();
		// Layer 1 of the indicator's layer list is read as a gradient shape, and its default
		// colour is the one compared.
		return ((GradientDrawable) indicator.getDrawable(1)).getColor().getDefaultColor();
	}

	/** Serves the status feed from 127.0.0.1, named by the stored data's scrapeUrl. */
	private void serveStatus(String status) throws Exception {
		statusFeed = new TestData.LocalServer();
		statusFeed.body = status;
		JsonObject data = TestData.bundledData(context);
		// Pointing scrapeUrl at the local server makes the app fetch its status from that server.
		data.addProperty("scrapeUrl", statusFeed.url());
		TestData.storeData(context, data);
	}

	private static void waitForStatus(final LoopInfoActivity activity) throws Exception {
		TestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// isRequesting turns false once the screen has handled the feed's answer on the
				// main looper, whether the answer succeeded or failed.
				return !activity.isRequesting();
			}
		});
	}

	@Test
	public void eachLoopOfTheBundledDataHasARowWithItsLinesDirectionAndDescription() {
		LoopInfoActivity activity = launch().get();
		CityLoopJson json = JsonData.getInstance(context).getCityLoopData();
		long now = System.currentTimeMillis();
		List<LoopLine> loops = json.getAllLines(now);
		// Four loops plus an Other Lines group make five rows.
		assertEquals(5, list(activity).getExpandableListAdapter().getGroupCount());

		View clifton = group(activity, 0);
		assertEquals("Clifton Hill Loop", text(clifton, R.id.text1));
		assertEquals("Hurstbridge & South Morang lines", text(clifton, R.id.text2));
		LoopLine.LoopResult direction = loops.get(0).getDirection(json, now);
		// The expected text is built from the data model at the same moment, so the check holds
		// whatever time of day the test runs.
		assertEquals(direction.getDirectionStr() + " until "
				+ DateUtils.formatDateTime(context, direction.getUntil(), DateUtils.FORMAT_SHOW_TIME),
				text(clifton, R.id.text_loop_line_direction));
		// The description is HTML, and the view shows its rendered plain text.
		assertEquals(Html.fromHtml(loops.get(0).getDescription(json, now)).toString(),
				text(clifton, R.id.text_loop_line_details));
		assertEquals(View.VISIBLE, clifton.findViewById(R.id.loop_line_group_expanded).getVisibility());

		assertEquals("Caulfield Loop", text(group(activity, 1), R.id.text1));
		assertEquals("Northern Loop", text(group(activity, 2), R.id.text1));
		assertEquals("Burnley Loop", text(group(activity, 3), R.id.text1));
		View others = group(activity, 4);
		assertEquals("Other Lines", text(others, R.id.text1));
		// The catch-all group has no loop direction, so the direction line is hidden.
		assertEquals(View.GONE, others.findViewById(R.id.text_loop_line_direction).getVisibility());
	}

	@Test
	public void theMenuOpensSettingsTheNetworkMapAndHelp() {
		LoopInfoActivity activity = launch().get();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Refresh", menu.findItem(R.id.refresh).getTitle().toString());
		// Items and screens are paired by index, so the two arrays must stay in the same order.
		int[] items = { R.id.settings, R.id.network_map, R.id.help };
		Class<?>[] screens = { CityLoopPreferenceActivity.class, NetworkMapActivity.class, WidgetConfigureActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(activity.onOptionsItemSelected(menu.findItem(items[i])));
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aMajorAlertFromTheLiveFeedShowsUnderItsLoopAndTurnsItsSubtitleRed() throws Exception {
		serveStatus(MAJOR_DELAYS);
		LoopInfoActivity activity = launch().get();
		waitForStatus(activity);

		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
		// Clifton Hill has two lines, Hurstbridge and then South Morang, and only id 7 gets an
		// alert, so the second line stays at Good Service.
		assertEquals(2, adapter.getChildrenCount(0));
		View hurstbridge = adapter.getChildView(0, 0, false, null, list(activity));
		assertEquals("Hurstbridge", text(hurstbridge, R.id.text1));
		assertEquals("Major delays", text(hurstbridge, R.id.text2));
		String detail = text(hurstbridge, R.id.text_status_detail);
		// The detail joins the alert, with its type prefix, to the planned works and extra
		// services of that line's feed entry.
		assertTrue(detail, detail.contains("Major - "));
		assertTrue(detail, detail.contains("Signal fault at Clifton Hill"));
		assertTrue(detail, detail.contains("Buses replace trains"));
		assertTrue(detail, detail.contains("Grand Final"));
		assertEquals("Good Service", text(adapter.getChildView(0, 1, true, null, list(activity)), R.id.text2));

		View clifton = group(activity, 0);
		// A major alert on one of its lines turns the loop's subtitle and indicator red, while a
		// loop with no alert keeps white text and a transparent indicator.
		assertEquals(Color.RED, ((TextView) clifton.findViewById(R.id.text2)).getCurrentTextColor());
		assertEquals(Color.RED, indicatorColor(clifton));
		View caulfield = group(activity, 1);
		assertEquals(Color.WHITE, ((TextView) caulfield.findViewById(R.id.text2)).getCurrentTextColor());
		// Each row keeps its own indicator colour.
		assertEquals(Color.TRANSPARENT, indicatorColor(caulfield));
		// Clifton is read again after Caulfield's row was built, so the test fails if one row's
		// indicator change leaks into another row.
		assertEquals(Color.RED, indicatorColor(clifton));
	}

	@Test
	public void aFeedThatFailsOrSendsJunkKeepsTheStatusesItHad() throws Exception {
		serveStatus(MAJOR_DELAYS);
		LoopInfoActivity activity = launch().get();
		waitForStatus(activity);

		// First a non-JSON body with status 200, then status 500 with the same body, and each is
		// fetched by a refresh.
		statusFeed.body = "<html>not json</html>";
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitForStatus(activity);
		statusFeed.code = 500;
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitForStatus(activity);

		// Three requests means one at launch and one per refresh, so both bad answers were really
		// fetched before the status is checked.
		assertEquals(3, statusFeed.requests);
		View hurstbridge = list(activity).getExpandableListAdapter().getChildView(0, 0, false, null, list(activity));
		assertEquals("Major delays", text(hurstbridge, R.id.text2));
	}

	@Test
	public void onAPublicHolidayItsTextReplacesTheDescription() throws Exception {
		JsonObject data = TestData.bundledData(context);
		JsonArray sundays = new JsonArray();
		// serviceDate(0) is today's service day, which before 04:00 Melbourne time is the previous
		// date, so the holiday matches whenever the test runs.
		sundays.add(TestData.serviceDate(0));
		JsonArray messages = new JsonArray();
		messages.add("Test Day: Sunday timetable.");
		data.add("publicHolidaySundays", sundays);
		data.add("publicHolidaySundaysMsg", messages);
		TestData.storeData(context, data);

		LoopInfoActivity activity = launch().get();
		// Row 2 is the Northern Loop, and the holiday message replaces its usual description.
		assertEquals("Test Day: Sunday timetable.", text(group(activity, 2), R.id.text_loop_line_details));
	}

	@Test
	public void onceTheChangeoverDateHasPassedTheNextLoopLinesAreShown() throws Exception {
		JsonObject data = TestData.bundledData(context);
		// The next lines copy the current ones with only the first renamed, so the first row's
		// title alone shows which set is used.
		JsonArray next = data.getAsJsonArray("loopLines").deepCopy();
		next.get(0).getAsJsonObject().addProperty("name", "Mernda");
		data.add("nextLoopLines", next);
		// Yesterday's service date has already passed, so the next lines are the ones used.
		data.addProperty("changeoverDate", TestData.serviceDate(-1));
		TestData.storeData(context, data);

		LoopInfoActivity activity = launch().get();
		assertEquals("Mernda Loop", text(group(activity, 0), R.id.text1));
	}
}
