/*
 * Builds and posts the service's status-bar notification, whose text and icon follow the
 * in-progress flag and whose tap opens either a caller-supplied intent or the main activity. The
 * notification channel is created in the constructor on Android O and later. Setters only change
 * fields; the shown notification changes only when showStatusBarNotification runs again and
 * replaces the previous one under the fixed id.
 */
package com.peltatro.anpr.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.peltatro.anpr.activity.AnprMainActivity;
import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anprservice.oem.R;

public class BnAnprStateNotifier  {

    private Context context;

    private boolean inProgress;
    private boolean stillMode;

    private boolean useBigContentView = false;

    private Intent stateNotifyIntent;

    public BnAnprStateNotifier(Context context) {
        this.context = context;
        this.createNotificationChannel(context);
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id "anpr_service" must match the one given to Notification.Builder below;
            // re-creating a channel with the same id updates it rather than adding a second one.
            NotificationChannel channel = new NotificationChannel("anpr_service", name, importance);
            channel.setDescription(description);
            // A null sound keeps notifications on this channel silent.
            channel.setSound(null, null);
            // Register the channel with the system.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private int getStatusIcon() {
        int res = 0;

        // The icon and the status text both follow inProgress, so setInProgress must come before
        // the notification is built to change them.
        if(inProgress) {
            res =  R.drawable.ic_plate_read_abs;
        }
        else {
            res = R.drawable.ic_plate_read_000;
        }
        return res;
    }

    private String getStatusText() {
        String res;

        if(inProgress) {
            res = context.getString(R.string.notify_anpr_service_running);
        }
        else {
            res = context.getString(R.string.notify_anpr_service_ready);
        }
        return res;
    }


    public Notification buildStatusBarNotification() {

        Intent intent = null;

        if(stateNotifyIntent != null) {
            intent = stateNotifyIntent;
        }
        else {
            // Fallback target; CLEAR_TOP with SINGLE_TOP brings an existing AnprMainActivity to
            // the front instead of stacking a new one.
            intent = new Intent(context,  AnprMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }


        String statusText = getStatusText();
        int statusIconId = getStatusIcon();
        int flags = 0;
        // From API 31 a PendingIntent must declare mutability, so FLAG_MUTABLE is added there;
        // older versions get no flags.
        if (Build.VERSION.SDK_INT >= 31) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        Notification.Builder builder;
        // From Android O a notification without a channel is not shown, so the channel constructor
        // is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification with the notification channel.
            builder = new Notification.Builder(context, "anpr_service");
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(statusText)
                .setContentIntent(pendingIntent);

        builder.setSmallIcon(statusIconId);
        // setCustomBigContentView exists only from Android N, so M and earlier set the
        // bigContentView field on the built notification instead.
        if(useBigContentView
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomBigContentView(
                    new RemoteViews(context.getPackageName(), R.layout.big_notify_view));
        }

        Notification notification = builder.build();
        if(useBigContentView
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            notification.bigContentView =
                    new RemoteViews(context.getPackageName(), R.layout.big_notify_view);
        }

        return notification;
    }

    public void removeStatusBarNotification() {
        NotificationManager notifyMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notifyMan != null) {
            // Cancels by the same fixed id used to post, so it removes whatever
            // showStatusBarNotification last posted.
            notifyMan.cancel(getNotifyId());
        }
    }

    public void showStatusBarNotification() {
        Notification deferredNotification = buildStatusBarNotification();

        NotificationManager notifyMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notifyMan != null) {
            // Posting with the same id replaces the earlier notification instead of adding
            // another.
            notifyMan.notify(getNotifyId(), deferredNotification);
        }
    }

    public int getNotifyId() {
        return 7254;
    }

    public void reportResults(AnprResult[] results) {

    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * Null is ignored, so once a custom intent is set it cannot be cleared back to the
     * main-activity default.
     */
    public void setStateNotifyIntent(Intent notifyIntent) {
        if(notifyIntent != null) {
            this.stateNotifyIntent = notifyIntent;
        }
    }

    public void setStillMode(boolean stillMode) {
        this.stillMode = stillMode;
    }

}
