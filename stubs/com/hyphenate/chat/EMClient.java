// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native core does not load on a JVM; see README.
// It also plays the IM cloud, in memory: accounts with passwords, user info, each user's conversations.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMClient {
    private static final EMClient instance = new EMClient();
    private final Map<String, String> passwords = new HashMap<>();
    final Map<String, EMUserInfo> userInfos = new HashMap<>();
    private final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMUserInfoManager userInfoManager = new EMUserInfoManager();
    private String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    public synchronized void login(String username, String password, EMCallBack callback) {
        if (currentUser != null) {
            callback.onError(200, currentUser.equals(username) ? "Same User is already login" : "Another User is already login");
        } else if (!passwords.containsKey(username)) {
            callback.onError(204, "User dosn't exist");
        } else if (!passwords.get(username).equals(password)) {
            callback.onError(202, "User authentication failed");
        } else {
            currentUser = username;
            callback.onSuccess();
        }
    }

    public synchronized void logout(boolean unbindToken) {
        currentUser = null;
    }

    public synchronized void createAccount(String username, String password) throws HyphenateException {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new HyphenateException(205, "Invalid username or password");
        }
        if (passwords.containsKey(username)) {
            throw new HyphenateException(203, "User already exist");
        }
        passwords.put(username, password);
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMUserInfoManager userInfoManager() {
        return userInfoManager;
    }

    /** The conversations that the cloud keeps for one user, by peer. */
    synchronized Map<String, EMConversation> conversationsOf(String user) {
        return conversations.computeIfAbsent(user, k -> new HashMap<>());
    }

    /**
     * The cloud's side of a message that another user's device sends: it is stored for both users and, when the recipient
     * is the user logged in here, handed to the registered listeners.
     */
    public void deliver(EMMessage message) {
        store(message);
        if (message.getTo().equals(getCurrentUser())) {
            for (EMMessageListener listener : chatManager.listeners()) {
                listener.onMessageReceived(List.of(message));
            }
        }
    }

    /** Keeps the message as read for its sender and as unread for its recipient. */
    synchronized void store(EMMessage message) {
        conversationsOf(message.getFrom()).computeIfAbsent(message.getTo(), EMConversation::new).add(message.copy(false));
        conversationsOf(message.getTo()).computeIfAbsent(message.getFrom(), EMConversation::new).add(message.copy(true));
    }
}
