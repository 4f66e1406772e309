package com.ralbelio.gameplus.upgradeutil.http.client;

/** Small replacement for the upgrade module's bundled HTTP library (not served here), handing on to OkHttp. */
public class HttpRequest {
    public enum HttpMethod {
        POST
    }
}
