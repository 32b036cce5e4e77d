package com.lordevel.tvquiz;

/**
 * 孩子自由练习的配置与进度（纯逻辑）：
 *  - 学科：单科循环，或「混合」把 数学/语文/英语 轮询；
 *  - 年级：1-6 循环切换；
 *  - 难度：全部 / 低(偏易) / 中 / 高(偏难) 循环；
 *  - 进度：已练题数、对题数、连对。
 */
public final class PracticeConfig {
    /** 学科：0 数学 / 1 语文 / 2 英语 / 3 混合（轮询） */
    public static final int MATH = 0, CHINESE = 1, ENGLISH = 2, MIXED = 3;
    /** 难度档：0 不限 / 1 低（偏易） / 2 中 / 3 高（偏难） */
    public static final int DIFF_ALL = 0, DIFF_MAX = 3;
    public static final int MIN_GRADE = 1, MAX_GRADE = 6;

    /**
     * Defaults are mixed subject, grade 3 and any difficulty, with counters at zero.
     */
    private int subject = MIXED;
    private int grade = 3;
    private int difficulty = DIFF_ALL;
    private int asked = 0;       // 已练题数
    private int correct = 0;     // 答对题数
    private int streak = 0;      // 当前连对

    public int subject() { return subject; }
    public int grade() { return grade; }
    public int difficulty() { return difficulty; }
    public int asked() { return asked; }
    public int correct() { return correct; }
    public int streak() { return streak; }

    /** 学科按 数学→语文→英语→混合 循环。 */
    public void cycleSubject() { subject = (subject + 1) % 4; }

    /** 年级按 1→6→1 循环。 */
    public void cycleGrade() { grade = (grade % MAX_GRADE) + 1; }

    /** 难度按 不限→低→中→高→不限 循环。 */
    public void cycleDifficulty() { difficulty = (difficulty + 1) % 4; }

    /**
     * 给当前题选科目：单科固定；混合时按已练题数轮询 0/1/2，让三科均匀出现。
     */
    public int subjectForDraw() {
        if (subject != MIXED) return subject;
        // onAsked runs before each draw, so asked 1, 2, 3 give Chinese, English, Math in turn.
        return asked % 3;
    }

    /** 每出一题记一次总答题数（与答对/连对独立）。 */
    public void onAsked() { asked++; }

    /**
     * A correct answer raises both the total and the streak.
     */
    public void onCorrect() { correct++; streak++; }

    /**
     * A wrong answer resets only the streak; correct and asked stay unchanged.
     */
    public void onWrong() { streak = 0; }

    public String subjectLabel() {
        if (subject == MIXED) return "混合";
        return Subjects.name(subject);
    }

    public String difficultyLabel() {
        switch (difficulty) {
            case DifficultyPolicy.LEVEL_LOW: return "低 · 偏易";
            case DifficultyPolicy.LEVEL_MID: return "中";
            case DIFF_MAX: return "高 · 偏难";
            // Difficulty 0, and any value outside 1–3, shows as unrestricted.
            default: return "不限";
        }
    }

    /** 底部一行汇总：已练 / 正确 / 当前连对。 */
    public String summary() {
        return "已练 " + asked + " · 正确 " + correct + " · 连对 " + streak;
    }
}
