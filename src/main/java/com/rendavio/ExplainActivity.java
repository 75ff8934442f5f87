package com.rendavio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

// AOD协议
public class ExplainActivity extends Activity {
    private Activity curact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        curact = this;
        CtrApp app = (CtrApp) getApplication();
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("AOD SMART 协议");
        ImageButton bt_return = (ImageButton) findViewById(R.id.bt_return);
        bt_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curact.finish();
            }
        });
        WebView webview = findViewById(R.id.locwebView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(app.h5url + "agreement_aodsmart.html");
    }
}
