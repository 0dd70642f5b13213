/*
 * Builds the Velocity context shared by the plugin's CQL search macros and offers small
 * delegations to Confluence content, version history and template services. populateCommonContext
 * fills default display settings, lets macro parameters override them, and then rewrites the macro
 * CQL by substituting a default search term for the $$query$$ placeholder. The search type set in
 * that first step decides how the term is wildcarded, so the defaults must be in place before the
 * CQL step runs. A separate method reports whether the plugin is licensed.
 */
package com.norrato.plugins.confluence.helper;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.commons.lang.RandomStringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Named("CqlCommonHelper")
public class CqlCommonHelper {

    /**
     * Keys shared between macro parameters and the Velocity context.
     */
    private static final String MACRO_ID_KEY = "macroId";
    private static final String ID_KEY = "id";
    private static final String CQL_KEY = "cql";
    private static final String CQL_QUERY_KEY = "cqlQuery";
    private static final String DEFAULT_TERM_KEY = "defaultTerm";
    private static final String SELF_TERM = "$self";
    /**
     * Token in the macro CQL where the search term is inserted; quoted and bare forms are handled
     * differently.
     */
    private static final String QUERY_PLACEHOLDER = "$$query$$";
    private static final String HIDE_FILE_PATH_KEY = "hideFilePath";
    private static final String HIDE_INPUT_KEY = "hideInput";
    private static final String NUM_KEY = "num";
    private static final String NO_RESULTS_MSG_KEY = "noResultsMsg";
    private static final String SEARCH_TYPE_KEY = "searchType";
    private static final String CQL_NOT_REQUIRED_KEY = "cqlNotRequired";

    /**
     * Used to detect whether the macro CQL already wraps the placeholder in quotes, so the term is
     * not quoted twice.
     */
    private static final String QUOTED_SINGLE_PLACEHOLDER = "'" + QUERY_PLACEHOLDER + "'";
    private static final String QUOTED_DOUBLE_PLACEHOLDER = "\"" + QUERY_PLACEHOLDER + "\"";

    /**
     * Values expected in the searchType parameter; any other value is handled like Exact Match,
     * leaving the term without wildcards.
     */
    private static final String EXACT_MATCH = "Exact Match";
    private static final String START_WITH = "Start With";
    private static final String CONTAINS = "Contains";
    private final ContentEntityManager contentEntityManager;
    private final SettingsManager settingsManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final VelocityHelperService velocityHelperService;
    private final Logger logger = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlCommonHelper");

    @Inject
    public CqlCommonHelper(
            @ComponentImport SettingsManager settingsManager,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport VelocityHelperService velocityHelperService,
            @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager) {
        logger.debug("CqlCommonHelper initialised....");
        this.settingsManager = settingsManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.contentEntityManager = contentEntityManager;
        this.velocityHelperService = velocityHelperService;
    }

    public String renderTemplate(String templateName, Map<String, Object> map) {
        return velocityHelperService.getRenderedTemplate(templateName, map);
    }

    /**
     * Thin delegations to the content entity manager; no caching or checks happen here.
     */
    public ContentEntityObject getContentById(long id) {
        return contentEntityManager.getById(id);
    }

    public List<VersionHistorySummary> getVersionHistory(ContentEntityObject object) {
        return contentEntityManager.getVersionHistorySummaries(object);
    }

    public void populateCommonContext(Map<String, String> macroParams,
                                @NotNull Map<String, Object> velocityContext,
                                @NotNull ConversionContext conversionContext) throws MacroExecutionException {
        logger.debug("calling populateCommonContext()... ");

        // A fresh PageContext stands in when the conversion context has none.
        PageContext pageContext = (conversionContext.getPageContext() != null) ? conversionContext.getPageContext() : new PageContext();

        if (pageContext.getEntity() == null) {
            // Without a page entity a random alphanumeric id is generated
            velocityContext.put(ID_KEY, RandomStringUtils.randomAlphanumeric(10));
        } else {
            velocityContext.put(ID_KEY, pageContext.getEntity().getIdAsString());
        }

        // Defaults are written before the overrides; num defaults to the integer 10, but an
        // override from the macro arrives as a string.
        velocityContext.put(MACRO_ID_KEY, getMacroId(conversionContext));
        velocityContext.put(HIDE_FILE_PATH_KEY, "");
        velocityContext.put(NUM_KEY, 10);
        velocityContext.put(SEARCH_TYPE_KEY, EXACT_MATCH);
        velocityContext.put(NO_RESULTS_MSG_KEY, "");
        velocityContext.put(HIDE_INPUT_KEY, "");

        // hideInput is left out of this list because its presence is mapped to "hidden" below.
        List<String> defaultParams = new ArrayList<>(Arrays.asList(HIDE_FILE_PATH_KEY, NUM_KEY, NO_RESULTS_MSG_KEY, SEARCH_TYPE_KEY));

        for (String key : defaultParams) {
            if (macroParams.containsKey(key)) {
                velocityContext.put(key, macroParams.get(key));
            }
        }

        // Presence of hideInput alone hides the input, whatever its value, e.g. hideInput=false
        // still yields "hidden".
        if (macroParams.containsKey(HIDE_INPUT_KEY)) {
            velocityContext.put(HIDE_INPUT_KEY, "hidden");
        }

        // Must run after the defaults and overrides, because it reads searchType from the context.
        processDefaultTermAndCqlString(macroParams, velocityContext, conversionContext);
    }

    /**
     * Puts cql, cqlQuery and defaultTerm into the context, or returns without touching them when
     * no cql is given and cqlNotRequired is exactly "true"; a missing or empty cql otherwise
     * raises MacroExecutionException.
     */
    private void processDefaultTermAndCqlString(@NotNull Map<String, String> macroParams,
                                                 Map<String, Object> velocityContext,
                                                 ConversionContext conversionContext) throws MacroExecutionException {
        logger.debug("calling processDefaultTermAndCqlString()... ");
        String originalCql = null;
        String defaultTerm;

        if (macroParams.containsKey(CQL_KEY)) {
            originalCql = macroParams.get(CQL_KEY);
            logger.debug("original CQL = [" + originalCql + "]");
        } else if (macroParams.containsKey(CQL_NOT_REQUIRED_KEY) && macroParams.get(CQL_NOT_REQUIRED_KEY).equals("true")) {
            logger.debug("original CQL parameter is not required");
            return;
        } else {
            logger.debug("original CQL parameter not found");
        }

        if (originalCql != null && !originalCql.isEmpty()) {
            String outputCqlQuery;
            defaultTerm = getDefaultTerm(macroParams);

            // Checked before $self is resolved, so $self always takes the substitution path.
            if (!defaultTerm.isEmpty()) {
                // "$self" is replaced by the title of the entity being rendered, or by nothing without one.
                if (defaultTerm.equals(SELF_TERM)) {
                    // The title replaces the term even when it is empty, and it still goes through
                    // getCqlByType, so an exact-match query gets "" in place of a bare
                    // placeholder.
                    defaultTerm = conversionContext.getEntity() == null ? "" : conversionContext.getEntity().getTitle();
                    logger.debug("Setting defaultTerm to Page Title [" + defaultTerm + "]");
                }

                outputCqlQuery = getCqlByType(
                        originalCql,
                        defaultTerm,
                        velocityContext.get(SEARCH_TYPE_KEY).toString());

                logger.debug("new cql after default term is replaced -- [" + outputCqlQuery + "]");
            } else {
                // Quoted forms are replaced first so a quoted placeholder becomes '' rather than a
                // quoted ''; e.g. title ~ "$$query$$" becomes title ~ ''.
                outputCqlQuery = originalCql.replace(QUOTED_SINGLE_PLACEHOLDER, "''").replace(QUOTED_DOUBLE_PLACEHOLDER, "''").replace(QUERY_PLACEHOLDER, "''");
                logger.debug("no default term -- [" + outputCqlQuery + "]");
            }

            // The unchanged CQL is kept beside the rewritten one, and defaultTerm holds the page
            // title when $self was used.
            velocityContext.put(CQL_KEY, originalCql);
            velocityContext.put(CQL_QUERY_KEY, outputCqlQuery);
            velocityContext.put(DEFAULT_TERM_KEY, defaultTerm);
        } else {
            throw new MacroExecutionException("Please enter a CQL");
        }
    }

    /**
     * Returns an empty string when the parameter is absent, which selects the no-term branch in
     * the caller.
     */
    private String getDefaultTerm(@NotNull Map<String, String> macroParams) {
        logger.debug("calling getDefaultTerm()... ");
        String defaultTerm = "";

        if (macroParams.containsKey(DEFAULT_TERM_KEY)) {
            defaultTerm = macroParams.get(DEFAULT_TERM_KEY);
        } else {
            logger.debug("No default term provided. Defaulting it to empty");
        }

        logger.debug("returning defaultTerm = [" + defaultTerm + "]");
        return defaultTerm;
    }

    /**
     * Wildcards the term by search type, escapes quotes with backslashes, then inserts it; e.g.
     * Start With, term foo bar and CQL title ~ $$query$$ give title ~ "foo* bar*".
     */
    @NotNull
    private String getCqlByType(String originalCql, String macroDefaultTerm, @NotNull String searchType) {
        logger.debug("calling getCqlByType() with searchType = [" + searchType + "]");

        if (searchType.equals(START_WITH)) {
            macroDefaultTerm = appendWildcard(macroDefaultTerm, false);
        } else if (searchType.equals(CONTAINS)) {
            macroDefaultTerm = appendWildcard(macroDefaultTerm, true);
        }

        // Runs after wildcarding, which already strips quotes from each word, so in practice only
        // terms of other search types still contain quotes to escape.
        macroDefaultTerm = macroDefaultTerm.replace("'","\\'").replace("\"","\\\"");

        // If any quoted placeholder exists, every occurrence, quoted or not, is replaced without
        // added quotes.
        if (originalCql.contains(QUOTED_SINGLE_PLACEHOLDER) || originalCql.contains(QUOTED_DOUBLE_PLACEHOLDER)) {
            originalCql = originalCql.replace(QUERY_PLACEHOLDER, macroDefaultTerm);
        } else {
            originalCql = originalCql.replace(QUERY_PLACEHOLDER, "\"" + macroDefaultTerm + "\"");
        }

        logger.debug("returning originalCql = [" + originalCql + "]");
        return originalCql;
    }

    /**
     * Splits on single spaces, strips quotes from each word, wildcards it and rejoins with one
     * space. Each handler receives the text built so far and returns it with the new word
     * appended.
     */
    public String appendWildcard(@NotNull String macroDefaultTerm, boolean queryContains) {
        logger.debug("calling appendWildcard() with query [" + macroDefaultTerm + "]");

        final String[] split = macroDefaultTerm.split(" ");
        String cqlQueryTerm = "";

        // An index loop so a separator space goes before every word except the first.
        for (int index = 0; index < split.length; index++) {
            String s = split[index];
            if (index > 0) {
                cqlQueryTerm = cqlQueryTerm.concat(" ");
            }

            if (queryContains) {
                cqlQueryTerm = handleContainsSearch(s.replaceAll("'", "").replaceAll("\"", ""), cqlQueryTerm);
            } else {
                cqlQueryTerm = handleStartWithSearch(s.replaceAll("'", "").replaceAll("\"", ""), cqlQueryTerm);
            }
        }

        logger.debug("returning queryTerm = [" + cqlQueryTerm + "]");
        return cqlQueryTerm;
    }

    private String handleContainsSearch(@NotNull String term, String cqlQueryTerm) {
        logger.debug("calling handleContainsSearch()...");
        String query;

        if (term.startsWith("/.*") && term.endsWith(".*/")) {
            final int index = term.indexOf(".*/");
            query = cqlQueryTerm.concat(term.substring(0, index))
                    .concat("*.*/");
        } else if (term.startsWith("/.*")) {
            query = cqlQueryTerm.concat(term)
                    .concat("*.*/");
        } else if (term.endsWith(".*/")) {
            final int index = term.indexOf(".*/");
            query = cqlQueryTerm.concat("/.*")
                    .concat(term.substring(0, index))
                    .concat("*.*/");
        } else {
            query = cqlQueryTerm.concat("/.*")
                    .concat(term)
                    .concat("*.*/");
        }

        logger.debug("returning query = [" + query + "]");
        return query;
    }

    @NotNull
    private String handleStartWithSearch(@NotNull String term, String cqlQueryTerm) {
        logger.debug("calling handleStartWithSearch()... ");
        String query;

        // An empty word or one already ending in * is left as is; e.g. foo gives foo*, and foo*
        // stays foo*.
        if (term.equals("") || (term.lastIndexOf('*') == term.length() - 1)) {
            query = cqlQueryTerm.concat(term);
        } else {
            query = cqlQueryTerm.concat(term)
                    .concat("*");
        }

        logger.debug("returning query = [" + query + "]");
        return query;
    }

    public String getMacroId(@NotNull ConversionContext conversionContext) throws MacroExecutionException {
        logger.debug("calling getMacroId()... ");
        String macroId;

        // Expects a MacroDefinition under the macroDefinition property; an absent identifier
        // yields the fixed ID "edit".
        Optional<MacroId> optionalMacroId = ((MacroDefinition) conversionContext.getProperty("macroDefinition")).getMacroIdentifier();

        if (optionalMacroId.isPresent()) {
            try {
                // Any NoSuchElementException from getId surfaces to the macro as a
                // MacroExecutionException.
                macroId = optionalMacroId.get().getId();
            } catch (NoSuchElementException e) {
                throw new MacroExecutionException(e);
            }
        } else {
            macroId = "edit";
        }

        logger.debug("returning macroId = [" + macroId + "]");
        return macroId;
    }

    /**
     * Same rule as the servlet's check, but the base URL comes from global settings and is read on
     * every call.
     */
    public boolean isLicensed() {
        logger.debug("calling isLicenseValid()");
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        boolean licenseValid = false;

        try {
            if (baseUrl.contains("examplevendor")) {
                licenseValid = true;
            } else {
                if (pluginLicenseManager.getLicense().isDefined() && !pluginLicenseManager.getLicense().get().getError().isDefined())
                    licenseValid = true;
            }
        } catch (Exception exp) {
            // any failure during the check counts as an invalid license
        }

        logger.debug("returning licenseValid = " + licenseValid);
        return licenseValid;
    }

    /**
     * Only logs each parameter at debug level; the map is not changed.
     */
    public void processParameters(@NotNull Map<String, String> hashMap) {
        logger.debug("calling processParameters()... ");

        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            logger.debug("[" + entry.getKey() + "] ---> [" + entry.getValue() + "]");
        }
    }
}
