/*
 * Exposes OpenFGA store, authorization-model, tuple and permission-check operations over JAX-RS.
 * Each endpoint logs the call and delegates to OpenFgaService, which returns an RxJava Single or
 * Completable. The result is mapped to a Response and the suspended AsyncResponse is resumed.
 * Failures go through the same resume call, so the container receives the exception that
 * OpenFgaService already mapped.
 */
package com.mineza.am.authorizationengine.openfga.resource;

import com.mineza.am.authorizationengine.openfga.resource.model.TupleRequest;
import com.mineza.am.authorizationengine.openfga.service.OpenFgaService;

import dev.openfga.sdk.api.model.WriteAuthorizationModelRequest;

import io.reactivex.rxjava3.core.Single;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFgaManagementResource {

    private static final Logger logger = LoggerFactory.getLogger(OpenFgaManagementResource.class);
    private final OpenFgaService service;

    /**
     * The service is the only collaborator, and every endpoint depends on it.
     */
    public OpenFgaManagementResource(OpenFgaService service) {
        this.service = service;
    }

    @GET
    @Path("/store")
    @Produces(MediaType.APPLICATION_JSON)
    public void getStore(@Suspended AsyncResponse response) {
        logger.debug("GET /store");
        // resume is passed as both callbacks. The success overload receives a built Response, and
        // the error overload hands the Throwable to the container instead.
        service.getStore()
                .map(store -> Response.ok(store).build())
                .subscribe(response::resume, response::resume);
    }

    @GET
    @Path("/authorization-models")
    @Produces(MediaType.APPLICATION_JSON)
    public void listAuthorizationModels(@QueryParam("pageSize") @Min(1) @Max(OpenFgaService.MAX_PAGE_SIZE) Integer pageSize,
                                        @QueryParam("continuationToken") String continuationToken,
                                        @Suspended AsyncResponse response) {
        // Only the presence of the continuation token is logged, never its value.
        logger.debug("GET /authorization-models: pageSize={}, continuationToken={}",
                pageSize, continuationToken != null ? "present" : "null");
        service.listAuthorizationModels(pageSize, continuationToken)
                .map(models -> Response.ok(models).build())
                .subscribe(response::resume, response::resume);
    }

    @POST
    @Path("/authorization-models")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void addAuthorizationModel(@Valid WriteAuthorizationModelRequest request,
                                      @Suspended AsyncResponse response) {
        logger.debug("POST /authorization-models");
        // A successful write answers 201 Created with a body holding only the new model id.
        service.addAuthorizationModel(request)
                .map(model -> Response.status(Response.Status.CREATED).entity(model).build())
                .subscribe(response::resume, response::resume);
    }

    @GET
    @Path("/tuples")
    @Produces(MediaType.APPLICATION_JSON)
    public void listTuples(@QueryParam("pageSize") @Min(1) @Max(OpenFgaService.MAX_PAGE_SIZE) Integer pageSize,
                           @QueryParam("continuationToken") String continuationToken,
                           @Suspended AsyncResponse response) {
        logger.debug("GET /tuples: pageSize={}, continuationToken={}",
                pageSize, continuationToken != null ? "present" : "null");
        service.listTuples(pageSize, continuationToken)
                .map(page -> Response.ok(page).build())
                .subscribe(response::resume, response::resume);
    }

    @POST
    @Path("/tuples")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void addTuple(@Valid TupleRequest request, @Suspended AsyncResponse response) {
        logger.debug("POST /tuples: user={}, relation={}, object={}",
                request.getUser(), request.getRelation(), request.getObject());
        // The body echoes the requested tuple rather than anything read back from OpenFGA.
        service.addTuple(request.getUser(), request.getRelation(), request.getObject())
                .map(tuple -> Response.status(Response.Status.CREATED).entity(tuple).build())
                .subscribe(response::resume, response::resume);
    }

    @DELETE
    @Path("/tuples")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteTuple(@Valid TupleRequest tuple, @Suspended AsyncResponse response) {
        logger.debug("DELETE /tuples: user={}, relation={}, object={}",
                tuple.getUser(), tuple.getRelation(), tuple.getObject());
        // deleteTuple yields no value, so andThen builds the 204 response only after the delete
        // completes. If the delete fails, the error skips the fromCallable step.
        service.deleteTuple(tuple.getUser(), tuple.getRelation(), tuple.getObject())
                .andThen(Single.fromCallable(() -> Response.noContent().build()))
                .subscribe(response::resume, response::resume);
    }

    @POST
    @Path("/check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void checkPermission(@Valid TupleRequest payload, @Suspended AsyncResponse response) {
        logger.debug("POST /check: user={}, relation={}, object={}",
                payload.getUser(), payload.getRelation(), payload.getObject());
        // The answer is 200 whether or not access is allowed; the decision is carried in the
        // body's allowed flag.
        service.checkPermission(payload.getUser(), payload.getRelation(), payload.getObject())
                .map(result -> Response.ok(result).build())
                .subscribe(response::resume, response::resume);
    }

}
