// Stand-in for the host's (SAL) ApplicationProperties: the same base URL as the global Settings.
package com.atlassian.sal.api;

import com.atlassian.confluence.setup.settings.Settings;

public class ApplicationProperties {
    public String getBaseUrl(UrlMode urlMode) {
        return new Settings().getBaseUrl();
    }
}
