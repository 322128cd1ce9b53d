/*
 * Hosts the Flutter UI and joins the app's native parts to its engine. onCreate runs both
 * pre-Flutter checks before super.onCreate, so a refusal throws and ends the start.
 * configureFlutterEngine adds two plugins, the ExoPlayer and download channels and the DRM player
 * view factory. It also adds a download_service channel that starts or stops
 * DownloadForegroundService. cleanUpFlutterEngine disposes the ExoPlayerManager kept here before
 * the base cleanup runs.
 */
package com.calmerex.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends FlutterActivity {

    /**
     * Set in configureFlutterEngine and cleared in cleanUpFlutterEngine. It is null before the
     * engine is configured and after cleanup.
     */
    private ExoPlayerManager exoPlayerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both checks run before Flutter starts. A refusal throws, so the start ends here and
        // configureFlutterEngine is never reached.
        SecurityPlugin.Companion.runPreFlutterCheck(this);
        if (SecurityManager.INSTANCE.isProxyToolInstalled(this)) {
            throw new SecurityException("proxy_tool");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        flutterEngine.getPlugins().add(new SecurityPlugin());
        flutterEngine.getPlugins().add(new CastPlugin());
        exoPlayerManager = new ExoPlayerManager(this, flutterEngine,
                new MethodChannel(messenger, "com.calmerex.app/exoplayer"),
                new EventChannel(messenger, "com.calmerex.app/exoplayer_events"));
        new NativeDownloadManager(new MethodChannel(messenger, "com.calmerex.app/downloads"),
                new EventChannel(messenger, "com.calmerex.app/download_events"));
        flutterEngine.getPlatformViewsController().getRegistry()
                .registerViewFactory("com.calmerex.app/drm_player", new DrmPlayerViewFactory(messenger));
        new MethodChannel(messenger, "com.calmerex.app/download_service").setMethodCallHandler((call, result) -> {
            Intent intent = new Intent(this, DownloadForegroundService.class);
            if ("start".equals(call.method)) {
                // A missing count defaults to 1. The title is passed as given and may be null.
                Integer count = call.argument("count");
                intent.setAction(DownloadForegroundService.ACTION_START)
                        .putExtra(DownloadForegroundService.EXTRA_TITLE, (String) call.argument("title"))
                        .putExtra(DownloadForegroundService.EXTRA_COUNT, count != null ? count : 1);
                // From Android O on, starting a service from the background needs
                // startForegroundService, and the service must then call startForeground soon
                // after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                result.success(true);
            } else if ("stop".equals(call.method)) {
                // The stop request reaches the service as a start command carrying ACTION_STOP,
                // not through stopService.
                startService(intent.setAction(DownloadForegroundService.ACTION_STOP));
                result.success(true);
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // Both parameters default to null: the players, surface and texture go without a reply.
        if (exoPlayerManager != null) {
            exoPlayerManager.dispose(null, null);
            // Cleared so that a second cleanup does not dispose the manager again.
            exoPlayerManager = null;
        }
        super.cleanUpFlutterEngine(flutterEngine);
    }
}
