// Stand-in for the AndroidX class androidx.core.app.NotificationCompat (not on Maven Central):
// builds the notification straight through the platform Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId) {
            // Notification.Builder(Context, String) exists only from API 26, so this stub needs
            // API 26, unlike AndroidX, which drops the channel on older releases.
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            mBuilder.setShowWhen(show);
            return this;
        }

        public Builder addAction(Action action) {
            mBuilder.addAction(action.mAction);
            return this;
        }

        public Builder addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    public static class Action {
        private final Notification.Action mAction;

        private Action(Notification.Action action) {
            mAction = action;
        }

        public static final class Builder {
            private final Notification.Action.Builder mBuilder;

            @SuppressWarnings("deprecation")
            public Builder(int icon, CharSequence title, PendingIntent intent) {
                mBuilder = new Notification.Action.Builder(icon, title, intent);
            }

            public Action build() {
                return new Action(mBuilder.build());
            }
        }
    }
}
