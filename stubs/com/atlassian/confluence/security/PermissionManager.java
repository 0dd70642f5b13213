// Stand-in for the host's PermissionManager: content restrictions held in memory. Content restricted for a
// permission allows it only to the listed user keys; view restrictions reach down from a page or blog post to
// its child pages, comments and attachments; an anonymous user may view but never edit.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PermissionManager {
    private final Map<Permission, Map<Long, Set<String>>> restrictions = new EnumMap<>(Permission.class);

    public void restrict(ContentEntityObject content, Permission permission, Set<String> userKeys) {
        restrictions.computeIfAbsent(permission, key -> new HashMap<>()).put(content.getId(), userKeys);
    }

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        ContentEntityObject content = (ContentEntityObject) target;
        Set<String> allowed = restrictions.getOrDefault(permission, Map.of()).get(content.getId());
        if (allowed != null && (user == null || !allowed.contains(user.getKey().toString()))) {
            return false;
        }
        if (permission == Permission.EDIT) {
            return user != null && hasPermission(user, Permission.VIEW, content);
        }
        ContentEntityObject holder = content instanceof Page ? ((Page) content).getParent()
                : content instanceof Comment ? ((Comment) content).getContainer()
                : content instanceof Attachment ? ((Attachment) content).getContainer() : null;
        return holder == null || hasPermission(user, Permission.VIEW, holder);
    }
}
