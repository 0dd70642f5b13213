// Stand-in for the host's page properties report of one piece of content.
package com.atlassian.confluence.plugins.pageproperties.api.model;

import java.util.List;

public class PagePropertiesMacroReport {
    private final List<PagePropertiesMacroInstance> instances;

    public PagePropertiesMacroReport(List<PagePropertiesMacroInstance> instances) {
        this.instances = instances;
    }

    public List<PagePropertiesMacroInstance> getAllMacroInstances() {
        return instances;
    }
}
