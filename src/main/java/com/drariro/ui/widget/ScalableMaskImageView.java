/*
 * Draws a source image masked by the alpha of a second image, each optionally rescaled to sizes
 * set from outside. Both resource ids must be set before the first draw, because onDraw decodes
 * each bitmap once and caches it. On each draw it makes scaled copies where asked and paints the
 * image into an offscreen bitmap of the view's size. It then applies the mask with DST_IN and
 * draws the result clipped to the last placed rectangle. The setters only store values, so callers
 * must invalidate to see a change.
 */
package com.drariro.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ScalableMaskImageView extends View {
    private int mSrcRes;
    private int mMaskRes;
    /**
     * -1 means unset; a value of zero or less in either dimension makes onDraw use the decoded
     * size for that bitmap.
     */
    private int mImageScaledWidth = -1;
    private int mImageScaledHeight = -1;
    private int mMaskScaledWidth = -1;
    private int mMaskScaledHeight = -1;
    private Bitmap mSrcBitmap;
    private Bitmap mMaskBitmap;
    private Bitmap mResultBitmap;
    private Paint mPaint, mMaskPaint;
    private Matrix mMatrix;
    private Canvas mResultCanvas;
    /**
     * Decoded pixel sizes, filled in when each bitmap is first decoded and used as the divisors of
     * the scale factors.
     */
    private int mImageWidth;
    private int mImageHeight;
    private int mMaskWidth;
    private int mMaskHeight;
    private Rect mSrcRect, mDstRect;

    public ScalableMaskImageView(Context context) {
        this(context, null);
    }

    public ScalableMaskImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableMaskImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ScalableMaskImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the pixels already drawn only where the mask has alpha, multiplying their
        // alpha by the mask's.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mMatrix = new Matrix();
        mSrcRect = new Rect();
        mDstRect = new Rect();
    }

    /**
     * 以左右居中摆放的方式计算出srcRect和dstRect,保证图像的居中
     * calSrcDstRect
     * @param sw 源的宽
     * @param sh 源的高
     * @param dw 目标的宽
     * @param dh 目标的高
     */
    private void calSrcDstRect(int sw, int sh, int dw, int dh) {
        // Left and top are reset because an earlier call may have moved them; right and bottom are
        // assigned in every branch below.
        mSrcRect.left = mDstRect.left = mSrcRect.top = mDstRect.top = 0;
        // Horizontal example: sw 300 and dw 200 crop the middle, source 50..250 into destination
        // 0..200; sw 100 and dw 200 place the whole width at destination 50..150.
        if (dw < sw) {
            mSrcRect.left = (sw - dw) / 2;
            mSrcRect.right = mSrcRect.left + dw;
            mDstRect.right = dw;
        } else if (dw > sw) {
            mSrcRect.right = sw;
            mDstRect.left = (dw - sw) / 2;
            mDstRect.right = mDstRect.left + sw;
        } else {
            mSrcRect.right = sw;
            mDstRect.right = dw;
        }
        // Vertically both rects start at the top with no centering, so sh 300 and dh 200 keep only
        // source rows 0..200.
        if (dh < sh) {
            mSrcRect.bottom = mDstRect.bottom = dh;
        } else if (dh > sh) {
            mSrcRect.bottom = mDstRect.bottom = sh;
        } else {
            mSrcRect.bottom = sh;
            mDstRect.bottom = dh;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSrcBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps the alpha channel the mask needs, and inScaled false keeps the
            // resource's pixel size without density scaling.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            mSrcBitmap = BitmapFactory.decodeResource(getResources(), mSrcRes, options);
            mImageWidth = mSrcBitmap.getWidth();
            mImageHeight = mSrcBitmap.getHeight();
        }
        if (mMaskBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            mMaskBitmap = BitmapFactory.decodeResource(getResources(), mMaskRes, options);
            mMaskWidth = mMaskBitmap.getWidth();
            mMaskHeight = mMaskBitmap.getHeight();
        }
        int width = getWidth(), height = getHeight();
        Bitmap imageBitmap = mSrcBitmap, maskBitmap = mMaskBitmap;
        float scaleFactorW;
        float scaleFactorH;
        if (mImageScaledWidth > 0 && mImageScaledHeight > 0) {
            scaleFactorW = mImageScaledWidth / (float)mImageWidth;
            scaleFactorH = mImageScaledHeight / (float)mImageHeight;
            mMatrix = new Matrix();
            mMatrix.setScale(scaleFactorW, scaleFactorH, 0.5f, 0.5f);
            // Example: decoded 200x100 with scaled size 300x150 gives factors 1.5 and 1.5 and a
            // 300x150 copy, rebuilt on every draw.
            imageBitmap = Bitmap.createBitmap(mSrcBitmap,0, 0, mImageWidth, mImageHeight,
                    mMatrix, true);
        }
        if (mMaskScaledWidth > 0 && mMaskScaledHeight > 0) {
            scaleFactorW = mMaskScaledWidth / (float)mMaskWidth;
            scaleFactorH = mMaskScaledHeight / (float)mMaskHeight;
            mMatrix = new Matrix();
            mMatrix.postScale(scaleFactorW, scaleFactorH);
            maskBitmap = Bitmap.createBitmap(mMaskBitmap, 0, 0, mMaskWidth, mMaskHeight,
                    mMatrix, true);
        }
        // Compositing offscreen makes DST_IN act only on the image, not on whatever the view's
        // canvas already holds.
        mResultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mResultCanvas = new Canvas(mResultBitmap);
        // The image and the mask are used at their decoded sizes unless both scaled sizes are set.
        if (imageBitmap != null && maskBitmap != null) {
            calSrcDstRect(imageBitmap.getWidth(), imageBitmap.getHeight(), width, height);
            mResultCanvas.drawBitmap(imageBitmap, mSrcRect, mDstRect, mPaint);
        }
        if (maskBitmap != null) {
            calSrcDstRect(maskBitmap.getWidth(), maskBitmap.getHeight(), width, height);
            mResultCanvas.drawBitmap(maskBitmap, mSrcRect, mDstRect, mMaskPaint);
        }
        canvas.save();
        // mDstRect still holds the rectangle from the last calSrcDstRect call, which is the mask's
        // placement when a mask exists, so output outside it is dropped.
        canvas.clipRect(mDstRect);
        // The result bitmap has the view's size, so it is drawn one to one.
        canvas.drawBitmap(mResultBitmap, new Rect(0, 0,
                mResultBitmap.getWidth(), mResultBitmap.getHeight()), new Rect(0, 0,
                getWidth(), getHeight()), new Paint());
        canvas.restore();
        // createBitmap may return the source itself when the size is unchanged, so the identity
        // checks keep the cached decoded bitmaps from being recycled.
        if (imageBitmap != null && imageBitmap != mSrcBitmap) {
            imageBitmap.recycle();
        }
        if (maskBitmap != null && maskBitmap != mMaskBitmap) {
            maskBitmap.recycle();
        }
        // The offscreen bitmap is allocated and freed on every draw.
        mResultBitmap.recycle();
    }

    public void setImageMask(int resId) {
        mMaskRes = resId;
    }

    public void setImageScaleHeight(int height) {
        mImageScaledHeight = height;
    }

    public void setImageScaleWidth(int width) {
        mImageScaledWidth = width;
    }

    public void setImageSrc(int resId) {
        mSrcRes = resId;
    }

    public void setMaskScaleHeight(int height) {
        mMaskScaledHeight = height;
    }

    public void setMaskScaleWidth(int width) {
        mMaskScaledWidth = width;
    }
}
