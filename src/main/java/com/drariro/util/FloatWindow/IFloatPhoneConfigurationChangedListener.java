package com.drariro.util.FloatWindow;

import android.content.res.Configuration;
import android.view.View;

public interface IFloatPhoneConfigurationChangedListener {
    void onConfigurationChanged(View view, Configuration newConfig);
}
