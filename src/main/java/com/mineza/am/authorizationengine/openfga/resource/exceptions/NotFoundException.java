/*
 * Reports a missing OpenFGA resource, prefixing the given message with a fixed sentence.
 */
package com.mineza.am.authorizationengine.openfga.resource.exceptions;

import io.gravitee.am.service.exception.AbstractNotFoundException;

public class NotFoundException extends AbstractNotFoundException {

    private final String message;

    public NotFoundException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        // A null message yields "Resource not found. null".
        return "Resource not found. " + message;
    }
}
