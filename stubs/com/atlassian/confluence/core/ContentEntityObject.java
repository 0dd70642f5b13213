// Stand-in for the host's ContentEntityObject: the fields of a piece of content, in memory.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentEntityObject extends EntityObject {
    private String title = "";
    private String body = "";
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private Date creationDate;
    private Date lastModificationDate;
    private final List<String> labels = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<VersionHistorySummary> versionHistory = new ArrayList<>();

    public abstract String getType();

    public abstract Space getSpace();

    public String getIdAsString() {
        return String.valueOf(getId());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public String getBodyAsString() {
        return body;
    }

    public void setBodyAsString(String body) {
        this.body = body;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Versions in any order; ContentEntityManager hands them out newest first.
     */
    public List<VersionHistorySummary> getVersionHistory() {
        return versionHistory;
    }

    /**
     * Always itself here; the host gives the current version when this is called on a historical
     * one.
     */
    public ContentEntityObject getLatestVersion() {
        return this;
    }

    /**
     * Derived from the history count with a floor of 1 (no summaries gives 1, three give 3), while
     * the host stores a version number.
     */
    public int getVersion() {
        return Math.max(1, versionHistory.size());
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }
}
