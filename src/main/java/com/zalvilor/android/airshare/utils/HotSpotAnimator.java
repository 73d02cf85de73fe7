/*
 * Owns the scan screen's animations. setOffset and getOffsetAnimation share one offset, so
 * setOffset must run first, or the view stays put at offset zero. Pairs added with addImagePair
 * animate from startAnimations until stopAnimations cancels them.
 */
package com.zalvilor.android.airshare.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.zalvilor.android.airshare.bean.HotSpotInfo;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan screen's animations: the radar circles pulsing in a loop (ImagePairAnimator), the
 * selected receiver moving to the top, and the other receivers fading out.
 */
public class HotSpotAnimator {

    private static final int OFFSET_DURATION = 500;
    private static final int HIDE_DURATION = 300;

    private final ImagePairAnimator pairAnimator =
            new ImagePairAnimator(R.drawable.shape_cycle_inner, R.drawable.shape_cycle_outer);
    /**
     * Distance in pixels from the view's own position that getOffsetAnimation moves it; set by
     * setOffset.
     */
    private float offsetX;
    private float offsetY;

    public void addImagePair(View inner, View outer) {
        pairAnimator.addPair(inner, outer);
    }

    public void startAnimations() {
        pairAnimator.start();
    }

    public void stopAnimations() {
        pairAnimator.cancel();
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Moves a view by the last offset and keeps it there.
     */
    public Animation getOffsetAnimation() {
        TranslateAnimation animation = new TranslateAnimation(0, offsetX, 0, offsetY);
        animation.setDuration(OFFSET_DURATION);
        // fillAfter keeps the drawn view at the end spot, but its layout position and touch area
        // do not move.
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Fades out the headers of every spot but the selected one.
     */
    public Animator createHideOthersAnimator(List<HotSpotInfo> spots, HotSpotInfo selected) {
        List<Animator> fades = new ArrayList<Animator>();
        for (HotSpotInfo spot : spots) {
            // Skips the selected spot by identity and any spot whose header view does not exist
            // yet; with no other spots the set is empty and ends at once.
            if (spot != selected && spot.getHeaderView() != null) {
                fades.add(ObjectAnimator.ofFloat(spot.getHeaderView(), "alpha", 1f, 0f));
            }
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(fades);
        set.setDuration(HIDE_DURATION);
        // Returned unstarted; the caller starts it.
        return set;
    }
}
