/* Stand-in for the host's API (Gravitee Access Management), written from what src/ calls; the host brings the real one. */
package io.gravitee.am.service.exception;

/** An error of a management call, answered with its HTTP status. */
public abstract class AbstractManagementException extends RuntimeException {

    protected AbstractManagementException() {
    }

    protected AbstractManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public abstract int getHttpStatusCode();
}
