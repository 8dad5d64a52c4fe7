// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native core does not load on a JVM; see README.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
    private String from;
    private String to;
    private EMTextMessageBody body;
    private long msgTime = System.currentTimeMillis();
    private boolean unread;
    private Map<String, String> attributes = new HashMap<>();

    /**
     * Unlike the SDK, which sets the sender to the logged-in user when it creates a message, this
     * stub leaves it null until sendMessage.
     */
    public static EMMessage createTxtSendMessage(String content, String username) {
        EMMessage message = new EMMessage();
        message.body = new EMTextMessageBody(content);
        message.to = username;
        return message;
    }

    /** This message as kept for one side of the conversation. */
    EMMessage copy(boolean unread) {
        EMMessage copy = createTxtSendMessage(body.getMessage(), to);
        copy.from = from;
        copy.msgTime = msgTime;
        copy.attributes = new HashMap<>(attributes);
        copy.unread = unread;
        return copy;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public EMTextMessageBody getBody() {
        return body;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name, String defaultValue) {
        return attributes.getOrDefault(name, defaultValue);
    }
}
