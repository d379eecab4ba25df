/*
 * Subclasses draw with the shared mPaint, an anti-aliased fill in 0xffaaaaaa until setColor
 * changes it. setColor redraws at once, while alpha and colour filter changes show at the next
 * invalidation.
 */
package com.zendarel.sharkbrowser.widget.paintdrawable;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that paints its shape with one Paint; subclasses draw the shape.
 */
public abstract class PaintDrawable extends Drawable {
    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PaintDrawable() {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xffaaaaaa);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // This is always reported as translucent, whatever colour and alpha the paint holds.
        return PixelFormat.TRANSLUCENT;
    }
}
