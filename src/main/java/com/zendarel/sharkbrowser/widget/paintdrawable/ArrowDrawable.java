/*
 * Draws a filled, downward-pointing arrow that spans the drawable's bounds, using the paint held
 * by the parent class. The outline path is rebuilt only when the size of the bounds changes;
 * otherwise it is reused.
 */
package com.zendarel.sharkbrowser.widget.paintdrawable;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * 箭头形状的drawable
 */
public class ArrowDrawable extends PaintDrawable {
    /**
     * Size the cached path was built for; starting at zero forces a build on the first draw.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private Path mPath = new Path();
    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        int width = rect.width();
        int height = rect.height();

        if ((mWidth != width) || (mHeight != height)) {
            // Shaft thickness scales with width, so 225 px gives 30; integer division truncates,
            // so 100 px gives 13.
            int lineWidth = 30 * width / 225;
            mPath.reset();

            // diff is the vertical run of a 45-degree edge of that thickness, and cos45 is its
            // offset on each axis; for lineWidth 30 these are about 42.4 and 21.2.
            float diff = lineWidth / (float)Math.cos(Math.PI / 4);
            float cos45 = lineWidth * (float)Math.cos(Math.PI / 4);
            mPath.moveTo(width / 2.0f, height);
            mPath.lineTo(0, height / 2.0f);
            mPath.lineTo(cos45, height / 2.0f - cos45);

            mPath.lineTo(width / 2.0f - lineWidth / 2.0f, height - diff - lineWidth / 2.0f);
            mPath.lineTo(width / 2.0f - lineWidth / 2.0f, 0);
            mPath.lineTo(width / 2.0f + lineWidth / 2.0f, 0);
            mPath.lineTo(width / 2.0f + lineWidth / 2.0f, height - diff - lineWidth / 2.0f);

            mPath.lineTo(width - cos45, height / 2.0f - cos45);
            mPath.lineTo(width, height / 2.0f);
            mPath.close();

            mWidth = width;
            mHeight = height;
        }

        canvas.drawPath(mPath, mPaint);
    }
}
