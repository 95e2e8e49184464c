/*
 * A vertical toggle tile inflated from its own layout, with an icon above a title. onSwitchOn
 * swaps the background, the text colour and, if one was given, the icon to match the on or off
 * state. Callers set the title and the two icon resources, then drive the state through
 * onSwitchOn.
 */
package com.drariro.ui.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariro.service.R;

public class ConsoleSwitchView extends LinearLayout {
    private ImageView mIconView;
    private TextView mTitle;
    /**
     * Drawable resource IDs; 0 means none was set, and onSwitchOn then leaves the current icon as
     * it is.
     */
    private int mOnIcon;
    private int mOffIcon;

    public ConsoleSwitchView(Context context) {
        this(context, null);
    }

    public ConsoleSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConsoleSwitchView(Context context, AttributeSet attrs, int defStyle) {
        // The one- and two-argument constructors both reach this one, passing a null AttributeSet
        // or a defStyle of 0; the style resource is always 0.
        super(context, attrs, defStyle, 0);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself, so the icon and text children exist before findViewById
        // runs on the next lines.
        inflater.inflate(R.layout.layout_console_switch_view, this);
        setOrientation(LinearLayout.VERTICAL);
        mIconView = findViewById(miuix.nest.R.id.icon);
        mTitle = findViewById(miuix.nest.R.id.text);
    }

    /**
     * Call setOnIcon/setOffIcon first; otherwise only the background and text colour change.
     * Switching on, then off, with no off icon set keeps showing the on icon.
     */
    public void onSwitchOn(boolean on) {
        if (on) {
            setBackgroundResource(R.drawable.console_switch_on_background);
            mTitle.setTextColor(getContext().getResources().getColor(R.color.console_switch_on_text_color));
            if (mOnIcon != 0) {
                mIconView.setImageResource(mOnIcon);
            }
        } else {
            setBackgroundResource(R.drawable.console_switch_background);
            mTitle.setTextColor(getContext().getResources().getColor(R.color.console_switch_off_text_color));
            if (mOffIcon != 0) {
                mIconView.setImageResource(mOffIcon);
            }
        }
    }

    public void setTitle(int titleRes) {
        mTitle.setText(titleRes);
    }

    public void setOnIcon(int mOnIcon) {
        this.mOnIcon = mOnIcon;
    }

    public void setOffIcon(int mOffIcon) {
        this.mOffIcon = mOffIcon;
    }
}
