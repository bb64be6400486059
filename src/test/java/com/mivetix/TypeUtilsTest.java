/*
 * Checks where TypeUtils.getStatusUrl finds the status URL in a prepare reply, depending on the
 * authentication strategy.
 */
package com.mivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.core.Types;

import org.junit.jupiter.api.Test;

class TypeUtilsTest {
    private static Types.PrepareResponse reply(String json) throws Exception {
        return new ObjectMapper().readValue(json, Types.PrepareResponse.class);
    }

    @Test
    void statusUrlFollowsTheStrategy() throws Exception {
        assertEquals("s1", TypeUtils.getStatusUrl(reply("{\"authentication_strategy\":\"link\",\"data\":{\"status_url\":\"s1\"}}")));
        // For desktop the URL is read from the nested data object, and the outer status_url is
        // ignored.
        assertEquals("s2", TypeUtils.getStatusUrl(reply(
                "{\"authentication_strategy\":\"desktop\",\"data\":{\"status_url\":\"no\",\"data\":{\"status_url\":\"s2\"}}}")));
        // A nested data that is a string rather than an object gives null instead of an error, as
        // do a reply without data and a null reply.
        assertNull(TypeUtils.getStatusUrl(reply("{\"authentication_strategy\":\"desktop\",\"data\":{\"data\":\"s3\"}}")));
        assertNull(TypeUtils.getStatusUrl(reply("{\"authentication_strategy\":\"link\"}")));
        assertNull(TypeUtils.getStatusUrl(null));
    }
}
