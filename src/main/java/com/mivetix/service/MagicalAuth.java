/*
 * Client for a phone-verification API: each public instance method checks its request, builds a
 * JSON body or a GET path, sends it with a bearer token over one shared HttpClient, and decodes
 * the 2xx reply into a Types response. Tokens come from a client-credentials exchange and are
 * cached in two volatile fields guarded by a lock. They are refreshed ahead of expiry and dropped
 * on a 401, so each call retries once with a fresh token. Non-2xx replies become MagicalAuthError
 * through handleError. For device binding, prepare makes a random fe_code and sends only its
 * SHA-256 hash; the static cookie builders, the cookie parser and the completion page carry that
 * fe_code through the browser so a server can later pass it to complete.
 */
package com.mivetix.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.Config;
import com.mivetix.core.Constants;
import com.mivetix.core.Types;
import com.mivetix.exception.AuthError;
import com.mivetix.exception.ErrorCode;
import com.mivetix.exception.MagicalAuthError;
import com.mivetix.logging.Logger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Main service class for SDK operations.
 */
public class MagicalAuth {

    /**
     * Supplies the base URL, client credentials and token refresh buffer; it is read on every API
     * request and every token fetch.
     */
    private final Config config;
    /**
     * Falls back to Logger.DefaultLogger when the constructor receives null, so the methods below
     * call it without null checks.
     */
    private final Logger.LoggerInterface logger;
    /**
     * One mapper handles all request bodies, response bodies and error bodies; it is not
     * reconfigured after the constructor, which lets concurrent calls share it.
     */
    private final ObjectMapper objectMapper;
    /**
     * Built once and reused by every API call and token call, so connections can be pooled across
     * calls.
     */
    private final HttpClient httpClient;
    /**
     * Source of both the nonce characters and the fe_code bytes.
     */
    private final SecureRandom secureRandom;

    // Token caching
    private final ReentrantLock tokenLock;
    /**
     * Current bearer token; it is volatile so the lock-free fast path in getAccessToken sees a
     * value written under tokenLock by another thread. It is null before the first fetch and after
     * clearTokenCache.
     */
    private volatile String cachedAccessToken;
    /**
     * Absolute local expiry of the cached token; isTokenValid subtracts the configured refresh
     * buffer from it.
     */
    private volatile Instant cachedExpiresAt;

    /**
     * Sent on every API POST and GET, but not on the token request.
     */
    private static final String USER_AGENT = "glide-be-sdk-java/5.1.1";

    // Security constants
    private static final int NONCE_LENGTH = 32;
    /**
     * 32 random bytes become 64 hex characters, the length that computeFeHash and the cookie
     * helpers check for.
     */
    private static final int FE_CODE_BYTES = 32;
    /**
     * 62 symbols; generateNonce draws each nonce character uniformly from this set.
     */
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Lowercase digits, so bytesToHex output meets the lowercase hex rule applied to fe_code.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    // Token endpoint constants
    private static final String TOKEN_ENDPOINT = "/oauth2-cc/token";
    /**
     * Form encoding is used only for the token request; API calls send JSON.
     */
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    private static final String GRANT_TYPE_BODY = "grant_type=client_credentials";
    /**
     * Used when the token response omits expires_in or gives zero or a negative value.
     */
    private static final int DEFAULT_TOKEN_EXPIRY_SECONDS = 3600; // 1 hour

    /**
     * Builds all per-instance state. The token cache starts empty, so the first API call triggers
     * a token fetch. The client prefers HTTP/2, waits at most 30 seconds to connect, and follows
     * redirects as Redirect.NORMAL does, which excludes HTTPS-to-HTTP hops.
     */
    public MagicalAuth(Config config, Logger.LoggerInterface logger) {
        this.config = config;
        this.logger = logger != null ? logger : new Logger.DefaultLogger();
        this.objectMapper = new ObjectMapper();
        this.secureRandom = new SecureRandom();
        this.tokenLock = new ReentrantLock();
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    // ==================== Prepare Method ====================

    /**
     * POST /magic-auth/v2/auth/prepare
     */
    public Types.PrepareResponse prepare(Types.PrepareRequest request) throws Exception {
        // Validation runs before the nonce is filled in, so it sees the request exactly as the
        // caller passed it.
        Validation.validatePrepareRequest(request);

        // Generate nonce if not provided
        if (request.getNonce() == null || request.getNonce().isEmpty()) {
            // A missing or empty nonce is replaced by 32 random alphanumerics. The request object
            // is changed in place, so the caller can read the nonce back from it after the call.
            request.setNonce(generateNonce());
        }

        // Generate fe_code for device binding
        String feCode = generateFeCode();
        // A fresh fe_code is made on every call. Only its SHA-256 hex digest is sent; the raw
        // value stays local until the strategy in the reply is known.
        String feHash = computeFeHash(feCode);

        // nonce and fe_hash are always present. The optional fields below are added only when set,
        // so the JSON leaves them out instead of sending null.
        Map<String, Object> body = new HashMap<>();
        body.put("nonce", request.getNonce());
        body.put("fe_hash", feHash);

        if (request.getUseCase() != null) {
            // The enum is sent by its wire value from getValue(), not by its Java name.
            body.put("use_case", request.getUseCase().getValue());
        }
        if (request.getPhoneNumber() != null && !request.getPhoneNumber().isEmpty()) {
            body.put("phone_number", request.getPhoneNumber());
        }
        if (request.getPlmn() != null) {
            // Sent as a nested object with exactly the keys mcc and mnc.
            body.put("plmn", Map.of("mcc", request.getPlmn().getMcc(), "mnc", request.getPlmn().getMnc()));
        }
        if (request.getConsentData() != null) {
            // A HashMap is used rather than Map.of, so policy_text can be left out when it is
            // null.
            Map<String, String> consent = new HashMap<>();
            consent.put("consent_text", request.getConsentData().getConsentText());
            consent.put("policy_link", request.getConsentData().getPolicyLink());
            if (request.getConsentData().getPolicyText() != null) {
                consent.put("policy_text", request.getConsentData().getPolicyText());
            }
            body.put("consent_data", consent);
        }
        if (request.getClientInfo() != null) {
            // A missing user agent or platform becomes "unknown", so both keys are always present;
            // Map.of would not accept a null value.
            body.put("client_info", Map.of(
                "user_agent", request.getClientInfo().getUserAgent() != null ? request.getClientInfo().getUserAgent() : "unknown",
                "platform", request.getClientInfo().getPlatform() != null ? request.getClientInfo().getPlatform() : "unknown"
            ));
        }
        if (request.getOptions() != null) {
            // Options are collected first and attached only if at least one is set. An options
            // object with neither a parent session id nor a theme adds nothing to the body.
            Map<String, String> options = new HashMap<>();
            if (request.getOptions().getParentSessionId() != null && !request.getOptions().getParentSessionId().isEmpty()) {
                options.put("parent_session_id", request.getOptions().getParentSessionId());
            }
            if (request.getOptions().getTheme() != null) {
                options.put("theme", request.getOptions().getTheme());
            }
            if (!options.isEmpty()) {
                body.put("options", options);
            }
        }

        // Any status of 400 or above has already thrown by the time this returns, so the body
        // parsed next is a success reply.
        HttpResponse<String> response = sendRequestWithRetry("/magic-auth/v2/auth/prepare", body);
        Types.PrepareResponse prepareResponse = objectMapper.readValue(response.body(), Types.PrepareResponse.class);

        logger.debug("Prepare completed: strategy=" + prepareResponse.getAuthenticationStrategy());

        // Inject fe_code for LINK flow only
        if (prepareResponse.getAuthenticationStrategy() == Constants.AuthenticationStrategy.LINK) {
            // For any strategy other than LINK, this method does not set feCode on the response
            // and the raw code is dropped, so only its hash ever left this process. Example: a
            // LINK reply hands the caller the 64-character code to put in the binding cookie.
            prepareResponse.setFeCode(feCode);
        }

        return prepareResponse;
    }

    // ==================== Phone Number Methods ====================

    /**
     * POST /magic-auth/v2/auth/verify-phone-number
     */
    public Types.VerifyPhoneNumberResponse verifyPhoneNumber(Types.VerifyPhoneNumberRequest request) throws Exception {
        // Only presence is checked; the session object goes into the JSON body as it is, and the
        // server judges its content.
        if (request.getSession() == null) {
            throw new MagicalAuthError(ErrorCode.MISSING_REQUIRED_FIELD.getCode(), 400, "session is required");
        }
        if (request.getCredential() == null || request.getCredential().isEmpty()) {
            throw new MagicalAuthError(ErrorCode.MISSING_REQUIRED_FIELD.getCode(), 400, "credential is required");
        }

        Map<String, Object> body = new HashMap<>();
        body.put("session", request.getSession());
        body.put("credential", request.getCredential());
        // fe_code is optional: null or empty leaves the key out of the body entirely.
        if (request.getFeCode() != null && !request.getFeCode().isEmpty()) {
            body.put("fe_code", request.getFeCode());
        }

        // Shares the single 401 retry and the error mapping used by every POST endpoint.
        HttpResponse<String> response = sendRequestWithRetry("/magic-auth/v2/auth/verify-phone-number", body);
        Types.VerifyPhoneNumberResponse result = objectMapper.readValue(response.body(), Types.VerifyPhoneNumberResponse.class);

        logger.debug("VerifyPhoneNumber completed: verified=" + result.isVerified());
        return result;
    }

    /**
     * POST /magic-auth/v2/auth/get-phone-number
     */
    public Types.GetPhoneNumberResponse getPhoneNumber(Types.GetPhoneNumberRequest request) throws Exception {
        // The required-field checks and body shape are the same as in verifyPhoneNumber; only the
        // endpoint and the response type differ.
        if (request.getSession() == null) {
            throw new MagicalAuthError(ErrorCode.MISSING_REQUIRED_FIELD.getCode(), 400, "session is required");
        }
        if (request.getCredential() == null || request.getCredential().isEmpty()) {
            throw new MagicalAuthError(ErrorCode.MISSING_REQUIRED_FIELD.getCode(), 400, "credential is required");
        }

        Map<String, Object> body = new HashMap<>();
        body.put("session", request.getSession());
        body.put("credential", request.getCredential());
        if (request.getFeCode() != null && !request.getFeCode().isEmpty()) {
            body.put("fe_code", request.getFeCode());
        }

        HttpResponse<String> response = sendRequestWithRetry("/magic-auth/v2/auth/get-phone-number", body);
        Types.GetPhoneNumberResponse result = objectMapper.readValue(response.body(), Types.GetPhoneNumberResponse.class);

        // The whole result object is logged through its toString at debug level.
        logger.debug("GetPhoneNumber completed: " + result);
        return result;
    }

    // ==================== Report Invocation Method ====================

    /**
     * POST /magic-auth/v2/auth/report-invocation
     */
    public Types.ReportInvocationResponse reportInvocation(Types.ReportInvocationRequest request) throws Exception {
        // A null request is treated like a missing session id, so it raises the same 400-style
        // MagicalAuthError instead of a NullPointerException.
        if (request == null || request.getSessionId() == null || request.getSessionId().isEmpty()) {
            throw new MagicalAuthError(ErrorCode.MISSING_REQUIRED_FIELD.getCode(), 400, "session_id is required");
        }

        // Map.of is enough here because the session id is non-null after the check above and it is
        // the only key.
        Map<String, Object> body = Map.of("session_id", request.getSessionId());

        HttpResponse<String> response = sendRequestWithRetry("/magic-auth/v2/auth/report-invocation", body);
        Types.ReportInvocationResponse result = objectMapper.readValue(response.body(), Types.ReportInvocationResponse.class);

        logger.debug("ReportInvocation completed: session_id=" + request.getSessionId()
                + ", success=" + result.isSuccess());
        return result;
    }

    // ==================== Complete Method ====================

    /**
     * POST /magic-auth/v2/auth/complete
     * Confirms verification. Any 2xx status counts as success.
     */
    public void complete(Types.CompleteRequest request) throws Exception {
        // Returns nothing. Success is signalled only by returning without an exception, and no
        // reply body is read.
        Validation.validateCompleteRequest(request);

        // session_key, fe_code and agg_code are always included; user_agent is added only when
        // non-empty.
        Map<String, Object> body = new HashMap<>();
        body.put("session_key", request.getSessionKey());
        body.put("fe_code", request.getFeCode());
        body.put("agg_code", request.getAggCode());
        if (request.getUserAgent() != null && !request.getUserAgent().isEmpty()) {
            body.put("user_agent", request.getUserAgent());
        }

        // Uses the variant that accepts any 2xx, including an empty 204 reply, and never parses a
        // body.
        sendRequestWithRetry204("/magic-auth/v2/auth/complete", body);
        logger.debug("Complete succeeded for session");
    }

    // ==================== Cookie Helpers ====================

    private static final int BINDING_COOKIE_MAX_AGE_SECONDS = 300; // 5 minutes

    /**
     * Computes the session-scoped cookie name.
     * The first 16 characters of sessionKey are used as a suffix.
     */
    public static String getBindingCookieName(String sessionKey) {
        // Throws IllegalArgumentException rather than MagicalAuthError; parseBindingCookie relies
        // on that exception type to turn a bad key into null.
        if (sessionKey == null || sessionKey.isEmpty()) {
            throw new IllegalArgumentException("sessionKey is required for session-scoped cookie name");
        }
        // Only the first 16 characters name the cookie, so keys that share a 16-character prefix
        // map to the same cookie. Example: a 19-character key "abcdef0123456789XYZ" gives the
        // suffix "abcdef0123456789"; a 10-character key is used whole.
        String suffix = sessionKey.length() > 16 ? sessionKey.substring(0, 16) : sessionKey;
        for (char c : suffix.toCharArray()) {
            // Only the suffix is scanned. These characters would end the name, start the value, or
            // break the header line, so any of them is refused.
            if (c == ';' || c == '=' || c == '\r' || c == '\n' || c == ' ') {
                throw new IllegalArgumentException("Invalid sessionKey for cookie name: must not contain ';', '=', CR, LF, or space");
            }
        }
        // The fixed prefix plus the suffix gives each parallel session its own cookie name.
        return "_glide_bind_" + suffix;
    }

    /**
     * Build the binding cookie Set-Cookie header value.
     * Cookie name is session-scoped to support parallel verifications.
     */
    public static String buildSetBindingCookieHeader(String feCode, String sessionKey, Types.BindingCookieOptions options) 
            throws MagicalAuthError {
        // Applies the same pattern check as computeFeHash, so the value written here is one that
        // parseBindingCookie will accept back.
        if (feCode == null || !Validation.HEX_64_PATTERN.matcher(feCode).matches()) {
            throw new MagicalAuthError(
                ErrorCode.DEVICE_BINDING_FAILED.getCode(),
                400,
                "fe_code must be a 64-character lowercase hex string"
            );
        }
        // Throws if sessionKey is missing or invalid
        String cookieName = getBindingCookieName(sessionKey);
        // Defaults when options is null: path "/", no Domain, and Secure set.
        String path = "/";
        String domain = null;
        boolean secure = true;

        if (options != null) {
            // Both attributes go through Validation before use. A null or empty path still falls
            // back to "/".
            Validation.validateCookieAttribute("domain", options.getDomain());
            Validation.validateCookieAttribute("path", options.getPath());
            domain = options.getDomain();
            path = (options.getPath() != null && !options.getPath().isEmpty()) ? options.getPath() : "/";
            // Once options are given, Secure follows options.isSecure() instead of the default
            // true.
            secure = options.isSecure();
        }

        StringBuilder sb = new StringBuilder();
        // Name=value comes first, then each attribute after "; ", as a Set-Cookie header expects.
        sb.append(cookieName).append('=').append(feCode);
        // HttpOnly keeps page scripts from reading the code. SameSite=Lax still sends the cookie
        // on top-level navigations back to this site.
        sb.append("; HttpOnly");
        sb.append("; SameSite=Lax");
        sb.append("; Path=").append(path);
        // A Max-Age of 300 seconds bounds how long the binding lasts between prepare and
        // completion.
        sb.append("; Max-Age=").append(BINDING_COOKIE_MAX_AGE_SECONDS);
        if (secure) {
            sb.append("; Secure");
        }
        // Domain is written only when non-empty; without it the cookie is host-only.
        if (domain != null && !domain.isEmpty()) {
            sb.append("; Domain=").append(domain);
        }
        return sb.toString();
    }

    /**
     * Build a Set-Cookie header value that clears the session-scoped binding cookie.
     */
    public static String buildClearBindingCookieHeader(String sessionKey, Types.BindingCookieOptions options) 
            throws MagicalAuthError {
        // Throws if sessionKey is missing or invalid
        String cookieName = getBindingCookieName(sessionKey);
        // Name, path, domain and the Secure flag are derived exactly as in
        // buildSetBindingCookieHeader, because a browser replaces a cookie only when its name,
        // domain and path match.
        String path = "/";
        String domain = null;
        boolean secure = true;

        if (options != null) {
            Validation.validateCookieAttribute("domain", options.getDomain());
            Validation.validateCookieAttribute("path", options.getPath());
            domain = options.getDomain();
            path = (options.getPath() != null && !options.getPath().isEmpty()) ? options.getPath() : "/";
            secure = options.isSecure();
        }

        StringBuilder sb = new StringBuilder();
        // The empty value after '=' overwrites the stored fe_code.
        sb.append(cookieName).append('=');
        sb.append("; HttpOnly");
        sb.append("; SameSite=Lax");
        sb.append("; Path=").append(path);
        // Max-Age=0 expires the cookie at once; the past Expires date covers clients that read
        // only Expires.
        sb.append("; Max-Age=0");
        sb.append("; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        if (secure) {
            sb.append("; Secure");
        }
        if (domain != null && !domain.isEmpty()) {
            sb.append("; Domain=").append(domain);
        }
        return sb.toString();
    }

    /**
     * Extracts feCode from a _glide_bind_* cookie in a Cookie header.
     * Uses sessionKey-scoped lookup to support parallel verifications.
     */
    public static String parseBindingCookie(String cookieHeader, String sessionKey) {
        // Every failure path returns null instead of throwing, so callers test one result for a
        // missing, foreign or malformed cookie.
        if (cookieHeader == null || cookieHeader.isEmpty()) {
            return null;
        }

        String cookieName;
        try {
            // A missing or invalid sessionKey means no cookie name can be built, so the method
            // returns null.
            cookieName = getBindingCookieName(sessionKey);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // Including '=' in the target stops a longer cookie name that begins with this one from
        // matching.
        String target = cookieName + "=";
        // Example: the header "a=1; <name>=<64 hex>" splits into "a=1" and " <name>=<64 hex>";
        // trim removes the leading space before the prefix test.
        String[] parts = cookieHeader.split(";");
        for (String part : parts) {
            String trimmed = part.trim();
            // The first matching cookie decides. If its value fails the hex check, the method
            // returns null without looking at later cookies.
            if (trimmed.startsWith(target)) {
                String value = trimmed.substring(target.length());
                return Validation.HEX_64_PATTERN.matcher(value).matches() ? value : null;
            }
        }
        return null;
    }

    // ==================== Completion Page ====================

    /**
     * Returns an HTML page for the completion endpoint (GET) that:
     * 1. Reads agg_code and session_key from the URL fragment
     * 2. Clears the fragment via replaceState
     * 3. POSTs them via fetch (with credentials) to the given complete endpoint
     * 4. Signals success via localStorage, then attempts to close itself
     *    via window.close(), showing a hint if the tab stays open.
     *
     * @param completeEndpoint Same-origin path for completion, e.g. "/verification-complete"
     */
    public static String getCompletionPageHtml(String completeEndpoint) throws MagicalAuthError {
        // Requiring a leading '/' limits the endpoint to a path on the page's own origin.
        if (completeEndpoint == null || !completeEndpoint.startsWith("/")) {
            throw new MagicalAuthError(
                ErrorCode.DEVICE_BINDING_FAILED.getCode(),
                400,
                "completeEndpoint must be a relative path starting with /"
            );
        }
        // A value starting with "//" is a protocol-relative URL that a browser resolves to another
        // host, so it is refused along with anything containing "://".
        if (completeEndpoint.contains("://") || completeEndpoint.startsWith("//")) {
            throw new MagicalAuthError(
                ErrorCode.DEVICE_BINDING_FAILED.getCode(),
                400,
                "completeEndpoint must be a relative path, not a cross-origin URL"
            );
        }
        // CR or LF in the endpoint is refused outright.
        if (completeEndpoint.indexOf('\r') >= 0 || completeEndpoint.indexOf('\n') >= 0) {
            throw new MagicalAuthError(
                ErrorCode.DEVICE_BINDING_FAILED.getCode(),
                400,
                "completeEndpoint contains invalid control characters"
            );
        }
        // The endpoint enters the page only as a JavaScript string literal, built by JSON
        // serialization rather than by hand-made quoting.
        String safeEndpoint;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Jackson adds the surrounding quotes and escapes quotes and backslashes inside.
            // Example: /done becomes "/done", quotes included.
            safeEndpoint = mapper.writeValueAsString(completeEndpoint);
        } catch (Exception e) {
            // Any serialization failure is reported as a 400 MagicalAuthError that carries
            // Jackson's message.
            throw new MagicalAuthError(
                ErrorCode.DEVICE_BINDING_FAILED.getCode(),
                400,
                "Failed to serialize completeEndpoint: " + e.getMessage()
            );
        }
        // The script reads agg_code and session_key from the URL fragment, then calls replaceState
        // to drop the fragment. If either value is missing, it shows the invalid-link view.
        // Otherwise it POSTs both, plus navigator.userAgent, as JSON with credentials included, so
        // same-origin cookies go along. On a 2xx it stores a session-keyed localStorage entry for
        // five seconds, which other same-origin tabs can see through storage events, then tries to
        // close. MISSING_BINDING_COOKIE or BROWSER_MISMATCH shows the default-browser view, other
        // errors show retry, and a network failure shows the connection view.
        return "<!DOCTYPE html>\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "  <meta charset=\"UTF-8\">\n" +
            "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "  <meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'self'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; connect-src 'self'\">\n" +
            "  <title>Verifying</title>\n" +
            "  <style>\n" +
            "    * { box-sizing: border-box; margin: 0; padding: 0; }\n" +
            "    body { font-family: system-ui, -apple-system, sans-serif;\n" +
            "           display: flex; align-items: center; justify-content: center;\n" +
            "           min-height: 100vh; min-height: 100dvh; background: #fff;\n" +
            "           color: #1a1a1a; -webkit-font-smoothing: antialiased; }\n" +
            "    .spinner-wrap { text-align: center; }\n" +
            "    .spinner { width: 44px; height: 44px; border: 3px solid transparent;\n" +
            "               border-top-color: #222; border-radius: 50%;\n" +
            "               animation: spin 0.7s linear infinite; margin: 0 auto; }\n" +
            "    @keyframes spin { to { transform: rotate(360deg); } }\n" +
            "    .hidden { display: none; }\n" +
            "    .hint { margin-top: 1.5rem; font-size: 0.875rem; color: #999; }\n" +
            "    .err { display: none; text-align: center; padding: 2rem 1.5rem; max-width: 340px; }\n" +
            "    .err h2 { font-size: 1.25rem; font-weight: 600; color: #1a1a1a; margin-bottom: 1rem; letter-spacing: -0.02em; line-height: 1.3; }\n" +
            "    .err-points { text-align: left; margin: 0 auto 1.5rem; max-width: 280px; }\n" +
            "    .err-points li { font-size: 0.875rem; line-height: 1.6; color: #555; margin-bottom: 0.375rem; padding-left: 0.25rem; }\n" +
            "    .illust { margin: 0 auto 1.5rem; } .illust svg { color: #94a3b8; }\n" +
            "    .illust-browser { width: 140px; height: 90px; position: relative; margin: 0 auto; }\n" +
            "    .illust-browser .b { position: absolute; width: 52px; height: 40px; border: 2px solid #cbd5e1; border-radius: 6px; background: #f8fafc; }\n" +
            "    .illust-browser .b .bar { height: 10px; border-bottom: 1.5px solid #e2e8f0; display: flex; align-items: center; padding: 0 4px; gap: 2px; }\n" +
            "    .illust-browser .b .bar i { width: 3px; height: 3px; border-radius: 50%; background: #cbd5e1; }\n" +
            "    .illust-browser .b1 { left: 10px; top: 16px; } .illust-browser .b2 { right: 10px; top: 16px; }\n" +
            "    .illust-browser .aw { position: absolute; left: 50%; top: 50%; transform: translate(-50%, -50%); }\n" +
            "    .illust-browser .aw svg { width: 36px; height: 36px; animation: arrowSpin 2.5s ease-in-out infinite; }\n" +
            "    @keyframes arrowSpin { 0%,100% { transform: rotate(0); } 50% { transform: rotate(180deg); } }\n" +
            "    .illust-retry svg { width: 48px; height: 48px; animation: retryPulse 2s ease-in-out infinite; }\n" +
            "    @keyframes retryPulse { 0%,100% { transform: scale(1); opacity: 0.7; } 50% { transform: scale(1.1); opacity: 1; } }\n" +
            "    .illust-wifi svg { width: 48px; height: 48px; animation: wifiBlink 2s ease-in-out infinite; }\n" +
            "    @keyframes wifiBlink { 0%,100% { opacity: 1; } 50% { opacity: 0.4; } }\n" +
            "    .illust-link svg { width: 48px; height: 48px; animation: linkShake 2s ease-in-out infinite; }\n" +
            "    @keyframes linkShake { 0%,100% { transform: rotate(0); } 25% { transform: rotate(-5deg); } 75% { transform: rotate(5deg); } }\n" +
            "    .badge { display: inline-flex; align-items: center; background: #fff4e6; border: 1px solid #ffd8a8;\n" +
            "             border-radius: 100px; padding: 5px 14px; font-size: 0.6875rem; font-weight: 600; color: #e67700;\n" +
            "             text-transform: uppercase; letter-spacing: 0.06em; margin-top: 0.25rem; }\n" +
            "    @keyframes fadeUp { from { opacity: 0; transform: translateY(12px); } to { opacity: 1; transform: translateY(0); } }\n" +
            "    .err.show { display: block; animation: fadeUp 0.35s ease-out; }\n" +
            "  </style>\n" +
            "</head>\n" +
            "<body>\n" +
            "  <div class=\"spinner-wrap\" id=\"loading\">\n" +
            "    <div class=\"spinner\"></div>\n" +
            "    <p class=\"hint hidden\" id=\"hint\"></p>\n" +
            "  </div>\n" +
            "  <div class=\"err\" id=\"error\" role=\"alert\">\n" +
            "    <h2 id=\"err-title\"></h2>\n" +
            "    <ol class=\"err-points\" id=\"err-points\"></ol>\n" +
            "    <div class=\"illust illust-browser hidden\" id=\"ill-browser\"><div class=\"illust-browser\"><div class=\"b b1\"><div class=\"bar\"><i></i><i></i><i></i></div></div><div class=\"b b2\"><div class=\"bar\"><i></i><i></i><i></i></div></div><div class=\"aw\"><svg viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.5\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><polyline points=\"23 4 23 10 17 10\"/><polyline points=\"1 20 1 14 7 14\"/><path d=\"M3.51 9a9 9 0 0114.85-3.36L23 10M1 14l4.64 4.36A9 9 0 0020.49 15\"/></svg></div></div></div>\n" +
            "    <div class=\"illust illust-retry hidden\" id=\"ill-retry\"><svg viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.5\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><polyline points=\"23 4 23 10 17 10\"/><path d=\"M20.49 15a9 9 0 11-2.12-9.36L23 10\"/></svg></div>\n" +
            "    <div class=\"illust illust-wifi hidden\" id=\"ill-wifi\"><svg viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.5\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M1 1l22 22M16.72 11.06A10.94 10.94 0 0119 12.55M5 12.55a10.94 10.94 0 015.17-2.39M10.71 5.05A16 16 0 0122.56 9M1.42 9a15.91 15.91 0 014.7-2.88M8.53 16.11a6 6 0 016.95 0M12 20h.01\"/></svg></div>\n" +
            "    <div class=\"illust illust-link hidden\" id=\"ill-link\"><svg viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.5\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M15 7h3a5 5 0 010 10h-3m-6 0H6a5 5 0 010-10h3\"/><line x1=\"8\" y1=\"12\" x2=\"16\" y2=\"12\"/></svg></div>\n" +
            "    <div class=\"badge\">Action required</div>\n" +
            "  </div>\n" +
            "  <script>\n" +
            "  (function() {\n" +
            "    function friendlyError(code) {\n" +
            "      switch (code) {\n" +
            "        case 'MISSING_BINDING_COOKIE': case 'BROWSER_MISMATCH':\n" +
            "          return { title: 'Open in your default browser', points: ['Carrier verification must be started from your default browser.', 'The redirect will always open in your default browser to complete.'], illust: 'browser' };\n" +
            "        default:\n" +
            "          return { title: 'Verification could not be completed', points: ['Something went wrong during verification.', 'Please go back and try again.'], illust: 'retry' };\n" +
            "      }\n" +
            "    }\n" +
            "    function showError(title, points, illust) {\n" +
            "      document.getElementById('loading').classList.add('hidden');\n" +
            "      document.getElementById('err-title').textContent = title;\n" +
            "      var ol = document.getElementById('err-points'); ol.innerHTML = '';\n" +
            "      (points || []).forEach(function(p) { var li = document.createElement('li'); li.textContent = p; ol.appendChild(li); });\n" +
            "      ['ill-browser','ill-retry','ill-wifi','ill-link'].forEach(function(id) { document.getElementById(id).classList.add('hidden'); });\n" +
            "      var el = document.getElementById('ill-' + (illust || 'retry')); if (el) el.classList.remove('hidden');\n" +
            "      document.getElementById('error').classList.add('show');\n" +
            "    }\n" +
            "    function tryClose() {\n" +
            "      document.querySelector('.spinner').classList.add('hidden');\n" +
            "      window.close();\n" +
            "      try { window.open('', '_self').close(); } catch(e) {}\n" +
            "      setTimeout(function() {\n" +
            "        document.getElementById('hint').textContent = 'You may close this tab.';\n" +
            "        document.getElementById('hint').classList.remove('hidden');\n" +
            "      }, 300);\n" +
            "    }\n" +
            "    var fragment = new URLSearchParams(window.location.hash.substring(1));\n" +
            "    var aggCode = fragment.get('agg_code');\n" +
            "    var sessionKey = fragment.get('session_key');\n" +
            "    window.history.replaceState(null, '', window.location.pathname + window.location.search);\n" +
            "    if (!aggCode || !sessionKey) { showError('Invalid verification link', ['This verification link is not valid.', 'Please go back and try again.'], 'link'); return; }\n" +
            "    fetch(" + safeEndpoint + ", {\n" +
            "      method: 'POST',\n" +
            "      credentials: 'include',\n" +
            "      headers: { 'Content-Type': 'application/json' },\n" +
            "      body: JSON.stringify({ agg_code: aggCode, session_key: sessionKey, user_agent: navigator.userAgent })\n" +
            "    }).then(function(res) {\n" +
            "      if (res.ok) {\n" +
            "        try { localStorage.setItem('glide_signal_' + sessionKey, sessionKey); } catch(e) {}\n" +
            "        try { setTimeout(function() { localStorage.removeItem('glide_signal_' + sessionKey); }, 5000); } catch(e) {}\n" +
            "        tryClose();\n" +
            "      } else {\n" +
            "        res.json().then(function(data) {\n" +
            "          var code = (data && (data.code || data.error)) || ''; var err = friendlyError(code);\n" +
            "          showError(err.title, err.points, err.illust);\n" +
            "        }).catch(function() {\n" +
            "          showError('Verification could not be completed', ['Something went wrong.', 'Please go back and try again.'], 'retry');\n" +
            "        });\n" +
            "      }\n" +
            "    }).catch(function() {\n" +
            "      showError('Connection issue', ['We could not reach the server.', 'Check your internet connection and try again.'], 'wifi');\n" +
            "    });\n" +
            "  })();\n" +
            "  </script>\n" +
            "</body>\n" +
            "</html>";
    }

    // ==================== Status Check Method ====================

    /**
     * GET /magic-auth/v2/auth/status/{sessionKey}
     * Checks the current status of an authentication session.
     */
    public Types.StatusResponse checkStatus(String sessionKey) throws Exception {
        // An empty key is refused up front; otherwise the path would end at status/ with no key.
        if (sessionKey == null || sessionKey.isEmpty()) {
            throw new MagicalAuthError(ErrorCode.MISSING_REQUIRED_FIELD.getCode(), 400, "sessionKey is required");
        }

        // A GET with no body; it shares the single 401 retry and the error mapping of the POST
        // helpers.
        HttpResponse<String> response = sendGetRequestWithRetry("/magic-auth/v2/auth/status/" + sessionKey);
        Types.StatusResponse result = objectMapper.readValue(response.body(), Types.StatusResponse.class);

        logger.debug("CheckStatus completed: session=" + sessionKey + ", status=" + result.getStatus());
        return result;
    }

    // ==================== Token Management ====================

    private String getAccessToken() throws AuthError {
        // Check if cached token is valid
        String token = cachedAccessToken;
        // Fast path: both volatile fields are read into locals once and checked without taking the
        // lock, so most calls never block.
        Instant expiresAt = cachedExpiresAt;

        if (isTokenValid(token, expiresAt)) {
            return token;
        }

        // Acquire lock and fetch new token
        tokenLock.lock();
        // Concurrent callers that miss the fast path queue on the lock. Re-reading inside it lets
        // all but the first reuse the token the first one fetched, so only one fetch runs.
        try {
            // Double-check after acquiring lock
            token = cachedAccessToken;
            expiresAt = cachedExpiresAt;

            if (isTokenValid(token, expiresAt)) {
                return token;
            }

            // Fetch new token
            fetchToken();
            // fetchToken either stores a non-empty token or throws AuthError. clearTokenCache also
            // needs tokenLock, so nothing can clear the token between the fetch and this read.
            return cachedAccessToken;
        } finally {
            // Released in finally, so a throwing fetch does not leave the lock held.
            tokenLock.unlock();
        }
    }

    /**
     * Clears the cached OAuth2 token. Call this when a token fails authentication (401).
     */
    public void clearTokenCache() {
        // Clearing takes tokenLock, so it cannot interleave with a fetch in progress; the next
        // getAccessToken call then fetches anew.
        tokenLock.lock();
        try {
            this.cachedAccessToken = null;
            this.cachedExpiresAt = null;
            logger.debug("Token cache cleared");
        } finally {
            tokenLock.unlock();
        }
    }

    /**
     * A token is valid only while the current time is before its expiry minus
     * config.getTokenRefreshBuffer(). Example: with expires_in 3600 and a 60-second buffer, it is
     * replaced from 3540 seconds after the fetch onward. A null token or null expiry counts as not
     * valid.
     */
    private boolean isTokenValid(String token, Instant expiresAt) {
        if (token == null || expiresAt == null) {
            return false;
        }
        // Check if token is still valid with refresh buffer
        Instant refreshThreshold = expiresAt.minusSeconds(config.getTokenRefreshBuffer());
        return Instant.now().isBefore(refreshThreshold);
    }

    /**
     * ignoreUnknown lets the token endpoint return extra fields without breaking parsing; only
     * these three are mapped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class TokenResponse {
        @JsonProperty("access_token")
        public String accessToken;

        @JsonProperty("token_type")
        public String tokenType;

        /**
         * Integer rather than int, so a missing expires_in stays null and fetchToken can apply the
         * default.
         */
        @JsonProperty("expires_in")
        public Integer expiresIn;
    }

    /**
     * Called only from getAccessToken while tokenLock is held, so no other fetch races the writes
     * to the cache fields here.
     */
    private void fetchToken() throws AuthError {
        String tokenUrl = config.getBaseUrl() + TOKEN_ENDPOINT;
        // HTTP Basic credentials are the client id and secret joined by ':' and Base64-encoded.
        // Example: id "a" and secret "b" give "a:b", sent as "Basic YTpi".
        String credentials = config.getClientId() + ":" + config.getClientSecret();
        String encodedCredentials = Base64.getEncoder().encodeToString(
                credentials.getBytes(StandardCharsets.UTF_8));

        logger.debug("Fetching OAuth2 token");

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(tokenUrl))
                    .header("Content-Type", CONTENT_TYPE_FORM)
                    .header("Authorization", "Basic " + encodedCredentials)
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GRANT_TYPE_BODY))
                    .build();

            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString());

            // A 401 is mapped on its own so wrong client credentials can be told apart from other
            // failures; nothing is retried here.
            if (response.statusCode() == 401) {
                logger.error("OAuth2 authentication failed: invalid credentials");
                throw new AuthError(AuthError.INVALID_CREDENTIALS, 401, "Invalid client credentials");
            }

            // Any other status of 400 or more keeps its code on the AuthError; 1xx and 3xx fall
            // through to parsing.
            if (response.statusCode() >= 400) {
                logger.error("OAuth2 token fetch failed: status=" + response.statusCode());
                throw new AuthError(AuthError.TOKEN_FETCH_FAILED, response.statusCode(),
                        "Failed to fetch OAuth2 token: " + response.statusCode());
            }

            TokenResponse tokenResponse = objectMapper.readValue(response.body(), TokenResponse.class);

            // A reply without a token still fails, with status 0 because no HTTP error status
            // applies.
            if (tokenResponse.accessToken == null || tokenResponse.accessToken.isEmpty()) {
                throw new AuthError(AuthError.TOKEN_FETCH_FAILED, 0, "Token response missing access_token");
            }

            // Example: expires_in 1800 gives 1800 seconds; null, 0 or -5 give the default 3600.
            int expirySeconds = (tokenResponse.expiresIn != null && tokenResponse.expiresIn > 0)
                    ? tokenResponse.expiresIn
                    : DEFAULT_TOKEN_EXPIRY_SECONDS;

            // Cache the token
            this.cachedAccessToken = tokenResponse.accessToken;
            // Stored as an absolute Instant, so isTokenValid can compare it with the current time
            // on each call.
            this.cachedExpiresAt = Instant.now().plusSeconds(expirySeconds);

            logger.debug("OAuth2 token fetched, expires in " + expirySeconds + "s");

        } catch (AuthError e) {
            // AuthErrors thrown above pass through unchanged; without this clause, the generic
            // catch below would wrap them and lose their codes.
            throw e;
        } catch (Exception e) {
            // Anything else, such as an I/O failure, an interruption or unparseable JSON, becomes
            // TOKEN_FETCH_FAILED with status 0 and the cause attached.
            logger.error("OAuth2 token fetch error: " + e.getMessage());
            throw new AuthError(AuthError.TOKEN_FETCH_FAILED, 0, "Failed to fetch OAuth2 token: " + e.getMessage(), e);
        }
    }

    // ==================== HTTP Methods ====================

    private HttpResponse<String> sendRequestWithRetry(String path, Map<String, Object> body) throws Exception {
        // The first attempt uses the cached token if it is still valid.
        HttpResponse<String> response = sendRequest(path, body);

        // Retry once on 401 (invalid/expired token)
        if (response.statusCode() == 401) {
            // There is only one retry. Clearing the cache makes the second sendRequest fetch a new
            // token, and a second 401 goes to handleError like any other error.
            logger.debug("Received 401, clearing token cache and retrying");
            clearTokenCache();
            // The same body map is serialized again for the retry.
            response = sendRequest(path, body);
        }

        // handleError always throws, so reaching the return means a status below 400.
        if (response.statusCode() >= 400) {
            handleError(response);
        }

        return response;
    }

    /**
     * Same flow as sendRequestWithRetry, but success is limited to 2xx and callers never parse the
     * body.
     */
    private HttpResponse<String> sendRequestWithRetry204(String path, Map<String, Object> body) throws Exception {
        HttpResponse<String> response = sendRequest(path, body);

        if (response.statusCode() == 401) {
            logger.debug("Received 401, clearing token cache and retrying");
            clearTokenCache();
            response = sendRequest(path, body);
        }

        // Any 2xx, such as 200 or 204, counts as success.
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            return response;
        }

        if (response.statusCode() >= 400) {
            handleError(response);
        }

        // Statuses below 200, and 3xx replies the client did not follow, end here as an
        // unexpected-status error carrying that status.
        throw new MagicalAuthError(ErrorCode.INTERNAL_SERVER_ERROR.getCode(),
                response.statusCode(),
                "Unexpected status " + response.statusCode());
    }

    /**
     * Makes one POST with no retry and no status check; the callers inspect the status.
     * getAccessToken may throw AuthError before any request is sent.
     */
    private HttpResponse<String> sendRequest(String path, Map<String, Object> body) throws Exception {
        String url = config.getBaseUrl() + path;
        String accessToken = getAccessToken();

        logger.debug("Request: POST " + path);

        // The body is the map serialized by the shared mapper.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                .build();

        // Wall-clock time around the blocking send, used only for the debug log.
        long startTime = System.currentTimeMillis();
        HttpResponse<String> response = httpClient.send(request,
                HttpResponse.BodyHandlers.ofString());
        long duration = System.currentTimeMillis() - startTime;

        logger.debug("Response: status=" + response.statusCode() + " duration=" + duration + "ms");

        return response;
    }

    /**
     * Mirrors sendRequestWithRetry for GET: one retry after clearing the token on a 401, then
     * handleError for statuses of 400 and above.
     */
    private HttpResponse<String> sendGetRequestWithRetry(String path) throws Exception {
        HttpResponse<String> response = sendGetRequest(path);

        if (response.statusCode() == 401) {
            logger.debug("Received 401, clearing token cache and retrying");
            clearTokenCache();
            response = sendGetRequest(path);
        }

        if (response.statusCode() >= 400) {
            handleError(response);
        }

        return response;
    }

    /**
     * A single GET with no body and no Content-Type header; status handling is left to the caller.
     */
    private HttpResponse<String> sendGetRequest(String path) throws Exception {
        String url = config.getBaseUrl() + path;
        String accessToken = getAccessToken();

        logger.debug("Request: GET " + path);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .GET()
                .build();

        long startTime = System.currentTimeMillis();
        HttpResponse<String> response = httpClient.send(request,
                HttpResponse.BodyHandlers.ofString());
        long duration = System.currentTimeMillis() - startTime;

        logger.debug("Response: status=" + response.statusCode() + " duration=" + duration + "ms");

        return response;
    }

    // ==================== Helpers ====================

    private String generateNonce() {
        // Each of the 32 positions draws nextInt(62) independently.
        StringBuilder sb = new StringBuilder(NONCE_LENGTH);
        for (int i = 0; i < NONCE_LENGTH; i++) {
            sb.append(ALPHANUMERIC.charAt(secureRandom.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * 32 random bytes become a 64-character lowercase hex string.
     */
    private String generateFeCode() {
        byte[] bytes = new byte[FE_CODE_BYTES];
        secureRandom.nextBytes(bytes);
        return bytesToHex(bytes);
    }

    /**
     * Rejects any input that fails the fe_code pattern before hashing, and reports it as a
     * device-binding error.
     */
    private static String computeFeHash(String feCode) throws MagicalAuthError {
        if (feCode == null || !Validation.HEX_64_PATTERN.matcher(feCode).matches()) {
            throw new MagicalAuthError(ErrorCode.DEVICE_BINDING_FAILED.getCode(), 400, "fe_code must be a 64-character lowercase hex string");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash covers the UTF-8 bytes of the hex text, not the raw random bytes. The
            // 32-byte digest is again written as 64 hex characters.
            byte[] hash = digest.digest(feCode.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this maps an unexpected lookup failure
            // to a 500-style error.
            throw new MagicalAuthError(ErrorCode.INTERNAL_SERVER_ERROR.getCode(), 500, "SHA-256 algorithm not available");
        }
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // & 0xFF turns the signed byte into 0..255; the high nibble picks the first character
            // and the low nibble the second. Example: byte -1 gives v 255, indexes 15 and 15, and
            // the output "ff"; byte 0x3A gives "3a".
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_CHARS[v >> 4];
            hex[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Always throws: either a MagicalAuthError built from the JSON error body, or a generic one
     * when that body cannot be read as expected.
     */
    private void handleError(HttpResponse<String> response) throws Exception {
        try {
            Map<String, Object> errorBody = objectMapper.readValue(
                    response.body(),
                    new TypeReference<Map<String, Object>>() {

                    });

            // A missing code or message falls back to INTERNAL_SERVER_ERROR and a status-based
            // text; request_id and details stay null when absent.
            String code = (String) errorBody.getOrDefault("code", ErrorCode.INTERNAL_SERVER_ERROR.getCode());
            String message = (String) errorBody.getOrDefault("message", "Request failed with status " + response.statusCode());
            String requestId = (String) errorBody.get("request_id");
            // The casts expect code, message and request_id to be strings and details to be a JSON
            // object; any other shape throws and is handled by the catch below.
            Map<String, Object> details = (Map<String, Object>) errorBody.get("details");

            logger.error("API error: " + code + " - " + message + " (request_id: " + requestId + ")");

            // The HTTP status is kept on the error next to the server's own code.
            MagicalAuthError error = new MagicalAuthError(code, response.statusCode(), message);
            error.setRequestId(requestId);
            if (details != null) {
                error.setDetails(details);
            }
            throw error;

        } catch (Exception e) {
            // The error thrown just above is rethrown untouched. Anything else, such as a non-JSON
            // body, a null parse result or a failed cast, becomes a generic error quoting the raw
            // body.
            if (e instanceof MagicalAuthError) {
                throw e;
            }
            throw new MagicalAuthError(ErrorCode.INTERNAL_SERVER_ERROR.getCode(), response.statusCode(),
                    "Failed to parse error response: " + response.body());
        }
    }
}
