/*
 * Lets the user edit the display name and pick a head icon. onCreate reads a guide flag from the
 * extras, builds the views and loads the stored name and icon. Grid clicks only change the preview
 * and selectedHead, and the text watcher caps the name's weighted length. Nothing is stored until
 * the confirm button saves both values through UserPrefs and brings MainActivity forward.
 */
package com.zalvilor.android.airshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.adapter.UserHeadAdapter;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.PrefsUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.airshare.utils.UserPrefs;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

public class UserInfoSettingActivity extends BaseActivity implements TextWatcher {

    private UserPrefs userInfoStore;

    private GridView headGrid;
    private EditText nameEdit;
    private ImageView headImage;
    private UserHeadAdapter headAdapter;
    private String guideFlag;
    /**
     * Index into SmartShare.getUserIcons, used for the preview and saved on confirm.
     */
    private int selectedHead;

    private AnalyticsLogger tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_info);
        // Created before initViews, because loadUserInfo, called from there, reads the stored name
        // and position.
        userInfoStore = new UserPrefs();
        guideFlag = readGuideFlag();

        tracker = new AnalyticsLogger(this);
        initViews();
        bindListeners();
    }


    @Override
    protected void initViews() {
        headGrid = (GridView) findViewById(R.id.set_user_info_img_grid);
        nameEdit = (EditText) findViewById(R.id.set_info_set_user_name_et);
        headImage = (ImageView) findViewById(R.id.set_info_set_user_head_img);
        headGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        headGrid.setVerticalScrollBarEnabled(false);
        // backButton and confirmButton come from BaseActivity; here they get the close and check
        // icons.
        backButton.setImageResource(R.drawable.ic_close);
        confirmButton.setImageResource(R.drawable.ic_app_checked);
        findViewById(R.id.activity_make_sure).setVisibility(View.VISIBLE);
        loadUserInfo();
    }

    private void bindListeners() {
        headGrid.setOnItemClickListener(this);
        nameEdit.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The base class handles the click first; only the confirm button saves.
        if (v == confirmButton) {
            saveUserInfo();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The preview is reloaded only when a different icon is tapped.
        if (selectedHead != position) {
            headImage.setImageResource(SmartShare.getUserIcons()[position]);
            selectedHead = position;
        }
    }

    private void saveUserInfo() {
        String userName = nameEdit.getText().toString();
        // An empty name is rejected with a toast and the screen stays open.
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showLongToastRes(this, R.string.set_user_info_user_name_empty);
        } else {
            userInfoStore.setUserName(userName);
            userInfoStore.setUserHeadPosition(selectedHead);
            Intent intent = new Intent(UserInfoSettingActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns null when there is no intent, no extras or no such key.
     */
    private String readGuideFlag() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                return bundle.getString("guide_to_set_user_info_flag");
            }
        }
        return null;
    }

    private void loadUserInfo() {
        String userName = userInfoStore.getUserName();
        if (!TextUtils.isEmpty(userName)) {
            nameEdit.setText(userName);
            nameEdit.requestFocus();
        }
        List<Integer> headIcons = new ArrayList<Integer>();
        for (int ht : SmartShare.getUserIcons()) {
            headIcons.add(ht);
        }

        headAdapter = new UserHeadAdapter(this, headIcons);
        headGrid.setAdapter(headAdapter);

        // -1 means no head position is stored; one is then derived from the name's hash, so a hash
        // of 17 with 8 icons gives index 1.
        if (-1 == (int) PrefsUtils.getValue("user_head_position", -1)) {
            selectedHead = Math.abs(userName.hashCode()) % SmartShare.getUserIcons().length;
        } else {
            selectedHead = userInfoStore.getUserHeadPosition();

        }
        headImage.setImageResource(SmartShare.getUserIcons()[selectedHead]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Weights the text: characters in the listed ranges or at or above 0x80 count 2, others count
     * 1, and counting stops once 15 is passed. When it is passed, the character before the cursor
     * through the selection end is removed, so 14 ASCII letters plus one such character gives 16
     * and that character is deleted.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            int selectionStart = nameEdit.getSelectionStart();
            int selectionEnd = nameEdit.getSelectionEnd();
            char editData[] = s.toString().toCharArray();
            final int minEmoji = 0x80, minCjk = 0x2E80, maxFeLen = 0xFE4F, minFELen = 0xA13F, maxFELen2 = 0xAA40;
            int curLen = 0;
            for (int i = 0; i < editData.length; i++) {
                if ((editData[i] <= maxFeLen && editData[i] >= minCjk) || (editData[i] <= maxFELen2 && editData[i] >= minFELen) || editData[i] >= minEmoji) {//是中文字符
                    curLen += 2;
                } else {
                    curLen++;
                }
                if (curLen > 15) {
                    break;
                }
            }
            if (curLen > 15) {
                s.delete(selectionStart - 1, selectionEnd);
            }
        }
    }
}
