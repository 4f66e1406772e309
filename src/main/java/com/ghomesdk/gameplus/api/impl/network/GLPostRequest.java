/*
 * Sends one form-encoded POST with a sign field appended, reads the reply as UTF-8 JSON and
 * flattens it into a string map, then passes that map to onSuccess or onFailure according to its
 * code. execute does all of this on the calling thread and blocks until a reply or a timeout, so
 * it belongs on a worker such as GLRequestExecutor's pool, and the subclass callbacks run on that
 * same thread. An IOException or JSONException turns into a result with code ERROR_NETWORK. That
 * covers a failed connection, a missing error body and a reply that isn't a JSON object, and each
 * of these reaches onFailure.
 */
package com.ghomesdk.gameplus.api.impl.network;

import com.velrizo.sdk.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A signed form POST to the platform. The platform answers {"code":0,"msg":"...","data":...}; the
 * result map holds "code" and "msg", each field of an object "data", or "data" itself as JSON text
 * when it is not an object. Code 0 goes to onSuccess, anything else to onFailure.
 */
public abstract class GLPostRequest {
    /**
     * Applies separately to connecting and to each read, so a slow reply can take longer than this
     * in total as long as every read makes progress.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final String body;
    private final String signature;

    public GLPostRequest(String url, String body, String signature) {
        this.url = url;
        this.body = body;
        this.signature = signature;
    }

    protected abstract void onSuccess(Map<?, ?> result);

    protected abstract void onFailure(Map<?, ?> result);

    /**
     * Package-private, so it is reached through GLRequestExecutor.doAsync. The result always holds
     * "code" as decimal text, which the dispatch below compares with "0".
     */
    void execute() {
        Map<String, String> result;
        try {
            result = toMap(new JSONObject(post()));
        } catch (IOException | JSONException e) {
            result = new HashMap<String, String>();
            result.put("code", String.valueOf(Constants.ERROR_NETWORK));
            // The exception text is appended. For example, a status of 502 with no body yields the
            // fixed network message followed by " (HTTP 502)".
            result.put("msg", Constants.getErrorMsg(Constants.ERROR_NETWORK) + " (" + e.getMessage() + ")");
        }
        // Any other code goes to onFailure, including ERROR_NETWORK from the catch above and the
        // platform's own error codes.
        if ("0".equals(result.get("code"))) {
            onSuccess(result);
        } else {
            onFailure(result);
        }
    }

    private String post() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The sign field comes last, with '&' added only when body has fields: body "a=1"
            // gives "a=1&sign=...", and an empty body gives "sign=...".
            String form = body + (body.isEmpty() ? "" : "&") + "sign=" + URLEncoder.encode(signature, "UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so the platform's JSON error
            // body is still parsed and its own code is reported.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }

    private static Map<String, String> toMap(JSONObject answer) {
        Map<String, String> result = new HashMap<String, String>();
        // A reply without a usable code falls back to ERROR_NETWORK and is therefore reported as a
        // failure.
        result.put("code", String.valueOf(answer.optInt("code", Constants.ERROR_NETWORK)));
        result.put("msg", answer.optString("msg"));
        Object data = answer.opt("data");
        // Each field of an object data is stored through optString, so numbers and nested values
        // arrive in their text form.
        if (data instanceof JSONObject) {
            JSONObject fields = (JSONObject) data;
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, fields.optString(key));
            }
        } else if (data != null && data != JSONObject.NULL) {
            result.put("data", data.toString());
        }
        return result;
    }
}
