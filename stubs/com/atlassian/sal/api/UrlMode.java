// Stand-in for the host's (SAL) UrlMode.
package com.atlassian.sal.api;

public enum UrlMode {
    CANONICAL
}
