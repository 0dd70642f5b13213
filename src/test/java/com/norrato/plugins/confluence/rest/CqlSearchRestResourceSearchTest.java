/*
 * Runs searchCql in each of its macro modes, and bulkMovePages, against the content in
 * stubs/content.json, then checks the JSON answers. The macroName argument chooses the mode: plain
 * search, tab, table with page properties, counters, navigation, summary, summary report, or raw
 * CQL. The helpers unwrap answers whose results field is itself a JSON string. Who is signed in
 * through AuthenticatedUserThreadLocal decides which pages bulk move shows and moves.
 */
package com.norrato.plugins.confluence.rest;

import com.atlassian.confluence.HostLauncher;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CqlSearchRestResourceSearchTest {
    private HostLauncher host;
    private CqlSearchRestResource rest;

    @BeforeEach
    void setUp() throws Exception {
        host = new HostLauncher(Path.of("stubs/content.json"));
        rest = host.component(CqlSearchRestResource.class);
        signIn("k-alice");
    }

    private void signIn(String userKey) {
        AuthenticatedUserThreadLocal.set(userKey == null ? null : host.component(ContentEntityManager.class).getUser(userKey));
    }

    private JsonObject search(String query, String cql, String searchType, String macroName, String id, String otherInfo) {
        // Always asks for 10 results per page and keeps file paths in excerpts.
        return JsonParser.parseString((String) rest.searchCql(query, cql, "10", searchType, false, macroName, id, otherInfo).getEntity()).getAsJsonObject();
    }

    private static JsonArray results(JsonObject response) {
        // results arrives as a JSON-encoded string, so it is parsed a second time into an array.
        return JsonParser.parseString(response.get("results").getAsString()).getAsJsonArray();
    }

    private static List<String> values(JsonArray results, String name) {
        List<String> values = new ArrayList<>();
        results.forEach(result -> values.add(result.getAsJsonObject().get(name).getAsString()));
        return values;
    }

    /**
     * Turns each summary row into "id contributor versionCount" and sorts them, so the checks do
     * not depend on result order.
     */
    private List<String> summaryRows(String cql, String duration) {
        List<String> rows = new ArrayList<>();
        for (JsonElement result : results(search(null, cql, "ExactMatch", "cqlsummary", "", duration))) {
            JsonObject row = result.getAsJsonObject();
            rows.add(row.get("id").getAsString() + " " + row.get("contributor").getAsString() + " " + row.get("versionCount").getAsInt());
        }
        rows.sort(null);
        return rows;
    }

    private JsonObject bulkMove(long newParent, String exclude, String cql, boolean validate) {
        // The source is always the tree under page 100; pages move to space TEAM under newParent,
        // and exclude lists ids to leave behind.
        String options = "{\"oldParent\":100,\"newSpace\":\"TEAM\",\"newParent\":" + newParent + ",\"excludePages\":\"" + exclude + "\"}";
        return JsonParser.parseString((String) rest.bulkMovePages(options, cql, String.valueOf(validate)).getEntity()).getAsJsonObject();
    }

    @Test
    void cqlsearchListsEachKindOfContent() {
        JsonObject response = search("guide", "space = DOCS and title ~ $$query$$", "StartWith", "cqlsearch", "104", null);
        // Start With turns guide into "guide*"; id 104 only gives the page context, which this CQL
        // does not use.
        assertEquals("space = DOCS and title ~ \"guide*\"", response.get("cql").getAsString());
        JsonObject page = results(response).get(0).getAsJsonObject();
        assertEquals(1, response.get("size").getAsInt());
        assertEquals("Installation Guide", page.get("title").getAsString());
        // Without hiddenFilePath the excerpt ends with the attachment's file name.
        assertEquals("Install the server, then start it. diagram.png", page.get("excerpt").getAsString());
        assertEquals("Documentation", page.get("space").getAsString());
        assertEquals("DOCS", page.get("key").getAsString());
        assertEquals("Alice Archer", page.get("creatorFullName").getAsString());
        assertEquals("[guide, setup]", page.get("labels").getAsString());
        assertEquals(1, page.get("comments").getAsInt());
        assertEquals(2, page.get("version").getAsInt());
        // Dates are formatted as month abbreviation, two-digit day and year.
        assertEquals("Jan 10, 2026", page.get("createdDate").getAsString());
        assertEquals("Feb 01, 2026", page.get("date").getAsString());
        assertEquals("/pages/viewpage.action?pageId=101", page.get("url").getAsString());

        JsonArray others = results(search(null, "type in (comment, attachment)", "ExactMatch", "cqlsearch", "", null));
        assertEquals(List.of("Re: Installation Guide", "diagram.png"), values(others, "title"));
        JsonObject attachment = others.get(1).getAsJsonObject();
        // Attachments also carry a download link, their file extension and the title of the page
        // they belong to.
        assertEquals("/download/attachments/101/diagram.png", attachment.get("dLink").getAsString());
        assertEquals("png", attachment.get("ext").getAsString());
        assertEquals("Installation Guide", attachment.get("ptitle").getAsString());
    }

    @Test
    void hiddenFilePathDropsImageNamesFromTheExcerpt() {
        String excerpt = JsonParser.parseString((String) rest.searchCql(null, "id = 101", "10", "ExactMatch", true, "cqlsearch", "", null)
                .getEntity()).getAsJsonObject().get("results").getAsString();
        assertTrue(excerpt.contains("Install the server, then start it."));
        assertFalse(excerpt.contains("diagram.png"));
    }

    @Test
    void cqltabKeepsChildrenOfTheParentWithTheirCommentsAndAttachments() {
        // $$space.key$$ comes from page 104, and the parent = 100 clause is left out of the CQL
        // returned, yet the results are still the children of 100 plus their comment and
        // attachment.
        JsonObject response = search("", "space.key = $$space.key$$ AND parent = 100 AND type in (page, comment, attachment)", "ExactMatch", "cqltab", "104", null);
        assertEquals("space.key = DOCS AND type in (page, comment, attachment)", response.get("cql").getAsString());
        assertEquals(List.of("Installation Guide", "Release Facts", "Search Macros", "Re: Installation Guide", "diagram.png"),
                values(results(response), "title"));

        JsonObject descendants = search("", "space.key = DOCS AND ancestor = 100 AND type = page", "ExactMatch", "cqltab", "", null);
        // ancestor also counts page 102 under 101, giving four pages, while parent = 100 without a
        // type filter gives five results.
        assertEquals(4, descendants.get("size").getAsInt());
        assertEquals(5, search("", "space.key = DOCS AND parent = 100", "ExactMatch", "cqltab", "", null).get("size").getAsInt());
    }

    @Test
    void cqlsearchtableAddsPagePropertiesAndUsers() {
        JsonObject response = search(null, "id in (103, 201)", "ExactMatch", "cqlsearchtable", "", null);
        JsonArray results = results(response);
        // Page properties come back as pp: plus the property name, with their HTML kept.
        assertEquals("Carol", results.get(0).getAsJsonObject().get("pp:Owner").getAsString());
        assertEquals("<strong>Done</strong>", results.get(0).getAsJsonObject().get("pp:Status").getAsString());
        assertEquals("k-carol", results.get(1).getAsJsonObject().get("creator").getAsString());
        assertEquals("k-bob", results.get(1).getAsJsonObject().get("modifier").getAsString());
        // userInfoMap is another JSON string and holds only the users named as creator or modifier
        // in the results.
        JsonObject users = JsonParser.parseString(response.get("userInfoMap").getAsString()).getAsJsonObject();
        assertEquals(Set.of("k-carol", "k-bob"), users.keySet());
        assertEquals("Bob Baker", users.getAsJsonObject("k-bob").get("userFullName").getAsString());
    }

    @Test
    void countersGiveSizeAndCql() {
        for (String macro : List.of("cqlsearchcounter", "cqlsearchcounterlink")) {
            JsonObject response = search(null, "label = guide", "ExactMatch", macro, "", null);
            assertEquals(2, response.get("size").getAsInt());
            assertEquals("label = guide", response.get("cql").getAsString());
            assertFalse(response.has("results"));
        }
        ContentEntityManager store = host.component(ContentEntityManager.class);
        // Adds 601 blog posts, ids 1000 to 1600, to the existing post 201, so the count of 602
        // shows that counters are not capped at the limit of 10.
        for (long id = 1000; id < 1601; id++) {
            BlogPost post = new BlogPost();
            post.setId(id);
            store.add(post);
        }
        assertEquals(602, search(null, "type = blogpost", "ExactMatch", "cqlsearchcounter", "", null).get("size").getAsInt());
    }

    @Test
    void cqlnavigationGivesPreviousAndNextOfThePage() {
        // Page 103's siblings under 100, sorted by title, are 101 before it and 104 after it.
        JsonObject response = search("", "type = page and parent = $$parentid$$ order by title", "ExactMatch", "cqlnavigation", "103", null);
        assertEquals("/pages/viewpage.action?pageId=101", response.get("previous").getAsString());
        assertEquals("Installation Guide", response.get("previousTitle").getAsString());
        assertEquals("/pages/viewpage.action?pageId=104", response.get("next").getAsString());
        assertEquals("Search Macros", response.get("nextTitle").getAsString());
    }

    @Test
    void cqlsummaryCountsVersionsPerContributorWithinTheDuration() {
        // One row per content and contributor, counting only versions inside the window; Carol
        // made two versions of 201 in that window.
        assertEquals(List.of("100 Bob Baker 1", "103 Carol Cole 1", "104 Alice Archer 1", "201 Bob Baker 1", "201 Carol Cole 2"),
                summaryRows("type in (page, blogpost)", "lastmodified >= 2026-03-01 and lastmodified <= 2026-12-31"));
        assertEquals(List.of("100 Alice Archer 1"), summaryRows("id = 100", "lastmodified >= 2026-01-01 and lastmodified <= 2026-02-28"));
        // Dates in single quotes match the same versions as bare dates.
        assertEquals(List.of("201 Bob Baker 1", "201 Carol Cole 2"), summaryRows("id = 201", "lastmodified >= '2026-03-01' and lastmodified <= '2026-12-31'"));
    }

    @Test
    void cqlsummaryResolvesDateFunctions() {
        Page team = (Page) host.component(ContentEntityManager.class).getById(200);
        // Adds a version by Alice dated now to page 200, so startOfWeek() to endOfWeek() matches
        // only that version.
        team.getVersionHistory().add(new VersionHistorySummary(new Date(), Set.of(host.component(ContentEntityManager.class).getUser("k-alice"))));
        JsonArray results = results(search(null, "type in (page, blogpost)", "ExactMatch", "cqlsummary", "",
                "lastmodified >= startOfWeek() and lastmodified <= endOfWeek()"));
        assertEquals(1, results.size());
        assertEquals("Alice Archer", results.get(0).getAsJsonObject().get("contributor").getAsString());
        assertEquals("200", results.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void cqlsummaryreportGivesContributorsSpacesAndMatrix() {
        JsonArray report = results(search(null, "type in (page, blogpost)", "ExactMatch", "cqlsummaryreport", "",
                "lastmodified >= 2026-03-01 and lastmodified <= 2026-12-31"));
        // Element 0 maps contributor keys, element 1 maps space keys to names, and element 2 nests
        // user, space and content id down to a versionCount.
        assertEquals(Set.of("k-alice", "k-bob", "k-carol"), report.get(0).getAsJsonObject().keySet());
        assertEquals("Team Space", report.get(1).getAsJsonObject().get("TEAM").getAsString());
        assertEquals(2, report.get(2).getAsJsonObject().getAsJsonObject("k-carol").getAsJsonObject("TEAM")
                .getAsJsonObject("201").get("versionCount").getAsInt());
    }

    @Test
    void enhancecqlRunsTheRawCql() {
        // enhancecql ignores the query and the null search type and runs the CQL as given.
        JsonObject response = search("ignored", "type = blogpost", null, "enhancecql", "x", null);
        assertEquals("type = blogpost", response.get("cql").getAsString());
        assertEquals(List.of("Quarterly Update"), values(results(response), "title"));
    }

    @Test
    void queryFormsAndPageTokensFillTheCql() {
        assertEquals("title = \"Upgrade Notes\"", search("Upgrade Notes", "title = $$query$$", "ExactMatch", "cqlsearch", "", null).get("cql").getAsString());
        // With *$$ inside single quotes the term gets a wildcard but no added double quotes.
        assertEquals("title ~ 'Upg*'", search("Upg", "title ~ '$$query*$$'", "ExactMatch", "cqlsearch", "", null).get("cql").getAsString());
        JsonObject contains = search("grade", "title ~ $$query$$", "Contains", "cqlsearch", "", null);
        assertEquals("title ~ \"/.*grade*.*/\"", contains.get("cql").getAsString());
        assertEquals(List.of("Upgrade Notes"), values(results(contains), "title"));

        JsonObject tokens = search("", "space = $$space.key$$ and parent = $$parentid$$ and title != $$title$$ and id != $$id$$", "ExactMatch", "cqlsearch", "101", null);
        // Page 101 supplies its space, parent, title and id, so it is excluded from its own
        // sibling search.
        assertEquals("space = DOCS and parent = 100 and title != \"Installation Guide\" and id != 101", tokens.get("cql").getAsString());
        assertEquals(List.of("Release Facts", "Search Macros"), values(results(tokens), "title"));
        assertEquals("id = 104", search(null, "id = $$id$$", "ExactMatch", "cqlsearch", "104", null).get("cql").getAsString());
    }

    @Test
    void searchErrorsAreReported() {
        // A limit that is not a number is reported before the CQL is run.
        assertEquals("Error processing limit per page", JsonParser.parseString((String) rest.searchCql("", "type = page", "ten", "ExactMatch", false,
                "cqlsearch", "", null).getEntity()).getAsJsonObject().get("error").getAsString());
        // Syntax errors show the CQL after the placeholder was filled.
        assertEquals("Syntax error in CQL : title = \"\" and", search("", "title = $$query$$ and", "ExactMatch", "cqlsearch", "", null).get("error").getAsString());
        assertEquals("Syntax error in CQL : color = red", search(null, "color = red", "ExactMatch", "cqlsearch", "", null).get("error").getAsString());
        assertEquals("A search keyword is required", search(null, "", "ExactMatch", "cqlsearch", "", null).get("error").getAsString());
        assertEquals("Error : Must contain the keyword lastmodified", search(null, "type = page", "ExactMatch", "cqlsummary", "",
                "created >= 2026-01-01").get("error").getAsString());
        // Only the start of the message is checked; three lastmodified conditions are more than
        // the two allowed.
        assertTrue(search(null, "type = page", "ExactMatch", "cqlsummary", "",
                "lastmodified > 2026-01-01 and lastmodified < 2026-02-01 and lastmodified < 2026-03-01").get("error").getAsString()
                .startsWith("Error : Only 2 durations are allowed."));
    }

    @Test
    void bulkMoveValidationPreviewsTheTreeAndMovesNothing() {
        JsonObject response = bulkMove(200, "", "", true);
        // Validation lists the five pages under 100 as a tree whose top level has the parent #,
        // and page 101 stays under 100.
        assertEquals(5, response.get("size").getAsInt());
        JsonArray tree = response.getAsJsonArray("results");
        assertEquals("#", tree.get(0).getAsJsonObject().get("parent").getAsString());
        assertTrue(tree.toString().contains("{\"id\":\"102\",\"text\":\"Upgrade Notes\",\"parent\":\"101\""));
        assertEquals(100, host.component(PageManager.class).getPage(101).getParent().getId());
    }

    @Test
    void bulkMoveMovesMatchingPagesAndSkipsExcludedOnes() {
        JsonObject response = bulkMove(200, "103", "", false);
        assertEquals(3, response.get("movedPageCount").getAsInt());
        assertEquals(2, response.get("size").getAsInt());
        assertEquals("103", response.getAsJsonArray("results").get(1).getAsJsonObject().get("id").getAsString());
        PageManager pages = host.component(PageManager.class);
        // Page 102 goes to TEAM with its parent 101, while the excluded 103 stays under 100.
        assertEquals(200, pages.getPage(101).getParent().getId());
        assertEquals("TEAM", pages.getPage(102).getSpaceKey());
        assertEquals(100, pages.getPage(103).getParent().getId());
    }

    @Test
    void bulkMoveShowsOnlyViewablePagesAndMovesOnlyEditableOnes() {
        signIn("k-carol");
        // Carol cannot view Upgrade Notes, so it is left out of her preview.
        assertFalse(bulkMove(200, "", "", true).toString().contains("Upgrade Notes"));
        signIn(null);
        assertEquals("Not permitted to move pages to [200]", bulkMove(200, "", "", false).get("error").getAsString());
        signIn("k-alice");
        assertEquals(3, bulkMove(200, "", "", false).get("movedPageCount").getAsInt());
        // Even with nothing excluded, page 103 stays under 100 when Alice moves the tree, while
        // three pages do move.
        assertEquals(100, host.component(PageManager.class).getPage(103).getParent().getId());
    }

    @Test
    void bulkMoveErrors() {
        assertEquals("Unable to find parent page [999]", bulkMove(999, "", "", false).get("error").getAsString());
        // Moving under 102 while 101, its parent, is selected counts as an illegal move.
        assertTrue(bulkMove(102, "", "id = 101", false).get("error").getAsString().startsWith("Illegal move of parent page"));
        // The extra CQL is appended to the built ancestor = 100 AND type = page AND query, which
        // the error shows.
        assertEquals("Syntax error in CQL : ancestor = 100 AND type = page AND nonsense", bulkMove(200, "", "nonsense", false).get("error").getAsString());
    }
}
