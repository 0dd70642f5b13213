// Stand-in for the host's MacroId.
package com.atlassian.confluence.content.render.xhtml.storage.macro;

public class MacroId {
    private final String id;

    public MacroId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
