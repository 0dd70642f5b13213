// Stand-in for the host's ActiveObjects service: hands on to net.java.ao.EntityManager over a JDBC URL
// (the setting ao.url, by default an in-memory HSQLDB database).
package com.atlassian.activeobjects.external;

import java.sql.SQLException;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;

public class ActiveObjects {
    private final EntityManager entityManager;

    public ActiveObjects() {
        entityManager = new EntityManager(System.getProperty("ao.url", "jdbc:hsqldb:mem:ao"), "SA", "");
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            // An SQL failure becomes an IllegalStateException here, whereas the host's
            // ActiveObjects reports it as its own runtime ActiveObjectsSqlException.
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        try {
            return entityManager.create(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
