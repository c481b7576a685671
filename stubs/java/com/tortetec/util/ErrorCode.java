/*
 * Replacement of the camera SDK's ErrorCode: a short text for each notice code the camera sends.
 */
package com.tortetec.util;

public class ErrorCode {
    public static final String RECORD_STARTED = "1";
    public static final String RECORD_STOPPED = "2";
    public static final String MODE_CHANGED = "3";
    public static final String SETTING_CHANGED = "4";
    public static final String STORAGE_CHANGED = "5";

    /** The notice's text, or the code itself when it is not a notice code. */
    public static String getString(String code) {
        if (code == null) return null;
        switch (code) {
            case RECORD_STARTED: return "recording started";
            case RECORD_STOPPED: return "recording stopped";
            case MODE_CHANGED: return "mode changed";
            case SETTING_CHANGED: return "setting changed";
            case STORAGE_CHANGED: return "files changed";
            default: return code;
        }
    }
}
