/*
 * Shows a help PDF that is first downloaded to internal storage. onCreate sets up the WebView and
 * calls requestDownloadPermission, which either starts downLoad at once or asks for storage
 * permission; a grant in onRequestPermissionsResult calls it again so the download starts.
 * downLoad fetches the file on a background thread into the files directory. Only after the file
 * is written and closed does it call initwebview on the UI thread, which opens a bundled asset
 * page with the file path as its query string. The file is deleted again in onDestroy.
 */
package com.rendavio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class HelpActivity extends BaseAct {
    private WebView webview;
    private TextView title;
    /**
     * Holds this activity so the anonymous listeners and the download thread can use it; it is set
     * first thing in onCreate.
     */
    private Activity curact = null;
    /**
     * Full path of the downloaded PDF. It names the same file that downLoad writes, because both
     * use getFilesDir() and the name AOD_Smart.pdf.
     */
    String file_path ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        curact = this;
        title = (TextView) findViewById(R.id.title);
        title.setText( R.string.operation_notice);
        webview=findViewById(R.id.locwebView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lets script in the asset page, which is itself loaded from a file URL, read other file
        // URLs such as the downloaded PDF.
        webSettings.setAllowFileAccessFromFileURLs(true);
        ImageButton bt_return = (ImageButton) findViewById(R.id.bt_return);
        bt_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curact.finish();
            }
        });
        file_path=curact.getFilesDir().getPath()+"/AOD_Smart.pdf";

        // The download starts now when write-storage permission is already granted. Otherwise
        // this call raises the permission request, and a grant starts it in
        // onRequestPermissionsResult.
        requestDownloadPermission(curact);



    }

    private void initwebview(){
        String url = "file:///android_asset/show_pdf.html?"+file_path;
        webview.loadUrl(url);
        // Returning true after loading the URL keeps every followed link inside this WebView
        // rather than handing it to another app.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If the download never completed there is no file, and File.delete then returns false
            // rather than throwing.
            new File(file_path).delete();
        }catch (Exception e){
            Log.e("delete", "delete Exception"+e.toString() );
        }

    }

    private void requestDownloadPermission(Activity context) {
        // Only the write permission decides the branch; read is requested alongside it.
        int permission = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
            // Request code 0 is the value onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(context, permissions, 0);
        } else {
            downLoad(((CtrApp) getApplication()).h5url + "res/AOD_Smart.pdf", "AOD_Smart.pdf");

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is tested, and that is the write permission because it comes first
        // in the requested array.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestDownloadPermission(this); // granted now: it starts the download
        }
    }

    private void downLoad(final String path, final String fileName) {
        // Network I/O runs on a new thread because Android rejects it on the main thread; every UI
        // change goes back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Both connect and read give up after 5000 ms. A timeout lands in the catch
                    // block and shows the failure toast.
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestMethod("GET");
                    System.out.println("打印一下值 === " + conn.getResponseCode());
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        int len;
                        FileOutputStream os = null;
                        InputStream is = conn.getInputStream();
                        if (is != null) {
                            os = new FileOutputStream(new File(curact.getFilesDir(), fileName));//下载到应用的files里面
                            byte[] buf = new byte[1024];
                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((len = is.read(buf)) != -1) {
                                os.write(buf, 0, len);
                            }
                            is.close();
                        }
                        // os is non-null only when an input stream was opened and fully copied, so
                        // the WebView is never pointed at a file that was not written.
                        if (os != null) {
                            os.flush();
                            os.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initwebview();
                                }
                            });
                        }
                    } else {
                        // Any status other than 200 writes no file and only shows the failure
                        // toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(curact,R.string.help_file_faile,Toast.LENGTH_SHORT).show();
                                System.out.println("打印一下值 === " + 1848);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(curact,R.string.help_file_faile,Toast.LENGTH_SHORT).show();
                        }
                    });
                    System.out.println("打印一下值 === try catch" + e);
                }
            }
        }).start();
    }
}
