/*
 * Opens the main screen after a short delay once the privacy terms have been agreed to, and asks
 * for that agreement first when they have not. Agreement is the boolean "agree" in the "login"
 * preferences. With it set, MobilemodeActivity starts after 1900 ms. Without it, a dialog shows
 * the privacy page in a WebView: agreeing saves the flag and starts MobilemodeActivity after 500
 * ms, while declining only closes this screen.
 */
package com.rendavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

//启动及隐私界面
public class SplashScreen extends Activity {
    private CtrApp application;
    /**
     * Both delayed starts are posted here, so onDestroy can cancel them in a single call.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        application = (CtrApp)getApplication();

        SharedPreferences settings = this.getSharedPreferences("login", Context.MODE_PRIVATE);
        // A missing flag reads as false, so the first start always shows the dialog.
        boolean is_agree_privacy = settings.getBoolean("agree", false);

        if(is_agree_privacy){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashScreen.this, MobilemodeActivity.class);
                    SplashScreen.this.startActivity(intent);
                    SplashScreen.this.finish();
                }
            }, 1900); // to indicate how much time get rid of the SplashScreen
        }else{
            popueDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed before its delay is up opens nothing.
        handler.removeCallbacksAndMessages(null);
    }

    private  void popueDialog(Context context) {
        // 通过LayoutInfalter实例化布局
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        View myloginView = LayoutInflater.from(context).inflate(R.layout.privy_agree_dialog_layout, null);
        // 设置生成的View
        dialog.setCanceledOnTouchOutside(false);
        // Back does not close it either: only agree or decline leaves it.
        dialog.setCancelable(false);
        dialog.show();
        // The custom layout goes into the dialog's window only after show(), and it replaces the
        // alert's own content.
        dialog.getWindow().setContentView(myloginView);

        WebView myWebView = (WebView)myloginView.findViewById(R.id.privacy_agree_webview);
        WebSettings webSettings = myWebView.getSettings();
        // The page is fetched fresh each time, with JavaScript and DOM storage on; text zoom is
        // fixed at 100 so system font scaling does not resize it.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        myWebView.loadUrl(application.h5url + "privacy_aodsmart.html");
        myWebView.setWebViewClient(new WebViewClient() {
            //在WebView内打开链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of leaving the app for a browser.
                view.loadUrl(url);
                return true;
            }
        });

        Button button1 = (Button)myloginView.findViewById(R.id.popup_ok);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences settings = SplashScreen.this.getSharedPreferences("login", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("agree", true);
                // commit writes the flag before the delay starts, so the next launch skips the
                // dialog.
                editor.commit();
                // Posted on the same handler, so closing the screen before the 500 ms are up
                // cancels it as well.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashScreen.this, MobilemodeActivity.class);
                        SplashScreen.this.startActivity(intent);
                        SplashScreen.this.finish();
                    }
                }, 500); // to indicate how much time get rid of the SplashScreen
            }
        });

        Button button2 = (Button)myloginView.findViewById(R.id.popup_cancel);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining saves nothing, so the dialog is shown again at the next start.
                SplashScreen.this.finish();
            }
        });
    }
}
