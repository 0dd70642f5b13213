/*
 * Keeps one quick-search entity per space in SAL plugin settings, stored as a string under the
 * space id, and falls back to the older Bandana store for spaces not yet moved. getSpaceEntity
 * prefers the settings string and parses it with Gson. When only a Bandana object exists, it
 * returns that object and calls updateSpaceEntity to copy it into settings. Both stores use the
 * name cqlTab, which BandanaUpgradeTask also uses.
 */
package com.norrato.plugins.confluence.rest;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Named("CqlQuickSearchManager")
public class CqlQuickSearchManager {
    private final Logger logger = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlQuickSearchManager");
    private final BandanaManager bandanaManager;
    /**
     * Uses the same cqlTab name as the plugin settings namespace, so both stores are looked up
     * with the same space id.
     */
    private final BandanaContext bandanaContext = new ConfluenceBandanaContext("cqlTab");
    private final PluginSettingsFactory settingsFactory;

    @Inject
    public CqlQuickSearchManager(@ComponentImport BandanaManager bandanaManager,
                                 @ComponentImport PluginSettingsFactory settingsFactory) {
        this.bandanaManager = bandanaManager;
        this.settingsFactory = settingsFactory;
    }

    public void updateSpaceEntity(final CqlQuickSearchSpaceEntity cqlQuickSearchSpaceEntity) {
        logger.debug("calling updateSpaceEntity()... ");
        PluginSettings pluginSettings = settingsFactory.createSettingsForKey("cqlTab");
        // Stores the entity's toString output, not the object. getSpaceEntity later parses this
        // string with Gson, so toString must produce JSON that Gson can map back onto
        // CqlQuickSearchSpaceEntity.
        pluginSettings.put(cqlQuickSearchSpaceEntity.getSpaceId(), cqlQuickSearchSpaceEntity.toString());
    }

    public CqlQuickSearchSpaceEntity getSpaceEntity(String spaceId) {
        logger.debug("calling getSpaceEntity() with id = [" + spaceId + "]");

        CqlQuickSearchSpaceEntity cqlQuickSearchSpaceEntity = null;
        Object value = bandanaManager.getValue(bandanaContext, spaceId);
        PluginSettings settings = settingsFactory.createSettingsForKey("cqlTab");
        Object o = settings.get(spaceId);
        logger.debug("Space [" + spaceId + "] settings [" + o + "]");
        try {
            // A string in settings wins over any Bandana value, so once a space has been migrated
            // its Bandana copy is no longer read back.
            if (o instanceof String) {
                cqlQuickSearchSpaceEntity = new Gson().fromJson((String) o, CqlQuickSearchSpaceEntity.class);
            } else if (value instanceof CqlQuickSearchSpaceEntity) {
                // legacy Bandana value: migrate it to plugin settings
                logger.debug("Object is instanceOf CqlQuickSearchSpaceEntity. Successfully converting CqlQuickSearchSpaceEntity");
                cqlQuickSearchSpaceEntity = (CqlQuickSearchSpaceEntity) value;
                // Writing the legacy value back makes later calls take the string branch. If this
                // write throws, the catch only logs it, and the entity that was already cast is
                // still returned.
                updateSpaceEntity(cqlQuickSearchSpaceEntity);
            } else {
                logger.debug("Failed converting CqlQuickSearchSpaceEntity");
            }

        } catch (Exception e) {
            // If Gson fails to parse, the result stays null, so callers get null both for a
            // missing entry and for a malformed one.
            logger.error("Error converting CqlQuickSearchSpaceEntity", e);
        }
        return cqlQuickSearchSpaceEntity;
    }

}
