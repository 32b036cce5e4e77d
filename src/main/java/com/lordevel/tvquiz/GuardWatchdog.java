/*
 * Schedules AlarmManager alarms that deliver the REVIVE broadcast to ReviveReceiver. There is one
 * inexact alarm that repeats every fifteen minutes, and two one-shot alarms, one at a fixed delay
 * and one at a delay the caller gives. Each kind has its own request code (1, 2, 3), so the three
 * coexist, while scheduling the same kind again replaces its pending alarm. All times use the
 * elapsed-realtime clock, so changing the wall clock does not move them.
 */
package com.lordevel.tvquiz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * 守护看门狗：用 AlarmManager 定时向 ReviveReceiver 发复活广播（REVIVE），
 * 守护被杀后由 ReviveReceiver 按开关重新拉起；守护仍在运行时该广播什么也不做。
 */
public final class GuardWatchdog {

    /** 周期检查间隔：15 分钟。 */
    private static final long PERIOD_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    /** 低功耗下也会触发的单次闹钟：5 分钟后。 */
    private static final long ALARM_MS = 5 * 60_000L;

    private GuardWatchdog() {}

    /** 周期复活检查（不精确重复闹钟）。 */
    public static void schedule(Context ctx) {
        AlarmManager am = alarms(ctx);
        if (am == null) return;
        // The first firing is one full period from now, and the WAKEUP type wakes the device if it
        // is asleep.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PERIOD_MS, PERIOD_MS, revive(ctx, 1));
    }

    /** 单次复活闹钟，待机（Doze）时也允许触发。 */
    public static void scheduleAlarm(Context ctx) {
        at(ctx, 2, ALARM_MS);
    }

    /** delayMs 后拉回守护（如任务被划掉）。 */
    public static void scheduleRestart(Context ctx, long delayMs) {
        at(ctx, 3, delayMs);
    }

    private static void at(Context ctx, int code, long delayMs) {
        AlarmManager am = alarms(ctx);
        if (am == null) return;
        long when = SystemClock.elapsedRealtime() + delayMs;
        // setAndAllowWhileIdle exists only from API 23, where Doze could otherwise hold back a
        // plain set() alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, revive(ctx, code));
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, revive(ctx, code));
        }
    }

    private static AlarmManager alarms(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent revive(Context ctx, int code) {
        Intent i = new Intent(ctx, ReviveReceiver.class).setAction(BootPolicy.REVIVE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(ctx, code, i, flags);
    }
}
