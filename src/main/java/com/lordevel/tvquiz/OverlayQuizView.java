/*
 * Builds a full-screen TV quiz overlay: a card holding a topic row with a speaker button, the
 * question text, a 2x2 option grid, result and explanation lines, a continue button and a footer
 * hint. Key events reach the view through Root.dispatchKeyEvent, semanticOf turns each key code
 * into a semantic number, and KeyRouter.decide turns that into an action which onKey carries out
 * against the QuizFlow selection state. Callers drive the display through bind, wrong, hint,
 * progress, cooldown, correct and correctAuto, and each of them ends in paint, so colors and
 * enabled states always follow flow. User intent goes back out through Listener callbacks, and
 * font sizes are fitted on the first pre-draw and again after focusFirst.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 全屏答题弹窗的界面层。布局 + 按键路由 + 显示/回调接口。
 * 按键业务由 {@link KeyRouter} 决定，选择状态由 {@link QuizFlow} 维护。
 */
public final class OverlayQuizView {

    /**
     * onSpeakRequest and onSpeakAll receive flow.selected() as it stands at the moment of the
     * request, while onAnswer is reached only through submit, so it only ever gets an index from 0
     * to 3 that is neither answered nor disabled.
     */
    public interface Listener {
        void onWindowFocus(boolean focus);
        void onSpeakRequest(int currentOption);
        /** 朗读整题 + 选项。 */
        void onSpeakAll(int currentOption);
        void onAnswer(int option);
        void onContinue();
    }

    private final Context context;
    private final Listener listener;
    /**
     * Root holds a back-reference to this object, set in the constructor, so that key events and
     * window focus changes land in onKey and onWindowFocus.
     */
    private final Root root;
    private final TextView topic;
    private final ImageView speakBtn;
    private final SpeakerDrawable speakIcon;
    private final TextView text;
    private final TextView result;
    private final TextView explain;
    private final Button cont;
    private final TextView footer;
    /**
     * Indices 0 and 1 go into the left column and 2 and 3 into the right, so the order is
     * top-left, bottom-left, top-right, bottom-right.
     */
    private final Button[] opts = new Button[4];

    /**
     * This is the only holder of the selected, answered and disabled state, and paint, submit and
     * onKey all read from it.
     */
    private final QuizFlow flow = new QuizFlow();

    /** 朗读按钮是否获得焦点（方向键可操作）。 */
    private boolean speakFocused = false;

    /** 朗读不可用提示的版本号，防止旧定时器清空新提示。 */
    private int speakNoticeSeq = 0;

    /**
     * Builds the whole view tree up front and assigns every final field, so bind can be called as
     * soon as construction returns.
     */
    public OverlayQuizView(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;

        root = new Root(context);
        root.owner = this;
        root.setBackgroundColor(0xF30B1018);
        // The root is the only focusable view because every button below opts out of focus, so all
        // key events arrive at Root.dispatchKeyEvent.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        LinearLayout card = Ui.vbox(context);
        card.setBackground(Ui.round(Ui.CARD, 18, context));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cardLp.setMargins(Ui.dp(context, 88), Ui.dp(context, 22),
                Ui.dp(context, 88), Ui.dp(context, 22));
        card.setLayoutParams(cardLp);
        card.setPadding(Ui.dp(context, 26), Ui.dp(context, 12),
                Ui.dp(context, 26), Ui.dp(context, 8));

        LinearLayout topicRow = Ui.hbox(context);
        topicRow.setGravity(Gravity.CENTER_VERTICAL);
        topic = Ui.tv(context, "", 16, Ui.BLUE);
        topic.setLineSpacing(0, 1.15f);
        topic.setPadding(0, Ui.dp(context, 2), 0, Ui.dp(context, 6));
        // Zero width with weight 1 lets the topic take whatever width is left after the speaker's
        // fixed 56dp width and 8dp margin.
        topicRow.addView(topic, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        speakBtn = new ImageView(context);
        speakIcon = new SpeakerDrawable(Ui.dp(context, 26), Ui.BLUE);
        speakBtn.setImageDrawable(speakIcon);
        speakBtn.setScaleType(ImageView.ScaleType.CENTER);
        speakBtn.setContentDescription("朗读");
        // 默认朗读按钮是“透明底+蓝色喇叭”。
        speakBtn.setBackground(null);
        // 朗读按钮不取 Android 焦点，其高亮由 speakFocused 控制；点击仍可朗读。
        speakBtn.setFocusable(false);
        speakBtn.setFocusableInTouchMode(false);
        // Touch goes through requestSpeakAll as well, so clicking the speaker behaves the same as
        // pressing confirm while it is focused.
        speakBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                requestSpeakAll();
            }
        });
        LinearLayout.LayoutParams speakLp = new LinearLayout.LayoutParams(
                Ui.dp(context, 56), Ui.dp(context, 44));
        speakLp.setMargins(Ui.dp(context, 8), 0, 0, 0);
        topicRow.addView(speakBtn, speakLp);
        card.addView(topicRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        text = Ui.tv(context, "", 30, Ui.TEXT);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        text.setPadding(Ui.dp(context, 20), 0, Ui.dp(context, 20), 0);
        text.setIncludeFontPadding(false);
        text.setLineSpacing(0, 1.05f);
        // 题干最多 5 行。
        text.setMaxLines(5);
        text.setEllipsize(null);
        card.addView(text, Ui.fill(1));

        LinearLayout grid = Ui.hbox(context);
        grid.setBaselineAligned(false);
        LinearLayout left = Ui.vbox(context);
        LinearLayout right = Ui.vbox(context);
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            Button b = Ui.button(context, "", Ui.BLUE_LIGHT, Ui.TEXT, 24);
            // 选项文字可换行，最多 4 行。
            b.setSingleLine(false);
            b.setMaxLines(4);
            b.setEllipsize(null);
            b.setIncludeFontPadding(false);
            b.setLineSpacing(0, 1.0f);
            // 选项永不获取 Android 焦点。
            b.setFocusable(false);
            b.setFocusableInTouchMode(false);
            // Clicks go through submit, so the answered and disabled checks apply to touch input
            // too.
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { submit(idx); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            lp.setMargins(Ui.dp(context, 8), Ui.dp(context, 8),
                    Ui.dp(context, 8), Ui.dp(context, 8));
            (i < 2 ? left : right).addView(b, lp);
            opts[i] = b;
        }
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        grid.addView(left, half);
        grid.addView(right, half);
        // The grid is fixed at 200dp, and each column splits that between two zero-height,
        // weight-1 buttons with 8dp top and bottom margins, so each button gets 100 - 16 = 84dp.
        card.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(context, 200)));

        // 结果行只显示一行。
        result = Ui.tv(context, "", 21, Ui.GREEN);
        result.setIncludeFontPadding(false);
        result.setMaxLines(1);
        result.setEllipsize(null);
        card.addView(result, Ui.fixed(context, 34));

        // 说明行最小高度 34dp。
        explain = Ui.tv(context, "", 15, 0xFF5F6B7F);
        explain.setMinHeight(Ui.dp(context, 34));
        card.addView(explain, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 「继续观看」按钮：默认隐藏，答对时才显示。
        cont = Ui.button(context, "继续观看", Ui.GREEN, Color.WHITE, 20);
        // 不取焦点：继续由按键（见 onKey）或触屏点击触发。
        cont.setFocusable(false);
        cont.setFocusableInTouchMode(false);
        // INVISIBLE keeps the button's 50dp slot in the layout, so showing it later does not shift
        // the rows above.
        cont.setVisibility(View.INVISIBLE);
        cont.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestContinue(); }
        });
        LinearLayout.LayoutParams contLp = new LinearLayout.LayoutParams(
                Ui.dp(context, 240), Ui.dp(context, 50));
        contLp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(cont, contLp);

        footer = Ui.tv(context,
                "方向键选择 · 确定/数字键 1-4 作答 · 答错 2 次自动换题 · 返回键无效 · 答对才能继续",
                14, Ui.MUTED);
        card.addView(footer, Ui.fixed(context, 26));
        root.addView(card, cardLp);

        // The listener removes itself so that fitAll runs only on the first draw, once real sizes
        // are known. The isAlive check is needed because removing from a dead observer throws
        // IllegalStateException, and returning true lets that frame draw.
        root.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        if (root.getViewTreeObserver().isAlive()) {
                            root.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        fitAll();
                        return true;
                    }
                });
        // Gives the options their first colors from the initial flow state.
        paint();
    }

    /** 自适应刷新全部字号：题干/选项/结果拟合到固定容器内。 */
    private void fitAll() {
        // The question is fitted using the size QuizTextSizer gives for its current text, together
        // with the 5-line limit and 1.05 spacing set in the constructor.
        AutoFitText.fit(text, QuizTextSizer.sp(String.valueOf(text.getText())), 5, 1.05f);

        // 选项：四个里取最小字号，统一应用。
        int smallest = Integer.MAX_VALUE;
        // Each option is fitted on its own, and then the smallest positive result is applied to
        // all four. For example, fits of 24, 20, 22 and 18 set every option to 18sp. If no fit
        // returns a positive size, the sizes that fit left behind stay as they are.
        for (int i = 0; i < opts.length; i++) {
            int sp = AutoFitText.fit(opts[i],
                    QuizTextSizer.optionSp(new String[]{String.valueOf(opts[i].getText())}), 4, 1.0f);
            if (sp > 0) smallest = Math.min(smallest, sp);
        }
        if (smallest != Integer.MAX_VALUE && smallest > 0) {
            for (int i = 0; i < opts.length; i++) {
                opts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, smallest);
            }
        }

        fitResult();
    }

    /** 结果行只显示一行：按单行把字号缩到放得下。 */
    private void fitResult() {
        // 21 matches the result line's constructor size, and 1 matches its setMaxLines(1).
        AutoFitText.fit(result, 21, 1, 1.0f);
    }

    /** 按当前焦点方向移动；朗读按钮获得/失去焦点由 {@link SpeakFocus} 纯逻辑决定。 */
    private void moveFocus(int direction) {
        // The order matters: leaving is checked before entering, and any other direction is
        // swallowed while the speaker is focused. Without that last check, arrows would quietly
        // move the option selection behind the highlighted speaker.
        if (SpeakFocus.shouldLeave(speakFocused, direction)) {
            speakFocused = false;
            return;
        }
        if (SpeakFocus.shouldEnter(speakFocused, direction, flow.selected())) {
            speakFocused = true;
            return;
        }
        // 朗读获焦时其余方向不作用：保持朗读焦点，不落到选项。
        if (speakFocused) return;
        flow.move(direction);
    }

    /** 请求朗读整题 + 四个选项。 */
    private void requestSpeakAll() {
        if (listener != null) {
            listener.onSpeakAll(flow.selected());
        }
    }

    /**
     * The root container that the caller attaches to a window.
     */
    public View view() { return root; }

    /** 供上层查询/调试：当前选择状态。 */
    public QuizFlow flow() { return flow; }

    /** 根容器取焦点，布局完成后再重新拟合字号。 */
    public void focusFirst() {
        // fitAll is posted, so it runs after the pending layout pass, when the containers have
        // their final sizes.
        root.requestFocus();
        root.post(new Runnable() {
            @Override public void run() {
                fitAll();
            }
        });
        paint();
    }

    /**
     * Called from Root. Focus is taken back on the root whenever the window regains focus, so keys
     * keep arriving, and both gains and losses are forwarded to the listener.
     */
    public void onWindowFocus(boolean hasFocus) {
        if (hasFocus) {
            root.requestFocus();
            paint();
        }
        if (listener != null) listener.onWindowFocus(hasFocus);
    }

    /** 窗口是否仍持有焦点。 */
    public boolean hasWindowFocus() { return root.hasWindowFocus(); }

    /** 按读题模式更新底部按键提示。 */
    public void setReadHint(int readQuestionMode, int ttsState) {
        // Mode 0 gives the preview hint, mode 2 the auto-read hint, and any other value the plain
        // read hint. Only mode 0 leaves out the play-key part; for example, mode 2 yields "方向键选择 ·
        // 确定/1-4 作答 · 自动读题已开 · 设置键复读 · 播放键读选项 · 答对继续".
        String question = readQuestionMode == 0 ? "设置键试听"
                : readQuestionMode == 2 ? "自动读题已开 · 设置键复读"
                : "设置键读题";
        String options = readQuestionMode == 0
                ? " · 答对继续"
                : " · 播放键读选项 · 答对继续";
        footer.setText("方向键选择 · 确定/1-4 作答 · " + question + options);
    }

    /** 临时提示设备无中文语音引擎；3 秒后自动清除。 */
    public void showSpeakUnavailable() {
        // Each call bumps the sequence number. If it is called twice one second apart, the first
        // timer sees seq 1 != 2 and does nothing, so the line clears 3s after the second call.
        final int seq = ++speakNoticeSeq;
        result.setTextColor(Ui.AMBER);
        result.setText("设备无中文语音引擎，暂不能朗读");
        fitResult();
        root.postDelayed(new Runnable() {
            @Override public void run() {
                if (seq != speakNoticeSeq) return;
                // If wrong, hint or another setter has replaced the notice in the meantime, the
                // newer message is left alone.
                if (!"设备无中文语音引擎，暂不能朗读".contentEquals(result.getText())) return;
                result.setText("");
                fitResult();
            }
        }, 3000L);
    }

    public void bind(QuizEngine.Question q, String meta) {
        // Any source other than "bank", including null, is labelled as locally generated.
        String source = "bank".equals(q.source) ? "在线题库" : "本地生成";
        topic.setText("该答题啦  ·  " + q.topic + "  ·  " + source + "\n" + meta);
        text.setText(q.text);
        // bind sizes the question and the options straight from QuizTextSizer and does not run
        // fitAll itself.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, QuizTextSizer.sp(q.text));
        // 清空上一题残留的反馈。
        result.setText("");
        explain.setText("");
        cont.setVisibility(View.INVISIBLE);
        // Resetting before paint means the final paint draws the new question from the reset flow
        // state rather than from leftovers of the previous question.
        flow.reset();
        // 整组选项用同一字号。
        int groupSp = QuizTextSizer.optionSp(q.options);
        for (int i = 0; i < opts.length; i++) {
            opts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, groupSp);
            // Missing or null entries give blank buttons; for example, an options array of length
            // 3 leaves the fourth button empty.
            opts[i].setText(q.options != null && i < q.options.length && q.options[i] != null
                    ? q.options[i] : "");
        }
        paint();
    }

    /**
     * Only the result and explanation text change here. Any disabled marking of the chosen option
     * comes from flow, and paint shows it.
     */
    public void wrong(int option, String message) {
        result.setTextColor(Ui.RED);
        result.setText(message);
        explain.setText("");
        paint();
    }

    public void hint(String message) {
        result.setTextColor(Ui.AMBER);
        result.setText(message);
        explain.setText("");
        paint();
    }

    public void progress(String message) {
        result.setTextColor(Ui.GREEN);
        result.setText(message);
        explain.setText("");
        paint();
    }

    public void cooldown(String message) {
        result.setTextColor(Ui.AMBER);
        result.setText(message);
        explain.setText("");
        paint();
    }

    /**
     * Forwards strict mode to flow, which keeps that state.
     */
    public void setStrict(boolean block) { flow.setStrict(block); }

    /** 答对：显示结果、说明和「继续观看」按钮。 */
    public void correct(String message, String explanation) {
        result.setTextColor(Ui.GREEN);
        result.setText(message);
        explain.setText(explanation);
        // The button only does anything once flow reports answered, since requestContinue checks
        // that, and this method does not set it.
        cont.setVisibility(View.VISIBLE);
        paint();
    }

    /** 答对但不显示「继续观看」按钮。 */
    public void correctAuto(String message, String explanation) {
        result.setTextColor(Ui.GREEN);
        result.setText(message);
        explain.setText(explanation);
        cont.setVisibility(View.INVISIBLE);
        paint();
    }

    // ---------------- 按键 ----------------

    private boolean onKey(KeyEvent event) {
        // Only arrow and digit keys write dirHolder[0], so for every other key it stays 0.
        int[] dirHolder = new int[1];
        int sem = semanticOf(event.getKeyCode(), dirHolder);
        KeyRouter.Decision d = KeyRouter.decide(
                event.getAction(), event.getRepeatCount(), sem, dirHolder[0]);
        switch (d.action) {
            // Returning false makes Root fall back to the normal FrameLayout dispatch.
            case 0: // 交回系统处理
                return false;
            case 2: // 确定
                // Confirm gives priority to the speaker, then to continuing after an answer, and
                // otherwise submits the current selection.
                if (speakFocused) requestSpeakAll();
                else if (flow.isAnswered()) requestContinue();
                else submit(flow.selected());
                return true;
            case 3: // 数字键作答
                // 数字键作答时先清掉朗读焦点。
                if (speakFocused) { speakFocused = false; }
                if (!flow.isAnswered()) submit(d.value);
                paint();
                return true;
            case 4: // 方向移动
                // Arrows do nothing once the question is answered, but paint still runs.
                if (!flow.isAnswered()) moveFocus(d.value);
                paint();
                return true;
            case 5: // 朗读当前选项
                if (speakFocused) {
                    // 焦点在朗读按钮上时朗读全部。
                    requestSpeakAll();
                } else if (listener != null) {
                    listener.onSpeakRequest(flow.selected());
                }
                return true;
            case 6: // 朗读全部
                requestSpeakAll();
                return true;
        }
        // Any action not listed above is consumed here, so the key never reaches the system.
        return true;
    }

    private void requestContinue() {
        // 等本轮按键派发结束后再回调。
        if (!flow.isAnswered()) return;
        root.post(new Runnable() {
            @Override public void run() {
                if (flow.isAnswered() && listener != null) listener.onContinue();
            }
        });
    }

    /**
     * keyCode 映射为语义编号；out[0] 携带方向（0 左 1 右 2 上 3 下）或选项序号（0-3）。
     */
    private static int semanticOf(int keyCode, int[] out) {
        // Volume keys map to 3, back to 1, menu and settings to 8, play/pause to 7, other media
        // keys to 2, confirm keys to 4, arrows to 6, digits to 5, and anything else to 0.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return 3;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) return 1;
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
            return 8;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return 7;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            return 2;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return 4;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            out[0] = 0; return 6;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            out[0] = 1; return 6;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            out[0] = 2; return 6;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            out[0] = 3; return 6;
        }
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4) {
            // For example, KEYCODE_3 gives out[0] = 2 and returns 5, the same as NUMPAD_3.
            out[0] = keyCode - KeyEvent.KEYCODE_1;
            return 5;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_1 && keyCode <= KeyEvent.KEYCODE_NUMPAD_4) {
            out[0] = keyCode - KeyEvent.KEYCODE_NUMPAD_1;
            return 5;
        }
        return 0;
    }

    /** 未作答且选项可用时提交作答。 */
    private void submit(int option) {
        // An answer is sent only when the question is unanswered, the index is in 0..3 and the
        // option is not disabled, and this same path is shared by clicks, confirm and digit keys.
        if (!flow.isAnswered() && option >= 0 && option <= 3 && !flow.isDisabled(option)) {
            listener.onAnswer(option);
        }
    }

    /** 重新给选项着色 / 启用禁用状态。 */
    private void paint() {
        // Each option is styled by priority: disabled first, then answered, then selected, then
        // normal. A fresh rounded background is built on every call.
        boolean answered = flow.isAnswered();
        for (int i = 0; i < opts.length; i++) {
            Button b = opts[i];
            // 答对后所有选项一律不可点。
            b.setEnabled(!flow.isDisabled(i) && !answered);
            if (flow.isDisabled(i)) {
                b.setBackground(Ui.round(0xFFE3CFD4, 10, context));
                b.setTextColor(0xFF9A7C86);
            } else if (answered) {
                // 答对后选项一律中性色，不画选中高亮。
                b.setBackground(Ui.round(0xFFDDE6F2, 10, context));
                b.setTextColor(0xFF6A7891);
            } else if (i == flow.selected()) {
                b.setBackground(Ui.round(Ui.BLUE, 10, context));
                b.setTextColor(Color.WHITE);
            } else {
                b.setBackground(Ui.round(Ui.BLUE_LIGHT, 10, context));
                b.setTextColor(Ui.TEXT);
            }
        }

        // 朗读按钮：未获焦→透明底/蓝喇叭，获焦→蓝圆/白喇叭。
        if (speakFocused) {
            speakBtn.setBackground(Ui.round(Ui.BLUE, 22, context));
            speakIcon.setColor(Color.WHITE);
        } else {
            speakBtn.setBackground(null);
            speakIcon.setColor(Ui.BLUE);
        }
        // Forces a redraw, since changing the drawable's color alone may not repaint the
        // ImageView.
        speakBtn.invalidate();
        // The result text may have changed just before paint, so its single-line size is fitted
        // again.
        fitResult();
    }

    /** 弹窗根容器，把按键与窗口焦点变化交给 OverlayQuizView 处理。 */
    private static final class Root extends FrameLayout {
        /**
         * The owner is assigned after construction, and the null checks cover any event that
         * arrives before that.
         */
        private OverlayQuizView owner;

        Root(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // If onKey declines the event, normal FrameLayout dispatch handles it.
            if (owner != null && owner.onKey(event)) return true;
            return super.dispatchKeyEvent(event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            // The superclass runs first so the standard focus handling is done before the owner
            // reacts.
            super.onWindowFocusChanged(hasWindowFocus);
            if (owner != null) owner.onWindowFocus(hasWindowFocus);
        }
    }
}
