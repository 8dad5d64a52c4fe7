// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native core does not load on a JVM; see README.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    List<EMMessageListener> listeners() {
        return listeners;
    }

    /** The logged-in user's conversations, by peer; none when nobody is logged in. */
    public Map<String, EMConversation> getAllConversations() {
        EMClient client = EMClient.getInstance();
        String user = client.getCurrentUser();
        synchronized (client) {
            return user == null ? Map.of() : Map.copyOf(client.conversationsOf(user));
        }
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        EMClient client = EMClient.getInstance();
        synchronized (client) {
            Map<String, EMConversation> mine = client.conversationsOf(client.getCurrentUser());
            return createIfNotExists ? mine.computeIfAbsent(id, EMConversation::new) : mine.get(id);
        }
    }

    public int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /** The SDK reads its local database here; this stand-in keeps every conversation in memory already. */
    public void loadAllConversations() {
    }

    /** Sends from the logged-in user to the message's recipient through the cloud. */
    public void sendMessage(EMMessage message) {
        message.setFrom(EMClient.getInstance().getCurrentUser());
        EMClient.getInstance().store(message);
    }
}
