package com.mineza.am.authorizationengine.openfga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.am.authorizationengine.openfga.resource.exceptions.OpenFgaConnectionException;

import host.ExampleHost;

import io.gravitee.am.authorizationengine.api.AuthorizationEngineProvider;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;
import io.gravitee.common.component.Lifecycle;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.OpenFgaStandIn;

/** The plug-in as the example host joins it, against the OpenFGA stand-in. */
class OpenFgaAuthorizationEngineTest {

    private static final String STORE = "01HVMMBCMGZNT3SED4Z17ECXCA";
    private static final String MODEL = """
            {"schema_version": "1.1", "type_definitions": [{"type": "user"}, {"type": "document", "relations": {"reader": {"this": {}}}}]}""";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Pinned to HTTP/1.1 so the JDK client sends plain requests instead of first offering an h2c
     * upgrade.
     */
    private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private OpenFgaStandIn openFga;
    private AuthorizationEngineProvider provider;
    private HttpServer host;

    @BeforeEach
    void start() throws Exception {
        openFga = new OpenFgaStandIn(0, STORE, "test", null, null, null);
        provider = started(STORE, "");
        host = ExampleHost.serve(provider, 0);
    }

    @AfterEach
    void stop() {
        host.shutdownNow();
        openFga.stop();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "'apiToken': 's3cret'                                                               | No authorization models found",
            "'tokenIssuer': '{uri}', 'apiAudience': 'openfga', 'clientId': 'am', 'clientSecret': 'am-secret' | No authorization models found",
            "'apiToken': 'wrong'                                                                | Failed to configure OpenFGA server",
            "'tokenIssuer': '{uri}', 'apiAudience': 'openfga', 'clientId': 'am', 'clientSecret': 'wrong'     | Failed to configure OpenFGA server"})
    void startAuthenticatesToTheStore(String authentication, String message) throws Exception {
        OpenFgaStandIn secured = new OpenFgaStandIn(0, STORE, "test", "s3cret", "am", "am-secret");
        try {
            String settings = "{'connectionUri': '{uri}', 'storeId': '" + STORE + "', " + authentication + "}";
            AuthorizationEngineProvider provider = ExampleHost.provider(settings.replace("{uri}", "http://127.0.0.1:" + secured.port()).replace('\'', '"'));
            // A rejected token shows up only in validate(), not as a failure of start().
            assertTrue(provider.start().validate().message().contains(message));
        } finally {
            secured.stop();
        }
    }

    @Test
    void startRefusesMissingSettings() throws Exception {
        var noUri = ExampleHost.provider("{\"storeId\": \"" + STORE + "\"}");
        // Settings without a URI or store id still build a provider; only start() refuses them.
        assertTrue(assertThrows(IllegalStateException.class, noUri::start).getMessage().contains("OpenFGA connection URI is required"));
        var noStore = ExampleHost.provider("{\"connectionUri\": \"http://127.0.0.1:" + openFga.port() + "\"}");
        assertTrue(assertThrows(IllegalStateException.class, noStore::start).getMessage().contains("OpenFGA store ID is required"));
    }

    @Test
    void validateReportsEachFault() throws Exception {
        assertTrue(provider.validate().message().contains("No authorization models found"));
        // A provider without a pinned model becomes valid as soon as any model exists.
        String modelId = call("POST", "/openfga/authorization-models", MODEL).body().get("authorizationModelId").asText();
        assertTrue(provider.validate().succeeded());
        assertTrue(started(STORE, ", \"authorizationModelId\": \"" + modelId + "\"").validate().succeeded());
        // A well-formed id that names no model in the store.
        assertTrue(started(STORE, ", \"authorizationModelId\": \"01HVMMBCMGZNT3SED4Z17ECXCB\"").validate().message().contains("Check Store ID and Authorization model ID"));
        openFga.stop();
        assertTrue(provider.validate().message().contains("Failed to configure OpenFGA server"));
    }

    @Test
    void evaluationDecidesFromStoredTuples() throws Exception {
        call("POST", "/openfga/authorization-models", MODEL);
        assertEquals(201, call("POST", "/openfga/tuples", tuple("anne", "reader")).status());

        assertTrue(evaluate("reader").get("decision").asBoolean());
        assertEquals("{\"allowed\":true,\"resolution\":\"\"}", call("POST", "/openfga/check", tuple("anne", "reader")).body().toString());
        JsonNode unknownRelation = evaluate("writer");
        assertEquals(false, unknownRelation.get("decision").asBoolean());
        assertEquals("relation 'document#writer' not found", unknownRelation.get("context").get("message").asText());

        // A 204 has an empty body, so Reply.body is null here.
        assertEquals(204, call("DELETE", "/openfga/tuples", tuple("anne", "reader")).status());
        assertEquals(false, evaluate("reader").get("decision").asBoolean());
        assertEquals(false, call("POST", "/openfga/check", tuple("anne", "reader")).body().get("allowed").asBoolean());
    }

    @Test
    void checkOnUnreachableServerFails() throws Exception {
        openFga.stop();
        // blockingGet rethrows the failed check's exception unwrapped; through the host the same
        // failure is answered with 503.
        assertThrows(OpenFgaConnectionException.class, () -> provider.check(request("reader")).blockingGet());
        assertEquals(503, call("POST", "/access/v1/evaluation", objectMapper.writeValueAsString(request("reader"))).status());
    }

    @Test
    void stopAndManagementResourceBeforeStart() throws Exception {
        // Port 1 is never contacted because the provider is not started, and asking it for its
        // management resource throws.
        var notStarted = ExampleHost.provider("{\"connectionUri\": \"http://127.0.0.1:1\", \"storeId\": \"" + STORE + "\"}");
        assertThrows(IllegalStateException.class, notStarted::getManagementResource);
        assertEquals(Lifecycle.State.STOPPED, provider.stop().lifecycleState());
    }

    @Test
    void storeIsReadAndAnUnknownStoreIsNotFound() throws Exception {
        assertEquals("{\"id\":\"" + STORE + "\",\"name\":\"test\"}", call("GET", "/openfga/store", null).body().toString());
        host.shutdownNow();
        host = ExampleHost.serve(started("01HVMMBCMGZNT3SED4Z17ECXCB", ""), 0);
        Reply unknown = call("GET", "/openfga/store", null);
        assertEquals(404, unknown.status());
        assertTrue(unknown.body().get("message").asText().startsWith("Resource not found."));
    }

    @Test
    void authorizationModelsArePaged() throws Exception {
        String first = call("POST", "/openfga/authorization-models", MODEL).body().get("authorizationModelId").asText();
        String second = call("POST", "/openfga/authorization-models", MODEL).body().get("authorizationModelId").asText();

        JsonNode page = call("GET", "/openfga/authorization-models?pageSize=1", null).body();
        assertEquals(second, page.get("data").get(0).get("id").asText());
        page = call("GET", "/openfga/authorization-models?pageSize=1&continuationToken=" + page.get("info").get("continuationToken").asText(), null).body();
        assertEquals(first, page.get("data").get(0).get("id").asText());
        assertTrue(page.get("info").get("continuationToken").isNull());
    }

    @Test
    void tuplesAreAddedAndPaged() throws Exception {
        call("POST", "/openfga/authorization-models", MODEL);
        for (String user : new String[] {"anne", "bob", "carl"}) {
            assertEquals(201, call("POST", "/openfga/tuples", tuple(user, "reader")).status());
        }
        // Tuples keep insertion order: page one holds anne and bob with token 2, page two only
        // carl.
        JsonNode page = call("GET", "/openfga/tuples?pageSize=2", null).body();
        assertEquals(2, page.get("data").size());
        page = call("GET", "/openfga/tuples?pageSize=2&continuationToken=" + page.get("info").get("continuationToken").asText(), null).body();
        assertEquals("user:carl", page.get("data").get(0).get("user").asText());
        assertTrue(page.get("info").get("continuationToken").isNull());
    }

    @Test
    void invalidRequestsAreRefused() throws Exception {
        call("POST", "/openfga/authorization-models", MODEL);
        assertEquals(400, call("POST", "/openfga/tuples", "{\"relation\": \"reader\", \"object\": \"document:1\"}").status());
        assertEquals(400, call("GET", "/openfga/tuples?pageSize=0", null).status());
        Reply unknownRelation = call("POST", "/openfga/tuples", tuple("anne", "writer"));
        assertEquals(400, unknownRelation.status());
        assertTrue(unknownRelation.body().get("message").asText().contains("relation 'document#writer' not found"));
    }

    /**
     * Settings, when not empty, must begin with a comma, as they are appended after storeId.
     */
    private AuthorizationEngineProvider started(String storeId, String settings) throws Exception {
        return ExampleHost.provider("{\"connectionUri\": \"http://127.0.0.1:" + openFga.port() + "\", \"storeId\": \"" + storeId + "\"" + settings + "}").start();
    }

    private JsonNode evaluate(String action) throws Exception {
        return call("POST", "/access/v1/evaluation", objectMapper.writeValueAsString(request(action))).body();
    }

    /**
     * Subject and resource match what tuple() writes for anne, so checks see that stored tuple.
     */
    private static AuthorizationEngineRequest request(String action) {
        return new AuthorizationEngineRequest(new AuthorizationEngineRequest.Subject("user", "anne"),
                new AuthorizationEngineRequest.Resource("document", "1"), new AuthorizationEngineRequest.Action(action));
    }

    private static String tuple(String user, String relation) {
        return "{\"user\": \"user:" + user + "\", \"relation\": \"" + relation + "\", \"object\": \"document:1\"}";
    }

    private Reply call(String method, String path, String body) throws Exception {
        // The host was asked for port 0, so the bound port is read from the listener the Grizzly
        // factory names grizzly.
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getListener("grizzly").getPort() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
        // Only bodies starting with { are parsed; any other reply leaves body null.
        return new Reply(response.statusCode(), response.body().startsWith("{") ? objectMapper.readTree(response.body()) : null);
    }

    private record Reply(int status, JsonNode body) { }
}
