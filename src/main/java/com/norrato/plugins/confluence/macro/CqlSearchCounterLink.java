/*
 * Renders an inline counter link from a Velocity template. A licensed render sets hideInput to
 * "hidden", takes displayLink from the parameters or "true" by default, and then lets the shared
 * helper add its common entries. An unlicensed render only sets license=false. displayLink stays a
 * String, so the template receives "true" or whatever text the user gave, never a Boolean.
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

@Named("CqlSearchCounterLink")
public class CqlSearchCounterLink implements Macro {
    private static final Logger LOG = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlSearchCounterLink");
    private static final String LICENSE_KEY = "license";
    private static final String TEMPLATE_PATH = "templates/cql-search-counter-link-utilities.vm";

    private static final String HIDE_INPUT_KEY = "hideInput";
    private static final String DISPLAY_LINK_KEY = "displayLink";

    private final CqlCommonHelper cqlCommonHelper;

    @Inject
    public CqlSearchCounterLink(
            CqlCommonHelper cqlCommonHelper) {
        LOG.debug("CQL counter link initialised...");
        this.cqlCommonHelper = cqlCommonHelper;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    /**
     * Only displayLink can be overridden. An absent key gives null and keeps the "true" default,
     * while any present value, even an empty string, replaces it.
     */
    private void populateContextForCounterLinkMacro(@NotNull Map<String, String> parameters, @NotNull Map<String, Object> velocityContext) {
        LOG.debug("calling populateContextForCounterLinkMacro()... ");

        //Initialize default values
        velocityContext.put(HIDE_INPUT_KEY, "hidden");
        velocityContext.put(DISPLAY_LINK_KEY, "true");

        String inputValue = parameters.get(DISPLAY_LINK_KEY);
        if (inputValue != null)
            velocityContext.put(DISPLAY_LINK_KEY, inputValue);
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        LOG.debug("calling execute() with parameters... ");
        cqlCommonHelper.processParameters(parameters);

        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        if (cqlCommonHelper.isLicensed()) {
            velocityContext.put(LICENSE_KEY, true);
            populateContextForCounterLinkMacro(parameters, velocityContext);
            // Called after the macro's own entries so both go into the same context before
            // rendering.
            cqlCommonHelper.populateCommonContext(parameters, velocityContext, context);
        } else {
            velocityContext.put(LICENSE_KEY, false);
        }
        // The same template renders in both branches; the license entry tells it which case
        // applies.
        return cqlCommonHelper.renderTemplate(TEMPLATE_PATH, velocityContext);
    }
}
