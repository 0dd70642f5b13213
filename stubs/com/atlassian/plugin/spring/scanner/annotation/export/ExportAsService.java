// Stand-in for the host's plugin scanner annotation ExportAsService: names the exported service types.
package com.atlassian.plugin.spring.scanner.annotation.export;

public @interface ExportAsService {
    Class<?>[] value();
}
