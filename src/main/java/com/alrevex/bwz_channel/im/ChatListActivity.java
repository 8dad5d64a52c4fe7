/*
 * Shows the message list screen: a title bar reading "消息" with its right area hidden and back
 * mapped to onBackPressed. Below it, a ChatConversationFragment sits in fl_fragment. onCreate runs
 * initView before initChat. The activity extends the album library's mvp BaseActivity rather than
 * the app's own base class.
 */
package com.alrevex.bwz_channel.im;

import android.os.Bundle;
import android.view.View;

import com.hyphenate.easeui.widget.EaseTitleBar;
import com.yanzhenjie.album.mvp.BaseActivity;
import com.alrevex.bwz_channel.R;
import com.alrevex.bwz_channel.im.custom.MyEaseConversationListFragment;

public class ChatListActivity extends BaseActivity {
    private EaseTitleBar titleBar;

    private MyEaseConversationListFragment conversationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity_chat);
        initView();
        initChat();
    }

    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        // Hides the right-hand area so that only the back control and the title show.
        titleBar.setRightLayoutVisibility(View.GONE);
        titleBar.setTitle("消息");
        titleBar.setOnBackPressListener(new EaseTitleBar.OnBackPressListener() {
            @Override
            public void onBackPress(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Only calls super, so returning to this screen adds no extra refresh step here.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化chat
     */
    private void initChat() {
        // The field is typed as MyEaseConversationListFragment but holds a
        // ChatConversationFragment. It is created once and added into fl_fragment; after a
        // rotation the fragment manager has already put it back there.
        conversationFragment = (MyEaseConversationListFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        if (conversationFragment != null) {
            return;
        }
        conversationFragment = new ChatConversationFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fl_fragment, conversationFragment).commit();
    }


}
