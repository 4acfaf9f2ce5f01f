/*
 * Base class for a GCM push service that registers under Constants.GCM_SENDER_ID and only logs
 * errors and unregistrations. Subclasses receive the pushes and call postNotification with their
 * own id, tap intent and text. That method shows the push under the app's name in one shared
 * channel.
 */
package net.dorrilin.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Base of the app's push service: registered with the district's GCM sender id, it posts each push
 * as a notification that the app's subclass builds.
 */
public abstract class GCMIntentService extends GCMBaseIntentService
{
    /**
     * Every notification from postNotification uses this channel, which Android O and later
     * require for each notification.
     */
    private static final String CHANNEL_ID = "alerts";

    public GCMIntentService()
    {
        super(Constants.GCM_SENDER_ID);
    }

    @Override
    protected void onError(Context context, String errorId)
    {
        PLLog.debug(">>>>> GCM error: " + errorId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        PLLog.debug(">>>>> GCM unregistered: " + registrationId);
    }

    /**
     * The id decides replacement: a later call with the same id updates this notification instead
     * of adding a second one.
     */
    protected void postNotification(Context context, int id, PendingIntent contentIntent, String alertBody)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        // Channels exist only from API 26, so older devices skip this and the builder's channel id
        // has no effect there. Creating a channel whose id already exists does not add a second
        // channel, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // BigTextStyle lets a long alert body expand past one line, and auto-cancel removes the
        // notification once its content intent is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(alertBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alertBody))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(id, builder.build());
    }
}
