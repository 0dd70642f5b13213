// Stand-in for the host's page properties PageProperty: a heading and its cell, in storage format.
package com.atlassian.confluence.plugins.pageproperties.api.model;

public class PageProperty {
    private final String headingStorageFormat;
    private final String detailStorageFormat;

    public PageProperty(String headingStorageFormat, String detailStorageFormat) {
        this.headingStorageFormat = headingStorageFormat;
        this.detailStorageFormat = detailStorageFormat;
    }

    public String getHeadingStorageFormat() {
        return headingStorageFormat;
    }

    public String getDetailStorageFormat() {
        return detailStorageFormat;
    }
}
