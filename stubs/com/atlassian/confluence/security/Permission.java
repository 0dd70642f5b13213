// Stand-in for the host's Permission: the kinds of access a user may have to content.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT
}
