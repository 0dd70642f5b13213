// Stand-in for the host's REST annotation AnonymousAllowed: a marker only.
package com.atlassian.plugins.rest.common.security;

public @interface AnonymousAllowed {
}
