/*
 * Gives read-only access to a question bank shipped as the app asset quiz.db. open copies the
 * asset into the databases directory when its version tag differs from the copy's, opens the copy
 * read-only, checks that it has questions, and keeps one process-wide instance holding the handle
 * plus the counts and meta strings it read once. All random overloads end in the full form, which
 * builds WHERE fragments with positional arguments and calls pick with looser and looser
 * conditions until a row comes back. Query failures are caught and turned into null, 0 or an empty
 * string so callers can fall back.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 内置题库(assets/quiz.db)只读访问。
 * 抽题范围:含本年级及以下、同科。
 * 无库/查询失败返回 null,由调用方回退。
 */
public final class QuizDb {
    private static final String TAG = "PoHW.QuizDb";
    private static final String NAME = "quiz.db";
    /** 资产清单:quiz.db.version 一行版本标识;与已拷贝库里的标识对比,不同即更新覆盖。*/
    private static final String VERSION_ASSET = "quiz.db.version";
    /**
     * Set only after a successful open and reset to null on an exception, so a failed open is
     * retried on the next call.
     */
    private static QuizDb instance;
    private final SQLiteDatabase db;
    private final int cachedCount;
    private final int cachedKnowledge;
    private final int cachedSubjects;
    private final int cachedBands;
    private final String cachedVersion;
    private final String cachedNote;

    /** 只读窥视已构造的 QuizDb,绝不触发打开/拷贝。*/
    public static synchronized QuizDb peek() { return instance; }

    /**
     * Only open builds an instance, after the questions count has passed.
     */
    private QuizDb(SQLiteDatabase db, int cachedCount, int cachedKnowledge, int cachedSubjects, int cachedBands,
                   String cachedVersion, String cachedNote) {
        this.db = db;
        this.cachedCount = cachedCount;
        this.cachedKnowledge = cachedKnowledge;
        this.cachedSubjects = cachedSubjects;
        this.cachedBands = cachedBands;
        this.cachedVersion = cachedVersion;
        this.cachedNote = cachedNote;
    }

    /** 打开(首次拷贝到 databases/)。无库/校验失败返回 null。*/
    public static synchronized QuizDb open(Context ctx) {
        // Once an instance exists, the asset version is not compared again in this process.
        if (instance != null) return instance;
        try {
            Context app = ctx.getApplicationContext();
            File target = app.getDatabasePath(NAME);
            File dir = target.getParentFile();
            // The directory is created only when missing; if mkdirs fails, null is returned
            // without logging.
            if (dir != null && !dir.exists() && !dir.mkdirs()) return null;
            // 版本控制:资产内置的题库版本 vs 已拷贝库里记录的版本。两者不同(含首次/无库)即整包覆盖
            String assetVer = assetVersion(app), localVer = target.exists() ? localVersion(target) : null;
            // localVer is null when there is no file, the file cannot be opened, or it has no meta
            // version row; any of these, or any mismatch, recopies the whole asset.
            if (localVer == null || !localVer.equals(assetVer)) {
                if (!copyAtomically(app, target)) return null;
            }
            // This read-only handle is kept in the instance for every later query.
            SQLiteDatabase sdb = SQLiteDatabase.openDatabase(target.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            int count = scalar(sdb, "SELECT COUNT(*) FROM questions");
            // Zero covers both an empty table and a missing one, since scalar maps errors to 0;
            // the handle is closed here because no instance will own it.
            if (count <= 0) { sdb.close(); return null; }   // 空/损坏 → 返回 null
            // 初次打开顺带只读统计一次知识点规模
            int kcount = scalar(sdb, "SELECT COUNT(*) FROM knowledge");
            // Distinct subject and grade_label values are counted through subqueries; each is 0
            // when the knowledge table is missing.
            int ksubj = scalar(sdb, "SELECT COUNT(*) FROM (SELECT DISTINCT subject FROM knowledge)");
            int kband = scalar(sdb, "SELECT COUNT(*) FROM (SELECT DISTINCT grade_label FROM knowledge)");
            // 读 meta 表的版本与声明;无 meta → 查询失败退空串
            String ver = readString(sdb, "SELECT v FROM meta WHERE k='version'");
            String note = readString(sdb, "SELECT v FROM meta WHERE k='licenseNote'");
            instance = new QuizDb(sdb, count, kcount, ksubj, kband, ver, note);
            return instance;
        } catch (Exception e) {
            // Any exception here is logged and reported as null, and the instance is cleared.
            Log.e(TAG, "内置题库打开失败，回退生成器", e);
            instance = null;
            return null;
        }
    }

    /** 题库版本标识(资产 quiz.db.version 首行)。读不到退化为包大小标识。*/
    private static String assetVersion(Context app) {
        InputStream in = null;
        try {
            in = app.getAssets().open(VERSION_ASSET);
            // Only one read of at most 256 bytes is taken, decoded as UTF-8 and trimmed; a blank
            // or empty result falls through to the size tag.
            byte[] buf = new byte[256]; int n = in.read(buf);
            if (n > 0) { String v = new String(buf, 0, n, "UTF-8").trim(); if (!v.isEmpty()) return v; }
        } catch (Exception e) { /* 清单缺失 → 退化 */ }
        finally { closeQuietly(in); }
        // For example, a 1048576-byte asset gives "size:1048576", and an unreadable asset gives
        // "size:-1".
        return "size:" + assetSize(app);
    }

    /** 资产 quiz.db 字节数(版本退化标识用);读取失败返回 -1。*/
    private static long assetSize(Context app) {
        InputStream in = null;
        try {
            in = app.getAssets().open(NAME);
            // Sums every chunk until read returns 0 or -1.
            byte[] buf = new byte[8192]; long t = 0; int n;
            while ((n = in.read(buf)) > 0) t += n; return t;
        } catch (Exception e) { return -1; }
        finally { closeQuietly(in); }
    }

    /** 读本地已拷贝库里记录的版本(无 meta 表的旧库返回 null → 触发升级覆盖)。*/
    private static String localVersion(File dbFile) {
        SQLiteDatabase d = null; Cursor c = null;
        try {
            // Opened read-only and closed in finally before open makes its own handle.
            d = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            c = d.rawQuery("SELECT v FROM meta WHERE k='version'", null);
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) { return null; }   // 旧库无 meta / 打不开 → null → 覆盖升级
        finally {
            if (c != null) try { c.close(); } catch (Exception ignored) {}
            if (d != null) try { d.close(); } catch (Exception ignored) {}
        }
    }

    /** 复制到临时文件 → 校验可开 → rename;任何失败删 tmp、返回 false。*/
    private static boolean copyAtomically(Context app, File target) {
        // The temp file sits in the same directory as the target, so renameTo only moves the file
        // within that directory.
        File tmp = new File(target.getParentFile(), NAME + ".tmp");
        InputStream in = null; FileOutputStream out = null; SQLiteDatabase probe = null;
        try {
            in = app.getAssets().open(NAME);
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // sync pushes the bytes to storage before the probe opens the file; out and in are
            // nulled so finally does not close them again.
            out.flush(); out.getFD().sync(); out.close(); out = null;
            in.close(); in = null;
            // 拷完立刻校验:tmp 必须可开且有题目,否则绝不覆盖 quiz.db
            probe = SQLiteDatabase.openDatabase(tmp.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // Same rule as open: the copy must hold more than zero questions, otherwise the
            // existing quiz.db is left alone.
            if (scalar(probe, "SELECT COUNT(*) FROM questions") <= 0) { tmp.delete(); return false; }
            probe.close(); probe = null;
            // The old copy must be deleted before the rename; if it cannot be deleted, it stays in
            // use and the temp file is removed.
            if (target.exists() && !target.delete()) { tmp.delete(); return false; }
            return tmp.renameTo(target);
        } catch (Exception e) {
            Log.e(TAG, "题库复制失败", e); tmp.delete(); return false;
        } finally {
            closeQuietly(out); closeQuietly(in);
            if (probe != null) try { probe.close(); } catch (Exception ignored) {}
        }
    }

    private static int scalar(SQLiteDatabase d, String sql) {
        // Returns the first column of the first row as an int, or 0 when there is no row or any
        // exception, so "empty" and "failed" look the same.
        try (Cursor c = d.rawQuery(sql, null)) { return c.moveToFirst() ? c.getInt(0) : 0; }
        catch (Exception e) { return 0; }
    }

    private static void closeQuietly(Closeable c) { if (c != null) try { c.close(); } catch (Exception ignored) {} }

    /** 内置题库总题量(open 时已算定,不重复扫表)。*/
    public int count() { return cachedCount; }
    /** 知识点条目数(无 knowledge 表 → 0)。*/
    public int knowledgeCount() { return cachedKnowledge; }
    public int subjectCount() { return cachedSubjects; }
    public int gradeBandCount() { return cachedBands; }
    /** 资产级版本(meta.version)。*/
    public String version() { return cachedVersion; }
    /** 库内声明(meta.licenseNote)。*/
    public String note() { return cachedNote; }

    /**
     * Works like scalar, but returns "" for a missing row, missing table or error.
     */
    private static String readString(SQLiteDatabase d, String sql) {
        try (Cursor c = d.rawQuery(sql, null)) { return c.moveToFirst() ? c.getString(0) : ""; }
        catch (Exception e) { return ""; }
    }

    /** 题池计数缓存,键为 "年级:科目"、"年级:*" 或 "other_pool"。*/
    private final HashMap<String, Integer> countCache = new HashMap<>();

    /**
     * The key uses the raw subject id; counts questions at or below grade in that subject, and a
     * failed query is cached as 0.
     */
    public int countFor(int grade, int subject) {
        String key = grade + ":" + subject;
        synchronized (countCache) { Integer hit = countCache.get(key); if (hit != null) return hit; }
        int n = 0;
        try (Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM questions " + POOL_CORE_GRADE,
                new String[]{Integer.toString(grade), subjectName(subject)})) {
            if (c.moveToFirst()) n = c.getInt(0);
        } catch (Exception ignored) {}
        synchronized (countCache) { countCache.put(key, n); }
        return n;
    }

    /**
     * Counts every subject at or below the grade, cached under "grade:*".
     */
    public int countForGrade(int grade) {
        String key = grade + ":*";
        synchronized (countCache) { Integer hit = countCache.get(key); if (hit != null) return hit; }
        int n = 0;
        try (Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM questions WHERE grade<=?",
                new String[]{Integer.toString(grade)})) {
            if (c.moveToFirst()) n = c.getInt(0);
        } catch (Exception ignored) {}
        synchronized (countCache) { countCache.put(key, n); }
        return n;
    }

    /** 题库是否存在三大核心科目以外的题(不分年级)。*/
    public boolean hasOtherQuestions() {
        synchronized (countCache) {
            Integer hit = countCache.get("other_pool");
            if (hit != null) return hit > 0;
        }
        // Counted once per instance, then answered from the cache.
        int n = scalar(db, "SELECT COUNT(*) FROM questions WHERE subject NOT IN ('数学','语文','英语')");
        synchronized (countCache) { countCache.put("other_pool", n); }
        return n > 0;
    }

    /** 抽一道:{含本年级及以下} ∩ {该科}。OTHER 且 mixScience 时聚合非三大核心科。*/
    public QuizEngine.Question random(int grade, int subject, boolean mixScience) {
        // With no syllabus and unit 0, no unit or edition filter applies.
        return random(grade, subject, mixScience, null, 0, 0);
    }

    /** 追加教材大纲的学期/单元条件。*/
    public QuizEngine.Question random(int grade, int subject, boolean mixScience, Syllabus syllabus, int term, int unit) {
        return random(grade, subject, mixScience, syllabus, term, unit, false);
    }

    public QuizEngine.Question random(int grade, int subject, boolean mixScience, Syllabus syllabus, int term,
                                      int unit, boolean knowledgeMode) {
        return random(grade, subject, mixScience, syllabus, term, unit, knowledgeMode, 0, false);
    }

    /** 追加难度条件(applyLevel 为 true 时按 level 生效)。*/
    public QuizEngine.Question random(int grade, int subject, boolean mixScience, Syllabus syllabus, int term,
                                      int unit, boolean knowledgeMode, int level, boolean applyLevel) {
        return random(grade, subject, mixScience, syllabus, term, unit, knowledgeMode, level, applyLevel, 0);
    }

    /** 完整重载:editionMode 仅取 1/2,其余按 0;交给大纲匹配单元与版本。
     *  取不到题时逐级放宽单元、学期、版本与科目条件,最后按难度根条件 + 年级兜底。 */
    public QuizEngine.Question random(int grade, int subject, boolean mixScience, Syllabus syllabus, int term,
                                      int unit, boolean knowledgeMode, int level, boolean applyLevel,
                                      int editionMode) {
        // Both predicates are empty when applyLevel is false, so no difficulty filter is added.
        String difficultyPredicate = applyLevel ? DifficultyPolicy.predicate(level) : "";
        String difficultyRootPredicate = applyLevel ? DifficultyPolicy.rootPredicate(level) : "";
        int eff = Subjects.norm(subject);
        // The mixed non-core pool is used only when the normalized subject is OTHER and mixScience
        // is true.
        boolean other = eff == Subjects.OTHER && mixScience;   // 非三大核心科
        String g = Integer.toString(grade);
        String where; String[] args;
        String whereAll; String[] argsAll;
        if (other) {
            where = POOL_OTHER_GRADE;
            args = new String[]{g};
            whereAll = POOL_OTHER_ALL;
            argsAll = new String[]{g};
        } else {
            String sj = subjectName(eff);
            // For example, OTHER with mixScience false reaches this branch and draws math
            // questions.
            if (sj == null) sj = "数学";   // 防空 → 退回单科
            where = POOL_CORE_GRADE;
            args = new String[]{g, sj};
            whereAll = POOL_CORE_ALL;
            argsAll = new String[]{g, sj};
        }
        // Any editionMode other than 1 or 2 is treated as 0 before it is passed to the syllabus.
        if (editionMode != Syllabus.EDITION_SIX_THREE && editionMode != Syllabus.EDITION_FIVE_FOUR) {
            editionMode = Syllabus.EDITION_AUTO;
        }
        // The term fragment is passed with no bound arguments.
        String termWhere = Syllabus.termWhere(term);
        // Unit names are looked up only with a syllabus, a positive unit and a core-subject pool;
        // otherwise an empty array gives an empty unit filter.
        String[] unitNames = (syllabus != null && unit > 0 && !other)
                ? syllabus.matchNames(grade, term, eff, unit, editionMode)
                : new String[0];
        String unitWhere = Syllabus.unitWhere(unitNames);
        String[] unitArgs = Syllabus.unitArgs(unitNames);
        String[] vers = (syllabus != null && !other)
                ? syllabus.familiesFor(grade, term, eff, editionMode) : new String[0];
        // The edition fragment goes into both pools, and its family values are appended after the
        // grade and subject args so they match the placeholder order.
        if (vers.length > 0) {
            String frag = Syllabus.editionWhere(vers.length);
            where += frag; whereAll += frag;
            args = concat(args, vers); argsAll = concat(argsAll, vers);
        }
        // Knowledge mode tries unit, term and difficulty first, then drops the unit if one was
        // set, then uses whereAll; it never drops qtype or subject, so it can return null.
        if (knowledgeMode) {
            String knowledgeTail = " AND qtype='knowledge'" + termWhere + difficultyPredicate;
            QuizEngine.Question q = pick(where + unitWhere + knowledgeTail, concat(args, unitArgs));
            if (q == null && unitWhere.length() > 0) q = pick(where + knowledgeTail, args);
            if (q == null) q = pick(whereAll + knowledgeTail, argsAll);
            return q;
        }
        // unitArgs are appended after the pool args, matching unitWhere's place after the pool and
        // term fragments.
        String tail = termWhere + unitWhere + difficultyPredicate;
        QuizEngine.Question q = pick(where + tail, concat(args, unitArgs));     // 学期+单元+难度+版本
        // Skipped when there is no unit filter, because t2 would equal tail and rerun the same
        // query.
        if (q == null) { String t2 = termWhere + difficultyPredicate; if (!t2.equals(tail)) q = pick(where + t2, args); } // 学期+难度
        if (q == null) q = pick(where + difficultyPredicate, args);             // 放宽学期&单元
        if (q == null) q = pick(whereAll + difficultyPredicate, argsAll);       // 同科兜底
        if (q == null) {
            // 最后只按难度根条件 + 年级
            q = pick(difficultyRootPredicate.isEmpty() ? "WHERE grade<=?" : difficultyRootPredicate + " AND grade<=?",
                    new String[]{g});
        }
        return q;
    }

    /**
     * Returns a itself when b is empty; otherwise returns a new array with a followed by b.
     */
    private static String[] concat(String[] a, String[] b) {   // 参数占位序 = 拼接 SQL 子句的占位顺序
        if (b == null || b.length == 0) return a;
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length); System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** 拼 9 列 SELECT + WHERE(含占位,由 args 绑定)→ RANDOM OFFSET 随机取 1 行 → Question。WHERE 以 "WHERE ..." 起头。
     *  不用 ORDER BY RANDOM() 全表排序;COUNT 后取随机 offset,只物化目标行。*/
    private QuizEngine.Question pick(String where, String[] args) {
        // where appears twice in the SQL, once for the row and once in the COUNT subquery, so args
        // are bound twice in order; for example {g, sj} becomes {g, sj, g, sj}.
        String[] sqlArgs = args == null ? null : new String[args.length * 2];
        if (args != null) {   // random OFFSET 子查询再按顺序绑一组同样的参数
            System.arraycopy(args, 0, sqlArgs, 0, args.length);
            System.arraycopy(args, 0, sqlArgs, args.length, args.length);
        }
        // With 5 matching rows, the OFFSET is ABS(RANDOM()) % 5, which is 0 to 4; with 0 rows,
        // MAX(1, 0) gives offset 0, no row is found, and the result is null.
        String sql = "SELECT topic,text,opt_a,opt_b,opt_c,opt_d,answer_index,explain,subject FROM questions "
                + where + " LIMIT 1 OFFSET (ABS(RANDOM()) % MAX(1, (SELECT COUNT(*) FROM questions " + where + ")))";
        try (Cursor c = db.rawQuery(sql, sqlArgs)) {
            if (!c.moveToFirst()) return null;
            String subject = c.getString(8);
            String displayTopic = c.getString(0);
            // Questions from non-core subjects get the subject as a topic prefix, for example
            // subject S and topic T become "S · T".
            if (subject != null && !isCoreSubject(subject)) {
                displayTopic = subject + " · " + (displayTopic == null ? "" : displayTopic);
            }
            String[] opts = new String[]{c.getString(2), c.getString(3), c.getString(4), c.getString(5)};
            // Column positions follow the SELECT order: 1 is the text, 2 to 5 are the options, 6
            // is the answer index and 7 is the explanation.
            return QuizEngine.Question.fromBank(subjectFromBank(subject), displayTopic,
                    c.getString(1), opts, c.getInt(6), c.getString(7));
        } catch (Exception e) {
            // A failed query is reported as null so random moves on to its next tier.
            Log.e(TAG, "抽题查询失败，回退下一层兜底", e);
            return null;
        }
    }

    /**
     * Each pool fragment starts with "WHERE", as pick requires; the core pools bind the grade,
     * then the subject name.
     */
    private static final String POOL_CORE_GRADE =
            "WHERE grade<=? AND subject=?";
    private static final String POOL_CORE_ALL =
            "WHERE grade<=? AND subject=?";
    /**
     * The non-core pools bind only the grade.
     */
    private static final String POOL_OTHER_GRADE =
            "WHERE grade<=? AND subject NOT IN ('数学','语文','英语')";
    private static final String POOL_OTHER_ALL =
            "WHERE grade<=? AND subject NOT IN ('数学','语文','英语')";
    private static boolean isCoreSubject(String subject) {
        return "数学".equals(subject) || "语文".equals(subject) || "英语".equals(subject);
    }
    /**
     * Any subject other than the three core names, including null, maps to OTHER.
     */
    private static int subjectFromBank(String subject) {
        if ("数学".equals(subject)) return Subjects.MATH;
        if ("语文".equals(subject)) return Subjects.CHINESE;
        if ("英语".equals(subject)) return Subjects.ENGLISH;
        return Subjects.OTHER;   // 非三大核心科
    }

    /**
     * Returns null for any id other than the three core subject ids.
     */
    private static String subjectName(int subjectId) {
        if (subjectId == Subjects.CHINESE) return "语文";
        if (subjectId == Subjects.ENGLISH) return "英语";
        if (subjectId == Subjects.MATH) return "数学";
        return null;   // 非三大核心科/未知
    }

    private static final String SELECT = "SELECT topic,text,opt_a,opt_b,opt_c,opt_d,answer_index,explain,subject FROM questions ";
    private static final String KNOWLEDGE_ONLY_SQL = " AND qtype='knowledge'";
}
