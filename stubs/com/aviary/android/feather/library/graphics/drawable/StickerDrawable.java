// Stand-in for the Aviary library's StickerDrawable (not on Maven Central): draws a sticker bitmap into its
// bounds, optionally with a soft drop shadow under it.
package com.aviary.android.feather.library.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class StickerDrawable extends Drawable {

    private final Bitmap mBitmap;
    private Bitmap mShadow;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDropShadow = true;

    public StickerDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mShadowPaint.setColor(0x66000000);
        mShadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
    }

    public void setDropShadow(boolean value) {
        mDropShadow = value;
        invalidateSelf();
    }

    public int getBitmapWidth() {
        return mBitmap.getWidth();
    }

    public int getBitmapHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mDropShadow) {
            Rect shadow = new Rect(bounds);
            shadow.offset(3, 3);
            if (mShadow == null) mShadow = mBitmap.extractAlpha();
            canvas.drawBitmap(mShadow, null, shadow, mShadowPaint);
        }
        canvas.drawBitmap(mBitmap, null, bounds, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
