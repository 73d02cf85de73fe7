/*
 * Receiver screen that opens a Wi-Fi hotspot through HotSpotService and waits for a sender to
 * connect. onCreate builds the views, plays an entrance animation that then starts three pulsing
 * circle pairs, and registers clicks. Once the base class reports the service ready,
 * onServiceReady opens the hotspot and listens for its status. Status callbacks switch the screen
 * between ready, failed (with a retry card) and unsupported, and a connection hands the peer's
 * name and avatar to TransferActivity. Leaving by the back key or the back control destroys the
 * hotspot service.
 */
package com.zalvilor.android.airshare.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.service.HotSpotService;
import com.zalvilor.android.airshare.utils.ImagePairAnimator;
import com.zalvilor.android.airshare.utils.PrefsUtils;
import com.zalvilor.android.airshare.utils.StatusBarUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.hishare.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LookingReceiverActivity extends BaseServiceActivity implements View.OnClickListener{

    /**
     * Extra keys under which onUserConnected passes the peer's name and avatar id to
     * TransferActivity.
     */
    public static final String NAME_EXTRA = "transfer_name";
    public static final String AVATAR_ID_EXTRA = "transfer_avatar_id";
    /**
     * JSON keys that parseWifiInfo reads, also used as the keys of its result map.
     */
    public static final String SSID_KEY = "ssid";
    public static final String BSSID_KEY = "bssid";

    private RelativeLayout qrCodeContainer;
    private TextView tryAgainApText;
    private ImagePairAnimator circleAnimator;
    private ImageView userHeadImage,userHeadBackground;
    private TextView stateDescription,userNameText,tryAgainQrText;
    private CardView tryAgainParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looking_receiver);
        initViews();
        initData();
    }

    @Override
    protected void initViews() {
        bindHotSpotService();
        userHeadBackground = (ImageView) findViewById(R.id.user_head_background);
        userHeadImage = (ImageView) findViewById(R.id.user_head_image);
        // The avatar index and user name come from preferences, defaulting to 0 and to the device
        // model.
        int currentUserIconId = (int) PrefsUtils.getValue("user_head_position", 0);
        userHeadImage.setImageResource(SmartShare.getUserIcon(currentUserIconId));


        stateDescription = (TextView) findViewById(R.id.wifi_ap_state_description);
        stateDescription.setText(getString(R.string.start_hotspot));
        userNameText = (TextView) findViewById(R.id.user_name);
        userNameText.setText((String)PrefsUtils.getValue("user_name",android.os.Build.MODEL));
        qrCodeContainer = (RelativeLayout) findViewById(R.id.qrcode_container);
        tryAgainApText = (TextView) findViewById(R.id.try_again_open_ap);
        tryAgainParent = (CardView) findViewById(R.id.try_again_parent);
        tryAgainQrText = (TextView) findViewById(R.id.try_again_open_qr_code);


        // The animation's end handler starts circleAnimator, which is only assigned below; this
        // works because the end callback runs after this method has returned.
        playEntranceAnimation(userHeadBackground,userHeadImage);

        // Three outer/inner circle pairs, one from each animation layout, are driven together by
        // circleAnimator.
        circleAnimator = new ImagePairAnimator(R.drawable.shape_cycle_outer,R.drawable.shape_cycle_inner);
        View pair1 = findViewById(R.id.animation_layout_1);
        circleAnimator.addPair(pair1.findViewById(R.id.out_circle_out),pair1.findViewById(R.id.out_circle_in));

        View pair2 = findViewById(R.id.animation_layout_2);
        circleAnimator.addPair(pair2.findViewById(R.id.out_circle_out),pair2.findViewById(R.id.out_circle_in));

        View pair3 = findViewById(R.id.animation_layout_3);
        circleAnimator.addPair(pair3.findViewById(R.id.out_circle_out),pair3.findViewById(R.id.out_circle_in));



    }


    @Override
    public void initData() {
        userHeadImage.setOnClickListener(this);
        findViewById(R.id.qrcode_container).setOnClickListener(this);
        // A null listener still makes the QR view clickable, so taps on the code are consumed
        // there and do not reach the container's hide handler.
        findViewById(R.id.qr_code_view).setOnClickListener(null);
        tryAgainApText.setOnClickListener(this);
        tryAgainQrText.setOnClickListener(this);
    }

    /**
     * Only colors the title bar and the status bar; titleBar comes from the base class.
     */
    private void bindHotSpotService() {
        titleBar.setBackgroundResource(R.color.permission_system_settings_bg);
        StatusBarUtils.applyStatusBar(LookingReceiverActivity.this, R.color.open_hotspot_statusbar_color, true);
    }

    @Override
    public void onServiceReady() {
        // Puts the screen into its opening state and asks the service to start the hotspot, then
        // registers for the result.
        retryOpenHotspot();
        hotSpotService.setWifiListener(new HotSpotService.WifiListener() {
            @Override
            public void onWifiStatus(HotSpotService.ApStatus status, String ssid, String bssid) {
                if (HotSpotService.ApStatus.SUCCESS == status) {
                    showReceiveReady(getString(R.string.hotspot_ready_receive));
                } else if (HotSpotService.ApStatus.CREATED == status) {
                    // CREATED shows a different ready text, for a hotspot that is already open.
                    showReceiveReady(getString(R.string.hotspot_have_opened));
                } else if (HotSpotService.ApStatus.FAILED == status) {
                    showOpenFailed();
                } else if (HotSpotService.ApStatus.UNSUPPORT == status) {
                    stateDescription.setText(getString(R.string.hotspot_not_support));
                    ToastUtils.showLongToast(activity, getString(R.string.hotspot_not_support));
                    finish();
                } else {
                    showOpenFailed();
                }
            }

            @Override
            public void onUserConnected(String name, int iconId) {
                Intent intent = new Intent(LookingReceiverActivity.this, TransferActivity.class);
                intent.putExtra(AVATAR_ID_EXTRA, iconId);
                intent.putExtra(NAME_EXTRA, name);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                // Detaching the listener after finishing stops later callbacks from updating this
                // screen.
                hotSpotService.setWifiListener(null);
            }

            @Override
            public void onDisconnected() {

            }
        });
    }


    /**
     * Restores the avatar, name and circles for a running hotspot; descriptionText tells a new
     * hotspot apart from one already open.
     */
    private void showReceiveReady(String descriptionText) {
        tryAgainParent.setVisibility(View.GONE);
        int currentUserIconId = (int) PrefsUtils.getValue("user_head_position", 0);
        userHeadImage.setImageResource(SmartShare.getUserIcon(currentUserIconId));
        userNameText.setText((String)PrefsUtils.getValue("user_name",android.os.Build.MODEL));
        stateDescription.setText(descriptionText);
        userHeadBackground.setImageResource(R.drawable.ic_receive_oval);
        circleAnimator.showImages();
        stateDescription.setVisibility(View.VISIBLE);
        userNameText.setVisibility(View.VISIBLE);
    }


    /**
     * Blanks the avatar (resource 0 clears it) and the name, removes the circle images, shows the
     * retry card and hides any QR code.
     */
    private void showOpenFailed() {
        tryAgainParent.setVisibility(View.VISIBLE);
        userHeadImage.setImageResource(0);
        userNameText.setText("");
        stateDescription.setText(getString(R.string.hotspot_open_failed));
        userHeadBackground.setImageResource(R.drawable.ic_open_ap_failed);
        circleAnimator.clearImages();
        hideQrCode();

    }

    /**
     * Reads ssid and bssid from a JSON object string; {"ssid":"A","bssid":"B"} gives a two-entry
     * map. It returns null rather than an empty map when the JSON is malformed or either key is
     * absent, since getString throws for a missing key.
     */
    public static HashMap<String,String> parseWifiInfo(String json) {
        HashMap<String,String> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            String ssid = jsonObject.getString(SSID_KEY);
            String bssid = jsonObject.getString(BSSID_KEY);
            map.put(SSID_KEY,ssid);
            map.put(BSSID_KEY,bssid);
        } catch (JSONException e) {
            e.printStackTrace();
            map = null;
        }
        return map;

    }


    /**
     * Serves both the first attempt and each retry: it puts the screen back into its opening
     * state, then calls openWifi with the stored name and avatar index, using the same defaults as
     * elsewhere.
     */
    private void retryOpenHotspot() {
        userHeadBackground.setImageResource(R.drawable.ic_receive_oval);
        int currentUserIconId = (int) PrefsUtils.getValue("user_head_position", 0);
        userHeadImage.setImageResource(SmartShare.getUserIcon(currentUserIconId));
        stateDescription.setText(getString(R.string.start_hotspot));
        circleAnimator.showImages();
        tryAgainParent.setVisibility(View.GONE);
        HotSpotService.openWifi(getApplication(), (String) PrefsUtils.getValue("user_name", android.os.Build.MODEL), (int) PrefsUtils.getValue("user_head_position", 0));

    }

    /**
     * The background scales from 0.3 to 1 and fades in, while the avatar fades in after 100 ms.
     * setDuration(800) on the outer set applies to every child, so the avatar's 900 ms fade
     * becomes 800 ms. When everything ends, the circles start and the name is shown.
     */
    private void playEntranceAnimation(View headBackgroundView,View headView) {
        ObjectAnimator scaleXHead = ObjectAnimator.ofFloat(headBackgroundView, "scaleX", 0.3f, 1.0f);
        ObjectAnimator scaleYHead = ObjectAnimator.ofFloat(headBackgroundView, "scaleY", 0.3f, 1.0f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(headBackgroundView,"alpha",0f,1f);
        alpha.setInterpolator(new AccelerateInterpolator());
        scaleXHead.setInterpolator(new AccelerateInterpolator());
        scaleYHead.setInterpolator(new AccelerateInterpolator());
        AnimatorSet headAnimatorSet = new AnimatorSet();
        headAnimatorSet.playTogether(scaleXHead,scaleYHead,alpha);
        headAnimatorSet.setDuration(800);
        AnimatorSet headAlpha = new AnimatorSet();
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(headView,"alpha",0f,1f);

        animatorAlpha.setDuration(900);
        animatorAlpha.setStartDelay(100);
        headAlpha.playTogether(animatorAlpha);
        AnimatorSet finalAnimatorSet = new AnimatorSet();
        finalAnimatorSet.playTogether(headAnimatorSet, headAlpha);
        finalAnimatorSet.setDuration(800);
        finalAnimatorSet.start();
        // The listener is attached after start; only its end callback does work, and that arrives
        // later.
        finalAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                circleAnimator.start();
                userNameText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.try_again_open_ap:
                retryOpenHotspot();
                break;

            case R.id.try_again_open_qr_code:
                // The retry inside the QR view closes the QR view first.
                hideQrCode();
                retryOpenHotspot();
                break;
            case R.id.qrcode_container:
                hideQrCode();
                break;
            case R.id.activity_back:
                exitActivity();
                break;
            default:
                break;
        }
    }


    private void hideQrCode() {
        if (qrCodeContainer.getVisibility() == View.VISIBLE) {
            qrCodeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the hotspot service before closing, so leaving this screen tears the hotspot down.
     */
    private void exitActivity() {
        HotSpotService.destroy(this);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a visible QR code and consumes the key. With the QR code gone, it
        // exits and still passes the key to the base class. An INVISIBLE container takes neither
        // branch.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (qrCodeContainer.getVisibility() == View.VISIBLE) {
                qrCodeContainer.setVisibility(View.GONE);
                return true;
            } else if (qrCodeContainer.getVisibility() == View.GONE) {
                exitActivity();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the circle animation together with the activity.
        circleAnimator.cancel();

    }
}
