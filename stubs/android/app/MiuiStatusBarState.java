// Stand-in for the MIUI framework class android.app.MiuiStatusBarState: one app state for the
// status bar, with its expanded and mini views.
package android.app;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

public class MiuiStatusBarState {
    public static final int PRIORITY_DEFAULT = 0;

    private final String mTag;
    private final RemoteViews mStandardView;
    private final RemoteViews mMiniStateView;
    /**
     * The priority is only kept here: the stub's MiuiStatusBarManager stores states by tag alone
     * and never reads it.
     */
    private final int mPriority;

    public MiuiStatusBarState(String tag, RemoteViews standardView, RemoteViews miniStateView,
            int priority) {
        mTag = tag;
        mStandardView = standardView;
        mMiniStateView = miniStateView;
        mPriority = priority;
    }

    String getTag() {
        return mTag;
    }

    /**
     * Views are built on the platform's icon-and-text list row; the icon travels as an Icon so that
     * it resolves in the app's package, not the framework's.
     */
    private static RemoteViews buildView(Context context, int appIcon, int backgroundColor,
            CharSequence title, PendingIntent pendingIntent) {
        RemoteViews views = new RemoteViews("android", android.R.layout.activity_list_item);
        views.setImageViewIcon(android.R.id.icon, Icon.createWithResource(context, appIcon));
        views.setInt(android.R.id.icon, "setBackgroundColor", backgroundColor);
        views.setInt(android.R.id.text1, "setBackgroundColor", backgroundColor);
        if (title != null) {
            views.setTextViewText(android.R.id.text1, title);
        }
        if (pendingIntent != null) {
            views.setOnClickPendingIntent(android.R.id.icon, pendingIntent);
            views.setOnClickPendingIntent(android.R.id.text1, pendingIntent);
        }
        return views;
    }

    public static class StandardViewBuilder {
        private final Context mContext;
        private PendingIntent mPendingIntent;
        private int mAppIcon;
        private int mBackgroundColor;
        private CharSequence mTitle;

        public StandardViewBuilder(Context context) {
            mContext = context;
        }

        public StandardViewBuilder setPendingIntent(PendingIntent pendingIntent) {
            mPendingIntent = pendingIntent;
            return this;
        }

        public StandardViewBuilder setAppIcon(int appIcon) {
            mAppIcon = appIcon;
            return this;
        }

        public StandardViewBuilder setBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public StandardViewBuilder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public RemoteViews build() {
            return buildView(mContext, mAppIcon, mBackgroundColor, mTitle, mPendingIntent);
        }
    }

    public static class MiniStateViewBuilder {
        private final Context mContext;
        private PendingIntent mPendingIntent;
        private int mAppIcon;
        private int mBackgroundColor;

        public MiniStateViewBuilder(Context context) {
            mContext = context;
        }

        public MiniStateViewBuilder setPendingIntent(PendingIntent pendingIntent) {
            mPendingIntent = pendingIntent;
            return this;
        }

        public MiniStateViewBuilder setAppIcon(int appIcon) {
            mAppIcon = appIcon;
            return this;
        }

        public MiniStateViewBuilder setBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public RemoteViews build() {
            return buildView(mContext, mAppIcon, mBackgroundColor, null, mPendingIntent);
        }
    }
}
