// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native core does not load on a JVM; see README.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {
    void onMessageReceived(List<EMMessage> messages);
}
