/*
 * Stores the severity, code, an int, the URL, the cause and two texts exactly as given. Only the
 * cause has a getter. toString joins the fields into one log line.
 */
package com.sollavo.core.player.streamer;

/**
 * What went wrong in the streamer's threads, as they report it to Streamer.onError.
 */
public class ErrorInfo {

    public enum Severity {
        SEVERITY_FATAL, SEVERITY_NON_FATAL
    }

    public enum Code {
        CODE_PLAYER_CREATE
    }

    private final Severity mSeverity;
    private final Code mCode;
    private final int mWhat;
    private final String mUrl;
    private final Throwable mThrowable;
    private final String mMessage;
    private final String mDetail;

    public ErrorInfo(Severity severity, Code code, int what, String url, Throwable throwable, String message,
                     String detail) {
        mSeverity = severity;
        mCode = code;
        mWhat = what;
        mUrl = url;
        mThrowable = throwable;
        mMessage = message;
        mDetail = detail;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    @Override
    public String toString() {
        // For example: SEVERITY_FATAL CODE_PLAYER_CREATE [0] url=U message=null detail=null. Any
        // null field prints as null.
        return mSeverity + " " + mCode + " [" + mWhat + "] url=" + mUrl + " message=" + mMessage + " detail=" + mDetail;
    }
}
