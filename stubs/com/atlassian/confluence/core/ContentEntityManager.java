// Stand-in for the host's ContentEntityManager: the one in-memory store of spaces, users and content
// that the other stand-in services read.
package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContentEntityManager {
    private final Map<Long, ContentEntityObject> contents = new TreeMap<>();
    private final Map<String, Space> spaces = new TreeMap<>();
    private final Map<String, ConfluenceUser> users = new TreeMap<>();

    public void add(ContentEntityObject content) {
        contents.put(content.getId(), content);
    }

    public void addSpace(Space space) {
        spaces.put(space.getKey(), space);
    }

    public void addUser(ConfluenceUser user) {
        users.put(user.getKey().toString(), user);
    }

    /**
     * All content in id order.
     */
    public Collection<ContentEntityObject> getAll() {
        return contents.values();
    }

    public Space getSpace(String key) {
        return spaces.get(key);
    }

    public ConfluenceUser getUser(String key) {
        return users.get(key);
    }

    public ConfluenceUser getUserByName(String name) {
        return users.values().stream().filter(user -> user.getName().equals(name)).findFirst().orElse(null);
    }

    public ContentEntityObject getById(long id) {
        return contents.get(id);
    }

    public List<VersionHistorySummary> getVersionHistorySummaries(ContentEntityObject content) {
        List<VersionHistorySummary> summaries = new ArrayList<>(content.getVersionHistory());
        summaries.sort(Comparator.comparing(VersionHistorySummary::getLastModificationDate).reversed());
        return summaries;
    }
}
