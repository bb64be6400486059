/*
 * Prints request, response and error log entries to standard output in the style fixed at
 * construction. Each public method dispatches on the format. PRETTY builds labelled lines from
 * known detail keys and draws them in a box through createBox. JSON merges the details into a map
 * with type and timestamp and serialises it with the shared indenting ObjectMapper. Any other
 * value prints one bracketed line plus the details map. Whether ANSI colours are used is decided
 * once by supportsColor, and colorize and stripAnsi depend on that choice for drawing and for
 * measuring widths.
 */
package com.mivetix.logging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Log formatter for different output formats.
 */
public class LogFormatter {
    /**
     * A null format takes the simple branch in every dispatcher, since it equals neither PRETTY
     * nor JSON.
     */
    private final LogFormat format;
    /**
     * Fixed at construction, so later changes to the environment do not affect an existing
     * instance.
     */
    private final boolean colorsEnabled;
    
    // ANSI color codes
    private static class Colors {
        static final String RESET = "\033[0m";
        static final String BRIGHT = "\033[1m";
        static final String DIM = "\033[2m";
        static final String RED = "\033[31m";
        static final String GREEN = "\033[32m";
        static final String CYAN = "\033[36m";
    }
    
    /**
     * Shared by all instances; INDENT_OUTPUT makes each JSON entry span several lines.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    
    public LogFormatter(LogFormat format) {
        this.format = format;
        this.colorsEnabled = supportsColor();
    }
    
    /**
     * Format an HTTP request.
     */
    public void formatRequest(String method, String url, Map<String, Object> details) {
        if (format == LogFormat.PRETTY) {
            formatRequestPretty(method, url, details);
        } else if (format == LogFormat.JSON) {
            formatRequestJson(method, url, details);
        } else {
            formatRequestSimple(method, url, details);
        }
    }
    
    /**
     * Format an HTTP response.
     */
    public void formatResponse(int status, Map<String, Object> details) {
        if (format == LogFormat.PRETTY) {
            formatResponsePretty(status, details);
        } else if (format == LogFormat.JSON) {
            formatResponseJson(status, details);
        } else {
            formatResponseSimple(status, details);
        }
    }
    
    /**
     * Format an error.
     */
    public void formatError(String error, Map<String, Object> details) {
        if (format == LogFormat.PRETTY) {
            formatErrorPretty(error, details);
        } else if (format == LogFormat.JSON) {
            formatErrorJson(error, details);
        } else {
            formatErrorSimple(error, details);
        }
    }
    
    // Pretty format (boxes)
    
    private void formatRequestPretty(String method, String url, Map<String, Object> details) {
        List<String> content = new ArrayList<>();
        
        // time is the only detail read outside the non-empty check, and it is placed before the
        // URL.
        if (details != null && details.containsKey("time")) {
            content.add("Time: " + details.get("time"));
        }
        
        String truncatedUrl = url;
        // A URL longer than 70 characters is cut to its first 67 plus "...", exactly 70; a
        // 100-character URL prints as 67 characters and the ellipsis.
        if (url.length() > 70) {
            truncatedUrl = url.substring(0, 67) + "...";
        }
        content.add("URL: " + truncatedUrl);
        content.add("Method: POST");
        
        if (details != null && !details.isEmpty()) {
            if (details.containsKey("use_case")) {
                content.add("Use Case: " + details.get("use_case"));
            }
            if (details.containsKey("phone_number")) {
                content.add("Phone Number: " + details.get("phone_number"));
            }
            if (details.containsKey("plmn")) {
                content.add("PLMN: " + details.get("plmn"));
            }
            if (details.containsKey("body_size")) {
                content.add("Body Size: " + details.get("body_size"));
            }
        }
        
        String title = colorize("→ " + method, Colors.BRIGHT + Colors.CYAN);
        String box = createBox(title, content, Colors.CYAN);
        for (String line : box.split("\\r?\\n|\\r")) {
            System.out.println(line);
        }
    }
    
    private void formatResponsePretty(int status, Map<String, Object> details) {
        List<String> content = new ArrayList<>();
        content.add("Status: " + status);
        
        if (details != null && !details.isEmpty()) {
            if (details.containsKey("strategy")) {
                content.add("Strategy: " + details.get("strategy"));
            }
            if (details.containsKey("session_key")) {
                // The session_key value must be a String or null. A null value is left out, while
                // any other type throws ClassCastException at this cast.
                String sessionKey = (String) details.get("session_key");
                if (sessionKey != null) {
                    content.add("Session Key: " + sessionKey);
                }
            }
            if (details.containsKey("phone_number")) {
                content.add("Phone Number: " + details.get("phone_number"));
            }
            if (details.containsKey("verified")) {
                content.add("Verified: " + details.get("verified"));
            }
            if (details.containsKey("duration")) {
                content.add("Duration: " + details.get("duration") + "ms");
            }
        }
        
        // A status below 400 draws green and anything else red. With endpoint "verify" the title
        // reads "✓ MagicAuth verify Response"; without it, "✓ MagicAuth Response".
        String boxColor = status < 400 ? Colors.GREEN : Colors.RED;
        String title = colorize("✓ MagicAuth " + 
            (details != null && details.containsKey("endpoint") ? 
                details.get("endpoint") + " " : "") + "Response", 
            Colors.BRIGHT + boxColor);
        
        String box = createBox(title, content, boxColor);
        for (String line : box.split("\\r?\\n|\\r")) {
            System.out.println(line);
        }
    }
    
    private void formatErrorPretty(String error, Map<String, Object> details) {
        List<String> content = new ArrayList<>();
        // The label is coloured but the message after it is not, and createBox measures widths
        // after stripping the colour codes.
        content.add(colorize("✗ Error: ", Colors.BRIGHT + Colors.RED) + error);
        
        if (details != null && !details.isEmpty()) {
            if (details.containsKey("code")) {
                content.add(colorize("Code: ", Colors.DIM) + details.get("code"));
            }
            if (details.containsKey("request_id")) {
                content.add(colorize("Request ID: ", Colors.DIM) + details.get("request_id"));
            }
            if (details.containsKey("details")) {
                content.add(colorize("Details: ", Colors.DIM) + details.get("details"));
            }
        }
        
        // The title ERROR is passed uncoloured, so only the borders take the red.
        String box = createBox("ERROR", content, Colors.RED);
        for (String line : box.split("\\r?\\n|\\r")) {
            System.out.println(line);
        }
    }
    
    // JSON format
    
    private void formatRequestJson(String method, String url, Map<String, Object> details) {
        Map<String, Object> log = new HashMap<>();
        log.put("type", "request");
        log.put("method", method);
        log.put("url", url);
        log.put("timestamp", System.currentTimeMillis());
        if (details != null) {
            // putAll runs after the fixed fields, so a details key such as type or timestamp
            // replaces them. HashMap leaves the key order unspecified.
            log.putAll(details);
        }
        try {
            System.out.println(objectMapper.writeValueAsString(log));
        } catch (Exception e) {
            // If serialisation fails, for example on a detail value Jackson cannot write, a fixed
            // JSON error object is printed instead of throwing.
            System.out.println("{\"error\":\"Failed to format JSON\"}");
        }
    }
    
    private void formatResponseJson(int status, Map<String, Object> details) {
        Map<String, Object> log = new HashMap<>();
        log.put("type", "response");
        log.put("status", status);
        log.put("timestamp", System.currentTimeMillis());
        if (details != null) {
            log.putAll(details);
        }
        try {
            System.out.println(objectMapper.writeValueAsString(log));
        } catch (Exception e) {
            System.out.println("{\"error\":\"Failed to format JSON\"}");
        }
    }
    
    private void formatErrorJson(String error, Map<String, Object> details) {
        Map<String, Object> log = new HashMap<>();
        log.put("type", "error");
        log.put("error", error);
        log.put("timestamp", System.currentTimeMillis());
        if (details != null) {
            log.putAll(details);
        }
        try {
            System.out.println(objectMapper.writeValueAsString(log));
        } catch (Exception e) {
            System.out.println("{\"error\":\"Failed to format JSON\"}");
        }
    }
    
    // Simple format
    
    private void formatRequestSimple(String method, String url, Map<String, Object> details) {
        System.out.println("[REQUEST] " + method + " " + url);
        if (details != null && !details.isEmpty()) {
            // Details are printed with Map.toString on one line after the header.
            System.out.println("  Details: " + details);
        }
    }
    
    private void formatResponseSimple(int status, Map<String, Object> details) {
        System.out.println("[RESPONSE] Status: " + status);
        if (details != null && !details.isEmpty()) {
            System.out.println("  Details: " + details);
        }
    }
    
    private void formatErrorSimple(String error, Map<String, Object> details) {
        System.out.println("[ERROR] " + error);
        if (details != null && !details.isEmpty()) {
            System.out.println("  Details: " + details);
        }
    }
    
    // Helpers
    
    private String createBox(String title, List<String> content, String color) {
        // Calculate width
        int maxLen = stripAnsi(title).length() + 2;
        for (String line : content) {
            int lineLen = stripAnsi(line).length() + 2;
            if (lineLen > maxLen) {
                maxLen = lineLen;
            }
        }
        
        // Width is the longest visible text plus 4 (a space on each side and the two borders),
        // clamped to between 50 and 80. A longest line of 60 characters gives 64, and a
        // 10-character one gives 50.
        int width = Math.max(maxLen + 2, 50);
        width = Math.min(width, 80);
        
        // Build box
        List<String> lines = new ArrayList<>();
        
        // Top border
        lines.add(colorize("┌" + repeat("─", width - 2) + "┐", color));
        
        // Title
        String titlePadded = " " + title + " ";
        String titleStripped = stripAnsi(titlePadded);
        int titlePadding = width - titleStripped.length() - 2;
        // Unless the width is capped, it is at least the longest text plus 4. So both truncation
        // branches run only when the width is 80 and the text exceeds 76 visible characters.
        if (titlePadding < 0) {
            // Truncate title if too long
            String titleOnly = stripAnsi(title);
            // With a width of at least 50, width-7 is positive. The truncated title is shown
            // without its colour codes.
            titleOnly = titleOnly.substring(0, Math.min(titleOnly.length(), width - 7));
            // The padded title is then width-2 long, so titlePadding becomes 0; at width 80 the
            // title keeps 73 characters.
            titlePadded = " " + titleOnly + "... ";
            titlePadding = width - titlePadded.length() - 2;
        }
        lines.add(colorize("│", color) + titlePadded + repeat(" ", titlePadding) + colorize("│", color));
        
        // Separator
        lines.add(colorize("├" + repeat("─", width - 2) + "┤", color));
        
        // Content
        for (String line : content) {
            String lineText = " " + line + " ";
            String cleanLine = stripAnsi(lineText);
            // Padding fills the gap to the right border: with width 64 and a 60-character line,
            // the spaced text is 62 long and the padding is 0.
            int padding = width - cleanLine.length() - 2;
            if (padding < 0) {
                // Truncate line if too long
                lineText = " " + line.substring(0, width - 7) + "... ";
                padding = width - stripAnsi(lineText).length() - 2;
            }
            lines.add(colorize("│", color) + lineText + repeat(" ", padding) + colorize("│", color));
        }
        
        // Bottom border
        lines.add(colorize("└" + repeat("─", width - 2) + "┘", color));
        
        // Rows are joined with "\n" and have no trailing newline; each caller splits them again to
        // print line by line.
        return String.join("\n", lines);
    }
    
    private String colorize(String text, String color) {
        // With colours off the text is returned unchanged, so stripAnsi does nothing to box
        // content.
        if (!colorsEnabled) {
            return text;
        }
        return color + text + Colors.RESET;
    }
    
    private String stripAnsi(String text) {
        // Removes SGR sequences such as ESC[1m and ESC[0m, so lengths count only visible
        // characters.
        return text.replaceAll("\033\\[[0-9;]*m", "");
    }
    
    private String repeat(String str, int count) {
        // A non-positive count gives an empty string, which absorbs any negative padding.
        if (count <= 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }
    
    private boolean supportsColor() {
        String term = System.getenv("TERM");
        String colorTerm = System.getenv("COLORTERM");
        String npmConfig = System.getenv("npm_config_color");
        
        // Any system whose os.name does not contain windows gets colours at once, before any
        // variable is consulted; the checks below run only on Windows, in this order.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            return true;
        }
        
        if ("false".equals(npmConfig)) {
            return false;
        }
        
        if ("1".equals(System.getenv("FORCE_COLOR")) || "true".equals(System.getenv("FORCE_COLOR"))) {
            return true;
        }
        
        if ("0".equals(System.getenv("NO_COLOR")) || "false".equals(System.getenv("NO_COLOR"))) {
            return false;
        }
        
        // On Windows with none of the overrides set, a non-empty COLORTERM enables colours.
        // Otherwise TERM must contain color or xterm, and with neither variable set the result is
        // false.
        if (colorTerm != null && !colorTerm.isEmpty()) {
            return true;
        }
        
        if (term != null) {
            return term.contains("color") || term.contains("xterm");
        }
        
        return false;
    }
}
