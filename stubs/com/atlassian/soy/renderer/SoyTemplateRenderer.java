// Stand-in for the host's SoyTemplateRenderer: hands on to Closure Templates (Tofu), compiling once per
// module key the .soy files of the web resource that it names in atlassian-plugin.xml.
package com.atlassian.soy.renderer;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoyTemplateRenderer {
    private final Map<String, SoyTofu> compiled = new ConcurrentHashMap<>();

    public String render(String moduleKey, String templateName, Map<String, Object> data) {
        return compiled.computeIfAbsent(moduleKey, this::compile).newRenderer(templateName).setData(data).render();
    }

    private SoyTofu compile(String moduleKey) {
        // Takes the web resource key after ':' and ignores the plugin key, searching only this
        // classpath's atlassian-plugin.xml, where the host resolves the named plugin.
        String webResourceKey = moduleKey.substring(moduleKey.indexOf(':') + 1);
        SoyFileSet.Builder files = SoyFileSet.builder();
        try {
            ClassLoader loader = getClass().getClassLoader();
            NodeList webResources = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(loader.getResourceAsStream("atlassian-plugin.xml")).getElementsByTagName("web-resource");
            for (int i = 0; i < webResources.getLength(); i++) {
                Element webResource = (Element) webResources.item(i);
                NodeList resources = webResource.getElementsByTagName("resource");
                for (int j = 0; webResource.getAttribute("key").equals(webResourceKey) && j < resources.getLength(); j++) {
                    String location = ((Element) resources.item(j)).getAttribute("location");
                    if (location.endsWith(".soy")) {
                        files.add(loader.getResource(location));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the web resource " + moduleKey, e);
        }
        return files.build().compileToTofu();
    }
}
