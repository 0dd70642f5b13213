// Stand-in for the host's licence server (UPM PluginLicenseManager): it always refuses, no licence is ever returned.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
