/*
 * Checks that MainActivity refuses to start in this unsigned build and that the pre-Flutter check
 * names the reason it stops at. It checks that proxy tools are found by case-insensitive
 * substrings of package names. It also checks that the download foreground service shows, updates
 * and removes one notification as the download_service channel starts and stops it.
 */
package com.calmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.calmerex.app.console.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

/** The start and the download notification. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds a package to Robolectric's package manager. SecurityTest shares this helper.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void theStartStopsAtThePreFlutterCheckForThisUnsignedBuild() {
        // Setting up the activity runs the security check, which throws SecurityException with the
        // reason as its message.
        SecurityException refused = assertThrows(SecurityException.class,
                () -> Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals("no_sig", refused.getMessage());

        // With the debuggable flag set, the reason becomes debug, so that check comes before the
        // signature.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        refused = assertThrows(SecurityException.class, () -> SecurityPlugin.Companion.runPreFlutterCheck(app));
        assertEquals("debug", refused.getMessage());
    }

    @Test
    public void proxyToolsMatchAsCaseInsensitiveSubstrings() {
        assertFalse(SecurityManager.INSTANCE.isProxyToolInstalled(app));
        install("com.reqabl");
        // "com.reqabl" does not contain the tool's name, so nothing is found.
        assertFalse(SecurityManager.INSTANCE.isProxyToolInstalled(app));
        // Upper and mixed case still match.
        install("COM.Reqable.android");
        assertTrue(SecurityManager.INSTANCE.isProxyToolInstalled(app));
    }

    @Test
    public void downloadServiceShowsAndRemovesTheNotification() {
        DartSide dart = new DartSide();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        assertEquals(true, dart.call("com.calmerex.app/download_service", "start", Map.of("title", "Film", "count", 1)).value);
        // The channel only starts the service intent. The test then runs the service itself with
        // that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadForegroundService.ACTION_START, start.getAction());
        assertEquals("Film", start.getStringExtra(DownloadForegroundService.EXTRA_TITLE));
        // startCommand takes flags 0 and start id 1. The ids 2 and 3 below are later commands to
        // the same service.
        ServiceController<DownloadForegroundService> service =
                Robolectric.buildService(DownloadForegroundService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Screenify+", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Film", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications.getNotificationChannel(DownloadForegroundService.CHANNEL_ID).getImportance());

        // Without a title the text shows the count: 3 gives "3 downloads in progress".
        dart.call("com.calmerex.app/download_service", "start", Map.of("count", 3));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("3 downloads in progress", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The update replaces the notification rather than adding a second one.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        dart.call("com.calmerex.app/download_service", "stop", null);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DownloadForegroundService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 3);
        // The stop intent makes the service stop itself and removes its notification.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
