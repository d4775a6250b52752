/*
 * Checks timetable messages shipped in the data. It covers when loading the data raises
 * notifications, how a tapped notification or list row opens the viewer showing the message HTML,
 * and that an unknown id closes the viewer. Each test forgets loaded data and sets the device
 * clock to noon through its time zone, restoring the original zone afterwards. Reloading data
 * after forgetLoadedData runs the notification step again.
 */
package com.zaltaza.cityloop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zaltaza.cityloop.TestData;
import com.zaltaza.cityloop.dal.JsonData;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * This is captured when the test object is made, before setUp changes the zone, so tearDown
	 * can restore it.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		TestData.forgetLoadedData();
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// Noon keeps the default case clear of the night hours in which messages are not notified.
		TestData.deviceHour(12);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(deviceZone);
	}

	private static JsonObject message(int id, String title, int fromDay, int toDay) {
		JsonObject message = new JsonObject();
		message.addProperty("id", id);
		message.addProperty("type", 0);
		message.addProperty("title", title);
		message.addProperty("summary", title + " summary");
		message.addProperty("message", "<p>" + title + " in full</p>");
		// Dates are Melbourne dd-MM-yyyy offsets from today, so a message from 0 to 0 runs today
		// only and one from -3 to 3 spans a week.
		message.addProperty("fromDate", TestData.melbourneDate(fromDay));
		message.addProperty("toDate", TestData.melbourneDate(toDay));
		return message;
	}

	/** Ships the messages with the stored timetable data and loads it, as the app does. */
	private void loadDataWithMessages(JsonObject... messages) throws Exception {
		JsonObject data = TestData.bundledData(context);
		JsonArray list = new JsonArray();
		for (JsonObject message : messages)
			list.add(message);
		data.add("messages", list);
		TestData.storeData(context, data);
		// getInstance loads the stored file, and the tests rely on that load raising the
		// notifications.
		JsonData.getInstance(context);
	}

	/** Taps the notification and opens the screen that it starts. */
	private Activity open(Notification notification) throws Exception {
		// Sending the PendingIntent records the started activity on the application, where the
		// intent is read back.
		notification.contentIntent.send();
		Intent intent = shadowOf(context).getNextStartedActivity();
		assertEquals(NotificationMessageActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(NotificationMessageActivity.class, intent).setup().get();
	}

	private static String shownHtml(Activity viewer) {
		WebView webView = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The viewer passes the message to loadData, so the raw HTML is read from the shadow
		// rather than from a URL.
		return shadowOf(webView).getLastLoadData().data;
	}

	@Test
	public void aReadyMessageIsNotifiedUntilItIsOpenedAndEachOpensItsOwn() throws Exception {
		loadDataWithMessages(message(11, "Track works", 0, 0), message(12, "Extra trains", -3, 3));
		// Both messages are in date, and each notification is keyed by its message id.
		assertEquals(2, notifications.size());
		assertEquals("Track works", shadowOf(notifications.getNotification(11)).getContentTitle().toString());

		Activity viewer = open(notifications.getNotification(11));
		assertEquals("Track works", viewer.getTitle().toString());
		assertEquals("<p>Track works in full</p>", shownHtml(viewer));
		assertEquals("<p>Extra trains in full</p>", shownHtml(open(notifications.getNotification(12))));

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		TestData.forgetLoadedData();
		// After the tray is cleared and the data reloaded, 11 is not raised again since it was
		// opened, while the new 13 is, leaving one notification.
		loadDataWithMessages(message(11, "Track works", 0, 0), message(13, "New message", 0, 1));
		assertNull(notifications.getNotification(11));
		assertEquals(1, notifications.size());
	}

	@Test
	public void messagesOutsideTheirDatesOrAtNightAreNotNotified() throws Exception {
		loadDataWithMessages(message(21, "Ended", -5, -1), message(22, "Coming", 1, 5));
		// One message ended yesterday and the other starts tomorrow, so neither is in date.
		assertEquals(0, notifications.size());

		TestData.forgetLoadedData();
		// At 23:00 and at 07:00 device time, an in-date message is still not notified, so neither
		// hour raises anything.
		TestData.deviceHour(23);
		loadDataWithMessages(message(23, "Ready", -1, 1));
		TestData.forgetLoadedData();
		TestData.deviceHour(7);
		loadDataWithMessages(message(23, "Ready", -1, 1));
		assertEquals(0, notifications.size());
	}

	@Test
	public void theListShowsOnlyReadyMessagesAndATapOpensThatOne() throws Exception {
		loadDataWithMessages(message(31, "Coming", 1, 5), message(32, "Track works", -1, 1));
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class,
				new Intent(context, MessageListActivity.class)).setup().get();
		ListView rows = list.getListView();
		// The future message is left out, so only the in-date one becomes a row.
		assertEquals(1, rows.getAdapter().getCount());
		ViewGroup row = (ViewGroup) rows.getAdapter().getView(0, null, rows);
		assertEquals("Track works", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Track works summary", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		// The click starts the viewer with the message id as an extra, and the viewer resolves
		// that id to the same HTML.
		rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(32, opened.getIntExtra(NotificationMessageActivity.EXTRA_MESSAGE_ID, 0));
		assertEquals("<p>Track works in full</p>",
				shownHtml(Robolectric.buildActivity(NotificationMessageActivity.class, opened).setup().get()));
	}

	@Test
	public void anUnknownMessageIdClosesTheViewer() throws Exception {
		loadDataWithMessages(message(41, "Track works", -1, 1));
		Intent intent = new Intent(context, NotificationMessageActivity.class)
				.putExtra(NotificationMessageActivity.EXTRA_MESSAGE_ID, 99);
		// No message has id 99, so the viewer finishes during setup.
		assertTrue(Robolectric.buildActivity(NotificationMessageActivity.class, intent).setup().get().isFinishing());
	}
}
