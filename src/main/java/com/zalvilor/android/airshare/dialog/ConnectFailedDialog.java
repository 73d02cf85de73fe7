/*
 * Builds a connection-failure alert around a support AlertDialog builder, with a cancel button and
 * an optional retry button. Buttons are configured on the builder, and show creates the dialog
 * from it only once. Listeners set after the first show therefore do not reach the dialog already
 * built.
 */
package com.zalvilor.android.airshare.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.zalvilor.android.hishare.R;

public class ConnectFailedDialog {
	private Context context;
	private android.support.v7.app.AlertDialog.Builder builder;
	private android.support.v7.app.AlertDialog dialog;

	public ConnectFailedDialog(Context context) {
		this.context = context;
		setupBuilder();
	}

	private void setupBuilder() {
		builder = new android.support.v7.app.AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.layout_connect_failed_dialog, null);
		// Installs the default cancel button, which only dismisses. A later setCancelListener call
		// replaces it.
		setCancelListener(null);
		builder.setView(view);
	}
	
	public void setRetryListener(final View.OnClickListener listener) {
		builder.setPositiveButton(R.string.dialog_connect_failed_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConnectFailedDialog.this.dismiss();
				// The listener receives a null View, so it must not rely on its argument.
				listener.onClick(null);
			}
		});
	}
	
	public void setCancelListener(final View.OnClickListener listener) {
		builder.setNegativeButton(R.string.dialog_delete_cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener == null) {
					ConnectFailedDialog.this.dismiss();
				} else {
					listener.onClick(null);
				}
			}
		});
	}
	
	
	public void show() {
		if (dialog == null) {
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
}
