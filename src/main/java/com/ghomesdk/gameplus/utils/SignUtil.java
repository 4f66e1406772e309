/*
 * Computes the MD5 signature carried by platform requests and the bind-phone URL, over the fields
 * in key order followed by the channel key.
 */
package com.ghomesdk.gameplus.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SignUtil {

    /**
     * MD5 (lower-case hex) of "k1=v1&k2=v2&...&key=KEY" with the fields sorted by name; a null value
     * signs as an empty one.
     */
    public static String paySign(Map<String, String> map, String key) {
        StringBuilder text = new StringBuilder();
        // TreeMap sorts by key, so the caller's map order doesn't matter: {b=2, a=1} with key K
        // signs "a=1&b=2&key=K".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue()).append('&');
        }
        text.append("key=").append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 makes each byte print as two hex digits, so -1 prints as ff.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
