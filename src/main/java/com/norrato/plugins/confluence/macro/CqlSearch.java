/*
 * Renders a search box from a Velocity template with three user settings. After the shared helper
 * processes the parameters, a licensed render puts the macro name into the context along with the
 * placeholder text, canned CQL choice and icon colour. Those three fall back to "Search", "custom"
 * and "default" when their keys are missing, and the helper then adds its common entries. An
 * unlicensed render only sets license=false, and this class itself never writes to the parameters
 * map.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("CqlSearch")
public class CqlSearch implements Macro {
    private static final Logger LOG = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlSearch");
    private static final String LICENSE_KEY = "license";
    private static final String TEMPLATE_PATH = "templates/cql-search-utilities.vm";

    private static final String MACRO_NAME_KEY = "macroName";
    private static final String PLACEHOLDER_TEXT_KEY = "placeholderText";
    private static final String CANNED_CQL_KEY = "cannedCql";
    private static final String ICON_COLOR_KEY = "iconColor";

    private final CqlCommonHelper cqlCommonHelper;


    @Inject
    public CqlSearch(
            CqlCommonHelper cqlCommonHelper
    ) {
        LOG.debug("CQL search initialised...");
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


    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        LOG.debug("calling execute() with parameters... ");
        cqlCommonHelper.processParameters(parameters);
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        if (cqlCommonHelper.isLicensed()) {
            velocityContext.put(LICENSE_KEY, true);
            velocityContext.put(MACRO_NAME_KEY, "cqlsearch");
            // getOrDefault falls back only when the key is absent. A parameter that is present
            // with an empty value is passed through as empty rather than replaced by "Search".
            velocityContext.put(PLACEHOLDER_TEXT_KEY, parameters.getOrDefault(PLACEHOLDER_TEXT_KEY, "Search"));
            velocityContext.put(CANNED_CQL_KEY, parameters.getOrDefault(CANNED_CQL_KEY, "custom"));
            velocityContext.put(ICON_COLOR_KEY, parameters.getOrDefault(ICON_COLOR_KEY, "default"));
            // Runs after the macro's own entries are set, with the same parameters and context
            // maps.
            cqlCommonHelper.populateCommonContext(parameters, velocityContext, context);
        } else {
            velocityContext.put(LICENSE_KEY, false);
        }
        return cqlCommonHelper.renderTemplate(TEMPLATE_PATH, velocityContext);
    }
}
