package app.nearme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * Draws a white frame over the image, on top of whatever the ImageView itself paints.
 */
public class BorderImageView extends ImageView {
    /**
     * The thickness, in pixels, of the border around the image. Default is 24 pixels.
     **/
    private int borderThickness = 24;

    /**
     * If true, then a border is drawn around the image. Default is true
     **/
    private boolean drawBorder = true;

    public BorderImageView(Context context) {
        super(context);

        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.FILL);
        // For drawLine the stroke width sets the line thickness, whatever the FILL style.
        borderPaint.setStrokeWidth(borderThickness);
    }

    private Paint borderPaint;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (drawBorder) {
            // Each line is centred on a view edge, so about half of it falls outside the view and
            // is clipped. With the default 24 the visible border is about 12 pixels.
            canvas.drawLine(0, 0, getWidth(), 0, borderPaint);
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), borderPaint);
            canvas.drawLine(0, 0, 0, getHeight(), borderPaint);
            canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), borderPaint);
        }
    }

    /**
     * Sets the thickness, in pixels, of the border around the image. The border is only drawn while
     * drawing it is enabled.
     *
     * @param borderThickness The thickness, in pixels, of the border.
     * @see #setIsDrawBorder(boolean)
     */
    public void setBorderThickness(int borderThickness) {
        this.borderThickness = borderThickness;
        if (borderPaint != null)
            borderPaint.setStrokeWidth(borderThickness);
    }

    /**
     * Sets whether or not to draw the border around the image.
     *
     * @param drawBorder True to draw the border, false to not draw.
     */
    public void setIsDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }
}
