/*
 * A relationship tuple as plain strings, used both in listings and as the echo of a write.
 */
package com.mineza.am.authorizationengine.openfga.resource.model;

public record TupleInfo(String user, String relation, String object) { }
