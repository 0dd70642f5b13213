// Stand-in for the host's page properties PagePropertiesMacroInstance: one details macro's rows.
package com.atlassian.confluence.plugins.pageproperties.api.model;

import java.util.Map;

public class PagePropertiesMacroInstance {
    private final Map<String, PageProperty> reportRow;

    public PagePropertiesMacroInstance(Map<String, PageProperty> reportRow) {
        this.reportRow = reportRow;
    }

    public Map<String, PageProperty> getPagePropertyReportRow() {
        return reportRow;
    }
}
