/*
 * Shows the app's version name and a list of about items. Each item is routed by its view id to a
 * native-app deep link, a browser address, a mail chooser or the in-app WebViewActivity. onCreate
 * sets the layout before calling initViews and bindAboutItems, because both look up views in that
 * layout. Every item then calls back into onItemClick, which picks the action for its id.
 */
package com.zalvilor.android.airshare.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.ApkIconUtils;
import com.zalvilor.android.airshare.utils.DebugLog;
import com.zalvilor.android.airshare.view.CustomAboutItem;
import com.zalvilor.android.hishare.R;

/**
 * About screen. Each CustomAboutItem reports its view id to onItemClick, which routes the click
 * to the matching link, mail or web page.
 */
public class AboutActivity extends BaseActivity implements CustomAboutItem.OnAboutItemClickListener
{
    /**
     * Bundle key under which openWebPage puts the page title into the WebViewActivity intent.
     */
    public static final String EXTRA_TITLE = "title";
    
    /**
     * Bundle key under which openWebPage puts the page address into the WebViewActivity intent.
     */
    public static final String EXTRA_URL = "url";
    
    private TextView versionText;
    
    /**
     * Separate from the logger that BaseActivity keeps privately; only the click handlers below
     * use this one.
     */
    private AnalyticsLogger tracker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        bindAboutItems();
    }
    
    @Override
    protected void initViews()
    {
        tracker = new AnalyticsLogger(this);
        versionText = (TextView) findViewById(R.id.about_app_version_tv);
        // Runs after versionText is assigned, because it writes the formatted version into that
        // view.
        showVersionName();
    }
    
    private void showVersionName()
    {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try
        {
            // Flags 0 asks only for basic package data, which includes versionName; if the lookup
            // throws, packInfo stays null.
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        String version = null;
        if (packInfo != null)
        {
            version = packInfo.versionName;
            // The version name is substituted into the about_app_version resource through
            // String.format, so that string needs one %s-style placeholder.
            String versionString = String.format(getString(R.string.about_app_version), version);
            versionText.setText(versionString);
        }
        else
        {
            // With no package info, the text view keeps its layout text and only a log entry is
            // written.
            DebugLog.logInfoSimple("about_activity_get_version_name_info", "未获取到VersionName");
        }
    }
    
    private void bindAboutItems()
    {
        CustomAboutItem facebook = (CustomAboutItem) findViewById(R.id.about_facebook);
        // Each item reports its own view id back through onItemClick, so this one listener serves
        // all five items.
        facebook.setAboutItemListener(this);
        CustomAboutItem group = (CustomAboutItem) findViewById(R.id.about_group);
        group.setAboutItemListener(this);
        CustomAboutItem gmail = (CustomAboutItem) findViewById(R.id.about_gmail);
        gmail.setAboutItemListener(this);
        CustomAboutItem service = (CustomAboutItem) findViewById(R.id.about_service);
        service.setAboutItemListener(this);
        CustomAboutItem policy = (CustomAboutItem) findViewById(R.id.about_policy);
        policy.setAboutItemListener(this);
    }
    
    private void openWebPage(String url, String title)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        // REORDER_TO_FRONT brings an already running WebViewActivity to the top of the task
        // instead of stacking a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putString(EXTRA_TITLE, title);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    @Override
    public void onItemClick(int resId)
    {
        // Ids come from the five items bound in bindAboutItems; any other id falls to the empty
        // default and does nothing.
        switch (resId)
        {
            case R.id.about_facebook:
                onFacebookClick();
                break;
            case R.id.about_group:
                onGroupClick();
                break;
            case R.id.about_gmail:
                sendEmail();
                break;
            case R.id.about_service:
                openWebPage(getString(R.string.terms_of_use_url), getString(R.string.term_of_service));
                break;
            case R.id.about_policy:
                openWebPage(getString(R.string.privacy_url), getString(R.string.privacy_policy));
                break;
            default:
                ;
        }
    }
    
    private void sendEmail()
    {
        // SENDTO with a mailto URI limits the targets to mail apps, and the chooser lets the user
        // pick one each time.
        Uri uri = Uri.parse("mailto:support@mail.example");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra(Intent.EXTRA_SUBJECT, "");
        it.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(it, ""));
    }
    
    public void onFacebookClick()
    {
        tracker.onPause();
        // Checks by package id whether the social network's native app is present before trying
        // its deep link.
        boolean installed = ApkIconUtils.isAppInstalled(this, "com.facebook.katana");
        if (installed)
        {
            // Prefer the Facebook app, fall back to the browser
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // This deep link asks the native app to show the web page inside itself. If no
                // activity claims the scheme, startActivity throws ActivityNotFoundException and
                // the catch opens the plain address instead.
                Uri uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/SamplePage");
                intent.setData(uri);
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                ApkIconUtils.openUrl(this, "https://www.facebook.com/SamplePage");
            }
        }
        else
        {
            ApkIconUtils.openUrl(this, "https://www.facebook.com/SamplePage");
        }
    }
    
    public void onGroupClick()
    {
        tracker.onResume();
        // Opens the profile address through ApkIconUtils.openUrl, with no native-app check.
        ApkIconUtils.openUrl(this, "https://twitter.com/SamplePage");
    }
    
}
