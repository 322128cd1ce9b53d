/*
 * Callers fill the public fields, set flags through setFlag, then call build(). build() copies
 * title, text, small icon, content intent, priority, category and each action into a
 * Notification.Builder on the stored channel. The flags kept on the inner notification are then
 * ORed into the result, so bits the builder API does not expose still reach the built
 * notification. limitText is a separate helper that callers apply to long texts themselves.
 */
package shared;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a notification's parts in public fields and builds a platform Notification on the
 * channel it was created for.
 */
public final class NotificationBuilder {
    /**
     * 5 * 1024 = 5120 characters.
     */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public final List<NotificationAction> actions = new ArrayList<>();
    public int priority;
    public String category;
    /** Holds the small icon and the flags that build() carries over. */
    public final Notification notification = new Notification();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts a text to the length a notification keeps. */
    public static CharSequence limitText(CharSequence text) {
        // A null text passes through unchanged. A 6000-character text comes back as its first 5120
        // characters, and a 5120-character text comes back unchanged.
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    /**
     * Sets or clears only the bits in mask. For example, setFlag(FLAG_ONGOING_EVENT, false) leaves
     * every other flag as it was.
     */
    public void setFlag(int mask, boolean value) {
        if (value) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        // The two-argument Notification.Builder constructor that takes a channel id exists from
        // API 26.
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(notification.icon)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .setCategory(category);
        for (NotificationAction action : actions) {
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, action.icon), action.title, action.intent).build());
        }
        Notification built = builder.build();
        // ORing after build() keeps the bits the builder set and adds the kept ones. It never
        // clears a bit the builder set.
        built.flags |= notification.flags;
        return built;
    }
}
