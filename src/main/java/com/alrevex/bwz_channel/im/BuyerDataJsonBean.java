/*
 * Read-only holder for the parsed showChatPage payload. ChatFragment.sendLetterCard reads custom's
 * state, intentId and first image to build a card message, and an empty images list sends no
 * image.
 */
package com.alrevex.bwz_channel.im;

import java.util.List;

/**
 * The page's showChatPage json: {"conversationId", "custom": {"images", "state", "intentId"}}.
 */
public class BuyerDataJsonBean {
    private CustomBean custom;

    public CustomBean getCustom() {
        return custom;
    }

    public static class CustomBean {
        private List<String> images;
        private String state;
        private String intentId;

        public List<String> getImages() {
            return images;
        }

        public String getState() {
            return state;
        }

        public String getIntentId() {
            return intentId;
        }
    }
}
