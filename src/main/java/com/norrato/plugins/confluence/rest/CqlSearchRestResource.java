/*
 * Serves JSON endpoints for three jobs: keeping per-user saved CQL filters, moving pages found by
 * CQL from under one parent to another, and running CQL for several macros. A search request fills
 * tokens in the CQL template from the current content, then inserts the escaped query. It runs the
 * CQL through CQLSearchService in pages of 200, merges every page in combineSearchResults, and
 * shapes the result by macro name into lists, tables, counts, navigation links or contributor
 * summaries. The bulk move runs CQL limited to descendants of the old parent. It then either
 * returns a tree preview or moves each allowed page and returns a tree of the skipped ones.
 * Instance fields hold only injected services, the context path and formatters, so each request
 * works on locals and the thread-local user.
 */
package com.norrato.plugins.confluence.rest;

import com.norrato.plugins.confluence.ao.FilterService;
import com.norrato.plugins.confluence.ao.entity.CqlFilter;
import com.norrato.plugins.confluence.helper.CqlCommonHelper;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.api.service.exceptions.PermissionException;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroInstance;
import com.atlassian.confluence.plugins.pageproperties.api.model.PageProperty;
import com.atlassian.confluence.plugins.pageproperties.api.service.PagePropertiesService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.ExcerptHelper;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint paths are relative to the plugin's REST base. Most failures still answer with status
 * 200 and a JSON body whose "error" property holds a readable message, so clients must check that
 * property rather than the status.
 */
@Path("/")
@Named("CqlSearchRestResource")
public class CqlSearchRestResource {
    private final static Logger logger = LoggerFactory.getLogger("com.norrato.plugins.cql.CqlSearchRestResource");
    /**
     * The quoted forms are used only to detect whether the template already quotes the query.
     * Replacement always targets the bare $$query$$ text, so the template's own quotes stay around
     * the inserted value.
     */
    private final static String singleQuotedQueryPlaceholder = "'$$query$$'";
    private final static String doubleQuotedQueryPlaceholder = "\"$$query$$\"";
    private final static String queryPlaceholder = "$$query$$";
    /**
     * A template that uses this form is rewritten to $$query$$ and forces the StartWith search
     * type, whatever type the request sent.
     */
    private final static String startWithQueryPlaceholder = "$$query*$$";
    /**
     * These tokens are filled by buildReplaceTokens from the content whose id comes with the
     * search request. Title, space title and both dates are inserted already double-quoted, while
     * id, parent id and space key are inserted bare.
     */
    private final static String idPlaceholder = "$$id$$";
    private final static String parentIdPlaceholder = "$$parentid$$";
    private final static String titlePlaceholder = "$$title$$";
    private final static String createdPlaceholder = "$$created$$";
    private final static String lastModifiedPlaceholder = "$$lastmodified$$";
    private final static String spaceKeyPlaceholder = "$$space.key$$";
    private final static String spaceTitlePlaceholder = "$$space.title$$";
    /**
     * Besides any integer, the "num" form value may be this word, compared case-insensitively.
     */
    private final static String allOption = "All";
    /**
     * Every user-facing error message goes under this JSON property, in search, bulk move and the
     * summary macros alike.
     */
    private final static String errorKey = "error";
    /**
     * Prefix added to each relative URL path (content, attachment download, navigation links) so
     * links work when the application runs under a context path.
     */
    private final String contextPath;
    private final static String startWithType = "StartWith";
    private final static String containsType = "Contains";
    private final static String creatorKey = "creator";
    private final static String modifierKey = "modifier";
    /**
     * These names are matched against the macro name sent by the client. queryCqlSearchService
     * switches on them to choose the response shape, so a new macro needs a case there.
     */
    private final static String cqlSearchMacro = "cqlsearch";
    private final static String cqlSearchTableMacro = "cqlsearchtable";
    private final static String cqlSearchCounterMacro = "cqlsearchcounter";
    private final static String cqlSearchCounterLinkMacro = "cqlsearchcounterlink";
    private final static String cqlNavigationMacro = "cqlnavigation";
    private final static String cqlSummaryMacro = "cqlsummary";
    private final static String cqlSummaryReportMacro = "cqlsummaryreport";
    private final static String cqlTabMacro = "cqltab";
    /**
     * Both formatters use the server's default time zone. The first formats result dates shown to
     * users. The second formats the $$created$$ and $$lastmodified$$ token values so they can be
     * used inside CQL.
     */
    private final DateTimeFormatter displayDateFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy").withZone(ZoneId.systemDefault());
    private final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final ExcerptHelper excerptHelper;
    private final UserAccessor userAccessor;
    private final CQLSearchService searchService;
    private final CqlCommonHelper cqlCommonHelper;
    private final PagePropertiesService pagePropertiesService;
    private final XhtmlContent xhtmlContent;
    private final PageManager pageManager;
    private final ContentService contentService;
    private final FilterService filterService;
    private final PermissionManager permissionManager;

    @Inject
    public CqlSearchRestResource(@ComponentImport CQLSearchService searchService,
            @ComponentImport @NotNull ContextPathHolder contextHolder, @ComponentImport UserAccessor userAccessor,
            @ComponentImport PagePropertiesService pagePropertiesService, @ComponentImport XhtmlContent xhtmlContent,
            @ComponentImport PageManager pageManager, @ComponentImport ContentService contentService,
            CqlCommonHelper cqlCommonHelper, FilterService filterService, @ComponentImport PermissionManager permissionManager) {
        logger.debug("CqlSearchRestResource initialised....");
        this.searchService = searchService;
        // The excerpt helper is fetched by bean name from the container at construction time
        // rather than injected like the other services.
        this.excerptHelper = (ExcerptHelper) ContainerManager.getComponent("excerptHelper");
        // The context path is read once here and reused for every URL built by this instance.
        this.contextPath = contextHolder.getContextPath();
        this.userAccessor = userAccessor;
        this.pagePropertiesService = pagePropertiesService;
        this.xhtmlContent = xhtmlContent;
        this.cqlCommonHelper = cqlCommonHelper;
        this.pageManager = pageManager;
        this.filterService = filterService;
        this.contentService = contentService;
        this.permissionManager = permissionManager;
    }

    @GET
    @Path("/getFilters/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFilter(@PathParam("id") int filterId) {
        logger.debug("calling getFilter with id = [" + filterId + "]");

        JsonObject jsonRootObj = new JsonObject();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            String userKey = user.getKey().toString();
            logger.debug("UserKey: " + userKey);
            CqlFilter[] filters = filterService.getFiltersByIdAndUserKey(userKey, filterId);
            if (filters.length == 0) {
                logger.debug("Unable to find filter");
                return Response.serverError().entity("Unable to find filter").build();
            }
            logger.debug("Found filter ] = [" + filters[0].getID());
            CqlFilter filter = filters[0];
            jsonRootObj.addProperty("id", filter.getID());
            jsonRootObj.addProperty("name", filter.getName());
            jsonRootObj.addProperty("cql", filter.getCql());

        } else {
            logger.error("No authenticated user found.");
        }

        return Response.ok(jsonRootObj.toString()).build();
    }

    @DELETE
    @Path("/getFilters/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteFilter(@PathParam("id") int filterId) {
        logger.debug("calling deleteFilter with id = [" + filterId + "]");

        JsonObject jsonRootObj = new JsonObject();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            String userKey = user.getKey().toString();
            logger.debug("UserKey: " + userKey);
            CqlFilter filter = filterService.deleteFilter(userKey, filterId);
            if (filter == null) {
                return Response.serverError().entity("Unable to delete filter").build();
            }
            jsonRootObj.addProperty("id", filter.getID());
            jsonRootObj.addProperty("name", filter.getName());
            jsonRootObj.addProperty("cql", filter.getCql());

        } else {
            logger.error("No authenticated user found.");
        }

        return Response.ok(jsonRootObj.toString()).build();
    }

    @GET
    @Path("/getFilters")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFilters() {
        logger.debug("calling getFilters...");
        JsonObject jsonRootObj = new JsonObject();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            String userKey = user.getKey().toString();
            logger.debug("UserKey: " + userKey);
            CqlFilter[] filters = filterService.getFiltersByUserKey(userKey);

            JsonArray jsonData = new JsonArray();

            for (int i = 0; i < filters.length; i++) {
                JsonObject jsonObj = new JsonObject();
                CqlFilter filter = filters[i];
                jsonObj.addProperty("id", filter.getID());
                jsonObj.addProperty("name", filter.getName());
                jsonObj.addProperty("cql", filter.getCql());
                jsonData.add(jsonObj);
            }
            jsonRootObj.add("data", jsonData);

        } else {
            logger.error("No authenticated user found.");
        }

        return Response.ok(jsonRootObj.toString()).build();
    }

    @POST
    @Path("/saveFilter")
    @ReadOnlyAccessAllowed
    @AnonymousAllowed
    public Response saveFilter(@FormParam("id") String id, @FormParam("name") String name, @FormParam("cql") String cql) {
        logger.debug("calling saveFilter: ");
        logger.debug("    id = [" + id + "]");
        logger.debug("    name = [" + name + "]");
        logger.debug("    cql = [" + cql + "]");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        JsonObject json = new JsonObject();
        if (user != null) {
            String userKey = user.getKey().toString();
            logger.debug("UserKey: " + userKey);
            if (id.isEmpty()) {
                id = filterService.createFilter(userKey, name, cql);
            } else {
                long filterId = Long.parseLong(id);
                filterService.updateFilter(filterId, userKey, name, cql);
            }
        } else {
            logger.error("No authenticated user found.");
        }
        json.addProperty("id", id);
        return Response.ok(json.toString()).build();
    }

    @POST
    @Path("/bulkMovePages")
    @AnonymousAllowed
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response bulkMovePages(@FormParam("bulkMoveOptions") String bulkMoveOptions, @FormParam("cqlToValidate") @NotNull String cqlToValidate, @FormParam("isValidate") String isValidate) {
        logger.debug("calling bulkMovePages with bulkMoveOptions = [" + bulkMoveOptions + "] cqlToValidate= [" + cqlToValidate + "] isValidate = [" + isValidate + "]");

        JsonObject json = JsonParser.parseString(bulkMoveOptions).getAsJsonObject();

        long parentId = json.get("oldParent").getAsLong();
        String newSpace = json.get("newSpace").getAsString();
        long childParentId = json.get("newParent").getAsLong();
        String excludePages = json.get("excludePages").getAsString();

        logger.debug("    oldParent = [" + parentId + "]");
        logger.debug("    newSpace = [" + newSpace + "]");
        logger.debug("    newParent = [" + childParentId + "]");
        logger.debug("    excludePages = [" + excludePages + "]");

        JsonObject jsonObject = new JsonObject();
        StringBuilder cqlBuilder = new StringBuilder();

        // The base CQL limits matches to pages below the old parent. For example, with oldParent
        // 100 and cqlToValidate "label = x" the query is "ancestor = 100 AND type = page AND label
        // = x". With an empty cqlToValidate it becomes "ancestor = 100 AND type = page order by
        // lastmodified desc".
        cqlBuilder.append("ancestor = ").append(parentId).append(" AND type = page");

        if (!cqlToValidate.isEmpty()) {
            cqlBuilder.append(" AND ").append(cqlToValidate);
        } else {
            cqlBuilder.append(" order by lastmodified desc");
        }
        String cql = cqlBuilder.toString();

        Page parent = pageManager.getPage(parentId);
        Page childParent = pageManager.getPage(childParentId);

        // Both pages must exist before searching. A missing old or new parent gives the same error
        // message, which names the new parent id.
        if (parent == null || childParent == null) {
            jsonObject.addProperty(errorKey, "Unable to find parent page [" + childParentId + "]");
            return Response.ok(jsonObject.toString()).build();
        }
        try {
            int start = 0;
            int limit = 200;
            logger.debug("Bulk move executing CQL - [" + cql + "]");
            // Only the first page of results is fetched here to decide whether anything matched.
            // combineSearchResults then fetches the remaining pages in steps of 200.
            PageResponse<Content> searchResults = searchService.searchContent(cql, new SimplePageRequest(start, limit),
                    Expansion.combine());
            if (searchResults.size() > 0) {
                List<Content> finalResults = combineSearchResults(cql, start, limit, searchResults);

                jsonObject.addProperty("isValidate", isValidate);
                // Boolean.parseBoolean accepts only "true", ignoring case. Any other value,
                // including null, takes the path that really moves pages.
                if (Boolean.parseBoolean(isValidate)) {
                    //Do not move any pages. Only rebuild the trees based on the CQL results to highlight pages that will be skipped.   
                    JsonArray results = buildPageTree(finalResults, parent);
                    jsonObject.add("results", results);
                    jsonObject.addProperty("size", results.size());
                } else if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, childParent)) {
                    jsonObject.addProperty(errorKey, "Not permitted to move pages to [" + childParentId + "]");
                } else {
                    moveMatchingPages(excludePages, jsonObject, parent, childParent, finalResults);
                }
            } else {
                jsonObject.addProperty(errorKey, "No search results found");
                jsonObject.addProperty("size", 0);
            }
        } catch (Exception e) {
            // Every exception, including those thrown by the page manager while moving, ends here.
            // The response then carries only the error message and no moved or skipped counts.
            handleCqlException(e, cql, jsonObject);
        }

        return Response.ok(jsonObject.toString()).build();
    }

    /**
     * Turns an exception into a user message under the error key. The search-related branches give
     * the same text as the catch blocks of queryCqlSearchService. For IllegalArgumentException,
     * the page manager's move errors are passed through with the class-name prefix removed. For
     * example, "java.lang.IllegalArgumentException: Can not set page as its own parent." becomes
     * "Can not set page as its own parent.". These matches depend on the exact toString text of
     * the exception.
     */
    private void handleCqlException(Exception e, String cql, JsonObject jsonObject) {
        if (e instanceof NotFoundException) {
            logger.error("No results found", e);
            jsonObject.addProperty(errorKey, "No search results found -- " + e);
        } else if (e instanceof BadRequestException) {
            logger.error("Syntax error in CQL:" + e);
            // For CQL syntax errors the message shows the CQL that was run, not the exception
            // text.
            jsonObject.addProperty(errorKey, "Syntax error in CQL : " + cql);
        } else if (e instanceof UnsupportedOperationException) {
            logger.error("Syntax error in CQL", e);
            jsonObject.addProperty(errorKey, "Syntax error in CQL : " + e.getMessage());
        } else if (e instanceof IllegalArgumentException) {
            logger.error("Error executing CQL - " + cql, e);
            String eMsg = e.toString();
            if (eMsg.equals("java.lang.IllegalArgumentException: query parameter is required.") || eMsg.equals("java.lang.IllegalArgumentException: Raw query is required.")) {
                jsonObject.addProperty(errorKey, "A search keyword is required");
            } else if (eMsg.contains("java.lang.IllegalArgumentException: Illegal move of parent") || eMsg.equals("java.lang.IllegalArgumentException: Can not set page as its own parent.")) {
                eMsg = eMsg.replace("java.lang.IllegalArgumentException: ", "");
                jsonObject.addProperty(errorKey, eMsg);
            } else {
                jsonObject.addProperty(errorKey, "Unable to execute the CQL [" + cql + "]");
            }
        } else {
            logger.error("Other errors", e);
            jsonObject.addProperty(errorKey, "Unable to execute the CQL [" + cql + "]");
        }
    }

    //Move all pages based on the CQL results to this page without including any pages that qualify for exclusion.
    private void moveMatchingPages(@NotNull String excludePages, JsonObject jsonObject, Page parent, Page childParent, @NotNull List<Content> finalResults) {
        List<Content> skippedResults = new ArrayList<>();
        // Ids are split on commas without trimming and compared with getIdAsString, so "1,2"
        // excludes pages 1 and 2 while "1, 2" produces " 2", which matches no page. An empty
        // string yields a set holding only the empty string, which also matches nothing.
        Set<String> excludeSet = new HashSet<>(Arrays.asList(excludePages.split(",")));
        int movedCounter = 0;
        for (Content content : finalResults) {
            logger.debug("content id " + content.getId().toString() + " Title =>" + content.getTitle());

            if (content.getId() != null) {
                // Each match is reloaded as an entity for permission checks and moving. A result
                // whose entity cannot be found is ignored entirely: it is neither moved nor listed
                // as skipped.
                Page page = (Page) pageManager.getById(content.getId().asLong());
                if (page != null) {
                    //Excluded pages have priority; pages the user may not edit are skipped too
                    if (!excludeSet.contains(page.getIdAsString()) && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
                        logger.debug("Moving " + page.getIdAsString() + " to " + childParent.getIdAsString());
                        pageManager.movePageAsChild(page, childParent);
                        movedCounter++;
                    } else {
                        skippedResults.add(content);
                    }
                }
            }
        }
        // The returned tree holds the root node plus every node that buildPageTree adds for the
        // skipped pages, their visible descendants and their ancestors. Its size therefore counts
        // tree nodes, while movedPageCount counts actual moves.
        JsonArray results = buildPageTree(skippedResults, parent);
        jsonObject.add("results", results);
        jsonObject.addProperty("size", results.size()); //skipped page count
        jsonObject.addProperty("movedPageCount", movedCounter); //moved page count
    }

    @NotNull
    private JsonArray buildPageTree(@NotNull List<Content> skippedResults, @NotNull Page parent) {

        JsonObject rootNodeJson = new JsonObject();
        rootNodeJson.addProperty("id", parent.getIdAsString());
        rootNodeJson.addProperty("text", parent.getTitle());

        JsonObject stateJson = new JsonObject();
        stateJson.addProperty("opened", "true");
        stateJson.addProperty("checked", "true");
        rootNodeJson.add("state", stateJson);

        JsonObject attributesJson = new JsonObject();
        //This is to disable the checkbox of the root node in the UI tree
        attributesJson.addProperty("class", "no_checkbox notSelected");
        rootNodeJson.add("a_attr", attributesJson);

        rootNodeJson.addProperty("parent", "#");

        JsonArray results = new JsonArray();
        results.add(rootNodeJson);

        HashSet<String> visited = new HashSet<>();

        // Ids of the listed results, resolved through the content service as pages. addNodeState
        // uses them to tell listed pages from context nodes added only to complete the tree.
        HashSet<Long> collectMatchingPageIds = skippedResults.stream().map(child -> {
            Content search = contentService.find().withType(ContentType.PAGE).withId(child.getId()).fetchOrNull();
            return search.getId().asLong();
        }).collect(Collectors.toCollection(HashSet::new));

        for (Content skippedResult : skippedResults) {
            logger.debug("validate content id " + skippedResult.getId().toString() + " TITLE => " + skippedResult.getTitle());

            if (skippedResult.getId() != null) {
                // Only results that resolve to a Page add nodes. Other content types are ignored
                // in the tree.
                Object contentEntity = cqlCommonHelper.getContentById(skippedResult.getId().asLong());
                if (contentEntity instanceof Page) {
                    Page child = (Page) contentEntity;
                    addChildNodes(results, child, visited, collectMatchingPageIds);
                    addAncestorNodes(results, child, parent, visited, collectMatchingPageIds);
                }
            }
        }
        return results;
    }

    /**
     * Walks upward from a page, adding one node per page that points at its direct parent. The
     * walk stops after adding the page whose parent is the root, or on reaching an already visited
     * page or a page without a parent. For example, with root 100 and page 300 under 200 under
     * 100, it adds 300→200, then 200→100, and stops. Unlike addChildNodes, this walk does not
     * check view permission.
     */
    private void addAncestorNodes(JsonArray results, @NotNull Page child, @NotNull Page parent, HashSet<String> visited, HashSet<Long> collectMatchingPageIds) {

        // A page with no parent adds no node, so a top-level page never appears through this walk.
        if (child.getParent() == null) {
            logger.debug("Stop because the parent id is null");
            return;
        }

        // Marking before emitting stops a second listed page that shares this ancestor from adding
        // the same node again, and also ends the upward recursion early.
        if (visited.contains(child.getIdAsString())) {
            logger.debug("This id has been processed and is found in the unique id list: " + child.getIdAsString() + " TITLE => " + child.getTitle());
            return;
        }

        visited.add(child.getIdAsString());

        // Ids are compared as strings. Since they are numeric, ignoring case has no effect on the
        // result.
        if (child.getParent().getIdAsString().equalsIgnoreCase(parent.getIdAsString())) {
            logger.debug("Found the root parent page: " + child.getIdAsString() + " TITLE => " + child.getTitle());
            addTreeNode(results, child, parent, collectMatchingPageIds);
        } else {
            logger.debug("Checking parent for..." + child.getIdAsString() + " TITLE => " + child.getTitle());
            Page directParent = child.getParent();
            addTreeNode(results, child, directParent, collectMatchingPageIds);
            addAncestorNodes(results, directParent, parent, visited, collectMatchingPageIds);
        }
    }

    /**
     * Creates one node whose parent field holds the given parent's id and appends it to the shared
     * array.
     */
    private void addTreeNode(JsonArray children, @NotNull Page child, @NotNull Page parent, HashSet<Long> collectMatchingPageIds) {
        JsonObject parentJson = new JsonObject();
        parentJson.addProperty("id", child.getIdAsString());
        parentJson.addProperty("text", child.getTitle());
        parentJson.addProperty("parent", parent.getIdAsString());

        addNodeState(parentJson, child.getIdAsString(), collectMatchingPageIds);

        children.add(parentJson);
    }

    private void addNodeState(JsonObject parentJson, String id, HashSet<Long> collectMatchingPageIds) {
        JsonObject stateJson = new JsonObject();
        JsonObject attributesJson = new JsonObject();
        stateJson.addProperty("opened", "true");

        // The id is a numeric page id string, so Long.valueOf matches the Long set. In preview
        // mode the listed ids are all CQL matches. After a move they are the skipped pages, and
        // both cases come out unchecked with a visible checkbox.
        if (!collectMatchingPageIds.contains(Long.valueOf(id))) {
            attributesJson.addProperty("class", "no_checkbox notSelected");
            //this is to pre-select it so that it is ready for moving        
            stateJson.addProperty("checked", "true");
        } else {
            //Not selected so that it will be skipped while moving 
            stateJson.addProperty("selected", "false");
            stateJson.addProperty("checked", "false");
        }

        parentJson.add("a_attr", attributesJson);
        parentJson.add("state", stateJson);
    }

    /**
     * Adds every descendant depth-first in the page's sorted child order. Each child is added only
     * if it has not been visited and the current user may view it. A child that cannot be viewed
     * is left out together with its whole subtree, since recursion happens only after a node is
     * added.
     */
    private void addChildNodes(JsonArray results, @NotNull Page parent, HashSet<String> visited, HashSet<Long> collectMatchingPageIds) {

        if (parent.hasChildren()) {
            List<Page> children = parent.getSortedChildren();

            children.forEach(child -> {
                logger.debug("Checking grandchildren..." + child.getIdAsString() + " TITLE => " + child.getTitle());
                if (visited.contains(child.getIdAsString())) {
                    logger.debug("This id" + child.getIdAsString() + " has been processed and is found in the unique id list..." + child.getIdAsString() + " TITLE => " + child.getTitle());
                } else if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, child)) {
                    addTreeNode(results, child, parent, collectMatchingPageIds);
                    // The child is marked visited before recursing into it, so the later ancestor
                    // walk of a listed page stops as soon as it reaches this node.
                    visited.add(child.getIdAsString());
                    addChildNodes(results, child, visited, collectMatchingPageIds);
                }
            });
        } else {
            logger.debug("No more children for ..." + parent.getIdAsString() + " TITLE => " + parent.getTitle());
        }
    }

    @POST
    @Path("/search")
    @ReadOnlyAccessAllowed
    @AnonymousAllowed
    public Response searchCql(@FormParam("query") String query, @FormParam("originalCql") String originalCql, @FormParam("num") String num,
            @FormParam("searchType") String searchType, @FormParam("hideFilePath") boolean hideFilePath, @FormParam("macroName") String macroName,
            @FormParam("id") String id, @FormParam("otherInfo") String otherInfo) {

        logger.debug("calling searchCql with query = [" + query + "]");
        logger.debug("    originalCql = [" + originalCql + "]");
        logger.debug("    num = [" + num + "]");
        logger.debug("    searchType = [" + searchType + "]");
        logger.debug("    hideFilePath = [" + hideFilePath + "]");
        logger.debug("    macroName = [" + macroName + "]");
        logger.debug("    id = [" + id + "]");
        logger.debug("    otherInfo = [" + otherInfo + "]");

        JsonObject jsonObject = new JsonObject();
        if (macroName.equalsIgnoreCase("enhancecql")) {
            queryCqlSearchService(jsonObject, hideFilePath, macroName, originalCql, otherInfo, null);
        } else {
            HashMap<String, String> replaceableTokens = new HashMap<>();
            Long pageId = null;
            // When id is not a long, for example empty, the token map stays empty and placeholders
            // such as $$id$$ remain in the CQL as literal text.
            if (isLong(id)) {
                pageId = Long.parseLong(id);
                replaceableTokens = buildReplaceTokens(pageId);
            }
            // num is only checked here; an invalid value produces the error alone and no search
            // runs.
            if (!isInteger(num) && !num.equalsIgnoreCase(allOption)) {
                jsonObject.addProperty(errorKey, "Error processing limit per page");
            } else {
                String cql = processQueryAndCql(query, originalCql, replaceableTokens, searchType);
                queryCqlSearchService(jsonObject, hideFilePath, macroName, cql, otherInfo, pageId);
            }
        }

        return Response.ok(jsonObject.toString()).build();
    }

    @NotNull
    private HashMap<String, String> buildReplaceTokens(Long id) {
        logger.debug("calling buildReplaceTokens with id = [" + id + "]");
        HashMap<String, String> replaceableTokens = new HashMap<>();
        Object contentEntity = cqlCommonHelper.getContentById(id);

        ContentEntityObject contentEntityObj = null;
        Space space = null;
        if (contentEntity instanceof BlogPost) {
            contentEntityObj = (BlogPost) contentEntity;
        } else if (contentEntity instanceof Page) {
            Page page = (Page) contentEntity;
            // Values are taken from the latest version of the page, so title and dates reflect the
            // current page even when the id names an older version.
            contentEntityObj = page.getLatestVersion();
            //If the page is a child, this id is the ID of the the parent
            String parentId = ((Page) contentEntityObj).getParent() == null ? "" : ((Page) contentEntityObj).getParent().getIdAsString();
            replaceableTokens.put(parentIdPlaceholder, parentId);
            logger.debug("Parent ID = " + replaceableTokens.get(parentIdPlaceholder));
        }

        if (contentEntityObj != null) {
            space = ((AbstractPage) contentEntityObj).getSpace();
            //replaced the dynamic parameters 
            replaceableTokens.put(idPlaceholder, id.toString());
            // Wrapping in double quotes and escaping inner double quotes lets the token stand as
            // one CQL string literal even when the title itself contains quotes.
            replaceableTokens.put(titlePlaceholder, "\"" + ((AbstractPage) contentEntityObj).getDisplayTitle().replace("\"", "\\\"") + "\"");
            replaceableTokens.put(createdPlaceholder, "\"" + timestampFormatter.format(((AbstractPage) contentEntityObj).getCreationDate().toInstant()) + "\"");
            replaceableTokens.put(lastModifiedPlaceholder, "\"" + timestampFormatter.format(((AbstractPage) contentEntityObj).getLastModificationDate().toInstant()) + "\"");
        }

        if (space != null) {
            replaceableTokens.put(spaceKeyPlaceholder, space.getKey());
            replaceableTokens.put(spaceTitlePlaceholder, "\"" + space.getDisplayTitle().replace("\"", "\\\"") + "\"");
        }
        return replaceableTokens;
    }

    /**
     * True only when Integer.parseInt accepts the text: "20" is true, while "All", "2.5" and null
     * are false, because parsing null also throws NumberFormatException.
     */
    private static boolean isInteger(String num) {
        logger.debug("calling isInteger with parameter = [" + num + "]");
        try {
            Integer.parseInt(num);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    /**
     * Same check as isInteger but for the long range, used for content ids. Null and empty strings
     * give false.
     */
    private static boolean isLong(String num) {
        logger.debug("calling isLong with parameter = [" + num + "]");
        try {
            Long.parseLong(num);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    @NotNull
    private String processQueryAndCql(String query, String originalCql, @NotNull HashMap<String, String> replaceableTokens, String searchType) {
        logger.debug("calling processQueryAndCql() with query and originalCql... ");

        String modifiedCql;
        for (Map.Entry<String, String> entry : replaceableTokens.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            while (originalCql.contains(key)) {
                originalCql = originalCql.replace(key, value);
            }
        }
        // A null query removes the placeholder entirely, leaving the rest of the CQL as written.
        if (query != null) {
            if (originalCql.contains(startWithQueryPlaceholder)) {
                originalCql = originalCql.replace(startWithQueryPlaceholder, queryPlaceholder);
                //this placeholder overrides the search type 
                searchType = startWithType;
            }
            query = updateQueryBySearchType(searchType, query);
            // If the template quotes the placeholder anywhere, every occurrence gets the bare
            // escaped query. For example, text ~ '$$query$$' with foo gives text ~ 'foo'. Without
            // such quotes, each occurrence gets the query wrapped in double quotes.
            if (originalCql.contains(singleQuotedQueryPlaceholder) || originalCql.contains(doubleQuotedQueryPlaceholder)) {
                modifiedCql = originalCql.replace(queryPlaceholder, query);
            } else {
                modifiedCql = originalCql.replace(queryPlaceholder, "\"" + query + "\"");
            }
        } else {
            modifiedCql = originalCql.replace(queryPlaceholder, "");
        }
        logger.debug("returning cqlQuery = [" + modifiedCql + "]");
        return modifiedCql;
    }

    @NotNull
    private String updateQueryBySearchType(@NotNull String searchType, @NotNull String query) {
        logger.debug("calling updateQueryBySearchType() with searchType = [" + searchType + "] and query = [" + query + "]");
        if (searchType.equals(startWithType)) {
            query = cqlCommonHelper.appendWildcard(query, false);
        } else if (searchType.equals(containsType)) {
            query = cqlCommonHelper.appendWildcard(query, true);
        }
        query = query.replace("'", "\\'");
        query = query.replace("\"", "\\\"");
        return query;
    }

    /**
     * The parameter named searchType here carries the macro name. A successful result sets "size",
     * "results" and "cql", where "results" holds the array as a JSON-encoded string that clients
     * must parse again. The navigation and counter branches return early with their own fields.
     * Exceptions outside the caught types propagate to the REST framework.
     */
    private void queryCqlSearchService(JsonObject jsonObject, boolean hidePath, @NotNull String searchType, String cql, String otherInfo, Long id) {
        logger.debug("calling queryCqlSearchService() for [" + searchType + "] on page " + id + "... ");
        try {
            int start = 0;
            int limit = 200;

            // The cqltab macro searches children or descendants by removing the parent or ancestor
            // clause from the CQL and filtering the results afterwards. The check matches the
            // literal text with exactly one space before "=".
            if (searchType.equals(cqlTabMacro) && (cql.contains("ancestor =") || cql.contains("parent ="))) { //for child/desc search
                queryWithParentOrAncestor(cql, hidePath, start, limit, jsonObject);
                return;
            }

            logger.debug("Executing CQL - [" + cql + "]");
            PageResponse<Content> searchResults = searchService.searchContent(cql, new SimplePageRequest(start, limit),
                    Expansion.combine());
            // The size of the first page decides whether anything matched. When it is zero, no
            // further pages are fetched and only size 0 and the CQL are returned.
            if (searchResults.size() > 0) {
                List<Content> finalResults = combineSearchResults(cql, start, limit, searchResults);

                JsonArray results;
                switch (searchType) {
                    case cqlSummaryMacro:
                        results = buildResultForContributorSummaryMacro(jsonObject, otherInfo, finalResults);
                        break;
                    case cqlSummaryReportMacro:
                        results = buildResultForTwoDimensionalContributorSummaryMacro(jsonObject, otherInfo, finalResults);
                        break;
                    case cqlNavigationMacro:
                        buildResultsForCqlNavigationMacro(jsonObject, id, finalResults);
                        return;
                    case cqlSearchTableMacro:
                        results = buildResultsForCqlTableMacro(jsonObject, hidePath, finalResults);
                        break;
                    case cqlSearchCounterLinkMacro:
                    case cqlSearchCounterMacro:
                        // Counter macros need only the total, so no per-item JSON is built and no
                        // entity lookups happen.
                        jsonObject.addProperty("cql", cql);
                        jsonObject.addProperty("size", finalResults.size());
                        return;
                    case cqlSearchMacro:
                    case cqlTabMacro:
                    default:
                        results = buildResultsForCqlMacro(hidePath, finalResults);
                        break;
                }
                jsonObject.addProperty("size", results.size());
                jsonObject.addProperty("results", results.toString());

            } else {
                logger.debug("No results found --- cql: [" + cql + "]");
                jsonObject.addProperty("size", 0);
            }
            // This line is reached for the list-style macros and when there are no results. The
            // navigation branch returns earlier without a "cql" property.
            jsonObject.addProperty("cql", cql);
        } catch (NotFoundException e) {
            logger.error("No results found", e);
            jsonObject.addProperty(errorKey, "No search results found -- " + e);
        } catch (BadRequestException e) {
            logger.error("Syntax error in CQL:" + e);
            jsonObject.addProperty(errorKey, "Syntax error in CQL : " + cql);
        } catch (UnsupportedOperationException e) {
            logger.error("Syntax error in CQL", e);
            jsonObject.addProperty(errorKey, "Syntax error in CQL : " + e.getMessage());
        } catch (IllegalArgumentException e) {
            logger.error("Error executing CQL - " + cql, e);
            String eMsg = e.toString();
            if (eMsg.equals("java.lang.IllegalArgumentException: query parameter is required.") || eMsg.equals("java.lang.IllegalArgumentException: Raw query is required.")) {
                jsonObject.addProperty(errorKey, "A search keyword is required");
            } else {
                jsonObject.addProperty(errorKey, "Unable to execute the CQL");
                jsonObject.addProperty("size", 0);
                jsonObject.addProperty("cql", cql);
            }
        } catch (PermissionException e) {
            logger.error("User does not have permission - " + cql, e);
            String eMsg = e.toString();
            // This case is recognised only by the exact toString text of the exception. Every
            // other permission failure gets the generic message.
            if (eMsg.equals("com.atlassian.confluence.api.service.exceptions.PermissionException: Not permitted to use confluence : null")) {
                jsonObject.addProperty(errorKey, "You are not permitted to use confluence");
            } else {
                jsonObject.addProperty(errorKey, "Unable to execute the CQL");
            }
        }
    }

    /**
     * Runs the CQL without its parent or ancestor clause and then keeps only results that lie
     * under the named page. It expects the CQL to contain " AND ": the text before the first one
     * is kept. For example, "type = page AND parent = 123 AND label = x" yields id 123 and the
     * search "type = page AND label = x", whose results are then limited to children of page 123.
     * Exceptions here propagate to the catch blocks of queryCqlSearchService.
     */
    private void queryWithParentOrAncestor(String cql, boolean hidePath, int start, int num, JsonObject jsonObject) {
        //deal with the first part
        String newCql = cql.substring(0, cql.indexOf(" AND "));

        int idStart = 0;
        boolean isParent = true;
        if (cql.contains("parent =")) {
            // The offsets 9 and 11 are the lengths of "parent = " and "ancestor = ", so idStart
            // points at the first character of the id.
            idStart = cql.indexOf("parent = ") + 9;
        } else if (cql.contains("ancestor =")) {
            idStart = cql.indexOf("ancestor = ") + 11;
            isParent = false;
        }

        // The id runs up to the next " AND " or to the end of the CQL. That same index is where
        // the kept tail of the query begins.
        int end = cql.indexOf(" AND ", idStart);
        if (end == -1) {
            end = cql.length();
        }
        HashSet<Long> uniquePageIds = collectPageIds(isParent, cql.substring(idStart, end).trim());

        //Change the CQL for search service  
        newCql = newCql + cql.substring(end);
        logger.debug("Executing CQL - [" + newCql + "]");
        PageResponse<Content> searchResults = searchService.searchContent(newCql, new SimplePageRequest(start, num),
                Expansion.combine());

        JsonArray results;
        if (searchResults.size() > 0) {
            List<Content> finalResults = combineSearchResults(newCql, start, num, searchResults);
            results = buildResultsForSearchChildrenOrDescendant(hidePath, finalResults, uniquePageIds);
            jsonObject.addProperty("size", results.size());
            jsonObject.addProperty("results", results.toString());
        } else {
            logger.debug("No results found --- cql: [" + newCql + "]");
            jsonObject.addProperty("size", 0);
        }
        jsonObject.addProperty("cql", newCql);
    }

    /**
     * The id text must parse as a long. Parent mode collects direct children and ancestor mode
     * collects all descendants. A page that cannot be found gives an empty set, which removes
     * every result.
     */
    private HashSet<Long> collectPageIds(boolean isParent, String id) {
        HashSet<Long> uniquePageIds = new HashSet<>();
        List<Page> pages;
        Page page = (Page) cqlCommonHelper.getContentById(Long.parseLong(id));
        if (page != null) {
            if (isParent) {
                pages = page.getChildren();
            } else {
                pages = page.getDescendants();
            }
            uniquePageIds = pages.stream().map(EntityObject::getId).collect(Collectors.toCollection(HashSet::new));
        }
        return uniquePageIds;
    }

    @NotNull
    private JsonArray buildResultsForSearchChildrenOrDescendant(boolean hidePath, @NotNull List<Content> finalResults, HashSet<Long> uniquePageIds) {
        logger.debug("calling buildResultsForSearchChildrenOrDescendant()... ");
        JsonArray results = new JsonArray();
        for (Content result : finalResults) {
            if (result.getId() != null) {
                ContentEntityObject contentEntityObj = cqlCommonHelper.getContentById(result.getId().asLong());
                if (contentEntityObj != null && isInScope(uniquePageIds, contentEntityObj)) {
                    results.add(buildContentJson(contentEntityObj, hidePath));
                }
            }
        }
        return results;
    }

    /**
     * Pages qualify by their own id, while comments and attachments qualify by the id of the
     * content that contains them. Blog posts and any other type are always out of scope.
     */
    private boolean isInScope(HashSet<Long> uniquePageIds, ContentEntityObject contentEntityObj) {
        boolean isInScope = false;
        if (contentEntityObj != null) {
            if (contentEntityObj instanceof Page) {
                if (uniquePageIds.contains(contentEntityObj.getId())) {
                    isInScope = true;
                }
            } else if (contentEntityObj instanceof Comment) {
                Comment comment = (Comment) contentEntityObj;
                if (uniquePageIds.contains(Objects.requireNonNull(comment.getContainer()).getId())) {
                    isInScope = true;
                }
            } else if (contentEntityObj instanceof Attachment) {
                Attachment attachment = (Attachment) contentEntityObj;
                if (uniquePageIds.contains(Objects.requireNonNull(attachment.getContainer()).getId())) {
                    isInScope = true;
                }
            } else {
                logger.debug("No space info as this macro only supports page/comment/attachment");
            }
        }
        return isInScope;
    }

    @NotNull
    private List<Content> combineSearchResults(String cql, int start, int limit, @NotNull PageResponse<Content> searchResults) {
        logger.debug("calling combineSearchResults()... ");
        List<Content> finalResults = new ArrayList<>(searchResults.getResults());
        while (searchResults.hasMore()) {
            start += limit;
            searchResults = searchService.searchContent(cql, new SimplePageRequest(start, limit), Expansion.combine());
            finalResults.addAll(searchResults.getResults());
        }
        logger.debug("Results found (" + finalResults.size() + "), updating... ");
        return finalResults;
    }

    /**
     * Finds the current content in the ordered results and links the item before it as previous
     * and the item after it as next. For results 10, 20, 30 and current 20, previous is 10 and
     * next is 30. The first item gets only a next link, the last only a previous link. When the
     * current id is absent, no link fields are added.
     */
    private void buildResultsForCqlNavigationMacro(JsonObject jsonObject, long currentId, @NotNull List<Content> finalResults) {
        logger.debug("calling buildResultsForCqlNavigationMacro()... ");
        Object contentEntity = cqlCommonHelper.getContentById(currentId);

        //Continue only if its a page or blog post        
        if (!(contentEntity instanceof Page) && !(contentEntity instanceof BlogPost)) {
            logger.error("This is not supposed to happen since the cql type field only support page/blogpost for navigation macro");
            return;
        }

        Content previousContent = null;
        Content currentContent = null;
        for (Content finalResult : finalResults) {
            //The result right after the current page is the next link
            if (currentContent != null) {
                addNavigationLink(finalResult, "next", jsonObject);
                // Returning on the first item after the current one stops the loop once both links
                // are known.
                return;
            }
            if (finalResult.getId().asLong() == currentId) {
                currentContent = finalResult;
                if (previousContent != null) {
                    addNavigationLink(previousContent, "previous", jsonObject);
                }
            }
            previousContent = finalResult;
        }
    }

    /**
     * When the content cannot be loaded, the URL and title properties are still written as empty
     * strings, so the client always receives both keys for that direction.
     */
    private void addNavigationLink(@NotNull Content searchResult, String direction, JsonObject jsonObject) {
        ContentEntityObject contentEntity = cqlCommonHelper.getContentById(searchResult.getId().asLong());
        String urlPath = "";
        String title = "";

        if (contentEntity != null) {
            urlPath = contextPath + contentEntity.getUrlPath();
            title = contentEntity.getTitle();
        }

        if (direction.equalsIgnoreCase("next")) {
            jsonObject.addProperty("next", urlPath);
            jsonObject.addProperty("nextTitle", title);
        } else {
            jsonObject.addProperty("previous", urlPath);
            jsonObject.addProperty("previousTitle", title);
        }
    }

    @NotNull
    private JsonArray buildResultsForCqlMacro(boolean hidePath, @NotNull List<Content> finalResults) {
        logger.debug("calling buildResultsForCqlMacro()... ");
        JsonArray results = new JsonArray();
        for (Content result : finalResults) {
            if (result.getId() != null) {
                ContentEntityObject contentEntityObj = cqlCommonHelper.getContentById(result.getId().asLong());
                if (contentEntityObj != null) {
                    results.add(buildContentJson(contentEntityObj, hidePath));
                }
            }
        }
        return results;
    }

    @NotNull
    private JsonObject buildContentJson(@NotNull ContentEntityObject contentEntityObj, boolean hidePath) {
        JsonObject contentJson = new JsonObject();
        String spaceName = "";
        String spaceKey = "";
        String titleText = contentEntityObj.getTitle();
        Space space = null;

        // When hidePath is true, the excerpt comes from getExcerptWithImages. If that returns
        // null, the "excerpt" property is written as JSON null.
        if (hidePath) {
            contentJson.addProperty("excerpt", getExcerptWithImages(contentEntityObj));
        } else {
            contentJson.addProperty("excerpt", excerptHelper.getExcerpt(contentEntityObj));
        }

        if (contentEntityObj instanceof BlogPost) {
            BlogPost blogPost = (BlogPost) contentEntityObj;
            space = blogPost.getSpace();
        } else if (contentEntityObj instanceof Page) {
            Page page = (Page) contentEntityObj;
            space = page.getSpace();
        } else if (contentEntityObj instanceof Comment) {
            Comment comment = (Comment) contentEntityObj;
            space = comment.getSpace();
            titleText = comment.getDisplayTitle();
        } else if (contentEntityObj instanceof Attachment) {
            Attachment attachment = (Attachment) contentEntityObj;
            space = attachment.getSpace();
            contentJson.addProperty("dLink", contextPath + attachment.getDownloadPath());
            contentJson.addProperty("ext", attachment.getFileExtension());

            ContentEntityObject page = attachment.getContainer();
            if (page != null) {
                contentJson.addProperty("ptitle", page.getTitle());
                contentJson.addProperty("purl", contextPath + page.getUrlPath());
            }
        } else {
            logger.debug("No space info as this macro only supports page/blogpost/comment/attachment");
        }

        if (space != null) {
            spaceName = space.getName();
            spaceKey = space.getKey();
        }

        // The version number is that of the latest version of the content.
        contentJson.addProperty("version", contentEntityObj.getLatestVersion().getVersion());
        if (!contentEntityObj.getLabels().isEmpty()) {
            contentJson.addProperty("labels", contentEntityObj.getLabels().toString());
        }

        if (contentEntityObj.getCreator() != null) {
            contentJson.addProperty("creatorName", contentEntityObj.getCreator().getName());
            contentJson.addProperty("creatorFullName", contentEntityObj.getCreator().getFullName());
        } else {
            logger.debug("Anonymous Users ");
            contentJson.addProperty("creatorName", "Anonymous");
            contentJson.addProperty("creatorFullName", "Anonymous");
        }
        contentJson.addProperty("comments", contentEntityObj.getComments().size());
        contentJson.addProperty("title", titleText);
        contentJson.addProperty("space", spaceName);
        contentJson.addProperty("key", spaceKey);
        contentJson.addProperty("type", contentEntityObj.getType());
        contentJson.addProperty("createdDate", contentEntityObj.getCreationDate() == null ? "" : displayDateFormatter.format(contentEntityObj.getCreationDate().toInstant()));
        contentJson.addProperty("date", contentEntityObj.getLastModificationDate() == null ? "" : displayDateFormatter.format(contentEntityObj.getLastModificationDate().toInstant()));
        contentJson.addProperty("url", contextPath + contentEntityObj.getUrlPath());
        return contentJson;
    }

    /**
     * Removes image file names from the plain excerpt, since images turn into their file name when
     * the body becomes text. For each image element, the text from 10 characters after "filename="
     * (skipping the opening quote) up to the closing quote is taken. For example,
     * <ac:image><ri:attachment ri:filename="a.png" /></ac:image> yields a.png, because subEnd
     * steps back over the 4 characters " />. Each distinct name is removed once with replace,
     * which removes every occurrence.
     */
    private String getExcerptWithImages(@NotNull ContentEntityObject contentEntityObj) {
        String bodyText = contentEntityObj.getBodyAsString();
        int start = bodyText.indexOf("<ac:image");
        int end = bodyText.indexOf("</ac:image>", start);
        String excerpt = excerptHelper.getExcerpt(contentEntityObj);
        List<String> toBeRemovedImages = new ArrayList<>();
        while (start != -1) {
            int innerStart = bodyText.indexOf("filename=", start) + 10;


            //This is in case "filename" is missing or not inside the ac:image e.g a caption because the outer start may not be the innermost start
            if (innerStart < 10 || innerStart > end) {
                logger.debug("Filename not found. " + innerStart + " not in range " + start + " to " + end);
                start = bodyText.indexOf("<ac:image", end + 11);
                end = bodyText.indexOf("</ac:image>", start);
                continue;
            }

            //Images can be either external images or attached images.
            //When converted to text, the image shows up as its "filename" value, so that value is hidden from the excerpt.
            int imageEnd = bodyText.indexOf("</ac:image>", innerStart);
            int pageRefStart = bodyText.indexOf("<ri:page", innerStart);
            int subEnd = imageEnd - 4;
            // When the attachment carries a nested page reference, the name ends 2 characters
            // before "<ri:page", which skips the closing quote and ">".
            if (imageEnd > pageRefStart && pageRefStart > innerStart) {
                subEnd = pageRefStart - 2;
            }
            String image = bodyText.substring(innerStart, subEnd);
            int imageStart = excerpt.indexOf(image);

            if (!toBeRemovedImages.contains(image)) {
                toBeRemovedImages.add(image);
                // A name missing from the excerpt makes the whole excerpt null instead of a partly
                // cleaned one.
                if (imageStart == -1) {
                    //Give up on this content since the image cannot be found in the excerpt
                    excerpt = null;
                    break;
                }
                excerpt = excerpt.replace(image, "");
            }
            start = bodyText.indexOf("<ac:image", imageEnd + 11);
            end = bodyText.indexOf("</ac:image>", start);
        }
        return excerpt;
    }

    @NotNull
    private JsonArray buildResultsForCqlTableMacro(JsonObject jsonObject, boolean hidePath, @NotNull List<Content> finalResults) {
        logger.debug("calling buildResultsForCqlTableMacro()... ");
        JsonArray results = new JsonArray();
        HashMap<String, String[]> users = new HashMap<>();

        for (Content result : finalResults) {
            if (result.getId() != null) {
                ContentEntityObject contentEntityObj = cqlCommonHelper.getContentById(result.getId().asLong());
                if (contentEntityObj != null) {
                    JsonObject contentObject = buildContentJson(contentEntityObj, hidePath);
                    addPageProperties(contentEntityObj, contentObject);
                    addUserInfo(contentEntityObj.getCreator(), contentObject, creatorKey, users);
                    addUserInfo(contentEntityObj.getLastModifier(), contentObject, modifierKey, users);
                    results.add(contentObject);
                }
            }
        }

        JsonObject userObject = new JsonObject();
        for (Map.Entry<String, String[]> entry : users.entrySet()) {
            JsonObject jsonEntry = new JsonObject();
            jsonEntry.addProperty("userName", entry.getValue()[0]);
            jsonEntry.addProperty("userFullName", entry.getValue()[1]);
            userObject.add(entry.getKey(), jsonEntry);
        }
        jsonObject.addProperty("userInfoMap", String.valueOf(userObject));
        return results;
    }

    /**
     * Only pages contribute columns. Each Page Properties macro row is rendered from storage to
     * view format and stored as "pp:" plus the row's map key. A later macro instance with the same
     * key overwrites an earlier one. A row that fails to render is stored as an empty string.
     */
    private void addPageProperties(@NotNull ContentEntityObject contentEntityObj, JsonObject contentObject) {
        logger.debug("Calling addPageProperties() for id = [" + contentEntityObj.getId() + "]");
        if (contentEntityObj instanceof Page) {
            PageContext ctx = contentEntityObj.toPageContext();
            DefaultConversionContext pageContext = new DefaultConversionContext(ctx);
            Iterator<PagePropertiesMacroInstance> it = pagePropertiesService.getReportFromContent(contentEntityObj).getAllMacroInstances().iterator();
            while (it.hasNext()) {
                Map<String, PageProperty> ppReportRow = it.next().getPagePropertyReportRow();
                for (Map.Entry<String, PageProperty> entry : ppReportRow.entrySet()) {
                    String key = entry.getValue().getHeadingStorageFormat();
                    String originalValue = entry.getValue().getDetailStorageFormat();
                    logger.debug("Key = [" + key + "] and value = [" + originalValue + "]");
                    String value = "";
                    try {
                        //render variables are converted into view format.
                        value = xhtmlContent.convertStorageToView(originalValue, pageContext);
                    } catch (XMLStreamException | XhtmlException ex) {
                        logger.error("Cannot render xhtml content for page properties macro:" + originalValue, ex);
                    }
                    contentObject.addProperty("pp:" + entry.getKey(), value);
                }
            }
        }
    }

    /**
     * A null user writes an empty string under the given property. A user the accessor reports as
     * not existing gets no property at all. Otherwise the row stores the user key and the shared
     * map stores name and full name, where a repeated key simply rewrites the same values.
     */
    private void addUserInfo(ConfluenceUser user, JsonObject contentObject, String userPlaceHolder, HashMap<String, String[]> userList) {
        logger.debug("calling addUserInfo()... ");
        if (user == null) {
            contentObject.addProperty(userPlaceHolder, "");
        } else if (userAccessor.exists(user.getName())) {
            String key = user.getKey().toString();
            //Create the entry if the key does not exist
            String[] values = userList.computeIfAbsent(key, k -> new String[2]);
            values[0] = user.getName();
            values[1] = user.getFullName();
            contentObject.addProperty(userPlaceHolder, key);
        }
    }

    @NotNull
    private JsonArray buildResultForContributorSummaryMacro(JsonObject jsonObject, @NotNull String duration, List<Content> finalResults) {
        logger.debug("calling buildResultForContributorSummaryMacro()... ");
        JsonArray results = new JsonArray();
        String[] durations = duration.split("((?i)and)");
        String errorMsg = validateDuration(durations);
        if (!errorMsg.isEmpty()) {
            logger.debug(errorMsg);
            jsonObject.addProperty(errorKey, "Error : " + errorMsg);
            return results;
        }

        boolean isOneParam = true;
        String lowClause = durations[0];
        // With one clause, both bounds start out identical. processContentsForSummaryMacro then
        // replaces the lower value with each content's creation date.
        String highClause = durations[0];
        if (durations.length != 1) {
            lowClause = durations[0];
            highClause = durations[1];
            isOneParam = false;
        }

        lowClause = removeLastmodifiedFromQuery(lowClause);
        highClause = removeLastmodifiedFromQuery(highClause);

        String op1 = getOperatorFromQuery(lowClause);
        // The value text is what remains after removing the operator. For example, " >
        // startOfWeek() " becomes " startOfWeek() ".
        String valueStr1 = lowClause.trim().replace(op1, "");
        String op2 = getOperatorFromQuery(highClause);
        String valueStr2 = highClause.trim().replace(op2, "");
        // A date Joda cannot parse throws IllegalArgumentException here, before the null check
        // below. The exception is then reported by queryCqlSearchService.
        DateTime actualValue1 = getDateFromQuery(valueStr1);
        DateTime actualValue2 = getDateFromQuery(valueStr2);

        if (actualValue1 == null || actualValue2 == null || op1.isEmpty() || op2.isEmpty()) {
            String msg = "Invalid syntax for custom duration";
            logger.debug(msg);
            jsonObject.addProperty(errorKey, "Error : " + msg);
            return results;
        }

        // Swapping keeps actualValue1 as the earlier time and moves each operator with its value.
        // So "lastmodified < endOfWeek() and lastmodified > startOfWeek()" ends up with op1 ">"
        // and the start of the week. Equal times also swap, which changes nothing.
        if (actualValue1.compareTo(actualValue2) >= 0) {
            DateTime tmp1 = actualValue1;
            actualValue1 = actualValue2;
            actualValue2 = tmp1;
            String tmp2 = op1;
            op1 = op2;
            op2 = tmp2;
        }

        results = processContentsForSummaryMacro(finalResults, isOneParam, op1, op2, actualValue1, actualValue2);
        return results;
    }

    @NotNull
    private JsonArray buildResultForTwoDimensionalContributorSummaryMacro(JsonObject jsonObject, @NotNull String duration, List<Content> finalResults) {
        logger.debug("calling buildResultForTwoDimensionalContributorSummaryMacro()... ");
        JsonArray contentResults = buildResultForContributorSummaryMacro(jsonObject, duration, finalResults);

        JsonArray results = new JsonArray();
        JsonObject contributors = new JsonObject();
        JsonObject spaces = new JsonObject();
        JsonObject matrixJson = new JsonObject();

        for (JsonElement resultJson : contentResults) {
            JsonObject versionObj = resultJson.getAsJsonObject();

            String contributorValue = versionObj.get("contributor").getAsString();
            String contributorKey = versionObj.get("contributorKey").getAsString();
            if (contributors.get(contributorValue) == null) {
                contributors.addProperty(contributorKey, contributorValue);
            }

            String spaceValue = versionObj.get("space").getAsString();
            String spaceKey = versionObj.get("key").getAsString();
            if (spaces.get(spaceValue) == null) {
                spaces.addProperty(spaceKey, spaceValue);
            }

            // Nested objects are fetched or created, then written back every time. The first row
            // for a contributor and space creates both levels, and later rows add content ids
            // under them.
            JsonObject contributorInSpaceJson = matrixJson.getAsJsonObject(contributorKey);
            if (contributorInSpaceJson == null) {
                contributorInSpaceJson = new JsonObject();
            }
            JsonObject pageJson;
            if (contributorInSpaceJson.get(spaceKey) == null) {
                pageJson = new JsonObject();
            } else {
                pageJson = contributorInSpaceJson.get(spaceKey).getAsJsonObject();
            }
            pageJson.add(versionObj.get("id").getAsString(), resultJson);
            contributorInSpaceJson.add(spaceKey, pageJson);
            matrixJson.add(contributorKey, contributorInSpaceJson);
        }

        results.add(contributors);
        results.add(spaces);
        results.add(matrixJson);
        return results;
    }

    @NotNull
    private JsonArray processContentsForSummaryMacro(@NotNull List<Content> finalResults, boolean isOneParam, String op1, String op2, DateTime actualValue1, DateTime actualValue2) {
        logger.debug("calling processContentsForSummaryMacro()... ");
        JsonArray results = new JsonArray();
        for (Content result : finalResults) {
            ContentEntityObject contentEntityObj = cqlCommonHelper.getContentById(result.getId().asLong());
            if (contentEntityObj == null || (!(contentEntityObj instanceof BlogPost) && !(contentEntityObj instanceof Page))) {
                logger.debug("Skipping content since it is null or not Page/Blog Post/Attachment/Comment");
                continue;
            }

            //if the query contains a less-than sign (<), then it is either the 
            //1) upper bound (e.g duration >= '2007-01-01' and duration <= '2007-01-20') or
            //2) the only period (e.g duration <= now())
            //In either case, this will be the beginning time.
            //For example,
            //1) "date >= '2007-01-01' and date <= '2007-01-20'" includes all changes before eventually reaching '2007-01-01'
            //2) "date <= now()" means all changes before current date/time
            if ((op1.contains("<") && op2.contains("<")) || isOneParam) {
                // actualValue1 is replaced with this content's creation date before its versions
                // are counted.
                actualValue1 = new DateTime(contentEntityObj.getCreationDate());
            }

            logger.debug("From: lastmodified " + op1 + " " + actualValue1);
            logger.debug("To: lastmodified " + op2 + " " + actualValue2);

            // Version counts are computed separately for each content item, so a contributor
            // appears once per page or blog post.
            Map<String, Integer> versionCountByUser = getVersionCountByUsers(contentEntityObj, actualValue1, op1, actualValue2, op2);
            addSummaryInfo(contentEntityObj, versionCountByUser, results);
        }

        return results;
    }

    @NotNull
    private String validateDuration(@NotNull String[] durations) {
        logger.debug("validating Duration with " + String.join(",", durations));
        String startClause;
        String endClause;
        if (durations.length == 1) {
            logger.debug("    durations[0] = [" + durations[0] + "]");
            startClause = "lastmodified >= 1900-01-01";
            endClause = durations[0];
        } else if (durations.length == 2) {
            logger.debug("    durations[0] = [" + durations[0] + "]");
            logger.debug("    durations[1] = [" + durations[1] + "]");
            startClause = durations[0];
            endClause = durations[1];
        } else {
            return "Only 2 durations are allowed. Eg lastmodified > startOfWeek() and lastmodified < endOfWeek().";
        }

        if (!startClause.toLowerCase().contains("lastmodified") || !endClause.toLowerCase().contains("lastmodified")) {
            return "Must contain the keyword " + "lastmodified";
        }
        return "";
    }

    @NotNull
    private String removeLastmodifiedFromQuery(@NotNull String queryClause) {
        logger.debug("calling removeLastmodifiedFromQuery() with queryClause = [" + queryClause + "]");
        String duration1 = queryClause.substring(queryClause.toLowerCase().indexOf("lastmodified"));
        //when there is more than 1 clause, only the first expression after lastmodified is kept
        String[] expressions = duration1.split("((?i)and|or)");
        if (expressions.length > 0) {
            duration1 = expressions[0];
        }
        int lastModifiedLength = "lastmodified".length();
        duration1 = duration1.substring(lastModifiedLength);
        return duration1;
    }

    @SuppressWarnings({"TypeMayBeWeakened", "NestedAssignment"})
    private String getOperatorFromQuery(String text) {
        logger.debug("calling getOperatorFromQuery() with text = [" + text + "]");
        String[] ops = {"<=", ">=", "!=", "<", ">", "="};
        for (String op : ops) {
            if (text.contains(op)) {
                return op;
            }
        }
        return "";
    }

    /**
     * A value naming one of the listed functions is resolved relative to today, with an optional
     * offset. For example, endOfWeek("-1w") resolves to the end of last week. Any other value has
     * its quotes removed and is parsed as a literal date. The text decides the pattern: "/"
     * chooses slashes and ":" adds hours and minutes, giving yyyy/MM/dd HH:mm, yyyy-MM-dd HH:mm,
     * yyyy/MM/dd or yyyy-MM-dd.
     */
    private DateTime getDateFromQuery(String query) {
        logger.debug("calling getDateFromQuery() with query = [" + query + "]");
        String[] functionNames = {"endOfDay", "endOfMonth", "endOfWeek", "endOfYear", "startOfDay", "startOfMonth", "startOfWeek", "startOfYear"};
        for (String functionName : functionNames) {
            if (query.contains(functionName)) {
                String cleanedUpText = extractValueFromDateFunction(query, functionName);
                return resolveDateFunction(cleanedUpText, functionName);
            }
        }
        // If not a special function, then parse the string as date representation
        String newQuery = query.trim().replaceAll("[\"']", "");
        org.joda.time.format.DateTimeFormatter formatter;
        if (newQuery.contains(":")) {
            if (newQuery.contains("/")) {
                formatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
            } else {
                formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
            }
        } else if (newQuery.contains("/")) {
            formatter = DateTimeFormat.forPattern("yyyy/MM/dd");
        } else {
            formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        }
        return formatter.parseDateTime(newQuery);
    }

    @SuppressWarnings("MethodWithMultipleReturnPoints")
    private boolean verifyPeriod(@NotNull String operator, DateTime baseTime, DateTime compareTime) {
        logger.debug("calling verifyPeriod()... ");

        switch (operator) {
            case "=":
                return compareTime.compareTo(baseTime) == 0;
            case "<=":
                return (compareTime.compareTo(baseTime) <= 0);
            case ">=":
                return (compareTime.compareTo(baseTime) >= 0);
            case ">":
                return (compareTime.compareTo(baseTime) > 0);
            case "<":
                return (compareTime.compareTo(baseTime) < 0);
            case "!=":
                return (compareTime.compareTo(baseTime)) != 0;
        }
        return false;
    }

    /**
     * Times are computed in Joda's default zone. Start values are midnight today, and end values
     * are one millisecond before the next midnight. Weeks run Monday to Sunday in Joda's ISO
     * chronology. An offset is a sign, digits and a unit letter. For example, "-2d" parses value 2
     * from "-2" and subtracts two days, while "3w" without a sign adds three weeks.
     */
    private DateTime resolveDateFunction(String intervalVal, @NotNull String dateFunctionStr) {
        logger.debug("calling resolveDateFunction() with dateFunction = [" + dateFunctionStr + "]");
        DateTime startTime = new DateTime().withTimeAtStartOfDay();
        DateTime endTime = new DateTime().withTimeAtStartOfDay().plusDays(1).minusMillis(1);
        DateTime result;
        switch (dateFunctionStr) {
            case "startOfMonth":
                result = startTime.dayOfMonth().withMinimumValue();
                break;
            case "startOfWeek":
                result = startTime.dayOfWeek().withMinimumValue();
                break;
            case "startOfYear":
                result = startTime.dayOfYear().withMinimumValue();
                break;
            case "endOfDay":
                result = endTime;
                break;
            case "endOfMonth":
                result = endTime.dayOfMonth().withMaximumValue();
                break;
            case "endOfWeek":
                result = endTime.dayOfWeek().withMaximumValue();
                break;
            case "endOfYear":
                result = endTime.dayOfYear().withMaximumValue();
                break;
            case "startOfDay":
                result = startTime;
                break;
            default:
                result = null;
        }

        if (intervalVal.isEmpty()) {
            return result;
        }

        char plusOrMinus = intervalVal.charAt(0);
        // digits keeps the sign when there is one, which is why the signed branches parse from
        // index 1.
        String digits = intervalVal.substring(0, intervalVal.length() - 1);
        char unit = intervalVal.charAt(intervalVal.length() - 1);
        int value;
        if (plusOrMinus == '-') {
            value = Integer.parseInt(digits.substring(1));
            result = computeMinusPeriod(result, unit, value);
        } else if (plusOrMinus == '+') {
            value = Integer.parseInt(digits.substring(1));
            result = computePlusPeriod(result, unit, value);
        } else {
            value = Integer.parseInt(digits);
            result = computePlusPeriod(result, unit, value);
        }
        return result;
    }

    /**
     * Units are case-sensitive: 'M' means months and 'm' means minutes. An unknown unit leaves the
     * time unchanged.
     */
    private DateTime computeMinusPeriod(DateTime dateTime, char unit, int value) {
        logger.debug("calling computeMinusPeriod()... ");

        if (unit == 'y') {
            dateTime = dateTime.minusYears(value);
        } else if (unit == 'M') {
            dateTime = dateTime.minusMonths(value);
        } else if (unit == 'w') {
            dateTime = dateTime.minusWeeks(value);
        } else if (unit == 'd') {
            dateTime = dateTime.minusDays(value);
        } else if (unit == 'h') {
            dateTime = dateTime.minusHours(value);
        } else if (unit == 'm') {
            dateTime = dateTime.minusMinutes(value);
        }

        return dateTime;
    }

    /**
     * Mirrors computeMinusPeriod with additions. The same unit letters apply, and an unknown unit
     * also leaves the time unchanged.
     */
    private DateTime computePlusPeriod(DateTime dateTime, char unit, int value) {
        logger.debug("calling computePlusPeriod()... ");

        if (unit == 'y') {
            dateTime = dateTime.plusYears(value);
        } else if (unit == 'M') {
            dateTime = dateTime.plusMonths(value);
        } else if (unit == 'w') {
            dateTime = dateTime.plusWeeks(value);
        } else if (unit == 'd') {
            dateTime = dateTime.plusDays(value);
        } else if (unit == 'h') {
            dateTime = dateTime.plusHours(value);
        } else if (unit == 'm') {
            dateTime = dateTime.plusMinutes(value);
        }

        return dateTime;
    }

    @NotNull
    @SuppressWarnings("NestedAssignment")
    private String extractValueFromDateFunction(@NotNull String text, String prefixStr) {
        logger.debug("calling extractValueFromDateFunction()... ");
        logger.debug("lastModified = [" + text + "]");
        logger.debug("dateFunction = [" + prefixStr + "]");
        text = text.replace(prefixStr, "");
        String cleanText = text.replaceAll("[()\"]", "").trim();
        logger.debug(" returning [" + cleanText + "]");
        return cleanText;
    }

    @NotNull
    private HashMap<String, Integer> getVersionCountByUsers(@NotNull ContentEntityObject contentEntityObj, @NotNull DateTime actualValue1, String op1, DateTime actualValue2, String op2) {
        logger.debug("calling getVersionCountByUsers()... ");

        HashMap<String, Integer> countByUsers = new HashMap<>();
        List<VersionHistorySummary> versionSummarys = cqlCommonHelper.getVersionHistory(contentEntityObj);

        for (VersionHistorySummary versionSummary : versionSummarys) {

            //Start date criteria
            DateTime creationT = new DateTime(versionSummary.getLastModificationDate());
            boolean isInRange1 = verifyPeriod(op1, actualValue1, creationT);
            boolean isInRange2 = verifyPeriod(op2, actualValue2, creationT);

            //versions outside the period are skipped; the others may still be in it
            if (!isInRange1 || !isInRange2) {
                continue;
            }

            for (ConfluenceUser contributor : (Set<ConfluenceUser>) (Set) versionSummary.getContributorSet()) {
                String key = null;
                if (contributor != null) {
                    key = contributor.getKey().toString();
                }
                // computeIfAbsent puts 0 for a new key, and the put then stores the incremented
                // count. Together they act as a per-user counter.
                Integer count = countByUsers.computeIfAbsent(key, k -> 0);
                countByUsers.put(key, ++count);
            }
        }

        return countByUsers;
    }

    /**
     * Each map entry becomes one row. A null key becomes a null UserKey, and buildSummaryJson
     * shows a user that cannot be resolved as "Anonymous".
     */
    private void addSummaryInfo(ContentEntityObject contentEntityObj, @NotNull Map<String, Integer> countByUsers, JsonArray versionResults) {
        logger.debug("calling addSummaryInfo()... ");

        ConfluenceUser user;
        UserKey userKey;
        for (Map.Entry<String, Integer> entry : countByUsers.entrySet()) {
            userKey = null;
            if (entry.getKey() != null) {
                userKey = new UserKey(entry.getKey());
            }
            user = userAccessor.getExistingUserByKey(userKey);
            versionResults.add(buildSummaryJson(contentEntityObj, user, entry.getValue()));
        }
    }

    @SuppressWarnings("AssignmentToMethodParameter")
    @NotNull
    private JsonObject buildSummaryJson(ContentEntityObject contentEntityObj, ConfluenceUser user, int versionCount) {
        logger.debug("calling buildSummaryJson()... ");
        JsonObject summaryJson = new JsonObject();
        Space space = null;

        if (contentEntityObj instanceof BlogPost) {
            BlogPost blogPost = (BlogPost) contentEntityObj;
            space = blogPost.getSpace();
        } else if (contentEntityObj instanceof Page) {
            Page page = (Page) contentEntityObj;
            space = page.getSpace();
        } else {
            logger.debug("No space info as this macro only supports page/blogpost");
        }

        if (space != null) {
            summaryJson.addProperty("space", space.getName());
            summaryJson.addProperty("key", space.getKey());

        } else {
            logger.debug("This is not a Confluence page or blog post");
            summaryJson.addProperty("space", "");
            summaryJson.addProperty("key", "");
        }

        //This is the ID of the content, not the person
        summaryJson.addProperty("id", contentEntityObj.getIdAsString());
        summaryJson.addProperty("contributor", user == null ? "Anonymous" : user.getFullName());
        summaryJson.addProperty("contributorKey", user == null ? "-1" : user.getKey().toString());
        summaryJson.addProperty("type", contentEntityObj.getType());
        summaryJson.addProperty("title", contentEntityObj.getTitle());
        summaryJson.addProperty("url", contextPath + contentEntityObj.getUrlPath());
        summaryJson.addProperty("versionCount", versionCount);
        return summaryJson;
    }
}
