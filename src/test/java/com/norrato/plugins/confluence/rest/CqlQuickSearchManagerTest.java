/*
 * Checks that CqlQuickSearchManager keeps one page record per space key as JSON in the cqlTab
 * plugin settings, and how older values held in Bandana under the same context are brought across,
 * either lazily on read or by BandanaUpgradeTask.
 */
package com.norrato.plugins.confluence.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.HostLauncher;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.norrato.plugins.confluence.upgradetask.BandanaUpgradeTask;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CqlQuickSearchManagerTest {
    private HostLauncher host;
    private CqlQuickSearchManager manager;
    private PluginSettings settings;

    @BeforeEach
    void setUp() throws Exception {
        host = new HostLauncher(Path.of("stubs/content.json"));
        manager = host.component(CqlQuickSearchManager.class);
        // The raw settings store, so tests can see the exact JSON strings the manager writes.
        settings = host.component(PluginSettingsFactory.class).createSettingsForKey("cqlTab");
    }

    @Test
    void storesAndReadsBackAnEntity() {
        manager.updateSpaceEntity(new CqlQuickSearchSpaceEntity("DOCS", 104));
        CqlQuickSearchSpaceEntity entity = manager.getSpaceEntity("DOCS");
        assertEquals("DOCS", entity.getSpaceId());
        assertEquals(104, entity.getPageId());
        // A space with no record gives null, not an empty entity.
        assertNull(manager.getSpaceEntity("NONE"));
    }

    @Test
    void legacyBandanaValueIsMigratedToPluginSettings() {
        // TEAM exists only in Bandana at first; the read returns it and writes its JSON into the
        // settings.
        assertNull(settings.get("TEAM"));
        assertEquals(200, manager.getSpaceEntity("TEAM").getPageId());
        assertEquals("{\"spaceId\":\"TEAM\",\"pageId\":200}", settings.get("TEAM"));
    }

    @Test
    void upgradeCopiesKeepsAndRemovesEntries() throws Exception {
        // DOCS has 101 in Bandana but 104 in the settings, and GONE points at page 999, which does
        // not exist.
        host.component(BandanaManager.class).setValue(new ConfluenceBandanaContext("cqlTab"), "DOCS", new CqlQuickSearchSpaceEntity("DOCS", 101));
        settings.put("DOCS", "{\"spaceId\":\"DOCS\",\"pageId\":104}");
        settings.put("GONE", "{\"spaceId\":\"GONE\",\"pageId\":999}");

        // The upgrade returns an empty collection; TEAM gets copied, DOCS keeps its settings value
        // over the Bandana one, and GONE is removed.
        assertTrue(host.component(BandanaUpgradeTask.class).doUpgrade().isEmpty());

        assertEquals("{\"spaceId\":\"TEAM\",\"pageId\":200}", settings.get("TEAM"));
        assertEquals(104, manager.getSpaceEntity("DOCS").getPageId());
        assertNull(settings.get("GONE"));
    }
}
