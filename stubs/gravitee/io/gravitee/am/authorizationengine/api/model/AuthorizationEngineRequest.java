/* Stand-in for the host's API (Gravitee Access Management), written from what src/ calls; the host brings the real one. */
package io.gravitee.am.authorizationengine.api.model;

/** An AuthZEN access evaluation: may the subject do the action on the resource? */
public record AuthorizationEngineRequest(Subject subject, Resource resource, Action action) {

    public record Subject(String type, String id) { }

    public record Resource(String type, String id) { }

    public record Action(String name) { }
}
