// Stand-in for the host's VersionHistorySummary: one version's date and contributors.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;
import java.util.Set;

public class VersionHistorySummary {
    private final Date lastModificationDate;
    private final Set<ConfluenceUser> contributors;

    public VersionHistorySummary(Date lastModificationDate, Set<ConfluenceUser> contributors) {
        this.lastModificationDate = lastModificationDate;
        this.contributors = contributors;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public Set<ConfluenceUser> getContributorSet() {
        return contributors;
    }
}
