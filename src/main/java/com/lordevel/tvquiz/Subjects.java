package com.lordevel.tvquiz;

/**
 * Subject registry. The "other" bucket collects every subject outside math,
 * Chinese and English.
 */
public final class Subjects {

    public static final int MATH = 0;
    public static final int CHINESE = 1;   // 语文
    public static final int ENGLISH = 2;
    public static final int OTHER = 3;     // 其他学科

    public static final int COUNT = 4;

    /**
     * Indexed by the ids above; the order must stay in step with them.
     */
    public static final String[] NAMES = {"数学", "语文", "英语", "其他学科"};

    private Subjects() {
    }

    /** Out-of-range IDs collapse into {@link #OTHER}. */
    public static int norm(int subject) {
        // E.g. norm(-1) and norm(9) both give OTHER, so such ids share OTHER's name and the
        // "edition_s3" key.
        return subject < 0 || subject >= COUNT ? OTHER : subject;
    }

    public static String name(int subject) {
        return NAMES[norm(subject)];
    }

    /** Settings key holding the chosen edition for one subject. */
    public static String editionKey(int subject) {
        return "edition_s" + norm(subject);
    }
}
