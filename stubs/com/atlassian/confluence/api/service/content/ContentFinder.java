// Stand-in for the host's API content finder: one piece of content by type and id.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentId;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

public class ContentFinder {
    private final ContentEntityManager store;
    private ContentType type;
    private ContentId id;

    ContentFinder(ContentEntityManager store) {
        this.store = store;
    }

    public ContentFinder withType(ContentType type) {
        this.type = type;
        return this;
    }

    public ContentFinder withId(ContentId id) {
        this.id = id;
        return this;
    }

    public Content fetchOrNull() {
        // No view-permission check here; the host's finder hides content the current user may not
        // view.
        ContentEntityObject content = id == null ? null : store.getById(id.asLong());
        if (content == null || (type != null && !type.getType().equals(content.getType()))) {
            return null;
        }
        return new Content(id, content.getTitle());
    }
}
