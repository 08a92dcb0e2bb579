package com.mineza.am.authorizationengine.openfga.resource.exceptions;

import io.gravitee.am.service.exception.AbstractManagementException;

/**
 * Exception thrown when connection to OpenFGA fails
 */
public class OpenFgaConnectionException extends AbstractManagementException {

    public OpenFgaConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 503 lets callers tell an unreachable OpenFGA server apart from a failed request, which gets
     * 500.
     */
    @Override
    public int getHttpStatusCode() {
        return 503; // Service Unavailable
    }
}
