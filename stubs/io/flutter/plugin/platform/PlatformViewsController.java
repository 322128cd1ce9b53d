/* Stand-in for Flutter's Android embedding (not served by any reachable registry): the members this project calls, plus the host's side. Values pass as Java objects, with no codec. */
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** Creates, attaches, detaches and disposes platform views as Dart asks for them (the host's side). */
public final class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final Context context;

    public PlatformViewsController(Context context) {
        this.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Host side: creates the view through its type's factory and attaches it to a Flutter view. */
    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = registry.factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Unknown view type " + viewType);
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("View id " + viewId + " is in use");
        }
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        view.onFlutterViewAttached(new View(context));
        return view;
    }

    /** Host side: detaches and disposes the view; false when there is none with that id. */
    public boolean disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view == null) {
            return false;
        }
        view.onFlutterViewDetached();
        view.dispose();
        return true;
    }

    public void disposeAll() {
        for (Integer id : views.keySet().toArray(new Integer[0])) {
            disposeView(id);
        }
    }
}
