/*
 * Checks the three output layouts of LogFormatter by making request, response and error calls and
 * inspecting what FakeApi.captureOut returns for them. PRETTY must draw boxes of bounded width,
 * JSON must give one parseable object per call, and SIMPLE must match an exact text.
 */
package com.mivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.logging.LogFormat;
import com.mivetix.logging.LogFormatter;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LogFormatterTest {
    /**
     * A 20-character prefix plus 80 characters gives a 100-character URL, long enough that the
     * pretty box shortens it to its first 67 characters followed by "...".
     */
    private static final String LONG_URL = "https://api.example/" + "x".repeat(80);

    @Test
    void prettyDrawsBoxes() {
        // fromString gets "PRETTY" here and "json" below, and each selects its layout, so the case
        // of the name does not matter.
        LogFormatter pretty = new LogFormatter(LogFormat.fromString("PRETTY"));
        String out = FakeApi.captureOut(() -> {
            pretty.formatRequest("GET", LONG_URL, Map.of("use_case", "VerifyPhoneNumber"));
            pretty.formatResponse(200, Map.of("session_key", "k", "endpoint", "prepare"));
            pretty.formatError("boom", Map.of("code", "SESSION_NOT_FOUND"));
        });
        assertTrue(out.contains("URL: " + LONG_URL.substring(0, 67) + "..."), out);
        assertTrue(out.contains("Method: POST"), out);
        assertTrue(out.contains("Use Case: VerifyPhoneNumber"), out);
        assertTrue(out.contains("MagicAuth prepare Response"), out);
        assertTrue(out.contains("Session Key: k"), out);
        assertTrue(out.contains("boom") && out.contains("SESSION_NOT_FOUND"), out);
        for (String line : out.split("\n")) {
            // Colour escape codes are stripped first so that only the visible width counts. Every
            // printed line, border or content, must then be 50 to 80 characters wide. split drops
            // trailing empty strings, so a final newline does not fail this check.
            String visible = line.replaceAll("\033\\[[0-9;]*m", "");
            assertTrue(visible.length() >= 50 && visible.length() <= 80, visible);
        }
    }

    @Test
    void jsonAndSimpleWriteEachEntry() throws Exception {
        LogFormatter json = new LogFormatter(LogFormat.fromString("json"));
        // Detail keys land at the top level of the JSON entry beside status, so the entry's type
        // reads the detail value "mine".
        JsonNode entry = new ObjectMapper().readTree(FakeApi.captureOut(() -> json.formatResponse(404, Map.of("type", "mine"))));
        assertEquals(404, entry.get("status").asInt());
        assertEquals("mine", entry.get("type").asText());
        // A null details map is accepted, and the entry still carries the message under error.
        entry = new ObjectMapper().readTree(FakeApi.captureOut(() -> json.formatError("boom", null)));
        assertEquals("boom", entry.get("error").asText());
        entry = new ObjectMapper().readTree(FakeApi.captureOut(() -> json.formatRequest("GET", "/a", null)));
        assertEquals("request GET /a", entry.get("type").asText() + " " + entry.get("method").asText() + " " + entry.get("url").asText());

        LogFormatter simple = new LogFormatter(LogFormat.SIMPLE);
        // SIMPLE prints details with Map's toString on an indented second line. An empty or null
        // details map adds no line at all.
        assertEquals("[REQUEST] GET /a\n  Details: {k=v}\n[RESPONSE] Status: 204\n[ERROR] boom\n", FakeApi.captureOut(() -> {
            simple.formatRequest("GET", "/a", Map.of("k", "v"));
            simple.formatResponse(204, Map.of());
            simple.formatError("boom", null);
        }));
    }
}
