/*
 * Common base for the app's screens. It replaces the action bar title with a custom title bar,
 * locks phones to portrait, and starts and stops an analytics logger as the screen resumes and
 * pauses. It also forwards permission and activity results to PermissionUtils, and keeps the
 * app-wide selected file list across instance-state save and restore. Subclasses call
 * super.onCreate first, set their own layout afterwards, and reach the title bar through the
 * protected view fields. initViews, initData and onBeforeFinish are empty hooks; only
 * onBeforeFinish is called here.
 */
package com.zalvilor.android.airshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.PermissionUtils;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener
{
    private boolean isTablet;
    
    /**
     * Same object as this, kept for code that needs an Activity reference.
     */
    protected Activity activity;
    
    protected ActionBar actionBar;
    
    protected View titleBar, titleBarParent;
    
    protected ImageView backButton, confirmButton;
    
    protected TextView titleText;
    
    protected LinearLayout titleBarContainer;
    
    private AnalyticsLogger tracker;
    
    protected FirebaseAnalytics analytics;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Drop saved fragment state so fragments are not restored automatically
        if (savedInstanceState != null)
        {
            savedInstanceState.remove("android:support:fragments");
        }
        // The removal has to come before super.onCreate, since that is where the support base
        // restores fragments from this bundle.
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set. Subclasses set theirs
        // only after this onCreate returns, and can override the hook to request other features.
        initWindowFeatures();
        activity = this;
        // isTablet comes from a resource boolean, so its value follows the configuration
        // qualifiers. The orientation check skips the call when portrait is already requested.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // If getSupportActionBar returns null, every title bar field stays null, and subclasses
        // that use confirmButton or titleText rely on the action bar being present.
        setupToolbar();
        tracker = new AnalyticsLogger(this);
        analytics = FirebaseAnalytics.getInstance(this);
    }
    
    protected void initWindowFeatures()
    {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
    }
    
    protected void setupToolbar()
    {
        actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayOptions(16);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0.0f);
            // This custom title layout replaces the standard title, because the calls above hide
            // home, up and title and enable the custom view.
            View v = getLayoutInflater().inflate(R.layout.activity_title, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
            params.width = -1;
            v.setLayoutParams(params);
            actionBar.setCustomView(v);
            titleBar = actionBar.getCustomView();
            // After setCustomView the view's parent is the support Toolbar; its padding is cleared
            // around the title bar.
            Toolbar parent = (Toolbar) v.getParent();
            parent.setPadding(0, 0, 0, 0);
            // titleBarParent and titleBarContainer look up the same id, so both refer to one view
            // with different types.
            titleBarParent = titleBar.findViewById(R.id.titlebar_parent);
            backButton = (ImageView) titleBar.findViewById(R.id.activity_back);
            confirmButton = (ImageView) titleBar.findViewById(R.id.activity_make_sure);
            titleText = (TextView) titleBar.findViewById(R.id.activity_title);
            titleBarContainer = (LinearLayout) titleBar.findViewById(R.id.titlebar_parent);
            // Both buttons report to onClick. The base handles only back, and subclasses such as
            // FeedbackActivity check confirmButton after calling super.onClick.
            backButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
            titleText.setText(getTitle());
        }
    }
    
    protected void initViews()
    {
    }
    
    protected void initData()
    {
    }
    
    protected void onBeforeFinish()
    {
    }
    
    @Override
    public void onClick(View v)
    {
        // Back gives subclasses a chance to act in onBeforeFinish before the screen closes.
        if (backButton == v)
        {
            onBeforeFinish();
            finish();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the framework dispatches the result, PermissionUtils receives it too, so shared
        // permission handling runs for every screen.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // PermissionUtils also receives the request code of every activity result, together with
        // this activity.
        PermissionUtils.onActivityResult(this, requestCode);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // start here and stop in onPause bracket the time the screen is in the foreground.
        tracker.start();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        tracker.stop();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null && outState.containsKey("APPLICATION_TRANSFER_DATA"))
        {
            outState.remove("APPLICATION_TRANSFER_DATA");
        }
        // The selected file list lives in the SmartShare application object. Saving it here lets
        // it survive a process kill and recreation, and putSerializable requires getSelectedFiles
        // to return a Serializable value.
        outState.putSerializable("APPLICATION_TRANSFER_DATA",
                ((SmartShare) getApplication()).getSelectedFiles());
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores only when the key was saved; the raw ArrayList cast is unchecked, which is why
        // the method suppresses that warning.
        if (savedInstanceState != null && savedInstanceState.containsKey("APPLICATION_TRANSFER_DATA"))
        {
            ((SmartShare) getApplication())
                    .setSelectedFiles((ArrayList) savedInstanceState.getSerializable("APPLICATION_TRANSFER_DATA"));
        }
    }
}
