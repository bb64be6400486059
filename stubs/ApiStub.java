/*
 * Stand-in for the phone-verification API and for the carrier, not the real service. It lets
 * MagicalAuth, Utils.fetchX and Utils.reportMetric run against this machine. All state is kept in
 * memory, and every answer is computed from the requests received.
 *
 * Run: java -cp "$(cat target/classpath.txt)" stubs/ApiStub.java PORT CLIENT_ID CLIENT_SECRET DEVICE_PHONE
 * DEVICE_PHONE is the number of the phone that opens the verification link.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ApiStub {
    private static final String AUTH = "/magic-auth/v2/auth/";
    private static final Pattern HEX_64 = Pattern.compile("^[0-9a-f]{64}$");
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final SecureRandom random = new SecureRandom();

    private static String clientId;
    private static String clientSecret;
    private static String devicePhone;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final List<JsonNode> metrics = new ArrayList<>();

    static class Session {
        String useCase;
        String phoneNumber;
        String feHash;
        String aggCode;
        String credential;
        boolean completed;
    }

    /** Thrown by a handler to answer with an error body. */
    static class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        clientId = args[1];
        clientSecret = args[2];
        devicePhone = args[3];

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ApiStub::handle);
        server.start();
        System.out.println("ApiStub listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonNode body = "POST".equals(method) && !path.equals("/oauth2-cc/token")
                    ? mapper.readTree(exchange.getRequestBody()) : null;
            Object reply;
            if (path.equals("/oauth2-cc/token") && method.equals("POST")) {
                reply = token(exchange);
            } else if (path.startsWith("/device/") && method.equals("GET")) {
                reply = device(path.substring("/device/".length()));
            } else if (path.equals("/metrics") && method.equals("POST")) {
                reply = metric(body);
            } else if (path.startsWith(AUTH)) {
                checkBearer(exchange);
                String route = path.substring(AUTH.length());
                if (route.equals("prepare") && method.equals("POST")) {
                    reply = prepare(exchange, body);
                } else if (route.equals("complete") && method.equals("POST")) {
                    complete(body);
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    return;
                } else if (route.startsWith("status/") && method.equals("GET")) {
                    reply = status(route.substring("status/".length()));
                } else if (route.equals("verify-phone-number") && method.equals("POST")) {
                    Session session = checkCredential(body);
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("phone_number", session.phoneNumber);
                    result.put("verified", devicePhone.equals(session.phoneNumber));
                    reply = result;
                } else if (route.equals("get-phone-number") && method.equals("POST")) {
                    checkCredential(body);
                    reply = Map.of("phone_number", devicePhone);
                } else if (route.equals("report-invocation") && method.equals("POST")) {
                    findSession(body.path("session_id").asText(null));
                    reply = Map.of("success", true);
                } else {
                    throw new ApiError(404, "BAD_REQUEST", "No route " + method + " " + path);
                }
            } else {
                throw new ApiError(404, "BAD_REQUEST", "No route " + method + " " + path);
            }
            send(exchange, 200, reply);
        } catch (ApiError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            error.put("request_id", UUID.randomUUID().toString());
            send(exchange, e.status, error);
        } catch (Exception e) {
            send(exchange, 400, Map.of("code", "BAD_REQUEST", "message", String.valueOf(e.getMessage()),
                    "request_id", UUID.randomUUID().toString()));
        }
    }

    private static Object token(HttpExchange exchange) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !form.equals("grant_type=client_credentials")) {
            throw new ApiError(401, "INVALID_CREDENTIALS", "Invalid client credentials");
        }
        String token = randomHex(32);
        tokens.add(token);
        return Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600);
    }

    private static void checkBearer(HttpExchange exchange) throws ApiError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ") || !tokens.contains(header.substring(7))) {
            throw new ApiError(401, "UNAUTHORIZED", "Missing or unknown bearer token");
        }
    }

    private static Object prepare(HttpExchange exchange, JsonNode body) throws Exception {
        if (body.path("nonce").asText("").isEmpty()) {
            throw new ApiError(400, "MISSING_PARAMETERS", "nonce is required");
        }
        String feHash = body.path("fe_hash").asText("");
        if (!HEX_64.matcher(feHash).matches()) {
            throw new ApiError(400, "VALIDATION_ERROR", "fe_hash must be 64 lowercase hex characters");
        }
        Session session = new Session();
        String parentId = body.path("options").path("parent_session_id").asText(null);
        if (parentId != null) {
            Session parent = findSession(parentId);
            session.useCase = parent.useCase;
            session.phoneNumber = parent.phoneNumber;
        } else {
            session.useCase = body.path("use_case").asText("");
            session.phoneNumber = body.path("phone_number").asText(null);
            if (!session.useCase.equals("GetPhoneNumber") && !session.useCase.equals("VerifyPhoneNumber")) {
                throw new ApiError(400, "INVALID_USE_CASE", "Unknown use_case: " + session.useCase);
            }
        }
        session.feHash = feHash;
        String sessionKey = randomHex(16);
        sessions.put(sessionKey, session);

        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String statusUrl = base + AUTH + "status/" + sessionKey;
        boolean desktop = "desktop".equals(body.path("client_info").path("platform").asText());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("authentication_strategy", desktop ? "desktop" : "link");
        reply.put("session", Map.of("session_key", sessionKey));
        reply.put("data", desktop
                ? Map.of("data", Map.of("status_url", statusUrl))
                : Map.of("url", base + "/device/" + sessionKey, "status_url", statusUrl));
        return reply;
    }

    /** The user's phone opening the link: its carrier vouches for it with agg_code and a credential. */
    private static Object device(String sessionKey) throws ApiError {
        Session session = findSession(sessionKey);
        session.aggCode = randomHex(32);
        session.credential = randomHex(24);
        return Map.of("session_key", sessionKey, "agg_code", session.aggCode, "credential", session.credential);
    }

    private static void complete(JsonNode body) throws Exception {
        Session session = findSession(body.path("session_key").asText(null));
        checkFeCode(session, body.path("fe_code").asText(""));
        if (session.aggCode == null || !session.aggCode.equals(body.path("agg_code").asText())) {
            throw new ApiError(422, "INVALID_VERIFICATION", "agg_code does not match the device's");
        }
        session.completed = true;
    }

    private static Object status(String sessionKey) throws ApiError {
        Session session = findSession(sessionKey);
        return Map.of("session_key", sessionKey, "status", session.completed ? "completed" : "pending");
    }

    private static Session checkCredential(JsonNode body) throws Exception {
        Session session = sessions.get(body.path("session").path("session_key").asText(""));
        String credential = body.path("credential").asText("");
        if (session == null || session.credential == null || !session.credential.equals(credential)) {
            throw new ApiError(422, "INVALID_VERIFICATION", "Unknown session or credential");
        }
        if (body.has("fe_code")) {
            checkFeCode(session, body.path("fe_code").asText());
        }
        return session;
    }

    private static Object metric(JsonNode report) {
        synchronized (metrics) {
            metrics.add(report);
            return Map.of("received", metrics.size(), "sessionId", report.path("sessionId").asText());
        }
    }

    private static Session findSession(String sessionKey) throws ApiError {
        Session session = sessionKey == null ? null : sessions.get(sessionKey);
        if (session == null) {
            throw new ApiError(404, "SESSION_NOT_FOUND", "Unknown session: " + sessionKey);
        }
        return session;
    }

    private static void checkFeCode(Session session, String feCode) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(feCode.getBytes(StandardCharsets.UTF_8));
        if (!HexFormat.of().formatHex(hash).equals(session.feHash)) {
            throw new ApiError(403, "BROWSER_MISMATCH", "fe_code does not match this session's browser");
        }
    }

    private static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static void send(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
