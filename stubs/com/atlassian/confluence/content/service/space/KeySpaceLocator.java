// Stand-in for the host's KeySpaceLocator: finds a space by key in the content store.
package com.atlassian.confluence.content.service.space;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.spaces.Space;

public class KeySpaceLocator {
    private final ContentEntityManager store;
    private final String spaceKey;

    public KeySpaceLocator(ContentEntityManager store, String spaceKey) {
        this.store = store;
        this.spaceKey = spaceKey;
    }

    public Space getSpace() {
        return store.getSpace(spaceKey);
    }
}
