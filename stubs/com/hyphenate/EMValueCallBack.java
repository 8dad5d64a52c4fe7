// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native core does not load on a JVM; see README.
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
