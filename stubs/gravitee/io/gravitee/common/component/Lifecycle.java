/* Stand-in for the host's API (Gravitee Access Management), written from what src/ calls; the host brings the real one. */
package io.gravitee.common.component;

public interface Lifecycle {

    enum State { INITIALIZED, STARTED, STOPPED }
}
