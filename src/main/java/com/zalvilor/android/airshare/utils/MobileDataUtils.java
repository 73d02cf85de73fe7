/*
 * Reads and sets the mobile data switch by calling getMobileDataEnabled and setMobileDataEnabled
 * on ConnectivityManager, looked up by name through reflection. toggleMobileData reads the state
 * with invokeGetter and calls invokeSetter only when a change is needed; isMobileDataEnabled does
 * its own lookup. Reflection failures are caught and turned into false results.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;

public class MobileDataUtils {
    public static boolean toggleMobileData(Context context, boolean enabled) {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A failed lookup reads as false, so enabling then attempts the setter, while disabling
        // returns true without calling it.
        boolean bMobileDataEnable = invokeGetter("getMobileDataEnabled", conman);
        // the hidden setter is only called when the state has to change
        boolean bSuccess = true;
        if (bMobileDataEnable == !enabled)
            bSuccess = invokeSetter("setMobileDataEnabled", enabled, conman);
        return bSuccess;
    }

    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class conmanClass = conman.getClass();
        Object iConnectivityManager = null;
        try {
            Method iConnectivityManagerField = conmanClass.getMethod("getMobileDataEnabled");
            iConnectivityManager = iConnectivityManagerField.invoke(conman);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A failed lookup leaves null; unboxing it throws, and the catch turns that into
            // false.
            return (Boolean) iConnectivityManager;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean invokeSetter(String methodname, boolean enabled, ConnectivityManager conman) {
        boolean Result = true;
        Class conmanClass = conman.getClass();
        try {

            Class[] parametersType = {boolean.class};
            Method iConnectivityManagerMethod = conmanClass.getMethod(methodname, parametersType);
            // Any failure, whether a missing method or the call itself throwing, returns false
            // without logging.
            iConnectivityManagerMethod.invoke(conman, enabled);
        } catch (Exception e) {
            Result = false;
        }
        return Result;
    }

    private static boolean invokeGetter(String methodname, ConnectivityManager conman) {
        boolean Result = false;
        Class conmanClass = conman.getClass();
        Object iConnectivityManager = null;
        try {

            Method iConnectivityManagerMethod = conmanClass.getMethod(methodname);
            iConnectivityManager = iConnectivityManagerMethod.invoke(conman);
            // The invoked result is cast to Boolean; on failure the default false is returned.
            Result = (Boolean) iConnectivityManager;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result;
    }
}
