package com.mivetix.exception;

import java.util.Map;

/**
 * Raised by MagicalAuth for a refused request or an error reply; errorCode is normally an
 * ErrorCode's code, statusCode the HTTP status.
 */
public class MagicalAuthError extends Exception {
    private final String errorCode;
    private final int statusCode;
    private String requestId;
    private Map<String, Object> details;

    public MagicalAuthError(String errorCode, int statusCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Object> details) {
        this.details = details;
    }
}
