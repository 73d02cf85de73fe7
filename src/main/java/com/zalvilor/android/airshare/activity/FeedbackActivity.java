/*
 * Collects a feedback message and checks connectivity and that the text is not empty. It then
 * posts the message with the device token and an optional rating score on a background thread.
 * That thread reports a result code through a Handler created on the UI thread, and handleMessage
 * hides the loading view, shows a toast and closes the screen on success. deviceId is filled from
 * the cached access token before the thread starts, and the thread fetches a token if that was
 * empty; without a token nothing is posted and the send counts as failed.
 */
package com.zalvilor.android.airshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.dialog.PermissionDialog;
import com.zalvilor.android.airshare.network.HttpClient;
import com.zalvilor.android.airshare.network.NameValuePair;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.LoadingDialogView;
import com.zalvilor.android.airshare.utils.NetworkUtils;
import com.zalvilor.android.airshare.utils.RequestParams;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.hishare.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements Handler.Callback
{
    
    private LoadingDialogView loadingView;
    
    private EditText feedbackInput;
    
    private String feedbackMessage;
    
    private TextInputLayout inputLayout;
    
    private Handler handler;
    
    /**
     * Result codes travel as Message.what; both are constant values, which lets handleMessage use
     * them as switch labels.
     */
    private final int successCode = 1;
    
    private final int failureCode = 0;
    
    private static final String KEY_OS = "o";
    
    private static final String KEY_PACKAGE_NAME = "pn";
    
    private static final String KEY_LANGUAGE = "l";
    
    private static final String KEY_VERSION = "v";
    
    private static final String KEY_DEVICE_INFO = "dit";
    
    private static final String KEY_MODEL = "mi";
    
    private static final String KEY_USER = "u";
    
    private static final String KEY_TOKEN = "tk";
    
    private String deviceId;
    
    private PermissionDialog permissionDialog;
    
    /**
     * Stays -1 when the launching intent has no rateScore extra.
     */
    private float rateScore = -1f;
    
    private List<NameValuePair> params;
    
    private AnalyticsLogger tracker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initState();
        // initViews relies on confirmButton, which BaseActivity's onCreate already created in
        // setupToolbar; bindListeners then needs the views found here.
        initViews();
        bindListeners();
        tracker = new AnalyticsLogger(this);
    }
    
    private void initState()
    {
        // Created on the UI thread without a Looper argument, so messages posted from the send
        // thread are handled on the UI thread, where views may be touched.
        handler = new Handler(this);
        params = new ArrayList<NameValuePair>();
        Intent intent = getIntent();
        if (intent != null)
        {
            rateScore = intent.getFloatExtra("rateScore", -1f);
        }
    }
    
    @Override
    protected void initViews()
    {
        loadingView = (LoadingDialogView) this.findViewById(R.id.feedback_loading);
        feedbackInput = (EditText) this.findViewById(R.id.feedback_msg_et);
        inputLayout = (TextInputLayout) this.findViewById(R.id.input_layout_name);
        // confirmButton comes from the title bar built by BaseActivity; here it becomes the send
        // button and is made visible through its id.
        confirmButton.setImageResource(R.drawable.ic_flashshare_send_feedback);
        this.findViewById(R.id.activity_make_sure).setVisibility(View.VISIBLE);
        permissionDialog = new PermissionDialog(this);
        loadingView.setBackground(R.color.media_count_color);
        loadingView.setTextColor(getResources().getColor(R.color.white));
    }
    
    private void bindListeners()
    {
        confirmButton.setOnClickListener(this);
        feedbackInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                // Clears the empty-text error as soon as the user types something;
                // validateAndSubmit raises that error.
                if (!TextUtils.isEmpty(s.toString()))
                {
                    inputLayout.setErrorEnabled(false);
                }
            }
        });
    }
    
    @Override
    public void onClick(View v)
    {
        // super.onClick still handles the back button.
        super.onClick(v);
        if (v == confirmButton)
        {
            validateAndSubmit();
        }
    }
    
    private void validateAndSubmit()
    {
        // Without a network the message text is not read at all.
        if (!NetworkUtils.isNetworkConnected())
        {
            ToastUtils.showLongToastRes(this, R.string.feedback_activity_check_network);
        }
        else
        {
            feedbackMessage = feedbackInput.getText().toString();
            if (TextUtils.isEmpty(feedbackMessage))
            {
                ToastUtils.showLongToastRes(this,
                        R.string.feedback_activity_send_hint_msg);
                inputLayout.setErrorEnabled(true);
                inputLayout.setError(getString(R.string.feedback_activity_send_hint_msg));
            }
            else
            {
                startSending();
            }
        }
    }
    
    // Posts the feedback and returns successCode when the server answers result 0
    private int postFeedback()
    {
        // The rating is sent as text through string concatenation: the default -1 becomes "-1.0",
        // and a score of 4 becomes "4.0".
        List<NameValuePair> localparams = RequestParams.buildParamsWithOutcome(this,
                deviceId, feedbackMessage, "" + rateScore);
        String url = StoragePaths.resolvePath("commons/api/feedback");
        int code = failureCode;
        try
        {
            // Blocking network call, so postFeedback is called only from the send thread.
            String data = HttpClient.post(this, url, localparams);
            if (!TextUtils.isEmpty(data))
            {
                JSONObject resultObj = new JSONObject(data);
                // optInt returns 0 when the key is missing or not a number, so a JSON object
                // without result is also taken as success.
                if (resultObj.optInt("result") == 0)
                {
                    code = successCode;
                }
            }
        }
        catch (IOException e)
        {
            // Network and parse errors are only logged, and code stays failureCode, as it does for
            // an empty response.
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return code;
    }
    
    private void startSending()
    {
        loadingView.setShowText(getString(R.string.feedback_activity_dialog_text));
        loadingView.show();
        SmartShare shareApp = SmartShare.getInstance();
        // Read on the UI thread; the send thread falls back to fetchToken when this is empty.
        deviceId = shareApp.getAccessToken();
        sendInBackground();
    }
    
    private void sendInBackground()
    {
        new Thread(new Runnable(){
            
            @Override
            public void run()
            {
                int result = failureCode;
                if (TextUtils.isEmpty(deviceId))
                {
                    SmartShare shareApp = SmartShare.getInstance();
                    // fetchToken is called on the send thread, not the UI thread.
                    deviceId = shareApp.fetchToken();
                }
                if (!TextUtils.isEmpty(deviceId))
                {
                    result = postFeedback();
                }
                // obtainMessage takes a pooled Message, and what carries successCode or
                // failureCode back to handleMessage.
                Message msg = handler.obtainMessage();
                msg.what = result;
                handler.sendMessage(msg);
            }
        }).start();
    }
    
    @Override
    public boolean handleMessage(Message msg)
    {
        // Runs on the UI thread, and the loading view is hidden whatever the result.
        loadingView.dismiss();
        switch (msg.what)
        {
            case failureCode:
                ToastUtils.showLongToastRes(this, R.string.send_fail);
                break;
            case successCode:
                ToastUtils.showLongToastRes(this, R.string.send_success);
                // Only success closes the screen; on failure the typed text stays for another try.
                finish();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, and for a plain
        // Handler that does nothing.
        return false;
    }
    
}
