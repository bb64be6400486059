/*
 * Names the three log output styles and parses a name case-insensitively, falling back to PRETTY
 * for null or unrecognised text, so "JSON" gives JSON and "xml" gives PRETTY.
 */
package com.mivetix.logging;

/**
 * Output format enum.
 */
public enum LogFormat {
    PRETTY("pretty"),
    JSON("json"),
    SIMPLE("simple");
    
    private final String value;
    
    LogFormat(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    public static LogFormat fromString(String format) {
        if (format == null) {
            return PRETTY;
        }
        switch (format.toLowerCase()) {
            case "pretty":
                return PRETTY;
            case "json":
                return JSON;
            case "simple":
                return SIMPLE;
            default:
                return PRETTY;
        }
    }
}
