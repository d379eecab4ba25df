/*
 * Draws the image, then a stroked rectangle inset by half the stroke width, so the whole border
 * lies inside the view.
 */
package net.telsario.videosdk.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView with a border, used for the seek preview frame. */
public class CornerImageView extends ImageView {
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // Starting at 0 means no border is drawn until setBorderWidth sets a positive width.
        mBorderPaint.setStrokeWidth(0);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half keeps it inside: width 4 draws
        // from 2 to width minus 2.
        float half = mBorderPaint.getStrokeWidth() / 2;
        if (half > 0) canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mBorderPaint);
    }
}
