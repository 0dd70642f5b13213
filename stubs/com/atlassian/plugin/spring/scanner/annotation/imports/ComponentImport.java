// Stand-in for the host's plugin scanner annotation ComponentImport: a marker only.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
