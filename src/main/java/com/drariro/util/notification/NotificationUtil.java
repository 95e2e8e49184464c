/*
 * Builds and posts the cast service's notifications on one high-importance, silent channel. Each
 * public builder first makes sure the channel exists and builds the notification through one of
 * two private NotificationCompat helpers. It then switches float and keyguard behaviour by
 * reflection on an extraNotification object, which may not exist on a given platform. The casting
 * notification sends ACTION_TRACK_NOTIFICATION_CLICK broadcasts from both its content tap and its
 * action button, and the two differ only in their EXTRA_MODEL value.
 */
package com.drariro.util.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.drariro.service.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationUtil {
    private static String TAG = "ML::NotificationUtil";
    public static final int NOTIFICATION_ID_SCANNING = 1;
    /**
     * The two request codes keep the disconnect and show-more PendingIntents apart: Intent
     * equality ignores extras, so with the same code and action both would resolve to one shared
     * PendingIntent.
     */
    private static final int BROADCAST_REQUEST_CODE_DISCONNECT = 1;
    private static final int BROADCAST_REQUEST_CODE_SHOW_FLOAT_WINDOW = 2;

    public static Notification buildCastingNotification(
            final Context context, final String deviceName, boolean showMore) {
        createCastChannel(context);

        CharSequence action_title = context.getResources().getString(
                R.string.disconnect);
        // showMore changes only the description text; the content intent and the disconnect action
        // are attached either way.
        String notify_desc = showMore ?
                context.getResources().getString(R.string.notification_show_more) :
                context.getResources().getString(R.string.notification_cast_desc);

        Intent intent_disconnect = new Intent();
        intent_disconnect.setAction(NotificationConstants.ACTION_TRACK_NOTIFICATION_CLICK);
        intent_disconnect.putExtra(NotificationConstants.EXTRA_MODEL,
                NotificationConstants.NOTIFICATION_CLICK_DISCONNECT);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so after the first disconnect
        // tap it can no longer fire.
        PendingIntent disconnectIntent = PendingIntent.getBroadcast(
                context, BROADCAST_REQUEST_CODE_DISCONNECT,
                intent_disconnect, PendingIntent.FLAG_ONE_SHOT);

        Intent intent_show_more = new Intent();
        intent_show_more.setAction(NotificationConstants.ACTION_TRACK_NOTIFICATION_CLICK);
        intent_show_more.putExtra(NotificationConstants.EXTRA_MODEL,
                NotificationConstants.NOTIFICATION_CLICK_SHOW_MORE);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this request code and
        // refreshes its extras.
        PendingIntent showMoreIntent = PendingIntent.getBroadcast(
                context, BROADCAST_REQUEST_CODE_SHOW_FLOAT_WINDOW,
                intent_show_more, PendingIntent.FLAG_UPDATE_CURRENT);

        // A tap on the notification body sends show-more, and the single action button, labelled
        // with the disconnect string, sends disconnect.
        Notification notification = buildNotificationWithMiuiAction(
                context, NotificationConstants.NOTIFY_CHANNEL_DRARIRO_SERVICE, deviceName, notify_desc,
                showMoreIntent, action_title, disconnectIntent, false);
        // Float is turned off and keyguard display on; both take effect only when the reflective
        // extraNotification lookup succeeds.
        setEnableFloat(notification, false);
        setEnableKeyguard(notification, true);
        return notification;
    }

    public static Notification buildConnectingNotification(final Context context,
                                                           final String deviceName) {
        createCastChannel(context);

        String notify_desc = context.getResources().getString(
                R.string.notification_cast_desc);
        // Passes no content intent, and an action whose title and intent are both null, so this
        // notification only shows the device name and the cast description.
        Notification notification = buildNotificationWithMiuiAction(context,
                NotificationConstants.NOTIFY_CHANNEL_DRARIRO_SERVICE,
                deviceName, notify_desc, null,
                null, null, false);
        setEnableFloat(notification, false);
        setEnableKeyguard(notification, true);
        return notification;
    }

    public static Notification buildMarkNotification(final Context context, final String text) {
        createCastChannel(context);

        CharSequence title = context.getString(R.string.tile_label);

        // Goes through the plain builder, so it gets no action button and none of the ruleBundle
        // extras; it is neither ongoing nor auto-cancel, and keyguard display is off below.
        Notification notification = buildNotification(context,
                NotificationConstants.NOTIFY_CHANNEL_DRARIRO_SERVICE,
                title, text, null, false, false);
        setEnableFloat(notification, false);
        setEnableKeyguard(notification, false);

        return notification;
    }

    /**
     * mLeftPendingIntent becomes the content intent and may be null; the timestamp is set, but
     * setShowWhen(false) hides it.
     */
    private static Notification buildNotification(Context context, String channel_id,
                                                  CharSequence title, CharSequence desc,
                                                  PendingIntent mLeftPendingIntent, Boolean ongoing,
                                                  boolean autoCancel) {

        return new NotificationCompat.Builder(context, channel_id)
                .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(mLeftPendingIntent)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setOngoing(ongoing)
                .setAutoCancel(autoCancel)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .build();
    }

    private static Notification buildNotificationWithMiuiAction(Context context, String channel_id,
                                                                 CharSequence title, CharSequence desc,
                                                                 PendingIntent mLeftPendingIntent,
                                                                 CharSequence bottom, PendingIntent miuiActionPendingIntent,
                                                                 Boolean ongoing) {
        // Both flags are stored as true and merged into the notification extras; nothing in this
        // class reads them back.
        Bundle ruleBundle = new Bundle();
        ruleBundle.putBoolean(NotificationConstants.EXTRA_SHOW_ACTION, true);
        ruleBundle.putBoolean(NotificationConstants.EXTRA_KEYGUARD_EXPAND, true);
        return new NotificationCompat.Builder(context, channel_id)
                .setContentTitle(title)
                .setContentText(desc)
                .addAction(new NotificationCompat.Action.Builder(0, bottom, miuiActionPendingIntent).build())
                .setContentIntent(mLeftPendingIntent)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setOngoing(ongoing)
                .setAutoCancel(false)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .addExtras(ruleBundle)
                .build();
    }

    /**
     * Cancels by id alone, with no tag, which matches notifications posted through
     * notifyNotification.
     */
    public static void clearNotification(Context context, int ids) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ids);
    }

    /**
     * Runs before every build; re-creating a channel id that already exists keeps the user's
     * settings for it, so repeated calls do not reset importance or sound. The null sound makes
     * the channel silent.
     */
    private static void createCastChannel(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that, NotificationCompat.Builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getResources().getString(
                    R.string.app_pkg_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                    NotificationConstants.NOTIFY_CHANNEL_DRARIRO_SERVICE, name, importance);
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    public static void notifyNotification(Context context, Notification notification,
                                          int notification_id) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notification_id, notification);
    }

    /**
     * Reads the declared field extraNotification of the notification's runtime class and calls its
     * setEnableFloat(boolean). If the field or the method is absent, or any step throws, the
     * exception is swallowed and the notification is left unchanged.
     */
    private static void setEnableFloat(Notification notification, boolean enable) {
        try {
            Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = extraNotificationField.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setEnableFloat", boolean.class);
            method.invoke(extraNotification, enable);
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same reflective path as setEnableFloat but calls setEnableKeyguard(boolean);
     * failures are ignored in the same way.
     */
    private static void setEnableKeyguard(Notification notification, boolean enable) {
        try {
            Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = extraNotificationField.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setEnableKeyguard", boolean.class);
            method.invoke(extraNotification, enable);
        } catch (Exception e) {
        }
    }

    /**
     * Public reflective helper that calls setFloatTime(int); none of the builders here call it,
     * and a failed lookup leaves the notification unchanged.
     */
    public static void setFloatTime(Notification notification, int time) {
        try {
            Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = extraNotificationField.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setFloatTime", int.class);
            method.invoke(extraNotification, time);
        } catch (Exception e) {
        }
    }
}
