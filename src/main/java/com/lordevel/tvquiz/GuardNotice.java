package com.lordevel.tvquiz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * 悬浮窗授权被撤销时发通知，点击进入应用详情页重新授权。
 */
public final class GuardNotice {

    private static final String TAG = "PoHW.Notice";
    private static final String CHANNEL = "pohw_permission_alert";
    /**
     * The same ID serves as the notification ID and the PendingIntent request code, so a repeated
     * revocation replaces the existing notice instead of stacking.
     */
    private static final int ID_REVOKED = 7304;

    private GuardNotice() {}

    public static void overlayRevoked(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // With no notification manager the notice is silently skipped.
            if (nm == null) return;
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists only from M. UPDATE_CURRENT lets a later post refresh the
            // intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(ctx, ID_REVOKED, i, flags);
            Notification.Builder nb = NotifCompat.builder(ctx, CHANNEL);
            nb.setSmallIcon(R.drawable.ic_stat_quiz)
                    .setContentTitle("悬浮窗授权被系统撤销")
                    .setContentText("守护已暂停，设置没有丢失；点此重新授权")
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            nm.notify(ID_REVOKED, nb.build());
        } catch (Exception e) {
            Log.w(TAG, "cannot post permission notice", e);
        }
    }
}
