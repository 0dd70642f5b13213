// Stand-in for the host's NotPermittedException.
package com.atlassian.confluence.rpc;

public class NotPermittedException extends Exception {
    public NotPermittedException(String message) {
        super(message);
    }
}
