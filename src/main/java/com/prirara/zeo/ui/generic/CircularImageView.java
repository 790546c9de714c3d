/*
 * Renders the image view's drawable as a circle inside an optional colored border with an optional
 * drop shadow. Each onDraw turns the drawable into a bitmap, scales it to a square the size of the
 * canvas's shorter side, and fills a circle with it through a BitmapShader over a larger border
 * circle. The border settings come from XML attributes in the constructor, and onMeasure reuses
 * the canvasSize recorded by the last draw.
 */
package com.prirara.zeo.ui.generic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.liteezal.app.R;

/**
 * this is class for shape the image view to circular
 */
public class CircularImageView extends ImageView {

    private Bitmap bitmap;
    private Paint imagePaint = new Paint();
    private Paint borderPaint;
    private int canvasSize;
    private int borderWidth;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        // Passes the theme's circularImageViewStyle attribute as the default style.
        this(context, attrs, R.attr.circularImageViewStyle);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imagePaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);


        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);

        // The border is on unless disabled; its width defaults to 4dp rounded to pixels, e.g.
        // density 2.0 gives 4*2+0.5=8.5, truncated to 8, and its color defaults to white.
        if (attributes.getBoolean(R.styleable.CircularImageView_border, true)) {
            setBorderWidth(attributes.getDimensionPixelOffset(R.styleable.CircularImageView_borderWidth, (int) (4.0f * getContext().getResources().getDisplayMetrics().density + 0.5f)));
            setBorderColor(attributes.getColor(R.styleable.CircularImageView_borderColor, Color.WHITE));
        }

        // optional drop shadow under the border
        if (attributes.getBoolean(R.styleable.CircularImageView_shadow, false)) {
            // setShadowLayer on shapes needs a software layer under hardware acceleration on many
            // Android versions, so the shadow would not show without it.
            setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);
            borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
        }
        attributes.recycle();

    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // The bitmap is reset on every draw, so once the drawable is removed, nothing is drawn.
        bitmap = null;

        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Other drawables are rasterized at their intrinsic size; that size can be -1 or
                // 0, and createBitmap rejects sizes below 1, hence the floor of 1.
                Bitmap mBitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(mBitmap);
                drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
                drawable.draw(bitmapCanvas);

                bitmap = mBitmap;
            }
        }
        if (bitmap != null) {
            // canvasSize becomes the shorter canvas side; it is stored because onMeasure falls
            // back to it.
            canvasSize = canvas.getWidth();
            if (canvas.getHeight() < canvasSize) {
                canvasSize = canvas.getHeight();
            }


            // The bitmap is stretched to a square without filtering, so a non-square image loses
            // its aspect ratio.
            BitmapShader bitmapShader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, canvasSize, canvasSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(bitmapShader);

            // Example: canvasSize 200 and borderWidth 8 give circleCenter 92 and outerCircleCenter
            // 100; the border circle has radius 96 and the image circle 88, both centered at
            // (100,100), leaving an 8px border ring.
            int circleCenter = ((canvasSize - (2 * borderWidth)) / 2);
            int outerCircleCenter = circleCenter + borderWidth;

            canvas.drawCircle(outerCircleCenter, outerCircleCenter, outerCircleCenter - 4.0f, borderPaint);
            canvas.drawCircle(outerCircleCenter, outerCircleCenter, (canvasSize - (2 * borderWidth)) / 2 - 4.0f, imagePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);


        // EXACTLY and AT_MOST both take the full spec size; with UNSPECIFIED the last drawn
        // canvasSize is used, which is 0 before the first draw.
        if (width == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (width == MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            width = canvasSize;
        }

        int height = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        if (height == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (height == MeasureSpec.AT_MOST) {
            height = heightSize;
        } else {
            height = canvasSize;
        }

        // The height is always 2px more than the chosen size, even under an exact spec.
        height += 2;

        setMeasuredDimension(width, height);
    }

    public void setBorderColor(int borderColor) {
        if (borderPaint != null) borderPaint.setColor(borderColor);
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.requestLayout();
        this.invalidate();
    }
}
