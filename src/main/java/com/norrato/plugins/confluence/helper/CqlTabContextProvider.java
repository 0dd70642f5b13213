/*
 * Adds a fixed page title under ContentPageTitle to the web context it is given and returns that
 * same map; its init parameters are ignored.
 */
package com.norrato.plugins.confluence.helper;

import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CqlTabContextProvider implements ContextProvider {

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public Map<String, Object> getContextMap(@NotNull Map<String, Object> context) {
        context.put("ContentPageTitle", "Search in Space");

        return context;
    }
}
