/*
 * Holds the answer rules: isCorrect checks a pick against the answer key, and shouldSwap and
 * wrongHint share one wrong-answer threshold. Their one-argument overloads use WRONG_LIMIT, and a
 * limit below 1 is raised to 1.
 */
package com.lordevel.tvquiz;

/**
 * 答题纯逻辑（不依赖 Android UI 控件）。
 *   1) 判对：选中索引与答案索引相同（越界视为错）；
 *   2) 错题累计达阈值时换题；
 *   3) 提示文案：距离换题还差几次。阈值默认 2 次，小于 1 按 1 处理。
 */
public final class AnswerPolicy {
    private AnswerPolicy() {}

    /** 答错几次就换一道题（默认值）。 */
    public static final int WRONG_LIMIT = 2;

    /** 选中索引是否为正确答案（0..3 范围外一律判错）。 */
    public static boolean isCorrect(int selectedIndex, int answerIndex) {
        // Both indices must lie in 0..3, so four options are assumed; e.g. selected 4 with answer
        // 4 is still wrong.
        return selectedIndex >= 0 && selectedIndex < 4
            && answerIndex >= 0 && answerIndex < 4
            && selectedIndex == answerIndex;
    }

    /** 当前累计错误次数是否已达换题阈值（默认阈值）。 */
    public static boolean shouldSwap(int wrongCount) {
        return shouldSwap(wrongCount, WRONG_LIMIT);
    }

    /** 按可配置阈值判断是否换题。<=0 当作 1。 */
    public static boolean shouldSwap(int wrongCount, int wrongLimit) {
        int limit = wrongLimit < 1 ? 1 : wrongLimit;
        return wrongCount >= limit;
    }

    /** 错误后给考生看的提示（告诉他再错几次就换） */
    public static String wrongHint(int wrongCount) {
        return wrongHint(wrongCount, WRONG_LIMIT);
    }

    /** 按可配置阈值的提示文案，例如 "✗ 再想想 · 本题第 1 次答错，再错 1 次就换题"。 */
    public static String wrongHint(int wrongCount, int wrongLimit) {
        int limit = wrongLimit < 1 ? 1 : wrongLimit;
        // Example with limit 2: one wrong answer leaves 1 remaining and asks the player to retry;
        // two leave 0 and give the swap message, which names the limit.
        int remaining = limit - wrongCount;
        if (remaining <= 0) {
            return "✗ 已答错 " + limit + " 次，换一题（原题已记入错题库）";
        }
        return "✗ 再想想 · 本题第 " + wrongCount + " 次答错，再错 " + remaining + " 次就换题";
    }
}
