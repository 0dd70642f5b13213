// Stand-in for the host's PageManager over the in-memory content store.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

public class PageManager {
    private final ContentEntityManager store;

    public PageManager(ContentEntityManager store) {
        this.store = store;
    }

    public Page getPage(long id) {
        ContentEntityObject content = store.getById(id);
        return content instanceof Page ? (Page) content : null;
    }

    public Page getPage(String spaceKey, String title) {
        for (ContentEntityObject content : store.getAll()) {
            if (content instanceof Page && title.equals(content.getTitle()) && spaceKey.equals(((Page) content).getSpaceKey())) {
                return (Page) content;
            }
        }
        return null;
    }

    public ContentEntityObject getById(long id) {
        return store.getById(id);
    }

    /**
     * Moves the page with its subtree under the new parent and into the new parent's space.
     */
    public void movePageAsChild(Page page, Page newParent) {
        if (page.getId() == newParent.getId()) {
            throw new IllegalArgumentException("Can not set page as its own parent.");
        }
        if (page.getDescendants().contains(newParent)) {
            throw new IllegalArgumentException("Illegal move of parent page '" + page.getTitle()
                    + "' under its own descendant '" + newParent.getTitle() + "'.");
        }
        // Only parent and space change here; the host's move also publishes a page-move event.
        page.setParent(newParent);
        page.setSpace(newParent.getSpace());
        for (Page descendant : page.getDescendants()) {
            descendant.setSpace(newParent.getSpace());
        }
    }
}
