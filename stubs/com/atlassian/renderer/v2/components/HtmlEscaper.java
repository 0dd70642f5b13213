// Stand-in for the host's renderer HtmlEscaper.
package com.atlassian.renderer.v2.components;

import com.atlassian.confluence.util.HtmlUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlEscaper {
    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z]+);");

    private HtmlEscaper() {
    }

    /**
     * Escapes as HtmlUtil.htmlEncode does, and every character outside printable ASCII as a numeric
     * entity. With preserveExistingEntities, entities already in the text are kept.
     */
    public static String escapeAll(String text, boolean preserveExistingEntities) {
        StringBuilder out = new StringBuilder();
        Matcher entity = ENTITY.matcher(text);
        int i = 0;
        while (i < text.length()) {
            if (preserveExistingEntities && entity.find(i) && entity.start() == i) {
                out.append(entity.group());
                i = entity.end();
                continue;
            }
            int c = text.codePointAt(i);
            out.append(c < 32 || c > 126 ? "&#" + c + ";" : HtmlUtil.htmlEncode(Character.toString(c)));
            i += Character.charCount(c);
        }
        return out.toString();
    }
}
