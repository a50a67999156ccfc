package com.solsazo.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The status-bar notification of list syncing. There is one sync notification (a fixed tag and
 * id, apart from the alarm notifications, which have no tag); each show replaces it.
 */
public class NotificationUtility
{
    private static final String SYNC_TAG = "sync";
    private static final int SYNC_NOTIFICATION_ID = 1;
    private static final String SYNC_CHANNEL_ID = "sync";

    private Context context;
    private NotificationManager notificationManager;

    public NotificationUtility(Context context)
    {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            this.notificationManager.createNotificationChannel(new NotificationChannel(SYNC_CHANNEL_ID,
                    context.getString(R.string.labelSync), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows a sync in progress (ongoing) with the application's icon and name and this text.
     */
    public void showSyncNotification(String text)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, SYNC_CHANNEL_ID)
                .setSmallIcon(this.context.getApplicationInfo().icon)
                .setContentTitle(this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()))
                .setContentText(text)
                .setOngoing(true);
        this.notificationManager.notify(SYNC_TAG, SYNC_NOTIFICATION_ID, builder.build());
    }

    /**
     * Shows the outcome of a sync; the user can swipe it away.
     */
    public void showSyncNotification(int iconRes, String title, String message)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, SYNC_CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        this.notificationManager.notify(SYNC_TAG, SYNC_NOTIFICATION_ID, builder.build());
    }

    public void cancelSyncNotification()
    {
        this.notificationManager.cancel(SYNC_TAG, SYNC_NOTIFICATION_ID);
    }

    /**
     * Removes every notification of the application, alarms included.
     */
    public void cancelAll()
    {
        this.notificationManager.cancelAll();
    }
}
