// Stand-in for the host (Confluence) itself: loads content from a JSON file, creates the plugin's classes
// as the host's Spring would, joins them to the stand-in services by atlassian-plugin.xml and serves
// them over HTTP with Jetty and Jersey on 127.0.0.1 (port from the setting port, default 8090).
package com.atlassian.confluence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.ExcerptHelper;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.spring.container.ContainerManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrato.plugins.confluence.rest.CqlQuickSearchSpaceEntity;
import com.norrato.plugins.confluence.upgradetask.BandanaUpgradeTask;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HostLauncher {
    private static final Logger logger = LoggerFactory.getLogger(HostLauncher.class);
    private static final Pattern MACRO = Pattern.compile(
            "(?s)<ac:structured-macro ac:name=\"([^\"]+)\"(?: ac:macro-id=\"([^\"]*)\")?[^>]*>(.*?)</ac:structured-macro>");
    private static final Pattern PARAMETER = Pattern.compile("(?s)<ac:parameter ac:name=\"([^\"]+)\">(.*?)</ac:parameter>");

    private final Map<Class<?>, Object> components = new HashMap<>();

    public HostLauncher(Path content) throws Exception {
        components.put(ContextPathHolder.class, new ContextPathHolder(""));
        ContainerManager.registerComponent("excerptHelper", component(ExcerptHelper.class));
        load(Files.readString(content));
    }

    public static void main(String[] args) throws Exception {
        HostLauncher host = new HostLauncher(Path.of(args.length > 0 ? args[0] : "stubs/content.json"));
        host.start(Integer.parseInt(System.getProperty("port", "8090"))).join();
    }

    /**
     * The component of a type: created once with its public constructor, whose parameters are
     * components too, as the host's Spring wires them.
     */
    @SuppressWarnings("unchecked")
    public <T> T component(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            try {
                Constructor<?> constructor = type.getConstructors()[0];
                Object[] parameters = new Object[constructor.getParameterCount()];
                for (int i = 0; i < parameters.length; i++) {
                    parameters[i] = component(constructor.getParameterTypes()[i]);
                }
                component = constructor.newInstance(parameters);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
            components.put(type, component);
        }
        return (T) component;
    }

    /**
     * Loads spaces, users, content (parents and containers before what they hold) and legacy
     * Bandana values.
     */
    private void load(String json) throws Exception {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        ContentEntityManager store = component(ContentEntityManager.class);
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (JsonElement space : root.getAsJsonArray("spaces")) {
            store.addSpace(new Space(text(space, "key"), text(space, "name")));
        }
        for (JsonElement user : root.getAsJsonArray("users")) {
            store.addUser(new ConfluenceUser(text(user, "key"), text(user, "name"), text(user, "fullName")));
        }
        for (JsonElement element : root.getAsJsonArray("content")) {
            JsonObject item = element.getAsJsonObject();
            String type = text(item, "type");
            ContentEntityObject content;
            if (type.equals("comment") || type.equals("attachment")) {
                AbstractPage container = (AbstractPage) store.getById(item.get("container").getAsLong());
                content = type.equals("comment") ? new Comment(container) : new Attachment(container);
            } else {
                AbstractPage page = type.equals("page") ? new Page() : new BlogPost();
                page.setSpace(store.getSpace(text(item, "space")));
                if (item.has("parent")) {
                    ((Page) page).setParent((Page) store.getById(item.get("parent").getAsLong()));
                }
                content = page;
            }
            content.setId(item.get("id").getAsLong());
            content.setTitle(text(item, "title"));
            content.setBodyAsString(text(item, "body"));
            content.setCreator(store.getUser(text(item, "creator")));
            content.setLastModifier(store.getUser(text(item, "lastModifier")));
            content.setCreationDate(dates.parse(text(item, "created")));
            content.setLastModificationDate(dates.parse(text(item, "modified")));
            if (item.has("labels")) {
                item.getAsJsonArray("labels").forEach(label -> content.getLabels().add(label.getAsString()));
            }
            if (item.has("versions")) {
                for (JsonElement version : item.getAsJsonArray("versions")) {
                    Set<ConfluenceUser> contributors = new LinkedHashSet<>();
                    version.getAsJsonObject().getAsJsonArray("contributors").forEach(key -> contributors.add(store.getUser(key.getAsString())));
                    content.getVersionHistory().add(new VersionHistorySummary(dates.parse(text(version, "date")), contributors));
                }
            }
            if (item.has("restrictions")) {
                for (Map.Entry<String, JsonElement> restriction : item.getAsJsonObject("restrictions").entrySet()) {
                    Set<String> userKeys = new LinkedHashSet<>();
                    restriction.getValue().getAsJsonArray().forEach(key -> userKeys.add(key.getAsString()));
                    component(PermissionManager.class).restrict(content, Permission.valueOf(restriction.getKey().toUpperCase()), userKeys);
                }
            }
            store.add(content);
        }
        if (root.has("bandana")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("bandana").entrySet()) {
                component(BandanaManager.class).setValue(new ConfluenceBandanaContext("cqlTab"), entry.getKey(),
                        new Gson().fromJson(entry.getValue(), CqlQuickSearchSpaceEntity.class));
            }
        }
    }

    private static String text(JsonElement object, String name) {
        JsonElement value = object.getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Creates the plugin's modules from atlassian-plugin.xml, runs the upgrade task and serves them.
     */
    @SuppressWarnings("unchecked")
    public Server start(int port) throws Exception {
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml"));
        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : elements(descriptor, "entity")) {
            entities.add(Class.forName(entity.getTextContent().trim()));
        }
        component(ActiveObjects.class).migrate(entities.toArray(new Class[0]));
        // The upgrade task runs on every start here, whereas the host runs a plugin upgrade task
        // only once, when its build number is newer than the one it has stored.
        logger.info("Upgrade task returned " + component(BandanaUpgradeTask.class).doUpgrade());

        Map<String, Macro> macros = new HashMap<>();
        for (Element macro : elements(descriptor, "xhtml-macro")) {
            macros.put(macro.getAttribute("name"), (Macro) component(Class.forName(macro.getAttribute("class"))));
        }
        // Only the first web-panel, rest and servlet module of the descriptor is used, whereas the
        // host registers each module that the descriptor declares.
        Element panel = elements(descriptor, "web-panel").get(0);
        ContextProvider contextProvider = (ContextProvider) component(Class.forName(
                ((Element) panel.getElementsByTagName("context-provider").item(0)).getAttribute("class")));
        String panelView = ((Element) panel.getElementsByTagName("resource").item(0)).getAttribute("location");

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        Element rest = elements(descriptor, "rest").get(0);
        // Only the class named CqlSearchRestResource is registered, whereas the host scans the
        // whole declared package for REST resources.
        ResourceConfig resources = new ResourceConfig().register(component(Class.forName(
                rest.getElementsByTagName("package").item(0).getTextContent().trim() + ".CqlSearchRestResource")));
        context.addServlet(new ServletHolder(new ServletContainer(resources)),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        Element servlet = elements(descriptor, "servlet").get(0);
        context.addServlet(new ServletHolder((HttpServlet) component(Class.forName(servlet.getAttribute("class")))),
                "/plugins/servlet" + servlet.getElementsByTagName("url-pattern").item(0).getTextContent().trim());
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // A page is served by its id alone, with no check of view permission or
                // restrictions, unlike the host, which refuses content that the current user may
                // not view.
                ContentEntityObject page = component(ContentEntityManager.class).getById(Long.parseLong(request.getParameter("pageId")));
                if (page == null) {
                    response.sendError(404);
                    return;
                }
                String panelHtml = component(VelocityHelperService.class).getRenderedTemplate(panelView,
                        contextProvider.getContextMap(new HashMap<>()));
                response.setContentType("text/html;charset=UTF-8");
                response.getWriter().write("<html><body>" + panelHtml + "<h1>" + page.getTitle() + "</h1>"
                        + renderMacros(page, macros) + "</body></html>");
            }
        }), "/pages/viewpage.action");
        context.addFilter(new FilterHolder((request, response, chain) -> {
            String authorization = ((HttpServletRequest) request).getHeader("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                // Only the user name is taken from the Basic header and the password is ignored,
                // unlike the host, which checks it and refuses wrong credentials; a request
                // without such a header runs with no user set.
                String name = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
                AuthenticatedUserThreadLocal.set(component(ContentEntityManager.class).getUserByName(name));
            }
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        logger.info("Serving on http://127.0.0.1:" + port);
        return server;
    }

    private static List<Element> elements(Document document, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /**
     * The body with each of the plugin's macros replaced by its execute output.
     */
    private static String renderMacros(ContentEntityObject page, Map<String, Macro> macros) {
        Matcher matcher = MACRO.matcher(page.getBodyAsString());
        StringBuilder html = new StringBuilder();
        while (matcher.find()) {
            // A macro that the plugin does not declare is left in the page as its raw storage
            // markup, unlike the host, which renders every macro or shows an error in its place.
            Macro macro = macros.get(matcher.group(1));
            String output = matcher.group();
            if (macro != null) {
                Map<String, String> parameters = new HashMap<>();
                Matcher parameter = PARAMETER.matcher(matcher.group(3));
                while (parameter.find()) {
                    parameters.put(parameter.group(1), StringEscapeUtils.unescapeXml(parameter.group(2)));
                }
                ConversionContext context = new ConversionContext(page.toPageContext());
                context.setProperty("macroDefinition", new MacroDefinition(matcher.group(2) == null ? null : new MacroId(matcher.group(2))));
                try {
                    output = macro.execute(parameters, null, context);
                } catch (MacroExecutionException e) {
                    output = "<div class=\"error\">" + e.getMessage() + "</div>";
                }
            }
            matcher.appendReplacement(html, Matcher.quoteReplacement(output));
        }
        return matcher.appendTail(html).toString();
    }
}
