// Stand-in for the MIUI framework class miui.os.Build: a domestic, non-development build on top of
// the platform's android.os.Build values.
package miui.os;

public class Build extends android.os.Build {
    public static final boolean IS_INTERNATIONAL_BUILD = false;
    public static final boolean IS_DEVELOPMENT_VERSION = false;

    // A domestic build (IS_INTERNATIONAL_BUILD false) belongs to region CN.
    private static final String REGION = "CN";

    public static boolean checkRegion(String region) {
        return REGION.equalsIgnoreCase(region);
    }
}
