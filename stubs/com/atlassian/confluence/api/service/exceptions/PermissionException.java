// Stand-in for the host's API exception PermissionException.
package com.atlassian.confluence.api.service.exceptions;

public class PermissionException extends RuntimeException {
    public PermissionException(String message) {
        super(message);
    }
}
