package com.norrato.plugins.confluence.rest;

import com.google.gson.Gson;

/**
 * The page that holds a space's quick search link. toString gives the JSON that CqlQuickSearchManager
 * and BandanaUpgradeTask store and parse back with Gson.
 */
public class CqlQuickSearchSpaceEntity {
    private final String spaceId;
    private final long pageId;

    public CqlQuickSearchSpaceEntity(String spaceId, long pageId) {
        this.spaceId = spaceId;
        this.pageId = pageId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public long getPageId() {
        return pageId;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
