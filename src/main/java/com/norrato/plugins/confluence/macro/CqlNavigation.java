/*
 * Renders a previous/next navigation block through a Velocity template. execute first has the
 * shared helper process the raw parameters. Only when the helper reports a license does it go on:
 * it fills the context with navigation defaults, overrides them with HTML-encoded user values that
 * pass an escaping check, adds the helper's common entries and adds a content-type marker for the
 * current entity. Without a license the context carries only license=false before the same
 * template is rendered. The parameters map is written to, so the caller must pass a mutable map.
 */
package com.norrato.plugins.confluence.macro;

import com.norrato.plugins.confluence.helper.CqlCommonHelper;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.v2.components.HtmlEscaper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("CqlNavigation")
public class CqlNavigation implements Macro {
    private static final Logger LOG = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlNavigation");
    private static final String LICENSE_KEY = "license";
    private static final String TEMPLATE_PATH = "templates/cql-navigation-utilities.vm";

    private static final String MACRO_NAME_KEY = "macroName";
    private static final String LABELS_KEY = "labels";
    private static final String NAV_BY_KEY = "navBy";
    private static final String ORDER_BY_KEY = "orderBy";
    private static final String BUTTON_COLOR_KEY = "buttonColor";
    private static final String ARROW_STYLE_KEY = "arrowStyle";
    private static final String BTN_POSITION_KEY = "btnPosition";
    private static final String BTN_SIZE_KEY = "btnSize";
    private static final String PREVIOUS_TEXT_KEY = "previousText";
    private static final String NEXT_TEXT_KEY = "nextText";

    private static final String CQL_NOT_REQUIRED_KEY = "cqlNotRequired";
    private static final String TYPE_KEY = "type";
    private static final String INVALID_INPUT_ERROR_KEY = "invalidInputError";

    /**
     * Parameter names that may be copied from the macro parameters into the Velocity context.
     * labels is the only one without a default, so it is absent from the context unless it is
     * supplied and passes the check.
     */
    private static final String NAVIGATION_PARAMS[] = {LABELS_KEY, NAV_BY_KEY, ORDER_BY_KEY, PREVIOUS_TEXT_KEY, NEXT_TEXT_KEY, BUTTON_COLOR_KEY, ARROW_STYLE_KEY, BTN_POSITION_KEY, BTN_SIZE_KEY};
    private final CqlCommonHelper cqlCommonHelper;

    @Inject
    public CqlNavigation(CqlCommonHelper cqlCommonHelper) {
        LOG.debug("CQL navigation initialised...");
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
     * Defaults are written first, so any parameter that is missing or rejected leaves its default
     * in place. For example, a nextText that fails the check keeps "Next" while the error message
     * is set.
     */
    private void populateContextForNavigationMacro(@NotNull Map<String, String> parameters, @NotNull Map<String, Object> velocityContext) {
        LOG.debug("calling populateContextForNavigationMacro()... ");

        velocityContext.put(MACRO_NAME_KEY, "cqlnavigation");

        //Initialize default values
        velocityContext.put(BUTTON_COLOR_KEY, "Blue");
        velocityContext.put(BTN_POSITION_KEY, "side");
        velocityContext.put(BTN_SIZE_KEY, "medium");
        velocityContext.put(ARROW_STYLE_KEY, "none");

        velocityContext.put(ORDER_BY_KEY, "created");
        velocityContext.put(NAV_BY_KEY, "Parent");
        velocityContext.put(PREVIOUS_TEXT_KEY, "Previous");
        velocityContext.put(NEXT_TEXT_KEY, "Next");

        //CQL is not needed for this macro
        parameters.put(CQL_NOT_REQUIRED_KEY, "true");
        parameters.put(INVALID_INPUT_ERROR_KEY, "");

        // These two entries go into the parameters map rather than the context, so
        // populateCommonContext, which runs afterwards in execute, receives them.
        for (String key : NAVIGATION_PARAMS) {
            String inputValue = parameters.get(key);
            if (inputValue != null) {
                String encoded = HtmlUtil.htmlEncode(inputValue);
                // A value is kept only when escaping the already encoded text again gives the same
                // string, ignoring case. Otherwise the value is dropped and the one shared error
                // message is set, however many keys fail.
                if (!encoded.equalsIgnoreCase(HtmlEscaper.escapeAll(encoded, true))) {
                    velocityContext.put(INVALID_INPUT_ERROR_KEY, "Input contains invalid character(s)");
                } else {
                    velocityContext.put(key, encoded);
                }
            }
        }
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        LOG.debug("calling execute() with parameters... ");
        cqlCommonHelper.processParameters(parameters);
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        if (cqlCommonHelper.isLicensed()) {
            velocityContext.put(LICENSE_KEY, true);
            // The macro's own population must run before the common context is built, so the flags
            // it writes into parameters are present when the helper reads the map.
            populateContextForNavigationMacro(parameters, velocityContext);
            cqlCommonHelper.populateCommonContext(parameters, velocityContext, context);
            determineContentType(context.getEntity(), velocityContext);
        } else {
            velocityContext.put(LICENSE_KEY, false);
        }
        return cqlCommonHelper.renderTemplate(TEMPLATE_PATH, velocityContext);
    }

    /**
     * Page gives "page" and BlogPost gives "blogpost". Any other entity gives an empty string,
     * including a null one since instanceof is false for null, so a licensed render always has the
     * type key.
     */
    private void determineContentType(ContentEntityObject entity, @NotNull Map<String, Object> velocityContext) {
        LOG.debug("calling determineContentType()... ");
        if (entity instanceof Page) {
            velocityContext.put(TYPE_KEY, "page");
        } else if (entity instanceof BlogPost) {
            velocityContext.put(TYPE_KEY, "blogpost");
        } else {
            velocityContext.put(TYPE_KEY, "");
        }
    }
}
