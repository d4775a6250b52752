package com.zaltaza.cityloop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zaltaza.cityloop.dal.JsonData;
import com.zaltaza.cityloop.util.DateUtil;
import com.zaltaza.cityloop.widgetprovider.CityLoopWidgetProvider;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test helpers: the timetable data the app loads, and a local server standing in for the status
 * feed and the data server.
 */
public class TestData {
	/** Forgets the loaded data, as a new process would; Robolectric keeps statics between tests. */
	public static void forgetLoadedData() throws Exception {
		// The private static field is reached by name, so renaming it in JsonData breaks every
		// test.
		Field instance = JsonData.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	public static JsonObject bundledData(Context context) throws Exception {
		return new Gson().fromJson(new InputStreamReader(context.getAssets().open(JsonData.JSONDATA_FNAME), "UTF-8"),
				JsonObject.class);
	}

	/** Stores data where the app keeps a downloaded cityloopjson.json, and makes it load it. */
	public static void storeData(Context context, JsonObject data) throws Exception {
		// The file has the same name as the bundled asset.
		JsonData.writeToFile(context, JsonData.JSONDATA_FNAME, data.toString());
		// Cleared after writing, so the next getInstance reads the file just stored.
		forgetLoadedData();
	}

	/** The service day's date (dd-MM-yyyy), moved by the given number of days. */
	public static String serviceDate(int addDays) {
		Calendar cal = DateUtil.getCalendarInstance(System.currentTimeMillis());
		// Before 04:00 Melbourne time this gives the previous day, as the timetable counts it.
		DateUtil.setDayToUse(cal);
		return date(cal, addDays);
	}

	/** Today's date in Melbourne (dd-MM-yyyy), moved by the given number of days. */
	public static String melbourneDate(int addDays) {
		return date(DateUtil.getCalendarInstance(System.currentTimeMillis()), addDays);
	}

	private static String date(Calendar cal, int addDays) {
		// The given calendar is changed in place.
		cal.add(Calendar.DAY_OF_YEAR, addDays);
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		// Formatting in the device zone could give a date a day away from the calendar's Melbourne
		// day.
		format.setTimeZone(DateUtil.TIMETABLE_ZONE);
		return format.format(cal.getTime());
	}

	/** Puts the device in a time zone where it is now the given hour. */
	public static void deviceHour(int hour) {
		// Example: at 20:00 UTC and hour 12, the offset is (12 - 20 + 24) % 24 = 16, which becomes
		// GMT-8. Offsets stay within -11 to +12. Only the hour is set; the minutes stay as they
		// are.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = (hour - utcHour + 24) % 24;
		// This changes the default zone for the whole JVM until someone restores it.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
	}

	/**
	 * Places a widget on the home screen as the host does: binds it to the provider, then sends
	 * the provider APPWIDGET_UPDATE for it.
	 */
	public static int placeWidget(Context context) {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int widgetId = widgets.createWidget(CityLoopWidgetProvider.class, R.layout.widget_layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, CityLoopWidgetProvider.class);
		// Binding the provider info makes the widget count as this provider's.
		widgets.addBoundWidget(widgetId, info);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		// Runs the queued broadcast, so the widget has been drawn by the time this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return widgetId;
	}

	/** Idles the main looper, where AQuery answers, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Waits at most 10 seconds. Each round sleeps 20 ms so the server thread can answer, then
		// runs whatever reached the main looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Fails the test instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Answers every request on 127.0.0.1 with the body and code last set. */
	public static class LocalServer implements HttpHandler {
		private final HttpServer server;
		/**
		 * These are volatile because the server thread reads them while the test thread sets them.
		 */
		public volatile String body = "";
		public volatile int code = 200;
		public volatile int requests;

		public LocalServer() throws Exception {
			// Port 0 lets the system pick a free port, which url() reports. The server listens on
			// loopback only.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this);
			server.start();
		}

		public String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}

		@Override
		public void handle(HttpExchange exchange) throws java.io.IOException {
			byte[] bytes = body.getBytes("UTF-8");
			// The length is of the UTF-8 bytes, not the characters. An empty body gives length 0,
			// which HttpServer sends chunked.
			exchange.sendResponseHeaders(code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
			// Counted only after the response has been written and closed.
			requests++;
		}

		public void stop() {
			// A delay of 0 stops at once, without waiting for exchanges in progress.
			server.stop(0);
		}
	}
}
