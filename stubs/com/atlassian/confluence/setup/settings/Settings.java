// Stand-in for the host's global Settings: the base URL is the launcher's own address, built from the port number.
package com.atlassian.confluence.setup.settings;

public class Settings {
    public String getBaseUrl() {
        return "http://localhost:" + Integer.getInteger("port", 8090);
    }
}
