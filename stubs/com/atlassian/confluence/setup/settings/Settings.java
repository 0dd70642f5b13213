// Stand-in for the host's global Settings: the base URL comes from the setting baseUrl.
package com.atlassian.confluence.setup.settings;

public class Settings {
    public String getBaseUrl() {
        return System.getProperty("baseUrl", "http://localhost:8090");
    }
}
