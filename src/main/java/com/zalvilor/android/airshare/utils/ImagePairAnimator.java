/*
 * Plays a looping scale-and-fade animation over a list of ImageView pairs, one pair after another.
 * Each pair gets its own animator when it is added: an enter phase that scales both views down and
 * fades the first in, then an exit phase that shrinks them further. The class listens to both the
 * enter phase and the whole animation. The end of an enter phase starts the next pair, so pairs
 * overlap, and the end of the whole animation hides that pair's views. After the last pair, the
 * loop returns to the first after a delay until cancel is called.
 */
package com.zalvilor.android.airshare.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ImagePairAnimator implements Animator.AnimatorListener {

    /**
     * First image scale: 1 to 0.75 during enter, then 0.75 to 0.55 during exit.
     */
    private static final float START_SCALE = 1F;
    private static final float MID_SCALE = 0.75F;
    private static final float END_SCALE = 0.55F;

    /**
     * Second image scale: 1.02 to 0.86 during enter, then 0.86 to 0.63 during exit.
     */
    private static final float SECOND_START_SCALE = 1.02f;
    private static final float SECOND_MID_SCALE = 0.86F;
    private static final float SECOND_END_SCALE = 0.63F;

    /**
     * Durations are in milliseconds. The next pair starts when this pair's 250 ms enter ends, so a
     * new pair begins every 250 ms while each 340 ms exit overlaps the following pairs.
     */
    private static final int FIRST_DURATION = 250;
    private static final int SECOND_DURATION = 340;
    /**
     * Start delay in ms, set on the first pair's animator when the loop wraps. It stays set, so
     * later starts of that animator, including from start(), also wait.
     */
    private static final int RESTART_DELAY = 1000;

    /**
     * Both factors are 1.2, so the X and Y scales ease identically.
     */
    private static final float ACCELERATE_FACTOR = 1.2f;
    private static final float DECELERATE_FACTOR = 1.2f;

    /**
     * Index of the pair whose animation was started last; showNext advances it.
     */
    private int currentIndex = 0;
    private boolean cancelled = false;
    /**
     * imagePairs and animators are parallel lists: the animator at index i drives the pair at
     * index i, and onAnimationEnd relies on this.
     */
    private List<ImageView[]> imagePairs = new ArrayList<ImageView[]>();
    private int secondImageRes = 0;
    private int firstImageRes = 0;
    private List<Animator> animators = new ArrayList<Animator>();

    public ImagePairAnimator(int firstImageRes, int secondImageRes) {
        this.secondImageRes = secondImageRes;
        this.firstImageRes = firstImageRes;
    }

    public void addPair(View first, View second) {
        // Both views must be ImageViews, or the casts throw. The animator is built right away for
        // the new last index.
        ImageView[] imageViews = new ImageView[2];
        imageViews[0] = (ImageView) first;
        imageViews[1] = (ImageView) second;
        imagePairs.add(imageViews);
        animators.add(createAnimator(imagePairs.size() - 1));
    }

    public void start() {
        // Clears the cancel flag so enter-phase ends chain again. start() needs at least one pair,
        // since it starts animators.get(0).
        cancelled = false;
        showImages();
        Animator animator = animators.get(0);
        animator.start();
    }

    public void cancel() {
        // A cancelled enter phase still ends, and its end must not start the next pair.
        cancelled = true;
        if (animators != null && animators.size() > 0) {
            for (Animator a : animators) {
                if (a != null && a.isRunning()) {
                    a.cancel();
                }
            }
        }
    }

    public void showImages() {
        for (ImageView[] imageViews : imagePairs) {
            // Every pair gets the same two resources: the first view shows firstImageRes and the
            // second shows secondImageRes.
            imageViews[0].setImageResource(firstImageRes);
            imageViews[1].setImageResource(secondImageRes);
        }
    }

    public void clearImages() {
        for (ImageView[] imageViews : imagePairs) {
            // Resource id 0 clears the drawable on both views.
            imageViews[0].setImageResource(0);
            imageViews[1].setImageResource(0);
        }
    }

    private Animator createAnimator(int index) {
        ImageView[] imageViews = imagePairs.get(index);

        // first image
        View first = imageViews[0];
        ObjectAnimator firstScaleEnterX = ObjectAnimator.ofFloat(first, "scaleX", new float[] {
                START_SCALE, MID_SCALE
        });
        ObjectAnimator firstScaleEnterY = ObjectAnimator.ofFloat(first, "scaleY", new float[] {
                START_SCALE, MID_SCALE
        });
        // Alpha rises linearly to 0.6667 while the scale eases.
        ObjectAnimator firstAlpha = ObjectAnimator.ofFloat(first, "alpha", new float[] {
                0, 0.6667F
        });
        firstAlpha.setInterpolator(new LinearInterpolator());
        firstScaleEnterX.setInterpolator(new DecelerateInterpolator(ACCELERATE_FACTOR));
        firstScaleEnterY.setInterpolator(new DecelerateInterpolator(DECELERATE_FACTOR));

        AnimatorSet firstEnter = new AnimatorSet();
        firstEnter.playTogether(firstScaleEnterX, firstScaleEnterY, firstAlpha);

        ObjectAnimator scaleExitX = ObjectAnimator.ofFloat(first, "scaleX", new float[] {
                MID_SCALE, END_SCALE
        });
        ObjectAnimator scaleExitY = ObjectAnimator.ofFloat(first, "scaleY", new float[] {
                MID_SCALE, END_SCALE
        });
        scaleExitX.setInterpolator(new AccelerateInterpolator(ACCELERATE_FACTOR));
        scaleExitY.setInterpolator(new AccelerateInterpolator(DECELERATE_FACTOR));
        AnimatorSet firstExit = new AnimatorSet();
        firstExit.playTogether(scaleExitX, scaleExitY);

        // second image
        View second = imageViews[1];
        ObjectAnimator secondScaleEnterX = ObjectAnimator.ofFloat(second, "scaleX", new float[] {
                SECOND_START_SCALE, SECOND_MID_SCALE
        });
        ObjectAnimator secondScaleEnterY = ObjectAnimator.ofFloat(second, "scaleY", new float[] {
                SECOND_START_SCALE, SECOND_MID_SCALE
        });

        secondScaleEnterX.setInterpolator(new DecelerateInterpolator(ACCELERATE_FACTOR));
        secondScaleEnterY.setInterpolator(new DecelerateInterpolator(DECELERATE_FACTOR));

        AnimatorSet secondEnter = new AnimatorSet();
        secondEnter.playTogether(secondScaleEnterX, secondScaleEnterY);

        ObjectAnimator secondScaleExitX = ObjectAnimator.ofFloat(second, "scaleX", new float[] {
                SECOND_MID_SCALE, SECOND_END_SCALE
        });
        ObjectAnimator secondScaleExitY = ObjectAnimator.ofFloat(second, "scaleY", new float[] {
                SECOND_MID_SCALE, SECOND_END_SCALE
        });
        secondScaleExitX.setInterpolator(new AccelerateInterpolator(ACCELERATE_FACTOR));
        secondScaleExitY.setInterpolator(new AccelerateInterpolator(DECELERATE_FACTOR));

        AnimatorSet secondExit = new AnimatorSet();
        secondExit.playTogether(secondScaleExitX, secondScaleExitY);

        AnimatorSet enterSet = new AnimatorSet();
        Animator[] enterAnimators = {
                firstEnter, secondEnter
        };
        // setDuration on a set applies to all its children, so both images' enter animations take
        // 250 ms; the exit set does the same with 340 ms.
        enterSet.setDuration(FIRST_DURATION);
        enterSet.playTogether(enterAnimators);
        // The same listener sits on enterSet and on the whole set; onAnimationEnd tells them apart by
        // whether the animator is in animators.
        enterSet.addListener(this);

        AnimatorSet exitSet = new AnimatorSet();
        Animator[] exitAnimators = {
                firstExit, secondExit
        };
        exitSet.setDuration(SECOND_DURATION);
        exitSet.playTogether(exitAnimators);

        AnimatorSet overallAnimator = new AnimatorSet();
        // The exit phase starts as soon as the enter phase ends.
        overallAnimator.playSequentially(enterSet, exitSet);
        overallAnimator.addListener(this);

        return overallAnimator;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // indexOf returns -1 for an enter set, because only the overall animators are stored in
        // the list.
        int index = animators.indexOf(animator);
        if (index == -1) {
            // the enter phase has ended: start the next pair, unless the loop was cancelled
            if (!cancelled) {
                showNext();
            }
        } else {
            // The whole animation of this pair has ended, so its views stay hidden until showNext
            // makes them visible again.
            ImageView[] imageViews = imagePairs.get(index);
            imageViews[0].setVisibility(View.INVISIBLE);
            imageViews[1].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    public void showNext() {
        currentIndex++;
        // Wraps after the last pair: with three pairs, the index goes 0, 1, 2 and then back to 0
        // with the restart delay.
        if (currentIndex == imagePairs.size()) {
            currentIndex = 0;
            animators.get(currentIndex).setStartDelay(RESTART_DELAY);
        }
        ImageView[] imageViews = imagePairs.get(currentIndex);
        View view0 = imageViews[0];
        view0.setVisibility(View.VISIBLE);
        // Alpha is zeroed so the first image starts invisible before the enter fade runs.
        view0.setAlpha(0f);
        View view1 = imageViews[1];
        view1.setVisibility(View.VISIBLE);
        Animator animator = animators.get(currentIndex);
        animator.start();
    }
}
