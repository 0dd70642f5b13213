// Stand-in for the host's API ContentService over the in-memory content store.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.core.ContentEntityManager;

public class ContentService {
    private final ContentEntityManager store;

    public ContentService(ContentEntityManager store) {
        this.store = store;
    }

    public ContentFinder find() {
        return new ContentFinder(store);
    }
}
