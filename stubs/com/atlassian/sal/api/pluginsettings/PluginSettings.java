// Stand-in for the host's (SAL) PluginSettings: one map of values.
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

public class PluginSettings {
    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }
}
