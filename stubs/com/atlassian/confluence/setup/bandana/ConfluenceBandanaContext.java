// Stand-in for the host's ConfluenceBandanaContext.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext extends BandanaContext {
    public ConfluenceBandanaContext(String key) {
        super(key);
    }
}
