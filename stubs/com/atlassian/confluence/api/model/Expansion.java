// Stand-in for the host's API Expansion: properties to expand; the search stand-in expands none.
package com.atlassian.confluence.api.model;

public class Expansion {
    public static Expansion[] combine(Expansion... expansions) {
        return expansions;
    }
}
