/*
 * Stand-in for an OpenFGA server, for running and testing the plug-in where none can be had: a small
 * replacement on the JDK's HTTP server that keeps one store in memory and answers only the calls that the
 * OpenFGA Java SDK makes for the plug-in, in OpenFGA's JSON and status codes. A check looks at stored tuples
 * only: no rewrite rules of the model are evaluated. POST /oauth/token is a plain stand-in of the OAuth2
 * token issuer (client credentials), handing out the preshared key.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFgaStandIn {

    private static final Logger logger = LoggerFactory.getLogger(OpenFgaStandIn.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String ULID_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final Pattern STORE_PATH = Pattern.compile("/stores/([^/]*)(.*)");
    private static final int DEFAULT_PAGE_SIZE = 50;

    private final HttpServer server;
    private final String storeId;
    private final String storeName;
    private final String presharedKey;
    private final String clientId;
    private final String clientSecret;
    private final SecureRandom random = new SecureRandom();
    private final List<ObjectNode> models = new ArrayList<>();
    private final Set<List<String>> tuples = new LinkedHashSet<>();

    public OpenFgaStandIn(int port, String storeId, String storeName, String presharedKey, String clientId, String clientSecret) throws IOException {
        this.storeId = storeId;
        this.storeName = storeName;
        this.presharedKey = presharedKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
        logger.info("OpenFGA stand-in listening on http://127.0.0.1:{}, store {} ({})", port(), storeId, storeName);
    }

    /** Options: --port (8080), --store-id, --store-name, and optionally --preshared-key, --client-id, --client-secret. */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        new OpenFgaStandIn(Integer.parseInt(options.getOrDefault("port", "8080")), options.get("store-id"),
                options.getOrDefault("store-name", "openfga"), options.get("preshared-key"),
                options.get("client-id"), options.get("client-secret"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] request = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            Matcher store = STORE_PATH.matcher(path);
            if (method.equals("POST") && path.equals("/oauth/token")) {
                reply = token(query(new String(request, StandardCharsets.UTF_8)));
            } else if (!store.matches()) {
                reply = error(404, "undefined_endpoint", "Not Found");
            } else if (presharedKey != null && !("Bearer " + presharedKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = error(401, "unauthenticated", "unauthenticated");
            } else if (store.group(1).length() != 26 || !store.group(1).chars().allMatch(c -> ULID_ALPHABET.indexOf(c) >= 0)) {
                reply = error(400, "validation_error", "invalid StoreId: value does not match regex pattern \"^[ABCDEFGHJKMNPQRSTVWXYZ0-9]{26}$\"");
            } else if (!store.group(1).equals(storeId)) {
                reply = error(404, "store_id_not_found", "store_id_not_found");
            } else {
                reply = route(method, store.group(2), query(exchange.getRequestURI().getRawQuery()), objectMapper.readTree(request));
            }
        } catch (Reply error) {
            reply = error;
        }
        byte[] bytes = objectMapper.writeValueAsBytes(reply.body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply route(String method, String path, Map<String, String> query, JsonNode body) {
        switch (method + " " + path) {
            case "GET " -> {
                return new Reply(200, Map.of("id", storeId, "name", storeName));
            }
            case "POST /authorization-models" -> {
                if (!body.path("type_definitions").isArray() || body.path("type_definitions").isEmpty()) {
                    return error(400, "validation_error", "invalid WriteAuthorizationModelRequest.TypeDefinitions: value must contain at least 1 item(s)");
                }
                // The model is stored as sent, checked only for a non-empty type list, unlike
                // OpenFGA, which validates a model's type definitions and relations before writing
                // it.
                ObjectNode model = ((ObjectNode) body).put("id", newId());
                models.addFirst(model);
                return new Reply(201, Map.of("authorization_model_id", model.get("id").asText()));
            }
            case "GET /authorization-models" -> {
                return page(models, query.get("page_size"), query.get("continuation_token"), "authorization_models", model -> model);
            }
            case "POST /read" -> {
                return page(new ArrayList<>(tuples), body.path("page_size").asText(null), body.path("continuation_token").asText(null), "tuples",
                        tuple -> Map.of("key", Map.of("user", tuple.get(0), "relation", tuple.get(1), "object", tuple.get(2))));
            }
            case "POST /write" -> {
                ObjectNode model = model(body.path("authorization_model_id").asText(""));
                Set<List<String>> result = new LinkedHashSet<>(tuples);
                for (JsonNode key : body.path("writes").path("tuple_keys")) {
                    if (!result.add(tuple(model, key))) {
                        return error(400, "write_failed_due_to_invalid_input", "cannot write a tuple which already exists: " + key);
                    }
                }
                for (JsonNode key : body.path("deletes").path("tuple_keys")) {
                    if (!result.remove(tuple(model, key))) {
                        return error(400, "write_failed_due_to_invalid_input", "cannot delete a tuple which does not exist: " + key);
                    }
                }
                tuples.clear();
                tuples.addAll(result);
                return new Reply(200, Map.of());
            }
            case "POST /check" -> {
                List<String> tuple = tuple(model(body.path("authorization_model_id").asText("")), body.path("tuple_key"));
                return new Reply(200, Map.of("allowed", tuples.contains(tuple), "resolution", ""));
            }
            default -> {
                if (method.equals("GET") && path.startsWith("/authorization-models/")) {
                    return new Reply(200, Map.of("authorization_model", model(path.substring("/authorization-models/".length()))));
                }
                return error(404, "undefined_endpoint", "Not Found");
            }
        }
    }

    /** The model named by its id, else the newest. */
    private ObjectNode model(String id) {
        if (models.isEmpty() && id.isEmpty()) {
            throw error(400, "latest_authorization_model_not_found", "No authorization models found for store '" + storeId + "'");
        }
        return models.stream()
                .filter(model -> id.isEmpty() || model.get("id").asText().equals(id))
                .findFirst()
                .orElseThrow(() -> error(400, "authorization_model_not_found", "Authorization Model '" + id + "' not found"));
    }

    /** A tuple key as [user, relation, object], once its object type and relation are found in the model. */
    private List<String> tuple(ObjectNode model, JsonNode key) {
        String object = key.path("object").asText();
        String relation = key.path("relation").asText();
        String type = object.split(":", 2)[0];
        JsonNode definition = null;
        for (JsonNode candidate : model.path("type_definitions")) {
            if (candidate.path("type").asText().equals(type)) {
                definition = candidate;
            }
        }
        if (definition == null) {
            throw error(400, "validation_error", "type '" + type + "' not found");
        }
        if (!definition.path("relations").has(relation)) {
            throw error(400, "validation_error", "relation '" + type + "#" + relation + "' not found");
        }
        // Only the object's type and relation are checked against the model; the user is taken as
        // given, unlike OpenFGA, which rejects a user whose type the relation does not allow.
        return List.of(key.path("user").asText(), relation, object);
    }

    /** One page from an offset that the continuation token carries; the token is "" when nothing more follows. */
    private <T> Reply page(List<T> items, String pageSize, String continuationToken, String name, Function<T, ?> view) {
        int size = pageSize == null || pageSize.isEmpty() ? DEFAULT_PAGE_SIZE : Integer.parseInt(pageSize);
        int from = continuationToken == null || continuationToken.isEmpty() ? 0 : Integer.parseInt(continuationToken);
        int to = Math.min(items.size(), from + size);
        List<?> page = items.subList(Math.min(from, to), to).stream().map(view).toList();
        return new Reply(200, Map.of(name, page, "continuation_token", to < items.size() ? String.valueOf(to) : ""));
    }

    private Reply token(Map<String, String> form) {
        if (clientId == null || !clientId.equals(form.get("client_id")) || !Objects.equals(clientSecret, form.get("client_secret"))) {
            return error(401, "unauthenticated", "invalid client credentials");
        }
        return new Reply(200, Map.of("access_token", presharedKey, "expires_in", 3600, "token_type", "Bearer"));
    }

    /**
     * Every character is random, so ids carry no time order, unlike the ULIDs OpenFGA issues; list
     * order comes only from addFirst in route.
     */
    private String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 26; i++) {
            id.append(ULID_ALPHABET.charAt(random.nextInt(ULID_ALPHABET.length())));
        }
        return id.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static Reply error(int status, String code, String message) {
        return new Reply(status, Map.of("code", code, "message", message));
    }

    private static class Reply extends RuntimeException {

        private final int status;
        private final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }
}
