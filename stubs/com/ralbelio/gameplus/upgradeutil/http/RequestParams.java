package com.ralbelio.gameplus.upgradeutil.http;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/** Small replacement for the upgrade module's bundled HTTP library (not served here), handing on to OkHttp. */
public class RequestParams {
    private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

    public void addBodyParameter(List<NameValuePair> params) {
        bodyParams.addAll(params);
    }

    public List<NameValuePair> getBodyParams() {
        return bodyParams;
    }
}
