// Stand-in for the MIUI framework class miui.util.FeatureParser: the plain Android host declares
// no device features, so every lookup gives the default (or null).
package miui.util;

public class FeatureParser {
    public static boolean getBoolean(String name, boolean defaultValue) {
        return defaultValue;
    }

    public static String getString(String name) {
        return null;
    }
}
