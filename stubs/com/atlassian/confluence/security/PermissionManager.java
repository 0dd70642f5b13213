// Stand-in for the host's PermissionManager: the plugin only receives it.
package com.atlassian.confluence.security;

public class PermissionManager {
}
