// Stand-in for the host's PagePropertiesService: reads the details macros of a body.
package com.atlassian.confluence.plugins.pageproperties.api.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroInstance;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroReport;
import com.atlassian.confluence.plugins.pageproperties.api.model.PageProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagePropertiesService {
    /**
     * A lazy match that ends at the first closing macro tag, so a details macro holding another
     * macro is cut short here; the host reads nested macros whole.
     */
    private static final Pattern DETAILS = Pattern.compile(
            "(?s)<ac:structured-macro[^>]*ac:name=\"details\"[^>]*>(.*?)</ac:structured-macro>");
    private static final Pattern ROW = Pattern.compile("(?s)<th[^>]*>(.*?)</th>\\s*<td[^>]*>(.*?)</td>");

    /**
     * One instance per details macro; each row maps the heading's text to its heading and cell.
     */
    public PagePropertiesMacroReport getReportFromContent(ContentEntityObject content) {
        List<PagePropertiesMacroInstance> instances = new ArrayList<>();
        Matcher details = DETAILS.matcher(content.getBodyAsString());
        while (details.find()) {
            Map<String, PageProperty> row = new LinkedHashMap<>();
            Matcher cells = ROW.matcher(details.group(1));
            while (cells.find()) {
                String heading = cells.group(1).replaceAll("<[^>]*>", "").trim();
                row.put(heading, new PageProperty(cells.group(1), cells.group(2)));
            }
            instances.add(new PagePropertiesMacroInstance(row));
        }
        return new PagePropertiesMacroReport(instances);
    }
}
