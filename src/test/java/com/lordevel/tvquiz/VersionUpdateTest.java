/*
 * Robolectric tests drive the app's version-update flow against a local HTTP server that serves
 * files from stubs/update, lets a test swap the bytes for a path, and counts requests. UI tests
 * unlock the settings page with a PIN, click buttons found by text prefix, and poll the main
 * looper until a background result shows up as text. The static UpdateState is cleared before and
 * after each test so that one test's pending update or message cannot leak into the next. The last
 * test calls the manifest fetcher and the version comparison directly.
 */
package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** 版本更新：立即检查、下载校验安装、控制台自动检查；清单与安装包由本机 127.0.0.1:8766 提供（stubs/update）。 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    /**
     * Matches the address the server binds to in setUp, so direct fetch calls reach the stub
     * server.
     */
    private static final String BASE = "http://127.0.0.1:8766/";
    private static final long HOUR = 60L * 60 * 1000;
    private Application app;
    private HttpServer server;
    /**
     * Only the default handler increments this, so the auto-check test can assert exactly zero or
     * one manifest request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** 路径 → 替换内容；未列出的路径取 stubs/update 下的文件。 */
    private final Map<String, byte[]> override = new ConcurrentHashMap<>();

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UpdateState.pending = null;
        UpdateState.message = null;
        // The PIN must match the digits openSettings types, or the settings page never unlocks.
        new SettingsStore(app).setPin("1234");
        // The port is fixed, so each test's server must be stopped in tearDown before the next one
        // binds; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            // A request path such as /version.json is resolved under stubs/update, relative to the
            // working directory.
            File f = new File("stubs/update", path);
            // An override wins over a file on disk, and a path with neither gets a null body.
            byte[] body = override.containsKey(path) ? override.get(path)
                    : f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            // A length of -1 sends no body with the 404, while a 200 declares the exact body
            // length.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After public void tearDown() {
        // The server can already be stopped and set to null by
        // sameVersionIsLatestAndServerDownIsIgnored.
        if (server != null) server.stop(0);
        UpdateState.pending = null;
        UpdateState.message = null;
    }

    @Test public void checkFindsNewerAndGoodPackageReachesInstaller() {
        Activity a = openSettings();
        click(a, "立即检查版本");
        awaitText(a, "发现新版本 1.1");
        assertEquals("下载并安装新版本 v1.1", find(a, "下载并安装新版本").getText().toString());
        // Version code 2 comes from the stub version.json, one above the installed code 1.
        assertEquals(2, UpdateState.pending.versionCode);

        click(a, "下载并安装新版本");
        awaitText(a, "已下载 v1.1");
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        // A single installer session plus the saved update.apk shows that the downloaded bytes
        // passed the check and were handed to the installer.
        assertEquals(1, pi.getAllSessions().size());
        assertTrue(new File(app.getFilesDir(), "update.apk").isFile());
        // 提交后系统回报状态；要求用户确认时打开系统安装确认界面。
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.lordevel.tvquiz.UPDATE_INSTALL_STATUS".equals(i.getAction())));
        // This simulates the system's status broadcast asking for user action; the app is expected
        // to start the wrapped confirm intent.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(new Intent("com.lordevel.tvquiz.UPDATE_INSTALL_STATUS").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // Idling delivers the broadcast to the receiver so that the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(confirm.getAction(), started.getAction());
    }

    @Test public void badOrMissingPackageIsRefused() {
        Activity a = openSettings();
        click(a, "立即检查版本");
        awaitText(a, "发现新版本 1.1");
        // The apk bytes are replaced after the check, so the download no longer matches the
        // manifest's sha256.
        override.put("/tvquiz-1.1.apk", "tampered".getBytes(StandardCharsets.UTF_8));
        click(a, "下载并安装新版本");
        awaitText(a, "安装包校验失败");
        assertFalse(new File(app.getFilesDir(), "update.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        // 安装包不存在（404）同样以失败结束，之后还能再次下载。
        override.remove("/tvquiz-1.1.apk");
        // From here every path returns 404 and the requests counter no longer increments.
        server.removeContext("/");
        server.createContext("/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        click(a, "下载并安装新版本");
        awaitText(a, "下载或安装失败");
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void sameVersionIsLatestAndServerDownIsIgnored() {
        // 清单版本号与本机（AndroidManifest 的 versionCode 1）相同。
        override.put("/version.json", ("{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"x.apk\","
                + "\"sha256\":\"00\"}").getBytes(StandardCharsets.UTF_8));
        Activity a = openSettings();
        click(a, "立即检查版本");
        awaitText(a, "已是最新版本 1.0");
        assertNull(UpdateState.pending);
        assertEquals("下载并安装新版本（暂无更新）", find(a, "下载并安装新版本").getText().toString());

        // Setting the field to null stops tearDown from stopping the server a second time; the
        // next check then fails to connect.
        server.stop(0);
        server = null;
        click(a, "立即检查版本");
        awaitText(a, "版本检查未完成");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("版本检查未完成"));
    }

    @Test public void consoleAutoChecksOnlyAfter24Hours() {
        // Overlay permission is granted so that MainActivity can be set up in this test.
        ShadowSettings.setCanDrawOverlays(true);
        SettingsStore st = new SettingsStore(app);
        // The first launch is 23 hours after the last check, and the second has auto-check off
        // even though 48 hours have passed; neither may send a request.
        st.lastUpdateCheckMs(System.currentTimeMillis() - 23 * HOUR);
        Robolectric.buildActivity(MainActivity.class).setup();
        st.autoCheckUpdate(false);
        st.lastUpdateCheckMs(System.currentTimeMillis() - 48 * HOUR);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests.get());

        st.autoCheckUpdate(true);
        long before = System.currentTimeMillis();
        // Exactly 24 hours counts as due, so this launch must make one request and move the
        // last-check time forward.
        st.lastUpdateCheckMs(before - 24 * HOUR);
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> UpdateState.message != null);
        assertEquals(1, requests.get());
        assertTrue(st.lastUpdateCheckMs() >= before);
        assertEquals(2, UpdateState.pending.versionCode);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发现新版本 1.1"));
    }

    @Test public void manifestFailuresAndSkipRule() {
        override.put("/bad.json", "<html>".getBytes(StandardCharsets.UTF_8));
        override.put("/partial.json", "{\"versionCode\":3}".getBytes(StandardCharsets.UTF_8));
        // A 404, a non-JSON body, a manifest missing fields and a malformed URL each make fetch
        // return null instead of throwing.
        assertNull(UpdateChecker.fetch(BASE + "missing.json"));
        assertNull(UpdateChecker.fetch(BASE + "bad.json"));
        assertNull(UpdateChecker.fetch(BASE + "partial.json"));
        assertNull(UpdateChecker.fetch("not a url"));
        assertEquals(BASE + "tvquiz-1.1.apk", UpdateChecker.fetch(BASE + "version.json").url);
        // Traced results: (1,3,2) is an update, (1,2,2) is not because the second argument equals
        // the third, and (3,2,0) is not because the first exceeds the second.
        assertTrue(UpdateConfig.hasUpdate(1, 3, 2));
        assertFalse(UpdateConfig.hasUpdate(1, 2, 2));
        assertFalse(UpdateConfig.hasUpdate(3, 2, 0));
    }

    /** 从门禁输入 1234（四位自动提交）进入设置页。 */
    private Activity openSettings() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // KEYCODE_1 to KEYCODE_4 are consecutive, so this sends down and up for 1, 2, 3 and 4.
        for (int k = KeyEvent.KEYCODE_1; k <= KeyEvent.KEYCODE_4; k++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        // Runs the main-thread work queued by the fourth digit, which submits the PIN
        // automatically.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(a, "立即检查版本"));
        return a;
    }

    private static void click(Activity a, String prefix) {
        // performClick returns true only if a click listener ran, so this also checks that the
        // view is wired up.
        assertTrue(find(a, prefix).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView find(Activity a, String prefix) {
        TextView t = find(a.getWindow().getDecorView(), prefix);
        assertNotNull(prefix, t);
        return t;
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text starts with the
     * prefix, or null.
     */
    private static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void awaitText(Activity a, String prefix) {
        await(() -> find(a.getWindow().getDecorView(), prefix) != null);
    }

    /** 后台线程结果经主线程投递：有限次轮询并执行主线程任务。 */
    private static void await(BooleanSupplier done) {
        // The deadline is 10 seconds, measured with nanoTime so that clock changes cannot shift
        // it.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Idling on every pass runs the results that background threads have posted to the
            // main thread before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            // The short sleep lets background network threads make progress between polls.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
