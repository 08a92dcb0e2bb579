/*
 * Mutable OpenFGA connection settings: a server URI and a store ID, both required by the provider,
 * an optional model ID, and credentials for two authentication modes.
 */
package com.mineza.am.authorizationengine.openfga;

import io.gravitee.am.authorizationengine.api.AuthorizationEngineConfiguration;

import lombok.Getter;
import lombok.Setter;

public class OpenFgaAuthorizationEngineConfiguration implements AuthorizationEngineConfiguration {

    @Setter
    @Getter
    private String connectionUri;

    @Setter
    @Getter
    private String storeId;

    @Setter
    @Getter
    private String authorizationModelId;

    /**
     * When non-blank, the provider authenticates with this token and ignores the
     * client-credentials fields below.
     */
    @Setter
    @Getter
    private String apiToken;

    @Setter
    @Getter
    private String tokenIssuer;

    @Setter
    @Getter
    private String apiAudience;

    @Setter
    @Getter
    private String clientId;

    @Setter
    @Getter
    private String clientSecret;
}
