/*
 * Stand-in for the host platform's ControlAp: the metadata of a control built at runtime;
 * createControl gives the map the client draws the control from.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return (String) properties.get("key");
    }

    public void setKey(String key) {
        properties.put("key", key);
    }

    protected void put(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(properties);
    }
}
