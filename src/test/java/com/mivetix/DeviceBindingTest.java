/*
 * Checks MagicalAuth's static device-binding helpers. A Set-Cookie header must parse back to the
 * same feCode only for the session key it was built with, and the clear header must mirror the set
 * header's options. Bad options and codes must be refused, and the completion page must accept
 * only same-origin paths and escape them inside its script.
 */
package com.mivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivetix.core.Types;
import com.mivetix.exception.MagicalAuthError;
import com.mivetix.service.MagicalAuth;

import org.junit.jupiter.api.Test;

class DeviceBindingTest {
    /**
     * Sixty-four hex characters, a form the builder accepts.
     */
    private static final String FE_CODE = "0123456789abcdef".repeat(4);
    /**
     * Nineteen characters; the expected cookie name carries only the first sixteen,
     * abcdef0123456789.
     */
    private static final String KEY = "abcdef0123456789XYZ";

    @Test
    void setCookieParsesBackForItsOwnSessionOnly() throws Exception {
        String header = MagicalAuth.buildSetBindingCookieHeader(FE_CODE, KEY, null);
        assertEquals("_glide_bind_abcdef0123456789=" + FE_CODE
                + "; HttpOnly; SameSite=Lax; Path=/; Max-Age=300; Secure", header);
        // Mimics the browser's Cookie header: an unrelated cookie first, then the name=value pair
        // cut at the first ';' of the Set-Cookie header.
        String cookie = "theme=dark; " + header.substring(0, header.indexOf(';'));
        assertEquals(FE_CODE, MagicalAuth.parseBindingCookie(cookie, KEY));
        assertNull(MagicalAuth.parseBindingCookie(cookie, "other-session"));
        // The right cookie name with the value XYZ gives null, so a value of the wrong form is not
        // returned.
        assertNull(MagicalAuth.parseBindingCookie("_glide_bind_abcdef0123456789=XYZ", KEY));
        assertNull(MagicalAuth.parseBindingCookie(cookie, "bad;key"));

        assertEquals("DEVICE_BINDING_FAILED", assertThrows(MagicalAuthError.class,
                () -> MagicalAuth.buildSetBindingCookieHeader("short", KEY, null)).getErrorCode());
        assertThrows(IllegalArgumentException.class, () -> MagicalAuth.buildSetBindingCookieHeader(FE_CODE, "", null));
    }

    @Test
    void clearCookieExpiresItWithTheSameOptions() throws Exception {
        assertTrue(MagicalAuth.buildClearBindingCookieHeader(KEY, new Types.BindingCookieOptions()).endsWith("; Secure"));
        Types.BindingCookieOptions options = new Types.BindingCookieOptions();
        options.setDomain("example.com");
        options.setPath("/verify");
        options.setSecure(false);
        String header = MagicalAuth.buildClearBindingCookieHeader(KEY, options);
        // Clearing sends an empty value with Max-Age=0 and an Expires at the epoch, and with
        // secure false no Secure attribute follows.
        assertEquals("_glide_bind_abcdef0123456789=; HttpOnly; SameSite=Lax; Path=/verify; Max-Age=0; "
                + "Expires=Thu, 01 Jan 1970 00:00:00 GMT; Domain=example.com", header);
        assertTrue(MagicalAuth.buildSetBindingCookieHeader(FE_CODE, KEY, options).endsWith("; Path=/verify; Max-Age=300; Domain=example.com"));
    }

    @Test
    void cookieOptionsAreChecked() {
        Types.BindingCookieOptions options = new Types.BindingCookieOptions();
        options.setDomain("example.com; Secure");
        assertEquals("domain contains invalid characters", assertThrows(MagicalAuthError.class,
                () -> MagicalAuth.buildSetBindingCookieHeader(FE_CODE, KEY, options)).getMessage());
        options.setDomain(null);
        options.setPath("verify");
        assertEquals("Cookie path must start with '/'", assertThrows(MagicalAuthError.class,
                () -> MagicalAuth.buildClearBindingCookieHeader(KEY, options)).getMessage());
    }

    @Test
    void completionPageTakesOnlySameOriginPaths() throws Exception {
        String page = MagicalAuth.getCompletionPageHtml("/done\"</script>");
        // The quote in the endpoint must appear backslash-escaped inside the fetch string, and the
        // next assertion checks that the raw form is absent.
        assertTrue(page.contains("fetch(\"/done\\\"</script>\", {"));
        assertFalse(page.contains("fetch(\"/done\"</script>"));
        // A path without a leading slash, absolute and scheme-relative URLs, a path containing ://
        // and one with a CR LF pair are each refused with DEVICE_BINDING_FAILED.
        for (String endpoint : new String[] {"done", "https://evil.example/x", "/x://y", "//evil.example", "/done\r\nX: 1"}) {
            MagicalAuthError e = assertThrows(MagicalAuthError.class, () -> MagicalAuth.getCompletionPageHtml(endpoint));
            assertEquals("DEVICE_BINDING_FAILED", e.getErrorCode());
        }
    }
}
