/*
 * A settings screen that loads its entries from an XML resource and reads the package version once
 * in onCreate, for later use by two click handlers. The feedback entry builds a plain-text email
 * describing the app, its version, the loaded config data and the device, then offers it through a
 * chooser. The about entry shows a dialog with a link, the config version and a message stamped
 * with the current year. While resumed, the screen listens for preference changes; on pause it
 * stops listening and redraws each installed widget.
 */
package com.zaltaza.cityloop.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.dal.CityLoopJson;
import com.zaltaza.cityloop.dal.JsonData;
import com.zaltaza.cityloop.widgetprovider.CityLoopWidgetProvider;

import java.util.Calendar;

public class CityLoopPreferenceActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Public key naming the station-label preference.
	 */
	public static final String PREF_SHOW_STATION_LABELS = "pref_show_station_labels";
	/**
	 * These defaults stay if the package lookup fails, so the feedback text and about title then
	 * show version 0 build 0.
	 */
	private String mVersionName = "0";
	private int mVersionCode = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The version lookup runs before the listeners are set up, so the about summary set below
		// already has real values.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			mVersionName = info.versionName;
			mVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The key must exist in the preferences XML, since the result is used without a null
		// check.
		Preference feedbackPref = findPreference("pref_feedback");
		feedbackPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Each line of the message is a label string resource followed by its
						// value.
						String applicationName = getString(R.string.settings_contact_application_name)
								+ getString(R.string.app_name);
						String packageName = getString(R.string.settings_contact_package_name)
								+ getPackageName();
						String platformInfo = getString(R.string.settings_contact_device_name)
								+ Build.MANUFACTURER
								+ " "
								+ Build.MODEL
								+ "\n"
								+ getString(R.string.settings_contact_platform_version)
								+ Build.VERSION.SDK_INT
								+ " - "
								+ Build.VERSION.RELEASE;
						String version = getString(R.string.settings_contact_version)
								+ mVersionName
								+ " build "
								+ mVersionCode;
						// The config version comes from the shared JsonData instance; with version
						// code 12 and name "1.2", the format gives "12 (1.2)".
						CityLoopJson cityLoopData = JsonData.getInstance(
								CityLoopPreferenceActivity.this)
								.getCityLoopData();
						String configVersion = getString(R.string.settings_contact_config)
								+ String.format("%d (%s)", cityLoopData
										.getVersionCode(), cityLoopData
										.getVersionName());
						// The trailing separator ends the generated block so the user can type
						// below it.
						String msg = getString(R.string.settings_contact_msg_header)
								+ applicationName
								+ "\n"
								+ packageName
								+ "\n"
								+ version
								+ "\n"
								+ configVersion
								+ "\n"
								+ platformInfo + "\n-------------\n";
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						// EXTRA_EMAIL takes an array of addresses, here only the support address.
						sendIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { getString(R.string.support_email) });
						sendIntent
								.putExtra(
										Intent.EXTRA_SUBJECT,
										getString(R.string.app_name)
												+ getString(R.string.settings_contact_msg_subject));
						sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

						// A chooser lets the user pick the sending app; returning true marks the
						// click as handled.
						startActivity(Intent.createChooser(sendIntent,
								getString(R.string.send_using)));
						return true;
					}

				});

		Preference aboutPref = findPreference("pref_about");
		// The same formatted string, with version name and code, is reused as the about dialog
		// title.
		aboutPref.setSummary(getString(R.string.app_about, mVersionName,
				mVersionCode));
		aboutPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@SuppressLint("NewApi")
					@Override
					public boolean onPreferenceClick(Preference preference) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								CityLoopPreferenceActivity.this);
						Context themedContext = null;
						// Before Honeycomb, the activity is wrapped in the dialog theme by hand;
						// newer builders supply an already themed context, which is why the NewApi
						// lint warning is suppressed.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							themedContext = new ContextThemeWrapper(
									CityLoopPreferenceActivity.this,
									android.R.style.Theme_Dialog);
						} else {
							themedContext = builder.getContext();
						}
						LayoutInflater factory = LayoutInflater
								.from(themedContext);
						// The view is inflated with no parent because the dialog hosts it through
						// setView.
						final View v = factory.inflate(R.layout.about, null);

						Calendar cal = Calendar.getInstance();
						CityLoopJson cityLoopData = JsonData.getInstance(
								CityLoopPreferenceActivity.this)
								.getCityLoopData();
						String ttVersion = getString(R.string.settings_contact_config)
								+ cityLoopData.getVersionName();

						TextView tvLink = (TextView) v
								.findViewById(R.id.about_message_link);
						// LinkMovementMethod makes the anchor in the HTML text clickable.
						tvLink.setMovementMethod(LinkMovementMethod
								.getInstance());
						// The link text equals its target, followed by a line break and the config
						// version name.
						String link = "<a href=\"" + getString(R.string.app_link)
								+ "\">" + getString(R.string.app_link)
								+ "</a>" + "<br />" + ttVersion;
						tvLink.setText(Html.fromHtml(link));

						TextView aboutMsgTv = (TextView) v
								.findViewById(R.id.about_message);
						// The message resource is formatted with the current year from Calendar.
						aboutMsgTv.setText(getString(
								R.string.app_message_format, cal.get(Calendar.YEAR)));

						builder.setView(v);
						builder.setTitle(getString(R.string.app_about,
								mVersionName, mVersionCode));
						// A null listener means OK only dismisses the dialog.
						builder.setPositiveButton("OK", null);
						builder.setNeutralButton("Legal",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Opens the bundled licences page from the app assets in
										// WebViewActivity.
										Intent intent = new Intent(
												CityLoopPreferenceActivity.this,
												WebViewActivity.class);
										intent.setData(Uri
												.parse("file:///android_asset/licences.html"));
										startActivity(intent);
									}
								});
						builder.show();

						return true;
					}
				});

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the fall sensitivity list is handled.
		if (key.equals("pref_fall_sensitivity")) {
			Preference connectionPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			connectionPref.setSummary(((ListPreference) connectionPref)
					.getEntry());
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered here and removed in onPause, so summaries update only while
		// the screen is visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/** Refresh all installed widgets so they pick up changed settings */
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);

		// Get all ids
		ComponentName thisWidget = new ComponentName(this,
				CityLoopWidgetProvider.class);
		int[] allWidgetIds = mgr.getAppWidgetIds(thisWidget);

		// getAppWidgetIds may return null, so the loop is guarded.
		if (allWidgetIds != null) {
			for (int widgetId : allWidgetIds) {
				// Each widget is redrawn one by one through the provider's static helper.
				CityLoopWidgetProvider.updateAppWidget(this, widgetId);
			}
		}
	}

}
