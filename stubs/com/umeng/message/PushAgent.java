// Stand-in for the Umeng push SDK (com.umeng.message), which no registry serves here; see README.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.api.UPushAliasCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's handle on the push service: its click handler and its aliases, kept per type. */
public class PushAgent {
    private static PushAgent instance;
    private final Map<String, List<String>> aliases = new HashMap<>();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    /** The service counts app starts for its statistics, which are not kept here. */
    public void onAppStart() {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    /** The aliases of one type, as the service holds them. */
    public synchronized List<String> getAliases(String type) {
        return new ArrayList<>(aliases.getOrDefault(type, List.of()));
    }

    public synchronized void addAlias(String alias, String type, UPushAliasCallback callback) {
        List<String> list = aliases.computeIfAbsent(type, k -> new ArrayList<>());
        boolean added = alias != null && !list.contains(alias) && list.add(alias);
        callback.onMessage(added, added ? "alias added" : "alias not added: " + alias);
    }

    public synchronized void setAlias(String alias, String type, UPushAliasCallback callback) {
        if (alias == null) {
            callback.onMessage(false, "alias is empty");
            return;
        }
        aliases.put(type, new ArrayList<>(List.of(alias)));
        callback.onMessage(true, "alias set");
    }

    public synchronized void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        boolean deleted = aliases.getOrDefault(type, new ArrayList<>()).remove(alias);
        callback.onMessage(deleted, deleted ? "alias deleted" : "no such alias: " + alias);
    }
}
