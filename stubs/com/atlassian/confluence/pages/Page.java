// Stand-in for the host's Page: a page in a tree of pages.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Page extends AbstractPage {
    private Page parent;
    private final List<Page> children = new ArrayList<>();

    @Override
    public String getType() {
        return "page";
    }

    public Page getParent() {
        return parent;
    }

    /**
     * Moves this page, with its subtree, under the given parent (null for a top-level page).
     */
    public void setParent(Page parent) {
        if (this.parent != null) {
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public List<Page> getChildren() {
        return new ArrayList<>(children);
    }

    /**
     * Sorts by title alone, case-insensitively; the host also honours a manually set child
     * position.
     */
    public List<Page> getSortedChildren() {
        List<Page> sorted = getChildren();
        sorted.sort(Comparator.comparing(Page::getTitle, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    public List<Page> getDescendants() {
        List<Page> descendants = new ArrayList<>();
        for (Page child : children) {
            descendants.add(child);
            descendants.addAll(child.getDescendants());
        }
        return descendants;
    }

    public String getSpaceKey() {
        return getSpace() == null ? null : getSpace().getKey();
    }
}
