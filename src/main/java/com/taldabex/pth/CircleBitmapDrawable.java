/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds. The bitmap is painted
 * through a BitmapShader and is not scaled. onBoundsChange keeps the oval's rectangle in step with
 * the bounds, so draw only fills that oval. The intrinsic size is the bitmap's own, so at that
 * size the oval is a circle only for a square bitmap.
 */
package com.taldabex.pth;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable
{
    private final Paint paint;
    private final RectF rect;
    private final Bitmap bitmap;

    private final int bitmapWidth;
    private final int bitmapHeight;

    public CircleBitmapDrawable(Bitmap bitmap)
    {
        this.bitmap = bitmap;

        rect = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // The shader places the bitmap at the canvas origin at its own size. CLAMP repeats the
        // edge pixels wherever the oval is larger than the bitmap.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                                                Shader.TileMode.CLAMP));

        bitmapWidth = this.bitmap.getWidth();
        bitmapHeight = this.bitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawOval(rect, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        // Until bounds are set the rectangle is empty, so draw paints nothing.
        rect.set(bounds);
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Only a change in alpha triggers a redraw.
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity()
    {
        // Translucent because the corners outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return bitmapHeight;
    }

    @Override
    public void setFilterBitmap(boolean filter)
    {
        paint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither)
    {
        paint.setDither(dither);
        invalidateSelf();
    }

}
