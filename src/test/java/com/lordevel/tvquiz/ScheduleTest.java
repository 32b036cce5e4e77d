/*
 * Checks how SchedulePolicy.decide classifies an instant as a school day or a home day and whether
 * quizzes are allowed at that time. It is tested against the bundled holiday calendar, vacation
 * ranges, one-day overrides and weekday-masked time windows, and then through the guard service
 * that acts on the decision. Because setUp gives the two day types windows that do not overlap, a
 * 00:30 probe lets assertDay check the day type, the allowed flag and the calendar-expired flag
 * together. All times are parsed in Asia/Shanghai, so day boundaries follow that zone. The last
 * test runs the real service on the Robolectric clock.
 */
package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 作息计划：内置节假日日历、假期/今日覆盖、守护到点按生效时段弹题。 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private static final TimeZone CN = TimeZone.getTimeZone("Asia/Shanghai");
    private Application app;
    private SettingsStore st;
    private ServiceController<QuizOverlayService> guard;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        st = new SettingsStore(app);
        st.scheduleEnabled(true);
        // 00:30 只落在居家日窗口内：allowed 即表示选用了居家日窗口
        st.homeWindows("00:00-01:00:1111111");
        st.schoolWindows("12:00-13:00:1111111");
    }

    @After public void tearDown() {
        if (guard != null) guard.destroy();
    }

    /** 北京时间 "yyyy-MM-dd HH:mm" 的毫秒值。 */
    private static long at(String s) throws Exception {
        // Locale.US keeps digit parsing fixed. The zone is set before parse so the string is read
        // as Shanghai local time.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(CN);
        return f.parse(s).getTime();
    }

    private SchedulePolicy.Decision decide(String when, HolidayCalendar cal) throws Exception {
        return SchedulePolicy.decide(at(when), CN, st.scheduleConfig(), cal);
    }

    /**
     * Day type 1 is the home day; with setUp's windows, a 00:30 probe must be allowed on that day
     * type only.
     */
    private void assertDay(String when, HolidayCalendar cal, int type, boolean expired) throws Exception {
        SchedulePolicy.Decision d = decide(when, cal);
        assertEquals(when, type, d.dayType);
        assertEquals(when, type == 1, d.allowed);
        assertEquals(when, expired, d.calendarExpired);
    }

    @Test public void shippedCalendarPicksDayWindows() throws Exception {
        HolidayCalendar cal = HolidayAssets.get(app);
        assertTrue(cal.usable());
        // The bundled asset covers 2025 through 2026. Dates outside that range take the weekday
        // rule with calendarExpired set.
        assertEquals(2025, cal.firstCoveredYear());
        assertEquals(2026, cal.lastCoveredYear());
        assertDay("2025-02-08 00:30", cal, 0, false); // 调休上班的周六：上学日窗口
        assertDay("2026-02-28 00:30", cal, 0, false);
        assertDay("2025-10-01 00:30", cal, 1, false); // 国庆周三：居家日窗口（按北京时间取日期，UTC 仍是 9-30）
        assertDay("2026-05-05 00:30", cal, 1, false);
        assertDay("2025-03-05 00:30", cal, 0, false); // 普通周三、周日按星期
        assertDay("2025-03-09 00:30", cal, 1, false);
        assertDay("2027-01-01 00:30", cal, 0, true);  // 超出覆盖年份：按星期并标记日历过期
        // 2027-01-02 is a Saturday, so the weekday fallback gives a home day.
        assertDay("2027-01-02 00:30", cal, 1, true);
        // A date before the first covered year is handled the same way as one after the last.
        assertDay("2024-12-31 00:30", cal, 0, true);
        Calendar c = Calendar.getInstance(CN);
        c.setTimeInMillis(at("2027-01-01 00:30"));
        // dayType itself returns 2 for an uncovered date, while decide reports 0 for the same
        // instant, so decide maps that value onto the weekday rule.
        assertEquals(2, cal.dayType(c));
        st.skipHolidays(false);                        // 不跳过节假日：只按星期，不算过期
        // 2025-10-01 is a Wednesday, so the weekday rule gives 0.
        assertDay("2025-10-01 00:30", cal, 0, false);
    }

    @Test public void assetLoadedOnceAndFailureIsUnusable() throws Exception {
        // getApplicationContext returns the wrapper itself, so a lookup through the application
        // context still reaches the throwing getAssets.
        Context broken = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { throw new IllegalStateException("no assets"); }
        };
        HolidayCalendar cal = HolidayAssets.get(app);
        // The same instance comes back for the broken context without its assets being touched,
        // which shows that get caches after the first load.
        assertSame(cal, HolidayAssets.get(broken));
        Field cached = HolidayAssets.class.getDeclaredField("cached");
        cached.setAccessible(true);
        // Clearing the private static cache forces the next get to load again, this time through
        // the failing context.
        cached.set(null, null);
        try {
            HolidayCalendar bad = HolidayAssets.get(broken);
            assertFalse(bad.usable());
            assertDay("2025-10-01 00:30", bad, 0, true); // 读取失败：按星期并标记
        } finally {
            // Cleared again so later tests load the real calendar instead of reusing the unusable
            // one.
            cached.set(null, null);
        }
    }

    @Test public void vacationAndOverrideWin() throws Exception {
        HolidayCalendar cal = HolidayAssets.get(app);
        // The range is written as start~end and covers 2025-02-08, a calendar makeup workday.
        st.vacationRange("2025-02-08~2025-02-10");
        assertDay("2025-02-08 00:30", cal, 1, false); // 假期压过调休上班，两端都含
        assertDay("2025-02-10 00:30", cal, 1, false);
        // 2025-02-11 is the Tuesday just after the range, so the weekday rule gives a school day.
        assertDay("2025-02-11 00:30", cal, 0, false);
        st.todayOverride("2025-02-11:allow");          // 今日覆盖压过窗口
        assertTrue(decide("2025-02-11 00:30", cal).allowed);
        st.todayOverride("2025-02-09:block");          // 也压过假期
        assertFalse(decide("2025-02-09 00:30", cal).allowed);
        // The stored override names 2025-02-09, so it has no effect on 2025-02-10, which stays a
        // home day inside the vacation.
        assertTrue(decide("2025-02-10 00:30", cal).allowed); // 别的日期的覆盖不算
        st.todayOverride("");
        st.scheduleEnabled(false);
        // With the schedule switched off, decide allows any time, even 00:30 on a school day.
        assertTrue(decide("2025-02-11 00:30", cal).allowed);

        // An empty range is valid and means no vacation. A reversed range and month 13 are
        // rejected. Overrides need a zero-padded date and the action allow or block.
        assertTrue(SchedulePolicy.validVacationRange(""));
        assertTrue(SchedulePolicy.validVacationRange("2025-02-08~2025-02-10"));
        assertFalse(SchedulePolicy.validVacationRange("2025-02-10~2025-02-08"));
        assertFalse(SchedulePolicy.validVacationRange("2025-13-01~2025-13-02"));
        assertTrue(SchedulePolicy.validOverride("2025-02-11:block"));
        assertFalse(SchedulePolicy.validOverride("2025-02-11:skip"));
        assertFalse(SchedulePolicy.validOverride("2025-2-11:allow"));
    }

    @Test public void windowMaskAndMidnight() throws Exception {
        HolidayCalendar cal = HolidayAssets.get(app);
        // Masks have seven digits, Monday first. 2025-03-03 is a Monday and 2025-03-07 a Friday,
        // so the Tuesday and Thursday probes are blocked.
        st.schoolWindows("00:00-01:00:1000000|20:00-21:00:0000100"); // 周一 / 周五
        assertTrue(decide("2025-03-03 00:30", cal).allowed);
        assertFalse(decide("2025-03-04 00:30", cal).allowed);
        assertTrue(decide("2025-03-07 20:30", cal).allowed);
        assertFalse(decide("2025-03-06 20:30", cal).allowed);
        st.homeWindows("00:00-01:00:0000001");                         // 仅周日
        // 2025-03-09 is a Sunday. The Saturday before it is also a home day but is masked off.
        assertTrue(decide("2025-03-09 00:30", cal).allowed);
        assertFalse(decide("2025-03-08 00:30", cal).allowed);
        st.schoolWindows("22:00-06:00:1111111");                       // 跨午夜，两端都含
        // A start later than the end wraps past midnight: 23:30 and 06:00 fall inside, while 06:01
        // and 21:59 fall outside.
        assertTrue(decide("2025-03-05 23:30", cal).allowed);
        assertTrue(decide("2025-03-05 06:00", cal).allowed);
        assertFalse(decide("2025-03-05 06:01", cal).allowed);
        assertFalse(decide("2025-03-05 21:59", cal).allowed);
        st.schoolWindows("25:00-26:00:1111111");                       // 非法：退回默认 17:00-21:00
        // The getter returns the invalid string as stored, and decide substitutes the default
        // window for it.
        assertFalse(SchedulePolicy.validWindows(st.schoolWindows()));
        // 21:00 allowed and 21:01 blocked shows that the default window's end is inclusive.
        assertTrue(decide("2025-03-05 21:00", cal).allowed);
        assertFalse(decide("2025-03-05 21:01", cal).allowed);
        // A string with three windows is rejected, as are a one-digit hour and a mask with no day
        // set.
        assertFalse(SchedulePolicy.validWindows("01:00-02:00:1111111|03:00-04:00:1111111|05:00-06:00:1111111"));
        assertFalse(SchedulePolicy.validWindows("9:00-10:00:1111111"));
        assertFalse(SchedulePolicy.validWindows("09:00-10:00:0000000"));
    }

    @Test public void guardWaitsForWindowButQuizNowPops() {
        st.setPin("1234");
        ShadowSettings.setCanDrawOverlays(true);
        // A 300 s interval, so the 320 s idle below covers one full countdown.
        st.intervalSec(300);
        // 生效时段放在当前时刻 6 小时后，到点不在窗口内
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // For example, at 14:10 h is 20 and the window is 20:00-20:30 on every day for both day
        // types, so the countdown ends outside any window.
        int h = (now.get(Calendar.HOUR_OF_DAY) + 6) % 24;
        String w = String.format(Locale.US, "%02d:00-%02d:30:1111111", h, h);
        st.schoolWindows(w);
        st.homeWindows(w);
        guard = Robolectric.buildService(QuizOverlayService.class,
                new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_START))
                .create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(guard.get().getSystemService(Context.WINDOW_SERVICE));
        // 练习中按立即出题被跳过：不留给下一次定时出题
        ActivityController<PracticeActivity> practice = Robolectric.buildActivity(PracticeActivity.class).setup();
        guard.withIntent(new Intent(app, QuizOverlayService.class)
                .setAction(QuizOverlayService.ACTION_QUIZ_NOW)).startCommand(0, 2);
        practice.destroy();
        // Advances the main-looper clock past the 300 s interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(320));
        assertTrue(QuizOverlayService.isRunning());
        assertEquals(1, QuizOverlayService.remainSec()); // 倒计时到 0 后被时段拦下，下一秒再判
        assertFalse(QuizOverlayService.isQuizShowing());
        assertTrue(wm.getViews().isEmpty());

        // Outside practice, quiz-now pops at once even though the time windows would block a timed
        // quiz.
        guard.withIntent(new Intent(app, QuizOverlayService.class)
                .setAction(QuizOverlayService.ACTION_QUIZ_NOW)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QuizOverlayService.isQuizShowing());
        assertEquals(1, wm.getViews().size());
    }
}
