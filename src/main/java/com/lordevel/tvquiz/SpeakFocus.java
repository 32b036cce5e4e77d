/*
 * Pure focus rules for the speak button: entering needs up (2) pressed on option 2 while
 * unfocused, and leaving needs down (3) while focused.
 */
package com.lordevel.tvquiz;

/**
 * 朗读按钮焦点纯逻辑。朗读按钮在右列选项上方：
 * 右列顶部选项（2）按上键进入，朗读按钮上按下键离开。方向：0 左 1 右 2 上 3 下。
 */
public final class SpeakFocus {
    private SpeakFocus() {}

    /** 未获焦、选中右列顶部选项且按上键时进入朗读按钮。 */
    public static boolean shouldEnter(boolean speakFocused, int direction, int selected) {
        return !speakFocused && direction == 2 && selected == 2;
    }

    /** 已获焦时按下键离开朗读按钮，回到原选项。 */
    public static boolean shouldLeave(boolean speakFocused, int direction) {
        return speakFocused && direction == 3;
    }
}
