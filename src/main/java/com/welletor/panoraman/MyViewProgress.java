package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar filled from the left by the progress, 0 (empty) to 1 (full). Callers invalidate
 * after setProgress.
 */
public class MyViewProgress extends View {

    private final Paint paint = new Paint();
    private float progress;

    public MyViewProgress(Context context) {
        this(context, null);
    }

    public MyViewProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF33B5E5);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
