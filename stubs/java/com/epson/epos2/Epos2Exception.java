// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.Epos2Exception (no public Maven artifact).
// Only the members the app calls; the error numbers are compile-time constants because the app
// uses them as case labels.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_TIMEOUT = 3;
    public static final int ERR_MEMORY = 4;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_PROCESSING = 6;
    public static final int ERR_NOT_FOUND = 7;
    public static final int ERR_IN_USE = 8;
    public static final int ERR_TYPE_INVALID = 9;
    public static final int ERR_DISCONNECT = 10;
    public static final int ERR_ALREADY_OPENED = 11;
    public static final int ERR_ALREADY_USED = 12;
    public static final int ERR_BOX_COUNT_OVER = 13;
    public static final int ERR_BOX_CLIENT_OVER = 14;
    public static final int ERR_UNSUPPORTED = 15;
    public static final int ERR_FAILURE = 255;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2Exception " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
