/*
 * Renders a searchable results table from a Velocity template. A licensed render resolves the
 * column template and header so that the header always splits into as many comma-separated entries
 * as the template. It then applies defaults for placeholder, icon colour and canned CQL, and the
 * helper adds its common entries. An unlicensed render sets only license=false before the same
 * template is rendered.
 */
package com.norrato.plugins.confluence.macro;

import com.norrato.plugins.confluence.helper.CqlCommonHelper;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("CqlSearchTable")
public class CqlSearchTable implements Macro {
    private static final Logger LOG = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlSearchTable");
    private static final String LICENSE_KEY = "license";
    private static final String TEMPLATE_PATH = "templates/cql-search-table-utilities.vm";

    private static final String MACRO_NAME_KEY = "macroName";
    private static final String TABLE_TEMPLATE_KEY = "tableTemplate";
    private static final String TABLE_HEADER_KEY = "tableHeader";

    private static final String PLACEHOLDER_TEXT_KEY = "placeholderText";
    private static final String ICON_COLOR_KEY = "iconColor";
    private static final String CANNED_CQL_KEY = "cannedCql";
    private final CqlCommonHelper cqlCommonHelper;


    @Inject
    public CqlSearchTable(
            CqlCommonHelper cqlCommonHelper) {
        LOG.debug("CQL search table initialised...");
        this.cqlCommonHelper = cqlCommonHelper;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * The header is used only when it is non-empty and splits into as many parts as the template;
     * otherwise the template itself becomes the header. For example, template "title,space" with
     * header "Name" gives lengths 2 and 1, so the header becomes "title,space", while header
     * "Name,Space" is kept.
     */
    private void populateContextForTableMacro(@NotNull Map<String, String> parameters, Map<String, Object> velocityContext) {
        LOG.debug("calling populateContextForTableMacro()... ");

        String defaultTemplate = "s/n,title,space,modified";
        // Without a tableTemplate parameter the table has four columns, and the same string serves
        // as the header unless a matching one is given.
        String tableTemplate = parameters.getOrDefault(TABLE_TEMPLATE_KEY, defaultTemplate);

        String tableHeader = parameters.getOrDefault(TABLE_HEADER_KEY, "");
        if (tableHeader.equals("")) {
            tableHeader = tableTemplate;
        } else {
            // String.split drops trailing empty strings, so "title,space," counts as two columns
            // and matches a two-entry header.
            String tableTemplateArray[] = tableTemplate.split(",");
            String tableHeaderArray[] = tableHeader.split(",");
            if (tableTemplateArray.length != tableHeaderArray.length) {
                tableHeader = tableTemplate;
            }
        }

        velocityContext.put(MACRO_NAME_KEY, "cqlsearchtable");
        velocityContext.put(PLACEHOLDER_TEXT_KEY, parameters.getOrDefault(PLACEHOLDER_TEXT_KEY, "Search"));
        velocityContext.put(ICON_COLOR_KEY, parameters.getOrDefault(ICON_COLOR_KEY, "default"));
        velocityContext.put(CANNED_CQL_KEY, parameters.getOrDefault(CANNED_CQL_KEY, "custom"));
        velocityContext.put(TABLE_TEMPLATE_KEY, tableTemplate);
        velocityContext.put(TABLE_HEADER_KEY, tableHeader);
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        LOG.debug("calling execute() with parameters... ");

        cqlCommonHelper.processParameters(parameters);
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        if (cqlCommonHelper.isLicensed()) {
            velocityContext.put(LICENSE_KEY, true);
            populateContextForTableMacro(parameters, velocityContext);
            cqlCommonHelper.populateCommonContext(parameters, velocityContext, context);
        } else {
            velocityContext.put(LICENSE_KEY, false);
        }
        return cqlCommonHelper.renderTemplate(TEMPLATE_PATH, velocityContext);
    }
}
