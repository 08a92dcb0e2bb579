/* Stand-in for the host's API (Gravitee Access Management), written from what src/ calls; the host brings the real one. */
package io.gravitee.am.service.exception;

public abstract class AbstractNotFoundException extends AbstractManagementException {

    @Override
    public int getHttpStatusCode() {
        return 404;
    }
}
