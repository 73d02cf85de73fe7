/*
 * Reads and writes user settings through PrefsUtils under fixed keys: a display name, an avatar
 * position and several first-run flags. The getters return a default when no value is stored. For
 * the name, that default comes from the device's accounts or its model.
 */
package com.zalvilor.android.airshare.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.zalvilor.android.airshare.SmartShare;

public class UserPrefs {
    /**
     * An empty name is stored as the device model alone, without the digit suffix getUserName adds
     * to its default.
     */
    public void setUserName(String userName) {
        final String defaultName = Build.MODEL;
        if (TextUtils.isEmpty(userName)) {
            userName = defaultName;
        }

        PrefsUtils.putValue("user_name", userName);
    }

    public String getUserName() {
        String accountName = getAccountName();
        // Java's % keeps the sign of the hash, so the suffix ranges from -9 to 9. A fingerprint
        // hash ending in -3 turns a model name M into "M-3". A stored "user_name" always takes
        // precedence over this default.
        String defaultName = TextUtils.isEmpty(accountName) ?
                Build.MODEL + Build.FINGERPRINT.hashCode() % 10 : accountName;

        return (String) PrefsUtils.getValue("user_name", defaultName);
    }

    public boolean isFirst() {
        // The unboxing casts assume the stored values have the types written by the matching
        // setters.
        return (boolean) PrefsUtils.getValue("is_first", true);
    }

    public void setFirst(boolean flag) {
        PrefsUtils.putValue("is_first", flag);
    }

    public void setUserHeadPosition(int headPosition) {
        PrefsUtils.putValue("user_head_position", headPosition);
    }

    public void setFirstScanHotspotTip(boolean flag) {
        PrefsUtils.putValue("is_first_scanhotspot_tip", flag);
    }

    public boolean isFirstScanHotspotTip() {
        return (boolean) PrefsUtils.getValue("is_first_scanhotspot_tip", true);
    }

    public int getUserHeadPosition() {
        return (int) PrefsUtils.getValue("user_head_position", 0);
    }

    /**
     * Returns the part before '@' of the first account name that matches the email pattern, or
     * null if none does. Accounts of type "com.google" are searched first, and all accounts only
     * when there are none of that type.
     */
    private String getAccountName() {
        String accountName = null;
        SmartShare application = SmartShare.getInstance();
        AccountManager accountManager = AccountManager.get(application.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length == 0) {
            accounts = accountManager.getAccounts();
        }

        for (Account account : accounts) {
            String possibleEmail = account.name;
            if (Patterns.EMAIL_ADDRESS.matcher(possibleEmail).matches()) {
                accountName = possibleEmail.split("@")[0];
                break;
            }
        }

        return accountName;
    }

    public boolean isFirstInstallGdpr() {
        return (boolean) PrefsUtils.getValue("is_first_install_gdpr", true);
    }

    public void setFirstInstallGdpr(boolean flag) {
        PrefsUtils.putValue("is_first_install_gdpr", flag);
    }

    public boolean isFirstInstall() {
        return (boolean) PrefsUtils.getValue("is_first_install", true);
    }

    public void setFirstInstall(boolean flag) {
        PrefsUtils.putValue("is_first_install", flag);
    }
}
