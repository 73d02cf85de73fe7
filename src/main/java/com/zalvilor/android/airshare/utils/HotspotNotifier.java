/*
 * Shows an ongoing notification when the app's last started activity stops while a hotspot or
 * guide state is active, and cancels it when any activity starts again. A single eagerly created
 * instance is attached to the application, which registers lifecycle callbacks. The callbacks keep
 * a count of started activities. Other components feed it the hotspot status, the guide flag and
 * the title, which decide the notification's wording.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.service.HotSpotService;
import com.zalvilor.android.hishare.R;

public final class HotspotNotifier {
    /**
     * The same id is used to post and to cancel, so at most one such notification is shown at a
     * time.
     */
    private static final int NOTIFICATION_ID = 1;
    private static HotspotNotifier INSTANCE;

    static {
        INSTANCE = null;
        INSTANCE = new HotspotNotifier();
    }

    private Application application;
    private String title;
    private String text;
    /**
     * Incremented on each activity start and decremented on each stop; reaching 0 means no
     * activity of the app is started.
     */
    private int startedActivityCount;
    private boolean notificationShown;
    /**
     * Starts as FAILED, so no hotspot notification is shown until a CREATED or SUCCESS status is
     * set.
     */
    private HotSpotService.ApStatus apStatus = HotSpotService.ApStatus.FAILED;
    private boolean showGuide = false;

    private HotspotNotifier() {
    }

    public static HotspotNotifier getInstance() {
        return INSTANCE;
    }

    public void setApStatus(HotSpotService.ApStatus apStatus) {
        this.apStatus = apStatus;

    }

    public void setShowGuide(boolean showGuide) {
        this.showGuide = showGuide;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Lifecycle callbacks are registered only for a non-null application; without them the count
     * never changes and nothing is ever shown.
     */
    public void attach(SmartShare sApplication) {
        this.application = sApplication;
        if (this.application != null) {
            application.registerActivityLifecycleCallbacks(new ActivityCountCallbacks());
        }
    }

    private void showNotification(Activity activity) {
        NotificationManager mNM = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification reopens the class of the activity that stopped last.
        Intent intent = new Intent(this.application.getApplicationContext(), activity.getClass());
        PendingIntent contentIntent = PendingIntent.getActivity(this.application.getApplicationContext(), 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.application.getApplicationContext());
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_splash_icon)
                .setLargeIcon(BitmapFactory.decodeResource(application.getResources(), R.drawable.ic_splash_icon));
        Notification notification = builder.build();
        // Assigning the flag replaces any flags the builder set, leaving only the ongoing flag.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        mNM.notify(NOTIFICATION_ID, notification);
        notificationShown = true;
    }

    /**
     * Chooses the text and returns whether to notify. The guide state wins and keeps the title
     * from setTitle. Otherwise only a CREATED or SUCCESS hotspot is shown, with a receive title
     * and text.
     */
    private boolean updateNotificationText() {
        boolean shouldNotify = true;
        if (showGuide) {
            this.text = application.getString(R.string.guide_first_desc);
        } else if (apStatus != HotSpotService.ApStatus.CREATED && apStatus != HotSpotService.ApStatus.SUCCESS) {
            shouldNotify = false;
        } else {
            this.title = application.getString(R.string.look_receiver_title);
            this.text = application.getString(R.string.hotspot_ready_receive);
        }

        return shouldNotify;
    }

    public void release() {

    }

    class ActivityCountCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++startedActivityCount;
            // Back in the app: the ongoing notification is no longer needed.
            if (notificationShown) {
                ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                notificationShown = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            --startedActivityCount;
            // The app left the screen while sharing: an ongoing notification leads back to it.
            if (startedActivityCount == 0 && updateNotificationText()) {
                showNotification(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
