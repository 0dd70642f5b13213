/*
 * Renders an inline counter widget from a Velocity template. When the helper reports a license,
 * display defaults are written into the context and any of the five listed parameters the user
 * supplied replace them verbatim. The helper then adds its common entries before rendering;
 * unlicensed renders carry only license=false. hideInput is fixed to "hidden" because it is not in
 * the override list.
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

@Named("CqlSearchCounter")
public class CqlSearchCounter implements Macro {
    private static final Logger LOG = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlSearchCounter");
    private static final String LICENSE_KEY = "license";
    private static final String TEMPLATE_PATH = "templates/cql-search-counter-utilities.vm";

    private static final String HIDE_INPUT_KEY = "hideInput";
    private static final String BOARD_COLOR_KEY = "boardColor";
    private static final String FOOTER_TEXT_KEY = "footerText";

    private static final String GADGET_HEIGHT_KEY = "gadgetHeight";
    private static final String BOLD_TEXT_KEY = "boldText";
    private static final String TEXT_COLOR_KEY = "textColor";

    private final CqlCommonHelper cqlCommonHelper;


    /**
     * Keys a user may override; each missing key keeps its default. For example, with only
     * boardColor=Red supplied, the context holds Red, Medium, an empty footer, normal and black.
     */
    private static final String COUNTER_PARAMS[] = {BOARD_COLOR_KEY, GADGET_HEIGHT_KEY, FOOTER_TEXT_KEY, BOLD_TEXT_KEY, TEXT_COLOR_KEY};

    @Inject
    public CqlSearchCounter(CqlCommonHelper cqlCommonHelper) {
        LOG.debug("CQL counter initialised...");
        this.cqlCommonHelper = cqlCommonHelper;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        // Inline output lets the counter sit within a line of text rather than as a separate
        // block.
        return OutputType.INLINE;
    }

    private void populateContextForCounterMacro(Map<String, String> parameters, @NotNull Map<String, Object> velocityContext) {
        LOG.debug("calling populateContextForCounterMacro()... ");

        //Initialize default values
        velocityContext.put(HIDE_INPUT_KEY, "hidden");
        velocityContext.put(BOARD_COLOR_KEY, "Blue");
        velocityContext.put(GADGET_HEIGHT_KEY, "Medium");
        velocityContext.put(FOOTER_TEXT_KEY,"");
        velocityContext.put(BOLD_TEXT_KEY, "normal");
        velocityContext.put(TEXT_COLOR_KEY, "black");

        for (String key : COUNTER_PARAMS) {
            String inputValue = parameters.get(key);
            if (inputValue != null)
                velocityContext.put(key, inputValue);
        }
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        LOG.debug("calling execute() with parameters... ");
        // processParameters runs before the license check, so it sees the raw parameters on every
        // render, licensed or not.
        cqlCommonHelper.processParameters(parameters);
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        if (cqlCommonHelper.isLicensed()) {
            velocityContext.put(LICENSE_KEY, true);
            populateContextForCounterMacro(parameters, velocityContext);
            cqlCommonHelper.populateCommonContext(parameters, velocityContext, context);
        } else {
            velocityContext.put(LICENSE_KEY, false);
        }
        return cqlCommonHelper.renderTemplate(TEMPLATE_PATH, velocityContext);
    }
}
