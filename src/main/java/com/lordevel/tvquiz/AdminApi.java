/*
 * Serves the TV admin page's JSON API as one routing function: handle() takes method, path,
 * Authorization header and body, and returns a Result holding a status code and JSON text. Login
 * checks the PIN through SettingsStore and issues a random token kept in static fields, and every
 * other route must present that token as a Bearer header. Status reads settings and runtime state
 * into hand-built JSON. Config scans the body for known keys, clamps or validates each value,
 * writes it through SettingsStore, then sends a RELOAD action to QuizOverlayService. The token,
 * failure count and lock deadline are shared process-wide, and reset() clears all three.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.content.Intent;

import java.security.SecureRandom;
import java.util.TimeZone;

/**
 * 电视端管理页的 REST API：路由的纯函数实现。
 *   POST /api/login  {"pin":"1234"} → {"token": "..."}（错误 5 次锁定 60s）
 *   GET  /api/status → 当前关键参数 + 选项说明（需 Bearer token）
 *   POST /api/config → 写关键参数后发 RELOAD 给 QuizOverlayService 热重载（需 Bearer token）
 */
public final class AdminApi {

    /** handle(...) 的返回值：HTTP 状态码 + JSON 体。 */
    public static final class Result {
        public final int code;
        public final String json;
        Result(int code, String json) { this.code = code; this.json = json; }
    }

    private AdminApi() {}

    /**
     * null means nobody has logged in, so authorized() rejects every request until a login
     * succeeds; each successful login replaces the previous token, so any earlier token stops
     * working.
     */
    private static volatile String token = null;
    private static volatile int failures = 0;
    /**
     * Wall-clock milliseconds before which login answers 429; 0 means there is no lock.
     */
    private static volatile long lockUntil = 0L;
    private static final SecureRandom RND = new SecureRandom();

    /** 清空会话/锁定状态 */
    public static void reset() { token = null; failures = 0; lockUntil = 0L; }

    public static boolean authorized(String authHeader) {
        // Only the exact form "Bearer <token>" passes, case and single space included; while token
        // is null every header fails, even the text "Bearer null".
        return token != null && authHeader != null && authHeader.equals("Bearer " + token);
    }

    /**
     * Each key is looked up in the body on its own, so a request may carry any subset of keys, and
     * absent keys leave their settings unchanged.
     */
    private static final String[] NUM_KEYS = {"grade", "interval", "questionsPerRound", "passPercent", "roundMode",
            "termIndex", "unitLimit", "editionMode", "unlockStreak", "questionSource", "difficultyLevel",
            "syncIndex", "w0", "w1", "w2", "w3", "readMode"};
    private static final String[] BOOL_KEYS = {"allSubjects", "strictOneShot", "cooldownEnabled",
            "autoContinueOnCorrect", "bootAutostart", "autoGuardOnBoot", "pauseOnQuiz",
            "resumePlayback", "autoCheckUpdate", "scheduleEnabled", "skipHolidays"};
    private static final String[] STR_KEYS = {"schoolWindows", "homeWindows", "vacationRange", "todayOverride"};

    /**
     * Example: clamp(12, 1, 9) gives 9 and clamp(0, 1, 9) gives 1.
     */
    private static int clamp(int v, int min, int max) { return v < min ? min : (v > max ? max : v); }

    public static Result handle(Context ctx, String method, String path, String authHeader, String body) {
        if ("/api/login".equals(path) && "POST".equals(method)) {
            // The lock is checked before the PIN is parsed, so requests made while locked do not
            // add to failures.
            if (System.currentTimeMillis() < lockUntil) return new Result(429, "{\"error\":\"尝试过多，请稍后再试\"}");
            String pin = jsonString(body, "pin");
            SettingsStore s = new SettingsStore(ctx);
            // A device with no PIN set rejects every login, whatever is sent.
            if (s.hasPin() && pin != null && s.checkPin(pin)) {
                failures = 0;
                // 24 bytes from SecureRandom are turned into the token text by Hashes.hex.
                byte[] b = new byte[24]; RND.nextBytes(b);
                token = Hashes.hex(b);
                return new Result(200, "{\"token\":\"" + token + "\"}");
            }
            failures++;
            // failures is not cleared when the lock is set, so after five misses every further
            // wrong PIN, once the lock expires, starts a new 60 s lock until a correct PIN or
            // reset() sets it back to zero.
            if (failures >= 5) lockUntil = System.currentTimeMillis() + 60_000L;
            return new Result(401, "{\"error\":\"密码不正确\"}");
        }

        // The token check runs before any other path is matched, so an unauthenticated request for
        // an unknown path gets 401, not 404.
        if (!authorized(authHeader)) return new Result(401, "{\"error\":\"请先验证密码\"}");
        SettingsStore s = new SettingsStore(ctx);

        if ("/api/status".equals(path) && "GET".equals(method)) {
            return new Result(200, statusJson(ctx, s));
        }
        if ("/api/config".equals(path) && "POST".equals(method)) {
            // Settings are written before the reload intent is sent, so the service reads the new
            // values; if the service cannot be started, the error is swallowed and the reply is
            // still ok.
            applyConfig(s, body);
            // 通知 QuizOverlayService 重新读取设置
            try { ctx.startService(new Intent(ctx, QuizOverlayService.class)
                    .setAction("com.lordevel.tvquiz.RELOAD")); } catch (Exception ignored) {}
            return new Result(200, "{\"ok\":true}");
        }
        return new Result(404, "{\"error\":\"unknown api\"}");
    }

    /**
     * Numbers and booleans are appended raw and string settings go inside quotes as stored; the
     * field names match the keys applyConfig accepts, so the page can send them back unchanged.
     */
    private static String statusJson(Context ctx, SettingsStore s) {
        StringBuilder p = new StringBuilder();
        p.append("{\"guard\":").append(QuizOverlayService.isRunning());
        p.append(",\"wrong\":").append(WrongBook.cachedCount());
        p.append(",\"grade\":").append(s.grade());
        p.append(",\"interval\":").append(s.intervalSec());
        p.append(",\"questionsPerRound\":").append(s.questionsPerRound());
        p.append(",\"passPercent\":").append(s.passPercent());
        p.append(",\"roundMode\":").append(s.roundMode());
        p.append(",\"termIndex\":").append(s.termIndex());
        p.append(",\"unitLimit\":").append(s.unitLimit());
        p.append(",\"editionMode\":").append(s.editionMode());
        p.append(",\"unlockStreak\":").append(s.unlockStreak());
        p.append(",\"questionSource\":").append(s.questionSource());
        p.append(",\"difficultyLevel\":").append(s.difficultyLevel());
        p.append(",\"syncIndex\":").append(s.syncIndex());
        p.append(",\"allSubjects\":").append(s.allSubjects());
        p.append(",\"strictOneShot\":").append(s.strictOneShot());
        p.append(",\"cooldownEnabled\":").append(s.cooldownEnabled());
        p.append(",\"autoContinueOnCorrect\":").append(s.autoContinueOnCorrect());
        p.append(",\"bootAutostart\":").append(s.bootAutostart());
        p.append(",\"autoGuardOnBoot\":").append(s.autoGuardOnBoot());
        p.append(",\"pauseOnQuiz\":").append(s.pauseOnQuiz());
        p.append(",\"resumePlayback\":").append(s.resumePlayback());
        p.append(",\"autoCheckUpdate\":").append(s.autoCheckUpdate());
        p.append(",\"scheduleEnabled\":").append(s.scheduleEnabled());
        p.append(",\"skipHolidays\":").append(s.skipHolidays());
        p.append(",\"readMode\":").append(s.readMode());
        p.append(",\"ttsState\":").append(s.ttsState());
        // Adds the label SpeechReader gives for the numeric ttsState, so the page need not map
        // codes itself.
        p.append(",\"ttsStateText\":\"").append(SpeechReader.stateLabel(s.ttsState())).append("\"");
        p.append(",\"schoolWindows\":\"").append(s.schoolWindows()).append("\"");
        p.append(",\"homeWindows\":\"").append(s.homeWindows()).append("\"");
        p.append(",\"vacationRange\":\"").append(s.vacationRange()).append("\"");
        p.append(",\"todayOverride\":\"").append(s.todayOverride()).append("\"");
        HolidayCalendar cal = HolidayAssets.get(ctx);
        // When the holiday calendar is not usable, coverage is reported as 0 to 0 instead of
        // years.
        p.append(",\"holidayCoverageStart\":").append(cal.usable() ? cal.firstCoveredYear() : 0);
        p.append(",\"holidayCoverageEnd\":").append(cal.usable() ? cal.lastCoveredYear() : 0);
        // Only the allowed flag of SchedulePolicy.decide is reported, evaluated for the current
        // moment in the device's default time zone.
        p.append(",\"scheduleAllowedNow\":").append(SchedulePolicy
                .decide(System.currentTimeMillis(), TimeZone.getDefault(), s.scheduleConfig(), cal).allowed);
        // Four weights, w0..w3, matching the subj < Subjects.COUNT bound and NUM_KEYS in applyConfig.
        for (int i = 0; i < Subjects.COUNT; i++)
            p.append(",\"w").append(i).append("\":").append(s.weight(i));
        // These option tables let the page build its pickers: intervals is the exact set
        // applyConfig accepts for interval, and the length of EDITION_LABELS also bounds
        // editionMode there.
        p.append(",\"intervals\":"); appendInts(p, SettingsStore.INTERVALS);
        p.append(",\"intervalLabels\":"); appendStrings(p, SettingsStore.INTERVAL_LABELS);
        p.append(",\"editionLabels\":"); appendStrings(p, Syllabus.EDITION_LABELS);
        p.append(",\"syncLabels\":"); appendStrings(p, SettingsStore.SYNC_LABELS);
        p.append(",\"maxWeight\":").append(SubjectWeights.MAX_WEIGHT);
        // 9 matches the upper clamp applyConfig applies to grade.
        p.append(",\"maxGrade\":").append(9);
        String ver = "unknown";
        // If the package info lookup fails, version stays "unknown".
        try { ver = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        p.append(",\"version\":\"").append(ver).append("\"}");
        return p.toString();
    }

    private static void appendInts(StringBuilder p, int[] a) {
        p.append('[');
        for (int i = 0; i < a.length; i++) { if (i > 0) p.append(','); p.append(a[i]); }
        p.append(']');
    }

    private static void appendStrings(StringBuilder p, String[] a) {
        p.append('[');
        for (int i = 0; i < a.length; i++) {
            if (i > 0) p.append(',');
            p.append('"').append(a[i]).append('"');
        }
        p.append(']');
    }

    /**
     * Runs three passes, numbers then booleans then strings, and each pass skips keys that are
     * absent or unparsable; every value is clamped or validated on its own, so one bad field is
     * dropped or clamped without rejecting the rest.
     */
    private static void applyConfig(SettingsStore s, String body) {
        for (String key : NUM_KEYS) {
            int v = jsonInt(body, key);
            // -1 means missing or unparsable; because jsonInt reads digits only, a negative value
            // such as -3 is skipped, not clamped.
            if (v < 0) continue;
            if ("grade".equals(key))
                s.grade(clamp(v, 1, 9));
            else if ("interval".equals(key)) {
                // interval is not clamped: it is stored only if it equals an entry of INTERVALS
                // exactly, otherwise the old setting stays.
                boolean ok = false;
                for (int c : SettingsStore.INTERVALS) if (c == v) ok = true;
                if (ok) s.intervalSec(v);
            } else if ("questionsPerRound".equals(key))
                s.questionsPerRound(clamp(v, 1, 10));
            else if ("passPercent".equals(key))
                s.passPercent(clamp(v, 1, 100));
            else if ("roundMode".equals(key))
                s.roundMode(clamp(v, 0, 2));
            else if ("termIndex".equals(key))
                s.termIndex(clamp(v, 0, 2));
            else if ("unitLimit".equals(key))
                s.unitLimit(clamp(v, 0, 24));
            else if ("editionMode".equals(key))
                s.editionMode(clamp(v, 0, Syllabus.EDITION_LABELS.length - 1));
            else if ("unlockStreak".equals(key))
                s.unlockStreak(clamp(v, 1, 5));
            else if ("questionSource".equals(key))
                s.questionSource(clamp(v, 0, 1));
            else if ("difficultyLevel".equals(key))
                s.difficultyLevel(clamp(v, DifficultyPolicy.LEVEL_ALL, DifficultyPolicy.LEVEL_HIGH));
            else if ("syncIndex".equals(key))
                s.syncIndex(clamp(v, 0, SettingsStore.SYNC_HOURS.length - 1));
            else if ("readMode".equals(key))
                s.readMode(clamp(v, 0, SettingsStore.READ_MODE_LABELS.length - 1));
            else if (key.length() == 2 && key.charAt(0) == 'w') {
                // Turns "w0".."w3" into a subject index, e.g. "w2" gives 2; the bound check
                // ignores any index at or beyond Subjects.COUNT.
                int subj = key.charAt(1) - '0';
                if (subj >= 0 && subj < Subjects.COUNT) s.weight(subj, clamp(v, 0, SubjectWeights.MAX_WEIGHT));
            }
        }
        for (String key : BOOL_KEYS) {
            int b = jsonBool(body, key);
            if (b < 0) continue;
            // jsonBool gives 1 for true or a bare 1, and 0 for false or a bare 0.
            boolean v = (b == 1);
            if ("allSubjects".equals(key)) s.allSubjects(v);
            else if ("strictOneShot".equals(key)) s.strictOneShot(v);
            else if ("cooldownEnabled".equals(key)) s.cooldownEnabled(v);
            else if ("autoContinueOnCorrect".equals(key)) s.autoContinueOnCorrect(v);
            else if ("bootAutostart".equals(key)) s.bootAutostart(v);
            else if ("autoGuardOnBoot".equals(key)) s.autoGuardOnBoot(v);
            else if ("pauseOnQuiz".equals(key)) s.pauseOnQuiz(v);
            else if ("resumePlayback".equals(key)) s.resumePlayback(v);
            else if ("autoCheckUpdate".equals(key)) s.autoCheckUpdate(v);
            else if ("scheduleEnabled".equals(key)) s.scheduleEnabled(v);
            else if ("skipHolidays".equals(key)) s.skipHolidays(v);
        }
        for (String key : STR_KEYS) {
            String v = jsonString(body, key);
            if (v == null) continue;
            // Window and range strings are stored only when the matching SchedulePolicy validator
            // accepts them; rejected text leaves the previous value.
            if ("schoolWindows".equals(key) || "homeWindows".equals(key)) {
                if (SchedulePolicy.validWindows(v)) {
                    if ("schoolWindows".equals(key)) s.schoolWindows(v);
                    else s.homeWindows(v);
                }
            } else if ("vacationRange".equals(key)) {
                if (SchedulePolicy.validVacationRange(v)) s.vacationRange(v);
            } else if ("todayOverride".equals(key)) {
                if (SchedulePolicy.validOverride(v)) s.todayOverride(v);
            }
        }
    }

    /** 极简 JSON 取 string 值（仅满足本 API 的受控输入） */
    private static String jsonString(String body, String key) {
        if (body == null) return null;
        // Finds the first occurrence of the quoted key, then returns the characters between the
        // next two double quotes after the colon; e.g. {"pin": "1234"} yields 1234.
        int k = body.indexOf("\"" + key + "\"");
        if (k < 0) return null;
        int colon = body.indexOf(':', k);
        int q1 = body.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        int q2 = body.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return body.substring(q1 + 1, q2);
    }

    private static int jsonInt(String body, String key) {
        if (body == null) return -1;
        // After the colon it skips whitespace and collects consecutive ASCII digits; e.g.
        // "interval": 300 gives 300, while a quoted "300" or a leading '-' yields no digits and
        // returns -1.
        int k = body.indexOf("\"" + key + "\"");
        if (k < 0) return -1;
        int colon = body.indexOf(':', k);
        if (colon < 0) return -1;
        int p = colon + 1;
        while (p < body.length() && Character.isWhitespace(body.charAt(p))) p++;
        StringBuilder num = new StringBuilder();
        while (p < body.length()) {
            char c = body.charAt(p);
            if (c >= '0' && c <= '9') { num.append(c); p++; } else break;
        }
        if (num.length() == 0) return -1;
        // A digit run too long for int makes parseInt throw, which also returns -1.
        try { return Integer.parseInt(num.toString()); } catch (Exception e) { return -1; }
    }

    /** 极简 JSON 取 bool 值（仅满足本 API 的受控布尔字段）：-1 未给出，0 false，1 true */
    private static int jsonBool(String body, String key) {
        if (body == null) return -1;
        int k = body.indexOf("\"" + key + "\"");
        if (k < 0) return -1;
        int colon = body.indexOf(':', k);
        if (colon < 0) return -1;
        int p = colon + 1;
        while (p < body.length() && Character.isWhitespace(body.charAt(p))) p++;
        // true and false are matched as prefixes at the value position; any other value counts as
        // not given.
        if (body.startsWith("true", p)) return 1;
        if (body.startsWith("false", p)) return 0;
        if (p < body.length() && body.charAt(p) == '1') return 1;
        if (p < body.length() && body.charAt(p) == '0') return 0;
        return -1;
    }
}
