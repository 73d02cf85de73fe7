/*
 * Builds the ordered request parameter list for network calls: version, channel id, token, user
 * flag, device string, package name and three empty fields. buildParams reads the channel from
 * manifest meta-data under UMENG_CHANNEL, while buildParamsWithDebugChannel goes through
 * getChannelId, which substitutes a fixed id in debug builds. The named build*Params methods pick
 * one of the two, and buildParamsWithOutcome appends two more pairs.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalvilor.android.airshare.network.NameValuePair;

import java.util.ArrayList;

public final class RequestParams {

	private static final String CHANNEL_META_KEY = "UMENG_CHANNEL";

	/**
	 * Channel id reported by buildParamsWithDebugChannel whenever ApkIconUtils.isDebugBuild is
	 * true, in place of the manifest value.
	 */
	private static final int DEBUG_CHANNEL_ID = 20000000;

	public static ArrayList<NameValuePair> buildParams(Context context,String token) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		String version = ApkIconUtils.getVersionName(context);
		String Did = Settings.Secure.getString(context.getContentResolver(), "android_id");
		StringBuilder builder = new StringBuilder();
		// mi becomes two bars followed by the device id, e.g. ||abc123; a null id yields ||null.
		builder.append("|").append("");
		builder.append("|");
		builder.append(Did);
		String packageName = context.getPackageName();

		params.add(new NameValuePair("v", version));
		// Prefixing with an empty string turns the int into text, e.g. 0 when the meta-data is
		// missing.
		params.add(new NameValuePair("dit", "" + readChannelMeta(context, CHANNEL_META_KEY)));
		params.add(new NameValuePair("tk", token));
		params.add(new NameValuePair("u", "0"));
		params.add(new NameValuePair("mi", builder.toString()));
		params.add(new NameValuePair("pn", packageName));

		// The last three values are always sent empty.
		params.add(new NameValuePair("cc", ""));
		params.add(new NameValuePair("mcc", ""));
		params.add(new NameValuePair("l", ""));

		return params;
	}

	public static ArrayList<NameValuePair> buildParamsWithDebugChannel(Context context,String token) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		String version = ApkIconUtils.getVersionName(context);
		String Did = Settings.Secure.getString(context.getContentResolver(), "android_id");
		StringBuilder builder = new StringBuilder();
		builder.append("|").append("");
		builder.append("|");
		builder.append(Did);
		String packageName = context.getPackageName();

		params.add(new NameValuePair("v", version));

		params.add(new NameValuePair("dit", "" + getChannelId(context, CHANNEL_META_KEY)));

		params.add(new NameValuePair("tk", token));
		params.add(new NameValuePair("u", "0"));
		params.add(new NameValuePair("mi", builder.toString()));
		params.add(new NameValuePair("pn", packageName));
		params.add(new NameValuePair("cc", ""));
		params.add(new NameValuePair("mcc", ""));
		params.add(new NameValuePair("l", ""));
		return params;
	}





	public static int readChannelMeta(Context context, String key)
	{
		int channel = 0;
		// A null context or empty key skips the lookup and returns 0.
		if ((context != null) && (!TextUtils.isEmpty(key)))
		{
			String str = "0";
			try
			{
				PackageManager packageManager = context.getPackageManager();
				if (packageManager != null)
				{
					// 128 is PackageManager.GET_META_DATA; without it metaData would be null.
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
					if ((applicationInfo != null) && (applicationInfo.metaData != null)) {
						// A plain number in the manifest is stored as an integer, not a string.
						str = String.valueOf(applicationInfo.metaData.get(key));
					}
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			try
			{
				// A missing key gives "null", and parseInt throws NumberFormatException, so the
				// result stays 0.
				channel = Integer.parseInt(str);
			}
			catch (NumberFormatException e) {}
		}
		return channel;
	}

	public static int getChannelId(Context context, String key) {
		if (ApkIconUtils.isDebugBuild(context)) {
			return DEBUG_CHANNEL_ID;
		}
		return readChannelMeta(context, key);
	}

	public static ArrayList<NameValuePair> buildSessionParams
			(Context context,String token) {
		// Session and install requests use the manifest channel, while launch and update use the
		// debug-aware one.
		return buildParams(context, token);
	}

	public static ArrayList<NameValuePair> buildLaunchParams(Context context,String token) {
		return buildParamsWithDebugChannel(context, token);
	}

	public static ArrayList<NameValuePair> buildUpdateParams(Context context,String token) {
		return buildParamsWithDebugChannel(context, token);
	}

	public static ArrayList<NameValuePair> buildInstallParams (Context context,String token){
		return buildParams(context, token);
	}

	public static ArrayList<NameValuePair> buildParamsWithOutcome(Context context,String token,String o,String rv) {

		// o and r follow the nine base pairs, so the list holds eleven entries in fixed order.
		ArrayList<NameValuePair> params = buildParams(context, token);

		params.add(new NameValuePair("o", o));
		params.add(new NameValuePair("r", rv));

		return params;
	}
}
