/*
 * Serves the enhanced search page by rendering a Soy template with a model built from the raw
 * query string and a license check. A query string starting with filter= supplies a saved filter
 * ID, and one starting with cql= supplies a CQL query; since both tests use startsWith, at most
 * one of them is set per request. The CQL is URL-decoded and stripped of a fixed content-type
 * clause before it reaches the template, and the rendered HTML is written as the whole response.
 */
package com.norrato.plugins.confluence.enhanced;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("EnhancedSearchServlet")
public class EnhancedSearchServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger("com.norrato.plugins.confluence.enhanced.EnhancedSearchServlet");
    private static final String TEMPLATE_MODULE_KEY = "com.norrato.plugins.confluence.cqlSearchUtilities:cql-servlet-resources";
    private static final String TEMPLATE_NAME = "servlet.ui.form";

    private final String baseUrl;
    private final transient PluginLicenseManager pluginLicenseManager;
    private final transient PermissionManager permissionManager;
    private final SoyTemplateRenderer templateRenderer;

    @Inject
    public EnhancedSearchServlet(@ComponentImport ApplicationProperties properties,
                                 @ComponentImport SoyTemplateRenderer templateRenderer,
                                 @ComponentImport PluginLicenseManager pluginLicenseManager,
                                 @ComponentImport PermissionManager permissionManager) {
        // Read once at construction; hasLicense compares against this canonical base URL on every
        // request.
        this.baseUrl = properties.getBaseUrl(UrlMode.CANONICAL);
        this.templateRenderer = templateRenderer;
        this.pluginLicenseManager = pluginLicenseManager;
        this.permissionManager = permissionManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.debug("Calling EnhancedSearchServlet...");
        Map<String, Object> map = new HashMap<>();

        String queryString = request.getQueryString();

        map.put("hasLicense", hasLicense());

        // The value is the text between the first and second '=' and is not URL-decoded, e.g.
        // filter=17 gives "17".
        if (queryString != null && queryString.startsWith("filter=")) {
            logger.debug("Enhanced Search Filter = " + queryString);
            map.put("filterId", queryString.split("=", -1)[1]);
        } else {
            // Both template keys are always put, set to null when their prefix is absent.
            map.put("filterId", null);
        }

        if (queryString != null && queryString.startsWith("cql=")) {
            // The whole query string is decoded, so substring(4) removes the cql= prefix; e.g.
            // cql=title%20~%20x gives title ~ x.
            String decodedQuery = URLDecoder.decode(request.getQueryString(), "UTF-8");
            logger.debug("Enhanced Search CQL = " + decodedQuery);
            String cql = decodedQuery.substring(4);
            final String filterClause = " AND type in (\"space\",\"user\",\"com.atlassian.confluence.extra.team-calendars:calendar-content-type\",\"attachment\",\"page\",\"com.atlassian.confluence.extra.team-calendars:space-calendars-view-content-type\",\"blogpost\")";

            // Only an exact occurrence of this type clause, including its leading space and AND,
            // is removed; the remaining CQL is trimmed and passed on.
            if (cql.contains(filterClause)) {
                cql = cql.replace(filterClause, "").trim();
            }

            map.put("cqlQuery", cql);
        } else {
            map.put("cqlQuery", null);
        }

        String html = templateRenderer.render(
                TEMPLATE_MODULE_KEY, TEMPLATE_NAME, map);

        response.setContentType("text/html");
        response.getWriter().write(html);
        response.getWriter().close();
    }

    /**
     * Treated as licensed when the base URL contains the literal vendor string; otherwise a
     * license must exist and carry no error.
     */
    private boolean hasLicense() {
        boolean licensed = false;

        if (baseUrl.contains("examplevendor")) {
            licensed = true;
        } else {
            if (pluginLicenseManager.getLicense().isDefined() && !pluginLicenseManager.getLicense().get().getError().isDefined()) {
                licensed = true;
            }
        }

        logger.debug("License Check: " + licensed);
        return licensed;
    }
}
