/*
 * Guards the app-lock settings behind the stored login password, then lets the user switch the
 * gesture lock on or off and open gesture setup. onCreate reads the saved password hash and shows
 * a modal dialog. Only a matching entry runs init(), which binds the switch and the gesture row to
 * the shared CtrApp.Lockedflg flag. Turning the switch on with no gesture saved detours through
 * GestureSetAct for a result, and onActivityResult decides whether the screen stays open.
 */
package com.rendavio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.utils.MyTextWatcher;

public class AppLockActivity extends BaseAct {
	private RelativeLayout safe_gestureCipher;
	private ToggleButton toggle_switch;
	private ImageButton bt_return;
	private CtrApp app;
	private String password;
	private Activity curact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applock);
		curact = this;
		app = (CtrApp) getApplication();
		bt_return = (ImageButton) findViewById(R.id.bt_return);
		bt_return.setOnClickListener(clickListener);
		// Read once here; the OK handler compares CtrApp.passwdHash of the typed text with this
		// value, never the raw text.
		password = getSharedPreferences("login", MODE_PRIVATE).getString(
				"passwd", "");
		// The lock settings are shown only after the login password is confirmed
		verifyPassword();

	}

	private void init() {
		safe_gestureCipher = (RelativeLayout) findViewById(R.id.safe_gestureCipher);
		safe_gestureCipher.setOnClickListener(clickListener);
		toggle_switch = (ToggleButton) findViewById(R.id.toggle_switch);
		// The switch state is set before its listener is attached, so restoring it here does not
		// fire onCheckedChanged or rewrite the preference.
		toggle_switch.setChecked(CtrApp.Lockedflg);
		if (CtrApp.Lockedflg) {
			safe_gestureCipher.setVisibility(View.VISIBLE);
		} else {
			safe_gestureCipher.setVisibility(View.GONE);
		}
		toggle_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							if (CtrApp.gesturePass.equals("")) {
								// No gesture set yet: set one first, the result decides the rest
								Intent intent = new Intent(curact,
										GestureSetAct.class);
								intent.putExtra("mode", 1);
								// Returning here skips the preference write below, so Lockedflg
								// and open_gesture stay unchanged until a gesture exists.
								startActivityForResult(intent, 11);
								return;
							} else {
								safe_gestureCipher.setVisibility(View.VISIBLE);
								CtrApp.Lockedflg = true;
							}
						} else {
							safe_gestureCipher.setVisibility(View.GONE);
							CtrApp.Lockedflg = false;
						}
						SharedPreferences.Editor editor = AppLockActivity.this
								.getSharedPreferences("login",
										Activity.MODE_PRIVATE).edit();
						editor.putBoolean("open_gesture", CtrApp.Lockedflg);
						// commit() writes synchronously, so the open_gesture value is stored
						// before the handler returns.
						editor.commit();
					}

				});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.bt_return:
				curact.finish();
				break;
			case R.id.safe_gestureCipher:
				// Opens gesture setup in mode 1 without waiting for a result, so the user can
				// replace the gesture; the lock flag is not touched here.
				Intent intent = new Intent(curact, GestureSetAct.class);
				intent.putExtra("mode", 1);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	private void verifyPassword() {

		final Dialog dialog = new Dialog(this, R.style.Dialog);
		final View textentryView = View.inflate(this,
				R.layout.popup_password, null);
		final Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);

		// With both cancel routes off, the dialog closes only through OK with a matching password
		// or through Cancel, which closes the whole screen.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		window.setContentView(textentryView);

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.5f;

		window.setAttributes(lp);
		final RelativeLayout editText_parent = (RelativeLayout) textentryView
				.findViewById(R.id.editText_parent);
		final EditText edittext = (EditText) textentryView
				.findViewById(R.id.editText1);
		edittext.addTextChangedListener(new MyTextWatcher(edittext, 10, this,
				R.drawable.pressed_false_background));
		Button btn_ok, btn_cancel;
		btn_ok = (Button) textentryView.findViewById(R.id.popup_ok);
		btn_cancel = (Button) textentryView.findViewById(R.id.popup_cancel);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final String entryvalue = edittext.getText().toString();
				// An empty entry and a wrong one get the same error background, and the dialog
				// stays open for another try.
				if (entryvalue.isEmpty()) {
					editText_parent
							.setBackgroundResource(R.drawable.pressed_false_background_error);
				} else if (!CtrApp.passwdHash(app.clientmobile, entryvalue).equals(password)) {
					editText_parent
							.setBackgroundResource(R.drawable.pressed_false_background_error);
				} else {
					// safe_gestureCipher and toggle_switch stay null until this call, so any code
					// touching them must run after a correct password.
					dialog.dismiss();
					init();
				}
			}

		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AppLockActivity.this.finish();
			}

		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("TAG", "onactivityresult==" + requestCode);

		try {
			// Request 11 comes from the switch's setup detour, and only result code 11 keeps the
			// screen; any other code, such as 0, finishes it. Only the row is made visible here;
			// Lockedflg and the saved preference are not changed in this method.
			if (requestCode == 11 && resultCode == 11) {
				safe_gestureCipher.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
		} catch (Exception e) {
			Log.e("TAG", "Try--onActivityResult");
		}
	}
}
