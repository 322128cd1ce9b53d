/*
 * Bridges a Flutter method channel named com.calmerex.app/cast to Android. Attaching to the engine
 * stores the application context and registers this object as the channel's handler, and detaching
 * unregisters it and drops the context. onMethodCall answers startCast with an error and
 * isAvailable with false, and handles openSystemCastSettings by launching a system settings
 * screen; any other method name is answered as not implemented. onAttachedToEngine must run before
 * onDetachedFromEngine, because detaching needs the channel that attaching created.
 */
package com.calmerex.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class CastPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set only in onAttachedToEngine and null until then, which onDetachedFromEngine treats as an
     * error.
     */
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "binding");
        this.context = flutterPluginBinding.getApplicationContext();
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.calmerex.app/cast");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "binding");
        // Detaching without a prior attach throws instead of silently returning.
        if (this.channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
        this.channel.setMethodCallHandler(null);
        this.context = null;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(methodCall, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = methodCall.method;
        if (method != null) {
            // Names are first grouped by hash code and then confirmed with equals, so a different
            // name that shares a hash falls through to notImplemented below.
            switch (method.hashCode()) {
                case -2129808703:
                    if (method.equals("startCast")) {
                        // Cast is never started here; every startCast call ends in this
                        // CAST_UNAVAILABLE error.
                        result.error("CAST_UNAVAILABLE", "No Cast receiver found. Connect a Chromecast device.", null);
                        return;
                    }
                    break;
                case -565344197:
                    if (method.equals("openSystemCastSettings")) {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is required because the application context
                            // has no activity task.
                            Intent castSettings = new Intent("android.settings.CAST_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (this.context != null) {
                                this.context.startActivity(castSettings);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception unused) {
                            // Fall back to the Wi-Fi display settings screen
                            try {
                                // Reached when starting the cast settings screen throws, for
                                // example when no activity handles that action; a second failure
                                // reports false rather than an error.
                                Intent wifiDisplaySettings = new Intent("android.settings.WIFI_DISPLAY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (this.context != null) {
                                    this.context.startActivity(wifiDisplaySettings);
                                }
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception unused2) {
                                result.success(Boolean.FALSE);
                                return;
                            }
                        }
                    }
                    break;
                case 444517567:
                    if (method.equals("isAvailable")) {
                        // Casting is reported as unavailable on every call.
                        result.success(Boolean.FALSE);
                        return;
                    }
                    break;
            }
        }
        // Reached for a null name, an unknown name, or a hash match that fails equals.
        result.notImplemented();
    }
}
