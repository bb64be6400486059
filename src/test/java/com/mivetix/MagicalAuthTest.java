/*
 * Drives the MagicalAuth client against a local FakeApi, or with no server where checks must fail
 * before any call. It covers how the bearer token is cached, refreshed, retried and rejected, and
 * the exact bodies each endpoint sends. It also covers how error replies become MagicalAuthError
 * and which requests the client refuses locally. Tests register replies per path with reply and
 * then read back recorded requests through requests(path). The body, error and session helpers cut
 * the repetition.
 */
package com.mivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.core.Constants;
import com.mivetix.core.Types;
import com.mivetix.exception.AuthError;
import com.mivetix.exception.MagicalAuthError;
import com.mivetix.service.MagicalAuth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class MagicalAuthTest {
    private static final String AUTH = "/magic-auth/v2/auth/";
    /**
     * This is the status path for session "k", the key that every canned reply and request in
     * these tests uses.
     */
    private static final String STATUS = AUTH + "status/k";
    /**
     * These are 64 lowercase hex characters, a value that passes the format rules for fe_code and
     * agg_code.
     */
    private static final String HEX = "ab".repeat(32);
    private static final ObjectMapper mapper = new ObjectMapper();

    private static JsonNode body(FakeApi api, String path) throws Exception {
        List<FakeApi.Request> requests = api.requests(path);
        // Reads the most recent request to the path, so a path called twice is checked on its
        // latest body. If nothing was recorded, get(-1) throws.
        return mapper.readTree(requests.get(requests.size() - 1).body());
    }

    private static MagicalAuthError error(Executable call) {
        return assertThrows(MagicalAuthError.class, call);
    }

    private static Types.SessionInfo session() throws Exception {
        // Built through Jackson from snake_case JSON, so only session_key is set, as it would be
        // in a parsed server reply.
        return mapper.readValue("{\"session_key\":\"k\"}", Types.SessionInfo.class);
    }

    // ==================== Token ====================

    @Test
    void oneTokenServesTwoCallsUntilCleared() throws Exception {
        try (FakeApi api = new FakeApi()) {
            // This single registered reply answers all three status calls below.
            api.reply(STATUS, 200, "{\"status\":\"pending\"}");
            MagicalAuth auth = api.client();
            auth.checkStatus("k");
            auth.checkStatus("k");
            List<FakeApi.Request> tokens = api.requests("/oauth2-cc/token");
            // Two status calls cost only one token request, so the token from the first call is
            // cached and reused.
            assertEquals(1, tokens.size());
            assertEquals("grant_type=client_credentials", tokens.get(0).body());
            assertEquals("Basic aWQ6c2VjcmV0", tokens.get(0).authorization());
            // Index 1 is the second status call, and it still carries the first token issued.
            assertEquals("Bearer token-1", api.requests(STATUS).get(1).authorization());

            // Clearing the cache forces the next call to fetch a new token, which FakeApi numbers
            // token-2.
            auth.clearTokenCache();
            auth.checkStatus("k");
            assertEquals("Bearer token-2", api.requests(STATUS).get(2).authorization());
        }
    }

    @Test
    void tokenInsideRefreshBufferIsFetchedAgain() throws Exception {
        try (FakeApi api = new FakeApi()) {
            api.reply(STATUS, 200, "{\"status\":\"pending\"}");
            Config config = new Config("id", "secret", api.url());
            // A buffer of 3600 makes the cached token count as due for refresh, so each of the two
            // calls below fetches its own token.
            config.setTokenRefreshBuffer(3600);
            MagicalAuth auth = new GlideClient(config).magicalAuth;
            auth.checkStatus("k");
            auth.checkStatus("k");
            assertEquals(2, api.requests("/oauth2-cc/token").size());
        }
    }

    @Test
    void unauthorizedCallRetriesOnceWithNewToken() throws Exception {
        try (FakeApi api = new FakeApi()) {
            // Replies chained on one path are served in order: the first call gets 401 and the
            // retry gets 200.
            api.reply(STATUS, 401, "{}").reply(STATUS, 200, "{\"status\":\"completed\"}");
            assertEquals("completed", api.client().checkStatus("k").getStatus());
            List<FakeApi.Request> calls = api.requests(STATUS);
            assertEquals("Bearer token-1", calls.get(0).authorization());
            // The retry happens once and uses a freshly fetched token, not the one that was
            // refused.
            assertEquals("Bearer token-2", calls.get(1).authorization());
        }
    }

    @Test
    void rejectedCredentialsThrowAuthError() throws Exception {
        try (FakeApi api = new FakeApi()) {
            api.reply("/oauth2-cc/token", 401, "{}");
            // A 401 from the token endpoint becomes AuthError with INVALID_CREDENTIALS and status
            // 401, not a MagicalAuthError.
            AuthError e = assertThrows(AuthError.class, () -> api.client().checkStatus("k"));
            assertEquals(AuthError.INVALID_CREDENTIALS, e.getErrorCode());
            assertEquals(401, e.getStatusCode());
            // The status call is never sent, because the failure happens while obtaining the
            // token.
            assertTrue(api.requests(STATUS).isEmpty());
        }
    }

    // ==================== Endpoints ====================

    @Test
    void prepareSendsHashOfTheLinkFeCode() throws Exception {
        try (FakeApi api = new FakeApi()) {
            // The unknown "extra" field must not break parsing of the reply.
            api.reply(AUTH + "prepare", 200, "{\"authentication_strategy\":\"link\",\"session\":{\"session_key\":\"k\"},"
                    + "\"data\":{\"url\":\"u\"},\"extra\":1}");
            Types.PrepareRequest request = new Types.PrepareRequest();
            request.setUseCase(Constants.UseCase.VERIFY_PHONE_NUMBER);
            request.setPhoneNumber("+15550102030");
            Types.PrepareResponse response = api.client().prepare(request);

            assertEquals(Constants.AuthenticationStrategy.LINK, response.getAuthenticationStrategy());
            assertEquals("k", response.getSession().getSessionKey());
            assertEquals(32, request.getNonce().length());
            JsonNode sent = body(api, AUTH + "prepare");
            assertEquals(request.getNonce(), sent.get("nonce").asText());
            assertEquals("VerifyPhoneNumber", sent.get("use_case").asText());
            assertEquals("+15550102030", sent.get("phone_number").asText());
            // For the link strategy the client keeps the fe code on the response and sends only
            // its SHA-256 digest as fe_hash. The digest is 64 lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(response.getFeCode().getBytes(StandardCharsets.UTF_8));
            assertEquals(HexFormat.of().formatHex(hash), sent.get("fe_hash").asText());
        }
    }

    @Test
    void prepareKeepsFeCodeForDesktopAndInheritsFromParent() throws Exception {
        try (FakeApi api = new FakeApi()) {
            api.reply(AUTH + "prepare", 200, "{\"authentication_strategy\":\"desktop\",\"session\":{\"session_key\":\"k\"}}");
            Types.PrepareOptions options = new Types.PrepareOptions();
            options.setParentSessionId("parent");
            Types.PrepareRequest request = new Types.PrepareRequest();
            request.setOptions(options);
            request.setNonce("my-nonce");
            Types.PrepareResponse response = api.client().prepare(request);

            // For the desktop strategy the response holds no fe code.
            assertNull(response.getFeCode());
            JsonNode sent = body(api, AUTH + "prepare");
            // A nonce the caller set is sent unchanged rather than replaced.
            assertEquals("my-nonce", sent.get("nonce").asText());
            assertEquals("parent", sent.get("options").get("parent_session_id").asText());
            // A parent session id lets prepare pass with no use case, and an unset use_case is
            // left out of the body rather than sent as null.
            assertFalse(sent.has("use_case"));
        }
    }

    @Test
    void verifyAndGetPhoneNumberSendSessionAndCredential() throws Exception {
        try (FakeApi api = new FakeApi()) {
            api.reply(AUTH + "verify-phone-number", 200, "{\"phone_number\":\"+15550102030\",\"verified\":true}");
            api.reply(AUTH + "get-phone-number", 200, "{\"phone_number\":\"+15550102031\"}");
            MagicalAuth auth = api.client();
            Types.VerifyPhoneNumberRequest verify = new Types.VerifyPhoneNumberRequest();
            verify.setSession(session());
            verify.setCredential("cred");
            verify.setFeCode(HEX);
            Types.VerifyPhoneNumberResponse verified = auth.verifyPhoneNumber(verify);
            assertTrue(verified.isVerified());
            assertEquals("+15550102030", verified.getPhoneNumber());
            // Map equality proves the body holds exactly these three keys and nothing else.
            assertEquals(Map.of("session", Map.of("session_key", "k"), "credential", "cred", "fe_code", HEX),
                    mapper.convertValue(body(api, AUTH + "verify-phone-number"), Map.class));

            Types.GetPhoneNumberRequest get = new Types.GetPhoneNumberRequest();
            get.setSession(session());
            get.setCredential("cred");
            assertEquals("+15550102031", auth.getPhoneNumber(get).getPhoneNumber());
            // Unlike verify, get-phone-number sends no fe_code.
            assertEquals(Map.of("session", Map.of("session_key", "k"), "credential", "cred"),
                    mapper.convertValue(body(api, AUTH + "get-phone-number"), Map.class));
        }
    }

    @Test
    void reportInvocationCompleteAndStatus() throws Exception {
        try (FakeApi api = new FakeApi()) {
            api.reply(AUTH + "report-invocation", 200, "{\"success\":true}");
            // complete is answered with 204 and an empty body, which the client must accept
            // without parsing.
            api.reply(AUTH + "complete", 204, "");
            api.reply(STATUS, 200, "{\"session_key\":\"k\",\"status\":\"completed\"}");
            MagicalAuth auth = api.client();

            Types.ReportInvocationRequest report = new Types.ReportInvocationRequest();
            report.setSessionId("k");
            assertTrue(auth.reportInvocation(report).isSuccess());
            assertEquals("k", body(api, AUTH + "report-invocation").get("session_id").asText());

            Types.CompleteRequest complete = new Types.CompleteRequest();
            complete.setSessionKey("k");
            complete.setFeCode(HEX);
            complete.setAggCode("cd".repeat(32));
            auth.complete(complete);
            assertEquals(Map.of("session_key", "k", "fe_code", HEX, "agg_code", "cd".repeat(32)),
                    mapper.convertValue(body(api, AUTH + "complete"), Map.class));

            assertEquals("completed", auth.checkStatus("k").getStatus());
            // checkStatus uses GET, with the session key in the path rather than in a body.
            assertEquals("GET", api.requests(STATUS).get(0).method());
        }
    }

    @Test
    void errorRepliesBecomeMagicalAuthError() throws Exception {
        try (FakeApi api = new FakeApi()) {
            // Each field of a JSON error body maps onto the exception: code, message, request_id
            // and details.
            api.reply(STATUS, 404, "{\"code\":\"SESSION_NOT_FOUND\",\"message\":\"gone\",\"request_id\":\"r1\",\"details\":{\"a\":1}}");
            // The body here is not JSON, so the client cannot read a code from it.
            api.reply(AUTH + "complete", 502, "<html>bad gateway</html>");
            MagicalAuth auth = api.client();

            MagicalAuthError e = error(() -> auth.checkStatus("k"));
            assertEquals("SESSION_NOT_FOUND", e.getErrorCode());
            assertEquals(404, e.getStatusCode());
            assertEquals("gone", e.getMessage());
            assertEquals("r1", e.getRequestId());
            assertEquals(Map.of("a", 1), e.getDetails());

            Types.CompleteRequest complete = new Types.CompleteRequest();
            complete.setSessionKey("k");
            complete.setFeCode(HEX);
            complete.setAggCode(HEX);
            e = error(() -> auth.complete(complete));
            assertEquals("INTERNAL_SERVER_ERROR", e.getErrorCode());
            assertEquals(502, e.getStatusCode());
            // When parsing fails, the code falls back to INTERNAL_SERVER_ERROR but the real HTTP
            // status 502 is kept, and the raw body goes into the message.
            assertEquals("Failed to parse error response: <html>bad gateway</html>", e.getMessage());
        }
    }

    // ==================== Request rules ====================

    private static Types.PrepareRequest prepare(Constants.UseCase useCase, String phone, String mcc, String mnc) {
        Types.PrepareRequest request = new Types.PrepareRequest();
        request.setUseCase(useCase);
        request.setPhoneNumber(phone);
        // A PLMN is attached only when an mcc is given, so an mnc passed alone is dropped.
        if (mcc != null) {
            Types.PLMN plmn = new Types.PLMN();
            plmn.setMcc(mcc);
            plmn.setMnc(mnc);
            request.setPlmn(plmn);
        }
        return request;
    }

    @Test
    void prepareRulesRefuseBeforeSending() throws Exception {
        Constants.UseCase get = Constants.UseCase.GET_PHONE_NUMBER;
        Constants.UseCase verify = Constants.UseCase.VERIFY_PHONE_NUMBER;
        // Each request maps to the expected prefix of "code message". Several cases show the order
        // of checks: a GetPhoneNumber request with a valid PLMN is still refused for carrying a
        // phone number. "+155501" has 6 digits and is too short, while the 16 digits of
        // "+1555010203012345" are too long and the 11 digits of "+15550102030" pass. A leading 0
        // after + is refused. An mcc of 2 digits and an mnc of 4 digits are each refused, while
        // 310 and 260 pass.
        Map<Types.PrepareRequest, String> refused = Map.ofEntries(
                Map.entry(prepare(null, null, null, null), "INVALID_USE_CASE use_case is required"),
                Map.entry(prepare(get, "+15550102030", "310", "260"), "INVALID_USE_CASE Phone number should not"),
                Map.entry(prepare(get, null, null, null), "MISSING_REQUIRED_FIELD PLMN"),
                Map.entry(prepare(verify, null, null, null), "MISSING_REQUIRED_FIELD Phone number is required"),
                Map.entry(prepare(verify, "15550102030", null, null), "INVALID_PHONE_NUMBER Phone number must be in E.164"),
                Map.entry(prepare(verify, "+155501", null, null), "INVALID_PHONE_NUMBER Phone number too short"),
                Map.entry(prepare(verify, "+1555010203012345", null, null), "INVALID_PHONE_NUMBER Phone number too long"),
                Map.entry(prepare(verify, "+1555-010-20", null, null), "INVALID_PHONE_NUMBER Phone number contains"),
                Map.entry(prepare(verify, "+05550102030", null, null), "INVALID_PHONE_NUMBER Invalid E.164"),
                Map.entry(prepare(get, null, "31", "260"), "MISSING_REQUIRED_FIELD MCC"),
                Map.entry(prepare(get, null, "310", "2600"), "MISSING_REQUIRED_FIELD MNC"));
        try (FakeApi api = new FakeApi()) {
            MagicalAuth auth = api.client();
            // The cases are independent, so the unspecified iteration order of Map.ofEntries does
            // not matter.
            refused.forEach((request, expected) -> {
                MagicalAuthError e = error(() -> auth.prepare(request));
                assertTrue((e.getErrorCode() + " " + e.getMessage()).startsWith(expected), e.getMessage());
                // Every local refusal reports status 400, even though no HTTP reply exists.
                assertEquals(400, e.getStatusCode());
            });
            // Nothing at all reached the server, not even a token request, so validation runs
            // before authentication.
            assertTrue(api.requests.isEmpty());
        }
    }

    @Test
    void phoneNumberCallsNeedSessionAndCredential() throws Exception {
        // No base URL is given, so every call below must fail during local validation.
        MagicalAuth auth = new GlideClient("id", "secret").magicalAuth;
        Types.VerifyPhoneNumberRequest verify = new Types.VerifyPhoneNumberRequest();
        verify.setCredential("cred");
        assertEquals("session is required", error(() -> auth.verifyPhoneNumber(verify)).getMessage());
        verify.setSession(session());
        // An empty credential is refused the same way as a missing one.
        verify.setCredential("");
        assertEquals("credential is required", error(() -> auth.verifyPhoneNumber(verify)).getMessage());

        Types.GetPhoneNumberRequest get = new Types.GetPhoneNumberRequest();
        get.setCredential("cred");
        assertEquals("session is required", error(() -> auth.getPhoneNumber(get)).getMessage());
        get.setSession(session());
        get.setCredential(null);
        MagicalAuthError e = error(() -> auth.getPhoneNumber(get));
        assertEquals("credential is required", e.getMessage());
        assertEquals("MISSING_REQUIRED_FIELD", e.getErrorCode());

        assertEquals("MISSING_REQUIRED_FIELD", error(() -> auth.reportInvocation(null)).getErrorCode());
        // An empty session key counts as missing.
        assertEquals("MISSING_REQUIRED_FIELD", error(() -> auth.checkStatus("")).getErrorCode());
    }

    @Test
    void completeRulesGuardTheDeviceBinding() {
        MagicalAuth auth = new GlideClient("id", "secret").magicalAuth;
        Types.CompleteRequest request = new Types.CompleteRequest();
        assertEquals("Complete request is required", error(() -> auth.complete(null)).getMessage());
        assertEquals("session_key is required", error(() -> auth.complete(request)).getMessage());

        request.setSessionKey("k");
        MagicalAuthError e = error(() -> auth.complete(request));
        // Once session_key is present, a missing fe_code is reported as MISSING_BINDING_COOKIE
        // with 403 rather than as a plain missing field.
        assertEquals("MISSING_BINDING_COOKIE", e.getErrorCode());
        assertEquals(403, e.getStatusCode());

        request.setFeCode(HEX.toUpperCase());
        // The uppercase fe_code gets past the cookie check, and the missing agg_code is reported
        // before anything is said about the fe_code's form.
        assertEquals("agg_code is required", error(() -> auth.complete(request)).getMessage());

        request.setAggCode(HEX);
        // With both codes present, the client itself refuses the uppercase fe_code with
        // DEVICE_BINDING_FAILED and 403, as no server is involved.
        e = error(() -> auth.complete(request));
        assertEquals("DEVICE_BINDING_FAILED", e.getErrorCode());
        assertEquals(403, e.getStatusCode());
    }
}
