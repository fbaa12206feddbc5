package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a part of its image: the image is scaled to cover the view with some room to spare, and
 * the shared tilt moves it within that room.
 */
public class PartialImageView extends ImageView {

    /**
     * Tilt shared by every instance, added to by the screens' gyroscope listeners. Each is kept
     * within -0.5..0.5; 0 centres the image and +-0.5 shows one of its edges.
     */
    public static float tiltX, tiltY;

    /** How much larger than needed to cover the view the image is drawn. */
    private static final float ZOOM = 1.2f;

    /** Follows the tilt while the view is attached. */
    private final Runnable tiltFollower = new Runnable() {
        @Override
        public void run() {
            updateMatrix();
            postDelayed(this, 40);
        }
    };

    public PartialImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public PartialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(tiltFollower);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tiltFollower);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (drawable == null || width == 0 || height == 0 || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0)
            return;
        tiltX = Math.max(-0.5f, Math.min(0.5f, tiltX));
        tiltY = Math.max(-0.5f, Math.min(0.5f, tiltY));
        float scale = ZOOM * Math.max((float) width / drawable.getIntrinsicWidth(),
                (float) height / drawable.getIntrinsicHeight());
        float spareX = drawable.getIntrinsicWidth() * scale - width;
        float spareY = drawable.getIntrinsicHeight() * scale - height;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-spareX * (0.5f + tiltX), -spareY * (0.5f + tiltY));
        // ImageView redraws only when the matrix differs from the one it holds.
        setImageMatrix(matrix);
    }
}
