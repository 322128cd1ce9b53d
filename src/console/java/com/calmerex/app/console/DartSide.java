package com.calmerex.app.console;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calmerex.app.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The Dart side's part, under Robolectric: MainActivity joins the parts to a stand-in engine, as
 * Flutter would after a passed pre-Flutter check; calls, events and views then go through it.
 */
public final class DartSide {
    public final MainActivity activity;
    public final FlutterEngine engine;

    public DartSide() {
        activity = Robolectric.buildActivity(MainActivity.class).get();
        engine = new FlutterEngine(activity);
        activity.configureFlutterEngine(engine);
    }

    /** A reply as Dart gets it: success with a value, an error, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            switch (String.valueOf(kind)) {
                case "success": return "success " + Json.write(value);
                case "error": return "error " + code + " " + Json.write(message);
                default: return String.valueOf(kind);
            }
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        engine.getDartExecutor().invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** Listens on an event channel; the list fills with its events (errors as "error CODE message"). */
    public List<Object> listen(String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        engine.getDartExecutor().listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                events.add("end");
            }
        });
        return events;
    }

    /** Lets the main looper and background work run for about ms milliseconds. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper and background work until the condition holds, for 10 s at most. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(10);
        }
        return true;
    }
}
