// Stand-in for the host's (SAL) UserKey: a user's key as text.
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String key;

    public UserKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
