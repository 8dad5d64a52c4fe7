/*
 * Shows one single chat and sends into it. onCreateView opens or creates the conversation for the
 * peer and builds an adapter. Each row is either a plain text line or, for messages carrying an
 * intentId attribute, an order card. While resumed, the fragment listens for incoming messages.
 * Every receive, send or resume rebuilds the whole list from the conversation and marks it read.
 */
package com.alrevex.bwz_channel.im;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.alrevex.bwz_channel.R;

import java.util.List;

/**
 * One conversation: its messages in order, a text field and a send button. Arguments: conversationId (the peer) and
 * chatType (1 = single chat, the only kind the app opens).
 */
public class ChatFragment extends Fragment implements EMMessageListener {
    private String conversationId;
    private EMConversation conversation;
    private ArrayAdapter<EMMessage> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        conversationId = requireArguments().getString("conversationId");
        // create is true, so a peer with no history gets an empty conversation instead of null.
        // The type is always single chat, whatever chatType says.
        conversation = EMClient.getInstance().chatManager().getConversation(conversationId, EMConversation.EMConversationType.Chat, true);
        // The resource id 0 is never used, because getView builds every row itself.
        adapter = new ArrayAdapter<EMMessage>(requireContext(), 0) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                return messageView(getItem(position), parent);
            }
        };
        ((ListView) view.findViewById(R.id.message_list)).setAdapter(adapter);
        final EditText input = view.findViewById(R.id.et_message);
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                // Input that is empty after trimming sends nothing and leaves the field as it was.
                if (text.length() > 0) {
                    send(EMMessage.createTxtSendMessage(text, conversationId));
                    input.setText("");
                }
            }
        });
        return view;
    }

    private View messageView(EMMessage message, ViewGroup parent) {
        // The intentId attribute picks the layout: absent means a text line, present means a card.
        String intentId = message.getStringAttribute("intentId", null);
        if (intentId == null) {
            TextView text = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // Messages sent by the peer are labelled with its id; all others, that is the user's
            // own, get the fixed label.
            String who = conversationId.equals(message.getFrom()) ? conversationId : "我";
            text.setText(who + ": " + message.getBody().getMessage());
            return text;
        }
        View card = LayoutInflater.from(getContext()).inflate(R.layout.item_message_card, parent, false);
        ((TextView) card.findViewById(R.id.card_text)).setText(message.getStringAttribute("state", "") + "\n意向单号:" + intentId);
        String image = message.getStringAttribute("image", "");
        // An empty image attribute skips Glide, so the card's picture stays as the layout draws
        // it.
        if (image.length() > 0) {
            Glide.with(this).load(image).into((ImageView) card.findViewById(R.id.card_img));
        }
        return card;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener lives only between onResume and onPause. The refresh here picks up messages
        // that came in while paused.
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
        // Posted to the UI thread because the adapter must only change there.
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private void refresh() {
        // Marking read here keeps the unread count at zero for a chat that is open.
        conversation.markAllMessagesAsRead();
        adapter.clear();
        adapter.addAll(conversation.getAllMessages());
    }

    private void send(EMMessage message) {
        EMClient.getInstance().chatManager().sendMessage(message);
        refresh();
    }

    /**
     * Sends the intention order to the peer as a card: its state, intent id and first image.
     */
    public void sendLetterCard(String userId, BuyerDataJsonBean bean) {
        BuyerDataJsonBean.CustomBean custom = bean.getCustom();
        EMMessage message = EMMessage.createTxtSendMessage("[意向单]" + custom.getState(), userId);
        message.setAttribute("state", custom.getState());
        message.setAttribute("intentId", custom.getIntentId());
        message.setAttribute("image", custom.getImages().isEmpty() ? "" : custom.getImages().get(0));
        send(message);
    }
}
