/*
 * Runs a started, unbound foreground service that shows one ongoing low-priority notification
 * while downloads run. onCreate registers the notification channel first, so the channel exists
 * before onStartCommand posts anything. A START intent builds the notification and promotes the
 * service with startForeground. A STOP intent, sent by a caller or by the notification's Stop
 * button, removes the notification and stops the service. Every START reuses NOTIFICATION_ID, so
 * repeated starts replace the same notification instead of adding new ones.
 */
package com.calmerex.app;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import shared.NotificationAction;
import shared.NotificationBuilder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public final class DownloadForegroundService extends Service {
    public static final String ACTION_START = "com.calmerex.app.action.START_DOWNLOAD";
    public static final String ACTION_STOP = "com.calmerex.app.action.STOP_DOWNLOAD";
    /**
     * The same id names the channel in createNotificationChannel and is given to every
     * notification built, which ties the two together.
     */
    public static final String CHANNEL_ID = "screenify_downloads";
    public static final Companion Companion = new Companion(null);
    public static final String EXTRA_COUNT = "extra_count";
    public static final String EXTRA_TITLE = "extra_title";
    public static final int NOTIFICATION_ID = 7777;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    private final Notification buildNotification(String title, int count) {
        // Android 12+ requires a mutability flag.
        PendingIntent activity = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This intent routes the Stop button back into onStartCommand with ACTION_STOP.
        Intent intent = new Intent(this, DownloadForegroundService.class);
        intent.setAction(ACTION_STOP);
        // FLAG_UPDATE_CURRENT lets a rebuilt notification refresh an existing matching pending
        // intent instead of creating a separate one.
        PendingIntent service = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With a count of 3 the title becomes "3 downloads in progress"; a count of 1 or less
        // keeps the title that was passed in.
        if (count > 1) {
            title = count + " downloads in progress";
        }
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.contentTitle = NotificationBuilder.limitText("Screenify+");
        builder.contentText = NotificationBuilder.limitText(title);
        builder.notification.icon = android.R.drawable.stat_sys_download;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.contentIntent = activity;
        builder.actions.add(new NotificationAction(android.R.drawable.stat_sys_download, "Stop", service));
        builder.priority = Notification.PRIORITY_LOW;
        builder.category = "service";
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }

    private final void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions post without one and
        // need nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Download progress");
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Actions other than START and STOP do nothing and reach START_STICKY below.
        if (action != null) {
            int hashCode = action.hashCode();
            if (hashCode != 536399100) {
                if (hashCode == -1294278162 && action.equals("com.calmerex.app.action.START_DOWNLOAD")) {
                    // A missing title falls back to fixed text, and a missing count defaults to 1,
                    // so the single-download title is shown.
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title == null) {
                        title = "Downloading...";
                    }
                    startForeground(NOTIFICATION_ID, buildNotification(title, intent.getIntExtra(EXTRA_COUNT, 1)));
                }
            } else if (action.equals("com.calmerex.app.action.STOP_DOWNLOAD")) {
                // The notification is removed too.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                // A stopped service is not restarted.
                return START_NOT_STICKY;
            }
        }
        // After a kill the system may restart with a null intent, which the null check above
        // tolerates.
        return START_STICKY;
    }
}
