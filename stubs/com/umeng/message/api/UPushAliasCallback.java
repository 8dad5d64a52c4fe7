// Stand-in for the Umeng push SDK (com.umeng.message), which no registry serves here; see README.
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}
