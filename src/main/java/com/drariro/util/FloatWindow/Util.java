package com.drariro.util.FloatWindow;

import android.os.UserHandle;

public class Util {
    // The owner's user; a second space or work profile runs the app under another user id.
    private static final int MAIN_SPACE_USER_ID = 0;

    private Util() {
    }

    public static boolean isApplicationInMainSpace() {
        return UserHandle.myUserId() == MAIN_SPACE_USER_ID;
    }
}
