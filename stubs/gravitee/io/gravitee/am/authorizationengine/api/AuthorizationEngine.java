/* Stand-in for the host's API (Gravitee Access Management), written from what src/ calls; the host brings the real one. */
package io.gravitee.am.authorizationengine.api;

public abstract class AuthorizationEngine<C extends AuthorizationEngineConfiguration, P extends AuthorizationEngineProvider> {

    public abstract Class<P> provider();

    public abstract Class<C> configuration();
}
