/*
 * Holds the preferences file name, the key for the last recorded build number, and known build
 * numbers.
 */
package com.zaltaza.cityloop.application;

public class AppConfig {
	public static final String PREFS_FILE_APPPREFS="CityLoopAppPrefs";
	public static final String APP_LAST_VERSION_CODE="application.lastVersionCode";
	public static final int V1_3_BUILD=5;
	public static final int V1_4_BUILD=6;
	public static final int V1_41_BUILD=7;
}
