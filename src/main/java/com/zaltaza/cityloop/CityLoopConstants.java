/*
 * Holds the name of the shared preferences file the app uses.
 */
package com.zaltaza.cityloop;

public class CityLoopConstants {
	public static final String PREFS_FNAME = "com.zaltaza.cityloop.dal.CityLoopPreferences";

}
