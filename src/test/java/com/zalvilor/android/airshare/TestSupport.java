/*
 * Gives the Robolectric tests one shared setup and a few helpers that drive the app. startApp must
 * run first in each test: it clears the app's static singletons, seeds storage, contacts and
 * packages, creates the hotspot service and registers its binder. A screen later opened with start
 * then reaches, through bindService, the same instance that the static service field holds. Work
 * that the app hands to the system or to its own threads is moved along by hand: deliverStarts
 * forwards recorded startService intents, idle advances the main looper, and waitFor repeats idle
 * until a condition holds.
 */
package com.zalvilor.android.airshare;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalvilor.android.airshare.service.HotSpotScanner;
import com.zalvilor.android.airshare.service.HotSpotService;
import com.zalvilor.android.airshare.service.WifiRestorer;
import com.zalvilor.android.airshare.utils.HotspotNotifier;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import host.HostContacts;
import host.HostMediaStore;
import host.HostWifi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test does first, as the start command does: the host gets its stand-ins (backend,
 * Wi-Fi device, storage figures, media and contacts providers filled with sample content, two
 * installed apps), the runtime permissions are granted and the hotspot service is bound; and a
 * bounded wait for work on the app's own threads.
 */
final class TestSupport {

    /**
     * The order matters: the Wi-Fi host and the singletons are set before the notifier is attached
     * and the service is created, so none of them sees what an earlier test left behind.
     */
    static BackendServer startApp() throws Exception {
        // Frames come only when a test lets time pass, so the screens' endless animations
        // don't keep the main looper busy forever.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's own manifest requests, so the app's permission checks
        // succeed for all of them.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        HostWifi.install(app);
        // A new process: the app's singletons start again with this application, and what the
        // threads of an earlier test still send goes nowhere.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(HotSpotScanner.class, "instance",
                ReflectionHelpers.callConstructor(HotSpotScanner.class));
        // RestorerGroup is a nested class, so it is looked up by its binary name,
        // Outer$RestorerGroup, and its cached instance is cleared along with the outer one.
        ReflectionHelpers.setStaticField(Class.forName(WifiRestorer.class.getName() + "$RestorerGroup"), "instance", null);
        ReflectionHelpers.setStaticField(WifiRestorer.class, "instance", null);
        // Reset here so that a network id saved by an earlier test does not carry over.
        WifiRestorer.preWifiNetworkId = -1;
        ReflectionHelpers.setStaticField(HotspotNotifier.class, "INSTANCE", ReflectionHelpers.callConstructor(HotspotNotifier.class));
        // Attach only after the fresh notifier is in place; attaching earlier would reach the
        // instance that was just discarded.
        HotspotNotifier.getInstance().attach(SmartShare.getInstance());
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // StatFs counts in 4096-byte blocks, and the free and available counts both take the
        // usable space. A 64 GiB volume gives 68719476736 / 4096 = 16777216 blocks, which fits in
        // an int. The cast would only wrap above 8 TiB.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096),
                (int) (storage.getUsableSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
        fillPhone(app, storage);
        // The binder that this instance's onBind returns is registered for HotSpotService, so
        // every bindService in the test connects to this one object.
        service = newService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HotSpotService.class), service.onBind(null));
        // startDefault starts the server only once per JVM, so every test after the first gets the
        // same server and its accumulated feedback list.
        return BackendServer.startDefault();
    }

    /**
     * 86,400,000 ms. The long suffix keeps multiples such as 2 * DAY in long arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * The phone's content, made here: pictures from two days, music, a video, a document, an
     * archive and an e-book in its media store, two contacts, and two installed apps.
     */
    private static void fillPhone(Application app, File storage) throws IOException {
        HostMediaStore media = HostMediaStore.install();
        long now = System.currentTimeMillis();
        // Only this picture is dated two days back, so the pictures fall on two different days.
        media.addFile(sample(storage, "DCIM/beach.jpg", 3000), now - 2 * DAY, 0);
        media.addFile(sample(storage, "DCIM/party.jpg", 2000), now, 0);
        media.addFile(sample(storage, "Music/Zebra Song.mp3", 5000), now, 180000);
        media.addFile(sample(storage, "Music/Apple Tune.mp3", 4000), now, 200000);
        media.addFile(sample(storage, "Movies/clip.mp4", 9000), now, 65000);
        media.addFile(sample(storage, "Documents/report.docx", 1500), now, 0);
        media.addFile(sample(storage, "Download/photos.zip", 2500), now, 0);
        media.addFile(sample(storage, "Books/novel.pdf", 3500), now, 0);
        HostContacts contacts = HostContacts.install();
        contacts.addContact("Ann Lee", "555-0101");
        contacts.addContact("Bob Stone", "555-0102");
        for (String name : new String[] {"Notes", "Maps"}) {
            PackageInfo info = new PackageInfo();
            // For example, "Maps" gives package com.example.maps with a 2048-byte maps.apk in the
            // cache directory as its source.
            info.packageName = "com.example." + name.toLowerCase();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.sourceDir = sample(app.getCacheDir(), name.toLowerCase() + ".apk", 2048).getAbsolutePath();
            info.applicationInfo.nonLocalizedLabel = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Writes size pseudo-random bytes into dir/name, creating missing parent folders and
     * overwriting any existing file. The generator is seeded with size, so content is
     * reproducible, and files of equal size are byte-identical, as notes.apk and maps.apk (both
     * 2048) are.
     */
    static File sample(File dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new java.util.Random(size).nextBytes(data);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** The hotspot service that the app's screens bind. */
    static HotSpotService service;

    static HotSpotService newService() {
        return Robolectric.buildService(HotSpotService.class).create().get();
    }

    /**
     * The hotspot service of another phone running the app, with a Wi-Fi device of its own.
     */
    static HotSpotService otherPhone() {
        // Built by hand rather than through Robolectric. Its base context is attached by
        // reflection because attachBaseContext is protected, and it must be attached before
        // onCreate, as the system would do. It is not registered for binding, so the app's screens
        // never reach it.
        HotSpotService other = new HotSpotService();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, other, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, HostWifi.otherPhone(RuntimeEnvironment.getApplication())));
        other.onCreate();
        return other;
    }

    /**
     * Hands the requests that the app started with startService to the given service, as the
     * system would on the main thread (Robolectric only records them).
     */
    static void deliverStarts(HotSpotService target) {
        Intent start;
        // Each call removes the intent it returns, so the loop drains the queue. Starts recorded
        // while delivering are also handed over. Flags and startId are always 0.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            target.onStartCommand(start, 0, 0);
        }
    }

    /**
     * Runs what is due on the main looper and lets a few frames pass.
     */
    static void idle() {
        // Advances the main looper's clock by 50 ms and runs the tasks due by then. With the
        // choreographer paused, this is also the only way frames get drawn.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets the work that the click posts run before the test looks.
        idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible. idle then runs what those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 30000);
    }

    /**
     * The condition is checked before any waiting, so one that already holds returns at once. Each
     * round idles the main looper for work posted by background threads, then sleeps 20 ms of real
     * time so those threads can progress. fail throws and ends the loop once millis have passed:
     * with the 30000 default, that is at most about 1500 rounds.
     */
    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * No instances; everything here is static.
     */
    private TestSupport() {
    }
}
