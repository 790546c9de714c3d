/*
 * Draws a round button as a translucent ring under a filled circle, both in one color, and
 * animates the ring outwards while the view is pressed. Size changes set the center and radii,
 * setColor sets both paints and derives a lighter pressed fill, and setPressed drives an
 * ObjectAnimator that updates animationProgress through setAnimationProgress, which redraws. init
 * must run before setColor or setPressed, because both use the paints and the animator it creates.
 */
package com.prirara.zeo.ui.generic;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.prirara.zeo.R;

/**
 * Round button with a filled circle and a ring that grows while pressed
 */
public class CircleButton extends ImageView {

    private int color = Color.BLACK;

    private int strokeWidth;
    private int radius;
    private int ringRadius;
    private int centerX;
    private int centerY;

    private Paint fillPaint;
    private Paint strokePaint;
    private float animationProgress;
    private int pressedColor;
    private ObjectAnimator animator;

    public CircleButton(Context context) {
        super(context);
        init(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Default ring width is 4dp converted to pixels; the circleStrokeWidth attribute replaces
        // it when given.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        // This local shadows the field and stays black when no XML attributes are passed.
        int color = Color.BLACK;
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            color = attributes.getColor(R.styleable.CircleButton_circleColor, Color.BLACK);
            strokeWidth = (int) attributes.getDimension(R.styleable.CircleButton_circleStrokeWidth, strokeWidth);
            attributes.recycle();
        }

        setColor(color);
        strokePaint.setStrokeWidth(strokeWidth);

        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The 0 to 0 range is a placeholder that setPressed replaces before each start;
        // ObjectAnimator finds setAnimationProgress by the property name "animationProgress", so
        // renaming that setter breaks the animation.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        animator.setDuration(duration);
    }

    @SuppressWarnings("unused")
    public float getAnimationProgress() {
        return animationProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is drawn first, so the fill covers its inner part; its radius grows by
        // animationProgress, from 0 up to strokeWidth.
        canvas.drawCircle(centerX, centerY, ringRadius + animationProgress, strokePaint);
        canvas.drawCircle(centerX, centerY, radius - strokeWidth, fillPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = (w / 2);
        centerY = (h / 2);
        // Example: w=100, h=80 and strokeWidth=8 give radius 40, ringRadius 28 and a fill of
        // radius 32; at rest the ring stroke spans 24 to 32 and sits under an opaque fill, and
        // when fully pressed it spans 32 to 40, reaching the view edge.
        radius = Math.min(w, h) / 2;
        ringRadius = radius - strokeWidth - (strokeWidth / 2);
    }

    public void setAnimationProgress(float width) {
        animationProgress = width;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        // Each channel is raised by 10 and capped at 255, so (100,150,250) becomes (110,160,255);
        // alpha is kept unchanged.
        int r = Math.min(255, Color.red(color) + 10);
        int g = Math.min(255, Color.green(color) + 10);
        int b = Math.min(255, Color.blue(color) + 10);
        pressedColor = Color.argb(Math.min(255, Color.alpha(color)), r, g, b);
        fillPaint.setColor(this.color);
        strokePaint.setColor(this.color);
        // The alpha is set after setColor, which also sets the paint's alpha, making the ring 75
        // of 255 opaque.
        strokePaint.setAlpha(75);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (fillPaint != null) fillPaint.setColor(pressed ? pressedColor : color);
        // Each run starts from the current progress, so a press released mid-animation reverses
        // smoothly instead of jumping.
        if (pressed) {
            animator.setFloatValues(animationProgress, strokeWidth);
            animator.start();
        } else {
            animator.setFloatValues(animationProgress, 0);
            animator.start();
        }
    }
}
