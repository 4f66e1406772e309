/*
 * Sends form POSTs and file downloads through OkHttp and reports each transfer to a
 * RequestCallBack posted to the main looper. send enqueues an asynchronous call, and download runs
 * transfer on a daemon thread. transfer resumes an existing file with a Range header, but starts
 * over from byte 0 when the server answers 200. Each HttpHandler ends once: end() gates success,
 * failure and cancel, so only the first of them reaches the callback. The copy loop also stops as
 * soon as the handler has ended.
 */
package com.ralbelio.gameplus.upgradeutil;

import com.ralbelio.gameplus.upgradeutil.exception.HttpException;
import com.ralbelio.gameplus.upgradeutil.http.HttpHandler;
import com.ralbelio.gameplus.upgradeutil.http.RequestParams;
import com.ralbelio.gameplus.upgradeutil.http.ResponseInfo;
import com.ralbelio.gameplus.upgradeutil.http.callback.RequestCallBack;
import com.ralbelio.gameplus.upgradeutil.http.client.HttpRequest;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Small replacement for the upgrade module's bundled HTTP library (not served here), handing on
 * to OkHttp: a form POST and a resumable download. Callbacks arrive on the main thread.
 */
public class HttpUtils {
    private OkHttpClient client = new OkHttpClient();

    public void configTimeout(int timeoutMs) {
        client = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                    final RequestCallBack<String> callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (NameValuePair pair : params.getBodyParams()) {
            form.add(pair.getName(), pair.getValue());
        }
        final HttpHandler<String> handler = new HttpHandler<String>(callBack);
        Call call = client.newCall(new Request.Builder().url(url).method(method.name(), form.build()).build());
        handler.setCall(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (handler.end()) {
                    handler.deliver(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(0, e.getMessage()), e.toString());
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body().string();
                if (handler.end()) {
                    handler.deliver(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<String>(code, body));
                        }
                    });
                }
            }
        });
        return handler;
    }

    /** Downloads url into target; with autoResume an existing part is kept and the rest asked for. */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
                                      final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>(callBack);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.deliver(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onStart();
                    }
                });
                try {
                    transfer(handler, url, new File(target), autoResume, callBack);
                } catch (final IOException e) {
                    fail(handler, callBack, new HttpException(0, e.getMessage()));
                }
            }
        }, "HttpUtils-download");
        worker.setDaemon(true);
        worker.start();
        return handler;
    }

    private void transfer(final HttpHandler<File> handler, String url, final File file, boolean autoResume,
                          final RequestCallBack<File> callBack) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        long start = autoResume && file.isFile() ? file.length() : 0;
        Request.Builder request = new Request.Builder().url(url);
        if (start > 0) {
            request.header("Range", "bytes=" + start + "-");
        }
        Call call = client.newCall(request.build());
        handler.setCall(call);
        Response response = call.execute();
        try {
            final int code = response.code();
            if (code != 200 && code != 206) {
                fail(handler, callBack, new HttpException(code, "HTTP " + code + " " + response.message()));
                return;
            }
            if (code == 200) {
                start = 0;
            }
            final long total = start + response.body().contentLength();
            long current = start;
            InputStream in = response.body().byteStream();
            FileOutputStream out = new FileOutputStream(file, start > 0);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (handler.isEnded()) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    final long loaded = current;
                    handler.deliver(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onLoading(total, loaded, false);
                        }
                    });
                }
            } finally {
                out.close();
            }
            if (handler.end()) {
                handler.deliver(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(new ResponseInfo<File>(code, file));
                    }
                });
            }
        } finally {
            response.close();
        }
    }

    private static void fail(HttpHandler<File> handler, final RequestCallBack<File> callBack, final HttpException error) {
        if (handler.end()) {
            handler.deliver(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(error, error.getMessage());
                }
            });
        }
    }
}
