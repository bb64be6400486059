/*
 * Holds the client ID, secret and base URL, fixed at construction, plus mutable settings for token
 * refresh and logging. GlideClient reads it, and FakeApi builds one with an explicit base URL to
 * point a real client at a local server.
 */
package com.mivetix;

import com.mivetix.logging.Logger;

/**
 * Client settings. Values left null here are filled from the environment or a .env file by
 * GlideClient.
 */
public class Config {
    private final String clientId;
    private final String clientSecret;
    private final String baseUrl;
    /**
     * Seconds before expiry at which a cached token is replaced.
     */
    private int tokenRefreshBuffer = 60;
    private String logLevel;
    private String logFormat;
    /**
     * Null unless set. GlideClientTest checks that a logger set here is the very instance
     * GlideClient.getLogger returns.
     */
    private Logger.LoggerInterface logger;

    public Config() {
        this(null, null, null);
    }

    public Config(String clientId, String clientSecret) {
        this(clientId, clientSecret, null);
    }

    /**
     * The two shorter constructors funnel here and pass null for what they omit. GlideClientTest
     * shows that a client built from only an ID and secret ends up with the default base URL.
     */
    public Config(String clientId, String clientSecret, String baseUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.baseUrl = baseUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getTokenRefreshBuffer() {
        return tokenRefreshBuffer;
    }

    public void setTokenRefreshBuffer(int tokenRefreshBuffer) {
        this.tokenRefreshBuffer = tokenRefreshBuffer;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogFormat() {
        return logFormat;
    }

    public void setLogFormat(String logFormat) {
        this.logFormat = logFormat;
    }

    public Logger.LoggerInterface getLogger() {
        return logger;
    }

    public void setLogger(Logger.LoggerInterface logger) {
        this.logger = logger;
    }
}
