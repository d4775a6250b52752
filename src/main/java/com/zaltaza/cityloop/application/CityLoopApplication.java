/*
 * Registers itself in a static field at startup. When the build number saved in private
 * preferences is lower than the current build, it deletes the cached json file and saves the new
 * number.
 */
package com.zaltaza.cityloop.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zaltaza.cityloop.dal.JsonData;

public class CityLoopApplication extends Application {
	private static CityLoopApplication instance;
	
	@Override public void onCreate(){
		super.onCreate();
		instance=this;
		doAppUpdates();
	}
	
	/**
	 * Works only after onCreate has set the instance.
	 */
	public static Context getContextStatic(){
		return instance.getApplicationContext();
	}
	
	private void doAppUpdates(){
		SharedPreferences appPrefs=getSharedPreferences(AppConfig.PREFS_FILE_APPPREFS, Context.MODE_PRIVATE);
		// The default of -1 means a first install also clears any cached file.
		int lastVersionCode=appPrefs.getInt(AppConfig.APP_LAST_VERSION_CODE, -1);
		int currentVersionCode=AppConfig.V1_41_BUILD;
		if (currentVersionCode>lastVersionCode){
			SharedPreferences.Editor appPrefsEditor=appPrefs.edit();
			//Drop cached json data saved by an older version
			JsonData.deleteJsonDataFromApplicationDir(this);
			appPrefsEditor.putInt(AppConfig.APP_LAST_VERSION_CODE,currentVersionCode);
			appPrefsEditor.commit();
		}
	}
}
