/*
 * Process-wide holder of the last update check, written by autoCheck's main-thread callback.
 */
package com.lordevel.tvquiz;

/**
 * 最近一次版本检查的结果，进程内共享；只在主线程读写。
 */
public final class UpdateState {

    private UpdateState() {}

    /** 待安装的新版本；没有则为 null */
    public static UpdateConfig.Info pending;
    /** 最近一次检查的提示文字 */
    public static String message;
    /** 最近一次检查完成的时间（毫秒） */
    public static long checkedAt;
}
