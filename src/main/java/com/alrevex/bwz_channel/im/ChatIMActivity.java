/*
 * Runs a one-to-one chat screen whose peer and optional top card come from intent extras. onCreate
 * calls initView, which reads "type" and "userId", shows or hides the card panel, and for
 * "intentionOrder" parses "jsonStr" into dataJsonBean. initView then adds the chat fragment, fills
 * and wires the card, and asks EMClient for the peer's nickname. The nickname comes back through
 * mHandler as message 1023 and becomes the title. type and dataJsonBean must be set before
 * setCardViewListener runs, and chatFragment must exist before the send button is clicked, which
 * is the order initView follows.
 */
package com.alrevex.bwz_channel.im;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.constants.EaseConstant;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.alrevex.bwz_channel.R;
import com.alrevex.bwz_channel.activity.BaseActivity;
import com.alrevex.bwz_channel.im.messageCustom.MinPianConstant;
import com.alrevex.bwz_channel.toolutils.SPUtils;

import java.util.Map;

public class ChatIMActivity extends BaseActivity {
    /**
     * Request code used only by camera(); onRequestPermissionsResult does not check for it.
     */
    private int PERMISSIONS_REQUEST_CODE = 100;
    private EaseTitleBar titleBar;
    /**
     * Peer id used when the intent carries no non-empty "userId" extra.
     */
    private String userId = "665544";
    private ChatFragment chatFragment;
    private String type = "";
    private CardView cardView;
    private ImageView imageView;
    private TextView goods_names, goods_prices, close_click, send_goods, keep, tv_tip;
    private String goods_spuId, goods_name, goods_supplier, goods_price, goods_imgUrl;
    /**
     * Request code for the storage request in requestPermission; onRequestPermissionsResult reacts
     * only to this code.
     */
    private int REQUEST_CODE = 1101;

    private BuyerDataJsonBean dataJsonBean;
    private int PERMISSION_STATUS = 1102;
    private boolean permissionFlag = false;//权限申请是否允许 默认为不允许

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kt);
        initView();
    }

    /**
     * 初始化
     */
    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        cardView = findViewById(R.id.im_card_diglog);
        imageView = findViewById(R.id.im_goods_img);
        goods_names = findViewById(R.id.im_goods_name);
        goods_prices = findViewById(R.id.im_goods_price);
        close_click = findViewById(R.id.close_click);
        send_goods = findViewById(R.id.send_goods);
        keep = findViewById(R.id.keep);
        tv_tip = findViewById(R.id.tv_tip);

        //判断是否卡片
        if (getIntent().getStringExtra("type") != null && getIntent().getStringExtra("type").length() > 0) {
            type = getIntent().getStringExtra("type");
        }
        switch (type) {
            case "goods":
                keep.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.VISIBLE);
                break;
            case "order":
                keep.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.VISIBLE);
                break;
            case "intentionOrder":
                keep.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.VISIBLE);
                String jsonStr = getIntent().getStringExtra("jsonStr");
                Log.i("消息", jsonStr);
                dataJsonBean = new Gson().fromJson(jsonStr, BuyerDataJsonBean.class);
                // Publishes the parsed bean through the static MinPianConstant.rowsBean so code
                // outside this activity can read it.
                MinPianConstant.rowsBean = dataJsonBean;
                break;
            default:
                keep.setVisibility(View.GONE);
                cardView.setVisibility(View.GONE);
                break;
        }

        if (getIntent().getStringExtra("userId") != null && getIntent().getStringExtra("userId").length() > 0) {
            //获取用户ID
            userId = getIntent().getStringExtra("userId");
            // Stores the peer id in SPUtils under "userId", but only when the extra was given;
            // otherwise any earlier stored value stays.
            SPUtils.getInstance().put("userId", userId);
        }

        titleBar.setOnBackPressListener(new EaseTitleBar.OnBackPressListener() {
            @Override
            public void onBackPress(View view) {
                onBackPressed();
            }
        });
        //初始化Chat Fragemnt
        initChat(userId);
        //卡片
        setCardViewListener();
        tv_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("跳转", "跳转");
            }
        });
        //获取对方昵称
        getNicename();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch titleBar. The title changes only for what == 1023 with a non-empty object, so
     * an empty nickname keeps the existing title.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1023) {
                if (msg.obj != null && !"".equals(msg.obj + "")) {
                    titleBar.setTitle(msg.obj + "");
                }
            }
        }
    };

    private void getNicename() {
        Log.i("聊天昵称", userId);
        String[] uids = {userId};
        // Asks for one id. onSuccess reads that same id back from the map and hands the result to
        // mHandler. onError only logs, and the title is left unchanged.
        EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(uids, new EMValueCallBack<Map<String, EMUserInfo>>() {
            @Override
            public void onSuccess(Map<String, EMUserInfo> objectMap) {
                Message message = new Message();
                message.what = 1023;
                // Falls back to the masked id when the nickname is null or empty.
                if (objectMap.get(userId).getNickname() != null && objectMap.get(userId).getNickname().length() > 0) {
                    message.obj = objectMap.get(userId).getNickname();
                } else {
                    message.obj = hidePhoneNumber(userId);
                }
                mHandler.sendMessage(message);
            }

            @Override
            public void onError(int error, String errorMsg) {
                Log.i("错误", errorMsg);
            }
        });
    }

    /**
     * 以下是手机号设为*****
     */
    public String hidePhoneNumber(String phoneNumber) {
        // Masks only 11-character strings. For example, "13812345678" gives "138" + "****" +
        // "5678" = "138****5678". Any other length, and null, come back unchanged.
        if (phoneNumber != null && phoneNumber.length() == 11) {
            return phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
        }
        return phoneNumber;
    }

    private void setCardViewListener() {
        // Only "intentionOrder" fills the card, using dataJsonBean parsed in initView. "goods" and
        // "order" show the panel with the layout's own content.
        switch (type) {
            case "goods":
                break;
            case "order":
                break;
            case "intentionOrder":
                // Shows only the first image, and skips loading when the list is empty. The name
                // line shows the state, and the price line shows the intent id.
                if (dataJsonBean.getCustom().getImages().size() > 0) {
                    Glide.with(ChatIMActivity.this).load(dataJsonBean.getCustom().getImages().get(0)).into(imageView);
                }
                goods_names.setText(dataJsonBean.getCustom().getState());
                goods_prices.setText("意向单号:" + dataJsonBean.getCustom().getIntentId());
                send_goods.setText("发送意向单");
                break;
            default:
                break;
        }

        // Hides the panel without sending, the same effect as close_click.
        keep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keep.setVisibility(View.GONE);
                cardView.setVisibility(View.GONE);
            }
        });

        // For every type the panel is hidden after the click. Only "intentionOrder" actually
        // sends, passing the bean to the fragment's sendLetterCard addressed to userId.
        send_goods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case "goods":
                        break;
                    case "order":
                        break;
                    case "intentionOrder":
                        chatFragment.sendLetterCard(userId, dataJsonBean);
                        break;
                    default:
                        break;
                }
                cardView.setVisibility(View.GONE);
                keep.setVisibility(View.GONE);
            }
        });

        close_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardView.setVisibility(View.GONE);
                keep.setVisibility(View.GONE);
            }
        });
    }


    /**
     * 初始化chat
     */
    private void initChat(String userId) {
        // The fragment is created once. Its arguments are set before it is added to fl_fragment.
        // After a rotation or a restore the fragment manager has already put it back there.
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        if (chatFragment != null) {
            return;
        }
        chatFragment = new ChatFragment();
        Bundle args = new Bundle();
        // The conversation is keyed by the peer id, and chatType marks it as a single chat.
        args.putString("conversationId", userId);
        args.putInt("chatType", EaseConstant.CHATTYPE_SINGLE);
        chatFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.fl_fragment, chatFragment).commit();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * First runs requestPermission for storage (code 1101). If any of storage or camera is still
     * missing, it requests all three together under PERMISSIONS_REQUEST_CODE.
     */
    private void camera() {

        // 申请写入SD卡权限
        requestPermission();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CODE);
        }
    }

    private void writeFile() {
    }

    private void requestPermission() {
        // Below API 23, permissions are granted at install time, so writeFile is called without a
        // runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            } else {
                writeFile();
            }
        } else {
            writeFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-reads the live permission state instead of grantResults. If either storage permission
        // is still denied, it returns without calling writeFile.
        if (requestCode == REQUEST_CODE) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                writeFile();
            }
        }

    }
}
