/*
 * Tests saving, listing, reading and deleting a user's CQL filters through CqlSearchRestResource.
 * Each test points ActiveObjects at a new in-memory HSQLDB named by a random UUID, creates the
 * CqlFilter table, and signs in a user through AuthenticatedUserThreadLocal, which every filter
 * call reads to decide whose filters it sees. signOut clears that thread-local after each test so
 * no user carries over.
 */
package com.norrato.plugins.confluence.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.HostLauncher;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrato.plugins.confluence.ao.entity.CqlFilter;

import jakarta.ws.rs.core.Response;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CqlSearchRestResourceFilterTest {
    private HostLauncher host;
    private CqlSearchRestResource rest;

    @BeforeEach
    void setUp() throws Exception {
        // A random database name gives each test an empty filter table.
        System.setProperty("ao.url", "jdbc:hsqldb:mem:" + UUID.randomUUID());
        host = new HostLauncher(Path.of("stubs/content.json"));
        host.component(ActiveObjects.class).migrate(CqlFilter.class);
        rest = host.component(CqlSearchRestResource.class);
        signIn("k-alice");
    }

    @AfterEach
    void signOut() {
        AuthenticatedUserThreadLocal.set(null);
    }

    private void signIn(String userKey) {
        AuthenticatedUserThreadLocal.set(host.component(ContentEntityManager.class).getUser(userKey));
    }

    private String save(String id, String name, String cql) throws InterruptedException {
        Thread.sleep(5); // distinct created dates
        // Returns the id field of the JSON the save answers with; an empty id argument creates a
        // filter, while an existing id updates it.
        return JsonParser.parseString((String) rest.saveFilter(id, name, cql).getEntity()).getAsJsonObject().get("id").getAsString();
    }

    private static String body(Response response) {
        return (String) response.getEntity();
    }

    @Test
    void saveCreatesThenUpdatesAndMovesTheFilterToTheTop() throws Exception {
        String first = save("", "Guides", "label = guide");
        String second = save("", "Blogs", "type = blogpost");
        // Saving with an existing id returns that same id.
        assertEquals(first, save(first, "All guides", "label in (guide, setup)"));

        JsonObject filter = JsonParser.parseString(body(rest.getFilter(Integer.parseInt(first)))).getAsJsonObject();
        assertEquals("All guides", filter.get("name").getAsString());
        assertEquals("label in (guide, setup)", filter.get("cql").getAsString());
        // The updated filter comes before the newer one, so the list follows the time of the last
        // save, not of creation.
        assertEquals("{\"data\":[{\"id\":" + first + ",\"name\":\"All guides\",\"cql\":\"label in (guide, setup)\"},{\"id\":" + second
                + ",\"name\":\"Blogs\",\"cql\":\"type = blogpost\"}]}", body(rest.getFilters()));
    }

    @Test
    void eachUserSeesOnlyTheirOwnFilters() throws Exception {
        signIn("k-bob");
        String bobs = save("", "Bobs", "creator = bob");
        signIn("k-alice");
        String alices = save("", "Alice's", "creator = alice");
        signIn("k-bob");
        assertEquals("{\"data\":[{\"id\":" + bobs + ",\"name\":\"Bobs\",\"cql\":\"creator = bob\"}]}", body(rest.getFilters()));
        Response other = rest.getFilter(Integer.parseInt(alices));
        // Another user's filter gets the same 500 and message as an id that does not exist, such
        // as 12345.
        assertEquals(500, other.getStatus());
        assertEquals("Unable to find filter", body(other));
        assertEquals("Unable to find filter", body(rest.getFilter(12345)));
    }

    @Test
    void deleteReturnsTheDeletedFilterOnce() throws Exception {
        int id = Integer.parseInt(save("", "Old", "type = page"));
        // Delete answers with the removed filter; a second delete of the same id fails with 500.
        assertEquals("{\"id\":" + id + ",\"name\":\"Old\",\"cql\":\"type = page\"}", body(rest.deleteFilter(id)));
        Response again = rest.deleteFilter(id);
        assertEquals(500, again.getStatus());
        assertEquals("Unable to delete filter", body(again));
        assertEquals("{\"data\":[]}", body(rest.getFilters()));
    }

    @Test
    void withoutAUserNoFilterIsTouched() throws Exception {
        int id = Integer.parseInt(save("", "Kept", "type = page"));
        signOut();
        // With no user, saving a new filter gives an empty id, and saving an existing id returns
        // it unchanged; the read calls answer {}.
        assertEquals("", save("", "New", "type = page"));
        assertEquals(String.valueOf(id), save(String.valueOf(id), "Changed", "x"));
        assertEquals("{}", body(rest.getFilters()));
        assertEquals("{}", body(rest.getFilter(id)));
        assertEquals("{}", body(rest.deleteFilter(id)));
        signIn("k-alice");
        // Back as its owner, the filter still has its old name, so the signed-out save changed
        // nothing.
        assertEquals("{\"data\":[{\"id\":" + id + ",\"name\":\"Kept\",\"cql\":\"type = page\"}]}", body(rest.getFilters()));
    }
}
