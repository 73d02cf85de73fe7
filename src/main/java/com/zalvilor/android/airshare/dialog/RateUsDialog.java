/*
 * Shows a rating dialog with a star bar, title, content and two buttons, all built once from one
 * layout at construction. The title is formatted from a string resource with the app name. Mode
 * MODE_NORMAL keeps the star bar, and any other mode hides it. show attaches the prebuilt view, so
 * the setters work before or after it.
 */
package com.zalvilor.android.airshare.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvilor.android.hishare.R;

public class RateUsDialog extends Dialog {

	private TextView titleView;
	private TextView contentView;
	private RatingBar ratingBar;
	private TextView positiveButton;
	private TextView negativeButton;
	private Context context;
	private View view;
	private int mode;
	private static final int MODE_NORMAL = 1;
	
	public RateUsDialog(Context context) {
		this(context, MODE_NORMAL);
	}
	
	public RateUsDialog(Context context, int mode) {
		super(context, R.style.rateus_dialog);
		this.mode = mode;
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		this.view = View.inflate(context, R.layout.layout_rateus_dialog, null);
		this.ratingBar = (RatingBar) view.findViewById(R.id.reate_score);
		this.titleView = (TextView) view.findViewById(R.id.title);
		this.contentView = (TextView) view.findViewById(R.id.content);
		this.negativeButton = (TextView) view.findViewById(R.id.dialog_negative);
		this.positiveButton = (TextView) view.findViewById(R.id.dialog_positive);
		// For example, mode 2 hides the rating bar. getRating still returns the bar's value, which
		// the user then cannot change.
		if (mode != MODE_NORMAL) {
			this.ratingBar.setVisibility(View.GONE);
		}
		this.titleView.setText(String.format(context.getString(R.string.rate_us_dialog_title), context.getString(R.string.app_name)));
	}
	
	public void setTitleText(int stringId) {
		this.titleView.setText(context.getString(stringId));
	}
	
	public void setContent(int stringId) {
		this.contentView.setText(context.getString(stringId));
	}
	
	public float getRating() {
		return this.ratingBar.getRating();
	}
	
	
	@Override
	public void show() {
		setContentView(view);
		super.show();
	}
	
	public void setNegativeListener(View.OnClickListener listener) {
		// A null listener installs a plain dismiss. Otherwise the given listener must close the
		// dialog itself.
		if (listener == null)
			this.negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		else 
			this.negativeButton.setOnClickListener(listener);
	}
	
	public void setPositiveListener(View.OnClickListener listener) {
		// A null listener is ignored, keeping any listener set earlier. No default is installed.
		if (listener != null)
			this.positiveButton.setOnClickListener(listener);
	}
}
