/*
 * Exercises the app's screens end to end: the wrong-answer book, practice mode with and without
 * the bundled question bank, the shared answer rules, the settings buttons for overlay permission
 * and the boot-start guide, and the donate page. The helpers walk an Activity's decor view, find
 * views by exact text, read every TextView into one string for contains checks, and send down/up
 * key pairs. settings() types the PIN 1234 on digit keys to unlock the settings page, and other
 * screens are launched from there. Results posted from background threads are waited for with
 * await, and timed UI changes are driven by advancing the main looper clock.
 */
package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** 错题库、练习、开机自启引导与悬浮窗授权、打赏页。 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** 单例留着上一个测试的 Context 与库文件：前后都清掉。 */
    @Before @After public void resetSingletons() throws Exception {
        // The field names are given as strings, so renaming either static field fails here at
        // runtime rather than at compile time. This runs both before and after each test.
        for (String[] f : new String[][]{{"QuizDb", "instance"}, {"WrongBook", "INSTANCE"}}) {
            Field x = Class.forName("com.lordevel.tvquiz." + f[0]).getDeclaredField(f[1]);
            x.setAccessible(true);
            x.set(null, null);
        }
    }

    // ---------------------------------------------------------------- 工具

    private static List<View> views(View v, List<View> out) {
        // Pre-order, with each parent added before its children, so find returns the first match
        // in tree order.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static List<View> views(Activity a) { return views(a.getWindow().getDecorView(), new ArrayList<>()); }

    private static View find(Activity a, String text) {
        // Buttons are TextViews too, so this matches button labels exactly; a label that differs
        // by a single space is not found.
        for (View v : views(a)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    private static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Texts are joined with newlines in tree order. Tests only run contains on the result or
        // print it in failure messages.
        for (View v : views(a)) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    private static void click(Activity a, String text) {
        View b = find(a, text);
        assertNotNull(text, b);
        // performClick returns false when no click listener is set, so a label with no handler
        // also fails here.
        assertTrue(text, b.performClick());
    }

    private static void key(Activity a, int code) {
        // Both events have repeat count 0, so handlers that ignore key repeats still react.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Advances the main looper's virtual clock and runs anything posted within ms.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** 等后台线程把结果投回主线程（有上限）。 */
    private static void await(BooleanSupplier ok) throws InterruptedException {
        // At most 500 rounds of draining the looper and sleeping 10 ms, about five seconds of real
        // time, before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** 家长密码 1234 → 遥控数字键进入设置页。 */
    private SettingsActivity settings() {
        new SettingsStore(app).setPin("1234");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // KEYCODE_1 to KEYCODE_4 are consecutive, so this types 1, 2, 3, 4 as the PIN. The save
        // button is checked as proof that the settings unlocked.
        for (int k = KeyEvent.KEYCODE_1; k <= KeyEvent.KEYCODE_4; k++) key(s, k);
        assertNotNull(find(s, "保存并返回"));
        return s;
    }

    /** 设置页上点某按钮，返回它启动的 Activity 意图。 */
    private Intent fromSettings(String button, Class<?> expected) {
        SettingsActivity s = settings();
        click(s, button);
        // Takes the next recorded start and checks its target class; if the click started nothing,
        // the intent is null and the test fails.
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** 练习页 4 个选项按钮（文字以 "A  " … "D  " 开头）。 */
    private static Button[] options(Activity a) {
        Button[] out = new Button[4];
        for (View v : views(a)) {
            // The inner loop runs only for Buttons. A label beginning with its letter and two
            // spaces fills that slot, and any slot left unmatched stays null.
            for (int i = 0; v instanceof Button && i < 4; i++) {
                if (((Button) v).getText().toString().startsWith("ABCD".charAt(i) + "  ")) out[i] = (Button) v;
            }
        }
        return out;
    }

    /** 题面在内置题库里的正确项（题库保持原选项顺序）。 */
    private int bankAnswer(Activity a) {
        // Scans every question row and returns answer_index of the first question whose text is on
        // screen. The database is closed even when a match returns early.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(app.getDatabasePath("quiz.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery("SELECT text, answer_index FROM questions", null)) {
            while (c.moveToNext()) if (find(a, c.getString(0)) != null) return c.getInt(1);
        } finally { d.close(); }
        throw new AssertionError("question not from quiz.db: " + screen(a));
    }

    // ---------------------------------------------------------------- 错题库

    private static String shown(Activity a) {
        // \d matches one digit, which is enough for the three seeded entries numbered 1 to 3.
        Matcher m = Pattern.compile("题目：(第 \\d 道错题)").matcher(screen(a));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test public void wrongBookBrowseDeleteAndConfirmedClear() throws Exception {
        // 与守护相同：WrongBook.of(题, …, 选错的项) → recordAsync；第 1 题错两次。
        for (int n = 1; n <= 3; n++) {
            // Every question has option 1 as its answer, so B is always shown as correct. The last
            // argument of of is the option picked: 0 for all three, plus 2 for the second miss on
            // question 1.
            QuizEngine.Question q = QuizEngine.Question.fromBank(0, "单元" + n, "第 " + n + " 道错题",
                    new String[]{"甲", "乙", "丙", "丁"}, 1, "解析" + n);
            WrongBook.recordAsync(app, WrongBook.of(q, 3, "三年级", "", 0));
            if (n == 1) WrongBook.recordAsync(app, WrongBook.of(q, 3, "三年级", "", 2));
        }
        Intent i = fromSettings("查看错题库", WrongBookActivity.class);
        WrongBookActivity a = Robolectric.buildActivity(WrongBookActivity.class, i).setup().get();
        // recordAsync writes off the main thread, so the page may open before all three entries
        // exist; await polls until the header shows three.
        await(() -> screen(a).contains("共 3 题 · 当前第 1 题"));

        Set<String> seen = new HashSet<>();
        for (int k = 0; k < 3; k++) {
            String s = screen(a);
            seen.add(shown(a));
            assertTrue(s, s.contains("✓ 正确  B. 乙"));
            // Question 1 was missed twice, and the page shows the later pick, C, with its
            // explanation.
            if (shown(a).equals("第 1 道错题")) {
                assertTrue(s, s.contains("答错 2 次") && s.contains("✗ 你选的  C. 丙") && s.contains("解析：解析1"));
            } else {
                assertTrue(s, s.contains("答错 1 次") && s.contains("✗ 你选的  A. 甲"));
            }
            // Three nexts visit each entry once and wrap back to the first. Prev from the first
            // entry then wraps to the third.
            click(a, "下一题");
        }
        assertEquals(3, seen.size());
        assertTrue(screen(a).contains("当前第 1 题"));
        click(a, "上一题");
        assertTrue(screen(a).contains("当前第 3 题"));

        String gone = shown(a);
        click(a, "删除本题");
        await(() -> screen(a).contains("共 2 题"));
        assertEquals("已删除这道错题", ShadowToast.getTextOfLatestToast());
        // Checks the stored rows, not just the page.
        for (WrongBook.Entry e : WrongBook.open(app).list()) assertNotEquals(gone, e.text);

        // 清空：第一次只武装，5 秒后失效；失效后的一次仍不清空，5 秒内再按才清空。
        click(a, "清空错题库");
        assertNotNull(find(a, "再按一次确认清空"));
        idle(5000);
        // The button is found by its original label again, so the label reverted after 5 s. This
        // click re-arms instead of clearing, so the count stays at 2.
        click(a, "清空错题库");
        assertTrue(screen(a).contains("共 2 题"));
        idle(4000);
        // 4 s after re-arming is still within the window, so the confirm label is still present
        // and this click clears the book.
        click(a, "再按一次确认清空");
        await(() -> screen(a).contains("共 0 题 · 错题库为空"));
        assertEquals("错题库已清空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, WrongBook.open(app).count());
    }

    @Test public void wrongBookOpensOlderDatabase() {
        // 旧版表缺 last_wrong_at 等列：升级时先补列，再建它的索引
        File f = app.getDatabasePath("pohw_wrong.db");
        f.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
        old.execSQL("CREATE TABLE wrong (id INTEGER PRIMARY KEY AUTOINCREMENT, qkey TEXT NOT NULL UNIQUE, text TEXT NOT NULL)");
        old.execSQL("INSERT INTO wrong (qkey, text) VALUES ('k', '旧错题')");
        // setVersion writes SQLite's user_version. The open below must upgrade this old layout and
        // still list the existing row.
        old.setVersion(1);
        old.close();
        List<WrongBook.Entry> list = WrongBook.open(app).list();
        assertEquals(1, list.size());
        assertEquals("旧错题", list.get(0).text);
    }

    // ---------------------------------------------------------------- 练习

    @Test public void practiceFromConsoleAnswersAndAutoAdvances() {
        new SettingsStore(app).autoCheckUpdate(false);
        Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(m, "练习模式");
        Intent i = shadowOf(m).getNextStartedActivity();
        ActivityController<PracticeActivity> c = Robolectric.buildActivity(PracticeActivity.class, i).setup();
        PracticeActivity a = c.get();
        // Opening practice sets a static practice flag on the service and opens the bundled
        // question bank.
        assertTrue(QuizOverlayService.isPracticeMode());
        assertNotNull(QuizDb.peek());

        // 错一次：只禁用该项；再选对：全禁用，0.8 s 后自动下一题。
        int ans = bankAnswer(a);
        Button[] o = options(a);
        // The next option around the circle; for example, answer 3 gives wrong 0.
        int wrong = (ans + 1) % 4;
        key(a, KeyEvent.KEYCODE_1 + wrong);
        assertFalse(o[wrong].isEnabled());
        assertTrue(o[ans].isEnabled());
        assertTrue(screen(a).contains("✗ 再想想"));
        o[ans].performClick();
        String s = screen(a);
        assertTrue(s, s.contains("✓ 答对啦") && s.contains("已练 1 · 正确 1 · 连对 1"));
        for (Button b : o) assertFalse(b.isEnabled());
        // After 800 ms the next question loads with every option enabled again, and the practised
        // count already reads 2.
        idle(800);
        assertTrue(screen(a).contains("已练 2 · 正确 1 · 连对 1"));
        for (Button b : o) assertTrue(b.isEnabled());

        // 同题错两次：锁定输入，0.7 s 后换题。
        ans = bankAnswer(a);
        // Two different wrong options, for example 1 then 2 when the answer is 0; the second miss
        // locks input.
        key(a, KeyEvent.KEYCODE_1 + (ans + 1) % 4);
        key(a, KeyEvent.KEYCODE_1 + (ans + 2) % 4);
        key(a, KeyEvent.KEYCODE_1 + ans);          // 锁定中：不计分
        assertFalse(screen(a).contains("✓"));
        // After 700 ms a new question replaces it: practised 3, correct still 1, streak back to 0.
        idle(700);
        assertTrue(screen(a).contains("已练 3 · 正确 1 · 连对 0"));

        // Running the full pause-stop-destroy path clears the practice flag.
        c.pause().stop().destroy();
        assertFalse(QuizOverlayService.isPracticeMode());
    }

    @Test public void practiceFallsBackToGeneratorsWithoutBankAndCyclesRows() throws Exception {
        // 本地副本损坏：版本与资产相同（不重拷）但没有题目表 → QuizDb.open 返回 null。
        String ver;
        try (InputStream in = app.getAssets().open("quiz.db.version")) {
            ver = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        File f = app.getDatabasePath("quiz.db");
        f.getParentFile().mkdirs();
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(f, null);
        d.execSQL("CREATE TABLE meta (k TEXT, v TEXT)");
        d.execSQL("INSERT INTO meta VALUES ('version', ?)", new Object[]{ver});
        d.close();

        PracticeActivity a = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        assertNull(QuizDb.peek());
        // With no bank, practice uses the built-in generators, and mixed subjects start with
        // Chinese.
        assertTrue(screen(a).contains("语文 · 字词句"));       // 混合：第 1 题语文
        WordBank.Item it = null;
        // Searches the grade-3 Chinese items for the prompt on screen; if several match, the last
        // one wins.
        for (WordBank.Item w : WordBank.chinese(3)) if (find(a, w.prompt) != null) it = w;
        assertNotNull(screen(a), it);
        Button[] o = options(a);
        // Clicks the option whose label is its letter, two spaces and the item's correct answer.
        for (int k = 0; k < 4; k++) if (o[k].getText().toString().equals("ABCD".charAt(k) + "  " + it.correct)) o[k].performClick();
        assertTrue(screen(a).contains("✓ 答对啦"));
        idle(800);
        String s = screen(a);
        // The question after 800 ms is English, so mixed mode moves on to the next subject.
        assertTrue(s, s.contains("英语 · 词汇语法") && s.contains("已练 2 · 正确 1 · 连对 1"));

        // Each click needs the current label, so this walks through grades 3 to 6, and the last
        // click wraps to 1.
        for (int g = 3; g <= 6; g++) click(a, "年级：" + g + " 年级");     // 3→4→5→6→1
        click(a, "学科：混合");
        s = screen(a);
        // Leaving mixed selects maths, and the subject line shows grade 1.
        assertTrue(s, s.contains("年级：1 年级") && s.contains("学科：数学") && s.contains("数学 · 1 年级 · "));
        // Four clicks cycle through every difficulty level and wrap back to unlimited.
        for (String l : new String[]{"不限", "低 · 偏易", "中", "高 · 偏难"}) click(a, "难度：" + l);
        assertNotNull(find(a, "难度：不限"));
    }

    /** QuizFlow / AnswerPolicy：练习与守护共用的判题规则。 */
    @Test public void answerRules() {
        QuizFlow f = new QuizFlow();
        // The second argument acts as the correct index, since submit(1, 1) is the call that
        // returns CORRECT. A first wrong pick of 2 keeps the question.
        assertEquals(QuizFlow.KEEP, f.submit(2, 1));
        assertEquals(0, f.selected());                      // 选中项移到最小的可用项
        assertEquals(QuizFlow.IGNORE, f.submit(2, 1));      // 已排除的项
        assertEquals(QuizFlow.IGNORE, f.submit(4, 1));
        // A second, different wrong pick swaps the question. The selection then lands on 1, the
        // smallest option not yet excluded.
        assertEquals(QuizFlow.SWAP, f.submit(0, 1));
        assertEquals(1, f.selected());
        f.reset();
        // Strict mode swaps on the first miss.
        f.setStrict(true);
        assertEquals(QuizFlow.SWAP, f.submit(3, 1));
        f.reset();                                          // 严格模式跨题保留
        assertEquals(QuizFlow.SWAP, f.submit(3, 1));
        f.reset();
        // Still strict, but a correct pick returns CORRECT, and any pick after that is ignored.
        assertEquals(QuizFlow.CORRECT, f.submit(1, 1));
        assertEquals(QuizFlow.IGNORE, f.submit(0, 1));
        // Index 4 is out of range, so equal indices still do not count as correct.
        assertFalse(AnswerPolicy.isCorrect(4, 4));
        assertTrue(AnswerPolicy.shouldSwap(1, 0));
        // The first argument counts misses and the second is the miss limit: with a limit of 2 the
        // first miss warns, with a limit of 1 it reports the swap.
        assertEquals("✗ 再想想 · 本题第 1 次答错，再错 1 次就换题", AnswerPolicy.wrongHint(1, 2));
        assertEquals("✗ 已答错 1 次，换一题（原题已记入错题库）", AnswerPolicy.wrongHint(1, 1));
    }

    // ---------------------------------------------------------------- 开机自启引导与悬浮窗授权

    @Test public void settingsOverlayButtonAndBootGuide() {
        // The manufacturer string decides which vendor hint the guide dialog shows.
        ShadowBuild.setManufacturer("HISENSE");
        SettingsActivity s = settings();
        click(s, "授权悬浮窗");
        Intent ov = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ov.getAction());
        assertEquals("package:" + app.getPackageName(), ov.getDataString());

        // 没有厂商自启页的电视：候选全失败 → 提示 + 应用详情页。
        shadowOf(app).checkActivities(true);
        ComponentName info = new ComponentName("com.android.settings", "com.android.settings.AppInfo");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(info);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(info, filter);
        click(s, "开机自启引导");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("海信 / Vidda：小聚助手"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs the work posted by the dialog click before the started intent is read.
        idle(0);
        Intent st = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, st.getAction());
        assertEquals("package:" + app.getPackageName(), st.getDataString());
        // The toast begins with the fallback hint and may carry more text after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(BootGuide.fallbackHint()));

        // 有厂商自启页：直达该页。
        ComponentName hs = new ComponentName("com.hisense.tvsettings", "com.hisense.tvsettings.SettingsActivity");
        // Registering this vendor settings activity makes a candidate resolvable, so the guide
        // opens it directly.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hs);
        click(s, "开机自启引导");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(hs, shadowOf(s).getNextStartedActivity().getComponent());
    }

    // ---------------------------------------------------------------- 打赏页

    @Test public void donateLeftRightSwitchesCode() {
        Intent i = fromSettings("打赏作者 · 请喝一杯咖啡", DonateActivity.class);
        DonateActivity a = Robolectric.buildActivity(DonateActivity.class, i).setup().get();
        ImageView qr = null;
        // The last ImageView in tree order is taken as the code image.
        for (View v : views(a)) if (v instanceof ImageView) qr = (ImageView) v;
        assertEquals(R.drawable.donate_wechat, shadowOf(qr.getDrawable()).getCreatedFromResId());
        // RIGHT switches to the second drawable and its scan caption.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.drawable.donate_alipay, shadowOf(qr.getDrawable()).getCreatedFromResId());
        assertTrue(screen(a).contains("支付宝「扫一扫」"));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1));  // 长按重复：不切换
        assertEquals(R.drawable.donate_alipay, shadowOf(qr.getDrawable()).getCreatedFromResId());
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(R.drawable.donate_wechat, shadowOf(qr.getDrawable()).getCreatedFromResId());
        // BACK finishes the page.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }
}
