package com.lordevel.tvquiz;

/**
 * 守护策略判定——纯逻辑，无 Android 依赖，便于单测。
 */
public final class GuardPolicy {

    private GuardPolicy() {}

    /**
     * 防自锁：未设家长码时，关开关免码；已设码则须校验家长码。
     */
    public static boolean requiresPinToStop(boolean hasPin) {
        // Without a PIN, stopping needs no code, so the user cannot lock themselves out.
        return hasPin;
    }

    /**
     * 关总开关是否允许：requiresPinToStop 为假（未设码）放行；为真须已校验家长码。
     */
    public static boolean allowStop(boolean hasPin, boolean pinOk) {
        return !requiresPinToStop(hasPin) || pinOk;
    }

    /** 起守护服务前的最终闸：无家长码不起守护。 */
    public static boolean canStartGuard(boolean hasPin) {
        // Paired with allowStop, this means a guard never runs without a PIN that can stop it.
        return hasPin;
    }
}
