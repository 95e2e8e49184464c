/*
 * Lazily creates the bold typeface named in the code and caches it in a static map, so later calls
 * reuse it.
 */
package com.drariro.util.notification;

import android.graphics.Typeface;

import java.util.HashMap;

public class UiUtil {
    private static final String TYPEFACE_MIUI_BOLD = "Miui-Bold.ttf";

    private static HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    public static Typeface getMiuiBoldTypeface() {
        if (!sTypefaces.containsKey(TYPEFACE_MIUI_BOLD)) {
            try {
                Typeface typeface = Typeface.create("miui-bold", Typeface.NORMAL);
                // A null or failed create leaves no map entry, so the method returns null and
                // tries again on the next call.
                if (null != typeface) {
                    sTypefaces.put(TYPEFACE_MIUI_BOLD, typeface);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return sTypefaces.get(TYPEFACE_MIUI_BOLD);
    }
}
