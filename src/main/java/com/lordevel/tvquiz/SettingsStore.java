/*
 * Wraps one private SharedPreferences file named settings and exposes each option as a getter with
 * its default and a setter that writes through apply. Related values are written in one editor:
 * the cooldown fields, the bank status, and the PIN salt with its hash. The PIN is kept as SHA-256
 * of a random hex salt followed by the PIN. A one-time stop token is kept until it is consumed.
 * scheduleConfig collects the schedule options into a SchedulePolicy.Config.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * 全部设置的持久化（SharedPreferences）。每项一个读方法与同名写方法。
 * 家长密码只存加盐哈希，不存明文。
 */
public final class SettingsStore {

    /** 出题间隔档位（秒）与显示文字，下标一一对应。 */
    public static final int[] INTERVALS = {300, 600, 900, 1200, 1800, 3600};
    public static final String[] INTERVAL_LABELS = {
            "每 5 分钟", "每 10 分钟", "每 15 分钟", "每 20 分钟", "每 30 分钟", "每 60 分钟"};
    /** 在线题库自动更新周期（小时）与显示文字。 */
    public static final int[] SYNC_HOURS = {6, 12, 24, 72};
    /**
     * Index 2, every 24 hours, is the default that syncIndex returns.
     */
    public static final String[] SYNC_LABELS = {"每 6 小时", "每 12 小时", "每天", "每 3 天"};
    /** 语音朗读：0 关闭 · 1 手动（按键朗读）· 2 自动（弹题即读题干）。 */
    public static final String[] READ_MODE_LABELS = {"关闭", "手动朗读", "自动朗读"};

    /**
     * One shared SecureRandom serves both PIN salts and stop tokens.
     */
    private static final SecureRandom RND = new SecureRandom();
    private final SharedPreferences p;

    public SettingsStore(Context ctx) {
        // Using the application context keeps the store from holding on to an Activity.
        p = ctx.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private int i(String k, int def) { return p.getInt(k, def); }
    private boolean b(String k, boolean def) { return p.getBoolean(k, def); }
    private String s(String k, String def) { return p.getString(k, def); }
    private long l(String k, long def) { return p.getLong(k, def); }
    /**
     * Each setter opens its own editor and applies asynchronously. apply updates the in-memory
     * values at once, so a getter called right after sees the new value.
     */
    private void put(String k, int v) { p.edit().putInt(k, v).apply(); }
    private void put(String k, boolean v) { p.edit().putBoolean(k, v).apply(); }
    /**
     * A null string is stored as empty text, so reading that key back gives "".
     */
    private void put(String k, String v) { p.edit().putString(k, v == null ? "" : v).apply(); }
    private void put(String k, long v) { p.edit().putLong(k, v).apply(); }

    // ---------------- 出题基础 ----------------

    public int grade() { return i("grade", 1); }
    public void grade(int v) { put("grade", v); }

    /** 年级显示文字，如「三年级」「初一」。 */
    public String gradeLabel() {
        String[] names = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "初一", "初二", "初三"};
        int g = grade();
        // The grade is clamped to 1..9 before indexing: 0 shows 一年级, 12 shows 初三 and 7 shows 初一.
        return names[(g < 1 ? 1 : (g > 9 ? 9 : g)) - 1];
    }

    /**
     * The default of 600 seconds is entry 1 of INTERVALS.
     */
    public int intervalSec() { return i("intervalSec", 600); }
    public void intervalSec(int v) { put("intervalSec", v); }

    /** 当前间隔在 INTERVALS 中的下标；不在档位表中返回 -1。 */
    public int intervalIndex() {
        int sec = intervalSec();
        // 900 seconds returns 2, while a value not in the table, such as 450, returns -1.
        for (int k = 0; k < INTERVALS.length; k++) if (INTERVALS[k] == sec) return k;
        return -1;
    }

    public boolean allSubjects() { return b("allSubjects", false); }
    public void allSubjects(boolean v) { put("allSubjects", v); }
    public int termIndex() { return i("termIndex", 0); }
    public void termIndex(int v) { put("termIndex", v); }
    public int unitLimit() { return i("unitLimit", 0); }
    public void unitLimit(int v) { put("unitLimit", v); }
    public int editionMode() { return i("editionMode", 0); }
    public void editionMode(int v) { put("editionMode", v); }
    /** 各学科统一的教材版本名。 */
    public String edition() { return s("edition", "通用(课标)"); }
    public int unlockStreak() { return i("unlockStreak", 1); }
    public void unlockStreak(int v) { put("unlockStreak", v); }
    public boolean strictOneShot() { return b("strictOneShot", false); }
    public void strictOneShot(boolean v) { put("strictOneShot", v); }
    public boolean cooldownEnabled() { return b("cooldownEnabled", false); }
    public void cooldownEnabled(boolean v) { put("cooldownEnabled", v); }
    /** 出题偏好：0 全部题目，1 仅知识/计算题。 */
    public int questionSource() { return i("questionSource", 0); }
    public void questionSource(int v) { put("questionSource", v); }
    public int difficultyLevel() { return i("difficultyLevel", 0); }
    public void difficultyLevel(int v) { put("difficultyLevel", v); }
    public boolean autoContinueOnCorrect() { return b("autoContinueOnCorrect", true); }
    public void autoContinueOnCorrect(boolean v) { put("autoContinueOnCorrect", v); }
    /** 解锁方式：0 单题 · 1 连续答对 · 2 按组答题。 */
    public int roundMode() { return i("roundMode", 2); }
    public void roundMode(int v) { put("roundMode", v); }
    public int questionsPerRound() { return i("questionsPerRound", RoundPolicy.DEFAULT_TARGET); }
    public void questionsPerRound(int v) { put("questionsPerRound", v); }
    public int passPercent() { return i("passPercent", RoundPolicy.DEFAULT_PASS_PERCENT); }
    public void passPercent(int v) { put("passPercent", v); }

    /** 学科配比 0~5：0 数学 · 1 语文 · 2 英语 · 3 其他学科。 */
    public int weight(int subject) { return i("weight" + subject, 1); }
    /**
     * The key is the subject number appended to weight, so subject 2 uses weight2; any int is
     * stored as given.
     */
    public void weight(int subject, int v) { put("weight" + subject, v); }

    // ---------------- 开机与播放 ----------------

    public boolean bootAutostart() { return b("bootAutostart", false); }
    public void bootAutostart(boolean v) { put("bootAutostart", v); }
    /** 启动即守护：打开 APP 即进入守护。 */
    public boolean autoGuardOnBoot() { return b("autoGuardOnBoot", true); }
    public void autoGuardOnBoot(boolean v) { put("autoGuardOnBoot", v); }
    public boolean pauseOnQuiz() { return b("pauseOnQuiz", true); }
    public void pauseOnQuiz(boolean v) { put("pauseOnQuiz", v); }
    public boolean resumePlayback() { return b("resumePlayback", true); }
    public void resumePlayback(boolean v) { put("resumePlayback", v); }
    public int readMode() { return i("readMode", 0); }
    public void readMode(int v) { put("readMode", v); }
    /** 语音引擎状态（SpeechReader.STATE_*）。 */
    public int ttsState() { return i("ttsState", SpeechReader.STATE_UNKNOWN); }
    public void ttsState(int v) { put("ttsState", v); }

    // ---------------- 守护状态 ----------------

    public boolean guardEnabled() { return b("guardEnabled", false); }
    public void guardEnabled(boolean v) { put("guardEnabled", v); }
    /** 最近一次拉起守护的来源。 */
    public void lastStartVia(String v) { put("lastStartVia", v); }
    public boolean overlayWasGranted() { return b("overlayWasGranted", false); }
    public void overlayWasGranted(boolean v) { put("overlayWasGranted", v); }
    public void overlayRevoked(boolean v) { put("overlayRevoked", v); }

    /** 出题数 / 答对数统计。 */
    public void bumpQuestioned() { put("statQuestioned", i("statQuestioned", 0) + 1); }
    /**
     * Read-modify-write through apply: the read sees earlier applied bumps, so back-to-back calls
     * on one thread each count.
     */
    public void bumpCorrect() { put("statCorrect", i("statCorrect", 0) + 1); }

    /** 答错冷却记录：截止时刻与保存时的墙钟 / 开机时钟，以及答错次数。 */
    public void saveCooldown(long deadline, long wall, long elapsed, int wrongCount) {
        // One editor writes all four fields together, so a deadline is never mixed with clocks
        // from a different save.
        p.edit().putLong("cdDeadline", deadline).putLong("cdWall", wall)
                .putLong("cdElapsed", elapsed).putInt("cdWrong", wrongCount).apply();
    }
    public long cooldownDeadline() { return l("cdDeadline", 0); }
    public long cooldownSavedWall() { return l("cdWall", 0); }
    public long cooldownSavedElapsed() { return l("cdElapsed", 0); }
    public int cooldownWrongCount() { return i("cdWrong", 0); }
    public void clearCooldown() {
        // Removes all four keys in one edit, after which the getters return 0.
        p.edit().remove("cdDeadline").remove("cdWall").remove("cdElapsed").remove("cdWrong").apply();
    }

    // ---------------- 家长密码 ----------------

    public boolean hasPin() { return !s("pinHash", "").isEmpty(); }

    public boolean checkPin(String pin) {
        // Returns false when no PIN is stored or pin is null. Otherwise the stored salt is put in
        // front of the input and the hex digest is compared with the stored hash, the same way
        // setPin built it.
        return hasPin() && pin != null
                && Hashes.sha256Hex(s("pinSalt", "") + pin).equals(s("pinHash", ""));
    }

    /** 设置新密码：换一份随机盐，只存哈希。 */
    public void setPin(String pin) {
        // 16 random bytes become a 32-character hex salt, and the hash is taken over that hex text
        // followed by the PIN.
        byte[] salt = new byte[16];
        RND.nextBytes(salt);
        String hex = Hashes.hex(salt);
        // Salt and hash go in one edit, so they always belong to each other.
        p.edit().putString("pinSalt", hex).putString("pinHash", Hashes.sha256Hex(hex + pin)).apply();
    }

    /** 签发一次性关闭令牌（覆盖上一个）。 */
    public String issueStopToken() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        String token = Hashes.hex(b);
        // commit writes to disk before returning, so the token is stored before the caller hands
        // it out.
        p.edit().putString("stopToken", token).commit();
        return token;
    }

    /** 校验并作废关闭令牌：只认最近签发的那一个，且只认一次。 */
    public boolean consumeStopToken(String token) {
        String saved = s("stopToken", "");
        // An empty stored value means no token is outstanding, so even an empty token string is
        // refused.
        if (token == null || saved.isEmpty() || !saved.equals(token)) return false;
        // The synchronous removal makes a second use of the same token fail.
        p.edit().remove("stopToken").commit();
        return true;
    }

    // ---------------- 在线题库 ----------------

    public String bankUrl() { return s("bankUrl", ""); }
    /**
     * Stored trimmed; null becomes empty, which bankUrl then returns.
     */
    public void bankUrl(String v) { put("bankUrl", v == null ? "" : v.trim()); }
    public int syncIndex() { return i("syncIndex", 2); }
    public void syncIndex(int v) { put("syncIndex", v); }
    /**
     * syncIndex must be 0..3 or the array lookup throws. Index 2 gives 24 * 3,600,000 = 86,400,000
     * ms, and the long literal makes the product a long.
     */
    public long syncIntervalMs() { return SYNC_HOURS[syncIndex()] * 3_600_000L; }

    public void setBankStatus(String source, String version, String updated, long checked,
                              int packs, int questions, String message) {
        // One edit stores the whole status snapshot, so its fields stay consistent with each
        // other.
        p.edit().putString("bankSource", source).putString("bankVersion", version)
                .putString("bankUpdated", updated).putLong("bankChecked", checked)
                .putInt("bankPacks", packs).putInt("bankQuestions", questions)
                .putString("bankMessage", message).apply();
    }
    public String bankSource() { return s("bankSource", "未初始化"); }
    public String bankVersion() { return s("bankVersion", "-"); }
    public String bankUpdated() { return s("bankUpdated", "-"); }
    public long bankChecked() { return l("bankChecked", 0); }
    public int bankPacks() { return i("bankPacks", 0); }
    public int bankQuestions() { return i("bankQuestions", 0); }
    public String bankMessage() { return s("bankMessage", ""); }

    // ---------------- 版本更新 ----------------

    public boolean autoCheckUpdate() { return b("autoCheckUpdate", true); }
    public void autoCheckUpdate(boolean v) { put("autoCheckUpdate", v); }
    public long lastUpdateCheckMs() { return l("lastUpdateCheckMs", 0); }
    public void lastUpdateCheckMs(long v) { put("lastUpdateCheckMs", v); }
    /** 家长选择跳过的版本号；0 表示不跳过。 */
    public int skipUpdateCode() { return i("skipUpdateCode", 0); }

    // ---------------- 生效时段 ----------------

    public boolean scheduleEnabled() { return b("scheduleEnabled", false); }
    public void scheduleEnabled(boolean v) { put("scheduleEnabled", v); }
    public String schoolWindows() { return s("schoolWindows", SchedulePolicy.DEFAULT_SCHOOL_WINDOWS); }
    public void schoolWindows(String v) { put("schoolWindows", v); }
    public String homeWindows() { return s("homeWindows", SchedulePolicy.DEFAULT_HOME_WINDOWS); }
    public void homeWindows(String v) { put("homeWindows", v); }
    public boolean skipHolidays() { return b("skipHolidays", true); }
    public void skipHolidays(boolean v) { put("skipHolidays", v); }
    /** 假期区间 "yyyy-MM-dd~yyyy-MM-dd"，空 = 未设置。 */
    public String vacationRange() { return s("vacationRange", ""); }
    public void vacationRange(String v) { put("vacationRange", v); }
    /** 今天临时 "yyyy-MM-dd:allow|block"，空 = 无。 */
    public String todayOverride() { return s("todayOverride", ""); }
    public void todayOverride(String v) { put("todayOverride", v); }

    /** 按当前设置组装作息判定参数。 */
    public SchedulePolicy.Config scheduleConfig() {
        // Starts from the SchedulePolicy defaults and overwrites only the six stored fields; every
        // other field keeps its default.
        SchedulePolicy.Config c = SchedulePolicy.Config.defaults();
        c.enabled = scheduleEnabled();
        c.skipHolidays = skipHolidays();
        c.schoolWindows = schoolWindows();
        c.homeWindows = homeWindows();
        c.vacationRange = vacationRange();
        c.todayOverride = todayOverride();
        return c;
    }
}
