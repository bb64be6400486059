/*
 * Holds the HTTP and metric helpers of the client. fetchX sends one request over
 * HttpURLConnection, built from a FetchXInput. For a status below 400 it returns the body as a
 * FetchXResponse; otherwise it raises a FetchError wrapped in a RuntimeException. reportMetric
 * serialises a MetricInfo into a JSON string using jsonText escaping, POSTs it through fetchX to
 * the URL in the report_metric_url environment variable, and retries with growing pauses. The
 * other static methods format phone numbers, form-encode maps and build the developer header,
 * while the exception classes carry the connection, body or session counts to callers.
 */
package com.mivetix;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Utility functions for the Glide client.
 */
public class Utils {

    /**
     * Options for fetch request.
     */
    public static class FetchXInput {
        private final String method;
        private final Map<String, String> headers;
        private final String body;
        
        /**
         * Headers must be non-null because fetchX iterates them. A null body means no request body
         * is written and the connection is not switched to output mode.
         */
        public FetchXInput(String method, Map<String, String> headers, String body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
        }
        
        public String getMethod() { return method; }
        public Map<String, String> getHeaders() { return headers; }
        public String getBody() { return body; }
    }

    /**
     * Response from fetchX.
     */
    public static class FetchXResponse {
        private final String data;
        private final boolean ok;
        
        public FetchXResponse(String data, boolean ok) {
            this.data = data;
            this.ok = ok;
        }
        
        /**
         * json and text return the same raw string, and json does no parsing.
         */
        public String json() { return data; }
        public String text() { return data; }
        public boolean isOk() { return ok; }
    }

    /**
     * HTTP error response.
     */
    public static class HTTPResponseError extends Exception {
        private final HttpURLConnection response;
        
        /**
         * Reading the status code and message from the connection can perform I/O, which is why
         * the constructor declares IOException.
         */
        public HTTPResponseError(HttpURLConnection response) throws IOException {
            super("HTTP Error Response: " + response.getResponseCode() + " " + response.getResponseMessage());
            this.response = response;
        }
        
        public HttpURLConnection getResponse() {
            return response;
        }
    }

    /**
     * Fetch error.
     */
    public static class FetchError extends Exception {
        private final HttpURLConnection response;
        private final String data;
        
        /**
         * As in HTTPResponseError, the message is read from the live connection, so construction
         * can throw IOException. data holds the error body that fetchX read before throwing.
         */
        public FetchError(HttpURLConnection response, String data) throws IOException {
            super("Fetch Error: " + response.getResponseCode() + " " + response.getResponseMessage());
            this.response = response;
            this.data = data;
        }
        
        public HttpURLConnection getResponse() {
            return response;
        }
        
        public String getData() {
            return data;
        }
    }

    /**
     * Error for insufficient session.
     */
    public static class InsufficientSessionError extends Exception {
        private final Integer have;
        private final Integer need;
        
        /**
         * A null message selects the default text. have and need are stored as given and may be
         * null.
         */
        public InsufficientSessionError(Integer have, Integer need, String message) {
            super(message != null ? message : "Session is required for this request");
            this.have = have;
            this.need = need;
        }
        
        public Integer getHave() { return have; }
        public Integer getNeed() { return need; }
    }

    /**
     * Format phone number for API.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // Strips every non-digit, including any leading plus, then prepends one plus: "+1 (555)
        // 123-4567" becomes "+15551234567". An empty input gives "+", and a null input throws
        // NullPointerException.
        return "+" + phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * Convert a map to URL encoded string.
     */
    public static String urlEncodeMap(Map<String, String> map) {
        // Only values are URL-encoded as UTF-8; keys are inserted raw, and pairs follow the map's
        // iteration order. For example, {a: "x y"} yields "a=x+y", and an empty map gives an empty
        // string.
        return map.entrySet().stream()
                .map(entry -> {
                    try {
                        return entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8");
                    } catch (Exception e) {
                        // The checked exception from encode is rethrown unchecked because the
                        // stream's mapping function cannot throw checked exceptions.
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.joining("&"));
    }

    /**
     * Get headers for developer environment if enabled.
     */
    public static Map<String, String> getDevHeaders(String devEnv) {
        // A null or empty devEnv returns an immutable empty map; otherwise the result is an
        // immutable single-entry map under the key developer.
        if (devEnv != null && !devEnv.isEmpty()) {
            return Map.of("developer", devEnv);
        }
        return Map.of();
    }

    /**
     * Make HTTP request.
     */
    public static FetchXResponse fetchX(String urlString, FetchXInput input) {
        try {
            // A malformed URL fails here and leaves the method as the RuntimeException thrown in
            // the final catch.
            URL url = URI.create(urlString).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            
            // Set method
            connection.setRequestMethod(input.getMethod());
            
            // Set headers
            for (Map.Entry<String, String> entry : input.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            
            // Send body if present
            if (input.getBody() != null) {
                // Output mode must be enabled before getOutputStream is called. The body is
                // written before the status is read, because getResponseCode sends the request and
                // completes the write side.
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] inputAsBytes = input.getBody().getBytes("utf-8");
                    os.write(inputAsBytes, 0, inputAsBytes.length);
                }
            }
            
            // Get response
            int statusCode = connection.getResponseCode();
            // For status 400 and up, HttpURLConnection exposes the body only through
            // getErrorStream, so the stream is chosen by status.
            BufferedReader reader;
            if (statusCode >= 400) {
                // The response is decoded as UTF-8, as the request body is encoded.
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            }
            
            String data;
            try (reader) {
                // Lines are rejoined with "\n", so CRLF endings become LF and a trailing newline
                // is dropped.
                data = reader.lines().collect(Collectors.joining("\n"));
            }
            
            if (statusCode >= 400) {
                // Error statuses end here after the body has been read, so FetchError carries it.
                // The catch below wraps it in a RuntimeException, leaving the FetchError as the
                // cause.
                throw new FetchError(connection, data);
            }
            
            // Reaching this line means the status is below 400, so ok is true.
            return new FetchXResponse(data, statusCode < 400);
        } catch (Exception e) {
            // Every failure, whether I/O or HTTP status, leaves fetchX as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Metric info for reporting.
     */
    public static class MetricInfo {
        private final Date timestamp;
        private final String sessionId;
        private final String metricName;
        private final String api;
        private final String clientId;
        private final String operator;
        
        public MetricInfo(Date timestamp, String sessionId, String metricName, 
                         String api, String clientId, String operator) {
            this.timestamp = timestamp;
            this.sessionId = sessionId;
            this.metricName = metricName;
            this.api = api;
            this.clientId = clientId;
            this.operator = operator;
        }
        
        public Date getTimestamp() { return timestamp; }
        public String getSessionId() { return sessionId; }
        public String getMetricName() { return metricName; }
        public String getApi() { return api; }
        public String getClientId() { return clientId; }
        public String getOperator() { return operator; }
    }

    /**
     * Report metric to server.
     */
    public static String reportMetric(MetricInfo report) {
        // Values are JSON-escaped. A null field is written as the text "null" inside quotes. The
        // timestamp must be non-null, because toInstant is called on it.
        String reportToServer = String.format(
            "{\"sessionId\":\"%s\",\"metricName\":\"%s\",\"timestamp\":\"%s\",\"api\":\"%s\",\"clientId\":\"%s\",\"operator\":\"%s\"}",
            jsonText(report.getSessionId()),
            jsonText(report.getMetricName()),
            report.getTimestamp().toInstant().toString(),
            jsonText(report.getApi()),
            jsonText(report.getClientId()),
            jsonText(report.getOperator())
        );
        
        // The variable is read on every call, after the payload has been built. If it is absent,
        // no request is made and a failure string is returned.
        String url = System.getenv("report_metric_url");
        if (url == null) {
            System.err.println("missing process env report_metric_url");
            return "Failed to report metric";
        }
        
        // There are three attempts in all: 2 s of sleep after attempt 1, 4 s after attempt 2, and
        // no sleep after attempt 3. One call therefore waits at most 6 s.
        int maxRetries = 3;
        int attempt = 0;
        
        while (attempt < maxRetries) {
            try {
                FetchXInput input = new FetchXInput(
                    "POST",
                    Map.of("Content-Type", "application/json"),
                    reportToServer
                );
                
                // fetchX throws for status 400 and up and for transport errors, so those failures
                // reach the catch block below and are retried.
                FetchXResponse res = fetchX(url, input);
                
                if (res.isOk()) {
                    // Returns the raw response body from the first successful attempt.
                    return res.json();
                } else {
                    System.err.printf(
                        "Failed to report to metric server. Attempt: %d. Response: %s. Report data: %s%n",
                        attempt + 1,
                        res.text(),
                        reportToServer
                    );
                }
            } catch (Exception e) {
                System.err.printf(
                    "Error reporting to metric server (attempt %d): %s. Error: %s%n",
                    attempt + 1,
                    reportToServer,
                    e.getMessage()
                );
            }
            
            // The counter is incremented first, so attempt becomes the exponent: 2^1 and then 2^2
            // seconds.
            if (++attempt < maxRetries) {
                try {
                    // Exponential backoff
                    TimeUnit.SECONDS.sleep((long) Math.pow(2, attempt));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops retrying, which falls through to the
                    // failure message.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        return "Failed to report metric after multiple attempts";
    }

    private static String jsonText(String value) {
        // String.valueOf turns null into "null". quoteAsString escapes the text for use inside
        // JSON quotes without adding the quotes itself.
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
    }
}
