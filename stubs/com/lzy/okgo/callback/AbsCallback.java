// Stand-in for OkGo (com.lzy.okgo), which no registry serves here; it hands the HTTP work to OkHttp. See README.
package com.lzy.okgo.callback;

import android.os.Handler;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {
    /** Turns the HTTP answer into the result, on the worker thread; progress goes through the main handler. */
    public abstract T convertResponse(okhttp3.Response response, Handler main) throws Throwable;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }

    public void downloadProgress(Progress progress) {
    }
}
