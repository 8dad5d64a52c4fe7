/*
 * Robolectric tests of the chat features, driven through MainActivity's page bridge methods and
 * the shared chat client. The helpers build login payloads, read nicknames and fake incoming
 * messages; launch, waitFor and onBridge come from MainActivityTest. Each test starts logged out.
 * Work the client finishes on other threads is awaited by waitFor or by idling the main looper.
 */
package com.alrevex.bwz_channel;

import static com.alrevex.bwz_channel.MainActivityTest.launch;
import static com.alrevex.bwz_channel.MainActivityTest.onBridge;
import static com.alrevex.bwz_channel.MainActivityTest.waitFor;
import static com.alrevex.bwz_channel.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevex.bwz_channel.activity.MainActivity;
import com.alrevex.bwz_channel.im.ChatIMActivity;
import com.alrevex.bwz_channel.im.ChatListActivity;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMUserInfo;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** IM login, unread badge, chat screen, chat list. */
@RunWith(RobolectricTestRunner.class)
public class ImTest {
    static final EMClient im = EMClient.getInstance();

    @Before
    public void logout() {
        im.logout(true);
    }

    static String json(String user, String password, String nickname) {
        return "{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"nickname\":\"" + nickname + "\",\"avatarUrl\":\"http://img/" + nickname + "\"}";
    }

    /**
     * Reads found[0] right after the call, so it relies on the callback having run before
     * fetchUserInfoByUserId returns.
     */
    static String nicknameOf(String user) {
        EMUserInfo[] found = new EMUserInfo[1];
        im.userInfoManager().fetchUserInfoByUserId(new String[]{user}, new EMValueCallBack<Map<String, EMUserInfo>>() {
            public void onSuccess(Map<String, EMUserInfo> value) {
                found[0] = value.get(user);
            }

            public void onError(int error, String errorMsg) {
            }
        });
        return found[0].getNickname();
    }

    /**
     * Fakes an incoming text: a message addressed to `to`, with its sender set to `from`, is
     * handed to the client's deliver.
     */
    static void message(String from, String to, String text) {
        EMMessage message = EMMessage.createTxtSendMessage(text, to);
        message.setFrom(from);
        im.deliver(message);
    }

    @Test
    public void loginRegistersUnknownUsersAndUpdatesOwnInfo() throws Exception {
        MainActivity activity = launch(0);
        // Phone 13800000001 logs in as m13800000001, which becomes the push alias under type
        // bwz-channel.
        activity.loginEM(json("13800000001", "p", "A"));
        waitFor(() -> "m13800000001".equals(im.getCurrentUser()));
        assertEquals(List.of("m13800000001"), PushAgent.getInstance(activity).getAliases("bwz-channel"));

        im.logout(true);
        activity = launch(0);
        // Logging in again with nickname B updates the stored nickname.
        activity.loginEM(json("13800000001", "p", "B"));
        assertEquals("m13800000001", im.getCurrentUser());
        assertEquals("B", nicknameOf("m13800000001"));

        im.logout(true);
        launch(0).loginEM(json("13800000001", "wrong", "B"));
        // A failed login gives no state change to wait for, so the test sleeps, runs posted work
        // and then expects no current user.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(im.getCurrentUser());
    }

    @Test
    public void pageIsToldTheUnreadCount() throws Exception {
        // The account exists beforehand, so login needs no registration.
        im.createAccount("m13800000002", "p");
        MainActivity activity = launch(0);
        activity.loginEM(json("13800000002", "p", "C"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:unreadMessagesCount(0)", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        // Two peers send one message each, so the page is told 2. Once peer1 is read, asking again
        // gives 1.
        message("peer1", "m13800000002", "hi");
        message("peer2", "m13800000002", "hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:unreadMessagesCount(2)", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        im.chatManager().getConversation("peer1", null, false).markAllMessagesAsRead();
        activity.getUnreadMessageCount();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:unreadMessagesCount(1)", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void showChatPageLogsInThenOpensTheChat() throws Exception {
        MainActivity activity = launch(0);
        String page = "{\"conversationId\":\"m13900000000\",\"custom\":{\"images\":[],\"state\":\"待报价\",\"intentId\":\"Y1\"}}";
        activity.loginEM(json("13800000003", "p", "D"));
        // The bridge shows a toast at once, then logs in and starts the chat, which waitFor
        // awaits.
        onBridge(() -> activity.showChatPage(page));
        assertEquals("聊天", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatIMActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("intentionOrder", intent.getStringExtra("type"));
        assertEquals("m13900000000", intent.getStringExtra("userId"));
        // The page's json is passed through unchanged, and the extras name the card type and the
        // peer.
        assertEquals(page, intent.getStringExtra("jsonStr"));
        assertEquals("m13800000003", im.getCurrentUser());
    }

    /** Opens the screen and turns it once, as a rotation does: it must still hold one fragment. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the lifecycle up to resumed before recreate. Idling afterwards lets fragment
        // transactions finish before the child count is checked.
        T activity = Robolectric.buildActivity(screen, intent).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fl_fragment)).getChildCount());
        return activity;
    }

    @Test
    public void chatScreenShowsTheCardAndSendsIt() throws Exception {
        im.createAccount("m13900000001", "p");
        im.createAccount("m13800000004", "p");
        // The shop logs in once with nickname Shop, so the chat title can show it later.
        launch(0).loginEM(json("13900000001", "p", "Shop"));
        im.logout(true);
        MainActivity main = launch(0);
        main.loginEM(json("13800000004", "p", "E"));
        Intent intent = new Intent(main, ChatIMActivity.class).putExtra("type", "intentionOrder").putExtra("userId", "m13900000001")
                .putExtra("jsonStr", "{\"conversationId\":\"m13900000001\",\"custom\":{\"images\":[\"http://img/1.png\"],\"state\":\"待报价\",\"intentId\":\"Y2\"}}");
        ChatIMActivity chat = open(ChatIMActivity.class, intent);
        assertEquals("Shop", ((EaseTitleBar) chat.findViewById(R.id.title_bar)).getTitle().getText().toString());
        assertEquals("待报价", ((TextView) chat.findViewById(R.id.im_goods_name)).getText().toString());
        assertEquals("意向单号:Y2", ((TextView) chat.findViewById(R.id.im_goods_price)).getText().toString());
        // Sending the card hides the card panel and makes a message carrying intentId Y2 the
        // conversation's last.
        chat.findViewById(R.id.send_goods).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.im_card_diglog).getVisibility());
        assertEquals("Y2", im.chatManager().getConversation("m13900000001", null, false).getLastMessage().getStringAttribute("intentId", null));

        ((EditText) chat.findViewById(R.id.et_message)).setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        message("m13900000001", "m13800000004", "在的");
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows: the card, the typed text and the reply.
        assertEquals(3, ((ListView) chat.findViewById(R.id.message_list)).getAdapter().getCount());

        ChatIMActivity other = open(ChatIMActivity.class, intent.putExtra("userId", "13812345678"));
        // For this peer id the title is the masked number, so 13812345678 becomes 138****5678.
        assertEquals("138****5678", ((EaseTitleBar) other.findViewById(R.id.title_bar)).getTitle().getText().toString());
        other.findViewById(R.id.keep).performClick();
        assertEquals(View.GONE, other.findViewById(R.id.im_card_diglog).getVisibility());
        other.findViewById(R.id.im_card_diglog).setVisibility(View.VISIBLE);
        other.findViewById(R.id.close_click).performClick();
        assertEquals(View.GONE, other.findViewById(R.id.im_card_diglog).getVisibility());
        // keep and close_click both hide the panel without sending. create is true, so an empty
        // conversation comes back instead of null.
        assertEquals(0, im.chatManager().getConversation("13812345678", null, true).getAllMessages().size());

        im.logout(true);
        launch(0).loginEM(json("13900000001", "p", "Shop"));
        // From the shop's side, index 0 is the card and index 1 the typed text.
        assertEquals("你好", im.chatManager().getConversation("m13800000004", null, false).getAllMessages().get(1).getBody().getMessage());
    }

    @Test
    public void chatListLogsInListsConversationsAndOpensOne() throws Exception {
        MainActivity main = launch(0);
        main.loginEM(json("13800000005", "p", "F"));
        main.showChatList();
        // showChatList logs in first and then starts the list screen, so the test waits for that
        // start.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        message("m1", "m13800000005", "a");
        message("m2", "m13800000005", "b");
        message("m2", "m13800000005", "c");
        ChatListActivity list = open(ChatListActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("消息", ((EaseTitleBar) list.findViewById(R.id.title_bar)).getTitle().getText().toString());
        ListView conversations = (ListView) ((ViewGroup) list.findViewById(R.id.fl_fragment)).getChildAt(0);
        // m1 sent one message and m2 two, so there are two rows. m2, whose newest message is c,
        // comes first with 2 unread.
        assertEquals(2, conversations.getAdapter().getCount());
        View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("m2", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("c", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_unread)).getText().toString());
        conversations.performItemClick(row, 0, 0);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatIMActivity.class.getName(), chat.getComponent().getClassName());
        // Tapping the row opens the chat with that peer's id as userId.
        assertEquals("m2", chat.getStringExtra("userId"));
    }
}
