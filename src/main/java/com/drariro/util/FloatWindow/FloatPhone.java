/*
 * Runs a floating thumbnail window that the user drags around the screen. On release it snaps to a
 * side edge, and after a pause it slides mostly off that edge, leaving a handle strip visible.
 * Horizontal positions are measured from the right screen edge: x = 0 puts the view flush right,
 * screenWidth - viewWidth puts it flush left, and the two fold positions leave HANDLE_WIDTH pixels
 * showing. Touch events either drag the window through FloatManager.updateXY, animate it to a snap
 * point, or call FloatManager.hide(true) on a short tap. Every animation ends in getFoldMode,
 * which decides whether the window is folded and, if it is not, queues the delayed fold message
 * that handleMessage turns into a slide. getViewWidthAndHeight derives the edge and range fields
 * from FloatPhoneParams, so it must run before they are read.
 */
package com.drariro.util.FloatWindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariro.service.R;
import com.drariro.util.notification.DisplayUtils;

/**
 * Implements Handler.Callback so that its own handler delivers the delayed fold message to
 * handleMessage.
 */
public class FloatPhone extends FrameLayout implements Handler.Callback {

    private static final String TAG = "FloatWindow";
    // FloatPhoneParams.orientation 中表示反向横屏的取值
    private static final int ORIENTATION_REVERSE_LANDSCAPE = 3;
    public View mark;
    public View background;
    /**
     * getViewWidthAndHeight overwrites this with twice the pixel size of DEFALUT_DP_VALUE, rounded
     * up; e.g. density 3 gives ceil(10.5) * 2 = 22. It is how far past each screen edge a drag may
     * carry the view.
     */
    private int SHALLOW_WIDTH = 20;//拖动范围边界的偏移量

    private static final int DURATION_1 = 200;//移动mFloatPhone的时间，从左至右，由右至左
    private static final int DURATION_2 = 100;//从结束位置到边框停留的时间 单位 毫秒

    /**
     * Only message sent to handler; processOnConfigurationChanged removes it by its literal value
     * 1.
     */
    private final int MSG_SLIDE_Animator = 1;//从结束位置起动收缩屏幕的handler
    // 用折叠按钮判断那侧收缩
    private boolean toLeft = false;

    // 判断当前是否是动画过程中
    private boolean isAnimating = false;

    // 启动动画的类
    private ValueAnimator mAnimator;

    // 判断是否是刚刚开启折叠模式
    private boolean enterMode = false;

    // 判断是否是准备进入折叠模式
    private boolean readyFold = false;

    // 判断是否是折叠模式
    private boolean foldMode = false;

    // 上下文
    private Context mContext;

    /**
     * Receives every position change through updateXY and setOffset; this view never writes its
     * own LayoutParams.
     */
    private FloatManager mFloatManger;

    // 记录手指按下时在屏幕中的坐标
    private float xDownInScreen;
    private float yDownInScreen;
    // 记录手指移动时在屏幕中的坐标
    private float xInScreen;
    private float yInScreen;

    // 记录触屏点在View中的位置坐标
    private float xInView;
    private float yInView;

    // 存储View的宽高
    private int viewWidth;
    private int viewHeight;

    // 右侧边框关闭左右图标至镜像投屏图像的距离；
    private int right_start;

    // 右侧镜像投屏图像的最终位置，即贴齐右仅屏幕边框
    private int right_end;

    // 左侧边框关闭左右图标至镜像投屏图像的距离；
    private int left_start;

    // 左侧镜像投屏图像的最终位置，即贴齐左仅屏幕边框
    private int left_end;

    // 上侧边框位置坐标。顶部
    private int y_top;

    // 下侧边框位置坐标 底部
    private int y_bottom;

    // FloatPhone手指可移动区域的左侧边界
    private int leftMargin;
    // FloatPhone手指可移动区域的右侧边界
    private int rightMargin;
    // FloatPhone手指可移动区域的上侧边界
    private int topMargin;
    // FloatPhone手指可移动区域的下侧边界
    private int bottomMargin;

    // 记录触屏的最小滑动判定距离
    private int mSlop;

    /**
     * Half the drag overshoot in dp; see SHALLOW_WIDTH.
     */
    private static final float DEFALUT_DP_VALUE = 3.5f;//单位dp

    private int xParamsDown;
    private int yParamsDown;

    /**
     * Width in pixels of the strip left on screen when folded; it is used directly with pixel
     * values and not scaled by density.
     */
    private static final int HANDLE_WIDTH = 90;

    private static final int DEFALUT_VALUE = 20;

    /**
     * Created with this view as its callback, so delayed messages reach handleMessage on the
     * looper of the constructing thread.
     */
    private Handler handler = new Handler(this);

    /**
     * Remembers which side the view sat on in portrait (true means the left edge), so relocation
     * can put it back there after rotating back to portrait.
     */
    private boolean portraitLeft = false;

    private FloatPhoneParams floatPhoneParams;

    /**
     * Vertical position as a fraction of the y_top..y_bottom range, saved in getFoldMode so
     * relocation keeps the same relative height after the range changes; e.g. y_top 300, y_bottom
     * 1420 and y 860 give 0.5.
     */
    private float percentY;

    private Matrix matrix;

    private ImageView mScreenSpot;
    private View screenSpotCover;
    private TextView mTips;
    private ImageView rightBtn;
    private ImageView leftBtn;

    private TextView mTitle;

    /**
     * Inflates the layout and places the window at its starting edge through initView, so the
     * manager and params must already be usable, because initView reads screen metrics and calls
     * setOffset.
     */
    public FloatPhone(Context context, FloatManager manager, FloatPhoneParams params) {
        super(context);
        this.mContext = context;
        this.mFloatManger = manager;
        this.floatPhoneParams = params;

        matrix = new Matrix();
        matrix.setScale(1f, 1f);

        initView();
    }

    private void initView() {
        LogUtil.d("initView");
        // Inflating with this as root attaches the children of float_view directly under this
        // FrameLayout.
        View view = LayoutInflater.from(mContext).inflate(R.layout.float_view, this);
        mScreenSpot = view.findViewById(R.id.iv_screen_spot);
        screenSpotCover = view.findViewById(R.id.screen_spot_cover);
        background = view.findViewById(R.id.background);
        mTips = view.findViewById(R.id.tv_tips);
        mark = view.findViewById(R.id.small_show_mark);
        mTitle = view.findViewById(R.id.small_window_title);
        rightBtn = view.findViewById(R.id.iv_click_right_btn);
        // Shown only while folded on the right: it unfolds from right_start to flush right at the
        // current height, and the animation end then re-runs getFoldMode.
        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d("onClick right ");
                setBtnVisibility(false);
                setAnimatorParams(right_start, right_end, getParams().y, getParams().y);
            }
        });

        leftBtn = view.findViewById(R.id.iv_click_left_btn);
        // Mirror of the right button for a window folded on the left edge.
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d("onClick left");
                setBtnVisibility(false);
                setAnimatorParams(left_start, left_end, getParams().y, getParams().y);
            }
        });

        // System touch slop in pixels; ACTION_UP uses mSlop - 5 as a stricter tap threshold.
        mSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();

        // Must run before getInitX, which reads the left_end value computed here.
        getViewWidthAndHeight();

        int x = getInitX();
        updateLeftMode(x);
        // The initial y is screenHeight / 8, the same value getViewWidthAndHeight gives y_top.
        mFloatManger.setOffset(x, getScreenHeight() >> 3);
    }

    /**
     * Landscape starts flush against the left edge; every other orientation starts flush right at
     * x = 0.
     */
    private int getInitX() {
        if(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE ){
            return left_end;
        }
        return 0;
    }

    public WindowManager.LayoutParams getParams() {
        return (WindowManager.LayoutParams) getLayoutParams();
    }

    /**
     * The window's offset from the right edge is the finger's offset minus the grab point inside
     * the view, clamped so the view can overshoot each edge by at most SHALLOW_WIDTH. A pending
     * delayed fold is dropped first so the window does not slide away during a drag.
     */
    private void updateViewPosition() {
        removeDelayMsg();
        int x = ((int) (xInScreen - xInView));
        int y = ((int) (yInScreen - yInView));

        // 限定FloatWindow的拖动范围
        if (x > leftMargin) {
            x = leftMargin;
        } else if (x < rightMargin) {
            x = rightMargin;
        }
        if (y < topMargin) {
            y = topMargin;
        } else if (y > bottomMargin) {
            y = bottomMargin;
        }

        LogUtil.d(" X: " + x + " / Y: " + y + " enterMode: " + enterMode);
        mFloatManger.updateXY(x, y);
    }

    /**
     * Landscape always uses the left edge and reverse landscape the right edge; otherwise the
     * view's centre decides, and only that branch updates portraitLeft. E.g. screen width 1080,
     * view 600 and x 300 give 300 + 300 = 600, which is not below 540, so the left side.
     */
    private void updateLeftMode(int x) {
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            toLeft = true;
        } else if (getScreenOrientation() == ORIENTATION_REVERSE_LANDSCAPE) {
            toLeft = false;
        } else if (x + (viewWidth >> 1) < (getScreenWidth() >> 1)) {
            portraitLeft = false;
            toLeft = false;
        } else {
            portraitLeft = true;
            toLeft = true;
        }
    }

    /**
     * The side comes from the orientation, or from portraitLeft in portrait. y is rebuilt from
     * percentY within the current y_top..y_bottom range and clamped in case percentY lies outside
     * 0..1.
     */
    private void relocation() {
        int x = 0;
        if (getScreenOrientation() == ORIENTATION_REVERSE_LANDSCAPE) {
            toLeft = false;
            x = right_end;
        } else if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            toLeft = true;
            x = left_end;
        } else { //竖屏 恢复之前
            toLeft = portraitLeft;
            x = portraitLeft ? left_end : right_end;
        }
        int y = y_top + (int) (percentY * (y_bottom - y_top));
        if (y > y_bottom) {
            y = y_bottom;
        } else if (y < y_top) {
            y = y_top;
        }
        LogUtil.d("relocation: x: "+x+" y: "+y+" toLeft: "+toLeft);
        mFloatManger.updateXY(x, y);
    }

    /**
     * 用于FloatPhone平移动画
     */
    private static class Point {
        private int x;
        private int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        @Override
        public String toString() {
            return "Point x: " + x + " y: " + y;
        }
    }


    /**
     * Linear interpolation between two Points for ValueAnimator, truncating each coordinate to
     * int; e.g. from (0, 500) to (-510, 500) at fraction 0.5 it yields (-255, 500). A new Point is
     * allocated for every frame.
     */
    private static class PointEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            Point startPoint = (Point) startValue;
            Point endPoint = (Point) endValue;

            int x = startPoint.getX() + (int) (fraction * (endPoint.getX() - startPoint.getX()));
            int y = startPoint.getY() + (int) (fraction * (endPoint.getY() - startPoint.getY()));

            return new Point(x, y);
        }

    }

    private int getScreenWidth() {
        return floatPhoneParams.screenWidth;
    }

    private int getScreenHeight() {
        return floatPhoneParams.screenHeight;
    }

    private int getStatusBarHeight() {
        return floatPhoneParams.statusBarHeight;
    }

    private int getNavBarHeight() {
        return floatPhoneParams.navBarHeight;
    }

    private int getThumbHeight() {
        return floatPhoneParams.thumbHeight;
    }

    private int getThumbWidth() {
        return floatPhoneParams.thumbWidth;
    }

    /**
     * Before layout the width is 0, so the view measures itself with unspecified specs through
     * measure(0, 0) to get its wrap size. Every edge and range field below is derived from the
     * resulting size.
     */
    private void getViewWidthAndHeight() {
        if (getWidth() > 0) {
            viewWidth = this.getWidth();
            viewHeight = this.getHeight();
        } else {
            measure(0, 0);
            viewWidth = this.getMeasuredWidth();
            viewHeight = this.getMeasuredHeight();
        }
        LogUtil.d("view: W: " + viewWidth + "H: " + viewHeight);
        float desinity = mFloatManger.getDesinity();
        SHALLOW_WIDTH = (int) Math.ceil(DEFALUT_DP_VALUE * desinity) * 2;

        LogUtil.d("desinity: " + String.valueOf(desinity));
        LogUtil.d("SHALLOW_WIDTH: " + SHALLOW_WIDTH);

        //HANDLE_WIDTH 为 小白点宽度；
        right_start = HANDLE_WIDTH - viewWidth;
        // right_start, set above as HANDLE_WIDTH - viewWidth, is negative and hangs the view off
        // the right edge with HANDLE_WIDTH pixels visible; e.g. a view 600 wide gives -510.
        right_end = 0;
        // left_start leaves HANDLE_WIDTH pixels showing at the left edge and left_end is flush
        // left; e.g. screen width 1080 and view 600 give 990 and 480.
        left_start = getScreenWidth() - HANDLE_WIDTH;
        left_end = getScreenWidth() - viewWidth;

        // In landscape both left positions shrink by the notch and nav bar sizes, which moves them
        // toward the right so the view stays clear of those bars.
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (DisplayUtils.hasNotchScreen()) {//刘海屏
                left_start -= getStatusBarHeight();
                left_end -= getStatusBarHeight();
            }
            if (DisplayUtils.hasNavBar(getContext())) {
                left_start -= getNavBarHeight();
                left_end -= getNavBarHeight();
            }
        }

        // The vertical snap range runs from 1/8 to 7/8 of the screen height, minus the view
        // height, and portrait also subtracts the status bar; e.g. height 2400, view 600 and bar
        // 80 give 300 to 1420.
        y_top = getScreenHeight() >> 3;
        if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE
                && getScreenOrientation() != ORIENTATION_REVERSE_LANDSCAPE) {
            y_bottom = (getScreenHeight() >> 3) * 7 - (viewHeight + getStatusBarHeight());
        } else {
            y_bottom = (getScreenHeight() >> 3) * 7 - viewHeight;
        }
        LogUtil.d("screenState: y_top: " + y_top + " y_bottom:" + y_bottom);

    }

    /**
     * Always consumes the event. DOWN resets state and drag bounds. MOVE drags, or unfolds a
     * folded window once the finger travels far enough. UP either reports a tap or animates to the
     * nearest snap point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 计算触点在屏幕中的坐标
        xInScreen = getScreenWidth() - event.getRawX();
        // x is measured from the right screen edge, minus the nav bar in landscape or the notch in
        // reverse landscape; y is measured from the bottom of the status bar.
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (DisplayUtils.hasNavBar(getContext())) {//底部导航栏
                xInScreen -= getNavBarHeight();
            }
        } else if (getScreenOrientation() == ORIENTATION_REVERSE_LANDSCAPE) {
            if (DisplayUtils.hasNotchScreen()) {//刘海屏
                xInScreen -= getStatusBarHeight();
            }
        }
        yInScreen = event.getRawY() - getStatusBarHeight();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                removeDelayMsg();//the MotionEvent came, stop the hide animation

                // Stops a running slide so the touch takes over; cancelling still runs the end
                // listener, which re-evaluates fold mode from wherever the window stopped.
                cancelAnimator();

                readyFold = false;
                enterMode = false;

                // Re-read so that the margins below use the current view and screen size.
                getViewWidthAndHeight();
                // 手指按下时，记录必要数据,纵坐标的值都是相对于屏幕顶部的
                xInView = viewWidth - event.getX();
                yInView = event.getY();

                // The press point is kept to measure travel for the tap test and the unfold
                // thresholds.
                xDownInScreen = xInScreen;
                yDownInScreen = yInScreen;

                // Drag bounds allow SHALLOW_WIDTH of overshoot past the left, right, top and
                // bottom edges; in landscape the bottom bound also removes the status bar height.
                leftMargin = (getScreenWidth() - viewWidth) + SHALLOW_WIDTH;
                rightMargin = -SHALLOW_WIDTH;
                topMargin = -SHALLOW_WIDTH;

                if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE
                        && getScreenOrientation() != ORIENTATION_REVERSE_LANDSCAPE) {
                    bottomMargin = getScreenHeight() - (viewHeight - SHALLOW_WIDTH);
                } else {
                    bottomMargin = getScreenHeight() - getStatusBarHeight() - (viewHeight - SHALLOW_WIDTH);
                }

                LogUtil.d("ACTION_DOWN InView X: " + xInView + " InScreen X: " + xInScreen);
                break;
            case MotionEvent.ACTION_MOVE:
                //FloatPhone视图第一次开启折叠模式时，响应移动事件，将其由折叠模式变为普通模式，并作参数记录
                int x = ((int) (xInScreen - xInView));
                // The side is recomputed on every move, so in portrait, crossing the screen's
                // midline changes which edge the window will snap to.
                updateLeftMode(x);
                // In fold mode the finger does not drag the window; isAnimating lets one gesture
                // trigger only a single unfold, and getFoldMode clears it once the window ends up
                // unfolded.
                if (!foldMode) {//处于普通模式状态下执行更新即可
                    updateViewPosition();
                } else if (!isAnimating) { //处于折叠模式下滑动足够距离则展开
                    if (toLeft) {
                        // For a left-folded view, a drop in xInScreen of more than 30 pixels means
                        // the finger moved right, toward the screen centre; vertical travel over
                        // 50 pixels also unfolds it.
                        if (xInScreen - xDownInScreen < -30 || Math.abs(yInScreen - yDownInScreen) > 50) {
                            isAnimating = true;
                            LogUtil.d("ACTION_MOVE  isAnimating: " + isAnimating);
                            setAnimatorParams(left_start, left_end, getParams().y, getParams().y);
                            setBtnVisibility(false);
                        }
                    } else {
                        // Mirror case: a right-folded view unfolds when the finger moves more than
                        // 30 pixels left or 50 vertically.
                        if (xInScreen - xDownInScreen > 30 || Math.abs(yInScreen - yDownInScreen) > 50) {
                            isAnimating = true;
                            LogUtil.d("ACTION_MOVE  isAnimating: " + isAnimating);
                            setAnimatorParams(right_start, right_end, getParams().y, getParams().y);
                            setBtnVisibility(false);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                //FloatPhone视图不处于折叠模式时，判断用户是否在正确的动画周期内主动进入折叠，并针对动画周期发生异常的情况闭锁执行
                if (foldMode) {
                    // While folded, a release does nothing; unfolding happens only in ACTION_MOVE
                    // or through the side buttons.
                    break;
                }
                readyFold = false;
                xInView = viewWidth - event.getX();
                yInView = event.getY();
                LogUtil.d("ACTION_UP InView X: " + xInView + "  Y: " + yInView);
                LogUtil.d("ACTION_UP InScreen X: " + xInScreen + "  Y: " + yInScreen);
                // A tap must stay within mSlop - 5 pixels on both axes; it calls hide(true) and
                // skips snapping.
                if ((Math.abs(xInScreen - xDownInScreen) < (mSlop - 5)     //需要准确的点击事件
                        && Math.abs(yInScreen - yDownInScreen) < (mSlop - 5))) {
                    if(!foldMode) {
                        LogUtil.d("ACTION_UP 点击事件->");
                        mFloatManger.hide(true);
                    }
                    return true;
                }
                    int x1 = ((int) (xInScreen - xInView));

                    LogUtil.d("Params X: " + getParams().x + " Y: " + getParams().y);
                    // 从Params中获取startX/Y可以保证是动画前状态的正确对应数据
                    int startX, startY;
                    // Start values come from the window params, so the slide begins exactly where
                    // the window is and not where the finger is.
                    startX = getParams().x;
                    startY = getParams().y;
                    int endX = 0, endY = 0;

                    updateLeftMode(x1);

                    // Picks the horizontal end point on the side chosen by updateLeftMode just
                    // above.
                    if (toLeft) {
                        // 如果当前水平距离大于手机总宽度三分之二且为enterMode，吸附成全边框
                        if (x1 >= (getScreenWidth() - viewWidth * 2 / 3) && enterMode) {
                            endX = getScreenWidth() - HANDLE_WIDTH;
                        } else {
                            // 否则吸附为半边框
                            endX = left_end;
                        }
                    } else {
                        if (x1 <= -(viewWidth / 3) && enterMode) {
                            endX = HANDLE_WIDTH - viewWidth;
                        } else {
                            endX = right_end;
                        }
                    }

                    // Only the vertical snap is clamped to y_top..y_bottom, since a drag may leave
                    // y up to SHALLOW_WIDTH outside the screen.
                    int y = getParams().y;
                    if (y < y_top) {
                        endY = y_top;
                    } else if (y > y_bottom) {
                        endY = y_bottom;
                    } else {
                        endY = y;
                    }


                    enterMode = false;

                    // When the window already sits on its snap point no animation starts, so
                    // onAnimationEnd and its getFoldMode call do not run for this release.
                    if (startX == endX && startY == endY) {
                        return true;
                    }
                    setAnimatorParams(startX, endX, startY, endY);
                break;
            default:
                break;
        }

        // true: 表明事件由本视图直接消耗
        return true;
    }

    /**
     * Pushes each animated Point to FloatManager.updateXY. On end, whether the slide finished or
     * was cancelled, it drops its listeners and clears mAnimator; getFoldMode then sets the
     * resulting mode and may queue the next delayed fold.
     */
    private void startAnimator(final Point start, Point end, Interpolator interpolator, int duration) {
        LogUtil.d("startAnimator: " + start + "  end: " + end);
        mAnimator = ValueAnimator.ofObject(new PointEvaluator(), start, end);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                if (point != null) {
                    mFloatManger.updateXY(point.getX(), point.getY());
                }
            }
        });

        mAnimator.setInterpolator(interpolator);

        mAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator arg0) {
                mAnimator.removeAllUpdateListeners();
                mAnimator.removeAllListeners();
                mAnimator = null;
                getFoldMode();
                readyFold = false;
                enterMode = false;
            }
        });

        mAnimator.setDuration(duration).start();
    }

    /**
     * Cancels only a running animator; its end listener then clears mAnimator.
     */
    private void cancelAnimator() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    /**
     * Both side buttons share one visibility, and INVISIBLE keeps their layout space.
     */
    private void setBtnVisibility(boolean show) {
        rightBtn.setVisibility(show ? VISIBLE : INVISIBLE);
        leftBtn.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /**
     * Used by every slide except the delayed fold: 200 ms, accelerating and then decelerating.
     */
    private void setAnimatorParams(int startX, int endX, int startY, int endY) {
        startAnimator(new Point(startX, startY), new Point(endX, endY), new AccelerateDecelerateInterpolator(),
                DURATION_1);
    }

    /**
     * Unless the window is already folded, it slides from its flush edge to that side's fold
     * position at the current height, speeding up as it goes. Returning false lets Handler run its
     * own handleMessage too.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_SLIDE_Animator && getParams() != null) {
            // Refreshes the edge values so that the start and end points match the current sizes.
            getViewWidthAndHeight();

            if (isAtFoldPosition(getParams().x)) {
                return false;
            }

            // 根据toLeft判断收缩方向
            int startX, endX;
            // startX is the flush position of that side, not the current params.x.
            if (toLeft) {
                startX = left_end;
                endX = left_start;
            } else {
                startX = right_end;
                endX = right_start;
            }

            int y = getParams().y;
            LogUtil.d("--start DelayAnimator-- ");
            startAnimator(new Point(startX, y), new Point(endX, y), new AccelerateInterpolator(), DURATION_1);
        }
        return false;
    }

    /**
     * True when x equals the fold position for the side implied by orientation: left_start in
     * landscape or on the left in portrait, right_start in reverse landscape or on the right in
     * portrait. Only exact equality counts, and any other orientation value returns false.
     */
    private boolean isAtFoldPosition(int x) {
        int orientation = getScreenOrientation();
        if (((orientation == Configuration.ORIENTATION_LANDSCAPE) || (orientation == Configuration
                .ORIENTATION_PORTRAIT && toLeft)) && x == left_start) {
            return true;
        }
        if (((orientation == ORIENTATION_REVERSE_LANDSCAPE) || (orientation == Configuration
                .ORIENTATION_PORTRAIT && !toLeft)) && x == right_start) {
            return true;
        }
        return false;
    }

    /**
     * Runs after every slide, relocation, new frame and rotation. Sets foldMode from the current x
     * and shows the unfold buttons only when folded; when unfolded it clears isAnimating and
     * restarts the 3 s fold timer. Also stores percentY for relocation.
     */
    private void getFoldMode() {
        if (getParams() == null) {
            return;
        }
        WindowManager.LayoutParams lp = getParams();
        LogUtil.d("layoutParams.x: " + lp.x);
        // 判断是否在折叠模式下的位置，位置点为left_start以及right_start
        if (isAtFoldPosition(lp.x)) {
            foldMode = true;
        } else {
            foldMode = false;
            isAnimating = false;
            sendDelayAnimator();
        }
        setBtnVisibility(foldMode);

        int tmp = getParams().y;
        percentY = (tmp - y_top) / (float) (y_bottom - y_top);
    }

    /**
     * Removing first keeps at most one pending fold message, so repeated calls push the fold to
     * 3000 ms after the last call.
     */
    public void sendDelayAnimator() {
        handler.removeMessages(MSG_SLIDE_Animator);
        // 延时单位为毫秒
        handler.sendEmptyMessageDelayed(MSG_SLIDE_Animator, 3000);
    }

    /**
     * Called at each press and each drag step so the window does not fold while it is being
     * touched.
     */
    public void removeDelayMsg() {
        LogUtil.d("--remove DelayMsg--");
        if (handler != null) {
            handler.removeMessages(MSG_SLIDE_Animator);
        }
    }

    /**
     * Resizes the image and its cover to the thumbnail size from params, centred; only the width
     * is compared, so a change of height alone leaves them unchanged.
     */
    public void updateThumbViewSize() {
        LayoutParams imageParams = (LayoutParams) mScreenSpot.getLayoutParams();
        if (imageParams.width != getThumbWidth()) {
            imageParams.width = getThumbWidth();
            imageParams.height = getThumbHeight();
            imageParams.gravity = Gravity.CENTER;
            mScreenSpot.setLayoutParams(imageParams);
        }

        LayoutParams coverParams = (LayoutParams) screenSpotCover.getLayoutParams();
        if (coverParams.width != getThumbWidth()) {
            coverParams.width = getThumbWidth();
            coverParams.height = getThumbHeight();
            coverParams.gravity = Gravity.CENTER;
            screenSpotCover.setLayoutParams(coverParams);
        }
    }

    /**
     * When attached, it re-derives geometry, snaps back to the edge and re-evaluates fold mode,
     * which restarts the fold timer if the window is not folded. It then hides the tip, sets the
     * bitmap, resizes the image and resets its matrix to identity.
     */
    public void setScreenSpot(final Bitmap bitmap) {
        if (isAttachedToWindow()) {
            getViewWidthAndHeight();
            relocation();
            getFoldMode();
        }

        if (mScreenSpot == null) {
            return;
        }
        setmTips(false);
        mScreenSpot.setImageBitmap(bitmap);

        updateThumbViewSize();

        matrix = new Matrix();
        matrix.setScale(1f, 1f);
        mScreenSpot.setImageMatrix(matrix);

        LogUtil.d("setSreenSpot: W " + mScreenSpot.getWidth() + "H: "
                + mScreenSpot.getHeight());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.d(TAG, "float phone onFinishInflate x " + getX() + " y " + getY() + " w " + getWidth() + " h " + getHeight());
    }

    /**
     * Orientation is sampled before the params refresh so that a real rotation can be detected.
     * Screen size is updated either way, but bar heights, geometry, position and fold state are
     * rebuilt only when the orientation changed. Removing message 1 drops a pending fold before
     * getFoldMode schedules a new one.
     */
    public void processOnConfigurationChanged() {
        int saveOrientation = getScreenOrientation();

        floatPhoneParams.updateOrientation(mContext);
        floatPhoneParams.updateScreenSize(mContext);
        if(saveOrientation == getScreenOrientation()){
            return;
        }
        floatPhoneParams.updateStatusAndNavBarHeight(mContext);

        getViewWidthAndHeight();
        relocation();
        handler.removeMessages(1);
        getFoldMode();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        processOnConfigurationChanged();
    }

    /**
     * Reloads the localized texts after a language change.
     */
    public void onLangChanged() {
        mTips.setText(R.string.casting_tips);
        mTitle.setText(R.string.small_window);
    }

    public void setmTips(boolean show) {
        if (show) {
            mTips.setVisibility(VISIBLE);
        } else {
            mTips.setVisibility(INVISIBLE);
        }
    }

    /**
     * Raw orientation value from FloatPhoneParams, compared against Configuration constants and
     * ORIENTATION_REVERSE_LANDSCAPE.
     */
    private int getScreenOrientation(){
        return floatPhoneParams.orientation;
    }

}
