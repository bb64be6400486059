/*
 * Wraps three magic-auth HTTP endpoints (prepare, verify-phone-number and get-phone-number) behind
 * blocking methods. Each method validates its input, builds a JSON map, POSTs it with the API key
 * in the query string and decodes the reply into a DTO. All calls share one HttpClient,
 * ObjectMapper and logger made in the constructor, and any status of 400 or above is turned into a
 * thrown MagicAuthError by handleErrorResponse. Logging goes through logRequest and logResponse,
 * which never let their own failures escape. The class keeps no per-call state and enforces no
 * order between the three calls.
 */
package com.mivetix.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.Types;
import com.mivetix.Utils;
import com.mivetix.exceptions.MagicAuthError;
import com.mivetix.exceptions.MagicAuthErrorCode;
import com.mivetix.logging.DefaultLogger;
import com.mivetix.logging.LogFormat;
import com.mivetix.logging.LogFormatter;
import com.mivetix.logging.Logger;
import com.mivetix.services.dto.MagicAuthDtos;
import com.mivetix.utils.Validation;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Magic Auth Client
 * Provides authentication using phone number verification
 */
public class MagicAuthClient {
    /**
     * Read on every call for the API key, base URL and dev environment; the constructor requires
     * the first two to be non-empty.
     */
    private final Types.GlideSdkSettings settings;
    private final Logger logger;
    private final ObjectMapper objectMapper;
    /**
     * A single client reused by all three calls, so connection settings apply to every request.
     */
    private final HttpClient httpClient;
    /**
     * Used only by generateNonce.
     */
    private final SecureRandom secureRandom;
    
    /**
     * Sent as "id" by prepare when the request carries no id of its own.
     */
    private static final String AGGREGATOR_ID = "glide";
    private static final String USER_AGENT = "Glide-Java-SDK/4.1.0";
    private static final int NONCE_LENGTH = 32;
    
    /**
     * A null logger falls back to DefaultLogger. settings must be non-null, since getApiKey and
     * getInternal are called on it without a check.
     */
    public MagicAuthClient(Types.GlideSdkSettings settings, Logger logger) {
        this.settings = settings;
        this.logger = logger != null ? logger : new DefaultLogger();
        this.objectMapper = new ObjectMapper();
        this.secureRandom = new SecureRandom();
        this.httpClient = createHttpClient();

        // Checked here so every URL built later has a key to encode; both null and "" are
        // rejected.
        if (settings.getApiKey() == null || settings.getApiKey().isEmpty()) {
            throw new IllegalArgumentException("API key is required");
        }
        if (settings.getInternal().getApiBaseUrl() == null || settings.getInternal().getApiBaseUrl().isEmpty()) {
            throw new IllegalArgumentException("API base URL is required");
        }
    }
    
    public MagicAuthClient(Types.GlideSdkSettings settings) {
        this(settings, new DefaultLogger());
    }
    
    /**
     * HTTP/2 is requested but the JDK client falls back to HTTP/1.1 when the server does not offer
     * it. The 30-second limit covers connecting only. NORMAL follows redirects except from HTTPS
     * to HTTP.
     */
    private HttpClient createHttpClient() {
        return HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }
    
    /**
     * Prepares an authentication session
     * 
     * @param request The prepare request containing authentication parameters
     * @return PrepareResponse with session information
     * @throws Exception if the request fails
     */
    public MagicAuthDtos.PrepareResponse prepare(MagicAuthDtos.PrepareRequest request) throws Exception {
        // Runs before the nonce and id defaults below are filled in. A MagicAuthError from
        // validation is rethrown as is.
        try {
            Validation.validatePrepareRequest(request);
        } catch (MagicAuthError e) {
            throw e;
        }
        
        // Mutates the caller's request, so afterwards the caller sees the generated nonce and the
        // default id. Reusing the same request object for a second prepare therefore resends the
        // same nonce.
        if (request.getNonce() == null || request.getNonce().isEmpty()) {
            request.setNonce(generateNonce());
        }

        if (request.getId() == null || request.getId().isEmpty()) {
            request.setId(AGGREGATOR_ID);
        }
        
        // Send plain JSON
        java.util.Map<String, Object> requestBody = new java.util.HashMap<>();
        requestBody.put("nonce", request.getNonce());
        requestBody.put("id", request.getId());
        
        // Add use_case if provided
        if (request.getUseCase() != null) {
            requestBody.put("use_case", request.getUseCase().getValue());
        }
        
        // Determine if this is a GetPhoneNumber use case
        boolean isGetPhoneNumber = request.getUseCase() == MagicAuthDtos.UseCase.GET_PHONE_NUMBER;
            
        // Add optional fields (skip phone_number for GetPhoneNumber)
        if (!isGetPhoneNumber && request.getPhoneNumber() != null && !request.getPhoneNumber().isEmpty()) {
            requestBody.put("phone_number", request.getPhoneNumber());
        }
        
        // Add PLMN handling
        if (request.getPlmn() != null) {
            // A caller-supplied PLMN is sent as given even for GET_PHONE_NUMBER. A null mcc or mnc
            // is written as JSON null, because Jackson keeps null map values by default.
            java.util.Map<String, String> plmn = new java.util.HashMap<>();
            plmn.put("mcc", request.getPlmn().getMcc());
            plmn.put("mnc", request.getPlmn().getMnc());
            requestBody.put("plmn", plmn);
        } else if (isGetPhoneNumber) {
            // Default to T-Mobile USA for GetPhoneNumber
            java.util.Map<String, String> defaultPlmn = new java.util.HashMap<>();
            defaultPlmn.put("mcc", "310");
            defaultPlmn.put("mnc", "260");
            requestBody.put("plmn", defaultPlmn);
            logger.debug("No PLMN provided for GetPhoneNumber, defaulting to T-Mobile US (310/260)");
        }
        
        if (request.getConsentData() != null) {
            // consent_text and policy_link are always present, possibly as JSON null, while
            // policy_text is left out entirely when it is null.
            java.util.Map<String, String> consent = new java.util.HashMap<>();
            consent.put("consent_text", request.getConsentData().getConsentText());
            consent.put("policy_link", request.getConsentData().getPolicyLink());
            if (request.getConsentData().getPolicyText() != null) {
                consent.put("policy_text", request.getConsentData().getPolicyText());
            }
            requestBody.put("consent_data", consent);
        }
        
        if (request.getClientInfo() != null) {
            java.util.Map<String, String> clientInfo = new java.util.HashMap<>();
            // Missing user agent or platform values become the string "unknown" rather than null.
            clientInfo.put("user_agent", request.getClientInfo().getUserAgent() != null ? 
                request.getClientInfo().getUserAgent() : "unknown");
            clientInfo.put("platform", request.getClientInfo().getPlatform() != null ? 
                request.getClientInfo().getPlatform() : "unknown");
            requestBody.put("client_info", clientInfo);
        }
        
        if (request.getOptions() != null) {
            // The options object is dropped when neither field survives. For example, an empty
            // parent_session_id with a null theme sends no "options" key at all.
            java.util.Map<String, String> options = new java.util.HashMap<>();
            if (request.getOptions().getParentSessionId() != null && !request.getOptions().getParentSessionId().isEmpty()) {
                options.put("parent_session_id", request.getOptions().getParentSessionId());
            }
            if (request.getOptions().getTheme() != null) {
                options.put("theme", request.getOptions().getTheme());
            }
            if (!options.isEmpty()) {
                requestBody.put("options", options);
            }
        }
        
        // Build URL with properly encoded API key
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/v2/auth/prepare?apikey="
            + URLEncoder.encode(settings.getApiKey(), StandardCharsets.UTF_8);
        
        // Log request
        logRequest("POST", "/magic-auth/v2/auth/prepare", requestBody);
        
        // The URL above form-encodes the key, so a key "a b+c" travels as "a+b%2Bc". The fixed
        // headers are set first, and the headers from Utils.getDevHeaders are added after them.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json");
            
        // Add dev headers
        Utils.getDevHeaders(settings.getDevEnv()).forEach(requestBuilder::header);
        
        // The same map that was logged is serialized here, so the logged body_size matches what is
        // sent.
        HttpRequest httpRequest = requestBuilder
            .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
            .build();
        
        // The elapsed time uses wall-clock millis and covers the whole exchange, because
        // BodyHandlers.ofString buffers the full body before send returns.
        long startTime = System.currentTimeMillis();
        // Blocks the calling thread. IOException and InterruptedException reach the caller through
        // the throws clause.
        HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        long duration = System.currentTimeMillis() - startTime;
        
        // Log response
        logResponse(response.statusCode(), duration, response.body(), "PREPARE");
        
        // handleErrorResponse always throws, so the parse below only ever sees statuses under 400.
        if (response.statusCode() >= 400) {
            handleErrorResponse(response, "prepare");
        }
        
        // An empty or non-JSON success body makes readValue throw a Jackson exception to the
        // caller.
        return objectMapper.readValue(response.body(), MagicAuthDtos.PrepareResponse.class);
    }
    
    /**
     * Verifies a phone number
     * 
     * @param request The verify phone number request
     * @return VerifyPhoneNumberResponse with verification result
     * @throws Exception if the request fails
     */
    public MagicAuthDtos.VerifyPhoneNumberResponse verifyPhoneNumber(MagicAuthDtos.VerifyPhoneNumberRequest request) throws Exception {
        // Both checks fail locally before any network call, and they carry status 400 even though
        // no HTTP request was made.
        if (request.getSession() == null) {
            throw new MagicAuthError(MagicAuthErrorCode.MISSING_PARAMETERS.getCode(), 400, "session is required");
        }
        
        // An empty credential is rejected as well as a null one, whereas session is only checked
        // for null.
        if (request.getCredential() == null || request.getCredential().isEmpty()) {
            throw new MagicAuthError(MagicAuthErrorCode.MISSING_PARAMETERS.getCode(), 400, "credential is required");
        }
        
        // Build request body
        java.util.Map<String, Object> requestBody = new java.util.HashMap<>();
        requestBody.put("session", request.getSession());
        requestBody.put("credential", request.getCredential());
        
        // Build URL with properly encoded API key (matching prepare endpoint)
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/v2/auth/verify-phone-number?apikey="
            + URLEncoder.encode(settings.getApiKey(), StandardCharsets.UTF_8);
        
        // Log request
        logRequest("POST", "/magic-auth/v2/auth/verify-phone-number", requestBody);
        
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json");
            
        // Add dev headers
        Utils.getDevHeaders(settings.getDevEnv()).forEach(requestBuilder::header);
        
        HttpRequest httpRequest = requestBuilder
            .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
            .build();
        
        // Same timing, logging and error path as prepare; only the path, log label and response
        // type differ.
        long startTime = System.currentTimeMillis();
        HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        long duration = System.currentTimeMillis() - startTime;
        
        // Log response
        logResponse(response.statusCode(), duration, response.body(), "VERIFY PHONE");
        
        // Never returns normally for a status of 400 or above.
        if (response.statusCode() >= 400) {
            handleErrorResponse(response, "verifyPhoneNumber");
        }
        
        return objectMapper.readValue(response.body(), MagicAuthDtos.VerifyPhoneNumberResponse.class);
    }
    
    /**
     * Gets a phone number
     * 
     * @param request The get phone number request
     * @return GetPhoneNumberResponse with phone number
     * @throws Exception if the request fails
     */
    public MagicAuthDtos.GetPhoneNumberResponse getPhoneNumber(MagicAuthDtos.GetPhoneNumberRequest request) throws Exception {
        // Mirrors verifyPhoneNumber's checks and flow, differing only in the path, the "GET PHONE"
        // label and GetPhoneNumberResponse.
        if (request.getSession() == null) {
            throw new MagicAuthError(MagicAuthErrorCode.MISSING_PARAMETERS.getCode(), 400, "session is required");
        }
        
        if (request.getCredential() == null || request.getCredential().isEmpty()) {
            throw new MagicAuthError(MagicAuthErrorCode.MISSING_PARAMETERS.getCode(), 400, "credential is required");
        }
        
        // Build request body
        java.util.Map<String, Object> requestBody = new java.util.HashMap<>();
        requestBody.put("session", request.getSession());
        requestBody.put("credential", request.getCredential());
        
        // Build URL with properly encoded API key
        String url = settings.getInternal().getApiBaseUrl() + "/magic-auth/v2/auth/get-phone-number?apikey="
            + URLEncoder.encode(settings.getApiKey(), StandardCharsets.UTF_8);
        
        // Log request
        logRequest("POST", "/magic-auth/v2/auth/get-phone-number", requestBody);
        
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json");
            
        // Add dev headers
        Utils.getDevHeaders(settings.getDevEnv()).forEach(requestBuilder::header);
        
        HttpRequest httpRequest = requestBuilder
            .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(requestBody)))
            .build();
        
        long startTime = System.currentTimeMillis();
        // The request body has the same two-field shape as verifyPhoneNumber's.
        HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        long duration = System.currentTimeMillis() - startTime;
        
        // Log response
        logResponse(response.statusCode(), duration, response.body(), "GET PHONE");
        
        if (response.statusCode() >= 400) {
            handleErrorResponse(response, "getPhoneNumber");
        }
        
        return objectMapper.readValue(response.body(), MagicAuthDtos.GetPhoneNumberResponse.class);
    }
    
    
    /**
     * Draws 32 characters independently from a 62-symbol alphabet. nextInt(62) gives each index
     * from 0 to 61 equal odds, so a nonce carries about 32 × 5.95 ≈ 190 bits of randomness.
     */
    private String generateNonce() {
        String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(NONCE_LENGTH);
        for (int i = 0; i < NONCE_LENGTH; i++) {
            int index = secureRandom.nextInt(ALPHANUMERIC.length());
            sb.append(ALPHANUMERIC.charAt(index));
        }
        return sb.toString();
    }
    
    /**
     * Always throws. The only question is whether the server's error fields or the raw body end up
     * in the MagicAuthError.
     */
    @SuppressWarnings("unchecked")
    private void handleErrorResponse(HttpResponse<String> response, String operation) throws Exception {
        // A JSON body of "null" yields a null map and a NullPointerException on get, which the
        // catch below reports as a parse failure.
        try {
            // Try to parse as JSON first
            java.util.Map<String, Object> errorBody = objectMapper.readValue(response.body(), 
                new TypeReference<java.util.Map<String, Object>>() {});
            
            // A non-string code, message or request_id, or a details value that is not an object,
            // throws ClassCastException. That is also reported below as a parse failure.
            String code = (String) errorBody.get("code");
            String message = (String) errorBody.get("message");
            String requestId = (String) errorBody.get("request_id");
            Map<String, Object> details = (Map<String, Object>) errorBody.get("details");
            
            
            // The HTTP status is kept even when the code is defaulted. For example, a 404 with
            // {"message":"x"} becomes INTERNAL_SERVER_ERROR, 404, "x".
            if (code == null || code.isEmpty()) {
                code = MagicAuthErrorCode.INTERNAL_SERVER_ERROR.getCode();
            }
            
            logger.error(String.format("%s error: %s - %s (request_id: %s)", 
                operation, code, message, requestId));
            
            MagicAuthError error = new MagicAuthError(code, response.statusCode(), message);
            error.setRequestId(requestId);
            if (details != null) {
                error.setDetails(details);
            }
            throw error;
        } catch (Exception e) {
            // MagicAuthError is itself an Exception, so without this check the error built above
            // would be swallowed and replaced by the parse-failure message.
            if (e instanceof MagicAuthError) {
                throw e;
            }
            
            // If the body is not usable JSON, report the raw response text
            throw new MagicAuthError(MagicAuthErrorCode.INTERNAL_SERVER_ERROR.getCode(), 
                response.statusCode(), "Failed to parse error response: " + response.body());
        }
    }
    
    /**
     * Only a DefaultLogger gets the detailed, formatted output. Any other logger receives a single
     * debug line. Any failure inside is logged and never reaches the HTTP call.
     */
    private void logRequest(String method, String path, java.util.Map<String, Object> body) {
        try {
            if (logger instanceof DefaultLogger) {
                DefaultLogger defaultLogger = (DefaultLogger) logger;
                LogFormatter formatter = defaultLogger.getFormatter();
                
                // Determine endpoint name for better log formatting
                String endpoint = path;
                // The first match wins. Each path used in this class contains exactly one of these
                // fragments, and other paths keep the raw path as their label.
                if (path.contains("/prepare")) {
                    endpoint = "MagicAuth PREPARE";
                } else if (path.contains("/verify-phone-number")) {
                    endpoint = "MagicAuth VERIFY PHONE";
                } else if (path.contains("/get-phone-number")) {
                    endpoint = "MagicAuth GET PHONE";
                }
                
                // Build detailed log info
                Map<String, Object> details = new HashMap<>();
                // %tT renders local time as hours, minutes and seconds, for example 14:05:09.
                details.put("time", String.format("%tT", new Date()));
                
                // Add relevant body details
                if (body.containsKey("use_case")) {
                    details.put("use_case", body.get("use_case"));
                }
                if (body.containsKey("phone_number")) {
                    details.put("phone_number", body.get("phone_number"));
                }
                if (body.containsKey("plmn")) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> plmn = (Map<String, String>) body.get("plmn");
                    if (plmn != null) {
                        details.put("plmn", plmn.get("mcc") + "/" + plmn.get("mnc"));
                    }
                }
                
                // Calculate approximate body size
                String bodyJson = objectMapper.writeValueAsString(body);
                // Counts UTF-8 bytes rather than chars, so "é" adds 2. The body is serialized
                // separately from the copy that is sent.
                details.put("body_size", bodyJson.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + " B");
                
                // Log URL with the API key hidden
                String fullUrl = settings.getInternal().getApiBaseUrl() + path + "?apikey=...";
                // The formatter line shows "?apikey=..." in place of the key.
                formatter.formatRequest(endpoint, fullUrl, details);
                
                // For pretty format, also add JSON details if needed
                if (defaultLogger.getLogFormat() == LogFormat.PRETTY) {
                    Map<String, String> headersMap = new HashMap<>();
                    headersMap.put("Content-Type", "application/json");
                    
                    // Add dev headers to log if present
                    if (settings.getDevEnv() != null && !settings.getDevEnv().isEmpty()) {
                        headersMap.put("developer", settings.getDevEnv());
                    }
                    
                    System.out.println("\n========== " + endpoint + " REQUEST ==========");
                    // Math.min keeps the substring in range for short keys, so a key "ab" prints
                    // as "ab...". Map.of would throw on a null value, but every value here is
                    // non-null.
                    System.out.println(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(Map.of(
                        "method", "POST",
                        "url", settings.getInternal().getApiBaseUrl() + path + "?apikey=" + settings.getApiKey().substring(0, Math.min(settings.getApiKey().length(), 3)) + "...",
                        "headers", headersMap,
                        "body", body
                    )));
                    System.out.println("================================================");
                }
            } else {
                // Fallback to simple logging
                logger.debug(String.format("Request: %s %s", method, path));
            }
        } catch (Exception e) {
            // Don't let logging errors affect the main flow
            logger.error("Failed to log request: " + e.getMessage());
        }
    }
    
    /**
     * endpoint is a label such as "PREPARE". Any failure inside is logged and never reaches the
     * caller.
     */
    private void logResponse(int statusCode, long duration, String body, String endpoint) {
        try {
            if (logger instanceof DefaultLogger) {
                DefaultLogger defaultLogger = (DefaultLogger) logger;
                LogFormatter formatter = defaultLogger.getFormatter();
                
                // Build additional details
                Map<String, Object> details = new HashMap<>();
                details.put("duration", duration);
                
                if (endpoint != null) {
                    details.put("endpoint", endpoint);
                }
                
                // Add success-specific details
                if (statusCode < 400 && body != null && !body.isEmpty()) {
                    // Any parse or cast failure, such as a session that is not an object, is
                    // ignored here. The formatter still logs the status and duration.
                    try {
                        java.util.Map<String, Object> responseBody = objectMapper.readValue(body, 
                            new TypeReference<java.util.Map<String, Object>>() {});
                        
                        // Log specific details based on response type
                        if (responseBody.containsKey("phone_number")) {
                            details.put("phone_number", responseBody.get("phone_number"));
                        }
                        if (responseBody.containsKey("verified")) {
                            details.put("verified", responseBody.get("verified"));
                        }
                        if (responseBody.containsKey("authentication_strategy")) {
                            details.put("strategy", responseBody.get("authentication_strategy"));
                        }
                        if (responseBody.containsKey("session")) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> session = (Map<String, Object>) responseBody.get("session");
                            if (session != null && session.containsKey("session_key")) {
                                String sessionKey = (String) session.get("session_key");
                                details.put("session_key", sessionKey);
                            }
                        }
                    } catch (Exception e) {
                        // Ignore JSON parsing errors
                    }
                }
                
                // Use the formatter
                formatter.formatResponse(statusCode, details);
                
                // For pretty format, add full response body
                if (defaultLogger.getLogFormat() == LogFormat.PRETTY && statusCode < 400) {
                    // The body is parsed again here. An empty or non-JSON body makes readValue
                    // throw after this header line has printed, and the outer catch then logs
                    // "Failed to log response".
                    System.out.println("\n========== MagicAuth RESPONSE ==========");
                    Object jsonBody = objectMapper.readValue(body, Object.class);
                    System.out.println(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(Map.of(
                        "status", statusCode,
                        "body", jsonBody
                    )));
                    System.out.println("=================================================");
                }
            } else {
                // Fallback to simple logging
                logger.debug(String.format("Response: %d in %dms", statusCode, duration));
            }
        } catch (Exception e) {
            // Don't let logging errors affect the main flow
            logger.error("Failed to log response: " + e.getMessage());
        }
    }
    
}
