// Stand-in for the host's DefaultConversionContext.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public class DefaultConversionContext extends ConversionContext {
    public DefaultConversionContext(PageContext pageContext) {
        super(pageContext);
    }
}
