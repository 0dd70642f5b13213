// Stand-in for the host's REST annotation ReadOnlyAccessAllowed: a marker only.
package com.atlassian.confluence.api.service.accessmode;

public @interface ReadOnlyAccessAllowed {
}
