/*
 * Static checks run on request data before use, each throwing MagicalAuthError with an error code
 * and status 400 or 403 at the first rule broken, so only one problem is ever reported.
 * validatePrepareRequest combines the use-case rules with the phone-number and PLMN format checks.
 * validateCompleteRequest requires a session key and two 64-character lowercase hex codes.
 * validateCookieAttribute screens cookie attribute values. The phone, PLMN and cookie checks
 * accept null values, leaving presence to callers.
 */
package com.mivetix.service;

import com.mivetix.core.Constants;
import com.mivetix.core.Types;
import com.mivetix.exception.ErrorCode;
import com.mivetix.exception.MagicalAuthError;

import java.util.regex.Pattern;

final class Validation {

    private Validation() {
    }

    /**
     * MCC must be exactly three digits and MNC two or three, for example "310" and "26".
     */
    private static final Pattern MCC_PATTERN = Pattern.compile("^\\d{3}$");
    private static final Pattern MNC_PATTERN = Pattern.compile("^\\d{2,3}$");
    /**
     * This looser pattern only requires '+' and digits, so it can report bad characters separately
     * before the stricter E.164 check.
     */
    private static final Pattern DIGITS_ONLY_PATTERN = Pattern.compile("^\\+\\d+$");
    private static final Pattern E164_PATTERN = Pattern.compile("^\\+[1-9]\\d{1,14}$");

    /** 64-char lowercase hex. */
    static final Pattern HEX_64_PATTERN = Pattern.compile("^[0-9a-f]{64}$");

    /**
     * Validates that a phone number is in E.164 format.
     */
    static void validatePhoneNumber(String phoneNumber) throws MagicalAuthError {
        // Null or empty counts as absent; presence is enforced by validateUseCaseRequirements
        // instead.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return;
        }

        if (!phoneNumber.startsWith("+")) {
            throw new MagicalAuthError(
                ErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                "Phone number must be in E.164 format (start with +)"
            );
        }

        // The length includes the '+', so 8 to 16 characters means 7 to 15 digits.
        if (phoneNumber.length() < 8) {
            throw new MagicalAuthError(
                ErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                "Phone number too short for E.164 format (minimum 8 characters including +)"
            );
        }

        if (phoneNumber.length() > 16) {
            throw new MagicalAuthError(
                ErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                "Phone number too long for E.164 format (maximum 15 digits after +)"
            );
        }

        if (!DIGITS_ONLY_PATTERN.matcher(phoneNumber).matches()) {
            throw new MagicalAuthError(
                ErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                "Phone number contains invalid characters. E.164 format only allows + followed by digits"
            );
        }

        // Input reaching this point is '+' plus 7 to 15 digits, so the only remaining failure is a
        // leading 0 after '+', for example "+0123456789".
        if (!E164_PATTERN.matcher(phoneNumber).matches()) {
            throw new MagicalAuthError(
                ErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                "Invalid E.164 phone number format"
            );
        }
    }

    /**
     * Validates PLMN (Public Land Mobile Network) structure.
     */
    static void validatePLMN(Types.PLMN plmn) throws MagicalAuthError {
        if (plmn == null) {
            return;
        }

        // A missing MCC and a malformed one such as "31a" both get the MISSING_REQUIRED_FIELD
        // code.
        if (plmn.getMcc() == null || !MCC_PATTERN.matcher(plmn.getMcc()).matches()) {
            throw new MagicalAuthError(
                ErrorCode.MISSING_REQUIRED_FIELD.getCode(),
                400,
                "MCC must be exactly 3 digits"
            );
        }

        if (plmn.getMnc() == null || !MNC_PATTERN.matcher(plmn.getMnc()).matches()) {
            throw new MagicalAuthError(
                ErrorCode.MISSING_REQUIRED_FIELD.getCode(),
                400,
                "MNC must be 2 or 3 digits"
            );
        }
    }

    /**
     * Validates use case specific requirements.
     */
    static void validateUseCaseRequirements(Constants.UseCase useCase, String phoneNumber, Types.PLMN plmn) throws MagicalAuthError {
        // GET_PHONE_NUMBER forbids a phone number and requires a PLMN, while VERIFY_PHONE_NUMBER
        // requires a phone number; any other use case passes through this method unchecked.
        if (useCase == Constants.UseCase.GET_PHONE_NUMBER) {
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                throw new MagicalAuthError(
                    ErrorCode.INVALID_USE_CASE.getCode(),
                    400,
                    "Phone number should not be provided for GetPhoneNumber use case"
                );
            }
            if (plmn == null) {
                throw new MagicalAuthError(
                    ErrorCode.MISSING_REQUIRED_FIELD.getCode(),
                    400,
                    "PLMN (MCC/MNC) is required for GetPhoneNumber use case"
                );
            }
        } else if (useCase == Constants.UseCase.VERIFY_PHONE_NUMBER) {
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                throw new MagicalAuthError(
                    ErrorCode.MISSING_REQUIRED_FIELD.getCode(),
                    400,
                    "Phone number is required for VerifyPhoneNumber use case"
                );
            }
        }
    }

    /**
     * Validates a prepare request.
     */
    static void validatePrepareRequest(Types.PrepareRequest request) throws MagicalAuthError {
        // A non-empty parent session id allows use_case to be omitted; the phone and PLMN formats
        // are still checked below.
        boolean hasParentSession = request.getOptions() != null
            && request.getOptions().getParentSessionId() != null
            && !request.getOptions().getParentSessionId().isEmpty();

        if (request.getUseCase() == null && !hasParentSession) {
            throw new MagicalAuthError(
                ErrorCode.INVALID_USE_CASE.getCode(),
                400,
                "use_case is required when not inheriting from parent session"
            );
        }

        if (request.getUseCase() != null) {
            if (request.getUseCase() != Constants.UseCase.GET_PHONE_NUMBER &&
                request.getUseCase() != Constants.UseCase.VERIFY_PHONE_NUMBER) {
                throw new MagicalAuthError(
                    ErrorCode.INVALID_USE_CASE.getCode(),
                    400,
                    "Invalid use case"
                );
            }

            // This runs before the format checks, so a GET_PHONE_NUMBER request with any phone
            // number gets INVALID_USE_CASE rather than a format error.
            validateUseCaseRequirements(request.getUseCase(), request.getPhoneNumber(), request.getPlmn());
        }

        if (request.getPhoneNumber() != null && !request.getPhoneNumber().isEmpty()) {
            validatePhoneNumber(request.getPhoneNumber());
        }

        if (request.getPlmn() != null) {
            validatePLMN(request.getPlmn());
        }

    }

    /**
     * Validates a CompleteRequest.
     */
    static void validateCompleteRequest(Types.CompleteRequest request) throws MagicalAuthError {
        // Unlike the other checks, a null request is rejected here rather than skipped.
        if (request == null) {
            throw new MagicalAuthError(
                ErrorCode.MISSING_REQUIRED_FIELD.getCode(),
                400,
                "Complete request is required"
            );
        }
        if (request.getSessionKey() == null || request.getSessionKey().isEmpty()) {
            throw new MagicalAuthError(
                ErrorCode.MISSING_REQUIRED_FIELD.getCode(),
                400,
                "session_key is required"
            );
        }
        // A missing fe code is reported as a missing binding cookie with status 403, while the
        // other missing fields get 400.
        if (request.getFeCode() == null || request.getFeCode().isEmpty()) {
            throw new MagicalAuthError(
                ErrorCode.MISSING_BINDING_COOKIE.getCode(),
                403,
                "Device binding cookie is missing"
            );
        }
        if (request.getAggCode() == null || request.getAggCode().isEmpty()) {
            throw new MagicalAuthError(
                ErrorCode.MISSING_REQUIRED_FIELD.getCode(),
                400,
                "agg_code is required"
            );
        }
        // The format check runs only after all presence checks, so an empty agg code is reported
        // as missing, and a present value that is not hex gets DEVICE_BINDING_FAILED. One shared
        // message covers both codes and does not say which one failed.
        if (!HEX_64_PATTERN.matcher(request.getFeCode()).matches()
            || !HEX_64_PATTERN.matcher(request.getAggCode()).matches()) {
            throw new MagicalAuthError(
                ErrorCode.DEVICE_BINDING_FAILED.getCode(),
                403,
                "Invalid device binding inputs"
            );
        }
    }

    /**
     * Rejects cookie attributes containing characters that would let a user-supplied
     * value split the cookie or inject attacker-controlled attributes.
     */
    static void validateCookieAttribute(String name, String value) throws MagicalAuthError {
        // Null means the attribute is not set and is accepted.
        if (value == null) {
            return;
        }
        // ';' separates cookie attributes and CR or LF end a header line, so any of these would
        // let the value break out of its attribute.
        if (value.indexOf(';') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new MagicalAuthError(
                ErrorCode.DEVICE_BINDING_FAILED.getCode(),
                400,
                name + " contains invalid characters"
            );
        }
        // Only the attribute named exactly "path" gets the leading-slash rule, and an empty path
        // passes.
        if ("path".equals(name) && !value.isEmpty() && !value.startsWith("/")) {
            throw new MagicalAuthError(
                ErrorCode.DEVICE_BINDING_FAILED.getCode(),
                400,
                "Cookie path must start with '/'"
            );
        }
    }
}
