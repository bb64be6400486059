package com.mivetix.logging;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logging types used by GlideClient and MagicalAuth.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * What the client logs through; a caller may pass its own in Config.
     */
    public interface LoggerInterface {
        void debug(String message);

        void error(String message);
    }

    /**
     * Ordered from most to least verbose.
     */
    public enum Level {
        DEBUG,
        INFO,
        ERROR;

        /**
         * Matching ignores case; null or unknown text gives INFO.
         */
        public static Level fromString(String level) {
            if (level != null) {
                for (Level value : values()) {
                    if (value.name().equalsIgnoreCase(level)) {
                        return value;
                    }
                }
            }
            return INFO;
        }
    }

    public enum Format {
        TEXT,
        JSON;

        /**
         * Matching ignores case; null or unknown text gives TEXT.
         */
        public static Format fromString(String format) {
            return format != null && format.equalsIgnoreCase("json") ? JSON : TEXT;
        }
    }

    /**
     * Prints each message at or above its level to System.out, one line per message.
     */
    public static class DefaultLogger implements LoggerInterface {
        private static final ObjectMapper objectMapper = new ObjectMapper();

        private final Level level;
        private final Format format;

        public DefaultLogger() {
            this(Level.INFO, Format.TEXT);
        }

        public DefaultLogger(Level level, Format format) {
            this.level = level;
            this.format = format;
        }

        @Override
        public void debug(String message) {
            log(Level.DEBUG, message);
        }

        @Override
        public void error(String message) {
            log(Level.ERROR, message);
        }

        private void log(Level messageLevel, String message) {
            if (messageLevel.compareTo(level) < 0) {
                return;
            }
            if (format == Format.TEXT) {
                System.out.println("[" + messageLevel + "] " + message);
                return;
            }
            Map<String, Object> log = new LinkedHashMap<>();
            log.put("level", messageLevel.name());
            log.put("message", message);
            log.put("timestamp", Instant.now().toString());
            try {
                System.out.println(objectMapper.writeValueAsString(log));
            } catch (Exception e) {
                System.out.println("{\"error\":\"Failed to format JSON\"}");
            }
        }
    }
}
