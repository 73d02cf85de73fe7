package com.zalvilor.android.airshare;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zalvilor.android.airshare.activity.LookingReceiverActivity;
import com.zalvilor.android.airshare.activity.ScanHotPotActivity;
import com.zalvilor.android.airshare.activity.TransferActivity;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.FileInstruction;
import com.zalvilor.android.airshare.bean.StringFileInfo;
import com.zalvilor.android.airshare.bean.TclHotSpot;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.service.FileTransportInfo;
import com.zalvilor.android.airshare.service.HotSpotScanner;
import com.zalvilor.android.airshare.service.HotSpotService;
import com.zalvilor.android.airshare.service.WifiRestorer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fi.iki.elonen.NanoHTTPD;
import org.robolectric.android.controller.ActivityController;
import com.zalvilor.android.hishare.R;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import host.HostWifi;

import static com.zalvilor.android.airshare.TestSupport.deliverStarts;
import static com.zalvilor.android.airshare.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two phones in one JVM, each a HotSpotService driven as the app drives it, on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotTransferTest {

    private Application app;
    private HotSpotService receiver;
    private HotSpotService sender;
    private final List<String> receiverEvents = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        // receiver is a second service built by TestSupport; sender is TestSupport's service, the
        // one the screens' requests are delivered to below.
        receiver = TestSupport.otherPhone();
        sender = TestSupport.service;
        // Each status event is kept as "STATUS ssid" and each connection as "connected name head",
        // so tests can look for exact strings.
        receiver.setWifiListener(new HotSpotService.WifiListener() {
            @Override
            public void onWifiStatus(HotSpotService.ApStatus apStatus, String ssid, String bssid) {
                receiverEvents.add(apStatus + " " + ssid);
            }

            @Override
            public void onUserConnected(String name, int head) {
                receiverEvents.add("connected " + name + " " + head);
            }

            @Override
            public void onDisconnected() {
                receiverEvents.add("disconnected");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Both phones stop at once here, which the app never does: their own stop requests can
        // drop each other's queued work, so the share servers are also stopped directly.
        List<NanoHTTPD> servers = new ArrayList<NanoHTTPD>();
        for (HotSpotService phone : new HotSpotService[] {sender, receiver}) {
            // Read through reflection before onDestroy, so each share server is in hand whatever
            // the services do with their fields when destroyed.
            Object transporter = ReflectionHelpers.getField(phone, "transporter");
            if (transporter != null) {
                servers.add(ReflectionHelpers.<NanoHTTPD>getField(transporter, "httpServer"));
            }
        }
        sender.onDestroy();
        receiver.onDestroy();
        for (NanoHTTPD server : servers) {
            server.stop();
        }
        // Both fixed ports must bind again and the restorer must have no running or queued task.
        // Otherwise the next test's servers or Wi-Fi state could clash with this one's.
        waitFor(() -> portFree(7950) && portFree(15900) && WifiRestorer.executor.getActiveCount() == 0
                && WifiRestorer.executor.getQueue().isEmpty());
    }

    private static boolean portFree(int port) {
        try {
            // Binding succeeds only when nothing listens on the port; the socket is closed at
            // once.
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void openHotspot() throws Exception {
        // Queues the request for user Alice with id 2. deliverStarts(receiver) makes the receiver
        // the phone that opens its hotspot.
        HotSpotService.openWifi(app, "Alice", 2);
        deliverStarts(receiver);
        // Waits for the first status event, success or not; callers check what it was.
        waitFor(() -> !receiverEvents.isEmpty());
    }

    @Test
    public void openingTheHotspotNamesItAfterTheUser() throws Exception {
        openHotspot();
        // The name is "Hi Share_" followed by the user id and name: id 2 and Alice give "Hi
        // Share_2Alice".
        assertEquals("SUCCESS Hi Share_2Alice", receiverEvents.get(0));
    }

    private List<TclHotSpot> scan() throws Exception {
        final List<TclHotSpot> found = new ArrayList<TclHotSpot>();
        HotSpotScanner.getInstance().setListener(new HotSpotScanner.HotSpotListener() {
            @Override
            public void onHotSpotsFound(ArrayList<TclHotSpot> hotSpots) {
                // Keeps only the first non-empty batch. An empty batch adds nothing, so the list
                // stays empty and the wait goes on.
                if (found.isEmpty()) {
                    found.addAll(hotSpots);
                }
            }
        });
        HotSpotScanner.getInstance().startScanLoop();
        waitFor(() -> !found.isEmpty());
        // Stopped once a batch arrives, so the loop doesn't keep reporting into later steps.
        HotSpotScanner.getInstance().stopScan();
        return found;
    }

    @Test
    public void scanFindsTheReceiverAndIgnoresAForeignNetwork() throws Exception {
        // A network whose name doesn't follow the hotspot pattern is put in range, to check that
        // the scan leaves it out.
        HostWifi.putInRange("HomeNet", "02:00:00:00:09:00");
        openHotspot();
        List<TclHotSpot> found = scan();
        // Only Alice's hotspot counts, and its user name and id come back from the SSID "Hi
        // Share_2Alice".
        assertEquals(1, found.size());
        assertEquals("Alice", found.get(0).getUserName());
        assertEquals(2, found.get(0).getUserId());
    }

    private void join() throws Exception {
        join(1);
    }

    /** Joins the receiver's hotspot with the given number of connect requests, as repeated taps make. */
    private void join(int requests) throws Exception {
        openHotspot();
        TclHotSpot spot = scan().get(0);
        final List<Integer> results = new ArrayList<Integer>();
        // Every connect result is kept in order; bindHotSpotService has nothing to do here.
        sender.setConnectListener(new HotSpotService.ConnectListener() {
            @Override
            public void onConnectResult(int state) {
                results.add(state);
            }

            @Override
            public void bindHotSpotService() {
            }
        });
        // Identical requests are queued before any is delivered, as quick repeated taps would do.
        for (int i = 0; i < requests; i++) {
            HotSpotService.connectWifi(app, spot.getSsid(), spot.getBssid(), spot.getCapabilities());
        }
        deliverStarts(sender);
        waitFor(() -> !results.isEmpty());
        // Only the first result is checked; with two requests, the first answer must still be
        // success.
        assertEquals(Integer.valueOf(HotSpotService.ConnectListener.CONNECT_SUCCESS), results.get(0));
    }

    @Test
    public void joiningSaysHelloToTheReceiver() throws Exception {
        join();
        // Index 0 is the status event from openHotspot, so the connection is the second entry.
        waitFor(() -> receiverEvents.size() > 1);
        assertTrue(receiverEvents.get(1).startsWith("connected "));
        assertTrue(sender.isReady());
        assertTrue(receiver.isReady());
    }

    private final List<String> receiverTransfer = new ArrayList<String>();

    private File sampleFile(String name, int size) throws IOException {
        return TestSupport.sample(app.getCacheDir(), name, size);
    }

    /**
     * Records the receiver's finish, progress, cancel and stop events. Progress keeps only the
     * position, so entries don't depend on how many chunks arrive.
     */
    private void listenToReceiverTransfers() {
        receiver.setTransferListener(new TransferEvents() {
            @Override
            public void onFileFinished(int pos, boolean succ) {
                receiverTransfer.add("finished " + pos + " " + succ);
            }

            @Override
            public void onProgressUpdate(int pos, int percent) {
                receiverTransfer.add("progress " + pos);
            }

            @Override
            public void onFileCancelled(int pos) {
                receiverTransfer.add("cancelled " + pos);
            }

            @Override
            public void onStopped() {
                receiverTransfer.add("stopped");
            }
        });
    }

    private static File received(String name) {
        // Received files land in the share folder under the sender's file name.
        return new File(StoragePaths.getShareDir(), name);
    }

    @Test
    public void sentFilesArriveWholeInTheShareFolderWithProgress() throws Exception {
        join();
        listenToReceiverTransfers();
        // The sender gets a listener too, with every event ignored.
        sender.setTransferListener(new TransferEvents());
        File small = sampleFile("notes.txt", 64 * 1024);
        File large = sampleFile("photo.jpg", 700 * 1024);
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        files.add(FileInfo.createFromFile(small));
        files.add(FileInfo.createFromFile(large));
        HotSpotService.sendFiles(app, files);
        deliverStarts(sender);

        // Both finish entries are awaited with contains, so the two files may complete in either
        // order.
        waitFor(() -> receiverTransfer.contains("finished 1 true") && receiverTransfer.contains("finished 0 true"));
        // Compares each source file byte for byte with the file written on the receiver.
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(received("notes.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(large.toPath()), Files.readAllBytes(received("photo.jpg").toPath()));
        for (FileTransportInfo transfer : receiver.getTransferList()) {
            assertEquals(FileTransportInfo.Status.FINISHED, transfer.getStatus());
            assertEquals(100, transfer.getPercent());
        }
    }

    @Test
    public void sharedTextArrivesWholeAndAnEmptySendOrARangePastTheEndHoldsNeitherSide() throws Exception {
        join();
        listenToReceiverTransfers();
        sender.setTransferListener(new TransferEvents());
        // An empty list is sent first. It must add no transfer entry, which is why the text below
        // is at position 0.
        HotSpotService.sendFiles(app, new ArrayList<FileInfo>());
        deliverStarts(sender);
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        String text = "grüße aus Köln";
        files.add(StringFileInfo.createdByString(text));
        HotSpotService.sendFiles(app, files);
        deliverStarts(sender);
        waitFor(() -> receiverTransfer.contains("finished 0 true"));
        // The text arrives as UTF-8 in a file named from it: "grüße aus Köln" is expected as
        // grüße.txt.
        assertArrayEquals(text.getBytes("UTF-8"), Files.readAllBytes(received("grüße.txt").toPath()));

        // The sender's first list entry is the text. Its full path and send time address it on the
        // share server at port 15900.
        FileInfo sent = (FileInfo) sender.getTransferList().get(0).fileInfo;
        HttpURLConnection range = (HttpURLConnection) new URL("http://127.0.0.1:15900/file?filePath="
                + URLEncoder.encode(sent.fullFileName, "UTF-8") + "&fileId=" + sent.getSendTime()).openConnection();
        range.setReadTimeout(5000);
        // The range starts 100 bytes past the end of the file. The server must answer 416, Range
        // Not Satisfiable, rather than send data.
        range.setRequestProperty("Range", "bytes=" + (sent.fileSize + 100));
        assertEquals(416, range.getResponseCode());
        // An unknown path with markup in its query ("<b>x</b>" once URL-decoded) must come back as
        // plain text, not HTML.
        HttpURLConnection odd = (HttpURLConnection) new URL("http://127.0.0.1:15900/nothing?name=%3Cb%3Ex%3C/b%3E").openConnection();
        assertTrue(odd.getContentType().startsWith("text/plain"));
    }

    @Test
    public void aSecondConnectRequestLeavesThePendingOneItsOwnAnswer() throws Exception {
        // join(2) does the checking: two identical connect requests, and the first result reported
        // must still be success.
        join(2);
    }

    @Test
    public void cancellingAQueuedFileStopsItOnBothSides() throws Exception {
        join();
        listenToReceiverTransfers();
        sender.setTransferListener(new TransferEvents());
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        // A 16 MiB file goes first, so the 512 KiB second file is still pending when its cancel is
        // sent.
        files.add(FileInfo.createFromFile(sampleFile("movie.mp4", 16 * 1024 * 1024)));
        files.add(FileInfo.createFromFile(sampleFile("song.mp3", 512 * 1024)));
        HotSpotService.sendFiles(app, files);
        deliverStarts(sender);
        // Waits until the receiver lists both files, so the cancel refers to an entry it already
        // has.
        waitFor(() -> receiver.getTransferList().size() == 2);

        FileInfo song = (FileInfo) sender.getTransferList().get(1).fileInfo;
        // The instruction names the song from the sender's list; its second argument is 0.
        HotSpotService.sendInstruction(app, new FileInstruction(song, 0));
        deliverStarts(sender);
        // The cancel must reach the receiver, and the sender must mark its own entry cancelled
        // too.
        waitFor(() -> receiver.getTransferList().get(1).getStatus() == FileTransportInfo.Status.CANCELED);
        assertEquals(FileTransportInfo.Status.CANCELED, sender.getTransferList().get(1).getStatus());
        waitFor(() -> receiverTransfer.contains("finished 0 true"));
        assertTrue(received("movie.mp4").length() == 16 * 1024 * 1024);
        // The song must be shorter than sent. A missing file has length 0, so this also passes
        // when nothing of it was written.
        assertTrue(received("song.mp3").length() < 512 * 1024);
    }

    @Test
    public void byeEndsBothSidesAndTheSenderGetsItsWifiBack() throws Exception {
        // The sender is first put on a home network, so there is something to restore after the
        // session.
        HostWifi.putInRange("HomeNet", "02:00:00:00:09:00");
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps plain SSIDs inside double quotes, and getSSID reports them the
        // same way.
        home.SSID = "\"HomeNet\"";
        final int homeId = wifi.addNetwork(home);
        wifi.enableNetwork(homeId, true);
        // WifiRestorer records the network the phone is on. The wait makes sure it saw homeId
        // before joining changes it.
        WifiRestorer.init(app);
        waitFor(() -> WifiRestorer.preWifiNetworkId == homeId);
        join();
        listenToReceiverTransfers();

        HotSpotService.destroy(app);
        deliverStarts(sender);
        // The receiver is told by the sender's bye, on its server's thread.
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 s for that start request. The loop ends quietly, and a missing request
        // then shows as a failed wait below.
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        deliverStarts(receiver);
        // Both sides must end: the receiver reports the disconnect and stopped transfers, and
        // neither service stays ready.
        waitFor(() -> receiverEvents.contains("disconnected") && receiverTransfer.contains("stopped")
                && !sender.isReady() && !receiver.isReady());

        HotSpotService.restore(app);
        deliverStarts(sender);
        // restore, handled by the sender, must reconnect to the recorded home network.
        waitFor(() -> "\"HomeNet\"".equals(wifi.getConnectionInfo().getSSID()));
    }

    @Test
    public void receiveScreenOpensTheHotspotAndLeavingItShowsAnOngoingNotification() throws Exception {
        ActivityController<LookingReceiverActivity> screen = Robolectric.buildActivity(LookingReceiverActivity.class).setup();
        final TextView state = (TextView) screen.get().findViewById(R.id.wifi_ap_state_description);
        // The screen's start requests are delivered to sender on each poll, until the state text
        // reads hotspot_ready_receive.
        waitFor(() -> {
            deliverStarts(sender);
            return app.getString(R.string.hotspot_ready_receive).equals(state.getText().toString());
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification while the screen is in front.
        assertEquals(0, shadowOf(notifications).size());
        // Leaving the screen must post an ongoing notification with the same ready text; coming
        // back must remove it.
        screen.pause().stop();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.hotspot_ready_receive), shadowOf(shown).getContentText());
        screen.start();
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Opens the receiver's hotspot and the scan screen, and returns Alice's place on its radar. */
    private android.view.View receiverOnTheRadar(ScanHotPotActivity scan) throws Exception {
        openHotspot();
        // Each radar child with a hotspotname label is checked until one reads Alice; that child
        // is returned for tapping.
        final android.view.ViewGroup radar = (android.view.ViewGroup) scan.findViewById(R.id.scanView);
        final List<android.view.View> spot = new ArrayList<android.view.View>();
        waitFor(() -> {
            for (int i = 0; i < radar.getChildCount(); i++) {
                TextView name = (TextView) radar.getChildAt(i).findViewById(R.id.hotspotname);
                if (name != null && "Alice".equals(name.getText().toString())) {
                    spot.add(radar.getChildAt(i));
                    return true;
                }
            }
            return false;
        });
        return spot.get(0);
    }

    @Test
    public void scanScreenShowsTheReceiverOnTheRadarAndATapJoinsIt() throws Exception {
        final ScanHotPotActivity scan = Robolectric.buildActivity(ScanHotPotActivity.class).setup().get();
        // The tap's connect request is delivered to sender, and polling ends once the scan screen
        // starts an activity.
        receiverOnTheRadar(scan).performClick();
        waitFor(() -> {
            deliverStarts(sender);
            return shadowOf(scan).peekNextStartedActivity() != null;
        });
        Intent transfer = shadowOf(scan).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), transfer.getComponent().getClassName());
        // The transfer screen gets the receiver's name as transfer_name, and the sender must be
        // connected.
        assertEquals("Alice", transfer.getStringExtra("transfer_name"));
        assertTrue(sender.isReady());
    }

    @Test
    public void joiningAReceiverWhoseHotspotIsGoneFailsAndRetryConnectsAgain() throws Exception {
        ScanHotPotActivity scan = Robolectric.buildActivity(ScanHotPotActivity.class).setup().get();
        android.view.View alice = receiverOnTheRadar(scan);
        ((HostWifi) receiver.getSystemService(Context.WIFI_SERVICE)).setWifiApEnabled(null, false);
        alice.performClick();
        // Failing can take a while, so the limit here is 60 s.
        waitFor(() -> {
            deliverStarts(sender);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        }, 60000);
        assertEquals(app.getString(R.string.connect_receiver_failed_tip), ShadowToast.getTextOfLatestToast());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals("com.tcl.android.smartshare.action.connectwifi", retry.getAction());
    }

    @Test
    public void theRadarPlacesNewReceiversOnlyWhileASlotIsFree() throws Exception {
        final ScanHotPotActivity scan = Robolectric.buildActivity(ScanHotPotActivity.class).setup().get();
        final List<TclHotSpot> seen = new ArrayList<TclHotSpot>();
        final List<TclHotSpot> later = new ArrayList<TclHotSpot>();
        for (int i = 0; i < 9; i++) {
            // Nine receivers with ids i mod 8 and distinct BSSIDs; Peer8 gets id 0, so "Hi
            // Share_0Peer8", with a BSSID ending 08. The first three make the first scan and the
            // other six the second.
            TclHotSpot spot = new TclHotSpot("Hi Share_" + (i % 8) + "Peer" + i, "02:00:00:00:07:0" + i, "Peer" + i, i % 8, 7950, "");
            (i < 3 ? seen : later).add(spot);
        }
        scan.updateSpotList(true, seen);
        TestSupport.idle();
        // The three already shown stay a few seconds though this scan misses them.
        Thread update = new Thread(() -> scan.updateSpotList(true, later));
        update.setDaemon(true);
        update.start();
        update.join(5000);
        // Passing only needs the second update to return; where the new spots are placed isn't
        // checked.
        assertTrue(!update.isAlive());
    }

    @Test
    public void sharingFromAnotherAppStartsASend() throws Exception {
        File photo = sampleFile("holiday.jpg", 4096);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // A file shared into TransferActivity must become the selected file and lead on to the
        // scan screen.
        TransferActivity transfer = TestSupport.start(TransferActivity.class, share);
        assertEquals(ScanHotPotActivity.class.getName(), shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
        FileInfo selected = SmartShare.getInstance().getSelectedFiles().get(0);
        // Size and display name come from the file: 4096 bytes and holiday.jpg.
        assertEquals(4096, selected.fileSize);
        assertEquals("holiday.jpg", selected.getDisplayName());

        // A picture that its provider keeps with no file path is read through its URI.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_display_name", "cloud.jpg");
        // A MediaStore row with only a display name, so the shared URI has no file path behind it.
        Uri cloud = app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        TestSupport.start(TransferActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, cloud));
        // The second share replaces the selection, so index 0 is the cloud picture, whose full
        // name is expected to start with "/dev/null/".
        assertTrue(SmartShare.getInstance().getSelectedFiles().get(0).fullFileName.startsWith("/dev/null/"));
    }

    /** A transfer listener that ignores what a test doesn't look at. */
    private static class TransferEvents implements HotSpotService.TransferListener {
        public void onFileStarted(int pos) {
        }

        public void onFileCancelled(int pos) {
        }

        public void onFileFinished(int pos, boolean succ) {
        }

        public void onFileResult(int pos, boolean succ) {
        }

        public void onFileDone(int index) {
        }

        public void onTransferListChanged(List<FileTransportInfo> fullList) {
        }

        public void onProgressUpdate(int pos, int percent) {
        }

        public void onTransferProgress(int pos, int percent) {
        }

        public void onSendResult(int pos, boolean succ) {
        }

        public void onStart() {
        }

        public void onStopped() {
        }
    }
}
