// Stand-in for the host's API exception BadRequestException.
package com.atlassian.confluence.api.service.exceptions;

public class BadRequestException extends RuntimeException {
    public BadRequestException(String message) {
        super(message);
    }
}
