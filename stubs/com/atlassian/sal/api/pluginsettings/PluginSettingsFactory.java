// Stand-in for the host's (SAL) PluginSettingsFactory: one settings map per key, the same on every call.
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

public class PluginSettingsFactory {
    private final Map<String, PluginSettings> settings = new HashMap<>();

    public PluginSettings createSettingsForKey(String key) {
        return settings.computeIfAbsent(key, k -> new PluginSettings());
    }
}
