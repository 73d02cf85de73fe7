/*
 * Supplies the five content-selection pages (apps, pictures, videos, audio and files) in that
 * fixed order, with tab titles read from a string array resource; getItem returns the pre-built
 * fragment for a position.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalvilor.android.airshare.fragment.AppSelectFragment;
import com.zalvilor.android.airshare.fragment.AudioSelectFragment;
import com.zalvilor.android.airshare.fragment.BaseSelectFragment;
import com.zalvilor.android.airshare.fragment.FileSelectFragment;
import com.zalvilor.android.airshare.fragment.PictureSelectFragment;
import com.zalvilor.android.airshare.fragment.VideoSelectFragment;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择发送内容界面的Adapter
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /** Fragment列表 */
	private List<BaseSelectFragment> fragments;
    /** Tab标签列表 */
	private String[] tabTitles;

    /**
     * Leaves fragments and tabTitles unset; only the two-argument constructor fills them, and
     * getCount and getItem need both.
     */
    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    public TabPagerAdapter(Context context, FragmentManager fm){
        super(fm);
        fragments = new ArrayList<BaseSelectFragment>();
        fragments.add(AppSelectFragment.newInstance());
        fragments.add(PictureSelectFragment.newInstance());
        fragments.add(VideoSelectFragment.newInstance());
        fragments.add(AudioSelectFragment.newInstance());
        fragments.add(FileSelectFragment.newInstance());
        // The titles array lines up with the fragment order and sets the page count, so it must
        // not have more entries than the five fragments, or getItem would index past the list.
        tabTitles = context.getResources().getStringArray(R.array.tab_titles);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

	@Override
	public CharSequence getPageTitle(int position) {
		return tabTitles[position];
	}

}
