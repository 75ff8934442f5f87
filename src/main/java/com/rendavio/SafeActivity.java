/*
 * Shows the security settings menu, where the back button finishes the screen. The gesture row
 * opens AppLockActivity and the edit-password row opens ForgetpwdAct, both through one shared
 * click listener that switches on view id.
 */
package com.rendavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class SafeActivity extends BaseAct {
    private ImageButton bt_return;
    private Activity curact;

    private RelativeLayout safe_gesture, safe_editpsd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe);
        curact = this;
        bt_return = (ImageButton) findViewById(R.id.bt_return);
        bt_return.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                curact.finish();
            }
        });

        safe_gesture = (RelativeLayout) findViewById(R.id.safe_gesture);
        safe_editpsd = (RelativeLayout) findViewById(R.id.safe_editpsd);
        safe_gesture.setOnClickListener(ocl);
        safe_editpsd.setOnClickListener(ocl);

    }

    /**
     * ocl is a field initializer, so it is already set before onCreate runs, which is why onCreate
     * can pass it even though it is declared below. Clicks from any other view id match no case
     * and are ignored.
     */
    View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.safe_gesture:
                    Intent gesture = new Intent(SafeActivity.this, AppLockActivity.class);
                    startActivity(gesture);
                    break;
                case R.id.safe_editpsd:
                    Intent editpsd = new Intent(SafeActivity.this, ForgetpwdAct.class);
                    startActivity(editpsd);
                    break;
            }
        }
    };
}
