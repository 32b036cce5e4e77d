package com.lordevel.tvquiz;

/**
 * "N 题一组、达标即过"的轮次计分策略（纯 Java，无 Android 依赖）。
 *
 * <p>每 N 题一组，本组答对数 >= ceil(N * passPercent / 100) 即通过。
 */
public final class RoundPolicy {

    /** 作答未结束：返回值 0 表示继续作答。 */
    public static final int CONTINUE = 0;
    /** 本组结束且达标：返回值 1。 */
    public static final int PASS = 1;
    /** 本组结束未达标：返回值 2。 */
    public static final int FAIL = 2;

    public static final int DEFAULT_TARGET = 5;
    public static final int MIN_TARGET = 1;
    public static final int MAX_TARGET = 20;
    public static final int DEFAULT_PASS_PERCENT = 60;

    private final int target;
    private final int passPercent;
    private int answered;
    private int correct;

    public RoundPolicy(int target, int passPercent) {
        // Out-of-range values are clamped, not rejected: a target of 0 becomes 1, and 150% becomes
        // 100.
        this.target = clampTarget(target);
        this.passPercent = clampPercent(passPercent);
    }

    /** 组题数钳到 [MIN_TARGET, MAX_TARGET]。 */
    public static int clampTarget(int t) {
        if (t < MIN_TARGET) return MIN_TARGET;
        if (t > MAX_TARGET) return MAX_TARGET;
        return t;
    }

    /** 通过率百分比钳到 [1,100]。 */
    public static int clampPercent(int p) {
        if (p < 1) return 1;
        if (p > 100) return 100;
        return p;
    }

    /** 本组"达标即过"的最低答对数，向上取整：ceil(target * passPercent / 100)。 */
    public int minCorrect() {
        // Integer ceiling: 5 at 60% gives (300 + 99) / 100 = 3, and 3 at 60% gives 2. The clamps
        // keep target * percent at or below 2000.
        return (target * passPercent + 99) / 100;
    }

    /**
     * 记入一道作答结果并推进本组。未满 target 返回 CONTINUE，
     * 已满则按答对数返回 PASS 或 FAIL。
     */
    public int onAnswer(boolean isCorrect) {
        answered++;
        if (isCorrect) correct++;
        // Answers past target keep counting and return PASS or FAIL until reset().
        if (answered < target) return CONTINUE;
        return correct >= minCorrect() ? PASS : FAIL;
    }

    /** 进度串，如 "第 3/5 题 · 已答对 2 题（需 3 题）"。 */
    public String progress() {
        // Shows the question about to be asked, capped at target, so a finished round reads "5/5",
        // not "6/5".
        int display = Math.min(answered + 1, target);
        return "第 " + display + "/" + target + " 题 · 已答对 " + correct
                + " 题（需 " + minCorrect() + " 题）";
    }

    /** 本组结算文案。 */
    public String result(boolean passed) {
        if (passed) {
            return "✓ 本组通过：" + correct + "/" + target + " 题答对";
        }
        return "✗ 本组未达标：" + correct + "/" + target + " 题，需答对 "
                + minCorrect() + " 题，再来一组";
    }

    /** 开始新的一组题：答对/已答题数全部清零。 */
    public void reset() {
        answered = 0;
        correct = 0;
    }

    public int answered() { return answered; }
    public int correct() { return correct; }
    public int target() { return target; }
    public int passPercent() { return passPercent; }
}
