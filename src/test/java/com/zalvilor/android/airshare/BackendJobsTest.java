/*
 * Runs the app under Robolectric against the BackendServer that TestSupport.startApp returns, and
 * checks what the app does with its replies. Each test starts with the server's default update
 * file; the update tests swap in a temp JSON file naming a newer version before opening the home
 * screen. startHomeAfterGuide polls up to three seconds for a showing dialog, so a missing prompt
 * shows up as null or a hidden dialog rather than an error. Feedback is checked against the
 * server's own list of received messages.
 */
package com.zalvilor.android.airshare;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvilor.android.airshare.activity.FeedbackActivity;
import com.zalvilor.android.airshare.activity.MainActivity;
import com.zalvilor.android.hishare.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import backend.BackendServer;

import static com.zalvilor.android.airshare.TestSupport.click;
import static com.zalvilor.android.airshare.TestSupport.start;
import static com.zalvilor.android.airshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that talk to the backend (its stand-in): the token at start, the update check and
 * feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startApp();
        // Set in every setUp, so a temp file swapped in by one test never carries into the next.
        backend.updateFile = new File(BackendServer.UPDATE_FILE);
    }

    @Test
    public void homeFetchesATokenAtStart() throws Exception {
        start(MainActivity.class, new Intent());
        // The token is set some time after start, so the test polls instead of checking right
        // away.
        waitFor(() -> SmartShare.getInstance().getAccessToken() != null);
        // Accepts only 36 characters of lowercase hex digits and dashes, the length and alphabet
        // of a textual UUID.
        assertTrue(SmartShare.getInstance().getAccessToken().matches("[0-9a-f-]{36}"));
    }

    private Dialog startHomeAfterGuide() throws Exception {
        start(MainActivity.class, new Intent().putExtra("ShowUpdateDialog", true));
        long end = System.currentTimeMillis() + 3000;
        // Idles and sleeps 20 ms per round until the latest dialog is showing or 3 s pass. The
        // loop ends quietly on timeout.
        while (System.currentTimeMillis() < end && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        // May be null, or an earlier dialog no longer showing; each caller decides what that
        // means.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void noUpdatePromptWhenTheServerNamesThisVersion() throws Exception {
        Dialog dialog = startHomeAfterGuide();
        // Passes when no dialog was showing by the end of the wait.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    private static final String NEWER_APK_URL = "http://127.0.0.1:18080/hishare.apk";

    private Dialog startHomeWithANewerVersion() throws Exception {
        File newer = File.createTempFile("update", ".json");
        FileWriter out = new FileWriter(newer);
        // The reply carries the APK URL that the download check later compares against. The
        // checksum fields are empty.
        out.write("{\"status\":1,\"packagename\":\"com.zalvilor.android.hishare\",\"version\":\"1.0.23\","
                + "\"url\":\"" + NEWER_APK_URL + "\",\"desc\":\"new\",\"md5\":\"\",\"sha1\":\"\","
                + "\"crc32\":\"\",\"time\":1}");
        out.close();
        // The home screen's update check, started below, is answered from this file instead of the
        // default one.
        backend.updateFile = newer;
        return startHomeAfterGuide();
    }

    @Test
    public void updatePromptWhenTheServerNamesANewerVersion() throws Exception {
        Dialog dialog = startHomeWithANewerVersion();
        assertTrue(dialog.isShowing());
        // The prompt's message sits in a view with the id delete_file_content_tv, so the text is
        // read from there.
        assertEquals(dialog.getContext().getString(R.string.update_available),
                ((TextView) dialog.findViewById(R.id.delete_file_content_tv)).getText().toString());
    }

    @Test
    public void updateTapOpensInstallSettingsUntilInstallsAreAllowedThenDownloads() throws Exception {
        Dialog dialog = startHomeWithANewerVersion();
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Clears the activities started so far, so the next one read is the one the tap starts.
        shadowOf(app).clearNextStartedActivities();

        // First tap, with installs from unknown sources disallowed: the app must open that
        // permission's settings screen and queue no download.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        dialog.findViewById(R.id.delete_file_make_sure_tv).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, downloads.getRequestCount());

        // Second tap on the same dialog, once installs are allowed: no activity starts and exactly
        // one download is queued, for the URL from the update reply.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.findViewById(R.id.delete_file_make_sure_tv).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(NEWER_APK_URL), shadowOf(downloads.getRequest(0)).getUri());
    }

    @Test
    public void feedbackIsSentAndEmptyFeedbackIsRefused() throws Exception {
        // Counted before sending, so entries left by earlier tests don't affect the checks.
        int before = backend.feedback.size();
        FeedbackActivity activity = start(FeedbackActivity.class, new Intent());
        // An empty message must be refused with the hint toast and add nothing to the server's
        // list.
        click(activity, R.id.activity_make_sure);
        assertEquals(activity.getString(R.string.feedback_activity_send_hint_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(before, backend.feedback.size());

        ((EditText) activity.findViewById(R.id.feedback_msg_et)).setText("Works well");
        click(activity, R.id.activity_make_sure);
        // Waits until the activity is finishing. Then the success toast must show, and the
        // server's newest entry must be the text sent.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Works well", backend.feedback.get(backend.feedback.size() - 1));
    }
}
