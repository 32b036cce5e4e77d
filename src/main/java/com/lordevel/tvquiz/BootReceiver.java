package com.lordevel.tvquiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * 收到开机广播后，按开关与权限判定是否拉起守护服务。
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "PoHW.BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The logic lives in a static method so it can be run without a receiver instance. A null
        // intent gives a null action, which fails the boot check.
        tryStartGuard(context, intent);
    }

    /**
     * 总入口：撤权告警、通道选择、自启判定与调度。
     */
    static void tryStartGuard(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        SettingsStore store = new SettingsStore(context);

        // ① 撤权告警：先与记录的旧授权状态比较，再写回
        boolean enabledNow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(context);
        // Compare with the stored state before writing it back. Writing first would hide the
        // revocation. Below M the permission always counts as granted.
        boolean wasEnabled = store.overlayWasGranted();
        if (OverlayPermissionTracker.revokeDetected(wasEnabled, enabledNow)) {
            GuardNotice.overlayRevoked(context);
            store.overlayRevoked(true);
        }
        if (enabledNow) {
            store.overlayRevoked(false);  // 恢复授权才清
        }
        if (OverlayPermissionTracker.shouldRecord(wasEnabled, enabledNow)) {
            store.overlayWasGranted(enabledNow);
        }

        // ② 通道选择（纯判定见 OverlayChannel）
        boolean hasChannel = OverlayChannel.available(OverlayChannel.pick(enabledNow,
                GuardAccessibilityService.canHost(), Build.VERSION.SDK_INT));
        // This runs before the action check, so any broadcast that arrives with no channel records
        // this reason.
        if (!hasChannel) {
            store.lastStartVia("blocked_no_channel");
            return;
        }

        if (!BootPolicy.shouldStartGuard(store.bootAutostart(), store.autoGuardOnBoot(),
                store.guardEnabled(), hasChannel, action)) return;

        // With no parent PIN the guard is never started, even when every switch is on.
        if (!GuardPolicy.canStartGuard(store.hasPin())) return;

        Intent svc = new Intent(context, QuizOverlayService.class);
        svc.setAction("com.lordevel.tvquiz.START");
        // The watchdogs are scheduled only if the start call did not throw.
        try {
            // From O on, a start from a receiver has to use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc);
            else context.startService(svc);
            GuardWatchdog.schedule(context);
            GuardWatchdog.scheduleAlarm(context);
        } catch (Exception e) {
            Log.e(TAG, "开机拉起守护服务失败", e);
        }
    }
}
