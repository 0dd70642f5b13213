/*
 * Stores, lists, updates and deletes saved CQL filters through Active Objects, each row tagged
 * with the user key of its owner. Lookups for delete and update match on both the numeric ID and
 * the user key, so a call with a non-matching user key finds nothing and changes nothing. Callers
 * get entity arrays, a single entity or the new ID as text.
 */
package com.norrato.plugins.confluence.ao;

import com.norrato.plugins.confluence.ao.entity.CqlFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Date;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterService {
    private static final Logger logger = LoggerFactory.getLogger("com.norrato.plugins.cql.FilterService");
    private final ActiveObjects activeObjects;

    @Autowired
    public FilterService(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public CqlFilter[] getFiltersByUserKey(String userKey) {
        // Newest first by CREATED_DATE; updateFilter resets that date, so an edited filter moves
        // to the top of this list.
        Query query = Query.select().where("USER_KEY = ?", userKey).order("CREATED_DATE DESC");
        return activeObjects.find(CqlFilter.class, query);
    }

    public CqlFilter[] getFiltersByIdAndUserKey(String userKey, long id) {
        Query query = Query.select().where("ID = ? AND USER_KEY = ?", id, userKey);
        return activeObjects.find(CqlFilter.class, query);
    }

    /**
     * Returns the removed entity, or null when no row matched both ID and user key; at most the
     * first match is deleted.
     */
    public CqlFilter deleteFilter(String userKey, long id) {
        CqlFilter[] filters = getFiltersByIdAndUserKey(userKey, id);
        CqlFilter filter = null;

        if (filters.length > 0) {
            filter = filters[0];
            activeObjects.delete(filter);
        }

        return filter;
    }

    public String createFilter(String userKey, String name, String cql) {
        CqlFilter filter = activeObjects.create(CqlFilter.class);

        filter.setUserKey(userKey);
        filter.setName(name);
        filter.setCql(cql);
        filter.setCreatedDate(new Date());
        filter.save();

        // The ID assigned by activeObjects.create is returned as decimal text, e.g. 42 becomes
        // "42".
        return String.valueOf(filter.getID());
    }

    public void updateFilter(long id, String userKey, String name, String cql) {
        CqlFilter[] filters = activeObjects.find(CqlFilter.class,
                Query.select().where("ID = ? AND USER_KEY = ?", id, userKey));

        if (filters.length > 0) {
            CqlFilter filter = filters[0];
            filter.setUserKey(userKey);
            filter.setName(name);
            filter.setCql(cql);
            filter.setCreatedDate(new Date());
            filter.save();
        } else {
            // A missing row, or one owned by another user key, is only logged; the caller gets no
            // error or return value.
            logger.error("query returned 0 records for ID = [" + id + "]");
        }
    }
}
