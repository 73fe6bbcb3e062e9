/*
 * Host platform stand-in: the implementations of an extension point, found through the JDK
 * ServiceLoader (META-INF/services files).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(Class<T> type) {
        for (T plugin : ServiceLoader.load(type)) {
            plugins.add(plugin);
        }
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>(type);
    }

    /** Calls every implementation and returns what each gave. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
