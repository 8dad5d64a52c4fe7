/*
 * Base list of the user's conversations, built in code as one ListView. refresh gathers every
 * conversation that has a last message, sorts them by that message's time, newest first, and
 * refills the adapter. It runs on each resume and, through the UI thread, on each incoming message
 * while resumed. Subclasses only decide what a tap does.
 */
package com.alrevex.bwz_channel.im.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.alrevex.bwz_channel.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The logged-in user's conversations, newest first: the peer, the last message and its unread count. A tap goes to
 * onConversationClick.
 */
public abstract class MyEaseConversationListFragment extends Fragment implements EMMessageListener {
    private ArrayAdapter<EMConversation> adapter;

    protected abstract void onConversationClick(EMConversation conversation);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListView is the fragment's whole view; the chat-list test finds it as the first
        // child of fl_fragment.
        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<EMConversation>(requireContext(), 0) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses the recycled row when one is given, otherwise inflates item_conversation.
                View row = convertView != null ? convertView : inflater.inflate(R.layout.item_conversation, parent, false);
                EMConversation conversation = getItem(position);
                EMMessage last = conversation.getLastMessage();
                int unread = conversation.getUnreadMsgCount();
                ((TextView) row.findViewById(R.id.tv_name)).setText(conversation.conversationId());
                ((TextView) row.findViewById(R.id.tv_message)).setText(last == null ? "" : last.getBody().getMessage());
                TextView badge = row.findViewById(R.id.tv_unread);
                badge.setText(String.valueOf(unread));
                // The badge is hidden at zero; two unread messages show "2".
                badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the click position indexes the adapter directly.
                onConversationClick(adapter.getItem(position));
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed; the refresh here catches messages that came in while paused.
        EMClient.getInstance().chatManager().addMessageListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private void refresh() {
        List<EMConversation> conversations = new ArrayList<>();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // Skipping conversations without messages also keeps the comparator from reading a
            // null last message.
            if (conversation.getLastMessage() != null) conversations.add(conversation);
        }
        // Sorts descending by time: last messages at 100 and 200 ms put the 200 one first. Ties
        // keep their order, because List.sort is stable.
        conversations.sort(Comparator.comparingLong((EMConversation c) -> c.getLastMessage().getMsgTime()).reversed());
        adapter.clear();
        adapter.addAll(conversations);
    }
}
