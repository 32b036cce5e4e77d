package com.lordevel.tvquiz;

/** 开机/复活广播的判定——纯逻辑，无 Context 依赖，便于单测。 */
public final class BootPolicy {

    /**
     * Action strings are compared as constant.equals(action), so a null action from an intent
     * without one never matches any of them.
     */
    public static final String BOOT = "android.intent.action.BOOT_COMPLETED";
    public static final String QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON";
    /** HTC 快速开机广播 */
    public static final String HTC_QUICKBOOT = "com.htc.intent.action.QUICKBOOT_POWERON";
    /** 直接启动阶段（用户解锁前）的开机广播 */
    public static final String LOCKED_BOOT = "android.intent.action.LOCKED_BOOT_COMPLETED";
    /** TCL 开机广播 */
    public static final String TCL_BOOT = "com.tcl.android.intent.action.BOOT_COMPLETED";
    /** 海信开机广播 */
    public static final String HISENSE_BOOT = "com.hisense.intent.action.BOOT_COMPLETED";
    /** 网络变化：触发重新判定是否拉起守护 */
    public static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /** 用户解锁/回到前台 */
    public static final String USER_PRESENT = "android.intent.action.USER_PRESENT";
    /** 亮屏 */
    public static final String SCREEN_ON = "android.intent.action.SCREEN_ON";
    /** 本应用覆盖安装后 */
    public static final String MY_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";
    /** 本应用自定义的复活广播 */
    public static final String REVIVE = "com.lordevel.tvquiz.REVIVE";

    private BootPolicy() {}

    /** 是否是开机广播（启动守护服务的触发）。 */
    public static boolean isBootAction(String action) {
        // Any one of the six boot broadcasts counts. None of them is also a revive action.
        return BOOT.equals(action) || QUICKBOOT.equals(action)
                || HTC_QUICKBOOT.equals(action) || LOCKED_BOOT.equals(action)
                || TCL_BOOT.equals(action)
                || HISENSE_BOOT.equals(action);
    }

    /** 是否是会触发重新判定、拉起守护的复活广播。 */
    public static boolean isReviveAction(String action) {
        return USER_PRESENT.equals(action) || SCREEN_ON.equals(action)
                || MY_PACKAGE_REPLACED.equals(action)
                || CONNECTIVITY_CHANGE.equals(action) || REVIVE.equals(action);
    }

    /** 复活广播是否该拉起守护：广播命中 + 守护开关 + 自启开关。 */
    public static boolean shouldRevive(boolean guardEnabled, boolean bootAutostart, String action) {
        // Unlike shouldStartGuard, autoGuardOnBoot plays no part here, so only a guard that is
        // already enabled is revived.
        return isReviveAction(action) && guardEnabled && bootAutostart;
    }

    /**
     * 开机后是否该起守护服务。
     * 总开关 bootAutostart 须开；须有可用的 overlay 通道；
     * 且子开关 autoGuardOnBoot 开着或守护已启用（guardEnabled）。
     */
    public static boolean shouldStartGuard(boolean bootAutostart, boolean autoGuardOnBoot,
                                           boolean guardEnabled, boolean hasChannel, String action) {
        // Gates run in order: a non-boot broadcast, the master switch off, or no overlay channel
        // each returns false before the guard flags are read.
        if (!isBootAction(action)) return false;
        if (!bootAutostart) return false;          // 总开关关=不自启
        if (!hasChannel) return false;             // 无可用 overlay 通道，启动也画不出
        // Once the gates pass, either flag alone is enough.
        return guardEnabled || autoGuardOnBoot;
    }
}
