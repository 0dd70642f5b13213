// Stand-in for the host's BlogPost.
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {
    @Override
    public String getType() {
        return "blogpost";
    }
}
