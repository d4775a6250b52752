package com.zaltaza.cityloop.widgetprovider;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.activity.NotificationMessageActivity;
import com.zaltaza.cityloop.dal.NotificationMessage;

import java.util.Calendar;
import java.util.List;

/**
 * Issues notifications for notification messages that are ready and haven't been clicked yet
 *
 */
@SuppressWarnings("ResourceType")
public class NotificationReceiver {

    
    public static final String NOTIFICATION_IDS_PREFS_FNAME = "com.zaltaza.cityloop.dal.NotificationMessageShownIds";

    /** Shows alerts for each notification that is ready and hasn't been seen before **/
    public static void dispatchNotificationMessages(Context c, List<NotificationMessage> notifications) {
        long now = System.currentTimeMillis();
        SharedPreferences sp = c.getSharedPreferences(NOTIFICATION_IDS_PREFS_FNAME, Context.MODE_PRIVATE);
        // A message counts as seen only after saveNotificationIdClicked, so an unclicked message
        // is issued again on every call that passes the checks below.
        for (NotificationMessage message : notifications)
            if (!sp.getBoolean(""+message.getId(), false))  // check if seen before
                if (message.isReadyToShow(now)) {
                    Calendar cal = Calendar.getInstance();
                    // Only between 08:00 and 22:59 local time; outside those hours the message is
                    // skipped and waits for a later call.
                    if (cal.get(Calendar.HOUR_OF_DAY) >= NotificationMessage.NO_NOTIFICATIONS_BEFORE_HOUR && cal.get(Calendar.HOUR_OF_DAY) < 23)
                        issueNotification(c, message);
                }
    }
    
    /**
     *  Issues an alert to the user concerning this message
     * 
     * @param notification notification message to show
     */
    private static void issueNotification(Context c, NotificationMessage notification) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
        builder.setContentTitle(notification.getTitle());
        builder.setContentText(notification.getSummary());
        builder.setSmallIcon(R.drawable.ic_launcher);
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(c, NotificationMessageActivity.class);
        // The message id goes with the intent so the opened activity can find the message, and it
        // can be marked as clicked.
        resultIntent.putExtra(NotificationMessageActivity.EXTRA_MESSAGE_ID, notification.getId());

        // Extras don't take part in PendingIntent matching, so the message id as request code keeps
        // each message's own intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(c, notification.getId(), resultIntent, 0);
        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it, using the message id as notification id.
        mNotifyMgr.notify(notification.getId(), builder.build());
    }

    /** save that this notification was responded to **/
    public static void saveNotificationIdClicked(Context c, int notificationId) {
        SharedPreferences sp = c.getSharedPreferences(NOTIFICATION_IDS_PREFS_FNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The id is stored as its decimal string, the same key that dispatchNotificationMessages
        // reads.
        editor.putBoolean(""+notificationId, true); 
        editor.commit(); // we will never notfy for this notification again
    }
}
