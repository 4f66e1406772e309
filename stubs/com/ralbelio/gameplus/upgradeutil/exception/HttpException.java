package com.ralbelio.gameplus.upgradeutil.exception;

/** Small replacement for the upgrade module's bundled HTTP library (not served here), handing on to OkHttp. */
public class HttpException extends Exception {
    private final int exceptionCode;

    /** exceptionCode: the HTTP status, or 0 for an I/O error. */
    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
