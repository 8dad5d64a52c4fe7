package com.alrevex.bwz_channel.im.messageCustom;

import com.alrevex.bwz_channel.im.BuyerDataJsonBean;

/**
 * The intention order last opened in a chat.
 */
public class MinPianConstant {
    public static BuyerDataJsonBean rowsBean;
}
