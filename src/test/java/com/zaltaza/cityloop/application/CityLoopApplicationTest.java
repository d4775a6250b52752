/*
 * Checks that the application, when it starts, deletes the cached timetable file only when the
 * build number in its preferences is not the current V1_41_BUILD, and that it then stores the
 * current build.
 */
package com.zaltaza.cityloop.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltaza.cityloop.dal.JsonData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CityLoopApplicationTest {
	@Test
	public void aNewBuildDropsTheCachedTimetableOnceAndStoresItsNumber() throws Exception {
		CityLoopApplication app = (CityLoopApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(AppConfig.PREFS_FILE_APPPREFS, Context.MODE_PRIVATE);
		// Robolectric has already run onCreate once, so the current build is stored before the
		// test does anything.
		assertEquals(AppConfig.V1_41_BUILD, prefs.getInt(AppConfig.APP_LAST_VERSION_CODE, -1));

		File cached = new File(app.getDir(JsonData.JSONDATA_DIRECTORY, Context.MODE_PRIVATE), JsonData.JSONDATA_FNAME);
		JsonData.writeToFile(app, JsonData.JSONDATA_FNAME, "{}");
		// A start with the current build already stored leaves the cached file in place.
		app.onCreate();
		assertTrue(cached.exists());

		// commit writes synchronously, so the next onCreate sees the older build number.
		prefs.edit().putInt(AppConfig.APP_LAST_VERSION_CODE, AppConfig.V1_4_BUILD).commit();
		app.onCreate();
		// The older stored build makes onCreate drop the cache and store the current number, so a
		// further start would keep new data.
		assertFalse(cached.exists());
		assertEquals(AppConfig.V1_41_BUILD, prefs.getInt(AppConfig.APP_LAST_VERSION_CODE, -1));
	}
}
