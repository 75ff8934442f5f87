package com.rendavio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class OnlineActivity extends BaseAct {
    private ImageButton bt_return;
    private TextView title;
    /**
     * The anonymous listeners and callbacks use this reference to finish the screen and to show
     * toasts.
     */
    private Activity curact;
    private WebView webview;
    private CtrApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        curact = this;
        app = (CtrApp) getApplication();
        title = findViewById(R.id.title);
        title.setText(R.string.online_pay);
        bt_return = findViewById(R.id.bt_return);
        bt_return.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                curact.finish();
            }
        });
        webview = findViewById(R.id.locwebView);
        WebSettings webSettings = webview.getSettings();
        // LOAD_NO_CACHE fetches the payment page from the network on every load, so a cached copy
        // is never shown.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);// 设如果网页 里面的内容有涉及到JS交互的话，就必须打开webview的js开关
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);//支持放大
        // The interface is added before initwebview calls loadUrl, so the page's script can reach
        // js_invoke from its first load.
        webview.addJavascriptInterface(new JavaScriptMethods(this,
                webview), "js_invoke");
        initwebview();

    }

    /**
     * 初始化
     */
    private void initwebview() {
        // The token and devid are concatenated into the query string as they are, with no
        // encoding.
        webview.loadUrl(app.h5url + "recharge_aodsmart.html?token=" + app.token + "&devid=" + app.devid);
        Log.d("aabbcc", "initwebview" + app.h5url + "recharge_aodsmart.html?devid=" + app.devid);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("aabbcc", "initwebview" + url);
                // This is a prefix match, so only URLs that begin with the weixin pay scheme take
                // this branch.
                if (url.startsWith("weixin://wap/pay?")) {// 如果是微信的URL提交
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 如果手机没有安装微信客户端将会弹出此异常
                        Toast.makeText(curact, "请先安装微信！", Toast.LENGTH_SHORT).show();
                    }
                    // Returning true keeps the WebView from trying to load a scheme it cannot
                    // render, whether or not an app was found.
                    return true;
                } else if (url.contains("alipays://platformapi")) {// 如果是支付宝的URL提交
                    try {
                        Intent intent = new Intent(Intent.
                                ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 如果手机没有安装支付宝客户端将会弹出此异常
                        Toast.makeText(curact, "请先安装支付宝！", Toast.LENGTH_SHORT).show();
                    }
                } else {// 在WebView中加载页面
                    // The WebView loads the URL by hand instead of returning false so that it can
                    // attach the Referer taken from realm. The return true that follows stops a
                    // second, header-less load.
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", realm);
                    view.loadUrl(url, extraHeaders);
                }
                return true;
            }
        });

    }

    /**
     * 可被JS调用的Java类，
     */
    public class JavaScriptMethods {
        private Context context;
        private WebView mWebView;
        /**
         * The handler is created when onCreate builds this object, so it posts to the main thread.
         * JavascriptInterface methods run on a WebView background thread, which is why showToast
         * schedules finish through the handler.
         */
        private Handler mHandler = new Handler();

        public JavaScriptMethods(Context context, WebView mWebView) {
            this.context = context;
            this.mWebView = mWebView;
        }

        /**
         * Shows the page's message, then checks it one second later. "OK" matches through
         * equalsIgnoreCase and "pay ok" matches through contains, but "Ok!" does not, because
         * contains is case-sensitive.
         */
        @JavascriptInterface
        public void showToast(final String json) {
            Toast.makeText(context, json,
                    Toast.LENGTH_SHORT).show();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (json.equalsIgnoreCase("ok") || json.contains("成功")
                            || json.contains("ok")) {
                        curact.finish();
                    }
                }
            }, 1000);

        }

        @JavascriptInterface
        public void firstClick(final String url) {

            Toast.makeText(context, url,
                    Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The value is sent as the Referer on in-WebView navigations. The field initializer runs
     * before onCreate, so it is set before any page loads.
     */
    private String realm = "https://portal.vendor.example";

    /**
     * 打开网络设置页面或重新加载页面
     */
    public class RemoteInvokeService {
        private Activity context;
        private WebView webView;
        private String url;

        public RemoteInvokeService(Activity context, WebView webView, String url) {
            this.context = context;
            this.webView = webView;
            this.url = url;
        }

        public void goNetSetting() {
            context.startActivityForResult(new Intent(
                    Settings.ACTION_WIRELESS_SETTINGS), 0);
        }

        public void reload() {
            webView.loadUrl(url);
        }

    }
}
