/*
 * Loads the installed apps on a worker thread, sorts them by app name and shows them in a
 * sticky-header grid where tapping a cell toggles whether it is checked. onCreateView builds the
 * views once and then calls initAdapter, which starts the loader only while there is no adapter or
 * it is empty. run posts a single message to the Handler, and handleMessage, on the UI thread,
 * fills in the section titles and the items. Check changes go out through dispatchFileCheck and
 * come back through onFileChecked.
 */
package com.zalvilor.android.airshare.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalvilor.android.airshare.adapter.AppListAdapter;
import com.zalvilor.android.airshare.bean.AppInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.utils.ApkIconUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.zalvilor.android.hishare.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppSelectFragment extends BaseSelectFragment {

    private StickyGridHeadersGridView gridView;
    private AppListAdapter adapter;

    public static AppSelectFragment newInstance(){
        AppSelectFragment fragment = new AppSelectFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid and loading views are built only the first time, so a recreated view keeps the
        // grid that already holds the list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_app_classify, container, false);
            initViews();
            initGridView();
        }
        initAdapter();
        // The listener is set again on every call because initAdapter may have replaced the
        // adapter, and it has to wrap that adapter's image loader.
        gridView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(adapter.getImageLoader(), false, false));
        return rootView;
    }


    private void initGridView() {
        gridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.stickgridviewApp);
        gridView.setSelector(android.R.color.transparent);
        gridView.setOnItemClickListener(this);

    }

    protected void initAdapter() {
        // A reload happens only when there is no adapter or it holds no items. The Handler is
        // created before the thread starts because run posts its result to it.
        if (adapter == null || adapter.getCount() == 0) {
            adapter = new AppListAdapter(activity);
            gridView.setAdapter(adapter);
            handler = new Handler(this);
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppInfo item = adapter.getItem(position);
        // After the toggle, item.isChecked() holds the new state, so the flag passed on is its
        // negation: a cell that has just become checked is dispatched with false.
        boolean isCheck = item.isChecked();
        adapter.getItem(position).setIsChecked(!isCheck);
        adapter.notifyDataSetChanged();
        dispatchFileCheck(!item.isChecked(),item);
    }

    @Override
    public void onFileChecked(boolean isCheckAction, FileInfo fileInfo) {
        // A true flag only redraws. Otherwise the entry that indexOf matches to fileInfo through
        // its equals is unchecked, and nothing changes if no entry matches.
        if(isCheckAction && adapter!=null){
            adapter.notifyDataSetChanged();
        }
        else if(fileInfo!=null && adapter!=null && adapter.getItems()!=null&&adapter.getItems().size()>0){
            int index = adapter.getItems().indexOf(fileInfo);
            if(index!=-1){
                ((AppInfo)adapter.getItems().get(index)).setIsChecked(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_NOT_LOADED:
                loadingView.setVisibility(View.GONE);
                loadEndView.setVisibility(View.VISIBLE);
                break;
            case MSG_EMPTY:
                loadingView.setVisibility(View.GONE);
                loadEndView.setVisibility(View.VISIBLE);
                break;

            // 初始化view
            case MSG_LOADED:
                loadingLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);

                // As an example, with 12 apps run sets arg1 to 0 and arg2 to 12, so sections[0] is
                // formatted with "12" and sections[1] with "0".
                String[] sections = activity.getResources().getStringArray(R.array.app_titles);
                sections[0] = String.format(sections[0], msg.arg2 + "");
                sections[1] = String.format(sections[1], msg.arg1 + "");
                List<AppInfo> sorted = (List<AppInfo>) msg.obj;
                adapter.setSectionTitles(sections);
                adapter.replaceItems(sorted);
                break;
            default:
                break;
        }

        // The base implementation returns false.
        return super.handleMessage(msg);
    }

    @Override
    public void run() {
        List<AppInfo> items = ApkIconUtils.loadAppInfos(activity);
        // Sorting runs on the worker thread, before the result is posted, so the UI thread
        // receives an ordered list.
        Collections.sort(items, new AppNameComparator());
        Message msg = handler.obtainMessage();
        if (items == null || items.size() <= 0) {
            msg.what = MSG_EMPTY;
        } else {
            msg.what = MSG_LOADED;
            msg.obj = items;
            // arg2 is the item count minus arg1. Because arg1 is fixed at 0, arg2 equals the list
            // size.
            msg.arg1 = 0;
            msg.arg2 = items.size() - msg.arg1;
        }
        handler.sendMessage(msg);
    }

    /**
     * String.compareTo is case-sensitive, so an app named "Zoo" sorts before one named "apple".
     */
    private class AppNameComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo fileInfo, AppInfo fileInfo2) {
            return fileInfo.getAppName().compareTo(fileInfo2.getAppName());
        }
    }
}
