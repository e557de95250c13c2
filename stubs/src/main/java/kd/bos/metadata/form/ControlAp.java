/*
 * Stand-in for the host platform's control metadata: a key and the properties that
 * createControl() hands to the client as a map.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlAp<T> {

    protected final Map<String, Object> properties = new LinkedHashMap<>();

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>(properties);
        control.put("key", key);
        return control;
    }
}
