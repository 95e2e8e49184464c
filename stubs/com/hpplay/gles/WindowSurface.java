// Stands in for the GL helper library's WindowSurface: an EGL window surface over an Android
// Surface. Plain: nothing is drawn into it on the host.
package com.hpplay.gles;

import android.view.Surface;

public class WindowSurface {

    public WindowSurface(Object eglCore, Surface surface) {
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void release() {
    }
}
