/*
 * Animates a full-screen screenshot shrinking into a small floating card and growing back, running
 * five parallel ValueAnimators (scale, fade, backdrop colour, X and Y) over the same views.
 * playStartAnimation posts a size check to the handler, which re-polls every 5 ms until the view
 * has a width; it then measures the card, fits the bitmap and starts the shrink. playStopAnimation
 * posts a delayed message that recomputes the card position and plays the reverse. Only the scale
 * animator reports completion, by posting a finished message that the handler passes to
 * FloatManager. An orientation change while the scale animator runs cancels everything and
 * restarts from the views' current state, using the shared fields animatingMsg, animatingColor and
 * cancelled.
 */
package com.drariro.util.FloatWindow;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drariro.service.R;
import com.drariro.util.notification.DisplayUtils;

import java.lang.ref.WeakReference;

import miui.view.animation.ExponentialEaseOutInterpolator;
import miui.view.animation.QuadraticEaseOutInterpolator;
import miui.view.animation.SineEaseInOutInterpolator;

/**
 * Keeps per-run geometry in fields filled by initParams, so measured sizes and computed end points
 * must be set before any animator reads them.
 */
public class FloatPhoneAnimator {

    private static final String TAG = "FloatWindow";
    /**
     * Delay in ms between checks of whether animatorView has been laid out; there is no retry
     * limit, so polling stops only on a non-zero width or when cancel clears the handler's
     * messages.
     */
    private static final int CHECK_SIZE_INTERVAL = 5;

    private static final int MSG_CHECK_SIZE = 1;
    private static final int MSG_START_ANIMATION_FINISHED = 2;
    private static final int MSG_STOP_ANIMATION = 3;
    private static final int MSG_STOP_ANIMATION_FINISHED = 4;

    /**
     * Total length in ms of every run; the 3/10 and 7/10 parts (120 and 280 ms) are used as
     * delay-plus-duration pairs that still end at 400 ms, so all animators finish together.
     */
    private static final int SCALE_ANIMATION_DUR = 400;

    private View animatorView;
    private Context context;
    private FloatPhone floatPhone;
    private FloatPhoneParams floatPhoneParams;
    private FloatPhoneHandler handler;

    private View screenshotCover;
    private View screenshotMark;
    private ImageView screenshotImageView;
    private View screenshotCard;
    private View screenshotCardBackground;
    private View screenshotCardContainer;

    /**
     * Screen coordinates of the card centre at full size (the screen centre) and at its floating
     * position; the translation animators move between them.
     */
    private int screenshotStartX;
    private int screenshotStartY;
    private int screenshotEndX;
    private int screenshotEndY;

    private int screenshotCardWidth;
    private int screenshotCardHeight;

    /**
     * Shadow margins of the card, derived from where the background sits inside the card;
     * translateMark reads the bottom one.
     */
    private int screenshotCardShadowPaddingLeft;
    private int screenshotCardShadowPaddingTop;
    private int screenshotCardShadowPaddingRight;
    private int screenshotCardShadowPaddingBottom;

    /**
     * Extra width taken by a notch in non-portrait orientation, 0 otherwise; used as the margin on
     * the side without the navigation bar.
     */
    private int notchHeight;
    /**
     * Final view scale of the screenshot at the end of the shrink: thumb width over screen width,
     * e.g. 270 / 1080 = 0.25.
     */
    private float screenshotScale;
    private int bitmapWidth;
    private int bitmapHeight;
    private Matrix matrix;
    /**
     * Scale placed in the image matrix by createMatrix; the configuration-change path divides by
     * it so the view scale is expressed relative to the refitted bitmap.
     */
    float matrixScale;

    /**
     * Orientation the margins and matrix were last set up for; a configuration change does layout
     * work only when the current orientation differs.
     */
    private int screenshotViewOrientation = Configuration.ORIENTATION_PORTRAIT;

    private ValueAnimator colorAnimator;
    private ValueAnimator alphaAnimator;
    private ValueAnimator xTranslationAnimator;
    private ValueAnimator yTranslationAnimator;
    private ValueAnimator scaleAnimator;

    /**
     * Set by cancel(false) so the cancelled scale animator's end callback does not post its
     * finished message; reset when the next scale animator starts.
     */
    private boolean cancelled = false;
    /**
     * Finished message of the running scale animation, MSG_START_ANIMATION_FINISHED or
     * MSG_STOP_ANIMATION_FINISHED, or 0 once one has ended normally; tells the
     * configuration-change path which direction to resume.
     */
    private int animatingMsg = 0;
    /**
     * Last backdrop colour applied, so a restarted colour animation continues from where the
     * cancelled one stopped.
     */
    private int animatingColor = Color.argb(0, 0, 0, 0);

    public FloatPhoneAnimator(Context context, View animatorView,
                              FloatPhone floatPhone, FloatPhoneParams floatPhoneParams) {
        this.context = context;
        this.animatorView = animatorView;
        this.floatPhone = floatPhone;
        this.floatPhoneParams = floatPhoneParams;
        this.handler = new FloatPhoneHandler(this);

        screenshotImageView = animatorView.findViewById(R.id.small_window_screenshot);
        screenshotCover = animatorView.findViewById(R.id.small_window_screenshot_cover);
        screenshotCard = animatorView.findViewById(R.id.small_window_screenshot_card);
        screenshotCardBackground = animatorView.findViewById(R.id.small_window_screenshot_card_background);
        screenshotCardContainer = animatorView.findViewById(R.id.small_window_screenshot_card_container);
        screenshotMark = animatorView.findViewById(R.id.small_window_screenshot_show_mark);

        // Only a FloatPhoneAnimatorView reports configuration changes; with any other view type,
        // rotations during an animation are not handled here.
        if (animatorView instanceof FloatPhoneAnimatorView) {
            ((FloatPhoneAnimatorView) animatorView).setConfigurationChangedListener(new IFloatPhoneConfigurationChangedListener() {
                @Override
                public void onConfigurationChanged(View view, Configuration newConfig) {
                    processOnConfigurationChanged();
                }
            });
        }
    }

    /**
     * Must run after layout, since it reads animatorView's width. In non-portrait with a notch,
     * the notch width is what is left of the screen after the view and the navigation bar, e.g.
     * 2340 - 2150 - 110 = 80; a positive result reapplies the container's negative margins with
     * that width on the notch side.
     */
    private void adaptNotch() {
        //评估刘海高度
        notchHeight = 0;
        if (getScreenOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            if (DisplayUtils.hasNotchScreen()) {
                notchHeight = getScreenWidth() - animatorView.getWidth() - getNavBarHeight();
                if (notchHeight > 0) {
                    setFullscreenViewMargin(screenshotCardContainer);
                }
            }
        }
    }

    /**
     * The start point is always the screen centre; the end point depends on the card size, so
     * getScreenshotViewHeight must have run first.
     */
    private void calScreenshotAnimatorParams() {
        screenshotStartX = getScreenWidth() / 2;
        screenshotStartY = getScreenHeight() / 2;
        screenshotEndX = calScreenshotEndX();
        screenshotEndY = calScreenshotEndY();
    }

    /**
     * The background's offset inside the card gives the shadow widths, e.g. card height 300 with a
     * 260-high background at Y 10 gives top 10 and bottom 300 - 260 - 10 = 30.
     */
    private void calScreenshotCardShadow() {
        screenshotCardShadowPaddingTop = (int) screenshotCardBackground.getY();
        screenshotCardShadowPaddingBottom = screenshotCard.getHeight() - screenshotCardBackground.getHeight() - screenshotCardShadowPaddingTop;
        screenshotCardShadowPaddingRight = (int) screenshotCardBackground.getX();
        screenshotCardShadowPaddingLeft = screenshotCard.getWidth() - screenshotCardBackground.getWidth() - screenshotCardShadowPaddingRight;
    }

    /**
     * Card centre X measured from the right: the FloatManager X position is the gap between the
     * card's right edge and the screen's right side, e.g. 1080 - (300 / 2 + 40) - 0 = 890. In
     * landscape the navigation bar width is also subtracted, otherwise notchHeight, which
     * adaptNotch leaves at 0 in portrait.
     */
    private int calScreenshotEndX() {
        return getScreenWidth() - (screenshotCardWidth / 2 + FloatManager.getInstance().getFloatPhonePositionX())
                - (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE ?
                getNavBarHeight() :
                notchHeight);
    }

    /**
     * Card centre Y below the status bar, e.g. 500 / 2 + 80 + 100 = 430.
     */
    private int calScreenshotEndY() {
        return screenshotCardHeight / 2 + getStatusBarHeight() + FloatManager.getInstance().getFloatPhonePositionY();
    }

    /**
     * The image's final scale comes from the width ratio; the card's own scale is derived
     * separately from the height ratio in playScaleAnimator.
     */
    private void calStartScreenshotAnimatorParams() {
        screenshotScale = (float) getThumbWidth() / getScreenWidth();
        calScreenshotAnimatorParams();
    }

    /**
     * Runs on the handler; a width of 0 means the view is not laid out yet, so it reposts itself 5
     * ms later instead of measuring zero sizes.
     */
    private void checkAnimatedSize() {
        if (animatorView.getWidth() == 0) {
            handler.sendEmptyMessageDelayed(MSG_CHECK_SIZE, CHECK_SIZE_INTERVAL);
        } else {
            initParams();
            doPlayStartAnimation();
        }
    }

    /**
     * Fits the bitmap inside the screen without upscaling and centres it. Example: 1440 x 3120 on
     * a 1080 x 2340 screen gives scale min(0.75, 0.75) = 0.75 and offsets 0; a 720 x 1280 bitmap
     * keeps scale 1 and gets offsets 180 and 530. Bitmap sizes come from setScreenshotBitmap and
     * stay 0 if it was not called.
     */
    private void createMatrix() {
        float scale = 1;
        if (bitmapWidth > getScreenWidth()
                || bitmapHeight > getScreenHeight()) {
            scale = Math.min((float) getScreenWidth() / bitmapWidth,
                    (float) getScreenHeight() / bitmapHeight);
        }
        float dx = Math.round((getScreenWidth() - bitmapWidth * scale) * 0.5f);
        float dy = Math.round((getScreenHeight() - bitmapHeight * scale) * 0.5f);
        matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        matrixScale = scale;
        screenshotImageView.setImageMatrix(matrix);
    }

    /**
     * Shrink: scale, X and Y run the full 400 ms; the card, cover and mark fade in during the last
     * 120 ms while the black backdrop clears from 120 ms onward. Only the scale animator carries
     * the finished message.
     */
    private void doPlayStartAnimation() {
        playScaleAnimator(1.0f, screenshotScale, SCALE_ANIMATION_DUR, 0,
                new SineEaseInOutInterpolator(), MSG_START_ANIMATION_FINISHED);
        playAlphaAnimator(0, 1, SCALE_ANIMATION_DUR * 3 / 10, SCALE_ANIMATION_DUR * 7 / 10,
                new QuadraticEaseOutInterpolator());
        playColorAnimator(Color.argb(255, 0, 0, 0),
                Color.argb(0, 0, 0, 0), SCALE_ANIMATION_DUR * 7 / 10, SCALE_ANIMATION_DUR * 3 / 10,
                new SineEaseInOutInterpolator());
        playYTranslation(screenshotStartY, screenshotEndY, SCALE_ANIMATION_DUR, 0,
                new SineEaseInOutInterpolator());
        playXTranslation(screenshotStartX, screenshotEndX, SCALE_ANIMATION_DUR, 0,
                new SineEaseInOutInterpolator());
    }

    /**
     * Recomputes the end point first because the card may have moved since the start animation;
     * screenshotScale is reused from the last initParams. All five animators run 400 ms with no
     * delay, and the backdrop turns back to opaque black.
     */
    private void doPlayStopAnimation() {
        calScreenshotAnimatorParams();
        playScaleAnimator(screenshotScale, 1.0f, SCALE_ANIMATION_DUR, 0,
                new ExponentialEaseOutInterpolator(), MSG_STOP_ANIMATION_FINISHED);
        playAlphaAnimator(1, 0, SCALE_ANIMATION_DUR, 0,
                new ExponentialEaseOutInterpolator());
        playColorAnimator(Color.argb(0, 0, 0, 0),
                Color.argb(255, 0, 0, 0), SCALE_ANIMATION_DUR, 0,
                new ExponentialEaseOutInterpolator());
        playYTranslation(screenshotEndY, screenshotStartY, SCALE_ANIMATION_DUR, 0,
                new ExponentialEaseOutInterpolator());
        playXTranslation(screenshotEndX, screenshotStartX, SCALE_ANIMATION_DUR, 0,
                new ExponentialEaseOutInterpolator());
    }

    private int getNavBarHeight() {
        return floatPhoneParams.navBarHeight;
    }

    private int getScreenHeight() {
        return floatPhoneParams.screenHeight;
    }

    private int getScreenOrientation() {
        return floatPhoneParams.orientation;
    }

    private int getScreenWidth() {
        return floatPhoneParams.screenWidth;
    }

    private void getScreenshotViewHeight() {
        // The card's laid-out size at scale 1, which every later position and mark calculation
        // uses.
        screenshotCardWidth = screenshotCard.getWidth();
        screenshotCardHeight = screenshotCard.getHeight();
    }

    private int getStatusBarHeight() {
        return floatPhoneParams.statusBarHeight;
    }

    private int getThumbHeight() {
        return floatPhoneParams.thumbHeight;
    }

    private int getThumbWidth() {
        return floatPhoneParams.thumbWidth;
    }

    /**
     * Order matters: the card size must be known before calStartScreenshotAnimatorParams computes
     * the end point, and createMatrix needs the bitmap sizes already stored.
     */
    private void initParams() {
        getScreenshotViewHeight();
        adaptNotch();
        createMatrix();
        calScreenshotCardShadow();
        calStartScreenshotAnimatorParams();
    }

    private void onStartAnimationFinished() {
        FloatManager.getInstance().onStartSmallWindowAnimationFinished();
    }

    private void onStopAnimationFinished() {
        FloatManager.getInstance().onStopSmallWindowAnimationFinished();
    }

    /**
     * Drives the cover, card and mark opacity together from one animated value.
     */
    private void playAlphaAnimator(float from, float to, long duration, long delay, Interpolator interpolator) {
        alphaAnimator = ValueAnimator.ofFloat(from, to);
        alphaAnimator.setInterpolator(interpolator);
        alphaAnimator.setDuration(duration);
        alphaAnimator.setStartDelay(delay);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                screenshotCover.setAlpha(value);
                screenshotCard.setAlpha(value);
                screenshotMark.setAlpha(value);
            }
        });
        alphaAnimator.start();
    }

    private void playColorAnimator(int from, int to, long duration, long delay, Interpolator interpolator) {
        // Recorded up front so animatingColor is valid even if the animator is cancelled during
        // its start delay.
        animatingColor = from;
        colorAnimator = ValueAnimator.ofArgb(from, to);
        colorAnimator.setInterpolator(interpolator);
        colorAnimator.setDuration(duration);
        colorAnimator.setStartDelay(delay);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatingColor = (int) animation.getAnimatedValue();
                screenshotCardContainer.setBackgroundColor(animatingColor);
            }
        });
        colorAnimator.start();
    }

    /**
     * The only animator with a lifecycle listener, so it decides when a run counts as finished;
     * msg is the message posted on a normal end.
     */
    private void playScaleAnimator(float from, float to, long duration, long delay, Interpolator interpolator, final int msg) {
        scaleAnimator = ValueAnimator.ofFloat(from, to);
        scaleAnimator.setDuration(duration);
        scaleAnimator.setStartDelay(delay);
        scaleAnimator.setInterpolator(interpolator);
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                Log.d(TAG, "cancel");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.d(TAG, "end " + cancelled);
                // Cancelling also triggers onAnimationEnd; this check keeps an internally
                // cancelled run from reporting completion. cancel(true) leaves the flag false, so
                // a running animator posts its message after cancel has already cleared the queue,
                // and it is still delivered.
                if (!cancelled) {
                    handler.sendEmptyMessage(msg);
                    animatingMsg = 0;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                Log.d(TAG, "repeat");
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // Clears a flag left by cancel(false) so the restarted animator can report
                // normally.
                cancelled = false;
                animatingMsg = msg;
                Log.d(TAG, "start");
            }
        });
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // The card follows the image scaled by screen height over thumb height, e.g. with
                // screen 2340 and thumb 585, image scale 1 gives card scale 4 and image scale 0.25
                // gives card scale 1.
                float cardValue = (getScreenHeight() * value) / getThumbHeight();
                screenshotImageView.setScaleX(value);
                screenshotImageView.setScaleY(value);
                screenshotCover.setScaleX(value);
                screenshotCover.setScaleY(value);
                screenshotCard.setScaleX(cardValue);
                screenshotCard.setScaleY(cardValue);
            }
        });
        scaleAnimator.start();
    }

    private void playXTranslation(float from, float to, long duration, long delay, Interpolator interpolator) {
        xTranslationAnimator = ValueAnimator.ofFloat(from, to);
        xTranslationAnimator.setInterpolator(interpolator);
        xTranslationAnimator.setDuration(duration);
        xTranslationAnimator.setStartDelay(delay);
        xTranslationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Animated values are centre positions in screen coordinates; subtracting half the
                // screen width turns them into translations, so the start value 540 on a 1080-wide
                // screen gives translation 0.
                float value = (float) animation.getAnimatedValue() - getScreenWidth() / 2;
                screenshotImageView.setTranslationX(value);
                screenshotCover.setTranslationX(value);
                screenshotCard.setTranslationX(value);
                // The mark is repositioned on each step because it follows the card's scaled
                // bottom edge.
                translateMark();
            }
        });
        xTranslationAnimator.start();
    }

    /**
     * Same conversion as playXTranslation, using half the screen height.
     */
    private void playYTranslation(float from, float to, long duration, long delay, Interpolator interpolator) {
        yTranslationAnimator = ValueAnimator.ofFloat(from, to);
        yTranslationAnimator.setInterpolator(interpolator);
        yTranslationAnimator.setDuration(duration);
        yTranslationAnimator.setStartDelay(delay);
        yTranslationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue() - getScreenHeight() / 2;
                screenshotImageView.setTranslationY(value);
                screenshotCover.setTranslationY(value);
                screenshotCard.setTranslationY(value);
                translateMark();
            }
        });
        yTranslationAnimator.start();
    }

    /**
     * Called when the animator view reports a configuration change; FloatPhone is notified first,
     * then the orientation is re-read.
     */
    private void processOnConfigurationChanged() {
        floatPhone.processOnConfigurationChanged();
        floatPhoneParams.updateOrientation(context);
        Log.d(TAG, "animator onConfigurationChanged " + screenshotViewOrientation + " " + getScreenOrientation());
        // Only an orientation change needs new screen sizes, status and navigation bar heights,
        // margins and bitmap fit.
        if (screenshotViewOrientation != getScreenOrientation()) {
            floatPhoneParams.updateScreenSize(context);
            floatPhoneParams.updateStatusAndNavBarHeight(context);
            setFullscreenViewMargin(screenshotCardContainer);
            createMatrix();

            // Recorded before restarting, so later callbacks compare against the new orientation.
            screenshotViewOrientation = getScreenOrientation();

            // The scale animator stands for the whole run; if it is idle there is nothing to
            // resume.
            if (scaleAnimator != null && scaleAnimator.isRunning()) {
                // false marks the cancel as internal, so the cancelled run does not post its
                // finished message.
                cancel(false);
                // Current centre positions are read back from the image's translation by adding
                // half of the updated screen size.
                float curTranslationX = screenshotImageView.getTranslationX() + getScreenWidth() / 2;
                float curTranslationY = screenshotImageView.getTranslationY() + getScreenHeight() / 2;
                // animatingMsg still holds the cancelled run's message because the end callback
                // skipped resetting it, so it tells which direction was playing and is passed on
                // to the new scale animator.
                if (animatingMsg == MSG_START_ANIMATION_FINISHED) {
                    // Divides the target by the new matrix scale, so the product of view scale and
                    // matrixScale stays at the former target.
                    screenshotScale = screenshotScale / matrixScale;
                    float toX = calScreenshotEndX();
                    float toY = calScreenshotEndY();
                    playScaleAnimator(screenshotImageView.getScaleX(), screenshotScale, SCALE_ANIMATION_DUR, 0,
                            new SineEaseInOutInterpolator(), animatingMsg);
                    playAlphaAnimator(screenshotCover.getAlpha(), 1, SCALE_ANIMATION_DUR * 3 / 10, SCALE_ANIMATION_DUR * 7 / 10,
                            new QuadraticEaseOutInterpolator());
                    // Resumes from the colour the cancelled animator last applied and, unlike the
                    // first run, fades over the full 400 ms without delay.
                    playColorAnimator(animatingColor,
                            Color.argb(0, 0, 0, 0), SCALE_ANIMATION_DUR, 0,
                            new SineEaseInOutInterpolator());
                    playXTranslation(curTranslationX, toX, SCALE_ANIMATION_DUR, 0,
                            new SineEaseInOutInterpolator());
                    playYTranslation(curTranslationY, toY, SCALE_ANIMATION_DUR, 0,
                            new SineEaseInOutInterpolator());
                } else {
                    // Stop direction: the current view scale is re-expressed against the new
                    // matrix scale and grows back to 1 at the new screen centre.
                    float scale = screenshotImageView.getScaleX() / matrixScale;
                    float toX = getScreenWidth() / 2;
                    float toY = getScreenHeight() / 2;
                    playScaleAnimator(scale, 1.0f, SCALE_ANIMATION_DUR, 0,
                            new ExponentialEaseOutInterpolator(), animatingMsg);
                    playAlphaAnimator(screenshotCover.getAlpha(), 0, SCALE_ANIMATION_DUR, 0,
                            new ExponentialEaseOutInterpolator());
                    playColorAnimator(animatingColor,
                            Color.argb(255, 0, 0, 0), SCALE_ANIMATION_DUR, 0,
                            new ExponentialEaseOutInterpolator());
                    playYTranslation(curTranslationY, toY, SCALE_ANIMATION_DUR, 0,
                            new ExponentialEaseOutInterpolator());
                    playXTranslation(curTranslationX, toX, SCALE_ANIMATION_DUR, 0,
                            new ExponentialEaseOutInterpolator());
                }
            }
        }
    }

    /**
     * Negative margins push the view past its parent under the system bars: up by the status bar
     * always, down by the navigation bar in portrait, and sideways by the navigation bar on the
     * side it sits (3 for left, landscape for right) or by notchHeight on the other side. The
     * parent must use FrameLayout.LayoutParams, or the cast fails.
     */
    private void setFullscreenViewMargin(View view) {
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) view.getLayoutParams());
        lp.topMargin = -getStatusBarHeight();
        lp.bottomMargin = getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT ?
                -getNavBarHeight() :
                0;
        // orientation 3: navigation bar on the left side
        lp.leftMargin = -(getScreenOrientation() == 3 ?
                getNavBarHeight() :
                notchHeight);
        lp.rightMargin = -(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE ?
                getNavBarHeight() :
                notchHeight);
        view.setLayoutParams(lp);
    }

    /**
     * Places the mark centred under the scaled card, just inside its bottom and above the shadow,
     * keeping the gap it has at rest from the screen bottom. The card is treated as laid out
     * centred on the screen, hence the compensation terms. Example: screen 1080 and card 270 at
     * scale 4 with translation 0 give centre 135 + 405 = 540, and after subtracting the resting
     * left edge the X translation is 0.
     */
    private void translateMark() {
        //卡片缩放后的实际大小
        int scaledCardWidth = (int) (screenshotCardWidth * screenshotCard.getScaleX());
        int scaledCardHeight = (int) (screenshotCardHeight * screenshotCard.getScaleY());
        //卡片YX中心
        int cardCenterX = (int) (screenshotCardWidth / 2 + screenshotCard.getTranslationX());
        int cardCenterY = (int) (screenshotCardHeight / 2 + screenshotCard.getTranslationY());
        //补偿值
        int compensationX = (getScreenWidth() - screenshotCardWidth) / 2;
        int compensationY = (getScreenHeight() - screenshotCardHeight) / 2;
        //mark原位置
        int initTranslationX = (getScreenWidth() - screenshotMark.getWidth()) / 2;
        // Resting top of the mark, the float_phone_mark_bottom dimension above the screen bottom;
        // subtracted below so the results are translations from that rest position.
        int initTranslationY = getScreenHeight() - context.getResources()
                .getDimensionPixelSize(R.dimen.float_phone_mark_bottom)
                - screenshotMark.getHeight();

        //卡片阴影高度
        int shadowHeight = (int) (screenshotCardShadowPaddingBottom * screenshotCard.getScaleY());
        // The scaled card's left edge plus half the spare width centres the mark under the card.
        screenshotMark.setTranslationX(cardCenterX + compensationX - scaledCardWidth / 2
                + (scaledCardWidth - screenshotMark.getWidth()) / 2
                - initTranslationX);
        // The scaled card's bottom, minus the bottom gap, the mark's height and the scaled shadow,
        // gives the mark's top.
        screenshotMark.setTranslationY(cardCenterY + compensationY - scaledCardHeight / 2
                + scaledCardHeight
                - context.getResources()
                .getDimensionPixelSize(R.dimen.float_phone_mark_bottom)
                - screenshotMark.getHeight()
                - shadowHeight
                - initTranslationY);
    }

    /**
     * Stops all five animators and drops any pending handler messages, including size checks and a
     * delayed stop request. With userCall false it sets cancelled so the scale animator's end
     * callback stays silent.
     */
    public void cancel(boolean userCall) {
        Log.d(TAG, "cancel " + userCall);
        if (!userCall) {
            cancelled = true;
        }
        handler.removeCallbacksAndMessages(null);
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
        }
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        if (yTranslationAnimator != null) {
            yTranslationAnimator.cancel();
        }
        if (xTranslationAnimator != null) {
            xTranslationAnimator.cancel();
        }
    }

    /**
     * Resets the notch to 0 so the first margins cover only the system bars; adaptNotch may
     * reapply them once the view has a size. The rest continues asynchronously on the handler.
     */
    public void playStartAnimation() {
        notchHeight = 0;
        screenshotViewOrientation = getScreenOrientation();
        setFullscreenViewMargin(screenshotCardContainer);
        handler.sendEmptyMessage(MSG_CHECK_SIZE);
    }

    /**
     * Records the orientation for the rotation check and defers doPlayStopAnimation by 10 ms
     * through the handler, so cancel can still drop it.
     */
    public void playStopAnimation() {
        screenshotViewOrientation = getScreenOrientation();
        handler.sendEmptyMessageDelayed(MSG_STOP_ANIMATION, 10);
    }

    /**
     * Must be called before the start animation measures, since createMatrix uses the stored
     * sizes; a null bitmap would fail at getWidth. Nothing is stored if the image view was not
     * found.
     */
    public void setScreenshotBitmap(Bitmap bitmap) {
        if (screenshotImageView != null) {
            screenshotImageView.setImageBitmap(bitmap);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
    }

    /**
     * Jumps the image, cover and card to the current floating position without animation, using
     * freshly computed end coordinates, then realigns the mark. Example: end X 890 on a 1080-wide
     * screen gives translation 350.
     */
    public void translateAnimator() {
        calScreenshotAnimatorParams();
        int toXPosition = screenshotEndX;
        int fromXPosition = getScreenWidth() / 2;
        int toYPosition = screenshotEndY;
        int fromYPosition = getScreenHeight() / 2;
        screenshotImageView.setTranslationY(toYPosition - fromYPosition);
        screenshotCover.setTranslationY(toYPosition - fromYPosition);
        screenshotCard.setTranslationY(toYPosition - fromYPosition);
        screenshotImageView.setTranslationX(toXPosition - fromXPosition);
        screenshotCover.setTranslationX(toXPosition - fromXPosition);
        screenshotCard.setTranslationX(toXPosition - fromXPosition);
        translateMark();
    }

    /**
     * Holds the animator weakly so pending messages do not keep it alive; a message arriving after
     * it was collected falls through to the default handling.
     */
    private static class FloatPhoneHandler extends Handler {


        WeakReference<FloatPhoneAnimator> animatorRef;

        FloatPhoneHandler(FloatPhoneAnimator animator) {
            animatorRef = new WeakReference<>(animator);
        }

        /**
         * Each handled case calls back into the animator and returns: the size check may start the
         * shrink, MSG_STOP_ANIMATION plays the reverse, and the two finished messages notify
         * FloatManager.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_SIZE:
                    if (animatorRef.get() != null) {
                        animatorRef.get().checkAnimatedSize();
                        return;
                    }
                    break;
                case MSG_STOP_ANIMATION_FINISHED:
                    if (animatorRef.get() != null) {
                        animatorRef.get().onStopAnimationFinished();
                        return;
                    }
                    break;
                case MSG_STOP_ANIMATION:
                    if (animatorRef.get() != null) {
                        animatorRef.get().doPlayStopAnimation();
                        return;
                    }
                case MSG_START_ANIMATION_FINISHED:
                    if (animatorRef.get() != null) {
                        animatorRef.get().onStartAnimationFinished();
                        return;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
