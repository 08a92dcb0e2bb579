/*
 * Result of adding an authorization model: only the id that OpenFGA assigned.
 */
package com.mineza.am.authorizationengine.openfga.resource.model;

public record AuthorizationModelResponse(String authorizationModelId) { }
