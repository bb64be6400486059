/*
 * Lists the error codes the API returns and maps each one to a user-facing message, an HTTP status
 * and a retry flag. Each constant's code string equals its constant name, and toString returns
 * that code, so printing or concatenating a constant yields the API text. The three lookups are
 * independent switches over the same constants, so a new constant needs a case in each, or it
 * lands in the defaults.
 */
package com.mivetix.exception;

/**
 * MagicAuth error codes from the API.
 */
public enum ErrorCode {
    BAD_REQUEST("BAD_REQUEST"),
    VALIDATION_ERROR("VALIDATION_ERROR"),
    MISSING_PARAMETERS("MISSING_PARAMETERS"),
    INVALID_PHONE_NUMBER("INVALID_PHONE_NUMBER"),
    MISSING_REQUIRED_FIELD("MISSING_REQUIRED_FIELD"),
    INVALID_USE_CASE("INVALID_USE_CASE"),
    MISSING_BINDING_COOKIE("MISSING_BINDING_COOKIE"),
    DEVICE_BINDING_FAILED("DEVICE_BINDING_FAILED"),
    SESSION_NOT_FOUND("SESSION_NOT_FOUND"),
    INVALID_VERIFICATION("INVALID_VERIFICATION"),
    CARRIER_NOT_ELIGIBLE("CARRIER_NOT_ELIGIBLE"),
    UNSUPPORTED_PLATFORM("UNSUPPORTED_PLATFORM"),
    PHONE_NUMBER_MISMATCH("PHONE_NUMBER_MISMATCH"),
    INVALID_CREDENTIAL_FORMAT("INVALID_CREDENTIAL_FORMAT"),
    UNPROCESSABLE_ENTITY("UNPROCESSABLE_ENTITY"),
    RATE_LIMIT_EXCEEDED("RATE_LIMIT_EXCEEDED"),
    INTERNAL_SERVER_ERROR("INTERNAL_SERVER_ERROR"),
    SERVICE_UNAVAILABLE("SERVICE_UNAVAILABLE");
    
    /**
     * The wire code matches name() for every current constant, so valueOf(code) resolves it back
     * to the constant.
     */
    private final String code;
    
    ErrorCode(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }
    
    @Override
    public String toString() {
        return code;
    }
    
    /**
     * Get user-friendly error message.
     */
    public String getUserMessage() {
        // MISSING_PARAMETERS and MISSING_REQUIRED_FIELD share one text, and every other constant
        // has its own. The default is reached only by a constant that has no case and returns a
        // generic text.
        switch (this) {
            case BAD_REQUEST:
                return "Invalid request. Please try again.";
            case VALIDATION_ERROR:
                return "The provided information is invalid.";
            case MISSING_PARAMETERS:
            case MISSING_REQUIRED_FIELD:
                return "Required information is missing.";
            case INVALID_PHONE_NUMBER:
                return "Invalid phone number format.";
            case INVALID_USE_CASE:
                return "The requested verification type is not supported.";
            case MISSING_BINDING_COOKIE:
                return "Please continue in the browser where you started.";
            case DEVICE_BINDING_FAILED:
                return "This device could not be confirmed. Please start over.";
            case SESSION_NOT_FOUND:
                return "Session not found. Please start over.";
            case INVALID_VERIFICATION:
                return "Verification failed. Please try again.";
            case CARRIER_NOT_ELIGIBLE:
                return "Your carrier is not eligible for this authentication method.";
            case UNSUPPORTED_PLATFORM:
                return "Your platform is not supported.";
            case PHONE_NUMBER_MISMATCH:
                return "Phone number does not match.";
            case INVALID_CREDENTIAL_FORMAT:
                return "Invalid credential format.";
            case UNPROCESSABLE_ENTITY:
                return "Request could not be processed. Please try again.";
            case RATE_LIMIT_EXCEEDED:
                return "Too many requests. Please wait and try again.";
            case INTERNAL_SERVER_ERROR:
                return "An error occurred. Please try again later.";
            case SERVICE_UNAVAILABLE:
                return "Service temporarily unavailable. Please try again later.";
            default:
                return "An unexpected error occurred.";
        }
    }
    
    /**
     * Get HTTP status code for error.
     */
    public int getHttpStatus() {
        // Six codes map to 400, two to 403, six to 422, and the rest each map to one status. An
        // unlisted constant falls back to 500.
        switch (this) {
            case BAD_REQUEST:
            case VALIDATION_ERROR:
            case MISSING_PARAMETERS:
            case INVALID_PHONE_NUMBER:
            case MISSING_REQUIRED_FIELD:
            case INVALID_USE_CASE:
                return 400;
            case MISSING_BINDING_COOKIE:
            case DEVICE_BINDING_FAILED:
                return 403;
            case SESSION_NOT_FOUND:
                // SESSION_NOT_FOUND is the only code mapped to 404.
                return 404;
            case INVALID_VERIFICATION:
            case CARRIER_NOT_ELIGIBLE:
            case UNSUPPORTED_PLATFORM:
            case PHONE_NUMBER_MISMATCH:
            case INVALID_CREDENTIAL_FORMAT:
            case UNPROCESSABLE_ENTITY:
                return 422;
            case RATE_LIMIT_EXCEEDED:
                return 429;
            case INTERNAL_SERVER_ERROR:
                return 500;
            case SERVICE_UNAVAILABLE:
                return 503;
            default:
                return 500;
        }
    }
    
    /**
     * Check if error should be retried.
     */
    public boolean isRetryable() {
        // Exactly the three codes whose status is 429, 500 or 503 are retryable. The 400, 403, 404
        // and 422 codes are treated as final.
        return this == RATE_LIMIT_EXCEEDED ||
               this == SERVICE_UNAVAILABLE ||
               this == INTERNAL_SERVER_ERROR;
    }
}
