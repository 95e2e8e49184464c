// Stand-in for the MIUI framework resource class miui.R: its dialog message id is the platform's.
package miui;

public final class R {
    public static final class id {
        public static final int message = android.R.id.message;
    }
}
