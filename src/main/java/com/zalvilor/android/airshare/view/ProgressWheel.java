/*
 * Draws a circular progress indicator that works in two modes. In spinning mode, an arc of
 * changing length chases itself around a rim. In determinate mode, an arc grows toward a target
 * fraction. onDraw is the animation loop: each frame it measures the time since lastFrameTime,
 * advances progress (and, in spin mode, advanceSpin's arc length), draws, and calls invalidate()
 * to request the next frame while anything is still moving. Angles and progress are kept in
 * degrees, with 0 drawn at twelve o'clock, and start, stop, setProgress and setInstantProgress
 * switch between the modes while a listener receives the fill as a 0..1 fraction, or -1 on each
 * completed turn while spinning.
 */
package com.zalvilor.android.airshare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.zalvilor.android.airshare.StyleConstants;

public class ProgressWheel extends View {
    //Sizes (with defaults)
    private int circleRadius = 28;
    /**
     * Stroke width of the moving bar in pixels once parsed; it also insets circleBounds so the
     * thick stroke stays inside the view.
     */
    private int barWidth = 4;
    private int rimWidth = 4;
    /**
     * Shortest arc drawn in spin mode, in degrees; the drawn arc length is this plus arcOffset.
     */
    private final int sweepPadding = 16;
    /**
     * Longest arc in spin mode: arcOffset ranges from 0 to fullSweepAngle minus sweepPadding, 254
     * degrees, so the arc spans 16 to 270 degrees.
     */
    private final int fullSweepAngle = 270;

    /**
     * When true, the circle fills the padded view area instead of being limited by circleRadius.
     */
    private boolean fillParent = false;

    //Colors (with defaults)
    private int barColor = 0xAA000000;
    private int rimColor = 0x00FFFFFF;

    //Paints
    private Paint barPaint = new Paint();
    private Paint rimPaint = new Paint();

    //Animation
    //The amount of degrees per second
    private float spinSpeed = 230.0f;
    /**
     * Milliseconds elapsed in the current grow or shrink sweep of the spinning arc; it wraps by
     * sweepDuration.
     */
    private double sweepAccumulator = 0f;
    /**
     * Length of one grow or shrink sweep in milliseconds.
     */
    private double sweepDuration = 460;
    /**
     * Extra arc length in degrees added to sweepPadding in spin mode.
     */
    private float arcOffset = 0f;

    /**
     * Milliseconds the spinning arc holds its length between sweeps.
     */
    private final long pauseThreshold = 200L;
    private long pauseElapsed = 0L;
    /**
     * True while the spinning arc grows and false while it shrinks; it flips at the end of each
     * sweep.
     */
    private boolean forward = true;

    //The last time the spinner was animated
    private long lastFrameTime = 0;
    /**
     * Angle in degrees: the head position while spinning, or the drawn fill (0..360) in
     * determinate mode.
     */
    private float progress = 0.0f;
    /**
     * Fill angle in degrees that determinate mode animates toward, from 0 to 360.
     */
    private float mTargetProgress = 0.0f;
    private boolean isSpinning = false;

    /**
     * May be null; every report goes through runCallback, which skips a null listener.
     */
    private ProgressListener callback;

    /**
     * Selects plain proportional drawing; false applies the ease curves in onDraw.
     */
    private boolean linearProgress;

    /**
     * Rectangle the arcs are drawn in, rebuilt by updateBounds whenever the size, radius or bar
     * width changes.
     */
    private RectF circleBounds = new RectF();

    public interface ProgressListener {
        public void onProgressChanged(float progress);
    }

    /**
     * Without attributes the field defaults stay as raw pixel values, since only parseAttributes
     * converts them from dp.
     */
    public ProgressWheel(Context context) {
        super(context);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The indices passed to the TypedArray getters in parseAttributes refer to positions in
        // this styleable array.
        parseAttributes(context.obtainStyledAttributes(attrs,
                StyleConstants.Styleable.ProgressWheel));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The desired size uses the radius plus padding; the mode checks below decide how far the
        // parent's spec overrides it.
        int viewWidth = circleRadius + this.getPaddingLeft() + this.getPaddingRight();
        int viewHeight = circleRadius + this.getPaddingTop() + this.getPaddingBottom();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(viewWidth, widthSize);
        } else {
            //Be whatever you want
            width = viewWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(viewHeight, heightSize);
        } else {
            //Be whatever you want
            height = viewHeight;
        }

        // Height takes the parent's height size whenever either dimension is EXACTLY, so an exact
        // width with an AT_MOST height of 500 yields a height of 500 rather than the desired
        // height.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds come before paints and invalidate so the next frame draws at the new size.
        updateBounds(w, h);
        updatePaints();
        invalidate();
    }

    /**
     * Copies the color and width fields into the two stroke paints; it must run after any of them
     * changes, since onDraw reads only the paints.
     */
    private void updatePaints() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
    }

    private void updateBounds(int width, int height){
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        if (!fillParent) {
            int min = Math.min(width - paddingLeft - paddingRight,
                    height - paddingBottom - paddingTop);

            // The diameter is the smaller of the padded space and the radius-based size: a 200x200
            // view with no padding, radius 84 and bar 12 gives min(200, 168 - 24) = 144.
            int circleDiameter = Math.min(min, circleRadius * 2 - barWidth * 2);

            // Centers the diameter in the padded area: (200 - 144) / 2 = 28 in that example, and
            // the bar inset then gives bounds from 40 to 160 on each axis.
            int xOffset = paddingLeft + (width - paddingLeft - paddingRight - circleDiameter) / 2;
            int yOffset = paddingTop + (height - paddingTop - paddingBottom - circleDiameter) / 2;

            circleBounds = new RectF(xOffset + barWidth,
                    yOffset + barWidth,
                    xOffset + circleDiameter - barWidth,
                    yOffset + circleDiameter - barWidth);
        } else {
            // Fill mode uses the whole padded area inset by the bar width, so the circle becomes
            // an oval when width and height differ.
            circleBounds = new RectF(paddingLeft + barWidth,
                    paddingTop + barWidth,
                    width - paddingRight - barWidth,
                    height - paddingBottom - barWidth);
        }
    }

    private void parseAttributes(TypedArray array) {
        // The defaults are converted from dp to pixels first, so they serve as pixel fallbacks for
        // getDimension, which itself returns pixels.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        barWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                barWidth, metrics);

        rimWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                rimWidth, metrics);

        circleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                circleRadius, metrics);

        circleRadius = (int) array.getDimension(6, circleRadius);

        fillParent = array.getBoolean(7, false);

        barWidth = (int) array.getDimension(8, barWidth);

        rimWidth = (int) array.getDimension(3, rimWidth);

        // The attribute gives turns per second; the default 230 / 360 is about 0.64 turns, and
        // multiplying by 360 turns it back into degrees per second.
        float baseSpinSpeed = array.getFloat(4, spinSpeed / 360.0f);

        spinSpeed = baseSpinSpeed * 360;

        sweepDuration = array.getInt(5, (int) sweepDuration);

        barColor = array.getColor(1, barColor);

        rimColor = array.getColor(2, rimColor);

        linearProgress = array.getBoolean(9, false);

        // Spin mode can start straight from the layout attributes.
        if (array.getBoolean(0, false)) {
            start();
        }

        // The array is recycled only after every value is read, as TypedArray requires, and it
        // must not be touched afterward.
        array.recycle();
    }

    /**
     * In determinate mode the current fraction is reported at once, so a new listener starts in
     * sync.
     */
    public void setCallback(ProgressListener progressListener) {
        callback = progressListener;
        if (!isSpinning) {
            runCallback();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rim is the full circle; a start angle of 360 is the same as 0.
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);

        boolean mustInvalidate = false;

        if (isSpinning) {
            //Draw the spinning bar
            mustInvalidate = true;

            // Elapsed ms times degrees per second over 1000: a 16 ms frame at 230 degrees per
            // second moves 3.68 degrees.
            long deltaTime = (SystemClock.uptimeMillis() - lastFrameTime);
            float deltaNormalized = deltaTime * spinSpeed / 1000.0f;

            // advanceSpin may shift progress itself while the arc shrinks, so it runs before the
            // regular advance and before the wrap check.
            advanceSpin(deltaTime);
            progress += deltaNormalized;

            // Wraps the head angle back into 0..360 and reports -1 once per full turn.
            if (progress > 360) {
                progress -= 360f;

                //A full turn has been completed
                //we run the callback with -1f in case of 'spinning' mode
                runCallback(-1f);
            }

            // Stamping the time after the step keeps each frame's delta measured from the previous
            // draw.
            lastFrameTime = SystemClock.uptimeMillis();

            // Canvas angle 0 points to three o'clock, so subtracting 90 moves the start to twelve
            // o'clock.
            float from = progress - 90;
            float length = sweepPadding + arcOffset;

            // Layout previews get a fixed 135 degree arc from three o'clock.
            if (isInEditMode()) {
                from = 0;
                length = 135;
            }

            canvas.drawArc(circleBounds, from, length, false, barPaint);
        } else {
            float oldProgress = progress;

            if (progress != mTargetProgress) {
                //We smoothly increase the progress bar
                mustInvalidate = true;

                float deltaTime = (float) (SystemClock.uptimeMillis() - lastFrameTime) / 1000;
                float deltaNormalized = deltaTime * spinSpeed;

                // Moves toward the target at spinSpeed degrees per second and stops exactly on it;
                // a target below the current progress is reached in one frame, because the minimum
                // is taken.
                progress = Math.min(progress + deltaNormalized, mTargetProgress);

                lastFrameTime = SystemClock.uptimeMillis();
            }

            // Listeners hear only about frames where the fill actually changed.
            if (oldProgress != progress) {
                runCallback();
            }

            float offset = 0.0f;
            float progressStartAngle = progress;

            if (!linearProgress) {
                float factor = 2.0f;
                // Ease curves with factor 2: the arc start follows 1 - (1 - p)^4 of a turn and its
                // length 1 - (1 - p)^2. At p = 0.5 the start is 337.5 degrees and the length 270,
                // and at p = 1 both reach 360, a full ring.
                offset = (float) (1.0d - Math.pow(1.f - progress / 360.0f, 2.f * factor)) * 360.0f;
                progressStartAngle = (float) (1.0d - Math.pow(1.f - progress / 360.0f, factor)) * 360.0f;
            }

            // Layout previews show a full ring.
            float length = (isInEditMode() ? 360 : progressStartAngle);
            canvas.drawArc(circleBounds, offset - 90, length, false, barPaint);
        }

        // Keeps the frame loop running only while spinning or while the fill is still moving
        // toward its target.
        if (mustInvalidate) {
            invalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE) {
            // Restarts the frame clock on becoming visible so the time spent hidden isn't applied
            // as one large step.
            lastFrameTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Alternates a hold of pauseThreshold ms with a sweep of sweepDuration ms in which the arc
     * grows (forward) or shrinks (backward).
     */
    private void advanceSpin(long deltaTime) {
        if (pauseElapsed >= pauseThreshold) {
            sweepAccumulator += deltaTime;

            // At the end of a sweep, this carries the leftover time into the next sweep, restarts
            // the hold and flips direction.
            if (sweepAccumulator > sweepDuration) {
                sweepAccumulator -= sweepDuration;
                pauseElapsed = 0L;

                forward = !forward;
            }

            // Cosine ease from 0 to 1 over the sweep: at the start cos(pi) gives 0, at half the
            // duration cos(1.5 pi) gives 0.5, and at the end cos(2 pi) gives 1.
            float percentageComplete = (float) Math.cos((sweepAccumulator / sweepDuration + 1) * Math.PI) / 2f + 0.5f;

            if (forward) {
                arcOffset = percentageComplete * (fullSweepAngle - sweepPadding);
            } else {
                // Shrinking moves the tail: progress advances by exactly the length lost, so the
                // arc's leading end stays put while its trailing end catches up.
                float tmpOffset = (1.0f - percentageComplete) * (fullSweepAngle - sweepPadding);
                progress += arcOffset - tmpOffset;
                arcOffset = tmpOffset;
            }
        } else {
            // During the hold the arc length doesn't change, but the head keeps moving in onDraw.
            pauseElapsed += deltaTime;
        }
    }

    /**
     * Check if the wheel is currently spinning
     */

    public boolean isSpinning() {
        return isSpinning;
    }

    /**
     * Reset the count (in increment mode)
     */
    public void reset() {
        // Leaves spin mode untouched; only the determinate fill goes back to zero.
        progress = 0.0f;
        mTargetProgress = 0.0f;
        invalidate();
    }

    /**
     * Turn off spin mode
     */
    public void stop() {
        // Unlike reset, this also leaves spin mode; the listener isn't notified.
        isSpinning = false;
        progress = 0.0f;
        mTargetProgress = 0.0f;
        invalidate();
    }

    /**
     * Puts the view on spin mode
     */
    public void start() {
        // Stamping the time first keeps the first spin frame from using a stale delta.
        lastFrameTime = SystemClock.uptimeMillis();
        isSpinning = true;
        invalidate();
    }

    /**
     * Passes the value through unchanged; it is used for the -1 marker on each full turn.
     */
    private void runCallback(float value) {
        if (callback != null) {
            callback.onProgressChanged(value);
        }
    }

    private void runCallback() {
        if (callback != null) {
            // Format the number to 2 places
            float value = Math.round(progress * 100.0f / 360.0f) / 100.0f;
            callback.onProgressChanged(value);
        }
    }

    public void setProgress(float i) {
        // Leaving spin mode restarts the fill from zero and reports it.
        if (isSpinning) {
            progress = 0.0f;
            isSpinning = false;

            runCallback();
        }

        // Values above 1 lose one whole unit, so 1.25 becomes 0.25, and anything still above 1 is
        // capped to a full turn below; negative values become 0.
        if (i > 1.0f) {
            i -= 1.0f;
        } else if (i < 0) {
            i = 0;
        }

        if (i != mTargetProgress) {
            // If we are already animating, then simply leave the progress bar to it's current
            // position and animate to the newly set progress.
            // Otherwise; if we were still, then time to animate.
            if (mTargetProgress == progress) {
                // An idle wheel has a stale lastFrameTime, so without this the first frame would
                // jump by the whole idle time.
                lastFrameTime = SystemClock.uptimeMillis();
            }

            // Converts the fraction to degrees, capped at 360.
            mTargetProgress = Math.min(i * 360.0f, 360.0f);
            invalidate();
        }
    }

    /**
     * Sets the determinate progress mode
     * @param isLinear if progress:
     *                 true: gets a linear progress.
     *                 false: using ease in and ease out.
     */
    public void setmLinearProgress(boolean isLinear){
        // A spinning wheel redraws every frame anyway, so invalidating is only needed in
        // determinate mode.
        this.linearProgress = isLinear;
        if (!isSpinning) {
            invalidate();
        }
    }

    /**
     * Sets the progress immediately instead of animating
     * @param i should be from 0.0f -> 1.0f
     */
    public void setInstantProgress(float i) {
        // Unlike setProgress, leaving spin mode here sends no callback.
        if (isSpinning) {
            progress = 0.0f;
            isSpinning = false;
        }

        if (i > 1.0f) {
            i -= 1.0f;
        } else if (i < 0) {
            i = 0;
        }

        if (i != mTargetProgress) {
            mTargetProgress = Math.min(i * 360.0f, 360.0f);
            // Progress jumps together with the target, so onDraw finds nothing to animate and
            // draws the final fill without a callback.
            progress = mTargetProgress;
            lastFrameTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        WheelSavedState ss = new WheelSavedState(superState);

        // We save everything that can be changed at runtime
        ss.savedProgress = this.progress;
        ss.savedTargetProgress = this.mTargetProgress;
        ss.savedSpinning = this.isSpinning;
        ss.savedSpinSpeed = this.spinSpeed;
        ss.savedBarWidth = this.barWidth;
        ss.savedBarColor = this.barColor;
        ss.savedRimWidth = this.rimWidth;
        ss.savedRimColor = this.rimColor;
        ss.savedCircleRadius = this.circleRadius;
        ss.savedLinearProgress = this.linearProgress;
        ss.savedFillParent = this.fillParent;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof WheelSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        WheelSavedState ss = (WheelSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.progress = ss.savedProgress;
        this.mTargetProgress = ss.savedTargetProgress;
        this.isSpinning = ss.savedSpinning;
        this.spinSpeed = ss.savedSpinSpeed;
        this.barWidth = ss.savedBarWidth;
        this.barColor = ss.savedBarColor;
        this.rimWidth = ss.savedRimWidth;
        this.rimColor = ss.savedRimColor;
        this.circleRadius = ss.savedCircleRadius;
        this.linearProgress = ss.savedLinearProgress;
        this.fillParent = ss.savedFillParent;

        // The saved frame time would be stale after a restore, so the clock restarts from now.
        lastFrameTime = SystemClock.uptimeMillis();
    }

    /**
     * Returns the progress in [0f... 1f], or -1 while spinning
     */
    public float getProgress() {
        // progress is in degrees, so 180 returns 0.5.
        return isSpinning ? -1 : progress / 360.0f;
    }

    /**
     * @return the current circle radius.
     */
    public int getmCircleRadius() {
        return circleRadius;
    }

    /**
     * Set the radius of the wheel, in pixels
     *
     * @param circleRadius the expected radius, in pixels
     */
    public void setmCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
        // The measured size and the circle bounds both follow the radius.
        updateBounds(getWidth(), getHeight());
        requestLayout();
        if (!isSpinning) {
            invalidate();
        }
    }

    /**
     * @return the current width of each bar.
     */
    public int getmBarWidth() {
        return barWidth;
    }

    /**
     * Set the width of the wheel's bar, in pixels
     * @param barWidth
     */
    public void setmBarWidth(int barWidth) {
        this.barWidth = barWidth;
        // The stroke width and the circle bounds both follow the bar width.
        updateBounds(getWidth(), getHeight());
        updatePaints();
        if (!isSpinning) {
            invalidate();
        }
    }

    /**
     * @return the current color of the main wheel bar.
     */
    public int getmBarColor() {
        return barColor;
    }

    /**
     * Set the color of the main bar
     * @param barColor
     */
    public void setmBarColor(int barColor) {
        this.barColor = barColor;
        updatePaints();
        if (!isSpinning) {
            invalidate();
        }
    }

    /**
     * @return the current color of the wheel rim.
     */
    public int getmRimColor() {
        return rimColor;
    }

    /**
     * Set the color of the wheel rim
     * @param rimColor
     */
    public void setmRimColor(int rimColor) {
        this.rimColor = rimColor;
        updatePaints();
        if (!isSpinning) {
            invalidate();
        }
    }

    /**
     * @return the current rotation speed of the wheel.
     */
    public float getmSpinSpeed() {
        // Stored as degrees per second but exposed as turns per second, so a stored 230 reads as
        // about 0.64.
        return spinSpeed / 360.0f;
    }

    /**
     * Set the speed of the animation linear progress mode
     * @param spinSpeed the desired speed (1.0 is twice as fast as 0.5)
     */
    public void setmSpinSpeed(float spinSpeed) {
        // There is no invalidate here; the new rate takes effect on the next drawn frame.
        this.spinSpeed = spinSpeed * 360.0f;
    }

    /**
     * @return the current width of the wheel's rim.
     */
    public int getmRimWidth() {
        return rimWidth;
    }

    /**
     * Set the width of the wheel's rim, in pixels
     * @param rimWidth
     */
    public void setmRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        updatePaints();
        if (!isSpinning) {
            invalidate();
        }
    }

    /**
     * Carries the runtime-changeable fields across instance-state save and restore; the parcel
     * layout is defined by writeToParcel and the Parcel constructor together.
     */
    static class WheelSavedState extends BaseSavedState {
        float savedProgress;
        float savedTargetProgress;
        boolean savedSpinning;
        float savedSpinSpeed;

        int savedBarWidth;
        int savedBarColor;
        int savedRimWidth;
        int savedRimColor;
        int savedCircleRadius;

        boolean savedLinearProgress;
        boolean savedFillParent;

        WheelSavedState(Parcelable superState) {
            super(superState);
        }

        private WheelSavedState(Parcel in) {
            super(in);
            // Fields are read in exactly the order writeToParcel writes them, and changing one
            // order without the other shifts every later value.
            this.savedProgress = in.readFloat();
            this.savedTargetProgress = in.readFloat();
            this.savedSpinning = in.readByte() != 0;
            this.savedSpinSpeed = in.readFloat();
            this.savedBarWidth = in.readInt();
            this.savedBarColor = in.readInt();
            this.savedRimWidth = in.readInt();
            this.savedRimColor = in.readInt();
            this.savedCircleRadius = in.readInt();
            this.savedLinearProgress = in.readByte() != 0;
            this.savedFillParent = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(this.savedProgress);
            out.writeFloat(this.savedTargetProgress);
            // Booleans travel as single bytes, 1 for true and 0 for false.
            out.writeByte((byte) (this.savedSpinning ? 1 : 0));
            out.writeFloat(this.savedSpinSpeed);
            out.writeInt(this.savedBarWidth);
            out.writeInt(this.savedBarColor);
            out.writeInt(this.savedRimWidth);
            out.writeInt(this.savedRimColor);
            out.writeInt(this.savedCircleRadius);
            out.writeByte((byte) (this.savedLinearProgress ? 1: 0));
            out.writeByte((byte) (this.savedFillParent ? 1: 0));
        }

        /**
         * The framework rebuilds saved states through this creator field, which Parcelable
         * requires.
         */
        public static final Parcelable.Creator<WheelSavedState> CREATOR = new Parcelable.Creator<WheelSavedState>() {
            @Override
            public WheelSavedState createFromParcel(Parcel in) {
                return new WheelSavedState(in);
            }

            @Override
            public WheelSavedState[] newArray(int i) {
                return new WheelSavedState[i];
            }
        };

    }
}
