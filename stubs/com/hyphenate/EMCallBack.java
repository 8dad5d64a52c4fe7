// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native core does not load on a JVM; see README.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
