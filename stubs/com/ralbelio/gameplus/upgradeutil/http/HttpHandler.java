package com.ralbelio.gameplus.upgradeutil.http;

import android.os.Handler;
import android.os.Looper;

import com.ralbelio.gameplus.upgradeutil.http.callback.RequestCallBack;

import okhttp3.Call;

/**
 * Small replacement for the upgrade module's bundled HTTP library (not served here): one transfer,
 * which ends once, by success, failure or cancel.
 */
public class HttpHandler<T> {
    private final RequestCallBack<T> callBack;
    private Call call;
    private boolean ended;

    public HttpHandler(RequestCallBack<T> callBack) {
        this.callBack = callBack;
    }

    public synchronized void setCall(Call call) {
        this.call = call;
    }

    /** Stops the transfer; the callback's onStopped follows unless it has already ended. */
    public void cancel() {
        if (end()) {
            synchronized (this) {
                if (call != null) {
                    call.cancel();
                }
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    callBack.onStopped();
                }
            });
        }
    }

    /** Marks the transfer as ended; false when it had ended before. */
    public synchronized boolean end() {
        if (ended) {
            return false;
        }
        ended = true;
        return true;
    }

    public synchronized boolean isEnded() {
        return ended;
    }

    public void deliver(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
