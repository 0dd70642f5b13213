// Stand-in for the host's MacroUtils.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.util.HtmlUtil;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /**
     * A new mutable map that carries htmlUtil for the templates.
     */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("htmlUtil", HtmlUtil.class);
        return context;
    }
}
