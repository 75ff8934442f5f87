// Stand-in for the camera QR/barcode capture screen (the camera is a device this host lacks):
// the code is typed into a field, and OK returns RESULT_OK with extra "result" = the text,
// as ScanCarAct and ScanAddActivity read it.
package com.rendavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MipcaActivityCapture extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(this);
        code.setHint("扫描内容");
        layout.addView(code);
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("result", code.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
