/*
 * Renders a two-dimensional contributor report from a Velocity template without user CQL. A
 * licensed render sets the macro name plus defaults of "thisWeek" for duration and "userRow" for
 * switchRowCol. It forces hideInput and cqlNotRequired to "true" in the parameters map and copies
 * any supplied report keys into the context. The helper then adds its common entries from the same
 * maps. Unlicensed renders carry only license=false, and the parameters map must be mutable.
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

@Named("CqlSummaryReport")
public class CqlSummaryReport implements Macro {
    private static final Logger LOG = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlSummaryReport");
    private static final String LICENSE_KEY = "license";
    private static final String TEMPLATE_PATH = "templates/cql-summary-report-utilities.vm";
    private static final String MACRO_NAME_KEY = "macroName";
    private static final String PERIOD_KEY = "period";
    private static final String DURATION_KEY = "duration";
    private static final String SWITCH_ROW_COL_KEY = "switchRowCol";
    private static final String CQL_NOT_REQUIRED_KEY = "cqlNotRequired";

    private static final String HIDE_INPUT_KEY = "hideInput";
    private static final String SHOW_FOOTER_KEY = "showFooter";
    private static final String SHOW_TIME_KEY = "showTime";
    private final CqlCommonHelper cqlCommonHelper;
    /**
     * Keys a user may override. duration and switchRowCol have defaults, while period, showFooter
     * and showTime appear in the context only when supplied; for example, switchRowCol given as
     * anything replaces "userRow" verbatim.
     */
    private static final String REPORT_PARAMS[] = {PERIOD_KEY, DURATION_KEY, SWITCH_ROW_COL_KEY, SHOW_FOOTER_KEY, SHOW_TIME_KEY};

    @Inject
    public CqlSummaryReport(CqlCommonHelper cqlCommonHelper) {
        LOG.debug("CQL two dimensional report macro initialised...");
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

    private void populateContextForSummaryReportMacro(@NotNull Map<String, String> parameters, @NotNull Map<String, Object> velocityContext) {
        LOG.debug("calling populateContextForSummaryReportMacro()... ");

        velocityContext.put(MACRO_NAME_KEY, "cqlsummaryreport");

        //Initialize default values
        velocityContext.put(DURATION_KEY, "thisWeek");
        velocityContext.put(SWITCH_ROW_COL_KEY, "userRow");

        // These overwrite any user-supplied values, so the flags are always "true" in the map the
        // helper receives.
        parameters.put(HIDE_INPUT_KEY, "true");
        parameters.put(CQL_NOT_REQUIRED_KEY, "true");

        for (String key : REPORT_PARAMS) {
            String inputValue = parameters.get(key);
            if (inputValue != null)
                velocityContext.put(key, parameters.get(key));
        }
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        LOG.debug("calling execute() with parameters... ");
        cqlCommonHelper.processParameters(parameters);

        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        if (cqlCommonHelper.isLicensed()) {
            velocityContext.put(LICENSE_KEY, true);
            // Runs before populateCommonContext so the helper sees the flags already written into
            // parameters.
            populateContextForSummaryReportMacro(parameters, velocityContext);
            cqlCommonHelper.populateCommonContext(parameters, velocityContext, context);
        } else {
            velocityContext.put(LICENSE_KEY, false);
        }
        return cqlCommonHelper.renderTemplate(TEMPLATE_PATH, velocityContext);
    }
}
