// Stand-in for the Umeng push SDK (com.umeng.message), which no registry serves here; see README.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** A pushed message, from its JSON: {"msg_id", "body": {"title", "text", "after_open", "custom"}}. */
public class UMessage {
    public String msg_id;
    public String title;
    public String text;
    public String after_open;
    public String custom;

    public UMessage(JSONObject json) throws JSONException {
        msg_id = json.optString("msg_id");
        JSONObject body = json.getJSONObject("body");
        title = body.optString("title");
        text = body.optString("text");
        after_open = body.optString("after_open");
        custom = body.optString("custom", null);
    }

    public String getCustom() {
        return custom;
    }
}
