/*
 * Hosts one WebView booking page and bridges it to native storage and payment. onCreate registers
 * msgApi, sets up the WebView and its clients, builds mUrl from the stored uid, phone and nickname
 * through initPageParams, then loads it. Page script calls ELuggJsObj to save those fields in the
 * "ELUGG" preferences, to rebuild and reload the URL with history cleared through refresh(), and
 * to send a payment request through msgApi. The title bar shows the page title, and its back
 * control is hidden on any URL containing book.html.
 */
package com.fentavex.elugg;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.fentavex.elugg.utils.Contants;

import java.util.Random;

public class ELuggActivity extends Activity {

    /**
     * Back control in the title bar: a click moves the WebView back one entry, and the URL checks
     * in the client show or hide it.
     */
    private TextView mTitleBackView;
    private TextView mTitleContentView;
    private WebView mEluggWebview;
    /**
     * Created and registered in onCreate with WX_APP_ID, and used only by appPay to send the
     * payment request.
     */
    private IWXAPI msgApi;

    /**
     * Private "ELUGG" store for uid, phone and nickname: the bridge setters write it and
     * initPageParams reads it.
     */
    private SharedPreferences pref;

    /**
     * Start URL rebuilt by initPageParams; its host also decides which links stay inside the
     * WebView.
     */
    private String mUrl;
    /**
     * Set by refresh() and cleared by the next doUpdateVisitedHistory, so a refreshed page becomes
     * the only history entry.
     */
    private boolean needClearHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws; the layout draws its own title bar
        // instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        msgApi = WXAPIFactory.createWXAPI(this, Contants.WX_APP_ID);
        msgApi.registerApp(Contants.WX_APP_ID);

        pref = getSharedPreferences("ELUGG", Context.MODE_PRIVATE);

        mTitleBackView = findViewById(R.id.elugg_title_back);
        mTitleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first history entry there is nothing to go back to, so the click does
                // nothing.
                if (mEluggWebview.canGoBack()) {
                    mEluggWebview.goBack();
                }
            }
        });

        mTitleContentView = findViewById(R.id.elugg_title_content);

        mEluggWebview = findViewById(R.id.elugg_webview);
        WebSettings webSettings = mEluggWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // Together with the random r parameter in mUrl, this makes every load fetch from the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        mEluggWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                System.out.println("标题在这里");
                mTitleContentView.setText(title);
            }
        });
        mEluggWebview.setWebViewClient(new WebViewClient() {
            // Android 7.0 (API 24) and later call this overload and older versions call the String
            // one below; both apply the same rules.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // other sites open outside, away from the JS bridge
                if (!Uri.parse(mUrl).getHost().equals(request.getUrl().getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }

                // Substring test, so the back control is hidden on the start URL, whose path is
                // book.html, and on any URL containing that text.
                if (url.contains("book.html")) {
                    mTitleBackView.setVisibility(View.INVISIBLE);
                } else {
                    mTitleBackView.setVisibility(View.VISIBLE);
                }

                // Same-host links load in this WebView, and returning true stops WebView from also
                // loading them itself.
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!Uri.parse(mUrl).getHost().equals(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                if (url.contains("book.html")) {
                    mTitleBackView.setVisibility(View.INVISIBLE);
                } else {
                    mTitleBackView.setVisibility(View.VISIBLE);
                }

                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("开始加载了");
                // The title at this point may still be the previous page's; onReceivedTitle and
                // onPageFinished overwrite it once the new one is known.
                mTitleContentView.setText(view.getTitle());

                // Repeated here because loadUrl and goBack start pages without going through
                // shouldOverrideUrlLoading, so only this keeps the back control right for those
                // loads.
                if (url.contains("book.html")) {
                    mTitleBackView.setVisibility(View.INVISIBLE);
                } else {
                    mTitleBackView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mTitleContentView.setText(view.getTitle());
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

                // drop the history left over from before a refresh()
                if (needClearHistory) {
                    needClearHistory = false;
                    mEluggWebview.clearHistory();
                }
            }
        });
        // Page script reaches these methods as window.ELuggJsObj. It is added before the first
        // loadUrl so the start page already sees it.
        mEluggWebview.addJavascriptInterface(new ELuggJsObj(), "ELuggJsObj");

        // Must run before loadUrl, because mUrl is unset until it runs.
        initPageParams();

        mEluggWebview.loadUrl(mUrl);
    }

    private void registerWeChatPay() {
    }

    private void initPageParams() {
        // Defaults match the bridge getters: uid "0", and an empty phone and nickname when the
        // page never set them.
        String uid = pref.getString("uid", "0");
        String phone = pref.getString("phone", "");
        String nickname = pref.getString("nickname", "");

        // Each stored value goes through Uri.encode so that spaces or & cannot split the query;
        // for example, a nickname "A&B" becomes "A%26B". r is a random 0–9999 value, so repeated
        // loads use different URLs.
        mUrl = "https://booking.example/book.html?from=app&ch=1&token=YOUR_TOKEN&uid=" + Uri.encode(uid) + "&phone=" + Uri.encode(phone) + "&nickname=" + Uri.encode(nickname) + "&r=" + new Random().nextInt(10000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first and falls back to the default behaviour,
        // which closes the activity, only when no entry is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mEluggWebview.canGoBack()) {
            mEluggWebview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mEluggWebview != null) {
            // An empty page stops the current content first. The view is detached from its parent
            // before destroy(), which Android requires for a WebView.
            mEluggWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mEluggWebview.clearHistory();
            ((ViewGroup) mEluggWebview.getParent()).removeView(mEluggWebview);
            mEluggWebview.destroy();
            // Nulling the field makes the guard above skip the teardown if it runs again.
            mEluggWebview = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, and also right after onCreate, so
        // the current page is requested again.
        mEluggWebview.reload();
    }


    /**
     * Bridge methods run on a WebView background thread, not the UI thread. That is why the
     * setters use apply() and refresh() posts its work to the view.
     */
    class ELuggJsObj {
        @JavascriptInterface
        public void setUid(String uid) {
            // apply() writes to disk in the background, but the in-memory value is visible at once
            // to getUid and to the next initPageParams.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("uid", uid);
            editor.apply();
        }

        @JavascriptInterface
        public void setPhone(String phone) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("phone", phone);
            editor.apply();
        }

        @JavascriptInterface
        public void setNickname(String nickname) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("nickname", nickname);
            editor.apply();
        }

        @JavascriptInterface
        public String getUid() {
            return pref.getString("uid", "0");
        }

        @JavascriptInterface
        public String getPhone() {
            return pref.getString("phone", "");
        }

        @JavascriptInterface
        public void refresh() {
            // WebView calls must happen on the UI thread, so the rebuild and reload are posted
            // there from the bridge thread.
            mEluggWebview.post(new Runnable() {
                @Override
                public void run() {
                    initPageParams();
                    mEluggWebview.loadUrl(mUrl);
                    // Setting the flag after loadUrl, in the same UI-thread task, still comes
                    // before the new load's doUpdateVisitedHistory callback, which then clears the
                    // history.
                    needClearHistory = true;
                }
            });
        }

        @JavascriptInterface
        public void appPay(String appId, String partnerId, String prepayId, String packageValue, String nonceStr,
                           String timeStamp, String sign) {
            // Every PayReq field, including sign, comes as-is from the page; the app only forwards
            // them and computes nothing.
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = partnerId;
            request.prepayId= prepayId;
            request.packageValue = packageValue;
            request.nonceStr= nonceStr;
            request.timeStamp= timeStamp;
            request.sign= sign;
            Log.d("appId", appId);
            Log.d("partnerId", partnerId);
            Log.d("packageValue", packageValue);
            Log.d("nonceStr", nonceStr);
            Log.d("timeStamp", timeStamp);
            // Hands the request to the external app; the toast is shown whatever sendReq returns.
            msgApi.sendReq(request);

            Toast.makeText(ELuggActivity.this, "正在发起微信支付请求", Toast.LENGTH_SHORT).show();
        }
    }
}
