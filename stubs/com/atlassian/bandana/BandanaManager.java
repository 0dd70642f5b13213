// Stand-in for the host's BandanaManager: values per context key, in memory.
package com.atlassian.bandana;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BandanaManager {
    private final Map<String, Map<String, Object>> values = new HashMap<>();

    private Map<String, Object> values(BandanaContext context) {
        return values.computeIfAbsent(context.getKey(), key -> new LinkedHashMap<>());
    }

    public void setValue(BandanaContext context, String key, Object value) {
        values(context).put(key, value);
    }

    public Object getValue(BandanaContext context, String key) {
        return values(context).get(key);
    }

    /**
     * A Collection of the keys, as the host returns.
     */
    public Iterable<String> getKeys(BandanaContext context) {
        return new ArrayList<>(values(context).keySet());
    }
}
