/*
 * Signals a rejected OpenFGA request, reported with HTTP status 400 and a readable message.
 */
package com.mineza.am.authorizationengine.openfga.resource.exceptions;

import io.gravitee.am.service.exception.AbstractManagementException;

public class InvalidOpenFgaRequestException extends AbstractManagementException {

    private final String message;

    public InvalidOpenFgaRequestException(String message) {
        // A null message is replaced with a default, so getMessage never returns null.
        this.message = message != null ? message : "Invalid OpenFGA request";
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }
}
