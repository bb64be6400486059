/*
 * Maps the prepare use case and the authentication strategy to the exact strings the API uses, so
 * JSON carries values like VerifyPhoneNumber or link rather than the Java constant names.
 */
package com.mivetix.core;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enums that travel to and from the API by their wire values.
 */
public final class Constants {

    private Constants() {
    }

    public enum UseCase {
        GET_PHONE_NUMBER("GetPhoneNumber"),
        VERIFY_PHONE_NUMBER("VerifyPhoneNumber");

        private final String value;

        UseCase(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    public enum AuthenticationStrategy {
        LINK("link"),
        DESKTOP("desktop");

        private final String value;

        AuthenticationStrategy(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }
}
