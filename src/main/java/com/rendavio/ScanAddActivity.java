package com.rendavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

// 扫码/输入设备SN添加车辆
public class ScanAddActivity extends BaseAct {
    private Activity curact;
    private EditText car_sn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanadd);
        curact = this;
        car_sn = (EditText) this.findViewById(R.id.car_sn);
        Button time_backbtn = (Button) this.findViewById(R.id.time_backbtn);
        time_backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                curact.finish();
            }
        });
        ImageButton qcode_scan = (ImageButton) this.findViewById(R.id.qcode_scan);
        qcode_scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 打开扫描界面扫描条形码或二维码
                startActivityForResult(new Intent(curact, MipcaActivityCapture.class), 1);
            }
        });
        Button enter_ok = (Button) this.findViewById(R.id.enter_ok);
        enter_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String device_sn = car_sn.getText().toString();
                if (device_sn.equals("")) {
                    Toast.makeText(curact, "设备编号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // devid 0 with an sn is EditActivity's add mode
                    Intent intent = new Intent(curact, EditActivity.class);
                    intent.putExtra("sn", device_sn);
                    startActivity(intent);
                    // result 1 closes VehicleManageActivity too
                    setResult(1, getIntent());
                    finish();
                }
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            car_sn.setText(data.getExtras().getString("result"));
        }
    }
}
