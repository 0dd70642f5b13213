/*
 * Renders a quick-search tab and, when placed on a page, makes sure that page's space sidebar
 * holds a quick link to a page carrying the macro. execute has the shared helper process the
 * parameters. If the helper reports a license, it fills search defaults, forces a fixed
 * space-and-title CQL into the parameters, adds the helper's common context and runs the sidebar
 * check before rendering. The sidebar check reads a record kept per space key by the quick-search
 * manager and uses the page manager and sidebar link service to decide whether the recorded link
 * still stands. When it re-creates the link, it stores the current page as the new record;
 * permission failures are only logged and do not stop rendering.
 */
package com.norrato.plugins.confluence.macro;

import com.norrato.plugins.confluence.helper.CqlCommonHelper;
import com.norrato.plugins.confluence.rest.CqlQuickSearchManager;
import com.norrato.plugins.confluence.rest.CqlQuickSearchSpaceEntity;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.ia.service.SidebarLinkService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.rpc.NotPermittedException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("CqlQuickSearch")
public class CqlQuickSearch implements Macro {
    private static final Logger LOG = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlQuickSearch");
    private static final String LICENSE_KEY = "license";
    private static final String TEMPLATE_PATH = "templates/cql-tab-utilities.vm";
    private static final String MACRO_NAME_KEY = "macroName";
    private static final String CQL_KEY = "cql";

    private static final String SHOW_SEARCH_OPTIONS_KEY = "showSearchOptions";
    private static final String SEARCH_TYPE_KEY = "searchType";
    private static final String SEARCH_BY_KEY = "searchBy";
    private static final String FILTER_BY_KEY = "filterBy";
    /**
     * Only these keys can be overridden by parameters. searchType is not listed, so it always
     * stays "ExactMatch".
     */
    private static final String SEARCH_PARAMS[] = {SEARCH_BY_KEY, FILTER_BY_KEY, SHOW_SEARCH_OPTIONS_KEY};

    private final SidebarLinkService sidebarLinkService;
    private final CqlCommonHelper cqlCommonHelper;
    private final PageManager pageManager;
    private final CqlQuickSearchManager quickSearchManager;

    @Inject
    public CqlQuickSearch(
            @ComponentImport SidebarLinkService sidebarLinkService,
            @ComponentImport PageManager pageManager,
            CqlCommonHelper cqlCommonHelper,
            CqlQuickSearchManager quickSearchManager
    ) {
        LOG.debug("CQL quick search initialised...");
        this.quickSearchManager = quickSearchManager;
        this.sidebarLinkService = sidebarLinkService;
        this.pageManager = pageManager;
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
     * Defaults go in first, then any supplied searchBy, filterBy or showSearchOptions value
     * replaces them as given. A supplied showSearchOptions is a String, while the default is the
     * Boolean true.
     */
    private void populateContextForQuickSearchMacro(@NotNull Map<String, String> parameters, @NotNull Map<String, Object> velocityContext) {
        LOG.debug("calling populateContextForQuickSearchMacro()... ");
        velocityContext.put(MACRO_NAME_KEY, "cqltab");

        //Initialize default values
        velocityContext.put(SHOW_SEARCH_OPTIONS_KEY, true);

        velocityContext.put(SEARCH_TYPE_KEY, "ExactMatch");
        velocityContext.put(SEARCH_BY_KEY, "title");
        velocityContext.put(FILTER_BY_KEY, "page, blogpost ");

        //Fixed CQL used by the quick search
        parameters.put(CQL_KEY, "space.key = $$space.key$$ AND title ~ $$query$$");

        // The fixed CQL written just above replaces any cql parameter the user gave. Because it
        // sits in parameters, it is part of the map later passed to populateCommonContext.
        for (String key : SEARCH_PARAMS) {
            String inputValue = parameters.get(key);
            if (inputValue != null)
                velocityContext.put(key, inputValue);
        }

    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        LOG.debug("calling execute() with parameters... ");
        cqlCommonHelper.processParameters(parameters);
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        if (cqlCommonHelper.isLicensed()) {
            velocityContext.put(LICENSE_KEY, true);
            populateContextForQuickSearchMacro(parameters, velocityContext);
            cqlCommonHelper.populateCommonContext(parameters, velocityContext, context);
            // Runs on every licensed render, so a sidebar link that has gone missing is restored
            // the next time the macro renders on a page.
            createSpaceSideBarLinkIfNotFound(context.getEntity());
            velocityContext.put("pageToDisplay", "Search in Space");
        } else {
            velocityContext.put(LICENSE_KEY, false);
        }
        return cqlCommonHelper.renderTemplate(TEMPLATE_PATH, velocityContext);
    }

    /**
     * Only Page entities are handled; blog posts and null entities skip the sidebar work. The
     * record is looked up by the page's space key, and a NotPermittedException from the link logic
     * is logged without failing the render.
     */
    private void createSpaceSideBarLinkIfNotFound(ContentEntityObject entity) {
        LOG.debug("calling createSpaceSideBarLinkIfNotFound()... ");
        if (entity instanceof Page) {
            Page page = (Page) entity;
            CqlQuickSearchSpaceEntity existingPlugin = quickSearchManager.getSpaceEntity(page.getSpaceKey());
            try {
                createQuickLink(page, existingPlugin);
            } catch (NotPermittedException e) {
                LOG.error("No permission to create quick link in the space sidebar", e);
            }
        }
    }

    /**
     * A link is re-added in four cases: no record exists for the space, the recorded page id no
     * longer resolves, no page with the recorded page's title exists in this page's space, or the
     * sidebar no longer has a quick link for the recorded page. If the recorded page still exists
     * under its title and its link is present, nothing changes, even when this is a different
     * page.
     */
    private void createQuickLink(Page thisPage, CqlQuickSearchSpaceEntity existingPlugin) throws NotPermittedException {
        LOG.debug("calling createQuickLink()... ");
        if (existingPlugin == null) {
            LOG.debug("No existing sidebar link");
            addSidebarLink(thisPage);
        } else {
            Page previousQuickLinkPage = pageManager.getPage(existingPlugin.getPageId());
            if (previousQuickLinkPage == null) {
                LOG.debug("Unable to find previous quickLinkPage with id: " + existingPlugin.getPageId());
                addSidebarLink(thisPage);
            } else {
                Page thisPageInSpaceFromPreviousQuickLinkPage = pageManager.getPage(thisPage.getSpaceKey(), previousQuickLinkPage.getTitle());
                if (thisPageInSpaceFromPreviousQuickLinkPage == null) {
                    LOG.debug("The page [" + previousQuickLinkPage.getTitle() + "] cannot be found in the current space");
                    addSidebarLink(thisPage);
                } else {
                    if (!sidebarLinkService.hasQuickLink(thisPage.getSpaceKey(), previousQuickLinkPage.getId())) {
                        LOG.debug("The sidebar link has been removed. Adding it back");
                        addSidebarLink(thisPage);
                    }
                }
            }
        }
    }

    /**
     * Nothing is created when this page already has a quick link in its space. Otherwise the link
     * is created first and this page is then saved as the space's record. Any exception from
     * either step is logged and swallowed, so a failed create leaves the old record unchanged.
     */
    private void addSidebarLink(@NotNull Page thisPage) throws NotPermittedException {
        LOG.debug("calling addSidebarLink()... ");
        if (!sidebarLinkService.hasQuickLink(thisPage.getSpaceKey(), thisPage.getId())) {
            try {
                sidebarLinkService.create(thisPage.getSpaceKey(), thisPage.getId(), null, null);
                CqlQuickSearchSpaceEntity thisPlugin = new CqlQuickSearchSpaceEntity(thisPage.getSpaceKey(), thisPage.getId());
                quickSearchManager.updateSpaceEntity(thisPlugin);
            } catch (Exception ex) {
                LOG.error("Error creating sidebar link!", ex);
            }
        }
    }

}
