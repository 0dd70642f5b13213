/*
 * Active Objects entity for one saved filter: owner user key, display name, CQL text and creation
 * date, plus the inherited numeric ID.
 */
package com.norrato.plugins.confluence.ao.entity;

import java.util.Date;

import net.java.ao.Entity;

public interface CqlFilter extends Entity {
    String getUserKey();
    void setUserKey(String value);

    String getName();
    void setName(String value);

    String getCql();
    void setCql(String value);

    Date getCreatedDate();
    void setCreatedDate(Date value);
}
