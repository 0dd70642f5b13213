// Stand-in for the host's space sidebar SidebarLinkService: quick links per space, in memory.
package com.atlassian.confluence.plugins.ia.service;

import com.atlassian.confluence.rpc.NotPermittedException;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SidebarLinkService {
    private final Map<String, Set<Long>> quickLinks = new HashMap<>();

    public boolean hasQuickLink(String spaceKey, long pageId) {
        return quickLinks.getOrDefault(spaceKey, Set.of()).contains(pageId);
    }

    /**
     * Ignores customTitle and url, which the host stores with the link.
     */
    public void create(String spaceKey, long pageId, String customTitle, String url) throws NotPermittedException {
        quickLinks.computeIfAbsent(spaceKey, key -> new LinkedHashSet<>()).add(pageId);
    }
}
