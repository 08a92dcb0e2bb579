/*
 * Store identity, copied from the id and name of OpenFGA's store response.
 */
package com.mineza.am.authorizationengine.openfga.resource.model;

public record StoreInfo(String id, String name) { }
