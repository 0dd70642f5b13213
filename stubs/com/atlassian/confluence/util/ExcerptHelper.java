// Stand-in for the host's ExcerptHelper: the body as plain text.
package com.atlassian.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;

public class ExcerptHelper {
    /**
     * Tags are dropped; each image shows as its file name.
     */
    public String getExcerpt(ContentEntityObject content) {
        return content.getBodyAsString()
                .replaceAll("(?s)<ac:image\\b.*?ri:filename=\"([^\"]*)\".*?</ac:image>", " $1 ")
                .replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
