/*
 * Posts a status-bar notification naming one app and how many others were flagged; tapping it
 * opens UsageStatActivity with the battery usage type.
 */
package com.belrolia.bstats.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belrolia.bstats.R;
import com.belrolia.bstats.UsageStatActivity;
import com.belrolia.bstats.cloud.App;

public class NotificationUtil {

	public static void addNotification(Context context, App leakedItem, int leakedApps) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_dialog_voltage;        
        CharSequence tickerText = leakedItem.mName;
        CharSequence contentTitle = context.getString(R.string.battery_drain_title);
        CharSequence contentText = null;
        // With exactly one app, only its name goes into the text; otherwise the count of the other
        // apps is passed as a string, so a leakedApps of 4 yields "3".
        if(leakedApps == 1) {
        	contentText = context.getString(R.string.battery_drained_apps, tickerText);
        } else {
        	contentText = context.getString(R.string.battery_drained_apps_more, tickerText, Integer.toString(leakedApps - 1));
        }

        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, contentTitle, when);
        // Removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = new Intent(context, UsageStatActivity.class);
		notificationIntent.putExtra(UsageStatActivity.EXTRA_USAGE_TYPE, Config.LEAK_BATTERY);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        // The fixed id 1234 means each call replaces the previously posted notification instead of
        // adding another.
        notificationManager.notify(1234, notification);
	}
	
}
