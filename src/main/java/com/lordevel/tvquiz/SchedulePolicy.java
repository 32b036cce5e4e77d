/*
 * Decides whether quizzes are allowed at a given instant. `decide` places the time in a zone, then
 * applies the enabled flag, a one-day override and the vacation range. It then consults the
 * holiday calendar or the weekday to choose between home and school windows. Finally it tests the
 * weekday bit and the minute of day against windows parsed from strings of the form
 * "HH:MM-HH:MM:1111111". The validation helpers check the same string formats.
 */
package com.lordevel.tvquiz;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** 启用时段窗口计算。纯 Java，不触碰 Android API。 */
public final class SchedulePolicy {

    /**
     * `parseWindows` returns nothing at all when more parts than this are given.
     */
    public static final int MAX_WINDOWS = 2;
    public static final String DEFAULT_SCHOOL_WINDOWS = "17:00-21:00:1111111";
    public static final String DEFAULT_HOME_WINDOWS = "09:00-21:00:1111111";

    /**
     * Mutable settings. `defaults()` keeps scheduling off but holiday skipping on.
     */
    public static final class Config {
        public boolean enabled;
        public boolean skipHolidays;
        public String schoolWindows = DEFAULT_SCHOOL_WINDOWS;
        public String homeWindows = DEFAULT_HOME_WINDOWS;
        public String vacationRange = "";
        public String todayOverride = "";

        public static Config defaults() {
            Config c = new Config();
            c.enabled = false;
            c.skipHolidays = true;
            return c;
        }
    }

    /**
     * `dayType` is 2 for disabled or override decisions. `calendarExpired` is true when holiday
     * skipping was requested but the calendar could not decide.
     */
    public static final class Decision {
        public final boolean allowed;
        public final String reason;
        public final int dayType;
        public final boolean calendarExpired;

        Decision(boolean allowed, String reason, int dayType, boolean calendarExpired) {
            this.allowed = allowed;
            this.reason = reason;
            this.dayType = dayType;
            this.calendarExpired = calendarExpired;
        }
    }

    public static final class Window {
        public final int start;
        public final int end;
        public final int mask;
        public final String raw;

        /**
         * Performs no checks; `parseWindows` ensures start ≠ end, both are in 0–1439 and the mask
         * is non-zero.
         */
        Window(int start, int end, int mask, String raw) {
            this.start = start;
            this.end = end;
            this.mask = mask;
            this.raw = raw;
        }

        /** start > end 时视为跨午夜窗口。 */
        public boolean contains(int minuteOfDay) {
            // Both ends are inclusive. For "22:00-06:00", start is 1320 and end is 360, so minute
            // 30 (00:30) matches through the second test.
            if (start <= end) return minuteOfDay >= start && minuteOfDay <= end;
            return minuteOfDay >= start || minuteOfDay <= end;
        }

        public boolean allows(int dayMask) {
            // The mask is tested against the current day's bit, so the after-midnight part of a
            // wrapping window uses the next day's bit.
            return (dayMask & mask) != 0;
        }
    }

    private SchedulePolicy() { }

    /** dayType：1 使用 home 窗口，其它使用 school 窗口；日历返回 2 时退回按星期判断。 */
    public static Decision decide(long nowMillis, TimeZone zone, Config config,
                                  HolidayCalendar calendar) {
        // A null zone falls back to the device default.
        Calendar c = Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
        c.setTimeInMillis(nowMillis);
        String dateKey = HolidayCalendar.dateKey(c);
        // A disabled or missing config always allows.
        if (config == null || !config.enabled) {
            return new Decision(true, "schedule disabled", 2, false);
        }

        // Only an exact match of today's key plus ":allow" or ":block" applies. Overrides for
        // other days are ignored.
        String override = config.todayOverride == null ? "" : config.todayOverride.trim();
        if (override.equals(dateKey + ":allow")) {
            return new Decision(true, "today override allow", 2, false);
        }
        if (override.equals(dateKey + ":block")) {
            return new Decision(false, "today override block", 2, false);
        }

        // A vacation day always uses the home windows.
        boolean inVacation = inVacationRange(dateKey, config.vacationRange);
        boolean calendarExpired = false;
        int dayType;
        if (inVacation) {
            dayType = 1;
        } else if (config.skipHolidays && calendar != null && calendar.usable()) {
            dayType = calendar.dayType(c);
            // A calendar answer of 2 is treated as undecided: the weekday decides instead, and the
            // result is flagged.
            if (dayType == 2) {
                dayType = HolidayCalendar.weekdayType(c);
                calendarExpired = true;
            }
        } else {
            dayType = HolidayCalendar.weekdayType(c);
            // Flagged only when holiday skipping was requested but no usable calendar exists.
            calendarExpired = config.skipHolidays && (calendar == null || !calendar.usable());
        }

        List<Window> windows = parseWindows(dayType == 1
                ? config.homeWindows : config.schoolWindows);
        // An empty or unparsable window string falls back to the built-in default for that day
        // type.
        if (windows.isEmpty()) {
            windows = parseWindows(dayType == 1
                    ? DEFAULT_HOME_WINDOWS : DEFAULT_SCHOOL_WINDOWS);
        }
        // For example, 18:30 gives 1110, inside the default school window 1020–1260.
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int todayBit = maskBit(c);
        for (Window w : windows) {
            if (w.allows(todayBit) && w.contains(minute))
                return new Decision(true, inVacation ? "vacation window" : "in window",
                        dayType, calendarExpired);
        }
        return new Decision(false, "outside active window", dayType, calendarExpired);
    }

    /** 周一为 bit0，周日为 bit6。 */
    public static int maskBit(Calendar c) {
        // The default branch returns 0, which no window mask allows.
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return 1;
            case Calendar.TUESDAY: return 2;
            case Calendar.WEDNESDAY: return 4;
            case Calendar.THURSDAY: return 8;
            case Calendar.FRIDAY: return 16;
            case Calendar.SATURDAY: return 32;
            case Calendar.SUNDAY: return 64;
            default: return 0;
        }
    }

    /** 格式 "HH:MM-HH:MM:1111111"，多个窗口以 "|" 分隔；遇到非法项即停止解析并返回已解析部分。 */
    public static List<Window> parseWindows(String raw) {
        List<Window> out = new ArrayList<Window>();
        if (raw == null || raw.trim().length() == 0) return out;
        // The -1 limit keeps trailing empty parts, so a string like "x|" ends parsing at the empty
        // part.
        String[] parts = raw.trim().split("\\|", -1);
        if (parts.length > MAX_WINDOWS) return out;
        for (String part : parts) {
            if (part.length() == 0) return out;
            // Uses the last colon because the times themselves contain colons.
            int idx = part.lastIndexOf(':');
            if (idx < 0) return out;
            String daysRaw = part.substring(idx + 1);
            if (daysRaw.length() != 7) return out;
            String[] time = part.substring(0, idx).split("-", -1);
            if (time.length != 2) return out;
            int start = parseMinute(time[0]);
            int end = parseMinute(time[1]);
            // Any window whose start equals its end stops parsing here.
            if (start < 0 || end < 0 || start == end) return out;
            int mask = 0;
            for (int i = 0; i < 7; i++) {
                char ch = daysRaw.charAt(i);
                // Character i sets bit i, so the first character is Monday, matching `maskBit`.
                if (ch == '1') mask |= (1 << i);
                else if (ch != '0') return out;
            }
            if (mask == 0) return out;
            out.add(new Window(start, end, mask, part));
        }
        return out;
    }

    private static int parseMinute(String s) {
        // Requires exactly two-digit hours and minutes.
        if (s == null || s.length() != 5 || s.charAt(2) != ':') return -1;
        for (int i = 0; i < 5; i++) {
            if (i == 2) continue;
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') return -1;
        }
        int h = Integer.parseInt(s.substring(0, 2));
        int m = Integer.parseInt(s.substring(3, 5));
        if (h > 23 || m > 59) return -1;
        return h * 60 + m;
    }

    public static boolean validWindows(String raw) {
        return !parseWindows(raw).isEmpty();
    }

    public static boolean validVacationRange(String raw) {
        if (raw == null || raw.trim().length() == 0) return true;
        String s = raw.trim();
        // Expects two 10-character dates joined by "~", with the start not after the end.
        if (s.length() != 21 || s.charAt(10) != '~') return false;
        String start = s.substring(0, 10);
        String end = s.substring(11);
        return validDate(start) && validDate(end) && start.compareTo(end) <= 0;
    }

    public static boolean inVacationRange(String dateKey, String raw) {
        if (raw == null || raw.trim().length() == 0) return false;
        String s = raw.trim();
        // Does not validate the dates; it compares strings character by character, which orders
        // fixed-width, zero-padded dates correctly.
        if (s.length() != 21 || s.charAt(10) != '~') return false;
        return dateKey.compareTo(s.substring(0, 10)) >= 0
                && dateKey.compareTo(s.substring(11)) <= 0;
    }

    public static boolean validOverride(String raw) {
        if (raw == null || raw.trim().length() == 0) return true;
        String s = raw.trim();
        if (!s.endsWith(":allow") && !s.endsWith(":block")) return false;
        int colon = s.indexOf(':');
        // The first colon must sit right after a 10-character date.
        return colon == 10 && validDate(s.substring(0, 10));
    }

    private static boolean validDate(String s) {
        if (s == null || s.length() != 10 || s.charAt(4) != '-' || s.charAt(7) != '-') return false;
        for (int i = 0; i < 10; i++) {
            if (i == 4 || i == 7) continue;
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') return false;
        }
        int month = Integer.parseInt(s.substring(5, 7));
        int day = Integer.parseInt(s.substring(8, 10));
        // The day is checked only against 1–31, whatever the month.
        return month >= 1 && month <= 12 && day >= 1 && day <= 31;
    }
}
