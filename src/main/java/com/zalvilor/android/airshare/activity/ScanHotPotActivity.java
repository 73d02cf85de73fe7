/*
 * Scans for nearby hotspots, shows up to six of them as headers in fixed slots around a radar
 * view, and connects to the one the user taps. Scan results arrive through onHotSpotsFound;
 * updateSpotList matches them by BSSID against hotSpotInfos and positionSet, then posts add and
 * remove messages to a handler that changes the views. A tap stops scanning, plays a rocket
 * animation and asks HotSpotService to connect. onConnectResult then opens TransferActivity and
 * finishes on success, or shows a toast and a retry dialog on failure. The connecting and
 * connected flags gate repeat taps, orientation re-animation and whether the service is destroyed
 * on exit.
 */
package com.zalvilor.android.airshare.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.bean.HotSpotInfo;
import com.zalvilor.android.airshare.bean.TclHotSpot;
import com.zalvilor.android.airshare.dialog.ConnectFailedDialog;
import com.zalvilor.android.airshare.dialog.DeleteFileDialog;
import com.zalvilor.android.airshare.service.HotSpotService;
import com.zalvilor.android.airshare.service.HotSpotScanner;
import com.zalvilor.android.airshare.utils.HotSpotAnimator;
import com.zalvilor.android.airshare.utils.StatusBarUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.airshare.utils.DensityUtils;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.PermissionUtils;
import com.zalvilor.android.airshare.view.SendScanView;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanHotPotActivity extends BaseServiceActivity implements Handler.Callback,
        HotSpotService.ConnectListener, HotSpotScanner.HotSpotListener, SendScanView.OrientationListener {

    /**
     * Used as Message.what values, which handleMessage switches on to add or remove a spot header.
     */
    private final int messageAddSpot = 2;
    private final int messageRemoveSpot = 3;

    private ImageView rocketSmoke, rocketBg;
    private AnimationDrawable smokeAnimation;
    private Handler handler;
    private SendScanView sendScanView;
    private HotSpotAnimator radarAnimator;
    private RelativeLayout scanCircleLayout;
    private ConnectFailedDialog connectFailedDialog;
    /**
     * Slot indices (0 to 5) currently reserved for headers, shared by updateSpotList, resetScan
     * and the slot search.
     */
    private Set<Integer> positionSet;
    /**
     * Spots whose headers have been added; an entry appears only once its add message is handled,
     * not when its slot is reserved.
     */
    private List<HotSpotInfo> hotSpotInfos;
    private HotSpotInfo selectedSpot;
    private DeleteFileDialog gpsDialog;
    /**
     * Window position of the rocket background's centre; it is worked out in initViews and again
     * in animateRocketLaunch if the first attempt returned zeros.
     */
    private Point centerPoint;
    /**
     * Time in milliseconds when the current connect attempt began; -1 means no attempt has
     * started, and onConnectResult then skips the duration events.
     */
    private long connectStartTime = -1;
    /**
     * Set only by onConnectResult; onDestroy destroys HotSpotService only while this is false.
     */
    private boolean connected = false;
    /**
     * True from a tap until a connect result arrives; it blocks further taps and limits
     * onOrientationChanged to the launch phase.
     */
    private boolean connecting = false;
    private AnalyticsLogger statsReporter;
    /**
     * Window x and y of rocketBg, filled by getLocationInWindow; an x of 0 is read as not yet
     * measured.
     */
    private int[] rocketLocation = new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_hotpot);
        statsReporter = new AnalyticsLogger(this);
        gpsDialog = new DeleteFileDialog(this);

        // Fields must exist before initViews and initCircleAnimation use the handler, dialog,
        // animator and collections.
        initFields();
        initViews();
        initCircleAnimation();
        startHotSpotScan();
    }

    private void startHotSpotScan() {
        HotSpotScanner.getInstance().startScanLoop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume with request code 0; ActivityEnterCallback then makes a second
        // request with code 1.
        PermissionUtils.requestPermissions(0, this, new ActivityEnterCallback(), PermissionUtils.PERMISSIONS);

        // On API 23 and later with the GPS provider off, a dialog offers to open location settings
        // each time the screen resumes.
        if (!isGpsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gpsDialog.setContent(getString(R.string.dialog_open_gps_content));
            gpsDialog.setConfirmText(getString(R.string.dialog_open_setting_text));
            gpsDialog.setCancelListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gpsDialog.initView();
                }
            });
            gpsDialog.show(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Falls back to the general settings screen when no activity handles the
                    // location settings action; if that also fails, the trace is printed and the
                    // dialog still resets.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        intent.setAction(Settings.ACTION_SETTINGS);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ae) {
                            ae.printStackTrace();
                        }
                    }
                    gpsDialog.initView();
                }
            });
        }
    }

    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider, so network-based location being on does not stop the
        // dialog.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void initFields() {
        handler = new Handler(this);
        centerPoint = new Point();
        connectFailedDialog = new ConnectFailedDialog(this);
        radarAnimator = new HotSpotAnimator();
        // Both collections are wrapped as synchronized; the iteration in updateSpotList still uses
        // an explicit iterator over the list.
        positionSet = Collections.synchronizedSet(new HashSet<Integer>());
        hotSpotInfos = Collections.synchronizedList(new ArrayList<HotSpotInfo>());
    }

    @Override
    protected void initViews() {
        StatusBarUtils.applyStatusBar(this, R.color.scan_hotspot_statusbar_color, true);
        sendScanView = (SendScanView) findViewById(R.id.scanView);
        rocketBg = (ImageView) findViewById(R.id.ic_rocket_bg);
        rocketSmoke = (ImageView) findViewById(R.id.ic_rocket_smoke);
        smokeAnimation = (AnimationDrawable) rocketSmoke.getDrawable();
        backButton.setImageResource(R.drawable.ic_title_bar_back);
        confirmButton.setImageResource(R.drawable.ic_send_qrcode_scan);
        titleBar.setBackgroundResource(R.color.scanhotspot_page_background);
        // Registers this activity for scan results; onDestroy clears it so the scanner drops its
        // reference.
        HotSpotScanner.getInstance().setListener(this);
        sendScanView.setOrientationChangeListener(this);

        // Half of the 167dp rocket background; for example, if dpToPx returns 501, integer
        // division gives 250, added to both the x and y window coordinates.
        int rocketBgHalfWidth = DensityUtils.dpToPx(this, 167.0f) / 2;
        // Before the first layout pass the view may report a window location of 0, which is why
        // animateRocketLaunch measures again when x is 0.
        rocketBg.getLocationInWindow(rocketLocation);
        centerPoint.set(rocketLocation[0] + rocketBgHalfWidth, rocketLocation[1] + rocketBgHalfWidth);

        connectFailedDialog.setRetryListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry restarts the duration clock and reconnects to the same spot; with no spot
                // selected it rebuilds the scan instead.
                connectStartTime = System.currentTimeMillis();
                if (selectedSpot != null) {
                    HotSpotService.connectWifi(activity, selectedSpot.getSsid(), selectedSpot
                            .getBssid(), selectedSpot.getCapabilities());
                } else {
                    resetScan();
                }
            }
        });

        connectFailedDialog.setCancelListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetScan();
            }
        });

    }

    private void resetScan() {
        // The selected header is made transparent rather than removed on its own; clearChildren
        // then takes all headers out.
        if (selectedSpot != null && selectedSpot.getHeaderView() != null) {
            selectedSpot.getHeaderView().setAlpha(0.0f);
        }
        sendScanView.clearChildren();
        hotSpotInfos.clear();
        // Clearing the slots together with the list lets the next scan place every spot afresh.
        positionSet.clear();
        rocketSmoke.setVisibility(View.INVISIBLE);
        rocketBg.setVisibility(View.VISIBLE);
        scanCircleLayout.setVisibility(View.VISIBLE);
        connectFailedDialog.dismiss();
        // Restarts the loop that connectToSelected stopped, so results flow into updateSpotList
        // again.
        HotSpotScanner.getInstance().startScanLoop();
    }

    private void initCircleAnimation() {
        scanCircleLayout = (RelativeLayout) findViewById(R.id.rl_scan_circle);
        View view = findViewById(R.id.scan_circle_outer);
        // Three ring views are each paired as inner and outer circle images, then all are animated
        // together.
        radarAnimator.addImagePair(view.findViewById(R.id.inner_circle),
                view.findViewById(R.id.outer_circle));
        view = findViewById(R.id.scan_circle_middle);
        radarAnimator.addImagePair(view.findViewById(R.id.inner_circle),
                view.findViewById(R.id.outer_circle));
        view = findViewById(R.id.scan_circle_inner);
        radarAnimator.addImagePair(view.findViewById(R.id.inner_circle),
                view.findViewById(R.id.outer_circle));
        radarAnimator.startAnimations();
    }

    @Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
        // Same call as on the back key in onKeyDown, so both ways of leaving run it.
        SmartShare.getInstance().drainSelectedFiles();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After a successful connection the service is left running for the next screen.
        if (!connected) HotSpotService.destroy(getApplication());
        if (smokeAnimation != null && smokeAnimation.isRunning()) smokeAnimation.stop();
        // Drops queued add and remove messages so they are not handled after the views are gone.
        handler.removeCallbacksAndMessages(null);
        radarAnimator.stopAnimations();
        HotSpotScanner.getInstance().stopScan();
        HotSpotScanner.getInstance().setListener(null);
        hotSpotService.setConnectListener(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Headers get their slot index (0 to 5) as view id in addSpotHeader, so only ids in that
        // range are treated as a spot tap; other clicks go to the base class only.
        if (v.getId() > -1 && v.getId() < 6) {
            selectSpotAt(v.getId());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case messageAddSpot:
                addSpotHeader((TclHotSpot) msg.obj, msg.arg1);
                break;
            case messageRemoveSpot:
                removeSpotHeader((HotSpotInfo) msg.obj, msg.arg1);
                break;
        }
        // Returning false leaves the message for the handler's default processing too.
        return false;
    }

    /**
     * Runs on the handler's thread, which is the main thread because the handler was created in
     * onCreate.
     */
    private void addSpotHeader(TclHotSpot hotSpot, int index) {
        HotSpotInfo spotInfo = new HotSpotInfo(hotSpot.getSsid(), hotSpot.getBssid(), hotSpot.getUserName(), hotSpot.getUserId(), hotSpot.getPeerPort(), hotSpot.getCapabilities());
        View header = View.inflate(activity, R.layout.layout_receiver_header, null);
        header.setOnClickListener(this);
        // The id doubles as the slot index that onClick and selectSpotAt read back.
        header.setId(index);
        ImageView spotIcon = (ImageView) header.findViewById(R.id.hotspoticon);
        TextView spotName = (TextView) header.findViewById(R.id.hotspotname);
        // The user id is used directly as an index into the icon array.
        spotIcon.setImageResource(SmartShare.getUserIcons()[spotInfo.getUserId()]);
        spotName.setText(spotInfo.getUserName());
        spotInfo.setHeaderView(header);
        spotInfo.setPosition(index);
        // The spot enters hotSpotInfos only here, after its slot was reserved in updateSpotList.
        sendScanView.addChild(spotInfo.getHeaderView(), index);
        hotSpotInfos.add(spotInfo);
    }

    private void removeSpotHeader(HotSpotInfo spotInfo, int index) {
        // Only the view is removed; updateSpotList has already taken the spot out of the list and
        // freed its slot.
        sendScanView.removeChild(spotInfo.getHeaderView(), index);
    }

    private void selectSpotAt(int position) {
        int sel = -1;
        // Linear search by slot; a slot with no spot, for example one whose add message is still
        // queued, selects nothing.
        for (int i = 0; i < hotSpotInfos.size(); i++) {
            HotSpotInfo info = hotSpotInfos.get(i);
            if (info.getPosition() == position) {
                sel = i;
                break;
            }
        }
        if (sel != -1) {
            selectedSpot = hotSpotInfos.get(sel);
            connectToSelected();
        }
    }

    private void connectToSelected() {
        // Ignores taps while an attempt is running; onConnectResult clears the flag.
        if (!connecting) {
            connecting = true;
            // Stops scanning so updateSpotList does not move or remove headers during the launch.
            HotSpotScanner.getInstance().stopScan();
            connectStartTime = System.currentTimeMillis();
            animateRocketLaunch();
        }
    }

    private void animateRocketLaunch() {
        if (rocketLocation[0] == 0) {
            rocketBg.getLocationInWindow(rocketLocation);
            int rocketBgHalfWidth = DensityUtils.dpToPx(this, 167.0f) / 2;
            centerPoint.set(rocketLocation[0] + rocketBgHalfWidth, rocketLocation[1] + rocketBgHalfWidth);
        }

        // The offset moves the selected header from its slot to the top point; for a top of (540,
        // 200) and a child at (300, 600) it is (240, -400).
        Point top = sendScanView.getTopPoint();
        Point child = sendScanView.getChildPoint(selectedSpot.getPosition());
        radarAnimator.setOffset(top.x - child.x, top.y - child.y);

        // With one spot there is nothing to hide, so the launch and connect start at once.
        if (hotSpotInfos.size() == 1) {
            scanCircleLayout.setVisibility(View.GONE);
            rocketSmoke.setVisibility(View.VISIBLE);
            rocketBg.setVisibility(View.GONE);
            smokeAnimation.start();
            selectedSpot.getHeaderView().startAnimation(radarAnimator.getOffsetAnimation());
            HotSpotService.connectWifi(activity, selectedSpot.getSsid(), selectedSpot.getBssid(), selectedSpot.getCapabilities());
        } else {
            // Fades the other headers first; their views are removed and the connect starts only
            // when that animation ends.
            Animator animator = radarAnimator.createHideOthersAnimator(hotSpotInfos, selectedSpot);
            animator.start();
            animator.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    scanCircleLayout.setVisibility(View.GONE);
                    rocketSmoke.setVisibility(View.VISIBLE);
                    rocketBg.setVisibility(View.GONE);
                    for (HotSpotInfo info : hotSpotInfos) {
                        if (info.getPosition() != selectedSpot.getPosition()) {
                            // Removes views only; the other spots stay in hotSpotInfos until
                            // resetScan clears the list.
                            sendScanView.removeChild(info.getHeaderView(), info.getPosition());
                        }
                    }
                    smokeAnimation.start();
                    selectedSpot.getHeaderView().startAnimation(radarAnimator.getOffsetAnimation());
                    HotSpotService.connectWifi(activity, selectedSpot.getSsid(), selectedSpot.getBssid(), selectedSpot.getCapabilities());
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }


                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }


    @Override
    public void onServiceReady() {
        // The connect listener is attached once the service is bound; before that connect results
        // are not delivered here.
        hotSpotService.setConnectListener(this);
    }

    @Override
    public void onConnectResult(int connectResult) {
        connecting = false;
        // Only CONNECT_SUCCESS marks the screen connected; any other code leaves connected false.
        connected = connectResult == CONNECT_SUCCESS;
        if (connectResult == CONNECT_SUCCESS) {
            statsReporter.logErrorDetail(getClass().getName(), "onConnectResult", "", "");
            Intent intent = new Intent();
            intent.setAction("wifi_connected");
            // Broadcasts the plain action string "wifi_connected" to any registered receiver.
            sendBroadcast(intent);
            if (selectedSpot != null) {
                Intent to_transfer = new Intent(this, TransferActivity.class);
                to_transfer.putExtra("transfer_name", selectedSpot.getUserName());
                to_transfer.putExtra("transfer_avatar_id", selectedSpot.getUserId());
                // REORDER_TO_FRONT brings an existing TransferActivity forward instead of stacking
                // a new one.
                to_transfer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(to_transfer);
            }

            if (-1 != connectStartTime) {
                long connectDuration = System.currentTimeMillis() - connectStartTime;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("user_id", statsReporter.getAndroidId());
                // The cast applies before the division, so whole seconds are logged; 6500 ms gives
                // "6".
                params.put("DC_TIME_CONNECT_DURATION", String.valueOf((int) connectDuration / 1000));
                statsReporter.logEventWithParams("DC_TIME_CONNECT", params);
                //firebase Analytics
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "DC_TIME_CONNECT");
                bundle.putString("item_id", statsReporter.getAndroidId());
                // The Firebase event keeps fractional seconds, so the same 6500 ms is reported as
                // 6.5.
                bundle.putDouble("quantity", connectDuration / 1000.0);
                firebaseAnalytics.logEvent("present_offer",bundle );
            }
            // Finishes on success whether or not a spot was selected and whether or not a duration
            // was logged.
            finish();
        } else {
            // Each failure code gets its own toast; unknown codes fall through to the generic
            // message.
            if (connectResult == CONNECT_SERVER_FAILED) {
                ToastUtils.showLongToastRes(this, R.string.connect_receiver_failed_server_tip);
            } else if (connectResult == CONNECT_REFUSED) {
                ToastUtils.showLongToastRes(this, R.string.connect_receiver_deny_tip);
            } else {
                ToastUtils.showLongToastRes(this, R.string.connect_receiver_failed_tip);
            }
        }
        if (connectResult != CONNECT_SUCCESS) {
            // The dialog offers retry, which reconnects to selectedSpot, or cancel, which runs
            // resetScan.
            connectFailedDialog.show();
        }
    }

    @Override
    public void bindHotSpotService() {
        // Detaches this activity as connect listener; onServiceReady attaches it again.
        hotSpotService.setConnectListener(null);
    }

    public void updateSpotList(boolean isCurrentPage, List<TclHotSpot> hotSpots) {
        // Results for a page other than the current one are ignored; onHotSpotsFound always passes
        // true.
        if (!isCurrentPage) return;
        if (hotSpotInfos != null) {
            Iterator<HotSpotInfo> iterator = hotSpotInfos.iterator();
            while (iterator.hasNext()) {
                HotSpotInfo spotInfo = iterator.next();
                int find = -1;
                for (int i = 0; i < hotSpots.size(); i++) {
                    TclHotSpot spot = hotSpots.get(i);
                    if (spot.getBssid().equals(spotInfo.getBssid())) {
                        find = i;
                        break;
                    }
                }
                // A shown spot missing from the new results is dropped only when canDisappear
                // allows it; otherwise it stays in place.
                if (find == -1 && spotInfo.canDisappear()) {
                    // The slot is freed and the list entry removed now, while the view removal is
                    // posted to the handler.
                    positionSet.remove(spotInfo.getPosition());
                    iterator.remove();
                    Message msg = handler.obtainMessage();
                    msg.what = messageRemoveSpot;
                    msg.obj = spotInfo;
                    msg.arg1 = spotInfo.getPosition();
                    handler.sendMessage(msg);
                }
            }
        }
        Log.i("LOH", "spot infos size..." + hotSpots.size());
        // Only the first six results are considered, matching the six slots.
        int size = hotSpots.size() > 6 ? 6 : hotSpots.size();
        for (int i = 0; i < size; i++) {
            TclHotSpot spot = hotSpots.get(i);
            Log.i("LOH", "wif name is..." + spot.getUserName());

            int find = -1;
            for (int j = 0; j < hotSpotInfos.size(); j++) {
                HotSpotInfo info = hotSpotInfos.get(j);
                if (info.getBssid().equals(spot.getBssid())) {
                    find = j;
                    break;
                }
            }
            // New spots are matched by BSSID and placed only while fewer than six slots are
            // taken, counting slots reserved in this pass whose headers are not added yet.
            if (find == -1 && positionSet.size() < 6) {
                // take the first free slot, starting from one derived from the user name
                int position = Math.abs(spot.getUserName().hashCode()) % 6;
                // Probes forward with wrap-around; for a start of 4 with slots 4 and 5 taken, 0 is
                // chosen. The loop ends because the check above guarantees a free slot among 0 to
                // 5.
                while (!positionSet.add(position)) {
                    position++;
                    position = position % 6;
                }
                Message msg = handler.obtainMessage();
                msg.obj = spot;
                msg.what = messageAddSpot;
                // The chosen slot travels as arg1 and becomes the header's id and position in
                // addSpotHeader.
                msg.arg1 = position;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SmartShare.getInstance().drainSelectedFiles();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHotSpotsFound(ArrayList<TclHotSpot> hotSpots) {
        // Each scan batch is treated as belonging to the current page.
        updateSpotList(true, hotSpots);
    }

    @Override
    public void onOrientationChanged() {
        // Slot positions change with the layout, so the offset is recomputed and the move
        // replayed, but only while a launch is under way.
        if (connecting) {
            Point top = sendScanView.getTopPoint();
            Point child = sendScanView.getChildPoint(selectedSpot
                    .getPosition());
            radarAnimator.setOffset(top.x - child.x,
                    top.y - child.y);
            selectedSpot.getHeaderView().startAnimation(
                    radarAnimator.getOffsetAnimation());
        }
    }

    class ActivityEnterCallback extends PermissionUtils.ActivityEnterCallbackBase {
        @Override
        public void onActivityEnter(Activity activity) {
            super.onActivityEnter(activity);
            // Makes a second request with code 1 and no explicit permission list once the first
            // request's activity is entered.
            PermissionUtils.requestPermissions(1, ScanHotPotActivity.this, new ActivityReturnCallback());
        }
    }

    class ActivityReturnCallback extends PermissionUtils.ActivityCallback {
        @Override
        public void onActivityEnter(Activity activity) {
            // Adds nothing beyond the base behaviour.
            super.onActivityEnter(activity);
        }
    }
}
