/*
 * One page of results; a null continuationToken in info means no further page is offered.
 */
package com.mineza.am.authorizationengine.openfga.resource.model;

import java.util.List;

public record Page<T>(List<T> data, Page.PageInfo info) {
    public record PageInfo(String continuationToken) { }
}
