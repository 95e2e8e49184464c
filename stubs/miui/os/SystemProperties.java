// Stand-in for the MIUI framework class miui.os.SystemProperties: reads the platform's system
// properties, so a key the host does not set gives the default.
package miui.os;

public class SystemProperties {
    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }
}
