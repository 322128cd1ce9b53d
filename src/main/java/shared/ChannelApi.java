package shared;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The download notification channel's settings (API 26 and later). */
public final class ChannelApi {
    private ChannelApi() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel("screenify_downloads", "Downloads", NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyDescription(NotificationChannel channel) {
        channel.setDescription("Download progress");
    }

    public static void applyBadgeSetting(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
