/*
 * Extracts the status URL from a prepare response, looking in a different place in the data map
 * depending on the authentication strategy.
 */
package com.mivetix;

import com.mivetix.core.Constants;
import com.mivetix.core.Types;

import java.util.Map;

public final class TypeUtils {

    private TypeUtils() {
    }

    /**
     * Returns null instead of throwing for a missing response, data map, strategy or key, and for
     * any strategy other than LINK or DESKTOP. LINK keeps status_url at the top level; DESKTOP
     * nests it, as in {"data": {"status_url": ...}}. Non-string values are converted with
     * toString.
     */
    public static String getStatusUrl(Types.PrepareResponse response) {
        if (response == null || response.getData() == null || response.getAuthenticationStrategy() == null) {
            return null;
        }

        Map<String, Object> data = response.getData();
        Constants.AuthenticationStrategy strategy = response.getAuthenticationStrategy();

        if (strategy == Constants.AuthenticationStrategy.LINK) {
            Object statusUrl = data.get("status_url");
            return statusUrl != null ? statusUrl.toString() : null;
        }

        if (strategy == Constants.AuthenticationStrategy.DESKTOP) {
            Object innerData = data.get("data");
            // A nested value that is not a Map falls through to null.
            if (innerData instanceof Map) {
                Object statusUrl = ((Map<?, ?>) innerData).get("status_url");
                return statusUrl != null ? statusUrl.toString() : null;
            }
        }

        return null;
    }
}
