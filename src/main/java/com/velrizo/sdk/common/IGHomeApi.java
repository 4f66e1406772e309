package com.velrizo.sdk.common;

import java.util.Map;

public interface IGHomeApi {

    /**
     * Answer of an SDK call: code 0 for success, msg for the player, data the call's values.
     */
    interface Callback {
        void callback(int code, String msg, Map<String, String> data);
    }
}
