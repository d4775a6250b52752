/*
 * Feeds downloaded text to the JsonData constructor and checks which instance getInstance returns
 * afterwards and whether the timetable file gets written. Only a version above the one in use
 * replaces it and is stored; an equal or lower version, or text that is not JSON, leaves both the
 * instance and the file untouched. Since version 1 is ignored and 2 accepted, the bundled data in
 * use carries version 1. A last test checks that CityLoopWidgetProvider starts a download only
 * once JSON_UPDATE_INVERVAL has passed since the last update.
 */
package com.zaltaza.cityloop.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zaltaza.cityloop.TestData;
import com.zaltaza.cityloop.widgetprovider.CityLoopWidgetProvider;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the app does with a downloaded cityloopjson.json, and when it asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableUpdateTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private File stored;
	private JsonData inUse;

	@Before
	public void setUp() throws Exception {
		// Forgets any loaded data so the getInstance below loads afresh instead of reusing an
		// earlier test's instance.
		TestData.forgetLoadedData();
		// The file where an accepted update is expected to be stored.
		stored = new File(context.getDir(JsonData.JSONDATA_DIRECTORY, Context.MODE_PRIVATE), JsonData.JSONDATA_FNAME);
		// The instance in use before any download, kept to check that rejected data does not
		// replace it.
		inUse = JsonData.getInstance(context);
	}

	/**
	 * Builds a download body from the bundled JSON with only versionCode changed.
	 */
	private String bundledWithVersion(int versionCode) throws Exception {
		JsonObject data = TestData.bundledData(context);
		data.addProperty("versionCode", versionCode);
		return data.toString();
	}

	@Test
	public void aHigherVersionIsStoredAndUsedFromThenOn() throws Exception {
		// The constructor itself installs a newer instance as the one getInstance returns.
		JsonData update = new JsonData(context, bundledWithVersion(2));
		assertSame(update, JsonData.getInstance(context));
		assertEquals(2, JsonData.getInstance(context).getCityLoopData().getVersionCode());

		// With the loaded data forgotten, the next getInstance must read the stored file, so
		// version 2 outlives the instance in memory.
		TestData.forgetLoadedData();
		assertTrue(stored.exists());
		assertEquals(2, JsonData.getInstance(context).getCityLoopData().getVersionCode());
	}

	@Test
	public void anEqualOrLowerVersionIsIgnored() throws Exception {
		// Version 1 equals the version in use and 0 is below it; neither replaces it nor is
		// written.
		new JsonData(context, bundledWithVersion(1));
		new JsonData(context, bundledWithVersion(0));
		assertSame(inUse, JsonData.getInstance(context));
		assertFalse(stored.exists());
	}

	@Test
	public void junkThrowsAndKeepsTheDataInUse() {
		try {
			// Text that is not JSON, like a server error page, must make the constructor throw.
			new JsonData(context, "<html>Service unavailable</html>");
			fail();
		} catch (Exception expected) {
		}
		assertSame(inUse, JsonData.getInstance(context));
		assertFalse(stored.exists());
	}

	@Test
	public void aDownloadStartsOnlyOnceTheLastUpdateIsADayOld() {
		long now = System.currentTimeMillis();
		// One minute short of the interval since the last update gives false and no download; one
		// minute past it gives true.
		CityLoopWidgetProvider.setLastUpdateTime(context, now - CityLoopWidgetProvider.JSON_UPDATE_INVERVAL + 60000);
		assertFalse(CityLoopWidgetProvider.updateJsonDataIfNeeded(context));
		CityLoopWidgetProvider.setLastUpdateTime(context, now - CityLoopWidgetProvider.JSON_UPDATE_INVERVAL - 60000);
		assertTrue(CityLoopWidgetProvider.updateJsonDataIfNeeded(context));
	}
}
