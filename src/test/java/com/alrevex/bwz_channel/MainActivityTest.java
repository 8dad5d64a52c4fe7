/*
 * Robolectric tests of MainActivity, the WebView shell around the portal page. The helpers start
 * it from the launcher intent, run the main looper until a condition holds, and call bridge
 * methods from a separate thread; ImTest reuses them. Each test checks, through the shadows, what
 * the activity loads or evaluates in the WebView, or what it stores or sets for push.
 */
package com.alrevex.bwz_channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.alrevex.bwz_channel.activity.MainActivity;
import com.hyphenate.chat.EMClient;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Start, privacy consent, back, push alias and clicks, version, reload, clear cache. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base URL that every page path is appended to in these tests.
     */
    static final String PORTAL = "https://www.portal.example/bwz-m/";

    /** Starts MainActivity from the launcher intent, as a phone's launcher does. */
    static MainActivity launch(int letter) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // letter 0 adds no extra; launch(1) makes the activity load PORTAL + BUYER_WEBS instead of
        // the portal.
        if (letter != 0) intent.putExtra("letter", letter);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Calls the page bridge as the WebView does: on its own thread, not the main one. */
    static void onBridge(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call);
        bridge.start();
        // Joining first makes sure everything the call posted is queued before the looper runs it.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(MainActivity activity) {
        // The page view, whose shadow records loaded URLs and evaluated scripts.
        return activity.findViewById(R.id.webViews);
    }

    @Test
    public void launcherStartsThePortal() {
        // A plain launch loads the portal root and makes the status bar transparent.
        MainActivity activity = launch(0);
        assertEquals(PORTAL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(PORTAL + MainActivity.BUYER_WEBS, shadowOf(webView(launch(1))).getLastLoadedUrl());
    }

    @Test
    public void consentIsAskedUntilAgreed() {
        DialogFragment consent = (DialogFragment) launch(0).getSupportFragmentManager().findFragmentByTag("");
        ((AlertDialog) consent.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing stores firstLogin "T" and isAgree true, and a second launch shows no consent
        // dialog.
        assertEquals("T", RuntimeEnvironment.getApplication().getSharedPreferences("bwz_channel", 0).getString("firstLogin", ""));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("bwz_channel", 0).getBoolean("isAgree", false));
        assertNull(launch(0).getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void backGoesBackInThePage() {
        MainActivity activity = launch(0);
        WebView webView = webView(activity);
        // Two history entries, so the first back can go back once.
        shadowOf(webView).pushEntryToHistory(PORTAL);
        shadowOf(webView).pushEntryToHistory(PORTAL + "#/pages/order/index");
        // Keys other than back are not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // After one step back the history has no earlier entry, so the second back does not call
        // goBack again.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void pushAliasIsSetAndDeletedOnExitWhenLoggedIn() throws Exception {
        EMClient.getInstance().logout(true);
        EMClient.getInstance().createAccount("m13800000010", "p");
        MainActivity activity = launch(0);
        PushAgent push = PushAgent.getInstance(activity);
        activity.registerPushNotification("{\"alias\":\"a1\",\"type\":\"bwz-channel\"}");
        // The page's alias stays while no chat login exists. After login it is replaced by the
        // chat user name, and exit then removes it.
        assertEquals(List.of("a1"), push.getAliases("bwz-channel"));
        activity.onExit();
        assertEquals(List.of("a1"), push.getAliases("bwz-channel"));
        activity.loginEM("{\"username\":\"13800000010\",\"password\":\"p\",\"nickname\":\"G\",\"avatarUrl\":\"\"}");
        assertEquals(List.of("m13800000010"), push.getAliases("bwz-channel"));
        activity.onExit();
        assertEquals(List.of(), push.getAliases("bwz-channel"));
    }

    @Test
    public void clickedNotificationOpensItsPage() throws Exception {
        MainActivity activity = launch(0);
        UmengNotificationClickHandler handler = PushAgent.getInstance(activity).getNotificationClickHandler();
        // go_custom with a path loads PORTAL plus that path. go_app loads the portal, or the path
        // when custom is given.
        handler.handleMessage(activity, new UMessage(new JSONObject("{\"body\":{\"after_open\":\"go_custom\",\"custom\":\"#/pages/order/index\"}}")));
        assertEquals(PORTAL + "#/pages/order/index", shadowOf(webView(activity)).getLastLoadedUrl());
        handler.handleMessage(activity, new UMessage(new JSONObject("{\"body\":{\"after_open\":\"go_app\"}}")));
        assertEquals(PORTAL, shadowOf(webView(activity)).getLastLoadedUrl());
        handler.handleMessage(activity, new UMessage(new JSONObject("{\"body\":{\"after_open\":\"go_app\",\"custom\":\"#/pages/me\"}}")));
        assertEquals(PORTAL + "#/pages/me", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageGetsTheAppVersionUnderAValidName() {
        MainActivity activity = launch(0);
        activity.reqVersion("{\"callbackName\":\"onVersion\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onVersion(\"1.0.0\")", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        // An invalid name such as a(1) is not called, so the last evaluated script stays the
        // earlier one.
        activity.reqVersion("{\"callbackName\":\"a(1)\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onVersion(\"1.0.0\")", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void reloadLoadsThePathOrThePortal() throws Exception {
        MainActivity activity = launch(0);
        onBridge(() -> activity.reloadIgnoringCacheData("#/pages/home"));
        assertEquals(PORTAL + "#/pages/home", shadowOf(webView(activity)).getLastLoadedUrl());
        // A path is appended to PORTAL; an empty one loads the portal itself.
        onBridge(() -> activity.reloadIgnoringCacheData(""));
        assertEquals(PORTAL, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void clearDiskRemovesCookiesAndWebViewFiles() throws Exception {
        MainActivity activity = launch(0);
        CookieManager.getInstance().setCookie(PORTAL, "token=1");
        // A file at the WebView's cookie path, dated a minute back, must be gone after clearDisk,
        // along with the cookie.
        File stored = new File(activity.getCacheDir().getParent(), "app_webview/Default/Cookies");
        stored.getParentFile().mkdirs();
        stored.createNewFile();
        stored.setLastModified(System.currentTimeMillis() - 60000);
        // clearDisk runs on a bridge thread, as the page would call it.
        onBridge(activity::clearDisk);
        assertNull(CookieManager.getInstance().getCookie(PORTAL));
        assertFalse(stored.exists());
    }
}
