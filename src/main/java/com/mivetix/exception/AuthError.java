/*
 * Unchecked exception that carries a string error code and an integer status code alongside the
 * message, with constants for the code strings.
 */
package com.mivetix.exception;

/**
 * As a RuntimeException it can be thrown without being declared in throws clauses.
 */
public class AuthError extends RuntimeException {
    private final String errorCode;
    private final int statusCode;

    public static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    public static final String TOKEN_FETCH_FAILED = "TOKEN_FETCH_FAILED";
    public static final String TOKEN_EXPIRED = "TOKEN_EXPIRED";
    public static final String UNAUTHORIZED = "UNAUTHORIZED";

    public AuthError(String errorCode, int statusCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.statusCode = statusCode;
    }

    public AuthError(String errorCode, int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.statusCode = statusCode;
    }

    /**
     * This constructor and the next one set the status code to 0.
     */
    public AuthError(String errorCode, String message) {
        this(errorCode, 0, message);
    }

    public AuthError(String errorCode, String message, Throwable cause) {
        this(errorCode, 0, message, cause);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
