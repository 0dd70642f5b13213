// Stand-in for the host's ContextPathHolder.
package com.atlassian.confluence.core;

public class ContextPathHolder {
    private final String contextPath;

    public ContextPathHolder(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getContextPath() {
        return contextPath;
    }
}
