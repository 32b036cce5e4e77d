/*
 * Downloads the package named by an UpdateConfig.Info on a worker thread into the app's files
 * directory, hashing it while writing. Only on a matching SHA-256 does it stream the file into a
 * PackageInstaller session and commit it. The commit result arrives as a broadcast on a private
 * action. One lazily registered receiver opens the system confirmation screen when user action is
 * required. Listener calls come from the worker thread, so UI work inside them needs posting to
 * the main thread.
 */
package com.lordevel.tvquiz;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

/**
 * 下载新版本安装包：后台下载到应用私有目录 → 校验 SHA-256 → 交给系统 PackageInstaller，
 * 由家长在系统安装界面确认。任何失败都以 onDone(false, 原因) 结束。
 */
public final class UpdateInstaller {

    private UpdateInstaller() {}

    private static final String ACTION_STATUS = "com.lordevel.tvquiz.UPDATE_INSTALL_STATUS";
    /**
     * Set under the class lock in registerReceiver and never cleared here, so at most one status
     * receiver is registered per process.
     */
    private static boolean receiverRegistered;

    /** 回调可能在后台线程触发。 */
    public interface Listener {
        void onProgress(String text);
        void onDone(boolean ok, String message);
    }

    public static void download(Activity activity, final UpdateConfig.Info info, final Listener listener) {
        final Context app = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                File apk = new File(app.getFilesDir(), "update.apk");
                HttpURLConnection conn = null;
                try {
                    conn = UpdateChecker.open(info.url);
                    // getContentLength returns −1 when the length is unknown, which selects the
                    // kilobyte branch of the progress report below.
                    long total = conn.getContentLength();
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int shown = -1, n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            md.update(buf, 0, n);
                            done += n;
                            // 长度已知按百分比报告，未知时每 256 KB 报告一次。
                            int step = total > 0 ? (int) (done * 100 / total) : (int) (done >> 18);
                            // A callback fires only when step changes. With total 1,000,000, step
                            // rises every 10,000 bytes, about 100 reports. Without a length, done
                            // >> 18 changes every 262,144 bytes.
                            if (step != shown) {
                                shown = step;
                                listener.onProgress(total > 0 ? "正在下载新版本… " + step + "%"
                                        : "正在下载新版本… " + (done >> 10) + " KB");
                            }
                        }
                    }
                    String sha = Hashes.hex(md.digest());
                    // The comparison ignores letter case, so the manifest hash may be upper- or
                    // lower-case hex; a mismatch deletes the file before any install step.
                    if (!sha.equalsIgnoreCase(info.sha256)) {
                        apk.delete();
                        listener.onDone(false, "安装包校验失败（SHA-256 不一致），已丢弃");
                        return;
                    }
                    listener.onProgress("校验通过，正在打开系统安装界面…");
                    // onDone(true) only means the session was committed; the package is installed
                    // after the user confirms on the system screen.
                    install(app, apk);
                    listener.onDone(true, "已下载 v" + info.versionName + "，请在系统安装界面确认安装");
                } catch (Exception e) {
                    listener.onDone(false, "下载或安装失败：" + e.getClass().getSimpleName() + ": " + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }, "pohw-update-download").start();
    }

    /** 写入 PackageInstaller 会话并提交；系统要求确认时由接收器打开确认界面。 */
    private static void install(Context app, File apk) throws IOException {
        // The receiver is registered before commit so it exists when the status broadcast arrives.
        registerReceiver(app);
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        int id = pi.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = pi.openSession(id)) {
            // The session entry is declared with the file's exact length, and fsync flushes the
            // written bytes before the stream closes.
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                session.fsync(out);
            }
            Intent status = new Intent(ACTION_STATUS).setPackage(app.getPackageName());
            // 系统要往结果里填状态，S 起须显式声明可变。
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent instead of FLAG_UPDATE_CURRENT overwriting another session's extras.
            session.commit(PendingIntent.getBroadcast(app, id, status, flags).getIntentSender());
        }
    }

    private static synchronized void registerReceiver(Context app) {
        if (receiverRegistered) return;
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // 只处理“需要用户确认”：打开系统安装确认界面，其余结果由系统自行提示。
                if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
                        != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
                // EXTRA_INTENT holds the system confirmation activity; NEW_TASK is needed because
                // the receiver runs with the application context, not an Activity.
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_STATUS);
        // From API 33, dynamic receivers must declare whether they are exported; NOT_EXPORTED
        // limits delivery to this app, matching the package-scoped status intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(r, filter);
        receiverRegistered = true;
    }
}
