/*
 * Builds the client's configuration and validates it, then picks a logger and creates the
 * MagicalAuth service, which shares the merged config and logger. Each blank client id, client
 * secret or base URL is filled from the process environment, then from a dotenv file. Only the
 * base URL has a built-in default. The merge must come first, because the checks and createLogger
 * both read the merged config field rather than the caller's object.
 */
package com.mivetix;

import com.mivetix.logging.Logger;
import com.mivetix.service.MagicalAuth;

import io.github.cdimascio.dotenv.Dotenv;

public class GlideClient {
    private final Config config;
    private final Logger.LoggerInterface logger;

    public final MagicalAuth magicalAuth;

    public GlideClient(Config config) {
        // ignoreIfMissing lets construction go ahead without a dotenv file; values then come only
        // from the caller's config or the environment.
        Dotenv dotenv = Dotenv.configure()
            .ignoreIfMissing()
            .load();
        
        this.config = mergeConfig(dotenv, config);

        // These checks run on the merged values, so a field the caller left blank passes if the
        // environment or dotenv file supplies it; an empty environment variable stays empty and
        // still fails here.
        if (this.config.getClientId() == null || this.config.getClientId().isEmpty()) {
            throw new IllegalArgumentException("clientId is required");
        }
        if (this.config.getClientSecret() == null || this.config.getClientSecret().isEmpty()) {
            throw new IllegalArgumentException("clientSecret is required");
        }
        if (this.config.getBaseUrl() == null || this.config.getBaseUrl().isEmpty()) {
            throw new IllegalArgumentException("baseUrl is required");
        }

        // createLogger reads this.config, so it has to run after the merge assignment above.
        this.logger = createLogger(dotenv);
        this.magicalAuth = new MagicalAuth(this.config, this.logger);
    }

    public GlideClient(String clientId, String clientSecret) {
        this(new Config(clientId, clientSecret));
    }

    public GlideClient() {
        this(new Config());
    }

    private Logger.LoggerInterface createLogger(Dotenv dotenv) {
        // A caller-supplied logger takes precedence, and the level and format settings are then
        // ignored.
        if (config.getLogger() != null) {
            return config.getLogger();
        }

        // Level comes from the config, then the GLIDE_LOG_LEVEL environment variable, then the
        // dotenv file, defaulting to INFO; only null falls through, so an empty environment value
        // is passed on as is. Format follows the same order with TEXT as default.
        String logLevelStr = config.getLogLevel();
        if (logLevelStr == null) {
            logLevelStr = System.getenv("GLIDE_LOG_LEVEL");
            if (logLevelStr == null) {
                logLevelStr = dotenv.get("GLIDE_LOG_LEVEL", "INFO");
            }
        }

        String logFormatStr = config.getLogFormat();
        if (logFormatStr == null) {
            logFormatStr = System.getenv("GLIDE_LOG_FORMAT");
            if (logFormatStr == null) {
                logFormatStr = dotenv.get("GLIDE_LOG_FORMAT", "TEXT");
            }
        }

        return new Logger.DefaultLogger(
            Logger.Level.fromString(logLevelStr),
            Logger.Format.fromString(logFormatStr)
        );
    }

    /**
     * For each of the three fields, a non-empty caller value wins, otherwise the environment
     * variable, otherwise the dotenv entry. For example, a null caller id with GLIDE_CLIENT_ID
     * unset in the environment but present in the dotenv file yields the dotenv value.
     */
    private Config mergeConfig(Dotenv dotenv, Config userConfig) {
        String clientId = userConfig.getClientId();
        if (clientId == null || clientId.isEmpty()) {
            clientId = System.getenv("GLIDE_CLIENT_ID");
            // Only null falls through to the dotenv file; an empty environment variable ends the
            // search with an empty value.
            if (clientId == null) {
                clientId = dotenv.get("GLIDE_CLIENT_ID");
            }
        }

        String clientSecret = userConfig.getClientSecret();
        if (clientSecret == null || clientSecret.isEmpty()) {
            clientSecret = System.getenv("GLIDE_CLIENT_SECRET");
            if (clientSecret == null) {
                clientSecret = dotenv.get("GLIDE_CLIENT_SECRET");
            }
        }

        String baseUrl = userConfig.getBaseUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = System.getenv("GLIDE_API_BASE_URL");
            if (baseUrl == null) {
                baseUrl = dotenv.get("GLIDE_API_BASE_URL");
            }
        }
        // The default also replaces an empty value that came from the environment or the dotenv
        // file.
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://api.mivetix.app";
        }

        // The caller's Config is not modified; the remaining settings are copied onto the new
        // object unchanged.
        Config merged = new Config(clientId, clientSecret, baseUrl);
        merged.setTokenRefreshBuffer(userConfig.getTokenRefreshBuffer());
        merged.setLogLevel(userConfig.getLogLevel());
        merged.setLogFormat(userConfig.getLogFormat());
        merged.setLogger(userConfig.getLogger());

        return merged;
    }

    public Logger.LoggerInterface getLogger() {
        return logger;
    }

    public void clearTokenCache() {
        magicalAuth.clearTokenCache();
    }
}
