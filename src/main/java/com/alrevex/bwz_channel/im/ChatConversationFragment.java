/*
 * Supplies the click action for the base list: the tapped conversation's id goes to ChatIMActivity
 * as the "userId" extra, which the chat-list test checks as "m2".
 */
package com.alrevex.bwz_channel.im;

import android.content.Intent;

import com.hyphenate.chat.EMConversation;
import com.alrevex.bwz_channel.im.custom.MyEaseConversationListFragment;

/**
 * The conversation list of ChatListActivity: a tap opens that chat.
 */
public class ChatConversationFragment extends MyEaseConversationListFragment {
    @Override
    protected void onConversationClick(EMConversation conversation) {
        Intent intent = new Intent(getActivity(), ChatIMActivity.class);
        intent.putExtra("userId", conversation.conversationId());
        startActivity(intent);
    }
}
