package com.mivetix.utils;

import com.mivetix.exceptions.MagicAuthError;
import com.mivetix.exceptions.MagicAuthErrorCode;
import com.mivetix.services.dto.MagicAuthDtos;

import java.util.regex.Pattern;

/**
 * Validation utilities for request data
 */
public class Validation {

    /**
     * matches() already requires the whole input, so the anchors change nothing. \d also accepts
     * only ASCII digits here, since UNICODE_CHARACTER_CLASS is not set.
     */
    private static final Pattern MCC_PATTERN = Pattern.compile("^\\d{3}$");
    /**
     * Accepts "01" or "001" but rejects "1" and "0001". Leading zeros are kept as given, not
     * normalised.
     */
    private static final Pattern MNC_PATTERN = Pattern.compile("^\\d{2,3}$");

    /**
     * Validates a phone number is in E.164 format
     * @param phoneNumber Phone number to validate
     * @throws MagicAuthError if phone number is invalid
     */
    public static void validatePhoneNumber(String phoneNumber) throws MagicAuthError {
        // Null or empty passes silently. Callers that need a number must test for presence
        // themselves, as validateUseCaseRequirements does for VERIFY_PHONE_NUMBER.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return; // Optional in some cases
        }

        // Must start with +
        if (!phoneNumber.startsWith("+")) {
            throw new MagicAuthError(
                MagicAuthErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                "Phone number must be in E.164 format (start with +)"
            );
        }

        // Must not contain spaces or other formatting
        if (phoneNumber.contains(" ") || phoneNumber.contains("-")) {
            throw new MagicAuthError(
                MagicAuthErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                "Phone number contains invalid characters"
            );
        }

        // Remove + and check length (must be 1-15 digits)
        String digits = phoneNumber.substring(1);
        // Measured after dropping the leading "+", so "+" alone (length 0) is too short and 16
        // digits is too long. The length test runs before the digit test, so an overlong string
        // with letters reports "too long".
        if (digits.length() < 1 || digits.length() > 15) {
            throw new MagicAuthError(
                MagicAuthErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                digits.length() < 1 ? "Phone number is too short" : "Phone number is too long"
            );
        }

        // Must contain only digits
        if (!digits.matches("\\d+")) {
            // This catches anything besides space and hyphen, such as "(" or a second "+". "+1
            // 555" was already rejected as invalid characters above.
            throw new MagicAuthError(
                MagicAuthErrorCode.INVALID_PHONE_NUMBER.getCode(),
                400,
                "Phone number contains invalid characters"
            );
        }
    }

    /**
     * Validates PLMN information
     * @param plmn PLMN to validate
     * @throws MagicAuthError if PLMN is invalid
     */
    public static void validatePLMN(MagicAuthDtos.PLMN plmn) throws MagicAuthError {
        if (plmn == null) {
            return; // PLMN is optional
        }

        // Validate MCC (Mobile Country Code) - must be 3 digits
        if (plmn.getMcc() == null || !MCC_PATTERN.matcher(plmn.getMcc()).matches()) {
            throw new MagicAuthError(
                MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                400,
                "Invalid MCC format (must be 3 digits)"
            );
        }

        // Validate MNC (Mobile Network Code) - must be 2 or 3 digits
        if (plmn.getMnc() == null || !MNC_PATTERN.matcher(plmn.getMnc()).matches()) {
            throw new MagicAuthError(
                MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                400,
                "Invalid MNC format (must be 2-3 digits)"
            );
        }
    }

    /**
     * Validates consent data
     * @param consentData Consent data to validate
     * @throws MagicAuthError if consent data is invalid
     */
    public static void validateConsentData(MagicAuthDtos.ConsentData consentData) throws MagicAuthError {
        if (consentData == null) {
            return; // Consent data is optional
        }

        // If consent data is provided, consent text and policy link are required
        if (consentData.getConsentText() == null || consentData.getConsentText().isEmpty()) {
            throw new MagicAuthError(
                MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                400,
                "Consent text is required when consent data is provided"
            );
        }

        // The link's format is not checked, only its presence.
        if (consentData.getPolicyLink() == null || consentData.getPolicyLink().isEmpty()) {
            throw new MagicAuthError(
                MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                400,
                "Policy link is required when consent data is provided"
            );
        }
    }

    /**
     * Validates use case specific requirements
     * @param useCase Use case to validate
     * @param phoneNumber Phone number (required for VERIFY_PHONE_NUMBER)
     * @param plmn PLMN (not checked here)
     * @throws MagicAuthError if validation fails
     */
    public static void validateUseCaseRequirements(MagicAuthDtos.UseCase useCase, String phoneNumber, MagicAuthDtos.PLMN plmn)
            throws MagicAuthError {
        if (useCase == null) {
            return; // Use case is optional (can inherit from parent session)
        }

        // Only VERIFY_PHONE_NUMBER has extra rules here. Every other use case passes through
        // default.
        switch (useCase) {
            case VERIFY_PHONE_NUMBER:
                // This checks presence only. The E.164 format is checked separately by
                // validatePhoneNumber.
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    throw new MagicAuthError(
                        MagicAuthErrorCode.MISSING_PARAMETERS.getCode(),
                        400,
                        "phone_number is required for VerifyPhoneNumber use case"
                    );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Validates an entire prepare request
     * @param request Prepare request to validate
     * @throws MagicAuthError if validation fails
     */
    public static void validatePrepareRequest(MagicAuthDtos.PrepareRequest request) throws MagicAuthError {
        // Check if use case is required based on parent session
        boolean hasParentSession = request.getOptions() != null &&
            request.getOptions().getParentSessionId() != null &&
            !request.getOptions().getParentSessionId().isEmpty();

        // With a non-empty parent session id, both the use case requirement and the per-use-case
        // checks are skipped. So VERIFY_PHONE_NUMBER under a parent session needs no phone number.
        if (!hasParentSession) {
            // Use case is required
            if (request.getUseCase() == null) {
                throw new MagicAuthError(
                    MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                    400,
                    "use_case is required when not inheriting from parent session"
                );
            }

            // Validate use case requirements
            validateUseCaseRequirements(request.getUseCase(), request.getPhoneNumber(), request.getPlmn());
        }

        // Validate phone number if provided
        if (request.getPhoneNumber() != null && !request.getPhoneNumber().isEmpty()) {
            // Runs after the use case checks, so a missing number reports MISSING_PARAMETERS
            // before any format error could arise. The outer presence test repeats the one inside
            // validatePhoneNumber.
            validatePhoneNumber(request.getPhoneNumber());
        }

        // Validate PLMN if provided
        if (request.getPlmn() != null) {
            // The null guards here and below repeat the early returns inside the called methods,
            // so removing either leaves behaviour unchanged.
            validatePLMN(request.getPlmn());
        }

        // Validate consent data if provided
        if (request.getConsentData() != null) {
            validateConsentData(request.getConsentData());
        }
    }
}
