// Stand-in for the host's PageContext: the content being rendered, if any.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

public class PageContext {
    private final ContentEntityObject entity;

    public PageContext() {
        this(null);
    }

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }
}
