/*
 * Animates the parent masked view's scaled image and mask sizes with one 0-to-1 ValueAnimator,
 * reused across runs. Callers build an AnimatedParam with AnimatedParamBuilder and pass it to
 * playAnimation, which registers this view as both the update and the lifecycle listener. On each
 * frame both sizes are interpolated between their start and end values and written through the
 * parent's setters. The view is then invalidated so the parent's onDraw rebuilds the scaled
 * bitmaps. Lifecycle callbacks are logged and forwarded to the listener given in the latest
 * playAnimation call.
 */
package com.drariro.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

public class AnimatedScalableMaskImageView extends ScalableMaskImageView
        implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    private static final String TAG = "AnimatedView";

    /**
     * Created on the first playAnimation and reused afterwards; it stays null until then, which is
     * why pause, resume and cancel check it first.
     */
    private ValueAnimator mValueAnimator;
    /**
     * Scratch points reused by every update for the interpolated image and mask sizes, so no
     * objects are allocated per frame.
     */
    private Point mImageAnimatedSize = new Point();
    private Point mMaskAnimatedSize = new Point();
    private Animator.AnimatorListener mAnimatorListener;
    /**
     * Held by reference, so changes made to the same AnimatedParam during a run are picked up on
     * the next frame.
     */
    private AnimatedParam mAnimatedParam;

    public AnimatedScalableMaskImageView(Context context) {
        this(context, null);
    }

    public AnimatedScalableMaskImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedScalableMaskImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AnimatedScalableMaskImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 根据动画因子
     * @param fromWidth 开始的宽
     * @param fromHeight 开始的高
     * @param toWidth 结束的宽
     * @param toHeight 结束的高
     * @param factor 动画因子
     * @param result 存放结果
     */
    private void calSize(int fromWidth, int fromHeight, int toWidth, int toHeight,
                         float factor, Point result) {
        // Linear interpolation truncated toward zero: from 100 to 200 at factor 0.25 gives 100 -
        // (-100 * 0.25) = 125; factor 0 gives the start, factor 1 the end.
        result.x = (int)(fromWidth - (fromWidth - toWidth) * factor);
        result.y = (int)(fromHeight - (fromHeight - toHeight) * factor);
    }

    /**
     * When the animator had been started, cancelling dispatches onAnimationCancel and then
     * onAnimationEnd through this view to the caller's listener.
     */
    public void cancelAnimation() {
        Log.d(TAG,  "cancel");
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        Log.d(TAG, "onAnimationCancel");
        if (mAnimatorListener != null) {
            mAnimatorListener.onAnimationCancel(animator);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        Log.d(TAG, "onAnimationEnd");
        if (mAnimatorListener != null) {
            mAnimatorListener.onAnimationEnd(animator);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        Log.d(TAG, "onAnimationRepeat");
        if (mAnimatorListener != null) {
            mAnimatorListener.onAnimationRepeat(animator);
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        Log.d(TAG, "onAnimationStart");
        if (mAnimatorListener != null) {
            mAnimatorListener.onAnimationStart(animator);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        if (mAnimatedParam == null) return;
        // The animator's value runs from 0 to 1 through the chosen interpolator, so an
        // overshooting interpolator gives factors outside that range and sizes past the targets.
        float factor = (float)animator.getAnimatedValue();
        calSize(mAnimatedParam.imageWidthFrom, mAnimatedParam.imageHeightFrom,
                mAnimatedParam.imageWidthTo, mAnimatedParam.imageHeightTo,
                factor, mImageAnimatedSize);
        calSize(mAnimatedParam.maskWidthFrom, mAnimatedParam.maskHeightFrom,
                mAnimatedParam.maskWidthTo, mAnimatedParam.maskHeightTo,
                factor, mMaskAnimatedSize);
        // The setters only store values; the invalidate below makes the parent redraw with them,
        // and a size of zero or less makes its onDraw fall back to the decoded size.
        setImageScaleWidth(mImageAnimatedSize.x);
        setImageScaleHeight(mImageAnimatedSize.y);
        setMaskScaleWidth(mMaskAnimatedSize.x);
        setMaskScaleHeight(mMaskAnimatedSize.y);
        invalidate();
    }

    public void pauseAnimation() {
        Log.d(TAG,  "pauseAnimation");
        // Pausing applies only to a running animator, and resumeAnimation below acts only on a
        // paused one.
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            Log.d(TAG, "doPause");
            mValueAnimator.pause();
        }
    }

    public void playAnimation(AnimatedParam animatedParam,
                              Animator.AnimatorListener animatorListener) {
        // The old run is cancelled before the listener is replaced, so the previous caller still
        // receives its cancel and end callbacks.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        } else {
            // Listeners are added only when the animator is created, so reusing it never registers
            // this view twice.
            mValueAnimator = ValueAnimator.ofFloat(0f, 1f);
            mValueAnimator.addUpdateListener(this);
            mValueAnimator.addListener(this);
        }
        mAnimatorListener = animatorListener;
        mAnimatedParam = animatedParam;
        // A duration the builder never set is 0, so the run finishes at once; a null interpolator
        // makes ValueAnimator use linear timing.
        mValueAnimator.setDuration(animatedParam.duration);
        mValueAnimator.setInterpolator(animatedParam.interpolator);
        mValueAnimator.start();
    }

    public void resumeAnimation() {
        Log.d(TAG,  "resumeAnimation");
        if (mValueAnimator != null && mValueAnimator.isPaused()) {
            Log.d(TAG, "doResume");
            mValueAnimator.resume();
        }
    }

    /**
     * Sizes in pixels and duration in milliseconds; every field defaults to 0 or null, and a zero
     * size makes the parent draw that bitmap at its decoded size.
     */
    public static class AnimatedParam {
        public int imageWidthFrom;
        public int imageHeightFrom;
        public int imageWidthTo;
        public int imageHeightTo;
        public int maskWidthFrom;
        public int maskHeightFrom;
        public int maskWidthTo;
        public int maskHeightTo;
        public int duration;
        public Interpolator interpolator;
    }

    public static class AnimatedParamBuilder {
        private AnimatedParam animatedParam;

        public AnimatedParamBuilder() {
            animatedParam = new AnimatedParam();
        }

        /**
         * Returns the same instance on every call, so setters used after build still change the
         * object already handed out.
         */
        public AnimatedParam build() {
            return animatedParam;
        }

        public AnimatedParamBuilder setDuration(int duration) {
            animatedParam.duration = duration;
            return this;
        }

        public AnimatedParamBuilder setImageFrom(int imageWidth, int imageHeight) {
            animatedParam.imageWidthFrom = imageWidth;
            animatedParam.imageHeightFrom = imageHeight;
            return this;
        }

        public AnimatedParamBuilder setImageTo(int imageWidth, int imageHeight) {
            animatedParam.imageWidthTo = imageWidth;
            animatedParam.imageHeightTo = imageHeight;
            return this;
        }

        public AnimatedParamBuilder setInterpolator(Interpolator interpolator) {
            animatedParam.interpolator = interpolator;
            return this;
        }

        public AnimatedParamBuilder setMaskFrom(int maskWidth, int maskHeight) {
            animatedParam.maskWidthFrom = maskWidth;
            animatedParam.maskHeightFrom = maskHeight;
            return this;
        }

        public AnimatedParamBuilder setMaskTo(int maskWidth, int maskHeight) {
            animatedParam.maskWidthTo = maskWidth;
            animatedParam.maskHeightTo = maskHeight;
            return this;
        }
    }
}
