package com.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendavio.R;

/**
 * App dialogs, each shown before it is returned. A button runs its listener (when not null) and
 * then dismisses its dialog, so OnDismissListeners set by the caller always run.
 */
public class DialogUtil {

	private static Dialog create(Context ctx, int layout) {
		Dialog dialog = new Dialog(ctx, R.style.Dialog);
		dialog.setContentView(LayoutInflater.from(ctx).inflate(layout, null));
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private static void bind(final Dialog dialog, int buttonId, final View.OnClickListener listener) {
		dialog.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
	}

	/** Confirm dialog: OK runs ok, Cancel runs cancel; flag false hides the Cancel button. */
	public static Dialog showDialog(Context ctx, String message, boolean flag,
			View.OnClickListener ok, View.OnClickListener cancel) {
		Dialog dialog = create(ctx, R.layout.popup_public);
		((TextView) dialog.findViewById(R.id.popup_message01)).setText(message);
		dialog.findViewById(R.id.popup_message02).setVisibility(View.GONE);
		bind(dialog, R.id.popup_ok, ok);
		bind(dialog, R.id.popup_cancel, cancel);
		if (!flag) {
			dialog.findViewById(R.id.popup_cancel).setVisibility(View.GONE);
		}
		dialog.show();
		return dialog;
	}

	public static Dialog showDialogSingleButton(Context ctx, String message, String buttonText,
			View.OnClickListener onClick) {
		Dialog dialog = create(ctx, R.layout.popup_public);
		((TextView) dialog.findViewById(R.id.popup_message01)).setText(message);
		dialog.findViewById(R.id.popup_message02).setVisibility(View.GONE);
		((Button) dialog.findViewById(R.id.popup_ok)).setText(buttonText);
		bind(dialog, R.id.popup_ok, onClick);
		dialog.findViewById(R.id.popup_cancel).setVisibility(View.GONE);
		dialog.show();
		return dialog;
	}

	/** Loading dialog with the layout's own text; the caller dismisses it. */
	public static Dialog showloading(Context ctx) {
		Dialog dialog = create(ctx, R.layout.popup_public_loading);
		dialog.show();
		return dialog;
	}

	/** Progress dialog whose ProgressBar R.id.progress (0-100) the caller updates and dismisses. */
	public static Dialog showProgressDialog(Context ctx) {
		Dialog dialog = create(ctx, R.layout.popup_progress);
		dialog.show();
		return dialog;
	}
}
