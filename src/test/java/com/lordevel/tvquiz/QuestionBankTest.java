/*
 * Checks which questions the quiz guard draws from the built-in database and how online bank sync
 * works. A running QuizOverlayService is driven with START and RELOAD intents, and its private
 * engine is read by reflection. Drawn questions are matched by text against a read-only copy of
 * the bundled quiz.db to confirm grade, term, unit, edition family and type. Sync tests serve stub
 * pack files from a local HttpServer, press the settings page's update button, and poll the main
 * looper until the status text changes. tearDown destroys the service, stops the server, closes
 * the database and drains the looper.
 */
package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 内置题库与抽题范围、在线题库同步。 */
@RunWith(RobolectricTestRunner.class)
public class QuestionBankTest {
    /**
     * Pack ids expected from the stub server; each is compared byte for byte with its cached file
     * under files/banks.
     */
    private static final String[] PACKS = {"g3-math", "g3-chinese", "g3-english", "g3-science"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore st = new SettingsStore(app);
    private ServiceController<QuizOverlayService> guard;
    private HttpServer server;
    /** 测试中替换的响应体（篡改的题目包）。 */
    private final Map<String, byte[]> tampered = new ConcurrentHashMap<>();
    /**
     * Request paths seen by the stub server. The list is synchronized because the handler runs on
     * server threads while the test thread reads and clears it.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private SQLiteDatabase assetDb;

    @After public void tearDown() {
        if (guard != null) guard.destroy();
        if (server != null) server.stop(0);
        if (assetDb != null) assetDb.close();
        idle();
    }

    /**
     * Runs the pending main-looper tasks, including callbacks posted when a background sync
     * finishes.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** 视图树里第一个 type 类控件（prefix 非空时文字须以它开头）。 */
    private static <T extends View> T find(View v, Class<T> type, String prefix) {
        // When a prefix is given, the match is cast to TextView, so prefixes only work with
        // TextView types; with a null prefix, any instance of the type matches.
        if (type.isInstance(v) && (prefix == null || ((TextView) v).getText().toString().startsWith(prefix))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type, prefix);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static TextView find(View v, String prefix) {
        return find(v, TextView.class, prefix);
    }

    /** 过家长密码门禁进入设置页。 */
    private SettingsActivity settingsPage() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int code = KeyEvent.KEYCODE_1; code <= KeyEvent.KEYCODE_4; code++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertNotNull(find(a.getWindow().getDecorView(), "保存并返回"));
        return a;
    }

    private static String statusText(Activity a) {
        return find(a.getWindow().getDecorView(), "题库来源：").getText().toString();
    }

    /** 以 START 意图启动守护，返回它按设置装配的出题引擎。 */
    private QuizEngine startGuard() throws Exception {
        // Overlay permission is granted before the START command, and the test asserts isRunning
        // only after the looper has been drained.
        ShadowSettings.setCanDrawOverlays(true);
        QuizDb.open(app);   // 已打开的库由 reload 直接交给引擎
        guard = Robolectric.buildService(QuizOverlayService.class,
                new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_START)).create();
        guard.startCommand(0, 1);
        idle();
        assertTrue(QuizOverlayService.isRunning());
        return engine();
    }

    /**
     * Sends RELOAD with start id 2 to the same service, so the engine returned reflects settings
     * changed since the service started.
     */
    private QuizEngine reloadGuard() throws Exception {
        guard.withIntent(new Intent(app, QuizOverlayService.class)
                .setAction(QuizOverlayService.ACTION_RELOAD)).startCommand(0, 2);
        idle();
        return engine();
    }

    /**
     * Reads the service's private engine field by reflection, so a renamed field makes every
     * caller fail with NoSuchFieldException.
     */
    private QuizEngine engine() throws Exception {
        Field f = QuizOverlayService.class.getDeclaredField("engine");
        f.setAccessible(true);
        return (QuizEngine) f.get(guard.get());
    }

    /** 资产 quiz.db 的独立只读副本，用来核对抽到的题。 */
    private SQLiteDatabase assetDb() throws Exception {
        if (assetDb == null) {
            // The asset is copied to a temp file because SQLiteDatabase opens databases by file
            // path. The copy is opened read-only once and reused until tearDown closes it.
            File copy = File.createTempFile("asset-quiz", ".db");
            try (InputStream in = app.getAssets().open("quiz.db")) {
                Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            assetDb = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        return assetDb;
    }

    private String one(String sql, String... args) throws Exception {
        try (Cursor c = assetDb().rawQuery(sql, args)) {
            // Returns column 0 of the first row, or null when the query yields no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * With no online source configured, the store describes the built-in database. Its version
     * must match both meta.version and the quiz.db.version asset, with one pack and as many
     * questions as the questions table holds. The message also cites the knowledge row count and
     * the number of distinct subjects.
     */
    @Test public void builtinStatusReportsDatabaseCounts() throws Exception {
        st.setPin("1234");
        SettingsActivity a = settingsPage();
        String count = one("SELECT COUNT(*) FROM questions");
        String version = one("SELECT v FROM meta WHERE k='version'");
        String assetVersion;
        try (InputStream in = app.getAssets().open("quiz.db.version")) {
            assetVersion = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        assertEquals("quiz.db.version 与 meta.version 一致", assetVersion, version);
        assertEquals("内置离线 SQLite", st.bankSource());
        assertEquals(version, st.bankVersion());
        assertEquals(1, st.bankPacks());
        assertEquals(Integer.parseInt(count), st.bankQuestions());
        assertEquals("完全离线：" + one("SELECT COUNT(*) FROM knowledge") + " 条纲目 / " + count + " 题 / "
                + one("SELECT COUNT(DISTINCT subject) FROM knowledge") + " 学科；在线源需自行配置",
                st.bankMessage());
        assertTrue(statusText(a).contains("版本 " + version + " · " + count + " 题 / 1 包"));
    }

    /** 抽 n 题，逐题对照内置库：来自库本身、学期/单元/版本族/题型都在范围内；返回抽到的版本族。 */
    private Set<String> drawInScope(QuizEngine e, int grade, int term, int units, int mode,
                                    boolean knowledge) throws Exception {
        Syllabus syl = SyllabusAssets.get(app);
        Set<Integer> subjects = new HashSet<>();
        Set<String> families = new HashSet<>();
        // Draws 150 questions. Each must exist in the asset database by exact text, with a grade
        // no higher than the chosen one and a term equal to the chosen half ("上" for term 1,
        // otherwise "下") or "全". At the end, all three subjects 0, 1 and 2 must have appeared.
        for (int n = 0; n < 150; n++) {
            QuizEngine.Question q = e.next();
            String[] row = new String[5];
            try (Cursor c = assetDb().rawQuery("SELECT grade,term,edition_family,qtype,topic FROM questions"
                    + " WHERE text=?", new String[]{q.text})) {
                assertTrue("不是内置库的题：" + q.text, c.moveToFirst());
                for (int i = 0; i < 5; i++) row[i] = c.getString(i);
            }
            assertTrue(q.text, Integer.parseInt(row[0]) <= grade);
            assertTrue(q.text, Arrays.asList(term == 1 ? "上" : "下", "全").contains(row[1]));
            if (knowledge) assertEquals(q.text, "knowledge", row[3]);
            if (mode == Syllabus.EDITION_FIVE_FOUR) {
                assertTrue(q.text, Arrays.asList("鲁教版(五四制)", "通用(课标)").contains(row[2]));
            }
            List<Syllabus.Unit> book = syl.book(grade, term, q.subject, mode);
            // Subjects with an empty syllabus book skip the unit check. Otherwise the topic must
            // equal a tag of one of the first units units, or end with "：" followed by that tag.
            if (!book.isEmpty()) {
                boolean inUnits = false;
                for (Syllabus.Unit u : book.subList(0, units)) {
                    for (String tag : u.match) inUnits |= row[4].equals(tag) || row[4].endsWith("：" + tag);
                }
                assertTrue("单元范围外：" + row[4], inUnits);
            }
            subjects.add(q.subject);
            families.add(row[2]);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), subjects);
        return families;
    }

    /**
     * The first batch uses the engine built at start; the later batches reload after the settings
     * change, which shows that RELOAD rebuilds the engine from the current store. Grade 6 in
     * five-four mode must yield at least one question from that edition family itself, not only
     * from the general family.
     */
    @Test public void guardDrawsOnlyChosenTermUnitsAndSystem() throws Exception {
        st.setPin("1234");
        st.grade(3);
        st.termIndex(Syllabus.TERM_FIRST);
        st.unitLimit(3);
        drawInScope(startGuard(), 3, 1, 3, Syllabus.EDITION_AUTO, false);
        st.questionSource(1);   // 只出知识点题
        drawInScope(reloadGuard(), 3, 1, 3, Syllabus.EDITION_AUTO, true);
        st.questionSource(0);
        st.grade(6);
        st.unitLimit(2);
        st.editionMode(Syllabus.EDITION_FIVE_FOUR);
        assertTrue(drawInScope(reloadGuard(), 6, 1, 2, Syllabus.EDITION_FIVE_FOUR, false)
                .contains("鲁教版(五四制)"));
    }

    private String startServer() throws Exception {
        // Binds port 0 on loopback so the OS chooses a free port, and returns a base URL ending in
        // a slash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.add(path);
            // A request for /moved/x answers 302 with the relative Location /x, so the client has
            // to resolve it against the server root.
            if (path.startsWith("/moved/")) {   // 相对路径重定向到站点根
                ex.getResponseHeaders().set("Location", path.substring("/moved".length()));
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            // A tampered body takes priority; otherwise the file is read from stubs/bank, relative
            // to the working directory.
            byte[] body = tampered.get(path);
            if (body == null) body = Files.readAllBytes(Paths.get("stubs/bank" + path));
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** 按下后在后台同步，回调投递到主线程：有界轮询直到状态框不再显示“正在同步”。 */
    private void pressAndWait(SettingsActivity a, View button) throws Exception {
        TextView status = find(a.getWindow().getDecorView(), "题库来源：");
        button.performClick();
        assertEquals("正在同步题库…", status.getText().toString());
        // Bounded at 500 rounds of 10 ms, about 5 s. Each round drains the main looper so the
        // posted completion callback can replace the status text.
        for (int n = 0; n < 500 && status.getText().toString().startsWith("正在同步"); n++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(status.getText().toString().startsWith("题库来源："));
    }

    @Test public void syncStoresPacksFeedsGuardAndRefusesBadSha() throws Exception {
        st.setPin("1234");
        st.grade(3);
        String base = startServer();
        // With grade 3 and no synced packs yet, the guard's engine starts with an empty bank.
        assertEquals(0, startGuard().bankSize());
        SettingsActivity a = settingsPage();
        View root = a.getWindow().getDecorView();
        find(root, EditText.class, null).setText(base);
        View check = find(root, "检查题库更新");
        pressAndWait(a, check);

        assertEquals(base, st.bankUrl());
        assertEquals("在线题库 · 127.0.0.1", st.bankSource());
        assertEquals("2025.06.01", st.bankVersion());
        assertEquals(4, st.bankPacks());
        assertEquals(15, st.bankQuestions());
        assertTrue(statusText(a).contains("版本 2025.06.01 · 15 题 / 4 包"));
        File banks = new File(app.getFilesDir(), "banks");
        Set<String> packTexts = new HashSet<>();
        for (String id : PACKS) {
            byte[] stub = Files.readAllBytes(Paths.get("stubs/bank/packs/" + id + ".json"));
            assertArrayEquals(id, stub, Files.readAllBytes(new File(banks, "pack_" + id + ".json").toPath()));
            JSONArray qs = new JSONObject(new String(stub, StandardCharsets.UTF_8)).getJSONArray("questions");
            for (int i = 0; i < qs.length(); i++) packTexts.add(qs.getJSONObject(i).getString("text"));
        }

        // 设置页回调让运行中的守护重载：同步来的题进入它的引擎
        Intent reload = shadowOf(app).getNextStartedService();
        // Earlier started services are skipped until the RELOAD intent appears. It is replayed on
        // the guard by hand, because the recorded intent does not reach the service by itself
        // here.
        while (reload != null && !QuizOverlayService.ACTION_RELOAD.equals(reload.getAction())) {
            reload = shadowOf(app).getNextStartedService();
        }
        assertNotNull(reload);
        guard.withIntent(reload).startCommand(0, 2);
        idle();
        QuizEngine e = engine();
        assertEquals(15, e.bankSize());
        boolean drewPack = false;
        // Up to 100 draws must include at least one question text from the synced packs.
        for (int n = 0; n < 100 && !drewPack; n++) drewPack = packTexts.contains(e.next().text);
        assertTrue(drewPack);

        // 篡改的包：SHA-256 不符被拒，旧缓存原样保留，其余包照常
        File mathPack = new File(banks, "pack_g3-math.json");
        byte[] cached = Files.readAllBytes(mathPack.toPath());
        // Changing one question text alters the served bytes, so that pack no longer matches its
        // SHA-256. The other three packs are served unchanged.
        tampered.put("/packs/g3-math.json", new String(cached, StandardCharsets.UTF_8)
                .replace("3 时 = （　）分", "4 时 = （　）分").getBytes(StandardCharsets.UTF_8));
        hits.clear();
        pressAndWait(a, check);
        // The tampered pack must actually have been requested, so an unchanged cache shows that it
        // was rejected rather than never downloaded.
        assertTrue(hits.contains("/packs/g3-math.json"));
        assertArrayEquals(cached, Files.readAllBytes(mathPack.toPath()));
        assertEquals("2025.06.01", st.bankVersion());
        assertEquals(15, st.bankQuestions());
        assertTrue(st.bankMessage(), st.bankMessage().contains("成功 3 个包，失败 1 个（沿用旧缓存）"));

        // 已配置在线源：再开设置页不会被内置状态覆盖
        settingsPage();
        assertEquals("在线题库 · 127.0.0.1", st.bankSource());
        assertEquals("2025.06.01", st.bankVersion());
    }

    @Test public void syncFollowsRelativeRedirect() throws Exception {
        st.setPin("1234");
        // Appending moved/ makes every request pass through the redirect first.
        String base = startServer() + "moved/";
        SettingsActivity a = settingsPage();
        find(a.getWindow().getDecorView(), EditText.class, null).setText(base);
        pressAndWait(a, find(a.getWindow().getDecorView(), "检查题库更新"));
        assertTrue(hits.contains("/packs/g3-math.json"));
        assertEquals("2025.06.01", st.bankVersion());
        assertEquals(4, st.bankPacks());
    }

    /**
     * Integers parse as Long, fractions and exponents as Double, and an integer too large for long
     * falls back to Double; objects become Maps and arrays become Lists. Every malformed input,
     * null and empty included, must throw IllegalArgumentException. The cases cover trailing
     * commas, missing separators, unquoted keys, leading zeros, incomplete numbers or literals,
     * bad escapes, raw newlines in strings and trailing text.
     */
    @Test public void jsonParsesTypesAndRejectsMalformed() {
        Map<?, ?> m = (Map<?, ?>) Json.parse(
                " {\"n\":-7,\"a\":[2.5,1e3,true,false,null],\"s\":\"q\\\"\\\\\\/\\n\\u4e2d\","
                        + "\"big\":12345678901234567890,\"o\":{\"k\":[]}}\n");
        assertEquals(-7L, m.get("n"));
        assertEquals(Arrays.asList(2.5, 1000.0, true, false, null), m.get("a"));
        assertEquals("q\"\\/\n中", m.get("s"));
        assertEquals(1.2345678901234567E19, m.get("big"));
        assertEquals(Collections.singletonMap("k", Collections.emptyList()), m.get("o"));
        for (String bad : new String[]{null, "", " ", "{", "[1,]", "[1 2]", "{a:1}", "{\"a\" 1}", "{\"a\":1,}",
                "01", "1.", "-", "1e", "tru", "\"abc", "\"\\x\"", "\"\\u12g4\"", "\"a\nb\"", "{} x"}) {
            try {
                Json.parse(bad);
                fail("accepted: " + bad);
            } catch (IllegalArgumentException expected) {
                // 格式错误
            }
        }
    }

    @Test public void grade6PercentQuestionsHaveWholeCorrectAnswers() {
        QuizEngine e = new QuizEngine(6, "", 1, 0, 0, 0);
        Pattern p = Pattern.compile("(\\d+) 的 (\\d+)% 是多少？");
        int seen = 0;
        // Only percentage-topic questions are checked. Each must read "A 的 B% 是多少？", and A times B
        // must be a multiple of 100: for example, 40 and 25 give 1000, so the correct option is
        // "10". The four options must be distinct, and more than 20 such questions must appear in
        // 600 draws.
        for (int n = 0; n < 600; n++) {
            QuizEngine.Question q = e.next();
            if (!"百分数".equals(q.topic)) continue;
            seen++;
            Matcher mt = p.matcher(q.text);
            assertTrue(q.text, mt.matches());
            int product = Integer.parseInt(mt.group(1)) * Integer.parseInt(mt.group(2));
            assertEquals(q.text, 0, product % 100);
            assertEquals(q.text, Integer.toString(product / 100), q.options[q.answerIndex]);
            assertEquals(4, new HashSet<>(Arrays.asList(q.options)).size());
        }
        assertTrue(seen > 20);
    }
}
