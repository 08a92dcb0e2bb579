/* Stand-in for the host's API (Gravitee Access Management), written from what src/ calls; the host brings the real one. */
package io.gravitee.am.authorizationengine.api.model;

import java.util.Map;

import lombok.Builder;

@Builder
public record AuthorizationEngineResponse(boolean decision, Map<String, Object> context) { }
