// Stand-in for the host's EntityObject: an id.
package com.atlassian.core.bean;

public class EntityObject {
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
