/*
 * Drives the app through its first-run screens under Robolectric and prints each screen's visible
 * view tree to standard output, so a person can read what the user would see. launch takes one of
 * two paths, chosen by the activity system property. Both paths go through start, which turns an
 * intent's component class name into an Activity subclass and hands it to TestSupport.start.
 * runFor keeps the main looper and the hotspot service turning for a wall-clock span, and print
 * recurses over the visible views. TestSupport.startApp is called before anything reads the
 * application.
 */
package com.zalvilor.android.airshare;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvilor.android.hishare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, as the README says: mvn -q test -Dtest=LaunchApp
 * [-Dactivity=Name]. It prepares the host as TestSupport.startApp does (backend stand-in, runtime
 * permissions granted as a user would, the hotspot service bound), then resolves the launcher through the package manager and walks the first-run path
 * (consent, intro pages) to the home screen, printing each screen's view tree with its texts.
 * With -Dactivity it starts that activity instead and lets it run for a few seconds first.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestSupport.startApp();
        Application app = RuntimeEnvironment.getApplication();

        // The property defaults to empty, so the launcher path runs unless it is set.
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            // A bare simple name such as "AboutActivity" is taken to be in the activity package; a
            // name containing a dot is used as a full class name.
            if (!name.contains(".")) {
                name = "com.zalvilor.android.airshare.activity." + name;
            }
            Activity activity = start(new Intent().setClassName(app, name));
            // Gives the started activity three seconds of looper turns and service deliveries
            // before its tree is printed, so work it posts while starting is visible.
            runFor(3000);
            print(activity);
            return;
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first match is taken as the launcher; an empty result makes get(0) throw
        // IndexOutOfBoundsException and ends the run.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        Activity guide = start(launcher.setClassName(app, found.get(0).activityInfo.name));
        print(guide);
        // Consent: the box opens the policy page, whose Agree ticks it; then Start.
        TestSupport.click(guide, R.id.check_box_agree);
        TestSupport.click(guide, R.id.agree);
        TestSupport.click(guide, R.id.start_button);
        print(guide);
        // The intro pages, then into the app.
        TestSupport.click(guide, R.id.next);
        TestSupport.click(guide, R.id.next);
        // The last intro page shows either openpage or skip, and the click goes to whichever one
        // is visible at this point.
        TestSupport.click(guide, guide.findViewById(R.id.openpage).getVisibility() == View.VISIBLE ? R.id.openpage : R.id.skip);
        // Robolectric records started intents instead of launching them, so the recorded one is
        // read here and started by hand.
        Intent next = shadowOf(guide).getNextStartedActivity();
        print(start(next));
    }

    /**
     * Lets the app run: the main looper turns and the requests it makes to the hotspot service
     * reach it.
     */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass delivers queued service starts, drains the looper, then sleeps 50 ms, so 3000
        // ms gives roughly sixty passes.
        while (System.currentTimeMillis() < end) {
            TestSupport.deliverStarts(TestSupport.service);
            TestSupport.idle();
            Thread.sleep(50);
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // A name with no class throws ClassNotFoundException, and a class that is not an Activity
        // makes asSubclass throw ClassCastException.
        return TestSupport.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Ids of zero or below, such as View.NO_ID (-1), print no id part.
        String id = view.getId() > 0 ? " #" + idName(view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for an
            // id with no resource entry; the raw number is printed instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
