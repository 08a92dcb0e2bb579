/*
 * Adapts OpenFGA to the authorization engine provider contract. start builds an OpenFgaClient from
 * the configuration, and check, validate and getManagementResource all use that client, so start
 * must run before them and stop clears it again. A check turns the request's subject, action and
 * resource into an OpenFGA user, relation and object, runs the SDK check asynchronously and maps
 * the answer to a decision. Server validation errors become a denied decision carrying the
 * server's message, while connection and other failures surface as OpenFGA exceptions. validate
 * probes the store and the optional model and reports problems as a result instead of throwing.
 */
package com.mineza.am.authorizationengine.openfga.provider;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.am.authorizationengine.openfga.OpenFgaAuthorizationEngineConfiguration;
import com.mineza.am.authorizationengine.openfga.resource.OpenFgaManagementResource;
import com.mineza.am.authorizationengine.openfga.resource.exceptions.OpenFgaConnectionException;
import com.mineza.am.authorizationengine.openfga.resource.exceptions.OpenFgaException;
import com.mineza.am.authorizationengine.openfga.resource.exceptions.TupleCheckException;
import com.mineza.am.authorizationengine.openfga.service.OpenFgaService;

import dev.openfga.sdk.api.client.OpenFgaClient;
import dev.openfga.sdk.api.client.model.ClientCheckRequest;
import dev.openfga.sdk.api.client.model.ClientCheckResponse;
import dev.openfga.sdk.api.configuration.ApiToken;
import dev.openfga.sdk.api.configuration.ClientConfiguration;
import dev.openfga.sdk.api.configuration.ClientCredentials;
import dev.openfga.sdk.api.configuration.ClientReadAuthorizationModelOptions;
import dev.openfga.sdk.api.configuration.ClientReadAuthorizationModelsOptions;
import dev.openfga.sdk.api.configuration.Credentials;
import dev.openfga.sdk.api.model.AuthorizationModel;
import dev.openfga.sdk.errors.ApiException;
import dev.openfga.sdk.errors.FgaApiValidationError;
import dev.openfga.sdk.errors.FgaInvalidParameterException;

import io.gravitee.am.authorizationengine.api.AuthorizationEngineProvider;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;
import io.gravitee.am.common.plugin.ValidationResult;
import io.gravitee.common.component.Lifecycle;
import io.reactivex.rxjava3.core.Single;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFgaAuthorizationEngineProvider implements AuthorizationEngineProvider {

    private static final Logger logger = LoggerFactory.getLogger(OpenFgaAuthorizationEngineProvider.class);
    /**
     * Shared by all instances and used only to parse error response bodies in
     * parseOpenFgaErrorResponse.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Getter
    private final OpenFgaAuthorizationEngineConfiguration configuration;
    @Getter
    private OpenFgaClient client;
    /**
     * Moves from INITIALIZED to STARTED only after the client is built, and to STOPPED in stop; a
     * failed start leaves it at INITIALIZED.
     */
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;

    public OpenFgaAuthorizationEngineProvider(OpenFgaAuthorizationEngineConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Single<AuthorizationEngineResponse> check(AuthorizationEngineRequest request) {
        logger.debug("Checking authorization for subject: {}", request.subject());

        // Both strings use the type:id form. For example, a subject of type user and id anne gives
        // user:anne, and a resource of type document and id 42 gives document:42. The action name
        // is used unchanged as the relation.
        String user = request.subject().type() + ":" + request.subject().id();
        String action = request.action().name();
        String object = request.resource().type() + ":" + request.resource().id();

        ClientCheckRequest checkRequest = new ClientCheckRequest()
                .user(user)
                .relation(action)
                ._object(object);

        CompletableFuture<ClientCheckResponse> future;
        // Errors thrown while building or sending the request, before any future exists, are
        // handled here. Errors from the server arrive later through the future and are handled in
        // onErrorResumeNext.
        try {
            future = this.client.check(checkRequest);
        } catch (FgaInvalidParameterException e) {
            logger.error("Invalid check parameters for user={}, action={}, object={}", user, action, object, e);
            return Single.error(new TupleCheckException("Invalid check parameters: " + e.getMessage(), e));
        } catch (Exception e) {
            logger.error("Unexpected error initiating authorization check for user={}, action={}, object={}", user, action, object, e);
            return Single.error(new OpenFgaException("Error initiating authorization check: " + e.getMessage(), e));
        }
        
        return Single.fromFuture(future)
                .map(checkResponse -> {
                    // A null allowed value counts as denied rather than failing the mapping.
                    boolean allowed = Boolean.TRUE.equals(checkResponse.getAllowed());
                    logger.debug("Authorization check result: user={}, action={}, object={}, allowed={}",
                            user, action, object, allowed);
                    // The context is null on a normal answer; only the validation-error branch
                    // below fills it.
                    return new AuthorizationEngineResponse(allowed, null);
                })
                .onErrorResumeNext(throwable -> {
                    // The switch inspects the cause of the received error, so SDK errors are
                    // matched when they arrive wrapped one level down. A throwable with no cause
                    // falls into the null branch.
                    switch (throwable.getCause()) {
                        // Listed before the general ApiException case so that a server validation
                        // error is matched here. It is answered as a denial instead of an error,
                        // with the parsed server message as context.
                        case FgaApiValidationError error -> {
                            logger.warn("Invalid authorization check user={}, action={}, object={}", user, action, object, throwable);
                            return Single.just(AuthorizationEngineResponse
                                    .builder()
                                    .decision(false)
                                    .context(parseOpenFgaErrorResponse(error.getResponseData()))
                                    .build());
                        }
                        case ApiException error -> {
                            // Prefers the raw response body as the reason and falls back to the
                            // exception message when the body is null.
                            String message = error.getResponseData() == null ? error.getMessage() : error.getResponseData();
                            logger.error("Communication exception during authorization check. Reason: {}", message);
                            return Single.error(new OpenFgaConnectionException("Communication exception during authorization check: " + message, throwable));
                        }
                        // Any other cause, or no cause at all, becomes a generic OpenFgaException
                        // that wraps the outer throwable.
                        case null, default -> {
                            logger.error("Error during authorization check for user={}, action={}, object={}", user, action, object, throwable);
                            return Single.error(new OpenFgaException("Error during authorization check: " + throwable.getMessage(), throwable));
                        }
                    }
                });
    }

    @Override
    public Optional<Object> getManagementResource() {
        logger.debug("Creating OpenFGA management resource");
        // Each call builds a new resource and service around the current client. Calling it before
        // start or after stop throws instead of handing out a resource with no client.
        if (this.client == null) {
            throw new IllegalStateException("OpenFGA client is not initialized. Provider must be started before accessing management resource.");
        }
        return Optional.of(new OpenFgaManagementResource(new OpenFgaService(this.client)));
    }

    @Override
    public Lifecycle.State lifecycleState() {
        return this.state;
    }

    @Override
    public AuthorizationEngineProvider start() {
        logger.info("Starting OpenFGA Authorization Engine Provider");

        try {
            // buildClientConfiguration throws on a blank URI or store ID. That and any client
            // construction failure are rethrown below as IllegalStateException, and the state
            // stays as it was.
            this.client = new OpenFgaClient(this.buildClientConfiguration());
            logger.info("Created OpenFGA server connection: {}, store: {}",
                    this.configuration.getConnectionUri(),
                    this.configuration.getStoreId());

            this.state = Lifecycle.State.STARTED;
            return this;
        } catch (Exception e) {
            logger.error("Failed to start OpenFGA Authorization Engine Provider", e);
            throw new IllegalStateException("Failed to connect to OpenFGA server: " + e.getMessage(), e);
        }
    }

    @Override
    public ValidationResult validate() {
        try {
            // Only the first page, up to MAX_PAGE_SIZE models, is read; that is enough to tell
            // whether the store holds any model.
            ClientReadAuthorizationModelsOptions options = new ClientReadAuthorizationModelsOptions().pageSize(OpenFgaService.MAX_PAGE_SIZE);

            // get() waits for the server's answer, and any failure surfaces as an exception that
            // the catch block classifies. If start has not run, the null client also ends up in
            // that catch block.
            List<AuthorizationModel> authorizationModels = client.readAuthorizationModels(options).get().getAuthorizationModels();

            if (authorizationModels.isEmpty()) {
                logger.error("No authorization models found in OpenFGA store: {}", this.configuration.getStoreId());
                return ValidationResult.invalid("OpenFGA configuration invalid. " +
                        "No authorization models found in the specified store. " +
                        "Please ensure you have created at least one authorization model in the OpenFGA store.");
            }

            String modelId = this.configuration.getAuthorizationModelId();
            if (StringUtils.isNotBlank(modelId)) {
                ClientReadAuthorizationModelOptions modelOptions =
                    new ClientReadAuthorizationModelOptions().authorizationModelId(modelId);
                // The result is discarded; the read only serves to raise an error when the server
                // rejects the configured model ID, which the catch block then reports.
                this.client.readAuthorizationModel(modelOptions).get();
            }

            return ValidationResult.valid();
        } catch (Exception e) {
            // An invalid-parameter or validation error anywhere in the cause chain means the store
            // or model ID is wrong. Anything else is reported as a server URL or authentication
            // problem.
            if (this.hasInvalidParameterOrValidationError(e)) {
                logger.error("Failed to validate OpenFGA configuration", e);
                return ValidationResult.invalid("OpenFGA configuration invalid. Check Store ID and Authorization model ID (if provided).");
            } else {
                logger.error("Failed to connect to OpenFGA server", e);
                return ValidationResult.invalid("Failed to configure OpenFGA server. Check Server Url or authorization configuration.");
            }
        }
    }

    /**
     * Walks the cause chain recursively and returns false once a throwable has no cause. For
     * example, an ExecutionException wrapping an FgaApiValidationError returns true at the second
     * step.
     */
    private boolean hasInvalidParameterOrValidationError(Throwable throwable) {
        if (throwable instanceof FgaInvalidParameterException || throwable instanceof FgaApiValidationError) {
            logger.warn("Detected invalid parameter or validation error: {}", throwable.getMessage());
            return true;
        }

        if (throwable.getCause() != null) {
            return this.hasInvalidParameterOrValidationError(throwable.getCause());
        }

        return false;
    }

    @Override
    public AuthorizationEngineProvider stop() {
        logger.info("Stopping OpenFGA Authorization Engine Provider");
        // Dropping the client makes later getManagementResource calls throw until start runs
        // again.
        this.client = null;
        this.state = Lifecycle.State.STOPPED;
        return this;
    }

    private ClientConfiguration buildClientConfiguration() {
        // Only the URI and store ID are required. Blank values throw IllegalStateException, which
        // start wraps in its own error.
        this.validateRequired(this.configuration.getConnectionUri(), "OpenFGA connection URI is required");
        this.validateRequired(this.configuration.getStoreId(), "OpenFGA store ID is required");

        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.apiUrl(this.configuration.getConnectionUri());
        clientConfig.storeId(this.configuration.getStoreId());
        // Passed through as is, so a null or blank model ID reaches the SDK unchanged.
        clientConfig.authorizationModelId(this.configuration.getAuthorizationModelId());

        // An API token takes precedence. If both a token and a token issuer are set, only the
        // token is used and the client-credentials fields are ignored.
        if (StringUtils.isNotBlank(this.configuration.getApiToken())) {
            logger.info("Configuring OpenFGA with API Token authentication");
            clientConfig.credentials(new Credentials(new ApiToken(this.configuration.getApiToken())));
        } else if (StringUtils.isNotBlank(this.configuration.getTokenIssuer())) {
            logger.info("Configuring OpenFGA with OAuth2 Client Credentials authentication");
            ClientCredentials clientCredentials = new ClientCredentials();
            // Only the issuer is checked for blankness; the audience, client ID and secret are
            // copied even when blank or null.
            clientCredentials.apiTokenIssuer(this.configuration.getTokenIssuer());
            clientCredentials.apiAudience(this.configuration.getApiAudience());
            clientCredentials.clientId(this.configuration.getClientId());
            clientCredentials.clientSecret(this.configuration.getClientSecret());
            clientConfig.credentials(new Credentials(clientCredentials));
        } else {
            logger.info("Configuring OpenFGA without authentication");
        }

        return clientConfig;
    }

    private void validateRequired(String value, String errorMessage) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalStateException(errorMessage);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parseOpenFgaErrorResponse(String responseData) {
        Map<String, Object> context = new HashMap<>();

        // A null or blank body yields an empty context map.
        if (StringUtils.isNotBlank(responseData)) {
            try {
                Map<String, Object> parsedError = objectMapper.readValue(
                        responseData.trim(),
                        new TypeReference<>() {
                        }
                );

                // For example, a body of {"code":"validation_error","message":"invalid relation"}
                // yields a context message of invalid relation. JSON without a message key is
                // stored as the whole map's toString.
                if (parsedError.containsKey("message")) {
                    context.put("message", parsedError.get("message"));
                } else {
                    context.put("message", parsedError.toString());
                }
                logger.debug("Successfully parsed OpenFGA error response, extracted message: {}", context.get("message"));
            } catch (Exception e) {
                logger.debug("Failed to parse OpenFGA error response as JSON, using raw response", e);
                context.put("message", responseData);
            }
        }

        return context;
    }
}
