package com.lordevel.tvquiz;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Builds a Notification.Builder on every API level. The legacy Notification.Builder is used
 * below API 26; from API 26 on, the NotificationChannel registration and the (Context, String)
 * builder are resolved reflectively.
 */
public final class NotifCompat {
    private NotifCompat() { }

    public static Notification.Builder builder(Context context, String channelId) {
        // Channels and the (Context, String) constructor do not exist below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        try {
            Class<?> channelClass = Class.forName("android.app.NotificationChannel");
            Object nm = context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(channelId, "答题守护", NotificationManager.IMPORTANCE_LOW);
                // This runs on every builder call. Registering an existing channel id again does
                // not create a second channel.
                nm.getClass().getMethod("createNotificationChannel", channelClass).invoke(nm, channel);
            }
            return Notification.Builder.class.getConstructor(Context.class, String.class)
                    .newInstance(context, channelId);
        } catch (Throwable ignored) {
            return new Notification.Builder(context); // graceful fallback
        }
    }
}
