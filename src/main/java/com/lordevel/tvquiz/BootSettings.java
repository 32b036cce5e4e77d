package com.lordevel.tvquiz;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

/**
 * 引导用户到厂商"开机自启"开关。
 */
public final class BootSettings {

    private BootSettings() {}

    // 候选（包名, 类名）按顺序尝试：小米/OPPO/华为/vivo/海信/TCL。
    private static final String[][] CANDIDATES = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.hisense.tvsettings", "com.hisense.tvsettings.SettingsActivity"},
            {"com.tcl.settings", "com.tcl.settings.AutoStartActivity"},
    };

    /** 弹说明框，确认后打开自启设置。 */
    public static void showGuide(final Context ctx) {
        // The body adds the manufacturer-specific path from BootGuide to the generic fallback
        // hint.
        String body = "Android 没有统一的自启动开关，需按电视品牌在系统设置里允许本应用。\n\n"
                + BootGuide.pathFor(Build.MANUFACTURER) + "\n"
                + BootGuide.fallbackHint()
                + "\n\n厂商菜单名随固件变化；若找不到对应入口，断电冷启动后手动打开一次 APP 即可。";
        new AlertDialog.Builder(ctx)
                .setTitle("开机自启设置")
                .setMessage(body)
                .setPositiveButton("去系统设置", new DialogInterface.OnClickListener() {
                    // The result of open() is ignored here. Failures reach the user only through
                    // its toasts.
                    public void onClick(DialogInterface d, int w) { open(ctx); }
                })
                .setNegativeButton("知道了", null)
                .show();
    }

    /** 尝试直达厂商开机自启页，全不行则进应用详情页。返回是否打开了某个设置页。 */
    public static boolean open(Context ctx) {
        // Candidates are tried in array order and the first one that starts wins. A component that
        // is missing or refuses to start throws, which moves on to the next entry.
        for (String[] c : CANDIDATES) {
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName(c[0], c[1]));
                // NEW_TASK is required because ctx may not be an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return true;
            } catch (Exception ignore) {
                // 换下一个
            }
        }
        // 兜底：应用详情页
        try {
            // The toast is shown before the details page opens. If that start then fails, the
            // catch shows a second toast.
            Toast.makeText(ctx, BootGuide.fallbackHint() + "\n" + BootGuide.pathFor(Build.MANUFACTURER), Toast.LENGTH_LONG).show();
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            // Reports true even though only the generic app details page was opened.
            return true;
        } catch (Exception e) {
            Toast.makeText(ctx, "未找到厂商自启动入口："
                    + "海信 / TCL 请在「设置 → 应用 → 自启动」允许本应用，"
                    + "并在「悬浮窗 / 显示在其他应用上层」中确认授权", Toast.LENGTH_LONG).show();
            // False only when not even the app details page could be started.
            return false;
        }
    }
}
