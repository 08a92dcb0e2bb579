/*
 * Example host: does the part of the access-management server that loads and drives the plug-in, and no more.
 * It creates the engine, reads the engine's settings from a JSON file, creates, starts and validates the provider,
 * serves the AuthZEN evaluation endpoint and the provider's management resource on a loopback port, and stops
 * the provider when the process ends. Arguments: the settings file, and the port (8090 by default).
 */
package host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.am.authorizationengine.openfga.OpenFgaAuthorizationEngine;

import io.gravitee.am.authorizationengine.api.AuthorizationEngineProvider;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;
import io.gravitee.am.common.plugin.ValidationResult;
import io.gravitee.am.service.exception.AbstractManagementException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

/**
 * Order matters: the provider is started before it is validated, and it is served even when
 * validation fails. A failed validation is only printed.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        // The settings file is args[0] and must be given. A missing argument ends the process
        // before anything is created.
        AuthorizationEngineProvider provider = provider(Files.readString(java.nio.file.Path.of(args[0])));
        provider.start();
        ValidationResult validation = provider.validate();
        System.out.println("validate: " + (validation.succeeded() ? "valid" : validation.message()));
        // main returns, but the server's worker threads are not daemon threads: they keep the process serving until it is stopped
        HttpServer server = serve(provider, args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        // The server shuts down before the provider stops, so no request reaches a stopped
        // provider.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdownNow();
            provider.stop();
        }));
    }

    /** The engine's provider, created through its constructor with the engine's configuration read from the settings. */
    public static AuthorizationEngineProvider provider(String settings) throws Exception {
        OpenFgaAuthorizationEngine engine = new OpenFgaAuthorizationEngine();
        // The settings are bound to the engine's own configuration class. The provider therefore
        // needs a public constructor taking exactly that class, since getConstructor finds public
        // constructors only.
        Object configuration = new ObjectMapper().readValue(settings, engine.configuration());
        return engine.provider().getConstructor(engine.configuration()).newInstance(configuration);
    }

    public static HttpServer serve(AuthorizationEngineProvider provider, int port) throws IOException {
        // With BV_SEND_ERROR_IN_RESPONSE set, bean-validation failures return their messages in
        // the response body rather than an empty error.
        ResourceConfig config = new ResourceConfig()
                .register(new Endpoints(provider))
                .register(new ManagementExceptionMapper())
                .property(ServerProperties.BV_SEND_ERROR_IN_RESPONSE, true);
        // The server is created unstarted so the payload setting below is in place before the
        // first request. Port 0 picks a free port, which the caller reads back from the listener.
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config, false);
        // DELETE /openfga/tuples carries the tuple in its body
        server.getServerConfiguration().setAllowPayloadForUndefinedHttpMethods(true);
        server.start();
        return server;
    }

    @Path("/")
    public static class Endpoints {

        private final AuthorizationEngineProvider provider;

        Endpoints(AuthorizationEngineProvider provider) {
            this.provider = provider;
        }

        @POST
        @Path("access/v1/evaluation")
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        public AuthorizationEngineResponse evaluate(AuthorizationEngineRequest request) {
            // The request thread waits for the check. An error from check is thrown here, and
            // ManagementExceptionMapper turns management exceptions into their status.
            return provider.check(request).blockingGet();
        }

        /**
         * This method has no HTTP method annotation, so Jersey hands every path under /openfga to
         * the returned object. A provider without a management resource gives
         * NoSuchElementException.
         */
        @Path("openfga")
        public Object management() {
            return provider.getManagementResource().orElseThrow();
        }
    }

    /**
     * Each management exception is answered with its own status and a body of {"message": ...}.
     * The message must not be null, because Map.of rejects null values.
     */
    public static class ManagementExceptionMapper implements ExceptionMapper<AbstractManagementException> {

        @Override
        public Response toResponse(AbstractManagementException exception) {
            return Response.status(exception.getHttpStatusCode())
                    .type(MediaType.APPLICATION_JSON)
                    .entity(Map.of("message", exception.getMessage()))
                    .build();
        }
    }
}
