/*
 * Checks that the enhanced-search servlet hands the filter id, the CQL and the licence flag to its
 * Soy template, and that the form template renders them. get drives doGet through proxy request
 * and response objects and keeps a copy of the template data in rendered, so each test can inspect
 * both the HTML and the values the servlet passed.
 */
package com.norrato.plugins.confluence.enhanced;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnhancedSearchServletTest {
    private static final String MODULE_KEY = "com.norrato.plugins.confluence.cqlSearchUtilities:cql-servlet-resources";
    /**
     * Never cleared between get calls, so a later call only hides an earlier key by writing it
     * again; the null filterId check after the second call passes only because the servlet puts
     * that key with a null value.
     */
    private final Map<String, Object> rendered = new HashMap<>();

    /**
     * The servlet's GET with the given query string; rendered holds the data it gave the template.
     */
    private String get(String queryString) throws Exception {
        // Copies the data before delegating to the real render, so the page still comes out while
        // the test sees exactly what the template got.
        SoyTemplateRenderer renderer = new SoyTemplateRenderer() {
            @Override
            public String render(String moduleKey, String templateName, Map<String, Object> data) {
                rendered.putAll(data);
                return super.render(moduleKey, templateName, data);
            }
        };
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // Every method on this request returns the query string, so whichever request getter the
        // servlet reads, it receives the raw query.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> queryString);
        // Only getWriter yields something; other response calls return null, and all output ends
        // up in out.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getWriter") ? writer : null);
        new EnhancedSearchServlet(new ApplicationProperties(), renderer, new PluginLicenseManager(), new PermissionManager()).doGet(request, response);
        return out.toString();
    }

    @Test
    void filterAndCqlReachTheTemplate() throws Exception {
        assertTrue(get("filter=7").contains("not licensed"));
        // The default-constructed licence manager gives no licence, so the servlet renders the
        // not-licensed notice and passes hasLicense as false.
        assertEquals(false, rendered.get("hasLicense"));
        assertEquals("7", rendered.get("filterId"));
        assertNull(rendered.get("cqlQuery"));

        get("cql=label%20%3D%20guide%20AND%20type%20in%20(%22space%22%2C%22user%22%2C%22com.atlassian.confluence.extra.team-calendars%3Acalendar-content-type%22"
                + "%2C%22attachment%22%2C%22page%22%2C%22com.atlassian.confluence.extra.team-calendars%3Aspace-calendars-view-content-type%22%2C%22blogpost%22)");
        // The percent-encoded query carries more than the label clause, yet only label = guide
        // reaches the template, and filterId is reset because no filter parameter was sent.
        assertEquals("label = guide", rendered.get("cqlQuery"));
        assertNull(rendered.get("filterId"));
    }

    @Test
    void licensedTemplateShowsTheSearchAndSaveForms() {
        Map<String, Object> data = new HashMap<>(Map.of("hasLicense", true, "filterId", "7", "cqlQuery", "title ~ \"guide\""));
        // Renders the form template directly with hasLicense set, which skips the servlet's
        // licence check; the CQL comes out HTML-escaped, so its quotes appear as &quot;.
        String html = new SoyTemplateRenderer().render(MODULE_KEY, "servlet.ui.form", data);
        assertTrue(html.contains("<textarea name=\"originalCql\">title ~ &quot;guide&quot;</textarea>"));
        assertTrue(html.contains("<input type=\"hidden\" name=\"macroName\" value=\"enhancecql\">"));
        assertTrue(html.contains("action=\"/rest/cql/1.0/saveFilter\"><input type=\"hidden\" name=\"id\" value=\"7\">"));
        assertTrue(html.contains("<a href=\"/rest/cql/1.0/getFilters/7\">"));

        // With no filter id the hidden id field is left empty and the getFilters link is omitted.
        data.put("filterId", null);
        data.put("cqlQuery", null);
        html = new SoyTemplateRenderer().render(MODULE_KEY, "servlet.ui.form", data);
        assertTrue(html.contains("name=\"id\" value=\"\""));
        assertFalse(html.contains("getFilters"));
    }
}
