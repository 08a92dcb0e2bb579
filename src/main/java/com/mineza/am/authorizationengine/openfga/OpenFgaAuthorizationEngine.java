/*
 * Registers the OpenFGA authorization engine by naming the provider class that does the work and
 * the configuration class that holds its settings, both returned as Class objects rather than
 * instances.
 */
package com.mineza.am.authorizationengine.openfga;

import com.mineza.am.authorizationengine.openfga.provider.OpenFgaAuthorizationEngineProvider;

import io.gravitee.am.authorizationengine.api.AuthorizationEngine;

public class OpenFgaAuthorizationEngine extends AuthorizationEngine<OpenFgaAuthorizationEngineConfiguration, OpenFgaAuthorizationEngineProvider> {

    @Override
    public Class<OpenFgaAuthorizationEngineProvider> provider() {
        return OpenFgaAuthorizationEngineProvider.class;
    }

    @Override
    public Class<OpenFgaAuthorizationEngineConfiguration> configuration() {
        return OpenFgaAuthorizationEngineConfiguration.class;
    }
}
