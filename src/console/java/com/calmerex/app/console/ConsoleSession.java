/*
 * Drives the app from standard input under Robolectric. MainActivity is first set up in full, to
 * show whether the pre-Flutter check passes. A DartSide then joins the app's parts to an engine,
 * and run(String) turns each input line into a command or a channel call. After each line the
 * looper idles for about 20 ms, and every service the app asked to start gets its start command,
 * so replies, events and service notifications print in the order the lines caused them. The
 * services map and startId last for the whole session, and the engine is cleaned up and destroyed
 * once input ends.
 */
package com.calmerex.app.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.media3.exoplayer.RegisteredMedia;

import com.calmerex.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts MainActivity, then does the Dart side's part for each line of standard input, printing
 * each reply and each event as one line. Line forms are in the README.
 */
@RunWith(RobolectricTestRunner.class)
public final class ConsoleSession {
    /**
     * Keyed by the service's short class name, so a second start of the same service reuses its
     * controller. An entry leaves the map only when its service stops itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts start commands across all services. It is pre-incremented, so the first command gets
     * id 1.
     */
    private int startId;
    private DartSide dart;

    @Test
    public void run() throws Exception {
        // A refusal from the check surfaces from setup() as a SecurityException. The session goes
        // on either way, because DartSide builds its own activity with get() and so never runs
        // onCreate.
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("start: the pre-Flutter check passed");
        } catch (SecurityException e) {
            System.out.println("start: refused by the pre-Flutter check: " + e.getMessage());
        }
        dart = new DartSide();
        System.out.println("behind the check: MainActivity.configureFlutterEngine joined the parts to the engine");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // The idle comes first so that replies and background work settle, and any service
            // this line started is queued before runStartedServices reads the queue.
            DartSide.idle(20);
            runStartedServices();
        }
        // The cleanup runs before destroy, so MainActivity disposes its player manager while the
        // engine still exists.
        dart.activity.cleanUpFlutterEngine(dart.engine);
        dart.engine.destroy();
    }

    /** Does Android's part for services the app started: runs each command and shows its notification. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService hands out one queued intent per pass, so an intent queued during
        // this loop is handled too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getShortClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // The class is loaded from the intent's full class name. create() runs onCreate
                // once, before the first start command.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            ShadowService shadow = shadowOf(service.get());
            // The count is taken after the command, so it includes any notification the command
            // posted.
            int shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
            // A service that stopped itself is destroyed and removed from the map, so its next
            // start builds a fresh one. A running service with no foreground notification prints
            // nothing.
            if (shadow.isStoppedBySelf()) {
                services.remove(name).destroy();
                System.out.println("service " + name + " stopped; notifications shown: " + shown);
            } else if (shadow.getLastForegroundNotification() != null) {
                Bundle extras = shadow.getLastForegroundNotification().extras;
                System.out.println("service " + name + " foreground notification: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + extras.getCharSequence(Notification.EXTRA_TEXT) + "; notifications shown: " + shown);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void run(String line) throws Exception {
        // The limit of 4 keeps everything after the third word as one piece, so a JSON argument
        // with spaces stays whole. For example, view T 3 {"a": 1} gives words[3] = {"a": 1}.
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "listen": {
                String channel = words[1];
                List<Object> events = dart.listen(channel);
                // Events are printed as they reach the sink, on the main looper.
                new Object() {
                    int printed;

                    void poll() {
                        while (printed < events.size()) {
                            System.out.println("event " + channel + " " + Json.write(events.get(printed++)));
                        }
                        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                        handler.postDelayed(this::poll, 10);
                    }
                }.poll();
                System.out.println("listening " + channel);
                return;
            }
            case "cancel":
                // The boolean from cancel picks the message: true prints "cancelled", false prints
                // "no stream".
                System.out.println((dart.engine.getDartExecutor().cancel(words[1], null) ? "cancelled " : "no stream ") + words[1]);
                return;
            case "view": {
                // The creation arguments are optional JSON in the fourth word.
                Object args = words.length > 3 ? Json.read(words[3]) : null;
                dart.engine.getPlatformViewsController().createView(words[1], Integer.parseInt(words[2]), args);
                System.out.println("view " + words[2] + " created and attached");
                return;
            }
            case "unview":
                boolean gone = dart.engine.getPlatformViewsController().disposeView(Integer.parseInt(words[1]));
                System.out.println(gone ? "view " + words[1] + " detached and disposed" : "no view " + words[1]);
                return;
            case "media": {
                // The form is media URL DURATION [TRACKS-JSON], split the same way as words.
                String[] rest = line.split("\\s+", 4);
                long duration = Long.parseLong(rest[2]);
                // Without a fourth word the media is registered with no tracks.
                List<Map<String, Object>> tracks = rest.length > 3 ? (List<Map<String, Object>>) Json.read(rest[3]) : List.of();
                RegisteredMedia.register(rest[1], duration, tracks);
                // Registering with ShadowMediaPlayer as well gives a MediaPlayer opened on the
                // same URL this duration. The (int) cast wraps any duration above
                // Integer.MAX_VALUE milliseconds.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rest[1]),
                        new ShadowMediaPlayer.MediaInfo((int) duration, 0));
                System.out.println("media " + rest[1] + " registered");
                return;
            }
            case "install": {
                // Adds a package with only its package name set, on the package info and on its
                // application info.
                PackageInfo info = new PackageInfo();
                info.packageName = words[1];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = words[1];
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
                System.out.println("installed " + words[1]);
                return;
            }
            case "wait":
                // Unlike the fixed 20 ms idle after every line, this runs the looper for the given
                // number of milliseconds.
                DartSide.idle(Long.parseLong(words[1]));
                System.out.println("waited " + words[1] + " ms");
                return;
            default: {
                // Any other first word is a channel, in the form CHANNEL METHOD [JSON], split in
                // three so the JSON keeps its spaces. The reply prints through Reply.toString,
                // e.g. "success true". A handler that has not answered by the time call returns
                // prints as "null", because kind is still unset.
                String[] call = line.split("\\s+", 3);
                Object args = call.length > 2 ? Json.read(call[2]) : null;
                System.out.println("reply " + call[0] + " " + call[1] + " " + dart.call(call[0], call[1], args));
            }
        }
    }
}
