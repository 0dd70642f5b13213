/*
 * Tests how CqlCommonHelper turns macro parameters into the Velocity context: it fills the
 * $$query$$ placeholder from defaultTerm in the form the search type asks for, fills in defaults,
 * records the page and macro ids, and rejects a missing CQL. Each test starts a new HostLauncher
 * loaded from stubs/content.json, and context builds the ConversionContext that
 * populateCommonContext reads the page and macro definition from. Smaller checks cover isLicensed
 * and the tab context provider.
 */
package com.norrato.plugins.confluence.helper;

import com.atlassian.confluence.HostLauncher;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CqlCommonHelperTest {
    private HostLauncher host;
    private CqlCommonHelper helper;

    @BeforeEach
    void setUp() throws Exception {
        host = new HostLauncher(Path.of("stubs/content.json"));
        helper = host.component(CqlCommonHelper.class);
    }

    private ConversionContext context(long pageId, String macroId) {
        ConversionContext context = new ConversionContext(new PageContext(host.component(ContentEntityManager.class).getById(pageId)));
        // A null macroId yields a MacroDefinition with no MacroId.
        context.setProperty("macroDefinition", new MacroDefinition(macroId == null ? null : new MacroId(macroId)));
        return context;
    }

    private Map<String, Object> populate(Map<String, String> parameters) throws MacroExecutionException {
        Map<String, Object> velocityContext = new HashMap<>();
        helper.populateCommonContext(parameters, velocityContext, context(101, "m1"));
        return velocityContext;
    }

    private String cqlQuery(String cql, String defaultTerm, String searchType) throws MacroExecutionException {
        return (String) populate(Map.of("cql", cql, "defaultTerm", defaultTerm, "searchType", searchType)).get("cqlQuery");
    }

    @Test
    void defaultTermFillsThePlaceholderBySearchType() throws Exception {
        assertEquals("title ~ \"foo bar\"", cqlQuery("title ~ $$query$$", "foo bar", "Exact Match"));
        assertEquals("title ~ \"foo* bar*\"", cqlQuery("title ~ $$query$$", "foo bar", "Start With"));
        assertEquals("title ~ \"/.*foo*.*/\"", cqlQuery("title ~ $$query$$", "'foo'", "Contains"));
        // When the placeholder already sits inside single quotes no double quotes are added, and
        // the apostrophe in it's is escaped with a backslash.
        assertEquals("title ~ 'it\\'s'", cqlQuery("title ~ '$$query$$'", "it's", "Exact Match"));
        // $self means the current page's title; page 101 is Installation Guide.
        assertEquals("title = \"Installation Guide\"", cqlQuery("title = $$query$$", "$self", "Exact Match"));
    }

    @Test
    void withoutDefaultTermThePlaceholderIsEmptyAndCqlIsKept() throws Exception {
        // The string false for hideInput comes back as hidden, searchType defaults to Exact Match,
        // and id is page 101 given as a string.
        Map<String, Object> velocityContext = populate(Map.of("cql", "title ~ $$query$$", "num", "25", "hideInput", "false"));
        assertEquals("title ~ ''", velocityContext.get("cqlQuery"));
        assertEquals("title ~ $$query$$", velocityContext.get("cql"));
        assertEquals("", velocityContext.get("defaultTerm"));
        assertEquals("25", velocityContext.get("num"));
        assertEquals("hidden", velocityContext.get("hideInput"));
        assertEquals("Exact Match", velocityContext.get("searchType"));
        assertEquals("101", velocityContext.get("id"));
        assertEquals("m1", velocityContext.get("macroId"));
        // With no default term each placeholder becomes '' whatever quotes surround it; the
        // double-quoted one turns into two single quotes as well.
        assertEquals("title ~ '' or text ~ ''", populate(Map.of("cql", "title ~ '$$query$$' or text ~ \"$$query$$\"")).get("cqlQuery"));
    }

    @Test
    void cqlIsRequiredUnlessTheMacroSaysOtherwise() throws Exception {
        Map<String, Object> velocityContext = new HashMap<>();
        // No page and a macro definition without an id: macroId falls back to edit and id becomes
        // a generated 10-character string.
        ConversionContext withoutPage = new ConversionContext(null);
        withoutPage.setProperty("macroDefinition", new MacroDefinition(null));
        helper.populateCommonContext(Map.of("cqlNotRequired", "true"), velocityContext, withoutPage);
        assertFalse(velocityContext.containsKey("cql"));
        assertEquals("edit", velocityContext.get("macroId"));
        assertEquals(10, ((String) velocityContext.get("id")).length());
        // Reuses the same context map; $self has no page title to use here, so the placeholder
        // becomes "".
        helper.populateCommonContext(Map.of("cql", "title = $$query$$", "defaultTerm", "$self"), velocityContext, withoutPage);
        assertEquals("title = \"\"", velocityContext.get("cqlQuery"));

        // cqlNotRequired set to false still requires cql, and an empty cql is rejected the same
        // way as a missing one.
        assertThrows(MacroExecutionException.class, () -> populate(Map.of("cqlNotRequired", "false")));
        assertThrows(MacroExecutionException.class, () -> populate(Map.of("cql", "")));
    }

    @Test
    void isLicensedRefusesUnderTheLicenceServer() {
        assertFalse(helper.isLicensed());
    }

    @Test
    void tabContextProviderAddsTheTitleToTheGivenMap() {
        Map<String, Object> context = new HashMap<>();
        // The provider fills the map it is given and returns that same map, which the tab template
        // then renders with the title.
        assertSame(context, new CqlTabContextProvider().getContextMap(context));
        assertEquals("Search in Space", context.get("ContentPageTitle"));
        assertTrue(host.component(VelocityHelperService.class)
                .getRenderedTemplate("templates/cql-tab-panel.vm", context).contains("Search in Space"));
    }
}
