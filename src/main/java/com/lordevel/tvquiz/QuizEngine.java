/*
 * Builds multiple-choice quiz questions for one grade, drawing on a caller-supplied bank, an
 * optional QuizDb, and built-in generators. next picks a subject from the weights, and nextFrom
 * serves it through a fixed fallback chain. That chain ends in word pools for Chinese and English
 * and in per-grade arithmetic generators for everything else. Each generator computes a correct
 * answer and a list of candidate distractors, filters them through intQ or strQ, and hands them to
 * the Question constructor, which pads to four options and shuffles. One Random, the four bank
 * lists and lastMath are shared engine state, and setBank or setDb must refresh OTHER availability
 * after each change.
 */
package com.lordevel.tvquiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Produces multiple-choice questions from a local bank, a QuizDb, or built-in generators, in that
 * order of preference. Subject codes are 0 to 2 below, with {@link Subjects#OTHER} for the
 * remaining subject.
 */
public final class QuizEngine {

    /**
     * Subject codes used both to sort bank entries and to pick generators; setBank drops any other
     * code besides Subjects.OTHER, and bankFor treats it as math.
     */
    public static final int MATH = 0;

    public static final int CHINESE = 1;

    public static final int ENGLISH = 2;

    /**
     * Clamped to 1..9 by the constructor; grades 6 through 9 all share the grade-6 generator in
     * mathByGrade.
     */
    private final int grade;

    /**
     * Per-subject weights that pickSubject draws from; syncOtherAvailable also tells them whether
     * the OTHER subject currently has a source.
     */
    private final SubjectWeights weights;

    /**
     * One generator feeds subject picking, source choice, every question generator and the option
     * shuffle, so the order of calls decides which values each consumer sees.
     */
    private final Random rng = new Random();

    /**
     * The four lists are filled only by setBank and read through bankFor; they hold the caller's
     * Question objects themselves.
     */
    private final List<Question> bankMath = new ArrayList<>();

    private final List<Question> bankChinese = new ArrayList<>();

    private final List<Question> bankEnglish = new ArrayList<>();

    private final List<Question> bankOther = new ArrayList<>();

    /**
     * Last question kind drawn by mathG3; -1 means none yet, so the first draw is never rerolled.
     * No other generator reads it.
     */
    private int lastMath = -1;

    private QuizDb db;

    /**
     * Percent chance of using the bank when both bank and database can serve a subject: nextFrom
     * takes the bank when a 0..99 roll is below 60, i.e. on 60 of the 100 values.
     */
    private static final int BANK_RATIO = 60;

    /**
     * Scope values are forwarded unchanged to QuizDb.random; bank picks and built-in generators
     * ignore them.
     */
    private Syllabus syllabus;

    private int termIndex = 0;

    private int unitLimit = 0;

    /**
     * Normalized by setEditionMode to one of three Syllabus edition constants and forwarded only
     * to the database lookup.
     */
    private int editionMode = 0;

    private boolean allSubjects = false;

    private boolean knowledgeOnly = false;

    /**
     * Clamped by DifficultyPolicy.clamp and sent to the database together with a per-call flag
     * saying whether this draw applies it.
     */
    private int difficultyLevel = 0;

    public QuizEngine(int grade, String edition, int mathWeight,
                      int chineseWeight, int englishWeight, int otherWeight) {
        // Out-of-range grades are clamped, e.g. 0 becomes 1 and 12 becomes 9, so mathByGrade and
        // the WordBank lookups always receive 1..9.
        this.grade = grade < 1 ? 1 : (grade > 9 ? 9 : grade);
        this.weights = new SubjectWeights(mathWeight, chineseWeight, englishWeight, otherWeight);
        // Runs after weights exist; with no bank and no database yet, this reports OTHER as
        // unavailable.
        syncOtherAvailable();
    }

    public QuizEngine(int grade, String edition, int mathWeight,
                      int chineseWeight, int englishWeight) {
        // Delegates with a zero weight for the OTHER subject.
        this(grade, edition, mathWeight, chineseWeight, englishWeight, 0);
    }

    /**
     * OTHER counts as available when either the database reports OTHER questions or the OTHER bank
     * is non-empty; called after every change to db or the bank so the weights see the current
     * state.
     */
    private void syncOtherAvailable() {
        boolean avail = (db != null && db.hasOtherQuestions()) || !bankOther.isEmpty();
        weights.setOtherAvailable(avail);
    }

    /**
     * Replaces the whole bank: all four lists are cleared first, null entries are skipped, and
     * entries whose subject matches none of the four codes are dropped. A null list just empties
     * the bank.
     */
    public void setBank(List<Question> bank) {
        bankMath.clear();
        bankChinese.clear();
        bankEnglish.clear();
        bankOther.clear();
        if (bank != null) {
            for (Question q : bank) {
                if (q == null) continue;
                if (q.subject == MATH) bankMath.add(q);
                else if (q.subject == CHINESE) bankChinese.add(q);
                else if (q.subject == ENGLISH) bankEnglish.add(q);
                else if (q.subject == Subjects.OTHER) bankOther.add(q);
            }
        }
        // The OTHER bank may have gained or lost entries, so availability is recomputed.
        syncOtherAvailable();
    }

    public int bankSize() {
        // Counts only entries kept by setBank, so nulls and entries with unknown subjects are not
        // included.
        return bankMath.size() + bankChinese.size() + bankEnglish.size() + bankOther.size();
    }

    public void setDb(QuizDb quizDb) {
        // Passing null removes the database; nextFrom then uses only the bank and the generators.
        db = quizDb;
        syncOtherAvailable();
    }

    public boolean hasDb() {
        return db != null;
    }

    public void setStudyScope(Syllabus syl, int term, int n) {
        syllabus = syl;
        // Any term other than the two named terms becomes TERM_ALL.
        termIndex = (term == Syllabus.TERM_FIRST || term == Syllabus.TERM_SECOND) ? term : Syllabus.TERM_ALL;
        // Negative counts become 0 and larger ones are capped at Syllabus.MAX_UNITS.
        unitLimit = n < 0 ? 0 : Math.min(n, Syllabus.MAX_UNITS);
    }

    public int termIndex() {
        return termIndex;
    }

    public int unitLimit() {
        return unitLimit;
    }

    public void setEditionMode(int mode) {
        // Unknown modes fall back to EDITION_AUTO.
        editionMode = (mode == Syllabus.EDITION_SIX_THREE || mode == Syllabus.EDITION_FIVE_FOUR)
                ? mode : Syllabus.EDITION_AUTO;
    }

    public void setAllSubjects(boolean on) {
        // Kept here for the database query and also pushed into the weights, which hold their own
        // copy.
        allSubjects = on;
        weights.setAllSubjects(on);
    }

    public boolean isAllSubjects() {
        return allSubjects;
    }

    /**
     * Unknown codes fall back to the math bank, so the result is never null.
     */
    private List<Question> bankFor(int subject) {
        if (subject == ENGLISH) return bankEnglish;
        if (subject == CHINESE) return bankChinese;
        if (subject == Subjects.OTHER) return bankOther;
        return bankMath;
    }

    public void setDifficultyLevel(int level) {
        difficultyLevel = DifficultyPolicy.clamp(level);
    }

    public void setKnowledgeOnly(boolean only) {
        knowledgeOnly = only;
    }

    /**
     * Draws a subject from the weights, then serves it through the same fallback chain as
     * nextFrom.
     */
    public Question next() {
        return nextFrom(pickSubject());
    }

    /**
     * Sources are tried in order: the bank (always when there is no database, otherwise on 60% of
     * draws), the database, the bank again if the database returned null, then the generators.
     * Chinese and English end in the word pools; math, OTHER and unknown codes end in mathByGrade,
     * whose questions carry MATH as their subject.
     */
    public Question nextFrom(int subject) {
        List<Question> bank = bankFor(subject);
        boolean hasDb = db != null;
        boolean hasBank = bank != null && !bank.isEmpty();

        if (hasBank && (!hasDb || rng.nextInt(100) < BANK_RATIO)) {
            return bank.get(rng.nextInt(bank.size()));
        }

        if (hasDb) {
            // The difficulty decision uses its own 0..99 roll, drawn only when the database is
            // actually consulted.
            boolean applyLevel = DifficultyPolicy.useLevel(difficultyLevel, rng.nextInt(100));
            Question q = db.random(grade, subject, allSubjects, syllabus, termIndex, unitLimit,
                    knowledgeOnly, difficultyLevel, applyLevel, editionMode);
            // Null means the database had nothing matching the scope, so the chain continues.
            if (q != null) return q;
        }

        // Reached when the roll went to the database but it returned nothing.
        if (hasBank) {
            return bank.get(rng.nextInt(bank.size()));
        }

        if (subject == CHINESE || subject == ENGLISH) {
            return wordQuestion(subject);
        }
        return mathByGrade();
    }

    private int pickSubject() {
        return weights.pick(rng);
    }

    private Question wordQuestion(int subject) {
        // Pool chosen by subject and grade; rng.nextInt needs a non-empty pool.
        WordBank.Item[] pool = (subject == CHINESE)
                ? WordBank.chinese(grade) : WordBank.english(grade);
        WordBank.Item it = pool[rng.nextInt(pool.length)];
        // The topic label is fixed per subject; the item's wrong answers pass straight to the
        // constructor, which removes repeats and pads or trims to four options.
        return new Question(subject,
                subject == CHINESE ? "语文 · 字词句" : "英语 · 词汇语法",
                it.prompt, it.correct, Arrays.asList(it.wrong), it.explain, "gen", rng);
    }

    /**
     * Inclusive on both ends: randInt(2, 12) yields 2..12. Requires hi >= lo, since nextInt
     * rejects a bound of zero or less.
     */
    private int randInt(int lo, int hi) {
        return lo + rng.nextInt(hi - lo + 1);
    }

    /**
     * Locale.US fixes '.' as the decimal separator whatever the device locale; rounds to one
     * decimal place, e.g. 18.84 becomes "18.8".
     */
    private static String f1(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    /**
     * Walks wrongPool in order, skipping the correct value, negatives and repeats, and keeps the
     * first three. Example: correct 5 with pool {6, 4, 7, -1} keeps 6, 4, 7; if fewer than three
     * survive, the constructor adds numeric neighbours.
     */
    private Question intQ(String topic, String text, int correct,
                          int[] wrongPool, String explain) {
        List<String> wrong = new ArrayList<>();
        for (int w : wrongPool) {
            if (w == correct || w < 0) continue;
            String s = Integer.toString(w);
            if (!wrong.contains(s) && wrong.size() < 3) wrong.add(s);
        }
        return new Question(MATH, topic, text,
                Integer.toString(correct), wrong, explain, "gen", rng);
    }

    /**
     * Same filtering as intQ for text answers, without the negative check; comparison is by exact
     * string, so "2/4" and "1/2" count as different options.
     */
    private Question strQ(String topic, String text, String correct,
                          String[] wrongPool, String explain) {
        List<String> wrong = new ArrayList<>();
        for (String w : wrongPool) {
            if (w.equals(correct) || wrong.contains(w)) continue;
            if (wrong.size() < 3) wrong.add(w);
        }
        return new Question(MATH, topic, text, correct, wrong, explain, "gen", rng);
    }

    private Question mathByGrade() {
        // Grades 6 through 9 all reach the default branch.
        switch (grade) {
            case 1: return mathG1();
            case 2: return mathG2();
            case 3: return mathG3();
            case 4: return mathG4();
            case 5: return mathG5();
            default: return mathG6();
        }
    }

    private Question mathG1() {
        switch (rng.nextInt(5)) {
            case 0: {
                int a = randInt(2, 12);
                // b is capped at 18 - a so the sum never exceeds 18; whenever b > a the a - b
                // distractor is negative and intQ drops it.
                int b = randInt(1, 18 - a);
                int ans = a + b;
                return intQ("20 以内加法", a + " + " + b + " = ?", ans,
                        new int[]{ans + 1, ans - 1, ans + 2, a - b},
                        "把 " + b + " 接着数到 " + a + " 后面：" + a + " + " + b + " = " + ans);
            }
            case 1: {
                int a = randInt(6, 20);
                // b stays below a, so the difference is at least 1.
                int b = randInt(1, a - 1);
                int ans = a - b;
                return intQ("20 以内减法", a + " − " + b + " = ?", ans,
                        new int[]{ans + 1, ans - 1, a + b, ans + 2},
                        "从 " + a + " 里去掉 " + b + "，还剩 " + ans);
            }
            case 2: {
                int a = randInt(3, 15);
                // The answer is 8 more than a while the distractors are a, a+2 and a+5, so the
                // correct option is strictly the largest.
                int ansV = a + 8;
                return strQ("比大小", "下面哪个数最大？", Integer.toString(ansV),
                        new String[]{Integer.toString(a), Integer.toString(a + 2),
                                Integer.toString(a + 5)},
                        "按顺序数一数，" + ansV + " 排在最后，所以最大");
            }
            case 3: {
                int a = randInt(3, 18);
                int ans = a + 1;
                return intQ("数的顺序", a + " 的后面一个数是几？", ans,
                        new int[]{a - 1, a, ans + 1, ans + 2},
                        "往后数一个数：" + a + " → " + ans);
            }
            default: {
                if (rng.nextBoolean()) {
                    return intQ("认识图形", "正方形有几条边？", 4,
                            new int[]{3, 5, 6, 2}, "正方形有 4 条一样长的边");
                }
                return intQ("认识图形", "三角形有几条边？", 3,
                        new int[]{4, 5, 2, 6}, "三角形有 3 条边、3 个角");
            }
        }
    }

    private Question mathG2() {
        switch (rng.nextInt(6)) {
            case 0: {
                int a = randInt(23, 79);
                // a is at most 79, so cap is at least 20 and randInt(11, cap) always has a valid
                // range; the sum stays at or below 99.
                int cap = 99 - a;
                if (cap <= 0) cap = 1;
                int b = randInt(11, cap);
                int ans = a + b;
                return intQ("100 以内加法", a + " + " + b + " = ?", ans,
                        new int[]{ans + 1, ans - 1, ans + 10, a - b},
                        "相同数位对齐，满十进一：" + a + " + " + b + " = " + ans);
            }
            case 1: {
                int a = randInt(40, 99);
                int b = randInt(11, a - 1);
                int ans = a - b;
                return intQ("100 以内减法", a + " − " + b + " = ?", ans,
                        new int[]{ans + 1, ans - 1, ans + 10, a + b},
                        "不够减时向十位借一当十：" + a + " − " + b + " = " + ans);
            }
            case 2: {
                int a = randInt(2, 9);
                int b = randInt(2, 9);
                int ans = a * b;
                return intQ("表内乘法", a + " × " + b + " = ?", ans,
                        new int[]{ans + a, ans - a, a + b, ans + 1},
                        "用乘法口诀：" + a + " × " + b + " = " + ans);
            }
            case 3: {
                int a = randInt(2, 9);
                int b = randInt(2, 9);
                // Building the dividend as a product makes the quotient exactly b.
                int dividend = a * b;
                return intQ("表内除法", dividend + " ÷ " + a + " = ?", b,
                        new int[]{b + 1, b - 1, a, dividend - a},
                        "想口诀：" + a + " × " + b + " = " + dividend + "，所以商是 " + b);
            }
            case 4: {
                int a = randInt(2, 9);
                int ans = a * 100;
                return intQ("长度单位", a + " 米 = (  ) 厘米", ans,
                        new int[]{a * 10, a * 1000, ans + 10, a + 100},
                        "1 米 = 100 厘米，" + a + " × 100 = " + ans);
            }
            default: {
                int a = randInt(20, 60);
                int b = randInt(5, 20);
                int c = randInt(3, 15);
                // a is at least 20 and c at most 15, so s stays positive.
                int s = a + b - c;
                return intQ("加减混合", a + " + " + b + " − " + c + " = ?", s,
                        new int[]{a + b, a + b + c, s + c, s - c},
                        "从左往右算：" + a + " + " + b + " = " + (a + b) + "，再减 " + c + " = " + s);
            }
        }
    }

    private Question mathG3() {
        final int kinds = 10;
        int type = rng.nextInt(kinds);
        // A repeat of the previous kind is replaced by one of the other nine: with lastMath = 4
        // and type = 4, (4 + 1 + k) % 10 for k in 0..8 covers 5..9 and 0..3, never 4.
        if (type == lastMath) {
            type = (type + 1 + rng.nextInt(kinds - 1)) % kinds;
        }
        lastMath = type;
        switch (type) {
            case 0: return addSub3();
            case 1: return multiplyByOne();
            case 2: return divideByOne();
            case 3: return remainder();
            case 4: return multiple();
            case 5: return fractionAdd();
            case 6: return perimeter();
            case 7: return unitConvert();
            case 8: return twoStep();
            default: return area();
        }
    }

    private Question addSub3() {
        int a = randInt(120, 780);
        int b = randInt(110, 210);
        if (rng.nextBoolean()) {
            int ans = a + b;
            return intQ("万以内加减法", a + " + " + b + " = ?", ans,
                    new int[]{ans + 1, ans - 1, ans + 10, ans - 10, ans + 100, a - b},
                    "相同数位对齐，满十进一：" + a + " + " + b + " = " + ans);
        }
        // Operands are swapped so the larger is on the left and the difference is non-negative.
        int x = a, y = b;
        if (y > x) {
            int t = x; x = y; y = t;
        }
        int ans = x - y;
        return intQ("万以内加减法", x + " − " + y + " = ?", ans,
                new int[]{ans + 1, ans - 1, ans + 10, ans - 10, x + y, ans + 100},
                "不够减时向前一位借一当十：" + x + " − " + y + " = " + ans);
    }

    private Question multiplyByOne() {
        int a = randInt(13, 240);
        int b = randInt(2, 9);
        int ans = a * b;
        return intQ("多位数乘一位数", a + " × " + b + " = ?", ans,
                new int[]{ans + a, ans - a, ans + b, ans - b, ans + 10, ans - 10, a + b},
                "从个位乘起，满几十进几：" + a + " × " + b + " = " + ans);
    }

    private Question divideByOne() {
        int a = randInt(2, 9);
        int b = randInt(12, 99);
        // Same exact-quotient construction as grade 2, with quotients 12..99.
        int dividend = a * b;
        return intQ("一位数除法", dividend + " ÷ " + a + " = ?", b,
                new int[]{b + 1, b - 1, b + a, b - a, b + 10, a, dividend - a},
                "想乘法算除法：" + a + " × " + b + " = " + dividend + "，所以商是 " + b);
    }

    private Question remainder() {
        int d = randInt(3, 9);
        int q = randInt(5, 40);
        // r lies in 1..d-1, so the remainder is non-zero and smaller than the divisor.
        int r = randInt(1, d - 1);
        int dividend = d * q + r;
        // The pool lists 0..d-1 first, then q, d and r + d; intQ skips r, so for d >= 4 the
        // distractors are the three smallest values other than r. Example: d = 5, q = 7, r = 3
        // gives {0,1,2,3,4,7,5,8} and keeps 0, 1, 2.
        int[] wrong = new int[d + 3];
        for (int i = 0; i < d; i++) wrong[i] = i;
        wrong[d] = q;
        wrong[d + 1] = d;
        wrong[d + 2] = r + d;
        return intQ("有余数的除法", dividend + " ÷ " + d + " = " + q + " …… 余数是几？", r, wrong,
                "余数一定比除数小：" + d + " × " + q + " + " + r + " = " + dividend + "，余数是 " + r);
    }

    private Question multiple() {
        int a = randInt(3, 12);
        int b = randInt(2, 9);
        int ans = a * b;
        return intQ("倍的认识", a + " 的 " + b + " 倍是多少？", ans,
                new int[]{a + b, ans + a, ans - a, ans + b, ans - b, ans + 10},
                "求一个数的几倍用乘法：" + a + " × " + b + " = " + ans);
    }

    private Question fractionAdd() {
        int d = randInt(6, 12);
        // n1 <= d - 2 leaves room for n2 >= 1, and n2 <= d - n1 - 1 keeps the sum below d, so the
        // answer is a proper fraction. Example: d = 8, n1 = 3, n2 = 2 gives "5/8"; candidates 6/8,
        // 5/16, 6/8, (3+2)/16 shrink to three when strQ drops the repeated 6/8.
        int n1 = randInt(1, d - 2);
        int n2 = randInt(1, d - n1 - 1);
        int ans = n1 + n2;
        String correct = ans + "/" + d;
        String[] wrong = {
                (ans + 1) + "/" + d,
                ans + "/" + (2 * d),
                (n1 * n2) + "/" + d,
                "(" + n1 + "+" + n2 + ")/" + (2 * d)
        };
        return strQ("分数的初步认识",
                n1 + "/" + d + " + " + n2 + "/" + d + " = ?", correct, wrong,
                "分母不变、分子相加：" + n1 + " + " + n2 + " = " + ans + "，结果是 " + correct);
    }

    private Question perimeter() {
        if (rng.nextBoolean()) {
            int a = randInt(4, 18);
            int b = randInt(2, 12);
            int ans = (a + b) * 2;
            return intQ("长方形周长", "长方形长 " + a + " 厘米、宽 " + b + " 厘米，周长是多少厘米？", ans,
                    new int[]{a + b, a * b, a * 2 + b, b * 2 + a, ans + 2, ans - 2},
                    "周长 =（长 + 宽）× 2 =（" + a + " + " + b + "）× 2 = " + ans + " 厘米");
        }
        int a = randInt(3, 20);
        int ans = a * 4;
        return intQ("正方形周长", "正方形边长 " + a + " 厘米，周长是多少厘米？", ans,
                new int[]{a * a, a * 2, a * 3, ans + a, ans - a, ans + 4},
                "正方形周长 = 边长 × 4 = " + a + " × 4 = " + ans + " 厘米");
    }

    private Question unitConvert() {
        switch (rng.nextInt(6)) {
            case 0: {
                int a = randInt(2, 9);
                int ans = a * 100;
                return intQ("长度单位", a + " 米 = (  ) 厘米", ans,
                        new int[]{a * 10, a * 1000, ans + 10, ans - 10, a + 100},
                        "1 米 = 100 厘米，" + a + " × 100 = " + ans);
            }
            case 1: {
                int a = randInt(2, 9);
                int ans = a * 1000;
                return intQ("质量单位", a + " 千克 = (  ) 克", ans,
                        new int[]{a * 100, a * 10, ans + 100, ans - 100, a + 1000},
                        "1 千克 = 1000 克，" + a + " × 1000 = " + ans);
            }
            case 2: {
                int a = randInt(2, 6);
                int ans = a * 60;
                return intQ("时、分、秒", a + " 时 = (  ) 分", ans,
                        new int[]{a * 100, a * 24, ans + a, ans - a, ans + 60},
                        "1 时 = 60 分，" + a + " × 60 = " + ans);
            }
            case 3: {
                int a = randInt(2, 9);
                int ans = a * 60;
                return intQ("时、分、秒", a + " 分 = (  ) 秒", ans,
                        new int[]{a * 100, a * 24, ans + a, ans - a, ans + 60},
                        "1 分 = 60 秒，" + a + " × 60 = " + ans);
            }
            case 4: {
                int a = randInt(10, 80);
                // a is 10..80, so the answer stays in 20..90 centimetres.
                int ans = 100 - a;
                return intQ("长度单位", "1 米 − " + a + " 厘米 = (  ) 厘米", ans,
                        new int[]{a + 100, a, 100, ans + 10, ans - 10},
                        "先统一单位：1 米 = 100 厘米，100 − " + a + " = " + ans);
            }
            default: {
                int a = randInt(2, 9);
                int b = randInt(1, 9);
                // Converts to the smaller unit: 3 元 4 角 gives 3 × 10 + 4 = 34.
                int ans = a * 10 + b;
                return intQ("元、角、分", a + " 元 " + b + " 角 = (  ) 角", ans,
                        new int[]{a + b, a * b, ans + 10, ans - 10, a * 10 - b},
                        "1 元 = 10 角，" + a + " 元 = " + (a * 10) + " 角，再加 " + b + " 角 = " + ans + " 角");
            }
        }
    }

    private Question twoStep() {
        if (rng.nextBoolean()) {
            int a = randInt(40, 120);
            int b = randInt(10, 35);
            int c = randInt(5, 30);
            int ans = a - b + c;
            return intQ("两步应用题",
                    "书架上有 " + a + " 本书，借走 " + b + " 本，又买来 " + c + " 本，现在有多少本？", ans,
                    new int[]{a - b, a + c, a - b - c, ans + b, ans - c, a + b + c},
                    "先算借走后：" + a + " − " + b + " = " + (a - b) + "；再加新买的：" + (a - b) + " + " + c + " = " + ans);
        }
        int b = randInt(3, 12);
        int c = randInt(3, 9);
        int ansA = b * c;
        // ansA is at least 9 here, so the range 2..min(15, ansA-1) is valid and at least one
        // pencil remains.
        int d = randInt(2, Math.min(15, ansA - 1));
        int ans = ansA - d;
        return intQ("两步应用题",
                "每盒有 " + b + " 支铅笔，买了 " + c + " 盒，送给同学 " + d + " 支，还剩多少支？", ans,
                new int[]{ansA, b + c, ans + d, ans - d, ansA + d, (c - 1) * b},
                "先算一共：" + b + " × " + c + " = " + ansA + "；再减送出的：" + ansA + " − " + d + " = " + ans);
    }

    private Question area() {
        int a = randInt(4, 18);
        int b = randInt(2, 12);
        int ans = a * b;
        String text = "长方形长 " + a + " 厘米、宽 " + b + " 厘米，面积是多少平方厘米？";
        return intQ("面积", text, ans,
                new int[]{(a + b) * 2, a + b, ans + a, ans - a, ans + b, a * 2 * b},
                "面积 = 长 × 宽 = " + a + " × " + b + " = " + ans + " 平方厘米（别和周长混淆）");
    }

    private Question mathG4() {
        switch (rng.nextInt(6)) {
            case 0: {
                int a = randInt(102, 499);
                int b = randInt(11, 29);
                int ans = a * b;
                return intQ("三位数乘两位数", a + " × " + b + " = ?", ans,
                        new int[]{ans + a, ans - a, ans + b, ans - b, a + b},
                        "先用个位乘、再用十位乘，最后相加：" + a + " × " + b + " = " + ans);
            }
            case 1: {
                int d = randInt(11, 39);
                int q = randInt(11, 60);
                // Product construction again guarantees an exact two-digit quotient.
                int dividend = d * q;
                return intQ("除数是两位数的除法", dividend + " ÷ " + d + " = ?", q,
                        new int[]{q + 1, q - 1, q + d, d, dividend - d},
                        "把 " + d + " 看作整十数试商：" + d + " × " + q + " = " + dividend);
            }
            case 2: {
                int a = randInt(3, 25);
                int ans = a * 10000;
                return intQ("大数的认识", a + " 万 = (  )", ans,
                        new int[]{a * 1000, a * 100, ans + a, 100000 * a},
                        "1 万 = 10000，" + a + " × 10000 = " + ans);
            }
            case 3: {
                int a = randInt(12, 45);
                int ans = a * 100;
                // The answer is a × 100 because 25 × 4 = 100.
                return intQ("运算律", "25 × " + a + " × 4 = ?（想想怎样算更快）", ans,
                        new int[]{a * 25, a * 4, ans + 25, ans - 25},
                        "用乘法交换律先算 25 × 4 = 100，再乘 " + a + " 得 " + ans);
            }
            case 4: {
                int kind = rng.nextInt(3);
                if (kind == 0) {
                    return intQ("角的度量", "一个直角是多少度？", 90,
                            new int[]{180, 360, 45, 60}, "直角 = 90°");
                } else if (kind == 1) {
                    return intQ("角的度量", "一个平角是多少度？", 180,
                            new int[]{90, 360, 120, 270}, "平角 = 180° = 2 个直角");
                }
                return intQ("角的度量", "一个周角是多少度？", 360,
                        new int[]{90, 180, 270, 120}, "周角 = 360° = 2 个平角");
            }
            default: {
                // Operands are tenths: a = 23, b = 48 reads "2.3 + 4.8" with answer "7.1" and
                // distractors 8.1, 6.1, 7.2. Summing integer tenths and formatting only at the end
                // keeps the correct string exact.
                int a = randInt(11, 89);
                int b = randInt(11, 89);
                int ans = a + b;
                String correct = f1(ans / 10.0);
                String text = f1(a / 10.0) + " + " + f1(b / 10.0) + " = ?";
                return strQ("小数的加减法", text, correct,
                        new String[]{f1((ans + 10) / 10.0), f1((ans - 10) / 10.0), f1((ans + 1) / 10.0)},
                        "小数点对齐再相加：" + f1(a / 10.0) + " + " + f1(b / 10.0) + " = " + correct);
            }
        }
    }

    private Question mathG5() {
        switch (rng.nextInt(6)) {
            case 0: {
                // a is read as tenths: a = 23, b = 4 gives "2.3 × 4" = 92 tenths, shown as "9.2";
                // the ansInt / 100 distractor shifts the decimal point and shows "0.9".
                int a = randInt(11, 45);
                int b = randInt(2, 9);
                int ansInt = a * b;
                String correct = f1(ansInt / 10.0);
                String text = f1(a / 10.0) + " × " + b + " = ?";
                return strQ("小数乘法", text, correct,
                        new String[]{f1((ansInt + 10) / 10.0), f1((ansInt - 10) / 10.0), f1(ansInt / 100.0)},
                        "先按整数算 " + a + " × " + b + " = " + ansInt + "，再点上一位小数：" + correct);
            }
            case 1: {
                int a = randInt(12, 90);
                int b = randInt(5, 40);
                int rhs = a + b;
                return intQ("简易方程", "x + " + b + " = " + rhs + "，x = ?", a,
                        new int[]{rhs, b, rhs + b, a + 1},
                        "等式两边同时减 " + b + "：x = " + rhs + " − " + b + " = " + a);
            }
            case 2: {
                int a = randInt(3, 25);
                int k = randInt(2, 9);
                // rhs is a multiple of k, so x is exact; the rhs / (k + 1) + 1 distractor uses
                // integer division, e.g. k = 3, a = 7 gives 21 / 4 + 1 = 6.
                int rhs = k * a;
                return intQ("简易方程", k + "x = " + rhs + "，x = ?", a,
                        new int[]{rhs, k, rhs / (k + 1) + 1, a + 1},
                        "等式两边同时除以 " + k + "：x = " + rhs + " ÷ " + k + " = " + a);
            }
            case 3: {
                int a = randInt(3, 12);
                int b = randInt(2, 9);
                int k = randInt(2, 8);
                int area = a * b;
                // The first distractor is the box's surface area, 2 × (ak + ab + bk).
                int vol = area * k;
                String text = "长方体长 " + a + "、宽 " + b + "、高 " + k + " 厘米，体积是多少立方厘米？";
                return intQ("长方体体积", text, vol,
                        new int[]{(a * k + area + b * k) * 2, a + b + k, vol + a, area},
                        "体积 = 长 × 宽 × 高 = " + a + " × " + b + " × " + k + " = " + vol);
            }
            case 4: {
                switch (rng.nextInt(4)) {
                    case 0: return strQ("异分母分数加减", "1/2 + 1/4 = ?", "3/4",
                            new String[]{"1/3", "2/4", "2/6"},
                            "通分：1/2 = 2/4，2/4 + 1/4 = 3/4");
                    case 1: return strQ("异分母分数加减", "1/3 + 1/6 = ?", "1/2",
                            new String[]{"2/9", "2/6", "1/9"},
                            "通分：1/3 = 2/6，2/6 + 1/6 = 3/6 = 1/2");
                    case 2: return strQ("异分母分数加减", "1/2 + 1/6 = ?", "2/3",
                            new String[]{"1/8", "2/8", "1/3"},
                            "通分：1/2 = 3/6，3/6 + 1/6 = 4/6 = 2/3");
                    default: return strQ("异分母分数加减", "3/4 − 1/4 = ?", "1/2",
                            new String[]{"1/8", "3/8", "1/3"},
                            "分母不变：3/4 − 1/4 = 2/4 = 1/2");
                }
            }
            default: {
                // Each row is {m, n, lcm}. Distractors are the product, the sum, the larger number
                // and lcm + 1; a product equal to the lcm is dropped, so {3, 5, 15} keeps 8, 5,
                // 16.
                int[][] rows = {{4, 6, 12}, {6, 8, 24}, {3, 5, 15}, {8, 12, 24}, {9, 6, 18}};
                int[] row = rows[rng.nextInt(rows.length)];
                String text = row[0] + " 和 " + row[1] + " 的最小公倍数是多少？";
                return intQ("因数与倍数", text, row[2],
                        new int[]{row[0] * row[1], row[0] + row[1], Math.max(row[0], row[1]), row[2] + 1},
                        row[0] + " 和 " + row[1] + " 的最小公倍数是 " + row[2]);
            }
        }
    }

    private Question mathG6() {
        switch (rng.nextInt(6)) {
            case 0: {
                int a = randInt(2, 9);
                int b = randInt(2, 9);
                String text = a + "/" + b + " × " + b + " = ?";
                return intQ("分数乘法", text, a,
                        new int[]{a + b, a * b, a + 1, b},
                        "分数乘整数：" + a + "/" + b + " × " + b + " = " + a);
            }
            case 1: {
                // Multiples of 20 from 20 to 200; 20 times each listed percentage is a multiple of
                // 100, so base × pct / 100 leaves no remainder. Example: 60 at 25% gives 1500 /
                // 100 = 15.
                int base = randInt(1, 10) * 20;
                int pct = new int[]{10, 20, 25, 50}[rng.nextInt(4)];
                int ans = base * pct / 100;
                return intQ("百分数", base + " 的 " + pct + "% 是多少？", ans,
                        new int[]{base - ans, base + ans, ans + pct, ans * 2},
                        base + " × " + pct + "% = " + base + " × " + pct + "/100 = " + ans);
            }
            case 2: {
                int a = randInt(3, 20);
                // total is five times a, so each of the five shares is exactly a.
                int total = a * 5;
                int ansA = a * 3;
                String text = "把 " + total + " 个球按 2 : 3 分成两份，较多的一份有多少个？";
                return intQ("比和比例", text, ansA,
                        new int[]{a * 2, total, a, total - a},
                        "总份数 2 + 3 = 5，每份 " + total + " ÷ 5 = " + a + "，较多的占 3 份 = " + ansA);
            }
            case 3: {
                int r = randInt(2, 10);
                String text = "半径 " + r + " 厘米的圆，周长是多少厘米？（π 取 3.14）";
                // The 3.14-based value is rounded by f1, e.g. r = 3 gives 18.84 shown as "18.8";
                // the distractors use πr, 3πr and 4πr.
                double c = 2.0 * 3.14 * r;
                String correct = f1(c);
                String[] wrong = {f1(3.14 * r), f1(9.42 * r), f1(12.56 * r)};
                return strQ("圆的周长", text, correct, wrong,
                        "C = 2πr = 2 × 3.14 × " + r + " = " + f1(c) + " 厘米");
            }
            case 4: {
                int r = randInt(2, 9);
                String text = "半径 " + r + " 厘米的圆，面积是多少平方厘米？（π 取 3.14）";
                double s = 3.14 * r * r;
                String correct = f1(s);
                // Distractors are πr(r+1), πr(r-1) and 2πr².
                String[] wrong = {f1((r + 1) * (3.14 * r)), f1(3.14 * r * (r - 1)), f1(6.28 * r * r)};
                return strQ("圆的面积", text, correct, wrong,
                        "S = πr² = 3.14 × " + r + " × " + r + " = " + f1(s) + " 平方厘米");
            }
            default: {
                // a ranges -9..4; when it is negative the a distractor is dropped by intQ, e.g. a
                // = -3, rise = 5 keeps 6, 4, 2.
                int a = randInt(-9, 4);
                int rise = randInt(1, 12);
                int b = a + rise;
                String text = "温度从 " + a + "℃ 升到 " + b + "℃，升高了多少摄氏度？";
                return intQ("负数", text, rise,
                        new int[]{rise + 1, rise - 1, b, a, b - a + 1},
                        b + " − (" + a + ") = " + rise + " ℃");
            }
        }
    }

    /**
     * One multiple-choice item whose fields are public and mutable; options and answerIndex are
     * set together so that options[answerIndex] holds the correct text.
     */
    public static final class Question {
        public int subject;

        public String topic;

        public String text;

        /**
         * Normally four entries once the constructor's padding loop finishes; answerIndex points
         * into this array.
         */
        public String[] options;

        public int answerIndex;

        public String explain;

        /**
         * Set to "gen" by the generators in this class and to "bank" by fromBank.
         */
        public String source;

        Question(int subject, String topic, String text, String correct,
                 List<String> wrongs, String explain, String source, Random r) {
            this.subject = subject;
            this.topic = topic;
            this.text = text;
            this.explain = explain;
            this.source = source;
            // The correct answer goes in first, so any wrong entry equal to it is skipped and at
            // most three distinct wrong entries are kept.
            List<String> pool = new ArrayList<>();
            pool.add(correct);
            for (String w : wrongs) {
                if (!pool.contains(w) && pool.size() < 4) pool.add(w);
            }
            // guard bounds padding at 299 attempts and also produces the fill values. For a
            // numeric answer it tries +1, −2, +3, −4 …, skipping negatives: correct "1" with no
            // wrongs gets 2, skips −1, then 4. Non-numeric answers get filler strings numbered by
            // guard, so they are distinct.
            int guard = 1;
            while (pool.size() < 4 && guard < 300) {
                String fill;
                try {
                    int k = Integer.parseInt(correct);
                    int cand = k + (guard % 2 == 0 ? -guard : guard);
                    if (cand < 0) { guard++; continue; }
                    fill = Integer.toString(cand);
                } catch (NumberFormatException ex) {
                    fill = "以上都不对 " + guard;
                }
                if (!pool.contains(fill)) pool.add(fill);
                guard++;
            }
            // Shuffled with the caller's Random; indexOf then finds the correct text, the only
            // copy in the pool.
            Collections.shuffle(pool, r);
            options = pool.toArray(new String[0]);
            answerIndex = pool.indexOf(correct);
        }

        /**
         * Returns null on any invalid entry: options must number exactly four, the index must lie
         * in 0..3, the trimmed text needs at least three characters, and options must be non-null,
         * not blank and distinct by exact string.
         */
        public static Question fromBank(int subject, String topic, String text,
                                       String[] options, int answerIndex, String explain) {
            if (options == null || options.length != 4 || answerIndex < 0 || answerIndex > 3) return null;
            if (text == null || text.trim().length() < 3) return null;
            Set<String> unique = new HashSet<>();
            for (String o : options) {
                if (o == null || o.trim().isEmpty() || !unique.add(o)) return null;
            }
            // The constructor only fills the common fields here; its shuffled options are then
            // replaced by the caller's own array and index, so bank order is kept and later
            // changes to that array show through.
            Question q = new Question(subject, topic, text, options[answerIndex],
                    Arrays.asList(options[0], options[1], options[2], options[3]),
                    explain == null ? "" : explain, "bank", new Random());
            q.options = options;
            q.answerIndex = answerIndex;
            return q;
        }

        /**
         * Builds a content key from subject, answer index, text and options in order, then digests
         * it with Hashes.sha256Hex. Because index and option order are included, the same options
         * in another order give another key.
         */
        public String key() {
            StringBuilder sb = new StringBuilder();
            appendPart(sb, Integer.toString(subject));
            appendPart(sb, Integer.toString(answerIndex));
            appendPart(sb, text);
            if (options != null) {
                for (String option : options) appendPart(sb, option);
            }
            return Hashes.sha256Hex(sb.toString());
        }

        /**
         * Length prefixes keep part boundaries unambiguous: "ab","c" gives "2:ab|1:c|" while
         * "a","bc" gives "1:a|2:bc|". A null part is written exactly like an empty one.
         */
        private static void appendPart(StringBuilder sb, String part) {
            String s = part == null ? "" : part;
            sb.append(s.length()).append(':').append(s).append('|');
        }
    }
}
