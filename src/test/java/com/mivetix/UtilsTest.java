/*
 * Tests Utils helpers: phone and form formatting, developer headers, the fetchX HTTP call on
 * success and failure, and posting a metric to a local FakeApi.
 */
package com.mivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void formattingHelpers() {
        // Spaces, brackets and hyphens are removed, and the leading + stays.
        assertEquals("+15550102030", Utils.formatPhoneNumber("+1 (555) 010-2030"));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "x y");
        form.put("b", "&=");
        // Form encoding turns a space into + and percent-encodes & and =. Pairs keep the map's
        // insertion order, which is why a LinkedHashMap is used.
        assertEquals("a=x+y&b=%26%3D", Utils.urlEncodeMap(form));
        assertEquals(Map.of("developer", "dev1"), Utils.getDevHeaders("dev1"));
        // An empty developer id gives no header at all rather than one with an empty value.
        assertEquals(Map.of(), Utils.getDevHeaders(""));
    }

    @Test
    void fetchXReturnsSuccessAndThrowsOnError() throws Exception {
        try (FakeApi api = new FakeApi()) {
            api.reply("/ok", 200, "{\"a\":1}").reply("/missing", 404, "nope");
            Utils.FetchXResponse response = Utils.fetchX(api.url() + "/ok",
                    new Utils.FetchXInput("POST", Map.of("X-Test", "1"), "hello"));
            // json() holds the raw response body as text, not a parsed tree.
            assertEquals("{\"a\":1}", response.json());
            assertEquals("hello", api.requests("/ok").get(0).body());

            // A non-success status surfaces as a RuntimeException whose cause is a FetchError
            // carrying the raw body.
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> Utils.fetchX(api.url() + "/missing", new Utils.FetchXInput("GET", Map.of(), null)));
            assertEquals("nope", assertInstanceOf(Utils.FetchError.class, e.getCause()).getData());
        }
    }

    /** report_metric_url points at port 18090 of this machine (pom.xml, Surefire). */
    @Test
    void reportMetricPostsToTheMetricServer() throws Exception {
        try (FakeApi api = new FakeApi(18090)) {
            api.reply("/metrics", 200, "{\"received\":1}");
            // Date(0) is the epoch, so the timestamp sent must be the ISO-8601 UTC form shown
            // below. The method returns the reply body unparsed.
            String reply = Utils.reportMetric(new Utils.MetricInfo(new Date(0), "s1", "verify", "magic-auth", "id", "op"));
            assertEquals("{\"received\":1}", reply);
            JsonNode sent = new ObjectMapper().readTree(api.requests("/metrics").get(0).body());
            assertEquals("s1", sent.get("sessionId").asText());
            assertEquals("1970-01-01T00:00:00Z", sent.get("timestamp").asText());
        }
    }
}
