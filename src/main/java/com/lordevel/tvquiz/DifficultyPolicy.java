package com.lordevel.tvquiz;

/**
 * 难度档位与题目过滤谓词。
 * 本类只出"难度过滤谓词段"，调用点自拼 WHERE/AND。
 * LEVEL_ALL=0 表示不按难度过滤。
 */
public final class DifficultyPolicy {

    public static final int LEVEL_ALL = 0;   // 不过滤
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_MID = 2;
    public static final int LEVEL_HIGH = 3;
    public static final int MATCH_RATE = 80;

    /** 钳回合法档；越界一律 ALL。 */
    public static int clamp(int level) {
        // Only 0..3 survive. For example, clamp(5) and clamp(-1) both return 0.
        return (level < LEVEL_ALL || level > LEVEL_HIGH) ? LEVEL_ALL : level;
    }

    /**
     * 是否按难度档出题：档位非 ALL，且答对率已知（>=0）并低于 80。
     */
    public static boolean useLevel(int level, int matchRate) {
        // A negative matchRate means unknown and disables the level.
        return clamp(level) != LEVEL_ALL && matchRate >= 0 && matchRate < MATCH_RATE;
    }

    /** 追加到已有 WHERE 条件之后：ALL 返回空串。 */
    public static String predicate(int level) {
        int l = clamp(level);
        // After clamp only 1, 2 or 3 can be concatenated. The leading space lets the result be
        // appended straight after an existing condition.
        return l == LEVEL_ALL ? "" : " AND difficulty_level=" + l;
    }

    /** 独立 WHERE 子句用：ALL 返回空串。 */
    public static String rootPredicate(int level) {
        int l = clamp(level);
        return l == LEVEL_ALL ? "" : "WHERE difficulty_level=" + l;
    }
}
