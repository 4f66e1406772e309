package com.ralbelio.gameplus.upgradeutil.http;

/** Small replacement for the upgrade module's bundled HTTP library (not served here), handing on to OkHttp. */
public class ResponseInfo<T> {
    public final int statusCode;
    public final T result;

    public ResponseInfo(int statusCode, T result) {
        this.statusCode = statusCode;
        this.result = result;
    }
}
