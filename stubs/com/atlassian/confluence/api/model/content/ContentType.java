// Stand-in for the host's API ContentType.
package com.atlassian.confluence.api.model.content;

public enum ContentType {
    PAGE("page");

    private final String type;

    ContentType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
