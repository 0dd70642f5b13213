/*
 * Runs as a SAL plugin upgrade task that copies each per-space entry from the Bandana context
 * cqlTab into the plugin settings namespace of the same name. For every Bandana key, doUpgrade
 * checks through SpaceService that the space still resolves. If it does not, the task drops any
 * settings entry for that key. If the space exists and has no settings entry yet, the task stores
 * the Bandana value's toString. Existing settings entries are left as they are, which gives
 * CqlQuickSearchManager its string form to parse.
 */
package com.norrato.plugins.confluence.upgradetask;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.service.SpaceService;
import com.atlassian.confluence.content.service.space.KeySpaceLocator;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
public class BandanaUpgradeTask implements PluginUpgradeTask {
    private static final Logger logger = LoggerFactory.getLogger("com.norrato.plugins.cql.upgradetask.BandanaUpgradeTask");
    private final BandanaManager bandanaManager;
    private final PluginSettings pluginSettings;
    private final SpaceService spaceService;

    @Inject
    public BandanaUpgradeTask(@ComponentImport BandanaManager bandanaManager,
                              @ComponentImport @NotNull PluginSettingsFactory factory,
                              @ComponentImport SpaceService spaceService) {
        logger.debug("BandanaUpgradeTask constructed");
        this.bandanaManager = bandanaManager;
        // The settings object is bound once, at construction, to the cqlTab namespace that
        // CqlQuickSearchManager also reads and writes.
        this.pluginSettings = factory.createSettingsForKey("cqlTab");
        this.spaceService = spaceService;
    }

    @Override
    public int getBuildNumber() {
        // The upgrade framework runs doUpgrade when this number is higher than the build it last
        // recorded for the plugin key below, so raising it would schedule the task again.
        return 1;
    }

    @NotNull
    @Override
    public String getShortDescription() {
        return "Migrates CqlQuickSearchSpaceEntity from Bandana to PluginSettingsFactory";
    }

    @Nullable
    @Override
    public Collection<Message> doUpgrade() {
        logger.debug("Migrating CqlQuickSearchSpaceEntity from Bandana to PluginSettingsFactory");
        ConfluenceBandanaContext context = new ConfluenceBandanaContext("cqlTab");
        Iterable<String> spaceKeys = bandanaManager.getKeys(context);
        // The cast assumes the keys come back as a Collection, because a plain Iterable has no
        // size to log.
        logger.debug("Space count ["+ ((Collection<String>)spaceKeys).size() +"]");
        spaceKeys.forEach(spaceKey -> {
            logger.debug("Space key ["+spaceKey+"]");
            Object o = pluginSettings.get(spaceKey);

            KeySpaceLocator keySpaceLocator = spaceService.getKeySpaceLocator(spaceKey);
            // When a key's space no longer resolves, any settings entry for it is removed so
            // settings do not keep data for deleted spaces. The Bandana entry itself is not
            // touched.
            if(keySpaceLocator.getSpace() == null) {
                logger.debug("Space ["+spaceKey+"] not found");
                if(o != null) {
                    pluginSettings.remove(spaceKey);
                    logger.debug("Removed CqlQuickSearchSpaceEntity in PluginSettingsFactory for space ["+spaceKey+"]");
                }
            } else if (o == null) {
                logger.debug("CqlQuickSearchSpaceEntity does not exists in PluginSettingsFactory for space ["+spaceKey+"]");
                logger.debug("Get value from Bandana");
                Object value = bandanaManager.getValue(context, spaceKey);
                logger.debug(value.toString());
                pluginSettings.put(spaceKey, value.toString()); // putting string !!!
                logger.debug("Saved CqlQuickSearchSpaceEntity in PluginSettingsFactory");
            } else {
                logger.debug("CqlQuickSearchSpaceEntity already exists in PluginSettingsFactory for space ["+spaceKey+"]");
                logger.debug(o.toString());
            }
        });
        // An empty list reports that the upgrade produced no messages.
        return List.of();
    }

    @NotNull
    @Override
    public String getPluginKey() {
        // This must equal the plugin's own key, since the framework links this task's build number
        // to that key.
        return "com.norrato.plugins.confluence.cqlSearchUtilities";
    }

}
