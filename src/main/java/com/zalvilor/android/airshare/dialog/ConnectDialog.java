/*
 * Shows a modal message in a fixed layout that a touch outside cannot close. The layout is
 * inflated once at construction and attached in show, so setMessage updates the same text view
 * whether it runs before or after the dialog appears.
 */
package com.zalvilor.android.airshare.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.android.hishare.R;

public class ConnectDialog extends Dialog {

	private TextView displayText;
	private Context context;
	private View view;
	
	public ConnectDialog(Context context) {
		super(context, R.style.rateus_dialog);
		setCanceledOnTouchOutside(false);
		initView(context);
	}
	
	private void initView(Context context) {
		this.context = context;
		this.view = View.inflate(context, R.layout.layout_connect_dialog, null);
		displayText = (TextView) view.findViewById(R.id.connect_dialog_display_text_tv);
	}
	
	public void setMessage(String msg) {
		// Null or empty text is ignored, leaving whatever the view already shows.
		if (!TextUtils.isEmpty(msg)) {
			this.displayText.setText(msg);
		}
	}
	
	
	@Override
	public void show() {
		setContentView(view);
		super.show();
	}
	
}
