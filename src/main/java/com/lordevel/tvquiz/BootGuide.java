/*
 * Returns fixed guidance text telling the user where a TV brand keeps its auto-start or
 * boot-launch switch, plus a note for devices that only show the app info page. Nothing here opens
 * any settings screen.
 */
package com.lordevel.tvquiz;

import java.util.Locale;

/** 品牌开机/后台自启设置路径引导：厂商栈各不相同，只给路径不做静默跳转。 */
public final class BootGuide {

    private BootGuide() {}

    /**
     * Checks run in order and the first substring match wins. A null or unmatched manufacturer gets the
     * generic path.
     */
    public static String pathFor(String manufacturer) {
        // Lower-casing with Locale.US keeps matching independent of the device locale; e.g.
        // "Hisense" becomes "hisense" and hits the first branch.
        String mfr = (manufacturer == null ? "" : manufacturer).toLowerCase(Locale.US);
        if (mfr.contains("hisense") || mfr.contains("vidaa")) {
            return "海信 / Vidda：小聚助手 → 启动管理，允许「答题守护」；部分固件在 设置 → 应用 → 自启动。";
        } else if (mfr.contains("xiaomi") || mfr.contains("redmi") || mfr.contains("mitv")) {
            return "小米 / Redmi：电视管家 → 自启动管理（或白名单管理），允许「答题守护」。";
        } else if (mfr.contains("tcl") || mfr.contains("ffalcon") || mfr.contains("thunder")) {
            return "TCL / 雷鸟：安全卫士（Safety Guard）→ 权限护盾 → 自启动。";
        } else if (mfr.contains("skyworth") || mfr.contains("coocaa")) {
            return "创维 / 酷开：我的应用 → 管理 → 启动管理（或酷开应用圈 → 自启管理）。";
        } else if (mfr.contains("huawei") || mfr.contains("honor")) {
            return "华为 / 荣耀：设置 → 应用 → 启动管理，允许自启动与关联启动。";
        } else {
            return "其他品牌：设置 → 应用 → 找到「答题守护」→ 自启动 / 开机启动。";
        }
    }

    /** 备用提示：系统打开的是应用详情页时的说明文字。 */
    public static String fallbackHint() {
        // Covers devices without a separate auto-start switch; the text tells the user to open the
        // app once after a cold boot.
        return "若打开的是「应用信息」页，说明这台电视没有单独的自启动开关（属正常）；"
                + "断电冷启动后手动打开一次 APP 即可恢复守护，待机唤醒不受影响。";
    }
}
