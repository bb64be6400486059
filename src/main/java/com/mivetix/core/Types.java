/*
 * Plain data holders for the MagicalAuth calls: a caller fills the request beans through setters,
 * and Jackson fills the response beans from the API's snake_case JSON through annotated private
 * fields. QuickStart shows the chain: the PrepareResponse's session and feCode, plus codes from
 * the phone's reply, feed CompleteRequest and VerifyPhoneNumberRequest. Response types ignore
 * unknown JSON properties, so extra fields from the API do not break parsing.
 */
package com.mivetix.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Requests that a caller fills for MagicalAuth, and the API's replies.
 */
public final class Types {

    /**
     * Never instantiated; the class only namespaces its nested types.
     */
    private Types() {
    }

    // ==================== Requests ====================

    public static class PrepareRequest {
        /**
         * QuickStart sets only useCase and phoneNumber, and the remaining fields stay null when
         * not set.
         */
        private Constants.UseCase useCase;
        private String phoneNumber;
        private PLMN plmn;
        private ConsentData consentData;
        private ClientInfo clientInfo;
        private PrepareOptions options;
        private String nonce;

        public Constants.UseCase getUseCase() { return useCase; }
        public void setUseCase(Constants.UseCase useCase) { this.useCase = useCase; }
        public String getPhoneNumber() { return phoneNumber; }
        public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
        public PLMN getPlmn() { return plmn; }
        public void setPlmn(PLMN plmn) { this.plmn = plmn; }
        public ConsentData getConsentData() { return consentData; }
        public void setConsentData(ConsentData consentData) { this.consentData = consentData; }
        public ClientInfo getClientInfo() { return clientInfo; }
        public void setClientInfo(ClientInfo clientInfo) { this.clientInfo = clientInfo; }
        public PrepareOptions getOptions() { return options; }
        public void setOptions(PrepareOptions options) { this.options = options; }
        public String getNonce() { return nonce; }
        public void setNonce(String nonce) { this.nonce = nonce; }
    }

    /**
     * Mobile network: country code (mcc) and network code (mnc).
     */
    public static class PLMN {
        private String mcc;
        private String mnc;

        public String getMcc() { return mcc; }
        public void setMcc(String mcc) { this.mcc = mcc; }
        public String getMnc() { return mnc; }
        public void setMnc(String mnc) { this.mnc = mnc; }
    }

    public static class ConsentData {
        private String consentText;
        private String policyLink;
        private String policyText;

        public String getConsentText() { return consentText; }
        public void setConsentText(String consentText) { this.consentText = consentText; }
        public String getPolicyLink() { return policyLink; }
        public void setPolicyLink(String policyLink) { this.policyLink = policyLink; }
        public String getPolicyText() { return policyText; }
        public void setPolicyText(String policyText) { this.policyText = policyText; }
    }

    public static class ClientInfo {
        private String userAgent;
        private String platform;

        public String getUserAgent() { return userAgent; }
        public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
        public String getPlatform() { return platform; }
        public void setPlatform(String platform) { this.platform = platform; }
    }

    public static class PrepareOptions {
        private String parentSessionId;
        private String theme;

        public String getParentSessionId() { return parentSessionId; }
        public void setParentSessionId(String parentSessionId) { this.parentSessionId = parentSessionId; }
        public String getTheme() { return theme; }
        public void setTheme(String theme) { this.theme = theme; }
    }

    /**
     * The fields that verify-phone-number and get-phone-number both send.
     */
    public abstract static class SessionCredentialRequest {
        /**
         * QuickStart copies the PrepareResponse's SessionInfo here unchanged, with the credential
         * from the phone's reply and the feCode read back from the binding cookie.
         */
        private SessionInfo session;
        private String credential;
        private String feCode;

        public SessionInfo getSession() { return session; }
        public void setSession(SessionInfo session) { this.session = session; }
        public String getCredential() { return credential; }
        public void setCredential(String credential) { this.credential = credential; }
        public String getFeCode() { return feCode; }
        public void setFeCode(String feCode) { this.feCode = feCode; }
    }

    /**
     * Adds no fields; the separate subclasses only let each call take its own request type.
     */
    public static class VerifyPhoneNumberRequest extends SessionCredentialRequest {
    }

    public static class GetPhoneNumberRequest extends SessionCredentialRequest {
    }

    public static class ReportInvocationRequest {
        private String sessionId;

        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    }

    public static class CompleteRequest {
        /**
         * QuickStart fills this from the prepare session's key, the feCode parsed from the cookie
         * header and the agg_code that the phone's reply carried.
         */
        private String sessionKey;
        private String feCode;
        private String aggCode;
        private String userAgent;

        public String getSessionKey() { return sessionKey; }
        public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
        public String getFeCode() { return feCode; }
        public void setFeCode(String feCode) { this.feCode = feCode; }
        public String getAggCode() { return aggCode; }
        public void setAggCode(String aggCode) { this.aggCode = aggCode; }
        public String getUserAgent() { return userAgent; }
        public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    }

    /**
     * Attributes of the binding cookie; Secure is on unless turned off here.
     */
    public static class BindingCookieOptions {
        /**
         * With domain null no Domain attribute is written, and with path null the headers use
         * Path=/, as DeviceBindingTest expects. A domain containing ';' or a path not starting
         * with '/' is refused.
         */
        private String domain;
        private String path;
        /**
         * Defaults to true, so a new options object, like null options, ends the set header with ;
         * Secure.
         */
        private boolean secure = true;

        public String getDomain() { return domain; }
        public void setDomain(String domain) { this.domain = domain; }
        public String getPath() { return path; }
        public void setPath(String path) { this.path = path; }
        public boolean isSecure() { return secure; }
        public void setSecure(boolean secure) { this.secure = secure; }
    }

    // ==================== Responses ====================

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PrepareResponse {
        @JsonProperty("authentication_strategy")
        private Constants.AuthenticationStrategy authenticationStrategy;

        @JsonProperty("session")
        private SessionInfo session;

        /**
         * An untyped map of whatever the API put under data; QuickStart reads the link that the
         * user's phone opens from its url entry.
         */
        @JsonProperty("data")
        private Map<String, Object> data;

        /**
         * Set by MagicalAuth.prepare for the LINK strategy; never part of the JSON.
         */
        @JsonIgnore
        private String feCode;

        public Constants.AuthenticationStrategy getAuthenticationStrategy() { return authenticationStrategy; }
        public SessionInfo getSession() { return session; }
        public Map<String, Object> getData() { return data; }
        public String getFeCode() { return feCode; }
        /**
         * Only feCode has a setter; Jackson alone writes the other fields, so a PrepareResponse
         * built in code keeps them null.
         */
        public void setFeCode(String feCode) { this.feCode = feCode; }
    }

    /**
     * The session that verify and get-phone-number requests send back as it came.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SessionInfo {
        /**
         * session_key is the only property read, and any other property of the session object is
         * dropped on parsing.
         */
        @JsonProperty("session_key")
        private String sessionKey;

        public String getSessionKey() { return sessionKey; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VerifyPhoneNumberResponse {
        @JsonProperty("phone_number")
        private String phoneNumber;

        /**
         * A primitive, so a reply without verified reads as false rather than null.
         */
        @JsonProperty("verified")
        private boolean verified;

        public String getPhoneNumber() { return phoneNumber; }
        public boolean isVerified() { return verified; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GetPhoneNumberResponse {
        /**
         * The same phone_number mapping as VerifyPhoneNumberResponse, but with no verified flag.
         */
        @JsonProperty("phone_number")
        private String phoneNumber;

        public String getPhoneNumber() { return phoneNumber; }

        @Override
        public String toString() {
            // Printing this response shows the phone number in full.
            return "GetPhoneNumberResponse{phoneNumber=" + phoneNumber + "}";
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReportInvocationResponse {
        /**
         * A reply without success also reads as false.
         */
        @JsonProperty("success")
        private boolean success;

        public boolean isSuccess() { return success; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatusResponse {
        /**
         * Kept as raw text, so any status the API returns passes through; the fake in
         * GlideClientTest answers pending.
         */
        @JsonProperty("status")
        private String status;

        public String getStatus() { return status; }
    }
}
