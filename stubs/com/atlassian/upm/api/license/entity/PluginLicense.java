// Stand-in for the host's (UPM) PluginLicense. The licence stand-in never hands one out.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<?> getError();
}
