// Stand-in for the host's ConfluenceUser: key, user name and full name.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public class ConfluenceUser {
    private final UserKey key;
    private final String name;
    private final String fullName;

    public ConfluenceUser(String key, String name, String fullName) {
        this.key = new UserKey(key);
        this.name = name;
        this.fullName = fullName;
    }

    public UserKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }
}
