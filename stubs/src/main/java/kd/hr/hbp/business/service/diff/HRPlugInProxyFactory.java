/*
 * Stand-in for the HR base library's HRPlugInProxyFactory: finds the extension plugins of a type
 * with java.util.ServiceLoader.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        return new HRPluginProxy<>(defaultPlugin, plugins);
    }
}
