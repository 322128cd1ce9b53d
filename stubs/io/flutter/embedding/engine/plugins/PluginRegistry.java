/* Stand-in for Flutter's Android embedding (not served by any reachable registry): the members this project calls, plus the host's side. Values pass as Java objects, with no codec. */
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

/** Attaches each plugin added to the engine, and detaches them all when the engine goes. */
public final class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
