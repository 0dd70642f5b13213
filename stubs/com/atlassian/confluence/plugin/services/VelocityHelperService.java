// Stand-in for the host's VelocityHelperService: hands on to Apache Velocity with the classpath loader.
package com.atlassian.confluence.plugin.services;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VelocityHelperService {
    private final VelocityEngine engine = new VelocityEngine();

    /**
     * Plain Velocity that reads templates from the classpath, without the host's global macro
     * library.
     */
    public VelocityHelperService() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public String getRenderedTemplate(String templateName, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), out);
        return out.toString();
    }
}
