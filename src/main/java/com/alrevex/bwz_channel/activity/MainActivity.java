/*
 * Hosts a web app in a WebView and links it to native services: chat login and unread counts, push
 * aliases, picture upload, picture saving, cache clearing and app version queries. The page calls
 * the methods exposed under the name "jsInterface", and native code answers by running JavaScript
 * in the page through evaluateJavascript. Chat access depends on the flags loginTag, toImTag and
 * toChatListTag. A chat or list request that arrives before login sets its flag, and login's
 * callback opens the matching screen once the session exists. Each file-chooser callback that
 * WebView hands over is kept in a field until exactly one of the picker, cancel or permission
 * paths resolves it and clears it.
 */
package com.alrevex.bwz_channel.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.exceptions.HyphenateException;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.entity.UMessage;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumConfig;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.alrevex.bwz_channel.R;
import com.alrevex.bwz_channel.im.ChatIMActivity;
import com.alrevex.bwz_channel.im.ChatListActivity;
import com.alrevex.bwz_channel.toolutils.DialogUtil;
import com.alrevex.bwz_channel.toolutils.MediaLoader;
import com.alrevex.bwz_channel.toolutils.PersonalDialog;
import com.alrevex.bwz_channel.toolutils.SPUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PersonalDialog.ClickListener so that the consent dialog shown from initView reports
 * its answer to isAgree.
 */
public class MainActivity extends AppCompatActivity implements PersonalDialog.ClickListener{

    /**
     * Only read by code outside this class, since url below is the address that gets loaded.
     */
    public static String BUYER_WEB = "http://192.168.9.107:8080/";

    // 要保存开启买家页面的路径
    public static String BUYER_WEBS = "#/pages/buyer/intention/index?hiddenBar=1";

    //用于显示网页的内置浏览器
    private WebView webView;
    /* 5.0后上传文件的回调*/
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /* 储存向网页获取的字符串用于下载照片时获取*/
    private String imgUrl = "";

    /**
     * Uri of the last picked or captured image, set by openCamera and openPhotoList and read by
     * updatePhotos and the fallback branches of chooseAbove and chooseBelow.
     */
    private Uri imageUri;
    /**
     * Request code for the CAMERA permission needed to answer a page's media permission request.
     * onRequestPermissionsResult grants or denies the stored request based on it.
     */
    private static final int QR_CODE = 103;

    private static final int TAKE_PHOTO = 1001;

    /**
     * Built once in initView and reused for every file-chooser request, so it must exist before
     * onShowFileChooser can fire.
     */
    private BottomSheetDialog selectPicDialog;

    /**
     * Single-Uri callback used by chooseBelow on devices older than API 21.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback mUploadMsgs;
    /**
     * Request code for CAMERA plus READ_EXTERNAL_STORAGE when a page file chooser opens.
     */
    private static final int UPLOAD_IMG = 10324;
    /**
     * Request code for the storage permissions asked before saving an image. Its result always
     * retries apply_For_Permission with imgUrl.
     */
    private static final int DOWN_IMG = 10025;
    /**
     * Pending page permission request from onPermissionRequest. It is granted or denied later,
     * once the camera permission is known.
     */
    private PermissionRequest request;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that initView
     * registered.
     */
    private EMMessageListener msgListener;

    private String wxAppkey = "YOUR_WX_APP_ID";

    /**
     * Resources the page asked for in its last permission request, granted together by
     * request.grant.
     */
    private String[] resources;


    /**
     * Chat credentials and profile, filled by loginEM. username already carries the "m" prefix and
     * is reused by showChatPage and showChatList when they must log in first.
     */
    private String username;
    private String password;
    private String nickname;
    private String avatarUrl;

    //上线网页
    private String url = "https://www.portal.example/bwz-m/";

    //跳转自定义页面
    String conversationId = "";
    /**
     * Raw JSON from the last showChatPage call, forwarded unchanged to the chat screen as the
     * "jsonStr" extra.
     */
    String jsonStrs = "";
    /**
     * Set to 1 when a chat screen was requested before login. login clears it after opening the
     * screen.
     */
    int toImTag = 0;

    /**
     * Push alias and alias type. type starts as "bwz-channel" and can be replaced by
     * registerPushNotification. loginEM and onExit use both values.
     */
    String alias = "";
    String type = "bwz-channel";

    /**
     * Set to 1 when the message list was requested before login. login clears it after opening the
     * list, and checks it before toImTag.
     */
    private int toChatListTag = 0;
    /**
     * 1 once login succeeded or the SDK reported a user already logged in. Chat entry points and
     * onExit test it.
     */
    int loginTag = 0;

    /**
     * Accepts only a plain or dotted JavaScript identifier, such as "app.onVersion". "alert(1)" or
     * "a;b" fail, so reqVersion never injects arbitrary script.
     */
    private static final Pattern JS_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById, and initView then needs webView to be
        // non-null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //初始化浏览器
        webView = findViewById(R.id.webViews);
        // initView must come before any JavaScript bridge call, because it builds selectPicDialog
        // and registers the message listener.
        initView();

        //沉浸式
        immerse();

    }

    /**
     * Configures the WebView, loads the start page, shows the consent dialog and picker sheet, and
     * registers push click handling and the chat message listener.
     */
    @SuppressLint("AddJavascriptInterface")
    private void initView() {
        PushAgent.getInstance(this).onAppStart();
        // 判断是否加载买家页面 1：买家
        Log.i("数据",url + "||||" + getIntent().getIntExtra("letter", 0));
        // An intent extra "letter" of 1 appends the buyer route to url. Because url is a field,
        // later notification and reload paths build on the extended address too.
        if (getIntent().getIntExtra("letter", 0) == 1) {
            url = url + BUYER_WEBS;
            Log.i("数据", url);
        }
        //实例化WebSettings对象
        WebSettings webSettings = webView.getSettings();
        // DOM storage and the database are enabled because the web app keeps its state in browser
        // storage.
        webSettings.setDomStorageEnabled(true);
        //设置是否支持屏幕缩放
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        //设置默认使用 js 打开新窗口。
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDefaultTextEncodingName("UTF-8"); //设置字符编码
        // Mixed content mode lets an https page load http resources. The check is strictly above
        // LOLLIPOP, so API 21 itself keeps the default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //Android 5.0上使WebView允许http和https混合使用
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setBlockNetworkImage(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDatabaseEnabled(true);
        //关闭缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        //设置初始缩放等级
        webView.setInitialScale(20);
        //设置是否使用其内置的缩放机制
        webSettings.setBuiltInZoomControls(false);
        // Exposes every @JavascriptInterface method of this activity to page script as
        // window.jsInterface. These methods run on a WebView background thread, not on the UI
        // thread.
        webView.addJavascriptInterface(this, "jsInterface");
        webView.setWebChromeClient(new WebChromeClient() {
            /*
             * Android 5.0版本后回调
             */
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Keep the callback, because WebView expects exactly one onReceiveValue call,
                // either with results or with null to cancel, before it will open another chooser.
                mUploadCallbackAboveL = filePathCallback;
                checkUploadPermission();
                // Returning true tells WebView the app handles the chooser and will call
                // filePathCallback later.
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The request and its resources are stored because the answer may wait on an
                // asynchronous runtime permission dialog.
                MainActivity.this.request = request;
                resources = request.getResources();
                checkPageCameraPermission();
            }

        });
        // 访问地址
        webView.loadUrl(url);
        // 自定义弹窗
        if (!SPUtils.getInstance().getString("firstLogin").equals("T")){
            // The consent dialog appears whenever the stored "firstLogin" value is not "T". Its
            // answer arrives in isAgree through the listener set just below.
            PersonalDialog personalDialog = new PersonalDialog();
            personalDialog.show(this.getSupportFragmentManager(), "");
            personalDialog.setListener(this);
        }

        // 配置相册使用的loader
        Album.initialize(AlbumConfig.newBuilder(this)
                .setAlbumLoader(new MediaLoader())
                .build()
        );
        //图片选择框
        showSelectPictrueDialog();

        // Both a custom action and an app launch from a notification load url with the custom
        // payload appended. For example, a custom value "#/pages/a" loads url + "#/pages/a", while
        // a null or empty payload reloads url itself.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                if (msg.getCustom() != null && msg.getCustom().length() > 0) {
                    webView.loadUrl(url + msg.getCustom());
                    Log.i("通知跳转okgo", "1" + msg.getCustom());
                } else {
                    webView.loadUrl(url);
                    Log.i("通知跳转okgo", "10" + msg.getCustom());
                }
            }
            @Override
            public void openActivity(Context context, UMessage msg) {
                Log.i("通知跳转okgo", "2" + msg.getCustom());
            }

            @Override
            public void launchApp(Context context, UMessage msg) {
                Log.i("通知跳转okgo", "3" + msg.getCustom());
                if (msg.getCustom() != null && msg.getCustom().length() > 0) {
                    webView.loadUrl(url + msg.getCustom());
                    Log.i("通知跳转okgo", "3" + msg.getCustom());
                } else {
                    webView.loadUrl(url);
                    Log.i("通知跳转okgo", "30" + msg.getCustom());
                }
            }

            @Override
            public void dismissNotification(Context context, UMessage msg) {
                Log.i("通知驳回okgo", "4" + msg.getCustom());
            }
        };
        PushAgent.getInstance(this).setNotificationClickHandler(notificationClickHandler);
        // Registering with the chat SDK is wrapped in try because the SDK may not be initialised.
        // In that case unread counts simply stop updating on new messages.
        try {
            msgListener = new EMMessageListener() {
                @Override
                public void onMessageReceived(List<EMMessage> messages) {
                    setNewsCount();
                }

            };
            //注册消息监听
            EMClient.getInstance().chatManager().addMessageListener(msgListener);
        }catch (Exception e){

        }
    }

    /**
     * Opens the picture sheet only when both CAMERA and READ_EXTERNAL_STORAGE are held. Otherwise
     * it explains the need and requests both under UPLOAD_IMG.
     */
    private void checkUploadPermission() {
        Log.i("权限", "方法");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("权限", "有权限");
            selectPicDialog.show();
        } else {
            Log.i("权限", "获取权限");
            DialogUtil.disPowerDialog(this, "宝物志供应商需要使用摄像头及相册权限，以进行上传图片的操作", new DialogUtil.Callback() {
                @Override
                public void confirm(Dialog dialog) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, UPLOAD_IMG);
                }

                @Override
                public void cancel(Dialog dialog) {
                    // Declining the explanation must still answer the chooser with null, or
                    // WebView keeps waiting for it.
                    mUploadCallbackAboveL.onReceiveValue(null);
                    mUploadCallbackAboveL = null;
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Sends a fixed image address through the same permission-and-download path used by
     * saveImageToPhotos.
     */
    private void imgUpLoad() {
        String img = "https://img0.baidu.com/it/u=1839135015,723795615&fm=253&fmt=auto&app=138&f=JPEG?w=800&h=500";
        Log.d("TAG", "shareImageToWechat: imageUrl = " + img);
        apply_For_Permission(img);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the page's unread badge each time the activity returns to the foreground, such
        // as after leaving a chat screen.
        setNewsCount();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in initView so the SDK holds no reference to this
        // finished activity.
        EMClient.getInstance().chatManager().removeMessageListener(msgListener);
        super.onDestroy();
    }

    // js注入获取环信信息的接口
    @JavascriptInterface
    public void getUnreadMessageCount() {
        setNewsCount();
    }

    // js注入调用跳转客服会话的接口
    @JavascriptInterface
    public void showChatPage(String jsonStr) {
        // The toast is posted to the UI thread because bridge methods run off it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "聊天", Toast.LENGTH_SHORT).show();
            }
        });
        // The JSON is stored before parsing. If "conversationId" is missing, the exception is
        // printed and the previous conversationId remains in place.
        jsonStrs = jsonStr;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            conversationId = jsonObject.getString("conversationId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //跳转到客服聊天页面
        if (loginTag == 1){
            toIm();
        }else {
            toImTag = 1;
            login(username,password);
        }
    }

    /**
     * Opens the chat screen for conversationId with type "intentionOrder" and the page's raw JSON.
     * It depends on showChatPage having filled both fields.
     */
    private void toIm(){
        Intent intent = new Intent(MainActivity.this, ChatIMActivity.class);
        intent.putExtra("type","intentionOrder");
        intent.putExtra("userId", conversationId);
        intent.putExtra("jsonStr", jsonStrs);
        startActivity(intent);
    }

    // js注入调用保存图片的接口
    @JavascriptInterface
    public void saveImageToPhotos(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String img = jsonObject.getString("image");
            Log.d("图片okgo", "imageUrl = " + img);
            imgUrl = img;
            // With both storage permissions already held, the download starts at once. Otherwise
            // an explanation dialog is shown on the UI thread, because this runs on the bridge
            // thread.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission
                    .READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.i("权限", "有权限");
                apply_For_Permission(img);
            } else {
                Log.i("权限", "获取权限");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.disPowerDialog(MainActivity.this, "宝物志供应商需要使用读写文件的权限，以进行保存图片的操作", new DialogUtil.Callback() {
                            @Override
                            public void confirm(Dialog dialog) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, DOWN_IMG);
                            }

                            @Override
                            public void cancel(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 申请权限, 下载图片
     */
    private void apply_For_Permission(final String content) {
        // Asks for the storage permissions through AndPermission. Both the granted and the denied
        // outcomes go on to downloadPic with the same address.
        AndPermission.with(this).runtime().permission(new String[]{Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE}).rationale(new Rationale<List<String>>() { @Override public void showRationale
                    (Context context, List<String> permissionList, final RequestExecutor executor) {
                // 此对话框可以自定义，调用executor.execute()就可以继续申请。
                List<String> permissionNames = Permission.transformText(context, permissionList);
                String message = context.getString(R.string.tip);
                StringBuilder permissionsBuilder = new StringBuilder(message);
                permissionsBuilder.append("\n\n");
                // Numbers each permission label after the tip text, for example "1、" followed by
                // the first name. No separator is added between entries.
                for (int i = 0, size = permissionNames.size(); i < size; i++) {
                    permissionsBuilder.append((i + 1) + "、" + permissionNames.get(i));
                }
                new AlertDialog.Builder(context).setCancelable(false).setTitle(R .string.title) .setMessage(permissionsBuilder.toString()) 
                        .setPositiveButton(R.string.consent, new DialogInterface.OnClickListener() { 
                            // executor.execute continues the pending request, while
                            // executor.cancel ends it and leads to the onDenied action.
                            @Override public void onClick(DialogInterface dialog, int which) { executor.execute();
                            }
                        }) .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
                            @Override public void onClick(DialogInterface dialog, int which) {
                                executor.cancel();
                            }
                        }) .show();
            }
        }) .onGranted(new Action<List<String>>() {
            @Override public void onAction(List<String> permissions) {
                downloadPic(content, MainActivity.this);
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                downloadPic(content, MainActivity.this);
            }
        }).start();
    }


    /**
     * Downloads the picture at the url into the app files directory
     * and inserts it into the system media store.
     *
     * @param url
     */
    public void downloadPic(String url, Context context) {
        // The target folder is under the app's internal files directory: "/DCIM/Camera/" for the
        // two named brands, matched case-insensitively, and "/DCIM/" for all others.
        String brand = Build.BRAND;
        Log.d("downloadPic", "downloadPic: ---->Brand " + Build.BRAND);
        String path = "";
        if (brand.equalsIgnoreCase("xiaomi")) {
            path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/DCIM/" + "Camera/";
        } else if (brand.equalsIgnoreCase("Huawei")) {
            path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/DCIM/" + "Camera/";
        } else {
            path = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/DCIM/";
        }

        File file = new File(path);
        //get request to the url
        String fileName = "BWZ_INVITE_" + System.currentTimeMillis() + ".png";

        String finalFileName = path;
        // The request is tagged with the context's class name, so OkGo can cancel all downloads
        // from this screen by that tag.
        OkGo.<File> get(url)
                .tag(context.getClass().getSimpleName())
                .execute(new FileCallback(file.getAbsolutePath(), fileName) {
                    @Override
                    public void onSuccess(Response<File> response) {
                        try {
                            // insertImage adds the downloaded file to the system image store,
                            // which makes it visible in the gallery. Without this step the file
                            // would stay in private storage.
                            MediaStore.Images.Media.insertImage(context.getContentResolver(), response.body().getAbsolutePath(),
                                    response.body().getName(), null);
                            Toast.makeText(MainActivity.this, "保存图片成功", Toast.LENGTH_SHORT).show();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        Log.d("图片okgo", "onPicDownloadSuccess: file path:" + file.getPath() + "fileAbPath = " + file.getAbsolutePath());
                        // The scan broadcast names the target folder path rather than the saved
                        // file.
                        getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + finalFileName)));

                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        Log.d("downloadPic", "downloadProgress: " + progress);
                    }


                });
    }


    /**
     * A page asking for camera access gets every requested resource granted at once if the app
     * holds CAMERA. Otherwise the runtime request under QR_CODE decides.
     */
    private void checkPageCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, QR_CODE);
        } else {
            request.grant(resources);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Routes each runtime permission result by its request code. For UPLOAD_IMG and QR_CODE an
        // empty result array, which means a cancelled dialog, takes the refusal branch.
        if (requestCode == UPLOAD_IMG) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("网页", "开2");
                selectPicDialog.show();
            } else {
                Toast.makeText(MainActivity.this, "未获取到权限!", Toast.LENGTH_SHORT).show();
                // A refusal still resolves the pending chooser with null, so the page can open it
                // again.
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
        } else if (requestCode == QR_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                request.grant(resources);

            } else {
                request.deny();
            }
        } else if (requestCode == DOWN_IMG) {
            // Whatever the outcome, the save is retried through AndPermission using the address
            // stored by saveImageToPhotos.
            apply_For_Permission(imgUrl);
        }
    }


    @JavascriptInterface
    public void registerPushNotification(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            alias = jsonObject.getString("alias");
            type = jsonObject.getString("type");
            Log.i("别名okgo", alias+"///"+type);
            // The alias is passed both to addAlias and to setAlias with the same type. Each
            // callback only logs its outcome.
            PushAgent.getInstance(MainActivity.this).addAlias(alias, type, new UPushAliasCallback() {
                @Override
                public void onMessage(boolean isSuccess, String s) {
                    Log.i("别名注册okgo", s);
                }
            });
            PushAgent.getInstance(MainActivity.this).setAlias(alias, type, new UPushAliasCallback() {
                @Override
                public void onMessage(boolean isSuccess, String s) {
                    Log.i("别名绑定okgo", isSuccess + "/" + s);
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    // js注入调用环信登录的接口【参数json】
    @JavascriptInterface
    public void loginEM(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The chat account name is the page's username with "m" prepended, so "123" becomes
            // "m123". If a key is missing, parsing stops there and every later field keeps its
            // previous value.
            username = "m" + jsonObject.getString("username");
            password = jsonObject.getString("password");
            nickname = jsonObject.getString("nickname");
            avatarUrl = jsonObject.getString("avatarUrl");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The chat account name doubles as the push alias, which ties notifications to the
        // logged-in user.
        alias = username;
        PushAgent.getInstance(MainActivity.this).addAlias(alias, type, new UPushAliasCallback() {
            @Override
            public void onMessage(boolean isSuccess, String s) {
                Log.i("别名注册okgo", s);
            }
        });
        PushAgent.getInstance(MainActivity.this).setAlias(alias, type, new UPushAliasCallback() {
            @Override
            public void onMessage(boolean isSuccess, String s) {
                Log.i("别名绑定okgo", isSuccess + "/" + s);
            }
        });
        Log.i("环信登录", username);
        try {
            //调用登陆方法
            login(username,password);
        }catch (Exception e){
            Log.i("环信登录", "买手登录异常");
        }
        EMUserInfo emUserInfo = new EMUserInfo();
        // The profile is compared with the values cached in SPUtils, and only fields that changed
        // are sent. If neither changed, the update call is skipped.
        if (nickname != null && !SPUtils.getInstance().getString("nickname").equals(nickname))  {
            emUserInfo.setNickname(nickname);
        }
        if (avatarUrl != null && !SPUtils.getInstance().getString("avatarUrl").equals(avatarUrl)){
            emUserInfo.setAvatarUrl(avatarUrl);
        }
        if (emUserInfo.getNickname() != null || emUserInfo.getAvatarUrl() != null){
            EMClient.getInstance().userInfoManager().updateOwnInfo(emUserInfo, new EMValueCallBack<String>() {
                @Override
                public void onSuccess(String s) {
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
        // String concatenation turns a null into the text "null", so a missing nickname is cached
        // as "null" and a later real nickname still counts as a change.
        SPUtils.getInstance().put("nickname", nickname+"");
        SPUtils.getInstance().put("avatarUrl", avatarUrl+"");
        Log.i("数据web"+"username/password",username + "/"+nickname + "/"+avatarUrl);
    }
    /**
     * createAccount is synchronous and throws HyphenateException on failure, so it runs on a new
     * thread. A successful registration is followed by login on the UI thread with the same
     * credentials.
     */
    private void reg(String username, String pwd) {
        Log.i("注册：","4");
        new Thread(new Runnable() {
            public void run() {
                try {
                    //注册失败会抛出HyphenateException
                    EMClient.getInstance().createAccount(username, pwd);//同步方法
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("数据web","注册成功");
                            login(username,pwd);
                        }
                    });
                } catch (final HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                                Log.i("数据web","注册失败");
                        }
                    });
                }
            }
        }).start();
    }
    //获取消息数量
    private void setNewsCount() {
        // Falls back to 0 when the SDK throws, so the page badge is cleared instead of left stale.
        int unreadCount = 0;
        try {
            unreadCount = EMClient.getInstance().chatManager().getUnreadMessageCount();
        }catch (Exception e){

        }
        final int finalUnreadCount = unreadCount;
        // evaluateJavascript must run on the WebView's thread, so it is posted there. For example,
        // 3 unread messages run "javascript:unreadMessagesCount(3)".
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:unreadMessagesCount(" + finalUnreadCount + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.i("消息数",value+"");
                    }
                });
            }
        });
    }

    // js注入调用跳转消息列表的接口
    @JavascriptInterface
    public void showChatList() {
        Log.i("数据web","消息列表");
        // Same deferral as showChatPage: without a session, toChatListTag is set and login opens
        // the list after it succeeds.
        if (loginTag == 1){
            toChatList();
        }else {
            toChatListTag = 1;
            login(username,password);
        }
    }
    //退出时移除推送别名
    @JavascriptInterface
    public void onExit() {
        // The push alias is removed only if a chat session was established, using the alias and
        // type held at that moment.
        if (loginTag == 1){
            PushAgent.getInstance(this).deleteAlias(alias, type, new UPushAliasCallback() {
                @Override
                public void onMessage(boolean b, String s) {
                    Log.i("别名移除okgo", s);
                }
            });
        }
    }

    @JavascriptInterface
    public void shareImageToWechat(String img) {

    }
    @JavascriptInterface
    public void shareImageToFriends(String imageUrl) {

    }
    @JavascriptInterface
    public void shareMediaMessage(String imageUrl) {

    }
    @JavascriptInterface
    public void shareImages(String url){

    }
    @JavascriptInterface
    public void clearDisk() {
        // Clears the web session state: all cookies, the WebView cache, and old files under the
        // app's webview data directory.
        try {
            // API 21 and later clear cookies asynchronously through CookieManager. Older versions
            // need a CookieSyncManager instance and an explicit sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
            } else {
                CookieSyncManager.createInstance(MainActivity.this);
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A WebView may only be created on the UI thread. WebView's cache is shared by
                    // the whole app, so clearing it through a throwaway instance also empties it
                    // for the main webView.
                    new WebView(MainActivity.this).clearCache(true);
                }
            });
            Log.i("清理缓存", "清理成功");
            // The app's data directory is the parent of the cache directory, and app_webview is
            // the folder WebView keeps under it.
            File file = new File(getCacheDir().getParent() + "/app_webview");
            // Passing the current time deletes every file modified before this call.
            clearCacheFolder(file, System.currentTimeMillis());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //重新加载指定路径的url
    @JavascriptInterface
    public void reloadIgnoringCacheData(String path) {

        Log.i("数据web",path + "版本");
        webView.post(new Runnable() {
            @Override
            public void run() {
                // path is appended to url, so "#/pages/home" loads url + "#/pages/home". A null or
                // empty path reloads url itself.
                if (path != null && path.length() > 0){
                    webView.loadUrl(url + path);
                }else {
                    webView.loadUrl(url);
                }
            }
        });
    }

    @JavascriptInterface
    public void reqVersion(String msg) {
        Log.i("数据web","版本号");
        // Removes a fixed 17-character prefix and the last 2 characters. For a 30-character
        // message this keeps indices 17 to 27. A message shorter than 19 characters makes
        // substring throw.
        String s = msg.substring(17,msg.length()-2);
        Log.i("数据web","" + s);
        // What remains is used as a function name in injected script, so anything that is not a
        // plain dotted identifier is dropped without a reply.
        if (!JS_FUNCTION_NAME.matcher(s).matches()) {
            return;
        }
        Log.i("数据web",s + "(" + getVersionName(this)+")");
        // JSONObject.quote wraps the version in an escaped JavaScript string literal, so a version
        // 2.1 produces a call such as name("2.1").
        respAppVersion(s + "(" + JSONObject.quote(getVersionName(this)) + ")");
    }

    /**
     * Runs the given script text in the page, posted to the WebView's thread as evaluateJavascript
     * requires.
     */
    public void respAppVersion(String versionInfo) {
        Log.i("数据web","respAppVersion('"+versionInfo+"')");
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:"+versionInfo, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.i("数据web", value);
                    }
                });
            }
        });
    }

    //获取版本
    public static String getVersionName(Context context) {
        // Reads versionName from the package manager and returns an empty string if the package
        // cannot be found.
        PackageManager manager = context.getPackageManager();
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            name = "";
        }
        return name;
    }

    /**
     * Logs into the chat SDK. On success, or when the SDK reports that a user is already logged
     * in, it sets loginTag, loads conversations and groups, refreshes the badge, then opens
     * whichever screen was deferred.
     */
    private void login(String username, String pwd) {
        Log.i("环信登录","启动" + username);
        EMClient.getInstance().login(username, pwd, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.i("环信登录","登录成功");
                loginTag = 1;
                EMClient.getInstance().chatManager().loadAllConversations();
                EMClient.getInstance().groupManager().loadAllGroups();
                setNewsCount();
                // Only one deferred target opens per login, and the message list wins if both
                // flags are set. The other flag stays set.
                if (toChatListTag == 1){
                    toChatList();
                    toChatListTag = 0;
                }else if (toImTag == 1){
                    toIm();
                    toImTag = 0;
                }
            }

            @Override
            public void onError(int code, String message) {
                // Failures are told apart by the SDK's message text, so a change in that wording
                // moves the error into the default branch.
                switch (message) {
                    case "User dosn't exist":    //用户不存在
                        loginTag = 0;
                        // An unknown account, like any unmatched error, triggers registration. reg
                        // then calls login again on success.
                        reg(MainActivity.this.username,password);
                        Log.i("环信登录","其他错误:" + message);
                        break;
                    case "Same User is already login":    //相同用户已登录
                        loginTag = 1;
                        Log.i("环信登录","已登录");
                        setNewsCount();
                        if (toChatListTag == 1){
                            toChatList();
                            toChatListTag = 0;
                        }else if (toImTag == 1){
                            toIm();
                            toImTag = 0;
                        }
                        break;
                    // An existing session is treated like a success, so deferred screens still
                    // open.
                    case "Another User is already login":    //另一个用户已登录
                        loginTag = 1;
                        Log.i("环信登录","另一个用户已经登录");
                        setNewsCount();
                        if (toChatListTag == 1){
                            toChatList();
                            toChatListTag = 0;
                        }else if (toImTag == 1){
                            toIm();
                            toImTag = 0;
                        }
                        break;
                    default:  //其他错误
                        loginTag = 0;
                        reg(MainActivity.this.username,password);
                        Log.i("环信登录","其他错误:" + message);
                        break;
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                Log.i("环信登录",status);
            }
        });
    }

    /**
     * Opens the conversation list. It only runs when a session exists, directly or from login's
     * callback.
     */
    private void toChatList() {
        Log.i("数据web","跳转消息列表");
        Intent intent = new Intent(MainActivity.this, ChatListActivity.class);
        startActivity(intent);
    }
    /**
     * Builds the bottom sheet used by every page file chooser. Each of its paths must end by
     * answering mUploadCallbackAboveL exactly once.
     */
    private void showSelectPictrueDialog() {
        selectPicDialog = new BottomSheetDialog(this, R.style.Dialog_NoTitle);
        // The cancel listener covers back and outside taps. Plain dismiss() does not fire it, so
        // the photo and camera buttons leave the callback pending for their pickers.
        selectPicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUploadCallbackAboveL != null) {
                    mUploadCallbackAboveL.onReceiveValue(null);
                    mUploadCallbackAboveL = null;
                }
            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_select_pictrue, null);
        final TextView photoText = view.findViewById(R.id.tv_photo);
        final TextView cameraText = view.findViewById(R.id.tv_camera);
        final TextView cancelText = view.findViewById(R.id.tv_cancel);
        photoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPhotoList();
                selectPicDialog.dismiss();
            }
        });
        cameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
                selectPicDialog.dismiss();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("网页", "开3");
                // An explicit cancel answers the chooser with null, so the page can ask again.
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
                selectPicDialog.dismiss();
            }
        });
        selectPicDialog.setContentView(view);
    }

    /**
     * Captures a photo with the Album camera and hands its file Uri to the chooser callback that
     * fits the API level. Cancelling answers the chooser with null.
     */
    private void openCamera() {
        Album.camera(this).image().onResult(new com.yanzhenjie.album.Action<String>() {
            @Override public void onAction(@NonNull String result) {
                imageUri = Uri.fromFile(new File(result));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    chooseAbove(imageUri);
                } else {
                    chooseBelow(imageUri);
                }
            }
        }).onCancel(new com.yanzhenjie.album.Action<String>() {
            @Override
            public void onAction(@NonNull String result) {
                Log.i("网页", "开2");
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
        }).start();

    }

    private void openPhotoList() {
        // multipleChoice is limited to 1 by selectCount, so result.get(0) is the only pick.
        Album.image(this).multipleChoice().columnCount(3).selectCount(1).onResult(new com.yanzhenjie.album.Action<ArrayList<AlbumFile>>() {
            @Override public void onAction(@NonNull ArrayList<AlbumFile> result) {
                imageUri = Uri.fromFile(new File(result.get(0).getPath()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    chooseAbove(imageUri);
                } else {
                    chooseBelow(imageUri);
                }
            }
        }).onCancel(new com.yanzhenjie.album.Action<String>() {
            @Override
            public void onAction(@NonNull String result) {
                Log.i("网页", "开1");
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
        }).start();
    }

    /**
     * Pre-5.0 path: delivers one Uri to mUploadMessage, triggers a media scan first, and clears
     * the callback so it cannot be answered twice.
     */
    public void chooseBelow(Uri imageUri) {
        Log.e("Base", "调用方法  chooseBelow");
        updatePhotos();
        if (imageUri != null) {

            if (imageUri != null) {
                Log.e("Base", "系统里取到的图片：" + imageUri.toString());
                mUploadMessage.onReceiveValue(imageUri);
            } else {
                mUploadMessage.onReceiveValue(null);
            }


        } else {
            Log.e("Base", "自己命名的图片：" + this.imageUri.toString());
            mUploadMessage.onReceiveValue(this.imageUri);
        }
        mUploadMessage=null;
    }

    /**
     * Answers the pending chooser with a one-element Uri array after a media scan, then clears the
     * field so the next onShowFileChooser starts fresh.
     */
    public void chooseAbove(Uri imageUri) {
        // The return value is discarded here and is only used in the log line below.
        DocumentsContract.isDocumentUri(this,imageUri);
        Log.e("网页", "调用方法  chooseAbove   "+ imageUri+"//"+DocumentsContract.isDocumentUri(this,imageUri));
        updatePhotos();
        if (imageUri != null) {

            if (imageUri != null) {

                Uri[] results={imageUri};
                for(Uri uri:results) {
                    Log.e("Base", "系统里取到的图片：" + uri.toString());
                }

                mUploadCallbackAboveL.onReceiveValue(results);
            } else {
                mUploadCallbackAboveL.onReceiveValue(null);
            }


        } else {
            Log.e("Base", "自己命名的图片：" + this.imageUri.toString());
            mUploadCallbackAboveL.onReceiveValue(new Uri[]{this.imageUri});
        }
        mUploadCallbackAboveL=null;
    }

    /**
     * Broadcasts a media scan for the field imageUri. Callers pass that same Uri to chooseAbove
     * and chooseBelow, so the scanned file is the one being delivered.
     */
    private void updatePhotos() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }
    /**
     * Draws content behind a transparent status bar. On API 23 and later it switches to dark
     * status bar icons for a light background, and on API 21 and 22 it colours the bar white
     * instead.
     */
    private void immerse() {

        Window window = getWindow();
        // This tells Android these UI elements will not be set
        // during the static layout pass
        getWindow().
                getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This second call replaces the flags set above, so on API 23 and later only
            // LIGHT_STATUS_BAR and LAYOUT_FULLSCREEN remain.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        }
    }
    /**
     * Deletes, depth first, every entry under dir last modified before curTime and returns how
     * many deletions succeeded. Child directories are emptied before their own delete is tried,
     * because a non-empty directory cannot be deleted. For example, two old files plus a subfolder
     * holding one old file count as 4.
     */
    private static int clearCacheFolder(File dir, long curTime) {
        int deletedFiles = 0;
        try {
            if (dir != null && dir.isDirectory()) {
                // listFiles returns null for an unreadable directory. The resulting exception is
                // caught, and the count gathered so far is returned.
                File[] children = dir.listFiles();
                for (File child : children) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, curTime);
                    }
                    if (child.lastModified() < curTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return deletedFiles;
    }

    //返回前一页
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果webView可以后退，就让webView后退到上一页
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            // Back first steps through the WebView history, and the activity only closes once
            // there is no page to return to.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void isAgree(boolean agree) {
        // Agreeing records "isAgree" as true. Refusing ends the whole process at once, not just
        // this activity.
        if (agree) {
            SPUtils.getInstance().put("isAgree", true);
        } else {
            System.exit(-1);
        }
    }
}
