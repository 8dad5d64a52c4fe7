// Stand-in for OkGo (com.lzy.okgo), which no registry serves here; it hands the HTTP work to OkHttp. See README.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** A GET that runs on a worker thread and answers the callback on the main thread. */
public class GetRequest<T> {
    private final OkHttpClient client;
    private final Request.Builder request;

    public GetRequest(OkHttpClient client, String url) {
        this.client = client;
        this.request = new Request.Builder().url(url);
    }

    public GetRequest<T> tag(Object tag) {
        request.tag(tag);
        return this;
    }

    public void execute(AbsCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                try (okhttp3.Response raw = client.newCall(request.build()).execute()) {
                    if (!raw.isSuccessful()) throw new java.io.IOException("HTTP " + raw.code());
                    response = new Response<>(callback.convertResponse(raw, main), null);
                } catch (Throwable e) {
                    response = new Response<>(null, e);
                }
                final Response<T> result = response;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.getException() == null) callback.onSuccess(result);
                        else callback.onError(result);
                    }
                });
            }
        }).start();
    }
}
