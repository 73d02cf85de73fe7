/*
 * Alternately pulses two ImageViews, scaling one up and back down on each timer tick. setTargets
 * builds one AnimatorSet per view, and scheduleStart posts a message that after 1500 ms reaches
 * handleMessage, which starts the CountDownTimer; onTick plays the animator at currentIndex and
 * flips the index between 0 and 1. One instance is shared through getInstance, and stop or release
 * cancel the timer; release also drops the animators and pending messages.
 */
package com.zalvilor.android.airshare.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PulseAnimator implements Handler.Callback {
    private Context context;
    /**
     * Holds the context from the first getInstance call; contexts passed later are ignored.
     */
    private static PulseAnimator instance;
    private List<Animator> animators;
    private boolean isRunning;
    private CountDownTimer timer;
    /**
     * Starts at -1; start and handleMessage advance it before starting the timer, so onTick first
     * sees 0.
     */
    private int currentIndex = -1;
    private Handler handler;

    private PulseAnimator(Context context) {
        this.context = context;
        handler = new Handler(this);
        animators = new ArrayList<>();
        timer = new CountDownTimer(Long.MAX_VALUE, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Plays only when both animators exist, so after release ticks just flip the
                // index; e.g. index 0 plays target0 and becomes 1, and the next tick plays target1
                // and returns to 0.
                if (animators.size() == 2) {
                    animators.get(currentIndex % 2).start();
                }
                currentIndex = (currentIndex + 1) % 2;
            }

            @Override
            public void onFinish() {

            }
        };
    }

    public static PulseAnimator getInstance(Context context) {
        if (instance == null) {
            instance = new PulseAnimator(context);
        }
        return instance;
    }


    public void setTargets(ImageView target0, ImageView target1) {
        animators.clear();
        // With isRunning set here, start does nothing until stop; scheduleStart starts the timer
        // regardless.
        isRunning = true;
        animators.add(buildPulseAnimator(target0));
        animators.add(buildPulseAnimator(target1));
    }

    public void scheduleStart() {
        handler.sendEmptyMessageDelayed(0, 1500);
    }

    private Animator buildPulseAnimator(ImageView target) {
        // Grow to 1.1x in 200 ms, then after a 1000 ms delay shrink back in 200 ms; both sets
        // start together, so one pulse spans 1200 ms, inside the 3000 ms tick.
        ObjectAnimator enLargeX = ObjectAnimator.ofFloat(target, "scaleX", 1f, 1.1f);
        ObjectAnimator enLargeY = ObjectAnimator.ofFloat(target, "scaleY", 1f, 1.1f);
        AnimatorSet enLargeSet = new AnimatorSet();
        enLargeSet.playTogether(enLargeX, enLargeY);
        AnimatorSet animatorSet = new AnimatorSet();
        enLargeSet.setDuration(200);
        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(target, "scaleX", 1.1f, 1f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(target, "scaleY", 1.1f, 1f);
        AnimatorSet shrinkSet = new AnimatorSet();
        shrinkSet.playTogether(shrinkX, shrinkY);
        shrinkSet.setDuration(200);
        shrinkSet.setStartDelay(1000);
        animatorSet.playTogether(enLargeSet, shrinkSet);
        return animatorSet;
    }

    public void start() {
        if (!isRunning) {
            isRunning = true;
            currentIndex = (currentIndex + 1) % 2;
            timer.start();

        }
    }

    public void stop() {
        timer.cancel();
        isRunning = false;
    }

    public void release() {
        if (animators != null && animators.size() > 0) {
            animators.clear();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (handler != null) {
            // Removes a pending scheduleStart message so handleMessage cannot restart the timer
            // after release.
            handler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    public boolean handleMessage(Message message) {
        currentIndex = (currentIndex + 1) % 2;
        timer.start();
        return false;
    }
}
