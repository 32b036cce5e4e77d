/*
 * Tests the phone management path: entering the parent PIN in SettingsActivity launches
 * PairActivity, which starts LanServer and shows its URL and a QR code. The test then talks to the
 * server over a raw socket to fetch the admin assets and call the JSON API. AdminApi.handle is
 * also called directly to check sessions, login lockout, and how /api/config clamps or ignores
 * values. The last test reads the QR matrix back by hand. LanServer is static, so setUp and
 * tearDown stop it, and tests that log in call AdminApi.reset to clear shared session state.
 */
package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 手机扫码管理：PairActivity → LanServer → AdminApi，及管理页 API 的规则与二维码。 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAdminTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stopping the server first ensures no listener is left over from another test. PIN 1234
     * matches the digits that openPair types.
     */
    @Before public void setUp() {
        LanServer.stop();
        new SettingsStore(app).setPin("1234");
    }

    @After public void tearDown() { LanServer.stop(); }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Depth-first search for the first ImageView, used to reach the QR bitmap.
     */
    private static ImageView image(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView f = image(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /** 从设置页（先过家长密码门禁）点「手机扫码管理」打开的 PairActivity。 */
    private PairActivity openPair() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Sends KEYCODE_1 through KEYCODE_4 as down/up pairs, which is the PIN 1234 set in setUp.
        for (int code = KeyEvent.KEYCODE_1; code <= KeyEvent.KEYCODE_4; code++) {
            s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        find(s.getWindow().getDecorView(), "点开扫码 ›").performClick();
        // Under Robolectric the click only records an intent. The test checks that the intent
        // targets PairActivity and builds that activity itself from the same intent.
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(PairActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(PairActivity.class, i).setup().get();
    }

    /** [状态码, 响应体]：对 127.0.0.1 上本测试开启的服务发一次 HTTP 请求。 */
    private static String[] http(String method, String path, String token, String body) throws Exception {
        // Hand-built HTTP/1.1 request. Content-Length is always sent (0 without a body), and the
        // Authorization header only when a token is given. The response is read until the server
        // closes the connection, so a connection that stays open would block until the 10 s read
        // timeout.
        try (Socket s = new Socket("127.0.0.1", LanServer.port())) {
            s.setSoTimeout(10000);
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            String req = method + " " + path + " HTTP/1.1\r\nHost: tv\r\nContent-Length: " + b.length
                    + (token == null ? "" : "\r\nAuthorization: Bearer " + token) + "\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(req.getBytes(StandardCharsets.UTF_8));
            out.write(b);
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
            String r = all.toString("UTF-8");
            int end = r.indexOf("\r\n\r\n");
            // The status is taken from fixed offsets 9 to 12, which assumes a status line starting
            // with "HTTP/1.x ". The third element is the raw header block, used for the
            // Content-Type checks.
            return new String[] {r.substring(9, 12), r.substring(end + 4), r.substring(0, end)};
        }
    }

    private static String asset(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root, where src/main/assets is found.
        return new String(Files.readAllBytes(Paths.get("src/main/assets/admin/" + name)), StandardCharsets.UTF_8);
    }

    @Test public void pairPageServesAdminUntilClosed() throws Exception {
        assertFalse(LanServer.isRunning());                     // 默认不监听
        PairActivity a = openPair();
        View root = a.getWindow().getDecorView();
        assertTrue(LanServer.isRunning());
        assertNotNull(find(root, LanServer.url()));
        Bitmap qr = ((BitmapDrawable) image(root).getDrawable()).getBitmap();
        // The bitmap must use a whole number of pixels per module. For example, a 25-module code
        // gives n = 33, and a 330-pixel bitmap then gives px = 10. Pixel (px, px) lies in the
        // quiet zone, and (4px, 4px) is the first module of the code itself.
        int n = QrEncoder.encode(LanServer.url()).length + 8;   // 四周各 4 模块白色安静区
        assertEquals(0, qr.getWidth() % n);
        int px = qr.getWidth() / n;
        assertEquals(Color.WHITE, qr.getPixel(px, px));
        assertEquals(Color.BLACK, qr.getPixel(4 * px, 4 * px)); // 左上定位图形的角

        String[] page = http("GET", "/", null, null);
        assertEquals("200", page[0]);
        assertEquals(asset("index.html"), page[1]);
        assertTrue(page[1].contains("app.js") && page[1].contains("style.css"));
        String[] js = http("GET", "/app.js", null, null);
        assertEquals(asset("app.js"), js[1]);
        assertTrue(js[2].contains("application/javascript"));
        String[] css = http("GET", "/style.css", null, null);
        assertEquals(asset("style.css"), css[1]);
        assertTrue(css[2].contains("text/css"));

        // A wrong PIN gets 401 with a message. The token is then pulled from the login JSON with a
        // regex that only accepts lowercase hex.
        String[] bad = http("POST", "/api/login", null, "{\"pin\":\"9999\"}");
        assertEquals("401", bad[0]);
        assertTrue(bad[1].contains("密码不正确"));
        String[] ok = http("POST", "/api/login", null, "{\"pin\":\"1234\"}");
        assertEquals("200", ok[0]);
        String token = ok[1].replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
        String[] st = http("GET", "/api/status", token, null);
        assertEquals("200", st[0]);
        // Grade 1 is the stored value before any config write in this test.
        assertTrue(st[1].contains("\"grade\":1,") && st[1].contains("\"intervals\":["));
        assertEquals("200", http("POST", "/api/config", token, "{\"grade\":5,\"strictOneShot\":true}")[0]);
        SettingsStore s = new SettingsStore(app);
        assertEquals(5, s.grade());
        assertTrue(s.strictOneShot());
        // A successful config write also starts a service intent with the RELOAD action.
        assertEquals("com.lordevel.tvquiz.RELOAD", shadowOf(app).getNextStartedService().getAction());

        // The port is captured before closing, so the connection attempt below targets the port
        // that was actually in use.
        int port = LanServer.port();
        find(root, "关闭手机管理").performClick();
        assertNotNull(find(root, "手机管理已关闭"));
        assertFalse(LanServer.isRunning());
        // A refused connection proves the listening socket was closed, not merely that the running
        // flag was cleared.
        try {
            new Socket("127.0.0.1", port).close();
            fail("port still answers");
        } catch (java.net.ConnectException expected) { }
    }

    /**
     * Occupies PORT through PORT+9 so PairActivity cannot bind any of them; ports already used
     * elsewhere are skipped by the empty catch. The activity must then show the failure text and
     * disable the close button. The held sockets are released in finally so later tests can bind
     * them.
     */
    @Test public void noFreePortIsShown() throws Exception {
        List<ServerSocket> held = new ArrayList<>();
        try {
            for (int p = LanServer.PORT; p < LanServer.PORT + 10; p++) {
                try { held.add(new ServerSocket(p)); } catch (Exception taken) { }
            }
            PairActivity a = openPair();
            View root = a.getWindow().getDecorView();
            assertFalse(LanServer.isRunning());
            assertNotNull(find(root, "无法开启手机管理"));
            assertFalse(find(root, "关闭手机管理").isEnabled());
        } finally {
            for (ServerSocket h : held) h.close();
        }
    }

    /**
     * Calls the API handler directly, without sockets. auth is the full Authorization header
     * value.
     */
    private static AdminApi.Result call(String method, String path, String auth, String body) {
        return AdminApi.handle(RuntimeEnvironment.getApplication(), method, path, auth, body);
    }

    /**
     * Returns the full "Bearer <token>" header value, ready to pass to call.
     */
    private static String login() {
        AdminApi.Result r = call("POST", "/api/login", null, "{\"pin\":\"1234\"}");
        assertEquals(200, r.code);
        return "Bearer " + r.json.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
    }

    /**
     * Only one session exists at a time: a new login revokes the previous token, and reset clears
     * the current one. Four wrong PINs followed by a correct one succeed and clear the failure
     * count. Five wrong PINs in a row then make even the correct PIN answer 429, so lockout begins
     * after the fifth consecutive failure.
     */
    @Test public void tokenAndLockout() {
        AdminApi.reset();
        assertEquals(401, call("GET", "/api/status", null, null).code);
        String t1 = login();
        assertEquals(200, call("GET", "/api/status", t1, null).code);
        assertEquals(401, call("GET", "/api/status", "Bearer nope", null).code);
        String t2 = login();                                    // 新登录顶掉旧会话
        assertEquals(401, call("GET", "/api/status", t1, null).code);
        assertEquals(401, call("POST", "/api/config", t1, "{\"grade\":7}").code);
        // The config call with the revoked token must have left grade at 1.
        assertEquals(1, new SettingsStore(RuntimeEnvironment.getApplication()).grade());
        AdminApi.reset();                                       // 关闭服务即清会话
        assertEquals(401, call("GET", "/api/status", t2, null).code);

        for (int i = 0; i < 4; i++) assertEquals(401, call("POST", "/api/login", null, "{\"pin\":\"0000\"}").code);
        login();                                                // 成功登录清零失败计数
        for (int i = 0; i < 5; i++) {
            AdminApi.Result r = call("POST", "/api/login", null, "{\"pin\":\"0000\"}");
            assertEquals(401, r.code);
            assertTrue(r.json.contains("密码不正确"));
        }
        AdminApi.Result locked = call("POST", "/api/login", null, "{\"pin\":\"1234\"}");
        assertEquals(429, locked.code);
        assertTrue(locked.json.contains("尝试过多"));
        AdminApi.reset();
    }

    @Test public void configClampsAndIgnoresInvalid() {
        AdminApi.reset();
        String t = login();
        SettingsStore s = new SettingsStore(app);
        // Out-of-range numbers are clamped rather than rejected: grade 12 becomes 9, 99 questions
        // become 10, pass percent 0 becomes 1, streak 9 and weight 9 become 5, and interval 601
        // becomes 600. Strings that do not parse, a reversed date range and a non-date override
        // leave the stored values unchanged.
        call("POST", "/api/config", t, "{\"grade\":12,\"questionsPerRound\":99,\"passPercent\":0,"
                + "\"unlockStreak\":9,\"w2\":9,\"interval\":601,\"roundMode\":-3,"
                + "\"schoolWindows\":\"bad\",\"vacationRange\":\"2025-07-10~2025-07-01\",\"todayOverride\":\"x\"}");
        assertEquals(9, s.grade());
        assertEquals(10, s.questionsPerRound());
        assertEquals(1, s.passPercent());
        assertEquals(5, s.unlockStreak());
        assertEquals(5, s.weight(2));
        assertEquals(600, s.intervalSec());
        assertEquals(2, s.roundMode());                        // 负数不读作数字，原值不变
        assertEquals(SchedulePolicy.DEFAULT_SCHOOL_WINDOWS, s.schoolWindows());
        assertEquals("", s.vacationRange());
        assertEquals("", s.todayOverride());
        // Checks lower bounds and partial updates. Grade 0 is raised to 1, interval 900 is kept
        // (so 601 becoming 600 was not a plain upper limit), and keys missing from the body keep
        // their current values.
        call("POST", "/api/config", t, "{\"grade\":0,\"interval\":900,\"pauseOnQuiz\":false,"
                + "\"homeWindows\":\"09:00-12:00:1111100\",\"vacationRange\":\"2025-07-01~2025-08-31\"}");
        assertEquals(1, s.grade());
        assertEquals(900, s.intervalSec());
        assertFalse(s.pauseOnQuiz());
        assertEquals(10, s.questionsPerRound());               // 未给出的键保持原值
        assertEquals("09:00-12:00:1111100", s.homeWindows());
        assertEquals("2025-07-01~2025-08-31", s.vacationRange());
        AdminApi.reset();
    }

    // ---- 二维码：按标准读回矩阵（定位图形、格式信息、数据与 RS 校验） ----

    private static final int[] EXP = new int[256], LOG = new int[256];
    static {
        // Builds exponent and logarithm tables for GF(256) with the QR field polynomial 0x11d. v
        // doubles each step and is reduced once it exceeds 255, so EXP[i] is alpha^i for i from 0
        // to 254 and LOG inverts it. LOG[0] is never set, which is why the syndrome loop treats a
        // zero accumulator separately.
        for (int i = 0, v = 1; i < 255; i++) { EXP[i] = v; LOG[v] = i; v <<= 1; if (v > 255) v ^= 0x11d; }
    }

    /**
     * True for modules that carry no data: the three finder and format corners (9 modules deep, 8
     * on the far side), the timing row and column 6, and, above version 1, the 5x5 alignment
     * pattern centred at (size-7, size-7). Version 2 has exactly one alignment pattern, so one
     * centre is enough here.
     */
    private static boolean function(int r, int c, int size) {
        int a = size - 7;
        return (r < 9 && c < 9) || (r < 9 && c >= size - 8) || (r >= size - 8 && c < 9) || r == 6 || c == 6
                || (size > 21 && Math.abs(r - a) <= 2 && Math.abs(c - a) <= 2);
    }

    @Test public void qrMatrixDecodesToUrl() {
        String[] texts = {"http://127.0.0.1/", "http://127.0.0.1:18731/"};  // 版本 1、版本 2（有对齐图形）
        // For versions 1 and 2 at level L, the codes have 26 and 44 codewords in total, of which 7
        // and 10 are error-correction codewords.
        int[] sizes = {21, 25}, total = {26, 44}, ec = {7, 10};
        for (int t = 0; t < 2; t++) {
            int[][] m = QrEncoder.encode(texts[t]);
            int size = sizes[t];
            assertEquals(size, m.length);
            for (int[] o : new int[][] {{0, 0}, {0, size - 7}, {size - 7, 0}})
                for (int y = 0; y < 7; y++)
                    for (int x = 0; x < 7; x++) {
                        // Uses the Chebyshev distance from the finder centre: the ring at distance
                        // 2 is light, while the centre 3x3 block and the outer border are dark.
                        int d = Math.max(Math.abs(x - 3), Math.abs(y - 3));
                        assertEquals(d == 2 ? 0 : 1, m[o[0] + y][o[1] + x]);
                    }
            // The timing row between the finders alternates and is dark at even columns: m[6][8]
            // is 1 and m[6][9] is 0.
            for (int i = 8; i < size - 8; i++) assertEquals((i + 1) % 2, m[6][i]);
            int f1 = 0, f2 = 0;                                 // 两份格式信息，高位在前
            // f1 is built from row 8 and then column 8, skipping the timing modules at (8,6) and
            // (6,8). f2 reads the second copy, split between column 8 at the bottom and row 8 at
            // the right.
            for (int x = 0; x <= 5; x++) f1 = f1 << 1 | m[8][x];
            f1 = f1 << 1 | m[8][7]; f1 = f1 << 1 | m[8][8]; f1 = f1 << 1 | m[7][8];
            for (int y = 5; y >= 0; y--) f1 = f1 << 1 | m[y][8];
            for (int y = size - 1; y >= size - 7; y--) f2 = f2 << 1 | m[y][8];
            for (int x = size - 8; x < size; x++) f2 = f2 << 1 | m[8][x];
            assertEquals(0b111011111000100, f1);                // 纠错 L、掩码 0
            assertEquals(f1, f2);
            // This is the single dark module next to the bottom-left format copy.
            assertEquals(1, m[size - 8][8]);

            int[] cw = new int[total[t]];
            int bit = 0;
            boolean up = true;
            // Zigzag read over two-column strips from the right edge, alternating up and down.
            // Column 6 is replaced by 5 so the vertical timing column is never read. Each data
            // module is unmasked with mask 0 (flipped where r+c is even) and packed most
            // significant bit first. Reading stops after total*8 bits, so any remainder modules
            // are ignored.
            for (int col = size - 1; col >= 1; col -= 2, up = !up) {
                if (col == 6) col = 5;
                for (int i = 0; i < size; i++)
                    for (int k = 0; k < 2; k++) {
                        int r = up ? size - 1 - i : i, c = col - k;
                        if (function(r, c, size) || bit >= cw.length * 8) continue;
                        cw[bit >> 3] |= (m[r][c] ^ ((r + c) % 2 == 0 ? 1 : 0)) << (7 - (bit & 7));
                        bit++;
                    }
            }
            // Evaluates the codeword polynomial at alpha^i using Horner's rule. Zero syndromes for
            // every i from 0 to ec-1 mean that the data and check bytes together form a valid
            // Reed–Solomon codeword.
            for (int i = 0; i < ec[t]; i++) {                   // 各校验子为 0
                int syn = 0;
                for (int v : cw) syn = (syn == 0 ? 0 : EXP[(LOG[syn] + i) % 255]) ^ v;
                assertEquals(0, syn);
            }
            byte[] want = texts[t].getBytes(StandardCharsets.UTF_8);
            // Byte mode starts with 4 mode bits 0100 and an 8-bit length, so each text byte
            // straddles two codewords. For 17 bytes, cw[0] is 0x41 and cw[1] begins with the
            // length's low nibble. Byte i is the low nibble of cw[i+1] followed by the high nibble
            // of cw[i+2].
            assertEquals(0x40 | want.length >> 4, cw[0]);       // 字节模式 + 长度
            for (int i = 0; i < want.length; i++)
                assertEquals(want[i] & 0xff, (cw[i + 1] & 0x0f) << 4 | cw[i + 2] >> 4);
        }
    }
}
