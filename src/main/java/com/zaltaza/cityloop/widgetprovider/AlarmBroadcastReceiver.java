package com.zaltaza.cityloop.widgetprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * When the alarm is received this broadcastReceiver asks CityLoopWidgetProvider
 * to update the specific appWidgetId
 *  
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An absent extra reads as INVALID_APPWIDGET_ID, which means no widget to update.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d("AlarmReceiver", intent.getAction() + " for widget: " + appWidgetId);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            CityLoopWidgetProvider.updateAppWidget(context, appWidgetId);
    }

    public static void registerAlarm(Context context, long timeOfNextUpdate, int appWidgetId) {
        // setup next alarm event
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras don't take part in PendingIntent matching, so the widget id as request code gives
        // each widget its own PendingIntent.
        PendingIntent p = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC doesn't wake the device; the alarm is delivered once it is next awake. Setting the
        // same widget's PendingIntent again replaces its earlier alarm.
        am.set(AlarmManager.RTC, timeOfNextUpdate, p);
    }
}
