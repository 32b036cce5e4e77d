/*
 * Stores wrongly answered quiz questions in a SQLite table named wrong, with one row per question
 * key, keeping the whole question so the list can be shown again later. Callers build an Entry
 * with of() and then call recordAsync, deleteAsync, clearAsync or refreshAsync. All of these queue
 * work on one shared single-thread executor, so the operations run one at a time in submission
 * order; refreshAsync and the mutate helpers post their results back to the main looper. The
 * synchronized instance methods read or write the table and update two static caches, countCache
 * and latestSummary, which the static getters return without touching the database.
 */
package com.lordevel.tvquiz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 错题本（落 SQLite）。答错的题整题缓存，列表下次稳定显示。
 */
public final class WrongBook extends SQLiteOpenHelper {
    private static final String TAG = "PoHW.WrongBook";
    private static final String DB = "pohw_wrong.db";
    private static final int VERSION = 2;
    /**
     * With a single worker thread, a record queued before a refresh is always written before that
     * refresh reads the table.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    /**
     * This limit applies only to list(). count() still counts every row, so the count can exceed
     * the number of loaded entries once there are more than 500 rows.
     */
    public static final int LIST_LIMIT = 500;

    /** 错题列表与计数加载完成后的主线程回调。 */
    public interface RefreshCallback { void onLoaded(List<Entry> entries, int count); }

    /**
     * Holds one row of the wrong table as plain fields. String fields default to empty, and
     * options starts with four slots, so record() can index options[0..3] directly.
     */
    public static final class Entry {
        public long id;
        public String key = "";
        public int grade;
        public String gradeLabel = "";
        public String subject = "";
        public String edition = "";
        public String topic = "";
        public String text = "";
        public String[] options = new String[]{"", "", "", ""};
        public int answerIndex;
        public String explain = "";
        public String source = "";
        public String lastPick = "";
        /**
         * A new Entry starts at 1, but record() never writes this field; wrong_count is kept in
         * the table and only read back by read().
         */
        public int wrongCount = 1;
        public long lastWrongAt;
        public long createdAt;
    }

    private static volatile WrongBook INSTANCE;
    /** 计数缓存：-1 表示尚未读过。 */
    private static volatile int countCache = -1;
    /** 最近一次 record/list 时的"科目 · 题面"摘要。 */
    private static volatile String latestSummary = "";

    private WrongBook(Context c) {
        // 使用 ApplicationContext，不持有调用方 Context。
        super(c.getApplicationContext(), DB, null, VERSION);
    }

    /**
     * Synchronized so that concurrent callers share one helper. If construction throws, the error
     * is logged and null is returned, and the next call tries again, so every caller must handle
     * null.
     */
    public static synchronized WrongBook open(Context c) {
        if (INSTANCE == null) {
            try { INSTANCE = new WrongBook(c.getApplicationContext()); }
            catch (Exception e) { Log.e(TAG, "open wrong book failed", e); }
        }
        return INSTANCE;
    }

    public static void refreshAsync(Context c) { refreshAsync(c, null); }

    /**
     * 在后台线程打开错题本并读取列表与计数，再回到主线程回调。
     *
     * @param onLoaded 主线程回调，可传 null
     */
    public static void refreshAsync(final Context c, final RefreshCallback onLoaded) {
        POOL.execute(new Runnable() {
            public void run() {
                WrongBook wb = open(c);
                List<Entry> entries;
                int n;
                // Without a database the callback still runs, with an empty list and a count of 0.
                if (wb == null) { entries = new ArrayList<Entry>(); n = 0; }
                else { entries = wb.list(); n = wb.count(); }
                if (onLoaded != null) {
                    final List<Entry> snap = entries;
                    final int cnt = n;
                    // A new main-looper Handler is created per call, so onLoaded always runs on
                    // the UI thread, after the background read has finished.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() { onLoaded.onLoaded(snap, cnt); }
                    });
                }
            }
        });
    }

    /** 在后台线程执行修改，完成后回到主线程执行 onDone。 */
    private static void mutateAsync(final Runnable work, final Runnable onDone) {
        POOL.execute(new Runnable() {
            public void run() {
                // A failing mutation is only logged, and onDone is still posted, so the caller
                // always receives its completion signal.
                try { work.run(); }
                catch (Exception e) { Log.e(TAG, "mutate failed", e); }
                if (onDone != null) {
                    new Handler(Looper.getMainLooper()).post(onDone);
                }
            }
        });
    }

    /** 把删除 + refresh 整个搬离 UI 线程。 */
    public static void deleteAsync(final Context c, final long id, final Runnable onDone) {
        mutateAsync(new Runnable() {
            public void run() { WrongBook wb = open(c); if (wb != null) wb.delete(id); }
        }, onDone);
    }
    public static void clearAsync(final Context c, final Runnable onDone) {
        mutateAsync(new Runnable() {
            public void run() { WrongBook wb = open(c); if (wb != null) wb.clear(); }
        }, onDone);
    }

    /** 缓存的错题数；尚未读过时为 0。 */
    public static int cachedCount() { return countCache < 0 ? 0 : countCache; }

    /** 最近一次的摘要，没有则为空串。 */
    public static String latestSummary() {
        return latestSummary == null ? "" : latestSummary;
    }

    /** 摘要：科目 · 题面（换行转空格，超过 34 字截断并加省略号）。 */
    private static String summarize(Entry e) {
        // A null entry or empty question text gives an empty summary.
        if (e == null || e.text.isEmpty()) return "";
        String head = e.text.replace('\n', ' ').trim();
        // Example: a 50-character text keeps its first 34 chars plus an ellipsis, giving "subject
        // · " followed by 35 chars.
        if (head.length() > 34) head = head.substring(0, 34) + "…";
        return e.subject + " · " + head;
    }

    /** record 只投递到后台线程，返回立即；latestSummary 由 record 内部写好。 */
    public static void recordAsync(final Context c, final Entry e) {
        // There is no completion callback here; because the pool is single-threaded, a
        // refreshAsync queued afterwards will see the new row.
        POOL.execute(new Runnable() {
            public void run() {
                WrongBook wb = open(c);
                if (wb != null) wb.record(e);
            }
        });
    }

    /**
     * Copies a question into a new Entry, turning null strings into empty ones. A null question
     * gives a blank Entry whose empty key record() then ignores.
     */
    public static Entry of(QuizEngine.Question q, int grade, String gradeLabel, String edition, int pick) {
        Entry e = new Entry();
        if (q == null) return e;
        e.key = q.key();
        e.grade = grade;
        e.gradeLabel = gradeLabel == null ? "" : gradeLabel;
        e.subject = Subjects.name(q.subject);
        e.edition = edition == null ? "" : edition;
        e.topic = q.topic == null ? "" : q.topic;
        e.text = q.text == null ? "" : q.text;
        e.explain = q.explain == null ? "" : q.explain;
        e.source = q.source == null ? "" : q.source;
        e.answerIndex = q.answerIndex;
        if (q.options != null) {
            // Only the first four options are copied; missing ones stay empty.
            for (int i = 0; i < 4 && i < q.options.length; i++) {
                e.options[i] = q.options[i] == null ? "" : q.options[i];
            }
        }
        // pick is an option index, and lastPick stores that option's text. Example: pick 2 stores
        // options[2]; a pick outside 0..3 leaves lastPick empty.
        if (pick >= 0 && pick < 4) e.lastPick = e.options[pick];
        long now = System.currentTimeMillis();
        // record() ignores these timestamps and stamps its own current time, writing created_at
        // only when it inserts.
        e.lastWrongAt = now; e.createdAt = now;
        return e;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // Because qkey is UNIQUE, each question key appears at most once, so repeated mistakes
        // update one row instead of adding rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS wrong ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "qkey TEXT NOT NULL UNIQUE,"
                + "grade INTEGER, "
                + "grade_label TEXT, "
                + "subject TEXT, "
                + "edition TEXT, "
                + "topic TEXT,"
                + "text TEXT NOT NULL, "
                + "opt_a TEXT, opt_b TEXT, opt_c TEXT, opt_d TEXT,"
                + "answer_index INTEGER, "
                + "explain TEXT, "
                + "source TEXT,"
                + "wrong_count INTEGER NOT NULL DEFAULT 1,"
                + "last_pick TEXT, "
                + "last_wrong_at INTEGER, "
                + "created_at INTEGER)");
        // An older table gets its missing columns before the index on last_wrong_at is built.
        ensureColumns(db);
        // The descending index matches the ORDER BY used in list().
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_wrong_time ON wrong(last_wrong_at DESC)");
    }

    /** 升级时补建表并补齐缺失的列。 */
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Thanks to IF NOT EXISTS, onCreate can run again on an existing database without failing;
        // its ensureColumns call adds any columns an older table lacks.
        onCreate(db);
    }

    /** 检查 PRAGMA table_info 里有哪些列，缺哪一列就 ALTER TABLE ADD COLUMN 补哪一列。 */
    private static final String[][] COLUMNS = new String[][]{
            {"grade", "INTEGER"},
            {"grade_label", "TEXT"},
            {"subject", "TEXT"},
            {"edition", "TEXT"},
            {"topic", "TEXT"},
            {"text", "TEXT"},
            {"opt_a", "TEXT"},
            {"opt_b", "TEXT"},
            {"opt_c", "TEXT"},
            {"opt_d", "TEXT"},
            {"answer_index", "INTEGER"},
            {"explain", "TEXT"},
            {"source", "TEXT"},
            {"wrong_count", "INTEGER NOT NULL DEFAULT 1"},
            {"last_pick", "TEXT"},
            {"last_wrong_at", "INTEGER"},
            {"created_at", "INTEGER"},
    };

    private static void ensureColumns(SQLiteDatabase db) {
        Set<String> have = new HashSet<String>();
        Cursor cur = db.rawQuery("PRAGMA table_info(wrong)", null);
        try {
            int idx = cur.getColumnIndex("name");
            while (cur.moveToNext()) {
                String name = cur.getString(idx);
                if (name != null) have.add(name.toLowerCase(Locale.US));
            }
        } finally {
            cur.close();
        }
        for (String[] col : COLUMNS) {
            if (have.contains(col[0].toLowerCase(Locale.US))) continue;
            db.execSQL("ALTER TABLE wrong ADD COLUMN " + col[0] + " " + col[1]);
        }
    }

    /**
     * Stores each fresh result in countCache. On failure it returns the last cached value, or 0 if
     * no count was ever read.
     */
    public synchronized int count() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT COUNT(*) FROM wrong", null);
            try {
                int n = cur.moveToFirst() ? cur.getInt(0) : 0;
                countCache = n;
                return n;
            } finally { cur.close(); }
        } catch (Exception e) {
            Log.e(TAG, "count failed", e);
            return countCache >= 0 ? countCache : 0;
        }
    }

    /**
     * 保存一道错题；成功后立即更新 latestSummary 与 countCache。
     */
    public synchronized void record(Entry e) {
        // Entries without a key are dropped; the key is what ties repeated mistakes to one row.
        if (e == null || e.key == null || e.key.isEmpty()) return;
        boolean ok = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            long now = System.currentTimeMillis();
            ContentValues v = new ContentValues();
            v.put("grade", e.grade);
            v.put("grade_label", e.gradeLabel);
            v.put("subject", e.subject);
            v.put("edition", e.edition);
            v.put("topic", e.topic);
            v.put("text", e.text);
            v.put("opt_a", e.options[0]);
            v.put("opt_b", e.options[1]);
            v.put("opt_c", e.options[2]);
            v.put("opt_d", e.options[3]);
            v.put("answer_index", e.answerIndex);
            v.put("explain", e.explain);
            v.put("source", e.source);
            v.put("last_pick", e.lastPick);
            // The same values serve both insert and update, so a repeated mistake overwrites the
            // text, options and last pick with the latest data.
            v.put("last_wrong_at", now);
            // 先事务里检查是否已存在，决定 INSERT 还是 UPDATE+wrong_count+1。
            db.beginTransaction();
            try {
                // The existence check and the write share one transaction, so they are committed
                // together or rolled back together.
                Cursor c = db.rawQuery("SELECT wrong_count FROM wrong WHERE qkey=?", new String[]{e.key});
                boolean exists;
                try { exists = c.moveToFirst(); }
                finally { c.close(); }
                if (!exists) {
                    v.put("qkey", e.key);
                    v.put("wrong_count", 1);
                    v.put("created_at", now);
                    long id = db.insert("wrong", null, v);
                    // Throwing here skips setTransactionSuccessful, so endTransaction rolls back
                    // and ok stays false.
                    if (id < 0) throw new IllegalStateException("insert wrong returned -1");
                } else {
                    int updated = db.update("wrong", v, "qkey=?", new String[]{e.key});
                    if (updated < 1) throw new IllegalStateException("update wrong affected 0 rows");
                    // v lacks wrong_count and created_at on this path, so the update keeps both.
                    // Example: a row with wrong_count 2 gets fresh fields and then becomes 3.
                    db.execSQL("UPDATE wrong SET wrong_count = wrong_count + 1 WHERE qkey=?", new Object[]{e.key});
                }
                db.setTransactionSuccessful();
                ok = true;
            } finally {
                db.endTransaction();
            }
        } catch (Exception ex) {
            Log.e(TAG, "record failed", ex);
        }
        // The caches change only after a committed write; a failed record leaves the summary and
        // count as they were.
        if (!ok) return;
        latestSummary = summarize(e);
        // 事务结束后刷新计数缓存。
        countCache = count();
    }

    /**
     * Returns at most LIST_LIMIT rows, newest first, and sets latestSummary from the first row, or
     * to empty when there are none. A query error yields an empty list and also clears the
     * summary.
     */
    public synchronized List<Entry> list() {
        List<Entry> out = new ArrayList<Entry>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM wrong ORDER BY last_wrong_at DESC LIMIT " + LIST_LIMIT, null);
            try { while (c.moveToNext()) out.add(read(c)); }
            finally { c.close(); }
        } catch (Exception e) { Log.e(TAG, "list failed", e); }
        latestSummary = out.isEmpty() ? "" : summarize(out.get(0));
        return out;
    }

    public synchronized void delete(long id) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // An id with no matching row deletes nothing and raises no error.
            db.delete("wrong", "id=?", new String[]{Long.toString(id)});
        } catch (Exception e) { Log.e(TAG, "delete failed", e); }
        // DB 已变，刷新缓存（latestSummary 由 list() 设置）。
        list(); countCache = count();
    }

    public synchronized void clear() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("wrong", null, null);
        } catch (Exception e) { Log.e(TAG, "clear failed", e); }
        // Once the table is emptied the summary is blanked directly, and the count is re-read
        // rather than assumed.
        latestSummary = "";
        countCache = count();
    }

    /**
     * Reads columns by name, so the table's column order does not matter. Columns absent from an
     * older table come back as empty strings or 0.
     */
    private static Entry read(Cursor c) {
        Entry e = new Entry();
        e.id = lng(c, "id");
        e.key = str(c, "qkey");
        e.grade = num(c, "grade");
        e.gradeLabel = str(c, "grade_label");
        e.subject = str(c, "subject");
        e.edition = str(c, "edition");
        e.topic = str(c, "topic");
        e.text = str(c, "text");
        e.options[0] = str(c, "opt_a");
        e.options[1] = str(c, "opt_b");
        e.options[2] = str(c, "opt_c");
        e.options[3] = str(c, "opt_d");
        e.answerIndex = num(c, "answer_index");
        e.explain = str(c, "explain");
        e.source = str(c, "source");
        e.lastPick = str(c, "last_pick");
        e.wrongCount = num(c, "wrong_count");
        e.lastWrongAt = lng(c, "last_wrong_at");
        e.createdAt = lng(c, "created_at");
        return e;
    }

    // 列缺失时 getColumnIndex 返回 -1，直接 getString/getInt 会抛出 —— 统一走安全读取。
    private static String str(Cursor c, String n) {
        int i = c.getColumnIndex(n);
        // A SQL NULL also reads as empty, matching the non-null defaults of Entry.
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }
    private static int num(Cursor c, String n) {
        int i = c.getColumnIndex(n);
        return i < 0 ? 0 : c.getInt(i);
    }
    private static long lng(Cursor c, String n) {
        int i = c.getColumnIndex(n);
        // Timestamps are epoch milliseconds from System.currentTimeMillis, so they need the long
        // read rather than getInt.
        return i < 0 ? 0L : c.getLong(i);
    }

}
