// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native core does not load on a JVM; see README.
package com.hyphenate.chat;

import com.hyphenate.EMValueCallBack;

import java.util.HashMap;
import java.util.Map;

public class EMUserInfoManager {
    /** Each id asked gets an entry, with the nickname and avatar that user set (none when unset). */
    public void fetchUserInfoByUserId(String[] userIds, EMValueCallBack<Map<String, EMUserInfo>> callback) {
        Map<String, EMUserInfo> result = new HashMap<>();
        synchronized (EMClient.getInstance()) {
            for (String id : userIds) {
                EMUserInfo stored = EMClient.getInstance().userInfos.get(id);
                EMUserInfo info = new EMUserInfo();
                info.setUserId(id);
                if (stored != null) {
                    info.setNickname(stored.getNickname());
                    info.setAvatarUrl(stored.getAvatarUrl());
                }
                result.put(id, info);
            }
        }
        callback.onSuccess(result);
    }

    /** Stores the fields that are set as the logged-in user's own. */
    public void updateOwnInfo(EMUserInfo info, EMValueCallBack<String> callback) {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            callback.onError(201, "User is not logged in");
            return;
        }
        synchronized (EMClient.getInstance()) {
            EMUserInfo own = EMClient.getInstance().userInfos.computeIfAbsent(user, k -> new EMUserInfo());
            own.setUserId(user);
            if (info.getNickname() != null) own.setNickname(info.getNickname());
            if (info.getAvatarUrl() != null) own.setAvatarUrl(info.getAvatarUrl());
        }
        callback.onSuccess(user);
    }
}
