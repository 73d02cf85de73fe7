/*
 * Hotspot entry that adds a header view and a list position to the superclass's network fields;
 * the constructor passes every argument straight up.
 */
package com.zalvilor.android.airshare.bean;

import android.view.View;

public class HotSpotInfo extends TclHotSpot {
	private View headerView;
	private int position;

	public HotSpotInfo(String ssid, String bssid, String userName,
					   int userId, int security, String password) {
		super(ssid, bssid, userName, userId, security, password);
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
}
