/*
 * Reacts to any broadcast by restarting `QuizOverlayService` when possible. It first picks an
 * overlay channel from overlay permission, accessibility hosting and the SDK level. It stops if
 * that channel is unavailable or `BootPolicy` rejects the guard and autostart settings for this
 * action. Otherwise it starts the service only if it is not already running.
 */
package com.lordevel.tvquiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * 复活接收器：按 BootPolicy 判断是否需要拉起，且服务未运行时启动 QuizOverlayService。
 */
public class ReviveReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A null intent passes a null action on to `BootPolicy`.
        String action = intent == null ? null : intent.getAction();
        SettingsStore st = new SettingsStore(ctx);
        int channel = OverlayChannel.pick(canOverlay(ctx), GuardAccessibilityService.canHost(),
                Build.VERSION.SDK_INT);
        boolean available = OverlayChannel.available(channel);
        if (!available || !BootPolicy.shouldRevive(st.guardEnabled(), st.bootAutostart(), action)) return;
        if (QuizOverlayService.isRunning()) return;    // 已在运行：跳过（幂等）
        QuizOverlayService.ensureRunning(ctx, "revive");
    }

    /** 是否可绘制悬浮窗；API 23 以下无需授权。 */
    private static boolean canOverlay(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(ctx);
        }
        return true;
    }
}
