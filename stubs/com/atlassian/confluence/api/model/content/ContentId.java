// Stand-in for the host's API ContentId.
package com.atlassian.confluence.api.model.content;

public class ContentId {
    private final long id;

    public ContentId(long id) {
        this.id = id;
    }

    public long asLong() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
