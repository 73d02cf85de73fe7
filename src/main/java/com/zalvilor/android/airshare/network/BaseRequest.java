/*
 * Base for outgoing requests that keeps one ordered list of name/value parameters. The constructor
 * seeds it with five shared entries (v, dit, tk, u, mi), and subclasses add or drop entries
 * through the protected helpers and read the list back with getParams. The lifecycle methods are
 * empty hooks to override, shouldRetry defaults to true, and the network check is handed to
 * NetworkUtils.
 */
package com.zalvilor.android.airshare.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.zalvilor.android.airshare.utils.CryptoUtils;
import com.zalvilor.android.airshare.utils.NetworkUtils;
import com.zalvilor.android.airshare.utils.PrefsUtils;
import com.zalvilor.android.airshare.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 后台请求的基类
 */
public abstract class BaseRequest {

    /**
     * log 标志位
     */
    private static final String tag = BaseRequest.class.getSimpleName();

    /**
     * 请求上下文
     */
    protected Context context = null;

    /**
     * 子类使用，作为请求参数
     */
    private List<NameValuePair> params;

    /**
     * The field has no initializer, so the null check here always creates the list. It is then
     * filled in a fixed order: v, dit, tk (the stored token, or empty if none is saved), u and mi.
     */
    public BaseRequest(Context context) {
        this.context = context;
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }
        params.add(new NameValuePair("v", ScreenUtils.getVersion(context)));
        params.add(new NameValuePair("dit", "0"));
        params.add(new NameValuePair("tk", (String) PrefsUtils.getValue("token", "")));
        params.add(new NameValuePair("u", "0"));
        // Only the first element of the device id array is encrypted; if encryption returns null,
        // mi is still added, with an empty value.
        byte[] encrypt = CryptoUtils.encrypt(ScreenUtils.getDeviceIds(context)[0].getBytes());

        String encryptString = "";
        if (encrypt != null) {
            // Base64.DEFAULT wraps its output with line breaks, so the mi value can contain
            // newlines.
            encryptString = Base64.encodeToString(encrypt, Base64.DEFAULT);
        }
        params.add(new NameValuePair("mi", encryptString));
    }

    /**
     * Appends the same five entries as the constructor without checking what the list already
     * holds, so calling it on a constructed request adds a second set with the same names.
     */
    protected void addDefaultParams() {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }
        params.add(new NameValuePair("v", ScreenUtils.getVersion(context)));
        params.add(new NameValuePair("dit", "0"));
        params.add(new NameValuePair("tk", (String) PrefsUtils.getValue("token", "")));
        params.add(new NameValuePair("u", "0"));
        byte[] encrypt = CryptoUtils.encrypt(ScreenUtils.getDeviceIds(context)[0].getBytes());

        String encryptString = "";
        if (encrypt != null) {
            encryptString = Base64.encodeToString(encrypt, Base64.DEFAULT);
        }
        params.add(new NameValuePair("mi", encryptString));
    }

    /**
     * 请求准备。
     */
    public void onPrepare() {

    }

    /**
     * 请求开始前。
     */
    public void onStart() {

    }

    /**
     * 请求结束后。
     */
    public void onFinish() {

    }

    /**
     * 请求释放。
     */
    public void onRelease() {

    }

    /**
     * 请求销毁。
     */
    public void onDestroy() {

    }

    /**
     * 添加请求参数，名称为空时忽略。
     */
    protected void addParam(String name, String value) {
        if (this.params == null) {
            this.params = new ArrayList<NameValuePair>();
        }
        // A null or empty name is skipped; a null value is stored as given.
        if (!TextUtils.isEmpty(name)) {
            this.params.add(new NameValuePair(name, value));
        }
    }

    /**
     * 添加多个请求参数。
     */
    protected void addParams(Map<String, String> param) {
        for (Map.Entry<String, String> e : param.entrySet()) {
            this.addParam(e.getKey(), e.getValue());
        }
    }

    protected void removeParam(String name) {
        // Only the first pair with a matching name is removed, and the break ends the for-each
        // loop at once so the iterator never advances over the changed list.
        for (NameValuePair n : params) {
            if (TextUtils.equals(n.getName(), name)) {
                params.remove(n);
                break;
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter this request's
     * parameters.
     */
    protected List<NameValuePair> getParams() {
        return this.params;
    }

    /**
     * 是否重试请求
     *
     * @return 是否继续请求
     */
    public boolean shouldRetry() {
        // Subclasses override this to stop retries.
        return true;
    }

    public boolean isNetworkReady() {
        return NetworkUtils.isNetworkConnected();
    }

}
