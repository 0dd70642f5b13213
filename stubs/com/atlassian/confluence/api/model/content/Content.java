// Stand-in for the host's API Content: id and title of a search result.
package com.atlassian.confluence.api.model.content;

public class Content {
    private final ContentId id;
    private final String title;

    public Content(ContentId id, String title) {
        this.id = id;
        this.title = title;
    }

    public ContentId getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
