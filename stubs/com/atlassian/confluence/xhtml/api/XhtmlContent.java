// Stand-in for the host's XhtmlContent: storage format is shown as it is.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import javax.xml.stream.XMLStreamException;

public class XhtmlContent {
    public String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException {
        return storage;
    }
}
