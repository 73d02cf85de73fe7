/*
 * Walks through the screens a user meets, with each test starting the activity it needs after
 * TestSupport.startApp and driving it by clicks on real views. Results are read from what
 * Robolectric records instead of from the screens that follow: the latest toast, the latest
 * dialog, and the next started activity or service, each taken off the shadow's queue when read.
 * Saved user state is read back through new UserPrefs instances, and the selection to send through
 * the SmartShare singleton. Some tests call listeners, adapters and touch dispatch directly to
 * reach cases a plain click cannot make, such as a drawer drag that snaps back or a touch that
 * ends in a cancel.
 */
package com.zalvilor.android.airshare;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvilor.android.airshare.activity.AboutActivity;
import com.zalvilor.android.airshare.activity.FeedbackActivity;
import com.zalvilor.android.airshare.activity.GuideActivity;
import com.zalvilor.android.airshare.activity.MainActivity;
import com.zalvilor.android.airshare.activity.ReceivedHistoryActivity;
import com.zalvilor.android.airshare.activity.ScanHotPotActivity;
import com.zalvilor.android.airshare.activity.SettingsActivity;
import com.zalvilor.android.airshare.activity.ShareAppActivity;
import com.zalvilor.android.airshare.activity.SmartShareMainActivity;
import com.zalvilor.android.airshare.activity.UserInfoSettingActivity;
import com.zalvilor.android.airshare.activity.WebViewActivity;
import com.zalvilor.android.airshare.bean.AppInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.service.FileTransportInfo;
import com.zalvilor.android.airshare.utils.UserPrefs;
import com.zalvilor.android.hishare.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zalvilor.android.airshare.TestSupport.click;
import static com.zalvilor.android.airshare.TestSupport.start;
import static com.zalvilor.android.airshare.TestSupport.text;
import static com.zalvilor.android.airshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens a user goes through: first start, home, user info, picking, share, rate, about and
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startApp();
    }

    @Test
    public void firstStartAsksConsentShowsIntroThenHomeWithGuideMask() {
        GuideActivity guide = start(GuideActivity.class, new Intent());
        click(guide, R.id.start_button);
        // Pressing start with the consent box unticked only shows the hint toast and goes no
        // further.
        assertEquals(guide.getString(R.string.main_gdpr_check_hint), ShadowToast.getTextOfLatestToast());

        click(guide, R.id.check_box_agree);
        // The policy page's agree ticks the box, and start then leads into the three intro pages.
        click(guide, R.id.agree);
        click(guide, R.id.start_button);
        assertEquals(3, ((android.support.v4.view.ViewPager) guide.findViewById(R.id.viewpage)).getAdapter().getCount());
        click(guide, R.id.skip);

        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The home screen is started with is_first set, and the first-install consent flag in
        // UserPrefs has been cleared by now.
        assertTrue(next.getBooleanExtra("is_first", false));
        assertTrue(!new UserPrefs().isFirstInstallGdpr());

        MainActivity main = start(MainActivity.class, next);
        android.view.View shareHint = main.getWindow().getDecorView().findViewById(R.id.mask_share);
        assertNotNull(shareHint);
        // Clicking the share mask brings up the history mask; clicking that one removes it, so the
        // last lookup returns null.
        shareHint.performClick();
        android.view.View historyHint = main.getWindow().getDecorView().findViewById(R.id.mask_history);
        assertNotNull(historyHint);
        historyHint.performClick();
        assertEquals(null, main.getWindow().getDecorView().findViewById(R.id.mask_history));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = start(MainActivity.class, new Intent());
        ListView menu = (ListView) main.findViewById(R.id.leftMenu);
        // The drawer has five items, and screens lists, in order, the activity each item opens;
        // null marks the item that shows a dialog.
        assertEquals(5, menu.getAdapter().getCount());
        Class<?>[] screens = {ReceivedHistoryActivity.class, ShareAppActivity.class, null, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            if (screens[i] == null) {
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                // The dialog is dismissed so it does not stay over the screen while the later
                // items are clicked.
                ShadowDialog.getLatestDialog().dismiss();
            } else {
                assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // A drag that snaps back closed settles with no closed event; back then still leaves.
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        // mListener is the drawer's private listener field, read by reflection so a drag can be
        // simulated; the field name has to match the support library's.
        android.support.v4.widget.DrawerLayout.DrawerListener listener = ReflectionHelpers.getField(drawer, "mListener");
        listener.onDrawerSlide(drawer.getChildAt(1), 0.3f);
        // A slide to 0.3 followed by idle with no onDrawerClosed is the snap-back case, and the
        // back key after it must still finish the activity.
        listener.onDrawerStateChanged(android.support.v4.widget.DrawerLayout.STATE_IDLE);
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void userNameAndAvatarAreSavedAndAnEmptyNameIsRefused() {
        UserInfoSettingActivity activity = start(UserInfoSettingActivity.class, new Intent());
        GridView heads = (GridView) activity.findViewById(R.id.set_user_info_img_grid);
        // The grid has eight avatars; position 5, picked below, must come back as the saved head
        // position.
        assertEquals(8, heads.getAdapter().getCount());
        EditText name = (EditText) activity.findViewById(R.id.set_info_set_user_name_et);

        name.setText("");
        activity.findViewById(R.id.activity_make_sure).performClick();
        assertEquals(activity.getString(R.string.set_user_info_user_name_empty), ShadowToast.getTextOfLatestToast());
        // An empty name brings the hint toast and keeps the screen open.
        assertTrue(!activity.isFinishing());

        heads.performItemClick(null, 5, 5);
        name.setText("Alice");
        activity.findViewById(R.id.activity_make_sure).performClick();
        assertEquals("Alice", new UserPrefs().getUserName());
        assertEquals(5, new UserPrefs().getUserHeadPosition());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedAppIsSentToTheScanScreen() throws Exception {
        // The selected app's file is expected to have this path: notes.apk under the app's cache
        // directory.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.apk");
        final SmartShareMainActivity picker = start(SmartShareMainActivity.class, new Intent().putExtra("is_startscan", true));
        final GridView apps = (GridView) picker.findViewById(R.id.stickgridviewApp);
        waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
        int notes = 0;
        // The app grid mixes AppInfo with other entries, so the loop walks to the first AppInfo
        // named Notes; with no such entry getItem goes past the end and the test fails.
        while (!(apps.getAdapter().getItem(notes) instanceof AppInfo)
                || !"Notes".equals(((AppInfo) apps.getAdapter().getItem(notes)).getAppName())) {
            notes++;
        }
        apps.performItemClick(null, notes, notes);
        // select_file_count formatted with 1 confirms that the tap selected exactly one item.
        assertEquals(String.format(picker.getString(R.string.select_file_count), 1), text(picker, R.id.smart_share_selected_count));

        picker.findViewById(R.id.smart_share_send).performClick();
        assertEquals(ScanHotPotActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertEquals(apk.getAbsolutePath(), SmartShare.getInstance().getSelectedFiles().get(0).fullFileName);
        // The display name is the app name plus .apk, which differs from the file's name on disk
        // (notes.apk).
        assertEquals("Notes.apk", SmartShare.getInstance().getSelectedFiles().get(0).getDisplayName());
    }

    @Test
    public void shareAppSendsTheOwnApkThroughTheFileProvider() {
        ShareAppActivity activity = start(ShareAppActivity.class, new Intent());
        activity.findViewById(R.id.share_app_send).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, with the ACTION_SEND intent wrapped in its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI whose authority is the app's file provider, so no raw file
        // path is handed out.
        assertEquals("com.zalvilor.android.hishare.shareProvider", apk.getAuthority());
    }

    @Test
    public void fiveStarsOpenTheStorePageFewerOpenFeedback() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // A package with that name is installed in the shadow package manager before the rating
        // flow runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        MainActivity main = start(MainActivity.class, new Intent());
        ListView menu = (ListView) main.findViewById(R.id.leftMenu);

        // Position 2 is the rate item, the one marked null in the drawer test.
        menu.performItemClick(null, 2, 2);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.reate_score)).setRating(5);
        rate.findViewById(R.id.dialog_positive).performClick();
        Intent storePage = shadowOf(main).getNextStartedActivity();
        // With that package present, a rating of 5 starts a market details intent for the app's
        // own package id.
        assertEquals("market://details?id=com.zalvilor.android.hishare", storePage.getDataString());

        menu.performItemClick(null, 2, 2);
        rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.reate_score)).setRating(3);
        rate.findViewById(R.id.dialog_positive).performClick();
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The rating is passed as the float extra rateScore, and the delta of 0 asks for exactly
        // 3.0.
        assertEquals(3f, feedback.getFloatExtra("rateScore", 0), 0);
    }

    @Test
    public void aboutOpensTheTermsPageWhichOfflineOffersRetry() {
        AboutActivity about = start(AboutActivity.class, new Intent());
        assertEquals("Version 1.0.22", text(about, R.id.about_app_version_tv));
        ((android.view.ViewGroup) about.findViewById(R.id.about_service)).getChildAt(0).performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        WebViewActivity web = start(WebViewActivity.class, page);
        WebView view = (WebView) web.findViewById(R.id.term_of_service_web_view);
        assertEquals(web.getString(R.string.terms_of_use_url), shadowOf(view).getLastLoadedUrl());
        assertEquals(web.getString(R.string.term_of_service), text(web, R.id.activity_title));

        shadowOf((android.net.ConnectivityManager) web.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; after it the view must hold loaded data in place
        // of the failing URL.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", "http://127.0.0.1:9/terms");
        String offline = shadowOf(view).getLastLoadData().data;
        assertTrue(offline.contains(web.getString(R.string.web_view_no_network_hint_text)));
        // The retry link points back at the failing URL passed to onReceivedError.
        assertTrue(offline.contains("<a href=\"http://127.0.0.1:9/terms\"><u>" + web.getString(R.string.dialog_connect_failed_retry)));
    }

    @Test
    public void transferRowsCancelOnlyOnATapFailedRowsBindQuietlyAndAnEarlyBackIsSafe() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.zalvilor.android.airshare.adapter.TransferAdapter adapter = new com.zalvilor.android.airshare.adapter.TransferAdapter(start(MainActivity.class, new Intent()));
        java.util.List<FileTransportInfo> rows = new java.util.ArrayList<FileTransportInfo>();
        for (String name : new String[] {"a.txt", "b.txt"}) {
            rows.add(new FileTransportInfo(FileInfo.createFromFile(TestSupport.sample(app.getCacheDir(), name, 10)),
                    FileTransportInfo.Type.SEND, "Bob", 1));
        }
        // Row 0 is a canceled transfer; it is used to check that binding such a row causes no
        // refresh.
        rows.get(0).setStatus(FileTransportInfo.Status.CANCELED);
        adapter.replaceItems(rows);
        final int[] refreshes = {0};
        adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        android.widget.FrameLayout parent = new android.widget.FrameLayout(app);
        // Binding the canceled row must not notify observers, so the count stays at 0.
        adapter.getView(0, null, parent);
        assertEquals(0, refreshes[0]);

        android.view.View cancel = adapter.getView(1, null, parent).findViewById(R.id.client_file_cancel);
        // Drains the service starts queued by the home screen, so the checks below see only
        // requests from the cancel button.
        while (shadowOf(app).getNextStartedService() != null) {
            // requests made by the home screen
        }
        // Down, move, cancel is a gesture that does not end in a tap, so no service may start.
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_CANCEL}) {
            cancel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        assertEquals(null, shadowOf(app).getNextStartedService());
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // Down followed by up is a tap, and it must start exactly one service, with the
            // instruction action, and nothing more.
            cancel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        assertEquals("com.tcl.android.smartshare.action.instruction", shadowOf(app).getNextStartedService().getAction());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Back pressed before the transfer screen is bound to the service is left to the screen.
        com.zalvilor.android.airshare.activity.TransferActivity early = org.robolectric.Robolectric
                .buildActivity(com.zalvilor.android.airshare.activity.TransferActivity.class, new Intent()).get();
        early.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void dialogsShowOnlyTheButtonsTheyNameAndKeepTheirCallersCancel() {
        MainActivity main = start(MainActivity.class, new Intent());
        com.zalvilor.android.airshare.view.SmartDialog smart = new com.zalvilor.android.airshare.view.SmartDialog(main);
        // Only positive text is set, so the negative button must stay gone.
        smart.getBuilder().setTitle("Disconnect?").setPositiveText("OK").setCancelOnOutside(false).show();
        assertEquals(android.view.View.GONE, smart.findViewById(R.id.dialog_negative).getVisibility());
        assertEquals(android.view.View.VISIBLE, smart.findViewById(R.id.dialog_positive).getVisibility());
        // Taps on the backdrop stay on the dialog rather than reaching the screen below.
        assertTrue(smart.getChildAt(0).isClickable());

        final int[] cancels = {0};
        com.zalvilor.android.airshare.dialog.UpdatePromptDialog prompt = new com.zalvilor.android.airshare.dialog.UpdatePromptDialog(main);
        // The first listener is null and the second is the caller's cancel, which the dialog's
        // cancel view must call.
        prompt.show(null, v -> cancels[0]++);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_file_cancel_tv).performClick();
        com.zalvilor.android.airshare.dialog.ForceUpdateDialog force = new com.zalvilor.android.airshare.dialog.ForceUpdateDialog(main);
        force.show(null, v -> cancels[0]++);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_file_cancel_tv).performClick();
        // Each dialog's cancel view calls its caller's listener once, so the total is two.
        assertEquals(2, cancels[0]);

        // A permission prompt with a text and no permission list, as the contact card opener makes.
        com.zalvilor.android.airshare.dialog.PermissionDialog permission = new com.zalvilor.android.airshare.dialog.PermissionDialog(main);
        permission.setTitleText("Allow contacts");
        // Both listeners are null and there is no permission list, yet the dialog must still show
        // with the title that was set.
        permission.show(null, null);
        assertEquals("Allow contacts", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.permission_dialog_title_tv)).getText().toString());
    }

    @Test
    public void settingsShowTheCurrentVersion() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        assertEquals("Current version: 1.0.22", text(settings, R.id.settings_current_version_tv));
        // idle drains posted work before the test ends.
        TestSupport.idle();
    }
}
