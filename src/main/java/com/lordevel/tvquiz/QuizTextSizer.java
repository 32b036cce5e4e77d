/*
 * Pure helpers that size quiz text for a TV card and reject content that would not fit. `sp` and
 * `optionSp` map text length to a font size in sp. `stemFits` and `optionFits` compare the height
 * that size needs with the space available. `questionFitTv` and `optionsFitTv` screen text by
 * length, material-dependent phrases and numbered sub-items. No state is shared beyond the
 * constant patterns.
 */
package com.lordevel.tvquiz;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 电视题目复杂度护栏：按文本长度选字号，并判断题干/选项是否适合在电视卡片上展示。
 * 所有方法纯函数、零 Android 依赖。
 *
 * <p>约束：
 * <ul>
 *   <li>题干 ≤ {@value #TV_STEM_MAX_CHARS} 字；</li>
 *   <li>"(n)" 编号小题项少于 {@value #TV_MAX_NUMBERED_ITEMS} 个，且题干中不含"n. …（ ）"式的小题；</li>
 *   <li>题干不得依赖上文材料（"本文结尾"、"这段材料"、"加横线"…）；</li>
 *   <li>选项 ≤ {@value #TV_OPTION_MAX_CHARS} 字且单个选项不得承载多个编号小题项。</li>
 * </ul>
 */
public final class QuizTextSizer {

    /** 单块文本中 "(n)" 编号项达到此数量即判为不适合电视展示。 */
    private static final int TV_MAX_NUMBERED_ITEMS = 3;

    /** 电视题干可承载的最大字数。 */
    public static final int TV_STEM_MAX_CHARS = 90;

    /** 电视单个选项可承载的最大字数。 */
    public static final int TV_OPTION_MAX_CHARS = 48;

    /**
     * A stem containing any of these substrings anywhere is rejected by `questionFitTv`.
     */
    private static final String[] STEM_DEPENDENT = {
            "本文结尾", "第四节诗", "加横线", "加线", "这段材料", "上文"
    };

    /**
     * Matches a one- or two-digit number with a separator, then up to ten characters without a
     * comma or full stop, then empty brackets, as in "1. 他（ ）". The leading group stops the match
     * from starting inside a longer number.
     */
    private static final Pattern MULTI_SUBITEM =
            Pattern.compile("(^|[^0-9.])\\d{1,2}\\s*[.．、]\\s*[^，。]{0,10}[（(]\\s*[）)]");

    /**
     * Accepts either half-width or full-width brackets, independently on each side, with spaces
     * around the digits, e.g. "（ 12 )".
     */
    private static final Pattern NUMBERED_ITEM = Pattern.compile("[（(]\\s*\\d{1,2}\\s*[）)]");

    private QuizTextSizer() { }

    /**
     * 根据文本长度选择字号：越短字号越大。不适合电视展示的题目应先用
     * {@link #questionFitTv} 识别。
     */
    public static int sp(String s) {
        // A null string counts as length 0 and gets the largest size, 28. For example, a
        // 30-character string passes the 28 threshold and gets 21.
        int len = s == null ? 0 : s.length();
        if (len > 72) return 16;
        if (len > 48) return 18;
        if (len > 28) return 21;
        if (len > 16) return 25;
        return 28;
    }

    /** 题干是否能容纳在文本块（lines 行）内：行数×行高 <= blockDp。 */
    public static boolean stemFits(int sp, int lines, int blockDp) {
        // Uses a line height of 1.3 × sp. For example, sp 21 over 3 lines needs ceil(81.9) = 82
        // dp.
        return (int) Math.ceil(sp * 1.3f * lines) <= blockDp;
    }

    /** 选项字号：按选项最长文本长度计算。 */
    public static int optionSp(String[] options) {
        int maxChars = 0;
        // A null array or null entries are skipped, so an empty option set gets the largest size,
        // 24.
        if (options != null) for (String o : options) if (o != null) maxChars = Math.max(maxChars, o.length());
        if (maxChars > 48) return 14;
        if (maxChars > 24) return 16;
        if (maxChars > 14) return 20;
        return 24;
    }

    /** 选项是否适合电视展示：长度不超限，且单个选项不含过多编号小题项。 */
    public static boolean optionsFitTv(String[] options) {
        if (options == null) return true;
        for (String o : options) {
            if (o == null) continue;
            int len = o.length();
            if (len > TV_OPTION_MAX_CHARS) return false;
            // Three or more "(n)" items in one option rejects the whole set.
            if (countMatches(NUMBERED_ITEM, o) >= TV_MAX_NUMBERED_ITEMS) return false;
        }
        return true;
    }

    /**
     * 题干是否适合电视展示：太长、依赖上文材料、或把多个小题项塞进一块的一律拦截。
     */
    public static boolean questionFitTv(String question) {
        // A null stem passes all checks.
        if (question == null) return true;
        if (question.length() > TV_STEM_MAX_CHARS) return false;
        for (String s : STEM_DEPENDENT) {
            if (question.contains(s)) return false;
        }
        if (countMatches(NUMBERED_ITEM, question) >= TV_MAX_NUMBERED_ITEMS) return false;
        // The sub-item pattern runs last, only after the cheaper length and phrase checks pass.
        return !MULTI_SUBITEM.matcher(question).find();
    }

    private static int countMatches(Pattern pattern, String value) {
        int count = 0;
        // Counts non-overlapping matches from left to right.
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) count++;
        return count;
    }

    /**
     * 选项框实际可显示文本高度（dp）。两行选项区布局为：框高减四份间隔，
     * 再平分给两行选项，最后扣掉每个选项框的上下 padding。
     */
    public static int optionTextHeightDp(int blockDp, int marginDp, int verticalPaddingDp) {
        // Integer division truncates. For example, block 200, margin 8, padding 6 gives (200 − 32)
        // / 2 − 12 = 72 dp.
        return (blockDp - marginDp * 4) / 2 - verticalPaddingDp * 2;
    }

    /** 行高比 1.15 时 maxLines 行文字需要的高度（dp）。 */
    public static int optionNeedHeightDp(int sp, int maxLines) {
        // For example, sp 24 over 2 lines gives ceil(55.2) = 56 dp.
        return (int) Math.ceil(sp * 1.15f * maxLines);
    }

    /** 当前选项布局是否能完整容纳文字。 */
    public static boolean optionFits(int blockDp, int marginDp, int verticalPaddingDp,
                                     int sp, int maxLines) {
        // With the numbers above, 56 ≤ 72, so the option fits.
        return optionNeedHeightDp(sp, maxLines) <=
                optionTextHeightDp(blockDp, marginDp, verticalPaddingDp);
    }
}
