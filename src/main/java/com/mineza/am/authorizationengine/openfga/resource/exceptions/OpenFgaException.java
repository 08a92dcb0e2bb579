/*
 * Catch-all for OpenFGA failures, reported with HTTP 500 and keeping the original cause.
 */
package com.mineza.am.authorizationengine.openfga.resource.exceptions;

import io.gravitee.am.service.exception.AbstractManagementException;

public class OpenFgaException extends AbstractManagementException {

    public int getHttpStatusCode() {
        return 500;
    }

    public OpenFgaException(String message, Throwable cause) {
        super(message, cause);
    }
}
