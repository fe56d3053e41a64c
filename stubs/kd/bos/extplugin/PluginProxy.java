// Stand-in for the host platform's extension points: every implementation java.util.ServiceLoader finds.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    /**
     * The key is ignored in this stub, so every implementation of the type is called, unlike the
     * host, which selects them by key.
     */
    public static <T> PluginProxy<T> create(Class<T> type, String key) {
        return new PluginProxy<>(type);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
