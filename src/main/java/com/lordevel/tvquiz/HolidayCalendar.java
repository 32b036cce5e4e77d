/*
 * Holds a table from date key to day type, parsed from text, and answers for a Calendar whether
 * the day is a holiday (1), a make-up workday (0) or falls back to weekday rules. The covered
 * years are the smallest and largest years in the text. A date outside them, or any date when the
 * table is empty, gets type 2, so callers can tell that coverage is missing.
 */
package com.lordevel.tvquiz;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 法定节假日日历，来自 {@code assets/holidays.txt}。
 *
 * <p>每行 "yyyy-MM-dd 1"（放假）或 "yyyy-MM-dd 0"（调休上班）；空行与 # 开头的行忽略。
 * 覆盖年份为文件中出现的最早与最晚年份。
 */
public final class HolidayCalendar {

    /** 日期键 → 1 放假 / 0 调休上班。 */
    private final Map<String, Integer> days;
    private final int firstYear;
    private final int lastYear;

    private HolidayCalendar(Map<String, Integer> days, int firstYear, int lastYear) {
        this.days = days;
        this.firstYear = firstYear;
        this.lastYear = lastYear;
    }

    /** 不可用的空日历：覆盖年份均为 0。 */
    public static HolidayCalendar empty() {
        return new HolidayCalendar(new HashMap<String, Integer>(), 0, 0);
    }

    /** 按行解析；格式不对抛 IllegalArgumentException。 */
    public static HolidayCalendar parse(String text) {
        Map<String, Integer> days = new HashMap<>();
        // 0 means no year has been seen yet, so the first entry sets both bounds; text with no
        // entries leaves the range at 0..0.
        int first = 0, last = 0;
        for (String line : text.split("\n")) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] f = s.split("\\s+");
            // Only the field count, a 10-character date and a 0/1 flag are checked here. A
            // non-numeric year makes parseInt below throw NumberFormatException, which is itself
            // an IllegalArgumentException.
            if (f.length != 2 || f[0].length() != 10 || !("0".equals(f[1]) || "1".equals(f[1])))
                throw new IllegalArgumentException("bad line: " + s);
            int year = Integer.parseInt(f[0].substring(0, 4));
            if (first == 0 || year < first) first = year;
            if (year > last) last = year;
            // A date listed twice keeps the flag from its last line.
            days.put(f[0], Integer.parseInt(f[1]));
        }
        return new HolidayCalendar(days, first, last);
    }

    /** 至少有一条日期时可用。 */
    public boolean usable() {
        return !days.isEmpty();
    }

    public int firstCoveredYear() {
        return firstYear;
    }

    public int lastCoveredYear() {
        return lastYear;
    }

    /** 1 放假，0 调休上班，其它覆盖日期按星期；不在覆盖年份内返回 2。 */
    public int dayType(Calendar c) {
        int year = c.get(Calendar.YEAR);
        if (!usable() || year < firstYear || year > lastYear) return 2;
        Integer t = days.get(dateKey(c));
        // A covered date missing from the table falls back to the weekday type, so an unlisted
        // Saturday gives 1.
        return t != null ? t : weekdayType(c);
    }

    /** 周一至周五 0（上学日），周六日 1（居家日）。 */
    public static int weekdayType(Calendar c) {
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY ? 1 : 0;
    }

    /** "yyyy-MM-dd"。 */
    public static String dateKey(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
