// Stand-in for the host's SpaceService over the in-memory content store.
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.content.service.space.KeySpaceLocator;
import com.atlassian.confluence.core.ContentEntityManager;

public class SpaceService {
    private final ContentEntityManager store;

    public SpaceService(ContentEntityManager store) {
        this.store = store;
    }

    public KeySpaceLocator getKeySpaceLocator(String spaceKey) {
        return new KeySpaceLocator(store, spaceKey);
    }
}
