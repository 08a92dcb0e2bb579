/* Stand-in for the host's API (Gravitee Access Management), written from what src/ calls; the host brings the real one. */
package io.gravitee.am.authorizationengine.api;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;
import io.gravitee.am.common.plugin.ValidationResult;
import io.gravitee.common.component.Lifecycle;
import io.reactivex.rxjava3.core.Single;

import java.util.Optional;

public interface AuthorizationEngineProvider {

    Single<AuthorizationEngineResponse> check(AuthorizationEngineRequest request);

    Optional<Object> getManagementResource();

    Lifecycle.State lifecycleState();

    AuthorizationEngineProvider start();

    AuthorizationEngineProvider stop();

    ValidationResult validate();
}
