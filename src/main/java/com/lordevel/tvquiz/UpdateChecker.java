/*
 * Fetches a JSON version manifest over HTTP and turns it into an UpdateConfig.Info. It also runs a
 * throttled automatic check that publishes its result through UpdateState. autoCheck gates on the
 * settings switch and a 24-hour interval, stores the check time, then fetches on a worker thread.
 * It posts the outcome to the main looper, which writes UpdateState and shows a toast only for a
 * newer, unskipped build. UpdateInstaller also uses open for the package download.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 读取版本清单。任何失败（无网络、非 200、坏 JSON）都返回 null，从不抛出。
 * 清单字段：versionCode、versionName、notes、url（可相对清单地址）、sha256。
 */
public final class UpdateChecker {

    private UpdateChecker() {}

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** 拉取并解析版本清单；失败返回 null。须在后台线程调用。 */
    public static UpdateConfig.Info fetch(String channel) {
        HttpURLConnection conn = null;
        try {
            conn = open(channel);
            // The whole body is buffered in memory before parsing; the read loop stops when read
            // returns −1 at end of stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // A missing versionCode, versionName, url or sha256 makes getInt or getString throw,
            // and the catch turns that into null; only notes falls back to an empty string.
            JSONObject o = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            // 安装包地址按清单地址解析，相对路径与绝对地址都可用。
            return new UpdateConfig.Info(o.getInt("versionCode"), o.getString("versionName"),
                    o.optString("notes", ""), new URL(new URL(channel), o.getString("url")).toString(),
                    o.getString("sha256"));
        } catch (Exception e) {
            return null;
        } finally {
            // If open threw, conn is still null here, since open already disconnected a non-200
            // response itself.
            if (conn != null) conn.disconnect();
        }
    }

    /** 打开 GET 连接（连接 8 秒 / 读取 15 秒超时）；非 200 抛 IOException。 */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        // getResponseCode sends the request, so connection or timeout failures are thrown from
        // this line.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }

    /**
     * 控制台打开时调用：已开启「自动检查版本」且距上次检查满 24 小时，才在后台检查一次；
     * 发现新版本只提示，下载安装仍需家长在设置里点击。
     */
    public static void autoCheck(Context context) {
        final Context app = context.getApplicationContext();
        final SettingsStore st = new SettingsStore(app);
        long now = System.currentTimeMillis();
        // Example: if the last check was 23 hours ago, now minus it is below DAY_MS (86,400,000
        // ms), so the method returns without doing anything.
        if (!st.autoCheckUpdate() || now - st.lastUpdateCheckMs() < DAY_MS) return;
        final int localCode;
        try {
            // Without the local build number no comparison is possible, so the check is abandoned
            // before the stored check time is touched.
            localCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return;
        }
        // 与设置页相同：开始前记下检查时间，失败也算检查过。
        st.lastUpdateCheckMs(now);
        final String channel = app.getString(R.string.update_channel);
        new Thread(new Runnable() {
            @Override public void run() {
                final UpdateConfig.Info info = fetch(channel);
                // Results are posted to the main looper because UpdateState is read and written
                // only on the main thread, and Toast needs a looper thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        UpdateState.checkedAt = System.currentTimeMillis();
                        if (info == null) {
                            UpdateState.message = "版本检查未完成，已忽略（离线功能不受影响）";
                            return;
                        }
                        boolean hasUpdate = UpdateConfig.hasUpdate(localCode, info.versionCode,
                                st.skipUpdateCode());
                        UpdateState.pending = hasUpdate ? info : null;
                        UpdateState.message = hasUpdate
                                ? "发现新版本 " + info.versionName + "（build " + info.versionCode + "）"
                                : "已是最新版本 " + info.versionName;
                        if (hasUpdate) {
                            Toast.makeText(app, UpdateState.message + "，可在设置中下载安装",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }, "pohw-update-auto").start();
    }
}
