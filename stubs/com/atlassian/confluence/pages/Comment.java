// Stand-in for the host's Comment: a comment on a page or blog post, in that content's space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Comment extends ContentEntityObject {
    private final AbstractPage container;

    public Comment(AbstractPage container) {
        this.container = container;
        container.getComments().add(this);
    }

    @Override
    public String getType() {
        return "comment";
    }

    public AbstractPage getContainer() {
        return container;
    }

    @Override
    public Space getSpace() {
        return container.getSpace();
    }

    @Override
    public String getDisplayTitle() {
        return "Re: " + container.getTitle();
    }
}
