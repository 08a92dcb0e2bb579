/*
 * Adapts the future-based OpenFgaClient to RxJava. Each method builds an SDK request and wraps the
 * call in Single.defer, so nothing is sent until subscription. Results are converted into the
 * local records. Any failure, including one from a mapping step, is routed through mapError.
 * mapError reduces the error to its root cause and turns it into a NotFoundException,
 * InvalidOpenFgaRequestException or OpenFgaException. The two list methods share the same
 * page-size clamping and continuation-token rule. The client is the only state held.
 */
package com.mineza.am.authorizationengine.openfga.service;

import com.mineza.am.authorizationengine.openfga.resource.exceptions.InvalidOpenFgaRequestException;
import com.mineza.am.authorizationengine.openfga.resource.exceptions.NotFoundException;
import com.mineza.am.authorizationengine.openfga.resource.exceptions.OpenFgaException;
import com.mineza.am.authorizationengine.openfga.resource.model.AuthorizationModelResponse;
import com.mineza.am.authorizationengine.openfga.resource.model.CheckPermissionResult;
import com.mineza.am.authorizationengine.openfga.resource.model.Page;
import com.mineza.am.authorizationengine.openfga.resource.model.StoreInfo;
import com.mineza.am.authorizationengine.openfga.resource.model.TupleInfo;

import dev.openfga.sdk.api.client.OpenFgaClient;
import dev.openfga.sdk.api.client.model.ClientCheckRequest;
import dev.openfga.sdk.api.client.model.ClientReadRequest;
import dev.openfga.sdk.api.client.model.ClientTupleKey;
import dev.openfga.sdk.api.client.model.ClientWriteRequest;
import dev.openfga.sdk.api.configuration.ClientReadAuthorizationModelsOptions;
import dev.openfga.sdk.api.configuration.ClientReadOptions;
import dev.openfga.sdk.api.model.AuthorizationModel;
import dev.openfga.sdk.api.model.TupleKey;
import dev.openfga.sdk.api.model.WriteAuthorizationModelRequest;
import dev.openfga.sdk.errors.FgaApiNotFoundError;
import dev.openfga.sdk.errors.FgaApiValidationError;
import dev.openfga.sdk.errors.FgaInvalidParameterException;

import io.micrometer.common.util.StringUtils;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFgaService {

    private static final Logger logger = LoggerFactory.getLogger(OpenFgaService.class);

    public static final int MAX_PAGE_SIZE = 100;
    public static final int DEFAULT_PAGE_SIZE = 10;

    private final OpenFgaClient client;

    public OpenFgaService(OpenFgaClient client) {
        this.client = client;
    }

    /**
     * Fetch the current store details.
     */
    public Single<StoreInfo> getStore() {
        logger.debug("Fetching store details");
        // Single.fromFuture blocks the subscribing thread on Future.get until OpenFGA answers. A
        // failed future surfaces as an ExecutionException, which mapError unwraps.
        return Single.defer(() -> Single.fromFuture(client.getStore()))
                .map(response -> new StoreInfo(response.getId(), response.getName()))
                .onErrorResumeNext(throwable -> Single.error(mapError(throwable, "get store")));
    }

    /**
     * List authorization models with optional pagination.
     */
    public Single<Page<AuthorizationModel>> listAuthorizationModels(Integer pageSize, String continuationToken) {
        logger.debug("Fetching authorization models: pageSize={}, continuationToken={}", pageSize, continuationToken != null ? "present" : "null");
        // The requested size is clamped to 1..MAX_PAGE_SIZE. For example, 0 becomes 1, 500 becomes
        // 100, and null becomes DEFAULT_PAGE_SIZE (10).
        int effectivePageSize = pageSize != null ? Math.min(Math.max(pageSize, 1), MAX_PAGE_SIZE) : DEFAULT_PAGE_SIZE;

        return Single.defer(() -> {
                    ClientReadAuthorizationModelsOptions options = new ClientReadAuthorizationModelsOptions().pageSize(effectivePageSize);
                    // A blank token is treated like an absent one, so the first page is read.
                    if (continuationToken != null && !continuationToken.isBlank()) {
                        options.continuationToken(continuationToken);
                    }
                    return Single.fromFuture(client.readAuthorizationModels(options));
                })
                .map(response -> {
                    var authorizationModels = response.getAuthorizationModels();
                    String nextToken = response.getContinuationToken();
                    String continuationTokenToReturn = null;
                    // A token is passed on only when the page came back full and the token is not
                    // blank. For example, with an effective size of 10, a reply of 7 models
                    // returns a null token even if OpenFGA sent one.
                    if (authorizationModels.size() >= effectivePageSize && StringUtils.isNotBlank(nextToken)) {
                        continuationTokenToReturn = nextToken;
                    }
                    return new Page<>(authorizationModels, new Page.PageInfo(continuationTokenToReturn));
                })
                .onErrorResumeNext(throwable -> Single.error(mapError(throwable, "list authorization models")));
    }

    /**
     * Add an authorization model.
     */
    public Single<AuthorizationModelResponse> addAuthorizationModel(WriteAuthorizationModelRequest writeAuthorizationModelRequest) {
        logger.debug("Adding authorization model");
        return Single.defer(() -> Single.fromFuture(client.writeAuthorizationModel(writeAuthorizationModelRequest)))
                .map(response -> new AuthorizationModelResponse(response.getAuthorizationModelId()))
                .onErrorResumeNext(throwable -> Single.error(mapError(throwable, "add authorization model")));
    }

    /**
     * List tuples with optional pagination.
     */
    public Single<Page<TupleInfo>> listTuples(Integer pageSize, String continuationToken) {
        int effectivePageSize = pageSize != null ? Math.min(Math.max(pageSize, 1), MAX_PAGE_SIZE) : DEFAULT_PAGE_SIZE;
        logger.debug("Listing tuples: pageSize={}, continuationToken={}", effectivePageSize, continuationToken != null ? "present" : "null");

        return Single.defer(() -> {
            ClientReadOptions options = new ClientReadOptions().pageSize(effectivePageSize);
            if (continuationToken != null && !continuationToken.isBlank()) {
                options.continuationToken(continuationToken);
            }

            // The empty read request sets no user, relation or object filter. Which tuples come
            // back depends only on the options.
            return Single.fromFuture(client.read(new ClientReadRequest(), options));
        }).map(response -> {
            // Each SDK tuple is reduced to its key's user, relation and object; other tuple data
            // is dropped.
            var tuples = response.getTuples()
                    .stream()
                    .map(t -> {
                        TupleKey tk = t.getKey();
                        return new TupleInfo(tk.getUser(), tk.getRelation(), tk.getObject());
                    })
                    .toList();

            String nextToken = response.getContinuationToken();
            String continuationTokenToReturn = null;
            if (tuples.size() >= effectivePageSize && StringUtils.isNotBlank(nextToken)) {
                continuationTokenToReturn = nextToken;
            }
            return new Page<>(tuples, new Page.PageInfo(continuationTokenToReturn));
        }).onErrorResumeNext(throwable -> Single.error(mapError(throwable, "list tuples")));
    }

    /**
     * Add (write) a tuple.
     */
    public Single<TupleInfo> addTuple(String user, String relation, String object) {
        logger.debug("Adding tuple: user={}, relation={}, object={}", user, relation, object);
        // The key and write request are built immediately, but the write is sent only when the
        // returned Single is subscribed.
        ClientTupleKey tupleKey = new ClientTupleKey()
                .user(user)
                .relation(relation)
                ._object(object);
        // One write request carrying a single key.
        ClientWriteRequest writeRequest = new ClientWriteRequest().writes(List.of(tupleKey));

        // The write response is not used; the tuple info provided as input is returned
        return Single.defer(() -> Single.fromFuture(client.write(writeRequest)))
                .map(writeResponse -> new TupleInfo(user, relation, object))
                .onErrorResumeNext(throwable -> Single.error(mapError(throwable, "add tuple")));
    }

    /**
     * Delete a tuple.
     */
    public Completable deleteTuple(String user, String relation, String object) {
        logger.debug("Deleting tuple: user={}, relation={}, object={}", user, relation, object);
        ClientTupleKey tupleKey = new ClientTupleKey()
                .user(user)
                .relation(relation)
                ._object(object);
        ClientWriteRequest writeRequest = new ClientWriteRequest().deletes(List.of(tupleKey));

        // ignoreElement discards the write response, so the Completable only signals success or
        // the mapped error.
        return Single.defer(() -> Single.fromFuture(client.write(writeRequest)))
                .ignoreElement()
                .onErrorResumeNext(throwable -> Completable.error(mapError(throwable, "delete tuple")));
    }

    /**
     * Check whether a user has a relation to an object.
     */
    public Single<CheckPermissionResult> checkPermission(String user, String relation, String object) {
        logger.debug("Checking permission: user={}, relation={}, object={}", user, relation, object);
        ClientCheckRequest checkRequest = new ClientCheckRequest()
                .user(user)
                .relation(relation)
                ._object(object);

        return Single.defer(() -> Single.fromFuture(client.check(checkRequest)))
                .map(checkResponse -> new CheckPermissionResult(
                        Boolean.TRUE.equals(checkResponse.getAllowed()),
                        checkResponse.getResolution() != null ? String.valueOf(checkResponse.getResolution()) : ""
                ))
                .onErrorResumeNext(throwable -> Single.error(mapError(throwable, "check permission")));
    }

    /**
     * Map OpenFGA SDK / client exceptions to management exceptions.
     */
    private Throwable mapError(Throwable throwable, String operation) {
        // The root cause is matched rather than the wrapper, because errors arrive wrapped, for
        // example in the ExecutionException from Future.get.
        Throwable cause = unwrap(throwable);
        if (cause instanceof FgaApiNotFoundError) {
            logger.warn("OpenFGA resource not found while processing {} request: {}", operation, cause.getMessage());
            return new NotFoundException(cause.getMessage());
        }
        // Both parameter and validation errors become 400 responses naming the operation, for
        // example "Invalid OpenFGA add tuple request: <cause message>".
        if (cause instanceof FgaInvalidParameterException || cause instanceof FgaApiValidationError) {
            logger.warn("Invalid OpenFGA {} request: {}", operation, cause.getMessage());
            return new InvalidOpenFgaRequestException(String.format("Invalid OpenFGA %s request: %s", operation, cause.getMessage()));
        } else {
            logger.error("Error occurred while processing OpenFGA {} request: {}", operation, throwable);
            // Any other root cause becomes a 500 error, with the root cause kept as its cause.
            return new OpenFgaException(String.format("Error processing OpenFGA %s request: %s", operation, cause.getMessage()), cause);
        }
    }

    private Throwable unwrap(Throwable throwable) {
        Throwable root = throwable;
        // Walks to the deepest cause. The self-reference check stops at an exception that names
        // itself as cause. An exception without a cause is returned as is.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
