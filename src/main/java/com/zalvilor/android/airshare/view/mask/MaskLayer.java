/*
 * The layer is a full-screen FrameLayout added to the activity's decor view. It draws the
 * background drawable everywhere except a hole over the target view and hosts the inflated hint.
 * addMask picks the target, hint and callback; show and dismiss attach and detach the layer, and
 * each does nothing when already in that state. On every layout pass the target's rectangle,
 * relative to the layer, is handed to the callback with the hint's measured size, and the offsets
 * it returns are clamped. The inner view reads the outer fields, so a new addMask takes effect on
 * the next layout and draw.
 */
package com.zalvilor.android.airshare.view.mask;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A guide overlay over the whole activity: it dims the screen except for one view of the
 * activity, and shows a hint layout next to it. The callback places the hint through the params'
 * offsets, measured from the view's top-left corner; the hint is kept on screen.
 */
public class MaskLayer {

    public interface MaskCallback {
        void adjust(float width, float height, RectF viewRect, MaskParams params);
    }

    public static class MaskParams {
        public int offsetX;
        public int offsetY;
    }

    private final Activity activity;
    private final MaskView maskView;
    private View target;
    private View hint;
    private MaskCallback callback;

    public MaskLayer(Activity activity) {
        this.activity = activity;
        maskView = new MaskView(activity);
        // Clickable, so taps on the dimmed area are consumed instead of reaching the views beneath
        // it.
        maskView.setClickable(true);
        // A ViewGroup skips onDraw by default; this turns drawing back on so the background and
        // hole appear.
        maskView.setWillNotDraw(false);
    }

    public void setBackgroundRes(int resId) {
        maskView.background = ContextCompat.getDrawable(activity, resId);
    }

    /**
     * Cuts out the view with the given id and shows the hint layout beside it.
     */
    public void addMask(int viewId, int hintLayoutId, MaskCallback callback) {
        // findViewById returns null when the activity has no such view. The layer then draws no
        // hole and leaves the hint where FrameLayout placed it.
        this.target = activity.findViewById(viewId);
        this.callback = callback;
        // Drops the previous hint, so only one hint is ever shown at a time.
        maskView.removeAllViews();
        hint = View.inflate(activity, hintLayoutId, null);
        maskView.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        // Keeps a second show from adding the same view twice, which addView would reject with an
        // IllegalStateException.
        if (maskView.getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(maskView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) maskView.getParent();
        if (parent != null) {
            parent.removeView(maskView);
        }
    }

    public View getView() {
        return maskView;
    }

    /**
     * Subtracting the layer's window position from the target's gives the target in the layer's
     * own coordinates, which both the hint offsets and the hole use. Example: a target at (40,
     * 300) in the window with the layer at (0, 0) gives a rect starting at (40, 300).
     */
    private RectF targetRect() {
        int[] targetLocation = new int[2];
        int[] maskLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        maskView.getLocationInWindow(maskLocation);
        float left = targetLocation[0] - maskLocation[0];
        float top = targetLocation[1] - maskLocation[1];
        return new RectF(left, top, left + target.getWidth(), top + target.getHeight());
    }

    private class MaskView extends FrameLayout {

        Drawable background;

        MaskView(Activity activity) {
            super(activity);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (hint == null || target == null) {
                return;
            }
            RectF rect = targetRect();
            // A new MaskParams on each pass, so offsets start at 0 and a callback that sets
            // nothing puts the hint at the target's top-left corner.
            MaskParams params = new MaskParams();
            // The measured sizes are valid here because measuring always precedes layout.
            callback.adjust(hint.getMeasuredWidth(), hint.getMeasuredHeight(), rect, params);
            // x = max(0, min(left + offsetX, layerWidth − hintWidth)). Example: a layer 1080 wide,
            // a hint 400 wide and a target left of 900 with offsetX 0 give min(900, 680) = 680. A
            // left of 20 with offsetX −100 gives max(0, −80) = 0. A hint wider than the layer ends
            // at 0.
            float x = Math.max(0, Math.min(rect.left + params.offsetX, getWidth() - hint.getMeasuredWidth()));
            float y = Math.max(0, Math.min(rect.top + params.offsetY, getHeight() - hint.getMeasuredHeight()));
            hint.setX(x);
            hint.setY(y);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // With no background nothing is drawn, yet the layer still covers the screen and takes
            // taps.
            if (background == null) {
                return;
            }
            canvas.save();
            if (target != null) {
                Rect hole = new Rect();
                // roundOut widens the float rectangle to whole pixels, so the hole covers at least
                // the whole target.
                targetRect().roundOut(hole);
                // clipOutRect exists from API 26; older versions get the same cut-out through a
                // DIFFERENCE clip.
                if (Build.VERSION.SDK_INT >= 26) {
                    canvas.clipOutRect(hole);
                } else {
                    canvas.clipRect(hole, Region.Op.DIFFERENCE);
                }
            }
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
            canvas.restore();
        }
    }
}
