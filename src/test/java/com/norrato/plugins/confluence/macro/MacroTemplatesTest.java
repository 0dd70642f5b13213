/*
 * Renders each macro's Velocity template as a licensed macro would, without a real licence.
 * licensed repeats execute's steps through reflection: the macro's private populate method,
 * helper.populateCommonContext, determineContentType for CqlNavigation only, and then
 * renderTemplate with the macro's private static TEMPLATE_PATH. The HTML is checked for the CQL,
 * options and hidden form fields each macro posts. One test calls execute itself to see the
 * not-licensed notice, and the last test walks CqlQuickSearch through the cases that decide
 * whether a space gets a new sidebar link and which page its record points at.
 */
package com.norrato.plugins.confluence.macro;

import com.atlassian.confluence.HostLauncher;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugins.ia.service.SidebarLinkService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.norrato.plugins.confluence.helper.CqlCommonHelper;
import com.norrato.plugins.confluence.rest.CqlQuickSearchManager;
import com.norrato.plugins.confluence.rest.CqlQuickSearchSpaceEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MacroTemplatesTest {
    private HostLauncher host;
    private CqlCommonHelper helper;

    @BeforeEach
    void setUp() throws Exception {
        host = new HostLauncher(Path.of("stubs/content.json"));
        helper = host.component(CqlCommonHelper.class);
    }

    private ConversionContext context(long pageId) {
        // Every macro is rendered as if on page 103, with macro id m1, which shows up in form ids
        // such as cql-form-m1.
        ConversionContext context = new ConversionContext(host.component(ContentEntityManager.class).getById(pageId).toPageContext());
        context.setProperty("macroDefinition", new MacroDefinition(new MacroId("m1")));
        return context;
    }

    /**
     * Matches by name only, takes the first declared method with that name and ignores inherited
     * ones; setAccessible lets the test call private populate methods.
     */
    private static Object invoke(Object macro, String method, Object... arguments) throws Exception {
        for (Method candidate : macro.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                return candidate.invoke(macro, arguments);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * What execute renders once past the licence check: the macro's own populate method, then the
     * common context and the template.
     */
    private String licensed(Macro macro, String populate, Map<String, String> parameters, Map<String, Object> velocityContext) throws Exception {
        // Set first, as execute would after the licence check passes, so later steps see a
        // licensed context.
        velocityContext.put("license", true);
        if (populate != null) {
            // The macro's own populate runs before the common context, the same order execute
            // uses.
            invoke(macro, populate, parameters, velocityContext);
        }
        helper.populateCommonContext(parameters, velocityContext, context(103));
        // Only navigation needs the content type of page 103, taken from the same entity the
        // common context used.
        if (macro instanceof CqlNavigation) {
            invoke(macro, "determineContentType", context(103).getEntity(), velocityContext);
        }
        // TEMPLATE_PATH is a private static field, so it is read with a null instance.
        Field template = macro.getClass().getDeclaredField("TEMPLATE_PATH");
        template.setAccessible(true);
        return helper.renderTemplate((String) template.get(null), velocityContext);
    }

    private String licensed(Class<? extends Macro> type, String populate, String... parameters) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Arguments are read as key and value pairs; an odd count would make parameters[i + 1] run
        // past the end of the array.
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        return licensed(host.component(type), populate, map, MacroUtils.defaultVelocityContext());
    }

    @Test
    void executeRendersTheNotLicensedNotice() throws Exception {
        // With no licence each of the eight macros must return only the notice, trimmed of
        // whitespace; the class name labels whichever assertion fails.
        for (Class<? extends Macro> type : List.of(CqlSearch.class, CqlSearchTable.class, CqlSearchCounter.class, CqlSearchCounterLink.class,
                CqlNavigation.class, CqlSummary.class, CqlSummaryReport.class, CqlQuickSearch.class)) {
            String html = host.component(type).execute(new HashMap<>(Map.of("cql", "type = page")), null, context(103));
            assertEquals("<div class=\"cql-not-licensed\">CQL Search Utilities is not licensed.</div>", html.trim(), type.getName());
        }
    }

    @Test
    void searchMacrosPostTheirCqlAndOptions() throws Exception {
        // Values put here ahead of time come back in the HTML: the macro name, the placeholder
        // text and the icon colour.
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("macroName", "cqlsearch");
        velocityContext.put("placeholderText", "Find a guide");
        velocityContext.put("cannedCql", "custom");
        velocityContext.put("iconColor", "green");
        String search = licensed(host.component(CqlSearch.class), null, Map.of("cql", "title ~ \"$$query$$\"",
                "defaultTerm", "guide", "searchType", "Start With", "noResultsMsg", "Nothing found"), velocityContext);
        assertTrue(search.contains("<form class=\"cql-form\" id=\"cql-form-m1\" method=\"post\" action=\"/rest/cql/1.0/search\""));
        assertTrue(search.contains("<input type=\"text\" name=\"query\" value=\"guide\" placeholder=\"Find a guide\">"));
        assertTrue(search.contains("name=\"originalCql\" value=\"title ~ &quot;$$query$$&quot;\""));
        // Start With is posted without its space, as StartWith, while originalCql keeps the
        // placeholder unexpanded and HTML-escaped.
        assertTrue(search.contains("name=\"searchType\" value=\"StartWith\""));
        assertTrue(search.contains("name=\"macroName\" value=\"cqlsearch\""));
        assertTrue(search.contains("name=\"id\" value=\"103\""));
        assertTrue(search.contains("style=\"color: green\""));
        assertTrue(search.contains("Nothing found"));

        // A four-name tableHeader matches the template's four columns, so it is used as given.
        String table = licensed(CqlSearchTable.class, "populateContextForTableMacro", "cql", "type = page", "tableHeader", "#,Name,Space,Date");
        assertTrue(table.contains("<th>#</th><th>Name</th><th>Space</th><th>Date</th>"));
        String counter = licensed(CqlSearchCounter.class, "populateContextForCounterMacro", "cql", "label = guide", "boardColor", "Red", "footerText", "guides");
        assertTrue(counter.contains("background-color: Red"));
        assertTrue(counter.contains("<span class=\"cql-footer\">guides</span>"));
        assertTrue(counter.contains("<input type=\"hidden\" name=\"query\""));
        assertTrue(counter.contains("name=\"macroName\" value=\"cqlsearchcounter\""));
        String counterLink = licensed(CqlSearchCounterLink.class, "populateContextForCounterLinkMacro", "cql", "label = guide", "displayLink", "false");
        assertTrue(counterLink.contains("data-display-link=\"false\""));
        assertTrue(counterLink.contains("name=\"macroName\" value=\"cqlsearchcounterlink\""));
    }

    @Test
    void tableHeaderFallsBackToTheTemplateWhenItsColumnsDiffer() throws Exception {
        // Two names do not match the four columns, so the template's own header s/n, title, space,
        // modified is kept.
        String table = licensed(CqlSearchTable.class, "populateContextForTableMacro", "cql", "type = page", "tableHeader", "No,Title");
        assertTrue(table.contains("<th>s/n</th><th>title</th><th>space</th><th>modified</th>"));
    }

    @Test
    void navigationAndSummariesBuildTheirCql() throws Exception {
        // orderBy goes after the parent placeholder, giving type = page and parent = $$parentid$$
        // order by title; the labels variant below orders by created, as the navigation assertion
        // shows when no orderBy is given.
        String navigation = licensed(CqlNavigation.class, "populateContextForNavigationMacro", "orderBy", "title", "previousText", "Back");
        assertTrue(navigation.contains("name=\"originalCql\" value=\"type = page and parent = $$parentid$$ order by title\""));
        assertTrue(navigation.contains("name=\"macroName\" value=\"cqlnavigation\""));
        assertTrue(navigation.contains(">Back</a>"));
        assertTrue(licensed(CqlNavigation.class, "populateContextForNavigationMacro", "navBy", "Labels", "labels", "guide,setup")
                .contains("value=\"type = page and label in (guide,setup) order by created\""));

        // With no parameters the summary searches pages and blog posts for the current week;
        // otherInfo is escaped, so >= becomes &gt;=.
        String summary = licensed(CqlSummary.class, "populateContextForSummaryMacro");
        assertTrue(summary.contains("name=\"originalCql\" value=\"type in (page, blogpost)\""));
        assertTrue(summary.contains("name=\"otherInfo\" value=\"lastmodified &gt;= startOfWeek() and lastmodified &lt;= endOfWeek()\""));
        assertTrue(summary.contains("<input type=\"hidden\" name=\"query\""));
        // An explicit period goes into otherInfo as written, while duration thisMonth becomes the
        // startOfMonth and endOfMonth range.
        String report = licensed(CqlSummaryReport.class, "populateContextForSummaryReportMacro",
                "period", "lastmodified >= 2026-01-01", "switchRowCol", "spaceRow");
        assertTrue(report.contains("name=\"otherInfo\" value=\"lastmodified &gt;= 2026-01-01\""));
        assertTrue(report.contains("data-switch-row-col=\"spaceRow\""));
        assertTrue(licensed(CqlSummaryReport.class, "populateContextForSummaryReportMacro", "duration", "thisMonth")
                .contains("value=\"lastmodified &gt;= startOfMonth() and lastmodified &lt;= endOfMonth()\""));
    }

    @Test
    void navigationRejectsCharactersOutsidePrintableAscii() throws Exception {
        // Préc holds a character outside printable ASCII, so the error is shown and the default
        // Previous label is used, while the valid On is kept.
        String navigation = licensed(CqlNavigation.class, "populateContextForNavigationMacro", "previousText", "Préc", "nextText", "On");
        assertTrue(navigation.contains("<div class=\"cql-error\">Input contains invalid character(s)</div>"));
        assertTrue(navigation.contains(">Previous</a>"));
        assertTrue(navigation.contains(">On</a>"));
        // A &amp; B is plain ASCII, so it raises no error even though it contains an entity.
        assertFalse(licensed(CqlNavigation.class, "populateContextForNavigationMacro", "nextText", "A &amp; B").contains("cql-error"));
    }

    @Test
    void quickSearchKeepsOneSidebarLinkPerSpace() throws Exception {
        CqlQuickSearch quickSearch = host.component(CqlQuickSearch.class);
        CqlQuickSearchManager records = host.component(CqlQuickSearchManager.class);
        SidebarLinkService sidebar = host.component(SidebarLinkService.class);
        ContentEntityManager store = host.component(ContentEntityManager.class);

        String tab = licensed(CqlQuickSearch.class, "populateContextForQuickSearchMacro");
        assertTrue(tab.contains("value=\"space.key = $$space.key$$ AND title ~ $$query$$\""));
        assertTrue(tab.contains("name=\"macroName\" value=\"cqltab\""));

        // No record: a link and a record are made.
        invoke(quickSearch, "createSpaceSideBarLinkIfNotFound", store.getById(104));
        assertTrue(sidebar.hasQuickLink("DOCS", 104));
        // The new record points at page 104, the page that made the link.
        assertEquals(104, records.getSpaceEntity("DOCS").getPageId());
        // Recorded page exists in this space with its link: no new link.
        invoke(quickSearch, "createSpaceSideBarLinkIfNotFound", store.getById(101));
        // The record's page 104 still exists in DOCS and still has its link, so page 101 gets
        // none.
        assertFalse(sidebar.hasQuickLink("DOCS", 101));
        // Recorded page gone.
        records.updateSpaceEntity(new CqlQuickSearchSpaceEntity("DOCS", 999));
        invoke(quickSearch, "createSpaceSideBarLinkIfNotFound", store.getById(101));
        assertTrue(sidebar.hasQuickLink("DOCS", 101));
        // Recorded page not in this space.
        records.updateSpaceEntity(new CqlQuickSearchSpaceEntity("DOCS", 200));
        // Page 200 belongs to TEAM, so a DOCS record that points at it is treated as invalid and
        // 102 takes over.
        invoke(quickSearch, "createSpaceSideBarLinkIfNotFound", store.getById(102));
        assertTrue(sidebar.hasQuickLink("DOCS", 102));
        assertEquals(102, records.getSpaceEntity("DOCS").getPageId());
        // Recorded page's link removed: this page gets one; a page that has one gets no second.
        records.updateSpaceEntity(new CqlQuickSearchSpaceEntity("DOCS", 103));
        invoke(quickSearch, "createSpaceSideBarLinkIfNotFound", store.getById(104));
        // Page 104 already has a link from the first step, so neither a second link nor a new
        // record is made.
        assertEquals(103, records.getSpaceEntity("DOCS").getPageId());
        invoke(quickSearch, "createSpaceSideBarLinkIfNotFound", store.getById(100));
        assertTrue(sidebar.hasQuickLink("DOCS", 100));
        assertEquals(100, records.getSpaceEntity("DOCS").getPageId());
        // Blog posts never make a link.
        invoke(quickSearch, "createSpaceSideBarLinkIfNotFound", store.getById(201));
        // Page 201 is a blog post in TEAM.
        assertFalse(sidebar.hasQuickLink("TEAM", 201));
    }
}
