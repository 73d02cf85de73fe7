/*
 * Routes app analytics events to Firebase Analytics and writes error and transport lines to a
 * java.util.logging logger named SmartShare. Every Firebase-bound method funnels into
 * logFirebaseEvent, logKeyValueEvent or logSingleParam, which build a Bundle and hand it to the
 * FirebaseAnalytics instance chosen in the constructor. When DebugLog reports verbose logging on,
 * that instance stays null, so events are dropped and the logger gains a file handler shared by
 * all instances; otherwise Firebase is used. Text lines reach the logger only when DebugLog
 * reports debug logging enabled.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsLogger {

    /**
     * Static and looked up by name, so every instance writes to the same logger and through the
     * same handlers.
     */
    public static final Logger logger = Logger.getLogger("SmartShare");

    private Context context;
    private FirebaseAnalytics analytics;
    /**
     * Static so the file handler is opened at most once per process, however many instances are
     * built; it stays null if the FileHandler cannot be opened, so a later constructor tries
     * again.
     */
    private static FileHandler fileHandler = null;

    public AnalyticsLogger(Context context) {
        // The application context is kept rather than the caller's, so holding this object does
        // not keep an activity alive.
        this.context = context.getApplicationContext();
        if (DebugLog.isEnabled(DebugLog.LEVEL_VERBOSE)) {
            if (fileHandler == null) {
                try {
                    fileHandler = new FileHandler("/mnt/sdcard/sm.txt");
                    fileHandler.setFormatter(new SimpleFormatter());
                    logger.addHandler(fileHandler);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With analytics null, every Firebase send below is skipped, so these builds record
            // nothing remotely.
            analytics = null;
        } else {
            analytics = FirebaseAnalytics.getInstance(this.context);
        }
    }

    public void logEventWithParams(String name, HashMap<String, String> params) {
    }

    public void start() {
    }

    public void stop() {
    }

    public String getAndroidId() {
        // Reads the per-device Settings.Secure.ANDROID_ID string, which logUserEvent uses as the
        // user identifier.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void logUserEvent(String userName) {
        String androidId = getAndroidId();
        // The user name goes in as item id and the device id as item name of a SELECT_CONTENT
        // event.
        logSelectContent(userName, androidId);
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", androidId);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void logError(Exception e, String ClsName, String methodName, String tip) {
        String timeStr = new Date().toString();
        if (DebugLog.isEnabled(DebugLog.LEVEL_DEBUG)) {
            // Example line: ERR:<tab><date><tab>ClsName:Sender<tab>Fun:send<tab>Tip:timeout,
            // logged at WARNING with the exception's stack attached.
            String content = String.format("ERR:\t%1$s\tClsName:%2$s\tFun:%3$s\tTip:%4$s", timeStr, ClsName, methodName, tip);
            logger.log(Level.WARNING, content, e);
        }
    }

    public void logErrorDetail(String ClsName, String methodName, String tip, String detail) {
        String timeStr = new Date().toString();
        if (DebugLog.isEnabled(DebugLog.LEVEL_DEBUG)) {
            String content = String.format("ERR:\t%1$s\tClsName:%2$s\tFun:%3$s\tTip:%4$s\tTip2:%5$s", timeStr, ClsName, methodName, tip, detail);
            // Logged at SEVERE without a throwable; the extra detail goes in the Tip2 field.
            logger.log(Level.SEVERE, content);
        }
    }

    public void logTransportEvent(String itemId, String msg) {
        // The Firebase SHARE event is sent first and regardless of the debug flag; only the local
        // text line depends on it.
        logFirebaseEvent(null, null, itemId, msg, null, null, null, null, FirebaseAnalytics.Event.SHARE);
        if (DebugLog.isEnabled(DebugLog.LEVEL_DEBUG)) {
            String timeStr = new Date().toString();
            String content = String.format("commonTransportEvent:\t%1$s\tItemId:%2$s\tMsg:%3$s", timeStr, itemId, msg);
            logger.log(Level.INFO, content);
        }
    }

    public void logTransportSuccess(String MD5, String sender, String receiver, String type) {
        // The four values are packed into one JSON string, so a single SHARE event carries MD5,
        // SENDER, RECEIVER and TYPE as its item name under the fixed item id TR_FILE.
        JSONObject object = new JSONObject();
        try {
            object.put("MD5", MD5);
            object.put("SENDER", sender);
            object.put("RECEIVER", receiver);
            object.put("TYPE", type);
            logFirebaseEvent(null, null, "TR_FILE", object.toString(), null, null, null, null, FirebaseAnalytics.Event.SHARE);
            if (DebugLog.isEnabled(DebugLog.LEVEL_DEBUG)) {
                String timeStr = new Date().toString();
                String content = String.format("commonTransportSuccess:\t%1$s\tItemId:%2$s\tMsg:%3$s", timeStr, "TR_FILE", object.toString());
                logger.log(Level.INFO, content);
            }
        } catch (JSONException e) {
            // If a put fails, neither the event nor the text line is written.
            e.printStackTrace();
        }
    }

    public void logSelectContent(String itemId, String itemName) {
        logFirebaseEvent(null, null, itemId, itemName, null, null, null, null, FirebaseAnalytics.Event.SELECT_CONTENT);
    }

    public void logSelectContentWithType(String type, String itemId, String itemName) {
        // Unlike logSelectContent, the type is carried in the bundle as group_id.
        logFirebaseEvent(null, type, itemId, itemName, null, null, null, null, FirebaseAnalytics.Event.SELECT_CONTENT);
    }

    public void logShare(String itemId, String itemName) {
        logFirebaseEvent(null, null, itemId, itemName, null, null, null, null, FirebaseAnalytics.Event.SHARE);
    }

    public void logShareItem(String type, String itemId, String itemName) {
        logFirebaseEvent(null, null, itemId, itemName, null, null, null, null, FirebaseAnalytics.Event.SHARE);
    }

    public void logShareSimple(String itemId, String itemName) {
        logFirebaseEvent(null, null, itemId, itemName, null, null, null, null, FirebaseAnalytics.Event.SHARE);
    }

    public void logShareWithName(String type, String itemId, String itemName) {
        logFirebaseEvent(null, null, itemId, itemName, null, null, null, null, FirebaseAnalytics.Event.SHARE);
    }

    public void logShareDetailed(String type, String itemId, String itemName, String startDate, String endDate) {
        // Start and end dates pass through as the given strings; an empty one is left out of the
        // bundle.
        logFirebaseEvent(null, null, itemId, itemName, startDate, endDate, null, null, FirebaseAnalytics.Event.SHARE);
    }

    public void logCustomEvent(String itemId, String itemName, String eventType) {
        // The caller names the event; an empty eventType means nothing is sent and an error line
        // is logged instead.
        logFirebaseEvent(null, null, itemId, itemName, null, null, null, null, eventType);
    }

    public void logTypedEvent(String contentType, String itemId, String itemName, String eventType) {
        logFirebaseEvent(null, contentType, itemId, itemName, null, null, null, null, eventType);
    }

    /**
     * Positional mapping: result to CONTENT_TYPE, type to "group_id", item to ITEM_ID, bill to
     * ITEM_NAME, startDate and endDate to START_DATE and END_DATE, categoryId to ITEM_CATEGORY, sceneId
     * to "level". Null or empty values are left out of the bundle.
     */
    public void logFirebaseEvent(String result, String type, String item, String bill, String startDate, String endDate, String categoryId, String sceneId, String eventType) {
        // Each parameter is added only if non-empty, so a call with every value null still sends
        // the event with an empty bundle.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(item))
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
        if (!TextUtils.isEmpty(bill))
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, bill);
        if (!TextUtils.isEmpty(result))
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, result);
        if (!TextUtils.isEmpty(startDate))
            bundle.putString(FirebaseAnalytics.Param.START_DATE, startDate);
        if (!TextUtils.isEmpty(endDate))
            bundle.putString(FirebaseAnalytics.Param.END_DATE, endDate);
        if (!TextUtils.isEmpty(type))
            bundle.putString("group_id", type);
        if (!TextUtils.isEmpty(categoryId))
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, categoryId);
        if (!TextUtils.isEmpty(sceneId))
            bundle.putString("level", sceneId);
        // Both an empty event type and a null analytics instance take the else branch, so this one
        // error message covers either cause.
        if (!TextUtils.isEmpty(eventType) && analytics != null)
            analytics.logEvent(eventType, bundle);
        else
            Log.e("fire_base_event_type", "this event type is null");
    }

    public void logKeyValueEvent(String[] key, String[] value, String eventType) {
        // The checks run in this order and throw before anything is sent; e.g. keys {a,b} with
        // values {1} fail the length check with a RuntimeException.
        if (key == null || value == null)
            throw new NullPointerException("key or value is null");
        if (TextUtils.isEmpty(eventType))
            throw new NullPointerException("eventType is null");
        if (key.length != value.length)
            throw new RuntimeException("The quantity of key is not consistent with the quantity of value.");
        Bundle bundle = new Bundle();
        // Pairs are matched by index; a repeated key keeps the later value, since Bundle.putString
        // replaces.
        for (int i = 0; i < key.length; i++) {
            bundle.putString(key[i], value[i]);
        }
        // With analytics null the validated bundle is dropped silently, unlike logFirebaseEvent,
        // which logs an error line.
        if (analytics != null)
            analytics.logEvent(eventType, bundle);
    }

    public void logSingleParam(String key, String value, String eventType) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        // Sends a one-entry bundle; nothing happens when analytics is null.
        if (analytics != null)
            analytics.logEvent(eventType, bundle);
    }
}
