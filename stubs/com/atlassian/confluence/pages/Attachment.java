// Stand-in for the host's Attachment: a file on a page or blog post; its title is the file name.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Attachment extends ContentEntityObject {
    private final AbstractPage container;

    public Attachment(AbstractPage container) {
        this.container = container;
    }

    @Override
    public String getType() {
        return "attachment";
    }

    public AbstractPage getContainer() {
        return container;
    }

    @Override
    public Space getSpace() {
        return container.getSpace();
    }

    public String getFileExtension() {
        int dot = getTitle().lastIndexOf('.');
        return dot < 0 ? "" : getTitle().substring(dot + 1).toLowerCase();
    }

    public String getDownloadPath() {
        return "/download/attachments/" + container.getId() + "/" + getTitle();
    }
}
