/*
 * Unchecked exception carrying a message and a cause, with no HTTP status of its own.
 */
package com.mineza.am.authorizationengine.openfga.resource.exceptions;

public class TupleCheckException extends RuntimeException {

    public TupleCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
