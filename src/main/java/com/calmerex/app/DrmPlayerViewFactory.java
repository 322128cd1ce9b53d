package com.calmerex.app;

import support.EmptyMapValue;
import support.RuntimeChecks;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Creates a DrmPlayerView for each platform view Flutter requests, passing on the shared
 * messenger.
 */
public final class DrmPlayerViewFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;

    public DrmPlayerViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        RuntimeChecks.checkParameterNotNull("messenger", messenger);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        RuntimeChecks.checkParameterNotNull("context", context);
        // Non-map creation args become an empty map, so the view gets "" for every setting and
        // loads nothing.
        Map params = args instanceof Map ? (Map) args : EmptyMapValue.INSTANCE;
        return new DrmPlayerView(context, viewId, params, messenger);
    }
}
