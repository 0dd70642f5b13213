// Stand-in for the host's API SimplePageRequest: where a page of results starts and its size.
package com.atlassian.confluence.api.model.pagination;

public class SimplePageRequest {
    private final int start;
    private final int limit;

    public SimplePageRequest(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
