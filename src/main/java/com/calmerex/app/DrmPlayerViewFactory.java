/*
 * Registers the factory that builds a DrmPlayerView each time Flutter asks for this platform view
 * type. Creation arguments are decoded with the standard message codec, and every view shares the
 * messenger, which it uses to open its own channel.
 */
package com.calmerex.app;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public final class DrmPlayerViewFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;

    public DrmPlayerViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Arguments that are not a map become an empty map; the view then gets a blank url and
        // stays idle.
        Map params = args instanceof Map ? (Map) args : MapsKt.emptyMap();
        return new DrmPlayerView(context, viewId, params, messenger);
    }
}
