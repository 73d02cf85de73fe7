/*
 * Arranges child views on six slots spaced around a circle inside a square dial whose side is the
 * shorter usable screen dimension. addChild reserves a slot in childPoints and adds the view.
 * layoutChildren then places each child whose id is 0 to 5 centered on the slot with that number,
 * so a child's id must equal the slot it was added to. On a configuration change the dial size is
 * recomputed, the slot centers are rebuilt and the orientation listener is notified.
 */
package com.zalvilor.android.airshare.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zalvilor.android.airshare.utils.ScreenUtils;
import com.zalvilor.android.airshare.utils.DensityUtils;

import java.util.HashMap;
import java.util.Map;

public class SendScanView extends FrameLayout {
    private Context context;
    /**
     * Maps a slot number to its center point in pixels, holding entries only for occupied slots.
     */
    private Map<Integer, Point> childPoints;
    private PointF[] anglePoints;
    /**
     * Fixed child box, 80 by 90 dp in pixels, used to center children on their slots.
     */
    private int childWidth, childHeight;
    private int dialSize;

    public SendScanView(Context context) {
        super(context);
        init(context);
    }

    public SendScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SendScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        childPoints = new HashMap<>();
        dialSize = computeDialSize(context);
        childWidth = DensityUtils.dpToPx(this.context, 80f);
        childHeight = DensityUtils.dpToPx(this.context, 90f);
        // Six slots spaced 60 degrees apart around the dial
        anglePoints = new PointF[6];
        // Slot 0 points right and, since screen y grows downward, the slots run clockwise: slot 1
        // sits 60 degrees below the right.
        for (int i = 0; i < anglePoints.length; i++) {
            double angle = Math.PI / 3 * i;
            PointF aPoint = new PointF((float) Math.cos(angle), (float) Math.sin(angle));
            anglePoints[i] = aPoint;
        }
    }

    private int computeDialSize(Context context) {
        int width = ScreenUtils.getScreenWidth(context);
        // The usable height excludes the status and navigation bars; the context is cast to
        // Activity for the status bar height, so this view expects an Activity context.
        int height = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight((Activity) context) - ScreenUtils.getNavigationBarHeight(context);
        return (width <= height) ? width : height;
    }

    @TargetApi(19)
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The parent's bounds are ignored; children are placed only by their slot.
        layoutChildren();
    }

    public void setOrientationChangeListener(OrientationListener listener) {
        orientationListener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Screen width and height swap on rotation, so the dial size is recomputed before the
        // slots are rebuilt.
        dialSize = computeDialSize(context);
        layoutChildren();
        orientationListener.onOrientationChanged();
    }

    private void layoutChildren() {
        setMeasuredDimension(dialSize, dialSize);
        // The slot radius keeps a child inside the dial with a 10 px margin: a 1080 px dial with
        // 240 px children gives 540 - 120 - 10 = 410.
        int distance = (int) ((dialSize / 2 - childWidth / 2) - 10);
        int centerX = dialSize / 2;
        int centerY = dialSize / 2;
        // The center sits half of 13 dp below the dial's middle, which is 19 px at three pixels
        // per dp after integer division.
        centerY += DensityUtils.dpToPx(context, 13f) / 2;
        Point aCenterPoint = null;
        // Recomputes every occupied slot from the current dial size, so points stored by addChild
        // before a rotation are replaced.
        for (Integer aPosition : childPoints.keySet()) {
            PointF aPoint = anglePoints[aPosition];
            aCenterPoint = new Point((int) (centerX + distance * aPoint.x), (int) (centerY + distance * aPoint.y));
            childPoints.put(aPosition, aCenterPoint);
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View aView = getChildAt(i);
            if (aView != null) {
                int aViewIndex = aView.getId();
                // Children with ids outside 0..5 are not positioned.
                if (aViewIndex <= 5 && aViewIndex >= 0) {
                    Point aPoint = childPoints.get(aViewIndex);
                    aView.layout((aPoint.x - childWidth / 2), (aPoint.y - childHeight / 2),
                            (aPoint.x + childWidth / 2), (aPoint.y + childHeight / 2));
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always square at dialSize, whatever the parent's spec.
        setMeasuredDimension(dialSize, dialSize);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean addChild(View child, int position) {
        // Returns false for a null child or a slot already taken; position must be 0..5, as it
        // indexes anglePoints.
        if (child != null && !childPoints.containsKey(position)) {
            int distance = (int) ((dialSize / 2 - childWidth / 2) - 10);
            int centerX = dialSize / 2;
            int centerY = dialSize / 2;
            centerY += DensityUtils.dpToPx(context, 13f) / 2;
            PointF aPoint = anglePoints[position];
            Point aCenterPoint = new Point((int) (centerX + distance * aPoint.x), (int) (centerY + distance * aPoint.y));
            childPoints.put(position, aCenterPoint);
            // The child is appended at the end, so drawing order follows the order of adding.
            addView(child, getChildCount());
            return true;
        }
        return false;
    }

    public void removeChild(View child, int position) {
        // Frees the slot so addChild can reuse it.
        childPoints.remove(position);
        removeView(child);
    }

    public void clearChildren() {
        childPoints.clear();
        this.removeAllViews();
    }

    public Point getChildPoint(int position) {
        Point aCenterPoint = childPoints.get(position);
        // Unoccupied slots still get their would-be center, computed the same way as in
        // layoutChildren.
        if (aCenterPoint == null) {
            PointF aPoint = anglePoints[position];
            int distance = (int) ((dialSize / 2 - childWidth / 2) - 10);
            int centerX = dialSize / 2;
            int centerY = dialSize / 2;
            centerY += DensityUtils.dpToPx(context, 13f) / 2;
            aCenterPoint = new Point((int) (centerX + distance * aPoint.x), (int) (centerY + distance * aPoint.y));
        }
        return aCenterPoint;
    }

    public Point getTopPoint() {
        int distance = (int) ((dialSize / 2 - childWidth / 2) - 10);
        int centerX = dialSize / 2;
        int centerY = dialSize / 2;
        centerY += DensityUtils.dpToPx(context, 13f) / 2;
        // Twelve o'clock on the slot circle, which is not one of the six slots, since they sit at
        // multiples of 60 degrees from three o'clock.
        return new Point(centerX, (int) (centerY - distance));
    }

    private OrientationListener orientationListener = null;

    public interface OrientationListener {
        void onOrientationChanged();
    }

}
