/*
 * Shows three switches for sound, vibration and dialog prompts and keeps each switch's state in
 * ACache under the keys "voice", "vibrate" and "dialog". Saved states are loaded first, and after
 * that every toggle writes straight to the cache.
 */
package com.rendavio;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.utils.ACache;

//设置界面
public class SetActivity extends BaseAct {


    private ToggleButton set_voice;
    private ToggleButton set_shock;
    private ToggleButton set_dialog;
    private ACache cache;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_setting);
        set_voice = (ToggleButton) findViewById(R.id.set_voice);
        set_shock = (ToggleButton) findViewById(R.id.set_shock);
        set_dialog = (ToggleButton) findViewById(R.id.set_dialog);
        cache = ACache.get(this);
        // initView has to run before the listeners are attached; otherwise each setChecked would
        // fire ocl and write the same value back to the cache.
        initView();
        set_voice.setOnCheckedChangeListener(ocl);
        set_shock.setOnCheckedChangeListener(ocl);
        set_dialog.setOnCheckedChangeListener(ocl);

        ImageButton time_backbtn = (ImageButton) findViewById(R.id.time_backbtn);
        time_backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetActivity.this.finish();
            }
        });
    }

    // 监听事件
    CompoundButton.OnCheckedChangeListener ocl = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The key is chosen by the switch's id; a change on any other view is ignored.
            switch (buttonView.getId()) {

                case R.id.set_voice:
                    cache.put("voice", isChecked);
                    break;
                case R.id.set_shock:
                    cache.put("vibrate", isChecked);
                    break;
                case R.id.set_dialog:
                    cache.put("dialog", isChecked);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the cache reference when the screen ends.
        cache = null;
    }

    private void initView() {
        // A key that was never written is seeded with true and the switch keeps its layout state;
        // a stored value is read back as a Boolean and applied.
        if (cache.getAsObject("voice") == null) {
            cache.put("voice", true);
        } else {
            set_voice.setChecked((Boolean) cache.getAsObject("voice"));
        }
        if (cache.getAsObject("vibrate") == null) {
            cache.put("vibrate", true);
        } else {

            set_shock.setChecked((Boolean) cache.getAsObject("vibrate"));
        }
        if (cache.getAsObject("dialog") == null) {
            cache.put("dialog", true);
        } else {
            set_dialog.setChecked((Boolean) cache.getAsObject("dialog"));
        }

    }

}
