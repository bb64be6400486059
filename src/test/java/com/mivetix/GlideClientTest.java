/*
 * Tests GlideClient construction and logging. It checks that credentials passed in a Config reach
 * the token request as Basic auth, that missing credentials are refused and what base URL a client
 * gets by default. It also checks DefaultLogger's level filtering and both formats, and that a
 * Config's logger is the client's.
 */
package com.mivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.logging.Logger;

import java.lang.reflect.Field;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class GlideClientTest {

    @Test
    void passedConfigIsUsedAndRequiredSettingsAreChecked() throws Exception {
        try (FakeApi api = new FakeApi()) {
            // Only the status path is queued; FakeApi's built-in token reply answers the token
            // request the client makes.
            api.reply("/magic-auth/v2/auth/status/k", 200, "{\"status\":\"pending\"}");
            new GlideClient(new Config("my-id", "my-secret", api.url())).magicalAuth.checkStatus("k");
            // Expects Base64 of the ID and secret joined by a colon, the HTTP Basic form.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("my-id:my-secret".getBytes()),
                    api.requests("/oauth2-cc/token").get(0).authorization());
        }
        assertEquals("clientId is required",
                assertThrows(IllegalArgumentException.class, () -> new GlideClient(null, "secret")).getMessage());
        assertEquals("clientSecret is required",
                assertThrows(IllegalArgumentException.class, () -> new GlideClient("id", "")).getMessage());

        // config is a private field, so reflection reads the default base URL that a client gets
        // when only an ID and secret are given.
        Field config = GlideClient.class.getDeclaredField("config");
        config.setAccessible(true);
        assertEquals("https://api.mivetix.app",
                ((Config) config.get(new GlideClient("id", "secret"))).getBaseUrl());
    }

    @Test
    void defaultLoggerPrintsAtOrAboveItsLevel() throws Exception {
        Logger.DefaultLogger info = new Logger.DefaultLogger(Logger.Level.fromString("info"), Logger.Format.fromString("text"));
        // At INFO, debug output is suppressed while error prints one TEXT-format line.
        assertEquals("[ERROR] bad\n", FakeApi.captureOut(() -> {
            info.debug("hidden");
            info.error("bad");
        }));

        Logger.DefaultLogger json = new Logger.DefaultLogger(Logger.Level.fromString("DEBUG"), Logger.Format.fromString("Json"));
        // The JSON logger's single line parses as an object with level, message and timestamp.
        JsonNode line = new ObjectMapper().readTree(FakeApi.captureOut(() -> json.debug("shown")));
        assertEquals("DEBUG", line.get("level").asText());
        assertEquals("shown", line.get("message").asText());
        assertTrue(line.has("timestamp"));

        assertEquals(Logger.Level.INFO, Logger.Level.fromString("loud"));
        assertEquals(Logger.Format.TEXT, Logger.Format.fromString(null));
    }

    @Test
    void loggerInConfigIsTheClientsLogger() {
        Config config = new Config("id", "secret");
        Logger.LoggerInterface own = new Logger.DefaultLogger();
        config.setLogger(own);
        assertSame(own, new GlideClient(config).getLogger());
    }
}
