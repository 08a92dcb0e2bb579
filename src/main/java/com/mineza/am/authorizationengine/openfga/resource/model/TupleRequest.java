/*
 * Mutable request body naming a tuple. It is bound from JSON and validated by @Valid on the
 * endpoints. @NotNull rejects only missing fields, so empty strings still pass.
 */
package com.mineza.am.authorizationengine.openfga.resource.model;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class TupleRequest {

    @NotNull
    private String user;

    @NotNull
    private String relation;

    @NotNull
    private String object;
}
