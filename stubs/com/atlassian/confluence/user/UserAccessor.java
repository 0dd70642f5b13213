// Stand-in for the host's UserAccessor over the in-memory content store.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.sal.api.user.UserKey;

public class UserAccessor {
    private final ContentEntityManager store;

    public UserAccessor(ContentEntityManager store) {
        this.store = store;
    }

    public boolean exists(String name) {
        return store.getUserByName(name) != null;
    }

    public ConfluenceUser getExistingUserByKey(UserKey key) {
        return key == null ? null : store.getUser(key.toString());
    }
}
