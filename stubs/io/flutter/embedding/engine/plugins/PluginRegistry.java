// Stand-in for the Flutter engine's plugin registry: it keeps one plugin of each class, as the
// engine ignores a second add of the same class.
package io.flutter.embedding.engine.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();

    public void add(FlutterPlugin plugin) {
        plugins.putIfAbsent(plugin.getClass(), plugin);
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Override
    public String toString() {
        return plugins.keySet().stream().map(Class::getName).toList().toString();
    }
}
