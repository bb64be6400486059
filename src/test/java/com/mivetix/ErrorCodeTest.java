/*
 * Checks every ErrorCode constant's HTTP status, retry flag and code string, and that each has its
 * own message rather than the default one.
 */
package com.mivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mivetix.exception.ErrorCode;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class ErrorCodeTest {

    @Test
    void statusRetryAndMessage() {
        // Indexed by ordinal, so it must list one status per constant in declaration order.
        // Inserting or reordering constants without editing it breaks the test.
        int[] statuses = {400, 400, 400, 400, 400, 400, 403, 403, 404, 422, 422, 422, 422, 422, 422, 429, 500, 503};
        EnumSet<ErrorCode> retryable = EnumSet.of(ErrorCode.RATE_LIMIT_EXCEEDED, ErrorCode.INTERNAL_SERVER_ERROR,
                ErrorCode.SERVICE_UNAVAILABLE);
        for (ErrorCode code : ErrorCode.values()) {
            assertEquals(statuses[code.ordinal()], code.getHttpStatus(), code.name());
            assertEquals(retryable.contains(code), code.isRetryable(), code.name());
            assertEquals(code.name(), code.getCode());
            assertNotEquals("An unexpected error occurred.", code.getUserMessage(), code.name());
        }
        assertEquals("Required information is missing.", ErrorCode.MISSING_REQUIRED_FIELD.getUserMessage());
    }
}
