// Stand-in for the host's HtmlUtil.
package com.atlassian.confluence.util;

public final class HtmlUtil {
    private HtmlUtil() {
    }

    /**
     * Escapes &amp; &lt; &gt; " and '; null gives an empty string.
     */
    public static String htmlEncode(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
