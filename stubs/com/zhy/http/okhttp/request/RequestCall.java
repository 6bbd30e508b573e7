// Stand-in for okhttputils' RequestCall: runs a request on the served OkHttp 2 client, calling back on the main thread.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RequestCall {

    private final Request request;
    private final RuntimeException buildError;
    private long connTimeOut, readTimeOut, writeTimeOut;

    /** A call of the request, or one that only reports the error met while building it. */
    public RequestCall(Request request, RuntimeException buildError) {
        this.request = request;
        this.buildError = buildError;
    }

    public RequestCall connTimeOut(long millis) {
        connTimeOut = millis;
        return this;
    }

    public RequestCall readTimeOut(long millis) {
        readTimeOut = millis;
        return this;
    }

    public RequestCall writeTimeOut(long millis) {
        writeTimeOut = millis;
        return this;
    }

    public <T> void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (buildError != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    // The request passed here is null; okhttputils never gets this far, since its
                    // build throws on such errors.
                    callback.onError(null, buildError);
                }
            });
            return;
        }
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        if (connTimeOut > 0 || readTimeOut > 0 || writeTimeOut > 0) {
            OkHttpClient shared = client;
            client = shared.clone();
            client.setDispatcher(shared.getDispatcher());
            if (connTimeOut > 0) {
                client.setConnectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            }
            if (readTimeOut > 0) {
                client.setReadTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            }
            if (writeTimeOut > 0) {
                client.setWriteTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            }
        }
        final Call call = client.newCall(request);
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                error(e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    final T result = callback.parseNetworkResponse(response);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!call.isCanceled()) {
                                callback.onResponse(result);
                            }
                        }
                    });
                } catch (Exception e) {
                    error(e);
                } finally {
                    try {
                        response.body().close();
                    } catch (IOException ignored) {
                    }
                }
            }

            private void error(final Exception e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!call.isCanceled()) {
                            callback.onError(request, e);
                        }
                    }
                });
            }
        });
    }
}
