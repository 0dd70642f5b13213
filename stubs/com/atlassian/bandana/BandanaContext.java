// Stand-in for the host's BandanaContext: the name of a group of stored values.
package com.atlassian.bandana;

public class BandanaContext {
    private final String key;

    public BandanaContext(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
