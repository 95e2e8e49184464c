package com.drariro.util.FloatWindow;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of float_anim_view: a full-screen overlay that tells FloatPhoneAnimator about rotations,
 * which an overlay window learns only through its views.
 */
public class FloatPhoneAnimatorView extends FrameLayout {
    private IFloatPhoneConfigurationChangedListener mListener;

    public FloatPhoneAnimatorView(Context context) {
        super(context);
    }

    public FloatPhoneAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatPhoneAnimatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setConfigurationChangedListener(IFloatPhoneConfigurationChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mListener != null) {
            mListener.onConfigurationChanged(this, newConfig);
        }
    }
}
