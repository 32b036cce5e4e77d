package com.lordevel.tvquiz;

import android.view.KeyEvent;

/**
 * 答题弹窗按键纯逻辑：按键语义 → 动作；2x2 选项格内移动。
 * 动作：0 交回系统，1 吞掉不处理，2 确定，3 数字作答，4 方向移动，5 读当前选项，6 读题。
 */
public final class KeyRouter {
    private KeyRouter() {}

    /** 按键处理结果：action 动作编号，value 选项序号或方向。 */
    public static final class Decision {
        public final int action;
        public final int value;

        Decision(int action, int value) {
            this.action = action;
            this.value = value;
        }
    }

    /**
     * semantic 取 OverlayQuizView.semanticOf 的编号，value 为其带出的方向/选项序号。
     * 音量键与其他按键交回系统；返回键、其他媒体键吞掉；其余只在首次按下时生效，抬起与长按重复一律吞掉。
     */
    public static Decision decide(int action, int repeatCount, int semantic, int value) {
        if (semantic == 3 || semantic == 0) return new Decision(0, 0);
        // A held key repeats ACTION_DOWN with a rising repeat count; only the first press acts, so
        // a held key cannot answer twice.
        if (action != KeyEvent.ACTION_DOWN || repeatCount > 0) return new Decision(1, 0);
        switch (semantic) {
            case 4: return new Decision(2, 0);      // 确定
            case 5: return new Decision(3, value);  // 数字键 1-4
            case 6: return new Decision(4, value);  // 方向键
            case 7: return new Decision(5, 0);      // 播放键读选项
            case 8: return new Decision(6, 0);      // 设置键读题
        }
        // 返回键（1）与其他媒体键（2）：吞掉，不做任何事。
        return new Decision(1, 0);
    }

    /**
     * 在 2x2 选项格内按方向（0 左 1 右 2 上 3 下）移动：左列 0/1，右列 2/3。
     * 相邻选项已禁用时跳过它，落到该方向同侧的另一个选项；该侧没有可用选项时原地不动。
     */
    public static int move(int selected, int direction, boolean[] disabled) {
        int c = selected / 2, r = selected % 2;
        boolean across = direction < 2;                 // 左右换列，上下换行
        int to = direction == 0 || direction == 2 ? 0 : 1;
        if ((across ? c : r) == to) return selected;   // 已在边上
        int next = across ? to * 2 + r : c * 2 + to;
        int other = across ? to * 2 + 1 - r : (1 - c) * 2 + to;
        return !disabled[next] ? next : !disabled[other] ? other : selected;
    }
}
