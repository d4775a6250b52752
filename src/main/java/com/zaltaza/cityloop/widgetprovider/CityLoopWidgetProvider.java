/*
 * Draws the city loop state into a bitmap for each home-screen widget and keeps it current through
 * a self-renewing chain. updateAppWidget paints the bitmap from the stored JSON data with
 * LoopPainter and pushes it through RemoteViews. It then asks AlarmBroadcastReceiver to fire at
 * the earliest upcoming direction change, and that receiver calls updateAppWidget again. Each
 * update also checks a timestamp in shared preferences and downloads fresh JSON once it is more
 * than a day old; the timestamp is written only after the new data is stored. onReceive routes the
 * framework widget broadcasts to the lifecycle callbacks itself.
 */
package com.zaltaza.cityloop.widgetprovider;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zaltaza.cityloop.CityLoopConstants;
import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.activity.CityLoopPreferenceActivity;
import com.zaltaza.cityloop.activity.LoopInfoActivity;
import com.zaltaza.cityloop.dal.CityLoopJson;
import com.zaltaza.cityloop.dal.JsonData;
import com.zaltaza.cityloop.dal.LoopLine;
import com.zaltaza.cityloop.util.LoopPainter;

import java.util.Date;
import java.util.List;

/**
 * App widget provider that draws the city loop directions and schedules an alarm for the next
 * direction change.
 */
public class CityLoopWidgetProvider extends AppWidgetProvider {
    /**
     * Age limit for the downloaded JSON. updateJsonDataIfNeeded refetches only once strictly more
     * than this has passed since the stored update time.
     */
    public static final long JSON_UPDATE_INVERVAL = DateUtils.DAY_IN_MILLIS;

    private static final String TAG = "CityLoopWidgetProvider";

    private static final String MISSED_COUNT = "CityLoopWidgetProvider.MissedCount";

    /**
     * Shared-preferences key for the wall-clock millis of the last successful JSON download, read
     * by getLastUpdateTime and written by setLastUpdateTime.
     */
    private static final String LAST_UPDATE_TIME = "CityLoopWidgetProvider.LastUpdateTime";

    /**
     * The framework action string is written out as a literal so that onReceive can match the
     * options-changed broadcast by string comparison.
     */
    public static final String ACTION_APPWIDGET_OPTIONS_CHANGED = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";

    public static final String EXTRA_APPWIDGET_OPTIONS = "appWidgetOptions";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        Log.d(TAG, "onUpdate");
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Each id is redrawn on its own, and updateAppWidget only logs an id that has no
            // widget info.
            updateAppWidget(context, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted");
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled");
    }

    /**
     * Redraws the given app widget for the current time and registers an alarm for its next update.
     */
    public static void updateAppWidget(Context context, int appWidgetId) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        Log.d(TAG, "updateAppWidget. appWidgetId=" + appWidgetId);
        // Info is null for an id with no bound widget. In that case nothing is drawn and no alarm
        // is registered, so the alarm chain for that id ends here.
        if (appWidgetInfo != null) {
            long now = System.currentTimeMillis();
            // The download finishes later in an AQuery callback, so this draw still uses the data
            // already stored. New data appears from the next update on.
            updateJsonDataIfNeeded(context); // this will kick off a task to update the data

            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            final float scale = context.getResources().getDisplayMetrics().density;

            Point point = new Point();
            // A fixed 220 x 180 dp canvas is converted to pixels by density and truncated. For
            // example, density 2.0 gives 440 x 360 and density 1.5 gives 330 x 270.
            point.x = (int) (220 * scale);
            point.y = (int) (180 * scale);
            Log.d(TAG, String.format("your appwidget is %d x %d physical pixels.", point.x, point.y));

            Bitmap offscreenBitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);

            // Painting uses the same now as getTimeOfNextUpdate below, so the picture and the next
            // alarm refer to one instant.
            LoopPainter loopPainter = new LoopPainter(context, JsonData.getInstance(context).getCityLoopData(), now);
            loopPainter.setStationLabels(getShowStationLabels(context));
            offscreenBitmap = loopPainter.draw(offscreenBitmap);
            // RemoteViews calls setImageBitmap on the widget's ImageView in the host, carrying the
            // bitmap along with the views.
            views.setBitmap(R.id.iv_cityloop, "setImageBitmap", offscreenBitmap);

            // widget onclick opens the loop info activity
            Intent intent = new Intent(context, LoopInfoActivity.class);
            // A widget click starts the activity from outside any activity, which Android allows
            // only with FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every widget uses the same intent, so request code 0 and one shared PendingIntent
            // serve all of them.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.iv_cityloop, pendingIntent);
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // The next redraw is due just after the earliest direction change among the lines
            // active now. registerAlarm replaces this widget's earlier alarm.
            long later = getTimeOfNextUpdate(context, now);
            AlarmBroadcastReceiver.registerAlarm(context, later, appWidgetId);
        } else {
            Log.w(TAG, "appWidgetId not found");
        }
    }

    public static boolean updateJsonDataIfNeeded(Context context) {
        long lastJsonUpdate = getLastUpdateTime(context);
        // With no stored time the default of 0 makes the difference huge, so the first update
        // always starts a download.
        boolean updateRequired = System.currentTimeMillis() - lastJsonUpdate > JSON_UPDATE_INVERVAL;
        if (updateRequired) {
            CityLoopWidgetProvider.updateJsonData(context);
        }
        return updateRequired;
    }

    /**
     * Estimates the widget size in pixels from its minimum size and the current orientation.
     */
    private static Point getAppWidgetPixelSize2(AppWidgetProviderInfo appWidgetInfo, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;

        // assuming we have the minWidth and minHeight (assuming size starts with 1x1)
        int cellsx = (int) (Math.ceil(appWidgetInfo.minWidth / scale) + 2) / 74;
        // The int cast applies to ceil(dp) + 2 before the integer division, so the cell count is
        // floored. For example, minWidth 294 px at density 2.0 is 147 dp, and 149 / 74 gives 2
        // cells.
        int cellsy = (int) (Math.ceil(appWidgetInfo.minHeight / scale) + 2) / 74;

        // Each cell is taken as 80 x 100 dp in portrait or 106 x 74 dp in landscape, less 2 dp,
        // then scaled and rounded. Two cells at density 2.0 give (160 - 2) * 2 = 316 px wide in
        // portrait.
        int portraitWidth = Math.round((80f * cellsx - 2) * scale);
        int portraitHeight = Math.round((100f * cellsy - 2) * scale);

        int landscapeWidth = Math.round((106f * cellsx - 2) * scale);
        int landscapeHeight = Math.round((74f * cellsy - 2) * scale);

        Point point = new Point();
        switch (context.getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            point.x = portraitWidth;
            point.y = portraitHeight;
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            point.x = landscapeWidth;
            point.y = landscapeHeight;
            break;
        default:
            // Any orientation other than portrait or landscape, such as undefined, throws instead
            // of returning a size.
            throw new IllegalStateException("orientation");
        }
        return point;
    }

    private static Point getAppWidgetPixelSize(AppWidgetProviderInfo appWidgetInfo, Context context) {

        // assuming we have the minWidth and minHeight (assuming size starts with 1x1)
        int cellsx = (appWidgetInfo.minWidth + 2) / 74;
        // Here minWidth goes into the cell formula without being divided by density. For example,
        // minWidth 146 gives (146 + 2) / 74 = 2 cells.
        int cellsy = (appWidgetInfo.minHeight + 2) / 74;

        int portraitWidth = 80;
        int portraitHeight = 100;

        int landscapeWidth = 106;
        int landscapeHeight = 74;

        Point point = new Point();
        final float scale = context.getResources().getDisplayMetrics().density;
        switch (context.getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            // Adding 0.5 before the int cast rounds the positive product to the nearest pixel. 2
            // cells * 80 dp * density 1.5 = 240.0 stays 240, while 2 * 80 * 1.33 = 212.8 becomes
            // 213.
            point.x = (int) (cellsx * portraitWidth * scale + 0.5f);
            point.y = (int) (cellsy * portraitHeight * scale + 0.5f);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            point.x = (int) (cellsx * landscapeWidth * scale + 0.5f);
            point.y = (int) (cellsy * landscapeHeight * scale + 0.5f);
            break;
        default:
            throw new IllegalStateException("orientation");
        }
        return point;
    }

    public static final LoopLine[] getLoopLines(Context c, long t) {
        // The target array is sized to the list, so toArray fills it in place with the lines that
        // apply at time t.
        List<LoopLine> loopLines = JsonData.getInstance(c).getCityLoopData().getLoopLines(t);
        return loopLines.toArray(new LoopLine[loopLines.size()]);
    }

    /**
     * Search through the loops and find out the next transition time
     * 
     * @param tNow
     * @return
     */
    public static long getTimeOfNextUpdate(Context c, long tNow) {
        // Starts at the largest long so that any line's until time replaces it through Math.min.
        long t = Long.MAX_VALUE; // end of time

        // get all loop lines that apply at tNow
        CityLoopJson cityLoopData = JsonData.getInstance(c).getCityLoopData();
        for (LoopLine ll : cityLoopData.getLoopLines(tNow)) {
            // The direction result carries getUntil, the time at which this line's current state
            // stops holding.
            LoopLine.LoopResult loopResult = ll.getDirection(cityLoopData, tNow);
            Log.d("CityLoop", "Line " + ll.getLineId() + loopResult.toString());
            t = Math.min(t, loopResult.getUntil());
        }
        Log.d("CityLoop", "next update: " + new Date(t + 100).toString());
        // The extra 100 ms puts the alarm just past the change, so the redraw at that time takes a
        // now that is already after the transition.
        return t + 100;
    }

    public static long getLastUpdateTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CityLoopConstants.PREFS_FNAME,
            Context.MODE_PRIVATE);
        // Returns 0 when no download has been recorded.
        return sharedPreferences.getLong(LAST_UPDATE_TIME, 0L);
    }

    public static void setLastUpdateTime(Context context, long t) {
        SharedPreferences prefs = context.getSharedPreferences(CityLoopConstants.PREFS_FNAME,
            Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(LAST_UPDATE_TIME, t);
        // commit writes synchronously, so the new time is stored before the callback returns.
        ed.commit();
    }

    public static boolean getShowStationLabels(Context context) {
        // Station labels are shown unless the user has switched the preference off, since the
        // default is true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CityLoopPreferenceActivity.PREF_SHOW_STATION_LABELS, true);
    }

    public static void updateJsonData(final Context context) {
        AQuery aq = new AQuery(context);
        // AQuery runs the request and then calls callback with the response body as a String. The
        // callback keeps the context passed in so it can store the data.
        aq.ajax("https://transport-data.example/data/cityloopjson.json", String.class,
            new AjaxCallback<String>() {
                @Override
                public void callback(String url, String json, AjaxStatus status) {
                    // Only a 200 response with a body is used. Any other outcome leaves the data
                    // and timestamp unchanged, so the next widget update tries again.
                    if (json != null && status.getCode() == 200) {
                        try {
                            new JsonData(context, json); // save this as the new json data
                            // The timestamp is set only after the JsonData constructor returns. If
                            // that constructor throws, the exception is printed and the download
                            // is retried on the next update.
                            setLastUpdateTime(context, System.currentTimeMillis());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            });
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatches the framework widget broadcasts itself rather than through super.onReceive,
        // and actions that match none of the branches are ignored.
        final String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // An update broadcast with a missing or empty id array is dropped.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final Bundle extras = intent.getExtras();
            // A deletion is forwarded only when the single widget id extra is present.
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else if (ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
            final Bundle extras = intent.getExtras();
            // Both the widget id and the options bundle must be present before
            // onAppWidgetOptionsChanged is called.
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)
                    && extras.containsKey(EXTRA_APPWIDGET_OPTIONS)) {
                final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                final Bundle widgetExtras = extras.getBundle(EXTRA_APPWIDGET_OPTIONS);
                this.onAppWidgetOptionsChanged(context, AppWidgetManager.getInstance(context), appWidgetId, widgetExtras);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            this.onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            this.onDisabled(context);

        }
    }
}
