/*
 * Stand-in for the HR base library's HRPluginProxy: calls the extension plugins found for an
 * extension point, or the default plugin when there are none.
 */
package kd.hr.hbp.business.service.diff;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultPlugin;

    private final List<T> plugins;

    HRPluginProxy(T defaultPlugin, List<T> plugins) {
        this.defaultPlugin = defaultPlugin;
        this.plugins = plugins;
    }

    public <R> void callReplaceIfPresent(Function<T, R> call) {
        (plugins.isEmpty() ? Collections.singletonList(defaultPlugin) : plugins).forEach(call::apply);
    }
}
