package com.lordevel.tvquiz;

/**
 * 答错递增冷却——纯计算，无 Android 依赖。
 *
 * 每次答错按累计次数逐次拉长冷却，封顶 STEPS_SEC 末项；reset() 清零。
 */
public final class CooldownPolicy {

    /** 逐次冷却秒数：第 n 次错取第 n 项，超出封顶末项。 */
    public static final int[] STEPS_SEC = {30, 60, 120, 300};

    /** 第 count 次累计错之后应锁多少秒（count<=0 不冷；超过末项封顶）。纯函数。 */
    public static int secondsFor(int count) {
        if (count <= 0) return 0;
        int idx = count - 1;
        // Steps by count: 1 gives 30 s, 2 gives 60 s, 4 gives 300 s, and 7 is capped at 300 s.
        if (idx >= STEPS_SEC.length) idx = STEPS_SEC.length - 1;
        return STEPS_SEC[idx];
    }

    /**
     * 剩余冷却（秒）：deadline 或 nowMs 非正返回 0；
     * 墙钟或开机时钟任一倒退时返回完整冷却；否则向上取整并夹到当前档位上限。纯函数。
     */
    public static int safeRemaining(long deadline, long nowMs, long lastNowMs,
                                    long lastUpMs, long upNowMs, int wrongCount) {
        if (deadline <= 0 || nowMs <= 0) return 0;
        // A stored value of 0 means unknown and skips that clock's check. A wall clock set back,
        // or an uptime below the last one, yields a full step.
        boolean clocksOff = (lastNowMs > 0 && nowMs < lastNowMs)
                || (lastUpMs > 0 && upNowMs < lastUpMs);
        if (clocksOff) return secondsFor(wrongCount);
        long ms = deadline - nowMs;
        if (ms <= 0) return 0;
        int cap = secondsFor(wrongCount);
        // Rounds up: 1 ms left shows 1 s, and 30000 ms shows 30 s.
        int sec = (int) ((ms + 999) / 1000);
        // Never above the current step. For example, 45000 ms left with wrongCount 1 returns 30.
        return sec <= cap ? sec : cap;
    }

    private int wrongCount = 0;
    private long deadline = 0;

    /** 清零计数与截止时间。 */
    public void reset() { wrongCount = 0; deadline = 0; }

    /** 答错：累计+1，按新计数重推截止时间并返回。 */
    public long onWrong(long now) {
        wrongCount++;
        // The 1000L keeps the product in long. The deadline is recomputed from now rather than
        // extended from the old one.
        deadline = now + secondsFor(wrongCount) * 1000L;
        return deadline;
    }

    public long deadline() { return deadline; }
    public int wrongCount() { return wrongCount; }

    /** 剩余秒数（向上取整，给 UI 倒数显示用；0 表示已无冷却）。 */
    public int remainingSec(long now) {
        // Unlike safeRemaining, this value is neither capped nor checked for clock changes.
        if (deadline <= now) return 0;
        return (int) ((deadline - now + 999) / 1000);
    }

    public boolean isActive(long now) { return deadline > now; }
}
