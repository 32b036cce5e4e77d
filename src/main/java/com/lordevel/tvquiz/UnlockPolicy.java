package com.lordevel.tvquiz;

/**
 * "连续答对 N 题解锁"的策略（纯 Java，无 Android 依赖）。答错则连对重来。
 */
public final class UnlockPolicy {

    private final int required;
    private int streak;

    public UnlockPolicy(int required) {
        // 小于 1 按 1 处理：答对一题即解锁。
        this.required = required < 1 ? 1 : required;
    }

    /** 记一次答对；连对数达到门槛返回 true。 */
    public boolean onCorrect() {
        streak++;
        return streak >= required;
    }

    /** 答错：连对重来。 */
    public void onWrong() { streak = 0; }

    /** 进度串，如 "已连续答对 1/3 题"。 */
    public String progress() {
        return "已连续答对 " + streak + "/" + required + " 题";
    }

    public int required() { return required; }

    public void reset() { streak = 0; }
}
