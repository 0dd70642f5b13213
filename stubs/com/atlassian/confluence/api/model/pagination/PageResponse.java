// Stand-in for the host's API PageResponse: one page of results.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public class PageResponse<T> {
    private final List<T> results;
    private final boolean hasMore;

    public PageResponse(List<T> results, boolean hasMore) {
        this.results = results;
        this.hasMore = hasMore;
    }

    public List<T> getResults() {
        return results;
    }

    public int size() {
        return results.size();
    }

    public boolean hasMore() {
        return hasMore;
    }
}
