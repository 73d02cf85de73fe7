/*
 * Shared base for the selection tabs. It holds the loading views, the root view, and the Handler
 * and loader thread that subclasses create, along with no-op hooks for clicks, messages and run.
 * onAttach keeps the host as a SmartShareMainActivity, and dispatchFileCheck reports each check
 * change to it. The host reports changes back through onFileChecked, and onDestroy clears the
 * Handler's queue.
 */
package com.zalvilor.android.airshare.fragment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.activity.SmartShareMainActivity;
import com.zalvilor.android.airshare.bean.ContactsFileInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.utils.PermissionUtils;
import com.zalvilor.android.hishare.R;

public class BaseSelectFragment extends Fragment implements Handler.Callback,
        View.OnClickListener, AdapterView.OnItemClickListener,Runnable {

    public static final int MSG_IDLE = 0;

    /**
     * These are the msg.what codes: MSG_NOT_LOADED is -1, MSG_EMPTY is 0 and MSG_LOADED is 1.
     */
    protected static final int MSG_EMPTY = 0;
    protected static final int MSG_NOT_LOADED = MSG_IDLE - 1;
    protected static final int MSG_LOADED = MSG_IDLE + 1;
    /**
     * Subclasses create this on the UI thread before starting the loader thread, which posts its
     * result to it.
     */
    protected Handler handler;
    protected Thread thread;
    protected View loadingLayout;
    protected View loadingView;
    protected View loadEndView;
    protected TextView loadDescText;
    protected TextView loadingDescText;
    protected ImageView loadIcon;
    protected View rootView;
    protected Activity activity;

    /**
     * Uses getActivity(), so the result depends on the fragment being attached.
     */
    protected boolean hasStoragePermission() {
        return PermissionUtils.hasPermission(getActivity(), PermissionUtils.PERMISSIONS);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The cast throws ClassCastException if the host is any other activity type.
        mainActivity = (SmartShareMainActivity) this.activity;
    }


    /**
     * rootView must already be inflated. The loading layout starts out visible, and each
     * subclass's handleMessage later hides it or shows the empty state.
     */
    protected void initViews() {
        loadingLayout = rootView.findViewById(R.id.rl_load_parent);
        loadingView = rootView.findViewById(R.id.loading);
        loadEndView = rootView.findViewById(R.id.loadend);
        loadIcon = (ImageView) rootView.findViewById(R.id.loadicon);
        loadingDescText = (TextView) rootView.findViewById(R.id.loadingdesc);
        loadDescText = (TextView) rootView.findViewById(R.id.loaddesc);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Assigned in onAttach and null before that.
     */
    protected SmartShareMainActivity mainActivity;

    /**
     * The runnable runs through the host's runOnUiThread. AddedRunnable skips its work if the
     * fragment is no longer added by the time it runs.
     */
    protected void postToUi(AddedRunnable runnable) {
        mainActivity.runOnUiThread(runnable);
    }

    protected void dispatchFileCheck(boolean isCheckAction,FileInfo fileInfo){
        // Contacts entries go to a separate host method that does not receive the flag.
        if(fileInfo instanceof ContactsFileInfo){
            mainActivity.onContactsFileChecked((ContactsFileInfo)fileInfo);
        }
        else{
            mainActivity.onFileChecked(isCheckAction, fileInfo);
        }

    }

    public void onFileChecked(boolean isCheckAction, FileInfo fileInfo){
        // override in subclass
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void run() {

    }

    abstract class AddedRunnable implements Runnable {

        @Override
        public void run() {
            if (isAdded()) {
                doWork();
            }
        }

        abstract void doWork();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Passing null removes every pending callback and message, so a result still queued at
            // this point is never handled.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
