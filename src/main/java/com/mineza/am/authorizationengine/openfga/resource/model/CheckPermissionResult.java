/*
 * Outcome of a permission check; resolution is an empty string when OpenFGA gives none.
 */
package com.mineza.am.authorizationengine.openfga.resource.model;

public record CheckPermissionResult(boolean allowed, String resolution) { }
