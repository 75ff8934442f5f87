package com.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * While the user types, puts the field's parent background back to bgDrawableRes (the screens
 * mark a bad field by giving its parent an error background). The text is not capped.
 */
public class MyTextWatcher implements TextWatcher {
	private final EditText et;
	private final int bgDrawableRes;

	public MyTextWatcher(EditText et, int n, Activity ctx, int bgDrawableRes) {
		this.et = et;
		this.bgDrawableRes = bgDrawableRes;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		((View) et.getParent()).setBackgroundResource(bgDrawableRes);
	}
}
