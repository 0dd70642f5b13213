// Stand-in for the host's SettingsManager.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    public Settings getGlobalSettings() {
        return new Settings();
    }
}
