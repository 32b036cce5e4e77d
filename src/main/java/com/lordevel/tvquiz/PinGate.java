/*
 * State machine behind a 4-digit PIN pad. key receives each button label and collects digits; on
 * submit, the step moves among VERIFY, NEW, CONFIRM and CHANGE_OLD, checking or storing the PIN
 * through SettingsStore. The screen reads title, mask and messageText after each key. It also
 * polls consumeToast and consumeEnterSettings, each of which hands back a pending result once and
 * then resets it.
 */
package com.lordevel.tvquiz;

/**
 * 家长密码门禁的状态机（SettingsActivity 的屏幕键盘与遥控数字键共用）。
 *   首次使用：输入新密码 → 再输一次确认 → 进入设置；
 *   之后：输对进入设置，输错提示并清空；
 *   修改密码：旧密码 → 新密码 → 确认新密码。
 * 密码固定 4 位数字，输满 4 位自动提交，也可点「确定」。
 */
public final class PinGate {

    public static final int LEN = 4;

    private static final int VERIFY = 0, NEW = 1, CONFIRM = 2, CHANGE_OLD = 3;

    private final SettingsStore st;
    private int step;
    /** 当前步骤是否属于修改密码流程。 */
    private boolean changing = false;
    private String input = "";
    private String first = "";
    private String message = "";
    private String toast = "";
    private boolean enter = false;

    public PinGate(SettingsStore st) {
        this.st = st;
        // With no stored PIN, the gate starts by setting one.
        step = st.hasPin() ? VERIFY : NEW;
    }

    public void key(String label) {
        if ("退格".equals(label)) {
            if (!input.isEmpty()) input = input.substring(0, input.length() - 1);
        } else if ("清空".equals(label)) {
            input = "";
        } else if ("确定".equals(label)) {
            submit();
        } else if (label.length() == 1 && Character.isDigit(label.charAt(0)) && input.length() < LEN) {
            input += label;
            if (input.length() == LEN) submit();
        }
    }

    private void submit() {
        // An early 确定 keeps the partial input and only shows the hint.
        if (input.length() < LEN) {
            message = "请输入 " + LEN + " 位数字密码";
            return;
        }
        String pin = input;
        // Input is cleared before judging, so after any full-length entry, right or wrong, the pad
        // is empty for the next try.
        input = "";
        switch (step) {
            case VERIFY:
            case CHANGE_OLD:
                if (!st.checkPin(pin)) {
                    message = "密码不正确，请重新输入";
                    return;
                }
                if (step == VERIFY) {
                    message = "";
                    enter = true;
                } else {
                    step = NEW;
                    message = "旧密码正确，请输入新密码";
                }
                return;
            case NEW:
                first = pin;
                step = CONFIRM;
                message = "请再输入一次以确认";
                return;
            // The default case is CONFIRM. A mismatch goes back to NEW and drops the first entry,
            // so both entries must be typed again.
            default:
                if (!pin.equals(first)) {
                    step = NEW;
                    first = "";
                    message = "两次输入不一致，请重新设置";
                    return;
                }
                // The PIN is saved only after two matching entries; the gate then returns to
                // VERIFY and signals entry into settings.
                st.setPin(pin);
                toast = changing ? "家长密码已修改" : "家长密码已设置";
                message = "";
                changing = false;
                step = VERIFY;
                enter = true;
        }
    }

    public String title() {
        switch (step) {
            case VERIFY: return "请输入家长密码";
            case CHANGE_OLD: return "修改密码：请输入旧密码";
            // changing picks the wording, so NEW and CONFIRM read differently during first-time
            // setup and during a change.
            case NEW: return changing ? "修改密码：请输入新密码" : "首次使用：请设置 4 位家长密码";
            default: return changing ? "修改密码：再次输入新密码" : "请再次输入密码确认";
        }
    }

    /** 已输位数显示为 ●，未输显示为 _。 */
    public String mask() {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < LEN; k++) {
            if (k > 0) sb.append(' ');
            sb.append(k < input.length() ? '●' : '_');
        }
        return sb.toString();
    }

    public String messageText() { return message; }

    /** 取出待弹的提示（无则 ""），取后清空。 */
    public String consumeToast() {
        String t = toast;
        toast = "";
        return t;
    }

    /** 是否应进入设置页；取后复位。 */
    public boolean consumeEnterSettings() {
        boolean e = enter;
        enter = false;
        return e;
    }

    /** 开始修改密码：先验证旧密码。 */
    public void startChange() {
        changing = true;
        step = CHANGE_OLD;
        input = "";
        first = "";
        message = "";
    }

    /** 回到门禁初始状态。 */
    public void backToGate() {
        changing = false;
        step = st.hasPin() ? VERIFY : NEW;
        input = "";
        first = "";
        message = "";
    }
}
