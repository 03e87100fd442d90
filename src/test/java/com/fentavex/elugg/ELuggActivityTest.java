/*
 * Drives ELuggActivity under Robolectric, starting it through its launch intent, and checks it
 * only from the outside. The tests look at the URL its web view loads, the "ELuggJsObj" bridge
 * that page script calls, and the WebViewClient and WebChromeClient it installs. They also cover
 * its back control and back key, its resume and destroy hooks, and a pay request. launch() must
 * run first in each test: it fills the shared fields with the activity, its web view, that web
 * view's shadow and the back control, and a second call replaces them with a fresh activity. User
 * details set through the bridge land in the "ELUGG" preferences, where a later launch in the same
 * test finds them.
 */
package com.fentavex.elugg;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ELuggActivityTest {

    /**
     * Fixed prefix of the book page URL. It ends in '&' so the tests can append uid, phone,
     * nickname and r in that order, and they compare with startsWith because the r value is never
     * checked.
     */
    private static final String PAGE = "https://booking.example/book.html?from=app&ch=1&token=YOUR_TOKEN&";

    private ActivityController<ELuggActivity> controller;
    private ELuggActivity activity;
    private WebView webView;
    private ShadowWebView page;
    private TextView back;

    /**
     * Asserts the package's launch intent targets ELuggActivity, so each test starts the same
     * screen a launcher would; setup() runs create, start and resume before the views are looked
     * up.
     */
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.fentavex.elugg");
        assertEquals(ELuggActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ELuggActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.elugg_webview);
        page = shadowOf(webView);
        back = activity.findViewById(R.id.elugg_title_back);
    }

    /**
     * Fetches the object the activity registered on the web view under "ELuggJsObj", so tests call
     * it exactly as page script would.
     */
    private ELuggActivity.ELuggJsObj bridge() {
        return (ELuggActivity.ELuggJsObj) page.getJavascriptInterface("ELuggJsObj");
    }

    /**
     * Reads the "ELUGG" preference file directly, to check what the bridge stored without going
     * through the bridge's own getters.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ELUGG", Context.MODE_PRIVATE);
    }

    @Test
    public void launchLoadsBookPageWithNoUser() {
        launch();
        // With nothing stored, uid defaults to 0 while phone and nickname are empty.
        assertTrue(page.getLastLoadedUrl().startsWith(PAGE + "uid=0&phone=&nickname=&r="));
    }

    @Test
    public void bridgeStoresUserForNextLaunch() {
        launch();
        assertEquals("0", bridge().getUid());
        assertEquals("", bridge().getPhone());

        bridge().setUid("7");
        bridge().setPhone("139");
        bridge().setNickname("小李&Co");
        assertEquals("7", bridge().getUid());
        assertEquals("139", bridge().getPhone());
        // Read from the preferences, which keep the raw text with its ampersand, unencoded.
        assertEquals("小李&Co", prefs().getString("nickname", null));

        // A second launch builds a new activity whose URL takes the stored values; the nickname is
        // percent-encoded as UTF-8 and '&' becomes %26, so it cannot split off a new query
        // parameter.
        launch();
        assertTrue(page.getLastLoadedUrl().startsWith(PAGE + "uid=7&phone=139&nickname=%E5%B0%8F%E6%9D%8E%26Co&r="));
    }

    @Test
    public void refreshReloadsWithUserAndDropsOlderHistoryOnce() {
        launch();
        // Two entries give the web view back history before the refresh.
        page.pushEntryToHistory("https://booking.example/book.html");
        page.pushEntryToHistory("https://booking.example/order.html");
        bridge().setUid("9");
        bridge().refresh();
        // The looper is idled before checking, so the reload may run as a posted task rather than
        // inline.
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastLoadedUrl().startsWith(PAGE + "uid=9&phone=&nickname=&r="));

        WebViewClient client = page.getWebViewClient();
        // Reporting the reloaded URL to the client makes it clear the older entries, so going back
        // is no longer possible.
        client.doUpdateVisitedHistory(webView, page.getLastLoadedUrl(), false);
        assertFalse(webView.canGoBack());

        // After that single clearing, later navigation keeps its history again.
        page.pushEntryToHistory("https://booking.example/order.html");
        page.pushEntryToHistory("https://booking.example/pay.html");
        client.doUpdateVisitedHistory(webView, "https://booking.example/pay.html", false);
        assertTrue(webView.canGoBack());
    }

    /**
     * Every method of this proxy returns the given Uri, so only getUrl() answers sensibly; the
     * test relies on the client asking for nothing else.
     */
    private WebResourceRequest request(final Uri url) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> url);
    }

    @Test
    public void linksOpenInPlaceAndBackShowsOffBookPage() {
        launch();
        WebViewClient client = page.getWebViewClient();
        final Uri order = Uri.parse("https://booking.example/order.html");

        // A same-host link is loaded in place and returns true; any page other than book.html
        // shows the back control.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(order)));
        assertEquals(order.toString(), page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, back.getVisibility());

        // The String overload gets the same handling, and a book.html URL, even with a query,
        // hides the back control.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://booking.example/book.html?uid=1"));
        assertEquals("https://booking.example/book.html?uid=1", page.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, back.getVisibility());

        // For another host both overloads still return true but start an outside activity with the
        // URI as data, and the web view's last loaded URL stays as it was. The loop pops the two
        // started intents in order.
        Uri other = Uri.parse("https://other.example/a.html");
        assertTrue(client.shouldOverrideUrlLoading(webView, request(other)));
        assertTrue(client.shouldOverrideUrlLoading(webView, other.toString()));
        for (int i = 0; i < 2; i++) {
            assertEquals(other, shadowOf(activity).getNextStartedActivity().getData());
        }
        assertEquals("https://booking.example/book.html?uid=1", page.getLastLoadedUrl());

        // onPageStarted applies the same visibility rule, so pages that start without passing
        // through shouldOverrideUrlLoading update the control too.
        client.onPageStarted(webView, "https://booking.example/pay.html", null);
        assertEquals(View.VISIBLE, back.getVisibility());
        client.onPageStarted(webView, "https://booking.example/book.html", null);
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    /**
     * Sends a down event and its matching up event, so the activity sees the key as the system
     * would deliver it, whichever of the two it acts on.
     */
    private void pressBackKey() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
    }

    @Test
    public void backControlAndKeyGoBackInWebHistory() {
        launch();
        // Three entries allow exactly two steps back, index 2 to 1 to 0.
        page.pushEntryToHistory("https://booking.example/book.html");
        page.pushEntryToHistory("https://booking.example/order.html");
        page.pushEntryToHistory("https://booking.example/pay.html");
        back.performClick();
        assertEquals(1, page.getGoBackInvocations());
        pressBackKey();
        assertEquals(2, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // At the first entry the back control does nothing, and the back key falls through to the
        // default handling, which finishes the activity.
        assertFalse(webView.canGoBack());
        back.performClick();
        assertEquals(2, page.getGoBackInvocations());
        pressBackKey();
        assertTrue("left to the activity", activity.isFinishing());
    }

    @Test
    public void pageTitleShowsInTitleBar() {
        launch();
        TextView title = activity.findViewById(R.id.elugg_title_content);
        page.getWebChromeClient().onReceivedTitle(webView, "预订");
        assertEquals("预订", title.getText().toString());

        // onPageFinished also copies the web view's own title into the bar, so the bar follows the
        // current entry.
        page.pushEntryToHistory("https://booking.example/order.html");
        page.getWebViewClient().onPageFinished(webView, "https://booking.example/order.html");
        assertEquals(webView.getTitle(), title.getText().toString());
    }

    @Test
    public void resumeReloadsAndDestroyReleasesWebView() {
        launch();
        // Takes a baseline because setup may already have reloaded; one pause and resume must add
        // exactly one more reload.
        int reloads = page.getReloadInvocations();
        controller.pause().resume();
        assertEquals(reloads + 1, page.getReloadInvocations());

        // A full teardown must detach the web view from its parent and destroy it.
        controller.pause().stop().destroy();
        assertNull(webView.getParent());
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void appPaySendsPayReqThroughWeChat() throws Exception {
        launch();
        // Reads the private msgApi field by reflection and swaps in a proxy that records each
        // sendReq argument, then delegates every call to the original API and returns its result.
        Field field = ELuggActivity.class.getDeclaredField("msgApi");
        field.setAccessible(true);
        final IWXAPI wechat = (IWXAPI) field.get(activity);
        final List<Object> sent = new ArrayList<>();
        field.set(activity, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add(args[0]);
                    return method.invoke(wechat, args);
                }));

        // The arguments run appId, partnerId, prepayId, package, nonce, timestamp and sign, and
        // each must land in the PayReq field at the same position.
        bridge().appPay("wxapp", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign");
        PayReq req = (PayReq) sent.get(0);
        assertEquals(asList("wxapp", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign"),
                asList(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
        assertEquals("正在发起微信支付请求", ShadowToast.getTextOfLatestToast());
        // Robolectric has no WeChat app installed, so the request sends but no activity is
        // started.
        assertNull("no WeChat here: nothing is started", shadowOf(activity).getNextStartedActivity());
    }
}
